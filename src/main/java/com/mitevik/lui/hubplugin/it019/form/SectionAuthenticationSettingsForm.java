/*
 * Edits how accounts authenticate: internal passwords, LDAP or Windows Active Directory. It works
 * either for one administrator, kept under "account.admins" in the account registry, or for the
 * application, group or user level of the main registry. readFromRegistry loads the flags and
 * connection fields, and the page setters change them during a submit. validate copies the Windows
 * domain back into the base entry and checks the input. storeInRegistry then writes or deletes
 * entries, and doAfterStoreInRegistry clears or sets passwords to match the chosen type. A
 * non-null mAdministrator selects the administrator path in every one of these steps.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserDataInputError;
import com.mitevik.hub.adminui.UserDataInputErrors;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.UserAuthenticationType;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;

import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

@SuppressWarnings("nls")
public class SectionAuthenticationSettingsForm extends SettingsSectionBaseForm {

  /**
   * Set only by initialize; while non-null, reading, storing and password handling use the
   * administrator's account entries instead of the main registry levels.
   */
  private Administrator mAdministrator;

  // properties handled differently depending on the settings sub-level being edited
  private boolean mLdapAuthenticationEnabled;

  /**
   * Meaningful only together with mLdapAuthenticationEnabled: enabled and AD gives WINDOWS_AD,
   * enabled alone gives LDAPS, and not enabled gives INTERNAL_PASSWORDS, as getAuthenticationType
   * maps it.
   */
  private boolean mLdapIsWindowsActiveDirectory;

  /**
   * Flag set to true if (thanks to given form submit) LDAP authentication type has changed to a value other than it was. In this case, stored properties are reset to not compete with
   * the new settings.
   */
  private boolean mLdapAuthenticationTypeChanged_Page;


  /**
   * mApplicationDefaultLdapBaseEntry is loaded only for a group level that inherits. In validate,
   * it lets an empty own base entry pass.
   */
  private String mLdapHostName, mApplicationDefaultLdapBaseEntry, mLdapBaseEntry;

  /**
   * Replaces the account name in getWindowsADUser_Page; for registry levels, it is stored only
   * when non-empty and LDAP is enabled.
   */
  private String mLdapCustomAccountReplacement;

  private boolean mInheritLdapSettings;

  /**
   * True only right after setInheritLdapSettings turns inheritance on; doAfterFormSubmit then
   * reloads the inherited type.
   */
  private boolean mIsNowChangedToInherit_Page;

  private String mNewPassword, mConfirmPassword;

  /**
   * If the current user or administrator has a password. Only for user/administrator settings.
   */
  private boolean mUserHasPassword;

  /**
   * Forces entering and checking a new password even when the account already has one;
   * setAuthenticationType_Page sets it when switching from LDAP or AD to internal passwords.
   */
  private boolean mDefineNewPassword;

  // should never be used in Reg
  private String mWindowsDomain_Page, mLdapUserDistinguishedName_Page;

  /**
   * Must run before readFromRegistry to pick the administrator path; passing null keeps the
   * registry-level path.
   */
  public void initialize(Administrator aAdministrator) {
    mAdministrator = aAdministrator;
  }

  /**
   * Missing Boolean entries count as false on both paths. The administrator path never inherits.
   * On the other path, host name, base entry and custom replacement are still read from the
   * current level's own key even when the flags come from a parent level.
   */
  @Override
  public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
    if (mAdministrator != null) {
      BackupAwareFileObjectStoreRegistry aReg = RegistryHub.getAccountRegistry();
      mInheritLdapSettings = false;
      String aSeqNo = String.valueOf(mAdministrator.getmSeqNo());
      Boolean aLdapEnabled = (Boolean) aReg.get("account.admins", aSeqNo, "ldapAuthenticationEnabled");
      mLdapAuthenticationEnabled = (aLdapEnabled != null && aLdapEnabled);
      mLdapHostName = (String) aReg.get("account.admins", aSeqNo, "ldapHostName");
      mLdapBaseEntry = (String) aReg.get("account.admins", aSeqNo, "ldapBaseEntry");
      Boolean aLdapWindowsAD = (Boolean) aReg.get("account.admins", aSeqNo, "ldapIsWindowsActiveDirectory");
      mLdapIsWindowsActiveDirectory = (aLdapWindowsAD != null && aLdapWindowsAD);
      mLdapCustomAccountReplacement = (String) aReg.get("account.admins", aSeqNo, "ldapCustomAccountReplacement");
      preparePageProperties();
      mUserHasPassword = mAdministrator.getmPasswordDigest() != null;
    } else {
      HUBReg mainReg = new HUBReg(RegistryHub.getMainRegistry());
      // The key for the level being edited is derived from the form state, so mUserSeqNo and
      // mGroup must already be set.
      HUBReg.Key currentSettingsKey = getRegKeyForCurrentFormState();

      // if the authentication preference is not set, we are in "inherit" state
      mInheritLdapSettings = checkIfInheritedAndSetLdapConfiguration(mainReg, currentSettingsKey);
      // the application level never inherits
      mInheritLdapSettings &= currentSettingsKey != HUBReg.Key.APPLICATION;
      // Example: at user level the user key has no enabled flag, so inheritance applies. If the
      // group key sets enabled=true and AD=false, the type shown is LDAPS. If the group key is
      // unset too, the application's flags win, because each call overwrites both flags.
      if (mInheritLdapSettings) {
        if (mUserSeqNo != null && mGroup != null) { // user level
          HUBReg.Key groupKey = HUBReg.Key.GROUP.subkey(mGroup);
          if (checkIfInheritedAndSetLdapConfiguration(mainReg, groupKey)) {
            checkIfInheritedAndSetLdapConfiguration(mainReg, HUBReg.Key.APPLICATION);
          }
        } else { // group or global level
          if (mGroup != null) {
            // Read only for a group level, so validate can fall back on the application's base
            // entry.
            mApplicationDefaultLdapBaseEntry = (String) mainReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.LDAP_BASE_ENTRY);
          }
          checkIfInheritedAndSetLdapConfiguration(mainReg, HUBReg.Key.APPLICATION);
        }
      }
      mLdapHostName = (String) mainReg.get(currentSettingsKey, HUBReg.Entry.LDAP_HOST_NAME);
      mLdapBaseEntry = (String) mainReg.get(currentSettingsKey, HUBReg.Entry.LDAP_BASE_ENTRY);
      // Must come after the base entry is read, because for AD it copies that value into the
      // Windows domain page field.
      preparePageProperties();
      mLdapCustomAccountReplacement = (String) mainReg.get(currentSettingsKey, HUBReg.Entry.LDAP_CUSTOM_ACCOUNT_REPLACEMENT);

      // Only the user level refreshes mUserHasPassword here; group and application levels leave it
      // unchanged.
      if (mUserSeqNo != null) {
        User aUser = RegistryHub.getUserList().getUser(mUserSeqNo);
        mUserHasPassword = aUser != null && aUser.getmPasswordDigest() != null;
      }
    }
  }

  /**
   * Returns true when the key has no enabled flag, meaning that level inherits. Both flags are
   * overwritten every time, and missing values become false, so in a chain of calls the last key
   * read decides.
   */
  private boolean checkIfInheritedAndSetLdapConfiguration(HUBReg aReg, HUBReg.Key aKey) throws ZXObjectStoreException, ZXRemoteException {
    Boolean aLdapEnabled = (Boolean) aReg.get(aKey, HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED);
    boolean aInherit = aLdapEnabled == null;
    mLdapAuthenticationEnabled = aLdapEnabled != null && aLdapEnabled;
    Boolean aLdapWindowsAD = (Boolean) aReg.get(aKey, HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY);
    mLdapIsWindowsActiveDirectory = (aLdapWindowsAD != null && aLdapWindowsAD);
    return aInherit;
  }

  /**
   * For AD, the stored base entry holds the Windows domain, so it moves to the domain field and
   * the DN field is blanked. For plain LDAP, the page fields are left as they are.
   */
  private void preparePageProperties() {
    if (mLdapIsWindowsActiveDirectory) {
      mWindowsDomain_Page = mLdapBaseEntry;
      mLdapUserDistinguishedName_Page = "";
    }
  }

  /**
   * The reverse of preparePageProperties; validate calls it and is the only place the edited
   * domain reaches mLdapBaseEntry, the value storeInRegistry writes.
   */
  private void fromPageProperties() {
    if (mLdapIsWindowsActiveDirectory) {
      mLdapBaseEntry = mWindowsDomain_Page;
    }
  }

  public String getAuthenticationType_Page() {
    return getAuthenticationType().toString();
  }

  private UserAuthenticationType getAuthenticationType() {
    if (!mLdapAuthenticationEnabled) {
      return UserAuthenticationType.INTERNAL_PASSWORDS;
    } else {
      if (mLdapIsWindowsActiveDirectory) {
        return UserAuthenticationType.WINDOWS_AD;
      } else {
        return UserAuthenticationType.LDAPS;
      }
    }
  }

  /**
   * valueOf throws IllegalArgumentException for an unknown name. The change flag compares against
   * the flags as they stood before this call, and doAfterFormSubmit uses it to blank the
   * connection fields. Choosing internal passwords again while already internal does not set
   * mDefineNewPassword.
   */
  public void setAuthenticationType_Page(String aNewLdapAuthenticationType) {
    UserAuthenticationType type = UserAuthenticationType.valueOf(aNewLdapAuthenticationType);
    mLdapAuthenticationTypeChanged_Page = type != getAuthenticationType();
    if (type == UserAuthenticationType.INTERNAL_PASSWORDS) {
      // when switching to internal passwords, we expect the password to be immediately entered
      if (mLdapAuthenticationEnabled) {
        mDefineNewPassword = true;
      }
      mLdapAuthenticationEnabled = false;
      mLdapIsWindowsActiveDirectory = false;
    } else if (type == UserAuthenticationType.WINDOWS_AD) {
      mLdapAuthenticationEnabled = true;
      mLdapIsWindowsActiveDirectory = true;
    } else {
      mLdapAuthenticationEnabled = true;
      mLdapIsWindowsActiveDirectory = false;
    }
  }

  /**
   * The administrator path writes all five values, nulls included. For registry levels, the write
   * goes through a proxy for mRegDomain. It is skipped for a group level whose group no longer
   * exists.
   */
  @Override
  public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
    if (mAdministrator != null) {
      BackupAwareFileObjectStoreRegistry aReg = RegistryHub.getAccountRegistry();
      String aSeqNo = String.valueOf(mAdministrator.getmSeqNo());
      aReg.put("account.admins", aSeqNo, "ldapAuthenticationEnabled", mLdapAuthenticationEnabled);
      aReg.put("account.admins", aSeqNo, "ldapHostName", mLdapHostName);
      aReg.put("account.admins", aSeqNo, "ldapBaseEntry", mLdapBaseEntry);
      aReg.put("account.admins", aSeqNo, "ldapIsWindowsActiveDirectory", mLdapIsWindowsActiveDirectory);
      aReg.put("account.admins", aSeqNo, "ldapCustomAccountReplacement", mLdapCustomAccountReplacement);
    } else {
      if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
        return; // silently disrespect any settings for a non-existent group
      }
      HUBReg mainReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
      HUBReg.Key currentSettingsKey = getRegKeyForCurrentFormState();
      // The default application level always writes its own values. Host, base entry and AD flag
      // are kept only while LDAP is enabled and are deleted otherwise.
      if (isForDefaultApplicationLevel() || !mInheritLdapSettings) {
        mainReg.put(currentSettingsKey, HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, mLdapAuthenticationEnabled);
        if (mLdapAuthenticationEnabled) {
          mainReg.put(currentSettingsKey, HUBReg.Entry.LDAP_HOST_NAME, mLdapHostName);
          mainReg.put(currentSettingsKey, HUBReg.Entry.LDAP_BASE_ENTRY, mLdapBaseEntry);
          mainReg.put(currentSettingsKey, HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY, mLdapIsWindowsActiveDirectory);
        } else {
          mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_HOST_NAME);
          mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_BASE_ENTRY);
          mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY);
        }
      } else {
        // Removing the enabled flag is what makes readFromRegistry treat this level as inheriting
        // next time.
        mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED);
        mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_HOST_NAME);
        mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_BASE_ENTRY);
        mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY);
      }
      // Applied regardless of inheritance: an empty replacement or disabled LDAP deletes the
      // entry.
      if (mLdapCustomAccountReplacement != null && !mLdapCustomAccountReplacement.isEmpty() && mLdapAuthenticationEnabled) {
        mainReg.put(currentSettingsKey, HUBReg.Entry.LDAP_CUSTOM_ACCOUNT_REPLACEMENT, mLdapCustomAccountReplacement);
      } else {
        mainReg.delete(currentSettingsKey, HUBReg.Entry.LDAP_CUSTOM_ACCOUNT_REPLACEMENT);
      }
    }
  }

  public boolean isLdapAuthenticationEnabled() {
    return mLdapAuthenticationEnabled;
  }

  /**
   * A null or empty host name is shown as the bundle's "supplied above" message.
   */
  public String getLdapHostName_Page(ResourceBundle aBundle) {
    if (mLdapHostName != null && !mLdapHostName.isEmpty()) {
      return mLdapHostName;
    } else {
      return aBundle.getString("plugin/LUI19/authenticationSettings.msg.suppliedAbove");
    }
  }

  public String getLdapHostName() {
    return mLdapHostName;
  }

  public void setLdapHostName(String aLdapHostName) {
    mLdapHostName = aLdapHostName;
  }

  public String getLdapBaseEntry() {
    return mLdapBaseEntry;
  }

  public void setLdapBaseEntry(String aLdapBaseEntry) {
    mLdapBaseEntry = aLdapBaseEntry;
  }

  public String getWindowsADUser_Page(String aAccountName, ResourceBundle aBundle) {
    String name = mLdapCustomAccountReplacement;
    String domain = mWindowsDomain_Page;
    if (domain == null || domain.isEmpty()) {
      return aBundle.getString("plugin/LUI19/authenticationSettings.msg.suppliedAbove");
    }
    if (name == null || name.isEmpty()) {
      name = aAccountName;
    }
    return name + "@" + domain;
  }

  /**
   * Inherited settings always count as complete. AD needs both host and domain; otherwise only the
   * host name is checked, without looking at the enabled flag.
   */
  public boolean areSettingsComplete() {
    if (mInheritLdapSettings) {
      return true;
    }
    if (mLdapIsWindowsActiveDirectory) {
      return mLdapHostName != null && !mLdapHostName.isEmpty() && mWindowsDomain_Page != null && !mWindowsDomain_Page.isEmpty();
    }
    return mLdapHostName != null && !mLdapHostName.isEmpty();
  }

  public String getWindowsDomain_Page() {
    return mWindowsDomain_Page;
  }

  public void setWindowsDomain_Page(String aWindowsDomain) {
    mWindowsDomain_Page = aWindowsDomain;
  }

  public String getLdapUserDistinguishedName_Page(ResourceBundle aBundle) {
    if (mLdapUserDistinguishedName_Page != null && !mLdapUserDistinguishedName_Page.isEmpty()) {
      return mLdapUserDistinguishedName_Page;
    } else {
      return aBundle.getString("plugin/LUI19/authenticationSettings.msg.suppliedAbove");
    }
  }

  public String getLdapUserDistinguishedName_Page() {
    return mLdapUserDistinguishedName_Page;
  }

  public void setLdapUserDistinguishedName_Page(String aLdapUserDistinguishedName) {
    mLdapUserDistinguishedName_Page = aLdapUserDistinguishedName;
  }

  public boolean isLdapIsWindowsActiveDirectory() {
    return mLdapIsWindowsActiveDirectory;
  }


  public String getLdapCustomAccountReplacement() {
    return mLdapCustomAccountReplacement;
  }

  public void setLdapCustomAccountReplacement(String aAccount) {
    mLdapCustomAccountReplacement = aAccount;
  }

  public boolean isInheritLdapSettings() {
    return mInheritLdapSettings;
  }

  /**
   * Example: going false to true sets the change flag, true to true or true to false clears it, so
   * a page that merely keeps inheritance does not reload.
   */
  public void setInheritLdapSettings(boolean aInheritLdapSettings) {
    boolean aPreviousValue = mInheritLdapSettings;
    mInheritLdapSettings = aInheritLdapSettings;
    mIsNowChangedToInherit_Page = !aPreviousValue && mInheritLdapSettings; // only a switch from not inherited to inherited counts
  }

  /**
   * Applies the authentication properties of the given account data to this form.
   */
  public void applyAccountData(ZAccountData aData) {
    mLdapCustomAccountReplacement = aData.mLdapCustomAccountReplacement;
    mInheritLdapSettings = aData.mInheritAuthenticationSettings;
    // While inheriting, the host and base entry already on the form are kept rather than taken
    // from the data.
    if (!mInheritLdapSettings) {
      mLdapHostName = aData.mLdapHostName;
      mLdapBaseEntry = aData.mLdapBaseEntry;
    }
    // Any type other than INTERNAL_PASSWORDS enables LDAP; only WINDOWS_AD also sets the AD flag.
    mLdapAuthenticationEnabled = aData.mUserAuthenticationType != UserAuthenticationType.INTERNAL_PASSWORDS;
    mLdapIsWindowsActiveDirectory = aData.mUserAuthenticationType == UserAuthenticationType.WINDOWS_AD;

  }

  /**
   * Both steps can run in one submit. The inheritance reload happens first, and then a type change
   * blanks the connection fields so old values do not carry over to the new type.
   */
  @Override
  public void doAfterFormSubmit() throws ZXObjectStoreException, ZXRemoteException {
    if (mIsNowChangedToInherit_Page) {
      HUBReg mainReg = new HUBReg(RegistryHub.getMainRegistry());
      // The user level walks group then application, the same as readFromRegistry; any other level
      // reads only the application flags.
      if (mUserSeqNo != null && mGroup != null) {
        HUBReg.Key aKey = HUBReg.Key.GROUP.subkey(mGroup);
        if (checkIfInheritedAndSetLdapConfiguration(mainReg, aKey)) {
          checkIfInheritedAndSetLdapConfiguration(mainReg, HUBReg.Key.APPLICATION);
        }
      } else {
        checkIfInheritedAndSetLdapConfiguration(mainReg, HUBReg.Key.APPLICATION);
      }
      mLdapCustomAccountReplacement = "";
    }
    if (mLdapAuthenticationTypeChanged_Page) {
      // reset the stored settings so they do not compete with the new authentication type
      mLdapHostName = "";
      mLdapCustomAccountReplacement = "";
      mLdapBaseEntry = "";
      mLdapUserDistinguishedName_Page = "";
      mWindowsDomain_Page = "";
    }
  }

  public String getNewPassword() {
    return mNewPassword;
  }

  public void setNewPassword(String aNewPassword) {
    mNewPassword = aNewPassword;
  }

  public String getConfirmPassword() {
    return mConfirmPassword;
  }

  public void setConfirmPassword(String aConfirmPassword) {
    mConfirmPassword = aConfirmPassword;
  }

  public boolean isUserHasPassword() {
    return mUserHasPassword;
  }

  public boolean isDefineNewPassword() {
    return mDefineNewPassword;
  }

  public void setDefineNewPassword(boolean aDefineNewPassword) {
    mDefineNewPassword = aDefineNewPassword;
  }

  /**
   * All password changes hold the user list lock. An existing user gets the password cleared under
   * LDAP, or gets a one-time password when one was entered and either requested or missing. A
   * group level with LDAP enabled clears every member's password. An administrator gets a regular
   * password whenever one was entered.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void doAfterStoreInRegistry(ActionMapping aMapping) throws ActionException, InternalServerException {
    UserList lUserList = RegistryHub.getUserList();
    // When mUserSeqNo is set but the user is missing, lUser is null and only the group or
    // administrator branches can apply.
    User lUser = mUserSeqNo == null ? null : lUserList.getUser(mUserSeqNo.intValue());
    try {
      if (lUser != null) {
        synchronized (lUserList) {
          if (mLdapAuthenticationEnabled) {
            lUser.clearPassword();
          } else if (mNewPassword != null && (mDefineNewPassword || !mUserHasPassword)) {
            lUser.setOneTimePassword(mNewPassword);
          }
        }
      } else if (mUserSeqNo == null && mGroup != null && mLdapAuthenticationEnabled) {
        synchronized (lUserList) {
          // The cast goes through raw TreeSet, which is why unchecked and rawtypes warnings are
          // suppressed.
          TreeSet<User> lGroupUsers = (TreeSet<User>) (TreeSet) lUserList.getUsersInGroup(mGroup);
          for (User lGroupUser : lGroupUsers) {
            lGroupUser.clearPassword();
          }
        }
      } else if (mAdministrator != null) {
        synchronized (lUserList) {
          if (mLdapAuthenticationEnabled) {
            mAdministrator.clearPassword();
          } else if (mNewPassword != null) {
            mAdministrator.setPassword(mNewPassword);
          }
        }
      }
    } catch (UserDataActionException e) {
      // Action failures carry a forward to "userlist", while input failures are turned into form
      // errors on the same page.
      throw new ActionException(e.getActionError("plugin/LUI19/authenticationSettings"), aMapping.findForward("userlist"));
    } catch (UserDataInputException e) {
      ActionErrors aErrors = new ActionErrors();
      e.addToErrors(aErrors, "plugin/LUI19/authenticationSettings");
      throw new ActionException(aErrors);
    }
  }

  /**
   * Nothing is checked or converted unless the request carries the "OK" parameter, so other
   * submits skip fromPageProperties too.
   */
  @Override
  public void validate(ActionErrors aErrors, ActionMapping aMapping, HttpServletRequest aRequest) throws InternalServerException {
    if (aRequest.getParameter("OK") == null) {
      return;
    }

    // from form fields displayed on this page to real properties for Reg
    fromPageProperties();

    // Password rules apply only to internal passwords for a user or an administrator, and only
    // when a new password is requested or none exists yet.
    if (!mLdapAuthenticationEnabled && (mUserSeqNo != null || mAdministrator != null) && (mDefineNewPassword || !mUserHasPassword)) {
      UserDataInputErrors aInputErrors = new UserDataInputErrors();
      try {
        UserDataForm.validateNewPassword(aInputErrors, mNewPassword, mConfirmPassword, true);
      } catch (ZXObjectStoreException | ZXRemoteException e) {
        throw new InternalServerException("Unable to validate authentication settings", e);
      }
      if (!aInputErrors.isEmpty()) {
        aInputErrors.addToErrors(aErrors, "plugin/LUI19/authenticationSettings");
      }
    }

    // Inherited settings are not checked, since this level stores none of its own.
    if (mLdapAuthenticationEnabled && !mInheritLdapSettings) {
      boolean aMissingHostName = mLdapHostName == null || mLdapHostName.isEmpty();
      if (mLdapIsWindowsActiveDirectory) {
        if (aMissingHostName) {
          aErrors.add("errors", new ActionError("plugin/LUI19/authenticationSettings.err.missingDomainController"));
          aErrors.add(UserDataInputError.Field.LDAP_HOST_NAME.toString(), new ActionError("plugin/LUI19/authenticationSettings.err.fieldMarker"));
        }
        if (mWindowsDomain_Page == null || mWindowsDomain_Page.isEmpty()) {
          aErrors.add("errors", new ActionError("plugin/LUI19/authenticationSettings.err.missingWindowsDomain"));
          aErrors.add(UserDataInputError.Field.WINDOWS_DOMAIN.toString(), new ActionError("plugin/LUI19/authenticationSettings.err.fieldMarker"));
        }
      } else {
        if (aMissingHostName) {
          aErrors.add("errors", new ActionError("plugin/LUI19/authenticationSettings.err.missingLdapHost"));
          aErrors.add(UserDataInputError.Field.LDAP_HOST_NAME.toString(), new ActionError("plugin/LUI19/authenticationSettings.err.fieldMarker"));
        }
        if (!mLdapIsWindowsActiveDirectory) {
          // Missing only when both are empty. For example, an empty own base entry passes if the
          // application default is non-empty.
          boolean isMissingBaseEntry = (mApplicationDefaultLdapBaseEntry == null || mApplicationDefaultLdapBaseEntry.isEmpty()) && (mLdapBaseEntry == null || mLdapBaseEntry.isEmpty());
          if (isMissingBaseEntry) {
            aErrors.add("errors", new ActionError("plugin/LUI19/authenticationSettings.err.missingLdapEntry"));
            aErrors.add(UserDataInputError.Field.LDAP_BASE_DN.toString(), new ActionError("plugin/LUI19/authenticationSettings.err.fieldMarker"));
          }
          // Only the group and application levels need the "{{account}}" placeholder. For example,
          // "ou=people" is rejected, while "uid={{account}},ou=people" passes.
          if (mUserSeqNo == null && mAdministrator == null && mLdapBaseEntry != null && !mLdapBaseEntry.isEmpty() && !mLdapBaseEntry.contains("{{account}}")) {
            // not checked on user or administrator level
            aErrors.add("errors", new ActionError(
                "plugin/LUI19/authenticationSettings.err.missingAccountPlaceholderInEntry", 
                "{{account}}"));
            aErrors.add(UserDataInputError.Field.LDAP_BASE_DN.toString(), new ActionError("plugin/LUI19/authenticationSettings.err.fieldMarker"));
          }
        }
      }
    }

  }


}
