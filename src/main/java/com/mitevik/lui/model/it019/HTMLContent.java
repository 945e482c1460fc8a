package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUILogger;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.dataConversion.ToV47Converter;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.hosted.actions2.ListContainerNotificationMailCustomizationAction;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * Content consisting of HTML image and HTML source which can
 * contain public web (http(s)://...) images as well as
 * hosted (cid:...) elements.
 *
 * <p>It also supports plain Text AlternativContent,
 * which is used if the rcipients preferred format is plain text.<p>
 *
 */
public class HTMLContent extends Content
{
    /**
     * Changing this value makes existing serialized objects unreadable.
     */
    private static final long serialVersionUID = -1543135371406919180L;

	
    /**
     * The tempered parts ((?!<!\[).)+ never step over '<!['. A match runs from the opening marker
     * through the left column class and data-widget-outlook-twocol="1" up to the first '<![',
     * which must be '<![endif]'. bottomPadding is set only when padding-bottom:Npx appears before
     * that point.
     */
    private static final Pattern TWO_COLUMN_WIDGET_OPENING_PART_PATTERN = Pattern.compile("(?<comment><!--fluid-twoColumnLayout-openingEnd-->)((?!<!\\[).)+" +
            "class=\"fluid-twoColumnLayout-left_L_(?<padding>\\d+)_(?<width>\\d+)\"" + "((?!<!\\[).)+data-widget-outlook-twocol=\"1\"((?!<!\\[).)+<!\\[endif]((?!<!\\[|padding-bottom:).)+(?<bottomPadding>padding-bottom:\\d+px)?"
            , Pattern.DOTALL);

    /**
     * This uses the same stop rule. The outlook group is filled only when
     * data-widget-outlook-twocol follows the right column class before the next '<!['.
     */
    private static final Pattern TWO_COLUMN_WIDGET_MIDDLE_PART_PATTERN = Pattern.compile("(?<comment><!--fluid-twoColumnLayout-leftOuterEnd-->)((?!<!\\[).)+" +
            "class=\"fluid-twoColumnLayout-right_(?<fluid>[LR])_(?<padding>\\d+)_(?<width>\\d+)\"((?!<!\\[|data-widget-outlook-twocol).)+(?<outlook>data-widget-outlook-twocol=\"1\")?"
            , Pattern.DOTALL);

    /**
     * This matches a whole style element whose text starts with the 640px media query for
     * div.fluid-twoColumnLayout-left and holds no '<'.
     */
    private static final Pattern TWO_COLUMN_WIDGET_STYLE_SHEET_PATTERN = Pattern.compile("<style( type=\"text/css\")?>\\s*@media only screen and \\(min-width: 640px\\)\\s*\\{div\\.fluid-twoColumnLayout-left[^<]+</style>", Pattern.DOTALL);

    private static final Pattern TWO_COLUMN_WIDGET_INNER_DIV_OPENING_TAG_PATTERN = Pattern.compile("<div class=\"(?<class>fluid-twoColumnLayout-(?<side>left|right)_(?<fluid>[LR])_(?<padding>\\d+)_(?<distribution>\\d+))\"[^>]*>");

    /**
     * There is no DOTALL, so '.*' does not cross a line break and is greedy. A match ends after
     * the last </div> on the marker's line.
     */
    private static final Pattern TWO_COLUMN_WIDGET_INNER_DIV_CLOSING_TAG_PATTERN = Pattern.compile("<!--fluid-twoColumnLayout-(left|right)InnerEnd-->.*</div>");

    private static final Pattern IMAGE_CONTENT_BOX_PATTERN = Pattern.compile("class=\"[^\"]*fluid-imageContentBox-content[^\"]*\"");

    /**
     * This is used with matches(), so the whole string must fit. The body may hold only <p>, </p>
     * and whitespace. Attributes or other tags make the page non-empty.
     */
    private static final Pattern EMPTY_HTML_PAGE_PATTERN = Pattern.compile("\\s*<html>\\s*<head>\\s*<title>\\s*</title>\\s*</head>\\s*<body>(<p>|</p>|\\s)*</body>\\s*</html>\\s*");

    public static final String DATA_MITEVIK_ALIASED_ORIGINAL_URL = "data-mitevik-aliased-original-url";

    public static final String DATA_MITEVIK_DO_NOT_TRACK = "data-mitevik-do-not-track";

    /**
     * The HTML page.
     */
    @NotNull
    private volatile HTMLPage mHTMLPage;

    /**
     * Contains the conditional content settings. The values may be null to indicate
     * default (empty) strings
     */
    @Nullable
    private volatile ConditionalContentSettings mConditionalContentSettings;

    /**
     * Provides the binary data for dropped-in images, if images have
     * been replaced with dropped-ins in HTML template mode before
     * the click-and-drop HTML editor was called.
     */
    @Nullable
    private volatile Hashtable<String,HTMLBinary> mHTMLBinariesForReplacedDropIns;

    /**
     * The alternative plain text version which is used if the recipient's preferred
     * format type is plain text.
     * Can be null, in which case "flat" HTML to text conversion shall be performed
     * (images removed, HTML tags removed, ...).
     */
    @Nullable
    private volatile String mAltText;

    /**
     * Indicates whether the alternative text has been automatically generated
     */
    private volatile boolean mAltTextAutoGenerated = true;

    /**
     * The HTML equivalent for a text content for mailJob with mailJobType "forward to a
     * friend" and a FTF Widget.
     */
    @Nullable
    private volatile String mHTMLInWidgetFormat;

    /**
     * Additional HTML source to prepend during delivery in online view forward to a
     * friend and received by a friend preference
     */
    @Nullable
    private volatile String mForwardToFriendHTMLPreamble;
    
    
	/**
	 * Indicates whether the source wasn't generated in the system but uploaded from outside.
	 */
	private volatile boolean mIsUploadedHTML;

	/**
	 * This can be null after the first constructor or after reading a stream; readObject fills it
	 * in.
	 */
	private volatile HTMLContentEditMode mEditMode;

    /**
     * Whether CSS is inlined automatically. By default false.
     */
    private volatile boolean mAutoCSSInlining;

    /**
     * Whether all images are inlined. By default false.
     */
    @NotNull
    private volatile Boolean mAllImagesInline = Boolean.FALSE;

	/**
	 * This may be null; the copy constructor keeps null.
	 */
	private volatile FontList mWebFonts;   
	
    /**
     * All images of the imported HTML, as soon as they have
     * been added to a PLO. Maps image URL to PLO.
     * <p>Only kept for conversion purposes
     */
    @Deprecated
    private volatile Hashtable<String,PersistentLargeObject> mImages;

    /**
     * In each row the first entry is the key that must occur in the body for the row to be used.
     * Entries starting with "<!--" are marker comments; the rest are class names.
     */
    private static final String[][] WIDGET_MARKERS_TO_REMOVE = new String[][] {
        {"fluid-contentBox", "fluid-contentBox-content", "fluid-box-table", "<!--fluid-contentBox-closingStart-->", "<!--fluid-contentBox-closingEnd-->"},
        {"fluid-imageBox", "fluid-imageBox-image", "fluid-imageBox-imageCell", "fluid-box-table", 
            "<!--fluid-imageBox-openingEnd-->", "<!--fluid-imageBox-captionEnd-->"},
        {"fluid-imageContentBox", "fluid-imageContentBox-image", "fluid-imageContentBox-imageCell", "fluid-imageContentBox-content", "fluid-box-table", 
            "<!--fluid-imageContentBox-closingStartSurround-->", "<!--fluid-imageContentBox-closingStartNoSurround-->", "<!--fluid-imageContentBox-closingEnd-->", "<!--fluid-imageContentBox-captionEnd-->"},
        {"fluid-twoColumnLayout", "fluid-twoColumnLayout-left", "fluid-twoColumnLayout-right", 
            "<!--fluid-twoColumnLayout-openingEnd-->", "<!--fluid-twoColumnLayout-leftInnerEnd-->", "<!--fluid-twoColumnLayout-leftOuterEnd-->", "<!--fluid-twoColumnLayout-rightInnerEnd-->", "<!--fluid-twoColumnLayout-rightOuterEnd-->", 
            "<!--fluid-twoColumnLayout-closingStart-->", "<!--fluid-twoColumnLayout-closingEnd-->"},
        {"fluid-buttonWidget", "fluid-buttonWidget-inner", "fluid-buttonWidget-cell", "fluid-buttonWidget-content", "<!--fluid-buttonWidget-openingEnd-->", "<!--fluid-buttonWidget-closingStart-->", "<!--fluid-buttonWidget-closingEnd-->"},
        {"fluid-switchBox", "fluid-switchBox-content-true", "fluid-switchBox-content-false", "fluid-switchBox-content-optional", "<!--fluid-switchBox-content-true-end-->", "<!--fluid-switchBox-content-false-end-->", "<!--fluid-switchBox-content-optional-end-->"}
    };

    private static final Pattern BUTTON_WIDGET_ORI_START_TAG = Pattern.compile("<!--fluid-buttonWidget-openingEnd-->\\s*<a");
    private static final Pattern BUTTON_WIDGET_ORI_END_TAG = Pattern.compile("</a>\\s*<!--fluid-buttonWidget-closingStart-->");

    private static final Pattern BUTTON_WIDGET_EDITOR_START_TAG = Pattern.compile("<!--fluid-buttonWidget-openingEnd-->\\s*<div");
    private static final Pattern BUTTON_WIDGET_EDITOR_END_TAG = Pattern.compile("</div>\\s*<!--fluid-buttonWidget-closingStart-->");

    /**
     * Creates a new HTMLContent
     *
     * @param inMyJob The MailJob to which this content belongs.
     */
    public HTMLContent(MailJob inMyJob)
	{
		// mHTMLPage, mEditMode and mAltText stay unset here. mHTMLPage must be assigned before any
		// method that reads it.
		super(inMyJob);
	}

    /**
     * Creates a new blank content.
     *
     * @param inMyJob           The MailJob to which this content belongs.
     */
    public HTMLContent(MailJob inMyJob, PreferencesUser inPreferencesUser)
	{
        super(inMyJob, inPreferencesUser);
        mEditMode = HTMLContentEditMode.STANDARD;
        mHTMLPage = new HTMLPage();
        // An empty alt text differs from null. Null means text is generated from the HTML, while
        // "" fails isPre11LegacyComplete until text is entered.
        mAltText = "";
    }


	/**
	 * Copy constructor, copies every field except myJob, mWithModifiedJobManager, mIsCreationInProgress,
     * mEditAccessTimeMs, mSelectedTemplate, mPlaceholderValues, all UnsubscribeConfirmationPage-relevant
     * fields, mName (but including mFullName) and mEditLockHolderSession, which are passed as arguments
     * or derived from the name argument.
     * The caller must also pass an unused name.
     *
     * @param inMyJob The MailJob to which this content belongs.
     * @param inContentToCopyFrom The {@link Content} from which to copy.
     * @param inNewContentName The name for the new {@code Content} (without {@link Content#mBaseName}).
     *
     * @throws InternalServerException If the content cannot be copied.
     */
    public HTMLContent(MailJob inMyJob, HTMLContent inContentToCopyFrom, String inNewContentName)
        throws InternalServerException
    {
        super(inMyJob, inContentToCopyFrom, inNewContentName);
        // getmHTMLPage returns a new HTMLPage, so the copy does not share the page instance.
        mHTMLPage = inContentToCopyFrom.getmHTMLPage();
        ConditionalContentSettings conditionalContentSettings =
            inContentToCopyFrom.getmConditionalContentSettings();
        if (conditionalContentSettings != null)
        {
            // A null source setting stays null.
            mConditionalContentSettings = new ConditionalContentSettings(conditionalContentSettings);
        }
        mAltText = inContentToCopyFrom.getmAltText();
        mForwardToFriendHTMLPreamble = inContentToCopyFrom.getmForwardToFriendHTMLPreamble();
        mIsUploadedHTML = inContentToCopyFrom.ismIsUploadedHTML();
        mEditMode = inContentToCopyFrom.getmEditMode();
        mAutoCSSInlining = inContentToCopyFrom.ismAutoCSSInlining();
        Hashtable<String,HTMLBinary> dropInBinaries = inContentToCopyFrom.getmHTMLBinariesForReplacedDropIns();
        if (dropInBinaries != null)
        {
            mHTMLBinariesForReplacedDropIns = new Hashtable<String,HTMLBinary>();
            for (String key : dropInBinaries.keySet())
            {
                // Each binary is copied as well, since the getter returns a shallow table.
                mHTMLBinariesForReplacedDropIns.put(key, new HTMLBinary(dropInBinaries.get(key)));
            }
        }
        mAltTextAutoGenerated = inContentToCopyFrom.ismAltTextAutoGenerated();
        mHTMLInWidgetFormat = inContentToCopyFrom.getmHTMLInWidgetFormat();
        // Boolean is immutable, so sharing the instance is harmless.
        mAllImagesInline = inContentToCopyFrom.mAllImagesInline;
        // A null font list stays null. mImages is not carried over.
        mWebFonts = inContentToCopyFrom.getmWebFonts() != null ? new FontList(inContentToCopyFrom.getmWebFonts().getWebFonts()) : null;
    }

    /**
     * Create an WelcomeMailJob-specific content.
     *
     * @param job The job to which this content belongs.
     * @param nitroTemplate The template set stored at the customer.
     * @param container The list container at the customer of which the template is being updated
     *
     * @throws InternalServerException If the full mail content cannot be created
     */
    public HTMLContent(MailJob job, NotificationMailContent nitroTemplate, ListContainer container)
        throws InternalServerException, InvalidImageException
    {
        super(job, "{{", "}}", "UTF-8");
        NotificationMailContent.ZFullMailContent zContent =
        	NotificationMailContent.createFullContent(nitroTemplate, container, nitroTemplate.getmSubject(), "", true);
        // The private setters in this class assert that the write lock is held, so it is taken
        // during construction too.
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
        	// Subject, HTML code and alt text all go through the placeholder conversion.
        	// Attachments are taken as they are.
        	this.setmSubject(ListContainerNotificationMailCustomizationAction.welcomeMailJobPlaceholdersToDropIns(zContent.mSubject));
        	zContent.mHTMLPage.setmHTMLCode(ListContainerNotificationMailCustomizationAction.welcomeMailJobPlaceholdersToDropIns(zContent.mHTMLPage.getmHTMLCode()));
            mHTMLPage = zContent.mHTMLPage;
            this.setmAttachments(zContent.mAttachments);
            this.setmHostedAttachments(zContent.mHostedAttachments);
            this.mAllImagesInline = Boolean.TRUE;
            mAltText = ListContainerNotificationMailCustomizationAction.welcomeMailJobPlaceholdersToDropIns(zContent.mAlternativeText);
            mAutoCSSInlining = true;
            // Fonts come from the production customization of the container.
            mWebFonts = container.getNotificationMailsWebFonts(CustomizationVersion.PRODUCTION);
        }
    }
    
    private void readObject(ObjectInputStream inIn)
        throws IOException, ClassNotFoundException
    {
        inIn.defaultReadObject();
        // A stream without mEditMode leaves it null. The mode is then TEMPLATE when a template is
        // selected and STANDARD otherwise.
        if (mEditMode == null)
        {
            if (getmSelectedTemplate() == null)
            {
                mEditMode = HTMLContentEditMode.STANDARD;
            }
            else
            {
                mEditMode = HTMLContentEditMode.TEMPLATE;
            }
        }
    }

    /**
     * Appends a log message part to the given string builder containing information about
     * the content.
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder sb)
    {
        super.appendLogMessagePart(sb);
        // The volatile field is read once so the null check and isEmpty see the same value.
        String altText = mAltText;
        sb.append(", plainAlt(").append(altText != null && !altText.isEmpty() ? "yes" : "no").append(')');
        sb.append(", condition(").append(mConditionalContentSettings == null ? "no" : "yes").append(')');
        return sb;
    }

    @Override
    protected boolean isUnsubscribeConfigurationComplete(boolean inWorkOnCopy)
    {
        String htmlCode = mHTMLPage.getmHTMLCode();
        String plainText = mAltText;
        if (inWorkOnCopy)
        {
            // With a null alt text the concatenation appends the text "null", which holds no
            // drop-in.
            if (ismUseDropIns() &&
                    SysDropInBase.containsSystemDropIn(htmlCode+plainText, SysDropIn.UNSUBSCRIBE_URL,
                    getmDropInOpeningTag(), getmDropInClosingTag()))
            {
                // Unsubscribe setting will not be examined and existance of
                // configured unsubscribe is required if a drop-in is used
                return getmUnsubscribeLinkRef() != null;
            }
            else
            {
                // In all other cases the unsubscribe setting is irrelevant
                return true;
            }
        }
        else
        {
            // Outside a work copy, both a configured unsubscribe link and drop-ins are required. A
            // null alt text is not checked.
            if (getmUnsubscribeLinkRef() == null || !ismUseDropIns())
            {
                return false;
            }
            else
            {
                return (SysDropInBase.containsSystemDropIn(htmlCode, SysDropIn.UNSUBSCRIBE_URL,
                        getmDropInOpeningTag(), getmDropInClosingTag()) &&
                        (plainText == null || SysDropInBase.containsSystemDropIn(plainText,
                                SysDropIn.UNSUBSCRIBE_URL,
                                getmDropInOpeningTag(), getmDropInClosingTag())));
            }
        }
    }

    @Override
    public boolean isPre11LegacyComplete()
    {
		// A null alt text counts as complete because the text is generated from the HTML. An empty
		// one does not.
		return (!isEmptyHtmlPage(mHTMLPage.getmHTMLCode()) &&
                (mAltText == null || !mAltText.isEmpty())) &&
            super.isPre11LegacyComplete();
    }

    @Override
    public void validateBeforeTestSending(boolean ignoreSpamLimits)
        throws MessageForUserException, InternalServerException
    {
        // The checks run in order and the first failure decides the message. ignoreSpamLimits
        // skips all of them, including the custom link check.
        if (!ignoreSpamLimits)
        {
            if (!ismUseDropIns())
            {
                throw new MessageForUserException("testSend.err.unsubscribeDropInMissing");
            }
            else if (!SysDropInBase.containsSystemDropIn(mHTMLPage.getmHTMLCode(), SysDropIn.UNSUBSCRIBE_URL,
                    getmDropInOpeningTag(), getmDropInClosingTag()))
            {
                throw new MessageForUserException("testSend.err.unsubscribeDropInMissingInHTML");
            }
            else if (mAltText != null && !SysDropInBase.containsSystemDropIn(mAltText, SysDropIn.UNSUBSCRIBE_URL,
                    getmDropInOpeningTag(), getmDropInClosingTag()))
            {
                throw new MessageForUserException("testSend.err.unsubscribeDropInMissingInAlt");
            }
            validateCustomUnsubscribeLinkNotDeleted();
        }
    }

    /**
     * Registers a Hashtable mapping drop-in IDs to HTMLBinary objects. This is
     * being done if images have been replaced with dropped-in in template
     * mode before the click-and-drop HTML editor is called up. If the drop-ins
     * are replaced by images again on saving, the old image contents will be
     * used again. Sets the Content as modified.
     *
     * @param HTMLBinariesForDropIns A Hashtable mapping String drop-in IDs to
     *        non-null HTMLBinary images. Can be null.
     */
    public void registerHTMLBinariesForDropIns(Hashtable<String,HTMLBinary> HTMLBinariesForDropIns)
    {
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            if (HTMLBinariesForDropIns != null)
            {
                // A null argument leaves the current table and the modified flag unchanged. The
                // copy is shallow, so the HTMLBinary objects are shared with the caller.
                mHTMLBinariesForReplacedDropIns = new Hashtable<String,HTMLBinary>(HTMLBinariesForDropIns);
                setModified();
            }
        }
    }

    /**
     * If a hashtable has been registered for drop-ins, this method returns
     * the HTMLBinary which has originally been replaced by the drop-in.
     *
     * @param dropInId The drop-in ID for which the binary is demanded.
     * @return The HTMLBinary object or null.
     *
     * @see #registerHTMLBinariesForDropIns(Hashtable)
     */
    @Nullable
    public HTMLBinary getHTMLBinaryForReplacedDropIn(String dropInId)
    {
        Hashtable<String,HTMLBinary> binaries = mHTMLBinariesForReplacedDropIns;
        if (binaries == null)
        {
            return null;
        }
        return binaries.get(dropInId);
    }

    /**
     * Returns the table of drop-ins that were substituted upon
     * import into the HTML editor because no image dropper/HTML
     * code editor/plain text editor was available, or null.
     *
     * @return A copy of the table or null.
     */
    @Nullable
    public Hashtable<String,HTMLBinary> getmHTMLBinariesForReplacedDropIns()
    {
        Hashtable<String,HTMLBinary> binaries = mHTMLBinariesForReplacedDropIns;
        if (binaries == null)
        {
            return null;
        }
        // The table is new but holds the same HTMLBinary objects.
        return new Hashtable<String,HTMLBinary>(binaries);
    }

    /**
     * Update the model hierarchy starting from this object from the form data given in the
     * form argument, and store it if all goes well. If the model switches
     * to plain text content, the update is carried out in a new PlainContent object, and the latter is stored
     * in the MailJob, replacing this object. The update must be carried out within the user session for the
     * update to be associated to the editing user.
     *
     * @param inForm The current form
     * @param inSession The session of the current user
     * @param inForceModelToJobUpdate If true, the update is carried out irrespective of whether
     * the bean actually provides the latest data (autoSaveBeanToModel() has been called on modifications).
     */
    @Override
    public void beanToModel(ActionForm inForm, HttpSession inSession,
            boolean inForceModelToJobUpdate)
        throws Content.ContentLockedException,
            ActionFormModelBase.ModelExternallyModifiedException,
            InternalServerException
    {
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            // Get user for current session
            User currentUser = (User) inSession.getAttribute(User.SESSION_KEY);

            // Content locked?
            if (mEditLockHolderSession != null)
            {
                // Sessions and users are compared by reference. A lock held by the current session
                // passes.
                if (mEditLockHolderSession != inSession)
                {
                    // Content lock held
                    User editLockHolderUser = (User) mEditLockHolderSession.getAttribute(User.SESSION_KEY);

                    // If the holding session has no user, the lock is cleared below and the update
                    // proceeds.
                    if (editLockHolderUser != null)
                    {
                        // Content locked by someone
                        if (editLockHolderUser != currentUser)
                        {
                            // ... and not the current user
                            throw new ContentLockedException("content/editContent.err.contentLockedByAnotherUser");
                        }
                        else
                        {
                            // ... but current user's other session
                            throw new ContentLockedException("content/editContent.err.contentLockedInOtherSession");
                        }
                    }
                }
            }

            // Clear session ref
            mEditLockHolderSession = null;

            // If plain text is requested, create a PlainContent object and abandon this one
            if (inForm instanceof PlainContentForm)
            {
                // The switch to plain text happens before the change-effect check. The cast
                // further down is valid only because this branch returns.
                PlainContent newPlainContent = new PlainContent(mMyJob, null);

                // Transfer autosaves
                newPlainContent.transferAutoSaves(this);

                // Detach from job
                releaseExceptMyJob();
                // The job now holds the new content. This object was released just before and is
                // not stored.
                mMyJob.setmContent(newPlainContent);

                // Transfer form to the new bean
                newPlainContent.beanToModel(inForm, inSession, true);
                newPlainContent.setModified();

                // Store new content object in the job
                try
                {
                    mMyJob.store();
                }
                catch (ZXObjectStoreException e)
                {
                    throw new InternalServerException(LUILogger.getMessage(mMyJob, null,
                            "Could not switch to plain content"), e);
                }

                // The job summary is not updated on this path.
                return;
            }

            HTMLContentForm form = (HTMLContentForm) inForm;
            ContentBaseForm.ChangeEffect changeEffect = form.getChangeEffect();

            // Content has not been altered?
            if (changeEffect == ContentBaseForm.ChangeEffect.NO_CHANGES)
            {
                // Even without changes the user's auto save is dropped and the content is stored.
                // The form values are not copied.
                removeAutoSaveForUser(currentUser);
                mIsModified = true;
                try
                {
                    store();
                }
                catch (ZXObjectStoreException e)
                {
                    throw new InternalServerException("Error storing content", e);
                }
                return;
            }

            mIsModified = true;

            // Clear referenced binaries not used any longer
            form.getmHTMLPage().removeUnnecessaryBinaries(getmAltText());
            LandingPages lp = form.getmLandingPages();
            if (lp != null)
            {
            	lp.removeUnnecessaryBinaries(getmAltText());
            }

            // Alt text auto generation is indicated by the form. For model update, the
            // alt text must become a null value and needs to be set back afterwards for edit screen re-rendering
            String altTextRestoreValue = null;
            // Without alt text the form passes null, so the model stores null. The text is put
            // back afterwards for re-rendering.
            if (!form.ismHasAltText())
            {
                altTextRestoreValue = form.getmAltText();
                form.setmAltText(null);
            }

            // These are needed to see whether the tracking details have to be reset
            String oldHTMLSource = mHTMLPage.getmHTMLCode();
            // Captured before the update so the tracking reset can compare before and after.
            String oldAltText = mAltText;
            boolean userDropInsPresent = isUserDropInsPresent(false);

            // 1. Update model from bean
            super.beanToModel(inForm, inSession, inForceModelToJobUpdate);

            // 2. Reset test send and tracking info if required
            if (changeEffect == ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET)
            {
                TestSendInfo testSendInfo = mMyJob.getmTestSendInfo();
                // Spam results are cleared on every change that needs a workflow reset.
                testSendInfo.setmSpamCheckResults(null);

                // Reset the test delivery state unless it is to be kept and the content was neither
                // reset via the template gallery nor restored from an auto save
                if (!mMyJob.ismKeepTestDeliveryState() || form.ismContentResetViaTemplateGallery() ||
                		form.ismContentRestoredFromAutoSave())
                {
                    // The state is reset unless the job keeps it; a template-gallery reset or an
                    // auto-save restore resets it anyway.
                    testSendInfo.resetInfo(false);
                }

                // The arguments are whether HTML or alt text changed, and whether the presence of
                // user drop-ins changed.
                mMyJob.getmTrackingInfo().resetTrackingDetails(this,
                        !Util.areObjectsEqual(mHTMLPage.getmHTMLCode(), oldHTMLSource) ||
                        !Util.areObjectsEqual(mAltText, oldAltText),
                        userDropInsPresent != isUserDropInsPresent(false));
            }

            // Alt text was removed for the model update?
            if (altTextRestoreValue != null)
            {
                // Restore value in form
                form.setmAltText(altTextRestoreValue);
            }

            // Update the job summary
            try
            {
                // The summary is updated for every change effect except NO_CHANGES. Any exception
                // is wrapped.
                LUIMain.getJobCache().updateJobSummary(mMyJob, DummyConnection.GET_INTERNAL_CONNECTION);
            }
            catch (Exception e)
            {
                throw new InternalServerException("Could not update job summary", e);
            }
        }
    }

    @Override
    protected void autoSaveBeanToModel(@NotNull ContentBaseForm form) throws InternalServerException
    {
        HTMLContentForm htmlForm = (HTMLContentForm) form;
        htmlForm.getmHTMLPage().removeUnnecessaryBinaries(this.getmAltText());

        String altTextRestoreValue = null;
        if (!htmlForm.ismHasAltText())
        {
            altTextRestoreValue = htmlForm.getmAltText();
            htmlForm.setmAltText(null);
        }

        super.autoSaveBeanToModel(form);

        if (altTextRestoreValue != null)
        {
            htmlForm.setmAltText(altTextRestoreValue);
        }

        // The form gets a copy of the model page after the update.
        htmlForm.setmHTMLPage(this.getmHTMLPage());
    }

    @Override
    public void modelToBean(ActionForm inForm) throws InternalServerException
    {
        try (Sync.Lock lock = Sync.getReadLock(this)) {
        	// With assertions off, a wrong form type fails with ClassCastException at the cast
        	// below.
        	assert inForm instanceof HTMLContentForm : "Trying to store illegal bean in HTML content";
        	
            ((HTMLContentForm) inForm).setmHasAltText(mAltText != null);

            super.modelToBean(inForm);
        }
    }

    public HTMLPage getmHTMLPage() {
        // Callers get a copy, so changes to it do not reach this content. Writes go through
        // setmHTMLPage under the write lock.
        return new HTMLPage(mHTMLPage);
    }

    private void setmHTMLPage(HTMLPage inHTMLPage) {
        assert Sync.hasWriteLock(this);
        
        this.mHTMLPage = inHTMLPage;
    }

    /**
     * Unlike getmHTMLPage, these delegate to the held page without copying it.
     */
    public String getHTMLCode()
    {
        return mHTMLPage.getmHTMLCode();
    }

    public HTMLBinary getBinary(String cid)
    {
        return mHTMLPage.getBinary(cid);
    }


    public Collection<String> getBinaryCIDs()
    {
        return mHTMLPage.getBinaryCIDs();
    }

    @Nullable
    public ConditionalContentSettings getmConditionalContentSettings() {
        return mConditionalContentSettings;
    }

    @SuppressWarnings("unused")
    private void setmConditionalContentSettings(
            ConditionalContentSettings inConditionalContentSettings) {
        assert Sync.hasWriteLock(this);
        mConditionalContentSettings = inConditionalContentSettings;
    }
    
    public String getmAltText() {
        return mAltText;
    }
    @SuppressWarnings("unused")
    private void setmAltText(String inAltText) {
        assert Sync.hasWriteLock(this);
        mAltText = inAltText;
    }

    public boolean ismAltTextAutoGenerated() {
        return mAltTextAutoGenerated;
    }
    @SuppressWarnings("unused")
    private void setmAltTextAutoGenerated(boolean inAltTextAutoGenerated) {
        assert Sync.hasWriteLock(this);
        mAltTextAutoGenerated = inAltTextAutoGenerated;
    }

    /**
	 * @return the mHTMLInWidgetFormat
	 */
    @Nullable
	public String getmHTMLInWidgetFormat() {
		return mHTMLInWidgetFormat;
	}

    @SuppressWarnings("unused")
	private void setmHTMLInWidgetFormat(String inHTMLInWidgetFormat) {
        assert Sync.hasWriteLock(this);
		this.mHTMLInWidgetFormat = inHTMLInWidgetFormat;
	}

    /**
     * @return the mForwardToFriendHTMLPreamble
     */
    @Nullable
    public String getmForwardToFriendHTMLPreamble()
    {
        return mForwardToFriendHTMLPreamble;
    }

    @SuppressWarnings("unused")
    private void setmForwardToFriendHTMLPreamble(String inForwardToFriendHTMLPreamble)
    {
        assert Sync.hasWriteLock(this);
        mForwardToFriendHTMLPreamble = inForwardToFriendHTMLPreamble;
    }

    /**
	 * @return the mIsUploadedHTML
	 */
	public boolean ismIsUploadedHTML() {
		return mIsUploadedHTML;
	}

    @SuppressWarnings("unused")
	private void setmIsUploadedHTML(boolean mIsUploadedHTML) {
        assert Sync.hasWriteLock(this);
        this.mIsUploadedHTML = mIsUploadedHTML;
	}

    /**
     * @return the mAutoCSSInlining
     */
    public boolean ismAutoCSSInlining()
    {
        return mAutoCSSInlining;
    }

    @SuppressWarnings("unused")
    protected void setmAutoCSSInlining(boolean inAutoCssInlining)
    {
        assert Sync.hasWriteLock(this);
        mAutoCSSInlining = inAutoCssInlining;
    }

    @Nullable
    public Boolean ismAllImagesInline()
    {
        return mAllImagesInline;
    }
    private void setmAllImagesInline(Boolean mAllImagesInline) 
    {
        assert Sync.hasWriteLock(this);
        assert mAllImagesInline != null;
        this.mAllImagesInline = mAllImagesInline;
    }

    /**
	 * @return the mEditMode
	 */
	public HTMLContentEditMode getmEditMode() {
		return mEditMode;
	}

    @SuppressWarnings("unused")
	private void setmEditMode(HTMLContentEditMode mEditMode) {
        assert Sync.hasWriteLock(this);
        this.mEditMode = mEditMode;
	}

    public FontList getmWebFonts() {
		return mWebFonts;
	}
    private void setmWebFonts(FontList mWebFonts) {
		this.mWebFonts = mWebFonts;
	}
    
    @Override
	protected String getCombinedContent()
    {
        // A null alt text is left out rather than appended as "null".
        if (mAltText == null)
        {
            return mHTMLPage.getmHTMLCode();
        }
        else
        {
            return mHTMLPage.getmHTMLCode() + mAltText;
        }
    }

    /**
     * Checks whether a hosted attachment is used in this HTML page or the alternative text.
     *
     * @param inHostedAttachment The hosted attachment to check
     * @return True if {@code inHostedAttachment} is used in this HTML page or the alternative text
     */
    @Override
    protected boolean isHostedAttachmentUsed(@NotNull HostedAttachment inHostedAttachment)
    {
        return inHostedAttachment.isUsed(mHTMLPage.getmHTMLCode(), mAltText);
    }
    
    /**
     * Reimplements the superclass's method to consider the HTML code and the alternative text
     *
     * @return True if any hosted attachment placeholder could not be resolved
     */
    @Override
    protected boolean containsInvalidHostedAttachmentUrl()
    {
        return HostedAttachment.containsInvalidPlaceholderUrl(getmHostedAttachments().values(), mHTMLPage.getmHTMLCode(), mAltText);
    }

    /**
     * Returns the IDs of the hosted images.
     *
     * @return An unmodifiable view of the image IDs, or null if no image table exists.
     */
    @Deprecated
    public Collection<String> getmHostedImageIDs()
    {
        // The view follows later changes to mImages.
        return mImages == null ? null : Collections.unmodifiableCollection(mImages.keySet());
    }
    
    /**
     * Calls the converter which will convert <br>
     * - the embedded images table from version 4.6 to 4.7 <br/>
     * - convert the derived HTML code and referenced images from V4.6 to V4.7 <br>
     *
     * @return True if at least one conversion took place
     */
    public boolean convertToV47() throws IOException, InternalServerException
    {
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            boolean converted = false;
            TemplateSelectionDetails selectedTemplate = getmSelectedTemplate();
            if (selectedTemplate == null)
            {           	
                // Plain HTML content
                if (mImages != null && !mImages.isEmpty())
                {
                    mHTMLPage.convertToV47(mImages);
                    converted = true;
                }
            }
            else
            {
                // Template-based content
                TemplatePlaceholderValues placeholderValues = getmPlaceholderValues();
                if (placeholderValues != null)
                {
                	converted = placeholderValues.convertToV47(originalValue ->
                	{
                			PersistentLargeObject plo = mImages.get(originalValue);
		                    		if (plo != null)
		                    		{
		                    			//Convert the PLO to a HTML binary
		                    			try
		                    			{
		                    				return ToV47Converter.getHTMLBinaryFromPLO(plo);
		                    			}
		                    			catch (IOException | ZXObjectStoreException e)
		                    			{
											throw new InternalServerException("Error reading HTML image data from PLO", e); 
		                    			}
		                    		}
		                    		else
		                    		{
		                    			//Entry in the placeholder values but not in the image table
		                    			return new HTMLBinary("image", "image/*", new byte[0]); 
		                    		}
                    });
                }
               
                TemplateSource templateSource = selectedTemplate.getmTemplateSource();
                if (mImages != null && !mImages.isEmpty())
                {
                    templateSource.convertToV47(mImages);  
                    converted = true;
                }

               // The page HTML is rebuilt from the template only when something was converted.
               if (converted)
               {
                   // Reinstate template content after conversion so values can be inserted to build the converted content
                   try
                   {
                       // THROW_ERROR makes empty values throw. On unreplaceable or missing
                       // placeholders the raw template HTML is used instead.
                       mHTMLPage.setmHTMLCode(templateSource.replacePlaceholdersForHTML(templateSource.getmHTMLSource(), placeholderValues, null, TemplateSource.EmptyValueHandlingType.THROW_ERROR, getmDropInOpeningTag(), getmDropInClosingTag(), false, false));
                   }
                   catch (TemplateSource.UnreplaceablePlaceholdersException | TemplateSource.MissingPlaceholderValuesException e)
                   {
                       // Fall back to raw data
                       mHTMLPage.setmHTMLCode(templateSource.getmHTMLSource());
                   }
    
                   // Adopt HTML page binaries from template source after conversion
                   HTMLPage templateSourceHTMLPage = templateSource.getmHTMLPage();
                   // Every listed CID must have a binary; a missing one throws
                   // NullPointerException. Binaries unused by the HTML and alt text are pruned
                   // afterwards.
                   for (String cid : templateSourceHTMLPage.getBinaryCIDs())
                   {
                       mHTMLPage.setBinary(cid, Objects.requireNonNull(templateSourceHTMLPage.getBinary(cid)));
                   }
    
                   // Clean up any images not used any more by the converted template source
                   mHTMLPage.removeUnnecessaryBinaries(getmAltText());
               }
            }
            
            if (mImages != null)
	    		{
            		if (!mImages.isEmpty())
            		{
            			for (PersistentLargeObject plo : mImages.values())
            			{
            				plo.releasePersistentRef(LUIMain.sLogger);
            			}
            			// The keys are kept with NULL_PLO values, so getmHostedImageIDs still
            			// returns them. The loop runs over a copy of the key set.
            			for (String key : new Vector<String>(mImages.keySet()))
            			{
	            				mImages.put(key, PersistentLargeObject.NULL_PLO);
            			}
            		}
            		else
            		{
            			// An empty table is dropped entirely.
            			mImages = null;
            		}
            		// Any non-null table counts as a conversion. Since the keys remain, every
            		// later call reports one as well.
            		converted = true;
	    		}

            if (converted)
            {
                mIsModified = true;
            }
    
            return converted;
        }
        catch (ZXObjectStoreException e)
        {
            // Store errors from reading or releasing PLOs are wrapped.
            throw new InternalServerException(e);
        }
    }

    /**
     * Checks whether the HTML code is, as deliveredin plain text recipients, considered
     * "empty", i.e. does not contain any information. This is the case if the HTML source is
     * blank or of the form(s)
     * <pre>
        \s*<html>\s*<head>\s*<title>\s*</title>\s*</head>\s*<body>(<p>|</p>|\s)*</body>\s*</html>\s*
     * </pre>
     *
     * @param html The HTML string to test.
     *
     * @return True if the HTML is considered empty, false otherwise.
     */
    public static boolean isEmptyHtmlPage(@NotNull String html)
    {
        // A blank string is empty. A null argument throws NullPointerException.
        // "<html><head><title></title></head><body><p></p></body></html>" is empty, but uppercase
        // tags are not.
        return html.isBlank() || EMPTY_HTML_PAGE_PATTERN.matcher(html).matches();

    }

    /**
     * Prepares the widgets in the HTML code for delivery: adds Outlook-specific conditional markup,
     * removes widget data attributes and editor-only markers and classes, and replaces default images
     * with absolute URLs.
     *
     * @param pageBody The HTML code to modify.
     *
     * @param viewType The cache scope used to determine the server protocol and host for the absolute image URLs.
     *
    */
    public static void prepareWidgetsForDelivery(@NotNull StringBuilder pageBody, @Nullable CacheScope viewType)
    {
        // First, the Outlook compatibility operations
        // NOTE: A trailing underscore in the class name parameter also matches class names continued after the underscore
        prepareFloatWidgetTablesForOutlook(pageBody, "fluid-box-table");
        // Floats are inserted before the max-width pass, so the Outlook copy of a table tag made
        // there already carries the float.
        prepareFloatWidgetTablesForOutlook(pageBody, "fluid-contentBox");
        prepareFloatWidgetTablesForOutlook(pageBody, "fluid-imageBox");
        prepareFloatWidgetTablesForOutlook(pageBody, "fluid-imageContentBox");
        prepareMaxWidthWidgetTablesForOutlook(pageBody, "fluid-box-table");
        prepareMaxWidthWidgetTablesForOutlook(pageBody, "fluid-contentBox");
        prepareMaxWidthWidgetTablesForOutlook(pageBody, "fluid-imageBox");
        prepareMaxWidthWidgetTablesForOutlook(pageBody, "fluid-imageContentBox");
        prepareContentBoxDivsForOutlook(pageBody, "fluid-contentBox-content", "<!--fluid-contentBox-closingStart-->");
        // With the trailing underscore this call matches classes starting with
        // "fluid-twoColumnLayout-left_". The next call excludes those with (?!_).
        prepareContentBoxDivsForOutlook(pageBody, "fluid-twoColumnLayout-left_", "<!--fluid-twoColumnLayout-leftOuterEnd-->");
        prepareContentBoxDivsForOutlook(pageBody, "fluid-twoColumnLayout-left", "<!--fluid-twoColumnLayout-leftInnerEnd-->");
        prepareContentBoxDivsForOutlook(pageBody, "fluid-twoColumnLayout-right", "<!--fluid-twoColumnLayout-rightInnerEnd-->");
        prepareImageBordersForOutlook(pageBody, "fluid-imageBox-image", "fluid-imageBox-imageCell");
        prepareImageBordersForOutlook(pageBody, "fluid-imageContentBox-image", "fluid-imageContentBox-imageCell");
        prepareImageContentBoxDivsForOutlook(pageBody);
        prepareImageWidthsForOutlook(pageBody);
        prepareBodyForLeftFloatingTablesForOutlook(pageBody);
        prepareTwoColumnLayoutsForOutlook(pageBody);
        // The conditional comments inserted by the earlier steps contain "<![endif]". The
        // two-column patterns stop at the first "<![", so reordering these calls changes what they
        // match.
        prepareTwoColumnLayoutStyles(pageBody);

        // This runs after the Outlook steps because they find elements by these class names,
        // marker comments and data-widget-outlook-* attributes.
        removeWidgetDataForDelivery(pageBody);

        TemplateCacheUtil.replaceDefaultImagesWithAbsoluteUrl(pageBody, LUIMain.getServerProtocolAndHost(viewType));
    }

    public static void removeWidgetDataForDelivery(@NotNull StringBuilder pageBody)
    {
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-widget-outlook-twocol");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-widget-outlook-width");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-widget-condition-formula");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-widget-name");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-mitevik-no-alt-text-link");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-template-font");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-template-font-size-multiplier");
        ContentTransformationUtil.removeDataAttribute(pageBody, DATA_MITEVIK_DO_NOT_TRACK);

        for (String[] widgetMarkerBlock : WIDGET_MARKERS_TO_REMOVE)
        {
            // This is a substring test, so "fluid-contentBox" is also found inside
            // "fluid-contentBox-content". A row whose key is absent is skipped whole.
            if (pageBody.indexOf(widgetMarkerBlock[0]) > -1)
            {
                for (String marker : widgetMarkerBlock)
                {
                    // Marker comments are removed as literal text; every other entry is removed as
                    // a class name.
                    if (marker.startsWith("<!--"))
                    {
                        Util.replaceStringBuilder(pageBody, marker, "");
                    }
                    else
                    {
                        ContentTransformationUtil.removeClassName(pageBody, marker);
                    }
                }
            }
        }

        // YouTube video data attributes
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-mitevik-yt-id");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-mitevik-yt-thumbnail-size");
        ContentTransformationUtil.removeDataAttribute(pageBody, "data-mitevik-yt-thumbnail-type");
    }

    private static void prepareImageBordersForOutlook(StringBuilder pageBody, String imageClass, String imageCellClass)
    {
        final String imageClassName = "class=\"" + imageClass + "\"";
        final String fullImageCellClassName = "class=\"" + imageCellClass + "\"";

        int imageClassNameIndex = -1;
        // Only an exact class attribute matches; an image with further class names is not handled.
        while ((imageClassNameIndex = pageBody.indexOf(imageClassName, imageClassNameIndex + 1)) > -1)
        {
            // Check we actually have an img tag prior to this
            int imageTagIndex = pageBody.lastIndexOf("<img", imageClassNameIndex);
            if (imageTagIndex < 0)
            {
                continue;
            }

            // Find the closing angle bracket
            int tagClosingIndex = pageBody.indexOf(">", imageClassNameIndex);

            // Avoid weird invalid HTML code
            if (tagClosingIndex <= imageClassNameIndex)
            {
                continue;
            }

            // Check style tags inside image tag
            String styleTagValue = null;
            int styleTagIndex = pageBody.indexOf("style=\"", imageClassNameIndex);
            if (styleTagIndex > imageClassNameIndex && styleTagIndex < tagClosingIndex)
            {
                int styleTagEndIndex = pageBody.indexOf("\"", styleTagIndex + 7);
                if (styleTagEndIndex > styleTagIndex && styleTagEndIndex < tagClosingIndex)
                {
                    styleTagValue = pageBody.substring(styleTagIndex + 7, styleTagEndIndex);
                }
            }

            if (styleTagValue == null)
            {
                continue;
            }

            // Search the style tag for any border settings
            StringBuilder borderStyles = null;
            StringTokenizer styleTokens = new StringTokenizer(styleTagValue, ";");
            while (styleTokens.hasMoreTokens())
            {
                String token = styleTokens.nextToken().trim();
                if (token.startsWith("border"))
                {
                    if (borderStyles == null)
                    {
                        borderStyles = new StringBuilder();
                    }
                    // Only declarations starting with "border" are kept. Example: "border:1px
                    // solid #000;width:100px" gives "border:1px solid #000;".
                    borderStyles.append(token).append(';');
                }
            }

            if (borderStyles == null)
            {
                // No borders specified in style
                continue;
            }

            // Look for the table cell containing the image
            int imgCellStart = pageBody.lastIndexOf(fullImageCellClassName, imageTagIndex);
            if (imgCellStart < 0)
            {
                continue;
            }

            // Avoid top level links surrounding the image from being unclosed
            int imgLinkTagStartIndex = pageBody.lastIndexOf("<a ", imageTagIndex);
            // Only a link that opens after the image cell's class counts.
            if (imgLinkTagStartIndex > imgCellStart)
            {
                imageTagIndex = imgLinkTagStartIndex;
                // With a link around the image the Outlook table wraps the link. The close goes
                // after the next '>', which for <a ...><img ...></a> is the end of </a>.
                tagClosingIndex = pageBody.indexOf(">", tagClosingIndex + 1);
            }

            // Find any updated at this that will be caused by adding the additional comments
            int positionShift = pageBody.length();

            // Wrap the cell in table tags
            pageBody.insert(tagClosingIndex + 1, "<!--[if gte mso 12]></td></tr></table><![endif]-->");
            // This is inserted after the closing part so imageTagIndex is still valid. The td
            // carries only the border declarations.
            pageBody.insert(imageTagIndex, "<!--[if gte mso 12]><table border='0' cellpadding='0' cellspacing='0' style='color:inherit;font-size:inherit;width:100%;'><tr><td style='" + borderStyles + "'><![endif]-->");

            // Track further updates to avoid an infinite loop
            imageClassNameIndex = tagClosingIndex + (pageBody.length() - positionShift);
        }
    }

    private static void prepareContentBoxDivsForOutlook(StringBuilder pageBody, String contentClassParameter, String closingTag)
    {
        final Matcher contentClassMatcher;
        if (contentClassParameter.endsWith("_"))
        {
            // The parameter is used as regex text without quoting. The names passed contain only
            // letters, '-' and '_'. A class attribute holding the name anywhere in its value
            // matches.
            contentClassMatcher = Pattern.compile("class=\"[^\"]*" + contentClassParameter + "[^\"]*\"").matcher(pageBody);
        }
        else
        {
            // (?!_) rejects the name when '_' follows it directly, so "fluid-twoColumnLayout-left"
            // does not match class "fluid-twoColumnLayout-left_L_20_60".
            contentClassMatcher = Pattern.compile("class=\"[^\"]*" + contentClassParameter + "(?!_)[^\"]*\"").matcher(pageBody);
        }

        int contentClassNameIndex = -1;
        // find(int) resets the matcher, so each search sees the builder with all earlier inserts.
        while (contentClassMatcher.find(contentClassNameIndex + 1))
        {
            contentClassNameIndex = contentClassMatcher.start();

            // Find the parent div where it opening position information is available
            int divStartIndex = pageBody.lastIndexOf("<div", contentClassNameIndex);

            if (divStartIndex < 0)
            {
                continue;
            }

            int divEndIndex = pageBody.indexOf(">", contentClassNameIndex);

            // Avoid weird invalid HTML code
            if (divEndIndex <= contentClassNameIndex)
            {
                continue;
            }

            // Look for any inline styles
            String contentBoxStyles = "";
            int contentBoxStyleStartIndex = pageBody.indexOf("style=\"", divStartIndex);
            if (contentBoxStyleStartIndex > divStartIndex && contentBoxStyleStartIndex < divEndIndex)
            {
                int contentBoxStyleEndIndex = pageBody.indexOf("\"", contentBoxStyleStartIndex + 7);
                if (contentBoxStyleEndIndex > contentBoxStyleStartIndex && contentBoxStyleEndIndex < divEndIndex)
                {
                    // This copies the whole attribute, name included, e.g.
                    // style="background:#fff", into the Outlook td.
                    contentBoxStyles = pageBody.substring(contentBoxStyleStartIndex, contentBoxStyleEndIndex + 1);
                }
            }

            // Example: style="padding-top:0.05px;background:#fff" becomes style="background:#fff".
            contentBoxStyles = contentBoxStyles.replaceAll("padding-(top|bottom):0\\.05px;?", "");

            // Add comments around the div tags to remove from Outlook
            // Find any updated at this that will be caused by adding the additional comments
            int positionShift = pageBody.length();

            // The insert after the tag comes first, so divStartIndex is still valid for the insert
            // before it.
            pageBody.insert(divEndIndex + 1, "<!--<![endif]--><!--[if gte mso 12]><table border='0' cellpadding='0' cellspacing='0' style='color:inherit;font-size:inherit;width:100%;'><tr><td " + contentBoxStyles + "><![endif]-->");
            pageBody.insert(divStartIndex, "<!--[if lt mso 12]><!-- -->");

            // Resumes after the inserted markup so the same div is not wrapped again.
            contentClassNameIndex = divEndIndex + (pageBody.length() - positionShift);
        }

        // Unwrap closing tag
        int closingTagIndex = -1;
        while ((closingTagIndex = pageBody.indexOf(closingTag, closingTagIndex + 1)) > -1)
        {
            // Find the closing div
            int divStartIndex = pageBody.lastIndexOf("</div", closingTagIndex);

            if (divStartIndex < 0)
            {
                continue;
            }

            // Add comments around the div tags to remove from Outlook
            // Find any updated at this that will be caused by adding the additional comments
            int positionShift = pageBody.length();

            pageBody.insert(closingTagIndex, "<!--<![endif]--><!--[if gte mso 12]></td></tr></table><![endif]-->");
            pageBody.insert(divStartIndex, "<!--[if lt mso 12]><!-- -->");

            // Both inserts lie before the marker. Adding the growth puts the index back on the
            // marker, and the next search starts one past it.
            closingTagIndex += (pageBody.length() - positionShift);
        }
    }

    private static void prepareImageContentBoxDivsForOutlook(StringBuilder pageBody)
    {
        int contentClassNameIndex = -1;
        while ((contentClassNameIndex = pageBody.indexOf("class=\"fluid-imageContentBox\"", contentClassNameIndex + 1)) > -1)
        {
            int commentTagStart = pageBody.indexOf("<!--", contentClassNameIndex);

            if (commentTagStart < 0)
            {
                continue;
            }

            // Look for the opening div
            final Matcher contentClassMatcher = IMAGE_CONTENT_BOX_PATTERN.matcher(pageBody);
            if (!contentClassMatcher.find(commentTagStart))
            {
                continue;
            }

            int contentBoxClassIndex = contentClassMatcher.start();

            // Find the parent div where its opening position information is available
            int divStartIndex = pageBody.lastIndexOf("<div", contentBoxClassIndex);

            if (divStartIndex < 0)
            {
                continue;
            }

            int divEndIndex = pageBody.indexOf(">", contentBoxClassIndex);

            // Avoid weird invalid HTML code
            if (divEndIndex <= contentBoxClassIndex)
            {
                continue;
            }

            int tableStartIndex = pageBody.lastIndexOf("</table", divStartIndex);
            if (tableStartIndex < 0)
            {
                continue;
            }

            // This assumes the table closes with exactly "</table>". The region from the first
            // comment after the widget class to that end is what gets rewritten.
            int commentTagEnd = tableStartIndex + "</table>".length();

            // Look for any inline styles
            String contentBoxStyles = "";
            int contentBoxStyleStartIndex = pageBody.indexOf("style=\"", divStartIndex);
            if (contentBoxStyleStartIndex > divStartIndex && contentBoxStyleStartIndex < divEndIndex)
            {
                int contentBoxStyleEndIndex = pageBody.indexOf("\"", contentBoxStyleStartIndex + 7);
                if (contentBoxStyleEndIndex > contentBoxStyleStartIndex && contentBoxStyleEndIndex < divEndIndex)
                {
                    contentBoxStyles = pageBody.substring(contentBoxStyleStartIndex, contentBoxStyleEndIndex + 1);
                }
            }

            // Only content boxes whose inline style contains overflow:auto are rewritten.
            if (!contentBoxStyles.contains("overflow:auto"))
            {
                continue;
            }

            int outlookEndCommentTagStart = pageBody.indexOf("<!--fluid-imageContentBox-closingStartNoSurround-->", divEndIndex);
            if (outlookEndCommentTagStart < 0)
            {
                continue;
            }

            // Find any updated at this that will be caused by adding the additional comments
            int positionShift = pageBody.length();

            String contentBoxHtml = pageBody.substring(commentTagStart, commentTagEnd);

            // Left-aligned boxes get only an Outlook cell break after the table, and no copy is
            // made.
            if (contentBoxHtml.contains("align=\"left\""))
            {
                pageBody.insert(commentTagEnd, "<!--[if gte mso 12]></td><td width='100%' valign='top'><![endif]-->");
            }
            else
            {
                StringBuilder surroundedOriContent = new StringBuilder(contentBoxHtml);

                // "]><table" is a table directly after a conditional-comment opening. Deleting up
                // to index + 2 leaves the copy starting at "<table".
                int gmailTableIndex = surroundedOriContent.indexOf("]><table");
                if (gmailTableIndex > -1)
                {
                    // Remove everything before the table
                    surroundedOriContent.delete(0, gmailTableIndex + 2);
                    Util.replaceStringBuilder(surroundedOriContent, "<!--[if gte mso 12]>", "");
                    Util.replaceStringBuilder(surroundedOriContent, "<![endif]-->", "");
                    ContentTransformationUtil.removeHtmlComments(surroundedOriContent);

                    surroundedOriContent.insert(0, "<!--[if gte mso 12]></td><td valign='top'>");
                    surroundedOriContent.append("<![endif]-->");

                    // The no-surround marker lies after the region, so commentTagStart and
                    // commentTagEnd stay valid for the replace below.
                    pageBody.insert(outlookEndCommentTagStart, surroundedOriContent);
                }

                StringBuilder noSurroundedOriContent = new StringBuilder(contentBoxHtml);
                ContentTransformationUtil.removeHtmlComments(noSurroundedOriContent);

                noSurroundedOriContent.insert(0, "<!--[if lt mso 12]><!-- -->");
                noSurroundedOriContent.append("<!--<![endif]-->");

                // The original region, with comments removed, is shown to every client except
                // Outlook.
                pageBody.replace(commentTagStart, commentTagEnd, noSurroundedOriContent.toString());
            }

            // Add valign=top to the table cell containing the content
            int contentTagStartPos = pageBody.lastIndexOf("<td", commentTagStart);

            if (contentTagStartPos > -1)
            {
                // +3 puts the attribute directly after "<td".
                pageBody.insert(contentTagStartPos + 3, " valign='top'");
            }

            // Resumes after the no-surround marker and everything inserted, so the box is not
            // processed twice.
            contentClassNameIndex = outlookEndCommentTagStart + (pageBody.length() - positionShift);
        }
    }

    private static void prepareFloatWidgetTablesForOutlook(StringBuilder pageBody, String widgetClass)
    {
        final String widgetClassName = "class=\"" + widgetClass + "\"";

        // Find all matches including nested matches
        int widgetClassNameIndex = -1;
        while ((widgetClassNameIndex = pageBody.indexOf(widgetClassName, widgetClassNameIndex + 1)) > -1)
        {
            // Find the widget table tag
            int widgetTableStart = pageBody.lastIndexOf("<table", widgetClassNameIndex);

            if (widgetTableStart < 0)
            {
                continue;
            }

            int tableTagEnd = pageBody.indexOf(">", widgetClassNameIndex);

            // Avoid weird invalid HTML code
            if (tableTagEnd <= widgetClassNameIndex)
            {
                continue;
            }

            String widgetTableTag = pageBody.substring(widgetTableStart, tableTagEnd + 1);

            // Find any updated at this that will be caused by adding the additional comments
            int positionShift = pageBody.length();

            // align="left" is tested before align="right".
            if (widgetTableTag.contains("align=\"left\""))
            {
                int insertPosition = widgetTableTag.indexOf("style=\"");
                if (insertPosition > -1)
                {
                    // +7 is the length of style=", so the float becomes the first declaration.
                    // Tables without a style attribute are left unchanged.
                    pageBody.insert(widgetTableStart + insertPosition + 7, "float:left;");
                }
            }
            else if (widgetTableTag.contains("align=\"right\""))
            {
                int insertPosition = widgetTableTag.indexOf("style=\"");
                if (insertPosition > -1)
                {
                    pageBody.insert(widgetTableStart + insertPosition + 7, "float:right;");
                }
            }

            // Track further updates to avoid an infinite loop
            widgetClassNameIndex = tableTagEnd + (pageBody.length() - positionShift);
        }
    }

    private static void prepareMaxWidthWidgetTablesForOutlook(StringBuilder pageBody, String widgetClass)
    {
        final String widgetClassName = "class=\"" + widgetClass + "\"";

        // Find all matches including nested matches
        int widgetClassNameIndex = -1;
        while ((widgetClassNameIndex = pageBody.indexOf(widgetClassName, widgetClassNameIndex + 1)) > -1)
        {
            // Find the widget table tag
            int widgetTableStart = pageBody.lastIndexOf("<table", widgetClassNameIndex);

            if (widgetTableStart < 0)
            {
                continue;
            }

            int tableTagEnd = pageBody.indexOf(">", widgetClassNameIndex);

            // Avoid weird invalid HTML code
            if (tableTagEnd <= widgetClassNameIndex)
            {
                continue;
            }

            String widgetTableTag = pageBody.substring(widgetTableStart, tableTagEnd + 1);

            int maxWidthTagStart = widgetTableTag.indexOf("max-width:");
            if (maxWidthTagStart > -1)
            {
                int maxWidthTagEnd = widgetTableTag.indexOf(';', maxWidthTagStart);
                if (maxWidthTagEnd <= maxWidthTagStart)
                {
                    continue;
                }

                int tableTagStyleTagEnd = widgetTableTag.indexOf('"', maxWidthTagEnd);
                if (tableTagStyleTagEnd <= maxWidthTagEnd)
                {
                    continue;
                }

                // Builds the Outlook copy of the table tag. "max-" is dropped, and everything
                // between the max-width declaration's ';' and the style's closing quote is left
                // out. Example: style="max-width:600px;margin:0 auto" becomes style="width:600px"
                // in the copy.
                String outlookTableTag = widgetTableTag.substring(0, maxWidthTagStart) + widgetTableTag.substring(maxWidthTagStart + 4, maxWidthTagEnd) + widgetTableTag.substring(tableTagStyleTagEnd);

                // A trailing ';' moves the insert point before it, so "max-width:600px;" becomes
                // "max-width:600px !important;". outlookTableTag was cut before this insert and
                // has no marker.
                if (widgetTableTag.charAt(tableTagStyleTagEnd - 1) == ';')
                {
                    tableTagStyleTagEnd--;
                }

                // Mark the max width tag as important for it to take effect. Just in case some other style will override it.
                pageBody.insert(widgetTableStart + tableTagStyleTagEnd, " !important");
                // The tag end position has moved by the 11 characters of the !important marker
                tableTagEnd += 11;

                // Find any updated at this that will be caused by adding the additional comments
                int positionShift = pageBody.length();

                // Replace the style for a table without a max-width
                pageBody.insert(tableTagEnd + 1, "<!--<![endif]--><!--[if gte mso 12]>" + outlookTableTag + "<![endif]-->");
                // Hides the original tag from Outlook. It is inserted after the Outlook copy
                // because an insert at widgetTableStart shifts every later index.
                pageBody.insert(widgetTableStart, "<!--[if lt mso 12]><!-- -->");

                // Track further updates to avoid an infinite loop
                widgetClassNameIndex = tableTagEnd + (pageBody.length() - positionShift);
            }
            else
            {
                int fullWidthTagStart = widgetTableTag.indexOf("width:100%");
                if (fullWidthTagStart < 0)
                {
                    continue;
                }

                int tableTagStyleTagEnd = widgetTableTag.indexOf('"', fullWidthTagStart);
                if (tableTagStyleTagEnd <= fullWidthTagStart)
                {
                    continue;
                }

                // Find any updated at this that will be caused by adding the additional comments
                int positionShift = pageBody.length();

                // Add the width attribute to the table tag
                int widthTagEndPosition = tableTagStyleTagEnd + 1;
                // The attribute goes in after the closing quote first, so fullWidthTagStart still
                // points into unchanged text for the second insert. Example: style="width:100%"
                // becomes style="width:100% !important" width="100%".
                pageBody.insert(widgetTableStart + widthTagEndPosition, " width=\"100%\"");
                // Mark the percentage width as important for it to take effect. Just in case some other style will override it.
                int styleInsertPosition = fullWidthTagStart + 10;
                pageBody.insert(widgetTableStart + styleInsertPosition, " !important");

                // Track further updates to avoid an infinite loop
                widgetClassNameIndex = tableTagEnd + (pageBody.length() - positionShift);
            }
        }
    }

    private static void prepareTwoColumnLayoutStyles(StringBuilder pageBody)
    {
        // Find the style tag
        final Matcher styleTagMatcher = TWO_COLUMN_WIDGET_STYLE_SHEET_PATTERN.matcher(pageBody);

        int searchIndex = 0;
        // Existing media-query blocks for the layout are deleted first, because a new one is
        // written from the divs found below.
        while (styleTagMatcher.find(searchIndex))
        {
            int startPos = styleTagMatcher.start();
            int endPos = styleTagMatcher.end();
            pageBody.delete(startPos, endPos);
            // The deleted text is gone, so the next search restarts at the same offset.
            searchIndex = startPos;
        }

        // Find the two column inner div opening tag
        final Matcher tagMatcher = TWO_COLUMN_WIDGET_INNER_DIV_OPENING_TAG_PATTERN.matcher(pageBody);

        // Keep track of the class names we have already seen, sorted by name
        final TreeMap<String, String> addedClassStyles = new TreeMap<>();

        searchIndex = 0;
        while (tagMatcher.find(searchIndex))
        {
            // Example: <div class="fluid-twoColumnLayout-left_L_20_60"> gives side left, fluid L,
            // padding 20 and distribution 60.
            String className = tagMatcher.group("class");
            String fullClassWithDot = "div." + className;
            boolean isLeft = "left".equals(tagMatcher.group("side"));

            // Padding of the column
            int padding = Integer.parseInt(tagMatcher.group("padding"));

            // If we don't already have the class in the map, add it
            if (!addedClassStyles.containsKey(fullClassWithDot))
            {
                String direction = "L".equals(tagMatcher.group("fluid")) ? "left" : "right";
                int distribution = Integer.parseInt(tagMatcher.group("distribution"));

                // Float and width of the column
                if (isLeft)
                {
                    // The left column gets the distribution and the right column the rest.
                    // Distribution 60 gives width:60% and width:40%. Fluid L floats left, R floats
                    // right.
                    addedClassStyles.put(fullClassWithDot, "float:" + direction + ";width:" + distribution + "%;padding-bottom:0 !important;");
                }
                else
                {
                    addedClassStyles.put(fullClassWithDot, "float:" + direction + ";width:" + (100 - distribution) + "%;");
                }

                // If there is any padding in the column then add it now
                if (padding > 0)
                {
                    // Used to center the space between the two columns
                    if (isLeft)
                    {
                        // Padding is split between the columns: the left column takes the floor of
                        // half and the right the ceiling. Padding 15 gives 7px and 8px, so no
                        // pixel is lost.
                        int rightPadding = padding / 2;
                        addedClassStyles.put(fullClassWithDot + "inner", "padding-right:" + rightPadding + "px;");
                    }
                    else
                    {
                        int leftPadding = (padding + 1) / 2;
                        addedClassStyles.put(fullClassWithDot + "inner", "padding-left:" + leftPadding + "px;");
                    }
                }
            }

            // Add an inner div carrying the padding
            int positionShift = pageBody.length();

            // The column class plus "inner" is the class matched by the "div.<class>inner"
            // selector collected above, which carries the column padding.
            pageBody.insert(tagMatcher.end(), "<div class='" + className + "inner'>");

            // Track further updates to avoid an infinite loop
            searchIndex = tagMatcher.end() + (pageBody.length() - positionShift);
        }

        final Matcher tagEndMatcher = TWO_COLUMN_WIDGET_INNER_DIV_CLOSING_TAG_PATTERN.matcher(pageBody);
        searchIndex = 0;
        while (tagEndMatcher.find(searchIndex))
        {
            // One </div> is added per matched marker, directly after the matched text.
            pageBody.insert(tagEndMatcher.end(), "</div>");
            searchIndex = tagEndMatcher.end();
        }

        if (!addedClassStyles.isEmpty())
        {
            // Add an internal CSS style sheet after the opening body tag, or at the start if there is none
            int htmlHeadPos = 0;
            int bodyStartPos = Util.indexIn(pageBody, "<body", 0, true);
            if (bodyStartPos > -1)
            {
                int tagCloseEnd = pageBody.indexOf(">", bodyStartPos);
                if (tagCloseEnd > -1)
                {
                    htmlHeadPos = tagCloseEnd + 1;
                }
            }

            // Every insert goes to htmlHeadPos, so the pieces are written back to front:
            // '}</style>' first, the '<style>@media ...{' opener last. The result is <style>@media
            // only screen and (min-width: 640px){div.X {float:left;...}}</style>.
            pageBody.insert(htmlHeadPos, "}</style>");

            // Every entry is inserted at the same position, so the entries end up in reverse order
            for (String className : addedClassStyles.keySet())
            {
                pageBody.insert(htmlHeadPos, "}");
                pageBody.insert(htmlHeadPos, addedClassStyles.get(className));
                pageBody.insert(htmlHeadPos, " {");
                pageBody.insert(htmlHeadPos, className);
            }
            pageBody.insert(htmlHeadPos, "<style>@media only screen and (min-width: 640px){");
        }
    }

    private static void prepareImageWidthsForOutlook(StringBuilder pageBody)
    {
        if (pageBody.indexOf("data-widget-outlook-width") == -1)
        {
            return;
        }

        // Find all the data values for outlook to check the image width value
        int outlookTagIndex = -1;
        while ((outlookTagIndex = pageBody.indexOf("data-widget-outlook-width", outlookTagIndex + 1)) > -1)
        {
            int dataAttrValueStartIndex = pageBody.indexOf("\"", outlookTagIndex);
            if (dataAttrValueStartIndex > -1)
            {
                int dataAttrValueEndIndex = pageBody.indexOf("\"", dataAttrValueStartIndex + 1);
                if (dataAttrValueEndIndex > -1)
                {
                    // This is the explicit width of the image in the table cell we need to preserve
                    String imageWidth = pageBody.substring(dataAttrValueStartIndex + 1, dataAttrValueEndIndex).trim();

                    int srcTagClosingIndex = pageBody.indexOf(">", dataAttrValueEndIndex);
                    // check we don't let the src get ahead of us into a different tag
                    if (srcTagClosingIndex > -1)
                    {
                        int tagIndex = pageBody.indexOf("width=", dataAttrValueEndIndex);
                        if (tagIndex > -1 && tagIndex < srcTagClosingIndex)
                        {
                            int tagValueStartIndex = pageBody.indexOf("\"", tagIndex);
                            if (tagValueStartIndex > -1 && tagValueStartIndex < srcTagClosingIndex)
                            {
                                int tagValueEndIndex = pageBody.indexOf("\"", tagValueStartIndex+1);
                                if (tagValueEndIndex > -1 && tagValueEndIndex < srcTagClosingIndex)
                                {
                                    pageBody.replace(tagValueStartIndex+1, tagValueEndIndex, imageWidth);
                                }
                            }
                        }
                    }

                    // Also check for any style width attribute to overwrite
                    int styleValueStartIndex = pageBody.lastIndexOf("width:", outlookTagIndex);
                    if (styleValueStartIndex > -1)
                    {
                        int styleValueEndIndex = pageBody.indexOf("px", styleValueStartIndex);
                        // The style width is replaced only when its "px" closes before the data
                        // attribute and before the tag's '>'.
                        if (styleValueEndIndex > -1 && styleValueEndIndex < outlookTagIndex &&
                            styleValueEndIndex < pageBody.indexOf(">", styleValueStartIndex))
                        {
                            String styleWidthKey = "width:";
                            int pos = styleValueStartIndex + styleWidthKey.length();
                            int tagSizeDelta = pageBody.length();
                            pageBody.replace(pos, styleValueEndIndex, imageWidth);
                            tagSizeDelta = pageBody.length() - tagSizeDelta;

                            // The style value lies before the data attribute, so its length change
                            // is added to keep the index on the same attribute. The width=""
                            // change lies after it and needs no adjustment.
                            outlookTagIndex += tagSizeDelta;
                        }
                    }
                }
            }
        }
    }

    private static void prepareTwoColumnLayoutsForOutlook(StringBuilder pageBody)
    {
        // Check for the marker that the widget is to be shown for outlook or not
        if (pageBody.indexOf("data-widget-outlook-twocol=\"1\"") == -1)
        {
            return;
        }

        // Check for all two column layouts up to the right side start tag
        final Matcher tagMatcher = TWO_COLUMN_WIDGET_OPENING_PART_PATTERN.matcher(pageBody);

        int lastTagIndex = 0;
        // The search resumes from the pre-edit match end. The edits lie after the marker, so the
        // same marker cannot match again.
        while (tagMatcher.find(lastTagIndex))
        {
            if (tagMatcher.group("bottomPadding") != null)
            {
                // The bottom padding is deleted before the insert. The insert point precedes the
                // deleted range, so it is unaffected.
                pageBody.delete(tagMatcher.start("bottomPadding"), tagMatcher.end("bottomPadding"));
            }

            // Example: padding 20 and width 60 give padding-right:10px; width:60% for the left
            // Outlook cell.
            int rightPadding = Integer.parseInt(tagMatcher.group("padding")) / 2;
            pageBody.insert(tagMatcher.end("comment"), "<!--[if gte mso 12]><table border='0' cellpadding='0' cellspacing='0' style='color:inherit;font-size:inherit;width:100%;'><tr><td style='padding-right:" + rightPadding + "px; width:" + tagMatcher.group("width") + "%; vertical-align: top;'><![endif]-->");

            // Track further updates to avoid an infinite loop
            lastTagIndex = tagMatcher.end();
        }

        final Matcher middleTagMatcher = TWO_COLUMN_WIDGET_MIDDLE_PART_PATTERN.matcher(pageBody);
        lastTagIndex = 0;
        while (middleTagMatcher.find(lastTagIndex))
        {
            // This continues the Outlook row opened at the opening marker with a second cell.
            // Padding 15 and width 60 give padding-left:8px and width:40%.
            if (middleTagMatcher.group("outlook") != null && "L".equals(middleTagMatcher.group("fluid")))
            {
                // Was an outlook specific column in a left to right fluid two column layout so format it
                int leftPadding = (Integer.parseInt(middleTagMatcher.group("padding")) + 1) / 2;
                pageBody.insert(middleTagMatcher.end("comment"), "<!--[if gte mso 12]></td><td style='padding-left:" + leftPadding + "px; width:" + (100 - Integer.parseInt(middleTagMatcher.group("width"))) + "%; vertical-align: top;'><![endif]-->");
            }
            else
            {
                // Other layouts get their own Outlook table here. Each is closed at the closing
                // marker below.
                pageBody.insert(middleTagMatcher.end("comment"), "<!--[if gte mso 12]><table border='0' cellpadding='0' cellspacing='0' style='color:inherit;font-size:inherit;width:100%;'><tr><td><![endif]-->");
            }

            // Track further updates to avoid an infinite loop
            lastTagIndex = middleTagMatcher.end();
        }

        String tagString = "<!--fluid-twoColumnLayout-closingStart-->";
        lastTagIndex = -1;
        while ((lastTagIndex = pageBody.indexOf(tagString, lastTagIndex + 1)) > -1)
        {
            String insertMarker = "<!--[if gte mso 12]></td></tr></table><![endif]-->";
            pageBody.insert(lastTagIndex + tagString.length(), insertMarker);
            // Skips the marker and the inserted text.
            lastTagIndex = lastTagIndex + (insertMarker.length() + tagString.length());
        }
    }

    private static void prepareBodyForLeftFloatingTablesForOutlook(StringBuilder pageBody)
    {
        // Put a table tag with a gte mso 15 condition around the body tags to force the table cells to wrap around the table float
        int bodyTagStart = Util.indexIn(pageBody, "<body", 0, true);

        if (bodyTagStart == -1)
        {
            bodyTagStart  = Util.indexIn(pageBody, "<html", 0, true);
        }

        if (bodyTagStart > -1)
        {
            bodyTagStart = Util.indexIn(pageBody, '>', bodyTagStart);
        }

        String tagMarkerStart = "<!--[if gte mso 15]><table border='0' cellpadding='0' cellspacing='0' width='100%' align='left'><tr><td><![endif]-->";

        // If neither <body nor <html is found, bodyTagStart stays -1 and the opening markup goes
        // to position 0.
        pageBody.insert(bodyTagStart + 1, tagMarkerStart);

        // The end search runs after the insert. Without </body or </html the close goes at the
        // very end.
        int bodyTagEnd = Util.indexIn(pageBody, "</body", 0, true);

        if (bodyTagEnd == -1)
        {
            bodyTagEnd = Util.indexIn(pageBody, "</html", 0, true);
        }

        if (bodyTagEnd == -1)
        {
            bodyTagEnd = pageBody.length();
        }

        String tagMarkerEnd = "<!--[if gte mso 15]></td></tr></table><![endif]-->";

        pageBody.insert(bodyTagEnd, tagMarkerEnd);
    }

    public static void convertButtonWidgetTags(StringBuilder pageBody, boolean convertToOri)
    {
        if (convertToOri)
        {
            // With convertToOri true, '<a' after the opening marker becomes '<div' and '</a>'
            // before the closing marker becomes '</div>'; false does the reverse. Whitespace
            // between marker and tag is dropped and the attributes are kept.
            Util.replaceStringBuilder(pageBody, BUTTON_WIDGET_ORI_START_TAG, "<!--fluid-buttonWidget-openingEnd--><div");
            Util.replaceStringBuilder(pageBody, BUTTON_WIDGET_ORI_END_TAG, "</div><!--fluid-buttonWidget-closingStart-->");
        }
        else
        {
            Util.replaceStringBuilder(pageBody, BUTTON_WIDGET_EDITOR_START_TAG, "<!--fluid-buttonWidget-openingEnd--><a");
            Util.replaceStringBuilder(pageBody, BUTTON_WIDGET_EDITOR_END_TAG, "</a><!--fluid-buttonWidget-closingStart-->");
        }
    }


    public record URLAndAlias(String url, String alias)
    {
    }
}
