/*
 * Builds a redirect to the download servlet for the bounced-address list of the mail job held in
 * the session, filtered by the bounce reasons chosen in the form. The job and user are read from
 * the session. While a read lock on the job is held, the code checks that the job is handled OK
 * and visible to the user, then encodes the selected reasons into the download URL.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.BounceDownloadForm;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.servlet.DownloadServlet;

import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DownloadBounceInfoAction extends ExceptionAwareAction
{
	public ActionForward performAction(
								ActionMapping pMapping, 
								ActionForm pForm, 
								HttpServletRequest pRequest, 
								HttpServletResponse pResponse)
		throws ServletException, ActionException, InvalidUsageException {

		HttpSession session = pRequest.getSession();
		MailJob mailJob = (MailJob)LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		// The read lock covers the state check and the reads of the job's ID, so they see one
		// consistent job.
		try (Sync.Lock o_o = Sync.getReadLock(mailJob)) {
			LUIMain.verifyJobState(mailJob, StateType.HANDLED_OK);
			if(!user.isJobVisible(mailJob.getmID())) {
				throw new ActionException(new ActionError("app.err.insufficientRights"));
			}
			BounceDownloadForm form = (BounceDownloadForm)pForm;
			StringBuilder bounceReasonsBitString = new StringBuilder();
			// Appends one character per reason, in ordinal order. For example, with three reasons
			// where only the first and third are selected, the string is "101".
			for(BounceInfo.BounceReason reason : BounceInfo.BounceReason.values()) {
				bounceReasonsBitString.append(form.getmBounceReasonsSelected(reason.ordinal()) ? "1" : "0");
			}
			String jobID = mailJob.getmFullID();
			ResourceBundle bundle = LUIMain.getBundle(session);
			// Because "#" becomes "-", the file name is usable, while the job parameter is
			// URL-encoded. The true flag makes Struts redirect instead of forward.
			return new ActionForward("/download/" + bundle.getString("handledJobs/bounces.msg.bouncedDownloadFilename") + 
				jobID.replace("#", "-") + ".zip?type=" + DownloadServlet.DownloadType.BOUNCED_LIST + "&job=" + Util.encodeURLString(jobID) + 
				"&reasons=" + bounceReasonsBitString + "&details=" + form.getmIncludeBounceDetails(), true);
		}
	}
}
