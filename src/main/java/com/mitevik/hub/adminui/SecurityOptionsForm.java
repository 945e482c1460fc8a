package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * ActionForm used for saving and validating security options
 * 
 */
public class SecurityOptionsForm extends ActionForm
{
   public final static String NAME = "securityOptionsForm";

   /**
    * Bounds in days for a non-blank maximum password age. 0 is rejected, so expiration is turned
    * off only by leaving the field blank (-1).
    */
   public final static int MINIMUM_DAYS_UNTIL_PASSWORD_EXPIRES = 1;
   public final static int MAXIMUM_DAYS_UNTIL_PASSWORD_EXPIRES = 10000;

   // Actual value the minumum password length
   private int mMinimumPasswordLength = 6;
   // String representation of the minimum password length
   private String mMinimumPasswordLength_String = "";
   // Actual value of maximum password age
   private int mMaximumPasswordAge = -1;
   // String representation of maximum password age
   private String mMaximumPasswordAge_String = "";
   // Whether the passwords should be checked for complexicity.
   private boolean mPasswordComplexityEnforced = false;
   // Actual value of maximum number of unsuccessful logins allowed
   private int mMaxNumberOfUnsuccessfullLogins = -1;
   // String representation of maximum number of unsuccessful logins allowed
   private String mMaxNumberOfUnsuccessfullLogins_String = "";
   // Actual value of length of time to lock an account
   private int mLoginLockTimeMinutes = -1;
   // String representation of length of time to lock an account
   private String mLoginLockTimeMinutes_String = "";

   /**
    * Each field is parsed independently and all errors are collected. A failed parse leaves that
    * field's int value unchanged. Each error adds a message under "errors" and a marker under the
    * field's property name.
    */
   @Override
   public ActionErrors validate( ActionMapping mapping, HttpServletRequest req )
   {
      ActionErrors errors = new ActionErrors();

      try
      {
         // The default/minimum minimum password length is 6
         mMinimumPasswordLength = getValidatedInteger( mMinimumPasswordLength_String, 6, 6, null );
      }
      catch ( NumberFormatException nfe )
      {
         ActionError error = new ActionError( "securityOptions.err.invalidMinimumPasswordLength", mMinimumPasswordLength_String, Integer.valueOf( 6 ) );
         errors.add( "errors", error );
         errors.add( "mMinimumPasswordLength_String", new ActionError( "plugin/LUI19/app.err.fieldMarker" ) );
      }
      try
      {
         // The default maximum password age is -1
         mMaximumPasswordAge = getValidatedInteger( mMaximumPasswordAge_String, -1, MINIMUM_DAYS_UNTIL_PASSWORD_EXPIRES, MAXIMUM_DAYS_UNTIL_PASSWORD_EXPIRES );
      }
      catch ( NumberFormatException nfe )
      {
         ActionError error = new ActionError( "securityOptions.err.invalidMaximumPasswordAge", mMaximumPasswordAge_String, MINIMUM_DAYS_UNTIL_PASSWORD_EXPIRES,
            MAXIMUM_DAYS_UNTIL_PASSWORD_EXPIRES );
         errors.add( "errors", error );
         errors.add( "mMaximumPasswordAge_String", new ActionError( "plugin/LUI19/app.err.fieldMarker" ) );
      }
      try
      {
         // The default maximum number of invalid logins is -1
         mMaxNumberOfUnsuccessfullLogins = getValidatedInteger( mMaxNumberOfUnsuccessfullLogins_String, -1, 1, null );
      }
      catch ( NumberFormatException nfe )
      {
         ActionError error = new ActionError( "plugin/LUI19/applicationGeneral.err.invalidMaxNumberOfUnsuccessfullLogins", mMaxNumberOfUnsuccessfullLogins_String );
         errors.add( "errors", error );
         errors.add( "mMaxNumberOfUnsuccessfullLogins_String", new ActionError( "plugin/LUI19/app.err.fieldMarker" ) );
      }
      try
      {
         // The default login lock time is -1
         mLoginLockTimeMinutes = getValidatedInteger( mLoginLockTimeMinutes_String, -1, 0, null );
      }
      catch ( NumberFormatException nfe )
      {
         ActionError error = new ActionError( "plugin/LUI19/applicationGeneral.err.invalidLoginLockTime", mLoginLockTimeMinutes_String );
         errors.add( "errors", error );
         errors.add( "mLoginLockTimeMinutes_String", new ActionError( "plugin/LUI19/app.err.fieldMarker" ) );
      }
      // A login limit requires a lock time. 0 minutes satisfies this, a blank field does not.
      if ( mMaxNumberOfUnsuccessfullLogins != -1 )
      {
         if ( mLoginLockTimeMinutes == -1 )
         {
            ActionError error = new ActionError( "plugin/LUI19/applicationGeneral.err.invalidMissingLoginLockTime", mLoginLockTimeMinutes_String );
            errors.add( "errors", error );
            errors.add( "mLoginLockTimeMinutes_String", new ActionError( "plugin/LUI19/app.err.fieldMarker" ) );
         }
      }

      // The header and footer are added only when some error exists.
      if ( errors.size() > 0 )
      {
         errors.add( "header", new ActionError( "securityOptions.err.header" ) );
         errors.add( "footer", new ActionError( "securityOptions.err.footer" ) );
      }

      return errors;
   }

   /**
    * Reads security settings from the registry
    * 
    * @throws ZXObjectStoreException
    */
   @SuppressWarnings( "boxing" )
   public void readFromRegistry() throws ZXObjectStoreException
   {
      BackupAwareFileObjectStoreRegistry reg = RegistryHub.getAccountRegistry();

      mMinimumPasswordLength = reg.get( "security", null, "MinimumPasswordLength", 6 );
      // A default value is shown as a blank field, and validate maps blank back to the default.
      // Example: stored 6 gives "", stored 8 gives "8".
      mMinimumPasswordLength_String = mMinimumPasswordLength == 6 ? "" : String.valueOf( mMinimumPasswordLength );

      mMaximumPasswordAge = reg.get( "security", null, "MaximumPasswordAge", -1 );
      mMaximumPasswordAge_String = mMaximumPasswordAge == -1 ? "" : String.valueOf( mMaximumPasswordAge );

      mPasswordComplexityEnforced = reg.get( "security", null, "PasswordComplexityEnforced", false );

      mMaxNumberOfUnsuccessfullLogins = reg.get( "security", null, "MaxNoOfUnsuccessfullLogins", -1 );
      mMaxNumberOfUnsuccessfullLogins_String = mMaxNumberOfUnsuccessfullLogins == -1 ? "" : String.valueOf( mMaxNumberOfUnsuccessfullLogins );

      mLoginLockTimeMinutes = reg.get( "security", null, "LoginLockTimeMinutes", -1 );
      mLoginLockTimeMinutes_String = mLoginLockTimeMinutes == -1 ? "" : String.valueOf( mLoginLockTimeMinutes );
   }

   /**
    * Store the security settings in the registry.
    * 
    * @throws ZXObjectStoreException
    */
   @SuppressWarnings( { "boxing" } )
   public void storeInRegistry() throws ZXObjectStoreException
   {
      BackupAwareFileObjectStoreRegistry reg = RegistryHub.getAccountRegistry();

      // Only changed values are written. A value equal to its default is deleted rather than
      // stored, so an absent entry means the default. The int fields must already hold validated
      // values.
      int oldValue = reg.get( "security", null, "MinimumPasswordLength", 6 );
      if ( oldValue != mMinimumPasswordLength )
      {
         if ( mMinimumPasswordLength == 6 )
         {
            reg.delete( "security", null, "MinimumPasswordLength" );
            RegistryHub.sLogger.log( "Minimum password length reset to default 6" );
         }
         else
         {
            reg.put( "security", null, "MinimumPasswordLength", mMinimumPasswordLength );
            RegistryHub.sLogger.log( "Minimum password length set to " + mMinimumPasswordLength );
         }
      }

      oldValue = reg.get( "security", null, "MaximumPasswordAge", -1 );
      // Moving to -1 turns expiration off for all users, and moving from -1 turns it on. Moving
      // between two ages passes both the old and new age. The registry is written before the users
      // are updated.
      if ( oldValue != mMaximumPasswordAge )
      {
         UserList users = RegistryHub.getUserList();
         if ( mMaximumPasswordAge == -1 )
         {
            reg.delete( "security", null, "MaximumPasswordAge" );
            users.disablePasswordExpiration();
            RegistryHub.sLogger.log( "Password expiration disabled" );
         }
         else if ( oldValue == -1 )
         {
            reg.put( "security", null, "MaximumPasswordAge", mMaximumPasswordAge );
            users.enablePasswordExpiration( mMaximumPasswordAge );
            RegistryHub.sLogger.log( "Password expiration set to " + mMaximumPasswordAge + " days" );
         }
         else
         {
            reg.put( "security", null, "MaximumPasswordAge", mMaximumPasswordAge );
            users.changePasswordExpiration( oldValue, mMaximumPasswordAge );
            RegistryHub.sLogger.log( "Password expiration set to " + mMaximumPasswordAge + " days" );
         }
      }

      boolean oldComplexFlag = reg.get( "security", null, "PasswordComplexityEnforced", false );
      if ( oldComplexFlag != mPasswordComplexityEnforced )
      {
         if ( !mPasswordComplexityEnforced )
         {
            // false is the default, so it is stored as an absent entry.
            reg.delete( "security", null, "PasswordComplexityEnforced" );
            RegistryHub.sLogger.log( "Password complexity rules disabled" );
         }
         else
         {
            reg.put( "security", null, "PasswordComplexityEnforced", mPasswordComplexityEnforced );
            RegistryHub.sLogger.log( "Password complexity rules enabled" );
         }
      }

      oldValue = reg.get( "security", null, "MaxNoOfUnsuccessfullLogins", -1 );
      if ( oldValue != mMaxNumberOfUnsuccessfullLogins )
      {
         if ( mMaxNumberOfUnsuccessfullLogins == -1 )
         {
            reg.delete( "security", null, "MaxNoOfUnsuccessfullLogins" );
            RegistryHub.sLogger.log( "Login limit disabled" );
         }

         else
         {
            reg.put( "security", null, "MaxNoOfUnsuccessfullLogins", mMaxNumberOfUnsuccessfullLogins );
            RegistryHub.sLogger.log( "Login limit enabled" );
         }
      }

      oldValue = reg.get( "security", null, "LoginLockTimeMinutes", -1 );
      if ( oldValue != mLoginLockTimeMinutes )
      {
         // Resetting the lock time to the default deletes the entry and writes no log line.
         if ( mLoginLockTimeMinutes == -1 )
         {
            reg.delete( "security", null, "LoginLockTimeMinutes" );
         }
         else
         {
            reg.put( "security", null, "LoginLockTimeMinutes", mLoginLockTimeMinutes );
            RegistryHub.sLogger.log( "Login lock duration set to " + mLoginLockTimeMinutes + " minutes" );
         }
      }

   }

   /**
    * Gets the mMinimumPasswordLength_String.
    * 
    * @return Returns the mMinimumPasswordLength_String.
    */
   public String getmMinimumPasswordLength_String()
   {
      return mMinimumPasswordLength_String;
   }

   /**
    * Sets the mMinimumPasswordLength_String.
    * 
    * @param minimumPasswordLength
    *           The mMinimumPasswordLength_String to set.
    */
   public void setmMinimumPasswordLength_String( String minimumPasswordLength )
   {
      mMinimumPasswordLength_String = minimumPasswordLength;
   }

   /**
    * Gets the mMaximumPasswordAge_String.
    * 
    * @return Returns the mMaximumPasswordAge_String.
    */
   public String getmMaximumPasswordAge_String()
   {
      return mMaximumPasswordAge_String;
   }

   /**
    * Sets the mMaximumPasswordAge_String.
    * 
    * @param maximumPasswordAge
    *           The mMaximumPasswordAge_String to set.
    */
   public void setmMaximumPasswordAge_String( String maximumPasswordAge )
   {
      mMaximumPasswordAge_String = maximumPasswordAge;
   }

   /**
    * Gets the mPasswordComplexityEnforced.
    * 
    * @return Returns the mPasswordComplexityEnforced.
    */
   public boolean ismPasswordComplexityEnforced()
   {
      return mPasswordComplexityEnforced;
   }

   /**
    * Sets the mPasswordComplexityEnforced.
    * 
    * @param passwordComplexityEnforced
    *           The mPasswordComplexityEnforced to set.
    */
   public void setmPasswordComplexityEnforced( boolean passwordComplexityEnforced )
   {
      mPasswordComplexityEnforced = passwordComplexityEnforced;
   }

   /**
    * Gets the mMaxNumberOfUnsuccessfullLogins_String.
    * 
    * @return Returns the mMaxNumberOfUnsuccessfullLogins_String.
    */
   public String getmMaxNumberOfUnsuccessfullLogins_String()
   {
      return mMaxNumberOfUnsuccessfullLogins_String;
   }

   /**
    * Sets the mMaxNumberOfUnsuccessfullLogins_String.
    * 
    * @param maxNumberOfUnsuccessfullLogins
    *           The mMaxNumberOfUnsuccessfullLogins_String to set.
    */
   public void setmMaxNumberOfUnsuccessfullLogins_String( String maxNumberOfUnsuccessfullLogins )
   {
      mMaxNumberOfUnsuccessfullLogins_String = maxNumberOfUnsuccessfullLogins;
   }

   /**
    * Gets the mLoginLockTimeMinutes_String.
    * 
    * @return Returns the mLoginLockTimeMinutes_String.
    */
   public String getmLoginLockTimeMinutes_String()
   {
      return mLoginLockTimeMinutes_String;
   }

   /**
    * Sets the mLoginLockTimeMinutes_String.
    * 
    * @param loginLockTimeMinutes
    *           The mLoginLockTimeMinutes_String to set.
    */
   public void setmLoginLockTimeMinutes_String( String loginLockTimeMinutes )
   {
      mLoginLockTimeMinutes_String = loginLockTimeMinutes;
   }

   /**
    * Validates an integer specified as a string from a form.
    * 
    * @param inputStr
    *           The String to be verified.
    * @param defaultValue
    *           The value to be returned in case the input String is a blank string.
    * @param min
    *           The minimum allowed value for the integer. 'null' means any valid integer is allowed.
    * @param max
    *           The maximum allowed value for the integer. 'null' means any valid integer is allowed.
    * 
    * @return Returns inputStr parsed as an integer.
    * @throws NumberFormatException
    *            If the input String could not be parsed or the value of the resulting integer is outside the allowed range.
    */
   private static int getValidatedInteger( String inputStr, int defaultValue, Integer min, Integer max ) throws NumberFormatException
   {
      // inputStr must not be null. Range failures also throw NumberFormatException so callers
      // handle bad syntax and bad range in one catch. Example: ("", 6, 6, null) returns 6, ("5",
      // 6, 6, null) throws, and ("10001", -1, 1, 10000) throws.
      if ( inputStr.isEmpty() )
         return defaultValue;

      // No trimming is done, so " 7" fails to parse.
      Integer newValue = Integer.valueOf( inputStr );
      if ( min != null && newValue < min )
         throw new NumberFormatException( "Value too small" );
      if ( max != null && newValue > max )
         throw new NumberFormatException( "Value too big" );
      return newValue;
   }
}
