/*
 * Streams the subscribers of a hosted list or dataset out of the database as
 * SendableHostedRecipient objects. The constructor builds a WHERE condition from confirmed
 * subscribers, an optional no_mail filter, an optional callback condition and, when UEMail is
 * given, a join to the job delivery stats table. It then binds the statement parameters in a fixed
 * order, runs a streaming query and records per-column metadata. hasNext and next share a one-row
 * lookahead held in mRecipient, and getNext splits each row into merge values and user values.
 * When the rows run out, stopWork closes the JDBC resources and runs the cleanup callbacks.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SQLOrderBy;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Vector;

public class HostedObjectSourceRecipientsIterator implements ExceptionAwareIterator<SendableHostedRecipient> {

    /**
     * Thrown by the constructor when the backing table of the hosted list or dataset reports that
     * it has not been created.
     */
    public static class HostedObjectSourceTableNotCreatedException extends Exception {
    }

    public static class IncompatibleUserColumnStructureException extends Exception {

        public final boolean mIsList;

        public IncompatibleUserColumnStructureException(final boolean isList) {
            mIsList = isList;
        }

    }

    /**
     * Owned by this iterator: created in the constructor and closed by stopWork, or by the
     * constructor itself if setup after preparing fails.
     */
    private PreparedStatement mSourceStatement;
    private ResultSet mResultSet;

    /**
     * Number of single-value user columns; JDBC columns before it become merge values, the rest
     * become user values. Example: offset 3 and 8 columns give merge values from columns 1–3 and
     * five user values from columns 4–8.
     */
    protected int mSystemValuesOffset;
    /**
     * Charset for each selected column, indexed by JDBC column index minus one; used to re-decode
     * string values.
     */
    private final String[] mCharsets;
    /**
     * Position within the merge values of the first non-empty TRACKING_PERMISSION column, or -1
     * when there is none.
     */
    protected int mTrackingPermissionUserValueIndex;
    /**
     * Set to mSystemValuesOffset when the source delivers on demand with merge fields, otherwise
     * -1.
     */
    protected int mFirstOnDemandMergeValueIndex;
    /**
     * Data type of each selected column, indexed like mCharsets; it chooses which ResultSet getter
     * reads the column.
     */
    private final JDBCPluginDataType[] mColumnsOfHostedObject;
    private final int mColumnCount;

    /**
     * Run once by stopWork and then dropped.
     */
    private Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> mListOfCallbacks;
    /**
     * Appended to every row's merge values; only the first constructor sets it, and it does so
     * after delegation.
     */
    private Vector<String> mOnDemandMergeValues;


    /**
     * Lookahead buffer: non-null means a row has been read but not yet handed out by next.
     */
    private SendableHostedRecipient mRecipient;

    /**
     * Lets a caller add a SQL condition, ANDed onto the WHERE clause, together with the values for
     * its placeholders.
     */
    public interface StatementPrepareCallback {

        String getAdditionalSQLCondition();

        /**
         * index is the first free JDBC parameter position, after any UEMail and no_mail
         * parameters.
         */
        void prepareStatement(PreparedStatement statement, int index) throws SQLException;

    }

    public HostedObjectSourceRecipientsIterator(
        final StreamingConnectionWrapper connectionWrapper,
        final HostedObjectRecipientsSource recipientSource,
        final SQLOrderBy orderBy,
        final CacheScope cacheScope,
        final StatementPrepareCallback optionalCallback,
        final String UEMail, final Integer contentVariantRef,
        final boolean ignoreCustomSearchCondition,
        final Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks,
        Vector<String> onDemandMergeValues
    ) throws SQLException, InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, HostedObjectSourceTableNotCreatedException, JobResponseRecipients.OriginalJobDeletedException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, TrackedLinkNotFoundInSourceOfFollowUpJobException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException {
        // Always excludes no_mail recipients. The on-demand values are stored only after the
        // delegated constructor has already run the query.
        this(connectionWrapper, recipientSource, orderBy, cacheScope, optionalCallback, UEMail, contentVariantRef, true, ignoreCustomSearchCondition, callbacks);
        mOnDemandMergeValues = onDemandMergeValues;
    }

    public HostedObjectSourceRecipientsIterator(
            final StreamingConnectionWrapper connectionWrapper,
            final HostedObjectRecipientsSource recipientSource,
            final SQLOrderBy orderBy,
            final CacheScope cacheScope,
            final StatementPrepareCallback optionalCallback,
            final String UEMail, final Integer contentVariantRef,
            final boolean excludeNoMail,
            final boolean ignoreCustomSearchCondition,
            final Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks
    ) throws SQLException, InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, HostedObjectSourceTableNotCreatedException, JobResponseRecipients.OriginalJobDeletedException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobWasDeletedException, UrlRefNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException {

        int theCVRef;
        // A null content variant becomes -1, which leaves out both the CONTENT_VARIANT_REF join
        // column and its is-null check.
        if (contentVariantRef == null) {
            theCVRef = -1;
        } else {
            theCVRef = contentVariantRef.intValue();
        }

        SubscribersFilterConditionGroup customSearchCondition;
        ListContainer listContainer = null;

        // The assignment inside the condition both fetches the custom condition and tests it; it
        // is verified against the hosted object before any SQL is built.
        if ((customSearchCondition = recipientSource.getCustomSearchCondition()) != null && !ignoreCustomSearchCondition) {

            customSearchCondition.verifyAndPrepareForDelivery(connectionWrapper.asNonStreaming(), false, recipientSource.getHostedObject(cacheScope));

        }

        mListOfCallbacks = callbacks;

        HostedListBase hostedList;
        String conditionString;
        PetrifiableVector onDemandMerge = null;

        // Either a hosted list or, failing that, the list container (dataset) supplies the table,
        // the where clause and the join tree.
        if ((hostedList = recipientSource.getHostedList(cacheScope)) != null) {

            if (!hostedList.ismTableCreated()) {
                throw new HostedObjectSourceTableNotCreatedException();
            }

            conditionString = hostedList.getConfirmedSubscribersWhereSQL();

            if (excludeNoMail && hostedList instanceof HostedRecipientList) {
                // add no_mail condition
                String noMailColumn = ((HostedRecipientList) hostedList).getNoMailColumnName();
                // Example: alias "l" and column "no_mail" append " and (l.no_mail is null or
                // l.no_mail = ?)"; the placeholder is later bound to false.
                conditionString += " and (" + hostedList.getTableAlias() + "." + noMailColumn + " is null or " + hostedList.getTableAlias() + "." + noMailColumn + " = ?)";
            }

            // onDemandMerge only decides whether mFirstOnDemandMergeValueIndex is set.
            if (recipientSource instanceof HostedRecipientListSource && ((HostedRecipientListSource) recipientSource).isOnDemandDelivery()) {
                onDemandMerge = ((HostedRecipientListSource) recipientSource).getmOnDemandMergeFields();
            }

        } else {

            listContainer = recipientSource.getListContainer(cacheScope);

            if (!listContainer.ismTableCreated()) {
                throw new HostedObjectSourceTableNotCreatedException();
            }

            conditionString = listContainer.getConfirmedSubscribersWhereSQL();

            if (recipientSource instanceof DatasetMembersSource && ((DatasetMembersSource) recipientSource).isOnDemandDelivery()) {
                onDemandMerge = ((DatasetMembersSource) recipientSource).getmOnDemandMergeFields();
            }

        }

        if (optionalCallback != null) {

            // The callback's condition is appended verbatim; its placeholders must come after the
            // no_mail placeholder, because prepareStatement binds from the next free index.
            conditionString += " and " + optionalCallback.getAdditionalSQLCondition();

        }

        String selectQuery;

        // Without UEMail there is no delivery stats join and no parameter in front of the where
        // clause.
        if (UEMail == null) {

            if (hostedList != null) {

                selectQuery = hostedList.getSubscriberAccessSQL(recipientSource.getColumnsToSelect(), conditionString);

            } else {

                selectQuery = listContainer.getSubscriberAccessSQL(recipientSource.getColumnsToSelect(), conditionString);

            }

        } else {

            // filter recipients who can take a job - join to the job delivery stats table
            conditionString += " and " + JobDeliveryStatsTable.Col.UEMAIL.fullName() + " is null";
            // The is-null checks keep only subscribers whose join to the delivery stats table
            // matched no row. With a content variant, the match must also be on that variant.
            if (theCVRef > -1) {
                conditionString += " and " + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF.fullName() + " is null";
            }

            TableJoinTree joinTree;
            String UemailColumnName;
            // The "cont." prefix is the alias of the dataset table in the join.
            if (hostedList != null) {
                joinTree = hostedList.getmJoinTree();
                UemailColumnName = "cont." + hostedList.getListContainer().getUEMailColumnName();
            } else {
                joinTree = listContainer.getmJoinTree();
                UemailColumnName = "cont." + listContainer.getUEMailColumnName();
            }

            TableJoinTree joinTreeWithLog;
            if (joinTree != null) {

                // The arrays pair by position: the contact UEMail column with stats UEMAIL, stats
                // JOB_ID with a placeholder bound to the UEMail argument, and stats
                // CONTENT_VARIANT_REF with the literal variant number, e.g. "2" for theCVRef 2.
                if (theCVRef > -1) {

                    joinTreeWithLog = new TableJoinTree(joinTree, JobDeliveryStatsTable.name(),
                                    new String[] {
                                    UemailColumnName,
                                    JobDeliveryStatsTable.Col.JOB_ID.fullName(),
                                    JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF.fullName()
                                    }, new String[] {
                                    JobDeliveryStatsTable.Col.UEMAIL.fullName(),
                                    "?",
                                    String.valueOf(theCVRef)
                                    }, true
                    );

                } else {

                    joinTreeWithLog = new TableJoinTree(joinTree, JobDeliveryStatsTable.name(),
                                    new String[] {
                                    UemailColumnName,
                                    JobDeliveryStatsTable.Col.JOB_ID.fullName()
                                    }, new String[] {
                                    JobDeliveryStatsTable.Col.UEMAIL.fullName(),
                                    "?",
                                    }, true
                    );

                }

            } else {

                // Without a join tree, the dataset table itself, aliased "cont", is the left side
                // of the join.
                assert listContainer != null;
                joinTreeWithLog = new TableJoinTree(listContainer.getmTableWrapper().getmDatabaseTable().getName() + " cont", JobDeliveryStatsTable.name(),
                                new String[] {
                                UemailColumnName,
                                JobDeliveryStatsTable.Col.JOB_ID.fullName()
                                }, new String[] {
                                JobDeliveryStatsTable.Col.UEMAIL.fullName(),
                                "?"
                                }, true
                );

            }

            selectQuery = LUIMain.getMainDBPlugin().getJoin(recipientSource.getColumnsToSelect(), joinTreeWithLog, conditionString);

        }
        // Appended last so that it follows the complete WHERE clause.
        if (orderBy != null) {
            selectQuery += " order by " + orderBy.getSQLOrderBy();
        }

        PreparedStatement statement = connectionWrapper.prepareStreamingStatement(selectQuery);

        // JDBC parameters are 1-based. Each bind advances the index, so the bind order must match
        // the placeholder order in the generated SQL: UEMail, then no_mail, then the callback's
        // parameters.
        int theCurrentIndex = 1;

        if (UEMail != null) {

            statement.setString(theCurrentIndex++, UEMail);

        }

        // set no_mail parameter
        if (hostedList instanceof HostedRecipientList && excludeNoMail) {

            // Uses the same test as the one that appended the no_mail placeholder, so a bind
            // happens exactly when the placeholder exists.
            statement.setBoolean(theCurrentIndex++, Boolean.FALSE);
            if (optionalCallback != null) {

                optionalCallback.prepareStatement(statement, theCurrentIndex);

            }

        } else if (optionalCallback != null) {

            optionalCallback.prepareStatement(statement, theCurrentIndex);

        }

        mSourceStatement = statement;

        // If anything fails from execution onward, the prepared statement is closed before the
        // exception is rethrown.
        try {

            mResultSet = mSourceStatement.executeQuery();

            // The column count fixes the length of mCharsets and the bounds of the loops in
            // getNext and determineMergeValues.
            mColumnCount = mResultSet.getMetaData().getColumnCount();
            // Fetched even on the hosted-list path, because its charset is the default for every
            // column.
            ListContainer targetContainer = recipientSource.getListContainer(cacheScope);
 
            UserColumns theTECols;

            if (hostedList != null) {

                theTECols = HostedUtil.joinUserColumns(hostedList);

            } else {

                theTECols = targetContainer.getmUserColumns();

            }

            mColumnsOfHostedObject = recipientSource.getDataTypesToSelect();

            // Only single-value columns become merge values; the remaining columns are user
            // values.
            mSystemValuesOffset = theTECols.sizeOfSingle();

            if (onDemandMerge != null) {
                mFirstOnDemandMergeValueIndex = mSystemValuesOffset;
            } else {
                mFirstOnDemandMergeValueIndex = -1;
            }


            mCharsets = new String[mColumnCount];

            // Columns of type single-value suggestion list take their selection list's charset.
            // Every other column, including columns beyond sizeOfAll, takes the container's
            // charset.
            for (int i = 0; i < mColumnCount; i++) {

                if (i < theTECols.sizeOfAll() && theTECols.getFromAll(i).getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {

                    SingleValueSelectionListSource selSource = (SingleValueSelectionListSource) theTECols.getFromAll(i).getmSelectionListSource();

                    DBSelectionList list = LUIMain.getSelectionListCache().getEntry(cacheScope, selSource.getmSelectionListSeqNo());

                    assert list != null;

                    // determine sel list portal charset
                    mCharsets[i] = list.getmCharset();
                } else {

                    // determine user table charset
                    mCharsets[i] = targetContainer.getmCharset();

                }

            }

            mTrackingPermissionUserValueIndex = -1;

            // Only the first matching column counts. Its index is valid for merge values because
            // merge value i is read from JDBC column i + 1.
            for (int i = 0; i < theTECols.sizeOfSingle(); i++) {
                UserColumnDefinition userColumnDefinition = theTECols.getFromSingle(i);

                if (!userColumnDefinition.isEmpty() && userColumnDefinition.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
                    mTrackingPermissionUserValueIndex = i;
                    break;
                }
            }

        } catch (SQLException | JobResponseRecipients.OriginalJobDeletedException | InternalServerException | ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException ex) {

            // A failure while closing is swallowed so that the original exception is the one that
            // propagates.
            try {

                mSourceStatement.close();

            } catch (SQLException closeEx) {
            }

            throw ex;

        }

    }

    /**
     * Reads at most one row ahead, so repeated calls without next do not skip rows.
     */
    @Override
    public synchronized boolean hasNext() throws ExceptionAwareIterator.IteratorException {

        if (mRecipient == null) {

            mRecipient = getNext();

        }

        return (mRecipient != null);

    }

    @Override
    public synchronized SendableHostedRecipient next() throws IteratorException {

        // Clears the buffer before returning, so the next call reads a fresh row; throws
        // NoSuchElementException once getNext finds no more rows.
        if (mRecipient != null || hasNext()) {

            SendableHostedRecipient tmpRecipient = mRecipient;

            mRecipient = null;

            return (tmpRecipient);

        }

        throw (new NoSuchElementException());

    }

    public void remove() {

        throw (new UnsupportedOperationException());

    }

    /**
     * Closes the result set before its statement and nulls both references. The callbacks list is
     * nulled after running, so a later call does not repeat the callbacks.
     */
    public synchronized void stopWork() throws SQLException {

        if (mResultSet != null) {

            mResultSet.close();

            if (mSourceStatement != null) {

                mSourceStatement.close();

                mSourceStatement = null;

            }

            mResultSet = null;

        } else if (mSourceStatement != null) {

            mSourceStatement.close();

        }
        if (mListOfCallbacks != null) {

            for (SubscribersFilterCondition.CleanupAfterProcessingCallback callback : mListOfCallbacks) {

                callback.callback();

            }

            mListOfCallbacks = null;

        }

    }

    /**
     * Returns null at the end of the rows and releases resources at that point. Once mResultSet is
     * null, every later call also returns null. SQLExceptions are wrapped in IteratorException.
     */
    protected synchronized SendableHostedRecipient getNext() throws IteratorException {

        try {

            if (mResultSet != null && mResultSet.next()) {

                Vector<Object> mergeValues = determineMergeValues();

                // Capacity equals the number of user columns, e.g. 8 columns and offset 3 give 5.
                Vector<Object> userValues = new Vector<Object>(mColumnCount - mSystemValuesOffset);

                Object datum;

                for (int i = mSystemValuesOffset; i < mColumnCount; i++) {

                    datum = getValueFromResultSet(i + 1);

                    userValues.add(datum);

                }

                // When on-demand values exist, the offset passed is the position where they start
                // within the merge values. Example: offset 3 plus two on-demand values gives merge
                // values of size 5, with the on-demand values at indices 3–4.
                final SendableHostedRecipient recipient = new SendableHostedRecipient(mergeValues, userValues,
                    mTrackingPermissionUserValueIndex, hasOnDemandMergeValues() ? mSystemValuesOffset: -1
                );

                return recipient;

            } else {

                stopWork();

                return null;

            }

        } catch (SQLException ex) {
            throw (new IteratorException(ex));
        }

    }

    /**
     * Reads JDBC columns 1 to mSystemValuesOffset, then appends any on-demand merge values after
     * them.
     */
    protected Vector<Object> determineMergeValues() throws SQLException {

        final Vector<Object> mergeValues = new Vector<Object>(mSystemValuesOffset);

        Object datum;

        for (int i = 0; i < mSystemValuesOffset; i++) {

            datum = getValueFromResultSet(i + 1);

            // Only "*" maps to "F"; every other value, null included, maps to "T".
            if (mTrackingPermissionUserValueIndex == i) {

                // replacing user defined value with 'Allowed to track' or 'not Allowed to track' indicators
                datum = ("*".equals(datum)) ? "F" : "T";
            }

            mergeValues.add(datum);
        }

        if (mOnDemandMergeValues != null) {
            mergeValues.addAll(mOnDemandMergeValues);
        }

        return mergeValues;
    }

    protected boolean hasOnDemandMergeValues() {
        return mOnDemandMergeValues != null;
    }

    /**
     * Strings are turned back into bytes with ISO-8859-1, which maps each char 0–255 to one byte,
     * and then decoded with the column's charset. Example: UTF-8 "é" read as "Ã©" becomes "é"
     * again. An unknown charset name raises an Error.
     */
    private synchronized Object getValueFromResultSet(final int inIndex) throws SQLException {

        Object rawResult = getValueFromResultSet(inIndex, mColumnsOfHostedObject[inIndex - 1]);

        if (rawResult instanceof String) {

            try {

                String result = new String(((String) rawResult).getBytes("ISO8859_1"), mCharsets[inIndex - 1]);

                return result;

            } catch (UnsupportedEncodingException ex) {

                throw new Error();

            }

        } else {

            return rawResult;

        }

    }

    /**
     * Picks the ResultSet getter from the column type; any type not listed is read as a String.
     */
    private synchronized Object getValueFromResultSet(final int inIndex, final JDBCPluginDataType inType) throws SQLException {

        Object userValue;

        if (inType == JDBCPluginDataType.LONG) {

            userValue = mResultSet.getLong(inIndex);

        } else if (inType == JDBCPluginDataType.SHORT) {

            userValue = mResultSet.getShort(inIndex);

        } else if (inType == JDBCPluginDataType.INT) {

            userValue = mResultSet.getInt(inIndex);

        } else if (inType == JDBCPluginDataType.POSITIVE_BYTE) {

            userValue = mResultSet.getByte(inIndex);

        } else if (inType == JDBCPluginDataType.FLOAT) {

            userValue = mResultSet.getFloat(inIndex);

        } else if (inType == JDBCPluginDataType.DOUBLE) {

            userValue = mResultSet.getDouble(inIndex);

        } else if (inType == JDBCPluginDataType.BOOLEAN) {

            userValue = mResultSet.getBoolean(inIndex);

        } else if (inType == JDBCPluginDataType.DECIMAL) {

            userValue = mResultSet.getBigDecimal(inIndex);

        } else {

            userValue = mResultSet.getString(inIndex);

        }

        // Primitive getters return 0 or false for SQL NULL, so wasNull turns such a value back
        // into null. Example: a NULL INT is read as 0, and wasNull makes it null.
        if (userValue != null && mResultSet.wasNull()) {

            return null;

        } else {

            return userValue;

        }

    }

    /**
     * True only when the constructor found a TRACKING_PERMISSION column among the single-value
     * columns.
     */
    public boolean isPermissionBasedTracking() {
        return mTrackingPermissionUserValueIndex > -1;
    }

}
