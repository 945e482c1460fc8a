/*
 * Holds a list container's customized subscriber-page layout parts in separate
 * CustomizableLayoutParts collections keyed by enums: templates, message pages, error headers and
 * footers, error texts and notification mails. isEmpty and hasDeployable combine the inherited
 * state with all five collections. The owning ListContainer is transient, so after deserialization
 * initAfterContainerLoad must set it again before getParentForLogging or getmMyListContainer
 * return it. deployAll always throws here. The nested part classes hold plain text values, and
 * their setters throw once a part is petrified.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.User;

import java.util.Hashtable;

@Deprecated
public class MemberAreaLayoutCustomization
    extends SubscriberPagesLayoutCustomization<SubscriberPagesLayoutCustomization.PageLayoutBase>
{
    static final long serialVersionUID = -8675018724076624561L;

    /**
     * Names each page template, and every constant carries its resource key name.
     */
    public static enum TemplateKey
    {
        LIST_SUBSCRIBE_TEMPLATE("subscribeTemplate"),
        LIST_SUBSCRIBE_STEP1_TEMPLATE("subscribeStep1Template"),
        LIST_SUBSCRIBE_STEP2_TEMPLATE("subscribeStep2Template"),
        LINKED_LIST_SUBSCRIBE_TEMPLATE("subscribeLinkedListTemplate"),
        UNSUBSCRIBE_LIST_TEMPLATE("unsubscribeListTemplate"),
        EDIT_LIST_PROFILE_TEMPLATE("editListProfileTemplate"),
        CONTAINER_TEMPLATE("defaultHeaderFooter");

        public final String mResourceKeyName;

        private TemplateKey(String resourceKeyName)
        {
            mResourceKeyName = resourceKeyName;
        }
    }
    
    private CustomizableLayoutParts<TemplateKey> mTemplates = new CustomizableLayoutParts<TemplateKey>();
    private CustomizableLayoutParts<SubscriberMessagePageType> mMessages = new CustomizableLayoutParts<SubscriberMessagePageType>();
    private CustomizableLayoutParts<SubscriberInputErrorGroup> mErrorHeadersAndFooters = new CustomizableLayoutParts<SubscriberInputErrorGroup>();
    private transient Hashtable<SubscriberInputErrorGroup, Boolean> mErrorGroupIsDirty;
    private transient Hashtable<SubscriberMessageGroup, Boolean> mMessageGroupIsDirty;
    private CustomizableLayoutParts<SubscriberInputErrorType> mErrorTexts = new CustomizableLayoutParts<SubscriberInputErrorType>();
    private CustomizableLayoutParts<NotificationMailType> mMailContents = new CustomizableLayoutParts<NotificationMailType>();
    /**
     * Transient: not serialized, so it is null after deserialization until initAfterContainerLoad
     * runs.
     */
    private transient ListContainer mMyListContainer;


    public MemberAreaLayoutCustomization(ListContainer myListContainer)
    {
        mMyListContainer = myListContainer;
    }


    /**
     * Call this on load of the container.
     * @param myListContainer
     */
    public void initAfterContainerLoad(ListContainer myListContainer)
    {
        // Restores the container back-reference that the constructor set and deserialization
        // dropped.
        mMyListContainer = myListContainer;
    }

    public LoggingAwareObject getParentForLogging()
    {
        // Returns null if the object was deserialized and initAfterContainerLoad has not been
        // called yet.
        return mMyListContainer;
    }


    @Override
    public synchronized boolean isEmpty()
    {
        // Empty only when the inherited state and all five collections are empty. One customized
        // part in any collection makes this false.
        return super.isEmpty()
            && mTemplates.isEmpty()
            && mMessages.isEmpty()
            && mErrorHeadersAndFooters.isEmpty()
            && mErrorTexts.isEmpty()
            && mMailContents.isEmpty();
    }


    @Override
    public synchronized boolean hasDeployable()
    {
        // A single collection with a layout to deploy is enough, and the checks stop at the first
        // true.
        return super.hasDeployable()
            || mTemplates.hasLayoutToDeploy()
            || mMessages.hasLayoutToDeploy()
            || mErrorHeadersAndFooters.hasLayoutToDeploy()
            || mErrorTexts.hasLayoutToDeploy()
            || mMailContents.hasLayoutToDeploy();
    }

    @Override
    public boolean isPageAffectedByChange(PageKey pageKey, HostedObjectChangeType e)
    {
        // The five list, category and link events affect only the member area page, and a
        // quick-login change affects only the login page. Every other event is judged by the
        // superclass.
        switch(e)
        {
            case LAST_LINKED_LIST_DELETED:
            case FIRST_LINKED_LIST_ADDED:
            case LAST_CATEGORY_DELETED:
            case FIRST_CATEGORY_ADDED:
            case LINKED_TO_WA_CHANGED:
                // Example: FIRST_CATEGORY_ADDED returns true for MEMBER_AREA_PAGE and false for
                // LOGIN_PAGE.
                return (pageKey == PageKey.MEMBER_AREA_PAGE);

            case QUICK_LOGIN_ALLOWANCE_CHANGED:
                return (pageKey == PageKey.LOGIN_PAGE);

            default:
                return super.isPageAffectedByChange(pageKey, e);
        }
    }


    public synchronized ListContainer getmMyListContainer()
    {
        return mMyListContainer;
    }


    @Override
    public synchronized void deployAll(User user)
    {
        // Always throws, whatever the user, so callers must not deploy through this type.
        throw new UnsupportedOperationException();
    }

    public static TemplateKey getTemplateKeyForListPage(PageKey pageKey)
    {
        // Only the six list pages below map to a template. Any other page, such as LOGIN_PAGE or
        // MEMBER_AREA_PAGE, gets null, so callers must check the result.
        if (pageKey == PageKey.EDIT_PROFILE_PAGE)
        {
            return TemplateKey.EDIT_LIST_PROFILE_TEMPLATE;
        }
        else if (pageKey == PageKey.SUBSCRIBE_PAGE)
        {
            return TemplateKey.LIST_SUBSCRIBE_TEMPLATE;
        }
        else if (pageKey == PageKey.SUBSCRIBE_LINKED_LIST_PAGE)
        {
            return TemplateKey.LINKED_LIST_SUBSCRIBE_TEMPLATE;
        }
        else if (pageKey == PageKey.UNSUBSCRIBE_LIST_PAGE)
        {
            return TemplateKey.UNSUBSCRIBE_LIST_TEMPLATE;
        }
        else if (pageKey == PageKey.SUBSCRIBE_PAGE_STEP1)
        {
            return TemplateKey.LIST_SUBSCRIBE_STEP1_TEMPLATE;
        }
        else if (pageKey == PageKey.SUBSCRIBE_PAGE_STEP2)
        {
            return TemplateKey.LIST_SUBSCRIBE_STEP2_TEMPLATE;
        }

        return null;
    }

    /**
     * Custom text for one error type. Equality compares only the text, treating two null texts as
     * equal through Util.areObjectsEqual.
     */
    public static class ErrorText extends CustomizableLayoutPart
    {
        static final long serialVersionUID = -7127808275452322816L;
        private String mText;
        public ErrorText(String text)
        {
            mText = text;
        }

        public CustomizableLayoutPart clone()
        {
            return new ErrorText(mText);
        }

        public String getmText()
        {
            return mText;
        }

        public void setmText(String text)
        {
            // Once the part is petrified, changing the text throws PetrificationException.
            if (ismPetrified())
            {
                throw new PetrificationException();
            }

            mText = text;
        }

        @Override
        public boolean equals(Object other)
        {
            return ((other instanceof ErrorText)
                && Util.areObjectsEqual(mText, ((ErrorText)other).mText));
        }
    }

    /**
     * Header and footer texts for one error group. There are no setters, so both texts stay as
     * constructed, and equality needs both to match.
     */
    public static class ErrorHeaderAndFooter extends CustomizableLayoutPart
    {
        static final long serialVersionUID = -4381254156030408910L;
        private String mHeader;
        private String mFooter;
        public ErrorHeaderAndFooter(String header, String footer)
        {
            mHeader = header;
            mFooter = footer;
        }

        public ErrorHeaderAndFooter clone()
        {
            return new ErrorHeaderAndFooter(mHeader, mFooter);
        }

        public String getmHeader()
        {
            return mHeader;
        }

        public String getmFooter()
        {
            return mFooter;
        }

        public boolean equals(Object other)
        {
            return ((other instanceof ErrorHeaderAndFooter)
                && Util.areObjectsEqual(mHeader, ((ErrorHeaderAndFooter)other).mHeader)
                && Util.areObjectsEqual(mFooter, ((ErrorHeaderAndFooter)other).mFooter));
        }
    }

    /**
     * Title and text of one message page, and both setters refuse changes once the part is
     * petrified.
     */
    public static class MessagePageContent extends CustomizableLayoutPart
    {
        static final long serialVersionUID = 1940643997393926332L;
        private String mTitle;
        private String mText;

        public MessagePageContent(String title, String text)
        {
            mTitle = title;
            mText = text;
        }

        public CustomizableLayoutPart clone()
        {
            return new MessagePageContent(mTitle, mText);
        }

        public String getmTitle()
        {
            return mTitle;
        }

        public void setmTitle(String title)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }

            mTitle = title;
        }

        public String getmText()
        {
            return mText;
        }

        public void setmText(String text)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }

            mText = text;
        }

        public boolean equals(Object other)
        {
            return ((other instanceof MessagePageContent)
                && Util.areObjectsEqual(mTitle, ((MessagePageContent)other).mTitle)
                && Util.areObjectsEqual(mText, ((MessagePageContent)other).mText));
        }
    }

    /**
     * Charset, sender name, subject, body, line-length limit and an incompatibility flag for one
     * notification mail. Only charset, subject and body have setters, and each throws once the
     * part is petrified.
     */
    public static class NotificationMailContent extends CustomizableLayoutPart
    {
        static final long serialVersionUID = 2220992924892333347L;
        private String mCharset;
        private String mSenderName;
        private String mSubject;
        private String mBody;
        private int mMaxLineLengthInBody;
        /**
         * Not compared by equals, so two contents that differ only in this flag are equal.
         */
        private boolean mIncompatibleToHostedObject;


        public NotificationMailContent(String charset, String senderName, String subject, String body, int maxLineLengthInBody, boolean incompatibleToHostedObject)
        {
            mCharset = charset;
            mSenderName = senderName;
            mSubject = subject;
            mBody = body;
            mMaxLineLengthInBody = maxLineLengthInBody;
            mIncompatibleToHostedObject = incompatibleToHostedObject;
        }

        public NotificationMailContent clone()
        {
            // Copies all six fields, including the incompatibility flag that equals ignores.
            return new NotificationMailContent(mCharset, mSenderName, mSubject, mBody, mMaxLineLengthInBody, mIncompatibleToHostedObject);
        }

        public String getmCharset()
        {
            return mCharset;
        }

        public void setmCharset(String charset)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }

            mCharset = charset;
        }

        public String getmSubject()
        {
            return mSubject;
        }

        public void setmSubject(String subject)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }

            mSubject = subject;
        }

        public String getmBody()
        {
            return mBody;
        }

        public void setmBody(String body)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }

            mBody = body;
        }

        public boolean equals(Object other)
        {
            if (!(other instanceof NotificationMailContent))
            {
                return false;
            }

            NotificationMailContent omc = (NotificationMailContent)other;

            // Compares body, charset, subject, sender name and maximum line length. Null strings
            // match only null strings.
            return (Util.areObjectsEqual(mBody, omc.mBody)
                && Util.areObjectsEqual(mCharset, omc.mCharset)
                && Util.areObjectsEqual(mSubject, omc.mSubject)
                && Util.areObjectsEqual(mSenderName, omc.mSenderName)
                && mMaxLineLengthInBody == omc.mMaxLineLengthInBody);
        }
    }
}
