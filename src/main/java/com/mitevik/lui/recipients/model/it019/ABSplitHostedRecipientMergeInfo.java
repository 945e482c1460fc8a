/*
 * Keeps the column layout and lookup data that HostedObjectInfo computes for a hosted object, so
 * recipient rows of an A/B split job can be mail-merged against one fixed set of tables. The
 * constructor builds a HostedObjectInfo and copies each of its field references. Every accessor
 * then reads these fields, and all of them except getTrackingPermissionUserValueIndex synchronize
 * on this object. Name assembly, selection-list lookup and row building call shared
 * HostedRecipientMergeInfo helpers with this object's tables.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.HostedRecipientMergeInfo;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ABSplitHostedRecipientMergeInfo implements HostedRecipientMergeInfo, Serializable
{
	private static final long serialVersionUID = 4379088895524044323L;

	/**
	 * Null when the hosted object has no name columns; hasRecipientNames tests exactly that.
	 */
	private int[] mNameColumnIndexes;
	private Vector<String> mSystemColumnNames;
	private Hashtable<Integer, String> mMultiColumnNames;
	private Hashtable<Integer, String> mMultiColumnSelectionListSeqNos;
	private Hashtable<String, Hashtable<String, String>> mSelectionListValues;
	private int mMergeValueCount;
	private int mMultiValueOffset;
	private Vector<String> mLookupTableSqls;
	private Hashtable<Integer, String> mSeqNosOfLookupTablesWithSecondaryValues;
	private Hashtable<String, Hashtable<String, Integer>> mSecondaryColumnIndexPositions;
	private Hashtable<String, Hashtable<String, Vector<String>>> mSingleValueSelectionListsSecondaryValues;
	/**
	 * Boxed so that absence can be stored as null, which getTrackingPermissionUserValueIndex turns
	 * into -1.
	 */
	private Integer mTrackingPermissionUserValueIndex;

    public ABSplitHostedRecipientMergeInfo(
        HostedObjectBase hostedObject, CacheScope cacheScope, DatasetMembersSource datasetMembersSource)
            throws SQLException, InternalServerException
    {
        HostedObjectInfo hostedObjectInfo =
                new HostedObjectInfo(hostedObject, cacheScope, datasetMembersSource, 0);

        // Only references are assigned, so these tables are the same objects HostedObjectInfo
        // built.
        this.mSystemColumnNames = hostedObjectInfo.mSystemColumnNames;
        this.mNameColumnIndexes = hostedObjectInfo.mNameColumnIndexes;
        this.mMergeValueCount = hostedObjectInfo.mMergeValueCount;
        this.mMultiValueOffset = hostedObjectInfo.mMultiValueOffset;
        this.mSeqNosOfLookupTablesWithSecondaryValues = hostedObjectInfo.mSeqNosOfLookupTablesWithSecondaryValues;
        this.mSecondaryColumnIndexPositions = hostedObjectInfo.mSecondaryColumnIndexPositions;
        this.mSingleValueSelectionListsSecondaryValues = hostedObjectInfo.mSingleValueSelectionListsSecondaryValues;
        this.mMultiColumnNames = hostedObjectInfo.mMultiColumnNames;
        this.mMultiColumnSelectionListSeqNos = hostedObjectInfo.mMultiColumnSelectionListSeqNos;
        this.mSelectionListValues = hostedObjectInfo.mSelectionListValues;
        this.mLookupTableSqls = hostedObjectInfo.mLookupTableSqls;
		this.mTrackingPermissionUserValueIndex = hostedObjectInfo.mTrackingPermissionUserValueIndex;
    }

	@Override
	public synchronized String getSelectionListColumnName(int index)
	{
		// Returns null for a column index that has no multi-value column name.
		return this.mMultiColumnNames.get(Integer.valueOf(index));
	}

	@Override
	public synchronized String getSysColumnName(int index)
	{
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getSysColumnCount() - 1.
		return this.mSystemColumnNames.elementAt(index);
	}

	@Override
	public synchronized String assembleFullName(SendableRecipient sentHostedRecipient)
	{
		// Uses the name column indexes captured at construction, which can be null when
		// hasRecipientNames is false.
		return assembleFullName(sentHostedRecipient, mNameColumnIndexes);
	}

	@Override
	public synchronized String getSeqNoOfLookupTableWithSecondaryValues(int colIndex)
	{
		return this.mSeqNosOfLookupTablesWithSecondaryValues.get(Integer.valueOf(colIndex));
	}

	@Override
	public synchronized Hashtable<String, Integer> getSecondaryColumnIndexPositions(String seqNo)
	{
		return this.mSecondaryColumnIndexPositions.get(seqNo);
	}

	@Override
	public synchronized Hashtable<String, Vector<String>> getSecondaryValues(String seqNo)
	{
		return this.mSingleValueSelectionListsSecondaryValues.get(seqNo);
	}

	@Override
	public synchronized Hashtable<String, String> getSelectionListValues(int colIndex)
	{
		// Both tables are passed to the shared helper, which maps the column index to its
		// selection-list values.
		return getSelectionListValues(
			this.mMultiColumnSelectionListSeqNos,
			this.mSelectionListValues,
			colIndex
		);
	}

	@Override
	public synchronized boolean hasRecipientNames()
	{
		return this.mNameColumnIndexes != null;
	}

	@Override
	public synchronized int getSysColumnCount()
	{
		return this.mSystemColumnNames.size();
	}

	@Override
	public synchronized int getMergeValueCount()
	{
		return this.mMergeValueCount;
	}

	@Override
	public synchronized int getMultiFieldOffset()
	{
		return this.mMultiValueOffset;
	}

	@Override
	public synchronized Vector<String> getmLookupTableSqls()
	{
		return this.mLookupTableSqls;
	}

	@Override
	public synchronized ParsedRecipientRow createRecipientRow(
		SendableHostedRecipient sendableRecipient,
		Vector<PreparedStatement> lookupTableStatements)
			throws SQLException
	{
		// Multi-value column names are supplied from this snapshot, and the caller provides the
		// prepared lookup statements.
		return createRecipientRow(
			sendableRecipient,
			this.mMultiColumnNames,
			lookupTableStatements
		);
	}

	@Override
	public int getTrackingPermissionUserValueIndex()
	{
		// For example, a stored index of 5 gives 5, and no stored index gives -1.
		return this.mTrackingPermissionUserValueIndex == null
			? -1
			: this.mTrackingPermissionUserValueIndex.intValue();
	}
}
