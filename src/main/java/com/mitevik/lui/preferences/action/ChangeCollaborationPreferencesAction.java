package com.mitevik.lui.preferences.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.form.CollaborationPreferencesForm;

import java.io.IOException;
import java.util.function.Supplier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stellt Aktionen bereit, um die TeamCollaboration-Einstellungen zu bearbeiten.
 *
 */
public abstract class ChangeCollaborationPreferencesAction<P extends CollaborationPreferencesForm<?,?>>
extends ChangePreferencesAction {

	/** Struts Weiterleitungsbezeichner */
	public static final String INPUT="input";
	/** Request-Parameter zum Vorbereiten der Bearbeitungsseite */
	public static final String PREPARE="prepare";

	/** Benötigtes {@link UserRightType} */
	private final UserRightType mRequiredUserRight;
	/** Session-Key für das Präferenz-{@link ActionForm} */
	private final String mPreferencesFormSessionKey;
	/** Supplier für das Präferenz-{@link ActionForm} */
	private final Supplier<P> mPreferencesFormSupplier;
	/** Session-Key des TeamColloaboration-{@link ActionForm}*/
	private final String mCollaborationFormSessionKey;
	
	/**
	 * The right checked, the session keys of the preferences form and its collaboration form, and
	 * the factory for a fresh preferences form are fixed per subclass.
	 */
	protected ChangeCollaborationPreferencesAction(
			UserRightType required,
			 String sessionKey,
			 Supplier<P> supplier,
			 String collaborationSessionKey) {
		mRequiredUserRight = required;
		mPreferencesFormSessionKey = sessionKey;
		mPreferencesFormSupplier = supplier;
		mCollaborationFormSessionKey = collaborationSessionKey;
	}



	@Override
	public ActionForward performAction(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {

		HttpSession session = request.getSession();
		User user = LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		
		// The right is checked before either branch, so neither preparing nor storing happens for
		// a user without it.
		if (!user.hasUserRight(mRequiredUserRight))
		    throw new ActionException(new ActionError("app.err.insufficientRights"));

		// With "prepare" present, a new form is built and placed in the session. Any other request
		// is treated as a submit of that prepared form.
		if (request.getParameter(PREPARE)!=null) {
			// Vorbereiten der Bearbeitungsseite. Die Daten aus der Registry werden ins ActionForm geladen.

			P newForm = mPreferencesFormSupplier.get();
			newForm.readFromRegistry(session);
			newForm.initTeamCollaborationForm(user);
			session.setAttribute(mPreferencesFormSessionKey, newForm);
			// The submit branch compares the incoming form with this object, so it must be stored
			// under the key the edit page submits to.
			session.setAttribute(mCollaborationFormSessionKey, newForm.getTeamCollaborationForm());
			// and redirect to the form
			return mapping.findForward(INPUT);
		} else {
			// Danach wird beim Aktualisieren der Präferenzen geprüft, ob es sich
			// um das erwartete ActionForm handelt.
			P tSessionForm = LUIMain.getFromSessionSafely(session, mPreferencesFormSessionKey);
			// A submit with no prior prepare, or with a form other than the prepared one, is
			// rejected. The stored preferences form, not the submitted one, is passed on for
			// storing.
			if(!tSessionForm.getTeamCollaborationForm().equals(form))
				throw new InvalidUsageException();
			//Aktualisieren der Präferenzen und zurückspringen
			ActionForward f =  super.performAction(mapping, tSessionForm, request, response);
			// Both entries are removed only when storing returns normally. If the superclass
			// throws, they stay in the session and the page can be submitted again.
			session.removeAttribute(mPreferencesFormSessionKey);
			session.removeAttribute(mCollaborationFormSessionKey);
			return f;
		}
	}

}
