package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.SubscriberBaseAction;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * ActionForm for subscribing to Hosted Lists from the outside (step 2).
 */
public class OutsideSubscribeStep2Form extends SubscriberProfileForm {

   /**
    * Form ID
    */
   public static final String NAME = "subscribeStep2Form";

   /**
    * Indicates, if the password in step 1 was defined by the system.
    */
   private final boolean mSystemDefinedPasswordInStep1;

   /**
    * Password
    */
   private String mPassword;

   /**
    * The password confirmation
    */
   private String mPasswordConfirm;

   /**
    * Keeps the typed confirmation while mPasswordConfirm holds a random replacement of the same
    * length. validateForm compares the password with this value. It stays null until a
    * confirmation is set.
    */
   private String mPasswordConfirmBackup;

   /**
    * Indicates, if the password in step 2 was defined by the system.
    */
   private boolean mSystemDefinedPasswordInStep2;

   /**
    * If it is the quick subscription from outside.
    */
   private boolean mOutsideQuickSubscribe;

   /**
    * Creates a new instance for usage with a list.
    *
    * @param mList                      The list.
    * @param mSubscriberSeqNo           The subscriber entry ID; -1 for a new subscriber.
    * @param mSubscriberAddress         Address of the subscriber. It is set as e-mail address for a new subscriber.
    * @param mPasswordFromStep1         Password from step 1.
    * @param mSystemDefinedPasswordInStep1 {@code true} if the password in step 1 was defined by the system, {@code false} -otherwise
    * @param subscriberVals             The user value map.
    */
   public OutsideSubscribeStep2Form(
         final HostedListBase mList,
         final long mSubscriberSeqNo,
         final String mSubscriberAddress,
         final String mPasswordFromStep1,
         final boolean mSystemDefinedPasswordInStep1,
         final ExposedUserValues subscriberVals) {

      super(mList, mSubscriberSeqNo, mSubscriberAddress, null, true, subscriberVals, true);

      // set e-mail address if necessary
      if (mSubscriberSeqNo == -1) {
         // Only a new subscriber (-1) gets the address in value 0. An existing subscriber keeps
         // the stored values.
         mSubscriberValues.setValue(0, mSubscriberAddress);
      }

      mPassword                = mPasswordFromStep1;
      this.mSystemDefinedPasswordInStep1  = mSystemDefinedPasswordInStep1;
   }

   /**
    * Creates a new instance for usage on container level.
    *
    * @param   mContainer        The container.
    * @param   mSubscriberSeqNo  The subscriber entry ID; -1 for a new subscriber.
    * @param   mSubscriberAddress         Address of the subscriber. It is set as e-mail address for a new subscriber.
    * @param   mPasswordFromStep1         Password from step 1.
    * @param   mSystemDefinedPasswordInStep1 {@code true} if the password in step 1 was defined by the system, {@code false} -otherwise
    * @param   subscriberVals    The user value map.
    */
   public OutsideSubscribeStep2Form(
         final ListContainer        mContainer,
         final long                            mSubscriberSeqNo,
         final String                   mSubscriberAddress,
         final String         mPasswordFromStep1,
         final boolean mSystemDefinedPasswordInStep1,
         final ExposedUserValues               subscriberVals)
         throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {

      super(mContainer, mSubscriberSeqNo, null, subscriberVals, true);

      // set e-mail address if necessary
      if (mSubscriberSeqNo == -1) {
         mSubscriberValues.setValue(0, mSubscriberAddress);
      }

      mPassword                = mPasswordFromStep1;
      this.mSystemDefinedPasswordInStep1  = mSystemDefinedPasswordInStep1;
   }

   /**
    * Constructor for a new subscriber on container level.
    *
    * @param   mContainer        The container.
    * @param   mSubscriberAddress         Address of the subscriber.
    * @param   mPasswordFromStep1         Password from step 1.
    * @param   mSystemDefinedPasswordInStep1 {@code true} if the password in step 1 was defined by the system, {@code false} -otherwise
    */
   public OutsideSubscribeStep2Form(
         final ListContainer        mContainer,
         final String                   mSubscriberAddress,
         final String         mPasswordFromStep1,
         final boolean mSystemDefinedPasswordInStep1)
         throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException {

      // This constructor always creates a new subscriber (-1), so the address is set
      // unconditionally, both in the values and on the base form.
      super(mContainer, -1L, null, true);

      // set e-mail address
      mSubscriberValues.setValue(0, mSubscriberAddress);
      super.setmSubscriberAddress(mSubscriberAddress);
      mPassword = mPasswordFromStep1;
      this.mSystemDefinedPasswordInStep1  = mSystemDefinedPasswordInStep1;
   }

   public String getmPassword() {
      return mPassword;
   }

   /**
    * Setting the password is not supported.
    */
   public void setmPassword(final String password) {
      // The password comes only from step 1 through the constructor, and setting it always throws.
      throw new UnsupportedOperationException();
   }

   /**
    * Creates a placeholder string that represents the password in the correct length.
    */
   public String getmPasswordPlaceholder() {
      // Exposes only the length, for example "secret" gives "******". mPassword must be non-null.
      return Util.getCharSequence('*', mPassword.length());
   }

   public String getmPasswordConfirm() {
      return mPasswordConfirm;
   }

   public void setmPasswordConfirm(final String passwordConfirm) {
      // Setting an equal value does nothing, so posting back the replacement text keeps the
      // backup.
      if (!Util.areObjectsEqual(mPasswordConfirm, passwordConfirm)) {
         mPasswordConfirm = passwordConfirm;
         // invalidate backup, will be recreated when needed
         mPasswordConfirmBackup = null;
         // A new value is backed up and masked at once, so the field never carries the typed
         // confirmation.
         createPasswordConfirmReplacement();
      }
   }

   /**
    * Backs up the confirmation password and replaces it with a different random text of the same length.
    */
   public void createPasswordConfirmReplacement() {
      // if we do not have a backup of the original mPasswordConfirm or it was changed, we recreate it.
      if (mPasswordConfirmBackup == null || !mPasswordConfirmBackup.equals(mPasswordConfirm)) {
         // The backup must be taken before mPasswordConfirm is overwritten below.
         mPasswordConfirmBackup = mPasswordConfirm;
         // A null or empty confirmation becomes "", with the backup keeping null or "". Otherwise
         // the replacement is random, the same length, and never equal to the original.
         String replacement = "";
         if (mPasswordConfirm != null && !mPasswordConfirm.isEmpty()) {
            // make sure that we choose a different password:
            while ((replacement = Util.createRandomPassword(mPasswordConfirmBackup.length())).equals(mPasswordConfirm)) {
               // we do not allow the same password, so regenerate.
            }
         }
         mPasswordConfirm = replacement;
      }
   }

   public void setmPasswordDefinedBySystemInStep2(boolean pPasswordDefinedBySystemInStep2) {
      mSystemDefinedPasswordInStep2 = pPasswordDefinedBySystemInStep2;
   }

   public boolean isOutsideQuickSubscribe() {
      return mOutsideQuickSubscribe;
   }

   public void setOutsideQuickSubscribe(
         boolean outsideQuickSubscribe) {
      this.mOutsideQuickSubscribe = outsideQuickSubscribe;
   }

   /**
    * Validates this form.
    * The errors are not stored in this object. They are just returned.
    *
    * @param   theList               The list to work on or <code>null</code>.
    * @param   aListservConnection   The container.
    * @return                        The errors.
    */
   public SubscriberInputErrors validateForm(
         final HostedListBase theList,
         final ListContainer aListservConnection)
         throws InternalServerException, InvalidUsageException, SubscriberBaseAction.PasswordDefinedBySystemFlagChangedException {

      SubscriberInputErrors aErrors;

      // Both captured flags must match the container's current setting, otherwise the flow is
      // aborted.
      if (mSystemDefinedPasswordInStep1 != aListservConnection.ismPasswordDefinedBySystem() || mSystemDefinedPasswordInStep2 != aListservConnection.ismPasswordDefinedBySystem()) {
         throw new SubscriberBaseAction.PasswordDefinedBySystemFlagChangedException();
      }

      aErrors = null;

      // with two steps required, external changes have to be handled first
      if (((theList != null) ? HostedUtil.checkIfListRequiresTwoSteps(theList, aListservConnection) : HostedUtil.checkIfContainerRequiresTwoSteps(aListservConnection))) {
         // Errors from external changes are returned as they are, and the user columns are then
         // not validated.
         aErrors = handleExternalChanges((theList != null) ? theList : aListservConnection);
      }

      if (aErrors == null || aErrors.isEmpty()) {
         try (Connection theConn = LUIMain.getMainDBConnection()) {
            // The result replaces aErrors, which is null or empty at this point. The address
            // column is only checked for presence.
            aErrors = validateUserColumnValues(mSubscriberValues.getmUserColumns(), aListservConnection, theConn, SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_NO_VALIDATE);
         } catch (SQLException e) {
            throw new InternalServerException("Error validating subscriber values", e);
         }

         // new subscriber of a list with a user defined password: compare with the confirmation
         if (theList != null && getmSubscriberSeqNo() == -1 && !aListservConnection.ismPasswordDefinedBySystem()) {

            // Both fields are set only once a confirmation went through setmPasswordConfirm, which
            // the comparison below relies on.
            if (mPasswordConfirm == null || mPasswordConfirmBackup == null) {
               throw new InvalidUsageException();
            }

            // Compares with the backup, because mPasswordConfirm holds the random replacement.
            if (!mPassword.equals(mPasswordConfirmBackup)) {
               final SubscriberInputError aError = new SubscriberInputError(SubscriberInputErrorType.SUBSCRIBE_STEP2_PASSWORD_NOT_EQUAL);
               aError.setmPropertyNamesForFieldMarkers("mPassword", "mPasswordConfirm");

               aErrors.add(aError);

               // Clears the field so the confirmation has to be entered again.
               mPasswordConfirm = null;
            }
         }
      }

      return aErrors;
   }
}
