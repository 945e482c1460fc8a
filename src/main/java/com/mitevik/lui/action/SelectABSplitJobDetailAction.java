package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobAuthorizeSendingForm;
import com.mitevik.lui.form.ABSplitJobScheduleInfoForm;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.ChangeABSplitJobForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.ListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ABSplitCSVListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitDBListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Handles selection of A/B split job detail by user.
 * </p>
 */
public class SelectABSplitJobDetailAction extends ExceptionAwareAction {

    //##############################################################################################
    //#### Constants
    //##############################################################################################

    /** Name of http request parameter containing detail ID. */
    public static final String DETAIL = "detail";

    /** Name of http request parameter containing the variant job ID. */
    public static final String VARIANT_ID = "job";

    //##############################################################################################
    //#### Types
    //##############################################################################################

    /** Action sub-functions. Enum names must match detail tokens posted from the UI. */
    public static enum Detail {
        EDIT_RECIPIENTS,
        VIEW_RECIPIENTS,
        SCHEDULE_MAIN,
        SCHEDULE_ALL_VARIANT_JOBS,
        SCHEDULE_SINGLE_VARIANT_JOB,
        COLLABORATION,
        JOB_INFO,
        AUTHORIZE_SENDING_MAIN,
        AUTHORIZE_SENDING_VARIANT_JOBS,
        AUTHORIZE_SENDING_ALL_VARIANTS_WITH_AUTO_SELECT,
        SHOW_MAIN_JOB,
        SHOW_SAMPLING_JOBS;
    }

    /** Authorize sending operation. */
    private static enum AuthorizeType {
        MAIN_JOB_ONLY,
        ALL_VARIANT_JOBS,
        VARIANT_JOBS_AND_AUTO_SELECT_MAIN_JOB;
    }

    //##############################################################################################
    //#### Methods inherited from ExceptionAwareAction
    //##############################################################################################

    /**
     * Performs action requested by user - see ExceptionAwareAction documentation for more details.
     */
    public ActionForward performAction(
        ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response
    ) throws IOException, ServletException, ActionException, InvalidUsageException, InternalServerException, SelectedMailJobNotFoundException, ZXObjectStoreException {
        // The gatekeeper is held for the whole request. Try-with-resources releases it on every
        // exit, including the exceptions thrown below.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {

            //==========================================================================================
            // Parameters
            //==========================================================================================

            // get parameters
            HttpSession session = request.getSession();
            // The detail parameter is parsed by enum constant name, so renaming a Detail constant
            // changes which request token selects it.
            Detail detail = ServletUtil.getRequestEnum(Detail.class, DETAIL, request);

            // load currently logged-in user
            User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            // load referred job
            ABSplitJob job;
            // This stays null for every detail except SCHEDULE_SINGLE_VARIANT_JOB. Only that case
            // passes it on to prepareForSchedule.
            String variantJobId = null;
            // A single variant may be scheduled without an A/B split job in the session. The
            // session job is preferred, and only when it is absent is the parent looked up through
            // the ID derived from the variant ID.
            if (detail == Detail.SCHEDULE_SINGLE_VARIANT_JOB) {
                variantJobId = LUIMain.getFromRequestSafely(request, VARIANT_ID);

                // specific variant ID was supplied - use the A/B split job from session or look up the variant's parent
                job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
                if (job == null) {
                    job = LUIMain.getJobCache().getABSplitJob(ABSplitJob.getParentABSplitJobID(variantJobId));
                }
                if (job == null) {
                    // Both the session and the cache came up empty, so there is no job to schedule
                    // against.
                    throw new SelectedMailJobNotFoundException(null);
                }
                // The found job is stored so that later requests reading ABSplitJob.SESSION_KEY
                // see the same object.
                session.setAttribute(ABSplitJob.SESSION_KEY, job);
            }
            else {
                // Every other detail requires the A/B split job to be in the session already.
                job = (ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY);
            }

            //==========================================================================================
            // Action logic
            //==========================================================================================

            // process selected detail
            ActionForward result;
            switch (detail) {
                // The two SHOW_ cases only flip the selection flag on the summary form and return
                // to the same page. They require "abSplitJobForm" to be in the session.
                case SHOW_MAIN_JOB:
                    ((ABSplitJobSummaryForm) LUIMain.getFromSessionSafely(session, "abSplitJobForm")).setmMainJobSelected(true);
                    result = mapping.findForward("abSplitJobSummary");
                    break;
                case SHOW_SAMPLING_JOBS:
                    ((ABSplitJobSummaryForm) LUIMain.getFromSessionSafely(session, "abSplitJobForm")).setmMainJobSelected(false);
                    result = mapping.findForward("abSplitJobSummary");
                    break;
                case JOB_INFO:
                    result = prepareForABSplitJobInfo(mapping, session, job, user);
                    break;
                case EDIT_RECIPIENTS:
                    result = prepareForRecipients(mapping, session, job, user, false);
                    break;
                case SCHEDULE_MAIN:
                    // When the main-job flag is true, prepareForSchedule ignores the variant ID,
                    // so null is passed here.
                    result = prepareForSchedule(mapping, request, job, true, null, user);
                    break;
                case SCHEDULE_ALL_VARIANT_JOBS:
                    result = prepareForSchedule(mapping, request, job, false, null, user);
                    break;
                case SCHEDULE_SINGLE_VARIANT_JOB:
                    result = prepareForSchedule(mapping, request, job, false, variantJobId, user);
                    break;
                case COLLABORATION:
                    result = prepareForCollaboration(mapping, session, job, user);
                    break;
                case AUTHORIZE_SENDING_MAIN:
                    result = prepareForAuthorizeSending(mapping, session, job, AuthorizeType.MAIN_JOB_ONLY, user);
                    break;
                case AUTHORIZE_SENDING_VARIANT_JOBS:
                    result = prepareForAuthorizeSending(mapping, session, job, AuthorizeType.ALL_VARIANT_JOBS, user);
                    break;
                case AUTHORIZE_SENDING_ALL_VARIANTS_WITH_AUTO_SELECT:
                    result = prepareForAuthorizeSending(mapping, session, job,
                        AuthorizeType.VARIANT_JOBS_AND_AUTO_SELECT_MAIN_JOB, user);
                    break;
                case VIEW_RECIPIENTS:
                    result = prepareForRecipients(mapping, session, job, user, true);
                    break;
                default:
                    // Every Detail constant has a case above. This is reached only if a constant
                    // is added without one.
                    throw new IncompatibleClassChangeError();
            }
            // The activity is logged only when the handler returns normally. A request that throws
            // leaves no "selected" entry.
            LUIMain.sLogger.logSessionActivity(session, job, "'" + detail.toString() + "' selected.");
            return result;
        }
    }

    //##############################################################################################
    //#### Destination resolution
    //##############################################################################################

    /**
     * Prepare for recipients modification of given A/B split mailjob
     *
     * @param mapping mapping
     * @param session session to access A/B split mailjob
     * @param job A/B split mailjob selected by user to change recipients
     * @param user Logged user
     * @param viewOnly If true, then the action performed by user allows only viewing of the recipients
     *
     * @exception InvalidUsageException Thrown if selected recipients type is not supported
     */
    private ActionForward prepareForRecipients(
        ActionMapping mapping, HttpSession session, ABSplitJob job, User user, boolean viewOnly
    ) throws InternalServerException, ActionException, InvalidUsageException {
        // Acquire read lock as variant jobs might be modified during next block
        try (Sync.Lock readLock = Sync.getReadLock(job)) {

            //==========================================================================================
            // Preparation
            //==========================================================================================

            // check rights
            if (!viewOnly) {
                // Rights are checked against the first variant job only, and only in edit mode.
                // Viewing needs no RECIPIENTS right here.
                LUIMain.verifyUserJobRight(user, job.getFirstVariantJob(), UserRightType.RECIPIENTS);
            }

            // get session attribs
            session.removeAttribute("csvListRecipientsForm");
            session.removeAttribute("dbListRecipientsForm");
            session.removeAttribute("jobResponseRecipientsForm");
            session.removeAttribute("listservListRecipientsForm");
            session.removeAttribute("listservSelectRecipientsForm");
            session.removeAttribute("targetGroupRecipientsForm");
            session.removeAttribute("simpleHostedRecipientsForm");

            // initialize recipients form
            //
            // recipients copy cannot appear here because it is not supported for A/B split mailings
            RecipientsForm recipientsForm;
            ABSplitRecipientsBase recipients = job.getmRecipients();

            // CSV file list
            if (recipients instanceof ABSplitCSVListRecipients) {
                recipientsForm = new CSVListRecipientsForm(user);
                session.setAttribute("csvListRecipientsForm", recipientsForm);
            }

            // Hosted target group
            else if (recipients instanceof ABSplitTargetGroupRecipients) {
                // simple hosted list?
                RecipientsSource source = ((ABSplitTargetGroupRecipients) recipients).getmSource();
                // Target-group recipients whose source is a simple-send
                // SimpleHostedRecipientsSource get the simple hosted form. Every other
                // target-group source gets the tree-view form.
                if (source instanceof SimpleHostedRecipientsSource && ((SimpleHostedRecipientsSource) source).isSimpleSend()) {
                    recipientsForm = new SimpleHostedRecipientsForm(session);
                    session.setAttribute("simpleHostedRecipientsForm", recipientsForm);
                }

                // any other hosted target group
                else {
                    recipientsForm = new TargetGroupRecipientsForm(session);
                    session.setAttribute("targetGroupRecipientsForm", recipientsForm);
                    ((TargetGroupRecipientsForm) recipientsForm).initTargetGroupsTreeView(user, session, null);
                }
            }

            // mitevik database list
            else if (recipients instanceof ABSplitDBListRecipients) {
                recipientsForm = new DBListRecipientsForm(user);
                session.setAttribute("dbListRecipientsForm", recipientsForm);
            }

            // Recipients based on previous job
            else if (recipients instanceof ABSplitJobResponseRecipients) {
                recipientsForm = new JobResponseRecipientsForm(LUIMain.getBundle(session),
                    HostedUtil.getSubscriberPagesServerContext(user));
                session.setAttribute("jobResponseRecipientsForm", recipientsForm);
            }

            // We should never get here
            else {
                // This covers any recipients type with no A/B split form, including a recipients
                // copy.
                throw new InvalidUsageException();
            }

            //==========================================================================================
            // Move data from A/B split job to recipients form
            //==========================================================================================

            // move data from model object to the form
            recipients.modelToBean(recipientsForm);

            // ensure all external references (jobs, TGs, ...) exist
            if (!viewOnly) {
                // External references are verified only in edit mode. A failure is logged and
                // turned into a user error that carries the cause's message.
                try {
                    recipientsForm.verifyExternalReferences(session);
                }
                catch (RecipientsForm.ExternalReferenceVerificationException e) {
                    LUIMain.sLogger.logSessionActivity(session, user, "Unable to verify recipients of selected job: " + e);
                    throw new ActionException(new ActionError("recipients.err.errorDuringVerificationOfSelectedJob",
                        e.getCause().getMessage()));
                }
            }

            // do any additional tasks after modelToBean
            if (recipientsForm instanceof ListRecipientsForm) {
                ((ListRecipientsForm) recipientsForm).doAfterModelToBean();
            }
            else if (recipientsForm instanceof JobResponseRecipientsForm) {
                // Loading the source job's event details goes through the form, so the changed
                // flag is reset right afterwards.
                JobResponseRecipientsForm jobResponseRecipientsForm = (JobResponseRecipientsForm) recipientsForm;
                jobResponseRecipientsForm.getSourceJobEventConditions().loadDetailsForSelectedJob(user,
                    jobResponseRecipientsForm);
                jobResponseRecipientsForm.setChanged(false);
            }

            // update UI
            session.setAttribute("recipientsForm", recipientsForm);
            RecipientsType recipientsType = recipientsForm.getmRecipientsType();

            // update restrictions infos
            RecipientsType.RestrictionsChecker restrictions = RecipientsType.getRestrictionsChecker(true, user);
            // The restrictions are stored with the form, and the type is flagged as disabled when
            // this user may not use it for a mail job.
            recipientsForm.setmRecipientsRestrictions(restrictions);
            recipientsForm.setmRecipientsTypeEnabled(restrictions.isAllowedForMailJob(recipientsType));

            // if background distribution is not supported, let's set duplicateHandling to EMAIL
            if (!User.getStandardServerStatus(session).mBackgroundDistributeSupported
                && (recipientsType == RecipientsType.CSV || recipientsType == RecipientsType.LUI_DB)) {
                // CSV and LUI_DB recipients always produce a ListRecipientsForm above, which this
                // cast relies on.
                assert recipientsForm instanceof ListRecipientsForm;
                ((ListRecipientsForm)recipientsForm).setmDuplicateHandling(DuplicateHandlingType.EMAIL);
            }

            // everything is OK - the form does not have to be prepared again
            recipientsForm.setChanged(false);

            //==========================================================================================
            // Finalize - return specific forward
            //==========================================================================================

            if (recipientsType == RecipientsType.CSV) {
                // For CSV, LUI_DB and JOB_RESPONSE, the forward is chosen by recipients type. The
                // hosted cases are told apart by form class, and the simple hosted form is checked
                // first.
                return mapping.findForward((viewOnly) ? "viewRecipientsCSV" : "recipientsCSV");
            }
            else if (recipientsType == RecipientsType.LUI_DB) {
                return mapping.findForward((viewOnly) ? "viewRecipientsDBList" : "recipientsDBList");
            }
            else if (recipientsType == RecipientsType.JOB_RESPONSE) {
                return mapping.findForward((viewOnly) ? "viewRecipientsJobResponse" : "recipientsJobResponse");
            }
            else if (recipientsForm instanceof SimpleHostedRecipientsForm) {
                return mapping.findForward((viewOnly) ? "viewRecipientsSimpleHosted" : "recipientsSimpleHosted");
            }
            else if (recipientsForm instanceof TargetGroupRecipientsForm) {
                return mapping.findForward((viewOnly) ? "viewRecipientsTargetGroup" : "recipientsTargetGroup");
            }

            // we should never get here
            else {
                // Every form created above matches one of the branches, so this is reachable only
                // in edit mode and never for viewing.
                assert !viewOnly;
                return mapping.findForward("recipientsCopy");
            }
        }
    }

    /**
     * Prepare for schedule of the main job or variant jobs of an A/B split job. If both, main job scheduling and a
     * variant job ID are requested, the main job has precedence.
     */
    private ActionForward prepareForSchedule(
        ActionMapping mapping, HttpServletRequest request, ABSplitJob job,
        boolean schedulingMainJob, String variantJobId, User user
    ) throws ActionException, InternalServerException {
        // The A/B split job is locked first and each child job inside it, so locks are always
        // taken parent before child.
        try (Sync.Lock readLock = Sync.getReadLock(job)) {

            // check session for already existing schedule info form - there might be already some information (for given mail)
            HttpSession session = request.getSession();
            // An existing schedule form in the session is reused, not replaced, so values already
            // held in it survive between requests.
            ABSplitJobScheduleInfoForm abSplitJobScheduleInfoForm =
                  (ABSplitJobScheduleInfoForm) session.getAttribute("abSplitJobScheduleInfoForm");

            // not found? => create new and store to session
            if (abSplitJobScheduleInfoForm == null) {
                abSplitJobScheduleInfoForm = new ABSplitJobScheduleInfoForm(session);
                session.setAttribute("abSplitJobScheduleInfoForm", abSplitJobScheduleInfoForm);
            }

            // move variant job information to this form
            if (schedulingMainJob) {
                // get main job of selected A/B split job
                MailJob mainJob = job.getmMainJob();

                // modify elements of model requiring mutual locking (i.e. recipients, scheduling info)
                try (Sync.Lock readLock1 = Sync.getReadLock(mainJob)) {
                    // check rights
                    LUIMain.verifyUserJobRight(user, mainJob, UserRightType.SCHEDULE);

                    // move scheduling information to bean
                    abSplitJobScheduleInfoForm.modelToBeanForMainJob(mainJob);

                    // repeat delivery supported?
                    var recipients = (ABSplitRecipients)job.getmRecipients();
                    // Target-group recipients wrap the real recipients. The source and header
                    // checks below must look at the inner object.
                    if (recipients instanceof ABSplitTargetGroupRecipients) {
                        recipients = ((ABSplitTargetGroupRecipients)recipients).getmInnerRecipients();
                    }
                    // Repeated delivery is offered only for a just-in-time source. Any other
                    // source counts as static, so the two flags are always opposite.
                    abSplitJobScheduleInfoForm.setRepeatedDeliveryPossible(recipients.getmSource().isJustInTime());

                    // static recipients source
                    abSplitJobScheduleInfoForm.setStaticRecipientsSource(!recipients.getmSource().isJustInTime());

                    // duplicate elimination supported?
                    boolean duplicateEliminationSupported;
                    // List recipients whose headers are ignored never support duplicate
                    // elimination. Otherwise support depends only on whether the recipients are
                    // SendableRecipientsInfo.
                    if (recipients instanceof ABSplitListRecipients
                            && recipients.getmHeaders().getmHeaderUsageType() == HeaderUsageType.IGNORE) {
                        duplicateEliminationSupported = false;
                    }
                    else {
                        duplicateEliminationSupported = recipients instanceof SendableRecipientsInfo;
                    }
                    abSplitJobScheduleInfoForm.setDuplicateEliminationForExtendedDeliverySupported(duplicateEliminationSupported);
                }
            }
            else {
                // Variant jobs never allow repeated delivery and are always treated as having a
                // static recipients source.
                abSplitJobScheduleInfoForm.setRepeatedDeliveryPossible(false);
                abSplitJobScheduleInfoForm.setStaticRecipientsSource(true);
                if (variantJobId != null) {
                    // get selected variant job
                    MailJob variantJob = job.getVariantJob(variantJobId);
                    // The ID names no variant of this A/B split job, so the request is rejected as
                    // an invalid action state.
                    if (variantJob == null) {
                        // variant ID not found, we cannot continue
                        throw new ActionException(new ActionError("app.err.invalidActionState"));
                    }

                    // move one selected job of a/b split mailing to this form, and check rights
                    try (Sync.Lock readLock1 = Sync.getReadLock(variantJob)) {
                        // check rights
                        LUIMain.verifyUserJobRight(user, variantJob, UserRightType.SCHEDULE);
                        // Both the rights check and the copy into the form happen under the
                        // variant's own lock.
                        abSplitJobScheduleInfoForm.modelToBeanForOneVariantJob(variantJob);
                    }
                }
                else {
                    // get first new variant job
                    MailJob firstNewVariantJob = job.getFirstVariantJobWithState(StateType.NEW);
                    if (firstNewVariantJob == null) {
                        // no matching job found - we cannot continue
                        throw new ActionException(new ActionError("app.err.invalidActionState"));
                    }

                    // check rights for first job
                    try (Sync.Lock readLock1 = Sync.getReadLock(firstNewVariantJob)) {
                        LUIMain.verifyUserJobRight(user, firstNewVariantJob, UserRightType.SCHEDULE);
                    }

                    // move scheduling information to bean
                    abSplitJobScheduleInfoForm.modelToBeanForAllVariantJobs(job);
                }
            }
            return mapping.findForward("schedule");
        }
    }

    /**
     * Prepare for collaboration of given A/B split mailjob
     */
    private ActionForward prepareForCollaboration(
        ActionMapping mapping, HttpSession session, ABSplitJob job, User user
    ) throws ActionException, InternalServerException {
        // Acquire read lock as variant jobs might be modified concurrently
        try (Sync.Lock readLock = Sync.getReadLock(job)) {
            // We will let the SelectJobDetailAction do the job and perform collaboration on first job only
            return SelectJobDetailAction.prepareForCollaboration(mapping, session, job.getFirstVariantJob(), user);
        }
    }

    /**
     * Prepare for authorize sending of given A/B split mailjob
     */
    private ActionForward prepareForAuthorizeSending(
        ActionMapping mapping, HttpSession session, ABSplitJob job, AuthorizeType type, User user
    ) throws ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException {
        try (Sync.Lock readLock = Sync.getReadLock(job)) {

            // get main job
            MailJob mainJob = job.getmMainJob();

            //==========================================================================================
            // Verify state and rights and add errors to the error bag if necessary
            //==========================================================================================

            switch (type) {
                // This is the only mode that checks the main job's NEW state for the AUTHORIZE
                // step.
                case MAIN_JOB_ONLY:
                    try (Sync.Lock readLock1 = Sync.getReadLock(mainJob)) {
                        // check rights and state
                        LUIMain.verifyNewJobState(mainJob, WorkflowStepType.AUTHORIZE);
                        LUIMain.verifyUserJobRight(user, mainJob, UserRightType.AUTHORIZE);

                        // if the job is scheduled and the time is in the past, send error back to user
                        ScheduleInfo scheduleInfo = mainJob.getmScheduleInfo();
                        // A send time equal to the current instant counts as past, because only a
                        // strictly later time passes.
                        if (
                            scheduleInfo.getmScheduleType() == ScheduleType.TIMED
                                && !scheduleInfo.getmSendTime().after(new GregorianCalendar())
                        ) {
                            // mark the job incomplete so the user can modify it
                            scheduleInfo.setIncomplete();
                            // The incomplete mark is stored even though the request then fails.
                            // The summary page therefore shows the job as needing a new schedule.
                            mainJob.store();

                            // send error to client
                            throw new ActionException(
                                "app.msg",
                                new ActionError("abSplitJobs/authorizeSending.err.mainJobScheduledDeliveryDateIsInThePast"),
                                mapping.findForward("abSplitJobSummary")
                            );
                        }
                    }
                    break;

                case ALL_VARIANT_JOBS:
                    prepareVariantJobsForAuthorizeSending(mapping, job, user, session);
                    break;

                // All variants are checked first. The main job is then checked only for deletion
                // and the AUTHORIZE right, not for its state.
                case VARIANT_JOBS_AND_AUTO_SELECT_MAIN_JOB:
                    prepareVariantJobsForAuthorizeSending(mapping, job, user, session);
                    try (Sync.Lock readLock1 = Sync.getReadLock(mainJob)) {
                        LUIMain.verifyJobNotDeleted(mainJob);
                        LUIMain.verifyUserJobRight(user, mainJob, UserRightType.AUTHORIZE);
                    }
                    break;

                default:
                    // All AuthorizeType constants are handled above, so this does nothing in
                    // practice.
                    break;
            }

            //==========================================================================================
            // Prepare form for processing
            //==========================================================================================

            // create the form and store it to session
            ABSplitJobAuthorizeSendingForm form = new ABSplitJobAuthorizeSendingForm(LUIMain.getBundle(session));
            session.setAttribute("abSplitJobAuthorizeSendingForm", form);

            // collect data needed to confirm
            form.initJobData(job, user, session);
        }

        // The forward is returned after the job lock has been released.
        return mapping.findForward("authorizeSending");
    }

    /**
     * Prepares variant jobs of A/B split mailjob for authorize sending
     */
    private void prepareVariantJobsForAuthorizeSending(
        ActionMapping mapping, ABSplitJob job, User user, HttpSession session
    ) throws ActionException, InvalidUsageException, InternalServerException {
        // if any of the variant jobs is scheduled and the send time is in the past, send error
        boolean someScheduleFailed = false;
        // One timestamp is used for all variants, so every send time is compared against the same
        // instant.
        GregorianCalendar now = new GregorianCalendar();

        // check if current user is allowed to authorize all necessary A/B split jobs
        for (Iterator variantJobs = job.getVariantJobs(); variantJobs.hasNext();) {
            MailJob variantJob = (MailJob) variantJobs.next();

            // we will check only new jobs, other will be checked at sending
            if (variantJob.getmState() != StateType.NEW) {
                if (variantJob.getmState().mMatchingJobList == JobListType.UNHANDLED) {
                    // we have a variant job not in matching job list - it may not be selected for authorize sending
                    throw new ActionException(new ActionError("app.err.invalidActionState"));
                }
                continue;
            }

            // check state and rights
            try {
                // Each variant is locked on its own while its state, rights and schedule are
                // checked and possibly stored.
                try (Sync.Lock readLock = Sync.getReadLock(variantJob)) {
                    LUIMain.verifyNewJobState(variantJob, WorkflowStepType.AUTHORIZE);
                    LUIMain.verifyUserJobRight(user, variantJob, UserRightType.AUTHORIZE);

                    // if the job is scheduled and the time is in the past, send error back to user
                    ScheduleInfo scheduleInfo = variantJob.getmScheduleInfo();
                    // The loop goes on after a past send time. Every outdated variant is marked
                    // incomplete in one pass before the single error below. For example, with
                    // three timed variants of which two are in the past, both of those are stored
                    // as incomplete.
                    if (scheduleInfo.getmScheduleType() == ScheduleType.TIMED && !scheduleInfo.getmSendTime().after(now)) {
                        // mark the job incomplete so the user can modify it
                        scheduleInfo.setIncomplete();
                        variantJob.store();

                        // store failure to rememeber to provide error to user
                        someScheduleFailed = true;
                    }
                }
            }
            catch (ZXObjectStoreException e) {
                // A store failure while marking a variant becomes an internal error, not a user
                // message.
                throw new InternalServerException(e);
            }
        }

        // if some schedule failed during check, send error to client
        if (someScheduleFailed) {
            // update model of the summary form
            ((ABSplitJobSummaryForm) LUIMain.getFromSessionSafely(session, "abSplitJobForm")).setVariantJobsScheduleIncomplete();
            throw new ActionException(
                "app.msg",
                new ActionError("abSplitJobs/authorizeSending.err.variantJobsScheduledDeliveryDateIsInThePast"),
                mapping.findForward("abSplitJobSummary")
            );
        }
    }

    /**
     * Prepare for A/B split job info modification.
     */
    private ActionForward prepareForABSplitJobInfo(
        ActionMapping mapping, HttpSession session, ABSplitJob job, User user
    ) throws InternalServerException, ActionException, InvalidUsageException {

        // load selected job
        ABSplitJobSummaryForm abSplitJobForm = (ABSplitJobSummaryForm)
            LUIMain.getFromSessionSafely(session, "abSplitJobForm");
        try (Sync.Lock readLock = Sync.getReadLock(job)) {
            // refresh job contents first
            abSplitJobForm.initFromJob(job, user, session);
            MailJob firstJob = job.getFirstVariantJob();

            // check rights
            try (Sync.Lock readLock1 = Sync.getReadLock(firstJob)) {
                // Deletion and the CHANGE_JOB_INFO right are checked on the first variant job
                // only.
                LUIMain.verifyJobNotDeleted(firstJob);
                LUIMain.verifyUserJobRight(user, firstJob, UserRightType.CHANGE_JOB_INFO);
            }

            // create a form or retrieve existing from session
            ChangeABSplitJobForm changeForm = (ChangeABSplitJobForm)
                  session.getAttribute("changeABSplitJobForm");
            // An existing change form in the session is reused, and every field below is
            // overwritten on each request.
            if (changeForm == null) {
                changeForm = new ChangeABSplitJobForm(session);
                session.setAttribute("changeABSplitJobForm", changeForm);
            }

            // move data to form
            boolean allVariantJobsNew = abSplitJobForm.areAllVariantJobsNew();
            changeForm.setmModificationTimestamp(job.getmModificationTimestamp());
            // Sampling counts as enabled exactly when the A/B split job has a main job.
            changeForm.setmSamplingEnabled(job.getmMainJob() != null);
            changeForm.setHandledMainJob(job.getmMainJob() != null && job.getMainJobState() == StateType.HANDLED_OK);
            changeForm.setmAllNewJobs(allVariantJobsNew);
            ABSplitJob.CombinedJobState variantJobState = job.getVariantJobState();
            // This is true if any variant is NEW, alone or mixed with handled ones, or if the main
            // job is NEW.
            changeForm.setmAtLeastOneNewJob(
                variantJobState == ABSplitJob.CombinedJobState.NEW
                || variantJobState == ABSplitJob.CombinedJobState.HANDLED_AND_NEW
                || job.getMainJobState() == StateType.NEW
            );
            changeForm.setmMinimumMainJobRecipientsPercentage(job.getmMinimumMainJobRecipientsPercentage());
            changeForm.setmMaximumSamplingJobRecipientsCount(job.getmMaximumSamplingJobRecipientsCount());
            changeForm.setmTitle(job.getmTitle());
            changeForm.setmKeepTestDeliveryState(job.ismKeepTestDeliveryState());
            changeForm.setmAutoArchiveThreshold(job.getmAutoArchiveThreshold());

            // prepare delivery and statistics notifications
            Iterator jobs = job.getJobs();
            // Notification settings come from the first job returned by getJobs only. With no
            // jobs, the notification and repeated-delivery fields keep their earlier values.
            if (jobs.hasNext()) {
                MailJob first = (MailJob)jobs.next();
                // Any repeat type other than NORMAL counts as repeated delivery.
                boolean repeatedDelivery = first.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL;
                changeForm.setDeliveryNotifyRecipients(
                    first.getmCustomDeliveryNotifyRecipients(), first.isSendDeliveryNotificationsAlsoForRepeatedDelivery(),
                    repeatedDelivery
                );
                changeForm.setStatisticsNotifyRecipients(
                    first.getmCustomStatisticsNotifyRecipients(), first.isSendStatisticsNotificationsAlsoForRepeatedDelivery(),
                    repeatedDelivery
                );
                changeForm.setRepeatedDelivery(repeatedDelivery);
            }

            // Due dates, variant delivery and prefix choices are filled in only while every
            // variant job is still NEW. Otherwise only the current prefix is shown.
            if (allVariantJobsNew) {
                // variant job delivery enabled / disabled
                changeForm.setmIndividualVariantDelivery(job.ismIndividualVariantDelivery());

                // populate variant jobs due date
                changeForm.setmVariantJobsDueDate(job.getmVariantJobsDueDate());
                changeForm.setmMainJobDueDate(job.getmMainJobDueDate());

                // populate prefix information - we are allowed to change information,too - let's prepopulate all necessary information
                changeForm.initPrefixSettings(user);
                JobIDPrefixType type = changeForm.getmPrefixType();
                TreeSet allowedPrefixes = changeForm.getmAllowedPrefixes();
                // A job without a prefix is treated as having the empty prefix in the checks
                // below.
                String jobPrefix = (job.getmIDPrefix() != null) ? job.getmIDPrefix() : "";

                // based on the  type of prefix restrictions, update user view
                if (
                    type == JobIDPrefixType.NONE
                      || (type == JobIDPrefixType.LIST && !allowedPrefixes.contains(jobPrefix))
                ) {
                    // no custom prefix is allowed or mailjob has a prefix that is not in a list
                    changeForm.setmPrefix("");
                }
                else if (type == JobIDPrefixType.SINGLE) {
                    // prefix from the configuration overrides a prefix from a job
                    changeForm.setmPrefix((String)allowedPrefixes.first());
                }
                else {
                    // For the remaining prefix types, the job's own prefix is kept, with an empty
                    // string standing in for null.
                    changeForm.setmPrefix(jobPrefix);
                }
            }
            else {
                // here just set the prefix without any additional info
                changeForm.setmPrefix((job.getmIDPrefix() == null) ? "" : job.getmIDPrefix());
            }
            return mapping.findForward("changeABSplitJob");
        }
    }
}
