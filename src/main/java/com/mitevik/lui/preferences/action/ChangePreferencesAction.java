/*
 * Stores a submitted preferences form for the logged-in user and sends them back to the page they
 * came from. The return target is worked out first from the page history in the session, so it can
 * also travel with the rights error. Then, unless the request was cancelled, the form writes
 * itself to the registry and the save is logged. Finally the saved application area is restored.
 */
package com.mitevik.lui.preferences.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.form.PreferencesForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stellt Aktion bereit, um Einstellungen zu speichern.
 *
 */
public class ChangePreferencesAction extends ExceptionAwareAction {

    @Override
    public ActionForward performAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {

        HttpSession tSession = request.getSession();
        User user = (User) tSession.getAttribute(User.SESSION_KEY);

        // Anything other than a PreferencesForm with a user in the session falls through to the
        // InvalidUsageException at the end.
        if (form instanceof PreferencesForm && user!=null) {
            //Bestimmen der vorherigen Seite, um zu dieser zurückzukehren
            String previousPage = (String) tSession.getAttribute(ApplicationPageHistory.PREVIOUS_PAGE_SESSION_KEY);
            ApplicationArea previousApplicationArea = (ApplicationArea) tSession.getAttribute(ApplicationPageHistory.PREVIOUS_APPLICATION_AREA_SESSION_KEY);
            ActionForward forward;
            
            // A recorded previous page is reached by redirect. A missing one, or one ending in
            // explorer.jsp, falls back to the mapping's "home" forward for admins and "explorer"
            // for everyone else.
            if (previousPage != null && !previousPage.endsWith("explorer.jsp"))
            	forward =  new ActionForward(previousPage, true);
            else
            	forward = mapping.findForward(user.isAdmin()?"home":"explorer");


            //Prüfen, ob der Benutzer die nötigen Rechte hat
            PreferencesForm jf = (PreferencesForm)form;
            // The computed forward is handed to the exception together with the error.
            if (!jf.hasSufficientUserRights(user))
                throw new ActionException("app.err",
                        new ActionError("app.err.insufficientRights"), forward);

            //Prüfen, ob der Benutzer die Navigation abgebrochen hat
            if (!isCancelled(request))
            {
                // A cancelled request skips both storing and logging, but it still restores the
                // area and returns the same forward.
                jf.synchronizedStoreInRegistry(tSession);
                LUIMain.sLogger.logSessionActivity(tSession, user, jf.getPreferenceTypeForLog() + " preferences stored.");
            }

            if (previousApplicationArea != null)
                ApplicationArea.set(tSession, previousApplicationArea);

            return forward;
        }
        throw new InvalidUsageException();

    }
}
