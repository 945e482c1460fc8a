package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

/**
 * SendableRecipientsList is the abstract base interface for all types of
 * objects that implement a behaviour for retrieving the recipients
 * (as opposed to the "recipient intake").<br/>
 * <br/>
 *
 * Thus, SendableRecipientsList adds the "getRecipientsForDelivery()" method to
 * SendableRecipientsInfo. Beware that this method may involve expensive
 * operations for computing the iteration process, thus it might be a bad idea to
 * call this method without any planning.
 */
public interface SendableRecipientsList extends SendableRecipientsInfo {
	
	/**
	 * This method returns a RecipientsIterator for retrieval of SendableRecipients.
	 * Note that those SendableRecipients
	 * (or at least a subset thereof) are required for a send operation because they contain
	 * the replacement fields.
	 * 
	 * @return the corresponding RecipientsIterator.
	 * 
	 * @param user The current user the recipients must be loaded for
	 * @param deliveryConnection The connection used for the delivery
	 * 
	 * @throws InternalServerException if there is a database problem
	 * @throws MessageForUserException if the source list or the T/D object could not be found
	 */
	public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(
			User user, StreamingConnectionWrapper deliveryConnection)
				throws InternalServerException, MessageForUserException, ZXObjectStoreException,
					HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException,
					SubscriberListSegment.SegmentNoLongerAvailableException,
					ListOrGroupFieldsNowIncompatibleException,
					Recipients.ValidateBeforeSendingException,
					HostedListBase.ListNotFoundException,
					ListContainer.DatasetNotFoundException,
					ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException;
}
