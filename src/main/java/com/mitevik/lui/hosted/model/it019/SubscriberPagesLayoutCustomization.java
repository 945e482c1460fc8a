package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.TreeSet;

/**
 * 
 * Holds customized subscriber pages layouts for a hosted object.
 * 
 *
 * @param <V>  a customizable layout part; typically, but not always, page layouts
 */
@Deprecated
public abstract class SubscriberPagesLayoutCustomization<V extends SubscriberPagesLayoutCustomization.PageLayoutBase> implements Serializable
{
    /**
     * Must stay fixed, or layouts stored in serialized form can no longer be read back.
     */
    static final long serialVersionUID = -7211680024317917213L;

    /**
     * Shared by SUBSCRIBE_PAGE_STEP1 and SUBSCRIBE_PAGE, so the same JSP maps to two keys and
     * byJspPage tells them apart by the two-step flag.
     */
    private static final String SUBSCRIBE_JSP = "subscribe.jsp";

    /**
     * Types of changes made to a hosted object for which page layout customizations may or
     * may not have to be reset
     */
    public enum HostedObjectChangeType
    {
        /**
         * The first category has been added.
         */
        FIRST_CATEGORY_ADDED,
        /**
         * The last category has been deleted.
         */
        LAST_CATEGORY_DELETED,
        /**
         * Container fields have been changed.
         */
        CONTAINER_FIELDS_CHANGED,
        /**
         * List fields have been changed.
         */
        LIST_FIELDS_CHANGED,
        /**
         * 'Password-compulsory' setting changed from 'joins only' to
         * 'subscribes and joins', or reverse.
         */
        JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED,
        /**
         * Quick-login allowance changed from 'no' to 'yes', or reverse.
         */
        QUICK_LOGIN_ALLOWANCE_CHANGED,
        /**
         * Hosted List was changed from non-linked-to-WA to linked-to-WA or
         * reverse.
         */
        LINKED_TO_WA_CHANGED,
        /**
         * First linked list was added.
         */
        FIRST_LINKED_LIST_ADDED,
        /**
         * Last linked list was removed.
         */
        LAST_LINKED_LIST_DELETED
    }

    /**
     * Areas in which page layout customizations can be reset.
     */
    public enum HostedObjectResetType
    {
        /**
         * List field set
         */
        PROFILE_FIELDS,
        /**
         * Categories tree display options (Not Displayed/Displayed).
         */
        TOGGLE_CATEGORIES_DISPLAY,
        /**
         * Password options (Not Compulsory/Compulsory)
         */
        TOGGLE_PASSWORD_DISPLAY,
        /**
         * Quick-login allowance (No or Yes)
         */
        TOGGLE_QUICK_LOGIN_OPTION_DISPLAY,
        /**
         * Hosted List was changed from non-linked-to-WA to linked-to-WA or
         * reverse.
         */
        TOGGLE_LINKED_TO_WA
    }

    /**
     * Keys used to access the various customizable page layout parts.
     */
    public enum PageKey
    {
        /**
         * List login page.
         */
        LOGIN_PAGE("login.jsp", false, "loginPage"),
        /**
         * Subcribe-from-linked-list page.
         */
        SUBSCRIBE_LINKED_LIST_PAGE("subscribeLinkedList.jsp", false, "subscribeLinkedListPage"),
        /**
         * Unsubscribe member from lists page.
         */
        UNSUBSCRIBE_LIST_PAGE("unsubscribeList.jsp", false, "unsubscribeListPage"),
        /**
         * First step of two-step subscribe form.
         */
        SUBSCRIBE_PAGE_STEP1(SUBSCRIBE_JSP, true, "subscribeStep1Page"),
        /**
         * Standard subscribe form.
         */
        SUBSCRIBE_PAGE(SUBSCRIBE_JSP, false, "subscribePage"),
        /**
         * Second step of two-step subscribe form.
         */
        SUBSCRIBE_PAGE_STEP2("subscribeStep2.jsp", false, "subscribeStep2Page"),
        /**
         * Member area.
         */
        MEMBER_AREA_PAGE("area.jsp", false, "memberAreaPage"),
        /**
         * Edit profile for one or more lists or linked lists.
         */
        EDIT_PROFILE_PAGE("list.jsp", false, "editProfilePage"),
        /**
         * Change Userid/Password.
         */
        CHANGE_PASSWORD_PAGE("password.jsp", false, "changePasswordPage"),
        /**
         * LISTSERV password page.
         */
        LISTSERV_PASSWORD_PAGE("listservPassword.jsp", false, "listservPasswordPage"),
        /**
         * Request-my-password.
         */
        REQUEST_PASSWORD_PAGE("requestPassword.jsp", false, "requestPasswordPage"),
        /**
         * Quick link to unsubscribe from given list.
         */
        QUICK_UNSUBSCRIBE_PAGE("unsubscribe.jsp", false, "quickUnsubscribePage"),
        /**
         * Unsubscribe confirmation.
         */
        UNSUBSCRIBE_CONFIRMATION_PAGE("unsubscribeConfirm.jsp", false, "unsubscribeConfirmPage"),
        /**
         * Forward-to-friend
         */
        FORWARD_TO_FRIEND_PAGE("forwardToFriend.jsp", false, "forwardToFriendPage"),
        /**
         * General message page.
         */
        MESSAGE_PAGE("message.jsp", false, "messagePage"),
        /**
         * List field set for subscribe/join operation; has no resource key.
         */
        DEFAULT_LIST_PROFILE_FIELDS_PAGE("listProfileFields.jsp", false, null),
        /**
         * Quick access page; has no resource key.
         */
        QUICK_ACCESS_PAGE("quickAccess.jsp", false, null);

        /**
         * Name of the JSP page backing up the page layout part
         */
        public final String mJspPage;

        /**
         * Indicates whether this key applies to a one-step or two-step version
         * of the page.
         */
        public final boolean mTwoStepVersion;
        /**
         * Name of the resource key associated with the page if any, or null.
         */
        public final String mResourceKeyName;

        /**
         * @param jspPage -- the JSP page backing up the page layout part
         * 
         * @param twoStepVersion -- whether a two-step version or a one-step version of the page
         * 
         * @param resourceKeyName -- name of the resource key associated with the page, or null
         */
        private PageKey(String jspPage, boolean twoStepVersion, String resourceKeyName)
        {
            mJspPage = jspPage;
            mTwoStepVersion = twoStepVersion;
            mResourceKeyName = resourceKeyName;
        }

        /**
         * Gets the page key associated with the given JSP page.
         * 
         * @param jspPage -- the JSP page
         * 
         * @param isTwoStepVersion -- whether two-step page keys may be returned
         * 
         * @return -- the first page key associated with the given JSP page
         * 
         * @throws IllegalArgumentException if no page key matches
         */
        public static PageKey byJspPage(String jspPage, boolean isTwoStepVersion)
        {
            // Declaration order matters here: the first match wins. SUBSCRIBE_PAGE_STEP1 comes
            // before SUBSCRIBE_PAGE, so "subscribe.jsp" gives STEP1 when isTwoStepVersion is true
            // and SUBSCRIBE_PAGE when it is false.
            @SuppressWarnings("hiding")
            PageKey[] values = values();
            for (PageKey key : values)
            {
                // A one-step key always matches. A two-step key matches only when two-step keys
                // are allowed. A null jspPage matches nothing and ends in the exception.
                if (key.mJspPage.equals(jspPage) &&
                    (!key.mTwoStepVersion || isTwoStepVersion))
                {
                    return key;
                }
            }

            throw new IllegalArgumentException("Illegal jsp page: "+jspPage);
        }
    }

    /**
     * Subscriber pages layout parts
     */
    protected CustomizableLayoutParts<PageKey> mPages = new CustomizableLayoutParts<PageKey>();;

    /**
     * Template symbols for custom tags and non-custom tags (aka "implied tags")
     */
    public static final String
        TAG_PREFIX = "{{",
        TAG_SUFFIX = "}}",
        CUSTOM_TAG_NAMESPACE = "maestro:",
        TAG_PREFIX_OPEN = TAG_PREFIX+CUSTOM_TAG_NAMESPACE,
        TAG_PREFIX_CLOSED = TAG_PREFIX+"/"+CUSTOM_TAG_NAMESPACE;

    /**
     * Name of the standard body tag
     */
    public static final String BODY_TAG_NAME = "body";

    /**
     * Marker for the body block.
     */
    public static final String BLOCK_BODY_MARKER = TAG_PREFIX_OPEN+BODY_TAG_NAME+TAG_SUFFIX;

    /**
     * Parts of the outer page template.
     */
    public enum TemplatePart
    {
        HEADER,
        FOOTER
    }

    /**
     * Gets the logging-aware object on which the subscriber pages layout customization is being managed.
     * 
     * @return -- the parent object
     */
    public abstract LoggingAwareObject getParentForLogging();

    /**
     * A page layout, made of an inner body and a custom outer template.
     */
    public static class PageLayoutBase extends CustomizableLayoutPart
    {
		/**
		 * Must stay fixed, or page layouts stored in serialized form can no longer be read back.
		 */
		static final long serialVersionUID = 6947583602461676556L;
		

		private String mInnerBody;  //Holds the body that is edited in the body block
		
		/**
		 * Null means no outer template customization is held.
		 */
		private String mCustomOuterTemplate;    //Holds template part customizations, with page body replaced with a tag
		/**
         * True if page layout is no longer compatible with the current version of its hosted object.
         */
        private boolean mIncompatibleToHostedObject = false;

        /**
         * Types of resets associated with this page layout.
         */
        private TreeSet<HostedObjectResetType> mResetTypes;

        /**
         * @param innerBody
         * @param customOuterTemplate
         */
        public PageLayoutBase(String innerBody, String customOuterTemplate)
        {
            // A layout built this way starts compatible with its hosted object and has no reset
            // types.
            this(innerBody, customOuterTemplate, false, null);
        }

        /**
         * @param innerBody
         * @param customOuterTemplate
         * @param incompatibleToHostedObject
         * @param resetTypes
         */
        protected PageLayoutBase(String innerBody, String customOuterTemplate, 
        		boolean incompatibleToHostedObject, TreeSet<HostedObjectResetType> resetTypes)
        {
        	mInnerBody = innerBody;
        	mCustomOuterTemplate = customOuterTemplate;
        	mIncompatibleToHostedObject = incompatibleToHostedObject;
        	mResetTypes = resetTypes;
        }

        @Override
        public PageLayoutBase clone()
        {
        	// The copy gets the same reset-type set object, not a new set, so adding a reset type
        	// through either layout shows in both.
        	return new PageLayoutBase(mInnerBody, mCustomOuterTemplate, mIncompatibleToHostedObject, mResetTypes);
        }

        /**
         * Deserializes the layout, making sure an incompatible layout always has a set of reset types.
         */
        @SuppressWarnings("unused")
        private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            
            // Incompatible layouts read from stored data may carry no reset types. A null set is
            // kept only for compatible layouts, so callers must not assume a compatible layout has
            // a set.
            if (mIncompatibleToHostedObject)
            {
                if (mResetTypes == null)
                {
                    mResetTypes = new TreeSet<HostedObjectResetType>();
                }
            }
        }

		public boolean ismIncompatibleToHostedObject() {
			return mIncompatibleToHostedObject;
		}

		public TreeSet<HostedObjectResetType> getmResetTypes() {
			return mResetTypes;
		}

		public String getmCustomOuterTemplate() {
			return mCustomOuterTemplate;
		}

		public String getmInnerBody() {
			return mInnerBody;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			// Also covers null, which is never equal.
			if (!(obj instanceof PageLayoutBase))
			{
				return false;
			}
			
			PageLayoutBase b = (PageLayoutBase) obj;
			
			// Only the outer template and inner body are compared. Two layouts that differ only in
			// their compatibility flag or reset types count as equal. Either text may be null on
			// both sides.
			return Util.areObjectsEqual(b.mCustomOuterTemplate, mCustomOuterTemplate) && Util.areObjectsEqual(b.mInnerBody, mInnerBody);
		}
    }

    /**
     * @return true if SubscriberForm object contains no customized parts whatsoever
     */
    public synchronized boolean isEmpty()
    {
        return mPages.isEmpty();
    }

    /**
     * @return true if SubscriberForm object contains a page layout customization that
     * can be deployed.
     */
    public synchronized boolean hasDeployable()
    {
        return mPages.hasLayoutToDeploy();
    }

    /**
     * Indicates whether page is dirty, i.e. if it contains a page layout customization that is not currently deployed.
     * 
     * @param key -- PageKey for the form page
     * 
     * @return  true if page is dirty
     */
    public synchronized boolean isPageDirty(PageKey key)
    {
        return mPages.isLayoutPartDirty(key);
    }

    /**
     * Returns whether the customized page layout for the page with the given key is affected by the indicated 
     * hosted object change.
     * 
     * @return if page layout is affected, i.e. must be reset
     */
    protected synchronized boolean isPageAffectedByChange(PageKey key, HostedObjectChangeType change)
    {
       // Only field changes and join-password changes force a reset, and each resets only the
       // pages listed. Every other change type leaves all pages untouched.
       switch (change)
        {
        case LIST_FIELDS_CHANGED:
        case CONTAINER_FIELDS_CHANGED:
            // SUBSCRIBE_PAGE is left out for field changes but included for password changes.
            return (key == PageKey.SUBSCRIBE_PAGE_STEP1 ||
                    key == PageKey.SUBSCRIBE_PAGE_STEP2 ||
                    key == PageKey.EDIT_PROFILE_PAGE);

        case JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED:
            return (key == PageKey.SUBSCRIBE_PAGE ||
                    key == PageKey.SUBSCRIBE_PAGE_STEP1 ||
                    key == PageKey.SUBSCRIBE_PAGE_STEP2);

        default:
            return false;
        }
    }

    /**
     * Explicitly removes a version of a page layout.
     * 
     * @param key -- PageKey for the page layout part
     * 
     * @param versionToRemove -- version of page layout to remove
     * 
     * @return -- whether the layout part was modified, i.e. it contained a version of the layout part to remove
     */
    public synchronized boolean removePageLayout(PageKey key, CustomizationVersion versionToRemove)
    {
        // Returns false and changes nothing when the version is absent, so removing the same
        // version twice is harmless.
        if (mPages.getLayoutVersion(key, versionToRemove) != null)
        {
            mPages.removeLayoutVersion(key, versionToRemove);
            return true;
        }

        return false;
    }

    /**
     * Copies a page's edit version to its production version.
     * 
     * @param key -- page key used to access the page that is overwritten
     */
    public synchronized void copyPageEditToProd(PageKey key)
    {
        mPages.copyLayoutVersion(key, CustomizationVersion.EDIT, CustomizationVersion.PRODUCTION);
    }

    /**
     * Removes trailing whitespace from a string
     * 
     * @param sourceCode -- the source code to process
     * 
     * @return the processed source code
     */
    public static String removeTrailingWhitespace(String sourceCode)
    {
        if (sourceCode == null)
        {
            return null;
        }

        int n = sourceCode.length();
        int i = n;
        char[] mChars = sourceCode.toCharArray();
        // Every char up to and including the space (U+0020) counts as whitespace, control
        // characters included. For example, "ab \t\n" becomes "ab", and an all-whitespace string
        // becomes "".
        while (i > 0 && mChars[i-1] <= ' ')
        {
            i--;
        }
        // When nothing is trimmed the same String instance comes back.
        return (i < n) ? sourceCode.substring(0,i) : sourceCode;
    }

    /**
     * Strips unnecessary linebreaks and replaces tabs with spaces.
     * 
     * @param sourceCode -- source code or style or embedded code segment; modified in place
     */
    public static void postProcessSourceCode(StringBuilder sourceCode)
    {
        //use the first linebreak style found
        if (sourceCode.indexOf("\r\n") > -1)
        {
            // The checks run in priority order, not text order. Any "\r\n" in the text wins, and
            // then lone "\n" or "\r" breaks are left as they are.
            stripUnnecessaryLinebreaks(sourceCode, "\r\n");
        }
        else if (sourceCode.indexOf("\n") > -1)
        {
            stripUnnecessaryLinebreaks(sourceCode, "\n");
        }
        else if (sourceCode.indexOf("\r") > -1)
        {
            stripUnnecessaryLinebreaks(sourceCode, "\r");
        }

        // Runs after the linebreak pass, and also when the text has no linebreaks at all.
        Util.replaceStringBuilder(sourceCode, "\t", "  ");   //Convert to two spaces
    }

    /**
     * Strips unnecessary linebreaks
     * 
     * @param sourceCode -- source code to process (modified in place)
     * 
     * @param linebreak -- linebreak token
     */
    private static void stripUnnecessaryLinebreaks(StringBuilder sourceCode, String linebreak)
    {
        //collapse duplicated linebreaks
        while(sourceCode.indexOf(linebreak+linebreak) > -1)
        {
            // Repeats until no doubled break is left, so any run of breaks ends up as one. For
            // example, "\na\n\n\nb\n" becomes "\na\nb\n".
            Util.replaceStringBuilder(sourceCode, linebreak+linebreak, linebreak);
        }

        //remove a leading linebreak
        if (sourceCode.indexOf(linebreak) == 0)
        {
            // After the collapse at most one leading break can exist, so a single removal is
            // enough. The example above is now "a\nb\n".
            sourceCode.replace(0, linebreak.length(), "");
        }

        //remove a trailing linebreak
        int lastIndex = sourceCode.lastIndexOf(linebreak);
        // The same holds at the end: the example ends as "a\nb". A text that was only breaks is
        // already empty by this step.
        if (lastIndex > -1 && lastIndex == (sourceCode.length()-linebreak.length()))
        {
            sourceCode.replace(sourceCode.length()-linebreak.length(), sourceCode.length(), "");
        }
    }
    
    /**
     * Deploys all pages whose version saved in the edit area is different from the version saved in the production area.
     * 
     * @param executingUser -- the administrative user who is executing the operation
     * 
     * @throws InternalServerException 
     */
    public abstract void deployAll(User executingUser) throws InternalServerException;
   
    /**
     * Deploys a page's modified version.
     * 
     * @param key -- the PageKey for the subscription page
     * 
     * @param executingUser -- the administrative user who is activating the page
     */
    public synchronized void deployPage(PageKey key, User executingUser)
    {
		// A page that is not dirty is skipped and not logged, so deploying twice does nothing the
		// second time.
		if (isPageDirty(key))
		{
			// Edit is copied to production first. Only after that is the production backup
			// dropped.
			copyPageEditToProd(key);
			removePageLayout(key, CustomizationVersion.PRODUCTION_BACKUP);
            LUIMain.sLogger.log(getParentForLogging(), executingUser, "Page "+key+": deployed new production version");
		}
    }

    /**
     * Deploys the modified version of every page.
     * 
     * @param executingUser -- the administrative user who is activating the pages
     */
    public synchronized void deployAllPages(User executingUser)
    {
        @SuppressWarnings("hiding")
        PageKey[] values = PageKey.values();
        for (PageKey key : values)
        {
        	// Each page is deployed on its own, so only dirty pages change. The lock is
        	// re-entrant, so calling the synchronized deployPage here is fine.
        	deployPage(key, executingUser);
        }
    }
}
