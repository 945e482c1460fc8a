/*
 * Supplies the leaf-through page for a hosted recipient list with its column keys and a recipient
 * iterator. initResultValueKeys lists every user column in definition order, followed by two
 * system columns: sequence number and subscribe time. getRecipientsIterator builds a recipient
 * source for the user, a subscriber filter over a non-streaming view of the connection, and a
 * streaming source iterator ordered by the inherited mOrderBy. It then returns both wrapped in one
 * HostedRecipientsIterator.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientListSubscribersFilter;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Encapsulates the list of column definitions to display in the leaf-through page.
 */
public class HostedRecipientListSubscribersLeafThroughList
        extends ListSubscribersLeafThroughList {

    /**
     * Creates the leaf-through list for the given hosted recipient list.
     *
     * @param aHostedRecipientList hosted recipient list whose subscribers are listed.
     */
    public HostedRecipientListSubscribersLeafThroughList(HostedRecipientList aHostedRecipientList)
            throws InternalServerException {
        // The parent supplies mUserColumnsInfo, mResultValueKeys and mOrderBy, which the methods
        // below use.
        super(aHostedRecipientList);
    }

    @Override
    /**
     * Initializes the result value keys: all user columns, followed by the sequence number and subscribe time
     * system columns.
     */
    public synchronized void initResultValueKeys(ResourceBundle aResourceBundle) {
        // Replaces the previous keys instead of appending, so each call rebuilds the list; the
        // method holds this instance's lock while it does so.
        mResultValueKeys = new Vector();

        // Each user column key carries its position among all columns as returned by getFromAll,
        // e.g. the third column gets index 2.
        for (int i = 0; i < mUserColumnsInfo.mUserColumns.sizeOfAll(); ++i) {
            UserColumnDefinition userColumnDefinition = mUserColumnsInfo.mUserColumns.getFromAll(i);

            ZResultValueKey valueKey = new ZResultValueKey(userColumnDefinition, i);

            mResultValueKeys.add(valueKey);
        }

        // System columns follow the user columns and have their own numbering from 0: sequence
        // number gets 0, subscribe time gets 1.
        mResultValueKeys.add(new ZResultValueKey(LeafThroughListSystemColumn.SEQ_NO,
                                                 SendableHostedRecipient.SystemMergeField.SEQ_NO,
                                                 0));

        // The subscribe-time label is looked up by appending the column to a fixed key prefix;
        // ResourceBundle.getString throws MissingResourceException if that key is absent.
        mResultValueKeys.add(new ZResultValueKey(aResourceBundle.getString("hosted/subscribersList.label.filterOnColumn.hostedList." +
            LeafThroughListSystemColumn.SUBSCRIBE_TIME),
            LeafThroughListSystemColumn.SUBSCRIBE_TIME,
            SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME,
            1));
    }

    @Override
    public HostedRecipientsIterator getRecipientsIterator(User aUser, StreamingConnectionWrapper aStreamingConnectionWrapper, SubscribersFilterCreateType aCreateType) throws InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException, SQLException, HostedRecipientListSource.SelectedHostedListIncompleteException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, ProfileStructureChangedByOtherUserException, SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException, SubscribersLeafThroughList.InvalidCyclicSegmentReferenceException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, TrackedLinkNotFoundInSourceOfFollowUpJobException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException {
        // Built from the list for this user and shared by the filter and the source iterator
        // below.
        HostedRecipientListSource recipientSource = createRecipientListSource(aUser);

        // The filter and the source iterator receive this same vector instance.
        Vector conditions = new Vector<>();

        // The filter works on a non-streaming view of the connection, while the source iterator
        // below uses the streaming wrapper itself.
        HostedRecipientListSubscribersFilter filter =
            HostedRecipientListSubscribersFilter.create(aUser,
                    recipientSource,
                    null,
                    aStreamingConnectionWrapper.asNonStreaming(),
                    null,
                    conditions,
                    null,
                                                        false);
        // The source iterator reads in mOrderBy order; the outer HostedRecipientsIterator pairs it
        // with the filter built above.
        return new HostedRecipientsIterator(new HostedObjectSourceRecipientsIterator(aStreamingConnectionWrapper,
                recipientSource,
                mOrderBy,
                aUser,
                null,
                null,
                Integer.valueOf(-1),
                                                                                     false, false, conditions),
                filter);

    }
}
