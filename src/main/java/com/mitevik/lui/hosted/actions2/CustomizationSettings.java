/*
 * Keeps the per-session editing state for customizing a list container's member-area pages, page
 * templates, notification mails, error displays and message pages. It tracks which kind of object
 * is selected (SelectedObjectType) and which template, page, mail type, error group or message
 * page within it, plus the active edit buffer and the editor flags the views read back. From that
 * state it derives Struts action names, message key prefixes and preview URLs, and answers
 * draft-versus-public dirty checks against the ListContainer while holding its read lock. As a
 * PlaceholdersTreeProvider it builds the placeholder lists shown in the editor. prepareSources
 * stores the edit buffer and registers this object and a second provider for custom values in the
 * session. When unbound under SETTINGS_SESSION_KEY it releases the hosted image view and any
 * attachment references held by a mail buffer.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.Util.MissingOrMisplacedDelimitersException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ContentMergeFieldLinks;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.ContentPlaceholder;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationId.ObjectType;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.SubscriberMessageGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.CustomizableLayoutPart;
import com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization.ZPlaceholderTreeInfo;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainer.RequiredListForSingleListModeNotFoundException;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate.TemplateMode;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.model.it030.PageLayout;
import com.mitevik.lui.hosted.model.it030.TemplateKey;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.custom.v1.LogoURLPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableStyleSheet.StyleSheetColor;
import com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.model.DropInElementCache.DropInReplacementException;
import com.mitevik.lui.model.HostedImagesView;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.ContactField;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.servlet.HostedImageServlet;
import com.mitevik.lui.servlet.PlaceholdersTreeTag.PlaceholdersTreeProvider;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Acts both as Struts view data (the resource bundle goes to the superclass) and as a session
 * binding listener. It can be bound under more than one session name, because prepareSources also
 * stores it under PLACEHOLDERS_TREE_PROVIDER_SESSION_KEY, so valueUnbound checks which name is
 * being removed.
 */
public class CustomizationSettings extends Struts2ViewData implements PlaceholdersTreeProvider, HttpSessionBindingListener {

    /**
     * The session keys are built from the simple class name, so this one evaluates to
     * "CustomizationSettings.sessionKey" and the next two to
     * "CustomizationSettings.placeholdersTreeProvider" and
     * "CustomizationSettings.customValuesTreeProvider".
     */
    public static final String SETTINGS_SESSION_KEY = CustomizationSettings.class.getSimpleName() + ".sessionKey";
    public final static String PLACEHOLDERS_TREE_PROVIDER_SESSION_KEY = CustomizationSettings.class.getSimpleName() + ".placeholdersTreeProvider";
    public final static String CUSTOM_VALUES_TREE_PROVIDER_SESSION_KEY = CustomizationSettings.class.getSimpleName() + ".customValuesTreeProvider";
    /**
     * Name of the query parameter that each preview URL builder appends as showEditPreview=true
     * when edit mode is on and the EDIT version is requested. That case always takes precedence
     * over the ignore-customization parameter.
     */
    public static final String SHOW_EDIT_PREVIEW = "showEditPreview";

    /**
     * Placeholder list offered for page templates in single-list mode, built once when the class
     * loads and shared by every instance. The required "body" entry always comes first, followed
     * by each list-info placeholder with its own required flag.
     */
    protected static final Vector<SimpleCustomizationPlaceholder> SINGLE_LIST_PAGE_TEMPLATE_PLACEHOLDERS = new Vector<>();
    static { // list mode
        SINGLE_LIST_PAGE_TEMPLATE_PLACEHOLDERS.add(new SimpleCustomizationPlaceholder("body", true));
        for (Iterator<PlaceholderBaseTag> iterator = PageBlockContentResolver.getListInfoPlaceholders(); iterator.hasNext();) {
            PlaceholderBaseTag placeholder = iterator.next();
            SINGLE_LIST_PAGE_TEMPLATE_PLACEHOLDERS.add(new SimpleCustomizationPlaceholder(placeholder.getName(), placeholder.isPlaceholderRequired()));
        }
    }

    /**
     * Dataset-mode counterpart of the list above: the required "body" entry first, then the outer
     * template placeholders in the order PageBlockContentResolver returns them.
     */
    protected static final Vector<SimpleCustomizationPlaceholder> MULTI_LIST_PAGE_TEMPLATE_PLACEHOLDERS = new Vector<>();
    static { // dataset mode
        MULTI_LIST_PAGE_TEMPLATE_PLACEHOLDERS.add(new SimpleCustomizationPlaceholder("body", true));
        Vector<ZPlaceholderTreeInfo> placeholders = PageBlockContentResolver.getOuterTemplatePlaceholdersForEditDisplay();
        for (ZPlaceholderTreeInfo placeholder : placeholders) {
            MULTI_LIST_PAGE_TEMPLATE_PLACEHOLDERS.add(new SimpleCustomizationPlaceholder(placeholder.mName, placeholder.mRequired));
        }
    }

    /**
     * Placeholder list for the HTML part of the mail template, taken from the HTML_LOGO merge keys
     * with LOGO_URL and DEFAULT_CSS dropped. It is only handed out wrapped in a ReadOnlyIterator.
     */
    private static final Vector<SimpleCustomizationPlaceholder> LIST_OF_HTML_MAIL_TEMPLATE_PLACEHOLDERS;
    
    static {
    	Iterator<NotificationMailMergeKey> mergeKeys = NotificationMailTemplate.getMergeKeys(NotificationMailTemplate.TemplateMode.HTML_LOGO);
    	LIST_OF_HTML_MAIL_TEMPLATE_PLACEHOLDERS = new Vector<>();
		while (mergeKeys.hasNext()) {
			NotificationMailMergeKey mergeKey = mergeKeys.next();

			// Only these two keys are filtered out; every other HTML_LOGO merge key is kept with
			// its name and required flag.
			if (mergeKey != NotificationMailMergeKey.LOGO_URL && mergeKey != NotificationMailMergeKey.DEFAULT_CSS) {
				LIST_OF_HTML_MAIL_TEMPLATE_PLACEHOLDERS.add(new SimpleCustomizationPlaceholder(mergeKey.mPlaceholder.mName, mergeKey.mRequired));
			}
		}
    }

    /**
     * Placeholder list for the plain-text part of the mail template: every PLAIN merge key in
     * iteration order, with nothing filtered.
     */
    private static final Vector<SimpleCustomizationPlaceholder> LIST_OF_PLAIN_MAIL_TEMPLATE_PLACEHOLDERS;
    
    static {
    	Iterator<NotificationMailMergeKey> mergeKeys = NotificationMailTemplate.getMergeKeys(NotificationMailTemplate.TemplateMode.PLAIN);
    	LIST_OF_PLAIN_MAIL_TEMPLATE_PLACEHOLDERS = new Vector<>();
		while (mergeKeys.hasNext()) {
			NotificationMailMergeKey mergeKey = mergeKeys.next();
			LIST_OF_PLAIN_MAIL_TEMPLATE_PLACEHOLDERS.add(new SimpleCustomizationPlaceholder(mergeKey.mPlaceholder.mName, mergeKey.mRequired));
		}
    }

    /**
     * Builds one merge-field link per ContactField value, each using "{{" and "}}" as delimiters
     * and the insertTemplatePlaceholder label key from this view's bundle. A fresh vector is built
     * on every call.
     */
    public Iterator<ContentMergeFieldLinks.MergeFieldLink> getSystemDropIns() throws InternalServerException {
        Vector<ContentMergeFieldLinks.MergeFieldLink> links = new Vector<>();
        for (ContactField field : ContactField.values()) {
            links.add(new ContentMergeFieldLinks.MergeFieldLink(field, "{{", "}}", mBundle, "hostedObjectCustomizer.insertTemplatePlaceholder"));
        }
        return links.iterator();
    }

    /**
     * Collects the link names from getSystemDropIns in the same order, so the result holds one
     * name per ContactField value.
     */
    public Collection<String> getAllowedSystemDropInNames() throws InternalServerException {
        Vector<String> names = new Vector<>();
        Iterator<ContentMergeFieldLinks.MergeFieldLink> systemDropIns = getSystemDropIns();
        while (systemDropIns.hasNext()) {
            names.add(systemDropIns.next().getName());
        }
        return names;
    }

    /**
     * Tree names that callers pass as the treeName string to getPlaceholders. Each constant is
     * handled by its own case there, and some cases share code, such as the HTML and PLAIN
     * variants of the mail trees.
     */
    public enum PlaceholdersTree {
        OUTER_TEMPLATE_PLACEHOLDERS,
        OUTER_TEMPLATE_PLACEHOLDERS_AND_PAGE_GLOBAL_PLACEHOLDERS,
        INNER_TEMPLATE_PLACEHOLDERS, PAGE_GLOBAL_PLACEHOLDERS,
        PAGE_PLACEHOLDERS,
        PAGE_PLACEHOLDERS_INCLUDING_BLOCK_TAG, BLOCK_TAG_ONLY,
        MESSAGE_TEXT_PLACEHOLDERS,
        MAIL_SUBJECT_PLACEHOLDERS, 
        MAIL_TEMPLATE_PLACEHOLDERS_HTML, MAIL_TEMPLATE_PLACEHOLDERS_PLAIN,
        MAIL_TEMPLATE_OUTER_PLACEHOLDERS_HTML, MAIL_TEMPLATE_OUTER_PLACEHOLDERS_PLAIN,
        MAIL_TEMPLATE_INNER_PLACEHOLDERS_HTML, MAIL_TEMPLATE_INNER_PLACEHOLDERS_PLAIN,
        MAIL_BODY_PLACEHOLDERS_HTML, MAIL_BODY_PLACEHOLDERS_PLAIN,
        MAIL_BODY_PLACEHOLDERS_HTML_INCLUDING_BODY_TAG, MAIL_BODY_PLACEHOLDERS_PLAIN_INCLUDING_BODY_TAG,
        PAGE_LOCAL_PLACEHOLDERS,
        SYSTEM_PLACEHOLDERS_FOR_PAGE_AND_PAGE_GLOBAL_PLACEHOLDERS
        }

    /**
     * Binding needs no setup; all cleanup happens in valueUnbound.
     */
    @Override
    public void valueBound(HttpSessionBindingEvent event) {
    }

    /**
     * Called for each session name this object is removed from. Only removal under
     * SETTINGS_SESSION_KEY triggers cleanup, so dropping the placeholder-provider binding that
     * prepareSources adds does not release the images or attachments.
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {

        // The gatekeeper scope is opened by try-with-resources, so it is closed again even if a
        // release call throws.
        try(Gatekeeper gk = LUIMain.GATEKEEPER.enter();) {
            if (SETTINGS_SESSION_KEY.equals(event.getName())) {
                    // The hosted images view receives the same event, so it can do its own
                    // unbinding work for this session.
                    mHostedImages.valueUnbound(event);

                    // Release the transient attachment references held by a mail edit buffer.
                    if(mEditBuffer instanceof CustomizationEditBufferNotificationMail) {
                        ((CustomizationEditBufferNotificationMail)mEditBuffer).releaseTransientAttachmentRefs();
                    }
            }
        }
    }

    /**
     * Reports whether the draft of the given template differs from its public version, as the list
     * container decides.
     */
    public boolean isTemplateDirty(TemplateKey key) {
        return mListContainer.isTemplateDirty(key);
    }

    /**
     * A null type means the mail template itself is checked rather than the content of one
     * particular mail type.
     */
    public boolean isMailContentDirty(ListContainerNotificationMailType type) throws InternalServerException {
    	if(type != null) {
	        return mListContainer.isMailContentDirty(type);
	    } else {
            return mListContainer.isMailTemplateDirty();
	    }
	}

    /**
     * Image categories as plain constants; nothing else in this class reads them.
     */
    public enum ImageType {
        LOGO, LINKED,
    }

    /**
     * The kind of customization object being edited. It selects the Struts action name, the
     * message key prefix, the preview URL builder, the model type built from the edit buffer and
     * the placeholder lists.
     */
    public enum SelectedObjectType {
        PAGE_TEMPLATE, DATASET_PAGE, MAIL_TEMPLATE, DATASET_MAIL, ERROR_DISPLAY_TEMPLATE, ERROR_GROUP, MESSAGE_PAGE
    }


    /**
     * Shared status object that holds edit mode, the customization ticket and the sequence number
     * of the list to preview. prepareBeforeExecute publishes it into the session under
     * CustomizationStatus.SESSION_KEY.
     */
    protected MemberAreaCustomizationStatus mCustomizationStatus;

    /**
     * Defaults to the profile-values error group, so appendErrorGroupParam has a group to write
     * even before one is chosen.
     */
    private SubscriberInputErrorGroup mSelectedErrorGroup = SubscriberInputErrorGroup.EDIT_SUBSCRIBER_PROFILE_VALUES;
    /**
     * Stays null until chosen or until setSelectedPage picks a default for a message page.
     * MESSAGE_TEXT_PLACEHOLDERS reads it without a null check.
     */
    private SubscriberMessagePageType mSelectedMessagePage;
    private boolean mShowingCompareView;

    /**
     * Which mail part tab is showing: true for plain text, false for HTML. It is reset to false
     * only when the selection switches to MAIL_TEMPLATE. It also decides which mail placeholder
     * list is offered and how surroundMailBodyWithTemplate lays out line breaks.
     */
    private boolean mPlainTextMailPartShown;
    /**
     * Computed once in the constructor from the current user and never refreshed afterwards.
     */
    private final String mLogoPreviewURL;

    protected HttpSession mSession;
    /**
     * Replaced by the instance stored in the session on every prepareBeforeExecute, so it can
     * point to a different object than the one passed to the constructor.
     */
    protected ListContainer mListContainer;
    protected User mCurrentUser;
    /**
     * Null means no explicit template. getSelectedTemplate then reports CONTAINER_TEMPLATE, but
     * getPreviewURL treats null separately and previews the outer header/footer template instead.
     */
    private TemplateKey mSelectedTemplate;
    private PageKey mSelectedPage;
    /**
     * Null while the mail template itself is selected, because setSelectedObjectType clears it on
     * switching to MAIL_TEMPLATE.
     */
    private ListContainerNotificationMailType mSelectedNotificationMailType;
    private SelectedObjectType mSelectedObjectType = SelectedObjectType.PAGE_TEMPLATE;
    /**
     * Set only through prepareSources. Many methods cast it to CustomizationEditBufferStyledHTML
     * or to the mail buffer type, so it must match the selected object type.
     */
    private CustomizationEditBufferBase mEditBuffer;
    private boolean mCKEditorVisible = true;
    private boolean mHtmlEditorDirty;
    private boolean mPlainEditorDirty;
    private String mErrorMessage;
    /**
     * Scroll offset that the view stores and reads back so the editor page can restore its
     * position between requests.
     */
    private int mVerticalScrollPos;
    private final HostedImagesView mHostedImages;

    /**
     * Creates the hosted image view keyed by the session id for subscriber page edit images. It
     * seeds that view with the images of the member-area customization, or with null when the list
     * container has no customization yet.
     */
    protected CustomizationSettings(ListContainer listContainer, User user, ResourceBundle bundle, HttpSession session, MemberAreaCustomizationStatus customizationStatus, String sessionId) throws InternalServerException {
        super(bundle);
        mHostedImages = new HostedImagesView(sessionId, HostedImageServlet.ImageType.SUBSCRIBER_PAGE_EDIT_IMAGE);
        
        mListContainer = listContainer;
        final MemberAreaLayoutCustomization layout = mListContainer.getmMemberAreaCustomization();
		mHostedImages.setPLOs(layout == null ? null : layout.getmImages());
        mCurrentUser = user;
        mSession = session;
        // The logo preview URL depends only on the user, so it is fixed for the lifetime of these
        // settings.
        mLogoPreviewURL = LogoURLPlaceholder.getPreviewURL(mCurrentUser);
        mCustomizationStatus = customizationStatus;
    }

    public HostedImagesView getHostedImages() {
        return mHostedImages;
    }

    public ListContainer getListContainer() {
        return mListContainer;
    }

    public SelectedObjectType getSelectedObjectType() {
        return mSelectedObjectType;
    }

    /**
     * Switching to MAIL_TEMPLATE clears the mail type, because the template is shared by all mail
     * types. The plain-text flag is reset to HTML only when the type really changes, so
     * reselecting the mail template keeps the chosen tab. Switching to PAGE_TEMPLATE clears the
     * selected page. Other types keep their earlier selections, so set the type before selecting a
     * page or mail type.
     */
    public void setSelectedObjectType(SelectedObjectType selectedObjectType) {
        final boolean changed = (selectedObjectType != mSelectedObjectType);

        mSelectedObjectType = selectedObjectType;
        if (mSelectedObjectType == SelectedObjectType.MAIL_TEMPLATE) {
            mSelectedNotificationMailType = null;
            if (changed) {
                mPlainTextMailPartShown = false; // default to HTML
            }
        } else if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE) {
            mSelectedPage = null;
        }
    }

    public boolean isShowingCompareView() {
        return mShowingCompareView;
    }

    public void setShowingCompareView(boolean showingCompareView) {
        mShowingCompareView = showingCompareView;
    }

    public boolean isEditMode() {
        return mCustomizationStatus.isEditMode();
    }

    public void setEditMode(boolean editMode) {
        mCustomizationStatus.setEditMode(editMode);
    }

    /**
     * With an error group, the group counts as changed if its title or the text of any error type
     * in that group is dirty. Without a group, it reports whether the error display template is
     * dirty, or, when onlyOnSelectedPage is set, whether the selected template is dirty. The read
     * lock on the list container is held across all these checks so they see one consistent state.
     */
    public boolean isDifferentBetweenDraftAndPublicVersion(SubscriberInputErrorGroup errorGroup, boolean onlyOnSelectedPage) {
        try (Lock ignored = Sync.getReadLock(mListContainer)) {
            if (errorGroup != null) {
                if (mListContainer.isErrorGroupTitleDirty(errorGroup)) {
                    return true;
                }
                // Scans every SubscriberInputErrorType and looks only at those whose group
                // matches, returning on the first dirty text it finds.
                for (SubscriberInputErrorType type : SubscriberInputErrorType.values()) {
                    if (type.mErrorGroup == errorGroup && mListContainer.isErrorTextDirty(type)) {
                        return true;
                    }
                }
                return false;
            }
            else {
                // getSelectedTemplate maps a null selection to CONTAINER_TEMPLATE, so a template
                // is always checked. For example, onlyOnSelectedPage=false skips the template and
                // checks only the error display template.
                return (onlyOnSelectedPage && mListContainer.isTemplateDirty(getSelectedTemplate())) ||
                    mListContainer.isErrorDisplayTemplateDirty();
            }
        }
    }

    public boolean isErrorDisplayTemplateDirty() {
        try (Lock ignored = Sync.getReadLock(mListContainer)) {
            return mListContainer.isErrorDisplayTemplateDirty();
        }
    }

    /**
     * For a mail, the template counts only when onlyOnSelectedTemplate is true, and the content of
     * the given type always counts. A null type makes isMailContentDirty check the mail template
     * instead, so both operands then test the template.
     */
    public boolean isDifferentBetweenDraftAndPublicVersion(ListContainerNotificationMailType type, boolean onlyOnSelectedTemplate) throws InternalServerException {
        try (Lock ignored = Sync.getReadLock(mListContainer)) {
            return (onlyOnSelectedTemplate && mListContainer.isMailTemplateDirty()) || isMailContentDirty(type);
        }
    }

    /**
     * Dispatches on objectType rather than on the stored selection. MAIL_TEMPLATE checks the mail
     * template, and DATASET_MAIL checks the content of the currently selected mail type. Every
     * other type looks at the selected template. DATASET_PAGE also adds the given page, while
     * PAGE_TEMPLATE, both error types and MESSAGE_PAGE return just the template's state.
     */
    public boolean isDifferentBetweenDraftAndPublicVersion(boolean onlyOnSelectedTemplate, PageKey pageKey, SelectedObjectType objectType) throws InternalServerException {
        try (Lock ignored = Sync.getReadLock(mListContainer)) {
            if (objectType == SelectedObjectType.MAIL_TEMPLATE) {
                return isMailContentDirty(null);
            }
            else if (objectType == SelectedObjectType.DATASET_MAIL) {
                return isMailContentDirty(mSelectedNotificationMailType);
            }
            else {
                // Computed before the DATASET_PAGE test because both remaining branches need it.
                boolean isTemplateDirty = isTemplateDirty(getSelectedTemplate());

                if (objectType == SelectedObjectType.DATASET_PAGE) {
                    return (onlyOnSelectedTemplate && isTemplateDirty) || isPageDirty(pageKey);
                }
                else {
                    return isTemplateDirty;
                }
            }
        }
    }

    private boolean isPageDirty(PageKey pageKey) {
        return mListContainer.isPageDirty(pageKey);
    }

    public MemberAreaCustomizationStatus getCustomizationStatus() {
        return mCustomizationStatus;
    }

    /**
     * Stores the page. For either message page key it also picks a default message page type if
     * none is chosen yet: the first entry of the first SubscriberMessageGroup's pages for the
     * current mode. Any mode other than MULTIPLE counts as single-list here.
     */
    public void setSelectedPage(PageKey selectedPage) {
        mSelectedPage = selectedPage;
        
        if ((mSelectedPage == PageKey.MESSAGE_PAGE_SINGLE_LIST || mSelectedPage == PageKey.MESSAGE_PAGE) &&
            mSelectedMessagePage == null) {
         	
            boolean isSingleList = mListContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE;
            Set<SubscriberMessagePageType> pageTypesInGroup = SubscriberMessageGroup.values()[0].getMessagePagesInGroup(isSingleList);
            
            // The group's page set must not be empty, or iterator().next() throws
            // NoSuchElementException. An existing message page selection is never overwritten.
            mSelectedMessagePage = pageTypesInGroup.iterator().next();  
        }
        
    }

    public int getVerticalScrollPos() {
        return mVerticalScrollPos;
    }

    public void setVerticalScrollPos(int verticalScrollPos) {
        mVerticalScrollPos = verticalScrollPos;
    }

    /**
     * Falls back to CONTAINER_TEMPLATE when nothing is selected, so callers of this getter never
     * see null.
     */
    public TemplateKey getSelectedTemplate() {
        return mSelectedTemplate != null ? mSelectedTemplate : TemplateKey.CONTAINER_TEMPLATE;
    }

    public void setSelectedTemplate(TemplateKey selectedTemplate) {
        mSelectedTemplate = selectedTemplate;
    }

    public PageKey getSelectedPage() {
        return mSelectedPage;
    }

    /**
     * Turns the request string into the enum through Util.safeValueOf.
     * getSelectedNotificationMailType returns the result unchanged.
     */
    public void setSelectedMailType(String selectedMailType) {
        mSelectedNotificationMailType = Util.safeValueOf(ListContainerNotificationMailType.class, selectedMailType);
    }

    public ListContainerNotificationMailType getSelectedNotificationMailType() {
        return mSelectedNotificationMailType;
    }

    public SubscriberInputErrorGroup getSelectedErrorGroup() {
        return mSelectedErrorGroup;
    }

    public SubscriberMessagePageType getSelectedMessagePage() {
        return mSelectedMessagePage;
    }
    
    public void setSelectedMessagePage(SubscriberMessagePageType messageType) {
        mSelectedMessagePage = messageType;
    }

    public void setSelectedErrorGroup(SubscriberInputErrorGroup selectedErrorGroup) {
        mSelectedErrorGroup = selectedErrorGroup;
    }

    /**
     * Only SINGLE mode uses the list-mode placeholders, and every other mode uses the dataset
     * list. The shared static vectors are wrapped in ReadOnlyIterator so callers cannot remove
     * entries from them.
     */
    private Iterator<SimpleCustomizationPlaceholder> getTemplatePlaceholdersBase() {
        return new ReadOnlyIterator<>(mListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE ?
            SINGLE_LIST_PAGE_TEMPLATE_PLACEHOLDERS.iterator() :
            MULTI_LIST_PAGE_TEMPLATE_PLACEHOLDERS.iterator());
    }

    /**
     * The mail template offers the plain or HTML merge-key list depending on the visible tab.
     * Every other object type gets the page template placeholders for the current membership mode.
     */
    public Iterator<SimpleCustomizationPlaceholder> getTemplatePlaceholders() {
        if (mSelectedObjectType == SelectedObjectType.MAIL_TEMPLATE) {
            return isPlainTextPartShown() ?
                new ReadOnlyIterator<>(LIST_OF_PLAIN_MAIL_TEMPLATE_PLACEHOLDERS.iterator()) :
                new ReadOnlyIterator<>(LIST_OF_HTML_MAIL_TEMPLATE_PLACEHOLDERS.iterator());
        } 

        return getTemplatePlaceholdersBase();
    }

    /**
     * Converts the current edit buffer into the model object for the selected type, with casts
     * that assume the buffer class matches that type. ERROR_GROUP and MESSAGE_PAGE have no case
     * and end in the Error below.
     */
    public CustomizableLayoutPart getEditBufferInModelFormat() {
    	CustomizationEditBufferBase editBuffer = getEditBuffer();
    	switch (mSelectedObjectType) {
    		case PAGE_TEMPLATE:
    		case DATASET_PAGE:
    			return new PageLayout(((CustomizationEditBufferStyledHTML)editBuffer).getHTMLSource().getFullSource(), null);
    		case MAIL_TEMPLATE: {
    			return new NotificationMailTemplate(((CustomizationEditBufferStyledHTML)editBuffer).getHTMLSource().getFullSource(), ((CustomizationEditBufferNotificationMail)editBuffer).getPlainTextSource());
    		}
    		case DATASET_MAIL: {
    			CustomizationEditBufferNotificationMail mailEditBuffer = (CustomizationEditBufferNotificationMail)editBuffer;
    			String plainTextSource = mailEditBuffer.getPlainTextSource();
	    		if(mailEditBuffer.isPlainTextAutoGenerated()) {
	    			plainTextSource = ContentTransformationUtil.convertHTMLToText(((CustomizationEditBufferStyledHTML)editBuffer).getHTMLSource().getBody(), false);
	    		}
    			return new NotificationMailContent(mailEditBuffer.getSubject(), plainTextSource, null, ((CustomizationEditBufferStyledHTML)editBuffer).getHTMLSource().getBodyForModel(), null, !mailEditBuffer.isPlainTextAutoGenerated(), mailEditBuffer.getAttachments(), mailEditBuffer.getHostedAttachments());
    		}
    		case ERROR_DISPLAY_TEMPLATE: {
    			return new ErrorDisplayTemplate(((CustomizationEditBufferHTML)editBuffer).getHTMLSource().getFullSource());
    		}
    	}
    	throw new Error("Missing / unsupported view tab");
    }

    /**
     * Returns the Struts action base name for the currently selected object type.
     */
    public String getAction() {
        return getActionForType(mSelectedObjectType);
    }

    /** May be null, in which case the PAGE_TEMPLATE action is returned */
    public static String getActionForType(SelectedObjectType type) {
        // The static mapping lets callers get an action name without an instance. Each
        // SelectedObjectType constant has its own name, so the trailing Error is reached only by a
        // constant with no case.
        if (type == null) {
            return "listContainerSubscriberPageTemplate";
        }
        switch (type) {
            case PAGE_TEMPLATE:
                return "listContainerSubscriberPageTemplate";
            case DATASET_PAGE:
                return "listContainerSubscriberPage";
            case MAIL_TEMPLATE:
                return "listContainerNotificationMailTemplate";
            case DATASET_MAIL:
                return "listContainerNotificationMail";
            case ERROR_DISPLAY_TEMPLATE:
                return "listContainerErrorDisplayTemplate";
            case ERROR_GROUP:
                return "listContainerErrorGroup";
            case MESSAGE_PAGE:
                return "listContainerMessagePage";
        }

        throw new Error("Missing / unsupported object type: " + type);
    }

    /**
     * Static variant that reads the object type from the given settings and builds the same URL as
     * the instance method.
     */
    public static String getActionURL(CustomizationSettings settings, String action, boolean isGet) {
        SelectedObjectType objectType = settings.getSelectedObjectType(); 

        return getPageForType(objectType, action, isGet);
    }

    /**
     * Composes the action URL. For example, getPageForType(DATASET_MAIL, "save", true) yields
     * "/hosted/customization/listContainerNotificationMail_save.action", and with isGet=false the
     * prefix is dropped, giving "listContainerNotificationMail_save.action".
     */
    public static String getPageForType(SelectedObjectType type, String action, boolean isGet) {
        return (isGet ? "/hosted/customization/" : "") + getActionForType(type) + "_" + action + ".action";
    }

    public String getActionURL(String action, boolean isGet) {
        return getPageForType(this.getSelectedObjectType(), action, isGet);
    }

    /**
     * Must run before an action executes. It reloads the list container from the session stored at
     * construction and publishes the customization status into the session passed in.
     */
    public void prepareBeforeExecute(HttpSession session) {
        mListContainer = (ListContainer)mSession.getAttribute(ListContainer.SESSION_KEY);
        session.setAttribute(CustomizationStatus.SESSION_KEY, mCustomizationStatus);
    }

    /**
     * Picks the preview builder for the selected type. Page and message selections preview the
     * selected page. A page template with no explicit template previews the outer header/footer
     * template, and otherwise the page that the template belongs to. Dataset mails preview the
     * selected mail type and the error display template gets its own preview. Everything else,
     * including MAIL_TEMPLATE and ERROR_GROUP, previews the mail without a type.
     */
    public String getPreviewURL(HttpServletRequest request, PageContext pageContext, CustomizationVersion version, boolean ignoreCustomization) 
    	throws MalformedURLException, InternalServerException, RequiredListForSingleListModeNotFoundException 
    {
        PageKey pageType = mSelectedPage;
        String url;
        if (mSelectedObjectType == SelectedObjectType.DATASET_PAGE || mSelectedObjectType == SelectedObjectType.MESSAGE_PAGE) {
            url = getPreviewURLForPage(request, version, pageType, false, null, ignoreCustomization);
        }
        else if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE) {
            if (mSelectedTemplate == null) {
                 url = getPreviewURLForHeaderFooterTemplate(pageContext, version, ignoreCustomization);
            }
            else {
                // The template key is mapped to the page that renders it, and
                // previewingTemplate=true tells the path builder that the template itself is being
                // previewed.
                pageType = MemberAreaLayoutCustomization.getPageForTemplateKey(mSelectedTemplate);

                url = getPreviewURLForPage(request, version, pageType, true, null, ignoreCustomization);
            }
        }
        else if(mSelectedObjectType == SelectedObjectType.DATASET_MAIL) {
        	url = getPreviewURLForNotificationMail(request, version, mSelectedNotificationMailType, ignoreCustomization);
        }
        else if(mSelectedObjectType == SelectedObjectType.ERROR_DISPLAY_TEMPLATE) {
        	url = getPreviewBaseURLForErrorsDisplay(request, pageContext, version, ignoreCustomization);
        }
        else {
        	url = getPreviewURLForNotificationMail(request, version, null, ignoreCustomization);
        }
        
        // Add selected list parameter if necessary
        int seqNo = getCustomizationStatus().getSeqNoOfListToShowPreviewFor();
        // A sequence number of -1 means no list was chosen. A number that names no list also
        // yields null, and then the URL is returned unchanged.
        HostedListBase hostedList = (seqNo == -1) ? null : mListContainer.getHostedList(String.valueOf(seqNo)); 
        if (hostedList != null) {
            StringBuilder url_final = new StringBuilder(url);
            
            ListContainerBaseAction.addListToURL(url_final, hostedList, request);
            
            return url_final.toString();
        }
        else {
            return url;
        }
    }    
    
    /**
     * Builds the HTML-part preview URL for a notification mail, relative to the context path and
     * with the session id added by NetUtil. The mail type parameter is added only for a non-null
     * type, so a null type previews the shared template.
     */
    public String getPreviewURLForNotificationMail(HttpServletRequest request, CustomizationVersion version, ListContainerNotificationMailType notificationMailType, boolean ignoreCustomization) {
    	StringBuilder previewURL = new StringBuilder();
    	
        // The redirectid request parameter is copied as-is. If it is absent, StringBuilder.append
        // writes the text "null".
        previewURL.append("/html?").append("bodyType").append('=').append(HTMLPageServlet.BodyType.LIST_CONTAINER_NOTIFICATION_MAIL_HTML_PART)
        	.append("&redirectid=").append(request.getParameter("redirectid"));
        
        if(notificationMailType != null) {
        	previewURL.append('&').append("listContainerNotificationMailType").append('=').append(notificationMailType.toString());
        }
        
        // The edit-preview flag and the ignore-customization flag are exclusive; edit mode with
        // the EDIT version wins.
        if (isEditMode() && (version == CustomizationVersion.EDIT)) {
            previewURL.append('&').append(SHOW_EDIT_PREVIEW).append("=true");
        }
        else if(ignoreCustomization) {
        	previewURL.append('&').append(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION).append("=true");
        }
        
        // The body customization version is appended after those flags, and the context path is
        // prefixed only at the end.
        LayoutCustomization.appendPageBodyCustomizationVersion(version, previewURL);

        // return url ready for use
        String url = request.getContextPath() + previewURL;
        return NetUtil.addSessionID(url, request.getSession());
    }

    /** Returns part of URL, caller must append group-specific parameters */
    public String getPreviewBaseURLForErrorsDisplay(HttpServletRequest request, PageContext pageContext, CustomizationVersion version, boolean ignoreCustomization) throws MalformedURLException {
        // Same pattern as the mail preview, but the version is appended before the flags. The URL
        // is finished by Struts computeURL rather than by a context-path prefix.
        StringBuilder previewURL = new StringBuilder();
        
        previewURL.append("/html?").append("bodyType").append('=').append(HTMLPageServlet.BodyType.LIST_CONTAINER_ERROR_DISPLAY_TEMPLATE_PREVIEW)
            .append("&redirectid=").append(request.getParameter("redirectid"));
        
        LayoutCustomization.appendPageBodyCustomizationVersion(version, previewURL);

        if(isEditMode() && (version == CustomizationVersion.EDIT)) {
            previewURL.append('&').append(SHOW_EDIT_PREVIEW).append("=true");

        } else if(ignoreCustomization) {
            previewURL.append('&').append(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION).append("=true");
        }

        // Struts RequestUtils.computeURL turns the path, given as its page argument, into a usable
        // URL with its last flag set to true. The result still lacks the group parameters that
        // appendErrorGroupParam adds.
        return RequestUtils.computeURL(pageContext, null, null, previewURL.toString(), null, null, true);
    }

    /**
     * Uses the selected group, which starts as EDIT_SUBSCRIBER_PROFILE_VALUES. Setting it to null
     * makes the static overload throw on toString.
     */
    public void appendErrorGroupParam(StringBuilder url) {
        appendErrorGroupParam(url, mSelectedErrorGroup);
    }

    /**
     * Appends "&listContainerErrorGroupType=" plus the enum constant's name, so it expects the URL
     * to already contain a query.
     */
    public static void appendErrorGroupParam(StringBuilder url, SubscriberInputErrorGroup errorGroup) {
        url.append('&').append("listContainerErrorGroupType").append('=').append(errorGroup.toString());
    }

    /**
     * Appends the fixed flag that limits the error preview to customized errors.
     */
    public static void appendShowOnlyCustomizedErrorsParam(StringBuilder url) {
        url.append('&').append("listContainerShowOnlyCustomizedErrors").append("=true");
    }

    /**
     * The flag goes in as the query start ("?...") because the JSP path has no query yet. Both
     * version parameters and, when the session holds one, the customization ticket follow on the
     * computed URL. When neither flag applies, param stays empty.
     */
    public String getPreviewURLForHeaderFooterTemplate(PageContext pageContext, CustomizationVersion version, boolean ignoreCustomization) throws MalformedURLException {
    	String param = "";
        if (isEditMode() && (version == CustomizationVersion.EDIT)) {
        	param =  "?" + SHOW_EDIT_PREVIEW + "=true";
        } else if(ignoreCustomization) {
        	param =  "?" + PageBlockContentResolverBase.IGNORE_CUSTOMIZATION + "=true";
        }

        StringBuilder previewURL = new StringBuilder(RequestUtils.computeURL(
                            pageContext,
                            null, 
                            null, 
                            "/JSP/hosted/customization/viewSubscriberPagesOuterTemplate.jsp" + param, 
                            null, 
                            null, 
                            false));
        LayoutCustomization.appendPageBodyCustomizationVersion(version, previewURL);
        LayoutCustomization.appendOuterTemplateCustomizationVersion(version, previewURL);
        CustomizationActionBase.appendCustomizationTicketIfPresentInSession((HttpServletRequest)pageContext.getRequest(), previewURL);

        return previewURL.toString(); 
    }

    /**
     * The base path comes from CustomizationActionBase using the list container, the page, the
     * status ticket and the version. The edit-preview or ignore-customization flag is then added,
     * and finally the list id if one applies.
     */
    public String getPreviewURLForPage(HttpServletRequest request, CustomizationVersion version, PageKey pageType, boolean previewingTemplate, CustomizationId currentList, boolean ignoreCustomization) 
    	throws InternalServerException, RequiredListForSingleListModeNotFoundException 
    {
	    StringBuilder previewURL = CustomizationActionBase.getPathToPreviewPageForJSP(mListContainer, pageType, mCustomizationStatus.getmTicket(), request, version, previewingTemplate, false, true);

        if (isEditMode() && (version == CustomizationVersion.EDIT)) {
            previewURL.append('&').append(SHOW_EDIT_PREVIEW).append("=true");
        } else if(ignoreCustomization) {
        	previewURL.append('&').append(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION).append("=true");
        	// With customization ignored, the outer template version is fixed to EDIT, whatever
        	// version was requested.
        	LayoutCustomization.appendOuterTemplateCustomizationVersion(CustomizationVersion.EDIT, previewURL);
        }
        
        // In SINGLE mode the caller's currentList is always replaced by the list for single-list
        // mode. That lookup can raise RequiredListForSingleListModeNotFoundException, which this
        // method declares.
        if (mListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
            currentList = new CustomizationId(ObjectType.HOSTED_LIST, mListContainer.getListForSingleListMode().getmSeqNo());
        }
        
        if (currentList != null) {
            ListContainerBaseAction.addListIdToURL(previewURL, mListContainer, currentList, request);
        }

        // return url ready for use
        return previewURL.toString();
    }

    /**
     * Path for one message page type comes from CustomizationActionBase and is passed to
     * computeURL as its href argument rather than as page.
     */
    public String getPreviewURLForMessage(HttpServletRequest request, PageContext pageContext, SubscriberMessagePageType messagePageType, CustomizationVersion version, boolean ignoreCustomization) throws MalformedURLException, InternalServerException {
        StringBuilder previewURL = CustomizationActionBase.getPathToPreviewPageForMessage(mListContainer, mCustomizationStatus.getmTicket(), request, messagePageType, version, ignoreCustomization);

        return RequestUtils.computeURL(
                    pageContext,
                    null, 
                    previewURL.toString(), 
                    null, 
                    null, 
                    null, 
                    false);
    }

    /**
     * Same as the previous method, but without a message page type, so callers add the
     * type-specific part themselves.
     */
    public String getPreviewBaseURLForMessage(HttpServletRequest request, PageContext pageContext, CustomizationVersion version) throws MalformedURLException, InternalServerException {
        StringBuilder previewURL = CustomizationActionBase.getBasePathToPreviewPageForMessage(mListContainer, mCustomizationStatus.getmTicket(), request, version);

        return RequestUtils.computeURL(
                    pageContext,
                    null, 
                    previewURL.toString(), 
                    null, 
                    null, 
                    null, 
                    false);
    }
    
    public boolean isPlainTextPartShown() {
        return mPlainTextMailPartShown;
    }

    public void setPlainTextPartShown(boolean plainTextMailPartShown) {
        mPlainTextMailPartShown = plainTextMailPartShown;
    }
    
    /**
     * Tab index for the mail part view: 0 when the plain tab is shown and 1 for HTML.
     */
    public int getMailPartTabIndex() {
    	return isPlainTextPartShown() ? 0 : 1;
    }

    /**
     * Renders the plain-text mail body for display. It takes the customized content for the
     * version, or the system default layout when there is none or the mail template itself is
     * selected (mail type null). The template comes from the customization, or is the system
     * default when nothing is customized. The content is wrapped in that template, the body tags
     * are stripped, simple system drop-ins are resolved for the current user, and the text is
     * HTML-encoded.
     */
    public String getPlainBodyForDisplay(CustomizationVersion version) throws InternalServerException {
        NotificationMailTemplate mailTemplate = null;
        MemberAreaLayoutCustomization customization = mListContainer.getmMemberAreaCustomization();
        
        ListContainerNotificationMailType mailType = mSelectedObjectType == SelectedObjectType.MAIL_TEMPLATE ? null : mSelectedNotificationMailType;
        
        NotificationMailContent mailContent = (customization != null && mailType != null) ? customization.getMailContent(mailType, version) : null;
        if (mailContent == null) {
            mailContent = ListContainerNotificationMailCustomizationAction.getSystemDefaultLayout(HostedUtil.getSubscriberPageBundle(mListContainer), mailType, mBundle);
        }
        
        if(customization == null) {
        	// The boolean passed to the system default template is true only for the EDIT version.
        	mailTemplate = mListContainer.getSystemDefaultNotificationMailTemplate(version == CustomizationVersion.EDIT, null);
        }
        else {
        	mailTemplate = customization.getNotificationMailTemplate(version);
        }
        
        String plainText = getProcessedPlainBody(mailContent, mailTemplate); // possibly surrounded with template tags

        StringBuilder plainBuf = new StringBuilder(plainText);

        // The body tags only mark where the content goes, so remove them for display.
        if (plainBuf.indexOf("{{maestro:body}}") > -1) {
            Util.replaceStringBuilder(plainBuf, "{{maestro:body}}", "");
            Util.replaceStringBuilder(plainBuf, "{{/maestro:body}}", "");
        }

        try {
			// Drop-ins use "{{" and "}}" delimiters, a fixed profile key and the alt-text content
			// part, without HTML escaping, because the whole result is encoded below. Replacement
			// errors are rethrown as InternalServerException.
			SysDropInBaseSimple.replaceSimpleSystemDropIns(plainBuf, "{{", "}}", null, mCurrentUser, null, SysDropInBaseSimple.LAYOUT_CUSTOMIZATION, "dummy" /*profileKey*/, SysDropInReplacer.ContentPart.ALT_TEXT, false /*escapeInHTML*/);
		} catch (DropInReplacementException | InvalidRecursiveReplacementException e) {
			throw new InternalServerException("Unexpected drop-in replacement errors", e);
		}

        return Util.encodeHTMLString(plainBuf.toString());
    }

    /**
     * A content-specific body template wins over the mail template's plain template. With neither,
     * the body is returned untouched.
     */
    public String getProcessedPlainBody(NotificationMailContent mailContent, NotificationMailTemplate mailTemplate) {
        String content = mailContent.getmBody();

        String template = mailContent.getmCustomBodyTemplate();
        if (template == null && mailTemplate != null) {
            template = mailTemplate.getmPlainTemplate();
        }
        if (template != null) {
            content = surroundMailBodyWithTemplate(template, new StringBuilder(content));
        }

        return content;
    }

    /** @param template must have valid tags at this point - the caller has to validate them earlier
     * @return the content surrounded by the template and the body tags
     */
    protected String surroundMailBodyWithTemplate(String template, StringBuilder content) {
        // Content that already carries both body tags is returned as-is, so applying a template
        // twice does not nest it.
        if (content.indexOf("{{maestro:body}}") > -1 && content.indexOf("{{/maestro:body}}") > -1) {
            // already surrounded by body tags; no further need to apply template
            return content.toString();
        }
        
        String[] templateParts = null;

        try {
            // templateParts[0] goes in front of the content and templateParts[1] after it. The
            // javadoc requires the template to have been validated beforehand, and the catch
            // relies on that.
            templateParts = Util.splitAtDelim(template, "{{maestro:body}}");
        } catch (MissingOrMisplacedDelimitersException e) {
            // This should not happen as the template was pre-validated earlier
            assert(false) : "Can not happen here due to pre-validation";
        }

        // Line breaks are always CRLF here, and each check tests for the full two-character
        // sequence.
        final String NL = "\r\n";
        // HTML-tab layout puts each body tag on its own line. For example, parts "Hi" and "Bye"
        // with content "X" give "Hi\r\n{{maestro:body}}\r\nX\r\n{{/maestro:body}}\r\nBye", and
        // postProcessSourceCode then runs over the result.
        if (!mPlainTextMailPartShown) {
            if (content.indexOf(NL) != 0) {
                content.insert(0, NL);
            }
            content.insert(0, "{{maestro:body}}");
            if (!templateParts[0].endsWith(NL)) {
                content.insert(0, NL);
            }
            content.insert(0, templateParts[0]);
            // True when the content does not already end in CRLF, so exactly one break ends up
            // before the closing tag.
            if (content.lastIndexOf(NL) != content.length() - NL.length()) {
                content.append(NL);
            }
            content.append("{{/maestro:body}}");
            if (!templateParts[1].startsWith(NL)) {
                content.append(NL);
            }
            content.append(templateParts[1]);
            LayoutCustomization.postProcessSourceCode(content);
        } else {
            if (content.indexOf(NL) != 0) {
                content.insert(0, NL);
            }
            content.insert(0, "{{maestro:body}}");
            content.insert(0, templateParts[0]);
            if (content.lastIndexOf(NL) != content.length() - NL.length()) {
                content.append(NL);
            }
            content.append("{{/maestro:body}}");
            content.append(templateParts[1]);
        }

        return content.toString();
    }

    /**
     * With no mail type selected, it shows the bundle's "subject here" text. For the EDIT version,
     * a present edit buffer supplies the subject, and the cast requires it to be the mail buffer
     * type. Otherwise the customized content is used, or the system default layout; every path is
     * HTML-encoded.
     */
    public String getSubjectForDisplay(CustomizationVersion version) throws InternalServerException {
    	if(mSelectedNotificationMailType == null) {
    		return Util.encodeHTMLString(mBundle.getString("hosted/customization/viewNotificationMail.msg.subjectHere"));
    	}
    	
        MemberAreaLayoutCustomization customization = mListContainer.getmMemberAreaCustomization();
        if (version == CustomizationVersion.EDIT) {
            CustomizationEditBufferNotificationMail editBuffer = (CustomizationEditBufferNotificationMail)getEditBuffer();
            if (editBuffer != null) {
                return Util.encodeHTMLString(editBuffer.getSubject());
            }
        }
        NotificationMailContent mailContent = customization == null ? null : customization.getMailContent(mSelectedNotificationMailType, version);
        if (mailContent == null) {
            mailContent = ListContainerNotificationMailCustomizationAction.getSystemDefaultLayout(HostedUtil.getSubscriberPageBundle(mListContainer), mSelectedNotificationMailType, mBundle);
        }
        return Util.encodeHTMLString(mailContent.getmSubject());
    }

    /**
     * Without a configured from address, the sender is the localized "supplied automatically" text
     * in angle brackets. With a null or empty name it is the bare address, and otherwise name N
     * and address A give "N <A>".
     */
    public String getSender(ResourceBundle bundle) {
        String sender;
        if (mListContainer.getAdministrationMailFromAddress() == null) {
            sender = "<" + bundle.getString("hosted/publicWebsiteSettings.msg.suppliedAutomatically") + ">";
        } else {
            String name = mListContainer.getAdministrationMailFromName();
            sender = (name == null || name.isEmpty()) ? mListContainer.getAdministrationMailFromAddress() :  name + " <" + mListContainer.getAdministrationMailFromAddress() + ">";
        }
        
        return sender;
    }

    /** Returns getMessageKeyPrefix(isEditMode(), mSelectedObjectType) */
    public String getMessageKeyPrefix() {
        return getMessageKeyPrefix(isEditMode(), mSelectedObjectType);
    }

    /**
     * Each page, message and error type has an edit/view pair of prefixes. MAIL_TEMPLATE,
     * DATASET_MAIL and null all fall through to the notification mail prefixes.
     */
    public static String getMessageKeyPrefix(boolean editMode, SelectedObjectType type) {
        if (type == SelectedObjectType.PAGE_TEMPLATE) {
            return editMode ? "hosted/customization/editSubscriberPagesTemplate" : "hosted/customization/viewSubscriberPagesTemplate";
        } else if (type == SelectedObjectType.DATASET_PAGE) {
            return editMode ? "hosted/customization/editSubscriberPage" : "hosted/customization/viewSubscriberPage";
        } else if (type == SelectedObjectType.MESSAGE_PAGE) {
            return editMode ? "hosted/customization/editMessagePage" : "hosted/customization/viewMessagePage";
        } else if (type == SelectedObjectType.ERROR_GROUP) {
            return editMode ? "hosted/customization/editErrorGroup" : "hosted/customization/viewErrorGroup";
        } else if (type == SelectedObjectType.ERROR_DISPLAY_TEMPLATE) {
            return editMode ? "hosted/customization/editErrorDisplayTemplate" : "hosted/customization/viewErrorDisplayTemplate";
        } else {
            return editMode ? "hosted/customization/editNotificationMail" : "hosted/customization/viewNotificationMail";
        }
    }

    /**
     * Page templates always count as HTML. Every other type depends on the plain-text flag, which
     * keeps its last value after leaving a mail type.
     */
    public boolean isHTMLShown() {
        return mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE || !isPlainTextPartShown();
    }

    /**
     * Checks whether the customization has an entry for the selected object in the given version.
     * The page template check also requires a MemberAreaLayoutCustomization instance, and the mail
     * template branch casts to that type. The error display template is delegated with no group.
     * The last branch returns true only for DATASET_MAIL, so ERROR_GROUP and MESSAGE_PAGE always
     * report false.
     */
    public boolean isCustomizedInVersion(LayoutCustomization<?> customization, CustomizationVersion version) throws InternalServerException {
        if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE) {
            return (customization instanceof MemberAreaLayoutCustomization) && ((MemberAreaLayoutCustomization)customization).getTemplate(getSelectedTemplate(), version) != null;
        }
        else if (mSelectedObjectType == SelectedObjectType.DATASET_PAGE) {
            return customization != null && customization.getPageLayout(mSelectedPage, version) != null;
        } else if (mSelectedObjectType == SelectedObjectType.MAIL_TEMPLATE) {
        	return customization != null && ((MemberAreaLayoutCustomization)customization).getNotificationMailTemplate(version) != null;
        } else if (mSelectedObjectType == SelectedObjectType.ERROR_DISPLAY_TEMPLATE) {
            // This passes no error group, so the display template itself is checked.
            return isCustomizedInVersion(customization, version, null);
        }
        else {
            return mSelectedObjectType == SelectedObjectType.DATASET_MAIL && customization != null && customization.getMailContent(mSelectedNotificationMailType, version) != null;
        }
    }

    /**
     * A null customization is never customized. With a group, any error type of that group with
     * text in the version counts. Without one, only the error display template is checked. Both
     * branches cast to MemberAreaLayoutCustomization.
     */
    public boolean isCustomizedInVersion(LayoutCustomization<?> customization, CustomizationVersion version, SubscriberInputErrorGroup errorGroup) {
        if (customization == null) {
            return false;
        }
        if (errorGroup != null) {
            for (SubscriberInputErrorType type : SubscriberInputErrorType.values()) {
                if (type.mErrorGroup == errorGroup && ((MemberAreaLayoutCustomization)customization).getErrorText(type, version) != null) {
                    return true;
                }
            }
            return false;
        }
        return ((MemberAreaLayoutCustomization)customization).getErrorDisplayTemplate(version) != null;
    }

    /**
     * Defaults to the EDIT version.
     */
    public boolean isSelectedObjectIncompatible() {
        return isSelectedObjectIncompatible(CustomizationVersion.EDIT);
    }
    
    /**
     * Only dataset pages and page templates can be incompatible; every other selection reports
     * false. A null template selection is checked as CONTAINER_TEMPLATE.
     */
    public boolean isSelectedObjectIncompatible(CustomizationVersion version) {
        if (mSelectedObjectType == SelectedObjectType.DATASET_PAGE) {
            return isIncompatible(mSelectedPage, version);
        }
        else if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE) {
            return isIncompatible(getSelectedTemplate(), version);
        }
        else {
            return false;
        }
    }

    /** Whether the customization of the given page is incompatible; only checked while a dataset page is selected. */
    public boolean isIncompatible(PageKey page, CustomizationVersion version) {
        if (mSelectedObjectType == SelectedObjectType.DATASET_PAGE) {
            // Reached only while a dataset page is selected; no customization means nothing is
            // incompatible.
            MemberAreaLayoutCustomization customization =  mListContainer.getmMemberAreaCustomization();
            return customization != null && customization.isPageIncompatible(page, version);
        }
        else {
            return false;
        }
    }

    /**
     * Unlike the PageKey overload, this check runs whatever object type is selected.
     */
    public boolean isIncompatible(TemplateKey template, CustomizationVersion version) {
        MemberAreaLayoutCustomization customization =  mListContainer.getmMemberAreaCustomization();
        return customization != null && customization.isTemplateIncompatible(template, version);
    }

    /** Whether the production version of the selected page was reset */
    public boolean isProductionVersionOfSelectedPageReset() {
        // Passes the selected page, which may be null, to the page overload. That overload returns
        // false unless a dataset page is selected.
        return isProductionVersionReset(mSelectedPage);
    }

    /** Whether the production version of the given page was reset; only checked while a dataset page is selected */
    public boolean isProductionVersionReset(PageKey page) {
        if (mSelectedObjectType == SelectedObjectType.DATASET_PAGE) {
            MemberAreaLayoutCustomization customization = mListContainer.getmMemberAreaCustomization();
            return customization != null && customization.isPageReset(page, CustomizationVersion.PRODUCTION);
        }
        else {
            return false;
        }
    }

    /** Whether the production version of the given template was reset; only checked while a page template is selected */
    public boolean isProductionVersionReset(TemplateKey template) {
        // Always checks the PRODUCTION version; a missing customization counts as not reset.
        if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE) {
            MemberAreaLayoutCustomization customization =  mListContainer.getmMemberAreaCustomization();
            return customization != null && customization.isTemplateReset(template, CustomizationVersion.PRODUCTION);
        }
        else {
            return false;
        }
    }

    /** Whether the production version of the selected page or selected template was reset */
    public boolean isProductionVersionReset() {
        // Chooses between page and template by the selected type. The template path uses
        // getSelectedTemplate, so a null selection is checked as CONTAINER_TEMPLATE.
        if (mSelectedObjectType == SelectedObjectType.DATASET_PAGE) {
            return isProductionVersionReset(mSelectedPage);
        }
        else if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE) {
            return isProductionVersionReset(getSelectedTemplate());
        }
        else {
            return false;
        }
    }

    /**
     * Requires a styled HTML edit buffer. Only page and mail templates are rewritten into expert
     * mode, using the buffer's current HTML, colors and base font. For every type, the preview tab
     * is switched off and the HTML editor is marked dirty so the converted source is treated as
     * changed.
     */
    public void convertHTMLToExpertMode() {
    	CustomizationEditBufferStyledHTML editBufferHTML = (CustomizationEditBufferStyledHTML)mEditBuffer;
        if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE || mSelectedObjectType == SelectedObjectType.MAIL_TEMPLATE) {
            editBufferHTML.convert(new OuterTemplateToExpertModeConverter(editBufferHTML.getHTMLSource(), editBufferHTML.getColors(), editBufferHTML.getBaseFont()));
        }
       
        editBufferHTML.setPreviewTabActive(false);
        setHtmlEditorDirty(true);
    }

    /**
     * The condition holds whenever any object type is selected, and the type starts as
     * PAGE_TEMPLATE, so the buffer is stored unless the type was set to null.
     */
    public void prepareSources(CustomizationEditBufferBase editBuffer) {
        if (mSelectedObjectType == SelectedObjectType.PAGE_TEMPLATE || mSelectedObjectType != null) {
            mEditBuffer = editBuffer;
        }

        // Binding this object under a second name also triggers valueBound and valueUnbound for
        // that name. valueUnbound ignores it because the name differs from SETTINGS_SESSION_KEY.
        mSession.setAttribute(PLACEHOLDERS_TREE_PROVIDER_SESSION_KEY, this);
        
        // The custom-values provider ignores the tree name, context object and status. It rebuilds
        // the list from the list container's current keys on every call, and the anonymous class
        // keeps a reference to this settings object.
        mSession.setAttribute(CUSTOM_VALUES_TREE_PROVIDER_SESSION_KEY, new PlaceholdersTreeProvider() {
            @Override
            public Iterator<ZPlaceholderTreeInfo> getPlaceholders(String treeName, HostedObjectBase hostedObject,
            		CustomizationStatus customizationStatus) throws InternalServerException {
            	return getCustomValuePlaceholders().iterator();
            }

            @Override
            public Iterator<Pair<String, Boolean>> getPlaceholdersForCodemirror(String treeName, HostedObjectBase hostedObject,
            		CustomizationStatus customizationStatus) {
                // The CodeMirror variant offers exactly one entry: the generic custom value
                // placeholder name, flagged false.
                return new OneElementIterator<>(new Pair<>(CustomValuePlaceholderBase.PLACEHOLDER_NAME, false));
            }
        });
        
    }

    public ResourceBundle getBundle() {
        return mBundle;
    }

    public String getLogoPreviewURL() {
        return mLogoPreviewURL;
    }

    /**
     * With no edit buffer there is nothing to change, so the answer is false; setChanged likewise
     * does nothing without a buffer.
     */
    public boolean isChanged() {
        final CustomizationEditBufferBase ebb = getEditBuffer();
        return ebb != null && ebb.isChanged();
    }
    
    public void setChanged(boolean changed) {
        final CustomizationEditBufferBase ebb = getEditBuffer();
        if (ebb != null) {
            ebb.setChanged(changed);
        }
    }

    /**
     * This and the following color and font setters forward to the edit buffer. They require it to
     * be a CustomizationEditBufferStyledHTML, otherwise the cast throws ClassCastException.
     */
    public void setTextColor(String textColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setTextColor(textColor);
    }

    public void setErrorColor(String errorColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setErrorColor(errorColor);
    }

    public void setPrimaryBackgroundColor(String primaryBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setPrimaryBackgroundColor(primaryBackgroundColor);
    }

    public void setLinkColor(String linkColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setLinkColor(linkColor);
    }

    public void setSecondaryBackgroundColor(String secondaryBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setSecondaryBackgroundColor(secondaryBackgroundColor);
    }

    public void setTextOnSecondaryBackgroundColor(String textOnSecondaryBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setTextOnSecondaryBackgroundColor(textOnSecondaryBackgroundColor);
    }

    public void setLinkOnSecondaryBackgroundColor(String linkOnSecondaryBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setLinkOnSecondaryBackgroundColor(linkOnSecondaryBackgroundColor);
    }

    public void setEmphasizedBackgroundColor(String emphasizedBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setEmphasizedBackgroundColor(emphasizedBackgroundColor);
    }

    public void setTextOnEmphasizedBackgroundColor(String textOnEmphasizedBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setTextOnEmphasizedBackgroundColor(textOnEmphasizedBackgroundColor);
    }

    public void setLinkOnEmphasizedBackgroundColor(String linkOnEmphasizedBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setLinkOnEmphasizedBackgroundColor(linkOnEmphasizedBackgroundColor);
    }    
    
    public void setHeadingColor(String headingColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setHeadingColor(headingColor);
    }

    public void setDisabledHeadingColor(String disabledHeadingColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setDisabledHeadingColor(disabledHeadingColor);
    }

    public void setButtonBackgroundColor(String buttonBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setButtonBackgroundColor(buttonBackgroundColor);
    }

    public void setTextOnButtonColor(String textOnButtonColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setTextOnButtonColor(textOnButtonColor);
    }

    public void setUtilityButtonBackgroundColor(String utilityButtonBackgroundColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setUtilityButtonBackgroundColor(utilityButtonBackgroundColor);
    }

    public void setTextOnUtilityButtonColor(String textOnUtilityButtonColor) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setTextOnUtilityButtonColor(textOnUtilityButtonColor);
    }    
    
    public void setBaseFontFamilyName(String familyName) {
        ((CustomizationEditBufferStyledHTML)getEditBuffer()).setBaseFontFamilyName(familyName);
    }

    /**
     * Returns the buffer stored by prepareSources, or null before the first call.
     */
    public CustomizationEditBufferBase getEditBuffer() {
        return mEditBuffer;
    }

    public boolean isCkEditorVisible() {
        return mCKEditorVisible;
    }

    public void setCkEditorVisible(boolean ckEditorVisible) {
        mCKEditorVisible = ckEditorVisible;
    }

    public boolean isHtmlEditorDirty() {
        return mHtmlEditorDirty;
    }

    /**
     * Set to true by convertHTMLToExpertMode; clearing it is left to the callers.
     */
    public void setHtmlEditorDirty(boolean htmlEditorDirty) {
        mHtmlEditorDirty = htmlEditorDirty;
    }

    public boolean isPlainEditorDirty() {
        return mPlainEditorDirty;
    }

    public void setPlainEditorDirty(boolean plainEditorDirty) {
        mPlainEditorDirty = plainEditorDirty;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * While the error display template is selected, every tree name yields the same three entries.
     * Their ids "0", "1" and "2" come from the running vector size, and the fifth constructor
     * argument is 1 for errorMessage and 0 for the other two.
     */
    @Override
    public Iterator<ZPlaceholderTreeInfo> getPlaceholders(String treeName, HostedObjectBase contextObject, CustomizationStatus status) {
    	
    	if(mSelectedObjectType == SelectedObjectType.ERROR_DISPLAY_TEMPLATE) {
            Vector<ZPlaceholderTreeInfo> placeholders = new Vector<>();

            placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), 
                "groupTitle", true, true, 0, "hosted/customization.msg.errorDisplayTemplate.titlePlaceholder", 
                null, null, 
                false, false));
        	placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), 
                "error", true, true, 0, "hosted/customization.msg.errorDisplayTemplate.errorPlaceholder", 
                null, null, 
                true, true));
        	placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), 
                "errorMessage", true, true, 1, "hosted/customization.msg.errorDisplayTemplate.errorMessagePlaceholder", 
                null, null, 
                false, false));
        	
        	return placeholders.iterator();
    	}
    	
        // An unknown or null tree name falls back to
        // SYSTEM_PLACEHOLDERS_FOR_PAGE_AND_PAGE_GLOBAL_PLACEHOLDERS, the default given to
        // safeValueOf.
        PlaceholdersTree pt = Util.safeValueOf(PlaceholdersTree.class, treeName, PlaceholdersTree.SYSTEM_PLACEHOLDERS_FOR_PAGE_AND_PAGE_GLOBAL_PLACEHOLDERS);
        // The membership mode comes from the context object's list container, not from the field
        // mListContainer.
        ListContainer listContainer = contextObject.getListContainer();
        boolean datasetMode = listContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE;
        
        Vector<ZPlaceholderTreeInfo> placeholders = null;

        switch (pt) {
            case BLOCK_TAG_ONLY:
                    placeholders = new Vector<>();
                    // A single fixed "body" entry, flagged false, with the block-tag help text.
                    placeholders.add(new ZPlaceholderTreeInfo("0", "body", false, "hosted/customization.msg.blockTagInTemplate"));
                break;

            case OUTER_TEMPLATE_PLACEHOLDERS:
                return PageBlockContentResolver.getOuterTemplatePlaceholdersForEditDisplay().iterator();
               
			case INNER_TEMPLATE_PLACEHOLDERS:
				    return PageBlockContentResolver.getInnerTemplatePlaceholdersForEditDisplay().iterator();

            case PAGE_GLOBAL_PLACEHOLDERS:
    			// The block tag comes from the status via waitForAndGetBlockTag before the page's
    			// nested tags can be read.
    			BlockTagBase blockTag = status.waitForAndGetBlockTag();

                placeholders = PageBlockContentResolver.getPageGlobalPlaceholdersForEditDisplay();
				// The nested page-global tags are numbered from one past the dataset-info or
				// list-info placeholder count, depending on whether the mode is MULTIPLE.
				Vector<ZPlaceholderTreeInfo> dynamicPlaceholders = datasetMode ? blockTag.getPageTag().getPageGlobalNestedTagsForTreeDisplay(PageBlockContentResolver.getDatasetInfoPlaceholdersCount() + 1) :
						blockTag.getPageTag().getPageGlobalNestedTagsForTreeDisplay(PageBlockContentResolver.getListInfoPlaceholdersCount() + 1);
    			// Either list may be null. The static list is used as the base when present, and
    			// the dynamic tags are appended to it.
    			if(placeholders == null) {
    				placeholders = dynamicPlaceholders;
    			}
    			else if (dynamicPlaceholders != null) {
    				placeholders.addAll(dynamicPlaceholders);
    			}
                break;

            case OUTER_TEMPLATE_PLACEHOLDERS_AND_PAGE_GLOBAL_PLACEHOLDERS:
            	blockTag = status.waitForAndGetBlockTag();

                placeholders = PageBlockContentResolver.getOuterTemplatePlaceholdersForEditDisplay();
				// Same merge as PAGE_GLOBAL_PLACEHOLDERS, but based on the outer template
				// placeholders.
				dynamicPlaceholders = datasetMode ? blockTag.getPageTag().getPageGlobalNestedTagsForTreeDisplay(PageBlockContentResolver.getDatasetInfoPlaceholdersCount() + 1) :
						blockTag.getPageTag().getPageGlobalNestedTagsForTreeDisplay(PageBlockContentResolver.getListInfoPlaceholdersCount() + 1);
    			if(placeholders == null) {
    				placeholders = dynamicPlaceholders;
    			}
    			else if (dynamicPlaceholders != null) {
    				placeholders.addAll(dynamicPlaceholders);
    			}
                break;

            /** Outer template placeholders plus page-global placeholders */
            case SYSTEM_PLACEHOLDERS_FOR_PAGE_AND_PAGE_GLOBAL_PLACEHOLDERS:
            	blockTag = status.waitForAndGetBlockTag();

                placeholders = PageBlockContentResolver.getOuterTemplatePlaceholdersForEditDisplay();
				// This case tests for SINGLE rather than MULTIPLE and passes the info placeholder
				// count without the +1 offset used above. Neither list is checked for null before
				// the merge.
				dynamicPlaceholders = listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE ? blockTag.getPageTag().getPageGlobalNestedTagsForTreeDisplay(PageBlockContentResolver.getListInfoPlaceholdersCount()) :
						blockTag.getPageTag().getPageGlobalNestedTagsForTreeDisplay(PageBlockContentResolver.getDatasetInfoPlaceholdersCount());
    			placeholders.addAll(dynamicPlaceholders);
                break;

            /** Page placeholders outside body tag only */
            case PAGE_PLACEHOLDERS:
            	blockTag = status.waitForAndGetBlockTag();

	            // Uses the placeholders of the whole block tag, neither top-level nor including
	            // the body tag.
	            placeholders = LayoutCustomization.getPlaceholdersForTreeDisplay(blockTag, false /*toplevel*/, false /*withBody*/);
                break;

            case PAGE_LOCAL_PLACEHOLDERS:
            	blockTag = status.waitForAndGetBlockTag();
            	
            	// Expert mode shows the whole block tag as a non-top-level container. This path
            	// reads mEditBuffer, so prepareSources must have run first.
            	PlaceholderContainerTag tagToUse = blockTag;
            	boolean isBlockTag = false;
            	
            	// Outside expert mode, show only the placeholders of the selected page's content part
            	if(!mEditBuffer.isExpertMode()) {
            		PageKey pageKey = getSelectedPage();
            		// With no page selected, the block tag is shown as top-level.
            		if(pageKey == null) {
            			tagToUse = blockTag;
            			isBlockTag = true;
            		}
            		else {
	                	// The subscribe steps and the profile page show only the placeholders
	                	// inside their own content placeholder tag. Any other page shows the whole
	                	// block tag as top-level.
	                	switch (pageKey) {
		            		case SUBSCRIBE_PAGE_STEP1 : tagToUse = blockTag.getPlaceholderTag(ContentPlaceholder.SUBSCRIBE.mName);
							break;
			            	case SUBSCRIBE_PAGE_STEP2: tagToUse = blockTag.getPlaceholderTag(ContentPlaceholder.SUBSCRIBE_STEP2.mName);
			            	break;
			            	case EDIT_PROFILE_PAGE : tagToUse = blockTag.getPlaceholderTag(ContentPlaceholder.PROFILE_FIELDS.mName);
			            	break;
			            	default: tagToUse = blockTag;
			            	 		isBlockTag = true;
			            	break;
		            	}
	                }
            	}

	            placeholders = LayoutCustomization.getPlaceholdersForTreeDisplay(tagToUse, isBlockTag /*toplevel*/, false /*withBody*/);
                break;

            /** Page placeholders, may be inside or outside of an optional body tag */
            case PAGE_PLACEHOLDERS_INCLUDING_BLOCK_TAG:
            	blockTag = status.waitForAndGetBlockTag();

	            // Same as PAGE_PLACEHOLDERS, but the body tag is included.
	            placeholders = LayoutCustomization.getPlaceholdersForTreeDisplay(blockTag, false /*toplevel*/, true /*withBody*/);
                break;

            case MAIL_TEMPLATE_PLACEHOLDERS_HTML: 
            case MAIL_TEMPLATE_PLACEHOLDERS_PLAIN: {
            	placeholders = new Vector<>();
            	// hasShownLogo is passed as false, so the HTML tree uses HTML_NO_LOGO keys. The
            	// static HTML list above is built from HTML_LOGO instead.
            	Iterator<NotificationMailMergeKey> notificationMailPlaceholders = NotificationMailTemplate.getMergeKeys(getMailTemplateMode(pt == PlaceholdersTree.MAIL_TEMPLATE_PLACEHOLDERS_PLAIN, false));
            	while(notificationMailPlaceholders.hasNext()) {
            		NotificationMailMergeKey placeholderTag = notificationMailPlaceholders.next();
					// Ids are the running positions "0", "1" and so on, and every entry carries
					// its merge key's required flag and description key.
					placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), placeholderTag.mPlaceholder.mName, placeholderTag.mRequired, true, 0, placeholderTag.mDescriptionKey, null, null, false, false));
            	}
                break;
            }
            
            case MAIL_TEMPLATE_INNER_PLACEHOLDERS_HTML: 
            case MAIL_TEMPLATE_OUTER_PLACEHOLDERS_HTML: 
            case MAIL_TEMPLATE_INNER_PLACEHOLDERS_PLAIN: 
            case MAIL_TEMPLATE_OUTER_PLACEHOLDERS_PLAIN: {
            	placeholders = new Vector<>();
            	boolean isPlain = pt == PlaceholdersTree.MAIL_TEMPLATE_INNER_PLACEHOLDERS_PLAIN || pt == PlaceholdersTree.MAIL_TEMPLATE_OUTER_PLACEHOLDERS_PLAIN;
            	boolean isInner = pt == PlaceholdersTree.MAIL_TEMPLATE_INNER_PLACEHOLDERS_PLAIN || pt == PlaceholdersTree.MAIL_TEMPLATE_INNER_PLACEHOLDERS_HTML;
            	
            	// Inner or outer, plain or HTML is decoded from the constant, and
            	// getMergeKeysForTreeDisplay is asked for the matching subset.
            	Iterator<NotificationMailMergeKey> notificationMailPlaceholders = NotificationMailTemplate.getMergeKeysForTreeDisplay(getMailTemplateMode(isPlain, false), isInner);
            	while(notificationMailPlaceholders.hasNext()) {
            		NotificationMailMergeKey placeholderTag = notificationMailPlaceholders.next();
					placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), placeholderTag.mPlaceholder.mName, placeholderTag.mRequired, true, 0, placeholderTag.mDescriptionKey, null, null, false, false));
            	}
                break;
            }
			case MAIL_SUBJECT_PLACEHOLDERS: {
				// Requires a selected mail type; the subject keys come from that type.
				NotificationMailMergeKey[] subjectPlaceholder = mSelectedNotificationMailType.getSubjectMergeKeys();
				placeholders = new Vector<>();
				for(NotificationMailMergeKey mergeKey : subjectPlaceholder) {
					placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), mergeKey.mPlaceholder.mName, mergeKey.mRequired, true, 0, mergeKey.mDescriptionKey, null, null, false, false));
				}
				break;
			}
            case MAIL_BODY_PLACEHOLDERS_HTML:
            case MAIL_BODY_PLACEHOLDERS_PLAIN: 
            	// Both body trees take the selected type's content merge keys. The HTML and plain
            	// variants differ only in the template mode, and the _INCLUDING_BODY_TAG variants
            	// only in withBody.
            	NotificationMailMergeKey[] mergeKeys = mSelectedNotificationMailType.getContentMergeKeys(false, false);
				placeholders = LayoutCustomization.getMailMergeKeysForTreeDisplay(mergeKeys, false /*withBody*/, getMailTemplateMode(pt == PlaceholdersTree.MAIL_BODY_PLACEHOLDERS_PLAIN, false));
            	break;
            case MAIL_BODY_PLACEHOLDERS_HTML_INCLUDING_BODY_TAG: 
            case MAIL_BODY_PLACEHOLDERS_PLAIN_INCLUDING_BODY_TAG: 
            	mergeKeys = mSelectedNotificationMailType.getContentMergeKeys(false, false);
				placeholders = LayoutCustomization.getMailMergeKeysForTreeDisplay(mergeKeys, true /*withBody*/, getMailTemplateMode(pt == PlaceholdersTree.MAIL_BODY_PLACEHOLDERS_PLAIN_INCLUDING_BODY_TAG, false));
            	break;
            case MESSAGE_TEXT_PLACEHOLDERS:
                placeholders = new Vector<>();
                
                // Requires a selected message page. setSelectedPage supplies a default for message
                // page keys, and every text key becomes an optional entry with the same help text.
                PageBlockContentResolverBase.InfoPlaceholderBase[] textPlaceholders = mSelectedMessagePage.getmTextReplacementKeys();
                
                for(PageBlockContentResolverBase.InfoPlaceholderBase placeholder : textPlaceholders) {
                	placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), placeholder.getName(), false, true, 0, "hosted/customization/editMessagePage.msg.messagePlaceholder", null, null, false, false));
                }
                break;
            default:
                throw new Error();
        }
        return placeholders.iterator();
    }
    
    /**
     * Builds one optional entry per custom placeholder key, named as the placeholder name followed
     * by key="..." with the key in quotes. The order follows the iteration order of the returned
     * set.
     */
    public Vector<ZPlaceholderTreeInfo> getCustomValuePlaceholders() throws InternalServerException {
    	Vector<ZPlaceholderTreeInfo> placeholders = new Vector<>();
        Set<String> customKeys = mListContainer.getCustomPlaceholderKeys();
        
        for (String key : customKeys) {
        	placeholders.add(new ZPlaceholderTreeInfo(String.valueOf(placeholders.size()), CustomValuePlaceholderBase.PLACEHOLDER_NAME + " key=\"" + key + "\"", false, true, 0, 
        			"hosted/customization.msg.customValuePlaceholderHelptext", null, null, false, false));
        }
        
        return placeholders;
    }
    
    /**
     * Plain wins over the logo flag; HTML without the logo flag maps to HTML_NO_LOGO. Every caller
     * in this class passes false for the logo flag.
     */
    private TemplateMode getMailTemplateMode(boolean isPlain, boolean hasShownLogo) {
    	if(isPlain) {
    		return TemplateMode.PLAIN;
    	}
    	else if(hasShownLogo) {
    		return TemplateMode.HTML_LOGO;
    	}
    	else {
    		return TemplateMode.HTML_NO_LOGO;
    	}
    }
    
    /**
     * Requires a styled HTML buffer. When its font list knows the base font's family, the family
     * is replaced by that font's CSS family string; otherwise the base font is returned as stored.
     */
    public ZFontInfo getCurrentBaseFont() {
    	FontList fontList = ((CustomizationEditBufferStyledHTML)mEditBuffer).getFonts();
    	ZFontInfo zFontInfo = ((CustomizationEditBufferStyledHTML)mEditBuffer).getBaseFont();
    	
    	FontDefinition existingFont = fontList.getByFontNameFromFamilyString(zFontInfo.mFamily);
    	if(existingFont != null) {
    		zFontInfo = zFontInfo.withFamily(existingFont.getCssFontFamily());	
    	}
    	
    	return zFontInfo;
    }
    
    /**
     * One entry per StyleSheetColor, with an id built from the ordinal, for example
     * "hiddenColorValue_0" for the first constant. Each value is read from the buffer's colors
     * through that constant's getter.
     */
    public Vector<ZCustomColorInfo> getCustomColorsList() {
    	Vector<ZCustomColorInfo> bindings = new Vector<>();
    	PageStyleColors colors = ((CustomizationEditBufferStyledHTML)mEditBuffer).getColors();
    	
    	for(StyleSheetColor customColor : StyleSheetColor.values()) {
    		bindings.add(new ZCustomColorInfo("hiddenColorValue_" + customColor.ordinal(), customColor.mColorPropertyName, customColor.mColorGetter.apply(colors)));
    	}
    	
    	return bindings;
    }
    
    /**
     * Immutable triple of element id, style property name and color value, used by
     * getCustomColorsList.
     */
    public static class ZCustomColorInfo {
    	
    	public final String mID;
    	public final String mPropertyName;
    	public final String mValue;
    	
		public ZCustomColorInfo(String id, String propertyName, String value) {
			mID = id;
			mPropertyName = propertyName;
			mValue = value;
		}
    }
}
