/*
 * Presents the subscribers of a hosted listserv list as rows to leaf through, adding a topics
 * column and a subscribe time column after the user columns. The topics object is read once from
 * the list header. When it is null, initResultValueKeys leaves the topics column out and
 * getRowFromSendableRecipient leaves the raw value alone, so the two methods stay consistent.
 * getRecipientsIterator pairs a source iterator with a listserv subscriber filter to read the
 * recipients.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.HostedListservListSubscribersFilter;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

public class HostedListservListSubscribersLeafThroughList extends ListSubscribersLeafThroughList {
    /**
     * The listserv list topics used by the hosted listserv list, fetched once.
     */
    private ListservListTopics mListservListTopics = ((HostedListservList) mHostedObject).getmListservListHeader()
            .getmListTopics();

    /**
     * The topics field initializer runs only after this super call returns, so it reads
     * mHostedObject as set during superclass construction and expects it to be a
     * HostedListservList.
     */
    public HostedListservListSubscribersLeafThroughList(HostedListservList hostedList) throws InternalServerException {
        super(hostedList);
    }

    protected synchronized HashMap<String, String> getRowFromSendableRecipient(
            SendableHostedRecipient recipient, boolean isPersonallyTracked,
            CacheScope scope, Connection conn, PreferencesUser user, LUIResources bundle) throws SQLException, ZXObjectStoreException, InternalServerException {
        // The row maps each column's unique key to its value; the topics entry is then read and
        // overwritten under that same key.
        HashMap<String, String> toReturn =
                super.getRowFromSendableRecipient(recipient, isPersonallyTracked,
                        scope, conn, user, bundle);
        // Replace the raw subscription options with the selected topics.
        if (mListservListTopics != null) {
            ZResultValueKey keyForSubscriptionOptions = getSystemColumnKey(
                    LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS);
            // The stored subscription options value is parsed by ListservListSubscriberOptions,
            // and its topics are passed to getSelectedTopics; the result replaces the raw value in
            // the row.
            toReturn.put(keyForSubscriptionOptions.mUniqueKey,
                    mListservListTopics.getSelectedTopics(new ListservListSubscriberOptions(
                            toReturn.get(keyForSubscriptionOptions.mUniqueKey)).getmTopics()));
        }

        return toReturn;
    }

    public synchronized void initResultValueKeys(ResourceBundle message) {
        // The key list is rebuilt from scratch on each call, so repeated calls do not append
        // duplicates.
        mResultValueKeys = new Vector<ZResultValueKey>();

        // First the user columns
        for (int i = 0; i < mUserColumnsInfo.mUserColumns.sizeOfAll(); i++) {
            UserColumnDefinition columnDefinition = mUserColumnsInfo.mUserColumns.getFromAll(i);
            mResultValueKeys.add(new ZResultValueKey(columnDefinition, i));
        }
        mResultValueKeys.add(new ZResultValueKey(LeafThroughListSystemColumn.SEQ_NO, SendableHostedRecipient.SystemMergeField.SEQ_NO, 0));
        // List topics and subscribe time
        String displayFilterOn = "hosted/subscribersList.label.filterOnColumn.hostedList.";
        if (mListservListTopics != null) {
            // The display label is the bundle entry whose key is the prefix followed by the column
            // constant's string form; ResourceBundle.getString throws MissingResourceException if
            // that entry is absent.
            mResultValueKeys.add(new ZResultValueKey(message.getString(displayFilterOn + LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS),
                    LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS,
                    SendableHostedRecipient.SystemMergeField.SUBSCRIPTION_OPTIONS, 1));
        }
        mResultValueKeys.add(new ZResultValueKey(message.getString(displayFilterOn + LeafThroughListSystemColumn.SUBSCRIBE_TIME),
                LeafThroughListSystemColumn.SUBSCRIBE_TIME,
                SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME, 2));
    }

    public HostedRecipientsIterator getRecipientsIterator(User user,
                                                          StreamingConnectionWrapper connWrapper, SubscribersFilterCreateType filterCreateType) throws InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException, SQLException, HostedRecipientListSource.SelectedHostedListIncompleteException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, ProfileStructureChangedByOtherUserException, SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException, SubscribersLeafThroughList.InvalidCyclicSegmentReferenceException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, TrackedLinkNotFoundInSourceOfFollowUpJobException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException {
        HostedRecipientListSource sourceRecipientsObject =
                createRecipientListSource(user);
        // The same vector is handed to both the source iterator and the filter, so both work on
        // one collection of cleanup callbacks.
        Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback> userColumnDefinitionsUsedInFilterBrowsing = new Vector<>();
        // Recipients are read in mOrderBy order through the streaming connection, while the filter
        // gets the connection's non-streaming view.
        return new HostedRecipientsIterator(
                new HostedObjectSourceRecipientsIterator(connWrapper,
                        sourceRecipientsObject, mOrderBy, user, null,
                        null, -1, false, false,
                        userColumnDefinitionsUsedInFilterBrowsing),
                HostedListservListSubscribersFilter.create(user,
                        sourceRecipientsObject,
                        null,
                        connWrapper.asNonStreaming(),
                        null,
                        userColumnDefinitionsUsedInFilterBrowsing,
                        null,
                        false
                ));
    }
}
