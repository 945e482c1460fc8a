/*
 * Builds the "new" pulldown used both in the main menu bar and in explorer context menus, and
 * decides for each request which create actions it offers. The constructor adds a fixed sequence
 * of anonymous MenuItem subclasses and separators. Each item returns one of the ID constants from
 * getID and recomputes mVisible in its own prepareForDisplay. Some items also rewrite their text
 * key and action there, and a few write session attributes in menuItemClicked. The outer
 * prepareForDisplay reads the session, the explorer tree selection and the user's rights into
 * private flag fields that the items read. Those flags must therefore be computed before
 * super.prepareForDisplay runs and before any item is prepared.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MenuLocation;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerSection;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The "new" menu bar and context menu entries.<p>
 *
 */



public class CreateMenu extends PulldownMenu
{

    /**
     * Identifier of this menu, returned by the outer getID and passed as the last constructor
     * argument to every item and separator added here.
     */
    public static final String ID = "LUICreateMenu";
    /**
     * Per-item identifiers: each anonymous item below returns exactly one of these from getID, so
     * other code can find an item by its constant. The string values are what get compared, not
     * the constant names.
     */
    public static final String CREATE_JOB_FOLDER = "createJobFolder";
    public static final String CREATE_TARGET_GROUP = "createTargetGroup";
    public static final String CREATE_TARGET_GROUP_FOLDER = "createTargetGroupFolder";
    public static final String CREATE_SUBSCRIBER_LIST = "createSubscriberList";
    public static final String CONVERT_ADVANCED_LIST = "convertAdvancedList";
    public static final String CREATE_LIST_FOLDER = "createListFolder";
    public static final String CREATE_SUBSCRIBER_LIST_SEGMENT = "createSubscriberListSegment";
    public static final String CREATE_SUBSCRIBER_LIST_SEGMENT_FOLDER = "createSubscriberListSegmentFolder";
    public static final String CREATE_STANDARD_JOB = "createStandardJob";
    public static final String CREATE_ABSPLIT_JOB = "createABSplitJob";
    public static final String CREATE_STANDARD_JOB_AS_COPY = "createStandardJobAsCopy";
    public static final String CREATE_STANDARD_JOB_AS_FOLLOW_UP = "createStandardJobAsFollowUp";
    public static final String CREATE_ABSPLIT_JOB_AS_COPY_FROM_VARIANT = "createABSplitJobAsCopyFromVariant";
    public static final String CREATE_ABSPLIT_JOB_AS_COPY_FROM_PARENT = "createABSplitJobAsCopyFromParent";
    public static final String CREATE_COPIES_OF_SELECTED_JOBS = "createCopyOfSelectedJobs";
    public static final String CREATE_LOOKUP_TABLE = "createLookup";
    public static final String CREATE_LOOKUP_TABLE_FOLDER = "createLookupTableFolder";
    public static final String CREATE_CONTENT_TEMPLATE_FOLDER = "createContentTemplateFolder";
    public static final String CREATE_DROP_IN = "createDropIn";
    public static final String CREATE_DROP_IN_FOLDER = "createDropInFolder";
    public static final String CREATE_SENDER_PROFILE = "createSenderProfile";
    public static final String CREATE_SENDER_PROFILE_FOLDER = "createSenderProfileFolder";
    public static final String CREATE_REPORT = "createReport";
    /**
     * Built from the simple class name plus a fixed suffix, so the value is
     * "CreateMenu.createReportHereSessionKey"; renaming the class changes the key.
     */
    public static final String PREPARE_CREATE_REPORT_HERE_SESSION_KEY =
        CreateMenu.class.getSimpleName() + ".createReportHereSessionKey";
    public static final String CREATE_REPORT_ON_JOB = "createReportOnJob";
    public static final String CREATE_REPORT_ON_MULTIPLE_JOBS= "createReportOnMultipleJobs";
    public static final String CREATE_TEMPLATE_BASED_ON_STANDARD_JOB = "createTemplateBasedOnSelectedJob";
    public static final String CREATE_TEMPLATES_BASED_ON_SELECTED_JOBS = "createTemplatesBasedOnSelectedJobs";
    public static final String CREATE_DATA_SOURCE = "createDataSource";
    public static final String CREATE_REPORT_FOLDER = "createReportFolder";
    public static final String CREATE_GROUP_USER = "createGroupUser";
    public static final String CREATE_MESSAGE_SEQUENCE_LINK = "createMessageSequenceLink";
    public static final String CREATE_MESSAGE_SEQUENCE_LINKS = "createMessageSequenceLinks";

    /**
     * Session of the request last passed to prepareForDisplay; items use it in
     * ExplorerSection.isCurrentSection checks, so it is only meaningful after the outer
     * prepareForDisplay has run for the current request.
     */
    protected HttpSession mSession;
    /**
     * Explorer tree state fetched from the session in prepareForDisplay; several items read its
     * selected node, so they depend on it being refreshed first.
     */
    protected ExplorerTreeViewState mExplorerTreeViewState;
    /**
     * Set from isSelectedNodeAllowedAsPasteTarget(true) on each display, and false when the tree
     * throws NodeNotFoundException.
     */
    protected boolean mPasteAllowed;
    /**
     * Flags from here through mSelectedNodeType are recomputed on each successful outer
     * prepareForDisplay. On the early returns there they keep their values from the previous call,
     * but the menu itself stays hidden.
     */
    private boolean mUserIsDataAdmin;
    /**
     * True only in the warehouse explorer section and when the user's scope allows creating
     * subscriber lists.
     */
    private boolean mUserMayCreateSubscriberLists;
    /**
     * Combines a hidden user preference with the scope check for switching lists to advanced mode;
     * unlike mUserMayCreateSubscriberLists it carries no section check.
     */
    private boolean mUserMayConvertAdvancedLists;
    private boolean mUserMayCreateMultiListDatasets;
    /**
     * True when the list container cache yields at least one entry for the user; it picks between
     * the "default container" and "standard container" variants of the list items.
     */
    private boolean mDatasetExists;
    private boolean mUserMayCreateTargetGroups;
    private boolean mUserMayCreateContentTemplates;
    private boolean mUserMayCreateDropIns;
    private boolean mUserMayCreateSenderProfiles;
    private boolean mUserMayCreateReports;
    /**
     * True only in the mail jobs section with the CREATE right; mUserMayCreateABSplitJobs is
     * derived from it, so it also needs that section.
     */
    private boolean mUserMayCreateJobs;
    private boolean mUserMayCreateABSplitJobs;
    private boolean mUserMayCreateReportsOnSelectedJobs;
    /**
     * Type of the node selected in the explorer tree, compared by most items to decide where a
     * create action applies.
     */
    private ExplorerTreeNodeType mSelectedNodeType;


    /**
     * Constructs the "new" menu bar entry.
     *
     * @param currentUser data about the current user
     * @param selectedListModeMenuID the menu ID passed on to the pulldown menu
     */

    public CreateMenu(
        final User currentUser,
        final String selectedListModeMenuID)
    {
        // The selected list mode menu ID is passed through unchanged. The icon and text key
        // identify the top-level "new" entry.
        super(
            "menu.create.menuName",
            "svg:menu.new",
            selectedListModeMenuID,
            false);

        // Standard mail job: forwards to a named forward, and calls showBusy() on the client while
        // the request runs.
        addItem(
            new MenuItem(
                "menu.create.mailJob",
                "createMailJobWithDefaultRecipients",
                PulldownMenuItemBase.URLType.FORWARD,
                "showBusy()",
                null, null, "svg:menu.newStandardJob",
                ID)
            {

                // Every item overrides getID with a fixed constant, so the ID does not depend on
                // the item's text key, which some items change at display time.
                @Override
                public synchronized String getID()
                {
                    return CREATE_STANDARD_JOB;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Overwrites whatever the base preparation set: shown when jobs may be created
                    // and the menu is either not a navigation pane context menu or was opened on
                    // the mail job parent node.
                    mVisible =
                        mUserMayCreateJobs && isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType.MAIL_JOB_PARENT);
                }

            });


        addItem(
           new MenuItem(
                "menu.create.abSplitJob",
                "/createABSplitJob_prepareForNewJobWithDefaultRecipients.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                "showBusy()",
                null, null, "svg:menu.newABSplitJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_ABSPLIT_JOB;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    mVisible =
                        mUserMayCreateABSplitJobs && isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType.MAIL_JOB_PARENT);
                }

            });


        // Copy of the current standard job; it shares its action with the "copies of selected
        // jobs" item but has different visibility rules.
        addItem(
            new MenuItem(
                "menu.create.mailJobAsCopy",
                "/jobList_copySelectedJobs.action",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.copyJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_STANDARD_JOB_AS_COPY;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                     super.prepareForDisplay(context);

                    if (mVisible)
                    {
                        try
                        {
                            HttpSession session = context.getSession();

                            // Visible only in the job area on the mail job parent node, and only
                            // if the current session job is not an A/B split variant; variants are
                            // handled by the A/B split copy item instead.
                            mVisible =
                                mUserMayCreateJobs &&
                                mSelectedNodeType == ExplorerTreeNodeType.MAIL_JOB_PARENT &&
                                ApplicationArea.get(session) == ApplicationArea.JOB &&
                                !((MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY)).isABSplitVariantJob()
                                ;
                        }
                        catch (InvalidUsageException e)
                        {
                            // getFromSessionSafely signals a missing or unusable session job with
                            // InvalidUsageException; the item is then hidden rather than failing
                            // the whole menu.
                            mVisible = false;
                        }
                    }
                }

            });


        // Bulk copy of selected jobs, shown only on the explorer page.
        addItem(
            new MenuItem(
                "menu.create.createCopiesOfSelectedJobs",
                "/jobList_copySelectedJobs.action",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.copyJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_COPIES_OF_SELECTED_JOBS;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    if (mVisible)
                    {
                    	try
                    	{
                        	// Needs more than one selected job. Example: two selected jobs give a
                        	// count of 2 > 1, so the item shows; a single selection leaves this
                        	// item hidden and the single-copy item applies instead.
                        	mVisible =
                        		mUserMayCreateJobs &&
                        		context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
	                            mSelectedNodeType == ExplorerTreeNodeType.MAIL_JOB_PARENT &&
	                            ((JobList) LUIMain.getFromSessionSafely(
	                                context.getSession(), JobList.SESSION_KEY)).getSelectedJobsCount() > 1
	                            ;
                    	}
                        catch (InvalidUsageException e)
                        {
                            mVisible = false;
                        }
                    }
                }

            });


        // First of two A/B split copy items with the same text key. This one copies from a variant
        // job; the next copies from the parent A/B split job.
        addItem(
            new MenuItem(
                "menu.create.abSplitJobAsCopy",
                "/jobList_copySelectedJobs.action",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.copyJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_ABSPLIT_JOB_AS_COPY_FROM_VARIANT;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    if (mVisible)
                    {
                        HttpSession session = context.getSession();

                        // Same guard as the other job items, but based on the A/B split
                        // permission, which already implies the plain job permission.
                        mVisible =
                            mUserMayCreateABSplitJobs &&
                            mSelectedNodeType == ExplorerTreeNodeType.MAIL_JOB_PARENT &&
                            ApplicationArea.get(session) == ApplicationArea.JOB
                            ;

                        if (mVisible)
                        {
                            // Uses getAttribute directly, so a missing session job is a null check
                            // here rather than an exception.
                            MailJob job = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
                            if (job != null)
                            {
                                // Visible only when the current job is a variant of an A/B split
                                // job.
                                mVisible = job.isABSplitVariantJob();
                            }
                            else
                            {
                                mVisible = false;
                            }
                        }
                    }
                }
            }
            );


        // Companion of the variant item: it uses a different action that copies the current A/B
        // split job itself.
        addItem(
            new MenuItem(
                "menu.create.abSplitJobAsCopy",
                "/jobList_copyCurrentABSplitJob.action",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.copyJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_ABSPLIT_JOB_AS_COPY_FROM_PARENT;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    if (mVisible)
                    {
                        HttpSession session = context.getSession();

                        mVisible =
                            mUserMayCreateABSplitJobs &&
                            mSelectedNodeType == ExplorerTreeNodeType.MAIL_JOB_PARENT &&
                            ApplicationArea.get(session) == ApplicationArea.JOB
                            ;

                        if (mVisible)
                        {
                            // A current MailJob in the session means the variant item applies, so
                            // this one hides. Because one requires a MailJob and the other
                            // requires its absence, the two never show together.
                            MailJob job = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
                            if (job != null)
                            {
                                mVisible = false;
                            }
                            else
                            {
                                // Without a MailJob, the item shows only if an ABSplitJob is
                                // stored under its own session key.
                                mVisible = session.getAttribute(ABSplitJob.SESSION_KEY) != null;
                            }
                        }

                    }
                }
            }
            );


        // Follow-up job based on the current job; besides the visibility rules it also records the
        // source job when clicked.
        addItem(
            new MenuItem(
                "menu.create.mailJobAsFollowUp",
                "createNewFollowUpStandardJob",
                PulldownMenuItemBase.URLType.FORWARD,
                "showBusy()",
                null, null, "svg:menu.followupJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_STANDARD_JOB_AS_FOLLOW_UP;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                     super.prepareForDisplay(context);

                    if (mVisible)
                    {
                        try
                        {
                            HttpSession session = context.getSession();

                            // A local flag is used so that the session job is only looked up once
                            // the cheap permission, node and area checks pass.
                            boolean visible =
                                    mUserMayCreateJobs &&
                                    mSelectedNodeType == ExplorerTreeNodeType.MAIL_JOB_PARENT &&
                                    ApplicationArea.get(session) == ApplicationArea.JOB
                                    ;

                            if (visible)
                            {
                                MailJob job =
                                    (MailJob)LUIMain.getFromSessionSafely(
                                        session, MailJob.SESSION_KEY);

                                // job is never null-checked here; a missing job is expected to
                                // surface as InvalidUsageException from getFromSessionSafely,
                                // which the catch below turns into a hidden item.
                                RecipientsBase recipients = job.getmRecipients();

                                // Reads as (handled OK or recipients complete) AND ((tracking on
                                // AND personal tracking AND recipients not of either listserv
                                // type) OR hosted recipients). Example: a job in state HANDLED_OK
                                // with hosted recipients passes even with tracking off.
                                mVisible =
                                    (job.getmState() == StateType.HANDLED_OK || recipients.ismComplete()) &&
                                    (job.isTrackingOn() &&
                                        job.getTrackingType() == TrackingType.PERSONAL &&
                                        (recipients.getmRecipientsType() != RecipientsType.LISTSERV_SELECT &&
                                        recipients.getmRecipientsType() != RecipientsType.LISTSERV_LIST) ||
                                    job.hasHostedRecipients());

                                // Hosted recipients are then narrowed further: if the source is a
                                // hosted recipient list marked as standard post, the follow-up is
                                // withheld. The cast to Recipients is only reached when
                                // hasHostedRecipients is true.
                                if (mVisible && job.hasHostedRecipients())
                                {
                                    RecipientsSource source = ((Recipients)recipients).getmSource();
                                    if (source instanceof HostedRecipientListSource &&
                                        ((HostedRecipientListSource)source).isStandardPost())
                                    {
                                        mVisible = false;
                                    }
                                }
                            }
                            else
                            {
                                mVisible = false;
                            }
                        }
                        catch (InvalidUsageException e)
                        {
                            // Any InvalidUsageException from the session lookups hides the item.
                            mVisible = false;
                        }
                    }
                }


                @Override
                public synchronized void menuItemClicked(final HttpSession session, final String param)
                    throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException,
                    ZXRemoteException
                {
                    // The base click handling runs first; then the job that is current at click
                    // time is copied to the follow-up source key. The forward target can read it
                    // there even if MailJob.SESSION_KEY is later replaced.
                    super.menuItemClicked(session, param);

                    session.setAttribute(
                        MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY,
                        session.getAttribute(MailJob.SESSION_KEY));
                }

            });


        // Folder creation in the jobs tree: the empty HREF plus an onClick that returns false
        // keeps the browser from navigating and lets client script start the inline folder
        // creation.
        addItem(
            new MenuItem(
                "menu.create.jobFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_JOB_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Assumes a selected node exists; the outer prepareForDisplay returns early
                    // when there is none.
                    TreeViewState.SelectedNode node = mExplorerTreeViewState.getmSelectedNode();

                    // Hidden for admins. Otherwise shown on the explorer page when the selection
                    // is a job folder, or a JOBS_BY_FOLDERS anchor that accepts drops. It does not
                    // check mUserMayCreateJobs.
                    mVisible =
                        !currentUser.isAdmin() &&
                        context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                        (node.getmNodeContent() instanceof JobFolderNodeContent ||
                        node.getmNodeContent() instanceof ExplorerTreeAnchorNodeContent &&
                            ((ExplorerTreeAnchorNodeContent) node.getmNodeContent()).mAnchorType ==
                                ExplorerTreeAnchorType.JOBS_BY_FOLDERS &&
                            ((ExplorerTreeAnchorNodeContent) node.getmNodeContent()).mAcceptDrop);
                }

            });

        // Singular and plural sequence link items share the same client dialog and differ only in
        // how many jobs must be selected.
        addItem(
                new MenuItem(
                    "menu.create.addMessageSequenceLink",
                    "",
                    PulldownMenuItemBase.URLType.HREF,
                    "openAddSequenceLinksPopupDialog(); return false",
                    null, null, "svg:menu.addSequenceLink",
                    ID)
                {

                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_MESSAGE_SEQUENCE_LINK;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        JobList _jobList = (JobList) context.getSession().getAttribute(JobList.SESSION_KEY);

                        // Needs exactly two selected jobs and is never shown in the navigation
                        // pane context menu; a missing job list hides it.
                        mVisible =
                            !currentUser.isAdmin() &&
                            context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                            mMenuLocation != MenuLocation.NAVIGATION_PANE_CONTEXT_MENU &&
                            _jobList != null && _jobList.getSelectedJobsCount() == 2;
                    }
                });

        addItem(
                new MenuItem(
                    "menu.create.addMessageSequenceLinks",
                    "",
                    PulldownMenuItemBase.URLType.HREF,
                    "openAddSequenceLinksPopupDialog(); return false",
                    null, null, "svg:menu.addSequenceLink",
                    ID)
                {

                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_MESSAGE_SEQUENCE_LINKS;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        JobList _jobList = (JobList) context.getSession().getAttribute(JobList.SESSION_KEY);

                        // Plural variant: shown for three or more selected jobs, so for any count
                        // exactly one of the two link items can apply.
                        mVisible =
                            !currentUser.isAdmin() &&
                            context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                            mMenuLocation != MenuLocation.NAVIGATION_PANE_CONTEXT_MENU &&
                            _jobList != null && _jobList.getSelectedJobsCount() > 2;
                    }
                });

        // Separators group the entries: jobs, then reports and templates, then lists, lookup
        // tables, target groups, content templates, drop-ins and sender profiles, and finally
        // group users.
        addItem(
            new PulldownMenuSeparator(
                ID)
                );


        // Report creation: the constructor gives an HREF with no onClick, and prepareForDisplay
        // then chooses between a client-side dialog and a page action.
        addItem(
            new MenuItem(
                "menu.create.report",
                "",
                PulldownMenuItemBase.URLType.HREF,
                null,
                null, null, "svg:menu.newReport",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_REPORT;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);


                    // Starts from the reports permission alone, which already requires the reports
                    // section; the base preparation result is discarded.
                    mVisible = mUserMayCreateReports;

                    if (mVisible)
                    {
                        ExplorerTreeNodeType nodeType = null;
                        boolean actionIsAppropriate = false;
                        HttpSession session = context.getSession();

                        try
                        {
                            ExplorerTreeViewState treeViewState =
                                ExplorerTreeUtil.getTreeViewFromSession(session);

                            // An InvalidUsageException while reading the tree leaves nodeType null
                            // and actionIsAppropriate false; the item then navigates to the
                            // reports page instead of opening the dialog in place.
                            nodeType = treeViewState.getSelectedNodeType();

                            // The dialog can open in place only when a report-related node is
                            // selected: the report parent, a data source, a user-defined report or
                            // its parent.
                            actionIsAppropriate =
                                nodeType == ExplorerTreeNodeType.REPORT_PARENT ||
                                nodeType == ExplorerTreeNodeType.REPORT_DATA_SOURCE ||
                                nodeType == ExplorerTreeNodeType.USER_DEFINED_REPORT ||
                                nodeType == ExplorerTreeNodeType.USER_DEFINED_REPORT_PARENT;
                        }
                        catch (InvalidUsageException e)
                        {
                            // Do nothing.
                        }

                        // Outside the navigation pane context menu, the item gives way to the job
                        // report items. It hides when, in the job area, at least one job is
                        // selected and all selected jobs are handled.
                        if (mMenuLocation != MenuLocation.NAVIGATION_PANE_CONTEXT_MENU)
                        {
	                        JobList jobList =
	                            (JobList) session.getAttribute(JobList.SESSION_KEY);

	                        // Example: main menu bar, job area, two handled jobs selected makes
	                        // all four disjuncts false, so the item hides and "report on multiple
	                        // jobs" can take over. With zero selected jobs the last disjunct keeps
	                        // it visible.
	                        mVisible =
	                            ApplicationArea.get(session) != ApplicationArea.JOB ||
	                            jobList == null || !jobList.isOnlyHandledJobsSelected() ||
	                            jobList.getSelectedJobsCount() == 0;
                        }
                        else
                        {
                            // In the navigation pane context menu the item shows only on the
                            // user-defined report parent node.
                            mVisible = nodeType == ExplorerTreeNodeType.USER_DEFINED_REPORT_PARENT;
                        }

                        if (mVisible)
                        {
	                        // The item object is kept across displays, so each branch rewrites the
	                        // click and action fields it needs instead of relying on the
	                        // constructor values.
	                        if (context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
	                            actionIsAppropriate)
	                        {
	                            // Opens the create dialog by script and returns false so the HREF
	                            // does not navigate.
	                            mOnClick = "prepareForCreateReport(); return false";
	                            mActionType = PulldownMenuItemBase.URLType.HREF;
	                        }
	                        else
	                        {
	                            // Otherwise the click goes to a page action that shows the reports
	                            // view with the create dialog. mActionURL is cleared so it is not
	                            // kept from an earlier display.
	                            mOnClick = null;
	                            mAction = "/explorerNavigation_showReportsWithCreateDialog.action";
	                            mActionURL = null;
	                            mActionType = PulldownMenuItemBase.URLType.PAGE;
	                        }
                        }
                    }
                }

            });


        addItem(
            new MenuItem(
                "menu.create.reportSingleJob",
                "/jobReport_prepareForQuickReport.action",
                PulldownMenuItemBase.URLType.PAGE,
                null,
                null, null, "svg:menu.newReport",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_REPORT_ON_JOB;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    HttpSession session = context.getSession();

                    // Report on one job: needs the report right in the mail jobs section, the job
                    // area, and any location except the navigation pane context menu.
                    mVisible =
                        mUserMayCreateReportsOnSelectedJobs &&
                        mMenuLocation != MenuLocation.NAVIGATION_PANE_CONTEXT_MENU &&
                        ApplicationArea.get(session) == ApplicationArea.JOB;

                    if (mVisible)
                    {
                        JobList jobList =
                            (JobList) session.getAttribute(JobList.SESSION_KEY);

                        // Requires exactly one selected job and that it is handled.
                        boolean fullHandledJobSelected =
                            jobList!=null && jobList.getSelectedJobsCount()==1 && jobList.isOnlyHandledJobsSelected();

                        mVisible = fullHandledJobSelected;

                        if(fullHandledJobSelected)
                        {
                        	//making sure that the selected job has a tracker job reference
                        	Collection<String> selectedJobs = jobList.getSelectedJobs();
                        	// With the count already 1, the first element of the selected IDs is
                        	// the single selected job; a null collection yields no job.
                        	String selectedJobId = (selectedJobs==null)? null : selectedJobs.iterator().next();
                        	MailJob job = (selectedJobId==null)? null : LUIMain.getJobCache().getJob(selectedJobId);

                        	// A tracker job reference of -1 is treated as none; without a tracker
                        	// reference there is nothing to report on, so the item hides.
                        	mVisible = (job!=null && job.getmTrackerJobRef()!=-1);
                        }
                    }
                }

            });


        addItem(
            new MenuItem(
                "menu.create.reportMultipleJobs",
                "/jobReport_prepareForQuickReport.action",
                PulldownMenuItemBase.URLType.PAGE,
                null,
                null, null, "svg:menu.newReport",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_REPORT_ON_MULTIPLE_JOBS;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    HttpSession session = context.getSession();

                    // Same preconditions as the single-job report item.
                    mVisible =
                        mUserMayCreateReportsOnSelectedJobs &&
                        mMenuLocation != MenuLocation.NAVIGATION_PANE_CONTEXT_MENU &&
                        ApplicationArea.get(session) == ApplicationArea.JOB;

                    if (mVisible)
                    {
                    	// Defaults to hidden; only a matching job found in the loop below turns it
                    	// on.
                    	mVisible = false;
                    	JobList jobList =
                            (JobList) session.getAttribute(JobList.SESSION_KEY);

                        // Needs more than one selected job, all handled, and a non-null selection
                        // collection before the jobs are looked up in the job cache.
                        if(jobList!=null && jobList.isOnlyHandledJobsSelected() && jobList.getSelectedJobsCount()>1
                        		&& jobList.getSelectedJobs()!=null)
                        {
                        	Iterator<String> selectedJobsIDs = jobList.getSelectedJobs().iterator();
                        	while(selectedJobsIDs.hasNext())
                        	{
                        		String jobID = selectedJobsIDs.next();
                        		MailJob job = LUIMain.getJobCache().getJob(jobID);
                        		// Jobs missing from the cache or with tracker ref -1 are skipped.
                        		// Example: three selected jobs where only the last has a tracker
                        		// reference still show the item.
                        		if(job!=null && job.getmTrackerJobRef()!=-1)
                        		{
                        			//one selected job with a tracker job reference is enough
                        			mVisible = true;
                        			break;
                        		}
                        	}
                        }
                    }
                }

            });


        addItem(
                new MenuItem(
                    "menu.create.templateBasedOnStandardJob",
                    "/jobList_createTemplatesBasedOnSelectedJobs.action",
                    PulldownMenuItemBase.URLType.PAGE,
                    "showBusy()",
                    null, null, "svg:menu.newUserTemplateBasedOnJob",
                    ID)
                {

                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_TEMPLATE_BASED_ON_STANDARD_JOB;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        HttpSession session = context.getSession();

                        JobList jobList = (JobList) context.getSession().getAttribute(JobList.SESSION_KEY);

                        // Keeps the base preparation result and adds: job area, a job list in the
                        // session, and exactly one selected job.
                        mVisible = mVisible &&
                            	ApplicationArea.get(session) == ApplicationArea.JOB && jobList!=null && jobList.getSelectedJobsCount() == 1;
                    }
                });

        
        addItem(
            new MenuItem(
                "menu.create.templatesOnSelectedJobs",
                "/jobList_createTemplatesBasedOnSelectedJobs.action",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.newUserTemplateBasedOnJob",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_TEMPLATES_BASED_ON_SELECTED_JOBS;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    HttpSession session = context.getSession();

                    JobList jobList = (JobList) context.getSession().getAttribute(JobList.SESSION_KEY);

                    // Plural template item: more than one selected job, so at most one of the two
                    // template items shows for a given selection.
                    mVisible = mVisible &&
                        	ApplicationArea.get(session) == ApplicationArea.JOB && jobList!=null && jobList.getSelectedJobsCount() > 1;
                }
            });


        addItem(
            new MenuItem(
                "menu.create.dataSource",
                "/explorerTreeView.do?action=prepareForCreateReportDataSource",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.newReportDataSource",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_DATA_SOURCE;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // The data source item depends only on the selected node, not on any
                    // permission flag computed by the outer menu.
                    TreeViewNodeContent nodeContent =
                        mExplorerTreeViewState.getmSelectedNode().getmNodeContent();

                    if (nodeContent instanceof ReportTreeNodeContent)
                    {
                        Integer reportID =
                            ((ReportTreeNodeContent) nodeContent).getReportId();
                        // The report ID from the selected report node is checked against the user
                        // passed to the constructor for the EDIT_REPORT right; any other node type
                        // hides the item.
                        mVisible = currentUser.hasRightForReport(reportID, UserRightType.EDIT_REPORT);
                    }
                    else
                    {
                        mVisible = false;
                    }
                }
            });


        addItem(
            new MenuItem(
                "menu.create.reportFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_REPORT_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Report folder creation: reports permission, explorer page, and the
                    // user-defined report parent node selected.
                    mVisible =
                        mUserMayCreateReports &&
                        context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                        mSelectedNodeType == ExplorerTreeNodeType.USER_DEFINED_REPORT_PARENT;
                }

            });


        addItem(
            new PulldownMenuSeparator(
                ID)
            );


        // Subscriber list: text key and action start as null because prepareForDisplay sets both
        // according to the selected node, or hides the item.
        addItem(
            new MenuItem(
                null,
                null,
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.newSubscriberList",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_SUBSCRIBER_LIST;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Requires the base visibility, dataset administration rights, and the
                    // subscriber list permission, which already implies the warehouse section.
                    mVisible =
                        mVisible && mUserIsDataAdmin && mUserMayCreateSubscriberLists;

                    if (mVisible)
                    {
                        // Branches are tried in order. On the dataset parent with no dataset yet,
                        // the new list comes with a new default list container.
                        if (mSelectedNodeType == ExplorerTreeNodeType.DATASET_PARENT &&
                            ! mDatasetExists)
                        {
                            // Each branch sets text key, action and a null action URL together,
                            // because the same item object is reused for different node types.
                            mTextKey = "menu.create.subscriberListAndDefaultListContainer";

                            mAction = "/hostedList/selectContainer.do?newListContainerType="
                                + HostedListForm.ListContainerType.NEW_DEFAULT;
                            mActionURL = null;
                        }

                        else if (mSelectedNodeType == ExplorerTreeNodeType.DATASET_PARENT &&
                            mUserMayCreateMultiListDatasets)
                        {
                            // With datasets present on the dataset parent, a standard container is
                            // offered only if multi-list datasets are allowed; otherwise no later
                            // branch matches and the item hides.
                            mTextKey = "menu.create.subscriberListAndStandardListContainer";

                            mAction = "/hostedList/selectContainer.do?newListContainerType="
                                + HostedListForm.ListContainerType.NEW_STANDARD;
                            mActionURL = null;
                        }

                        else if (mSelectedNodeType == ExplorerTreeNodeType.DATASET)
                        {
                            // On a dataset node, the list is created in that existing container.
                            mTextKey = "menu.create.subscriberListInThisListContainer";

                            mAction = "/hostedList/selectContainer.do?newListContainerType="
                                + HostedListForm.ListContainerType.EXISTING;
                            mActionURL = null;
                        }

                        else if (mSelectedNodeType == ExplorerTreeNodeType.LIST_CATEGORY)
                        {
                            // On a list category node, the list also goes into an existing
                            // container; only the wording differs from the dataset case.
                            mTextKey = "menu.create.subscriberListInThisListFolder";

                            mAction = "/hostedList/selectContainer.do?newListContainerType="
                                + HostedListForm.ListContainerType.EXISTING;
                            mActionURL = null;
                        }

                        else if (mSelectedNodeType == ExplorerTreeNodeType.LIST &&
                            	 mExplorerTreeViewState.getmSelectedNode().getmNodeContent() instanceof HostedListWarehouseTreeNodeContent tc
                            	 	&& ! tc.isDatasetSingleListMode())
                        {
                        	// For a list node that is not in dataset single-list mode, the type of
                        	// the node at getSeqNoOfNextExistingNodeInPath picks the wording.
                        	// DATASET gives the "same list container" key, any other type the
                        	// "same list folder" key.
                        	ExplorerTreeNodeType fnt = mExplorerTreeViewState.getTypeOfNode(mExplorerTreeViewState.getSeqNoOfNextExistingNodeInPath());

                        	mTextKey = (fnt == ExplorerTreeNodeType.DATASET) ?
                        			"menu.create.subscriberListInSameListContainer"
                        			:
                        				"menu.create.subscriberListInSameListFolder";

                        	mAction = "/hostedList/selectContainer.do?newListContainerType="
                                + HostedListForm.ListContainerType.EXISTING;
                            mActionURL = null;
                        }

                        else
                        {
                            // Any other selection hides the item, including a list in dataset
                            // single-list mode.
                            mVisible = false;
                        }
                    }

                }

            });


        addItem(
            new MenuItem(
                null,
                null,
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.convertToHostedListservList",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CONVERT_ADVANCED_LIST;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Conversion is allowed for data admins who may either create subscriber lists
                    // or convert advanced lists.
                    mVisible =
                        mVisible && mUserIsDataAdmin && (mUserMayCreateSubscriberLists || mUserMayConvertAdvancedLists);

                    if (mVisible)
                    {
                        // Same node-based branches as the subscriber list item, but all of them
                        // point at the migrate action.
                        if (mSelectedNodeType == ExplorerTreeNodeType.DATASET)
                        {
                            mTextKey = "menu.create.advancedListInThisListContainer";

                            mAction = "/hostedList/migrateListservList.do?newListContainerType="
                                + HostedListForm.ListContainerType.EXISTING;
                            mActionURL = null;
                        }

                        else if (mSelectedNodeType == ExplorerTreeNodeType.LIST_CATEGORY)
                        {
                            mTextKey = "menu.create.advancedListInThisListFolder";

                            mAction = "/hostedList/migrateListservList.do?newListContainerType="
                                + HostedListForm.ListContainerType.EXISTING;
                            mActionURL = null;
                        }

                        else if (mSelectedNodeType == ExplorerTreeNodeType.LIST &&
                        		 !((HostedListWarehouseTreeNodeContent)mExplorerTreeViewState.getmSelectedNode().getmNodeContent()).isDatasetSingleListMode())
                        {
                        	// As in the subscriber list item, the type at
                        	// getSeqNoOfNextExistingNodeInPath selects container or folder
                        	// wording.
                        	ExplorerTreeNodeType fnt = mExplorerTreeViewState.getTypeOfNode(mExplorerTreeViewState.getSeqNoOfNextExistingNodeInPath());

                        	mTextKey = (fnt == ExplorerTreeNodeType.DATASET) ?
                        			"menu.create.advancedListInSameListContainer"
                        			:
                        				"menu.create.advancedListInSameListFolder";

                        	mAction = "/hostedList/migrateListservList.do?newListContainerType="
                                + HostedListForm.ListContainerType.EXISTING;
                            mActionURL = null;
                        }

                        else if (ExplorerSection.WAREHOUSE.isCurrentSection(mSession) &&
                            ! mDatasetExists)
                        {
                            // Unlike the subscriber list item, this no-dataset branch does not
                            // require the dataset parent node. Any selection in the warehouse
                            // section that the branches above did not match qualifies when no
                            // dataset exists.
                            mTextKey = "menu.create.advancedListAndDefaultListContainer";

                            mAction = "/hostedList/migrateListservList.do?newListContainerType="
                                + HostedListForm.ListContainerType.NEW_DEFAULT;
                            mActionURL = null;
                        }

                        else if (
                        		ExplorerSection.WAREHOUSE.isCurrentSection(mSession) &&
                        		mUserMayCreateMultiListDatasets &&
                        		mSelectedNodeType == ExplorerTreeNodeType.DATASET_PARENT)
                        {
                            // With datasets present, a new standard container is offered only on
                            // the dataset parent and only if multi-list datasets are allowed.
                            mTextKey = "menu.create.advancedListAndStandardListContainer";

                            mAction = "/hostedList/migrateListservList.do?newListContainerType="
                                + HostedListForm.ListContainerType.NEW_STANDARD;
                            mActionURL = null;
                        }

                        else
                        {
                            // All other cases hide the item.
                            mVisible = false;
                        }
                    }

                }

            });


        addItem(
            new MenuItem(
                "menu.create.listFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_LIST_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // List folders can be created under a dataset or a list category in the
                    // warehouse section, by data admins, if the base preparation left the item
                    // visible.
                    mVisible =
                        mVisible && mUserIsDataAdmin && ExplorerSection.WAREHOUSE.isCurrentSection(mSession) &&
                        	(mSelectedNodeType == ExplorerTreeNodeType.DATASET ||
                             mSelectedNodeType == ExplorerTreeNodeType.LIST_CATEGORY);

                }

            });

        addItem(
                new MenuItem(
                    "menu.create.subscriberListSegment",
                    "editSubscribersListSegment",
                    PulldownMenuItemBase.URLType.FORWARD,
                    null,
                    null, null, "svg:menu.newSubscriberListSegment",
                    ID)
                {

                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_SUBSCRIBER_LIST_SEGMENT;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        // List segments apply to a selected list or a segment folder.
                        mVisible =
                            mVisible && mUserIsDataAdmin &&
                            (mSelectedNodeType == ExplorerTreeNodeType.LIST ||
                            mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER);

                        if (mVisible)
                        {
                            // The current hosted list comes from the session; without one the item
                            // hides.
                            HostedListBase list =
                                (HostedListBase) context.getSession().getAttribute(
                                    HostedListBase.SESSION_KEY);

                            if (list != null)
                            {
                            	// Read locks are taken on the list's container and then on the
                            	// list. Try-with-resources releases them in reverse order, so the
                            	// list lock is released before the container lock.
                            	try(Sync.Lock l0 = Sync.getReadLock(list.getListContainer());
                            		 Sync.Lock l1 = Sync.getReadLock(list))
                            	{
                            		// The list must be completely defined and must not define its
                            		// columns by import.
                            		mVisible =
                                        list.isCompletelyDefined() &&
                                        !list.ismDefineColumnsByImport();
                            	}
                            }
                            else
                            {
                                mVisible = false;
                            }
                        }
                    }


                    @Override
                    public synchronized void menuItemClicked(
                        final HttpSession session, final String param)
                        throws InvalidUsageException, InternalServerException,
                        ActionException, ZXObjectStoreException,
                        ZXRemoteException
                    {
                        super.menuItemClicked(session, param);

                        // On click, the filter view data is built for the current hosted list if
                        // present, otherwise for the current list container. Both use the
                        // EDIT_SUBSCRIBERS_LIST_SEGMENT create type and -1L.
                        HostedListBase hostedList = (HostedListBase) session.getAttribute(
                            HostedListBase.SESSION_KEY);


                        SubscribersFilterViewData data;
                        if (hostedList != null)
                        {
                            data = new SubscribersFilterViewData(
                                session,
                                hostedList,
                                SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT,
                                -1L);
                        }
                        else
                        {
                            // The container is read from the session without a null check here.
                            ListContainer container = (ListContainer) session.getAttribute(
                                ListContainer.SESSION_KEY);

                            data = new SubscribersFilterViewData(
                                session,
                                container,
                                SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT,
                                -1L);
                        }

                        // The same data object is stored under both the filter view data key and
                        // the filter consumer key of the create type, so both lookups share one
                        // instance.
                        session.setAttribute(
                            SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT.getFilterViewDataSessionKey(),
                            data);
                        session.setAttribute(
                            SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT.mFilterConsumerSessionKey,
                            data);
                    }

                });


            addItem(
                new MenuItem(
                    "menu.create.subscriberListSegmentFolder",
                    "",
                    PulldownMenuItemBase.URLType.HREF,
                    "startCreateFolderUnderSelectedNode(); return false",
                    null, null, "svg:menu.newFolder",
                    ID)
                {

                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_SUBSCRIBER_LIST_SEGMENT_FOLDER;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        // The segment folder uses the same node and admin checks as the segment
                        // item.
                        mVisible =
                            mVisible && mUserIsDataAdmin &&
                                (mSelectedNodeType == ExplorerTreeNodeType.LIST ||
                                 mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER);

                        if (mVisible)
                        {
                            HostedListBase list =
                                (HostedListBase) context.getSession().getAttribute(
                                    HostedListBase.SESSION_KEY);

                            // Needs a session list that does not define columns by import. Unlike
                            // the segment item, it neither takes locks nor checks that the list is
                            // completely defined.
                            mVisible = (list != null && !list.ismDefineColumnsByImport());
                        }
                    }

                });


        addItem(
            new PulldownMenuSeparator(
                ID)
            );

        // Lookup table creation opens the selection list page in "new list" mode.
        addItem(
            new MenuItem(
                "menu.create.lookupTable",
                "/hosted/selectionList.do?newList=true",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.newLookupTable",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_LOOKUP_TABLE;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // This local currentUser, read from the session, shadows the constructor
                    // parameter of the same name; a missing session user hides the item.
                    User currentUser = (User) context.getSession().getAttribute(User.SESSION_KEY);

                    // Needs the lookup tables section, lookup table admin rights, and either a
                    // non-context-menu location or the lookup table parent node.
                    mVisible =
                        currentUser != null &&
                        ExplorerSection.LOOKUP_TABLES.isCurrentSection(mSession) &&
                        HostedUtil.isLookupTableAdmin(currentUser) &&
                        isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType.LOOKUP_TABLE_PARENT);
                }

            });


        addItem(
            new MenuItem(
                "menu.create.lookupTableFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_LOOKUP_TABLE_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // The folder item is gated by dataset admin rights, the explorer page, and the
                    // lookup table parent node.
                    mVisible =
                        mUserIsDataAdmin &&
                        context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                        mSelectedNodeType == ExplorerTreeNodeType.LOOKUP_TABLE_PARENT;
                }

            });


        //
        // TARGET GROUPS
        //

        addItem(
                new MenuItem(
                    "menu.create.targetGroup",
                    "/targetGroups/select.do?createNewTargetGroup=true",
                    PulldownMenuItemBase.URLType.PAGE,
                    "showBusy()",
                    null, null, "svg:menu.newTargetGroup",
                    ID)
                {

                    // Target group creation opens the select page with the create flag set.
                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_TARGET_GROUP;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        // The target group permission already includes the target groups section;
                        // context menus show the item only on the target group parent.
                        mVisible =
                            mUserMayCreateTargetGroups &&
                            isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType.TARGET_GROUP_PARENT);
                    }

                });


            addItem(
                new MenuItem(
                    "menu.create.targetGroupFolder",
                    "",
                    PulldownMenuItemBase.URLType.HREF,
                    "startCreateFolderUnderSelectedNode(); return false",
                    null, null, "svg:menu.newFolder",
                    ID)
                {

                    @Override
                    public synchronized String getID()
                    {
                        return CREATE_TARGET_GROUP_FOLDER;
                    }


                    @Override
                    public synchronized void prepareForDisplay(final PageContext context)
                        throws InternalServerException
                    {
                        super.prepareForDisplay(context);

                        // Target group folders additionally need the explorer page and the target
                        // group parent node, in any menu location.
                        mVisible =
                            mUserMayCreateTargetGroups &&
                            context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                            mSelectedNodeType == ExplorerTreeNodeType.TARGET_GROUP_PARENT;
                    }

                });


            addItem(
                    new PulldownMenuSeparator(
                        ID)
                    );


        // A CreateTemplateMenu entry is added between the target group group and the template
        // folder item, taking this menu's ID like every other entry here.
        addItem(
            new CreateTemplateMenu(ID)
            );

        addItem(
            new MenuItem(
                "menu.create.templateFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_CONTENT_TEMPLATE_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Template folders appear only in the main menu bar, in the content templates
                    // section, on the explorer page, with the user template parent node selected.
                    mVisible =
                        mUserMayCreateContentTemplates && ExplorerSection.get(context.getSession()) ==
                            ExplorerSection.CONTENT_TEMPLATES &&
                            context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                            mMenuLocation == MenuLocation.MAIN_MENU_BAR &&
                            mSelectedNodeType == ExplorerTreeNodeType.USER_TEMPLATE_PARENT;
                }

            });


        //
        // DROP INS
        //

        addItem(
            new MenuItem(
                "menu.create.dropIn",
                "/dropIns/selectDropIn.do",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.newDropIn",
                ID)
            {

                // Drop-in creation opens the drop-in selection page.
                @Override
                public synchronized String getID()
                {
                    return CREATE_DROP_IN;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Drop-in permission already requires the drop-ins section; context menus show
                    // the item only on the drop-in parent.
                    mVisible =
                        mUserMayCreateDropIns &&
                        isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType.DROP_IN_PARENT);
                }

            });


        addItem(
            new MenuItem(
                "menu.create.dropInFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_DROP_IN_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Folder variant: explorer page and drop-in parent node.
                    mVisible =
                        mUserMayCreateDropIns &&
                        context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                        mSelectedNodeType == ExplorerTreeNodeType.DROP_IN_PARENT;
                }

            });


        //
        // SENDER PROFILES
        //

        addItem(
            new MenuItem(
                "menu.create.senderProfile",
                "/selectProfile.do",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null, null, "svg:menu.newSenderProfile",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_SENDER_PROFILE;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Sender profile permission already requires its section; context menus show
                    // the item only on the sender profile parent.
                    mVisible =
                        mUserMayCreateSenderProfiles &&
                        isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType.SENDER_PROFILE_PARENT);
                }

            });


        addItem(
            new MenuItem(
                "menu.create.senderProfileFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startCreateFolderUnderSelectedNode(); return false",
                null, null, "svg:menu.newFolder",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_SENDER_PROFILE_FOLDER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Folder variant: explorer page and sender profile parent node.
                    mVisible =
                        mUserMayCreateSenderProfiles &&
                        context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                        mSelectedNodeType == ExplorerTreeNodeType.SENDER_PROFILE_PARENT;
                }

            });


        //
        // GROUP USERS
        //

        addItem(
            new PulldownMenuSeparator(
                ID)
            );


        // Group user creation is a Struts 2 action.
        addItem(
            new MenuItem(
                "menu.create.groupUser",
                "/groupAdministration/newUser_prepareForCreate.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                "showBusy()",
                null, null, "svg:menu.newGroupUser",
                ID)
            {

                @Override
                public synchronized String getID()
                {
                    return CREATE_GROUP_USER;
                }


                @Override
                public synchronized void prepareForDisplay(final PageContext context)
                    throws InternalServerException
                {
                    super.prepareForDisplay(context);

                    // Shown only in the main menu bar and only for group admins, judged by the
                    // user passed to the constructor rather than the session user.
                    mVisible =
                        mVisible && mMenuLocation == MenuLocation.MAIN_MENU_BAR && currentUser.isGroupAdmin();
                }

            });

    }

    /**
     * @return true if this is a context menu of a node of the given type or it is not a context menu of a node at all, false otherwise
     * */
    private boolean isForMainMenuOrForContextMenuOfGivenNode(ExplorerTreeNodeType nodeType)
	{
		// Returns true whenever the menu is not the navigation pane context menu. Otherwise it
		// returns true only if the selected node has the given type. Example: a context menu on
		// the target group parent, asked about DROP_IN_PARENT, gives false.
		return mMenuLocation != MenuLocation.NAVIGATION_PANE_CONTEXT_MENU ||
	    ( mSelectedNodeType == nodeType);
	}

	@Override
    public synchronized void prepareForDisplay(final PageContext context)
        throws InternalServerException
    {
        // Starts hidden, so each early return below leaves the whole menu invisible for this
        // request.
        mVisible = false;
        // Stores the session for the items, which check the current explorer section through
        // mSession.
        mSession = context.getSession();

        // The preferences are read before the try block; they are only used for the advanced list
        // conversion flag.
        PreferencesUser preferencesUser = PreferencesUser.getFromSession(mSession);

        User user;
        try
        {
            // Refreshes the tree state on every display, because items read the selected node from
            // this field.
            mExplorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(mSession);

            // Without a selected node no create action can be placed, so the menu stays hidden and
            // super.prepareForDisplay is not called.
            if (mExplorerTreeViewState.getmSelectedNode() == null)
            {
                return;
            }

            // Missing tree state or user surfaces as InvalidUsageException and is handled by the
            // catch below.
            user = (User) LUIMain.getFromSessionSafely(mSession,
                User.SESSION_KEY);
        }
        catch (InvalidUsageException e)
        {
            return;
        }

        // All flags below are derived once per display, so each item's checks reuse them instead
        // of querying the user repeatedly.
        mSelectedNodeType = mExplorerTreeViewState.getSelectedNodeType();

        // Dataset administration gates every list, segment and lookup folder item.
        mUserIsDataAdmin = user.hasUserRight(UserRightType.ADMIN_DATASETS);

        // Each "may create" flag pairs the current explorer section with a right, so a create
        // entry appears only in the section it belongs to.
        mUserMayCreateSubscriberLists = ExplorerSection.WAREHOUSE.isCurrentSection(mSession) &&
            user.isCreateSubscriberListsEnabledForScope();

        mUserMayCreateTargetGroups = ExplorerSection.TARGET_GROUPS.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS);

        mUserMayCreateContentTemplates =
            ExplorerSection.CONTENT_TEMPLATES.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.CONTENT_TEMPLATES);

        mUserMayCreateDropIns =
            ExplorerSection.DROP_INS.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.DROP_INS);

        mUserMayCreateSenderProfiles =
            ExplorerSection.SENDER_PROFILES.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.PROFILES);

        mUserMayCreateReports =
            ExplorerSection.REPORTS.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.CREATE_REPORT);

        // Uses the same CREATE_REPORT right as mUserMayCreateReports, but it is tied to the mail
        // jobs section, for reports on selected jobs.
        mUserMayCreateReportsOnSelectedJobs =
            ExplorerSection.MAIL_JOBS.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.CREATE_REPORT);

        // Plain job creation requires the mail jobs section and the CREATE right.
        mUserMayCreateJobs =
            ExplorerSection.MAIL_JOBS.isCurrentSection(mSession) &&
            user.hasUserRight(UserRightType.CREATE);

        // A/B split jobs need everything plain jobs need plus the user's A/B split permission.
        mUserMayCreateABSplitJobs =
            mUserMayCreateJobs && user.isABSplitJobsAllowed();

        // Checks whether at least one dataset exists.

        mDatasetExists = LUIMain.getListContainerCache().
            getEntrySeqNosOrdered(user).hasNext();

        // This flag has no section check; the list items that read it add their own node or
        // section conditions.
        mUserMayCreateMultiListDatasets = user.isCreateOfMultiListDatasetsAllowed();


        // The hidden preference is read with Boolean.FALSE as its default, and the result is
        // combined with the scope check for switching lists to advanced mode.
        mUserMayConvertAdvancedLists = preferencesUser.getDefaultEntry(
	        	      PreferencesUser.Key.HIDDEN__CONVERT_OR_CONE_LISTSERV_LIST_OPTION_SHOWN, Boolean.FALSE) &&
	        		  user.isSwitchListsToAdvancedModeEnabledForScope(true);

        try
        {
            // The paste check is kept separate; a node missing from the tree makes pasting
            // unavailable instead of failing the display.
            mPasteAllowed = mExplorerTreeViewState.isSelectedNodeAllowedAsPasteTarget(true);
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            mPasteAllowed = false;
        }

        // Visible only after every flag is set; super.prepareForDisplay is called last, so
        // anything it prepares sees the current values.
        mVisible = true;

        super.prepareForDisplay(context);
    }


    @Override
    public synchronized String getID()
    {
        // Returns the menu-level ID, distinct from the per-item constants returned by the
        // anonymous items.
        return ID;
    }

}
