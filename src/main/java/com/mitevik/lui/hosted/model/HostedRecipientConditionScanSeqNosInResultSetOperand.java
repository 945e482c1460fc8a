/*
 * Answers, for each recipient, whether its subscriber sequence number appears in the first column
 * of a ResultSet, flipping the answer when negated. getResult reads rows only as far as the
 * queried number, keeps every value read in a growing sorted int buffer and binary-searches that
 * buffer, so later queries for numbers already passed are answered without touching the cursor.
 * Copies share one scanning operand: they hold no ResultSet and forward getResult to it. The
 * remaining overrides report a boolean operand that is compatible with every column type and has
 * no parameters.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Condition operand that is true for recipients whose sequence number is contained in the first column of a
 * ResultSet, which is expected to be sorted ascending. The ResultSet is scanned incrementally and the sequence
 * numbers fetched so far are cached.
 */
public class HostedRecipientConditionScanSeqNosInResultSetOperand 
extends HostedRecipientConditionOperandBase {

    private static final long serialVersionUID = -3391476062968684498L;

    private String mDisplayText;

    /**
     * Only the scanning operand holds the cursor; it is null on copies and after cleanup, and
     * transient, so it is not serialized.
     */
    private transient ResultSet mResultSet;

    private String mUniqueNameInConditionTree; 

    /**
     * Count of valid entries in the buffer; searches cover only indexes 0 to this value, never the
     * unused tail.
     */
    private int mCurrentBufferPos;

    /**
     * Allocated on the first getResult call; it stays sorted only if the ResultSet rows come in
     * ascending order, which the binary searches rely on.
     */
    private int[] mSortedListOfAlreadyFetchedSeqNos;

    private boolean mNegated;

    /**
     * Set on a copy: the operand it was copied from, which scans the shared ResultSet and answers
     * for both.
     */
    private HostedRecipientConditionScanSeqNosInResultSetOperand mScanningOperand;


    private static final int BUFFER_SIZE = 4 * 1024;

    private static final int CHUNK_SIZE = 1 * 1024;


    public HostedRecipientConditionScanSeqNosInResultSetOperand(ResultSet aResultSet, String aUniqueNameInConditionTree,
                                                                boolean aNegate) {
        super();
        mResultSet = aResultSet;
        // Computed once here, so the text stays fixed after cleanup closes and drops the
        // ResultSet.
        mDisplayText = mResultSet == null ? "" : mResultSet.toString();
        mUniqueNameInConditionTree = aUniqueNameInConditionTree;
        mNegated = aNegate;
    }

    public HostedRecipientConditionScanSeqNosInResultSetOperand(ResultSet aResultSet, String aUniqueNameInConditionTree){
        this(aResultSet, aUniqueNameInConditionTree, false);
    }

    public HostedRecipientConditionScanSeqNosInResultSetOperand(HostedRecipientConditionScanSeqNosInResultSetOperand aOther)
    {
        // Shares the same ResultSet cursor and the cache of its rows: the copy holds no ResultSet
        // of its own and asks the scanning operand, so its cleanup closes nothing.
        this(aOther.mResultSet, aOther.mUniqueNameInConditionTree, aOther.mNegated);
        mResultSet = null;
        // Points at the root operand, so a copy of a copy still forwards to the one operand that
        // reads the cursor.
        mScanningOperand = aOther.mScanningOperand == null ? aOther : aOther.mScanningOperand;
    }

    @Override
    public boolean isCompatibleWithNumbers(UserColumns aUserColumns) {
        return true;
    }

    @Override
    public boolean isCompatibleWithStrings(UserColumns aUserColumns) {
        return true;
    }

    @Override
    public boolean isCompatibleWithBooleans(UserColumns aUserColumns) {
        return true;
    }

    @Override
    public boolean isConstantValue() {
        return false;
    }

    @Override
    public ActionErrors validateAndPopulate(CacheScope aSession, UserColumns aUserColumns, DatasetMembersSource aSource,
                                            boolean aContinueOnError, String aAttributeName,
                                            ParameterList aDateOffsetParameterList) throws InternalServerException {
        return null;
    }

    @Override
    public boolean hasParameters(String aAttributeName, String aAttributeValue) {
        return false;
    }

    @Override
    public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList aParameterList) {
        return false;
    }

    @Override
    public Object getResult(CacheScope aSession, UserColumns aUserColumns, SendableHostedRecipient aObj,
                            int[] aListSubscribersFieldKeys,
                            ListSubscriptionStateCache topicsCache, Connection aConnection, ListservListTopics aListservListTopics) throws InternalServerException, ZXObjectStoreException, SQLException {
        // Forwarding keeps one buffer and one cursor position for all copies, so no rows are read
        // twice or skipped.
        if (mScanningOperand != null) {
            return mScanningOperand.getResult(aSession, aUserColumns, aObj, aListSubscribersFieldKeys, topicsCache,
                                              aConnection, aListservListTopics);
        }

        long fromSeqNo = aObj.getSubscriberSeqNo();


        if (mSortedListOfAlreadyFetchedSeqNos == null) {
            mSortedListOfAlreadyFetchedSeqNos = new int[BUFFER_SIZE];
        }

        // A hit here is a number fetched by an earlier call, answered without advancing the
        // cursor.
        boolean contained =
            Arrays.binarySearch(mSortedListOfAlreadyFetchedSeqNos, 0, mCurrentBufferPos, (int) fromSeqNo) >= 0;
        if (contained) {
            return !mNegated;
        }

        // Stops at the end of the rows or at the first row not below the target. With 3, 7, 12
        // cached and 9 queried, reading 15 appends it and stops, and the search then misses. After
        // cleanup only the cache answers.
        while (mResultSet != null && mResultSet.next()) {
            int nextSeqNo = mResultSet.getInt(1);

            // A full buffer grows by CHUNK_SIZE, for example from 4096 to 5120 entries, keeping
            // its contents in order.
            if (mCurrentBufferPos == mSortedListOfAlreadyFetchedSeqNos.length) {
                mSortedListOfAlreadyFetchedSeqNos =
                        Arrays.copyOf(mSortedListOfAlreadyFetchedSeqNos,
                                      mSortedListOfAlreadyFetchedSeqNos.length + CHUNK_SIZE);
            }
            mSortedListOfAlreadyFetchedSeqNos[mCurrentBufferPos++] = nextSeqNo;

            // The row that reaches or passes the target is stored before breaking, so it is not
            // lost for the next call.
            if (nextSeqNo >= fromSeqNo) {
                break;
            }
        }

        contained =
            Arrays.binarySearch(mSortedListOfAlreadyFetchedSeqNos, 0, mCurrentBufferPos, (int) fromSeqNo) >= 0;
        if (contained) {
            return !mNegated;
        }

        // Not found among all rows read so far, so the recipient is outside the set and the
        // negation decides the result.
        return mNegated;
    }

    /**
     * Closes the cursor only on the scanning operand; on copies it does nothing because their
     * ResultSet is null.
     */
    public void cleanup() throws SQLException {
        if (mResultSet != null) {
            mResultSet.close();
            mResultSet = null;
        }
    }


    @Override
    public UserColumnDataType getColumnDataType(UserColumns aUserColumns) {
        return UserColumnDataType.BOOLEAN;
    }

    @Override
    public String getCompareAttribute(UserColumns aUserColumns) {
        return mUniqueNameInConditionTree;
    }

    @Override
    public String getDisplayText(UserColumns aUserColumns, ParameterList aDateOffsetParameterList,
                                 ResourceBundle aResourceBundle) {
        return mDisplayText;
    }

    @Override
    public String getLogicMergeValue(UserColumns aUserColumns, ParameterList aConditionParameterList) {
        // The null resource bundle has no effect, since getDisplayText returns the stored text.
        return getDisplayText(aUserColumns, aConditionParameterList, null);
    }

}
