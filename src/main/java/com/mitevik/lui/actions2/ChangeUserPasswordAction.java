package com.mitevik.lui.actions2;

import com.mitevik.hub.ZPasswordValidationResult;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.User;

/**
 * Handles both a voluntary password change and one enforced after login; the two differ in how
 * errors, cancel and logout are handled.
 */
public class ChangeUserPasswordAction extends LUIStruts2ModelDrivenAction<ChangeUserPasswordViewData>
{
  private static final String REDIRECT_TO_INPUT = "redirectToInput";
  private static final String REDIRECT_TO_SUCCESS = "redirectToSuccess";
  private static final String REDIRECT_TO_HOME = "redirectToHome";
  
  protected String getModelSessionKey()
  {
    return ChangeUserPasswordViewData.SESSION_KEY;
  }

  @Override
  protected ChangeUserPasswordViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
  {
    return new ChangeUserPasswordViewData(mBundle);
  }
  
  //
  //Actions
  //
  
  public String prepareForPasswordChange()
  {
    return execute(()->
    {
      // A null validation result marks a voluntary change, so no reason key is set.
      mViewData.init(mCurrentUser, null);
      
      return REDIRECT_TO_INPUT;
    });
  }
  
  public String prepareForEnforcedPasswordChange()
  {
    // Any failure here, including missing session entries, is logged and ends in logout instead of
    // an error page.
    try
    {
      //get required information about password state from session
      ZPasswordValidationResult passwordValidationResult = (ZPasswordValidationResult)LUIMain.getFromSessionSafely(mSession, LoginAction.SESSION_KEY_PASSWORD_VALIDATION_RESULT);
      
      //get user for which password change is to be performed
      User userForPasswordChange;
      // An administrator from the group login form takes priority; only without one is the session
      // user changed.
      GroupLoginForm loginForm = (GroupLoginForm)LUIMain.getFromSessionSafely(mSession, "com.mitevik.lib.LoginForm$sessionKey");
      userForPasswordChange = loginForm.getAdministrator();
      if (userForPasswordChange == null)
      {
        //if no admin change password for current user, other case, change password for logged in user
        userForPasswordChange = (User)LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);
      }
      
      mViewData.init(userForPasswordChange, passwordValidationResult);

      return REDIRECT_TO_INPUT;
    }
    catch (Throwable e)
    {
      //log error
      LUIMain.sLogger.log("Error preparing required password change: " + Util.getStackTrace(e));
      //log out the current user
      return doLogout();
    }
  }

  public String showInput()
  {
    return INPUT;
  }
  
  public String showSuccess()
  {
    return SUCCESS;
  }
  
  public String save()
  {
    return execute(() ->
    {
      // The gatekeeper is held across both validation and saving the password.
      try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
      {
        //validate input data
        mViewData.validate(this);
        //if errors present, restart step
        if (hasActionErrors())
        {
          // This is also caught by the Throwable handler below, which clears the password fields
          // and, for an enforced change, returns INPUT with the validation errors already present.
          throw new Struts2Action.StepFailedException();
        }
        //if no errors, set password for user
        mViewData.setPasswordForUser();
      }
      catch (UserDataActionException e)
      {
        //clear the password fields
        mViewData.clearPasswordFields();
        
        //add the error to be shown to the user
        throw new ActionException(e.getActionError("userSettings/changePassword"));
      }
      catch (Throwable e)
      {
        //clear the password fields
        mViewData.clearPasswordFields();
        
        if (mViewData.isEnforcedPasswordChange())
        {
          //TODO better error message, at least if the hub throws an exception of type UserDataActionException
          //add an general error message that the system was not able to change the password
          if (!hasActionErrors())
          {
            addActionError(getText("userSettings/changePassword.err.couldNotSavePassword"));
          }
          return INPUT;
        }
        else
        {
          //let the framework handle the exception
          throw e;
        }
      }

      // The validation result stays in the session until a save succeeds, so a failed or cancelled
      // enforced change keeps its reason and requirements.
      if (mViewData.isEnforcedPasswordChange())
      {
        mSession.removeAttribute(LoginAction.SESSION_KEY_PASSWORD_VALIDATION_RESULT);
      }
      return REDIRECT_TO_SUCCESS;
    });
  }
  
  public String cancel()
  {
    // An enforced change cannot be skipped: cancelling it logs the user out.
    return mViewData.isEnforcedPasswordChange() 
      ? doLogout()
      : showHomePage();
  }
  
  public String showHomePage()
  {
    // Administrators are redirected home; everyone else gets the "explorer" result.
    return mViewData.isAdmin()
      ? REDIRECT_TO_HOME
      : "explorer";
  }

  @NotNull
  private String doLogout()
  {
    /* TODO: Remember the old session with all the data and
     * bring it back if the user changes the password
     * successfully and restart the original
     * action if applicable
     */
    mSession.removeAttribute(GroupLoginForm.SESSION_KEY);
    // Both login form entries are removed before handing over to the logout handling.
    mSession.removeAttribute("com.mitevik.lib.LoginForm$sessionKey");
    return handleLoggedOut();
  }
}
