/*
 * Saves container team-collaboration preferences and handles in-page multi-selection changes on
 * that form. A request must pass user, right, cancel and group-scope checks in that order. With a
 * "multi" parameter the selection is changed through ContainerCollaborationAction and the list
 * page is shown again; otherwise the inherited save runs and the session form is dropped.
 */
package com.mitevik.lui.preferences.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.action.ContainerCollaborationAction;
import com.mitevik.lui.hosted.form.ContainerTeamCollaboration;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.form.ContainerCollaborationPreferencesForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stellt Aktionen bereit, um die Container-TeamCollaboration-Einstellungen zu bearbeiten.
 *
 */
public class ChangeContainerCollaborationPreferencesAction extends ChangePreferencesAction {

	@Override
	public ActionForward performAction(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
		User user = (User) request.getSession().getAttribute(User.SESSION_KEY);
		// A missing user or a form of another type ends in InvalidUsageException rather than a
		// null or cast error, since both paths below rely on this form type.
		if (!(form instanceof ContainerCollaborationPreferencesForm) || user==null)
			throw new InvalidUsageException();

        //Prüfen, ob der User die nötigen Rechte hat
        if (!user.hasUserRight(UserRightType.CREATE))
            throw new ActionException(new ActionError("app.err.insufficientRights"));

        //Wenn der Benutzer abgebrochen hat, geht es zur Startseite
        if (isCancelled(request))
            return mapping.findForward("home");

		// Cancelling returns before this point, so only requests that continue need group scope.
		if (!((User) request.getSession().getAttribute(User.SESSION_KEY)).isGroupScope())
			throw new ActionException(new ActionError("app.err.invalidActionState"));

		final String qtMultiParam = request.getParameter("multi");
		ActionForward f;
		// A "multi" request only changes the form's collaboration object and stores nothing in the
		// registry.
		if (qtMultiParam != null)
			f = handleDefaultListContainerCollaboration(mapping, (ContainerCollaborationPreferencesForm)form, qtMultiParam);
		else {
			f = super.performAction(mapping, form, request, response);
			// This runs only after the parent returns normally; if the parent throws, the form
			// stays in the session.
			request.getSession().removeAttribute("containerCollaborationPreferencesForm");
		}
		return f;
	}

	/**
	 * The handler is chosen by the parameter value, and every branch returns the same listing
	 * forward: exactly "multiAll" goes to handleMultiAll, a value starting with "multi-" is passed
	 * whole to handleMultiRight, and any other value goes to handleMultiUser.
	 */
	private ActionForward handleDefaultListContainerCollaboration(ActionMapping mapping,
			ContainerCollaborationPreferencesForm form, String qtMultiParam) {

		ContainerTeamCollaboration c = form.getmCollaboration();
		if (qtMultiParam.equals("multiAll")) {
			ContainerCollaborationAction.handleMultiAll(c);
			return mapping.findForward("listContainerTeamCollaborationPreferences");
		} else if (qtMultiParam.startsWith("multi-")) {
			ContainerCollaborationAction.handleMultiRight(c, qtMultiParam);
			return mapping.findForward("listContainerTeamCollaborationPreferences");
		} else {
			ContainerCollaborationAction.handleMultiUser(c, qtMultiParam);
			return mapping.findForward("listContainerTeamCollaborationPreferences");
		}
	}
}
