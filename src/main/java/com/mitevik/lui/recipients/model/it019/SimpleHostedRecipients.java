package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.OnDemandRecipientList;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;

/**
 * Recipients of a classic on-premise UI mailing mapped to a Recipient List or Dataset.
 *
 */
public interface SimpleHostedRecipients
    extends HostedObjectSourceRecipients
{
    /**
     * @return our source
     */
    @Override
    SimpleHostedRecipientsSource getSource();

    /**
     * @param pOnDemandRecipientList where to keep recipients that require "on demand" merge data source connections.
     *   Null if all merge data should be collected now.
     * @return an iterator over the HTES's recipients
     */
    HostedRecipientsIterator getOnDemandRecipients(OnDemandRecipientList pOnDemandRecipientList, StreamingConnectionWrapper pOnDemandConnectionWrapper,
                                                   boolean pHeadersOnly)
        throws ListContainer.DatasetNotFoundException, DatasetMembersSource.SelectedDatasetIncompleteException,
                   HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException,
                   HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, MessageForUserException, InternalServerException;
    ListHeaders getHeaders();


    /**
     * A member class of an interface, so it is implicitly public and static.
     */
    class InitialSendingException
        extends MessageForUserException
    {
        public InitialSendingException()
        {
            // Passes an empty string to MessageForUserException. The exception's type, not its
            // text, distinguishes this case.
            super("");
        }
    }
}
