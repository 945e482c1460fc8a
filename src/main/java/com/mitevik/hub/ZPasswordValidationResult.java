package com.mitevik.hub;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import java.rmi.RemoteException;

/**
 * An immutable result that pairs the validation error with the password policy that was in force.
 */
public class ZPasswordValidationResult
{
  public final PasswordValidationError mError;
  public final int mMinimumPasswordLength;
  public final boolean mIsPasswordComplexityEnforced;
  public final int mMaximumPasswordAge;


  /**
   * Creates a result with the given error and the minimum password length,
   * password complexity enforcement and maximum password age
   * of the given AccountValidatorRemote.
   */
  public ZPasswordValidationResult(
    PasswordValidationError error,
    AccountValidatorRemote avr
    )
    throws
      ZXRemoteException,
      RemoteException,
      ZXObjectStoreException
  {
    // Makes three separate remote calls, any of which can throw, and the values are read at
    // slightly different moments.
    this(
      error,
      avr.getMinimumPasswordLength(),
      avr.isPasswordComplexityEnforced(),
      avr.getMaximumPasswordAge()
      );
  }


  /**
   * Creates a new ZPasswordValidationResult that has the given error,
   * yet otherwise corresponds to the given ZPasswordValidationResult.
   */
  public ZPasswordValidationResult(
    PasswordValidationError error,
    ZPasswordValidationResult result
    )
  {
    // Keeps the policy values and swaps only the error. Passing a null result throws
    // NullPointerException.
    this(
      error,
      result.mMinimumPasswordLength,
      result.mIsPasswordComplexityEnforced,
      result.mMaximumPasswordAge
      );
  }


  public ZPasswordValidationResult(
    PasswordValidationError error,
    int minimumPasswordLength,
    boolean isPasswordComplexityEnforced,
    int maximumPasswordAge
    )
  {
    mError = error;
    mMinimumPasswordLength = minimumPasswordLength;
    mIsPasswordComplexityEnforced = isPasswordComplexityEnforced;
    mMaximumPasswordAge = maximumPasswordAge;
  }
  
}
