/*
 * Takes the User already selected in the session, sets the configuration level from whether that
 * user belongs to a group, and copies the user's data into the session's UserDataForm. The
 * "editUserSettings" page then starts from the user's current values.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrepareSelectedUserForEditAction extends ExceptionAwareAction
{
   /**
    * The method prepares the JSP page for editing the user data
    */
   @Override
   public ActionForward performAction( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException,
      InternalServerException, ActionException, InvalidUsageException
   {
      HttpSession session = request.getSession();

      User user = (User) session.getAttribute( User.SESSION_KEY );
      // A missing session user means no user was selected before this request, so it fails with
      // InvalidUsageException and nothing is prepared.
      if ( user == null )
      {
         throw new InvalidUsageException();
      }

      session.setAttribute( User.SESSION_KEY, user );
      // A null group gives single-user level; any group gives group-user level.
      ConfigLevel.setLevel( session, user.getmGroup() == null ? ConfigLevel.SINGLE_USER : ConfigLevel.GROUP_USER );

      // The form is kept in the session under "userDataForm" and reused across requests; it is
      // only created when absent.
      UserDataForm userDataForm = (UserDataForm) session.getAttribute( "userDataForm" );
      if ( userDataForm == null )
      {
         userDataForm = new UserDataForm();
         session.setAttribute( "userDataForm", userDataForm );
      }
      user.modelToBean( userDataForm );
      // Cleared after modelToBean, so the flag is false whatever a reused form held before.
      userDataForm.setmCreateNewGroup( false );

      return mapping.findForward( "editUserSettings" );
   }

}
