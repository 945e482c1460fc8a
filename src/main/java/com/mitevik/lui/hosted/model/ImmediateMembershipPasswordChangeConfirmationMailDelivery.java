package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Delivery of a membership password change confirmation mail that is delivered immediately.
 */
public class ImmediateMembershipPasswordChangeConfirmationMailDelivery extends  ImmediateNotificationMailDelivery {
	/**
	 * Constructor.
	 *
	 * @param scope the Scope
	 * @param container the container to change the membership password for
	 * @param subscriberSeqNo the seqno of the subscriber user
	 * @param subscriberAddress the address of the subscriber whose profile should be changed
	 * @param newPasswordOrUnchangedMarker the new password to set, or a marker for an unchanged password
	 * @param connection the Connection to use
	 * @throws SQLException in case of a db error
	 */
	public ImmediateMembershipPasswordChangeConfirmationMailDelivery(CacheScope scope,
																  ListContainer container,
																  long subscriberSeqNo,
																  String subscriberAddress,
																  String newPasswordOrUnchangedMarker,
																  Connection connection)
			throws SQLException {
		// The fixed -1 is stored as LIST_SEQ_NO when a new row is inserted, so the pending
		// password change is not tied to a list.
		super(null, scope, container, -1, subscriberSeqNo, subscriberAddress, newPasswordOrUnchangedMarker,
			  connection);
	}

	@Override
	protected void insertOrUpdateConfirmationRecord(CacheScope scope, int containerSeqNo, int listSeqNo, long subscriberSeqNo, String newPasswordOrUnchangedMarker, Connection connection)
			throws SQLException {
		// Computed before any database work and kept in mExpirationTime so that both the update
		// and insert branches write the same value. The default of 96 hours gives now plus
		// 345,600,000 ms.
		mExpirationTime = System.currentTimeMillis() + LUIMain.sIniValues.getIniLong(LUIIni.Entry.EXTERNAL_PROFILE_EDIT_CONFIRM_EXPIRATION, 96L) * 3600 * 1000;
		try (ConnectionGetter g = new ConnectionGetter(connection)) {
			PreparedStatement pstmt = null;

			try {
				// first check if record is already existing, then update OR insert depending on that
				char quote = LUIMain.getMainDBPlugin().getQuote();
				String tableName = PendingExternalProfileUpdatesTable.name();
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT ").append(PendingExternalProfileUpdatesTable.Col.ID.name()).append(" FROM ").
						append(tableName).append(" WHERE ");
				sb.append(PendingExternalProfileUpdatesTable.Col.CONTAINER_SEQ_NO.name()).append("=? AND ");
				sb.append(PendingExternalProfileUpdatesTable.Col.SUBSCRIBER_SEQ_NO.name()).append("=? AND ");
				// The pattern '*%' matches any value beginning with an asterisk, which is the
				// prefix both branches below write for password rows.
				sb.append(PendingExternalProfileUpdatesTable.Col.USER_VALUES.name()).append(" LIKE ").
						append(quote).append('*').append('%').append(quote);

				pstmt = g.mConn.prepareStatement(sb.toString());
				pstmt.setInt(1, containerSeqNo);
				pstmt.setLong(2, subscriberSeqNo);
				// If several rows match, only the ID of the first one returned is used.
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					mConfirmationID = rs.getString(1);
				}
				// Closed here because pstmt is reassigned below, and the finally block can close
				// only the last statement.
				pstmt.close();

				// mConfirmationID arrives as null from the base constructor, so it is non-null
				// here only when the lookup found a row.
				if (mConfirmationID != null) {
					sb = new StringBuilder();
					sb.append("UPDATE ").append(tableName).append(" SET ");
					sb.append(PendingExternalProfileUpdatesTable.Col.EXPIRATION_TIME.name()).append("=?, ");
					sb.append(PendingExternalProfileUpdatesTable.Col.USER_VALUES.name()).append("=? ");
					sb.append("WHERE ").append(PendingExternalProfileUpdatesTable.Col.ID.name()).append("=?");
					pstmt = g.mConn.prepareStatement(sb.toString());
					pstmt.setLong(1, mExpirationTime);
					// reset expiration time and user values of the existing record
					pstmt.setString(2, '*' + "/" + newPasswordOrUnchangedMarker);
					pstmt.setString(3, mConfirmationID);
				} else {
					// A fresh random token is turned into an unused confirmation ID for the new
					// row.
					mConfirmationID = PendingExternalProfileChangesTableTask.getInstance().getUnusedConfirmationId(HostedUtil.createRandomToken());
					pstmt = g.mConn.prepareStatement(PendingExternalProfileUpdatesTable.get().getTableDefinition().getInsertSQL());
					pstmt.setString(PendingExternalProfileUpdatesTable.Col.ID.getJDBCIndex(), mConfirmationID);
					DBUtil.setLuiIDFromScope(scope, pstmt, PendingExternalProfileUpdatesTable.Col.LUI_ID.getJDBCIndex(), PendingExternalProfileUpdatesTable.Col.LUI_ID_TYPE.getJDBCIndex());
					pstmt.setInt(PendingExternalProfileUpdatesTable.Col.CONTAINER_SEQ_NO.getJDBCIndex(), containerSeqNo);
					pstmt.setInt(PendingExternalProfileUpdatesTable.Col.LIST_SEQ_NO.getJDBCIndex(), listSeqNo);
					pstmt.setLong(PendingExternalProfileUpdatesTable.Col.SUBSCRIBER_SEQ_NO.getJDBCIndex(), subscriberSeqNo);
					pstmt.setLong(PendingExternalProfileUpdatesTable.Col.EXPIRATION_TIME.getJDBCIndex(), mExpirationTime);
					// user values start with "*/", which the lookup above matches
					pstmt.setString(PendingExternalProfileUpdatesTable.Col.USER_VALUES.getJDBCIndex(), '*' + "/" + newPasswordOrUnchangedMarker);
				}
				// Runs whichever statement was chosen above, UPDATE or INSERT, then commits
				// through the connection getter.
				pstmt.executeUpdate();
				g.commit();
			} finally {
				// Exceptions from close are swallowed so that they cannot replace an exception
				// already thrown from the try block.
				if (pstmt != null) {
					try {
						pstmt.close();
					}
					catch (Exception ignore) {}
				}
			}
		}
	}

	@Override
	public void prepareForDelivery(Connection connection) throws InternalServerException {
		// Cleared first, so that a deleted container or a placeholder failure leaves the delivery
		// switched off.
		mDeliveryToBeProcessed = false;
		try {
			initContainer();
			if (mContainer == null ) return;

        	// create placeholders, then delivery
        	ListContainerNotificationMailType containerMailType = mContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ? ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD : ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD_SINGLE_LIST;

			// The type is chosen by membership mode alone: MULTIPLE gives SUBSCRIPTION_PASSWORD
			// and every other mode the single-list variant. The same type is reused for the mail
			// data below.
			NotificationMailPlaceholderValues placeholderValues =
					new NotificationMailPlaceholderValues(containerMailType,
                                                          mContainer,
                                                          false);
            placeholderValues.put(NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, mToAddress);
            placeholderValues.put(NotificationMailPlaceholder.LIST_OR_GROUP_NAME, mContainer.getListOrGroupNameForDisplay());
            placeholderValues.put(NotificationMailPlaceholder.CONFIRM_LINK, mConfirmationID);

			ExPropertyResourceBundle bundle = HostedUtil.getSubscriberPageBundle(mContainer);
			// The same shared preparation method as for profile edits is called, with null arrays
			// and no customization id, because a password change has no field rows.
			mMailContent = new ListContainerMailData(mContainer,
													containerMailType,
													bundle,
													HostedUtil.getSubscriberPagesServerContext(mContainer));

			((ListContainerMailData)mMailContent).prepareForDeliveryOfExternalProfileEditConfirmationMail(mContainer, null, null, placeholderValues, null);

		}
		catch (NotificationMailPlaceholderValues.UnknownPlaceholderException | PageBlockContentResolverBase.PlaceholderReplacementException | PageBlockContentResolverBase.InvalidPlaceholderException |
				PageBlockContentResolverBase.UnknownPlaceholderException e) {
			// Only placeholder errors are caught here, since nothing in this try block throws
			// SQLException.
			throw new InternalServerException("Unable to prepare membership password change confirmation mail for delivery", e);
		}
		// Reached only after the container check and the mail content preparation have succeeded.
		mDeliveryToBeProcessed = true;
	}
}
