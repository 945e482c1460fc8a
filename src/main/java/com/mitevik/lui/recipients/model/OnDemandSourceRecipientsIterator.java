/*
 * Iterates hosted recipients restricted to an on-demand selection. The constructor asks the source
 * for a condition covering the selected sequence numbers and passes it to the base iterator, and
 * two overrides add the selection's merge values to each recipient. Merge values from the base
 * come first and the on-demand values are appended after them, so the positions of the base values
 * stay the same.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

public class OnDemandSourceRecipientsIterator extends HostedObjectSourceRecipientsIterator
{
    private final OnDemandRecipientList mOnDemandRecipientList;

    public OnDemandSourceRecipientsIterator(OnDemandRecipientList onDemandRecipientList, CacheScope rCacheScope, SimpleHostedRecipientsSource source, StreamingConnectionWrapper rConn,
            Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks, String humanReadableIdentifier)
                    throws SQLException, InternalServerException, ZXObjectStoreException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException, DatasetMembersSource.SelectedDatasetIncompleteException,
                    HostedRecipientListSource.SelectedHostedListIncompleteException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, TrackedLinkNotFoundInSourceOfFollowUpJobException,
                    UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException,
                    SubscriberListSegment.SegmentNoLongerAvailableException, HostedObjectSourceTableNotCreatedException
    {
        // The condition is built from mSelectedSubscribers before the base constructor runs, and
        // mForceDelivery is passed negated, so a forced delivery supplies false in that position.
        super(rConn, source, null, rCacheScope, source.getOnDemandCondition( rCacheScope, onDemandRecipientList.mSelectedSubscribers ), humanReadableIdentifier, -1, !onDemandRecipientList.mForceDelivery, true, callbacks);
        // Assigned only after super returns; the overrides below read it, so they work only once
        // construction has finished.
        mOnDemandRecipientList = onDemandRecipientList;
    }

    @Override
    protected Vector<Object> determineMergeValues() throws SQLException
    {
        // Takes the base values and appends the on-demand values to that same vector.
        return mOnDemandRecipientList.addOnDemandMergeValues(super.determineMergeValues());
    }

    @Override
    protected boolean hasOnDemandMergeValues()
    {
        // Reports the list's flag, which is true whenever merge values were supplied, even if the
        // vector is empty.
        return mOnDemandRecipientList.hasOnDemandMergeValues();
    }
}
