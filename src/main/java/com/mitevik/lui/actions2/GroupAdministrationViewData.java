/*
 * Holds the form state for a page where an account in the acting user's group is created or
 * edited. init must run first: it loads the account data, or defaults when there is none. It also
 * builds the rights, the alternative job owner list and the group authentication settings, which
 * every later step reads. After the form is bound, doAfterFormSubmit fills inherited or blank
 * authentication fields from those group settings, and createAccountData packs the state into a
 * ZAccountData. When saving fails with an input error, cleanUpAfterInputError normalizes the
 * fields and may rebuild the owner list before the form is shown again.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataInputError;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hubplugin.UserAuthenticationType;
import com.mitevik.lui.hubplugin.it019.model.UserRightsFacade;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class GroupAdministrationViewData extends Struts2ViewData {

  /**
   * Evaluates to "GroupAdministrationViewData.sessionKey".
   */
  public static final String SESSION_KEY = GroupAdministrationViewData.class.getSimpleName() + ".sessionKey";
  /**
   * Reference of the acting user, taken in init and compared in isDeleteAllowed so that user
   * cannot delete their own account.
   */
  private int mGroupAdminSeqNo;
  /**
   * A value of -1 or lower marks a new account. cleanUpAfterInputError also resets it to -1 when
   * the account was deleted externally.
   */
  private int mSeqNo;
  private String mGroup;

  /**
   * Copied from the user name once in init; setUserName does not touch it, so it keeps the name as
   * it was loaded.
   */
  private String mOriUserDisplayName;
  /**
   * -1 for a new account; it is passed unchanged into the ZAccountData built by createAccountData.
   */
  private long mLastChangeTime;
  
  private String mUserName;
  private String mPrimaryNotificationAddress;
  private String mNewPassword;
  private String mConfirmPassword;
  private boolean mDefineNewPassword;
  private UserRightsFacade mUserRights;
  /**
   * The first entry is the "please select" placeholder; the rest are the other accounts of the
   * group.
   */
  private Vector<ZOwner> mAlternativeJobOwners;
  /**
   * Cleared by setAuthenticationType_Page whenever the authentication type actually changes.
   */
  private String mLdapCustomAccountReplacement;

  private UserAuthenticationType mAuthenticationType;
  /**
   * Loaded in init; doAfterFormSubmit dereferences it, so it must not be called before init.
   */
  private UserAuthenticationSettings mGroupAuthenticationSettings;
  private final Vector<HTMLSelectOption> mInheritOrCustomOptions;
  private final Vector<HTMLSelectOption> mAuthenticationTypeOptions;
  private boolean mInheritSettings;
  private String mLdapHost;
  private String mLdapEntry;
  private String mWindowsDomainController;
  private String mWindowsDomainName;

  /**
   * Keeps the sequence number as a string, ready for use as an option value in the page.
   */
  public static class ZOwner {
    public final String mSeqNo;
    public final String mUserName;
    private ZOwner(int pSeqNo, String pUserName) {
      mSeqNo = String.valueOf(pSeqNo);
      mUserName = pUserName;
    }
  }

  /**
   * The option values are "true"/"false" and the enum constant names, which are what the setters
   * receive back on submit. Inheriting is the default until init reads the account data.
   */
  public GroupAdministrationViewData(ResourceBundle pBundle) {
    super(pBundle);

    mInheritOrCustomOptions = new Vector<HTMLSelectOption>();
    mInheritOrCustomOptions.add(new HTMLSelectOption("true", pBundle.getString("groupAdministration/include/userSettings.msg.inherit")));
    mInheritOrCustomOptions.add(new HTMLSelectOption("false", pBundle.getString("groupAdministration/include/userSettings.msg.customSettings")));
    mInheritSettings = true;

    mAuthenticationTypeOptions = new Vector<HTMLSelectOption>();
    mAuthenticationTypeOptions.add(new HTMLSelectOption(UserAuthenticationType.INTERNAL_PASSWORDS.toString(), pBundle.getString("groupAdministration/include/userSettings.msg.maestroAuthentication")));
    mAuthenticationTypeOptions.add(new HTMLSelectOption(UserAuthenticationType.WINDOWS_AD.toString(), pBundle.getString("groupAdministration/include/userSettings.msg.windowsAdAuthentication")));
    mAuthenticationTypeOptions.add(new HTMLSelectOption(UserAuthenticationType.LDAPS.toString(), pBundle.getString("groupAdministration/include/userSettings.msg.ldapAuthentication")));
  }

  public Vector<HTMLSelectOption> getInheritOrCustomOptions() {
    return mInheritOrCustomOptions;
  }

  public boolean isInheritSettings() {
    return mInheritSettings;
  }

  public void setInheritSettings(boolean pInheritSettings) {
    mInheritSettings = pInheritSettings;
  }

  public Vector<HTMLSelectOption> getAuthenticationTypeOptions() {
    return mAuthenticationTypeOptions;
  }

  public UserAuthenticationType getAuthenticationType() {
    return mAuthenticationType;
  }

  /**
   * Fails while mAuthenticationType is still null, that is, before init has set it.
   */
  public String getAuthenticationType_Page() {
    return mAuthenticationType.toString();
  }

  /**
   * valueOf rejects names that are not enum constants. Re-submitting the current type changes
   * nothing. Switching to INTERNAL_PASSWORDS forces a new password to be defined, and any switch
   * drops the custom account replacement.
   */
  public void setAuthenticationType_Page(String pAuthenticationType) {
    UserAuthenticationType zNewAuthenticationType = UserAuthenticationType.valueOf(pAuthenticationType);
    if (zNewAuthenticationType != mAuthenticationType) {
      if (zNewAuthenticationType == UserAuthenticationType.INTERNAL_PASSWORDS) {
        mDefineNewPassword = true;
      }

      mAuthenticationType = zNewAuthenticationType;
      mLdapCustomAccountReplacement = null;
    }
  }

  /**
   * Example: inheriting while the group uses LDAPS sets the type to LDAPS and overwrites host and
   * base entry. A custom LDAPS setting with a blank host takes only the group host. If the user's
   * type differs from the group's type, no field is filled.
   */
  public void doAfterFormSubmit() {
    // fill inherited or empty values from the group authentication settings
    if (mInheritSettings) {
      mAuthenticationType = mGroupAuthenticationSettings.getUserAuthenticationType();
    }

    UserAuthenticationType zGroupAuthenticationType = mGroupAuthenticationSettings.getUserAuthenticationType();
    if (mAuthenticationType == UserAuthenticationType.LDAPS && zGroupAuthenticationType == UserAuthenticationType.LDAPS) {
      if (mInheritSettings || mLdapHost == null || mLdapHost.isEmpty()) {
        // Under inheritance the group host always wins; with custom settings it only fills a null
        // or empty host.
        mLdapHost = mGroupAuthenticationSettings.getLdapHostName();
      }

      // With custom LDAPS settings the submitted base entry is kept as it is.
      mLdapEntry = (mInheritSettings ? mGroupAuthenticationSettings.getLdapBaseEntry() : mLdapEntry);
    }
    else if (mAuthenticationType == UserAuthenticationType.WINDOWS_AD && zGroupAuthenticationType == UserAuthenticationType.WINDOWS_AD) {
      if (mInheritSettings || mWindowsDomainController == null || mWindowsDomainController.isEmpty()) {
        // For Windows AD the group's LDAP host name serves as the domain controller.
        mWindowsDomainController = mGroupAuthenticationSettings.getLdapHostName();
      }

      if (mInheritSettings || mWindowsDomainName == null || mWindowsDomainName.isEmpty()) {
        // The group's base entry serves as the Windows domain name.
        mWindowsDomainName = mGroupAuthenticationSettings.getLdapBaseEntry();
      }
    }
  }

  public String getLdapHost() {
    return mLdapHost;
  }

  public void setLdapHost(String pLdapHost) {
    mLdapHost = pLdapHost;
  }

  public String getLdapEntry() {
    return mLdapEntry;
  }

  public void setLdapEntry(String pLdapEntry) {
    mLdapEntry = pLdapEntry;
  }

  public String getWindowsDomainController() {
    return mWindowsDomainController;
  }

  public void setWindowsDomainController(String pWindowsDomainController) {
    mWindowsDomainController = pWindowsDomainController;
  }

  public String getWindowsDomainName() {
    return mWindowsDomainName;
  }

  public void setWindowsDomainName(String pWindowsDomainName) {
    mWindowsDomainName = pWindowsDomainName;
  }

  public String getGroup() {
    return mGroup;
  }

  public long getLastChangeTime() {
    return mLastChangeTime;
  }

  public String getOriUserDisplayName() {
    return mOriUserDisplayName;
  }

  public int getSeqNo() {
    return mSeqNo;
  }

  public String getUserName() {
    return mUserName;
  }

  public void setUserName(String pUserName) {
    mUserName = pUserName;
  }

  public String getPrimaryNotificationAddress() {
    return mPrimaryNotificationAddress;
  }

  public void setPrimaryNotificationAddress(String pPrimaryNotificationAddress) {
    mPrimaryNotificationAddress = pPrimaryNotificationAddress;
  }

  public String getNewPassword() {
    return mNewPassword;
  }

  public void setNewPassword(String pNewPassword) {
    mNewPassword = pNewPassword;
  }

  public String getConfirmPassword() {
    return mConfirmPassword;
  }

  public void setConfirmPassword(String pConfirmPassword) {
    mConfirmPassword = pConfirmPassword;
  }

  public boolean isDefineNewPassword() {
    return mDefineNewPassword;
  }

  public void setDefineNewPassword(boolean pDefineNewPassword) {
    mDefineNewPassword = pDefineNewPassword;
  }

  public UserRightsFacade getUserRights() {
    return mUserRights;
  }

  /**
   * Any number above -1 counts as existing, including 0.
   */
  public boolean isExistingUser() {
    return mSeqNo > -1;
  }

  public String getLdapCustomAccountReplacement() {
    return mLdapCustomAccountReplacement;
  }

  public void setLdapCustomAccountReplacement(String pLdapCustomAccountReplacement) {
    mLdapCustomAccountReplacement = pLdapCustomAccountReplacement;
  }

  public boolean isDeleteAllowed() {
    return isExistingUser() && mSeqNo != mGroupAdminSeqNo;
  }

  /**
   * Hands out a fresh iterator on each call; the list exists only after init.
   */
  public Iterator<ZOwner> getAlternativeJobOwners() {
    return mAlternativeJobOwners.iterator();
  }

  /**
   * pFacadeDataOrNull is read without a null check when pSeqNo is above -1, so it must be non-null
   * for existing accounts.
   */
  public void init(int pSeqNo, ZAccountData pFacadeDataOrNull, User pMaestroUser)
      throws InternalServerException
  {
    mSeqNo = pSeqNo;
    mGroup = pMaestroUser.getmGroup();
    mGroupAdminSeqNo = pMaestroUser.getmRef();

    if (isExistingUser()) {
      mLastChangeTime = pFacadeDataOrNull.mLastChangeTime;
      mUserName = pFacadeDataOrNull.mUserName;
      mPrimaryNotificationAddress = pFacadeDataOrNull.mPrimaryNotificationAddress;
    }
    else {
      mLastChangeTime = -1;
      mUserName = "";
      mPrimaryNotificationAddress = "";
    }
    // Taken after the user name is settled, so a new account shows an empty original name.
    mOriUserDisplayName = mUserName;
    mNewPassword = "";
    mConfirmPassword = "";

    // Rights must be built before initAlternativeJobOwners, which reads and may reset the
    // alternative job owner reference.
    mUserRights = new UserRightsFacade();
    mUserRights.initWithDefaults();
    if (pFacadeDataOrNull != null) {
      mUserRights.applyAccountDataByGroupAdmin(pFacadeDataOrNull);
    }
    initAlternativeJobOwners();

    mLdapCustomAccountReplacement = (pFacadeDataOrNull == null ? null : pFacadeDataOrNull.mLdapCustomAccountReplacement);
    // Without account data the form inherits the group settings and starts with internal
    // passwords.
    mInheritSettings = (pFacadeDataOrNull == null || pFacadeDataOrNull.mInheritAuthenticationSettings);
    mAuthenticationType = (pFacadeDataOrNull == null ? UserAuthenticationType.INTERNAL_PASSWORDS : pFacadeDataOrNull.mUserAuthenticationType);

    try {
      // Remote and object-store failures here are rethrown as InternalServerException.
      mGroupAuthenticationSettings = LUIMain.getAccountValidator().getGroupAuthenticationSettings(mGroup);

      // Only the field pair that belongs to the chosen type is filled; the other pair is cleared
      // so createAccountData never mixes them.
      if (mInheritSettings) {
        if (mAuthenticationType == UserAuthenticationType.WINDOWS_AD) {
          mWindowsDomainController = mGroupAuthenticationSettings.getLdapHostName();
          mWindowsDomainName = mGroupAuthenticationSettings.getLdapBaseEntry();
          mLdapHost = null;
          mLdapEntry = null;
        }
        else if (mAuthenticationType == UserAuthenticationType.LDAPS) {
          mWindowsDomainController = null;
          mWindowsDomainName = null;
          mLdapHost = mGroupAuthenticationSettings.getLdapHostName();
          mLdapEntry = mGroupAuthenticationSettings.getLdapBaseEntry();
        }
        else {
          // Internal passwords use none of the directory fields.
          mWindowsDomainController = null;
          mWindowsDomainName = null;
          mLdapHost = null;
          mLdapEntry = null;
        }
      } else {
        if (mAuthenticationType == UserAuthenticationType.WINDOWS_AD) {
          // Custom Windows AD settings reuse the stored LDAP host name and base entry as domain
          // controller and domain name.
          mWindowsDomainController = (pFacadeDataOrNull == null ? null : pFacadeDataOrNull.mLdapHostName);
          mWindowsDomainName = (pFacadeDataOrNull == null ? null : pFacadeDataOrNull.mLdapBaseEntry);
          mLdapHost = null;
          mLdapEntry = null;
        }
        else if (mAuthenticationType == UserAuthenticationType.LDAPS) {
          mWindowsDomainController = null;
          mWindowsDomainName = null;
          mLdapHost = (pFacadeDataOrNull == null ? null : pFacadeDataOrNull.mLdapHostName);
          mLdapEntry = (pFacadeDataOrNull == null ? null : pFacadeDataOrNull.mLdapBaseEntry);
        }
      }
    } catch (ZXRemoteException | ZXObjectStoreException e) {
      throw new InternalServerException(e);
    }
  }

  public void setLastChangeTime(long pLastChangeTime) {
    mLastChangeTime = pLastChangeTime;
  }

  /**
   * Lists every group account except the one being edited. The stored alternative owner is kept
   * only if it is among them. Example: if account 7 is edited and its alternative owner is 7, that
   * entry is skipped and the owner is reset to the placeholder reference.
   */
  private void initAlternativeJobOwners()
      throws InternalServerException
  {
    try {
      mAlternativeJobOwners = new Vector<ZOwner>();

      mAlternativeJobOwners.add(new ZOwner(Defaults.DESIGNATED_JOB_OWNER_REF_NO, mBundle.getString("groupAdministration/include/userSettings.option.pleaseSelect")));
      // The lambda reads mGroup, which init sets before this call.
      Vector<UserAccount> zUserAccounts = LUIMain.getAccountValidator().getAccountsInGroup(() -> mGroup);

      boolean zCurrentOwnerFound = false;
      for (UserAccount zUserAccount: zUserAccounts) {
        if (zUserAccount.getmSeqNo() != mSeqNo) {
          if (zUserAccount.getmSeqNo() == mUserRights.getAlternativeJobOwnerRefNo()) {
            zCurrentOwnerFound = true;
          }
          mAlternativeJobOwners.add(new ZOwner(zUserAccount.getmSeqNo(), zUserAccount.getmUserName()));
        }
      }

      // A deleted account or one moved out of the group would otherwise stay selected without
      // appearing in the list.
      if (!zCurrentOwnerFound) {
        // the current alternative job owner is not in the list; reset it
        mUserRights.setAlternativeJobOwnerRefNo(Defaults.DESIGNATED_JOB_OWNER_REF_NO);
      }
    }
    catch (ZXObjectStoreException | ZXRemoteException e) {
      throw new InternalServerException("Error when preparing alternative owner list", e);
    }
  }


  /**
   * An empty or null new password is sent as null, while the confirmation is passed as is.
   * Internal passwords send no replacement, host or base entry. LDAPS sends the LDAP fields, and
   * any other type sends the Windows controller and domain name in the host and base entry slots.
   */
  public ZAccountData createAccountData() {
    // Checked only when assertions are enabled; mUserRights is set by init.
    assert mUserRights != null;

    if (mAuthenticationType == UserAuthenticationType.INTERNAL_PASSWORDS) {
      return new ZAccountData(
          /* user ref */mSeqNo,
          mUserName, (mNewPassword == null || mNewPassword.isEmpty() ? null : mNewPassword), /* confirmPassword */mConfirmPassword,
          mPrimaryNotificationAddress, /* inherit? */mInheritSettings, /* authentication type */mAuthenticationType,
          /* customAccountReplacement */null, /* host name */null, /* base entry */null,
          mUserRights,
          mLastChangeTime);
    }
    else if (mAuthenticationType == UserAuthenticationType.LDAPS) {
      return new ZAccountData(
          /* user ref */mSeqNo,
          mUserName, (mNewPassword == null || mNewPassword.isEmpty() ? null : mNewPassword), /* confirmPassword */mConfirmPassword,
          mPrimaryNotificationAddress, /* inherit? */mInheritSettings, /* authentication type */mAuthenticationType,
          mLdapCustomAccountReplacement, /* host name */mLdapHost, /* base entry */mLdapEntry,
          mUserRights,
          mLastChangeTime);
    }
    else {
      return new ZAccountData(
          /* user ref */mSeqNo,
          mUserName, (mNewPassword == null || mNewPassword.isEmpty() ? null : mNewPassword), /* confirmPassword */mConfirmPassword,
          mPrimaryNotificationAddress, /* inherit? */mInheritSettings, /* authentication type */mAuthenticationType,
          mLdapCustomAccountReplacement, /* host name */mWindowsDomainController, /* base entry */mWindowsDomainName,
          mUserRights,
          mLastChangeTime);
    }
  }

  public void cleanUpAfterInputError(UserDataInputException pE)
      throws InternalServerException
  {
    // The account no longer exists, so the form treats it as new and a later save creates it.
    if (pE.containsError(UserDataInputError.Type.USER_DELETED_EXTERNALLY)) {
      mSeqNo = -1;
      mLastChangeTime = -1;
    }

    // Remove surrounding spaces and convert to all lower case
    mUserName = mUserName.trim().toLowerCase();
    // Passwords are cleared so they are not shown again on the redisplayed form.
    mNewPassword = "";
    mConfirmPassword = "";
    mPrimaryNotificationAddress = mPrimaryNotificationAddress.trim();

    // rebuild the list of alternative job owners if no valid one was selected
    if (pE.containsError(UserDataInputError.Type.NO_ALTERNATIVE_JOB_OWNER_SELECTED)) {
      // The rebuild also drops a selected owner that is no longer valid, and it may throw
      // InternalServerException.
      initAlternativeJobOwners();
    }
  }

}
