/*
 * Struts action that does no request processing of its own and always returns the mapping's
 * "jobJournal" forward; it also publishes a session key name built from the class's simple name.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MailJobJournalAction
        extends ExceptionAwareAction
{
    /**
     * The key is the class's simple name followed by ".jobInfoStack", so it does not collide with
     * keys built the same way by other classes.
     */
    public static final String JOB_INFO_STACK_SESSION_KEY = MailJobJournalAction.class.getSimpleName() + ".jobInfoStack";

    @Override
    public ActionForward performAction(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest,
                                       HttpServletResponse aResponse)
            throws InternalServerException, IOException, ServletException, ActionUserInputException, ActionException,
            InvalidUsageException, SelectedObjectNotFoundException
    {

        // Form, request and response are ignored, so the result depends only on what the mapping
        // holds under "jobJournal".
        return aMapping.findForward("jobJournal");
    }
}
