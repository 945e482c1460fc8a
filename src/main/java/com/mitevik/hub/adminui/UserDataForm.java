/*
 * Collects user and group form input in a Struts ActionForm and offers it to the page through
 * property pairs. Some properties are presented in two forms: the admin override flag as a Boolean
 * or as a string, and the notification addresses as one semicolon-separated string or as a primary
 * part and an additional part. validateInput normalizes the name and group fields and writes them
 * back, then runs the checks for the chosen mode. The notification addresses are also written back
 * in cleaned form. The static validators and isNameGroupIdentityUnchanged then work on those
 * normalized values, and errors are gathered in a UserDataInputErrors instance.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.PasswordValidationError;
import com.mitevik.hub.ZPasswordValidationResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Pair;

import java.util.TreeSet;

import org.apache.struts.action.ActionForm;

/**
 * Gathers user and group management input data from the view,
 * and provides basic validation, collecting the errors in a
 * UserDataInputErrors object.
 */
public class UserDataForm
extends
  ActionForm
{
  public static final String NAME = "userDataForm";
  private String mUserName;
  private String mGroup;
  private String mGroupName;
  private boolean mCreateNewGroup;
  private String mOrganizationName;
  private boolean mMayAdministerDatabase =
    false
  ;
  /**
   * -1 marks a form with no sequence number set; the identity number and last change time below
   * use the same default.
   */
  private int mSeqNo = -1;
  private int mIdentitySeqNo = -1;
  private NotificationAddressList mNotificationAddressList;
  private boolean mWAMappingChangeConfirmed;
  private long mLastChangeTime = -1;

  private Boolean mAdminOverrideLoginEnabled;
  private String mNotificationAddressesForGroupDuringImport;


  public String getmUserName()
  {
    return mUserName;
  }

  public void setmUserName(
    String userName
  )
  {
    mUserName = userName;
  }

  public String getmGroup()
  {
    return mGroup;
  }

  public void setmGroup(
    String group
  )
  {
    mGroup = group;
  }

  public String getmGroupName()
  {
    return mGroupName;
  }

  public void setmGroupName(
    String groupName
  )
  {
    mGroupName = groupName;
  }

  public boolean ismCreateNewGroup()
  {
    return mCreateNewGroup;
  }

  public void setmCreateNewGroup(
    boolean mayCreateNewGroup
  )
  {
    mCreateNewGroup = mayCreateNewGroup;
  }

  public String getmOrganizationName()
  {
    // The page always gets text; a stored null, meaning none was entered, shows as an empty
    // string.
    return mOrganizationName == null ? "" : mOrganizationName;
  }

  // Stores null if passed string is null or contains only whitespace
  public void setmOrganizationName(
    String organizationName
  )
  {
    // Trimming before the emptiness check means that "  " is stored as null, while " Acme " is
    // stored as "Acme".
    organizationName =
      organizationName == null ? "" : organizationName.trim()
    ;

    this.mOrganizationName =
      organizationName.isEmpty() ? null : organizationName
    ;
  }

  public int getmSeqNo()
  {
    return mSeqNo;
  }

  public void setmSeqNo(
    int seqNo
  )
  {
    mSeqNo = seqNo;
  }

  public int getmIdentitySeqNo()
  {
    return mIdentitySeqNo;
  }

  public void setmIdentitySeqNo(
    int seqNo
  )
  {
    mIdentitySeqNo = seqNo;
  }

  public boolean ismWAMappingChangeConfirmed()
  {
    return mWAMappingChangeConfirmed;
  }

  public void setmWAMappingChangeConfirmed(final boolean bool)
  {
    mWAMappingChangeConfirmed = bool;
  }

  public Boolean getmAdminOverrideLoginEnabled()
  {
    return mAdminOverrideLoginEnabled;
  }

  public void setmAdminOverrideLoginEnabled(
    Boolean ldapEnabledOverrideLoginEnabled
  )
  {
    mAdminOverrideLoginEnabled = ldapEnabledOverrideLoginEnabled;
  }

  public String getmAdminOverrideLoginEnabled_String()
  {
    // Turns the three-state flag into page text: "" for unset, otherwise "true" or "false".
    return
      mAdminOverrideLoginEnabled == null
        ? ""
        : mAdminOverrideLoginEnabled.toString()
    ;
  }

  public void setmAdminOverrideLoginEnabled_String(
    String ldapEnabledOverrideLoginEnabled
  )
  {
    // Empty text resets the flag to unset. Any other text goes through Boolean.valueOf, so only
    // "true" in any case gives true and "yes" gives false.
    if(ldapEnabledOverrideLoginEnabled.isEmpty()) {
      mAdminOverrideLoginEnabled = null;
    }
    else {
      mAdminOverrideLoginEnabled =
        Boolean.valueOf(ldapEnabledOverrideLoginEnabled)
      ;
    }
  }

  public long getmLastChangeTime()
  {
    return mLastChangeTime;
  }

  public void setmLastChangeTime(
    long changeTime
  )
  {
    mLastChangeTime = changeTime;
  }

  public boolean ismMayAdministerDatabase()
  {
    return mMayAdministerDatabase;
  }

  public void setmMayAdministerDatabase(
    boolean mayAdministerDatabase
  )
  {
    mMayAdministerDatabase = mayAdministerDatabase;
  }

  public String getmNotificationAddresses()
  {
    // Gives the full address list as one string, or "" when no list exists.
    return
      mNotificationAddressList == null
        ? ""
        : mNotificationAddressList.toString()
    ;
  }

  public void setmNotificationAddresses(
    String semicolonSeparatedNotificationAddresses
  )
  {
    // Null or empty input drops the whole list, including any primary and additional parts set
    // earlier.
    if(
      semicolonSeparatedNotificationAddresses == null ||
      semicolonSeparatedNotificationAddresses.isEmpty()
    ) {
      mNotificationAddressList = null;
    }
    else {
      mNotificationAddressList =
        new NotificationAddressList(
          semicolonSeparatedNotificationAddresses
        )
      ;
    }
  }

  public String getmPrimaryNotificationAddress_Page()
  {
    return
      mNotificationAddressList == null
        ? ""
        : mNotificationAddressList.getPrimaryNotificationAddress()
    ;
  }

  public void setmPrimaryNotificationAddress_Page(
    String primaryNotificationAddress
  )
  {
    // The list is created on first use, so the primary and additional setters work in either
    // order.
    if(mNotificationAddressList == null) {
      mNotificationAddressList =
        new NotificationAddressList(
          primaryNotificationAddress,
          null
        )
      ;
    }
    else {
      mNotificationAddressList.setPrimaryNotificationAddress(
        primaryNotificationAddress
      );
    }
  }

  public String getmAdditionalNotificationAddresses_Page()
  {
    return
      (mNotificationAddressList == null)
        ? ""
        : mNotificationAddressList.getAdditionalNotificationAddresses()
    ;
  }

  public void setmAdditionalNotificationAddresses_Page(
    String additionalNotificationAddresses
  )
  {
    // Creates a list with only additional addresses when no primary address has been set yet.
    if(mNotificationAddressList == null) {
      mNotificationAddressList =
        new NotificationAddressList(
          null,
          additionalNotificationAddresses
        )
      ;
    }
    else {
      mNotificationAddressList.setAdditionalNotificationAddresses(
        additionalNotificationAddresses
      );
    }
  }

  public String getmNotificationAddressesForGroupDuringImport()
  {
    return mNotificationAddressesForGroupDuringImport;
  }

  public void setmNotificationAddressesForGroupDuringImport(
    final String addresses
  )
  {
    mNotificationAddressesForGroupDuringImport = addresses;
  }

  /**
   * Normalizes name and group input to lower case and validates it
   * according to the given validation type.
   */
  public UserDataInputErrors validateInput(
    UserDataValidationType validationMode
  )
  throws
    ZXObjectStoreException
  {
    assert validationMode != null: "Validation type was null";
    // Rewrites the fields in place so later calls see normalized values. For example, " Bob "
    // becomes "bob", and a null group becomes "". The group code is lower-cased but not trimmed.
    mUserName = mUserName.trim().toLowerCase();
    mGroup = mGroup == null ? "" : mGroup.toLowerCase();
    mGroupName = mGroupName == null ? "" : mGroupName.trim().toLowerCase();
    // Actually create a new group only if the user has entered something in
    // the new group's name box.
    mCreateNewGroup = mCreateNewGroup && !mGroupName.isEmpty();

    UserDataInputErrors errors = new UserDataInputErrors();

    // STANDARD and GROUP_ADMIN run the same checks, on the user name and on all notification
    // addresses.
    switch(validationMode) {

    case STANDARD: {
      validateUserName(errors, mUserName);
      validateContactAddresses(
        errors,
        true // validate secondary addresses
      );
      break;
    }

    case GROUP_ADMIN: {
      validateUserName(errors, mUserName);
      validateContactAddresses(
        errors,
        true // validate secondary addresses
      );
      break;
    }

    // Any other mode only normalizes the fields and returns an empty error collection.
    default: {
      break;
    }

    } // switch(validationMode)

    return errors;
  }

  public static void validateUserName(
    UserDataInputErrors errors,
    String userName
  )
  {
    if(userName.isEmpty()) {
      errors.add(UserDataInputError.Type.USERNAME_IS_EMPTY);
    }
  }

  /**
   * Trims and lower-cases the primary and, if requested, the additional
   * notification addresses, and records any invalid addresses as errors.
   */
  private void validateContactAddresses(
    UserDataInputErrors errors,
    boolean validateAdditionalNotificationAddresses
  )
  {
    String primaryAddress =
      (mNotificationAddressList == null)
        ? ""
        : mNotificationAddressList.getPrimaryNotificationAddress()
    ;

    primaryAddress = primaryAddress == null ? null : primaryAddress.trim().toLowerCase();

    if(primaryAddress == null || primaryAddress.isEmpty()) {
      errors.add(
        UserDataInputError.Type.PRIMARY_NOTIFICATION_ADDRESS_IS_EMPTY
      );
    }
    else {
      if(!NotificationAddressList.isValidMailAddress(primaryAddress)) {
        errors.add(
          UserDataInputError.Type.ILLEGAL_PRIMARY_NOTIFICATION_ADDRESS,
          primaryAddress
        );
      }
    }

    // Writes the normalized primary address back even when it is invalid, so the page shows what
    // was checked. This may create the address list.
    setmPrimaryNotificationAddress_Page(primaryAddress);

    if(validateAdditionalNotificationAddresses) {
      String additionalAddresses =
        mNotificationAddressList == null
          ? ""
          : mNotificationAddressList.getAdditionalNotificationAddresses()
      ;

      additionalAddresses = // null-sensitive trim!
        additionalAddresses == null
          ? ""
          : additionalAddresses.trim().toLowerCase()
      ;

      if(!additionalAddresses.isEmpty()) {
        // Gives back the cleaned address string as the first element and the set of addresses that
        // failed as the second.
        final Pair result =
          NotificationAddressList.trimAndValidateAddresses(
            additionalAddresses,
            null
          )
        ;

        additionalAddresses = (String) result.mFirst;

        // The second pair element is cast through raw TreeSet to reach its String elements.
        final TreeSet <String> illegalAddresses =
          (TreeSet <String>) (TreeSet) result.mSecond;

        // Because the set is a TreeSet, errors are added in sorted address order, one per illegal
        // address.
        for(final String illegalAddress : illegalAddresses) {
          errors.add(
            UserDataInputError.Type.ILLEGAL_ADDITIONAL_NOTIFICATION_ADDRESS,
            illegalAddress
          );
        }
      }

      // Writes the cleaned string back, or "" when nothing was entered.
      setmAdditionalNotificationAddresses_Page(additionalAddresses);
    }
  }

  /**
   * Validates a new password and its confirmation.
   */
  public static void validateNewPassword(
    UserDataInputErrors errors,
    String newPassword,
    String newPasswordConfirmation,
    boolean isPasswordRequired
  )
  throws
    ZXObjectStoreException,
    ZXRemoteException
  {
    // The validator is called only for a non-empty password; it checks both length and strength
    // and also checks the confirmation.
    if(newPassword != null && !newPassword.isEmpty()) {
      final ZPasswordValidationResult result =
        AccountValidatorServer.validateNewPassword(
          newPassword,
          newPasswordConfirmation,
          AccountValidatorServer.getValidator()
        )
      ;

      if(result.mError != null) {
        // The too-short error carries the validator's minimum length as its merge value, for
        // example "8".
        if(result.mError == PasswordValidationError.PASSWORD_TOO_SHORT) {
          errors.add(
            UserDataInputError.Type.NEW_PASSWORD_TOO_SHORT,
            String.valueOf(
              result.mMinimumPasswordLength
            )
          );
        }
        else if(result.mError == PasswordValidationError.PASSWORD_TOO_WEAK) {
          errors.add(
            UserDataInputError.Type.NEW_PASSWORD_TOO_WEAK
          );
        }
        else if(
          result.mError == PasswordValidationError.PASSWORD_NOT_CONFIRMED
        ) {
          errors.add(
            UserDataInputError.Type.NEW_PASSWORD_NOT_CONFIRMED
          );
        }
        else {
          // A validation error kind not handled here ends the request with an Error instead of
          // being reported as input.
          throw
            new Error("Unhandled password validation error")
          ;
        }
      }
    }
    else { // passed password empty
      // An empty password is an error only when one is required; otherwise a lone confirmation is
      // reported as not confirmed.
      if(isPasswordRequired) {
        errors.add(
          UserDataInputError.Type.NEW_PASSWORD_IS_EMPTY
        );
      }
      else if(
        newPasswordConfirmation != null &&
        !newPasswordConfirmation.isEmpty()
      ) {
        // A confirmation was entered without a password
        errors.add(
          UserDataInputError.Type.NEW_PASSWORD_NOT_CONFIRMED
        );
      }
    }
  }

  /**
   * For passed user properties group, name and identity,
   * compare these to form values to find out if anything has changed.
   */
  public boolean isNameGroupIdentityUnchanged(
    String userGroup,
    String userName,
    int identitySeqNo
  )
  {
    // Meant to be called after validateInput, which replaces a null group with "". Asking for a
    // new group always counts as a change. A null user group matches only an empty form group.
    // Names and groups compare without regard to case, so "Bob" matches "bob", but the identity
    // number must match exactly.
    return
      !ismCreateNewGroup() &&
      (userGroup == null ? mGroup.isEmpty() : userGroup.equalsIgnoreCase(mGroup)) &&
      (userName == null ? mUserName.isEmpty() : userName.equalsIgnoreCase(mUserName)) &&
      identitySeqNo == mIdentitySeqNo
    ;
  }
}
