/*
 * Lists the subscriber-facing pages, tying each one to its JSP path, a resource key name, and
 * flags for two-step subscription and single-list mode. byJspPage resolves a JSP path back to a
 * constant by scanning in declaration order, so the order of constants that share a path decides
 * the result. Each single-list constant points at its multi-list counterpart, and
 * getTemplateKeyForListPage maps a few multi-list pages to template keys. createFromOld translates
 * keys from the older SubscriberPagesLayoutCustomization enum by matching names.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.it019.SubscriberPagesLayoutCustomization;

import java.util.EnumSet;

public enum PageKey
{
    /**
     * Constructor arguments in order: JSP path, two-step flag, resource key name (null when the
     * page has none), single-list flag, and matching multi-list key (null for multi-list pages).
     */
    MEMBER_AREA_PAGE("area.jsp", false, "subscriberAreaHomePage", false, null),
    /**
     * Declared before SUBSCRIBE_PAGE, which shares its JSP path, so byJspPage returns this
     * constant when two-step pages are allowed.
     */
    SUBSCRIBE_PAGE_STEP1("subscribe.jsp", true, "subscribeStep1Page", false, null),
    SUBSCRIBE_PAGE("subscribe.jsp", false, "subscribePage", false, null),
    SUBSCRIBE_PAGE_STEP2("subscribeStep2.jsp", false, "subscribeStep2Page", false, null),
    LOGIN_PAGE("login.jsp", false, "loginPage", false, null),
    EDIT_PROFILE_PAGE("list.jsp", false, "editProfilePage", false, null),
    EXTERNAL_PROFILE_EDIT_PAGE("editProfileExternally.jsp", false, "externalProfileEditPage", false, null),
    REQUEST_PASSWORD_PAGE("requestPassword.jsp", false, "requestPasswordPage", false, null),
    LISTSERV_PASSWORD_PAGE("listservPassword.jsp", false, "listservPasswordPage", false, null),
    CHANGE_PASSWORD_PAGE("password.jsp", false, "changePasswordPage", false, null),
    FORWARD_TO_FRIEND_PAGE("forwardToFriend.jsp", false, "forwardToFriendPage", false, null),
    MESSAGE_PAGE("message.jsp", false, "messagePage", false, null),
    DEFAULT_LIST_PROFILE_FIELDS_PAGE("listProfileFields.jsp", false, null, false, null),

    QUICK_ACCESS_PAGE("quickAccess.jsp", false, null, false, null),

    @Deprecated
    QUICK_UNSUBSCRIBE_PAGE_SINGLE_LIST("sl/unsubscribe.jsp", false, "singleListQuickUnsubscribePage", true, null),
    @Deprecated
    QUICK_UNSUBSCRIBE_PAGE("unsubscribe.jsp", false, "quickUnsubscribePage", false, null),
    @Deprecated
    UNSUBSCRIBE_LIST_PAGE("unsubscribeList.jsp", false, "unsubscribeListPage", false, null),
    @Deprecated
    UNSUBSCRIBE_CONFIRMATION_PAGE("unsubscribeConfirm.jsp", false, "unsubscribeConfirmPage", false, null),
    @Deprecated
    SUBSCRIBE_LINKED_LIST_PAGE("subscribeLinkedList.jsp", false, "subscribeLinkedListPage", false, null),

    /**
     * Each counterpart must be declared above, because an enum constant's arguments cannot name a
     * constant declared after it. This constant reuses the resource key of MEMBER_AREA_PAGE.
     */
    SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST("sl/area.jsp", false, "subscriberAreaHomePage", true, MEMBER_AREA_PAGE),
    LOGIN_PAGE_SINGLE_LIST("sl/login.jsp", false, "loginPage", true, LOGIN_PAGE),
    SUBSCRIBE_PAGE_STEP1_SINGLE_LIST("sl/subscribe.jsp", true, "subscribeStep1Page", true, SUBSCRIBE_PAGE_STEP1),
    SUBSCRIBE_PAGE_SINGLE_LIST("sl/subscribe.jsp", false, "subscribePage", true, SUBSCRIBE_PAGE),
    SUBSCRIBE_PAGE_STEP2_SINGLE_LIST("sl/subscribeStep2.jsp", false, "subscribeStep2Page", true, SUBSCRIBE_PAGE_STEP2),
    EDIT_PROFILE_PAGE_SINGLE_LIST("sl/list.jsp", false, "editProfilePage", true, EDIT_PROFILE_PAGE),
    EXTERNAL_EDIT_PROFILE_PAGE_SINGLE_LIST("sl/editProfileExternally.jsp", false, "externalProfileEditPage", true, EXTERNAL_PROFILE_EDIT_PAGE),
    CHANGE_PASSWORD_PAGE_SINGLE_LIST("sl/password.jsp", false, "changePasswordPage", true, CHANGE_PASSWORD_PAGE),
    REQUEST_PASSWORD_PAGE_SINGLE_LIST("sl/requestPassword.jsp", false, "requestPasswordPage", true, REQUEST_PASSWORD_PAGE),
    UNSUBSCRIBE_LIST_PAGE_SINGLE_LIST("sl/unsubscribeList.jsp", false, "unsubscribeListPage", true, UNSUBSCRIBE_LIST_PAGE),
    FORWARD_TO_FRIEND_PAGE_SINGLE_LIST("sl/forwardToFriend.jsp", false, "forwardToFriendPage", true, FORWARD_TO_FRIEND_PAGE),
    MESSAGE_PAGE_SINGLE_LIST("sl/message.jsp", false, "messagePage", true, MESSAGE_PAGE);

    public static final EnumSet<PageKey> DEPRECATED_IN_8_2 = EnumSet.of(
            QUICK_UNSUBSCRIBE_PAGE,
            UNSUBSCRIBE_CONFIRMATION_PAGE,
            QUICK_UNSUBSCRIBE_PAGE_SINGLE_LIST
    );
    public static final EnumSet<PageKey> DEPRECATED_IN_9_0 = EnumSet.of(
            UNSUBSCRIBE_LIST_PAGE,
            SUBSCRIBE_LINKED_LIST_PAGE
    );
    /**
     * Package-private union of both deprecated sets, filled in the static block below. That block
     * must stay after the two sets, because static initializers run in text order and an earlier
     * addAll would receive null.
     */
    static final EnumSet<PageKey> ALL_DEPRECATED = EnumSet.noneOf(PageKey.class);
    static {
        ALL_DEPRECATED.addAll(DEPRECATED_IN_8_2);
        ALL_DEPRECATED.addAll(DEPRECATED_IN_9_0);
    }

    /**
     * Final per-constant data, set once by the constructor. No constant has a null mJspPage, and
     * byJspPage relies on that when it calls equals on it.
     */
    public final String mJspPage;
    public final boolean mTwoStepVersion;

    public final String mResourceKeyName;

    public final boolean mSingleListMode;
    public final PageKey mMatchingMultiListPageKey;

    PageKey(String pJspPage, boolean pTwoStepVersion, String pResourceKeyName, boolean pSingleListMode, PageKey pMatchingMultiListPageKey) {
        mJspPage = pJspPage;
        mTwoStepVersion = pTwoStepVersion;
        mResourceKeyName = pResourceKeyName;
        mSingleListMode = pSingleListMode;
        mMatchingMultiListPageKey = pMatchingMultiListPageKey;
    }

    /**
     * A constant matches when its path equals pJspPage and it is either not two-step or two-step
     * pages are allowed, and the first match in declaration order wins. For "subscribe.jsp" with
     * true this returns SUBSCRIBE_PAGE_STEP1. With false, the step-one constant is skipped and
     * SUBSCRIBE_PAGE is returned. A path that no constant has, null included, ends in
     * IllegalArgumentException.
     */
    public static PageKey byJspPage(String pJspPage, boolean pTwoStepVersion) {
        for (PageKey page: PageKey.values()) {
            if (page.mJspPage.equals(pJspPage) && (!page.mTwoStepVersion || pTwoStepVersion)) {
                return page;
            }
        }
        throw new IllegalArgumentException("Illegal jsp page: " + pJspPage);
    }

    /**
     * Only six multi-list pages have a template key. Every other page, single-list variants
     * included, gives null, so callers must check the result.
     */
    public static TemplateKey getTemplateKeyForListPage(PageKey pKey) {
        if (pKey == EDIT_PROFILE_PAGE) {
            return TemplateKey.EDIT_LIST_PROFILE_TEMPLATE;
        }
        else if (pKey == SUBSCRIBE_PAGE) {
            return TemplateKey.LIST_SUBSCRIBE_TEMPLATE;
        }
        else if (pKey == SUBSCRIBE_LINKED_LIST_PAGE) {
            return TemplateKey.LINKED_LIST_SUBSCRIBE_TEMPLATE;
        }
        else if (pKey == UNSUBSCRIBE_LIST_PAGE) {
            return TemplateKey.UNSUBSCRIBE_LIST_TEMPLATE;
        }
        else if (pKey == SUBSCRIBE_PAGE_STEP1) {
            return TemplateKey.LIST_SUBSCRIBE_STEP1_TEMPLATE;
        }
        else if (pKey == SUBSCRIBE_PAGE_STEP2) {
            return TemplateKey.LIST_SUBSCRIBE_STEP2_TEMPLATE;
        }
        else {
            return null;
        }
    }

    /**
     * Maps each old key to the constant of the same name. Any old key without a case falls out of
     * the switch and raises Error, and a null key makes the switch throw NullPointerException. The
     * external profile edit page and the single-list pages are never returned.
     */
    public static PageKey createFromOld(SubscriberPagesLayoutCustomization.PageKey pOldKey) {
        switch (pOldKey) {
            case LOGIN_PAGE:
                return LOGIN_PAGE;
            case SUBSCRIBE_LINKED_LIST_PAGE:
                return SUBSCRIBE_LINKED_LIST_PAGE;
            case UNSUBSCRIBE_LIST_PAGE:
                return UNSUBSCRIBE_LIST_PAGE;
            case SUBSCRIBE_PAGE_STEP1:
                return SUBSCRIBE_PAGE_STEP1;
            case SUBSCRIBE_PAGE:
                return SUBSCRIBE_PAGE;
            case SUBSCRIBE_PAGE_STEP2:
                return SUBSCRIBE_PAGE_STEP2;
            case MEMBER_AREA_PAGE:
                return MEMBER_AREA_PAGE;
            case EDIT_PROFILE_PAGE:
                return EDIT_PROFILE_PAGE;
            case CHANGE_PASSWORD_PAGE:
                return CHANGE_PASSWORD_PAGE;
            case LISTSERV_PASSWORD_PAGE:
                return LISTSERV_PASSWORD_PAGE;
            case REQUEST_PASSWORD_PAGE:
                return REQUEST_PASSWORD_PAGE;
            case QUICK_UNSUBSCRIBE_PAGE:
                return QUICK_UNSUBSCRIBE_PAGE;
            case UNSUBSCRIBE_CONFIRMATION_PAGE:
                return UNSUBSCRIBE_CONFIRMATION_PAGE;
            case FORWARD_TO_FRIEND_PAGE:
                return FORWARD_TO_FRIEND_PAGE;
            case MESSAGE_PAGE:
                return MESSAGE_PAGE;
            case DEFAULT_LIST_PROFILE_FIELDS_PAGE:
                return DEFAULT_LIST_PROFILE_FIELDS_PAGE;
            case QUICK_ACCESS_PAGE:
                return QUICK_ACCESS_PAGE;
        }
        throw new Error();
    }
}
