package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.NotificationMailDelivery;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A subclass of NotificationMailDelivery that is delivered immediately.
 */
public abstract class ImmediateNotificationMailDelivery extends NotificationMailDelivery {
	protected long mExpirationTime;
	protected ListContainer mContainer;
	protected CacheScope mScope;
	protected long mSubscriberSeqNo;
	protected String mConfirmationID;

	/**
	 * (base) Constructor.
	 *  @param confirmationID  the confirmation ID
	 * @param scope the Scope
	 * @param container the container
	 * @param subscriberSeqNo the seqno of the subscriber user
	 * @param subscriberAddress the address of the subscriber whose profile should be changed
	 */
	protected ImmediateNotificationMailDelivery(String confirmationID,
												CacheScope scope,
												ListContainer container,
												long subscriberSeqNo,
												String subscriberAddress) {
		mConfirmationID = confirmationID;
		mScope = scope;
		mContainer = container;
		mSubscriberSeqNo = subscriberSeqNo;
		mToAddress = subscriberAddress;
	}

	/**
	 * Under a read lock, drops the container if the cache marks it deleted. Callers must check
	 * mContainer for null afterwards.
	 */
	protected void initContainer() {
		try(Sync.Lock lock = Sync.getReadLock(mContainer)) {
			if (LUIMain.getListContainerCache().isEntryDeleted(mScope, mContainer)) {
				mContainer = null;
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param scope the Scope
	 * @param container the container
	 * @param subscriberSeqNo the seqno of the subscriber user
	 * @param subscriberAddress the address of the subscriber whose profile should be changed
	 * @param listSeqNo the sequence number of the list to change the profile for
	 * @param newValue value specific to the type of delivery (new profile values for external edit confirmations, new Membership password otherwise)
	 * @param connection the Connection to use
	 * @throws SQLException in case of a db error
	 */
	protected ImmediateNotificationMailDelivery(String confirmationID,
	                                            CacheScope scope,
	                                            ListContainer container,
	                                            int listSeqNo,
	                                            long subscriberSeqNo,
	                                            String subscriberAddress,
	                                            String newValue,
	                                            Connection connection)
			throws SQLException {
		// The abstract call below runs inside construction, before any subclass field
		// initializers. Overrides may use only their arguments and the fields set here. The
		// container seqno must parse as an int, or a NumberFormatException is thrown.
		this(confirmationID, scope, container, subscriberSeqNo, subscriberAddress);

		// insert or update record
		insertOrUpdateConfirmationRecord(scope, Integer.parseInt(container.getmSeqNo()), listSeqNo, subscriberSeqNo, newValue, connection);
	}

	protected abstract void insertOrUpdateConfirmationRecord(CacheScope scope,
	                                                         int containerSeqNo,
	                                                         int listSeqNo,
	                                                         long subscriberSeqNo,
	                                                         String newValue,
	                                                         Connection connection)
			throws SQLException;

	@Override
	public User getUser() throws InternalServerException {
		try {
			// The user is the owner of the container, not the subscriber.
			return LUIMain.getUserCache().getUserForScope(mContainer.getmOwner());
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}
	}
}
