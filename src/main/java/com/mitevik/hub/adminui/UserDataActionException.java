package com.mitevik.hub.adminui;

import org.apache.struts.action.ActionError;

/**
 * Signals an error that prohibits a modification of user data.
 * Provides the error type and an optional merge value for the error
 * message.
 */
public class UserDataActionException
extends
  Exception
{
  public enum Type
  {
    INVALID_ACCOUNT_NAME_OR_PASSWORD("invalidAccountNameOrPassword"),
    EXECUTING_USER_HAS_BEEN_DELETED("executingUserHasBeenDeleted"),
    EXECUTING_USER_HAS_INSUFFICIENT_RIGHTS(
      "executingUserHasInsufficientRights"
    ),
    USER_HAS_BEEN_DELETED("userHasBeenDeleted"),
    USER_MIGRATION_IN_PROGRESS("userMigrationInProgress"),
    GROUP_MIGRATION_IN_PROGRESS("groupMigrationInProgress")
    ;

    private final String mErrorKeySuffix;

    Type(
      String errorKeySuffix
    )
    {
      mErrorKeySuffix = errorKeySuffix;
    }
  }

  public final Type mType;
  private final String mMergeValue;

  public UserDataActionException(
    Type type
  )
  {
    this(type, null);
  }

  /**
   * @param mergeValue if null or empty, no merge value is given to the
   * error message
   */
  public UserDataActionException(
    Type type,
    String mergeValue
  )
  {
    // The exception message is the enum constant name.
    super(type.toString());

    mType = type;
    // An empty merge value is stored as null, so the message gets no merge value, the same as for
    // null.
    mMergeValue =
      mergeValue == null || !mergeValue.isEmpty()
        ? mergeValue
        : null
    ;
  }

  public ActionError getActionError(
    String propertiesKeyPrefix
  )
  {
    // For prefix "user" and USER_HAS_BEEN_DELETED this gives the key
    // "user.err.userHasBeenDeleted".
    return
      new ActionError(
        propertiesKeyPrefix + ".err." + mType.mErrorKeySuffix,
        mMergeValue
      )
    ;
  }

  private static final long serialVersionUID = 3851422967806789854L;
}
