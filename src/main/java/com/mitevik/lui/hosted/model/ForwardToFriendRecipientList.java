/*
 * Builds a one-off recipient list for sending a mail on to friends of one original subscriber. The
 * constructor loads that single subscriber by sequence number from the mail job's hosted list or,
 * when there is none, from its dataset. It copies the subscriber's user merge values, the
 * on-demand merge values and a few system values into vectors held by the list. It then wraps each
 * friend address in a ForwardToFriendRecipient, an inner-class object that reads those shared
 * vectors and differs only in its address. Delivery code uses the list only after construction,
 * through the SendableRecipientsList methods.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsList;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;
import com.mitevik.lui.recipients.model.it019.SimpleHostedRecipients;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ForwardToFriendRecipientList implements SendableRecipientsList {
    /**
     * Source object built in the constructor for whichever container holds the original
     * subscriber, either a HostedRecipientListSource or a DatasetMembersSource; getSource returns
     * it.
     */
    private final HostedObjectRecipientsSource mHostedObjectSource;
    /**
     * Stays null when the original container has no name columns, so hasRecipientNames reports
     * false. With one name column it holds that regular merge field's name. With several it holds
     * a generated system merge field name.
     */
    private String mNameFieldName;
    /**
     * mMergeValues holds the original subscriber's user values as strings, followed by the
     * on-demand values. mSystemMergeValues lines up with mSystemMergeNames but lacks its last
     * entry, the address, which each recipient supplies itself.
     */
    private final Vector<Object> mMergeValues, mSystemMergeValues;
    /**
     * One entry per friend address, in the order given to the constructor.
     */
    private final Vector<SendableHostedRecipient> mRecipients;
    /**
     * A single cache shared by every recipient of this list, handed out by
     * getLookupTableSecondaryValuesCache.
     */
    private final SelectionListSource.LookupTableSecondaryValuesCache mLookupTableSecondaryValuesCache = new SelectionListSource.LookupTableSecondaryValuesCache();
    /**
     * Has one more entry than mSystemMergeValues; the extra trailing name is the address field.
     */
    private final Vector<String> mSystemMergeNames;
    private final ListHeaders mHeaders;
    private final String mOriginalRecipientID;
    private final long mOriginalSubscriberSeqNo;

    /**
     * Exactly one of the job's hosted list or dataset is expected to be present. A missing table
     * or a missing subscriber ends construction with a not-subscribed or not-in-container
     * exception, and SQL or iterator failures are wrapped in InternalServerException.
     */
    public ForwardToFriendRecipientList(MailJob pOriginalMailJob, String pOriginalRecipientID, Vector<String> pOnDemandMergeValues, long pOriginalSubscriberZXSeqNo, Vector<String> pFriendAddresses, String pSysPassword) throws InternalServerException, HostedRecipientListSource.SelectedHostedListIncompleteException, HostedUtil.ZXNotSubscribedToList, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, HostedUtil.ZXSeqNoNotInContainer, DatasetMembersSource.SelectedDatasetIncompleteException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, JobResponseRecipients.OriginalJobDeletedException, HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException, SubscriberListSegment.SegmentNoLongerAvailableException {
        final HostedListBase mOriginalHostedList= pOriginalMailJob.getRecipientsHostedList();
        final ListContainer mOriginalDataset= pOriginalMailJob.getRecipientsDataset();
        // Without a created table no subscriber row can exist, so this fails before any query
        // runs.
        if (mOriginalHostedList != null && !mOriginalHostedList.ismTableCreated()) {
            throw new HostedUtil.ZXNotSubscribedToList("unknown", pOriginalSubscriberZXSeqNo, mOriginalHostedList.getmSeqNo());
        }
        if (mOriginalDataset != null && !mOriginalDataset.ismTableCreated()) {
            throw new HostedUtil.ZXSeqNoNotInContainer(pOriginalSubscriberZXSeqNo);
        }
        mOriginalRecipientID= pOriginalRecipientID;
        mOriginalSubscriberSeqNo= pOriginalSubscriberZXSeqNo;

        // Stays -1 unless the original delivery was on demand. Every value up to 0 skips both the
        // duplicate-name check and the copying of on-demand values further down.
        int mOnDemandMergeValuesCount= -1;
        final RecipientsBase mOriginalMailJobRecipients= pOriginalMailJob.getmRecipients();

        final String SQL_CONDITION_PART1= "(";
        final String SQL_CONDITION_PART2= " = ?";
        final String SQL_CONDITION_PART4= ")";

        SendableHostedRecipient mSendableHostedRecipient;
        /**
         * user columns of original container
         */
        UserColumns mOriginalUserColumns;
        /**
         * sequence number column name of original container
         */
        String mOriginalContainerSeqNoColumnName;
        /**
         * password column name of original container
         */
        String mOriginalSysPasswordColumnName;

        /**
         * name of the user column that stores the sign-up time for the subscription on the original list (or dataset)
         */
        String mOriginalSubscribeTimeColumnName;

        int[] mOriginalUserIndexes;
        ListHeaders mOriginalHeaders;
        if (mOriginalHostedList != null) {

            /* first, check on-demand-merge values to add correspondingly many on-demand-merge fields
             * --------------------------------------------------------------------------------------------------------- */
            final PetrifiableVector mOnDemandMergeValues;
            // On-demand values count only when the job's recipients are SimpleHostedRecipients
            // whose source reports on-demand delivery. For a hosted list the field set comes from
            // getAdditionalAndIgnoredHeaderFields.
            if ((mOriginalMailJobRecipients instanceof SimpleHostedRecipients) && ((SimpleHostedRecipients)mOriginalMailJobRecipients).getSource().isOnDemandDelivery()) {
                mOnDemandMergeValues= ((HostedRecipientListSource)((SimpleHostedRecipients)mOriginalMailJobRecipients).getSource()).getAdditionalAndIgnoredHeaderFields(mOriginalHostedList);
                mOnDemandMergeValuesCount= mOnDemandMergeValues.size();
            }
            else {
                mOnDemandMergeValues= null;
            }

            //name check done later together with the rest at the end


            HostedObjectSourceRecipientsIterator mHostedObjectIterator= null;
            try (
                StreamingConnectionWrapper mStreamingConnection= new StreamingConnectionWrapper();
            ) {
                //initialize hosted object source
                HostedRecipientListSource mHostedSource= new HostedRecipientListSource(new HostedRecipientConditionTreeParameterList(), false);
                // The source must know the list before the iterator below builds its query from
                // it.
                mHostedSource.defineHostedList(mOriginalHostedList);

                final HostedRecipientListSource mHostedObjectSource= mHostedSource;
                // Assigning the final field inside the try is enough: if anything fails here, the
                // constructor throws and the object never exists.
                this.mHostedObjectSource= mHostedSource;

                //initialize statement prepare callback
                final long reSubscriberSeqNo= pOriginalSubscriberZXSeqNo;
                final String reTableAlias= mOriginalHostedList.getTableAlias();
                final String reSeqNoColumnName= mOriginalHostedList.getSeqNoColumnName();
                // Restricts the query to one row. For a table alias t and a sequence-number column
                // S this yields "(t.S = ?)", and prepareStatement fills the placeholder with the
                // subscriber's sequence number.
                final String reCondition= SQL_CONDITION_PART1 + reTableAlias + "." + reSeqNoColumnName + SQL_CONDITION_PART2 + SQL_CONDITION_PART4;

                // For a hosted list the name column indexes come from the list itself. In the
                // dataset branch they come from the job's recipient source instead.
                mOriginalUserIndexes= mOriginalHostedList.getmNameColumnIndexes();

                /* THE recipient who is subscribed to original list
                 * --------------------------------------------------------------------------------------------------------- */
                mOriginalUserColumns= HostedUtil.joinUserColumns(mOriginalHostedList);
                final Vector reExtraMergeFields= new Vector(); //since this iterator will only be 1 single element, there is no need for an on-demand-merge-values aware iterator; fields are set up individually where needed
                // The callback adds the sequence-number condition to the iterator's query. It
                // binds the value at whatever parameter index the iterator passes in, so it does
                // not depend on how many parameters come before it.
                mHostedObjectIterator= new HostedObjectSourceRecipientsIterator(mStreamingConnection, mHostedObjectSource, null, mOriginalHostedList.getmOwner(), new HostedObjectSourceRecipientsIterator.StatementPrepareCallback() {
                    @Override
                    public String getAdditionalSQLCondition() {
                        return reCondition;
                    }

                    @Override
                    public void prepareStatement(PreparedStatement pPreparedStatement, int pStartParameterIndex) throws SQLException {
                        // sequence number = ?
                        pPreparedStatement.setLong(pStartParameterIndex, reSubscriberSeqNo);
                    }
                }, null, Integer.valueOf(-1), false, true, reExtraMergeFields);

                //fetch the one and only recipient
                if (mHostedObjectIterator.hasNext()) {
                    // A sequence number must match exactly one row. Zero rows mean the subscriber
                    // is not on the list, and a second row is treated as an internal error.
                    mSendableHostedRecipient= mHostedObjectIterator.next();
                    if (mHostedObjectIterator.hasNext()) {
                        throw new Error("illegally found another subscriber with same seq no");
                    }
                }
                else {
                    throw new HostedUtil.ZXNotSubscribedToList("unknown", pOriginalSubscriberZXSeqNo, mOriginalHostedList.getmSeqNo());
                }
            }
            catch (SQLException | ExceptionAwareIterator.IteratorException pEx) {
                // Wraps database and iterator failures in the application's checked server
                // exception.
                throw new InternalServerException("Error while preparing forward-to-friend recipients", pEx);
            } catch (IncompatibleOrMissingSourceJobException e) {
                //herein this can never occur
                throw new Error("Not supposed to happen", e);
            }
            finally {
                // Stops the iterator whatever the outcome. Any exception from stopWork is
                // swallowed so it cannot replace the exception or result already under way.
                if (mHostedObjectIterator != null) {
                    try {
                        mHostedObjectIterator.stopWork();
                    }
                    catch (Exception pEx) {
                        //ignore here
                    }
                }
            }

            mOriginalContainerSeqNoColumnName= mOriginalHostedList.getListContainer().getSeqNoColumnName();
            mOriginalSysPasswordColumnName= mOriginalHostedList.getListContainer().getSysPasswordColumnName();
            mOriginalSubscribeTimeColumnName= mOriginalHostedList.getSubscribeTimeColumnName();

            // These headers include the on-demand fields. The duplicate check below uses them, and
            // the list's own headers are built from a copy of their fields.
            mOriginalHeaders= HostedListBase.determineHeaders(mOriginalHostedList, mOnDemandMergeValues, false, true);
        }
        else {
            // Reaching this branch means the job had no hosted list, so it must have a dataset.
            assert (mOriginalDataset != null);
            //name check done later

            /* first, check on-demand-merge values to add correspondingly many on-demand-merge fields
             * --------------------------------------------------------------------------------------------------------- */
            final PetrifiableVector mOnDemandMergeValues;
            if ((mOriginalMailJobRecipients instanceof SimpleHostedRecipients) && ((SimpleHostedRecipients)mOriginalMailJobRecipients).getSource().isOnDemandDelivery()) {
                // For a dataset the on-demand fields come straight from the source's
                // mOnDemandMergeFields rather than being derived from the list.
                mOnDemandMergeValues= ((SimpleHostedRecipients)mOriginalMailJobRecipients).getSource().getmOnDemandMergeFields();
                mOnDemandMergeValuesCount= mOnDemandMergeValues.size();
            }
            else {
                mOnDemandMergeValues= null;
            }


            //initialize hosted object iterator and get the one and only recipient

            HostedObjectSourceRecipientsIterator mHostedObjectIterator= null;
            try (
                StreamingConnectionWrapper mStreamingConnection= new StreamingConnectionWrapper();
            ) {
                //initialize hosted object source
                DatasetMembersSource mHostedSource= new DatasetMembersSource(new HostedRecipientConditionTreeParameterList());
                mHostedSource.defineDataset(mOriginalDataset);

                final DatasetMembersSource mHostedObjectSource= mHostedSource;
                this.mHostedObjectSource= mHostedSource;

                //initialize statement prepare callback
                final long reSubscriberSeqNo= pOriginalSubscriberZXSeqNo;
                final String reTableAlias= mOriginalDataset.getTableAlias();
                final String reSeqNoColumnName= mOriginalDataset.getSeqNoColumnName();
                final String reCondition= SQL_CONDITION_PART1 + reTableAlias + "." + reSeqNoColumnName + SQL_CONDITION_PART2 + SQL_CONDITION_PART4;

                /* THE recipient who is subscribed to this container
                 * --------------------------------------------------------------------------------------------------------- */
                mOriginalUserColumns= mOriginalDataset.getmUserColumns();
                final Vector reExtraMergeFields= new Vector(); //since this iterator will only be 1 single element, there is no need for an on-demand-merge-values aware iterator; fields are set up individually where needed
                // Same single-row lookup as the hosted-list branch, with the dataset's alias and
                // sequence-number column in the condition.
                mHostedObjectIterator= new HostedObjectSourceRecipientsIterator(mStreamingConnection, mHostedObjectSource, null, mOriginalDataset.getmOwner(), new HostedObjectSourceRecipientsIterator.StatementPrepareCallback() {
                    @Override
                    public String getAdditionalSQLCondition() {
                        return reCondition;
                    }

                    @Override
                    public void prepareStatement(PreparedStatement pPreparedStatement, int pStartParameterIndex) throws SQLException {
                        // sequence number = ?
                        pPreparedStatement.setLong(pStartParameterIndex, reSubscriberSeqNo);
                    }
                }, null, Integer.valueOf(-1), true, reExtraMergeFields, null);

                //fetch the one and only recipient
                if (mHostedObjectIterator.hasNext()) {
                    mSendableHostedRecipient= mHostedObjectIterator.next();
                    if (mHostedObjectIterator.hasNext()) {
                        throw new Error("illegally found another subscriber with same seq no");
                    }
                }
                else {
                    // No row for this sequence number means the subscriber is not in the dataset.
                    throw new HostedUtil.ZXSeqNoNotInContainer(pOriginalSubscriberZXSeqNo);
                }
            }
            catch (SQLException | ExceptionAwareIterator.IteratorException pEx) {
                throw new InternalServerException("Error while preparing forward-to-friend recipients", pEx);
            } catch (IncompatibleOrMissingSourceJobException e) {
                //herein this can never occur
                throw new Error("Not supposed to happen", e);
            }
            finally {
                if (mHostedObjectIterator != null) {
                    try {
                        mHostedObjectIterator.stopWork();
                    }
                    catch (Exception pEx) {
                        //ignore here
                    }
                }
            }

            mOriginalContainerSeqNoColumnName= mOriginalDataset.getSeqNoColumnName();
            mOriginalSysPasswordColumnName= mOriginalDataset.getSysPasswordColumnName();
            mOriginalSubscribeTimeColumnName= mOriginalDataset.getSubscribeTimeColumnName();

            final DatasetMembersSource mOriginalContainerRecipientListSource;
            // Name column indexes come from the job's own dataset source. Recipients of any other
            // type are read as an A/B split variant whose parent target group supplies the source.
            if (mOriginalMailJobRecipients instanceof DatasetMembersRecipients) {
                mOriginalContainerRecipientListSource= ((DatasetMembersRecipients)mOriginalMailJobRecipients).getmSource();
            }
            else {
                mOriginalContainerRecipientListSource= (DatasetMembersSource)((ABSplitTargetGroupRecipients)((ABSplitJobVariantRecipients)mOriginalMailJobRecipients).getmParentRecipients()).getmTargetGroup().getSource();
            }

            mOriginalUserIndexes= mOriginalContainerRecipientListSource.getmNameColumnIndexes();

            // Headers are built from the dataset and the on-demand fields, as in the hosted-list
            // branch.
            mOriginalHeaders= ListContainer.determineHeaders(mOriginalDataset, mOnDemandMergeValues);
        }

        /* compatibility check of userdata (user columns) requires some attention: if a user column name is distinct, that is no compatibility issue. If there is
         * an on-demand-merge-field besides user-fields, however, there is the possibility that the userfield's name is identical to the on-demand-merge-field's
         * name. That would wreak the resolution of merge-field-values. We check this herewith to exclude it.
         */
        if (mOnDemandMergeValuesCount > 0) {
            // Every pair of field names is compared once, ignoring case. For example, "Email" and
            // "EMAIL" would clash and throw, and with a single field nothing can clash.
            int mFieldCount= mOriginalHeaders.getCountOfAllFields();
            String mFieldName;
            if (mFieldCount > 1) {
                for (int i= 0; i < mFieldCount; i++) {
                    mFieldName= mOriginalHeaders.getmValue(i);
                    for (int j= i + 1; j < mFieldCount; j++) {
                        if (mFieldName.equalsIgnoreCase(mOriginalHeaders.getmValue(j))) {
                            // The boolean tells the exception whether the clash came from a hosted
                            // list (true) or a dataset (false).
                            throw new HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException((mOriginalHostedList != null));
                        }
                    }
                }
            }
        }

        //init fields
        final Vector<Headers.HeaderField> mHeaderFields= (Vector<Headers.HeaderField>)mOriginalHeaders.getHeaderFields().getFields().clone();

        //init merge values for recipient (use values we obtained above from the scan)
        final Vector<Object> mRecipientMergeValues= mMergeValues= new Vector<>();

        // Keeps the original value order, so index positions match the header fields. Null values
        // become empty strings and all others their toString text.
        for (Iterator mRIts= mSendableHostedRecipient.getMergeValues(); mRIts.hasNext(); ) {
            Object mValue= mRIts.next();
            mRecipientMergeValues.add(mValue != null ? mValue.toString() : "");
        }

        //on-demand merge values
        int mValueIndex= 0;
        // Appends the first mOnDemandMergeValuesCount caller-supplied values after the user
        // values. Extra caller values are ignored, and too few raise an Error once
        // Vector.elementAt runs past the end.
        while (mValueIndex < mOnDemandMergeValuesCount) {
            try {
                mRecipientMergeValues.add(pOnDemandMergeValues.elementAt(mValueIndex));
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new Error("Not supposed to happen, missing on-demand value");
            }

            mValueIndex++;
        }

        // Without a password argument, the first merge value of the original subscriber is used as
        // the password text.
        String mSysPassword= pSysPassword == null ? String.valueOf(mRecipientMergeValues.get(0)) : pSysPassword;

        //init sys merge values for recipient (use values we obtained above from the scan)
        mSystemMergeNames= new Vector<>();
        mSystemMergeValues= new Vector<>();
        // Names and values are added in pairs so that each system merge index points to the same
        // field in both vectors: sequence number, password, then subscribe time taken from the
        // original recipient.
        mSystemMergeNames.add(mOriginalContainerSeqNoColumnName);
        mSystemMergeValues.add(mOriginalSubscriberSeqNo);
        mSystemMergeNames.add(mOriginalSysPasswordColumnName);
        mSystemMergeValues.add(mSysPassword);
        mSystemMergeNames.add(mOriginalSubscribeTimeColumnName);
        mSystemMergeValues.add(mSendableHostedRecipient.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME.ordinal()));

        //add recipient name field if available
        if (mOriginalUserIndexes != null) {

            //if first and last name are same field, new field will not be set up for first and last name but name only
            if (mOriginalUserIndexes.length == 1) {
                // With one name column the name is already an ordinary merge field, so only its
                // name is remembered and no system field is added.
                mNameFieldName= mHeaderFields.get(mOriginalUserIndexes[0]).mergeFieldName();
            }
            else {
                /* find first and last name field based on recipient and its associated user-data
                *  --------------------------------------------------------------------------------------------------------- */
                mNameFieldName= "FTFRLN";
                int mSuffix= 1;
                while (HeaderFieldsCollection.getIndexOfMergeFieldByName(mHeaderFields, mNameFieldName) > -1) {
                    mNameFieldName= "FTFRLN" + (mSuffix++);
                }

                mSystemMergeNames.add(mNameFieldName);
                // The full name is assembled from the original subscriber's name columns and
                // stored as a system value paired with the name just chosen.
                mSystemMergeValues.add(mSendableHostedRecipient.assembleFullName(mOriginalUserIndexes, mOriginalUserColumns));
            }
        }

        //create merge field for main address
        String mAddressFieldName= "FTFRLA";
        int mSuffix= 1;
        // Same collision avoidance as the name field. For example, a taken "FTFRLA" leads to
        // "FTFRLA1".
        while (HeaderFieldsCollection.getIndexOfMergeFieldByName(mHeaderFields, mAddressFieldName) > -1) {
            mAddressFieldName= "FTFRLA" + (mSuffix++);
        }
        // Only the name is added. Its value differs per friend and is returned by
        // getSystemMergeValue at index mSystemMergeValues.size().
        mSystemMergeNames.add(mAddressFieldName);

        //set up headers
        mHeaders= new ListHeaders(mHeaderFields, "", "", HeaderUsageType.MAILMERGE, null);

        /* set up recipients
         * --------------------------------------------------------------------------------------------------------- */
        mRecipients= new Vector<>();
        for (String mFriendAddress : pFriendAddresses) {
            // Every friend shares the original subscriber's merge and system values. Each also
            // takes over the position where the on-demand values start, so those values resolve at
            // the same indexes.
            mRecipients.add(new ForwardToFriendRecipient(mFriendAddress, mSendableHostedRecipient.getFirstOnDemandMergeValueIndex()));
        }
    }


    @Override
    public RecipientsSource getSource() {
        return mHostedObjectSource;
    }

    public ListHeaders getmHeaders() {
        return mHeaders;
    }

    @Override
    public HeaderUsageType getHeaderUsageType() {
        return HeaderUsageType.MAILMERGE;
    }

    @Override
    public boolean hasRecipientNames(CacheScope pScope) {
        // The scope argument is ignored; the answer depends only on whether the constructor chose
        // a name field.
        return mNameFieldName != null;
    }

    @Override
    public String getRecipientNameField() {
        return mNameFieldName;
    }

    @Override
    public String getBulkToFieldNamePart() {
        // This list offers no bulk To-field parts, so callers must not ask for them.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBulkToFieldAddressPart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HeaderFieldsCollection getHeaderFields() {
        // Returns the headers built in the constructor from the copied original fields.
        return mHeaders.getHeaderFields();
    }

    @Override
    public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(User pOwner, StreamingConnectionWrapper pStreamingConnection) {
        // Each call returns a new iterator over the same fixed recipients. The owner and
        // connection arguments are not used, since nothing is read from the database here.
        return new SendableRecipientIteratorWrapper(mRecipients);
    }

    /**
     * Per-friend recipient: everything except the address is read from the enclosing list, so all
     * friends merge the original subscriber's data.
     */
    public class ForwardToFriendRecipient extends SendableHostedRecipient {
        /* recipient's email address
         -------------------------------------------------------------------------------------------------------------------- */
        private final String mAddress;

        public ForwardToFriendRecipient(String pAddress, int pFirstOnDemandMergeValuesIndex) {
            // The shared vectors are passed as they are, so the superclass and this class read the
            // same values.
            super(ForwardToFriendRecipientList.this.mMergeValues, ForwardToFriendRecipientList.this.mSystemMergeValues, -1, pFirstOnDemandMergeValuesIndex);

            mAddress= pAddress;
        }

        @Override
        public String getAddress() {
            return mAddress;
        }

        @Override
        public Iterator<Object> getMergeValues() {
            return ForwardToFriendRecipientList.this.mMergeValues.iterator();
        }

        @Override
        public Object getMergeValue(int pIndex) {
            return ForwardToFriendRecipientList.this.mMergeValues.get(pIndex);
        }

        @Override
        public Object getSystemMergeValue(int pIndex) {
            // The address name is the one extra entry at the end of mSystemMergeNames. For
            // example, with sequence number, password, subscribe time and a name value stored,
            // index 4 returns this friend's address.
            if (pIndex == ForwardToFriendRecipientList.this.mSystemMergeValues.size()) { //main address at the very end
                return this.mAddress;
            }
            return ForwardToFriendRecipientList.this.mSystemMergeValues.get(pIndex);
        }

        public String getmOriginalRecipientID() {
            return mOriginalRecipientID;
        }

        public long getmOriginalSubscriberSeqNo() {
            return mOriginalSubscriberSeqNo;
        }

        public Iterator<String> getSystemMergeFields() {
            return ForwardToFriendRecipientList.this.mSystemMergeNames.iterator();
        }

        @NotNull
        @Override
        public MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(UserColumns pMultiValueColumns, UserColumnDefinition pCurrentlyEvaluatedColumn, CacheScope pScope, Connection pConnection) throws SQLException, InternalServerException {
            // Multi-value selections are looked up by the original subscriber's sequence number,
            // so each friend sees that subscriber's selections. The result is cached in the
            // inherited mSelectedMultiValues.
            return SendableHostedRecipient.getSelectedMultiValues(
                    ForwardToFriendRecipientList.this.mOriginalSubscriberSeqNo
                    , pCurrentlyEvaluatedColumn
                    , this.mSelectedMultiValues
                    , pScope
                    , pConnection
            );
        }

        @Override
        public SelectionListSource.LookupTableSecondaryValuesCache getLookupTableSecondaryValuesCache() {
            return ForwardToFriendRecipientList.this.mLookupTableSecondaryValuesCache;
        }

        public Hashtable<String, MultiValueSelectionListSource.ZSelectedValuesInfo> getmSelectedMultiValues() {
            return mSelectedMultiValues;
        }
    }

    /**
     * Adapts a plain iterator over the prepared recipients to the exception-aware iterator type;
     * close has nothing to release.
     */
    private static class SendableRecipientIteratorWrapper implements SendableRecipientIterator<SendableHostedRecipient> {
        private final Iterator<SendableHostedRecipient> mIterator;

        private SendableRecipientIteratorWrapper(Vector<SendableHostedRecipient> pCoreRecipients) {
            mIterator= pCoreRecipients.iterator();
        }

        @Override
        public boolean hasNext() throws ExceptionAwareIterator.IteratorException {
            return mIterator.hasNext();
        }

        @Override
        public SendableHostedRecipient next() throws ExceptionAwareIterator.IteratorException {
            return mIterator.next();
        }

        @Override
        public void close() {
            //nothing to do
        }
    }
}
