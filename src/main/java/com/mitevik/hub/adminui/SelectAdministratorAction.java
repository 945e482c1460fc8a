/*
 * Chooses between creating and viewing an administrator from the "seqNo" request parameter.
 * Without it, the request goes to "create". With it, the number is parsed and the administrator is
 * looked up in the user list. The administrator is then stored in the session for the details
 * page, and the request goes to "view".
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Selects the Administrator that should be displayed on the Administrator details page.
 *
 */
public class SelectAdministratorAction extends ExceptionAwareAction
{
	public static final String ADMIN_SEQ_NO = "seqNo";

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, 
		HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, 
		InternalServerException, ActionException, ActionUserInputException
	{
		HttpSession session = request.getSession();
		String seqNo = request.getParameter(ADMIN_SEQ_NO);
		String forward;
		
		// Only an absent parameter selects create; an empty value goes on to parseInt.
		if (seqNo == null)
		{
			// Create new
		    forward = "create";			
		}
		else
		{
			// Edit existing
		    UserList userList = RegistryHub.getUserList();
		    // A non-numeric seqNo makes parseInt throw NumberFormatException, which is not caught
		    // here.
		    Administrator admin = userList.getAdministrator(Integer.parseInt(seqNo));            
		    
		    // A missing administrator is reported as a user-deleted-externally input error on the
		    // administrator field, not as an internal error.
		    if (admin == null)
		    {
		        ActionErrors actionErrors = new UserDataInputException(UserDataInputError.Type.USER_DELETED_EXTERNALLY).getActionErrors("administrator");
		        throw new ActionUserInputException(actionErrors);
		    }
		    
		    // Store the selected administrator in the session
		    ConfigLevel.cleanup(session);
		    // Config level session state is cleared first, so only the administrator selection
		    // carries into the view page.
		    session.setAttribute(Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY, admin);
		    forward = "view";
		}
		
		return mapping.findForward(forward);		
	}
}
