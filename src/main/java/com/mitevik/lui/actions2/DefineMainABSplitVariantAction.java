/*
 * Struts actions that define the main job of an A/B split job, which is held in the session, from
 * its variant jobs. showSamplingVariants flags the main job as an unchanged copy and refreshes the
 * view. forwardToMainJobTestDelivery selects the main job and redirects to test delivery. copy
 * fills the main job from two chosen variants, one supplying the message body and one the rest of
 * the model. Every action except cancel runs its work inside execute. copy takes its locks in the
 * order gatekeeper, multi-job lock, split job, main job, then read locks on the two source jobs.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;

import org.apache.struts.action.ActionError;

public class DefineMainABSplitVariantAction extends LUIStruts2ModelDrivenAction<DefineMainABSplitVariantViewData>
{
	
	public static final String PREPARE_CUSTOM_MAIN_JOB_PARAM = "prepareCustomMainJob";
	
	@Override
	protected DefineMainABSplitVariantViewData createNewViewData() throws InternalServerException, InvalidUsageException
	{
		return new DefineMainABSplitVariantViewData(mBundle);
	}

	public String showSamplingVariants()
	{
		return execute(
				() ->
				{
					// mark the A/B split job's main job as an unchanged copy
					final ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);
					// The split job is write-locked while the flag changes and is stored.
					try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
							Sync.Lock l = Sync.getWriteLock(abSplitJob))
					{
						abSplitJob.setMainJobUnchangedCopy(true);
						abSplitJob.store(abSplitJob.getmID());
						mViewData.refresh(mCurrentUser, mSession);

						return INPUT;
					}
				});
	}
	
	public String forwardToMainJobTestDelivery()
	{
		return execute(
				() ->
				{
					final ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);
					JobActionBase.doSelectMailJob(abSplitJob.getMainJobID(), mCurrentUser, true, mSession, true);

					return "redirectToTestDelivery";
				});
	}

	/**
	 * Returns SUCCESS without touching any job.
	 */
	public String cancel()
	{
		return SUCCESS;
	}

	public String copy()
	{
		return execute(
				() ->
				{
					final ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);

					try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
							Sync.Lock l = Sync.getLock(JobCache.MULTI_JOB_LOCK, mCurrentUser);
						 	Sync.Lock l2 = Sync.getWriteLock(abSplitJob))
					{
						MailJob mainJob = abSplitJob.getmMainJob();
						try (Sync.Lock l3 = Sync.getWriteLock(mainJob))
						{
	    					// Only a main job still in the NEW state may be overwritten.
	    					if (mainJob.getmState() != StateType.NEW)
	    					{
	    						throw new ActionException(new ActionError("abSplitJobs/selectMainVariantSettings.err.mainJobNotEditable"));
	    					}

	    					// A null result means the variant was deleted after the page was
	    					// shown.
	    					MailJob messageBodyMainJobCopySource = abSplitJob.getVariantJob(mViewData.getMessageBodyCopySourceJobID());
	    					MailJob restOfModelCopySourceJob = abSplitJob.getVariantJob(mViewData.getRestOfModelCopySourceJobID());

	    					if (messageBodyMainJobCopySource == null || restOfModelCopySourceJob == null)
	    					{
	    						throw new ActionException(new ActionError("abSplitJobs/selectMainVariantSettings.err.sourceJobHasBeenDeleted"));
	    					}

	    					// The read locks keep both sources stable while the copy runs. The
	    					// schedule is then reset with two flags: one is true when the
	    					// recipient source is not just-in-time, and the other is true when the
	    					// content has no user drop-ins.
	    					try (Sync.Lock l4 = Sync.getReadLock(messageBodyMainJobCopySource);
	    							Sync.Lock l5 = Sync.getReadLock(restOfModelCopySourceJob))
	    					{
		    					// copy settings
								mainJob.copyVariantSettings(restOfModelCopySourceJob, messageBodyMainJobCopySource, false);

								// reset schedule
								mainJob.getmScheduleInfo().resetAfterRecipientOrContentChange(
										false,
										!((ABSplitRecipients) abSplitJob.getmRecipients()).getmSource().isJustInTime(),
										!mainJob.getmContent().isUserDropInsPresent(true),
										mCurrentUser);
								mainJob.initViewInBrowserPassword();
								mainJob.store();

								// set 'unchanged copy' flag
		    					abSplitJob.setMessageBodyMainJobCopySourceID(messageBodyMainJobCopySource.getmID());
		    					// Recording both source IDs together with the unchanged-copy flag
		    					// ties the main job to the variants it was copied from.
		    					abSplitJob.setRestOfModelMainJobCopySourceID(restOfModelCopySourceJob.getmID());
		    					abSplitJob.setMainJobUnchangedCopy(true);
		    					abSplitJob.store(abSplitJob.getmID());

	    						return SUCCESS;
	    					}
						}
					}
					catch (ZXObjectStoreException e)
					{
						// Store failures become InternalServerException, while ActionException
						// passes through to execute unchanged.
						throw new InternalServerException("Unable to define main variant of A/B split job", e);
					}
				});
	}
}
