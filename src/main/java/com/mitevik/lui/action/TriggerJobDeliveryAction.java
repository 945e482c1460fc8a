package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.JobListOrderBy;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TriggerableABSplitJobDelivery;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.TriggerableMailJobDelivery;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Trigger given job delivery and then finish.
 * Assumes input parameters 'standardJob', 'abSplitParent',
 * 'abSplitMain' or 'abSplitAllVariants' - exactly one of them must be
 * present.
 */
public class TriggerJobDeliveryAction extends ExceptionAwareAction
{
	/**
	 * Marker that a standard (AB split free) job should be triggered.
	 */
	public static final String TRIGGER_STANDARD_JOB = "standardJob";

	/**
	 * Marker that the parent job of an A/B split job should be triggered.
	 */
	public static final String TRIGGER_ABSPLIT_PARENT = "abSplitParent";

	/**
	 * Marker that the main job of an A/B split job should be triggered.
	 */
	public static final String TRIGGER_ABSPLIT_MAIN = "abSplitMain";

	/**
	 * Marker that all authorized variant jobs of an A/B split job
	 * should be triggered.
	 */
	public static final String TRIGGER_ALL_AUTHORIZED_VARIANTS = "abSplitAllVariants";

	public static final String INTERNAL_TRIGGER_FILE_UPLOAD_FORM_NAME = "triggerJobDeliveryUploadForm";

	/**
	 * Process the specified HTTP request, and create the
	 * corresponding HTTP response (or forward to another web
	 * component that will create it).
	 *
	 */
	@Override
	public ActionForward performAction(ActionMapping	pMapping,
									   ActionForm		pForm,
									   HttpServletRequest	pRequest,
									   HttpServletResponse	pResponse)
	throws
		InternalServerException,
		IOException,
		ServletException,
		ActionUserInputException,
		ActionException,
		InvalidUsageException,
		SelectedObjectNotFoundException
	{
		boolean lStandardJob = pRequest.getParameter(TRIGGER_STANDARD_JOB) != null;

		ActionForward lForward = pMapping.findForward(
				lStandardJob ?
						"explorerFrameReselectSessionJob" :
						"abSplitJobSummary");

		if (isCancelled(pRequest) == true)
		{
			//cancelled - just go to the forward
			return lForward;
		}

		TriggeredActionResult lResult;
		try
		{
			HttpSession	lSession	= pRequest.getSession();

			if (lStandardJob == true)
			{
				MailJob	lJob = (MailJob) LUIMain.getFromSessionSafely(lSession, MailJob.SESSION_KEY);

				lResult =
						triggerAction(
								lJob,
								pRequest,
								(FileUploadForm) lSession.getAttribute(INTERNAL_TRIGGER_FILE_UPLOAD_FORM_NAME));

				((JobList) LUIMain.getFromSessionSafely(lSession, JobList.SESSION_KEY)).reselectJob(lJob);
			}
			else
			{
				ABSplitJob lJob	= (ABSplitJob) LUIMain.getFromSessionSafely(lSession, ABSplitJob.SESSION_KEY);

				if (pRequest.getParameter(TRIGGER_ALL_AUTHORIZED_VARIANTS) != null)
				{
					//deliver all variants - first check that variant delivery is actually enabled
					if (lJob.ismIndividualVariantDelivery() == false)
					{
						throw new InvalidUsageException();
					}

					//now trigger all jobs
					TreeSet<MailJob>	lFailedJobs	= triggerMultipleJobs(lJob.getTriggerableVariants(), pRequest);

					//check for failures - if some job(s) failed, then inform user
					if (lFailedJobs.isEmpty() == false)
					{
						boolean				lFullID	= JobListOrderBy.isUserPreferenceShowFullJobID(pRequest.getSession());
						Vector<String>	lErrorLabels	= new Vector();

						for (Iterator<MailJob> i = lFailedJobs.iterator(); i.hasNext(); )
						{
							MailJob	lItem	= i.next();

							lErrorLabels.add(lFullID == true ? lItem.getmFullID() : lItem.getmID());
						}

						throw new ActionException("unhandledJobs/details.err.multiVariantTriggerFailed",
								new ActionError("unhandledJobs/details.err.multiVariantTriggerFailed",
										Util.collectionToSeparatedList(lErrorLabels, ", ")),
								lForward);
					}

					lResult	= TriggeredActionResult.OK;
				}
				else if (pRequest.getParameter(TRIGGER_ABSPLIT_PARENT) != null)
				{
					lResult = triggerAction(lJob, pRequest, null);
				}
				else if (pRequest.getParameter(TRIGGER_ABSPLIT_MAIN) != null && lJob.getmMainJob() != null)
				{
					lResult = triggerAction(lJob.getmMainJob(), pRequest, null);
				}
				else
				{
					throw new InvalidUsageException();
				}
			}

			if (lResult != TriggeredActionResult.OK)
			{
				LUIMain.sLogger.logSessionActivity(lSession, "Triggered job delivery not completed successfully");
			}
		}
		catch (TriggerableAction.InvalidActionStateException e)
		{
			throw new ActionException("unhandledJobs/details.err.beingProcessed",
					new ActionError("unhandledJobs/details.err.jobBeingProcessed"),
					lForward);
		}
		catch (TriggerableAction.ActionNotExecutableException e)
		{
			LUIMain.sLogger.log("Triggerable delivery not executable (" + e.mAdditionalLogMessage + ")");

			throw new ActionException("abSplitJobs/summary.err",
					new ActionError(e.mErrorKey, e.mErrorMergeValue),
					lForward);
		}

		return lForward;
	}

	/**
	 * Trigger a set of jobs.
	 *
	 * @param pJobs Set of jobs to be triggered
	 * @param pRequest Request
	 * @return Set of jobs which could not be triggered
	 */
	public static @NotNull TreeSet<MailJob> triggerMultipleJobs(@NotNull Vector<MailJob> pJobs, @NotNull HttpServletRequest pRequest)
			throws InternalServerException, ActionException, TriggerableAction.InvalidActionStateException, TriggerableAction.ActionNotExecutableException
	{
		TreeSet<MailJob>	lFailedJobs	= new TreeSet();

		for (Iterator<MailJob> i = pJobs.iterator(); i.hasNext(); )
		{
			MailJob	lJob	= i.next();

			if (triggerAction(lJob, pRequest, null) == TriggeredActionResult.FAILED)
			{
				lFailedJobs.add(lJob);
			}
		}

		return lFailedJobs;
	}

	/**
	 * Trigger action and deregister it on success.
	 *
	 * @param pUploadForm Only when pJob is mail job!
	 */
	public static TriggeredActionResult triggerAction(
			@NotNull AbstractJob	pJob,
			@NotNull HttpServletRequest	pRequest,
			@Nullable FileUploadForm	pUploadForm)
			throws InternalServerException, ActionException, TriggerableAction.InvalidActionStateException, TriggerableAction.ActionNotExecutableException
	{
		//get action from store
		String		lToken	= pJob.getmDeliveryTriggerToken();

		if (lToken == null)
		{
			throw new TriggerableAction.InvalidActionStateException();
		}

		TriggerableAction	lAction;
		try
		{
			lAction	= ExternallyTriggeredAction.getAction(lToken);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to get action from store", e);
		}

		if (lAction == null)
		{
			throw new TriggerableAction.InvalidActionStateException();
		}

		//perform the action and deregister it on success
		TriggeredActionResult	lResult;

		if (pJob instanceof MailJob)
		{
			//it's mail job - check if we have file to upload
			if (pUploadForm != null)
			{
				//it's conventional mail job which was triggered with registered uploaded
				//file - pass the file to the action
				((TriggerableMailJobDelivery)lAction).setDataFile(
						pUploadForm.getmUploadedFile(),
						pUploadForm.getmEncoding());
			}

			lResult = ((TriggerableMailJobDelivery)lAction).perform(pRequest, null);
		}
		else
		{
			//it's A/B split job
			lResult = ((TriggerableABSplitJobDelivery)lAction).perform(pRequest, null);
		}

		if (lResult == TriggeredActionResult.FAILED ||
			lAction.isReTriggerableAfterPerform() == true)
		{
			//action failed or it shouldn't be un-registered
			return lResult;
		}

		//successfully finished - we can get rid of the action
		try (Gatekeeper	lG	= LUIMain.GATEKEEPER.enter())
		{
			ExternallyTriggeredAction.unRegisterAction(lToken);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unregister action failed after execute", e);
		}

		return lResult;
	}
}
