/*
 * Copies the content, tracking settings, test recipients and sender settings from one variant of
 * an A/B split job into the job held in the session, provided both variants belong to the same
 * parent split job and the user may manage variants of both. The selected source id is checked
 * first. Then the global gatekeeper, a per-user multi-job lock, a read lock on the source and a
 * write lock on the destination are taken before the job states are checked again. Each settings
 * group is moved by filling a form bean from the source model and writing it into the destination
 * model, with the destination's own timestamps placed in the bean.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.CopyFromABSplitJobVariantForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CopyFromABSplitJobVariantAction extends ExceptionAwareAction {
	/**
	 * Returns the job-edit return forward from the page history on success, on cancel and when the
	 * destination is not NEW. Requests that break the variant rules throw InvalidUsageException,
	 * and choices the user can correct throw ActionUserInputException with keyed messages.
	 */
	@Override
	public ActionForward performAction(ActionMapping mapping,
	                                      ActionForm form,
	                                      HttpServletRequest request,
	                                      HttpServletResponse response)
			throws InternalServerException, IOException, ServletException, ActionUserInputException, ActionException,
			InvalidUsageException, SelectedObjectNotFoundException {

		HttpSession session = request.getSession();
		MailJob job = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
        User user = (User) session.getAttribute(User.SESSION_KEY);
		// The parent lookup is skipped when there is no job. A session job without a parent split
		// job is not a variant, so the action refuses it.
		ABSplitJob parentJob = job == null ? null : LUIMain.getJobCache().getParentABSplitJob(job);
		if (job == null || parentJob == null) {
			throw new InvalidUsageException();
		} else {
			// On cancel nothing is copied and control goes on to the return forward.
			if (!isCancelled(request)) {
				CopyFromABSplitJobVariantForm f = (CopyFromABSplitJobVariantForm)form;
				String sourceJobId = f.getmSourceJobID();
				// "-1" means no source job was chosen. The error is added both to the general list
				// and as a marker on the mSourceJobID field.
				if ("-1".equals(sourceJobId)) {
					ActionErrors errors = new ActionErrors();
					errors.add("errors",
							new ActionError("abSplitJobs/copyFromVariant.err.pleaseSelectSourceJob"));
					errors.add("mSourceJobID", new ActionError("abSplitJobs/copyFromVariant.err.fieldMarker"));
					throw new ActionUserInputException("abSplitJobs/copyFromVariant.err", errors);
				} else {
					// A null result from the cache is reported as a deleted source job, with its
					// id in the message.
					MailJob sourceJob = LUIMain.getJobCache().getJob(sourceJobId);
					if (sourceJob == null) {
						ActionErrors errors = new ActionErrors();
						errors.add("errors",
								new ActionError("abSplitJobs/copyFromVariant.err.sourceJobDeleted", sourceJobId));
						errors.add("mSourceJobID", new ActionError("abSplitJobs/copyFromVariant.err.fieldMarker"));
						throw new ActionUserInputException("abSplitJobs/copyFromVariant.err", errors);
					} else if (!parentJob.equals(LUIMain.getJobCache().getParentABSplitJob(sourceJob))
							|| !user.hasRightForJob(sourceJob.getmID(), UserRightType.MANAGE_VARIANTS)) {
						// A source from a different split job, or one the user lacks
						// MANAGE_VARIANTS for, is treated as misuse rather than as a user input
						// error.
						throw new InvalidUsageException();
					} else {
						// The resources close in reverse order, so the destination write lock is
						// released first and the gatekeeper last. Deletion is checked again under
						// the read lock, because the source may have been deleted after the
						// earlier cache lookup.
						try (Gatekeeper lock = LUIMain.GATEKEEPER.enter();
								Sync.Lock multiLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, user);
								Sync.Lock sourceJobLock = Sync.getReadLock(sourceJob);
								Sync.Lock destinationJobLock = Sync.getWriteLock(job)) {
							// Check source and target job status - we need to lock them for both reading and writing.
							if (sourceJob.getmState() == StateType.DELETED) {
								ActionErrors errors = new ActionErrors();
								errors.add("errors",
										new ActionError("abSplitJobs/copyFromVariant.err.sourceJobDeleted", sourceJobId));
								errors.add("mSourceJobID", new ActionError("abSplitJobs/copyFromVariant.err.fieldMarker"));
								throw new ActionUserInputException("abSplitJobs/copyFromVariant.err", errors);
							}
							// Only a NEW destination is overwritten. In any other state the locks
							// are released and the action returns without copying and without an
							// error.
							if (job.getmState() == StateType.NEW) {
								if (user.hasRightForJob(job.getmID(), UserRightType.MANAGE_VARIANTS)) {
									try {
										Content destinationJobContent = job.getmContent();
										// The source's content type picks the form class: an HTML
										// source yields HTMLContentForm and any other yields
										// PlainContentForm, both bound to the destination job. The
										// bean carries the destination's modification timestamp,
										// not the source's, so beanToModel sees an edit of the
										// destination's current state.
										if (sourceJob.isContentHTML()) {
											HTMLContentForm contentForm = new HTMLContentForm(job, request, response);
											sourceJob.getmContent().modelToBean(contentForm);
											contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
											contentForm.setmModificationTimestamp(destinationJobContent.getmModificationTimestamp());
											destinationJobContent.beanToModel(contentForm, session, true);
										} else {
											PlainContentForm contentForm = new PlainContentForm(job, request, response);
											sourceJob.getmContent().modelToBean(contentForm);
											contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
											contentForm.setmModificationTimestamp(destinationJobContent.getmModificationTimestamp());
											destinationJobContent.beanToModel(contentForm, session, true);
										}

										TrackingInfoForm trackingForm = new TrackingInfoForm();
										sourceJob.getmTrackingInfo().modelToBean(trackingForm);
										TrackingInfo destinationJobTrackingInfo = job.getmTrackingInfo();
										// The bean is flagged as changed, and its modification,
										// details and type-details timestamps are all taken from
										// the destination before it is stored.
										trackingForm.setmChanged(true);
										trackingForm.setmModificationTimestamp(destinationJobTrackingInfo.getmModificationTimestamp());
										trackingForm.setmDetailsTimestamp(destinationJobTrackingInfo.getmDetailsTimestamp());
										trackingForm.setmTypeDetailsTimestamp(destinationJobTrackingInfo.getmTypeDetailsTimestamp());
										destinationJobTrackingInfo.beanToModel(trackingForm, user, true);

										TestRecipientsForm testRecipientsForm = new TestRecipientsForm();
										sourceJob.getmTestSendInfo().modelToBean(testRecipientsForm);
										// The source's test-send state is not carried over. The
										// tracker job reference becomes -1, the result becomes
										// empty and no confirmation is required.
										testRecipientsForm.setmTrackerJobRef(-1);
										testRecipientsForm.setmTestSendResult("");
										testRecipientsForm.setmTestConfirmationRequired(false);
										TestSendInfo destinationJobTestSendInfo = job.getmTestSendInfo();
										// Two private fields of the destination TestSendInfo are
										// reset by reflection: the result message to null and the
										// sending-thread timestamp to -1. If a field is missing or
										// inaccessible, an Error is thrown.
										try {
											Field mSendResultMessage = TestSendInfo.class.getDeclaredField("mSendResultMessage");
											mSendResultMessage.setAccessible(true);
											mSendResultMessage.set(destinationJobTestSendInfo, null);
											Field mTestSendingThreadTimestamp = TestSendInfo.class.getDeclaredField("mTestSendingThreadTimestamp");
											mTestSendingThreadTimestamp.setAccessible(true);
											mTestSendingThreadTimestamp.setLong(destinationJobTestSendInfo, -1L);
										} catch (NoSuchFieldException | IllegalAccessException nsfe) {
											throw new Error(nsfe);
										}
										testRecipientsForm.setmModificationTimestamp(destinationJobTestSendInfo.getmModificationTimestamp());
										destinationJobTestSendInfo.beanToModel(testRecipientsForm, user, true);

										// Sender settings are copied last, using the same pattern
										// of changed flag plus destination timestamp.
										SenderInfoForm senderForm = new SenderInfoForm();
										sourceJob.getmSender().modelToBean(senderForm);
										SenderInfo destinationJobSender = job.getmSender();
										senderForm.setmChanged(true);
										senderForm.setmModificationTimestamp(destinationJobSender.getmModificationTimestamp());
										destinationJobSender.beanToModel(senderForm, user, true);
									} catch (Content.ContentLockedException cle) {
										throw new InternalServerException("Unable to store copied settings in current A/B split job variant", cle);
									} catch (ActionFormModelBase.ModelExternallyModifiedException mee) {
										throw new InternalServerException("Unable to store copied settings in current A/B split job variant", mee);					
									}
								} else {
									throw new InvalidUsageException();
								}
							}
						}
					}
				}
			}
		}
		// Reached after a copy, on cancel, or when the destination is not NEW.
		return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
	}
}
