/*
 * Struts action behind the test-send pages of a mail job. It validates the submitted form, then
 * reads the "userAction" request parameter and passes control to the matching handler or forward.
 * The handlers edit the test recipient list held in a form, copy recipients from another job,
 * store the tester's verdict, and start a TestSendThread. For sending test mails the request waits
 * for that thread; for a spam check it does not. Handlers that write to the session's MailJob
 * first enter the gatekeeper and take the job's write lock, then check the job's workflow step and
 * the user's right.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.CopyTestRecipientsForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.TestSendThread;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MultiSpamFilterCheckResults;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.servlet.DownloadServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TestSendAction extends ExceptionAwareAction {
	/**
	 * Request parameter whose value names one of the UserAction constants below; performAction
	 * reads it after validation succeeds.
	 */
	public static final String USER_ACTION = "userAction";
	/**
	 * Request parameter holding the spam report tab index as a decimal string.
	 */
	public static final String TAB_INDEX = "tabIndex";

	/**
	 * Every constant has its own case in performAction, so a new constant needs a new case there.
	 */
	public enum UserAction {
		SAVE_AND_CLOSE,
		VERIFY_TEST_RESULT,
		SEND_TEST_MAILS,
		COPY_TEST_RECIPIENTS,
		UPLOAD_TEST_RECIPIENTS_LINK,
		DOWNLOAD_TEST_RECIPIENTS_LINK,
		COPY_TEST_RECIPIENTS_LINK,
		CLEAR_ALL_TEST_RECIPIENTS_LINK,
		PARSE,
		ADD_RECIPIENTS_FROM_SPREADSHEET,
		ADD_TEST_RECIPIENT,
		CHECK_SPAM,
		SELECT_SPAM_REPORT_TAB,
		CONTINUE_TEST_SENDING
	}

	/**
	 * Request parameter naming the forward to show again after a row is added or the list is
	 * cleared.
	 */
	public static final String CURRENT_PAGE = "currentPage";

	/**
	 * Forward names defined in the action mapping, used for the sub-pages of recipient editing.
	 */
	public static final String COPY_RECIPIENTS_PAGE = "copyRecipients";
	public static final String EDIT_RECIPIENTS_PAGE = "editRecipients";
	public static final String UPLOAD_RECIPIENTS_PAGE = "uploadRecipients";

	@Override
	public ActionForward performAction(
			ActionMapping mapping, ActionForm formX, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException,
			ActionException, ActionUserInputException,
			InternalServerException, InvalidUsageException {
		ActionForward returnForward = null;
		// Cancel is checked before validation, so a cancelled request with invalid input still
		// goes back.
		if (isCancelled(request)) {
			returnForward = getCancelForward(mapping, request, request.getServletPath());
			return returnForward;
		}
	
		// The copy-recipients page has its own form type and error key; any other form reaching
		// this action is cast to TestRecipientsForm.
		if (formX instanceof CopyTestRecipientsForm) {
			CopyTestRecipientsForm form = (CopyTestRecipientsForm) formX;
			ActionErrors errors = form.validateForm();
			if (errors != null && !(errors.empty())) {
				throw	new ActionUserInputException(
								"testSend/copyRecipients.err",
								errors);
			}	
		}
		else {
			TestRecipientsForm form = (TestRecipientsForm) formX;
			ActionErrors errors;
			try {
				// This validation can reach the database, so a SQLException is reported as a
				// server error rather than as bad input.
				errors = form.validateForm(request);															
			} catch (SQLException e) {
				throw new InternalServerException(e);
			}
			if (errors != null && !(errors.empty())) {
				throw	new ActionUserInputException(
								"testSend.err.notSent",
								errors);
			}
		}	

		// The action is chosen only after validation, so every handler below sees a form that
		// passed validateForm.
		UserAction userAction = ServletUtil.getRequestEnum(UserAction.class, USER_ACTION, request);				
		switch (userAction)	{
    case SAVE_AND_CLOSE:
      	return handleSaveAndClose(formX, request);
    case VERIFY_TEST_RESULT:
      	return handleVerifyTest(mapping, formX, request);
    case SEND_TEST_MAILS:
      	return handleSendTestMails(mapping, formX, request);
    case COPY_TEST_RECIPIENTS:
      	return handleCopyRecipients(mapping, formX, request);
    case UPLOAD_TEST_RECIPIENTS_LINK:
      	return mapping.findForward(UPLOAD_RECIPIENTS_PAGE);
    case DOWNLOAD_TEST_RECIPIENTS_LINK:
      	return handleDownloadTestRecipients(formX, request);
    case COPY_TEST_RECIPIENTS_LINK:
      	return mapping.findForward(COPY_RECIPIENTS_PAGE);
    case CLEAR_ALL_TEST_RECIPIENTS_LINK:
      	return handleClearAllTestRecipients(mapping, formX, request);
		// Both upload variants share one handler and differ only in the message key shown when
		// nothing is added.
		case PARSE:
				return handleAddUploadedTestRecipients(mapping, formX, request, "testSend/parseRecipients.err.noValidRecipientsAdded");
		case ADD_RECIPIENTS_FROM_SPREADSHEET:
				return handleAddUploadedTestRecipients(mapping, formX, request, "testSend/parseRecipients.err.noValidRecipientsAddedFromSpreadsheet");
    case ADD_TEST_RECIPIENT:
        return handleAddTestRecipientRow(mapping, formX, request);
		case CHECK_SPAM:
        return handleCheckSpam(mapping, formX, request);
		case SELECT_SPAM_REPORT_TAB:
				return handleSelectSpamReportTab(mapping, request);
		case CONTINUE_TEST_SENDING:
				return handleContinueTestSending(formX, mapping, request);
		}

		throw new InvalidUsageException();
	}

	private ActionForward getCancelForward(final ActionMapping mapping,
																				 final HttpServletRequest request,
																				 final String   servletPath) {
		final ActionForward cancelForward;
		// The parse and copy sub-pages cancel back to the recipient editor through the "cancel"
		// forward; every other page returns to the page history's job edit target.
		if (servletPath.endsWith("/testSend/parseRecipients.do") || servletPath.endsWith("/testSend/copyRecipients.do")) {
			cancelForward = mapping.findForward("cancel");
			return cancelForward;						
		}
		else {
			cancelForward = ApplicationPageHistory.getReturnForwardForJobEditAction(request);
			return cancelForward;						
		}
	}
	
	/**
	 * Callers hold the job's write lock, so the state and right checks are made against the same
	 * job state that is then written.
	 */
	private void verifyJobAndUserRight(final MailJob job, final HttpSession session) throws ActionException, InvalidUsageException, InternalServerException {
		User generalUserRight = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		LUIMain.verifyNewJobState(job, WorkflowStepType.TEST_SEND);
		LUIMain.verifyUserJobRight(generalUserRight, job, UserRightType.TEST_SEND);
	}
	
	/**
	 * Switches the spam report view to another filter tab without running a new check.
	 */
	private ActionForward handleSelectSpamReportTab(ActionMapping mapping, HttpServletRequest request) throws InvalidUsageException {
		HttpSession session=request.getSession();
		MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
		TestSendInfo testSendInfo = job.getmTestSendInfo();
		String tabIndexAsString = request.getParameter(TAB_INDEX);
		if (tabIndexAsString == null) {
			throw new InvalidUsageException();
		}
		try {
			// A tabIndex that is not a number ends in InvalidUsageException through the catch
			// below.
			int tabIndex = Integer.parseInt(tabIndexAsString);
			// none while a check runs: the page shows that it runs
			MultiSpamFilterCheckResults results = testSendInfo.getmSpamCheckResults();
			if (results != null) {
				results.setmIndexOfSelectedSpamFilter(tabIndex);
			}
		} catch (NumberFormatException e) {
			throw new InvalidUsageException();			
		}
		return mapping.findForward("checkSpam");
	}

	/**
	 * Adds uploaded recipients to the form and reports how many rows were added, together with the
	 * count returned by addUploadedTestRecipients. The message key is shown both when reading the
	 * upload fails and when the list does not grow.
	 */
	private ActionForward handleAddUploadedTestRecipients(ActionMapping mapping, ActionForm formX, HttpServletRequest request, String errMsgKey) throws ActionUserInputException, InternalServerException, InvalidUsageException {
		TestRecipientsForm form = (TestRecipientsForm) formX;
		if (form == null) {
			throw new InvalidUsageException();
		}
		
		// The size before the upload is kept so that an upload adding no row can be detected
		// afterwards.
		int beforeSize = form.getmTestRecipients().size();
		int addCount;
		ExConnection conJobs=null;
		try {
			conJobs = LUIMain.getMainDBConnection();			
	    addCount = form.addUploadedTestRecipients((User) request.getSession().getAttribute(User.SESSION_KEY), conJobs);
		} catch (SQLException e) {
			throw new InternalServerException("Error when trying to add uploaded test recipients", e);
		} catch (ExternalDataAccessException e) {
			throw new ActionUserInputException(new ActionError(errMsgKey));
		} finally {
			// Errors from releasing the connection are ignored, so they cannot replace an
			// exception already thrown in the try block.
			try {
				LUIMain.releaseMainDBConnection(conJobs);			
			} catch (Exception e) {				
			}
		}

		int afterSize = form.getmTestRecipients().size();
		if (afterSize == beforeSize) {
			throw new ActionUserInputException(new ActionError(errMsgKey));
		}

		ActionErrors errors = new ActionErrors();			
		// For example, 5 recipients before and 8 after gives 3 added rows; the second count is
		// whatever addUploadedTestRecipients returned.
		errors.add("messages", new ActionError("testSend/parseRecipients.msg.testRecipientsAdded", afterSize - beforeSize, addCount));
		saveErrors(request, errors);

		return StrutsUtil.dispatchToForward(EDIT_RECIPIENTS_PAGE, mapping);
	}

	/**
	 * Prepares the form and then redirects the client to the download servlet. The file name is
	 * taken from the session's resource bundle, ".zip" is appended, and the type parameter selects
	 * test recipients.
	 */
	public ActionForward handleDownloadTestRecipients(ActionForm formX, HttpServletRequest request) throws InvalidUsageException {
		TestRecipientsForm form = (TestRecipientsForm) formX;

		if (form == null) {
			throw new InvalidUsageException();
		}

		// Keeps at least three rows: 1 recipient gives 3 rows, 7 recipients give 7.
		form.setmTestRecipientRows(Math.max(3, form.getmTestRecipients().size()));
	
		form.adjustDownloadEncoding();
		
		ResourceBundle bundle=(ResourceBundle) LUIMain.getBundle(request.getSession());
		
		String url="/download/"+
				bundle.getString("testSend/editRecipients.msg.downloadFilename")+".zip"+
				"?type="+DownloadServlet.DownloadType.TEST_RECIPIENTS;

		return new ActionForward(url, true);
	}

	/**
	 * Sends the test mails on a TestSendThread, blocks until that thread notifies, then turns the
	 * thread's recorded error into this action's exception.
	 */
	public ActionForward handleSendTestMails(ActionMapping mapping,
			ActionForm form, HttpServletRequest request) throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
		HttpSession session = request.getSession();
		TestSendThread testSendThread = new TestSendThread(
						mapping,
						(TestRecipientsForm) form,
						session, false);
	 
		// The thread is started while this request holds its monitor. A notify from the thread
		// needs that same monitor, so it cannot arrive before wait has begun.
		synchronized (testSendThread) {
			testSendThread.start();
			try {
				testSendThread.wait();
			} catch (InterruptedException e) {

			}
		}

		// The error types are checked in this order; with no error, or an error of another type,
		// the request forwards to "success".
		if (testSendThread.getmError() instanceof ActionException) {
			throw (ActionException) testSendThread.getmError();
		}

		if (testSendThread.getmError() instanceof ActionUserInputException) {
			throw (ActionUserInputException) testSendThread.getmError();
		}

		if (testSendThread.getmError() instanceof InternalServerException) {
			throw (InternalServerException) testSendThread.getmError();
		}
		
		return mapping.findForward("success");
	}

	
  public ActionForward handleCheckSpam(ActionMapping mapping, ActionForm form, HttpServletRequest request) throws InvalidUsageException {
    HttpSession session = request.getSession();
    MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
    // Results and error are cleared before the check thread starts, so the checkSpam page never shows
    // an earlier check's outcome; this call returns without waiting for the check.
    job.getmTestSendInfo().setmSpamCheckResults(null);
    job.getmTestSendInfo().setmSpamCheckError(null);

    // The thread is started but not awaited, so its results appear on the checkSpam page only
    // after it has set them on the job's TestSendInfo.
    TestSendThread testSendThread = new TestSendThread(
        mapping,
        (TestRecipientsForm) form,
        session, true);

    testSendThread.start();
    return mapping.findForward("checkSpam");
  }

	/**
	 * Copies the model's current modification timestamp into the form, then forwards to "back" so
	 * the user can continue editing.
	 */
	public ActionForward handleContinueTestSending(ActionForm form, ActionMapping mapping, HttpServletRequest request) throws InvalidUsageException {
		HttpSession session=request.getSession();
		MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		TestRecipientsForm testRecipientsForm = (TestRecipientsForm) form;
		testRecipientsForm.setmModificationTimestamp(job.getmTestSendInfo().getmModificationTimestamp());
		return mapping.findForward("back");
	}

	/**
	 * Writes the form into the job's TestSendInfo and returns to the page the job editor came
	 * from.
	 */
	private ActionForward handleSaveAndClose(ActionForm formX, HttpServletRequest request) throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException {
		TestRecipientsForm form = (TestRecipientsForm) formX;
		HttpSession session=request.getSession();
		MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		// Resources close in reverse order, so the write lock is released before the gatekeeper is
		// left.
		try (
			Gatekeeper gk=LUIMain.GATEKEEPER.enter();
			Sync.Lock lock=Sync.getWriteLock(job)
		)
		{
			verifyJobAndUserRight(job, session);
			// The form's row count is normalised, as for download, before it is written to the
			// model.
			form.setmTestRecipientRows(Math.max(3, form.getmTestRecipients().size()));
			form.adjustDownloadEncoding();
			job.getmTestSendInfo().beanToModel(form, (CacheScope) LUIMain.getFromSessionSafely(session, User.SESSION_KEY), true);
			return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
		}
		catch (ActionFormModelBase.ModelExternallyModifiedException e)
				{
					throw	new ActionUserInputException(
									"testSend.err.notStored",
									new ActionError(e.getMessageKey()));
				}
	}
	
	/**
	 * Adds one empty input row and shows again the page named by the currentPage parameter.
	 */
	public ActionForward handleAddTestRecipientRow(ActionMapping mapping,
					ActionForm formx, HttpServletRequest request) {

		TestRecipientsForm form = (TestRecipientsForm) formx;

		form.setmTestRecipientRows(form.getmTestRecipientRows() + 1);

		ActionForward forward = mapping.findForward(request
		.getParameter(CURRENT_PAGE));
		return forward;
	}

	/**
	 * The submitted form only names the source job. The data is copied into the TestRecipientsForm
	 * stored in the session, after checking that the source job exists, is not deleted, is visible
	 * to the user and, for hosted lists, has matching user columns.
	 */
	public ActionForward handleCopyRecipients(ActionMapping mapping,
					ActionForm formx, HttpServletRequest request) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException {

		CopyTestRecipientsForm form = (CopyTestRecipientsForm) formx;

		MailJob job = LUIMain.getJobCache().getJob(
						form.getmSourceJobForm().getmSourceJobID());
		
		if (job == null || job.getmState() == StateType.DELETED) {
			throw new ActionUserInputException("testSend/copyRecipients.err", new ActionError("testSend/copyRecipients.err.deleted"));
		}
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute(User.SESSION_KEY);
		if (!user.isJobVisible(job.getmID())) {
			throw new ActionException("testSend/copyRecipients.err", new ActionError("app.err.insufficientRights"));			
		}

		// The target is the session's "testRecipientsForm", not the form of this request.
		TestRecipientsForm trf = (TestRecipientsForm) session.getAttribute("testRecipientsForm");
		if (trf == null) {
			throw new InvalidUsageException();
		}
		
		trf.setmTestLine(job.getmTestSendInfo().getmTestLine());

		// The column check applies only when the target form has hosted user columns. The source
		// job's hosted list must then exist and its joined user columns must equal the target's,
		// otherwise the jobs are reported as not compatible.
		if (trf.getmHostedObjectUserColumns() != null) {								
			try {
				HostedListBase hostedList = job.getRecipientsHostedList();
				if (hostedList == null) {
					throw new ActionUserInputException(new ActionError("testSend/copyRecipients.err.sourceJobNotCompatible"));
				}
				UserColumns testRecipientUserColumns = HostedUtil.joinUserColumns(hostedList);
				if (!trf.getmHostedObjectUserColumns().equals(testRecipientUserColumns)) {
					throw new ActionUserInputException(new ActionError("testSend/copyRecipients.err.sourceJobNotCompatible"));
				}
				trf.setmTestRecipientsMultiValues(job.getmTestSendInfo().getmTestRecipientsMultiValues());
			} catch (HostedListBase.ListNotFoundException e) {
				throw new ActionUserInputException(new ActionError("testSend/copyRecipients.err.sourceJobNotCompatible"));
			}
			
		}
		
		// Each element is a TestSendInfo.HostedRecipientAwareVectorBean holding one value per
		// merge field.
		Vector testRecipients = job.getmTestSendInfo().getmTestRecipients();
		if (testRecipients == null) {
			throw new ActionUserInputException(new ActionError("testSend/copyRecipients.err.noTestRecipientsAvailable"));
		}
			
		int mrecipientsSize = testRecipients.size();
		int mmergeFieldsCount = trf.getmListHeaders().getMergeFieldsCount();

		// Pad or truncate each recipient row to the current number of merge fields
		for (int i = 0; i < mrecipientsSize; i++) {
			TestSendInfo.HostedRecipientAwareVectorBean mvectorBean = (TestSendInfo.HostedRecipientAwareVectorBean) testRecipients.elementAt(i);
			
			// With 3 merge fields, a row of 1 value gets two "" entries added and a row of 5
			// values is cut to 3.
			while (mvectorBean.size() < mmergeFieldsCount) {
				mvectorBean.add("");
			}
			
			if (mvectorBean.size() > mmergeFieldsCount) {
				mvectorBean.setSize(mmergeFieldsCount);
			}
		
		}

		trf.setmTestRecipients(testRecipients);
		// The row count equals the copied rows, with no minimum of three here.
		trf.setmTestRecipientRows(mrecipientsSize);

		return mapping.findForward("success");
	}


	/**
	 * Removes every recipient and the hosted multi-values, sets the row count to 0, and shows
	 * again the page named by currentPage.
	 */
	public ActionForward handleClearAllTestRecipients(ActionMapping mapping,
					ActionForm formx, HttpServletRequest request) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException {
		TestRecipientsForm form = (TestRecipientsForm) formx;

		form.setmTestRecipients(new Vector());
		form.setmTestRecipientsMultiValues(null);
		form.setmTestRecipientRows(0);

		return mapping.findForward(request.getParameter(CURRENT_PAGE));
	}

	/**
	 * Stores the tester's verdict on the sent test mails. This is done under the gatekeeper and
	 * the job's write lock, after the state and right checks.
	 */
	public ActionForward handleVerifyTest(ActionMapping mapping,
					ActionForm formx, HttpServletRequest request) throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
		HttpSession session = request.getSession();
		MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		User user = (User) session.getAttribute(User.SESSION_KEY);

		try (
			Gatekeeper gk=LUIMain.GATEKEEPER.enter();
			Sync.Lock lock=Sync.getWriteLock(job);
		)
		{
			verifyJobAndUserRight(job, session);
			TestSendFormWrapper wrapper = (TestSendFormWrapper) LUIMain.getFromSessionSafely(session, "testSendFormWrapper");
			TestSendInfo mtestSendInfo = job.getmTestSendInfo();
			if (mtestSendInfo == null) {
				throw new InternalServerException("No test send info found in job");
			}
			else if (wrapper.isOlderThanModel()) {
				mtestSendInfo.setTestSendResult("", user);
				ActionForward forward = mapping.findForward("explorerFrameReselectSessionJob");
				throw new ActionException("testSend.err.noVerify", new ActionError("testSend.err.jobModifiedAfterSend"), forward);
			}
			else {
				TestRecipientsForm form = (TestRecipientsForm) formx;
				// An empty verdict is rejected, so a result is stored only after the user has
				// entered one.
				if (form.getmTestSendResult().isEmpty()) {
					throw new ActionUserInputException("testSend.err.pleaseVerifyTestMails", new ActionError("testSend.err.pleaseVerifyTestMails"));
				}
				else {
					mtestSendInfo.setTestSendResult(form.getmTestSendResult(), user);
				}
				
				// A/B split variant job: redirect to the job list with its parent A/B split job selected
				if (job.isABSplitVariantJob()) {
					String parentJobID = job.getParentABSplitJobID();
					ABSplitJob parentJob = LUIMain.getJobCache().getABSplitJob(parentJobID);
					MailJob mainAbSplitJob = parentJob == null
					                       ? null
					                       : parentJob.getmMainJob();
					ABSplitJobSummaryForm abSplitJobSummaryForm = (ABSplitJobSummaryForm) session.getAttribute("abSplitJobForm");
					if (abSplitJobSummaryForm != null) {
						// The step popup opens when the parent or its main job is not found, or
						// when this variant is not the A/B split's main job.
						abSplitJobSummaryForm.setActiveStepPopupOpenOnLoad(mainAbSplitJob == null || !Util.areObjectsEqual(mainAbSplitJob.getmID(), job.getmID()));
					}
					// The job ID is URL-encoded because it is placed in the query string of a
					// redirect.
					String reloadUrl = "/jobList_selectABSplitParentJob.action?selectedJobID=" + Util.encodeURLString(job.getmID());
					return new ActionForward(reloadUrl, true);
				}
				else {
					return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
				}
			}
		}
	}
}
