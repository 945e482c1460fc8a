/*
 * Holds the template gallery page's state for one session and also converts the job's content form
 * between its plain and HTML kinds. prepareForEdit must run first. It takes the existing content
 * form from the session. It then calls initFromPreferences, which loads the gallery type, tab,
 * category, charset and drop-in tags from user preferences and rebuilds the user template tree.
 * Building the tree also sets the flags that isTemplateGalleryTypeAllowed reads. When the user
 * picks a gallery type, isTransferToGalleryTypePossible and getOKButtonFunction use the current
 * form's kind and state to decide whether its content can carry over and which confirmation text
 * the page shows. getHTMLContentForm and getPlainContentForm then replace the form with the other
 * kind, optionally resolving a selected template into final content first, and swap the matching
 * session attribute.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.TreeViewTag;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.TreeOfEnabledUserTemplates;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TemplateGalleryTab;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.TemplateGalleryType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.form.ViewMode;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.UserContentTemplate;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is not only view data, but also the business class handling HTMLContentForm and PlainContentForm.
 */

public class TemplateGalleryViewData extends Struts2ViewData implements TreeViewTag.StateHolder {

    /**
     * Session attribute name built from the class's simple name, giving
     * "TemplateGalleryViewData.sessionKey"; renaming the class changes the key.
     */
    public static final String SESSION_KEY = TemplateGalleryViewData.class.getSimpleName() + ".sessionKey";

    public static final String USER_TEMPLATES_TREE_VIEW = "userTemplatesTreeView";

    /**
     * Fallback for the show-logo preference when the user has none stored; initFromPreferences
     * passes it to getDefaultEntry.
     */
    public static final boolean DEFAULT_SHOW_LOGO = false;
    /**
     * Fallback category passed to safeValueOf in initFromPreferences, and the name reported by
     * getSystemTemplateCategory_Page while the category is null.
     */
    public static final Category DEFAULT_SYSTEM_TEMPLATE_CATEGORY = Category.ALL;

    //
    // Category of the system templates tab.
    // The names (except for ALL) are TemplateCategory names.
    //
    public enum Category {
        /**
         * Each constant carries the resource-bundle key of its label, which getTitleForJavaScript
         * reads.
         */
        ALL("templateGallery/systemTemplates.option.category.all"),
        NEWSLETTERS("templateGallery/systemTemplates.option.category.newsletters"),
        ANNOUNCEMENTS("templateGallery/systemTemplates.option.category.announcements"),
        CLICK_AND_FILL("templateGallery/systemTemplates.option.category.clickAndFill");

        private final String mLabelKey;

        private Category(String labelKey)
        {
            mLabelKey = labelKey;
        }

        //
        // Should the entry be enabled for selection? If the enum value is ALL, return
        // true if there are multiple categories available. If the enum value is equal
        // to one of the categories available, return true, false otherwise.
        //
        public boolean isAvailableForSelection(EnumSet<TemplateCategory> availableCategories)
        {
            // ALL is only enabled when it would combine several categories: with the set
            // {NEWSLETTERS} it is disabled, with {NEWSLETTERS, ANNOUNCEMENTS} it is enabled. Every
            // other constant is converted by its name with TemplateCategory.valueOf, which throws
            // IllegalArgumentException if no constant of that name exists.
            switch (this) {
                case ALL:
                    return availableCategories.size() > 1;
                default:
                    return availableCategories.contains(TemplateCategory.valueOf(this.toString()));
            }
        }

        public String getTitleForJavaScript(ResourceBundle resourceBundle)
        {
            // Looks up the label key in the given bundle, so a missing key raises
            // MissingResourceException, and passes the text through Util.encodeStringForJavaScript
            // for use inside a JavaScript string literal.
            return Util.encodeStringForJavaScript(resourceBundle.getString(mLabelKey));
        }
    }

    /**
     * Takes the key and name from a template once, at construction; isSelectedTemplate compares
     * this key with the current selection.
     */
    public static class ZTemplateInfo {

        public final TemplateCacheUtil.ZTypeAndSeqNo mTypedSeqNo;
        public final String mName;

        public ZTemplateInfo(UserContentTemplate template)
        {
            mTypedSeqNo = template.getTypedSeqNo();
            mName = template.getmName();
        }
    }

    //
    // Flag for the JSP to decide whether content from the form must be transferred to
    // the new content form. See getPlainContentForm and getHTMLContentForm.
    //
    private boolean mTransferContent;

    //
    // Currently selected tab. Initialized from user preferences and updated together with the gallery type.
    //
    protected TemplateGalleryTab mSelectedTab;

    /**
     * Gallery type chosen on the page. setTemplateGalleryType also moves mSelectedTab to the
     * type's tab, whereas setGalleryType_String changes only this field.
     */
    protected TemplateGalleryType mTemplateGalleryType;

    //
    // Preselected category of the system templates tab, initialized from user preferences.
    //
    private Category mSystemTemplateCategory;

    /**
     * Show-logo option of the design templates, loaded from preferences and bound to the page
     * through isShowLogo and setShowLogo.
     */
    private boolean mDesignTemplateShowLogo;

    /**
     * Design template chosen on the page; reset to an empty string by every initFromPreferences.
     */
    private String mSelectedDesignTemplate;

    /**
     * Source job id bound to the page; reset to an empty string by initFromPreferences.
     */
    private String mSourceJobId;

    //
    // TemplateGalleryType.EXPERT_TEMPLATE language
    //
    private String mExpertTemplateLanguage;
    /**
     * Expert template entry name bound to the page; reset to an empty string by
     * initFromPreferences, while the language keeps its preference value.
     */
    private String mExpertTemplateEntryName;

    //
    // Inline binaries of template previews, looked up by CID.
    //
    private Hashtable<String, HTMLBinary> mPreviewInlineBinaries;

    //
    // The content business logic object, either PlainContentForm or HTMLContentForm. In the beginning, the one needed for
    // the current session. With the call either of getPlainContentForm() or getHTMLContentForm(), the complementary one is
    // created and mContentForm is changed to the one returned.
    //
    private ContentBaseForm mContentForm;

    //
    // Selected user template; if set, it is preselected in the user templates tree.
    //
    private TemplateCacheUtil.ZTypeAndSeqNo mTypedTemplateSeqNo;

    //
    // Default charset from user preferences.
    //
    private String mDefaultCharset;

    //
    // Opening and closing tags for the binary placeholder drop-in.
    //
    private String mDefaultDropInOpeningTag;
    private String mDefaultDropInClosingTag;

    // Tree View for user templates. Rebuilt in initUserTemplatesTreeAndDefaultPreview()
    private TreeViewState mUserTemplatesTreeViewState;

    /**
     * Whether the tree of enabled user templates holds at least one design stationery or expert
     * template. Both flags are recomputed at the end of initUserTemplatesTreeAndDefaultPreview and
     * read by isTemplateGalleryTypeAllowed, so they are false until the tree has been built once.
     */
    private boolean mHasEnabledUserDesignTemplates;
    private boolean mHasEnabledUserExpertTemplates;

    // whether the template preview must be refreshed
    private boolean mTemplatePreviewOutdated;

    /**
     * Only passes the bundle on. prepareForEdit must run before the other methods, since they read
     * the form and the preference-derived fields it sets.
     */
    public TemplateGalleryViewData(ResourceBundle bundle) {
        super(bundle);
    }

    public ContentBaseForm getContentForm()
    {
        // Returns whichever form kind is current; after getHTMLContentForm or getPlainContentForm
        // this is the converted form.
        return mContentForm;
    }

    /**
     * Converts only when needed: an HTML form already in place is returned unchanged without
     * touching the session.
     */
    public HTMLContentForm getHTMLContentForm(HttpServletRequest request, HttpServletResponse response) throws InternalServerException
    {
        // If the current content form is actually a PlainContentForm, convert it to an HTMLContentForm
        if (mContentForm instanceof PlainContentForm) {

            PlainContentForm current = (PlainContentForm) mContentForm;
            // The new HTML form is built from the mail job stored in the session, not from the
            // current form.
            HttpSession session = request.getSession();

            HTMLContentForm newForm = new HTMLContentForm(
                    (MailJob) session.getAttribute(MailJob.SESSION_KEY), request, response);

            // Must run before transferContent. It turns the selected template and its placeholder
            // values into final content on the current plain form and clears the template
            // selection, so the resolved content is what gets transferred.
            if ((isTransferContent() && (mContentForm.getmSelectedTemplate() != null)))
                createFinalContentFromTemplateSource();

            newForm.transferContent(current);

            // There are three outcomes for the alt text. A first-time content choice asks the
            // preferences whether a text alternative is recommended. Otherwise, when the content
            // is not transferred, the alt text is emptied. When it is transferred, it stays as
            // transferContent left it.
            if (current.ismMustSelectContentType()) {
                //
                // No content type selected yet: let the new form decide whether a text alternative is recommended.
                //
                newForm.setTextAlternativeRecommended(PreferencesUser.getFromSession(session));
            } else if (!isTransferContent()) {
                newForm.setmAltText("");
            }

            // The new form always gets the default charset loaded in initFromPreferences.
            newForm.setmCharset(mDefaultCharset);

            // Replace the form here and in the session, removing the plain attribute so a later
            // prepareForEdit finds only the HTML form.
            mContentForm = newForm;
            session.removeAttribute("plainContentForm");
            session.setAttribute("htmlContentForm", newForm);

        }
        return (HTMLContentForm) mContentForm;
    }

    public String getPageTitleKey()
    {
        return "templateGallery.editExistingJobStandard.title.page";
    }

    public boolean isTemplateGalleryTypeAllowed(TemplateGalleryType type, User user)
    {
        // User template types are allowed with the CONTENT_TEMPLATES right, or without it when the
        // tree contains an enabled template of the matching kind; every other listed type is
        // always allowed. A null type throws NullPointerException from the switch.
        switch (type) {
            case USER_TEMPLATE:
                return user.hasUserRight(UserRightType.CONTENT_TEMPLATES) || mHasEnabledUserExpertTemplates;
            case USER_DESIGN_TEMPLATE:
                return user.hasUserRight(UserRightType.CONTENT_TEMPLATES) || mHasEnabledUserDesignTemplates;
            case DESIGN_TEMPLATE:
            case EXPERT_TEMPLATE:
            case UPLOAD:
            case EMPTY:
            case EMPTY_CODE:
            case EMPTY_PLAIN:
            case COPY:
                return true;
        }
        // Reached only for a TemplateGalleryType constant that no case lists, so adding a constant
        // requires a new case here.
        throw new IncompatibleClassChangeError();
    }

    public boolean isTransferToGalleryTypePossible(TemplateGalleryType type)
    {
        // HTML content has its own rules; the switch below applies to plain content.
        if (mContentForm instanceof HTMLContentForm)
            return isTransferToGalleryTypePossible(type, (HTMLContentForm) mContentForm);

        // From plain content, design, upload and empty HTML types can take the text over, the
        // parameter-based types need a selected template, and EMPTY_PLAIN and COPY discard. These
        // results must stay in line with the transferPossible values built in getOKButtonFunction.
        switch (type) {
            case DESIGN_TEMPLATE:
                return true;
            case UPLOAD:
            case EMPTY:
            case EMPTY_CODE:
            case USER_DESIGN_TEMPLATE:
                return true;
            case EXPERT_TEMPLATE:
            case USER_TEMPLATE:
                return (mContentForm.getmSelectedTemplate() != null);
            case EMPTY_PLAIN:
            case COPY:
                // Current content is plain, no need to ask anyone
                return false;
        }
        // Only reached for a constant missing from the switch above.
        throw new IncompatibleClassChangeError();
    }

    public String getOKButtonFunction(TemplateGalleryType galleryType)
    {
        // HTML forms use the overload with HTML-specific messages; what follows handles plain
        // content.
        if (mContentForm instanceof HTMLContentForm)
            return getOKButtonFunction(galleryType, (HTMLContentForm) mContentForm);

        // Default confirm button caption; only UPLOAD switches to the keep caption.
        String buttonKey = "templateGallery.caption.yes";
        boolean transferPossible;
        String messageKey;
        switch (galleryType) {
            case DESIGN_TEMPLATE:
                transferPossible = true;
                messageKey = "templateGallery/systemTemplates.query.createBasedOnTemplateWithAltTextFromPlainContent";
                break;
            case USER_DESIGN_TEMPLATE:
                transferPossible = true;
                messageKey = "templateGallery/userTemplates.query.createBasedOnTemplateWithAltTextFromPlainContent";
                break;
            case EXPERT_TEMPLATE:
                // For the parameter-based types the transfer depends on a selected template, as in
                // isTransferToGalleryTypePossible; without one, the message asks whether to
                // discard the content.
                transferPossible = (mContentForm.getmSelectedTemplate() != null);
                if (transferPossible) {
                    messageKey = "templateGallery/systemTemplates.query.transferContentToParametersOfSystemTemplate";
                } else {
                    messageKey = "templateGallery/systemTemplates.query.reallyDiscardAndUseEmptyTemplate";
                }
                break;
            case USER_TEMPLATE:
                transferPossible = (mContentForm.getmSelectedTemplate() != null);
                if (transferPossible) {
                    messageKey = "templateGallery/userTemplates.query.transferContentToParametersOfUserTemplate";
                } else {
                    messageKey = "templateGallery/userTemplates.query.reallyDiscardAndUseEmptyTemplate";
                }
                break;
            case UPLOAD:
                transferPossible = true;
                messageKey = "templateGallery/emptyAndUpload.query.uploadAndCreateAltTextFromPlainContent";
                buttonKey = "templateGallery.caption.keep";
                break;
            case EMPTY:
            case EMPTY_CODE:
                transferPossible = true;
                messageKey = "templateGallery/emptyAndUpload.query.createEmptyHTMLPageWithAltTextFromPlainContent";
                break;
            case EMPTY_PLAIN:
                transferPossible = false;
                messageKey = "templateGallery/emptyAndUpload.query.reallyDiscardAndCreateEmptyPlainContent";
                break;
            case COPY:
                transferPossible = false;
                messageKey = "templateGallery/copyContent.query.reallyDiscardAndCopyOtherContent";
                break;
            default:
                // An unlisted constant raises Error here; a null type already fails at the switch
                // with NullPointerException.
                throw new Error("Illegal gallery type");
        }

        // Builds a JavaScript statement for the OK button. For UPLOAD from plain content the
        // result is handleOKButton('<upload message>', true, 'handleSubmit', '<keep caption>').
        // Both texts pass through Util.encodeStringForJavaScript because they sit inside single
        // quotes.
        return
                "handleOKButton('" + Util.encodeStringForJavaScript(mBundle.getString(messageKey)) + "', "
                + transferPossible + ", " + "'handleSubmit', '" + Util.encodeStringForJavaScript(mBundle.getString(buttonKey)) + "');";
    }

    public boolean isUserTemplateAllowed(User user)
    {
        // True when either user template type is allowed. For example, a user without the
        // CONTENT_TEMPLATES right whose tree holds only enabled design stationeries still gets
        // true.
        return isTemplateGalleryTypeAllowed(TemplateGalleryType.USER_TEMPLATE, user) ||
                isTemplateGalleryTypeAllowed(TemplateGalleryType.USER_DESIGN_TEMPLATE, user);
    }

    public boolean isInitialContentSelection()
    {
        // Stays true until prepareNewContentForDisplay clears the must-select flag on the form.
        return mContentForm.ismMustSelectContentType();
    }

    protected void initFromPreferences(User user, HttpSession session) throws InternalServerException {

        PreferencesUser pm = PreferencesUser.getFromSession(session);
        // A fresh initialization never starts with a content transfer; the page sets it through
        // setTransferContent.
        mTransferContent = false;

        mTemplateGalleryType = pm.getDefaultEntry(
                PreferencesUser.Key.JOB__CONTENT__TEMPLATE_GALLERY_TYPE, Defaults.CONTENT_GALLERY_TYPE);
        // COPY is only kept as the preselection when the hidden preference records that the copy
        // option has been shown; otherwise the default gallery type replaces it.
        if ((mTemplateGalleryType == TemplateGalleryType.COPY) &&
                !pm.getDefaultEntry(PreferencesUser.Key.HIDDEN__COPY_CONTENT_OPTION_SHOWN, false)) {
            mTemplateGalleryType = Defaults.CONTENT_GALLERY_TYPE;
        }
        // The tab is derived from the gallery type rather than read on its own.
        mSelectedTab = mTemplateGalleryType.mTab;

        // The stored category name is converted with ALL passed as the fallback value.
        mSystemTemplateCategory = Util.safeValueOf(Category.class,
                (String) pm.getDefaultEntry(PreferencesUser.Key.DISPLAY__SYSTEM_TEMPLATE_CATEGORY), DEFAULT_SYSTEM_TEMPLATE_CATEGORY);
        mSelectedDesignTemplate = "";
        mDesignTemplateShowLogo = pm.getDefaultEntry(PreferencesUser.Key.DISPLAY__SHOW_LOGO, DEFAULT_SHOW_LOGO);
        mSourceJobId = "";

        // The language defaults to "en"; the charset and drop-in tags below default to "US-ASCII",
        // "{{" and "}}" when the user has no entry.
        mExpertTemplateLanguage = pm.getDefaultEntry(PreferencesUser.Key.DISPLAY__EXPERT_TEMPLATE_LANGUAGE, "en");
        mExpertTemplateEntryName = "";

        //
        // Charset and drop-in tags from the user's content preferences.
        //
        PreferencesUser pmc = PreferencesUser.getFromSession(session);
        // This charset is later forced onto every HTML form created by getHTMLContentForm.
        mDefaultCharset = pmc.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__CHARSET, "US-ASCII");
        mDefaultDropInOpeningTag = pmc.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG, "{{");
        mDefaultDropInClosingTag = pmc.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG, "}}");

        // Runs last and does not reset mTypedTemplateSeqNo, so a previously selected user template
        // is reselected in the rebuilt tree if it can still be found there.
        initUserTemplatesTreeAndDefaultPreview(user, session);
    }

    //
    // GETTERS AND SETTERS
    //
    public boolean isTransferContent()
    {
        return mTransferContent;
    }

    /**
     * Set from the page before getHTMLContentForm or getPlainContentForm, which use it to decide
     * whether the old content is carried over or discarded.
     */
    public void setTransferContent(boolean transferContent)
    {
        this.mTransferContent = transferContent;
    }
    
    public boolean isShowLogo() {
        return mDesignTemplateShowLogo;
    }
    public void setShowLogo(boolean mDesignTemplateShowLogo) {
        this.mDesignTemplateShowLogo = mDesignTemplateShowLogo;
    }
    public String getSystemTemplateCategory_Page() {
        // Reports the name of ALL while the category is null.
        return (mSystemTemplateCategory == null) ? DEFAULT_SYSTEM_TEMPLATE_CATEGORY.toString() : mSystemTemplateCategory.toString();
    }
    public void setSystemTemplateCategory_Page(String code) {
        // No fallback is passed here, unlike in initFromPreferences; the getter covers a null
        // field.
        this.mSystemTemplateCategory = Util.safeValueOf(Category.class, code);

    }
    public String getDesignTemplate() {
        return mSelectedDesignTemplate;
    }
    public void setDesignTemplate(String mSelectedDesignTemplate) {
        this.mSelectedDesignTemplate = mSelectedDesignTemplate;
    }

    public String getSourceJobId() {
        return mSourceJobId;
    }
    public void setSourceJobId(String mStartFromScratchJobId) {
        this.mSourceJobId = mStartFromScratchJobId;
    }

    public String getSelectedTab_String()
    {
        return mSelectedTab.toString();
    }

    public void setSelectedTab_String(String string)
    {
        // Names that match no constant are converted with SYSTEM_TEMPLATES as the fallback; the
        // gallery type is not changed.
        mSelectedTab = Util.safeValueOf(TemplateGalleryTab.class, string, TemplateGalleryTab.SYSTEM_TEMPLATES);
    }

    public TemplateGalleryTab getSelectedGalleryTab()
    {
        return mSelectedTab;
    }

    public TemplateGalleryType getTemplateGalleryType()
    {
        return mTemplateGalleryType;
    }

    public void setTemplateGalleryType(TemplateGalleryType type)
    {
        // Keeps tab and type consistent, since each gallery type carries its tab in mTab.
        mTemplateGalleryType = type;
        mSelectedTab = type.mTab;
    }

    public boolean isGalleryTypeUpload()
    {
        return (mTemplateGalleryType == TemplateGalleryType.UPLOAD);
    }

    public boolean isGalleryTypeEmpty()
    {
        return (mTemplateGalleryType == TemplateGalleryType.EMPTY);
    }

    public boolean isGalleryTypeEmptyCode()
    {
        return (mTemplateGalleryType == TemplateGalleryType.EMPTY_CODE);
    }

    public boolean isGalleryTypeEmptyPlain()
    {
        return (mTemplateGalleryType == TemplateGalleryType.EMPTY_PLAIN);
    }

    public String getGalleryType_String()
    {
        return mTemplateGalleryType.toString();
    }

    public void setGalleryType_String(String string)
    {
        // Only the type changes here and mSelectedTab keeps its value; EMPTY is the fallback for
        // names that match no constant.
        mTemplateGalleryType = Util.safeValueOf(TemplateGalleryType.class, string, TemplateGalleryType.EMPTY);
    }

    public String getExpertTemplateLanguage()
    {
        return mExpertTemplateLanguage;
    }

    public void setExpertTemplateLanguage(String newValue)
    {
        mExpertTemplateLanguage = newValue;
    }

    public String getExpertTemplateEntryName()
    {
        return mExpertTemplateEntryName;
    }

    public void setExpertTemplateEntryName(String newValue)
    {
        mExpertTemplateEntryName = newValue;
    }

    public boolean isTransferToGalleryTypePossible(TemplateGalleryType galleryType, HTMLContentForm htmlForm)
    {
        // Design templates always take the HTML content. Parameter-based templates need the form
        // to be in TEMPLATE edit mode. UPLOAD and EMPTY_PLAIN keep only a non-empty alt text, so
        // alt text that is enabled but set to "" gives false.
        switch (galleryType) {
            case DESIGN_TEMPLATE:
                return true;
            case USER_DESIGN_TEMPLATE:
                return true;
            case EXPERT_TEMPLATE:
                return htmlForm.getmEditMode() == HTMLContentEditMode.TEMPLATE;
            case USER_TEMPLATE:
                return htmlForm.getmEditMode() == HTMLContentEditMode.TEMPLATE;
            case UPLOAD:
            case EMPTY_PLAIN:
                return htmlForm.ismHasAltText() && ((htmlForm.getmAltText() != null) && !htmlForm.getmAltText().isEmpty());
            case EMPTY:
                // In STANDARD mode the result depends on how the HTML was made: uploaded HTML
                // allows EMPTY but not EMPTY_CODE, and other HTML allows the reverse. Any other
                // edit mode allows both.
                return (htmlForm.getmEditMode() != HTMLContentEditMode.STANDARD) ||
                        htmlForm.ismIsUploadedHTML();
            case EMPTY_CODE:
                return (htmlForm.getmEditMode() != HTMLContentEditMode.STANDARD) ||
                        !htmlForm.ismIsUploadedHTML();
            case COPY:
                // Current content is HTML, no need to ask anything
                return false;
        }
        throw new IncompatibleClassChangeError();
    }

    protected String getOKButtonFunction(TemplateGalleryType galleryType, HTMLContentForm htmlForm)
    {
        // Every transferPossible value below repeats the matching condition of
        // isTransferToGalleryTypePossible(TemplateGalleryType, HTMLContentForm), so a change to
        // one must go into the other.
        String buttonKey = "templateGallery.caption.yes";
        boolean transferPossible;
        String messageKey;
        switch (galleryType) {
            case DESIGN_TEMPLATE:
                transferPossible = true;
                messageKey = "templateGallery/systemTemplates.query.transferContentToBlocksOfSystemTemplate";
                break;
            case USER_DESIGN_TEMPLATE:
                transferPossible = true;
                messageKey = "templateGallery/userTemplates.query.transferContentToBlocksOfUserTemplate";
                break;
            case EXPERT_TEMPLATE:
                transferPossible = (htmlForm.getmEditMode() == HTMLContentEditMode.TEMPLATE);
                if (transferPossible) {
                    messageKey = "templateGallery/systemTemplates.query.transferContentToParametersOfSystemTemplate";
                } else {
                    messageKey = "templateGallery/systemTemplates.query.reallyDiscardAndUseEmptyTemplate";
                }
                break;
            case USER_TEMPLATE:
                transferPossible = (htmlForm.getmEditMode() == HTMLContentEditMode.TEMPLATE);
                if (transferPossible) {
                    messageKey = "templateGallery/userTemplates.query.transferContentToParametersOfUserTemplate";
                } else {
                    messageKey = "templateGallery/userTemplates.query.reallyDiscardAndUseEmptyTemplate";
                }
                break;
            case UPLOAD:
                // With a usable alt text, the upload keeps it and the button shows the keep
                // caption; otherwise the user is asked to discard.
                transferPossible = htmlForm.ismHasAltText() && ((htmlForm.getmAltText() != null) && !htmlForm.getmAltText().isEmpty());
                if (transferPossible) {
                    messageKey = "templateGallery/emptyAndUpload.query.uploadAndKeepAltText";
                    buttonKey = "templateGallery.caption.keep";
                } else {
                    messageKey = "templateGallery/emptyAndUpload.query.reallyDiscardAndUpload";
                }
                break;
            case EMPTY:
                // Trace: STANDARD mode with uploaded HTML gives transferPossible true and the
                // switch-to-design-editor message. Any non-STANDARD mode gives the
                // create-from-current-content message. STANDARD without uploaded HTML gives the
                // discard message.
                transferPossible = (htmlForm.getmEditMode() != HTMLContentEditMode.STANDARD) || htmlForm.ismIsUploadedHTML();
                if (transferPossible) {
                    if (htmlForm.getmEditMode() != HTMLContentEditMode.STANDARD) {
                        messageKey = "templateGallery/emptyAndUpload.query.createHTMLPageFromCurrentContentAndKeepAltText";
                    } else {
                        messageKey = "templateGallery/emptyAndUpload.query.switchToHTMLDesignEditorAndKeepAltText";
                    }
                } else {
                    messageKey = "templateGallery/emptyAndUpload.query.reallyDiscardAndCreateEmptyHTMLPage";
                }
                break;
            case EMPTY_CODE:
                // Mirror of EMPTY: STANDARD mode with HTML that was not uploaded gives the
                // switch-to-source-editor message, and STANDARD with uploaded HTML gives the
                // discard message.
                transferPossible = (htmlForm.getmEditMode() != HTMLContentEditMode.STANDARD) || !htmlForm.ismIsUploadedHTML();
                if (transferPossible) {
                    if (htmlForm.getmEditMode() != HTMLContentEditMode.STANDARD) {
                        messageKey = "templateGallery/emptyAndUpload.query.createHTMLPageFromCurrentContentAndKeepAltText";
                    } else {
                        messageKey = "templateGallery/emptyAndUpload.query.switchToHTMLSourceEditorAndKeepAltText";
                    }
                } else {
                    messageKey = "templateGallery/emptyAndUpload.query.reallyDiscardAndCreateEmptyHTMLPage";
                }
                break;
            case EMPTY_PLAIN:
                transferPossible = htmlForm.ismHasAltText() && ((htmlForm.getmAltText() != null) && !htmlForm.getmAltText().isEmpty());
                if (transferPossible) {
                    messageKey = "templateGallery/emptyAndUpload.query.createPlainContentFromAltText";
                } else {
                    messageKey = "templateGallery/emptyAndUpload.query.reallyDiscardAndCreateEmptyPlainContent";
                }
                break;
            case COPY:
                transferPossible = false;
                messageKey = "templateGallery/copyContent.query.reallyDiscardAndCopyOtherContent";
                break;
            default:
                throw new Error("Illegal gallery type");
        }

        // Same JavaScript call shape as the plain-content overload, so the page handles both
        // alike.
        return
                "handleOKButton('" + Util.encodeStringForJavaScript(mBundle.getString(messageKey)) + "', "
                + transferPossible + ", " + "'handleSubmit', '" + Util.encodeStringForJavaScript(mBundle.getString(buttonKey)) + "');";
    }

    public HTMLBinary getPreviewInlineBinary(String cid)
    {
        // Returns null both when no preview map has been set and when the CID is unknown; a null
        // CID makes Hashtable throw NullPointerException.
        return (mPreviewInlineBinaries != null) ? mPreviewInlineBinaries.get(cid) : null;
    }

    public void setPreviewInlineBinaries(Hashtable<String, HTMLBinary> previewInlineBinaries)
    {
        // Keeps a reference to the caller's map, so later changes to that map are visible to
        // getPreviewInlineBinary.
        mPreviewInlineBinaries = previewInlineBinaries;
    }

    public void prepareForEdit(User user, HttpSession session) throws InternalServerException, InvalidUsageException {

        // Take the content form from the session: the HTML one if present, otherwise the plain one.

        mContentForm = (HTMLContentForm) session.getAttribute("htmlContentForm");

        // The HTML attribute wins if both exist; the cast above throws ClassCastException if that
        // attribute holds another type.
        if (mContentForm == null) {
            mContentForm = (ContentBaseForm) LUIMain.getFromSessionSafely(session, "plainContentForm");
        }

        // Preferences are read after the form is set, and initFromPreferences also rebuilds the
        // user template tree.
        initFromPreferences(user, session);
    }

    public void initUserTemplatesTreeAndDefaultPreview(User user, HttpSession session) throws InternalServerException {

        // Rebuild the tree of enabled user templates
        TreeOfEnabledUserTemplates treeView = new TreeOfEnabledUserTemplates(ScopeSharedTreeType.USER_TEMPLATES.get(user), user);
        // A new TreeViewState replaces the previous one; a selection is restored below only
        // through mTypedTemplateSeqNo.
        mUserTemplatesTreeViewState = new TreeViewState(treeView, session, LUIMain.getBundle(session));

        if (mTypedTemplateSeqNo != null) {

            try {

                String selectedReceipientSeqNo = null;
                // The key's type picks the cache to read from; the entry is then handled according
                // to its actual class.
                UserContentTemplate unfetchedTemplate = (UserContentTemplate) mTypedTemplateSeqNo.mType.getMatchingCache().getEntry(user, mTypedTemplateSeqNo.mSeqNo);
                if (unfetchedTemplate instanceof UserTemplate) {

                    // For a user template, an edit form is filled from the template and stored in
                    // the session as "templateForm", then the template's node is looked up in the
                    // tree.
                    EditTemplateForm form = new EditTemplateForm(ViewMode.EDIT_USER_TEMPLATE, user);
                    final UserTemplate template = (UserTemplate) unfetchedTemplate;
                    template.modelToBean(form);
                    session.setAttribute("templateForm", form);
                    selectedReceipientSeqNo = treeView.getNodeSeqNoByContent(new UserTemplateNodeContent(template));

                } else if (unfetchedTemplate instanceof UserDesignStationery) {

                    final UserDesignStationery template = (UserDesignStationery) unfetchedTemplate;
                    // A design stationery is itself stored in the session under
                    // DesignStationery.SESSION_KEY.
                    session.setAttribute(DesignStationery.SESSION_KEY, template);
                    selectedReceipientSeqNo = treeView.getNodeSeqNoByContent(new UserDesignStationeryNodeContent(template));
                }

                // If the entry was of neither class or its node is absent, the selection is
                // dropped so later calls treat no user template as selected.
                if (selectedReceipientSeqNo != null) {
                    mUserTemplatesTreeViewState.selectNode(selectedReceipientSeqNo);
                } else {
                    mTypedTemplateSeqNo = null;
                }

            } catch (TreeViewTree.NodeNotFoundException nfe) {
                // Selected template is no longer in the tree
                mTypedTemplateSeqNo = null;
            }
        }

        // Both flags are computed from the tree root after the selection step, each walking the
        // tree depth first.
        mHasEnabledUserDesignTemplates = hasEnabledUserTemplates(treeView, treeView.getmRootSeqNo(), TemplateCacheUtil.Type.DESIGN_STATIONERY);
        mHasEnabledUserExpertTemplates = hasEnabledUserTemplates(treeView, treeView.getmRootSeqNo(), TemplateCacheUtil.Type.EXPERT_TEMPLATE);
    }

    /**
     * Template nodes are treated as leaves: a UserTemplateNodeContent counts as EXPERT_TEMPLATE
     * and a UserDesignStationeryNodeContent as DESIGN_STATIONERY. Any other node's children are
     * searched until the first match. For example, root > folder > user template gives true for
     * EXPERT_TEMPLATE and false for DESIGN_STATIONERY.
     */
    private boolean hasEnabledUserTemplates(TreeViewTree treeView, String nodeSeqNo, TemplateCacheUtil.Type type)
    {
        //
        // Searches the subtree below nodeSeqNo recursively for a template of the given type.
        //
        try {
            final TreeViewNodeContent content = treeView.getNodeContent(nodeSeqNo);
            if (content instanceof UserTemplateNodeContent) {
                return (type == TemplateCacheUtil.Type.EXPERT_TEMPLATE);
            } else if (content instanceof UserDesignStationeryNodeContent) {
                return (type == TemplateCacheUtil.Type.DESIGN_STATIONERY);
            } else {
                final Iterator<String> childSeqNos = treeView.getChildSeqNos(nodeSeqNo);
                while (childSeqNos.hasNext()) {
                    if (hasEnabledUserTemplates(treeView, childSeqNos.next(), type)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (TreeViewTree.NodeNotFoundException nfe) {
            // A node that cannot be found counts as holding no template, so one missing child does
            // not stop its siblings from being searched.
            return false;
        }
    }

    public TemplateCacheUtil.ZTypeAndSeqNo getTypedUserTemplateSeqNo()
    {
        return mTypedTemplateSeqNo;
    }

    public String getSelectedUserTemplateType()
    {
        // Maps the selected key's type to the string form of the gallery type the page uses:
        // EXPERT_TEMPLATE gives USER_TEMPLATE and DESIGN_STATIONERY gives USER_DESIGN_TEMPLATE. No
        // selection, or any other type, gives an empty string.
        if ((mTypedTemplateSeqNo != null)) {
            if ((mTypedTemplateSeqNo.mType == TemplateCacheUtil.Type.EXPERT_TEMPLATE)) {
                return TemplateGalleryType.USER_TEMPLATE.toString();
            } else if ((mTypedTemplateSeqNo.mType == TemplateCacheUtil.Type.DESIGN_STATIONERY)) {
                return TemplateGalleryType.USER_DESIGN_TEMPLATE.toString();
            }
        }
        return "";
    }

    public TemplateCacheUtil.Type getUserTemplateType()
    {
        return (mTypedTemplateSeqNo == null) ? null : mTypedTemplateSeqNo.mType;
    }

    //
    // Prepares the content form for displaying the new content.
    //
    public void prepareNewContentForDisplay() throws InternalServerException
    {
    	// The editor tab follows the form's kind, so this must run after any conversion by
    	// getHTMLContentForm or getPlainContentForm.
    	mContentForm.prepareForEdit((mContentForm instanceof HTMLContentForm) ? ContentBaseForm.EditorTab.HTML : ContentBaseForm.EditorTab.PLAIN);
        mContentForm.clearContentViewBuffers();

        // Marks the new content as requiring a store and a workflow reset, and clears the
        // must-select flag so isInitialContentSelection turns false.
        mContentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
        mContentForm.setmMustSelectContentType(false);
    }

    public String getmDefaultDropInOpeningTag()
    {
        return mDefaultDropInOpeningTag;
    }

    public String getmDefaultDropInClosingTag()
    {
        return mDefaultDropInClosingTag;
    }

    public boolean isSelectedTemplate(ZTemplateInfo template)
    {
        // Uses the equals of the template's key with the current selection as the argument, so a
        // null selection is passed in rather than dereferenced.
        return template.mTypedSeqNo.equals(mTypedTemplateSeqNo);
    }

    public void createFinalContentFromTemplateSource()
    {
        //
        // Build the final content from the selected template and its placeholder values.
        //
        TemplatePlaceholderValues placeholderValues = mContentForm.getmPlaceholderValues();
        // The placeholder values are captured before the form builds its final content. With
        // USE_EMPTY_VALUE chosen, a missing-values exception is treated as impossible and rethrown
        // as an Error.
        try {
            mContentForm.createFinalContentFromTemplateSource(TemplateSource.EmptyValueHandlingType.USE_EMPTY_VALUE);
        } catch (TemplateSource.MissingPlaceholderValuesException mpve) {
            // Not supposed to throw here
            throw new Error("not supposed to happen here", mpve);
        } catch (TemplateSource.UnreplaceablePlaceholdersException href) {
            // Ignored, the content is created anyway
        }

        //
        // Add binary placeholder images as final content images.
        //
        if ((mContentForm.getmSelectedTemplate() != null) && (placeholderValues != null)) {
            // Only HTML forms get images merged; for plain forms, only the template selection is
            // cleared below.
            if (mContentForm instanceof HTMLContentForm) {
                HTMLPage initialPage = ((HTMLContentForm) mContentForm).getmHTMLPage();
                // Starts from the page's own binaries keyed by CID. Placeholder binaries are put
                // afterwards, so a placeholder image with the same CID replaces the page's one.
                // For example, page CIDs a and b plus a placeholder binary for b give a from the
                // page and b from the placeholder.
                Hashtable<String, HTMLBinary> imagesWithPlaceholders = new Hashtable<String, HTMLBinary>();
                for (String imageCID : initialPage.getBinaryCIDs()) {
                    imagesWithPlaceholders.put(imageCID, initialPage.getBinary(imageCID));
                }
                for (Iterator<TemplatePlaceholderValueKey> pvKeys = placeholderValues.getKeys(); pvKeys.hasNext(); ) {
                    TemplatePlaceholderValueKey pvKey = pvKeys.next();
                    TemplatePlaceholderValue value = placeholderValues.get(pvKey);
                    if (value instanceof TemplateHTMLBinaryPlaceholderMultiValue) {
                        TemplateHTMLBinaryPlaceholderMultiValue binaryPlaceholderMultiValue = (TemplateHTMLBinaryPlaceholderMultiValue) value;
                        // Each index of a multi-value is added under its own image CID; indexes
                        // without a binary are skipped.
                        for (int i = 0; i < binaryPlaceholderMultiValue.getValueCount(); i++) {
                            HTMLBinary valueBinary = binaryPlaceholderMultiValue.getBinary(i);
                            if (valueBinary != null) {
                                imagesWithPlaceholders.put(binaryPlaceholderMultiValue.getImageCID(i), valueBinary);
                            }
                        }
                    } else if (value instanceof TemplateHTMLBinaryPlaceholderValue) {
                        TemplateHTMLBinaryPlaceholderValue binaryPlaceholderValue = (TemplateHTMLBinaryPlaceholderValue) value;
                        // A single value is added only when both its binary and its image CID are
                        // non-null.
                        if (binaryPlaceholderValue.getmBinary() != null) {
                            String imageCID = binaryPlaceholderValue.getImageCID();
                            if (imageCID != null) {
                                imagesWithPlaceholders.put(imageCID, binaryPlaceholderValue.getmBinary());
                            }
                        }
                    }
                }

                // The page is rebuilt with the same HTML code and the merged binaries, and it
                // replaces the form's page.
                HTMLPage finalContent = new HTMLPage(initialPage.getmHTMLCode(), imagesWithPlaceholders);
                ((HTMLContentForm) mContentForm).setmHTMLPage(finalContent);
            }
        }
        // Always cleared, even when no images were merged, so callers that check for a selected
        // template do not resolve the same template twice.
        mContentForm.setmSelectedTemplate(null);
    }

    //
    // Sets and returns plain content
    //
    public PlainContentForm getPlainContentForm(HttpServletRequest request, HttpServletResponse response) throws InternalServerException
    {
        // If the current content form is actually an HTMLContentForm, convert it to a PlainContentForm
        if (mContentForm instanceof HTMLContentForm) {
            HTMLContentForm current = (HTMLContentForm) mContentForm;
            // Unlike the HTML conversion, the plain form takes its job from the current form
            // rather than from the session.
            PlainContentForm newForm = new PlainContentForm(mContentForm.getmJob(), request, response);

            // Read once, so the template resolution and the text handling below use the same
            // value.
            boolean devTransferContent = isTransferContent();
            if ((devTransferContent && (mContentForm.getmSelectedTemplate() != null))) {
                createFinalContentFromTemplateSource();
            }

            newForm.transferContent(current);
            // Without transfer, the plain text is emptied after transferContent, so the user
            // starts from blank text.
            if (!devTransferContent) {
                newForm.setmText("");
            }
            // Replace the form and swap the session attributes, mirroring getHTMLContentForm; no
            // charset or alt-text handling applies in this direction.
            mContentForm = newForm;
            request.getSession().removeAttribute("htmlContentForm");
            request.getSession().setAttribute("plainContentForm", newForm);
        }
        return (PlainContentForm) mContentForm;
    }

	@Override
	public TreeViewState getTreeViewState(String treeId) {
		// Every tree id gets the same user templates tree state, which is null until
		// initUserTemplatesTreeAndDefaultPreview has run.
		return mUserTemplatesTreeViewState;
	}
	
	public void setTypedUserTemplateSeqNo(TemplateCacheUtil.ZTypeAndSeqNo typedSeqNo) {
		// Takes effect on the next initUserTemplatesTreeAndDefaultPreview, which selects the
		// matching node or clears this value again if the template is not found in the tree.
		mTypedTemplateSeqNo = typedSeqNo;
	}

	public boolean isTemplatePreviewOutdated() {
		return mTemplatePreviewOutdated;
	}

	public void setTemplatePreviewOutdated(boolean templatePreviewOutdated) {
		// Only stored here; the page reads it back through isTemplatePreviewOutdated.
		mTemplatePreviewOutdated = templatePreviewOutdated;
	}

}
