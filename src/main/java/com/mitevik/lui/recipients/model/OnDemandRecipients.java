/*
 * Wraps a SimpleHostedRecipients object and narrows it to an on-demand delivery. Every
 * SendableRecipientsInfo method is forwarded to the wrapped object. getHostedRecipients asks the
 * wrapped object either for an explicitly listed set of subscribers or for those matching a
 * filter, depending on which constructor was used. Each constructor increments a process-wide
 * counter guarded by COUNT_SYNC. The static getSeqNoFilter builds the SQL IN condition and
 * parameter binding that select listed subscribers by sequence number.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.HostedObjectSourceRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.SimpleHostedRecipients;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;
import java.util.stream.Collectors;

public class OnDemandRecipients implements SendableRecipientsInfo, HostedObjectSourceRecipients
{
    /**
     * Lock object for sDeliveryAttemptCount, which all instances and threads share.
     */
    private static final Object COUNT_SYNC = new Object();
    private static int sDeliveryAttemptCount;

    /**
     * Typed as SimpleHostedRecipients but cast to SendableRecipientsInfo and RecipientsBase
     * elsewhere, so the wrapped object must implement both.
     */
    private final SimpleHostedRecipients mWrappedRecipients;
    /** not null, if on demand recipients are listed by subscriber seqNos */
    private final OnDemandRecipientList mOnDemandRecipientList;
    /** not null, if on demand recipients are listed by a filter */
    private final HostedRecipientListSubscribersFilter mFilterForOnDemandRecipients;
    /**
     * Used only in filter mode; list mode carries its merge values inside OnDemandRecipientList.
     */
    private final Vector<String> mOnDemandMergeValuesForFilteredOnDemandRecipients;
    /**
     * Passed through unchanged to the wrapped recipients when the iterator is requested.
     */
    private final boolean mAvoidDuplicates;

    /** Create on demand recipients for a list of subscribers */
    public OnDemandRecipients(SimpleHostedRecipients wrappedRecipients, OnDemandRecipientList onDemandRecipientList, boolean avoidDuplicates)
    {
        this.mWrappedRecipients = wrappedRecipients;
        mOnDemandRecipientList = onDemandRecipientList;
        // Exactly one of the list and the filter is non-null, and getHostedRecipients chooses its
        // branch by testing the list.
        mFilterForOnDemandRecipients = null;
        mOnDemandMergeValuesForFilteredOnDemandRecipients = null;
        mAvoidDuplicates = avoidDuplicates;
        synchronized (COUNT_SYNC) /* keep track of on demand recipient lists */
        {
            // Counts objects created, not deliveries actually made.
            sDeliveryAttemptCount++;
        }
    }

    /** Create on demand recipients for subscribers selected by a filter */
    public OnDemandRecipients(SimpleHostedRecipients wrappedRecipients, HostedRecipientListSubscribersFilter filterForOnDemandRecipients, Vector<String> onDemandMergeValuesForFilteredOnDemandRecipients, boolean avoidDuplicates)
    {
        this.mWrappedRecipients = wrappedRecipients;
        mOnDemandRecipientList = null;
        mFilterForOnDemandRecipients = filterForOnDemandRecipients;
        mOnDemandMergeValuesForFilteredOnDemandRecipients = onDemandMergeValuesForFilteredOnDemandRecipients;
        mAvoidDuplicates = avoidDuplicates;
        synchronized (COUNT_SYNC) /* keep track of on demand recipient lists */
        {
            sDeliveryAttemptCount++;
        }
    }

    /** Count of on demand recipient lists that have been created, yet */
    public static int getDeliveryAttemptCount()
    {
        synchronized (COUNT_SYNC)
        {
            return sDeliveryAttemptCount;
        }
    }

    public RecipientsBase getWrappedRecipients()
    {
        return (RecipientsBase)this.mWrappedRecipients;
    }

    @Override
    public HeaderUsageType getHeaderUsageType()
    {
        return ((SendableRecipientsInfo)this.mWrappedRecipients).getHeaderUsageType();
    }

    @Override
    public boolean hasRecipientNames( CacheScope cacheScope )
    {
        return ((SendableRecipientsInfo)this.mWrappedRecipients).hasRecipientNames(cacheScope);
    }

    @Override
    public String getRecipientNameField()
    {
        return ((SendableRecipientsInfo)this.mWrappedRecipients).getRecipientNameField();
    }

    @Override
    public String getBulkToFieldNamePart()
    {
        return ((SendableRecipientsInfo)this.mWrappedRecipients).getBulkToFieldNamePart();
    }

    @Override
    public String getBulkToFieldAddressPart()
    {
        return ((SendableRecipientsInfo)this.mWrappedRecipients).getBulkToFieldAddressPart();
    }

    @Override
    public HeaderFieldsCollection getHeaderFields()
    {
        return ((SendableRecipientsInfo)this.mWrappedRecipients).getHeaderFields();
    }

    @Override
    public HostedRecipientsIterator getHostedRecipients(StreamingConnectionWrapper rConn, Integer rOutgoingJobKey)
            throws DatasetMembersSource.SelectedDatasetIncompleteException, MessageForUserException, HostedListBase.ListNotFoundException,
            HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, HostedRecipientListSource.SelectedHostedListIncompleteException, InternalServerException,
            ListContainer.DatasetNotFoundException
    {
        // List mode applies whenever the list is set; filter mode requires the wrapped object to
        // be a HostedRecipientListRecipients, or the cast throws ClassCastException.
        if (this.mOnDemandRecipientList != null)
        {
            return this.mWrappedRecipients.getOnDemandRecipients( this.mOnDemandRecipientList, rConn, this.mAvoidDuplicates);
        }
        else
        {
            return ((HostedRecipientListRecipients)this.mWrappedRecipients).getFilteredOnDemandRecipients(this.mFilterForOnDemandRecipients, rConn, this.mOnDemandMergeValuesForFilteredOnDemandRecipients, this.mAvoidDuplicates);
        }
    }

    @Override
    public SimpleHostedRecipientsSource getSource()
    {
        return this.mWrappedRecipients.getSource();
    }

    /** Create a statement callback that creates a condition selecting specific recipients */
    public static HostedObjectSourceRecipientsIterator.StatementPrepareCallback getSeqNoFilter(HostedObjectBase tableRef, final Collection<Long> selectedSubscribers)
    {
        // One placeholder per sequence number: for example, three entries give "?,?,?" and the
        // condition "(alias.column in (?,?,?))", built from the table's alias and sequence column.
        String condition = selectedSubscribers.stream().map((seqNo) -> "?").collect(Collectors.joining(","));
        final String conditionFinal = "(" + tableRef.getTableAlias() + "." + tableRef.getSeqNoColumnName() + " in (" + condition + "))";

        return new HostedObjectSourceRecipientsIterator.StatementPrepareCallback()
        {
            @Override
            public String getAdditionalSQLCondition()
            {
                return conditionFinal;
            }

            @Override
            public void prepareStatement( PreparedStatement stmt, int parameterStartIndex ) throws SQLException
            {
                // Binds the values in collection order starting at the index the caller supplies;
                // the placeholder count was fixed when the callback was created, so the collection
                // must still hold the same number of entries when this runs.
                int parameterIndex = parameterStartIndex;
                /* put the selected subscriber seqNos into the prepared statement */
                for (Long seqNo: selectedSubscribers)
                {
                    stmt.setLong(parameterIndex++, seqNo);
                }
            }
        };
    }
}
