/*
 * Applies a change of LISTSERV list options, such as topics, digest or archive settings, to both
 * the list and its subscribers. apply builds a new list header from the current one when a reset
 * type or new topics are set. convertSubscriberValues rewrites each subscriber's options string,
 * reading it from system column 2 or, when that is empty, from pending double-opt-in
 * confirmations. The updated string goes back to the same place it was read from.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class HostedObjectConversionStepLSVOptionsChange extends HostedObjectConversionStepBase
{
    static final long serialVersionUID = -8120347841099197206L;
    /**
     * Null means topics are unchanged, so neither the header topics nor the subscriber topics are
     * refreshed.
     */
    private ListservListTopics mNewTopics;
    /**
     * Topics before the change, which refreshTopics receives together with mNewTopics.
     */
    private ListservListTopics mPreviousTopics;
    private boolean mNewTopicsSubscribedByDefault;
    /**
     * Null means the header's digest and archive settings are left alone.
     */
    private ListservListSubscriberOptions.ResetType mOptionsResetType;
    private boolean mNewDigestState;
    private ListservListArchiveIntervalType mNewArchiveState;
    /**
     * This field and mListSeqNo identify the list when looking up and updating pending
     * double-opt-in options.
     */
    private String mContainerSeqNo;
    private String mListSeqNo;
    @Override
    protected void convertSubscriberValues(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
        throws SQLException
    {
        String optionsValue = (String) tobeConvertedDbValues.mSystemValues[2];
        boolean optionsPresent = optionsValue != null;
        if (!optionsPresent)
        {
            optionsValue = PendingDoubleOptinConfirmationsTableTask.getPendingOptionsValueForLISTSERVListSubscriber(seqNo, this.mContainerSeqNo, this.mListSeqNo, dbToWorkWith);
            if (optionsValue == null)
            {
                return;
            }
        }
        ListservListSubscriberOptions options = new ListservListSubscriberOptions(optionsValue);
        // The reset always runs, before any topic refresh, so the refreshed topics are never
        // undone by the reset.
        options.reset(this.mOptionsResetType);
        if (this.mNewTopics != null)
        {
            options.setmTopics(ListservListTopics.refreshTopics(options.getmTopics(), this.mNewTopics, this.mPreviousTopics, this.mNewTopicsSubscribedByDefault));
        }
        if (optionsPresent)
        {
            tobeConvertedDbValues.mSystemValues[2] = options.getOptionsValue(); // this will work as a update from previous value;
        }
        else
        {
            PendingDoubleOptinConfirmationsTableTask.refreshLISTSERVOptionsForSubscriber(seqNo, this.mContainerSeqNo, this.mListSeqNo, options.getOptionsValue(), dbToWorkWith);
        }
    }
    @Override
    protected void apply(HostedObjectBase modelToWorkWith, HttpSession session)
    {
        ListservListHeaderWrapper newHeader = null;
        // The new header starts as a clone of the current header, and the list takes it only
        // through convertObjectNewListservListHeader at the end.
        if (this.mOptionsResetType != null)
        {
            newHeader = (ListservListHeaderWrapper) ((HostedListservList) modelToWorkWith).getmListservListHeader().clone();
            newHeader.setmDigest(this.mNewDigestState);
            newHeader.setmArchiveIntervalType(this.mNewArchiveState);
        }
        if (this.mNewTopics != null)
        {
            // Reuses the header already cloned for the reset, so digest, archive and topic changes
            // all land on one header.
            if (newHeader == null)
            {
                newHeader = (ListservListHeaderWrapper) ((HostedListservList) modelToWorkWith).getmListservListHeader().clone();
            }
            // The bit positions are refreshed on a clone rather than on mNewTopics itself.
            ListservListTopics topicsClone = (ListservListTopics) this.mNewTopics.clone();
            topicsClone.refreshTopicBitPositions();
            newHeader.setmListTopics(topicsClone);
        }
        // When neither a reset type nor new topics are set, the list header is not replaced.
        if (newHeader != null)
        {
            ((HostedListservList) modelToWorkWith).convertObjectNewListservListHeader(newHeader);
        }
    }
    @Override
    protected boolean checkRequireTableAndSubscriberValueConversion()
    {
        return true;
    }
    @Override
    public void alterTable(
        HostedObjectBase modelToWorkWith,
        String columnNamePrefix,
        String columnDataPrefix,
        ZTableConversionInfo conversionInfo)
    {
        // This step reports no need for an alter-table, and calling this method throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    @Override
    protected boolean checkIfAlterTableRequired()
    {
        return false;
    }
}
