/*
 * Handles each submit of a mail job's sender-editing page, picking one branch by which request
 * parameter is present, tested in a fixed order: cancel, SAVE, copyFromProfile, reload, OK, then
 * the advanced, DKIM and X-header controls. SAVE copies the form into a new SenderProfileForm kept
 * in the session and forwards to the profile-save page. Copying loads a cached profile into the
 * form. OK writes the form into the session's MailJob under the global gatekeeper and a write lock
 * on that job. The other branches re-render the page, and any exception thrown goes through the
 * inherited perform, which turns it into an error page.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditSenderAction extends ExceptionAwareAction
{
	public static final String OK_BUTTON = "OK";
	public static final String SAVE = "SAVE";
	
	public static final String COPY_FROM_PROFILE = "copyFromProfile";
	public static final String RELOAD = "reload";

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
							   HttpServletResponse response)
					throws ServletException, ActionException, ActionUserInputException, InternalServerException,
							InvalidUsageException, ZXObjectStoreException {
		HttpSession session = request.getSession();
        // Cancel is tested before any rights check or form access, so a cancelled request always
        // returns to the job edit page, even with no form.
        if (isCancelled(request)) {
        	return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
        }

        User logonUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        
        // Only the first parameter that matches is acted on, so a request carrying both SAVE and
        // OK is treated as SAVE.
        if (request.getParameter(SAVE) != null) {
            LUIMain.verifyUserRight(logonUser, UserRightType.PROFILES);

			SenderInfoForm senderInfoForm = (SenderInfoForm) form;

			if (senderInfoForm == null) {
				throw new InvalidUsageException();
			}

			// The profile form is built from the sender form and put in the session, while the
			// session's SenderProfile entry is removed before forwarding to the profile-save page.
			SenderProfileForm senderProfileForm = new SenderProfileForm(senderInfoForm);
			session.setAttribute("senderProfileForm", senderProfileForm);
			session.removeAttribute(SenderProfile.SESSION_KEY);

			// do some cleaning
			if (!senderInfoForm.ismAdvancedSettingsVisible()) {
				senderProfileForm.setmToHeaderOverride(null);
				senderProfileForm.setmListUnsubscribeHeader(null);
				senderProfileForm.setmXHeaders(null);
			}
			else if (!senderInfoForm.isListUnsubscribeHeaderAvailable()) {
				senderProfileForm.setmListUnsubscribeHeader(null);
			}			
			
			// Set after the cleaning, whatever the source form said.
			senderProfileForm.setListUnsubscribeHeaderAvailable(true);

			return mapping.findForward("saveSenderAsProfile");
        }

		if (request.getParameter(COPY_FROM_PROFILE) != null) {
			SenderInfoForm senderInfoForm = (SenderInfoForm) form;
			// A dynamic profile source uses the form's own profile sequence number; otherwise the
			// separately chosen copy source is used.
			String profileSeqNo = senderInfoForm.isProfileSourceDynamic() ? senderInfoForm.getmProfileSeqNo() : senderInfoForm.getProfileCopySourceSeqNo();

			// only try to copy from profile if a non-default one is selected
			if ((profileSeqNo != null) && !"-1".equals(profileSeqNo)) {
				// The cache lookup takes the logged-on user as well as the number; a null result
				// becomes a user input error, which the base class sends back to the mapping's
				// input page.
				SenderProfile profile = LUIMain.getProfileCache().getEntry(logonUser, profileSeqNo);

				if (profile == null) {
					throw new ActionUserInputException("editSender.err", new ActionError("editSender.err.profileNotFound"));
				}
				else {
					senderInfoForm.loadFromProfile(profile);
				}
			}

			return mapping.findForward("editSender");
		}

        if (request.getParameter(RELOAD) != null) {
        	return mapping.findForward("editSender");
        }

		if (request.getParameter(OK_BUTTON) != null) {
			MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);

			// Resources are acquired left to right and closed in reverse, so the state and rights
			// checks, the cleaning and beanToModel all run while both the gatekeeper and the job's
			// write lock are held.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
				Sync.Lock lock = Sync.getWriteLock(job)) {
				LUIMain.verifyNewJobState(job, WorkflowStepType.SENDER);
				LUIMain.verifyUserJobRight(logonUser, job, UserRightType.SENDER_DEFINITION);

				SenderInfoForm senderInfoForm = (SenderInfoForm) form;
				if (senderInfoForm.getmBounceHandling().equals("auto")) {
					// clearing the bounce address must not alter the changed flag
					boolean changed = senderInfoForm.ismChanged();
					senderInfoForm.setmBounceAddress("");
					senderInfoForm.setmChanged(changed);
				}

				// do some cleaning
				if (!senderInfoForm.ismAdvancedSettingsVisible()) {
					senderInfoForm.setmToHeaderOverride(null);
					senderInfoForm.setmListUnsubscribeHeader(null);
					senderInfoForm.setmXHeaders(null);
				}
				
				// The profile sequence number is kept in the job only for a dynamic profile
				// source.
				if (!senderInfoForm.isProfileSourceDynamic()) {
					senderInfoForm.setmProfileSeqNo(null);
				}			

				try {
					job.getmSender().beanToModel(senderInfoForm, logonUser, true);
				}
				catch (ActionFormModelBase.ModelExternallyModifiedException e) {
					// The model's message key is reused as the single error, so the user sees why
					// the save was refused and stays on the sender page.
					throw new ActionUserInputException("editSender.err", new ActionError(e.getMessageKey()));
				}

				return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
			}
		}

		// The remaining branches handle in-page controls that only change the form and re-render
		// it.
		SenderInfoForm senderInfoForm = (SenderInfoForm) form;

		if (senderInfoForm == null) {
			throw new InvalidUsageException();
		}

        if ("show".equals(request.getParameter("advanced"))) {
        	senderInfoForm.setmAdvancedSettingsVisible(true);
        }
        else if ("hide".equals(request.getParameter("advanced"))) {
        	senderInfoForm.setmAdvancedSettingsVisible(false);
        }
        else if ("toggleUseCustom".equals(request.getParameter("dkimSettings"))) {
			if (request.getParameter("mUseCustomDKIMSetting") == null) {
				// unchecked, no value is transmitted so we have to do this manually
				senderInfoForm.setmUseCustomDKIMSetting(false);
			}

			// otherwise, checkbox is checked and value is transmitted, so no extra action needed
		}
		else if (request.getParameter("addXHeader") == null) {
			// A request matching none of the known parameters is treated as invalid usage rather
			// than silently re-rendered.
			throw new InvalidUsageException();
		}
		else {
			senderInfoForm.addEmptyXHeader();
		}

		return mapping.findForward("editSender");
	}
}
