/*
 * Prepares a fresh SenderProfileForm in the session for creating or editing a sender profile,
 * after checking that the user is an admin or holds the PROFILES right. Without a "no" parameter,
 * the form is set up for a new profile using the hub's default DKIM signing, and any previously
 * selected profile is removed from the session. With one, the profile is looked up in the profile
 * cache for this user, stored in the session, and copied into the form. Bounce handling is then
 * derived from whether a bounce address is set. Both paths forward to "success".
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.SelectedProfileNotFoundException;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectProfileAction extends ExceptionAwareAction {

	// request parameters identifying the profile
	public static final String SEQ_NO = "no";
	public static final String OWNER_SEQ_NO = "owner";

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException, ActionException,
		InvalidUsageException, InternalServerException,
		SelectedProfileNotFoundException {

		HttpSession session = request.getSession();
		User user = (User) session.getAttribute(User.SESSION_KEY);

		// Admins, and users holding the PROFILES right, pass; anyone else is sent to the "home"
		// forward with an insufficient-rights error.
		if (!user.isAdmin() && !user.hasUserRight(UserRightType.PROFILES)) {
			throw new ActionException("senderProfiles/profileList.err", new ActionError("senderProfiles/profileList.err.insufficientRights"), mapping.findForward("home"));
		}

		// Sorgen, dass keine der Formen in der Session sind
		session.removeAttribute("senderProfileForm");

		// Neue Formen in Session setzen
		SenderProfileForm senderProfileForm = new SenderProfileForm();
		// Replacing the form on every call means no field values from an earlier selection carry
		// over into this one.
		session.setAttribute("senderProfileForm", senderProfileForm);

		Integer profileNo = null;
		if (request.getParameter(SelectProfileAction.SEQ_NO) != null) {
			profileNo = Integer.valueOf(request.getParameter(SEQ_NO));
		}
		ProfileCache profileCache = LUIMain.getProfileCache();
		// The cache is looked up by the normalized number, so a parameter of "007" parses to 7 and
		// is looked up as "7".
		String profileNoString = (profileNo != null) ? profileNo.toString() : null;

		SenderProfileForm profileForm = senderProfileForm;

		if (profileNo == null) { // new profile
			assert !user.isAdmin() : "create new profile not allowed for admin";
			profileForm.setmSignForDKIM(new CacheScopeHubSettings(user).ismSignForDKIMByDefault());
			// Clears any profile selected earlier in the session, so a new profile has no
			// SenderProfile attached.
			session.removeAttribute(SenderProfile.SESSION_KEY);
		}
		else { // one of existing user sender profiles
			SenderProfile senderProfile = profileCache.getEntry(user, profileNoString);

			// A number that the cache does not hold for this user ends the request with
			// SelectedProfileNotFoundException instead of a form.
			if (senderProfile == null)
				throw new SelectedProfileNotFoundException(mapping);

			session.setAttribute(SenderProfile.SESSION_KEY, senderProfile);
			ApplicationArea.set(session, ApplicationArea.SENDER_PROFILE);

			senderProfile.modelToBean(senderProfileForm);
			// An empty bounce address maps to "auto" handling and any other value to "manual";
			// getmBounceAddress must not return null here.
			if (profileForm.getmBounceAddress().isEmpty()) {
				profileForm.setmBounceHandling("auto");
			}
			else {
				profileForm.setmBounceHandling("manual");
			}
			
			// Without a custom DKIM setting, the form shows the hub's default rather than the
			// value copied from the profile.
			if (!profileForm.ismUseCustomDKIMSetting()) {
				profileForm.setmSignForDKIM(new CacheScopeHubSettings(user).ismSignForDKIMByDefault());
			}
			// Reset after filling, so that the freshly loaded form counts as unchanged.
			profileForm.setmChanged(false);
		}
		return mapping.findForward("success");

	}

}
