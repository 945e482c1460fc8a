/*
 * Builds the "edit" pull-down menu for mail jobs and decides, on each page render, which of its
 * entries are shown. The constructor adds a fixed sequence of anonymous menu items, separators and
 * submenus. Each item overrides getID and prepareForDisplay and reads the private fields of the
 * enclosing menu. The menu's own prepareForDisplay fills those fields from the page context and
 * HTTP session: the current user, the job held in the session, and the job list with its selection
 * count. It then hands over to the base class, so the fields are already set whenever an item
 * reads them.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase.URLType;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.DeleteJobAction;
import com.mitevik.lui.actions2.EmailAddressListViewData;
import com.mitevik.lui.form.EditMultiJobTeamCollaborationForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerSection;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionError;

public class MailJobsEditMenu
extends PulldownMenu
{
    /**
     * Passed as the last constructor argument to every item, separator and submenu added here, and
     * returned by this menu's getID.
     */
    public static final String ID="LUIMailJobsEditMenu";

    /**
     * Each value is returned by the getID of exactly one item built in the constructor, so
     * changing a value changes the ID that item reports.
     */
    public static final String
        SELECT_FOR_EDIT="selectForEdit",
        COPY="copyJobs",
        CUT="cutJobs",
        JOB_INFO="jobInfo",
        RENAME="rename",
        RENAME_CONTENT_VARIANT="renameContentVariant",
        COPY_FROM_VARIANT="copyFromVariant",
        TEAM_COLLABORATION="teamCollaboration",
        MULTI_JOB_TEAM_COLLABORATION="multiJobTeamCollaboration",
        AUTHORIZE="authorizeStandard",
        REVOKE="revokeJobInSession",
        SUSPEND_ON_DEMAND="suspendOnDemand",
        RESUME_ON_DEMAND="resumeOnDemand",
        NEW_ON_DEMAND_ADDRESS="newOnDemandAddress",
        TRIGGER_SENDING="triggerDelivery",
        TRIGGER_SENDING_WITH_UPLOAD="triggerDeliveryWithUpload",
        STOP="stop",
        REOPEN="reopenJobInSession",
        REOPEN_ABSPLIT_PARENT="reopenParentOfJobInSession",
        CLOSE="closeJobInSession",
        CLOSE_ABSPLIT_PARENT="closeAbSplitJobInSession",
        RETRY_SENDING="retryDelivery",
        RESUME_SENDING="resumeDelivery",
        ARCHIVE="archiveStandardJob",
        DELETE_MULTIPLE_JOBS="deleteMultipleJobs",
        DELETE_NEW_JOB="deleteNewJob",
        DELETE_HANDLED_JOB="deleteHandledJob",
        VIEW_JOURNAL="viewJournal",
        VIEW_JOB_STATISTICS="viewJobStatistics",
        DOWNLOAD_SUMMARY="downloadSummary",
        TRIGGER_DELIVERY_NOTIFICATION="triggerDeliveryNotification",
        TRIGGER_TRACKING_NOTIFICATION="triggerTrackingNotification";

    /**
     * SINGLE is set only when a job is held in the session. The job-list path yields only NONE or
     * MULTI, even when exactly one row is selected.
     */
    private static enum JobsSelected
    {
        NONE,SINGLE,MULTI
    };

    /**
     * Every confirmation text is read from the bundle and escaped here, once, so the language of
     * the dialogs is fixed by the bundle passed in. currentUser is captured for the statistics
     * item and the development items. Those items judge the user given at construction, not the
     * session user at display time.
     */
    protected MailJobsEditMenu(
        final User currentUser,
        final String labelKey,
        final LUIResources bundle
        )
    {
        super(null, null, labelKey, true);

        this.addItem(
            new MenuItem("menu.mailJobs.edit", "workflow", URLType.FORWARD, "showBusy()", null, null, "svg:menu.editJob", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return SELECT_FOR_EDIT;
                }

                // Shown only for a job held in the session that is still in state NEW, whose user
                // has any job right, and only while the job definition page is not already open.
                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mHasAnyJobRight
                        && mSelectedJobDisplayInfo.mJobState == StateType.NEW
                        && !mEditJobPageOpen
                    ;
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.rename", "", URLType.HREF, null, null, null, "svg:menu.rename", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return RENAME;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Needs the explorer page for mail jobs as well as a selected job, because the
                    // rename pane it opens is part of that page.
                    this.mVisible =
                        mOnExplorerForJobs
                        && mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mHasChangeJobInfoRight;

                    if (this.mVisible) {
                        // Returning false from the onclick handler stops the browser from
                        // following the empty href, so only the script runs.
                        this.mOnClick = "showRenamePaneForJob('" + mSelectedJobDisplayInfo.mJobID + "'); return false;";
                    }
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.renameContentVariant", "", URLType.HREF, null, null, null, "svg:menu.rename", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return RENAME_CONTENT_VARIANT;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Shown only for a job with more than one content variant, and only on the
                    // jobs explorer page.
                    this.mVisible =
                        mOnExplorerForJobs
                        && mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mIsJobWithMultipleVariants;

                    if (this.mVisible) {
                        // Job ID and variant reference travel as one comma-joined argument. For
                        // job "J7" and variant 3 the handler becomes
                        // showRenamePaneForContentVariant('J7,3'); return false;.
                        this.mOnClick = "showRenamePaneForContentVariant('" + mSelectedJobDisplayInfo.mJobID + "," + mSelectedJobDisplayInfo.mContentVariantRef + "'); return false;";
                    }
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.jobInfo", "/selectDetail.do?detail=editJobInfo", URLType.PAGE, "showBusy()", null, null, "svg:menu.jobProperties", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return JOB_INFO;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Unlike rename, this item also shows outside the explorer, because its target
                    // is a detail page reached by URL.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mHasChangeJobInfoRight;
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.jobJournal", "jobJournal", URLType.FORWARD, "showBusy()", null, null, "svg:menu.jobJournal", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return VIEW_JOURNAL;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // The journal is offered for any job held in the session, whatever its state
                    // or the user's rights.
                    this.mVisible = mSelectedJobDisplayInfo != null;
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.teamCollaborationSingle", "/selectDetail.do?detail=collaboration", URLType.PAGE, "showBusy()", null, null, "svg:menu.teamCollaboration", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return TEAM_COLLABORATION;
                }

                // Unlike most items here, this one does not call the base prepareForDisplay.
                // Visibility and enabled state come only from the condition below.
                public synchronized void prepareForDisplay(PageContext pageContext)
                {
                    // Limited to users in group scope, to jobs that are not A/B split variants,
                    // and to users holding the assign right.
                    this.mVisible =
                        mIsGroupScope
                        && mSelectedJobDisplayInfo != null
                        && !mSelectedJobDisplayInfo.mIsABSplitVariant
                        && mSelectedJobDisplayInfo.mHasAssignRight;
                    this.mEnabled = this.mVisible;
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.teamCollaborationMultiple", "editMultiJobTeamCollaboration", URLType.FORWARD, "showBusy()", null, null, "svg:menu.teamCollaboration", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return MULTI_JOB_TEAM_COLLABORATION;
                }

                public synchronized void prepareForDisplay(PageContext pageContext)
                {
                    // Offered only on the job-list path with at least one selected row, since
                    // MULTI comes only from there. The user must also be in group scope.
                    this.mVisible =
                        mIsGroupScope
                        && mJobsSelected == JobsSelected.MULTI;
                    this.mEnabled = this.mVisible;
                }

                // Prepares the session form that the forward target uses, after the base click
                // handling has run.
                public void menuItemClicked(HttpSession session, String scope) throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException
                {
                    // If the base handler throws, no form is stored.
                    super.menuItemClicked(session, scope);

                    User sessionUser = (User) session.getAttribute(User.SESSION_KEY);
                    // A click without a logged-in user in the session is treated as invalid usage,
                    // not as a rights problem.
                    if (sessionUser == null) {
                        throw new InvalidUsageException();
                    }

                    // Only a non-admin user who belongs to a group gets the form. Admins and users
                    // without a group get the insufficient-rights error, so the forward target
                    // never receives a stale form for them.
                    if (!sessionUser.isAdmin() && sessionUser.getmGroup() != null) {
                        // Each click discards any earlier form and stores a fresh one, built from
                        // the session user, that user's reference and the fixed origin "explorer".
                        session.removeAttribute("editMultiJobTeamCollaborationForm");
                        session.setAttribute(
                            "editMultiJobTeamCollaborationForm",
                            new EditMultiJobTeamCollaborationForm(
                                sessionUser,
                                sessionUser.getmRef(),
                                "explorer"
                            )
                        );
                    }
                    else {
                        throw new ActionException(new ActionError("app.err.insufficientRights"));
                    }
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.copySettingsFromOtherVariant", "copyFromABSplitVariant", URLType.FORWARD, "showBusy()", null, null, "svg:menu.copyFromOtherVariant", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return COPY_FROM_VARIANT;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Copying settings between variants applies only to an A/B split variant that
                    // is still NEW. It also needs both the user-level create right and the job's
                    // manage-variants right.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mUserMayCreateJobs
                        && mSelectedJobDisplayInfo.mIsABSplitVariant
                        && mSelectedJobDisplayInfo.mJobState == StateType.NEW
                        && mSelectedJobDisplayInfo.mHasManageVariantsRight;
                }
            }
        );

        this.addItem(
            new PulldownMenuSeparator(MailJobsEditMenu.ID)
        );

        this.addItem(
            new MenuItem("menu.mailJobs.authorize", "/selectDetail.do?detail=authorizeSending", URLType.PAGE, "showBusy()", null, null, "svg:menu.authorize", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return AUTHORIZE;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Authorization is offered for standalone jobs only. A/B split variants are
                    // excluded even when the display info reports that authorizing is possible.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && !mSelectedJobDisplayInfo.mIsABSplitVariant
                        && mSelectedJobDisplayInfo.mHasAuthorizeRight
                        && mSelectedJobDisplayInfo.mIsAuthorizeSendingPossible;
                }
            }
        );

        // The message is escaped because it sits inside a single-quoted JavaScript literal. The
        // page action proceeds depending on what showBusyIf returns for the user's answer to
        // confirm.
        final String triggerDeliveryJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.triggerDelivery")) + "'))";
        this.addItem(
            new MenuItem("menu.mailJobs.triggerDelivery", "/triggerJobDelivery.do?standardJob=true", URLType.PAGE, triggerDeliveryJs, null, null, "svg:menu.triggerDelivery", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return TRIGGER_SENDING;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Whether triggering is offered is decided by the display info for the TRIGGER
                    // entry, not here.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.TRIGGER);
                }
            }
        );

        this.addItem(
            new MenuItem("menu.mailJobs.triggerDeliveryWithUpload", "triggerStandardJobWithCSVUpload", URLType.FORWARD, null, null, null, "svg:menu.triggerDelivery", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return TRIGGER_SENDING_WITH_UPLOAD;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Offered only for a triggerable, non-variant job whose recipients are
                    // supplied as CSV just in time; the user must hold the authorize right. The
                    // forward target then handles the upload.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mIsJobTriggerable
                        && mSelectedJobDisplayInfo.mHasAuthorizeRight
                        && !mSelectedJobDisplayInfo.mIsABSplitVariant
                        && mSelectedJobDisplayInfo.mIsJustInTimeCSVRecipients;
                }
            }
        );

        // Submenu for repeat settings, sharing this menu's ID and bundle.
        this.addItem(
            new AutoRepeatEditMenu(
                MailJobsEditMenu.ID,
                bundle
            )
        );

        final String suspendOnDemandDeliveryJs =
            "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.suspendOnDemand")) + "'))";

        this.addItem(
            new MenuItem(
                "menu.mailJobs.suspendOnDemandDelivery",
                "/onDemandDelivery_suspend.action",
                URLType.STRUTS2_ACTION,
                suspendOnDemandDeliveryJs,
                null,
                null,
                "svg:menu.disableOnDemand",
                MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return SUSPEND_ON_DEMAND;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Suspend needs on-demand delivery to be enabled, and resume below needs it
                    // supported but disabled. So for one job at most one of the two is shown.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mIsOnDemandDeliveryEnabled;
                }
            }
        );

        final String resumeOnDemandDeliveryJs =
            "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.resumeOnDemand")) + "'))";

        this.addItem(
            new MenuItem(
                "menu.mailJobs.resumeOnDemandDelivery",
                "/onDemandDelivery_resume.action",
                URLType.STRUTS2_ACTION,
                resumeOnDemandDeliveryJs,
                null,
                null,
                "svg:menu.enableOnDemand",
                MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return RESUME_ON_DEMAND;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Needs the job to support on-demand delivery, so jobs without that support
                    // never show resume.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mIsOnDemandDeliverySupported
                        && !mSelectedJobDisplayInfo.mIsOnDemandDeliveryEnabled;
                }
            }
        );

        // a new delivery address (token) for the on-demand delivery; the workflow page then shows it
        final String newOnDemandAddressJs =
            "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.newOnDemandAddress")) + "'))";

        this.addItem(
            new MenuItem(
                "menu.mailJobs.newOnDemandAddress",
                "/onDemandDelivery_createNewToken.action?result=workflow",
                URLType.STRUTS2_ACTION,
                newOnDemandAddressJs,
                null,
                null,
                "svg:menu.enableOnDemand",
                MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return NEW_ON_DEMAND_ADDRESS;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Unlike suspend and resume, a new address is offered whenever on-demand
                    // delivery is supported, enabled or not.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mIsOnDemandDeliverySupported;
                }
            }
        );

        final String revokeJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.revoke")) + "'))";
        this.addItem(
            new MenuItem("menu.mailJobs.revoke", "/revokeJob.do?useJobInSession=true", URLType.PAGE, revokeJs, null, null, "svg:menu.revoke", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return REVOKE;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Visibility for revoke, stop, retry, resume, reopen and close is decided by
                    // the display info's isVisible, each with its own OngoingJobMenuEntry.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.REVOKE);
                }
            }
        );

        final String stopSendingJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.stopSending")) + "'))";
        this.addItem(
            new MenuItem("menu.mailJobs.stopSending", "/stopSending.do?useJobInSession=true", URLType.PAGE, stopSendingJs, null, null, "svg:menu.stopSending", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return STOP;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.STOP);
                }
            }
        );

        final String retrySendingJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.retrySending")) + "'))";
        this.addItem(
            new MenuItem("menu.mailJobs.retrySending", "/retrySending.do?useJobInSession=true", URLType.PAGE, retrySendingJs, null, null, "svg:menu.retrySending", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return RETRY_SENDING;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.RETRY);
                }
            }
        );

        final String resumeSendingJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.resumeSending")) + "'))";
        // Uses the same action URL as retry. The two items differ only in label, confirmation
        // text, icon and the entry passed to isVisible.
        this.addItem(
            new MenuItem("menu.mailJobs.resumeSending", "/retrySending.do?useJobInSession=true", URLType.PAGE, resumeSendingJs, null, null, "svg:menu.resumeSending", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return RESUME_SENDING;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.RESUME);
                }
            }
        );

        final String reopenJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.reopen")) + "'))";
        this.addItem(
            new MenuItem("menu.mailJobs.reopen", "/reopenJob.do?useJobInSession=true", URLType.PAGE, reopenJs, null, null, "svg:menu.reopen", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return REOPEN;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    this.mVisible =
                        mSelectedJobDisplayInfo != null &&
                        mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.REOPEN);
                }
            }
        );

        final String reopenParentOfSelectedJobJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.reopenParentABSplitJob")) + "'))";
        // This action works on the parent A/B split job of the job in the session, not on the job
        // itself.
        this.addItem(
            new MenuItem("menu.mailJobs.reopenParentABSplitJob", "/reopenJob.do?useParentOfJobInSession=true", URLType.PAGE, reopenParentOfSelectedJobJs, null, null, "svg:menu.reopen", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return REOPEN_ABSPLIT_PARENT;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Only a FAILED A/B split variant can reopen its parent, and only if the
                    // display info reports that as possible and the user may authorize.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mJobState == StateType.FAILED
                        && mSelectedJobDisplayInfo.mIsABSplitVariant
                        && mSelectedJobDisplayInfo.mIsReopenParentPossible
                        && mSelectedJobDisplayInfo.mHasAuthorizeRight;
                }
            }
        );

        final String closeJs = "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.close")) + "'))";
        this.addItem(
            new MenuItem("menu.mailJobs.close", "/closeJob.do?useJobInSession=true", URLType.PAGE, closeJs, null, null, "svg:menu.closeJob", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return CLOSE;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    this.mVisible =
                        mSelectedJobDisplayInfo != null &&
                        mSelectedJobDisplayInfo.isVisible(OngoingJobMenuEntry.CLOSE);
                }
            }
        );

        final String closeParentOfSelectedJobJs =
            "return showBusyIf(confirm('" +
            Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.closeParentABSplitJob")) +
            "'))";
        // No job parameter is sent here, unlike the other job actions in this menu.
        this.addItem(
            new MenuItem("menu.mailJobs.closeParentABSplitJob", "/closeABSplitJob.do", URLType.PAGE, closeParentOfSelectedJobJs, null, null, "svg:menu.closeJob", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return CLOSE_ABSPLIT_PARENT;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Mirrors reopen-parent, but without the FAILED state requirement; it relies
                    // on mIsCloseParentPossible instead.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null &&
                        mSelectedJobDisplayInfo.mHasAuthorizeRight &&
                        mSelectedJobDisplayInfo.mIsABSplitVariant &&
                        mSelectedJobDisplayInfo.mIsCloseParentPossible;
                }
            }
        );

        this.addItem(
            new PulldownMenuSeparator(MailJobsEditMenu.ID)
        );



        this.addItem(
            new MenuItem(
                "menu.mailJobs.jobStatistics", "/explorerNavigation_viewStatisticsForJob.action",
                URLType.STRUTS2_ACTION,
                "showBusy()",
                null, null,
                "svg:menu.newReport",
                MailJobsEditMenu.ID) {

                public synchronized String getID() {
                    return VIEW_JOB_STATISTICS;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                    super.prepareForDisplay(pageContext);
                    // Visibility is decided in two steps: first a job must be held in the session,
                    // then the tracked-elements rule may still hide the report.
                    mVisible = mSelectedJobDisplayInfo != null;

                    if (mVisible) {
                        // Reads the job from the session under the same key that the menu's
                        // prepareForDisplay uses.
                        final MailJob mailJob = (MailJob) pageContext.getSession().getAttribute(MailJob.SESSION_KEY);
                        // Uses the user captured by the constructor, not the user read from the
                        // session during this render.
                        mVisible = !TrackedElementsInfo.isOverviewReportHidden(currentUser, mailJob);
                    }
                }
            }
        );
        // Submenu for downloading the event comparison report.
        this.addItem(
            new EventComparisonReportDownloadMenu(MailJobsEditMenu.ID, bundle)
        );
        // Submenu for downloading tracking statistics, labelled with the download-report key.
        this.addItem(
            new TrackingStatisticsReportDownloadMenu(MailJobsEditMenu.ID, "menu.mailJobs.downloadReport")
        );
        // Created with an empty action, which prepareForDisplay fills in once a handled job is
        // known.
        this.addItem(
            new MenuItem("menu.mailJobs.downloadSummary", "", URLType.PAGE, null, null, null, "svg:menu.download", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return DOWNLOAD_SUMMARY;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Summaries exist only for jobs whose state belongs to the handled job list.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null &&
                        mSelectedJobDisplayInfo.mJobState.mMatchingJobList == JobListType.HANDLED;

                    if (this.mVisible) {
                        // The path is "/download/" followed by the localized PDF file name,
                        // formatted with the URL-encoded job ID. The type query parameter carries
                        // the HANDLED_JOB_SUMMARY download type as a string, and the download
                        // servlet builds the summary from it.
                        this.mAction =
                            "/download/" +
                            Util.format(bundle, "handledJobs/details.msg.downloadFilenamePdf", new Object[]{Util.encodeURLString(mSelectedJobDisplayInfo.mJobID)}) +
                            "?type=" +
                            DownloadServlet.DownloadType.HANDLED_JOB_SUMMARY;
                    }
                }
            }
        );

        this.addItem(
            new PulldownMenuSeparator(MailJobsEditMenu.ID)
        );


        // Submenu for job folder operations.
        this.addItem(
            new JobFolderEditMenu(MailJobsEditMenu.ID)
        );

        this.addItem(
            new PulldownMenuSeparator(MailJobsEditMenu.ID)
        );

        this.addItem(
            new MenuItem("menu.mailJobs.cut", "/jobList_markSelectedJobsForCut.action", URLType.STRUTS2_ACTION, "showBusy()", null, null, "svg:menu.cut", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return CUT;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Cut only narrows what the base class decided. If the base already hid the
                    // item, it stays hidden and its enabled state is left as it was.
                    if (this.mVisible)
                    {
                        // Needs the jobs explorer page, at least one selected job (single or
                        // multiple) and the user's create right.
                        this.mVisible =
                            mOnExplorerForJobs &&
                            mJobsSelected != JobsSelected.NONE &&
                            mUserMayCreateJobs;

                        // Disabling as well as hiding keeps a hidden cut item from being
                        // triggered.
                        this.mEnabled = (this.mVisible);
                    }
                }
            }
        );

        this.addItem(
                new MenuItem("menu.mailJobs.copy", "/jobList_markSelectedJobsForCopy.action", URLType.STRUTS2_ACTION, "showBusy()", null, null, "svg:menu.copy", MailJobsEditMenu.ID)
                {
                    public synchronized String getID()
                    {
                        return COPY;
                    }

                    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                    {
                        super.prepareForDisplay(pageContext);
                        // Unlike cut, this overwrites the base visibility outright.
                        this.mVisible =
                            mOnExplorerForJobs &&
                            mJobsSelected != JobsSelected.NONE &&
                            mUserMayCreateJobs;
                    }
                }
            );


        this.addItem(
            new PulldownMenuSeparator(MailJobsEditMenu.ID)
        );

        this.addItem(
            new MenuItem("menu.mailJobs.archive", "/archiveJob.do", URLType.PAGE, "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.archive")) + "'))", null, null, "svg:menu.archiveJob", MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return ARCHIVE;
                }

                public synchronized void prepareForDisplay(final PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Uses the same rule as delete-handled below, so archive and delete appear
                    // together. Handled, standalone jobs need the delete-handled right, no active
                    // extended delivery, and on-demand delivery that is either unsupported or
                    // disabled.
                    mVisible = mSelectedJobDisplayInfo != null &&
                               !mSelectedJobDisplayInfo.mIsABSplitVariant &&
                               mSelectedJobDisplayInfo.mJobState.mMatchingJobList == JobListType.HANDLED &&
                               mSelectedJobDisplayInfo.mHasDeleteHandledRight &&
                               !mSelectedJobDisplayInfo.mIsActiveExtendedDelivery &&
                               (!mSelectedJobDisplayInfo.mIsOnDemandDeliverySupported
                               || !mSelectedJobDisplayInfo.mIsOnDemandDeliveryEnabled);

                    mEnabled = mVisible;
                }
            }
        );

        this.addItem(
            new MenuItem(
                "menu.mailJobs.deleteSingle",
                "/newJobs/delete.do?"
                    + DeleteJobAction.DELETE_TYPE
                    + "="
                    + DeleteJobAction.DeleteType.ALL_SELECTED_IN_JOBLIST,
                URLType.PAGE,
                "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.deleteSingle")) + "'))",
                null,
                null,
                "svg:menu.deleteJob",
                MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return DELETE_NEW_JOB;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Deleting a new job is judged in two steps. The state check comes first, so
                    // the rights check below runs only for NEW jobs.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mJobState == StateType.NEW;

                    if (this.mVisible) {
                        // A/B split variants are excluded, and the delete-new right is required.
                        this.mVisible =
                            !mSelectedJobDisplayInfo.mIsABSplitVariant
                            && mSelectedJobDisplayInfo.mHasDeleteNewRight;
                    }

                }
            }
        );
        // Same label and delete type as the item above, but it posts to the handled-jobs path; the
        // visibility rules keep the two apart by job state.
        this.addItem(
            new MenuItem(
                "menu.mailJobs.deleteSingle",
                "/handledJobs/delete.do?"
                + DeleteJobAction.DELETE_TYPE
                + "="
                + DeleteJobAction.DeleteType.ALL_SELECTED_IN_JOBLIST,
                URLType.PAGE,
                "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.deleteSingle")) + "'))",
                null,
                null,
                "svg:menu.deleteJob",
                MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return DELETE_HANDLED_JOB;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Same conditions as archive, so a job with active extended delivery or
                    // enabled on-demand delivery can be neither archived nor deleted.
                    this.mVisible =
                        mSelectedJobDisplayInfo != null
                        && mSelectedJobDisplayInfo.mJobState.mMatchingJobList == JobListType.HANDLED
                        && !mSelectedJobDisplayInfo.mIsABSplitVariant
                        && mSelectedJobDisplayInfo.mHasDeleteHandledRight
                        && !mSelectedJobDisplayInfo.mIsActiveExtendedDelivery
                        && (!mSelectedJobDisplayInfo.mIsOnDemandDeliverySupported
                        || !mSelectedJobDisplayInfo.mIsOnDemandDeliveryEnabled);
                }
            }
        );

        // Uses the new-jobs delete path with the same delete type as the single-job items.
        this.addItem(
            new MenuItem(
                "menu.mailJobs.deleteMultiple",
                "/newJobs/delete.do?"
                    + DeleteJobAction.DELETE_TYPE
                    + "="
                    + DeleteJobAction.DeleteType.ALL_SELECTED_IN_JOBLIST,
                URLType.PAGE,
                "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.mailJobs.query.deleteMultiple")) + "'))",
                null,
                null,
                "svg:menu.deleteJob",
                MailJobsEditMenu.ID)
            {
                public synchronized String getID()
                {
                    return DELETE_MULTIPLE_JOBS;
                }

                public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                {
                    super.prepareForDisplay(pageContext);
                    // Visibility depends only on a multi-row selection in the job list; no job
                    // state or right is checked here.
                    this.mVisible = (mJobsSelected == JobsSelected.MULTI);
                }
            }
        );

        // development-only items are added only when assertions are enabled
        assert(this.addDevelopmentMenuItems(currentUser));

    }
    /**
     * Always returns true, so the assert that calls it never fails. Assertions must be enabled for
     * the call to run at all, and even then items are added only in a development environment for
     * a non-admin user.
     */
    private boolean addDevelopmentMenuItems(final User currentUser) {
        if (
            DevelopmentUtilLib.isDevelopmentEnvironment()
            && currentUser != null
            && !currentUser.isAdmin()
            ) {

            // The separator is added only together with the development items.
            this.addItem(
                new PulldownMenuSeparator(MailJobsEditMenu.ID)
            );

            this.addItem(
                new MenuItem(
                    "menu.mailJobs.triggerDeliveryNotification",
                    "/triggerNotification_deliveryNotification.action",
                    URLType.PAGE,
                    "showBusy()",
                    null,
                    null,
                    null,
                    MailJobsEditMenu.ID
                    )
                {
                    public synchronized String getID()
                    {
                        return TRIGGER_DELIVERY_NOTIFICATION;
                    }

                    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                    {
                        super.prepareForDisplay(pageContext);
                        // Both development items need a job held in the session whose state
                        // belongs to the handled job list.
                        this.mVisible =
                            mSelectedJobDisplayInfo != null
                            && mSelectedJobDisplayInfo.mJobState.mMatchingJobList == JobListType.HANDLED;
                    }
                }
            );

            this.addItem(
                new MenuItem(
                    "menu.mailJobs.triggerTrackingStatisticsNotification",
                    "/triggerNotification_trackingStatisticsNotification.action",
                    URLType.PAGE,
                    "showBusy()",
                    null,
                    null,
                    null,
                    MailJobsEditMenu.ID
                    )
                {
                    public synchronized String getID()
                    {
                        return TRIGGER_TRACKING_NOTIFICATION;
                    }

                    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
                    {
                        super.prepareForDisplay(pageContext);
                        this.mVisible =
                            mSelectedJobDisplayInfo != null
                            && mSelectedJobDisplayInfo.mJobState.mMatchingJobList == JobListType.HANDLED;
                    }
                }
            );

        }

        return true;
    }

    /**
     * Decides the menu's own visibility and fills the fields the items read, then calls the base
     * class last.
     */
    @Override
    public synchronized void prepareForDisplay(final PageContext pageContext) throws InternalServerException {
        // On a content editor, a report result page or an email address list view, the whole menu
        // is hidden without reading the session.
        if (pageContext.getAttribute(ContentEditMenu.CONTENT_OPEN) != null
            || pageContext.getAttribute(JobReportDownloadMenu.ON_REPORT_RESULT_PAGE) != null
            || pageContext.getAttribute(EmailAddressListViewData.PAGE_CONTEXT_KEY) != null
            ) {
            this.mVisible = false;
            return;
        }

        final HttpSession session = pageContext.getSession();

        User currentUser = null;
        JobList jobList = null;
        MailJob singleSelectedJob = null;

        try {
            // If this lookup or the tree-view lookup throws InvalidUsageException, the catch below
            // hides the menu.
            currentUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            final ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);

            // Needs both the mail-jobs explorer section in the session and the explorer-page
            // marker in the page context.
            this.mOnExplorerForJobs =
                ExplorerSection.get(session) == ExplorerSection.MAIL_JOBS &&
                pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null;

            // Only in the job application area is the session job treated as the selected job.
            if (ApplicationArea.get(session) == ApplicationArea.JOB) {
                singleSelectedJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
            }

            // The job list is used only when the explorer shows a mail-job parent node, such as a
            // folder of jobs.
            if (this.mOnExplorerForJobs && treeViewState.getSelectedNodeType() == ExplorerTreeNodeType.MAIL_JOB_PARENT) {
                jobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
            }

            // Visible only in the job area and only when there is either a session job or a job
            // list. This guarantees below that jobList is non-null whenever no single job was
            // found.
            this.mVisible =
                ApplicationArea.get(session) == ApplicationArea.JOB &&
                (singleSelectedJob != null || jobList != null);
        } catch (final InvalidUsageException e) {
            this.mVisible = false;
        }

        // After an early return, the fields below keep the values from the previous render.
        if (!this.mVisible)
        {
            return;
        }

        this.mUserMayCreateJobs = (currentUser.hasUserRight(UserRightType.CREATE));
        this.mIsGroupScope = currentUser.isGroupScope();
        // Set only when no job list is in use, so the page-definition marker matters only on the
        // single-job path.
        this.mEditJobPageOpen   = (jobList == null &&
                pageContext.getAttribute(MAIL_JOB_DEFINITION_OPEN) != null);

        // Cleared on every visible render, so the job-list path leaves it null and items that need
        // it hide themselves.
        this.mSelectedJobDisplayInfo = null;
        if (singleSelectedJob != null)
        {
            this.mJobsSelected = JobsSelected.SINGLE;

            // The content variant chosen in the session for this job, carried into the display
            // info for the rename-variant item.
            final int selectedContentVariantRef =
                ViewMailJobVariantInfo.getSelectedContentVariantRef(pageContext.getSession(), singleSelectedJob);

            this.mSelectedJobDisplayInfo = new MailJobEditMenuDisplayInfo(singleSelectedJob, currentUser, selectedContentVariantRef);
        }
        else
        {
            // The count drives only the NONE/MULTI choice below. The method's name says it also
            // checks message sequences and caches, which is why it runs on every render.
            int selected =
                jobList.getSelectedJobsCountAndCheckWithMessageSequenceAndCache();

            // Zero selected rows gives NONE; any other count gives MULTI. A count of 1 yields
            // MULTI, not SINGLE.
            switch (selected)
            {
                case 0:
                    this.mJobsSelected = JobsSelected.NONE;
                    break;
                default:
                    this.mJobsSelected = JobsSelected.MULTI;
            }
        }
        // Runs last, because the items read the fields set above.
        super.prepareForDisplay(pageContext);
    }

    public synchronized String getID()
    {
        return ID;
    }

    /**
     * Whether the current user holds the create right, read for copy, cut and copy-from-variant.
     */
    private boolean mUserMayCreateJobs;
    /**
     * Selection size, used by cut, copy, multi-job team collaboration and multi-delete.
     */
    private JobsSelected mJobsSelected;
    /**
     * Facts about the job held in the session; null when the menu was prepared from the job list.
     */
    private MailJobEditMenuDisplayInfo mSelectedJobDisplayInfo;
    /**
     * True on the explorer page for mail jobs, which rename, rename-variant, cut and copy require.
     */
    private boolean mOnExplorerForJobs;
    /**
     * Hides the edit item while the job definition page is already open.
     */
    private boolean mEditJobPageOpen;
    /**
     * Whether the user is in group scope, which both team-collaboration items require.
     */
    private boolean mIsGroupScope;

    /**
     * Page-context key that marks an open job definition page, formed as
     * "MailJobsEditMenu.mailJobDefinitionOpen".
     */
    public static final String MAIL_JOB_DEFINITION_OPEN = MailJobsEditMenu.class.getSimpleName() + ".mailJobDefinitionOpen";
}
