/*
 * Validates a subscriber's request to change their password, using three string fields bound from
 * the form. Missing fields are rejected outright. Empty fields are reported as input errors. When
 * all fields are filled, the current password is verified against the container for the subscriber
 * address found in the session. The new password is then checked for length, for matching its
 * confirmation and, where the container is linked to WA, for allowed characters. Input problems
 * are collected and returned, while SQL failures are thrown.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.model.ListservConnection;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public class ChangePasswordForm
extends ListBaseForm
{

  public static final String NAME = "changePasswordForm";

  private String mPassword;

  private String  mNewPassword;

  private String  mNewPasswordConfirmed;

  public ChangePasswordForm()
  {
    super(null);
  }

  public String getmPassword()
  {
    return mPassword;
  }

  public void setmPassword(String aMPassword)
  {
    mPassword = aMPassword;
  }

  public String getmNewPassword()
  {
    return mNewPassword;
  }

  public void setmNewPassword(String aMNewPassword)
  {
    mNewPassword = aMNewPassword;
  }

  public String getmNewPasswordConfirmed()
  {
    return mNewPasswordConfirmed;
  }

  public void setmNewPasswordConfirmed(String aMNewPasswordConfirmed)
  {
    mNewPasswordConfirmed = aMNewPasswordConfirmed;
  }

  public SubscriberInputErrors validateForm(HttpServletRequest request, ListContainer container) throws InvalidUsageException, InternalServerException
  {
    // A null field means the request lacked that parameter, which is treated as misuse, whereas an
    // empty string becomes a field error below.
    if( mPassword == null || mNewPassword == null || mNewPasswordConfirmed == null )
    {
      throw new InvalidUsageException();
    }

    SubscriberInputErrors errors = new SubscriberInputErrors();
    if( mPassword.isEmpty() )
    {
      errors.add( new SubscriberInputError( "mPassword", SubscriberInputErrorType.CHANGE_PASSWORD_EMPTY_PASSWORD ));
    }
    if( mNewPassword.isEmpty() )
    {
      errors.add( new SubscriberInputError( "mNewPassword", SubscriberInputErrorType.CHANGE_PASSWORD_EMPTY_NEW_PASSWORD ));
    }
    if( mNewPasswordConfirmed.isEmpty() )
    {
      errors.add( new SubscriberInputError( "mNewPasswordConfirmed", SubscriberInputErrorType.CHANGE_PASSWORD_EMPTY_NEW_PASSWORD_CONFIRMED ));
    }

    // Verification only runs when all three fields are non-empty, so a first failure reports just
    // the empty fields.
    if( errors.isEmpty() )
    {
      try
      {
        String subscriberAddress = LoginAction.getSubscriberAddressForContainer( request.getSession(), container );
        boolean invalidPassword = false;
        try
        {
          // Only a result of -1 marks a wrong current password, and any other value counts as
          // valid.
          invalidPassword = container.verifyPassword( subscriberAddress, mPassword, DummyConnection.GET_INTERNAL_CONNECTION ) == -1L;
        }
        catch( HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer e )
        {
          // The unknown-address error leaves invalidPassword false, so the new-password checks
          // below still run and may add a second error.
          errors.add( new SubscriberInputError( "mAddress", SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS, subscriberAddress, container.getListOrGroupNameForDisplay() ));
        }
        // This is an else-if chain, so only the first failing rule is reported; for example, a
        // wrong current password hides a too-short new one.
        if( invalidPassword )
        {
          errors.add( new SubscriberInputError( "mPassword", SubscriberInputErrorType.CHANGE_PASSWORD_INVALID_PASSWORD ));
        }
        else if( mNewPassword.length() < 6 )
        {
          // A minimum length of 6 is passed as the message argument, so a 5-character password
          // fails and one of 6 passes.
          errors.add( new SubscriberInputError( "mNewPassword", SubscriberInputErrorType.CHANGE_PASSWORD_NEW_PASSWORD_TOO_SHORT, String.valueOf( 6 )));
        }
        else if( !mNewPassword.equals( mNewPasswordConfirmed ))
        {
          SubscriberInputError error = new SubscriberInputError( SubscriberInputErrorType.CHANGE_PASSWORD_NEW_PASSWORDS_NOT_EQUAL );
          // The mismatch error belongs to no single property, so both new-password fields get
          // markers.
          error.setmPropertyNamesForFieldMarkers( "mNewPassword", "mNewPasswordConfirmed" );
          errors.add( error );
        }
        else if( container.isLinkedToWA() )
        {
          if( WAAccessManager.isInterfaceLinkDefined( getOwner() ))
          {
            // This check runs only when an interface link is defined for the owner, and a bad
            // character throws the exception handled below.
            ListservConnection.verifyNoIllegalCharsInPassword( mNewPassword );
          }
        }
      }
      catch( ListContainer.UnableToVerifyPasswordException e )
      {
        errors.add( new SubscriberInputError( SubscriberInputErrorType.CHANGE_PASSWORD_CURRENTLY_NOT_POSSIBLE ));
      }
      catch( ListservConnection.PasswordWithInvalidCharsException e )
      {
        // The allowed characters are passed as a message argument for display.
        errors.add( new SubscriberInputError( SubscriberInputErrorType.CHANGE_PASSWORD_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD, "A-Z a-z 0-9 !#$%&+-.:;<>?@[]^_{|}~" ));
      }
      catch( SQLException e )
      {
        // Database failures are not user input errors, so they are wrapped and rethrown.
        throw new InternalServerException( "Error validating password", e );
      }
    }

    return errors;
  }
}
