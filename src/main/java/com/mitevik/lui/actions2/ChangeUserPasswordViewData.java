/*
 * Backs the change-password form for one User, for both voluntary changes and changes forced after
 * a failed password check. init sets the user, clears the entered passwords and loads the password
 * rules (minimum length, complexity, maximum age), either from a given validation result or from
 * the account validator. validate first rejects accounts that use LDAP or Windows AD, then calls
 * AccountValidatorServer.validatePasswordChange, refreshes the rules and turns any error into
 * action and field errors on the calling action. setPasswordForUser stores a digest of the new
 * password. A forced change is marked by a non-null change reason key, set only when init gets a
 * validation result. init must run first, because the other methods dereference mUser.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.PasswordValidationError;
import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.ZPasswordValidationResult;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBRegistryProxy;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.opensymphony.xwork2.ActionSupport;

import java.util.ResourceBundle;

public class ChangeUserPasswordViewData extends Struts2ViewData
{
  // ================================================================================================================
  // Statics
  // ================================================================================================================

  public static final String SESSION_KEY = ChangeUserPasswordViewData.class.getSimpleName() + ".sessionKey";

  // ================================================================================================================
  // Fields
  // ================================================================================================================
  
  private User mUser;

  /**
   * The three entered passwords start as "" and are reset to "" by clearPasswordFields; validate
   * asserts that none of them is null.
   */
  private String mOldPassword = "";
  private String mNewPassword = "";
  private String mConfirmPassword = "";
  
  /**
   * Null for a voluntary change; otherwise the message key chosen by getChangeReasonKey.
   */
  private String mChangeReasonKey;
  private int mMinimumPasswordLength;
  private boolean mIsPasswordComplexityEnforced;
  /**
   * -1 means that no maximum age applies; see isMaximumPasswordAgeDefined.
   */
  private int mMaximumPasswordAge;
  
  // ================================================================================================================
  // Methods
  // ================================================================================================================
  
  public ChangeUserPasswordViewData(ResourceBundle pBundle)
  {
    super(pBundle);
  }
  
  public void init(User pUser, ZPasswordValidationResult pPasswordValidationResult) 
    throws InternalServerException
  {
    // A supplied result must carry an error, because getChangeReasonKey switches on mError.
    assert pPasswordValidationResult == null || pPasswordValidationResult.mError != null;
    
    mUser = pUser;
    // Clearing here keeps passwords typed during an earlier use of this object from being shown
    // again.
    clearPasswordFields();

    //get the key that specifies the reason for the password change
    mChangeReasonKey = getChangeReasonKey(pPasswordValidationResult);
    
    //read the password requirements
    //either from the validation result, if the change is due to a problem 
    //with the current password, or otherwise from the account validator 
    try
    {
      // For a forced change the rules come with the validation result, so no remote call is
      // needed; for a voluntary change they are read from the account validator.
      if (pPasswordValidationResult != null)
      {
        mMinimumPasswordLength = pPasswordValidationResult.mMinimumPasswordLength;
        mIsPasswordComplexityEnforced = pPasswordValidationResult.mIsPasswordComplexityEnforced;
        mMaximumPasswordAge = pPasswordValidationResult.mMaximumPasswordAge;
      }
      else
      {
        RecoveringRemoteAccountValidatorWrapper accountValidator = LUIMain.getAccountValidator();
        mMinimumPasswordLength = accountValidator.getMinimumPasswordLength();
        mIsPasswordComplexityEnforced = accountValidator.isPasswordComplexityEnforced();
        mMaximumPasswordAge = accountValidator.getMaximumPasswordAge();
      }
    }
    catch (ZXObjectStoreException | ZXRemoteException e)
    {
      // Remote or store failures while reading the rules surface as InternalServerException.
      throw new InternalServerException("Error retrieving current password requirements", e);
    }
  }

  public void validate(ActionSupport pWrappingAction) throws InternalServerException
  {
    assert mOldPassword != null : "OldPassword was null";
    assert mNewPassword != null : "NewPassword was null";
    assert mConfirmPassword != null : "ConfirmPassword was null";

    //validate the data entered
    try
    {
      RecoveringRemoteAccountValidatorWrapper accountValidator = LUIMain.getAccountValidator();
      //if the user may not change the password, because LDAP or WAD auth in use, we cannot continue
      UserAuthenticationSettings authenticationSettings;
      // Admins and ordinary users have separate authentication settings, both looked up by the
      // user's ref number.
      if (mUser.isAdmin())
      {
        authenticationSettings = accountValidator.getAdminAuthenticationSettings(mUser.getmRef().intValue());
      }
      else
      {
        authenticationSettings = accountValidator.getUserAuthenticationSettings(mUser.getmRef().intValue());
      }
      // For an LDAP account only an action error naming the user is added, and the password is not
      // checked at all; the message text depends on whether the directory is Windows AD.
      if (authenticationSettings.isLdapAuthenticationEnabled())
      {
        if (authenticationSettings.isLdapIsWindowsActiveDirectory())
        {
          pWrappingAction.addActionError(Util.format(mBundle, "defineNewPassword.err.accountNowAuthenticatedThroughWindowsAd", new Object[]{mUser.getmUserName()}));
        }
        else
        {
          pWrappingAction.addActionError(Util.format(mBundle, "defineNewPassword.err.accountNowAuthenticatedThroughLdap", new Object[]{mUser.getmUserName()}));
        }
      }
      else
      {
      
      
        // getGroupName passes null for users outside group scope.
        ZPasswordValidationResult result = AccountValidatorServer.validatePasswordChange(
          getUserName(),
          getGroupName(),
          mOldPassword,
          mNewPassword,
          mConfirmPassword,
          LUIMain.getRemoteHubRegistry(),
          accountValidator);
        
        // The rules are refreshed from the result even when validation fails, so a redisplayed
        // form shows the current values.
        mMinimumPasswordLength = result.mMinimumPasswordLength;
        mIsPasswordComplexityEnforced = result.mIsPasswordComplexityEnforced;
        mMaximumPasswordAge = result.mMaximumPasswordAge;
        
        if (result.mError != null)
        {
          pWrappingAction.addActionError(getErrorMessage(result));
          
          // Field markers point to the field at fault: new password for unchanged, too short or
          // too weak passwords; both new and confirm when they differ; old password when it is
          // wrong. Other errors, such as a deleted user or an active migration, get only the
          // action error.
          if (result.mError == PasswordValidationError.PASSWORD_NOT_CHANGED
            || result.mError == PasswordValidationError.PASSWORD_TOO_SHORT
            || result.mError == PasswordValidationError.PASSWORD_TOO_WEAK)
          {
            pWrappingAction.addFieldError("newPassword", mBundle.getString("app.err.fieldMarker"));
          }
          else if (result.mError == PasswordValidationError.PASSWORD_NOT_CONFIRMED)
          {
            pWrappingAction.addFieldError("newPassword", mBundle.getString("app.err.fieldMarker"));
            pWrappingAction.addFieldError("confirmPassword", mBundle.getString("app.err.fieldMarker"));
          }
          else if (result.mError == PasswordValidationError.WRONG_OLD_PASSWORD)
          {
            pWrappingAction.addFieldError("oldPassword", mBundle.getString("app.err.fieldMarker"));
          }
        }
      }   
    }
    catch (ZXObjectStoreException | ZXRemoteException e)
    {
      throw new InternalServerException("Error validating new password.", e);
    }
  }
  
  /**
   * Also called by the action after a failed save, so no typed password is sent back to the form.
   */
  public void clearPasswordFields()
  {
    mOldPassword = "";
    mNewPassword = "";
    mConfirmPassword = "";
  }
  
  //
  //data to display
  //
  
  public boolean isAdmin()
  {
    return mUser.isAdmin();
  }
  
  public boolean isGroupScope()
  {
    return mUser.isGroupScope();
  }

  public String getUserName()
  {
    return mUser.getmUserName();
  }
  
  public String getGroupName()
  {
    // Null unless the user has group scope.
    return isGroupScope()
      ? mUser.getmGroupName()
      : null;
  }
  
  //
  //user-entered data
  //
  
  public String getOldPassword()
  {
    return mOldPassword;
  }
  
  public void setOldPassword(String pOldPassword)
  {
    mOldPassword = pOldPassword;
  }
  
  public String getNewPassword()
  {
    return mNewPassword;
  }
  
  public void setNewPassword(String pNewPassword)
  {
    mNewPassword = pNewPassword;
  }

  public String getConfirmPassword()
  {
    return mConfirmPassword;
  }
  
  public void setConfirmPassword(String pConfirmPassword)
  {
    mConfirmPassword = pConfirmPassword;
  }
  
  public void setPasswordForUser() throws InternalServerException, UserDataActionException
  {
    try
    {
      // The same account number identifies the user to the validator and is passed to
      // createDisposablePassword.
      Integer accountSeqNo = mUser.getmRef();
      
      //set the password via the account validator
      LUIMain.getAccountValidator().setPasswordDigestForUser(accountSeqNo, 
        PasswordUtil.digestPassword(mNewPassword), 
        HUBRegistryProxy.createDisposablePassword(accountSeqNo));
    }
    catch (ZXObjectStoreException | ZXRemoteException e)
    {
      // UserDataActionException from the validator propagates unchanged to the caller; only store
      // and remote failures are wrapped.
      throw new InternalServerException("The system could not change the password.", e);
    }
  }

  //
  //data to show to the user to explain why the password must be changed
  //
  
  public boolean isEnforcedPasswordChange()
  {
    return mChangeReasonKey != null;
  }
  
  public String getChangeReasonKey()
  {
    return mChangeReasonKey;
  }

  public String getMinimumPasswordLength()
  {
    // Returned as text for display, for example 8 becomes "8".
    return String.valueOf(mMinimumPasswordLength);
  }

  public boolean isPasswordComplexityEnforced()
  {
    return mIsPasswordComplexityEnforced;
  }
  
  public boolean isMaximumPasswordAgeDefined()
  {
    // -1 is the marker for no maximum age.
    return mMaximumPasswordAge != -1;
  }
  
  public String getMaximumPasswordAge()
  {
    return String.valueOf(mMaximumPasswordAge);
  }

  //
  //helper methods
  //
  
  public String getErrorMessage(ZPasswordValidationResult pPasswordValidationResult)
  {
    // Maps each known error to a bundle message. PASSWORD_TOO_SHORT replaces {0}, ignoring case,
    // with the minimum length from the result: for a limit of 8 the text shows "8". The migration
    // messages insert the user or group name. Any other value, PASSWORD_EXPIRED included, throws
    // Error.
    switch (pPasswordValidationResult.mError)
    {
    case PASSWORD_TOO_SHORT:
    {
      String str = mBundle.getString("userSettings/changePassword.err.newPasswordTooShort");
      return Util.replaceStringIgnoreCase(str, "{0}", String.valueOf(pPasswordValidationResult.mMinimumPasswordLength));
    }
    case PASSWORD_TOO_WEAK:
    {
      String str = mBundle.getString("userSettings/changePassword.err.newPasswordTooWeak");
      return str;
    }
    case USER_DELETED:
    {
      String str = mBundle.getString("userSettings/changePassword.err.userHasBeenDeleted");
      return str;
    }
    case USER_MIGRATION_ACTIVE:
    {
      String str = mBundle.getString("userSettings/changePassword.err.userMigrationInProgress");
      return Util.replaceStringIgnoreCase(str, "{0}", getUserName());
    }
    case GROUP_MIGRATION_ACTIVE:
    {
      String str = mBundle.getString("userSettings/changePassword.err.groupMigrationInProgress");
      return Util.replaceStringIgnoreCase(str, "{0}", getGroupName());
    }
    case UNABLE_TO_ACCESS_OLD_PASSWORD:
    {
      String str = mBundle.getString("userSettings/changePassword.err.couldNotAccessRegistry");
      return str;
    }
    case WRONG_OLD_PASSWORD:
    {
      String str = mBundle.getString("userSettings/changePassword.err.wrongOldPassword");
      return str;
    }
    case PASSWORD_NOT_CHANGED:
    {
      String str = mBundle.getString("userSettings/changePassword.err.oldAndNewPasswordAreEqual");
      return str;
    }
    case PASSWORD_NOT_CONFIRMED:
    {
      String str = mBundle.getString("userSettings/changePassword.err.passwordNotConfirmed");
      return str;
    }
    default: throw new Error("Should not happen");
    }
  }
  
  /**
   * Only PASSWORD_TOO_SHORT, PASSWORD_TOO_WEAK and PASSWORD_EXPIRED have an intro text. A result
   * with any other error, for example WRONG_OLD_PASSWORD, makes init throw Error.
   */
  private static String getChangeReasonKey(ZPasswordValidationResult pPasswordValidationResult)
  {
    if (pPasswordValidationResult == null)
    {
      return null;
    }
    
    //get key for text explaining the reason for the password change
    switch (pPasswordValidationResult.mError)
    {
    case PASSWORD_TOO_SHORT:
    {
      return "userSettings/changePassword.msg.introOldPasswordTooShort";
    }
    case PASSWORD_TOO_WEAK:
    {
      return "userSettings/changePassword.msg.introOldPasswordTooWeak";
    }
    case PASSWORD_EXPIRED:
    {
      return "userSettings/changePassword.msg.introOldPasswordExpired";
    }
    default: throw new Error("Should not happen");
    }
  }
}
