package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;

/**
 * Gives access to the recipients of a hosted object source. getHostedRecipients sets up the data
 * and returns a streaming iterator over it. A null count skips the recipient limit check, while a
 * number gives the count the limit is enforced against. Missing lists, datasets, segments or
 * source tables are reported through the declared exceptions.
 */
public interface HostedObjectSourceRecipients
{
    /**
     * Prepare hosted recipient data and structures for accessing the data
     *
     * @param pConnection wrapped db connection object
     * @param pRecipientCount either the number of recipients in the source, or null, if not necessary to check for the set to enforce a limit
     * @return an iterator over the recipients
     * 
     * @throws InternalServerException
     * @throws DatasetNotFoundException
     * @throws MessageForUserException
     * @throws ListNotFoundException
     * @throws HostedObjectSourceTableNotCreatedException
     * @throws SelectedHostedListIncompleteException
     * @throws SelectedDatasetIncompleteException 
     * @throws SegmentNoLongerAvailableException 
     */
    public SendableRecipientIterator<? extends SendableHostedRecipient> getHostedRecipients(
        StreamingConnectionWrapper pConnection,
        Integer pRecipientCount
        ) 
            throws InternalServerException, ListContainer.DatasetNotFoundException, MessageForUserException, HostedListBase.ListNotFoundException,
            HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, HostedRecipientListSource.SelectedHostedListIncompleteException,
            DatasetMembersSource.SelectedDatasetIncompleteException, 
            SubscriberListSegment.SegmentNoLongerAvailableException;

    /**
     * @return the recipients source
     */
    public HostedObjectRecipientsSource getSource();

}
