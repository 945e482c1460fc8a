/*
 * Builds the pulldown menu for a hosted list container's public website, with items for website
 * settings, layout customization, and optionally visiting the site and viewing subscriber access
 * pages. On each display, the menu's prepareForDisplay reads the current ListContainer and
 * optional HostedListBase from the HTTP session into fields before delegating to the superclass.
 * The anonymous item classes read those fields through PublicWebsiteMenu.this to choose labels,
 * targets and visibility. Subclasses decide whether the layout item is always shown, and can call
 * the two protected helpers to add further items.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.PublicWebsiteSettingsViewDataBase;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public abstract class PublicWebsiteMenu extends PulldownMenu
{
    /**
     * Item ids returned by the getID overrides of the anonymous items below, distinct from the
     * menu's own id.
     */
    public static final String PUBLIC_WEBSITE_SETTINGS = "settings";
    public static final String PUBLIC_WEBSITE = "website";
    public static final String PUBLIC_WEBSITE_CUSTOMIZATION = "publicWebsiteCustomization";
    public static final String SUBSCRIBER_PAGE_URLS = "pageUrls";

    /**
     * Refreshed from the session on every menu prepareForDisplay and read by the items;
     * mHostedList may be null while mListContainer is non-null.
     */
    protected ListContainer mListContainer;
    protected HostedListBase mHostedList;

    protected PublicWebsiteMenu(final String id, final boolean isUserAdmin)
    {
        super(
            "menu.customization.name",
            "svg:menu.membershipAreaLayout",
            id,
            isUserAdmin
        );

        // The trailing getID() argument is evaluated in the constructor, so it is this menu's id,
        // not the overriding item id.
        addItem(new MenuItem(
            "menu.listContainer.publicWebsiteSettings",
            null, PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.publicWebsiteSettings",
                getID()
            )
            {
                @Override
                public synchronized String getID()
                {
                    return PUBLIC_WEBSITE_SETTINGS;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                        throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);

                    // Hidden whenever the page context carries the settings view data, which makes
                    // it the exact opposite of the layout item's context test below.
                    mVisible &=
                        (iPageContext.getAttribute(
                            PublicWebsiteSettingsViewDataBase.PAGE_CONTEXT_KEY)
                                == null);
                    if (mVisible)
                    {
                        // The label depends only on whether a hosted list is in the session; the
                        // group label is used when none is.
                        mTextKey = (PublicWebsiteMenu.this.mHostedList == null
                            ? "menu.listContainer.publicListGroupWebsiteSettings"
                            : "menu.listContainer.publicListWebsiteSettings");
                        // forList=true needs both a hosted list and a mode other than SINGLE: list
                        // present with SINGLE mode gives false, and no list gives false in any
                        // mode.
                        if (PublicWebsiteMenu.this.mHostedList != null
                            && (PublicWebsiteMenu.this.mListContainer
                                    .getMembershipAreaMode()
                                    != MembershipAreaMode.SINGLE))
                        {
                            mAction= "/hosted/publicWebsiteSettings_prepare.action?forList=true";
                        }
                        else
                        {
                            mAction = "/hosted/publicWebsiteSettings_prepare.action?forList=false";
                        }
                        // Reset on every visible display so no URL from an earlier request lingers
                        // beside the newly chosen action.
                        mActionURL = null;
                    }
                }
            }
        );
        addItem(new MenuItem(
            "menu.customization.customizeLayout",
            "/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action",
            PulldownMenuItemBase.URLType.STRUTS2_ACTION,
            "showBusy()",
            null,
            null,
            "svg:menu.customizeLayout",
                getID()
            )
            {
                @Override
                public synchronized String getID()
                {
                    return PUBLIC_WEBSITE_CUSTOMIZATION;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                        throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);

                    // suppress visibility depending on context and configuration
                    mVisible &= (isCustomizeLayoutItemAlwaysVisible() ||
                        (iPageContext.getAttribute(
                        PublicWebsiteSettingsViewDataBase.PAGE_CONTEXT_KEY)
                            != null));
                }

                @Override
                public synchronized void menuItemClicked(
                    final HttpSession iHttpSession,
                    final String iID)
                {
                    // When "Customize Layout" item is clicked,
                    // reset vertical scroll position for customization page to zero
                    CustomizationSettings ts =
                        (CustomizationSettings)
                            iHttpSession.getAttribute(
                                CustomizationSettings.SETTINGS_SESSION_KEY);
                    // With no customization settings stored in the session there is no scroll
                    // position to reset, so the click does nothing.
                    if (ts != null)
                    {
                        ts.setVerticalScrollPos(0);
                    }
                }
            }
        );
        addItem(new PulldownMenuSeparator(getID()));
    }

    /**
     * Lets subclasses choose whether the layout item appears outside the settings page context.
     */
    protected abstract boolean isCustomizeLayoutItemAlwaysVisible();

    @Override
    public synchronized void prepareForDisplay(PageContext iPageContext)
        throws InternalServerException
    {
        // Without a logged-in user, returns before touching the cached fields or mVisible.
        HttpSession session = iPageContext.getSession();

        if ((User)session.getAttribute(User.SESSION_KEY) == null)
        {
            return;
        }

        // Warning: We assume that mListContainer and mHostedList don't change
        // as long as a request is processed and that we have no setters for them
        mListContainer = (ListContainer)session.getAttribute(
            ListContainer.SESSION_KEY);
        // With no container in the session the whole menu is hidden and the superclass is never
        // invoked.
        if (mListContainer == null)
        {
            mVisible = false;
            return;
        }

        mHostedList = (HostedListBase)session.getAttribute(
            HostedListBase.SESSION_KEY);

        // Fields are assigned before super.prepareForDisplay runs, so anything it triggers sees
        // this request's container and list.
        mVisible = true;
        super.prepareForDisplay(iPageContext);
    }

    /**
     * Not called by the constructor; a subclass must call it to get the visit-website item.
     */
    protected void addGoToWebsiteMenuItem()
    {
        addItem(new MenuItem(
            "menu.listContainer.publicWebsite",
            null, PulldownMenuItemBase.URLType.PAGE,
            null,
            "_blank",
            "menu.listContainer.alert.publicWebsiteBlocked",
            "svg:menu.visitPublicWebsite",
                getID()
            )
            {
                @Override
                public synchronized String getID()
                {
                    return PUBLIC_WEBSITE;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                        throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);

                    // Plain assignment, so the result from the superclass is replaced: the item
                    // shows only when the container is open for subscribers. mListContainer is
                    // dereferenced without a check, relying on the menu having set it non-null.
                    mVisible =
                        PublicWebsiteMenu.this.mListContainer.ismOpenForSubscribers();
                    if (mVisible)
                    {
                        mActionURL =
                            SysDropInSubscriberWebsiteURL.getURL(
                                PublicWebsiteMenu.this.mListContainer);
                        // Unless in "Multiple" mode or with the V2 default
                        // layout, append the list id of the single list
                        if ((PublicWebsiteMenu.this.mListContainer.
                            getMembershipAreaMode() !=
                                MembershipAreaMode.MULTIPLE)
                            && (PublicWebsiteMenu.this.mListContainer.
                                getDefaultLayoutVersion(false) !=
                                    DefaultLayoutVersion.V2))
                        {
                            try
                            {
                                CustomizationId customizationId =
                                    PublicWebsiteMenu.this.mListContainer.
                                        getListForSingleListMode().
                                            getCustomizationId();
                                // A list without a customization id leaves the URL as returned by
                                // getURL.
                                mActionURL += (customizationId == null ? "" :
                                    ("&mListId=" +
                                        Util.encodeURLString(
                                            customizationId.getFullListId())));
                            }
                            catch(ListContainer.
                                RequiredListForSingleListModeNotFoundException e)
                            {
                                // list doesn't exist, so nothing is
                                // appended to url
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Not called by the constructor; a subclass adds the subscriber access pages item by calling
     * it.
     */
    protected void addPageURLsMenuItem()
    {
        addItem(new MenuItem(
            "menu.listContainer.subscriberAccessPages",
            null, PulldownMenuItemBase.URLType.PAGE,
            null,
            "_blank",
            "menu.listContainer.alert.subscriberAccessPagesBlocked",
            "svg:menu.subscriberAccessURLs",
                getID()
            )
            {
                @Override
                public synchronized String getID()
                {
                    return SUBSCRIBER_PAGE_URLS;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                        throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);

                    // Unlike the website item, visibility is left as the superclass computed it;
                    // only the target is built here.
                    if (mVisible)
                    {
                        // The target is the quick access JSP with the container identified through
                        // addContainerToURL, using the current request.
                        mAction =
                            ListContainerBaseAction.addContainerToURL(
                                "/JSP/hosted/quickAccess.jsp",
                                PublicWebsiteMenu.this.mListContainer,
                                (HttpServletRequest)iPageContext.getRequest()).toString();
                        // Cleared on each visible display so only the freshly built action stays
                        // in effect.
                        mActionURL = null;
                    }
                }
            }
        );
    }
}
