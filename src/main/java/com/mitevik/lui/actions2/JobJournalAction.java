/*
 * Handles moving into and out of nested job journals, keeping a per-session stack of the jobs the
 * user went down through. setServletRequest must run before navigate: it takes the stack from the
 * session and stores a new empty one when none is there. navigate then pushes or pops an entry
 * according to the journalDown flag, resets the selected mail or A/B split job according to
 * jobType, and returns the jobJournal result.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.JobJournalSelectedJobInfo;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;

import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public class JobJournalAction extends JobActionBase {
	
	public static final String JOURNAL_DOWN_PARAM = "journalDown";
	private boolean mJournalDown;
	
	public static final String JOB_TYPE = "jobType";
	private JobType mJobType = JobType.STANDARD;

	/*
	 * --- job info stack ---
	 * Kept in the session; an entry is pushed when navigating down into a journal
	 * and popped when navigating back up.
	 */

	public static final String JOB_INFO_STACK_SESSION_KEY = JobJournalAction.class.getSimpleName() + ".jobInfoStack";
	private Stack<JobJournalSelectedJobInfo> mStack;

	@Override
	public void setServletRequest(HttpServletRequest pServletRequest) {
		super.setServletRequest(pServletRequest);

		// The stack is changed in place, so pushes and pops reach the session without setting the
		// attribute again.
		mStack = (Stack<JobJournalSelectedJobInfo>)mSession.getAttribute(JOB_INFO_STACK_SESSION_KEY);
		if (mStack == null) {
			mStack = new Stack<>();
			mSession.setAttribute(JOB_INFO_STACK_SESSION_KEY, mStack);
		}
	}

	public enum JobType {
		STANDARD, AB_SPLIT, AB_SPLIT_PARENT
	}

	public void setJournalDown(boolean pJournalDown) {
		mJournalDown = pJournalDown;
	}
	
	public void setJobType(String pJobType) {
		mJobType = Util.<JobType>safeValueOf(JobType.class, pJobType);
	}

	public String navigate() {
		return execute(() -> {
			maintainJobJournalInfoStack();

			/*
			 * Reset the selected node
			 */
			 if (mJobType == JobType.STANDARD) {
				 // Only STANDARD selects the mail job; AB_SPLIT and AB_SPLIT_PARENT both take the
				 // A/B split branch.
				 selectMailJob(true);
			 } else {
				 selectABSplitJob(true);
			 }

			return "jobJournal";
		});
	}

	private void maintainJobJournalInfoStack()
	{
		// Going down records the job now held in the session; a mail job wins over an A/B split
		// job and decides both the sequence number and the recorded type.
		if (mJournalDown) {
			MailJob mailJob = (MailJob)mSession.getAttribute(MailJob.SESSION_KEY);
			ABSplitJob abSplitJob = (ABSplitJob)mSession.getAttribute(ABSplitJob.SESSION_KEY);
			String jobSeqNo = mailJob != null ? mailJob.getmID() : abSplitJob.getmID();
			JobType currentJobType = mailJob != null ? JobType.STANDARD : JobType.AB_SPLIT;

			mStack.push(new JobJournalSelectedJobInfo(currentJobType, jobSeqNo));
		}
		else if (!mStack.isEmpty()) {
			mStack.pop();
		}

		// An empty stack is dropped from the session, so the next request starts with a fresh one.
		if (mStack.isEmpty()) {
			mSession.removeAttribute(JOB_INFO_STACK_SESSION_KEY);
		}
	}
}
