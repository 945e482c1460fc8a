/*
 * Loads the LDAP authentication settings for an administrator, a user, a group or the application
 * level, and fills in inherited values. Each constructor records its level in mAdministratorSeqNo,
 * mUserSeqNo or mGroup and then calls readFromRegistry. That method reads administrators from the
 * account registry and every other level from the main registry, under a key chosen from those
 * fields. When the LDAP-enabled entry is absent at a non-administrator level, the instance is
 * marked as inheriting. The static factories then lay group values and then application values
 * over it with setInheritedSettings. appendLogMessagePart turns the result into a log message.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.UserAuthenticationType;

import java.io.Serializable;

/**
 * Helps with accessing user (-group) authentication settings.
 * Reads settings for one administrator, user, group or the application
 * defaults, and fills in inherited values from the next level.
 */
public class UserAuthenticationSettings
implements
  Serializable,
  LoggingAwareObject
{
  private String mGroup; // null, if app default
  private Integer mUserSeqNo; // null, if group's settings shown
  private Integer mAdministratorSeqNo; // null, if group's or application
                                       // settings shown
  private boolean mLdapAuthenticationEnabled;
  private String mLdapHostName;
  private String mLdapBaseEntry;
  private boolean mLdapIsWindowsActiveDirectory;
  private String mLdapCustomAccountReplacement;
  /**
   * True only when the level's LDAP-enabled entry is absent; administrators always get false.
   */
  private boolean mInheritLdapSettings;

  /**
   * With false nothing is read and every field keeps its default; with true all scope fields are
   * null, so the registry key resolves to the application level.
   */
  private UserAuthenticationSettings(
    boolean getAppDefaults
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    if(getAppDefaults) {
      readFromRegistry();
    }
  }

  private UserAuthenticationSettings(
    Administrator admin
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    // Only the administrator number is set, so readFromRegistry takes the account-registry branch.
    mAdministratorSeqNo = admin.getmSeqNo();
    readFromRegistry();
  }

  private UserAuthenticationSettings(
    String group
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    // A null group would leave every scope field null and silently read the application level
    // instead.
    if(group == null) {
      throw
        new IllegalArgumentException("group parameter may not be null");
    }

    mGroup = group;
    mUserSeqNo = null;
    readFromRegistry();
  }

  private UserAuthenticationSettings(
    int userSeqNoOrMinusOne
  )
  throws
    UserDeletedException,
    ZXObjectStoreException,
    ZXRemoteException
  {
    // The group is taken from the stored user, and a missing user is reported as
    // UserDeletedException rather than a null result.
    final User user =
      RegistryHub.getUserList().getUser(userSeqNoOrMinusOne)
    ;

    if(user == null) {
      throw new UserDeletedException();
    }

    mUserSeqNo = user.getmSeqNo();
    mGroup = user.getmGroup();
    readFromRegistry();
  }

  public UserAuthenticationSettings(
    User user
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    mUserSeqNo = user.getmSeqNo();
    mGroup = user.getmGroup();
    readFromRegistry();
  }

  /**
   * No inheritance step is needed because administrator settings never set the inherit flag.
   */
  public static UserAuthenticationSettings getForAdmin(
    Administrator admin
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    return new UserAuthenticationSettings(admin);
  }

  public static UserAuthenticationSettings getForUser(
    User user
  ) throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    final UserAuthenticationSettings settings = new UserAuthenticationSettings(
      user
    );
    UserAuthenticationSettings appSettingsInheritedLevel2 = null;

    // Group values are laid over the user's own only when the user inherits and actually has a
    // group.
    if(settings.isInheritLdapSettings() && user.getmGroup() != null) {
      appSettingsInheritedLevel2 =
        new UserAuthenticationSettings(user.getmGroup());
      settings.setInheritedSettings(appSettingsInheritedLevel2);
    }

    // Application defaults are applied when the group was consulted and inherits too, or when the
    // user inherits but had no group to consult. For example, a user with no enabled entry and a
    // null group goes straight to the application values. The later overlay replaces the enabled
    // and Active Directory flags, but fills host and base only where they are still null.
    if(
        appSettingsInheritedLevel2 != null &&
        appSettingsInheritedLevel2.isInheritLdapSettings()
      ||
        appSettingsInheritedLevel2 == null &&
        settings.isInheritLdapSettings()
    ) {
      settings.setInheritedSettings(
        new UserAuthenticationSettings(true)
      );
    }

    return settings;
  }

  /**
   * Same chain as the User overload, except the group used for inheritance comes from the caller
   * while the user record is looked up by number.
   */
  public static UserAuthenticationSettings getForUser(
    Integer userSeqNoOrMinusOne,
    String userGroupOrNull
  )
  throws
    ZXObjectStoreException,
    UserDeletedException,
    ZXRemoteException
  {
    final UserAuthenticationSettings settings =
      new UserAuthenticationSettings(
        userSeqNoOrMinusOne.intValue()
      )
    ;

    UserAuthenticationSettings appSettingsInheritedLevel2 = null;

    if(settings.isInheritLdapSettings() && userGroupOrNull != null) {
      appSettingsInheritedLevel2 =
        new UserAuthenticationSettings(userGroupOrNull);
      settings.setInheritedSettings(appSettingsInheritedLevel2);
    }

    if(
        appSettingsInheritedLevel2 != null &&
        appSettingsInheritedLevel2.isInheritLdapSettings()
      ||
        appSettingsInheritedLevel2 == null &&
        settings.isInheritLdapSettings()
    ) {
      settings.setInheritedSettings(
        new UserAuthenticationSettings(true)
      );
    }

    return settings;
  }

  public static UserAuthenticationSettings getForGroup(
    String groupOrNull
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    // A null group means the application level itself, which has nothing further to inherit from.
    if(groupOrNull == null) {
      return getDefault();
    }

    final UserAuthenticationSettings result =
      new UserAuthenticationSettings(
        groupOrNull
      )
    ;

    if(result.isInheritLdapSettings()) {
      result.setInheritedSettings(
        new UserAuthenticationSettings(true)
      );
    }

    return result;
  }

  public static UserAuthenticationSettings getDefault()
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    return
      new UserAuthenticationSettings(
        true
      )
    ;
  }

  /**
   * The enabled flag and the Active Directory flag are always overwritten, while host name and
   * base entry are filled only when missing. The custom account replacement and the inherit flag
   * are left alone. Example: own host "a" with a null base, parent host "b" with base "dc", gives
   * host "a" and base "dc".
   */
  private void setInheritedSettings(
    UserAuthenticationSettings usingSettingsOrNull
  )
  {
    mLdapAuthenticationEnabled =
      usingSettingsOrNull.mLdapAuthenticationEnabled
    ;

    if(mLdapHostName == null) {
      mLdapHostName =
        usingSettingsOrNull.mLdapHostName
      ;
    }

    if(mLdapBaseEntry == null) {
      mLdapBaseEntry =
        usingSettingsOrNull.mLdapBaseEntry
      ;
    }

    mLdapIsWindowsActiveDirectory =
      usingSettingsOrNull.mLdapIsWindowsActiveDirectory
    ;
  }

  /**
   * A user number takes precedence over a group, and the application key is used only when both
   * are null.
   */
  private HUBReg.Key getRegKeyForCurrentFormState()
  {
    final HUBReg.Key result;

    if(mUserSeqNo != null) {
      result = HUBReg.Key.USER.subkey(mUserSeqNo);
    }
    else if(mGroup != null) {
      result =
        HUBReg.Key.GROUP.subkey(mGroup)
      ;
    }
    else {
      result = HUBReg.Key.APPLICATION;
    }

    return result;
  }

  private void readFromRegistry()
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    if(mAdministratorSeqNo != null) {
      // Administrator settings are read from the account registry
      // and never inherit
      final BackupAwareFileObjectStoreRegistry registry =
        RegistryHub.getAccountRegistry()
      ;

      mInheritLdapSettings = false;
      final String seqNoStr = String.valueOf(mAdministratorSeqNo);

      // A missing entry reads as false for both boolean settings; it does not signal inheritance
      // at this level.
      Boolean ldapAuthenticationEnabled =
        (Boolean)
          registry.get("account.admins", seqNoStr, "ldapAuthenticationEnabled")
      ;

      mLdapAuthenticationEnabled =
        (ldapAuthenticationEnabled != null) && ldapAuthenticationEnabled
      ;

      mLdapHostName =
        (String) registry.get("account.admins", seqNoStr, "ldapHostName")
      ;

      mLdapBaseEntry =
        (String) registry.get("account.admins", seqNoStr, "ldapBaseEntry")
      ;

      Boolean ldapIsWindowsActiveDirectory =
        (Boolean) registry.get(
          "account.admins", seqNoStr, "ldapIsWindowsActiveDirectory"
        )
      ;

      mLdapIsWindowsActiveDirectory =
        (ldapIsWindowsActiveDirectory != null) &&
          ldapIsWindowsActiveDirectory
      ;

      mLdapCustomAccountReplacement =
        (String)
          registry.get(
            "account.admins", seqNoStr, "ldapCustomAccountReplacement"
          )
      ;
    }
    else {
      final HUBReg reg =
        new HUBReg(RegistryHub.getMainRegistry())
      ;

      final HUBReg.Key appSettingsKey = getRegKeyForCurrentFormState();
      Boolean ldapAuthenticationEnabled =
        (Boolean) reg.get(
          appSettingsKey,
          HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED
        )
      ;

      // Only absence triggers inheritance; an explicit false disables LDAP at this level without
      // inheriting.
      mInheritLdapSettings = ldapAuthenticationEnabled == null;
      mLdapAuthenticationEnabled =
        (ldapAuthenticationEnabled != null) && ldapAuthenticationEnabled
      ;

      mLdapHostName =
        (String) reg.get(
          appSettingsKey,
          HUBReg.Entry.LDAP_HOST_NAME
        )
      ;

      mLdapBaseEntry =
        (String) reg.get(
          appSettingsKey,
          HUBReg.Entry.LDAP_BASE_ENTRY
        )
      ;

      Boolean ldapIsWindowsActiveDirectory =
        (Boolean) reg.get(
          appSettingsKey,
          HUBReg.Entry.LDAP_IS_WINDOWS_ACTIVE_DIRECTORY
        )
      ;

      mLdapIsWindowsActiveDirectory =
        (ldapIsWindowsActiveDirectory != null) &&
          ldapIsWindowsActiveDirectory
      ;

      mLdapCustomAccountReplacement =
        (String) reg.get(
          appSettingsKey,
          HUBReg.Entry.LDAP_CUSTOM_ACCOUNT_REPLACEMENT
        )
      ;
    }
  }

  public boolean isLdapAuthenticationEnabled()
  {
    return mLdapAuthenticationEnabled;
  }

  public String getLdapHostName()
  {
    return mLdapHostName;
  }

  public String getLdapBaseEntry()
  {
    return mLdapBaseEntry;
  }

  public Integer getUserSeqNo()
  {
    // Prefers the administrator number, so for user instances it returns the user number, and for
    // group or application instances null.
    return
      mAdministratorSeqNo != null ? mAdministratorSeqNo : mUserSeqNo
    ;
  }

  public boolean isLdapIsWindowsActiveDirectory()
  {
    return mLdapIsWindowsActiveDirectory;
  }

  public String getLdapCustomAccountReplacement()
  {
    return mLdapCustomAccountReplacement;
  }

  public UserAuthenticationType getUserAuthenticationType()
  {
    // Disabled maps to internal passwords and enabled with Active Directory to WINDOWS_AD; any
    // other enabled case is LDAPS.
    if(!mLdapAuthenticationEnabled) {
      return UserAuthenticationType.INTERNAL_PASSWORDS;
    }
    else if(mLdapIsWindowsActiveDirectory) {
      return UserAuthenticationType.WINDOWS_AD;
    }

    return UserAuthenticationType.LDAPS;
  }

  public boolean isInheritLdapSettings()
  {
    return mInheritLdapSettings;
  }

  public StringBuilder appendLogMessagePart(
    StringBuilder sb
  )
  {
    final Integer userSeqNo =
      mUserSeqNo != null ? mUserSeqNo : mAdministratorSeqNo
    ;

    // Any instance without a user number is described as Administrator, including group and
    // application instances, whose number prints as null.
    final String userTypeDescription =
      mUserSeqNo != null ? "User " : "Administrator "
    ;

    if(mLdapAuthenticationEnabled) {
      if(mLdapIsWindowsActiveDirectory) {
        sb.
          append("Windows Active Directory Authentication for ").
          append(userTypeDescription).
          append("with seq no ").
          append(userSeqNo).
          append(" vs. domain controller on host ").
          append(mLdapHostName).
          append(", using windows domain address ")
        ;

        // The domain address is the custom replacement, or the literal [userName] placeholder,
        // followed by '@' and the base entry.
        if(mLdapCustomAccountReplacement != null) {
          sb.append(mLdapCustomAccountReplacement).append('@').append(
            mLdapBaseEntry
          );
        }
        else {
          sb.append("[userName]@").append(mLdapBaseEntry);
        }
      }
      else {
        sb.
          append("Standard LDAP Authentication for ").
          append(userTypeDescription).
          append("with seq no ").
          append(userSeqNo).
          append(" vs. LDAP directory on host ").
          append(mLdapHostName).
          append(", using DN \"")
        ;

        // For standard LDAP the custom replacement stands in for the whole DN instead of the base
        // entry.
        if(mLdapCustomAccountReplacement != null) {
          sb.append(mLdapCustomAccountReplacement);
        }
        else {
          sb.append(mLdapBaseEntry);
        }

        sb.append("\"");
      }
    }
    else {
      sb.
        append("Internal Password Authentication for ").
        append(userTypeDescription).
        append("with seq no ").
        append(userSeqNo)
      ;
    }

    return sb;
  }

  /**
   * Thrown when the user number given to the int constructor is not found in the user list.
   */
  public static class UserDeletedException
  extends
    Exception
  {
  }

  private static final long serialVersionUID = 1228596741642899022L;
}
