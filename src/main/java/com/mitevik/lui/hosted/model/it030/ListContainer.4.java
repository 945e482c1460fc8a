package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.function.BiConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.developmentUtil.DevelopmentUtil;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.QueuableDoubleOptinConfirmationMailDelivery;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ListContainer
	extends HostedObjectBase
	implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {

	/**
	 * Computed once when the class is initialised, so every member added through addMember in this
	 * process gets the same digest.
	 */
	private static final String INITIAL_DUMMY_SUBSCRIBER_PASSWORD = PasswordUtil.digestPassword(HostedUtil.createRandomPassword());

	/**
	 * volatile makes a new charset visible to all threads without taking the lock.
	 */
	private volatile String mCharset;

	public Object[] 
	getSubscriberValues(
		long subscriberSeqNo,
		SubscriberValuesType typeOfValuesToGet,
		Connection connection)
		throws SQLException, InternalServerException {

		// Only checked with assertions enabled. Without them, a missing table shows up as an
		// SQLException from the query.
		assert mTableCreated : "Table has not been created yet";

		try (final Sync.Lock readLock = Sync.getReadLock(this)) {

			try (final ConnectionGetter connectionGetter = new ConnectionGetter(connection)) {

				try (final PreparedStatement statement =
					connectionGetter.mConn.prepareStatement(
						this.mTableWrapper.getmDatabaseTable().getTableDefinition().getSelectSQL() +
						" where " + this.getSeqNoColumnName() + "=?")
					) {

					statement.setLong(1, subscriberSeqNo);

					final ResultSet result = statement.executeQuery();

					// Only the first row is read, and no row gives null.
					if (result.next() == false) {
						//empty set
						return null;
					}

					Object[] newUserValues = null;
					String[] newSystemValues = null;
					// USER_SINGLE reads the user values starting at result set column 1. USER_ALL
					// and the default case also take the seq no and connection.
					if (typeOfValuesToGet == SubscriberValuesType.USER_SINGLE) {

						newUserValues =
							HostedUtil.getUserValuesFromResultSet(
								result,
								this.getmOwner(),
								this.mUserColumns,
								1,
								this.getmCharset()
							);

						return newUserValues;
					}
					else if (typeOfValuesToGet == SubscriberValuesType.USER_ALL) {

						newUserValues =
							HostedUtil
								.getUserColumnAllInternalValues(
									subscriberSeqNo,
									result,
									this.mUserColumns,
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL),
									this.getmCharset(),
									this.getmOwner(),
									connectionGetter.mConn
								);

						return newUserValues;
					}
					else if (typeOfValuesToGet == SubscriberValuesType.SYSTEM) {

						//values from system cols
						newSystemValues =
							HostedUtil
								.getSystemValuesFromResultSetAsStrings(
									result,
									this.mTableWrapper.getSystemColumns(),
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL),
									this.getmCharset()
								);

						return newSystemValues;
					}
					else {
						//all

						//values from user cols
						newUserValues =
							HostedUtil
								.getUserColumnAllInternalValues(
									subscriberSeqNo,
									result,
									this.mUserColumns,
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL),
									this.getmCharset(),
									this.getmOwner(),
									connectionGetter.mConn
								);

						//values from system cols
						newSystemValues =
							HostedUtil
								.getSystemValuesFromResultSetAsStrings(
									result,
									this.mTableWrapper.getSystemColumns(),
									this.getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL),
									this.getmCharset()
								);

						//combine to final object array
						final Object[] combineValues = new Object[newUserValues.length + newSystemValues.length];
						System.arraycopy(newUserValues, 0, combineValues, 0, newUserValues.length);
						System.arraycopy(newSystemValues, 0, combineValues, newUserValues.length, newSystemValues.length);

						return combineValues;
					}
				}
			}
		}
	}

	public String getSubscriberPasswordDigest(long subscriberSeqNo, Connection connection)
		throws SQLException, InternalServerException {

		try (final Sync.Lock readLock = Sync.getReadLock(this)) {

			final Object[] systemValues = this.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.SYSTEM, connection);
			if (systemValues == null) {
				return null;
			}

			//password digest system column
			return (String)systemValues[2];
		}
	}

	@NotNull
	public ZMemberInfo
	addMember(
		final Object[] origUserValues,
		@NotNull ZMemberInfo info,
		final String token,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final Connection currentConnection,
		final long subscribeTime
	) throws
		HostedUtil.ZXAddressAlreadyInContainer,
			HostedUtil.ZXAddressAlreadyPendingForConfirmation,
			ZXObjectStoreException,
			SQLException,
			InternalServerException,
			HostedUtil.ZXAddressOnSuppressionListException
	{

		assert checkIfDatabaseWriteAllowed(this);
		boolean tableCreated = false;

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final String emailAddress = (String)origUserValues[0];

			// Checked before the table is created, so a suppressed address never causes a table to
			// be created.
			if (LUIMain.getSuppressionListCache().getListForScope(this.getmOwner()).isAddressSuppressed(emailAddress, connectionGetter.mConn)) {
				throw new HostedUtil.ZXAddressOnSuppressionListException(emailAddress);
			}

			// The table is created lazily by the first add. The flag records that this call
			// created it, so the catch block can drop it again if the add fails.
			if (this.mTableCreated == false) {
				this.createTable(connectionGetter.mConn);
				tableCreated = true;
			}

			// A seq no of -1 means the address is unknown here. Any other value is rejected, and
			// mConfirmed picks which exception is thrown.
			if (info.getSeqNo() > -1) {
				if (info.mConfirmed) {
					throw new HostedUtil.ZXAddressAlreadyInContainer(emailAddress, info.getSeqNo());
				}
				else {
					throw new HostedUtil.ZXAddressAlreadyPendingForConfirmation(emailAddress, info.getSeqNo());
				}
			}

			// A seq no is only drawn after all rejection checks have passed.
			final long subscriberSeqNo = getNextSubscriberSeqNo();

			//set system values
			final Object[] systemCols = new Object[this.mTableWrapper.getSystemColumns().length];
			// This is the system column layout that other code indexes by position. 0 is the seq
			// no, 1 the upper-cased address, 2 the password digest, 3 the token, 4 the subscribe
			// time, 5 the manual flag, 6 the upload ID and 7 the change source. Index 2 is read
			// back in getSubscriberPasswordDigest, and index 3 in
			// addExistingMemberOrCandidateToList.
			systemCols[0] = subscriberSeqNo;
			systemCols[1] = emailAddress.toUpperCase();
			systemCols[2] = INITIAL_DUMMY_SUBSCRIBER_PASSWORD;
			systemCols[3] = token;
			systemCols[4] = subscribeTime;
			systemCols[5] = changeSourceDetails.mChangeSource.isManualChange();
			systemCols[6] = changeSourceDetails.mChangeSource.getUploadID();
			systemCols[7] = SubscriptionChangeSource.ADMIN_ADD.toString();

			this.mTableWrapper.insertSubscriberTableRow(
				this.getmCharset(),
				this.mUserColumns,
				origUserValues,
				0,
				systemCols,
				connectionGetter.mConn
			);

			this.insertSubscriberMultiValues(subscriberSeqNo, origUserValues, 0, connectionGetter.mConn);

			//adjust number of recipients
			this.adjustConfirmedSubscriberCount(connectionGetter.mConn, 1);
			connectionGetter.commit();

			// Logging happens after the commit, so a failed commit leaves no log entry.
			LUIMain.sChangeLogger.log(ZSubscriptionChangeSourceDetails.ADMIN_ADD, this.mSeqNo, emailAddress);
			LUIMain.sChangeLogger.logConsent(changeSourceDetails, this, emailAddress, origUserValues);

			return
				new ZMemberInfo(
					subscriberSeqNo,
					true
				);
		}
		catch (SQLException | InternalServerException se) {
			//container table must not exist after failed create
			if (tableCreated) {
				// The rollback comes before the drop so that the half-done insert is discarded
				// before the table goes away.
				currentConnection.rollback();
				try {
					this.dropTable(false);
				} catch (SQLException ex) {
					//ignore
				}
			}
			//...and re-throw
			throw se;
		}
	} //addMember

	public long
	addMemberAndAddToList(
		final HostedListBase hostedList,
		final Object[] origUserValues,
		@NotNull ZMemberInfo info,
		final ExposedUserValues exposedUserValues,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2,
		final Connection currentConnection
	) throws
		HostedUtil.ZXAlreadySubscribedToList,
		HostedUtil.ZXAddressAlreadyInContainer,
		HostedUtil.ZXAddressAlreadyPendingForConfirmation,
		HostedListBase.ZXCreateHostedListException,
		ZXObjectStoreException,
		SQLException,
		InternalServerException,
		HostedUtil.ZXAddressOnSuppressionListException
	{
		assert this.getHostedList(hostedList.getmSeqNo()) == hostedList;
		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final Object[] userValues = new Object[this.mUserColumns.sizeOfAll()];
			// Only the first sizeOfAll values are copied, giving addMember its own array. Any
			// list-specific values after them reach addSubscriberToList through origUserValues.
			System.arraycopy(origUserValues, 0, userValues, 0, userValues.length);

			final String securityToken = HostedUtil.createRandomToken();

			final String emailAddress = (String)origUserValues[0];

			//add in list container, if it is not already contained
			if (
				info.getSeqNo() > -1
				&&
				hostedList.isSubscribed(info.getSeqNo(), connectionGetter.mConn)
			) {
				throw new HostedUtil.ZXAlreadySubscribedToList(emailAddress, info.getSeqNo(), hostedList.getmSeqNo());
			}

			//not yet in container: add it first
			if (info.getSeqNo() == -1) {
				// info is replaced only when the address is new. An existing, unsubscribed seq no
				// keeps the info passed in.
				info =
					this.addMember(
						userValues,
						info,
						securityToken,
						changeSourceDetails,
						connectionGetter.mConn,
						exposedUserValues == null ? System.currentTimeMillis() : exposedUserValues.getSubscribeTime()
					);
			}

			//add to hosted list
			this.addSubscriberToList(
				hostedList,
				info,
				origUserValues,
				this.mUserColumns.sizeOfAll(),
				exposedUserValues,
				securityToken,
				true,
				changeSourceDetails,
				changeSourceDetails2,
				connectionGetter.mConn
			);

			connectionGetter.commit();

			return info.getSeqNo();

		}
	} //addMemberAndAddToList

		public ZConfirmationInfo
		addOrUpdateCandidate(
			final Object[] origUserValues,
			final ZMemberInfo info,
			final String password,
			String securityToken,
			final int hostedListSeqNo,
			final String forwardToFriendConversionData,
			final Connection currentConnection
		) throws
			HostedUtil.ZXAddressAlreadyInContainer,
			ZXObjectStoreException,
			SQLException,
			InternalServerException,
			HostedUtil.ZXAddressOnSuppressionListException,
			ListRecipients.InvalidZeroRecipientsException
		{

		assert checkIfDatabaseWriteAllowed(this);

		boolean tableCreated = false;
		String emailAddress = (String)origUserValues[0];
		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			if (LUIMain.getSuppressionListCache().getListForScope(this.getmOwner()).isAddressSuppressed(emailAddress, connectionGetter.mConn)) {
				throw new HostedUtil.ZXAddressOnSuppressionListException(emailAddress);
			}


			if (this.mTableCreated == false) {
				this.createTable(connectionGetter.mConn);
				tableCreated = true;
			}

			if (info.getSeqNo() > -1) {
				throw new HostedUtil.ZXAddressAlreadyInContainer(emailAddress, info.getSeqNo());
			}

			// From here until the finally block, the caller's index 0 holds something other than
			// the address. The finally block restores it on every exit path, including exceptions.
			origUserValues[0] = null;

			final ZConfirmationInfo existingConfirmation =
				PendingDoubleOptinConfirmationsTableTask.getInstance().getConfirmationEntryForEMail(
					emailAddress,
					this.getmSeqNo(),
					connectionGetter.mConn
				);

			// A returned entry whose mSubscriberSeqNo is -1 is treated as no pending confirmation
			// for this address in this container.
			String confirmationID = existingConfirmation.mConfirmationID;
			final long subscriberSeqNo;
			QueuableDoubleOptinConfirmationMailDelivery confirmationMailDelivery;
			if (existingConfirmation.mSubscriberSeqNo == -1) {

				//create entry in hosted object / list container
				subscriberSeqNo = getNextSubscriberSeqNo();
				// Candidate rows store ".<seqNo>" in place of the address, e.g. seqNo 42 gives
				// ".42". A leading '.' is how addExistingMemberOrCandidateToList later recognises
				// a candidate.
				origUserValues[0] = "." + subscriberSeqNo;

				//set system values
				final Object[] newSystemValues = new Object[this.mTableWrapper.getSystemColumns().length];
				newSystemValues[0] = subscriberSeqNo;
				newSystemValues[1] = "." + String.valueOf(subscriberSeqNo);	  //use seqNo as dummy
				newSystemValues[2] = PasswordUtil.digestPassword(password);
				newSystemValues[3] = securityToken;
				newSystemValues[4] = System.currentTimeMillis();
				newSystemValues[5] = true;
				newSystemValues[6] = -1;
				newSystemValues[7] = SubscriptionChangeSource.SUBSCRIBER_ADD.toString();

				this.mTableWrapper.insertSubscriberTableRow(
					this.getmCharset(),
					this.mUserColumns,
					origUserValues,
					0,
					newSystemValues,
					connectionGetter.mConn
				);

				this.insertSubscriberMultiValues(subscriberSeqNo, origUserValues, 0, connectionGetter.mConn);

				//adjust number of recipients
				this.adjustUnconfirmedSubscriberCount(connectionGetter.mConn, 1);

				//create confirmation mail
				confirmationMailDelivery =
					new QueuableDoubleOptinConfirmationMailDelivery(
						connectionGetter.mConn,
						this.getmOwner(),
						this,
						subscriberSeqNo,
						emailAddress,
						false,
						forwardToFriendConversionData,
						hostedListSeqNo
					);
				// The ID of the new delivery replaces the one taken from the lookup result.
				confirmationID = confirmationMailDelivery.getConfirmationID();

			} //if (existingConfirmation.mSubscriberSeqNo == -1)
			else {

				//update existing entry
				subscriberSeqNo = existingConfirmation.mSubscriberSeqNo;

				origUserValues[0] = "." + subscriberSeqNo;

				//update system values
				final Object[] newSystemValues = new Object[this.mTableWrapper.getSystemColumns().length];
				// Only the password digest, time and flag get new values here. The seq no, address
				// key, token, upload ID and source are given Null.NULL, unlike in the insert
				// branch.
				newSystemValues[0] = Null.NULL;
				newSystemValues[1] = Null.NULL;
				newSystemValues[2] = PasswordUtil.digestPassword(password);
				newSystemValues[3] = Null.NULL;
				newSystemValues[4] = System.currentTimeMillis();
				newSystemValues[5] = true;
				newSystemValues[6] = Null.NULL;
				newSystemValues[7] = Null.NULL;

				this.mTableWrapper.updateSubscriberTableRow(
					this.getmCharset(),
					this.mUserColumns,
					origUserValues,
					0,
					newSystemValues,
					this.getSeqNoColumnName(),
					subscriberSeqNo,
					connectionGetter.mConn
				);

				this.updateSubscriberMultiValues(subscriberSeqNo, origUserValues, 0, connectionGetter.mConn);

				//get pending confirmation mail
				confirmationMailDelivery =
					PendingDoubleOptinConfirmationsTableTask.getInstance().getEntryForId(
						confirmationID,
						connectionGetter.mConn
					);
			}

			// The assignment runs only when assertions are enabled. With fake sample data
			// generation active, it then sets the delivery to null before the send call. A freshly
			// created object never equals any reference, so this assert can never fail.
			assert (confirmationMailDelivery = DevelopmentUtil.isFakeSampleDataGenerationActive() ? null : confirmationMailDelivery) != new Object();

			NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(
				confirmationMailDelivery,
				connectionGetter.mConn
			);

			connectionGetter.commit();

			// The caller's ZMemberInfo is updated in place, which is why mSeqNo is not final.
			// addOrUpdateCandidateAndAddToList then passes this same object to addSubscriberToList
			// with the new seq no.
			info.mSeqNo = subscriberSeqNo;

			return
				new ZConfirmationInfo(
					confirmationID,
					subscriberSeqNo,
					emailAddress,
					forwardToFriendConversionData,
					null
				);

		} catch (SQLException | InternalServerException | ListRecipients.InvalidZeroRecipientsException se) {
				//container table must not exist after failed create
				if (tableCreated) {
					try {
						this.dropTable(false);
					} catch (SQLException ex) {
						//ignore
					}
				}

				throw se;

		} finally {
			// The caller always gets its original address back at index 0.
			origUserValues[0] = emailAddress;
		}
	} // addOrUpdateCandidate

	public ZConfirmationInfo
	addOrUpdateCandidateAndAddToList(
		final HostedListBase hostedList,
		final Object[] origUserValues,
		final ZMemberInfo info,
		final ExposedUserValues exposedUserValues,
		final String password,
		final String forwardToFriendConversionData,
		final Connection currentConnection,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2
	) throws
		HostedUtil.ZXAddressAlreadyInContainer,
		HostedUtil.ZXAlreadySubscribedToList,
		HostedListBase.ZXCreateHostedListException,
		ZXObjectStoreException,
		SQLException,
		InternalServerException,
		HostedUtil.ZXAddressOnSuppressionListException,
		ListRecipients.InvalidZeroRecipientsException {

		assert checkIfDatabaseWriteAllowed(this);
		assert this.getHostedList(hostedList.getmSeqNo()) == hostedList;

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final Object[] userValues = new Object[this.mUserColumns.sizeOfAll()];
			// addOrUpdateCandidate gets this copy, so its temporary changes to index 0 never touch
			// origUserValues.
			System.arraycopy(origUserValues, 0, userValues, 0, userValues.length);

			final String securityToken = HostedUtil.createRandomToken();

			//add in list container, if it is not already contained
			final ZConfirmationInfo confirmationInfo =
				this.addOrUpdateCandidate(
					userValues,
					info,
					password,
					securityToken,
					Integer.parseInt(hostedList.getmSeqNo()),
					forwardToFriendConversionData,
					connectionGetter.mConn
				);

			//check, if the newly created recipient or the existing one is in the hosted list already
			if (hostedList.isSubscribed(confirmationInfo.mSubscriberSeqNo, connectionGetter.mConn)) {
				throw new HostedUtil.ZXAlreadySubscribedToList(
					confirmationInfo.mEMailAddress,
					confirmationInfo.mSubscriberSeqNo,
					hostedList.getmSeqNo()
				);
			}

			//add to hosted list
			try {
				origUserValues[0] = "." + confirmationInfo.mSubscriberSeqNo;
				this.addSubscriberToList(
					hostedList,
					info,
					origUserValues,
					this.mUserColumns.sizeOfAll(),
					exposedUserValues,
					securityToken,
					false,	//addOrUpdateCandidate has done confirmation mail delivery
					changeSourceDetails,
					changeSourceDetails2,
					connectionGetter.mConn
				);

				//add confirmation entry for the subscribed list
				String newLetterOptions = null;
				if (hostedList instanceof HostedListservList) {
					newLetterOptions = ((HostedListservList)hostedList).getDefaultOptionsSetting(exposedUserValues);
				}

				// Links the pending confirmation to this list. The options are the listserv
				// defaults, or null for any other list type.
				PendingDoubleOptinConfirmationsTableTask.addConfirmationInfoForSubscribedList(
					confirmationInfo.mConfirmationID,
					Integer.parseInt(hostedList.getmSeqNo()),
					connectionGetter.mConn,
					newLetterOptions
				);
			}
			finally {
				// !!! restore origUserValues[0] because it might be a dummy
				origUserValues[0] = confirmationInfo.mEMailAddress;
			}

			connectionGetter.commit();

			return confirmationInfo;
		}
	} //addOrUpdateCandidateAndAddToList

	public void
	addExistingMemberOrCandidateToList(
		final HostedListBase hostedList,
		final ZMemberInfo info,
		final Object[] a_origUserValues,
		final ExposedUserValues exposedUserValues,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2,
		final Connection currentConnection,
		final BiConsumerXA<String, String> difCallback
	) throws
		HostedUtil.ZXSubscriberSeqNoChanged,
		HostedUtil.ZXSeqNoNotInContainer,
		HostedUtil.ZXAlreadySubscribedToList,
		HostedListBase.ZXCreateHostedListException,
		SQLException,
		InternalServerException,
		ZXObjectStoreException
	{
		assert this.mTableCreated : "Table has not been created yet";
		assert this.getHostedList(hostedList.getmSeqNo()) == hostedList;
		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter connectionGetter = new ConnectionGetter(currentConnection)) {

			final String emailAddressProvidedByUser = (String)a_origUserValues[0];

			// get possible existing record
			final Object[] userValuesOfSubscriber = this.getSubscriberValues(info.getSeqNo(), SubscriberValuesType.ALL, connectionGetter.mConn);
			if (userValuesOfSubscriber == null) {

				// No row for the given seq no. Looking up the address decides whether it is
				// unknown or now stored under another seq no.
				final ZMemberInfo memberInfo = this.getMemberInfo(emailAddressProvidedByUser, connectionGetter.mConn);

				if (memberInfo.getSeqNo() == -1) {
					//seqNo does not exist
					throw new HostedUtil.ZXSeqNoNotInContainer(info.getSeqNo());
				} else {
					//address exists with a different seqNo
					throw new HostedUtil.ZXSubscriberSeqNoChanged(emailAddressProvidedByUser, memberInfo.getSeqNo());
				}

			} else {
				/**
				 * Register subscriber with email or .<seqno> if candidate
				 */

				// already subscribed to the list?
				if (hostedList.isSubscribed(info.getSeqNo(), connectionGetter.mConn)) {
					throw new HostedUtil.ZXAlreadySubscribedToList(emailAddressProvidedByUser, info.getSeqNo(), hostedList.getmSeqNo());
				}

				// is it a candidate?
				final String recipientEmailAddress = (String)userValuesOfSubscriber[0];
				final boolean asConfirmed;
				// A stored address starting with '.' marks an unconfirmed candidate, whose real
				// address lives in its pending confirmation entry.
				if (recipientEmailAddress.charAt(0) == '.') {

					String newLetterOptions = null;
					if (hostedList instanceof HostedListservList) {
						newLetterOptions = ((HostedListservList)hostedList).getDefaultOptionsSetting(exposedUserValues);
					}

					//it is a candidate:
					final ZConfirmationInfo confirmationInfo = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(
						info.getSeqNo(),
						this.mSeqNo,
						connectionGetter.mConn
					);

					//differing address?
					if (!emailAddressProvidedByUser.equalsIgnoreCase(confirmationInfo.mEMailAddress) && difCallback != null) {
						difCallback.accept(emailAddressProvidedByUser, confirmationInfo.mEMailAddress);
					}

					// add confirmation entry for the subscribed list
					PendingDoubleOptinConfirmationsTableTask.addConfirmationInfoForSubscribedList(confirmationInfo.mConfirmationID,
						Integer.parseInt(hostedList.getmSeqNo()),
						connectionGetter.mConn,
						newLetterOptions
					);

					asConfirmed = false;
				} else {
					//differing address?
					if (!emailAddressProvidedByUser.equalsIgnoreCase(recipientEmailAddress) && difCallback != null) {
						difCallback.accept(emailAddressProvidedByUser, recipientEmailAddress);
					}

					// it is a subscriber:
					asConfirmed = true;
				}

				// merge
				final Object[] userValuesOfAll = new Object[a_origUserValues.length];
				int destPosition = this.mUserColumns.sizeOfAll();
				System.arraycopy(userValuesOfSubscriber, 0, userValuesOfAll, 0, destPosition);
				System.arraycopy(a_origUserValues, destPosition, userValuesOfAll, destPosition, a_origUserValues.length - destPosition);

				// add
				this.addSubscriberToList(
					hostedList,
					info,
					userValuesOfAll,
					destPosition,
					exposedUserValues,
					(String)userValuesOfSubscriber[destPosition + 3], // reuse token
					asConfirmed,
					changeSourceDetails,
					changeSourceDetails2,
					connectionGetter.mConn
				);
			}

			connectionGetter.commit();
		}
	} //addExistingMemberOrCandidateToList

	/**
	 * Add subscriber to list
	 * @param hostedList
	 * @param info
	 * @param fullRecord
	 * @param destPosition
	 * @param exposedUserValues
	 * @param securityToken
	 * @param asConfirmed
	 * @param changeSourceDetails
	 * @param changeSourceDetails2
	 * @param connection
	 * @throws ZXCreateHostedListException
	 * @throws SQLException
	 * @throws InternalServerException
	 * @throws ZXObjectStoreException
	 */
	private void
	addSubscriberToList(
		final HostedListBase hostedList,
		final ZMemberInfo info,
		final Object[] fullRecord,
		final int destPosition,
		final ExposedUserValues exposedUserValues,
		final String securityToken,
		final boolean asConfirmed,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final ZSubscriptionChangeSourceDetails changeSourceDetails2,
		final Connection connection
	) throws
		HostedListBase.ZXCreateHostedListException,
		SQLException,
		InternalServerException,
		ZXObjectStoreException {

		assert checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter connectionGetter = new ConnectionGetter(connection)) {

			hostedList.addSubscriberToList(
				info.getSeqNo(),
				fullRecord,
				destPosition,
				exposedUserValues,
				securityToken,
				asConfirmed,
				changeSourceDetails,
				connectionGetter.mConn,
				this.mSeqNo,
				this.mCharset,
				changeSourceDetails2
			);

			connectionGetter.commit();
		}
	} //addSubscriberToList

	/**
	 * Updates the member with the given seqNo
	 * @param subscriberSeqNo
	 * @param updateValues
	 * @param changeSourceDetails
	 * @param isKeepingExistingCandidate
	 * @param connection
	 * @throws ZXSeqNoNotInContainer
	 * @throws ZXObjectStoreException
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public ZUpdateResult
	updateMember(
		final long subscriberSeqNo,
		final Object[] updateValues,
		final ZProfileChangeSourceDetails changeSourceDetails,
		final boolean isKeepingExistingCandidate,
		final Connection connection)
		throws
			HostedUtil.ZXSeqNoNotInContainer,
			ZXObjectStoreException,
			SQLException,
			InternalServerException,
			HostedUtil.ZXAddressOnSuppressionListException,
			HostedUtil.ZXAddressAlreadyInContainer {

		// Wraps the seq no as an unconfirmed ZMemberInfo.
		return
			this.updateMember(
				new ZMemberInfo(subscriberSeqNo),
				updateValues,
				changeSourceDetails,
				isKeepingExistingCandidate,
				connection
			);
	} // updateMember

	public static class ZUpdateResult {
		public final boolean mWasAlreadyConfirmed;
		public final boolean mWasUpdated;

		public ZUpdateResult(final boolean a_wasAlreadyConfirmed, final boolean a_wasUpdated) {
			this.mWasAlreadyConfirmed = a_wasAlreadyConfirmed;
			this.mWasUpdated = a_wasUpdated;
		}
	}

	/**
	 * A seq no of -1 means the address is not in this container. mConfirmed separates members from
	 * pending candidates.
	 */
	public static class ZMemberInfo {

		private long mSeqNo;
		public final boolean mConfirmed;

		/**
		 * Defaults to unconfirmed.
		 */
		public ZMemberInfo(final long a_seqNo) {
			this(a_seqNo, false);
		}

		public ZMemberInfo(final long a_seqNo, final boolean a_confirmed) {
			this.mSeqNo = a_seqNo;
			this.mConfirmed = a_confirmed;
		}

		public long getSeqNo() {
			return this.mSeqNo;
		}
	}

	/**
	 * Instances built in this class always pass null for mUserValuesOfExternalProfileFieldChange.
	 */
	public static class ZConfirmationInfo {

		public final String mConfirmationID;
		public final long mSubscriberSeqNo;
		public final String mEMailAddress;
		public final String mForwardToFriendConversionData;
		public final String mUserValuesOfExternalProfileFieldChange;

		public ZConfirmationInfo(
			final String a_confirmationID,
			final long a_subscriberSeqNo,
			final String a_eMailAddress,
			final String a_forwardToFriendConversionData,
			final String a_userValuesOfExternalProfileFieldChange
		) {
			this.mConfirmationID = a_confirmationID;
			this.mSubscriberSeqNo = a_subscriberSeqNo;
			this.mEMailAddress = a_eMailAddress;
			this.mForwardToFriendConversionData = a_forwardToFriendConversionData;
			this.mUserValuesOfExternalProfileFieldChange = a_userValuesOfExternalProfileFieldChange;
		}
	}

}
