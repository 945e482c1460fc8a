/*
 * Static helpers shared by subscriber actions: checks that decide whether a container and list
 * allow a member action, and operations that update a member profile, add a member to a list, or
 * register a candidate. The checks return null to allow the action and otherwise return an
 * ActionForward to a message, login or not-found page, usually after storing MessageDetails in the
 * session under MessageDetails.SESSION_KEY. The operations run on the main DB connection;
 * addOrUpdateCandidate is the only one that receives its connection from the caller. Where an
 * operation changes the login state in the session, it commits first. Domain exceptions become
 * either a session message with an ERROR result or an InternalServerException. The check methods
 * assert that the caller already holds the Sync locks, while addOrUpdateCandidateAndAddToList
 * takes its own read locks.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.BiConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Every member shown here is static or a nested type, so other actions can call these helpers with
 * the container and list they have resolved.
 */
public abstract class SubscriberBaseAction extends ListBaseAction {

	/**
	 * Result of updateMember and addSubscriberToList. mForward holds a forward name matching those
	 * passed to findForward below: "area" for the member area and "message" for the
	 * session-message page. ERROR is also returned after a committed address change, so that the
	 * confirmation message is shown.
	 */
	protected enum SubscriberResultPage {
		SUCCESS(
			"area"
		),
		ERROR(
			"message"
		);


		public final String mForward;

		private SubscriberResultPage(
			String aForward
		) {
			mForward = aForward;
		}

	}


	/**
	 * Thrown by updateMember when the container access check refuses the action. mReturnForward is
	 * the non-null forward from that check, for the caller to follow in place of a result page.
	 */
	protected static class UnableToPerformSubscriberUpdateException extends Exception {

		public final ActionForward mReturnForward;

		public UnableToPerformSubscriberUpdateException(
			ActionForward aReturnForward
		) {
			mReturnForward = aReturnForward;
		}

	}


	public static class PasswordDefinedBySystemFlagChangedException extends Exception {

	}


	public static final String DO_NOT_RESET_FIELD_DURING_SUBSET_UPDATE = "doNoReset";
	public static final String COLUMN_INDEX_ON_PAGE_PREFIX = "columnIndexOnPage#";


	/**
	 * Returns null when the action may go ahead on the list, or else the forward to show. The
	 * container rules run first, and a null list means only those apply. A list passes when it is
	 * completely defined, open for subscribers, and not both restricted to subscribed users and
	 * facing an action whose mForbiddenForRestrictedList flag is set. Unlike the container check,
	 * a failing list check does not log the subscriber out.
	 */
	public static ActionForward checkListAllowsSubscriberAction(
		ListContainer aListContainer,
		HostedListBase aHostedListBase,
		HttpServletRequest aRequest,
		SubscriberActionType aActionType
	) {
		// Precondition: the caller holds the container's lock, and also the list's lock when a
		// list is given. This is enforced only when assertions are enabled.
		assert Sync.hasLock(aListContainer);
		assert aHostedListBase == null || Sync.hasLock(aHostedListBase);

		ActionForward theStoredReturnForward =
			checkContainerAllowsMemberActionForList(
				aListContainer,
				aHostedListBase,
				aRequest,
				aActionType
			);
		if(theStoredReturnForward != null) {

			return theStoredReturnForward;

		}

		if(aHostedListBase == null) {

			return null;

		}

		CustomizationStatus theStoredDisplayCustomization =
			DisplayPageAction.getCustomizationStatus(
				aRequest
			);

		if(theStoredDisplayCustomization != null) {

			// When using a URL based on a specific customization, no restrictions apply
			return null;

		}

		if(
			aHostedListBase.isCompletelyDefined()
				&&
			aHostedListBase.ismOpenForSubscribers()
				&&
			!(aHostedListBase.ismRestrictedToSubscribedUsers() && aActionType.mForbiddenForRestrictedList)
		) {

			// The list is usable but under maintenance. In MULTIPLE membership-area mode the
			// message names both container and list (LIST_CLOSED_FOR_MAINTENANCE); in any other
			// mode it names only the list (CLOSED_FOR_MAINTENANCE).
			if(aHostedListBase.noAccessBecauseOfMaintenance()) {

				aRequest.
					getSession().
					setAttribute(
						MessageDetails.SESSION_KEY,
						aListContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ?
							new MessageDetails(
								MessageDetails.LIST_CLOSED_FOR_MAINTENANCE,
								new String[] {
									Util.encodeHTMLString(aListContainer.getmName()),
									Util.encodeHTMLString(aHostedListBase.getDisplayName())
								},
								getBackURL(
									aRequest,
									aListContainer
								)
							)
							:
							new MessageDetails(
								MessageDetails.CLOSED_FOR_MAINTENANCE,
								new String[] {
									Util.encodeHTMLString(aHostedListBase.getDisplayName())
								},
								getBackURL(
									aRequest,
									aListContainer
								)
							)
					);

				return
					addContainerToPath(
						"/message.html",
						true,
						aListContainer,
						aRequest
					);

			}
			else {

				return null;

			}

		}
		else {

			// A visitor logged in for the container gets LIST_NOT_FOUND with a back link. Anyone
			// else gets the generic page-not-found forward.
			if(
				LoginAction.
					isLoggedInForContainer(
						aRequest,
						aListContainer
					)
			) {

				aRequest.
					getSession().
					setAttribute(
						MessageDetails.SESSION_KEY,
						new MessageDetails(
							MessageDetails.LIST_NOT_FOUND,
							new String[] {
								Util.encodeHTMLString(
									aHostedListBase.getDisplayName()
								)
							},
							getBackURL(
								aRequest,
								aListContainer
							)
						)
					);

				return
					addContainerToPath(
						"/message.html",
						true,
						aListContainer,
						aRequest
					);

			}
			else {

				return
					messagePageForPageNotFound(
						aRequest,
						aListContainer
					);

			}

		}

	}


	/**
	 * Returns null when the container permits the action, or else the forward to show. The
	 * container must be completely defined, open for subscribers, and not restricted to subscribed
	 * users for an action whose mForbiddenForRestrictedContainer flag is set. A failure of these
	 * rules, or a maintenance block, logs out a subscriber who is logged in for this container
	 * before the redirect.
	 */
	public static ActionForward checkContainerAllowsMemberActionForList(
		ListContainer aListContainer,
		HostedListBase aHostedListBase,
		HttpServletRequest aRequest,
		SubscriberActionType aActionType
	) {
		assert Sync.hasLock(aListContainer);

		CustomizationStatus theStoredDisplayCustomization =
			DisplayPageAction.getCustomizationStatus(
				aRequest
			);

		if(theStoredDisplayCustomization != null) {

			// When using a URL based on a specific customization, no restrictions apply
			return null;

		}

		if(
			aListContainer.isCompletelyDefined()
				&&
			aListContainer.ismOpenForSubscribers()
				&&
			!(aListContainer.ismRestrictedToSubscribedUsers() && aActionType.mForbiddenForRestrictedContainer)
		) {

			if(aListContainer.noAccessBecauseOfMaintenance()) {

				if(
					LoginAction.
						isLoggedInForContainer(
							aRequest,
							aListContainer
						)
				) {

					LogoutAction.
						logOutSubscriberForContainer(
							aListContainer,
							aRequest.
								getSession()
						);

				}

				// With a null list the message names only the container; with a list it names both
				// container and list.
				aRequest.
					getSession().
					setAttribute(
						MessageDetails.SESSION_KEY,
						new MessageDetails(
							// A container-only check (null list) names only the container.
							aHostedListBase == null ? MessageDetails.CLOSED_FOR_MAINTENANCE : MessageDetails.LIST_CLOSED_FOR_MAINTENANCE,
							aHostedListBase == null ?
							new String[] {
								Util.encodeHTMLString(aListContainer.getmName())
							}
							:
							new String[] {
								Util.encodeHTMLString(aListContainer.getmName()),
								Util.encodeHTMLString(aHostedListBase.getDisplayName())
							},
							getBackURL(
								aRequest,
								aListContainer
							)
						)
					);

				return
					addContainerToPath(
						"/message.html",
						true,
						aListContainer,
						aRequest
					);

			}
			else {

				// Only member-area access and profile editing get the live subscription check.
				// Every other action type is allowed once the container is usable and not under
				// maintenance.
				if(
					aActionType == SubscriberActionType.INT_ACCESS_MEMBER_AREA
						||
					aActionType == SubscriberActionType.INT_EDIT_LIST_PROFILE
				) {

					// In MULTIPLE mode the per-list subscription check is skipped and access is
					// allowed at once.
					if(aListContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {

						return null;

					}

					// with individual list subscriptions, verify the member is still subscribed to the list
					long theSubscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(aRequest.getSession(), aListContainer);
					// The subscriber seq no comes from the session login and is read before the
					// connection opens. try-with-resources closes that connection on every exit,
					// including the early login redirect.
					try {

						try (Connection theConnection = LUIMain.getMainDBConnection()) {

							if(
								aHostedListBase != null
									&&
								!aHostedListBase.isSubscribed(theSubscriberSeqNo, theConnection)
							) {

								// The subscriber is no longer on the list, so the container login
								// is dropped and the visitor is sent to the login page, where a
								// new login is required.
								LogoutAction.
									logOutSubscriberForContainer(
										aListContainer,
										aRequest.
											getSession()
									);

								return
									addContainerToPath(
										"/login.html",
										true,
										aListContainer,
										aRequest
									);

							}

						}

					}
					catch (SQLException theException) {

						// A database failure does not grant access: it is logged with notification
						// and the visitor sees the internal-error message page.
						LUIMain.sLogger.logAndNotify(
							aListContainer,
							"Unable to check if member is subscribed: \r\n\r\n" +
								Util.getStackTrace(
									theException
								)
						);

						aRequest.
							getSession().
							setAttribute(
								MessageDetails.SESSION_KEY,
								MessageDetails.INTERNAL_SERVER_ERROR_DETAILS
							);

						return
							addContainerToPath(
								"/message.html",
								true,
								aListContainer,
								aRequest
							);

					}

				}

				return null;

			}

		}
		else {

			// A container that fails the rules logs out any subscriber logged in for it, then
			// shows page-not-found.
			if(
				LoginAction.
					isLoggedInForContainer(
						aRequest,
						aListContainer
					)
			) {

				LogoutAction.
					logOutSubscriberForContainer(
						aListContainer,
						aRequest.
							getSession()
					);

			}

			return
				messagePageForPageNotFound(
					aRequest,
					aListContainer
				);

		}

	}


	/**
	 * Returns null while the subscriber is still on the list. The check runs on
	 * DummyConnection.GET_INTERNAL_CONNECTION, so no connection is opened here. If the subscriber
	 * is not on the list, verifyContainerMembership decides next and its non-null forward wins.
	 * Only when that check passes is NO_LONGER_SUBSCRIBED shown, naming the address and list, with
	 * the member area as the back link.
	 */
	public static ActionForward verifyListSubscription(
		long aSubscriberSeqNo,
		@NotNull String aAddress,
		@NotNull HostedListBase aList,
		@NotNull  HttpServletRequest aRequest,
		@NotNull ActionMapping aMapping
	) throws InternalServerException {

		try {

			if(
				aList.isSubscribed(
					aSubscriberSeqNo,
					DummyConnection.GET_INTERNAL_CONNECTION
				)
			) {

				return null;

			}

		}
		catch (SQLException theException) {

			// SQL failures are thrown as InternalServerException rather than shown as a message
			// page.
			throw new InternalServerException(
				"Error verifying subscription to list",
				theException
			);

		}

		{

			ActionForward theStoredReturnForward =
				verifyContainerMembership(
					aSubscriberSeqNo,
					aAddress,
					aList.getListContainer(),
					aRequest,
					aMapping
				);

			if(theStoredReturnForward != null) {

				return theStoredReturnForward;

			}

		}

		aRequest.
			getSession().
			setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.NO_LONGER_SUBSCRIBED,
					new String[] {
						Util.encodeHTMLString(aAddress),
						Util.encodeHTMLString(aList.getDisplayName())
					},
					addContainerToURL(
						aMapping.
							findForward(
								"area"
							).
							getPath(),
						aList.getListContainer(),
						aRequest
					).
						toString()
				)
			);

		return
			addContainerToForward(
				aMapping.
					findForward(
						"message"
					),
				aList.getListContainer(),
				aRequest
			);

	}


	/**
	 * Saves the edited profile of the logged-in subscriber. aUserColumnValue[0] holds the
	 * submitted address and the form supplies the seq no. The steps run in this order: an optional
	 * LISTSERV password check on an address change, the container access check, and then, only if
	 * profile values differ from the stored ones, the address change, the value adjustment, the
	 * profile update and the commit. Input conflicts surface as SubscriberInputException, and
	 * store or SQL failures as InternalServerException.
	 */
	public static SubscriberResultPage updateMember(
		SubscriberProfileForm aSubscriberProfileForm,
		ListContainer aListContainer,
		HttpServletRequest aRequest,
		HttpServletResponse aResponse,
		ActionMapping aActionMapping,
		Object[] aUserColumnValue,
		int aSubsetSeqNo
	) throws
				SubscriberInputException,
				InternalServerException,
				UnableToPerformSubscriberUpdateException
	{

		HttpSession	theSession = aRequest.getSession();

		String theAddress = (String)aUserColumnValue[0];

		String theCurrentSubscriberAddressForContainer =
			LoginAction.
				getSubscriberAddressForContainer(
					aRequest,
					aListContainer
				);

		long theSubscriberSeqNo = aSubscriberProfileForm.getmSubscriberSeqNo();

		try {

			try (Connection theConnection = LUIMain.getMainDBConnection()) {

				// refuse an address change when the new address already has a LISTSERV password
				if(
					aListContainer.isLinkedToWA()
						&&
					WAAccessManager.
						isInterfaceLinkDefined(
							aListContainer.getmOwner()
						)
						&&
					!theAddress.
						equalsIgnoreCase(
							theCurrentSubscriberAddressForContainer
						)
						&&
					!(
						".9999999999999999999".
							compareTo(
								(String)aListContainer.getSubscriberValues(
									theSubscriberSeqNo,
									SubscriberValuesType.USER_SINGLE,
									theConnection
								)[0]
							)
							<
						0
					)
				) {

					// This block is reached only when the container is linked to WA with an
					// interface link for its owner, the address is changing, and the subscriber's
					// first USER_SINGLE value does not sort after the fixed string literal. The
					// lookup uses the owner's list-admin connection.
					ListservConnection theUserConnection =
						ScopeLevelListservConnector.getConnector(
							aListContainer.getmOwner()
						).
						getmListAdminConnection();

					try {

						// Any state other than NO_PASSWORD rejects the change as an error on the
						// address field, reporting the current address. Only the returned state is
						// read, so the fixed password argument does not affect the outcome.
						if(
							theUserConnection.
								checkListservPasswordForAddress(
									theAddress,
									"dummy"
								)
								!=
							ListservConnection.ListservPasswordState.NO_PASSWORD
						) {

							throw new SubscriberInputException(
								new SubscriberInputError(
									"mUserColumnValue_String[0]",
									SubscriberInputErrorType.ADDRESS_CHANGE_FOR_CANDIDATE_NOT_POSSIBLE,
									theCurrentSubscriberAddressForContainer
								)
							);

						}

					} catch (ListservConnection.LISTSERVCommunicationFailedException theException) {

						// communication failures are ignored

					}

				}

				{

					// If LISTSERV communication failed, the password check is skipped and the
					// update goes on. The access check runs before any write; a refusal aborts
					// through UnableToPerformSubscriberUpdateException carrying its forward.
					ActionForward theStoredReturnForward =
						verifyContainerAllowsMemberAction(
							aListContainer,
							aRequest,
							SubscriberActionType.INT_ACCESS_MEMBER_AREA
						);
					if(theStoredReturnForward != null) {

						throw new UnableToPerformSubscriberUpdateException(theStoredReturnForward);

					}

				}

				// When areProfileValuesChanged is false, nothing is written or committed and
				// SUCCESS is returned.
				if(
					aSubscriberProfileForm.
						areProfileValuesChanged(
							aListContainer,
							theConnection
						)
				) {

					boolean theAddressChanged;
					if(!theAddress.equalsIgnoreCase(theCurrentSubscriberAddressForContainer)) {

						theAddressChanged = true;

					}
					else {

						theAddressChanged = false;

					}

					if(theAddressChanged) {

						// The address changes through a separate container call. The caller's
						// array is then overwritten in place, so after this method returns it
						// holds the old address at index 0.
						aListContainer.
							changeMemberEMailAddress(
								theSubscriberSeqNo,
								theAddress,
								theConnection,
								aSubsetSeqNo
							);

						// the profile update keeps the current address
						aUserColumnValue[0] = theCurrentSubscriberAddressForContainer;

					}

					// Values that subscribers may not edit are adjusted after the address step and
					// before the profile write.
					aSubscriberProfileForm.
						adjustValuesNotEditableForSubscribers(
							aListContainer,
							theConnection
						);

					// The profile change is recorded with the client IP and User-Agent header. The
					// returned result decides which message follows an address change.
					ListContainer.ZUpdateResult theUpdateResult =
						aListContainer.
							updateMember(
								theSubscriberSeqNo,
								aUserColumnValue,
								new ZProfileChangeSourceDetails(
									aRequest.
										getRemoteAddr(),
									aRequest.
										getHeader(
											"user-agent"
										)
								),
								true,
								theConnection
							);

					// The commit comes before the session login is switched. A commit failure
					// (SQLException) therefore leaves the login unchanged and ends in
					// InternalServerException.
					theConnection.commit();

					if(theAddressChanged) {

						String theURL =
							addContainerToURL(
								aActionMapping.
									findForward(
										"area"
									).
									getPath(),
								aListContainer,
								aRequest
							).
							toString();

						// Tab index "1" is added to the member-area URL used as the message's back
						// link.
						theURL =
							AreaAction.
								addTabIndexToURL(
									theURL,
									"1"
								);

						MessageDetails.MessagePageWithBackURL theDetails;
						// A member whose mWasAlreadyConfirmed is set gets
						// ADDRESS_CHANGE_REQUIRES_CONFIRMATION and keeps the old login address.
						// Otherwise the change is logged and the session login switches to the new
						// address at once.
						if(theUpdateResult.mWasAlreadyConfirmed) {

							theDetails = MessageDetails.ADDRESS_CHANGE_REQUIRES_CONFIRMATION;

						}
						else {

							LUIMain.
								sChangeLogger.
							logAddressChange(
								new ZSubscriptionChangeSourceDetails(
									SubscriptionChangeSource.SUBSCRIBER_ADDRESS_CHANGE,
									aRequest.
										getRemoteAddr(),
									aRequest.
										getHeader(
											"user-agent"
										)
								),
								aListContainer.getmSeqNo(),
								theCurrentSubscriberAddressForContainer,
								theAddress
							);

							LoginAction.
								changeSubscriberAddressForContainer(
									theAddress,
									aRequest,
									aResponse,
									aListContainer
								);

							theDetails = MessageDetails.ADDRESS_CHANGE_WHILE_UNCONFIRMED;

						}

						theSession.setAttribute(
							MessageDetails.SESSION_KEY,
							new MessageDetails(
								theDetails,
								new String[] {
									Util.encodeHTMLString(theAddress),
									Util.encodeHTMLString(theCurrentSubscriberAddressForContainer)
								},
								theURL
							)
						);

						// ERROR here only routes to the message page; the change itself has
						// already been committed.
						return SubscriberResultPage.ERROR;

					}

				}

				return SubscriberResultPage.SUCCESS;

			}

		}
		catch (ListRecipients.InvalidZeroRecipientsException theException) {

				// InvalidZeroRecipientsException is reported as ERROR_SENDING_CONFIRM_EMAIL, with
				// the member area as the back link.
				theSession.setAttribute(
					MessageDetails.SESSION_KEY,
					new MessageDetails(
						MessageDetails.ERROR_SENDING_CONFIRM_EMAIL,
						new String[] {Util.encodeHTMLString(theAddress)},
						ListContainerBaseAction.
							addContainerToURL(
								aActionMapping.
									findForward("area").
									getPath(),
								aListContainer,
								aRequest
							).
							toString()
					)
				);

				return SubscriberResultPage.ERROR;

		}
		catch (HostedUtil.ZXSeqNoNotInContainer theException) {

			// The subscriber seq no is no longer in the container, so the subscriber is logged out
			// and shown NO_LONGER_SUBSCRIBED with the container's list or group name.
			LogoutAction.
				logOutSubscriberForContainer(
					aListContainer,
					aRequest.getSession()
				);

			theSession.setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.NO_LONGER_SUBSCRIBED,
					new String[] {
						Util.encodeHTMLString(theCurrentSubscriberAddressForContainer),
						Util.encodeHTMLString(aListContainer.getListOrGroupNameForDisplay())
					},
					ListContainerBaseAction.
						getBackURL(
							aRequest,
							aListContainer
						)
				)
			);

			return SubscriberResultPage.ERROR;

		}
		catch (HostedUtil.ZXAddressOnSuppressionListException theException) {

			// Suppression-list and already-in-container conflicts become input errors for the
			// form, not message pages. Only the suppression case names the mAddress field.
			throw new SubscriberInputException(
				new SubscriberInputError(
					"mAddress",
					SubscriberInputErrorType.CHANGED_ADDRESS_ON_SUPPRESSION_LIST,
					theException.mAddress
				)
			);

		}
		catch (HostedUtil.ZXAddressAlreadyInContainer theException) {

			throw new SubscriberInputException(
				new SubscriberInputError(
					SubscriberInputErrorType.CHANGED_ADDRESS_ALREADY_IN_CONTAINER,
					theException.mAddress
				)
			);

		}
		catch (ZXObjectStoreException | SQLException theException) {

			throw new InternalServerException(
				"Could not update container values of subscriber",
				theException
			);

		}

	}


	/**
	 * Adds an existing member or candidate to aList through its container and commits. A welcome
	 * mail follows only when aExistingMemberInfo has a seq no of 0 or more and is confirmed. With
	 * a V1 default layout only a HostedRecipientList gets the legacy welcome mail, and other list
	 * types get none. theAddress (aUserColumnValue[0]) is used for the welcome mail and the error
	 * messages, while aAddress is used for the subscribe-event registration.
	 */
	public static SubscriberResultPage addSubscriberToList(
		ListContainer.ZMemberInfo aExistingMemberInfo,
		HostedListBase aList,
		Object[] aUserColumnValue,
		ExposedUserValues aUserFileValue,
		String aAddress,
		ActionMapping aActionMapping,
		HttpServletRequest aRequest,
		boolean aReThrowAlreadySubscribedException,
		BiConsumerXA<String, String> aUrlBuilder
	) throws InternalServerException, HostedUtil.ZXAlreadySubscribedToList {

		HttpSession theSession = aRequest.getSession();

		ListContainer theListContainer = aList.getListContainer();

		String theAddress = (String)aUserColumnValue[0];

		try {

			try (Connection theStoredConnection = LUIMain.getMainDBConnection()) {

				// The profile change details carry the User-Agent header; the subscription change
				// details pass null in its place.
				theListContainer.
					addExistingMemberOrCandidateToList(
						aList,
						aExistingMemberInfo,
						aUserColumnValue,
						aUserFileValue,
						new ZProfileChangeSourceDetails(
							aRequest.
								getRemoteAddr(),
							aRequest.
								getHeader(
									"user-agent"
								)
						),
						new ZSubscriptionChangeSourceDetails(
							SubscriptionChangeSource.SUBSCRIBER_ADD,
							aRequest.
								getRemoteAddr(),
							null
						),
						theStoredConnection,
						aUrlBuilder
					);

				// The subscribe event is registered asynchronously before the commit.
				SysDropInSubscribeURL.
					registerSubscribeEventAsync(
						aAddress,
						aRequest.
							getRemoteAddr(
							),
						aRequest.
							getHeader(
								"user-agent"
							)
					);

				theStoredConnection.commit();

				if(aExistingMemberInfo.getSeqNo() > -1 && aExistingMemberInfo.mConfirmed) {

					if(theListContainer.getDefaultLayoutVersion(false) != DefaultLayoutVersion.V1) {

						theListContainer.
							sendWelcomeMailNowInBackground(
								theAddress,
								theListContainer.getmOwner(),
								LUIMain.getBundle(theSession),
								aList
							);
					}
					else {

						if(aList instanceof HostedRecipientList) {

							((HostedRecipientList)aList).
								sendLegacyV1LayoutWelcomeMail(
									theAddress
								);

						}

					}

				}

				return SubscriberResultPage.SUCCESS;

			}

		}
		catch (HostedUtil.ZXSubscriberSeqNoChanged | HostedUtil.ZXSeqNoNotInContainer theException) {

			// Either seq-no exception logs the subscriber out of the container and shows
			// NO_LONGER_SUBSCRIBED.
			LogoutAction.
				logOutSubscriberForContainer(
					aList.getListContainer(),
					aRequest.getSession()
				);

			theSession.setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.NO_LONGER_SUBSCRIBED,
					new String[] {
						Util.encodeHTMLString(theAddress),
						Util.encodeHTMLString(theListContainer.getListOrGroupNameForDisplay())
					},
					ListContainerBaseAction.
						getBackURL(
							aRequest,
							theListContainer
						)
				)
			);

			return SubscriberResultPage.ERROR;

		}
		catch (HostedUtil.ZXAlreadySubscribedToList theException) {

			// When the flag is true the exception goes to the caller. Otherwise the message links
			// back to the member area if the visitor is logged in for the container, and to the
			// list's subscribe page if not.
			if(aReThrowAlreadySubscribedException) {

				throw(theException);

			}

			theSession.setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.SUBSCRIBED_IN_THE_MEANTIME,
					new String[] {Util.encodeHTMLString(theException.mAddress), Util.encodeHTMLString(aList.getDisplayName())},
					LoginAction.
						isLoggedInForContainer(
							aRequest,
							aList.getListContainer()
						 ) ?
						 addContainerToURL(
							aActionMapping.
								findForward("area").
								getPath(),
							aList.getListContainer(),
							aRequest
						 ).
							toString()
						 :
						 addListToURL(
							aActionMapping.
								findForward("subscribe").
								getPath(),
							aList,
							aRequest
						 )
				)
			);

			return SubscriberResultPage.ERROR;

		}
		catch (HostedListBase.ZXCreateHostedListException theException) {

			// With a message key, the localized text from the subscriber-page bundle is appended,
			// giving for example "Error creating hosted list 12 for subscriber: <text>".
			if(theException.mMessageKey != null) {

				throw new InternalServerException(
					"Error creating hosted list " +
						aList.getmSeqNo() +
						" for subscriber: " +
						HostedUtil.getSubscriberPageBundle(theListContainer).getString(theException.mMessageKey),
					theException
				);

			}
			else {

				throw new InternalServerException(
					"Error creating hosted list " +
						aList.getmSeqNo() +
						" for subscriber",
					theException
				);

			}

		}
		catch (ZXObjectStoreException | SQLException theException) {

			throw new InternalServerException(
				"Error subscribing to list " + aList.getmSeqNo(),
				theException
			);

		}

	}


	/**
	 * Creates or updates a candidate record, commits on the caller's connection, and logs the
	 * candidate in with the plain-text password; the connection is never closed here. A null
	 * password is replaced by a random one, so the login always gets a password. On success
	 * FRESH_MEMBER_SESSION_KEY is set to TRUE and the member-area forward is returned. Each
	 * handled failure stores a message linking back to the subscribe page and then falls through
	 * to the message forward.
	 */
	public static ActionForward addOrUpdateCandidate(
		ListContainer aListContainer,
		Object[] aUserColumnValue,
		ListContainer.ZMemberInfo aExistingMemberInfo,
		String aPlainTextPassWord,
		ActionMapping aActionMapping,
		HttpServletRequest aRequest,
		String aSubscriberRegistrationDataAsJson,
		Connection aConnection
	) throws InternalServerException {

		String theAddress = (String)aUserColumnValue[0];

		if(aPlainTextPassWord == null) {

			aPlainTextPassWord = HostedUtil.createRandomPassword();

		}

		HttpSession theSession = aRequest.getSession();

		try {

			// A fresh random token and the fixed -1 argument are passed. The returned info
			// supplies the subscriber seq no used for the login.
			ListContainer.ZConfirmationInfo theConfirmationInfo =
				aListContainer.
					addOrUpdateCandidate(
						aUserColumnValue,
						aExistingMemberInfo,
						aPlainTextPassWord,
						HostedUtil.
							createRandomToken(),
						-1,
						aSubscriberRegistrationDataAsJson,
						aConnection
					);

			// Committing before login means the session is logged in only for a committed record.
			// A commit failure becomes InternalServerException.
			aConnection.commit();

			LoginAction.
				logInSubscriberForContainer(
					theSession,
					aListContainer,
					theAddress,
					aPlainTextPassWord,
					theConfirmationInfo.mSubscriberSeqNo
				);

			theSession.
				setAttribute(
					AreaAction.FRESH_MEMBER_SESSION_KEY,
					Boolean.TRUE
				);

			return
				addContainerToForward(
					aActionMapping.
						findForward("area"),
					aListContainer,
					aRequest
				);

		}
		catch (ListRecipients.InvalidZeroRecipientsException theException) {

				theSession.setAttribute(
					MessageDetails.SESSION_KEY,
					new MessageDetails(
						MessageDetails.ERROR_SENDING_CONFIRM_EMAIL,
						new String[] {Util.encodeHTMLString(theAddress)},
						addContainerToURL(
							aActionMapping.
								findForward("subscribe").
								getPath(),
							aListContainer,
							aRequest
						).
							toString()
					)
				);

		}
		catch (HostedUtil.ZXAddressOnSuppressionListException theException) {

			theSession.setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.ADDRESS_ON_SUPPRESSION_LIST,
					new String[] {Util.encodeHTMLString(theException.mAddress)},
					addContainerToURL(
						aActionMapping.
							findForward("subscribe").
							getPath(),
						aListContainer,
						aRequest
					).
						toString()
				)
			);

		}
		catch (HostedUtil.ZXAddressAlreadyInContainer theException) {

			// The already-in-container message also carries a login-page link for that address.
			theSession.setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.ADDRESS_ALREADY_IN_CONTAINER,
					new String[] {
						Util.encodeHTMLString(theException.mAddress),
						Util.encodeHTMLString(aListContainer.getmName()),
						getLoginPageLink(
							aActionMapping,
							aRequest,
							aListContainer,
							theException.mAddress
						)
					},
					addContainerToURL(
						aActionMapping.
							findForward("subscribe").
							getPath(),
						aListContainer,
						aRequest
					).
						toString()
				)
			);

		}
		catch (ZXObjectStoreException | SQLException theException) {

			throw new InternalServerException(
				"Unable to add/update subscriber record",
				theException
			);

		}

		// Reached only after a handled failure has stored its message in the session.
		return
			addContainerToForward(
				aActionMapping.
					findForward("message"),
				aListContainer,
				aRequest
			);

	}


	/**
	 * Same flow as addOrUpdateCandidate, but the candidate is also subscribed to aList in a single
	 * container call, on a connection opened and closed here. Database writes must be allowed,
	 * which is asserted. On success the list's customization id is stored under
	 * FRESH_SUBSCRIBER_SESSION_KEY, not a Boolean. This method also handles
	 * ZXAlreadySubscribedToList and ZXCreateHostedListException.
	 */
	public static ActionForward addOrUpdateCandidateAndAddToList(
		ListContainer aListContainer,
		HostedListBase aList,
		Object[] aUserColumnValue,
		ListContainer.ZMemberInfo aExistingMemberInfo,
		ExposedUserValues aUserFileValue,
		String aPlainTextPassWord,
		String aSubscriberRegistrationDataAsJson,
		ActionMapping aActionMapping,
		HttpServletRequest aRequest
	) throws InternalServerException {

		assert(ListContainer.checkIfDatabaseWriteAllowed(aListContainer));

		// The read locks are taken container first, then list, and released in reverse order when
		// the block exits, including on exceptions.
		try (Sync.Lock theContainerLock = Sync.getReadLock(aListContainer); Sync.Lock theListLock = Sync.getReadLock(aList)) {

			String theAddress = (String)aUserColumnValue[0];

			if(aPlainTextPassWord == null) {

				aPlainTextPassWord = HostedUtil.createRandomPassword();

			}

			HttpSession theSession = aRequest.getSession();

			try {

				try (Connection theStoredConnection = LUIMain.getMainDBConnection()) {

					// Only mSubscriberSeqNo is kept from the result, and it becomes the seq no of
					// the new login.
					long theSubscriberSeqNo =
						aListContainer.
							addOrUpdateCandidateAndAddToList(
								aList,
								aUserColumnValue,
								aExistingMemberInfo,
								aUserFileValue,
								aPlainTextPassWord,
								aSubscriberRegistrationDataAsJson,
								theStoredConnection,
								new ZProfileChangeSourceDetails(
									aRequest.
										getRemoteAddr(),
									aRequest.
										getHeader(
											"user-agent"
										)
								),
								new ZSubscriptionChangeSourceDetails(
									SubscriptionChangeSource.SUBSCRIBER_ADD,
									aRequest.
										getRemoteAddr(),
									null
								)
							).
							mSubscriberSeqNo;

					theStoredConnection.commit();

					LoginAction.
						logInSubscriberForContainer(
							theSession,
							aListContainer,
							theAddress,
							aPlainTextPassWord,
							theSubscriberSeqNo
						);

					theSession.setAttribute(
						AreaAction.FRESH_SUBSCRIBER_SESSION_KEY,
						aList.getCustomizationId()
					);

					return
						addContainerToForward(
							aActionMapping.
								findForward("area"),
							aListContainer,
							aRequest
						);

				}

			}
			catch (ListRecipients.InvalidZeroRecipientsException theException) {

					theSession.setAttribute(
						MessageDetails.SESSION_KEY,
						new MessageDetails(
							MessageDetails.ERROR_SENDING_CONFIRM_EMAIL,
							new String[] {Util.encodeHTMLString(theAddress)},
							addContainerToURL(
								aActionMapping.
									findForward("subscribe").
									getPath(),
								aListContainer,
								aRequest
							).
								toString()
						)
					);

			}
			catch (HostedUtil.ZXAddressOnSuppressionListException theException) {

				theSession.setAttribute(
					MessageDetails.SESSION_KEY,
					new MessageDetails(
						MessageDetails.ADDRESS_ON_SUPPRESSION_LIST,
						new String[] {Util.encodeHTMLString(theException.mAddress)},
						addContainerToURL(
							aActionMapping.
								findForward("subscribe").
								getPath(),
							aListContainer,
							aRequest
						).
							toString()
					)
				);

			}
			catch (HostedUtil.ZXAddressAlreadyInContainer theException) {

				theSession.setAttribute(
					MessageDetails.SESSION_KEY,
					new MessageDetails(
						MessageDetails.ADDRESS_ALREADY_IN_CONTAINER,
						new String[] {
							Util.encodeHTMLString(theException.mAddress),
							Util.encodeHTMLString(aListContainer.getmName()),
							getLoginPageLink(
								aActionMapping,
								aRequest,
								aListContainer,
								theException.mAddress
							)
						},
						addContainerToURL(
							aActionMapping.
								findForward("subscribe").
								getPath(),
							aListContainer,
							aRequest
						).
							toString()
					)
				);

			}
			catch (HostedUtil.ZXAlreadySubscribedToList theException) {

				// The list named here comes from the exception's list seq no, looked up in the
				// container, which can differ from aList.
				theSession.setAttribute(
					MessageDetails.SESSION_KEY,
					new MessageDetails(
						MessageDetails.ADDRESS_ALREADY_ON_LIST,
						new String[] {
							Util.encodeHTMLString(theException.mAddress),
							Util.encodeHTMLString(aListContainer.getHostedList(theException.mListSeqNo).getDisplayName())
						},
						addContainerToURL(
							aActionMapping.
								findForward("subscribe").
								getPath(),
							aListContainer,
							aRequest
						).
							toString()
					)
				);

			}
			catch (HostedListBase.ZXCreateHostedListException theException) {

				// As in addSubscriberToList, the localized message text is appended only when a
				// message key is present.
				if(theException.mMessageKey != null) {

					throw new InternalServerException(
						"Error creating hosted list " +
							aList.getmSeqNo() +
							" for subscriber: " +
							HostedUtil.getSubscriberPageBundle(aListContainer).getString(theException.mMessageKey),
						theException
					);

				}
				else {

					throw new InternalServerException(
						"Error creating hosted list " +
							aList.getmSeqNo() +
							" for subscriber",
						theException
					);

				}

			}
			catch (ZXObjectStoreException | SQLException theException) {

				throw new InternalServerException(
					"Could not add subscriber to container and list",
					theException
				);

			}

			// Handled failures reach this point with their message already stored in the session.
			return
				addContainerToForward(
					aActionMapping.
						findForward("message"),
					aListContainer,
					aRequest
				);

		}

	}

}
