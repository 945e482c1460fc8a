/*
 * Holds the editable state of a listserv-type hosted list for the Struts wizard pages. The state
 * is a list header wrapper whose numeric limits are mirrored as text fields, a tree view state for
 * the advanced options, and a set of nested settings sub-forms, each constructed with a reference
 * to this form. Whenever a header is installed, handleChangeListHeader refreshes the text mirrors,
 * snapshots the topics for reset, pushes the list type to the superclass, resets tabs, notifies
 * header-change listeners and shows each advanced section holding non-default settings. Text
 * limits reach the header only through validateSizeAndMessageLimits. The form also supplies the
 * customizable input controls and their display details for subscriber pages, choosing V1 or V2
 * option types by layout version.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.TreeViewTag;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.RecipientNameFieldEditor;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.hosted.action.HostedListWizardActionBase;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.CustomizableObjectWithListOptions;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListOptionControlInfoBase;
import com.mitevik.lui.hosted.model.ListservListKeywordsTree;
import com.mitevik.lui.hosted.model.ListservListOptionsControlsDefaultAttributesWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.ListservListAttachmentsType;
import com.mitevik.lui.hosted.model.it019.ListservListBounceAutomation;
import com.mitevik.lui.hosted.model.it019.ListservListBounceHandlingType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListProbing;
import com.mitevik.lui.hosted.model.it019.ListservListTopic;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v1.ListOptionInputControl;
import com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class HostedListservListForm
    extends HostedListForm
    implements TreeViewTag.StateHolder,
        ListservListNestedSettingsFormBase.ListservListSettingsProvider,
               CustomizableObjectFormWithListOptions,
               HostedListservList.ListNameProvider,
               RecipientNameFieldEditor
{
    /**
     * Form name returned by getFormName.
     */
    public static final String NAME = "hostedListservListForm";

    //
    // ACTION FORM PROPERTIES
    //
    private String mListnameSuffix;

    /**
     * Live header being edited. setListservListHeader replaces it with a clone of its argument,
     * while the copy constructor assigns the source form's object, so a copied form and its source
     * share one header.
     */
    private ListservListHeaderWrapper mListservListHeader = new ListservListHeaderWrapper();

    //
    // HIDDEN ACTION FORM PROPERTIES
    //

    /**
     * SeqNo (Sequence Number) of list whose configuration was used as the basis for this list.
     */
    private String mConfigurationCopySourceListSeqNo;

    /**
     * Single tree view state for the advanced options. getTreeViewState returns it whatever
     * parameter name is asked for, and the copy constructor shares it with the source form.
     */
    private final TreeViewState mAdvancedListOptionsTreeViewState;
    /**
     * Sections currently shown. The contains checks in showSettingsSection and hideSettingsSection
     * keep each section in here at most once.
     */
    private final Vector<ListservListSettingsSection> mVisibleAdvancedSections = new Vector<>();
    /**
     * Notified from showSettingsSection and hideSettingsSection, and only when visibility actually
     * changes.
     */
    private final Vector<ListservListSettingsSectionVisibilityListener> mSectionVisibilityListeners = new Vector<>();
    /**
     * Notified from handleChangeListHeader after the text mirrors, topic snapshot and tabs have
     * been refreshed for the new header.
     */
    private final Vector<ListservListHeaderChangeListener> mListHeaderChangeListeners = new Vector<>();

    /**
     * Sub-forms are built in field initializers, which run after the superclass constructor and
     * before any constructor body here. That means isSettingsSectionAdvanced can already reach the
     * archive form when a constructor calls handleChangeListHeader.
     */
    private final ListservListCustomHeaderSettingsForm mCustomSettingsForm = new ListservListCustomHeaderSettingsForm(this);
    private final ListservListArchiveSettingsForm mArchiveSettingsForm = new ListservListArchiveSettingsForm(this);
    private final ListservListBounceSettingsForm mBounceSettingsForm = new ListservListBounceSettingsForm(this);
    private final ListservListAttachmentsSettingsForm mAttachmentsSettingsForm = new ListservListAttachmentsSettingsForm(this);
    private final ListservListDigestSettingsForm mDigestSettingsForm = new ListservListDigestSettingsForm(this);
    private final ListservListChangeLogSettingsForm mChangeLogSettingsForm = new ListservListChangeLogSettingsForm(this);
    private final ListservListAdminMessagesForm mAdminMessagesForm = new ListservListAdminMessagesForm(this);
    private final ListservListSubscriptionOptionsForm mSubscriptionOptionsForm = new ListservListSubscriptionOptionsForm(this);
    private final ListservListVisibilityForm mListVisibilityForm = new ListservListVisibilityForm(this);
    private final ListservListDistributionOptionsForm mDistributionOptionsForm = new ListservListDistributionOptionsForm(this);
    private final ListservListImportSettingsForm mImportSettingsForm = new ListservListImportSettingsForm(this);

    //
    // INSTANCE DATA
    //

    /**
     * Whether this list should subscribe newly created topics by default or not.
     */
    private boolean mNewTopicsSubscribedByDefault;

    /**
     * Clone of the header topics, taken in handleChangeListHeader after their edit index has been
     * reset. Later edits to the live topics do not reach it.
     */
    private ListservListTopics mListTopicsForReset;
    /**
     * Both topic-name vectors are petrified by their setters as they are stored.
     */
    private PetrifiableVector<String> mOldTopicNames;
    private PetrifiableVector<String> mNewTopicNames;

    /**
     * Given to the session constructor, and read from the source form by the copy constructor.
     */
    private final CacheScope mCacheScope;

    //
    // SUBSCRIBER LIST FORM PROPERTIES
    //
    private boolean mModelAllowsDigest;
    /**
     * Returned by isIndexAvailable, so index availability comes from this flag alone.
     */
    private boolean mModelAllowsIndex;
    private boolean mSubscribersWithoutNameFound;
    private boolean mSubscribersWithInvalidNameFound;


    /**
     * Text mirrors of the header limits, as typed on the page. handleChangeListHeader fills them
     * from the header, where a zero shows as empty for the size and per-subscriber limits and as
     * "50" for the per-list limit. Only validateSizeAndMessageLimits writes them back.
     */
    private String mMessageSizeLimit_String = "";
    private String mDailyMessagesPerList_String = String.valueOf(50);
    private String mDailyMessagesPerSubscriber_String = "";

    // input control  display details
    private ZCustomizableControlDisplayDetails mTopicsControlDisplayDetails;
    /**
     * Together with the three list-option details declared below, these are filled by
     * initInputControlDisplayDefaults or readListOptionDisplayDetailsFrom, and read and written
     * per option by getDisplayDetails and setDisplayDetails.
     */
    private ZCustomizableControlDisplayDetails mSubscriptionTypeControlDisplayDetails;
    /**
     * Built with this form and used by both getControlInfo overloads to produce list option
     * control info for the current layout version.
     */
    private final transient ListservListOptionsControlsDefaultAttributesWrapper mOptionsControlsWrapper
        = new ListservListOptionsControlsDefaultAttributesWrapper(this);

    //
    // LIST OPTIONS - PUBLIC
    //
    private ZCustomizableControlDisplayDetails mMailHeaderLayoutControlDisplayDetails;
    private ZCustomizableControlDisplayDetails mAcknowledgeStyleControlDisplayDetails;
    private ZCustomizableControlDisplayDetails mConcealControlDisplayDetails;

    /**
     * Plain value, carried over by the copy constructor and otherwise only reachable through its
     * getter and setter.
     */
    private String mOriginalUnparsedHeader;

    //
    // CONSTRUCTORS
    //

    public HostedListservListForm(
        boolean editRestricted,
        HttpSession session,
        CacheScope scope
        )
    {
        // Field initializers run once this call returns, so the default header wrapper and all
        // sub-forms exist before the body below uses them.
        super(editRestricted, true, session);

        mCacheScope = scope;
        // The keywords tree gets its message key, and labels come from the bundle resolved for
        // this session.
        mAdvancedListOptionsTreeViewState = new TreeViewState(
            new ListservListKeywordsTree("hosted/listservList.msg.advancedListOptions"),
            session,
            LUIMain.getBundle(session));
        // Derives the text mirrors from the default header and picks default tabs, since no tabs
        // have been chosen yet.
        handleChangeListHeader(false);

        // Only this constructor sets the flag explicitly. The recipient-list constructor gets it
        // through this(...).
        mDefaultsForMandatoryColumnsRequired = true;
    }

    /**
     * Copy constructor.
     * @param form
     */
    public HostedListservListForm(
        HostedListservListForm form
        )
    {
        // The header object is assigned, not cloned, so the new form and the source edit the same
        // header until one of them receives a new one through setListservListHeader.
        super(form);

        mCacheScope = form.getmCacheScope();
        mListnameSuffix = form.mListnameSuffix;

        mListservListHeader = form.mListservListHeader;

        mNewTopicsSubscribedByDefault = form.mNewTopicsSubscribedByDefault;

        mAdvancedListOptionsTreeViewState = form.mAdvancedListOptionsTreeViewState;
        // Recomputes the text mirrors and topic snapshot from the shared header. Passing false
        // means the tab selection is reset to defaults where the current one is invalid.
        handleChangeListHeader(false);

        mListForSingleListContainer = form.mListForSingleListContainer;

        // Reads profile field and list option display details from the source form. The list
        // option keys are chosen by this form's container settings layout version.
        readProfileFieldDisplayDetailsFrom(form);
        readListOptionDisplayDetailsFrom(form);

        mOriginalUnparsedHeader = form.mOriginalUnparsedHeader;
    }

    /**
     * Creates the form from a recipient list form.
     *
     * @param session
     * @param scope
     * @param form
     * @throws InternalServerException
     */
    public HostedListservListForm(
        HttpSession session,
        CacheScope scope,
        HostedRecipientListForm form
        )
        throws InternalServerException
    {
        // Runs the full session constructor first, including header handling on a fresh default
        // header. Everything below then overlays values from the recipient form.
        this(form.isEditRestricted(), session, scope);
        // Gives this form its own copy of the user columns when the source has any. Otherwise the
        // field keeps whatever the superclass set.
        if (form.mUserColumns != null) {
            mUserColumns = (UserColumns) form.mUserColumns.clone();
        }
        cloneConsentField(form);
        cloneColumnsToMoveOut(form);

        // Copies matching bean properties from the recipient form onto this form, then does the
        // same for its container settings.
        ActionFormModelBase.beanToBean(form, this, LUIMain.sLogger);
        ActionFormModelBase.beanToBean(form.getContainerSettings(), mContainerSettings, LUIMain.sLogger);

        mListForSingleListContainer = form.mListForSingleListContainer;
        // beanToBean carries the choice of fields by import (ismDefineColumnsByImport), not whether it is offered
        setShowCreateColumnsViaFileUploadOption(form.isShowCreateColumnsViaFileUploadOption());

        // The set is cloned, so adding or removing hidden pages here does not change the recipient
        // form's set.
        mHiddenPages = (TreeSet) form.getHiddenPages().clone();

        readProfileFieldDisplayDetailsFrom(form);

        // Without a list base in the session, a null container is passed and the defaults come
        // from the locale bundle instead.
        final HostedListBase listBase = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
        initInputControlDisplayDefaults(session, listBase == null ? null : listBase.getListContainer());
    }

    /**
     * Fills the display details of topics, subscription type, mail header layout, acknowledge
     * style and conceal from the container when one is given, or otherwise from the subscriber
     * page bundle. Subscription status details are left unchanged in both branches.
     */
    public void initInputControlDisplayDefaults(HttpSession session, ListContainer listContainer) {
        if (listContainer != null) {
            mTopicsControlDisplayDetails
                = listContainer.getDefaultTopicsControlDisplayDetails();
            mSubscriptionTypeControlDisplayDetails
                = listContainer.getDefaultSubscriptionTypeControlDisplayDetails();
            mMailHeaderLayoutControlDisplayDetails
                = listContainer.getDefaultMailHeaderStyleControlDisplayDetails();
            mAcknowledgeStyleControlDisplayDetails
                = listContainer.getDefaultAcknowledgeStyleControlDisplayDetails();
            mConcealControlDisplayDetails
                = listContainer.getDefaultConcealControlDisplayDetails();
        }
        else {
            // Uses the user's preferred subscriber language, falling back to the default
            // customization locale when no preference is stored.
            Locale locale = (Locale) PreferencesUser.getFromSession(session).getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);
            if (locale == null) {
                locale = HostedUtil.getDefaultCustomizationLocale();
            }
            ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(locale);
            mTopicsControlDisplayDetails
                = ListContainer.getDefaultTopicsControlDisplayDetails(bundle);
            mSubscriptionTypeControlDisplayDetails
                = ListContainer.getDefaultSubscriptionTypeControlDisplayDetails(bundle);
            mMailHeaderLayoutControlDisplayDetails
                = ListContainer.getDefaultMailHeaderStyleControlDisplayDetails(bundle);
            mAcknowledgeStyleControlDisplayDetails
                = ListContainer.getDefaultAcknowledgeStyleControlDisplayDetails(bundle);
            mConcealControlDisplayDetails
                = ListContainer.getDefaultConcealControlDisplayDetails(bundle);
        }
    }

    /**
     * Built by the copy constructor, so the clone shares the header and tree view state with this
     * form.
     */
    @Override
    public HostedListForm cloneForm() {
        return new HostedListservListForm(this);
    }

    /**
     * Looks the type up by name and maps STANDARD_ANNOUNCEMENT to ANNOUNCEMENT. For example, that
     * name yields ANNOUNCEMENT in the header, and ANNOUNCEMENT's string goes to the superclass.
     * handleChangeListHeader is not called, so the text mirrors, sections and tabs stay as they
     * were.
     */
    @Override
    public void setListType_Page(String listType) {
        ListservListType type = ListservListType.getTypeByName(listType);
        if (type == ListservListType.STANDARD_ANNOUNCEMENT) {
            type = ListservListType.ANNOUNCEMENT;
        }

        mListservListHeader.setmListType(type);
        super.setListType_Page(type.toString());
    }

    /**
     * Brings all derived state in line with the current header. It is called from every
     * constructor and from setListservListHeader. keepSelectedTabs false resets the tabs through
     * initSelectedTabIDs.
     */
    private void handleChangeListHeader(boolean keepSelectedTabs) {
        mMessageSizeLimit_String = mListservListHeader.getmMessageSizeLimit() == 0
            ? ""
            : String.valueOf(mListservListHeader.getmMessageSizeLimit());

        // The per-list limit never shows as empty after a header change. For example, a header
        // value of 0 gives "50" and a value of 200 gives "200".
        mDailyMessagesPerList_String = mListservListHeader.getmDailyMessagesPerList() == 0
            ? "50"
            : String.valueOf(mListservListHeader.getmDailyMessagesPerList());

        mDailyMessagesPerSubscriber_String = mListservListHeader.getmDailyMessagesPerSubscriber() == 0
            ? ""
            : String.valueOf(mListservListHeader.getmDailyMessagesPerSubscriber());

        // Resets the edit index on the live topics before cloning, so the reset snapshot starts
        // with no topic in edit.
        ListservListTopics listTopics = mListservListHeader.getmListTopics();
        if (listTopics != null) {
            listTopics.resetEditIndex();
            mListTopicsForReset = (ListservListTopics) listTopics.clone();
        }

        // Keeps the superclass list type in step with the header.
        super.setListType_Page(mListservListHeader.getmListType().toString());

        if (!keepSelectedTabs) {
            initSelectedTabIDs();
        }

        for (ListservListHeaderChangeListener l : mListHeaderChangeListeners) {
            l.listSettingsChanged();
        }

        // Only shows sections and never hides them. A section made visible under an earlier header
        // stays visible even when the new header holds only standard settings for it.
        for (ListservListSettingsSection section : ListservListSettingsSection.values()) {
            if (isSettingsSectionAdvanced(section)) {
                showSettingsSection(section);
            }
        }
    }

    //
    //
    // ListservListSettingsProvider METHODS
    //
    //

    @Override
    public void registerSectionVisibilityListener(ListservListSettingsSectionVisibilityListener l) {
        // No duplicate check, so a listener registered twice is notified twice per event.
        mSectionVisibilityListeners.add(l);
    }

    /**
     * Listeners are kept for the form's lifetime and called on every later header change. Like
     * section listeners, they are not checked for duplicates.
     */
    @Override
    public void registerListHeaderChangeListener(ListservListHeaderChangeListener l) {
        mListHeaderChangeListeners.add(l);
    }

    @Override
    public boolean isSettingsSectionVisible(ListservListSettingsSection s) {
        return mVisibleAdvancedSections.contains(s);
    }

    /**
     * Idempotent. Showing an already visible section neither adds it again nor notifies listeners.
     */
    @Override
    public void showSettingsSection(ListservListSettingsSection s) {
        if (!mVisibleAdvancedSections.contains(s)) {
            mVisibleAdvancedSections.add(s);
            for (ListservListSettingsSectionVisibilityListener l : mSectionVisibilityListeners) {
                l.settingsSectionShown(s);
            }
        }
    }

    /**
     * Idempotent in the same way as showSettingsSection. Listeners hear only about sections that
     * really were visible.
     */
    @Override
    public void hideSettingsSection(ListservListSettingsSection s) {
        if (mVisibleAdvancedSections.contains(s)) {
            mVisibleAdvancedSections.remove(s);
            for (ListservListSettingsSectionVisibilityListener l : mSectionVisibilityListeners) {
                l.settingsSectionHidden(s);
            }
        }
    }

    /**
     * Determines whether the specified section contains at least one non-default setting on this list.
     * If it does then the section is considered "advanced"
     *
     * @param s
     * @return
     */
    @Override
    public boolean isSettingsSectionAdvanced(ListservListSettingsSection s) {
        switch (s) {
            // Archival counts as advanced only when it is enabled, the archive is not public and
            // the archive form itself reports advanced settings.
            case LIST_ARCHIVAL:
                ListservListArchiveSettingsForm archiveSettingsForm = getmArchiveSettingsForm();
                return archiveSettingsForm.ismArchivalEnabled_Page() && !archiveSettingsForm.ismArchiveAccessiblePublic_Page()
                        && archiveSettingsForm.isAdvancedSettings();

            // The digest section is advanced whenever the header's digest settings differ from
            // what the digest form treats as standard.
            case DIGEST:
                return !ListservListDigestSettingsForm.isStandard(mListservListHeader.getmDigestSettings());

            // COLLECT_BOUNCES never counts as advanced. For other handling types, a null
            // automation or null probing counts as default. For example, automation FULL_AUTO with
            // probing DEFAULT is advanced only if errors-to-recipients reports advanced.
            case BOUNCES:
                ListservListBounceAutomation bounceAutomation = mListservListHeader.getmBounceAutomation();
                ListservListBounceHandlingType bounceHandlingType = mListservListHeader.getmBounceHandlingType();
                ListservListProbing probing = mListservListHeader.getmProbing();
                return bounceHandlingType != ListservListBounceHandlingType.COLLECT_BOUNCES
                    && ((bounceAutomation != null && bounceAutomation != ListservListBounceAutomation.FULL_AUTO)
                        || (probing != null && probing != ListservListProbing.DEFAULT)
                            || mListservListHeader.getmErrorsToRecipients().isAdvanced());

            // A null list of additional senders is treated like an empty one.
            case MODERATION_SETTINGS:
                return mListservListHeader.ismRequireMessageForwardForApproval()
                    || (mListservListHeader.getmAdditionalSenders() != null
                        && !mListservListHeader.getmAdditionalSenders().isEmpty());

            // Any single one of these attachment settings is enough to make the section advanced.
            case ATTACHMENT_HANDLING:
                return mListservListHeader.getmAttachmentsType() == ListservListAttachmentsType.SOME_ALLOWED
                    || mListservListHeader.getmAttachmentsType() == ListservListAttachmentsType.SOME_ALLOWED_CUT_OFF
                    || mListservListHeader.ismHTMLPartRemovedAndPureHTMLRejected()
                    || mListservListHeader.ismNonMimeAttachmentsAllowed()
                    || mListservListHeader.ismMicrosoftExchangeAttachmentsRemoved();

            // Sections not listed here are never revealed automatically by handleChangeListHeader.
            default:
                return false;
        }
    }

    //
    //
    // PUBLIC METHODS
    //
    //

    @Override
    public String getFormName() {
        return NAME;
    }

    /**
     * Builds a fresh vector on each call. Container profile controls come first, only for lists in
     * a new container or standalone lists. User column controls follow, then list option controls
     * for the layout version. Under V2, a topics control is added just before the other options,
     * and only when the header has at least one topic. Callers get a read-only iterator.
     */
    @Override
    public
    synchronized Iterator<CustomizableInputControl> getCustomizableControls() {
        final Vector<CustomizableInputControl> controls = new Vector<CustomizableInputControl>();
        if (isListInNewContainerOrStandaloneList())
        {
            Iterator<?> it = mContainerSettings.getCustomizableControls();
            while (it.hasNext()) {
                controls.add((CustomizableInputControl) it.next());
            }
        }
        controls.addAll(super.getUserColumnControls());
        if (getmDefaultLayoutVersion() == DefaultLayoutVersion.V1) {
            controls.addAll(ListOptionInputControl.ALL);
        }
        else {
            final ListservListTopics topics = getmListservListHeader().getmListTopics();
            if (topics != null && !topics.isEmpty()) {
                controls.add(new com.mitevik.lui.hosted.subs.custom.v2.ListOptionInputControl(ExposedListOption.TOPICS));
            }
            controls.addAll(
                com.mitevik.lui.hosted.subs.custom.v2.ListOptionInputControl.ALL);
        }
        return new ReadOnlyIterator<CustomizableInputControl>(controls.iterator());
    }

    /**
     * Dispatches on both layout version and control class. A V1 control under a V2 layout, or the
     * reverse, matches no branch and falls through to the superclass, as does any other control
     * type.
     */
    @Override
    public
    CustomizableControlInfo getControlInfo(
        CustomizableInputControl control,
        ResourceBundle bundle,
        ResourceBundle fallbackBundle)
    {
        DefaultLayoutVersion layoutVersion = getmDefaultLayoutVersion();
        if (layoutVersion == DefaultLayoutVersion.V1) {
            if (control instanceof ListOptionInputControl) {
                return mOptionsControlsWrapper.getListOptionControlInfo(
                    ((ListOptionInputControl) control).mExposedListOption,
                    bundle,
                    fallbackBundle,
                    layoutVersion);
            }
            else if (control instanceof ProfileFieldInputControl) {
                return mContainerSettings.getControlInfo(
                    ((ProfileFieldInputControl) control).mExposedProfileField,
                    bundle,
                    fallbackBundle);
            }
        }
        else {
            if (control instanceof com.mitevik.lui.hosted.subs.custom.v2.ListOptionInputControl) {
                return mOptionsControlsWrapper.getListOptionControlInfo(
                    ((com.mitevik.lui.hosted.subs.custom.v2.ListOptionInputControl) control).mExposedListOption,
                    bundle,
                    fallbackBundle,
                    layoutVersion);
            }
            else if (control instanceof com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldInputControl) {
                return mContainerSettings.getControlInfo(
                    ((com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldInputControl) control).mExposedProfileField,
                    bundle,
                    fallbackBundle);
            }
        }

        return super.getControlInfo(control, bundle, fallbackBundle);
    }

    /**
     * Always answers from the options wrapper using this form's current layout version, whatever
     * version the option belongs to.
     */
    @Override
    public
    ListOptionControlInfoBase getControlInfo(
        ExposedListOptionBase exposedListOption,
        ResourceBundle bundle,
        ResourceBundle fallbackBundle)
    {
        return mOptionsControlsWrapper.getListOptionControlInfo(
            exposedListOption,
            bundle,
            fallbackBundle,
            getmDefaultLayoutVersion());
    }

    @Override
    public
    ProfileFieldControlInfoBase getControlInfo(
        ExposedProfileFieldBase exposedProfileField,
        ResourceBundle bundle,
        ResourceBundle fallbackBundle)
    {
        return mContainerSettings.getControlInfo(
            exposedProfileField,
            bundle,
            fallbackBundle);
    }

    /**
     * Under V2, six details are read, including topics. Under any other version, the V1 option
     * keys are read and topics details are left unchanged, because V1 has no topics key here.
     */
    @Override
    public void readListOptionDisplayDetailsFrom(CustomizableObjectWithListOptions customizableObj) {

        if (mContainerSettings.getmDefaultLayoutVersion() == DefaultLayoutVersion.V2) {
            mTopicsControlDisplayDetails =
                customizableObj.getDisplayDetails(ExposedListOption.TOPICS);
            mSubscriptionStatusControlDisplayDetails =
                customizableObj.getDisplayDetails(ExposedListOption.SUBSCRIPTION_STATUS);
            mSubscriptionTypeControlDisplayDetails =
                customizableObj.getDisplayDetails(ExposedListOption.SUBSCRIPTION_TYPE);
            mAcknowledgeStyleControlDisplayDetails =
                customizableObj.getDisplayDetails(ExposedListOption.ACKNOWLEDGE_STYLE);
            mMailHeaderLayoutControlDisplayDetails =
                customizableObj.getDisplayDetails(ExposedListOption.MAIL_HEADER_LAYOUT);
            mConcealControlDisplayDetails =
                customizableObj.getDisplayDetails(ExposedListOption.CONCEAL);
        }
        else {
            mSubscriptionStatusControlDisplayDetails =
                customizableObj.getDisplayDetails(
                    com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.SUBSCRIPTION_STATUS);
            mSubscriptionTypeControlDisplayDetails =
                customizableObj.getDisplayDetails(
                    com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.SUBSCRIPTION_TYPE);
            mAcknowledgeStyleControlDisplayDetails =
                customizableObj.getDisplayDetails(
                    com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.ACKNOWLEDGE_STYLE);
            mMailHeaderLayoutControlDisplayDetails =
                customizableObj.getDisplayDetails(
                    com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.MAIL_HEADER_LAYOUT);
            mConcealControlDisplayDetails =
                customizableObj.getDisplayDetails(
                    com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.CONCEAL);
        }
    }

    @Override
    public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails()
    {
        return mSubscriptionStatusControlDisplayDetails;
    }

    /**
     * The tests run in order and the first match wins. An option answering none of them throws
     * Error rather than returning null.
     */
    @Override
    public ZCustomizableControlDisplayDetails getDisplayDetails(ExposedListOptionBase listOption) {
        if (listOption.isTopics()) {
            return mTopicsControlDisplayDetails;
        }
        else if (listOption.isSubscriptionStatus()) {
            return mSubscriptionStatusControlDisplayDetails;
        }
        else if (listOption.isSubscriptionType()) {
            return mSubscriptionTypeControlDisplayDetails;
        }
        else if (listOption.isAcknowledgeStyle()) {
            return mAcknowledgeStyleControlDisplayDetails;
        }
        else if (listOption.isMailHeaderLayout()) {
            return mMailHeaderLayoutControlDisplayDetails;
        }
        else if (listOption.isConceal()) {
            return mConcealControlDisplayDetails;
        }
        else {
            throw new Error("Invalid control type");
        }
    }

    /**
     * Uses the same ordered tests as getDisplayDetails, so a value set for an option can be read
     * back for it. An unrecognized option throws Error and stores nothing.
     */
    @Override
    public void setDisplayDetails(
        ExposedListOptionBase listOption,
        ZCustomizableControlDisplayDetails displayDetails)
    {
        if (listOption.isTopics()) {
            mTopicsControlDisplayDetails = displayDetails;
        }
        else if (listOption.isSubscriptionStatus()) {
            mSubscriptionStatusControlDisplayDetails = displayDetails;
        }
        else if (listOption.isSubscriptionType()) {
            mSubscriptionTypeControlDisplayDetails = displayDetails;
        }
        else if (listOption.isAcknowledgeStyle()) {
            mAcknowledgeStyleControlDisplayDetails = displayDetails;
        }
        else if (listOption.isMailHeaderLayout()) {
            mMailHeaderLayoutControlDisplayDetails = displayDetails;
        }
        else if (listOption.isConceal()) {
            mConcealControlDisplayDetails = displayDetails;
        }
        else {
            throw new Error("Invalid control type");
        }
    }

    @Override
    public HostedObjectBaseForm.InputValidationSettingsForm getmInputValidationSettings() {
        return mInputValidationSettingsEditor;
    }

    //
    // GETTERS / SETTERS
    //

    public ListservListCustomHeaderSettingsForm getmCustomSettingsForm() {
        return mCustomSettingsForm;
    }

    public ListservListArchiveSettingsForm getmArchiveSettingsForm() {
        return mArchiveSettingsForm;
    }

    public ListservListBounceSettingsForm getmBounceSettingsForm() {
        return mBounceSettingsForm;
    }

    public ListservListAttachmentsSettingsForm getmAttachmentsSettingsForm() {
        return mAttachmentsSettingsForm;
    }

    public ListservListAdminMessagesForm getmAdminMessagesForm() {
        return mAdminMessagesForm;
    }

    public ListservListSubscriptionOptionsForm getmSubscriptionOptionsForm() {
        return mSubscriptionOptionsForm;
    }

    public ListservListVisibilityForm getmListVisibilityForm() {
        return mListVisibilityForm;
    }

    public ListservListDigestSettingsForm getmDigestSettingsForm() {
        return mDigestSettingsForm;
    }

    public ListservListChangeLogSettingsForm getmChangeLogSettingsForm() {
        return mChangeLogSettingsForm;
    }

    public ListservListDistributionOptionsForm getmDistributionOptionsForm() {
        return mDistributionOptionsForm;
    }

    public ListservListImportSettingsForm getmImportSettingsForm() {
        return mImportSettingsForm;
    }

    /**
     * Read by the copy constructor to carry the scope into a clone.
     */
    public CacheScope getmCacheScope() {
        return mCacheScope;
    }

    /**
     * Header and bounce form changes are tracked separately from the superclass flag, so any one
     * of the three makes the form count as changed.
     */
    @Override
    public boolean isChanged() {
        return super.isChanged() || mListservListHeader.isChanged() || mBounceSettingsForm.ismChanged();
    }

    /**
     * Clearing propagates to the header and the bounce form. Setting true reaches only the
     * superclass, which is enough because isChanged ORs all three.
     */
    @Override
    public void setChanged(boolean changed) {
        super.setChanged(changed);
        if (!changed) {
            mListservListHeader.setChanged(false);
            mBounceSettingsForm.setmChanged(false);
        }
    }

    /**
     * Counts columns that can carry custom validation, skipping column 0 for lists in a new
     * container and standalone lists. Empty, boolean and derived columns are skipped. For example,
     * with four columns and column 0 skipped, if column 1 is boolean, column 2 text and column 3
     * empty, the result is 1.
     */
    @Override
    public int getCountOfColumnsAllowingCustomValidation() {
        int count = 0;
        int firstColIndex = isListInNewContainerOrStandaloneList() ? 1 : 0;
        for (int i = firstColIndex; i < mUserColumns.sizeOfAll(); i++) {
            final UserColumnDefinition definition = mUserColumns.getFromAll(i);
            if (definition.isEmpty()) {
                continue;
            }
            if (definition.getmType().isBoolean()) {
                continue;
            }
            if (definition.isDerivedColumn()) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * The superclass may return null, so a collection is created only when the name check fails.
     * The name is upper-cased before the check and HTML-encoded in the message.
     */
    @Override
    public ActionErrors validateGeneralInfo(ActionErrors errors) {
        errors = super.validateGeneralInfo(errors);

        if (HostedListservList.isInvalidLISTSERVListName(getmName().toUpperCase(), getmListnameSuffix())) {
            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("mName", new ActionError("hosted/listservList.err.fieldMarker"));
            errors.add("errors", new ActionError("hosted/subscriberListGeneral.err.invalidListservListName",
                Util.encodeHTMLString(getmName().toUpperCase())));
        }

        return errors;
    }

    /**
     * Expects a non-null name. Surrounding spaces are trimmed, and the superclass setter runs only
     * when the trimmed name differs, so resubmitting " ABC " for a list named ABC has no effect.
     */
    @Override
    public void setmName(String name) {
        String newName = name.trim();
        if (!newName.equals(getmName())) {
            super.setmName(newName);
        }
    }

    /**
     * No completeness check applies to this form.
     */
    @Override
    public boolean areFieldsComplete() {
        return true;
    }

    /**
     * Returns the live header, not a copy, so callers edit this form's state directly.
     */
    @Override
    public ListservListHeaderWrapper getmListservListHeader() {
        return mListservListHeader;
    }

    public String getmConfigurationCopySourceListSeqNo() {
        return mConfigurationCopySourceListSeqNo;
    }

    public void setmConfigurationCopySourceListSeqNo(String mConfigurationCopySourceListSeqNo) {
        this.mConfigurationCopySourceListSeqNo = mConfigurationCopySourceListSeqNo;
    }

    /**
     * The argument is cloned, so later edits by the caller do not reach this form. The custom
     * settings form is pointed at the clone's custom settings before handleChangeListHeader runs,
     * so listeners notified there find it already updated.
     */
    public void setListservListHeader(ListservListHeaderWrapper listHeader, boolean keepSelectedTabs) {
        mListservListHeader = (ListservListHeaderWrapper) listHeader.clone();
        mCustomSettingsForm.setmCustomHeaderSettings(mListservListHeader.getmCustomSettings());

        handleChangeListHeader(keepSelectedTabs);
    }

    /**
     * Bean-style setter that always resets tabs to their defaults.
     */
    public void setmListservListHeader(ListservListHeaderWrapper listHeader) {
        setListservListHeader(listHeader, false);
    }

    public TreeViewState getmAdvancedListOptionsTreeViewState() {
        return mAdvancedListOptionsTreeViewState;
    }

    @Override
    public TreeViewState getTreeViewState(String paramName) {
        return mAdvancedListOptionsTreeViewState;
    }

    /**
     * Parses the three text limits and returns null when all are valid. Each valid value is
     * written to the header as it is parsed, so valid fields are stored even when another field
     * fails. Every failure adds a page message plus a field marker on the offending field.
     */
    public ActionErrors validateSizeAndMessageLimits()
    {
        ActionErrors errors = null;
        try {
            if (!mMessageSizeLimit_String.isEmpty()) {
                // Text such as "10k", or a value beyond int range such as "3000000000", throws
                // NumberFormatException and is reported as non-integer.
                int iMessageSizeLimit = Integer.parseInt(mMessageSizeLimit_String);

                if (iMessageSizeLimit > 0) {
                    mListservListHeader.setmMessageSizeLimit(iMessageSizeLimit);
                }
                else {
                    errors = new ActionErrors();
                    errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidNegativeMessageSizeLimit"));
                    errors.add("mMessageSizeLimit_String", new ActionError("hosted/listservList.err.fieldMarker"));
                }
            }
            else {
                // An empty size field means no size limit, stored as 0.
                mListservListHeader.setmMessageSizeLimit(0);
            }
        }
        catch (NumberFormatException e) {
            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidNonIntegerMessageSizeLimit"));
            errors.add("mMessageSizeLimit_String", new ActionError("hosted/listservList.err.fieldMarker"));
        }

        // -1 marks a value that was not parsed, so the cross-check below runs only when both
        // fields parsed to positive numbers.
        int iDailyMessagesPerList = -1;
        int iDailyMessagesPerSubscriber = -1;

        try {
            if (!mDailyMessagesPerList_String.isEmpty()) {
                iDailyMessagesPerList = Integer.parseInt(mDailyMessagesPerList_String);

                if (iDailyMessagesPerList > 0) {
                    mListservListHeader.setmDailyMessagesPerList(iDailyMessagesPerList);
                }
                else {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidZeroOrNegativeDailyMessagesPerList"));
                    errors.add("mDailyMessagesPerList_String", new ActionError("hosted/listservList.err.fieldMarker"));
                }
            }
            else {
                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidEmptyDailyMessagesPerList"));
                errors.add("mDailyMessagesPerList_String", new ActionError("hosted/listservList.err.fieldMarker"));
            }
        }
        catch (NumberFormatException e) {
            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidNonIntegerDailyMessagesPerList"));
            errors.add("mDailyMessagesPerList_String", new ActionError("hosted/listservList.err.fieldMarker"));
        }

        try {
            if (!mDailyMessagesPerSubscriber_String.isEmpty()) {
                iDailyMessagesPerSubscriber = Integer.parseInt(mDailyMessagesPerSubscriber_String);

                if (iDailyMessagesPerSubscriber > 0) {
                    mListservListHeader.setmDailyMessagesPerSubscriber(iDailyMessagesPerSubscriber);
                }
                else {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidZeroOrNegativeDailyMessagesPerSubscriber"));
                    errors.add("mDailyMessagesPerSubscriber_String", new ActionError("hosted/listservList.err.fieldMarker"));
                }
            }
            else {
                // An empty per-subscriber field clears the limit, stored as 0.
                mListservListHeader.setmDailyMessagesPerSubscriber(0);
            }
        }
        catch (NumberFormatException e) {
            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidNonIntegerDailyMessagesPerSubscriber"));
            errors.add("mDailyMessagesPerSubscriber_String", new ActionError("hosted/listservList.err.fieldMarker"));
        }


        // By this point both values have already been written to the header. For example, 50 per
        // list and 60 per subscriber store both and still add an error.
        if (iDailyMessagesPerList > 0 && iDailyMessagesPerSubscriber > 0) {
            if(iDailyMessagesPerSubscriber > iDailyMessagesPerList){
                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add("errors", new ActionError("hosted/listservList/postingRestrictions.err.tooManyDailyMessagesPerSubscriber"));
                errors.add("mDailyMessagesPerSubscriber_String", new ActionError("hosted/listservList.err.fieldMarker"));
            }
        }

        return errors;
    }

    @Override
    public String getListNameSuffix() {
        return getmListnameSuffix();
    }

    /**
     * Imported status comes from the import settings sub-form, not from a field of this form.
     */
    @Override
    public boolean isImportedList() {
        return mImportSettingsForm.ismImportedList();
    }

    @Override
    public String getmListnameSuffix() {
        return mListnameSuffix;
    }

    /**
     * Marks the form changed only when the value really differs, so posting back the same suffix
     * leaves the change flag alone.
     */
    public void setmListnameSuffix(String listnameSuffix) {
        if (!Util.areObjectsEqual(mListnameSuffix, listnameSuffix)) {
            mListnameSuffix = listnameSuffix;
            setChanged(true);
        }
    }

    public String getmMessageSizeLimit_String() {
        return mMessageSizeLimit_String;
    }

    /**
     * The three text setters only mark the form changed. The header value stays as it was until
     * validateSizeAndMessageLimits parses the text.
     */
    public void setmMessageSizeLimit_String(String messageSizeLimit) {
        if (!Util.areObjectsEqual(mMessageSizeLimit_String, messageSizeLimit)) {
            mMessageSizeLimit_String = messageSizeLimit;
            setChanged(true);
        }
    }

    public String getmDailyMessagesPerList_String() {
        return mDailyMessagesPerList_String;
    }

    public void setmDailyMessagesPerList_String(String dailyMessagesPerList) {
        if (!Util.areObjectsEqual(mDailyMessagesPerList_String, dailyMessagesPerList)) {
            mDailyMessagesPerList_String = dailyMessagesPerList;
            setChanged(true);
        }
    }

    public String getmDailyMessagesPerSubscriber_String() {
        return mDailyMessagesPerSubscriber_String;
    }

    public void setmDailyMessagesPerSubscriber_String(String dailyMessagesPerSubscriber) {
        if (!Util.areObjectsEqual(mDailyMessagesPerSubscriber_String, dailyMessagesPerSubscriber)) {
            mDailyMessagesPerSubscriber_String = dailyMessagesPerSubscriber;
            setChanged(true);
        }
    }

    /**
     * Indexes the live header topics, so the header must have topics and the index must be in
     * range.
     */
    public ListservListTopic getmListTopic(int index) {
        return mListservListHeader.getmListTopics().elementAt(index);
    }

    public boolean ismNewTopicsSubscribedByDefault() {
        return mNewTopicsSubscribedByDefault;
    }

    public void setmNewTopicsSubscribedByDefault(boolean newTopicsSubscribedByDefault) {
        mNewTopicsSubscribedByDefault = newTopicsSubscribedByDefault;
    }

    public ListservListTopics getmListTopicsForReset() {
        return mListTopicsForReset;
    }

    public void setmListTopicsForReset(ListservListTopics listTopicsForReset) {
        mListTopicsForReset = listTopicsForReset;
    }

    public PetrifiableVector<String> getmOldTopicNames() {
        return mOldTopicNames;
    }

    /**
     * Petrifies the given vector itself, not a copy, so the caller's reference is affected too. A
     * null argument throws NullPointerException.
     */
    public void setmOldTopicNames(PetrifiableVector<String> oldTopicNames) {
        mOldTopicNames = oldTopicNames;
        mOldTopicNames.petrify();
    }

    public PetrifiableVector<String> getmNewTopicNames() {
        return mNewTopicNames;
    }

    /**
     * Same rule as setmOldTopicNames: the given vector is petrified in place and must not be null.
     */
    public void setmNewTopicNames(PetrifiableVector<String> newTopicNames) {
        mNewTopicNames = newTopicNames;
        mNewTopicNames.petrify();
    }

    //
    // SUBSCRIBERS LIST FORM PROPERTIES
    //

    public boolean ismModelAllowsDigest() {
        return mModelAllowsDigest;
    }

    public void setmModelAllowsDigest(boolean modelAllowsDigest) {
        mModelAllowsDigest = modelAllowsDigest;
    }

    public boolean ismModelAllowsIndex() {
        return mModelAllowsIndex;
    }

    @Override
    public boolean isIndexAvailable() {
        return ismModelAllowsIndex();
    }

    public void setmModelAllowsIndex(boolean modelAllowsIndex) {
        mModelAllowsIndex = modelAllowsIndex;
    }

    public boolean ismSubscribersWithInvalidNameFound() {
        return mSubscribersWithInvalidNameFound;
    }

    public void setmSubscribersWithInvalidNameFound(boolean subscribersWithInvalidNameFound) {
        mSubscribersWithInvalidNameFound = subscribersWithInvalidNameFound;
    }

    public boolean ismSubscribersWithoutNameFound() {
        return mSubscribersWithoutNameFound;
    }

    public void setmSubscribersWithoutNameFound(boolean subscribersWithoutNameFound) {
        mSubscribersWithoutNameFound = subscribersWithoutNameFound;
    }

    public String getmOriginalUnparsedHeader() {
        return mOriginalUnparsedHeader;
    }

    public void setmOriginalUnparsedHeader(String originalUnparsedHeader) {
        mOriginalUnparsedHeader = originalUnparsedHeader;
    }

    /**
     * Each call replaces the selected tab only when the current one is invalid. Posting
     * restrictions default to tab 4 for moderated discussion lists and to tab 0 for other types.
     */
    @Override
    public void initSelectedTabIDs() {
        final TabStateForm state = getTabState();
        state.setDefaultSelectedTabIDIfCurrentInvalid(ListservListWizardAction.LIST_TYPE_PAGE, 0);
        state.setDefaultSelectedTabIDIfCurrentInvalid(
            HostedListWizardActionBase.PROFILE_FIELDS_DETAILS_PAGE,
            0);
        state.setDefaultSelectedTabIDIfCurrentInvalid(ListservListWizardAction.LIST_OPTIONS_PAGE,
            0);
        if (mListservListHeader.getmListType() == ListservListType.MODERATED_DISCUSSION) {
            state.setDefaultSelectedTabIDIfCurrentInvalid(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE,
                4);
        } else {
            state.setDefaultSelectedTabIDIfCurrentInvalid(ListservListWizardAction.POSTING_RESTRICTIONS_PAGE,
                0);
        }
    }

    /**
     * Indexes here count only this list's own columns. They are shifted past the container columns
     * before reaching the superclass; for example, with 3 container columns, index 2 becomes 5.
     */
    @Override
    public void removeIndexFromNameColumnIndexes(int index) {
        super.removeIndexFromNameColumnIndexes(index + mContainerUserColumns.sizeOfAll());
    }

    /**
     * Uses the same shift by the container column count as removeIndexFromNameColumnIndexes.
     */
    @Override
    public void decrementFollowingNameColumnIndexes(int index) {
        super.decrementFollowingNameColumnIndexes(index + mContainerUserColumns.sizeOfAll());
    }

    /**
     * True only when the new header has digest set and the current one does not. For example, new
     * true with current false gives true, and both true give false.
     */
    public boolean changesWillSwitchOffPossibilityOfDigests(ListservListHeaderWrapper newHeader) {
        return newHeader.ismDigest() && !mListservListHeader.ismDigest();
    }

    /**
     * True when the new header has both digest and a non-NONE archive interval, while the current
     * header lacks digest or has interval NONE. For example, new digest with a monthly interval
     * and current without digest gives true.
     */
    public boolean changesWillSwitchOffPossibilityOfIndex(ListservListHeaderWrapper newHeader) {
        final ListservListHeaderWrapper current = getmListservListHeader();
        return newHeader.ismDigest() && newHeader.getmArchiveIntervalType() != ListservListArchiveIntervalType.NONE &&
            (!current.ismDigest() || current.getmArchiveIntervalType() == ListservListArchiveIntervalType.NONE);
    }

    /**
     * False when there are no current topics. Otherwise true when the new topics are null, differ
     * in count, or a current topic was moved.
     */
    public boolean changesWillRequireTopicsUpdate(ListservListTopics newTopics) {
        final ListservListTopics currentTopics = getmListservListHeader().getmListTopics();
        return currentTopics != null && (
            newTopics == null || newTopics.size() != currentTopics.size() || currentTopics.someTopicWasMoved());
    }
}
