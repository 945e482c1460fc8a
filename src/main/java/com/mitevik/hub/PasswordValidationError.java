/*
 * Reasons a password check fails, covering password rules and user or group states.
 */
package com.mitevik.hub;

public enum PasswordValidationError
{

  PASSWORD_EXPIRED,

  PASSWORD_TOO_SHORT,

  PASSWORD_TOO_WEAK,

  PASSWORD_NOT_CHANGED,

  PASSWORD_NOT_CONFIRMED,

  USER_DELETED,

  USER_MIGRATION_ACTIVE,

  GROUP_MIGRATION_ACTIVE,

  WRONG_OLD_PASSWORD,

  UNABLE_TO_ACCESS_OLD_PASSWORD;

}
