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
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Second step of an outside subscription. A registered address must log in with mLoginPassword. A
 * new address enters a subscribe password twice to create an account.
 */
public class OutsideSubscribeCompleteSubscriptionForm extends SubscriberProfileForm {
	public static final String NAME = "completeSubscriptionForm";

	/** the (optional) login password entered by the subscriber */
	private String mLoginPassword;
	/** password entered by the user for the subscribe action */
	private String mSubscribePassword;
	/** password in confirmation field */
	private String mSubscribePasswordConfirmation;
	/** clear-text copy of the password entered in the confirmation field */
	private String mPasswordConfirmBackup;
	/**
	 * the address is active and the subscriber has to log in to add the subscription;
	 * otherwise the form will ask the user for a password to create a new account
	 */
	private boolean mAddressRegistered;
	/**
	 * Indicates if the password fields are shown in the GUI.
	 * If this is TRUE, a new account has to be created and the subscriber is prompted to enter a password.
	 */
	private boolean mSubscribePasswordFieldsShown;
	/** indicates if this form is used for OutsideQuickSubscribeAction */
	private boolean mOutsideQuickSubscribe;

	/**
	 * Constructor
	 */
	public OutsideSubscribeCompleteSubscriptionForm(){
	}

	/**
	 * Constructor
	 */
	public OutsideSubscribeCompleteSubscriptionForm(
		HostedListBase list,
		long fromListSeqNo,
		String address,
		ExposedUserValues exposedValueList){
		super(
			list,
			fromListSeqNo,
			address,
			null,
			fromListSeqNo > -1,
			exposedValueList,
			false);

		// Slot 0 of the subscriber values holds the address. The email address form also labels
		// its field with user column 0.
		mSubscriberValues.setValue(0, address);
	}

	/**
	 * Constructor
	 * @throws ListContainer.RequiredListForSingleListModeNotFoundException 
	 */
	public OutsideSubscribeCompleteSubscriptionForm(
		ListContainer container,
		long fromListSeqNo,
		String address,
		ExposedUserValues exposedValueList) throws InternalServerException, ListContainer.RequiredListForSingleListModeNotFoundException{
		super(
			container,
			fromListSeqNo,
			null,
			exposedValueList,
			true);

		mSubscriberValues.setValue(0, address);
		// Unlike the list constructor, the parent call here gets no address. It is set explicitly
		// because validateForm reads getmSubscriberAddress.
		setmSubscriberAddress(address);
	}

	/**
	 * @return the mAddressRegistered
	 */
	public boolean isAddressRegistered(){
		return mAddressRegistered;
	}
	/**
	 * @param mAddressRegistered the mAddressRegistered to set
	 */
	public void setAddressRegistered(boolean mAddressRegistered){
		this.mAddressRegistered = mAddressRegistered;
	}
	/**
	 * @return the mSubscribePasswordFieldsShown
	 */
	public boolean isSubscribePasswordFieldsShown(){
		return mSubscribePasswordFieldsShown;
	}
	/**
	 * @param mSubscribePasswordFieldsShown the mSubscribePasswordFieldsShown to set
	 */
	public void setSubscribePasswordFieldsShown(boolean mSubscribePasswordFieldsShown){
		this.mSubscribePasswordFieldsShown = mSubscribePasswordFieldsShown;
	}
	/**
	 * @param loginPassword the login password to set
	 */
	public void setLoginPassword(String loginPassword){
		mLoginPassword = loginPassword;
	}
	/**
	 * @return the mSubscribePassword
	 */
	public String getSubscribePassword(){
		return mSubscribePassword;
	}
	/**
	 * @return the login password
	 */
	public String getLoginPassword(){
		return mLoginPassword;
	}
	/**
	 * @param subscribePassword the mSubscribePassword to set
	 */
	public void setSubscribePassword(String subscribePassword){
		mSubscribePassword = subscribePassword;
	}
	/**
	 * @return the mSubscribePasswordConfirmation
	 */
	public String getSubscribePasswordConfirmation(){
		return mSubscribePasswordConfirmation;
	}
	/**
	 * @param subscribePasswordConfirmation the mSubscribePasswordConfirmation to set
	 */
	public void setSubscribePasswordConfirmation(String subscribePasswordConfirmation){
		// Only a changed value resets the backup. When the form posts back the same replacement
		// string, the setter sees no change and the clear text stays in mPasswordConfirmBackup.
		if (!Util.areObjectsEqual(mSubscribePasswordConfirmation, subscribePasswordConfirmation)){
			mSubscribePasswordConfirmation = subscribePasswordConfirmation;
			mPasswordConfirmBackup = null;
			createPasswordConfirmReplacement();
		}
	}

	/**
	 * Returns a string with password placeholder characters
	 */
	public String getPasswordPlaceholder(){
		// Requires mSubscribePassword to be non-null. For example, "secret" gives "******".
		return Util.getCharSequence('*', mSubscribePassword.length());
	}

	/**
	 * Substitutes the password entered with a random password with the length of the entered password.
	 * This string is then sent to the GUI, so that the user can see the length of the password(s)
	 * in the form by looking at the number of asterisks (*).
	 */
	public void createPasswordConfirmReplacement(){
		// Runs when the field holds fresh clear text. The clear text moves to the backup and the
		// field gets a random string of equal length, e.g. "abc12" becomes five random characters.
		// Null or empty input leaves the field as "".
		if (mPasswordConfirmBackup == null || !mPasswordConfirmBackup.equals(mSubscribePasswordConfirmation)){
			mPasswordConfirmBackup = mSubscribePasswordConfirmation;
			String replacement = "";
			if (mSubscribePasswordConfirmation != null && mSubscribePasswordConfirmation.isEmpty() == false){
				// Draws again until the replacement differs from the clear text, so the clear text
				// never remains in the field.
				while ((replacement = Util.createRandomPassword(mPasswordConfirmBackup.length())).equals(mSubscribePasswordConfirmation)){
				}
			}
			mSubscribePasswordConfirmation = replacement;
		}
	}

	public boolean isOutsideQuickSubscribe(){
		return mOutsideQuickSubscribe;
	}

	public void setOutsideQuickSubscribe(boolean outsideQuickSubscribe){
		mOutsideQuickSubscribe = outsideQuickSubscribe;
	}

	/**
	 * True if the container has a member record (seq no other than -1). For containers linked to
	 * WA, it is also true if LISTSERV reports any password state except NO_PASSWORD. Database or
	 * LISTSERV failures become InternalServerException.
	 */
	public static boolean isAddressRegistered(ListContainer container, String address) throws InternalServerException{
		try (Connection conn = LUIMain.getMainDBConnection()){
			if (container.getMemberInfo(address, conn).getSeqNo() != -1L){
				// we found an information record for this user and can ask them for their password.
				return true;
			}
			if (container.isLinkedToWA()){
				ListservConnection listservConnection = ScopeLevelListservConnector.getConnector(container.getmOwner()).getmListAdminConnection();
				try{
					// A random password is used, so only whether a password exists matters, not
					// whether it matches.
					ListservConnection.ListservPasswordState addressState = listservConnection.checkListservPasswordForAddress(address, HostedUtil.createRandomPassword());
					if (addressState != ListservConnection.ListservPasswordState.NO_PASSWORD){
						// the state tells us if there is a password and this is not NO_PASSWORD.
						return true;
					}
				} catch(ListservConnection.NoListservDefinedException | ListservConnection.BadListservCommandException
					| ListservConnection.ListservIOException e){
					throw new InternalServerException("Unable to communicate with LISTSERV", e);
				}
			}
		} catch(SQLException e){
			throw new InternalServerException("Error validating subscriber values", e);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * @throws HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer 
	 */
	public SubscriberInputErrors validateForm(
		HostedListBase list,
		ListContainer container,
		ActionMapping mapping,
		HttpServletRequest request)
			throws InternalServerException,
				InvalidUsageException, HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer{
		// Returns null when no check adds an error, so callers must treat null as valid. A
		// successful password check logs the subscriber in as a side effect.
		SubscriberInputErrors errors = null;
		boolean requiresSplitScreen = list != null
			? HostedUtil.checkIfListRequiresTwoSteps(list, container)
			: HostedUtil.checkIfContainerRequiresTwoSteps(container);
		if (requiresSplitScreen){
			// Errors from external changes are returned before any database work.
			errors = handleExternalChanges(list != null ? list : container);
		}
		if ((errors != null) && (errors.isEmpty() == false)){
			/** if errors at this point, return them */
			return errors;
		}
		try (Connection conn = LUIMain.getMainDBConnection()){
			/** validate the user columns if user is new */
			if (!mAddressRegistered){
				// User columns are checked only for new addresses. A registered address is not
				// asked for them.
				errors = validateUserColumnValues(
					mSubscriberValues.getmUserColumns(),
					container,
					conn,
					SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_NO_VALIDATE);
			}
			/** validate the subscriber password */
			String address = getmSubscriberAddress();
			/**
			 * if the user is new and we need to show the password fields, then validate the password fields via the
			 * global errors object
			 */
			if (mSubscribePasswordFieldsShown){
				/** check if password fields are empty */
				if (mSubscribePassword.isEmpty() || mSubscribePasswordConfirmation.isEmpty()){
					if (errors == null){
						errors = new SubscriberInputErrors();
					}
					SubscriberInputError error = new SubscriberInputError(SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD_OR_CONFIRM_PASSWORD);
					error.setmPropertyNamesForFieldMarkers("subscribePassword", "subscribePasswordConfirmation");
					errors.add(error);
				}
				/**
				 * compare the two passwords; in order to get the clear-text password (and not the *'s to indicate the
				 * length only), we need to read the backup-property. If one of the parameters is NULL, the
				 * comparison will automatically fail.
				 */
				if (!mSubscribePassword.equals(mPasswordConfirmBackup)){
					if (errors == null){
						errors = new SubscriberInputErrors();
					}
					SubscriberInputError error = new SubscriberInputError(SubscriberInputErrorType.SUBSCRIBE_PASSWORDS_NOT_EQUAL);
					error.setmPropertyNamesForFieldMarkers("subscribePassword", "subscribePasswordConfirmation");
					errors.add(error);
					/** wipe the confirmation password */
					mSubscribePasswordConfirmation = null;
				}
			}
			/**
			 * if the user is already known to the system and not yet logged in for this container,
			 * he has to log in first.
			 */
			if (mAddressRegistered && !LoginAction.isLoggedInForContainer(request, container)){
				/** check if password is empty */
				if (mLoginPassword == null || mLoginPassword.isEmpty()){
					if (errors == null){
						errors = new SubscriberInputErrors();
					}
					errors.add(new SubscriberInputError("loginPassword", SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD));
				}
				// The password is verified only when no earlier error exists. A form with other
				// errors never triggers a login.
				if ((errors == null) || (errors.isEmpty())){
					String errorMessage = "Error validating password";
					/* check the password */
					try{
						long seqNo = container.verifyPassword(getmSubscriberAddress(), mLoginPassword, conn);
						// -1 means the address and password do not match.
						if (seqNo == -1L){
							/** password is invalid */
							if (errors == null){
								errors = new SubscriberInputErrors();
							}
							errors.add(new SubscriberInputError("loginPassword", SubscriberInputErrorType.INVALID_SUBSCRIBER_PASSWORD));
						} else{
							/** password is valid, so log the subscriber in */
							LoginAction.logInSubscriberForContainer(
								request.getSession(),
								container,
								getmSubscriberAddress(),
								mLoginPassword,
								seqNo);
						}
					} catch(ListContainer.UnableToVerifyPasswordException e){
						// When verification is unavailable, only this error is reported.
						if (errors == null){
							errors = new SubscriberInputErrors();
						} else{
							errors.removeAllElements();
						}
						errors.add(new SubscriberInputError(SubscriberInputErrorType.SUBSCRIBE_CURRENTLY_NOT_POSSIBLE));
					} catch(SQLException e){
						throw new InternalServerException(errorMessage, e);
					}
				}
			}
			/** now check if the user is in the database */
			if (!isAddressRegistered(container, address)){
				/**
				 * If no new account is being created and the password is not defined by the system,
				 * we tell the user that their address has been deleted from the mailing list.
				 */
				if (mSubscribePasswordFieldsShown || container.ismPasswordDefinedBySystem()){
					// do nothing
				} else{
					if (errors == null){
						errors = new SubscriberInputErrors();
					}
					SubscriberInputError error = new SubscriberInputError(
						SubscriberInputErrorType.SUBSCRIBER_HAS_BEEN_DELETED,
						address,
						container.getListOrGroupNameForDisplay());
					error.setmPropertyNamesForFieldMarkers("subscribePassword", "subscribePasswordConfirmation");
					errors.add(error);
				}
			} else{
				/** if the user is already in the list, the already-subscribed message is appropriate */
				if (!mAddressRegistered){
					if (errors == null){
						errors = new SubscriberInputErrors();
					}
					String loginLink = ListContainerBaseAction.getLoginPageLink(mapping, request, container, address);
					errors
						.add(new SubscriberInputError(
							"loginPassword",
							SubscriberInputErrorType.ADDRESS_ALREADY_SUBSCRIBED,
							address,
							loginLink,
							container.getListOrGroupNameForDisplay()));
				}
			}
		} catch(SQLException e){
			throw new InternalServerException("Error validating subscriber values", e);
		}
		return errors;
	}
}
