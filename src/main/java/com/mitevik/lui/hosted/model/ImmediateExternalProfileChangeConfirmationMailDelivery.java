/*
 * Records a pending change to a subscriber's profile field values and prepares the immediate mail
 * that asks the subscriber to confirm it. The base constructor calls
 * insertOrUpdateConfirmationRecord, which always inserts a new pending row holding a fresh
 * confirmation ID, the scope, container, list, subscriber, expiration time and encoded values.
 * Only after that does this constructor store the list number, columns and raw values.
 * prepareForDelivery then checks that the container and list still exist and pairs each column's
 * display name with display text for its new value. It fills the placeholders, including the
 * confirmation ID, and builds the mail content, setting mDeliveryToBeProcessed only when every
 * step succeeds.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.action.ConfirmExternalProfileChangesAction;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Delivery of an external profile change confirmation mail that is delivered immediately.
 */
public class ImmediateExternalProfileChangeConfirmationMailDelivery extends ImmediateNotificationMailDelivery {
	/**
	 * A negative value means no specific list: prepareForDelivery then skips the list lookup and
	 * passes no customization id. Zero counts as a real list, because the check is greater than
	 * -1.
	 */
	private final int mListSeqNo; // kept here since the parent class does not store the list sequence number
	private final UserColumns mUserColumns;
	/**
	 * Read by index alongside mUserColumns' full column set, so it must have at least sizeOfAll()
	 * entries or prepareForDelivery fails with an index error.
	 */
	private final Object[]  mUserValues;

	/**
	 * Constructor.
	 *
	 * @param scope the Scope
	 * @param container the container
	 * @param subscriberSeqNo the seqno of the subscriber user
	 * @param subscriberAddress the address of the subscriber whose profile should be changed
	 * @param listSeqNo the sequence number of the list to change the profile for, a value of &lt;0 indicates no specific list
	 * @param newPasswordOrUnchangedMarker the new password to set, or a marker for an unchanged password
	 * @param userValues object array with the non-password field values
	 * @param connection the Connection to use
	 * @param userColumns The UserColumns for the hosted user
	 * @throws SQLException in case of a db error
	 */
	public ImmediateExternalProfileChangeConfirmationMailDelivery(CacheScope scope,
																  ListContainer container,
																  long subscriberSeqNo,
																  String subscriberAddress,
																  int listSeqNo,
																  String newPasswordOrUnchangedMarker,
																  Object[] userValues,
																  Connection connection,
																  UserColumns userColumns)
			throws SQLException {
		// A null confirmation ID is passed because the base constructor calls
		// insertOrUpdateConfirmationRecord, which creates the ID. The encoded password marker and
		// values become the USER_VALUES text of the pending row.
		super(null, scope, container, listSeqNo, subscriberSeqNo, subscriberAddress, ConfirmExternalProfileChangesAction.encodeUserValues(
				newPasswordOrUnchangedMarker, userValues), connection );
		// These assignments run after super() returns, so during the database insert the three
		// fields still hold 0 or null; insertOrUpdateConfirmationRecord must use only its
		// parameters.
		mListSeqNo =listSeqNo;
		mUserColumns = userColumns;
		mUserValues = userValues;
	}

	@Override
	protected void insertOrUpdateConfirmationRecord(CacheScope scope, int containerSeqNo, int listSeqNo, long subscriberSeqNo, String modifiedUserValues, Connection connection)
			throws SQLException {
		// Resources close in reverse order, so the statement is closed before the connection
		// getter.
		try (ConnectionGetter g = new ConnectionGetter(connection);
			 PreparedStatement insertPstmt = g.mConn.prepareStatement(PendingExternalProfileUpdatesTable.get().getTableDefinition().getInsertSQL())) {
			// Unlike the password variant, no existing row is looked up here; every construction
			// inserts a new row with a newly drawn ID, which later fills the CONFIRM_LINK
			// placeholder.
			mConfirmationID = PendingExternalProfileChangesTableTask.getInstance().getUnusedConfirmationId(HostedUtil.createRandomToken());
			insertPstmt.setString(PendingExternalProfileUpdatesTable.Col.ID.getJDBCIndex(), mConfirmationID);
			DBUtil.setLuiIDFromScope(scope, insertPstmt, PendingExternalProfileUpdatesTable.Col.LUI_ID.getJDBCIndex(), PendingExternalProfileUpdatesTable.Col.LUI_ID_TYPE.getJDBCIndex());
			insertPstmt.setInt(PendingExternalProfileUpdatesTable.Col.CONTAINER_SEQ_NO.getJDBCIndex(), containerSeqNo);
			insertPstmt.setInt(PendingExternalProfileUpdatesTable.Col.LIST_SEQ_NO.getJDBCIndex(), listSeqNo);
			insertPstmt.setLong(PendingExternalProfileUpdatesTable.Col.SUBSCRIBER_SEQ_NO.getJDBCIndex(), subscriberSeqNo);
			// The setting is in hours. With the default of 96 the expiration is now plus 96 × 3600
			// × 1000 = 345,600,000 ms, which is four days.
			long expirationTime = System.currentTimeMillis() + LUIMain.sIniValues.getIniLong(LUIIni.Entry.EXTERNAL_PROFILE_EDIT_CONFIRM_EXPIRATION, 96L) * 3600 * 1000;
			insertPstmt.setLong(PendingExternalProfileUpdatesTable.Col.EXPIRATION_TIME.getJDBCIndex(), expirationTime);
			insertPstmt.setString(PendingExternalProfileUpdatesTable.Col.USER_VALUES.getJDBCIndex(), modifiedUserValues);
			insertPstmt.executeUpdate();
			g.commit();
		}
	}

	@Override
	public void prepareForDelivery(Connection connection) throws InternalServerException {
		// Cleared first, so that both early returns below and a thrown exception leave the
		// delivery switched off.
		mDeliveryToBeProcessed = false;
		// initContainer sets mContainer to null if the container cache reports the entry as
		// deleted.
		initContainer();
		if (mContainer == null ) return;

		try {
        	// create placeholders, then delivery
			ListContainerNotificationMailType containerMailType;

			// The single-list placeholder type is used only when the default layout is V1 and the
			// mode is not MULTIPLE. Any other layout gets the general type, even though the mail
			// data below picks its type by membership mode alone.
			containerMailType= mContainer.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1 &&
						mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE
						? ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST
						: ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT;


			NotificationMailPlaceholderValues placeholderValues =
					new NotificationMailPlaceholderValues(containerMailType, mContainer, false);
            placeholderValues.put(NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, mToAddress);
            HostedListBase hostedList = null;
            if ( mListSeqNo > -1) {
            	hostedList = mContainer.getHostedList(String.valueOf(mListSeqNo));
            	// Returns with mDeliveryToBeProcessed still false, so no mail is sent for a list
            	// that no longer exists.
            	if (hostedList == null) return; // hosted list no longer exists
            }
            placeholderValues.put(NotificationMailPlaceholder.LIST_OR_GROUP_NAME, mContainer.getListOrGroupNameForDisplay());
            // The placeholder receives the bare confirmation ID, not a complete URL.
            placeholderValues.put(NotificationMailPlaceholder.CONFIRM_LINK, mConfirmationID);

            // build string arrays of field display names and value display texts
            String[] newValues;
            // Set to empty here; the field rows themselves are handed over separately as the two
            // arrays below.
            placeholderValues.put(NotificationMailPlaceholder.PROFILE_FIELDS, "");
            // Despite its name, this array receives each column's display name. Index i pairs it
            // with newValues[i], the formatted new value of the same column.
            String[] oldValues = new String[mUserColumns.sizeOfAll()];
            newValues = new String[mUserColumns.sizeOfAll()];

			ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(mContainer);
			for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
				UserColumnDefinition userCol = mUserColumns.getFromAll(i);
				oldValues[i] = userCol.getmDisplayName();
				// Turns the raw new value into the text shown on subscriber pages, using the
				// subscriber page bundle, the connection and the container's layout version.
				newValues[i] = userCol.getProfileValueDisplayTextForSubscriberPages(mUserValues[i],
                                                                                    mScope,
                                                                                    bundle,
                                                                                    connection,
																					mContainer.getDefaultLayoutVersion(false));
			}

			// A MULTIPLE membership area gets the general mail type; every other mode gets the
			// single-list type.
			if (mContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
				mMailContent = new ListContainerMailData(mContainer,
													 ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT,
													 bundle,
													 HostedUtil.getSubscriberPagesServerContext(mContainer));
			} else {
				mMailContent = new ListContainerMailData(mContainer,
													 ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST,
													 bundle,
													 HostedUtil.getSubscriberPagesServerContext(mContainer));
			}

			((ListContainerMailData)mMailContent).prepareForDeliveryOfExternalProfileEditConfirmationMail(mContainer, oldValues, newValues,
																				 placeholderValues,
																				 hostedList == null ? null : hostedList.getCustomizationId());

		}
		catch (SQLException | NotificationMailPlaceholderValues.UnknownPlaceholderException | PageBlockContentResolverBase.PlaceholderReplacementException
                | PageBlockContentResolverBase.InvalidPlaceholderException | PageBlockContentResolverBase.UnknownPlaceholderException e) {
			// SQL and placeholder failures are wrapped, and the flag cleared at the start stays
			// false.
			throw new InternalServerException("Unable to prepare external profile change confirmation mail for delivery", e);
		}
		// Reached only when the container, the optional list and the mail content were all
		// prepared without error.
		mDeliveryToBeProcessed = true;
	}
}
