package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.action.SubscriberBaseAction;
import com.mitevik.lui.model.ListservConnection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * ActionForm for subscribing to Hosted Lists from the outside (step 1).
 */
public class OutsideSubscribeStep1Form extends ListBaseForm {

   /**
    * Form ID
    */
   public static final String NAME = "subscribeStep1Form";

   /**
    * Property name of "mAddress"
    */
   public static final String ADDRESS_PARAM = "mAddress";

   /**
    * The address (e-mail address)
    */
   private String mAddress;

   /**
    * The password
    */
   private String mPassword;

   /**
    * The password confirmation
    */
   private String mPasswordConfirm;

   /**
    * Whether the password was defined by the system in step 1
    */
   private boolean mPasswordDefinedBySystemInStep1;

   /**
    * If it is the quick subscription from outside.
    */
   private boolean mOutsideQuickSubscribe;

   /**
    * No list is known yet, so the base form gets null.
    */
   public OutsideSubscribeStep1Form() {
      super(null);
   }

   public OutsideSubscribeStep1Form(final HostedListBase theList) {
      super(theList);
   }

   /**
    * Resets this form.
    *
    * @param mapping
    * @param request
    */
   @Override
   public void reset(final ActionMapping mapping, final HttpServletRequest request) {
      super.reset(mapping, request);

      // The list customization and both password fields are cleared before Struts populates the
      // form. The address and the two flags keep their values.
      initListCustomizationId(null);

      mPassword = null;
      mPasswordConfirm = null;
   }

   public boolean isOutsideQuickSubscribe() {
      return mOutsideQuickSubscribe;
   }

   public void setOutsideQuickSubscribe(
         boolean outsideQuickSubscribe) {
      this.mOutsideQuickSubscribe = outsideQuickSubscribe;
   }

   public String getmAddress() {
      return mAddress;
   }

   public void setmAddress(final String address) {
      mAddress = address;

      // Only a non-null address is trimmed; null stays null so the validators can reject it as a
      // usage error.
      if (mAddress != null) {
         mAddress = mAddress.trim();
      }
   }

   public String getmPassword() {
      return mPassword;
   }

   public void setmPassword(final String password) {
      mPassword = password;
   }

   public String getmPasswordConfirm() {
      return mPasswordConfirm;
   }

   public void setmPasswordConfirm(final String passwordConfirm) {
      mPasswordConfirm = passwordConfirm;
   }

   public void setmPasswordDefinedBySystemInStep1(boolean pPasswordDefinedBySystemInStep1) {
      mPasswordDefinedBySystemInStep1 = pPasswordDefinedBySystemInStep1;
   }

   public boolean ismPasswordDefinedBySystemInStep1() {
      return mPasswordDefinedBySystemInStep1;
   }

   /**
    * Validates this form to be able to join the container
    *
    * @param request used to generate login links if needed
    */
   public void validateFormForJoinOfContainer(
         final ListContainer container,
         final ActionMapping mapping,
         final HttpServletRequest request
   ) throws InternalServerException, InvalidUsageException, SubscriberInputException, SubscriberBaseAction.PasswordDefinedBySystemFlagChangedException {
      // check incoming data
      if (mAddress == null) {
         // A missing address is a usage error, not a field error shown to the subscriber.
         throw new InvalidUsageException();
      } else if (mPasswordDefinedBySystemInStep1 != container.ismPasswordDefinedBySystem()) {
         // The flag captured in step 1 must still match the container. If the container setting
         // changed since then, the form no longer fits and the step is aborted with a dedicated
         // exception.
         throw new SubscriberBaseAction.PasswordDefinedBySystemFlagChangedException();
      }

      SubscriberInputErrors aErrors = new SubscriberInputErrors();

      // validate address
      aErrors.verifyEMailAddress(mAddress, ADDRESS_PARAM, container.getmUserColumns().getFromAll(0).getmDisplayName());

      if (!mPasswordDefinedBySystemInStep1) {    // password needs to be validated only if it is not system defined
         // Null means the field was not posted at all, which is a usage error. Empty values are
         // posted fields and become field errors in validatePasswordDefinition.
         if (mPassword == null || mPasswordConfirm == null) {
            throw new InvalidUsageException();
         }

         // validate password stuff
         validatePasswordDefinition(mPassword, mPasswordConfirm, aErrors);
      } else if (mPassword != null || mPasswordConfirm != null) {
         // password is system defined, but field value is not null (should be null)
         throw new InvalidUsageException();
      }

      // check if address has already been used in context of container
      if (aErrors.isEmpty()) {
         // The membership lookup opens a database connection, so it runs only after the address
         // and password checks passed.
         validateAddressNotAlreadyInUseInContainer(mAddress, container, aErrors, mapping, request);
      }

      // All collected errors are reported together, not just the first one.
      if (!aErrors.isEmpty()) {
         throw new SubscriberInputException(aErrors);
      }
   }

   /**
    * Validates this form to be able to subscribe to list.
    *
    * @param request used to generate login links if needed
    */
   public void validateFormForSubscribeToList(
         final ListContainer container,
         final ActionMapping mapping,
         final HttpServletRequest request
   ) throws InternalServerException, InvalidUsageException, SubscriberInputException
   {
      // check incoming data
      if (mAddress == null) {
         throw new InvalidUsageException();
      }

      SubscriberInputErrors aErrors = new SubscriberInputErrors();

      // Unlike the join path, this decides on the container's current flag, not on the flag
      // captured in step 1.
      if (!container.ismPasswordDefinedBySystem()) {
         // container (and underlying list) is expected to contain the password field
         if (mPassword == null) {
            // Only the password must be posted here; the confirmation is optional.
            throw new InvalidUsageException();
         }

         // validate address only
         aErrors.verifyEMailAddress(mAddress, ADDRESS_PARAM, container.getmUserColumns().getFromAll(0).getmDisplayName());

         // if address is ok and already a member, check the password of the existing member
         if (aErrors.isEmpty() && isAddressContainerMember(mAddress, container)) {
            // password must not be empty; password-confirm is only compared if it is given
            if (mPassword.isEmpty()) {
               aErrors.add(new SubscriberInputError("mPassword", SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD));
            } else if (mPasswordConfirm != null && !mPasswordConfirm.isEmpty() && !mPassword.equals(mPasswordConfirm)) {
               SubscriberInputError aError = new SubscriberInputError(SubscriberInputErrorType.SUBSCRIBER_PASSWORD_DIFFERS_FROM_CONFIRM_PASSWORD);
               aError.setmPropertyNamesForFieldMarkers("mPassword", "mPasswordConfirm");
               aErrors.add(aError);
            }

            if (aErrors.isEmpty()) {
               // Only a password that passed the local checks is checked against the stored one.
               validatePasswordAndAddressIsNotOnList(container, aErrors, mapping, request);
            }
         } else {
            // validate password stuff
            if (mPasswordConfirm == null) {
               // Without a confirmation only the length rule applies. With one, both values must
               // also match.
               validatePasswordLength(mPassword, aErrors);
            } else {
               validatePasswordDefinition(mPassword, mPasswordConfirm, aErrors);
            }
         }

         if (!aErrors.isEmpty()) {
            throw new SubscriberInputException(aErrors);
         }
      } else {
         // container (and underlying list) is not expected to contain the password field

         // Indicates, if one more error can be delivered along with the error regarding password.
         boolean aMustShowPassword = false;

         // A system-defined password never comes with a confirmation. A password alone may still
         // be posted; it is handled below.
         if (mPasswordConfirm != null) {
            throw new InvalidUsageException();
         }

         // validate address only
         aErrors.verifyEMailAddress(mAddress, ADDRESS_PARAM, container.getmUserColumns().getFromAll(0).getmDisplayName());

         if (aErrors.isEmpty()) {
            // if address is ok and a password was given, validate the password as well
            if (mPassword != null) {
               // A password is only expected for an existing member. If the address is not in the
               // container, this is reported as SUBSCRIBER_HAS_BEEN_DELETED.
               if (!isAddressContainerMember(mAddress, container)) {
                  aErrors.add(new SubscriberInputError(ADDRESS_PARAM,
                        SubscriberInputErrorType.SUBSCRIBER_HAS_BEEN_DELETED,
                        mAddress, container.getListOrGroupNameForDisplay()));
               } else {
                  if (mPassword.isEmpty()) {
                     aErrors.add(new SubscriberInputError("mPassword", SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD));
                  }

                  if (aErrors.isEmpty()) {
                     validatePasswordAndAddressIsNotOnList(container, aErrors, mapping, request);
                  }
               }
            }

            // This check also runs when a password was given, so a member always gets one of the
            // two messages below added.
            if (isAddressContainerMember(mAddress, container)) {
               // address is member; display "password needed" message if more than one membership area
               if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
                  // multiple membership areas; the password has to be shown
                  aErrors.add(new SubscriberInputError(null, SubscriberInputErrorType.MUST_SHOW_PASSWORD_FOR_STEP1));
                  // Marks the multi-area notice as informational; the exit rules below may
                  // tolerate it.
                  aMustShowPassword = true;
               } else {
                  // single membership area; show login link
                  aErrors.add(new SubscriberInputError(
                        SubscriberInputErrorType.ADDRESS_ALREADY_SUBSCRIBED,
                        mAddress,
                        ListContainerBaseAction.getLoginPageLink(mapping, request, container, mAddress),
                        container.getListOrGroupNameForDisplay()));
               }
            }
         }

         // Exit rules: without a password, any error is thrown. With a password and the multi-area
         // notice, the notice alone (size 1) lets the request pass, and any further error fails
         // it. Example: notice plus INVALID_SUBSCRIBER_PASSWORD gives size 2, which is thrown.
         if (mPassword == null) {
            // display errors for address only
            if (!aErrors.isEmpty()) {
               throw new SubscriberInputException(aErrors);
            }
         } else {
            // display error for address and password; if allowed also additional errors
            if (aMustShowPassword) {
               if (aErrors.size() > 1) {
                  throw new SubscriberInputException(aErrors);
               }
            } else {
               if (!aErrors.isEmpty()) {
                  throw new SubscriberInputException(aErrors);
               }
            }
         }
      }
   }

   /***
    * Validates the password and the address:
    * <ul>
    *    <li>The provided password against the container</li>
    *    <li>If the address is not yet part of the given list. This is only done if the password is correct.</li>
    * </ul>
    *
    * @param theContainer Container of the list.
    * @param theErrors Error object to add errors.
    * @param theMapping Action mapping used to generate error message.
    * @param theRequest Request used to generate error message.
    */
   private void validatePasswordAndAddressIsNotOnList(
         final ListContainer theContainer,
         final SubscriberInputErrors theErrors,
         final ActionMapping theMapping,
         final HttpServletRequest theRequest) throws InternalServerException {

      final HostedListBase aList;
      long aSubscriberSeqNo;
      String        aErrorMessage;

      // The message is updated as the steps progress, so an SQLException is wrapped with the text
      // of the step that failed.
      aErrorMessage = "Error validating password";

      try {
         try (Connection aConn = LUIMain.getMainDBConnection()) {
            // only validate chars, if the password is used for WA
            if (theContainer.isLinkedToWA() && WAAccessManager.isInterfaceLinkDefined(getOwner())) {
               // Characters are checked only when the password is also used for the WA link. An
               // illegal character ends in the PasswordWithInvalidCharsException handler below.
               ListservConnection.verifyNoIllegalCharsInPassword(mPassword);
            }

            // password correct for a member?
            aSubscriberSeqNo = theContainer.verifyPassword(mAddress, mPassword, aConn);

            // -1 means the address and password matched no member. Outside MULTIPLE mode an
            // existing address gets a login link. Otherwise INVALID_SUBSCRIBER_PASSWORD is given
            // whether or not the address exists.
            if (aSubscriberSeqNo == -1L) {
               if (theContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE &&
                     theContainer.getMemberInfo(mAddress, aConn).getSeqNo() != -1) {
                  theErrors.add(new SubscriberInputError(
                           SubscriberInputErrorType.ADDRESS_ALREADY_SUBSCRIBED,
                           mAddress,
                           ListContainerBaseAction.getLoginPageLink(theMapping, theRequest, theContainer, mAddress),
                           theContainer.getListOrGroupNameForDisplay()));
               } else {
                  // do not reveal the existence of the given address.
                  theErrors.add(new SubscriberInputError("mPassword", SubscriberInputErrorType.INVALID_SUBSCRIBER_PASSWORD));
               }
               // Returns before the list check, which needs a matched sequence number.
               return;
            }

            aErrorMessage = "Error validating address is not yet on list";

            // The list is looked up by the form's customization id. A container without that list
            // is an internal error, not an input error.
            aList = theContainer.getList(getmListCustomizationId());

            if (aList == null) {
               throw new InternalServerException("List with id " + getmListCustomizationId().getFullListId() + " unexpectedly not found in container " + theContainer.getmSeqNo());
            }

            // The subscription check uses the sequence number returned by verifyPassword.
            if (aList.isSubscribed(aSubscriberSeqNo, aConn)) {
               theErrors.add(new SubscriberInputError(
                     SubscriberInputErrorType.ADDRESS_ALREADY_SUBSCRIBED,
                     mAddress,
                     ListContainerBaseAction.getLoginPageLink(theMapping, theRequest, theContainer, mAddress),
                     aList.getDisplayName()));
            }
         }
      } catch (ListContainer.UnableToVerifyPasswordException e) {
         // Earlier errors are discarded, so only this general error is shown.
         theErrors.removeAllElements();
         theErrors.add(new SubscriberInputError(
               SubscriberInputErrorType.SUBSCRIBE_CURRENTLY_NOT_POSSIBLE));
      } catch (ListservConnection.PasswordWithInvalidCharsException e) {
         theErrors.removeAllElements();
         // The argument is the set of allowed characters shown to the user.
         theErrors.add(new SubscriberInputError(
               SubscriberInputErrorType.SUBSCRIBE_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD,
               "A-Z a-z 0-9 !#$%&+-.:;<>?@[]^_{|}~"));
      } catch (SQLException e) {
         throw new InternalServerException(aErrorMessage, e);
      } catch (HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer zxAddressWithValidLISTSERVPasswordNotInContainer) {
         // Ignore and just accept the entry
         return;
      }
   }

   /**
    * Validates the given password only according to the length.
    *
    * @param pPassword password to validate
    * @param pErrors error collection
    */
   private static void validatePasswordLength(final String pPassword, final SubscriberInputErrors pErrors) {
      // Precondition: pPassword is non-null. An empty password yields only the EMPTY error, never
      // TOO_SHORT as well.
      if (pPassword.isEmpty()) {
         pErrors.add(new SubscriberInputError("mPassword", SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD));
      } else {
         // The minimum is 6, for example "abcde" (5) fails with the limit passed as text. Both
         // literals must change together.
         if (pPassword.length() < 6) {
            pErrors.add(new SubscriberInputError("mPassword", SubscriberInputErrorType.SUBSCRIBER_PASSWORD_TOO_SHORT, String.valueOf(6)));
         }
      }
   }

   /**
    * Validates the given password data.
    *
    * @param   password         Password.
    * @param   confirmPassword  Confirm password.
    * @param   errors           {@link SubscriberInputErrors}-object where the error objects are stored.
    */
   public static void validatePasswordDefinition(
      final String password,
      final String confirmPassword,
      final SubscriberInputErrors errors) {

      final SubscriberInputError aError;

      // Precondition: both values are non-null. The checks run in order (empty, mismatch, length)
      // and add at most one error. For example, "abc"/"abd" reports the mismatch, and the length
      // is never checked.
      if (password.isEmpty() || confirmPassword.isEmpty()) {
         aError = new SubscriberInputError(SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD_OR_CONFIRM_PASSWORD);
         aError.setmPropertyNamesForFieldMarkers("mPassword", "mPasswordConfirm");

         errors.add(aError);
      } else if (!password.equals(confirmPassword)) {
         aError = new SubscriberInputError(SubscriberInputErrorType.SUBSCRIBER_PASSWORD_DIFFERS_FROM_CONFIRM_PASSWORD);
         aError.setmPropertyNamesForFieldMarkers("mPassword", "mPasswordConfirm");

         errors.add(aError);
      } else {
         validatePasswordLength(password, errors);
      }
   }

   /**
    * Checks if the address isn't already used in the context of the container
    *
    * @param pAddress e-mail address to validate
    * @param pContainer container to validate address against
    * @param pErrors errors collection
    * @param pMapping is used to generate a login link
    * @param pRequest is used to generate a login link
    * @throws InternalServerException if failed to get information about address member info
    */
   public static void validateAddressNotAlreadyInUseInContainer(
         final String pAddress,
         final ListContainer pContainer,
         final SubscriberInputErrors pErrors,
         final ActionMapping pMapping,
         final HttpServletRequest pRequest
   ) throws InternalServerException {
      // Opens its own connection, which try-with-resources closes.
      try (Connection aSqlConn = LUIMain.getMainDBConnection()) {
         // try to get subscriber info by its address (seqNo != -1 means already subscribed)
         if (pContainer.getMemberInfo(pAddress, aSqlConn).getSeqNo() != -1) {
            // The error is bound to the address field so that field gets marked.
            pErrors.add(
                  new SubscriberInputError(ADDRESS_PARAM,
                                           SubscriberInputErrorType.ADDRESS_ALREADY_SUBSCRIBED,
                                           pAddress,
                                           ListContainerBaseAction.getLoginPageLink(pMapping, pRequest, pContainer, pAddress),
                                           pContainer.getListOrGroupNameForDisplay()));
         }
      } catch (SQLException e) {
         throw new InternalServerException("Error validating address is not yet in container", e);
      }
   }

   /**
    * Check if address is already a member of container
    *
    * @param pAddress address to check
    * @param pContainer container to check against
    * @return {@code true} if member, {@code false} - otherwise
    * @throws InternalServerException if failed to get member info
    */
   public static boolean isAddressContainerMember(
         final String pAddress,
         final ListContainer pContainer
   ) throws InternalServerException {
      try (Connection aSqlConn = LUIMain.getMainDBConnection()) {
         // Any sequence number of 0 or more counts as a member.
         return pContainer.getMemberInfo(pAddress, aSqlConn).getSeqNo() > -1;
      } catch (SQLException e) {
         // A database failure becomes an InternalServerException, not an input error.
         throw new InternalServerException("Error checking if member is already in container", e);
      }
   }
}
