/*
 * Precomputes one recipient's merge data so that later merge lookups are answered from memory.
 * Each constructor walks the user columns once. Plain columns are copied into a single-value
 * array, and single-value suggestion list columns also keep their selected entry's secondary
 * column values under the column name. Multi-value suggestion list columns become a
 * ZSelectedValuesInfo per column name, read by a query on the list's table. The overridden lookup
 * methods then read only these stores, and getMergeValue shifts its index by an offset that
 * adjustSingleFieldIndexOffset sets and that starts at zero.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriberValues.CalculationType;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.DBSelectionListEntry;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource.ZSelectedValuesInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TestSendInfo.HostedRecipientAwareVectorBean;
import com.mitevik.lui.model.it019.TestSendInfo.MultiValueAwareVectorBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class DerivedFieldCalculationInfo
extends FieldCalculationInfo
implements HostedCalculationDataSupplier
{
	/**
	 * Indexed by position among non-multi-value columns; sized from the column set, so each slot
	 * belongs to one such column.
	 */
	private Object[] mSingleValues;
	/**
	 * Master column name to (secondary column name to value) for the selected entry; stays null
	 * until a single-value suggestion list column with a found entry is processed.
	 */
	private Hashtable<String, Hashtable<String, String>> mSelectedSecondaryValues;
	/**
	 * Column name to resolved multi-value selection; built lazily here in the delivery
	 * constructor, but eagerly in the test-send one whenever any multi-value column exists.
	 */
	private Hashtable<String, ZSelectedValuesInfo> mMultiValues;
	/** Offset added to the field index in getMergeValue */
	private int mSingleFieldIndexOffset;

	/**
	 * Resolves only columns from the start index (inclusive) to the end index (exclusive) for the
	 * calculation type; other single-value slots stay null unless filled later through
	 * setSingleValue.
	 */
	public DerivedFieldCalculationInfo(SubscriberValues inLocalRecipientValues, CalculationType inCalculationType, Long deliverySeqNo, Connection deliveryConn)
	throws InternalServerException
	{
		super(deliverySeqNo);
		mSingleValues = new Object[inLocalRecipientValues.getSizeOfSingle()];
		// Try-with-resources closes the getter when the loop ends or throws; its mConn serves
		// every list lookup below.
		try (ConnectionGetter cg = new ConnectionGetter(deliveryConn)) {
			int startFieldIndex = inLocalRecipientValues.getCalculationStartIndex(inCalculationType);
			int endFieldIndex = inLocalRecipientValues.getCalculationEndIndex(inCalculationType);
			for (int i=startFieldIndex; i<endFieldIndex; i++)
			{
				UserColumnDefinition colDef = inLocalRecipientValues.getUserColumn(i);
				if (colDef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
				{
					MultiValueSelectionListSource slSource = (MultiValueSelectionListSource) colDef.getmSelectionListSource();
					DBSelectionList list = LUIMain.getSelectionListCache().getEntry(null, slSource.getmSelectionListSeqNo());
					// The stored value of a multi-value column must be a long array, otherwise
					// this cast fails.
					ZSelectedValuesInfo selectedMultiValues = getSelectedMultiValues((long[])inLocalRecipientValues.getValue(i), list, cg.mConn);
					if (mMultiValues == null)
						mMultiValues = new Hashtable<String, ZSelectedValuesInfo>();
					mMultiValues.put(colDef.getmName(), selectedMultiValues);
				} else if (colDef.getmType()==UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
				{
					DBSelectionList list = LUIMain.getSelectionListCache().getEntry(null, colDef.getmSelectionListSource().getmSelectionListSeqNo());
					String selectionListSeqNoStr = (String) inLocalRecipientValues.getValue(i);
					// Null or empty text maps to -1, so "" gives -1 and "42" gives 42; non-numeric
					// text throws NumberFormatException, which is not caught here.
					long selectionValueSeqNo = (selectionListSeqNoStr != null && !selectionListSeqNoStr.isEmpty()) ? Long.parseLong(selectionListSeqNoStr) : -1;
					DBSelectionListEntry listEntry = list == null ? null : list.getListEntry(selectionValueSeqNo, cg.mConn);
					// With no cached list or no matching entry the slot becomes an empty string
					// and no secondary values are kept, so secondary lookups for this column
					// return null.
					if (listEntry == null)
						mSingleValues[inLocalRecipientValues.getIndexOfSingle(i)] = "";
					else
					{
						// The entry's display text is stored in place of the raw sequence number
						// text.
						mSingleValues[inLocalRecipientValues.getIndexOfSingle(i)] = listEntry.getmDisplayText();
						Iterator<String> iter = listEntry.getSecondaryColumnNames();
						Hashtable<String,String> selectedValues = new Hashtable<String,String>();
						while (iter != null && iter.hasNext())
						{
							String name = iter.next();
							String value = listEntry.getSecondaryColumnValue(name);
							selectedValues.put(name, value);
						}
						if (mSelectedSecondaryValues == null)
							mSelectedSecondaryValues = new Hashtable<String, Hashtable<String,String>>();
						mSelectedSecondaryValues.put(colDef.getmName(), selectedValues);
					}
				} else
					mSingleValues[inLocalRecipientValues.getIndexOfSingle(i)] = inLocalRecipientValues.getValue(i);
			}
		} catch (SQLException e) {
			throw new InternalServerException("Error calculating merge fields", e);
		}
	}
	
	/** Constructor for test sends */
	public DerivedFieldCalculationInfo(UserColumns contextUserColumns, HostedRecipientAwareVectorBean mailMergeInfo, MultiValueAwareVectorBean multiValueInfo)
	throws InternalServerException
	{
		// Test sends carry no delivery sequence number.
		super(null);
		ExConnection mainConn = null;
		try {
			// The main connection is released in the finally block even on failure, and errors
			// from that release are swallowed.
			mainConn = LUIMain.getMainDBConnection();
			mSingleValues = new Object[contextUserColumns.sizeOfSingle()];
			if (contextUserColumns.sizeOfMulti() > 0)
				mMultiValues = new Hashtable<String, ZSelectedValuesInfo>();
			int multiValueInfoIdx = 0;  // Index in combined multiValueInfo, which contains all multi value fields. We are not using random access.
			// Both counters start at -1 and are incremented before use, so the first column reads
			// index 0; contextIdx therefore always equals i.
			int contextIdx = -1;
			int singleIdx = -1;
			for (int i=0; i<contextUserColumns.sizeOfAll(); i++)
			{
				contextIdx++;
				UserColumnDefinition colDef = contextUserColumns.getFromAll(contextIdx);
				if (colDef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
				{
					MultiValueSelectionListSource slSource = (MultiValueSelectionListSource) colDef.getmSelectionListSource();
					DBSelectionList list = LUIMain.getSelectionListCache().getEntry(null, slSource.getmSelectionListSeqNo());
					// Entries of multiValueInfo are consumed strictly in order, so its arrays must
					// follow the order of multi-value columns in contextUserColumns.
					ZSelectedValuesInfo selectedMultiValues = getSelectedMultiValues(multiValueInfo.get(multiValueInfoIdx), list, mainConn);
					mMultiValues.put(colDef.getmName(), selectedMultiValues);
					multiValueInfoIdx++;
				} else {
					singleIdx++;
					if (colDef.getmType()==UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
					{
						DBSelectionList list = LUIMain.getSelectionListCache().getEntry(null, colDef.getmSelectionListSource().getmSelectionListSeqNo());
						assert(list != null);
						// Unlike the delivery path, the entry is looked up by the raw string
						// value, and the slot below keeps that raw value rather than the display
						// text.
						DBSelectionListEntry listEntry = list.getListEntry((String) mailMergeInfo.get(singleIdx), mainConn);
						if (listEntry != null)
						{
							Iterator<String> iter = listEntry.getSecondaryColumnNames();
							Hashtable<String,String> selectedValues = new Hashtable<String,String>();
							while (iter != null && iter.hasNext())
							{
								String name = iter.next();
								String value = listEntry.getSecondaryColumnValue(name);
								selectedValues.put(name, value);
							}
							if (mSelectedSecondaryValues == null)
								mSelectedSecondaryValues = new Hashtable<String, Hashtable<String,String>>();
							mSelectedSecondaryValues.put(colDef.getmName(), selectedValues);
						}
					}
					mSingleValues[singleIdx] = mailMergeInfo.get(singleIdx);
				}
			}
		} catch (SQLException e) {
			throw new InternalServerException("Error calculating merge fields", e);
		} catch (InternalServerException e) {
			// Rewrapped with the inner exception's cause, so the inner message is replaced by this
			// one.
			throw new InternalServerException("Error calculating merge fields", e.getCause());
		} finally {
			try {
				LUIMain.releaseMainDBConnection(mainConn);
			} catch (Exception ignore) {}
		}
	}

	/**
	 * Writes the slot directly; the field index offset is not applied here.
	 */
	public void setSingleValue(int idx, Object value)
	{
		mSingleValues[idx] = value;
	}
	/**
	 * Replaces the previous offset rather than adding to it.
	 */
	public void adjustSingleFieldIndexOffset(int inSingleFieldIndexOffset)
	{
		mSingleFieldIndexOffset = inSingleFieldIndexOffset;
	}

	@Override
	public Object getMergeValue(int oneBasedIdx)
	{
		// For example, with offset -1, oneBasedIdx 1 reads slot 0.
		return mSingleValues[oneBasedIdx + mSingleFieldIndexOffset];
	}

	@Override
	public @Nullable String getSecondaryValueForSelectedEntry(String inSecondaryColumnName, String inMasterColumnName, UserColumnDefinition colDef, UserColumns usedColumns, CacheScope cacheScope, Connection preferredConn)
	{
		// Only the column name and secondary column name are used; null comes back when no
		// secondary values were recorded at all or none for this column.
		if (mSelectedSecondaryValues != null)
		{
			Hashtable<String, String> colValues = mSelectedSecondaryValues.get(colDef.getmName());
			return colValues == null ? null : colValues.get(inSecondaryColumnName);
		} else
			return null;
	}
	@Override
	public @NotNull ZSelectedValuesInfo getSelectedMultiValues(UserColumns contextUserColumns, UserColumnDefinition colDef, CacheScope cacheScope, Connection conn)
	{
		// Only the column name is used; the value was resolved in the constructor, so no query
		// runs here.
		return mMultiValues.get(colDef.getmName());
	}
	/** For test sends */
	private synchronized ZSelectedValuesInfo getSelectedMultiValues(String[] selectedSeqNos, DBSelectionList list, Connection mainConn) throws SQLException, InternalServerException
	{
		// Each string is parsed as a long, so {"3","7"} becomes {3,7}; non-numeric text throws
		// NumberFormatException.
		long[] selectedMultiValueSeqNos = new long[selectedSeqNos.length];
		for (int i=0; i<selectedMultiValueSeqNos.length; i++)
			selectedMultiValueSeqNos[i] = Long.parseLong(selectedSeqNos[i]);
		return getSelectedMultiValues(selectedMultiValueSeqNos, list, mainConn);
	}
	
	private synchronized ZSelectedValuesInfo getSelectedMultiValues(long[] selectedMultiValueSeqNos, DBSelectionList list, Connection mainConn) throws SQLException, InternalServerException
	{
		// A null or empty selection becomes {-1}, so only a row with SEQ_NO -1 can match, and it
		// then sets the default-selected flag.
		if (selectedMultiValueSeqNos == null || selectedMultiValueSeqNos.length == 0)
			selectedMultiValueSeqNos = new long[] {-1};
		// For larger selections all rows are read and filtered below
		String whereClause = selectedMultiValueSeqNos.length <= 50 ? " where SEQ_NO in (" + Util.arrayToSeparatedList(selectedMultiValueSeqNos, ',') + ")" : "";
		Vector<String> displayedValues = new Vector<String>();
		TreeSet<Long> selectedValuesSeqNoMap = new TreeSet<Long>();
		boolean defaultSelectedInfo = false;
		try (Statement multiValueStmt = mainConn.createStatement())
		{
			// Rows come back in ORDER_SEQ_NO order, so displayed values follow list order, not the
			// order of the selection; closing the statement closes this result set.
			ResultSet multiValueRS = multiValueStmt.executeQuery("select DISPLAY_VALUE, SEQ_NO from " + list.getmTable().getName() + whereClause + " order by ORDER_SEQ_NO");
			if (!whereClause.isEmpty())
			{
				while (multiValueRS.next())
				{
					long seqNo = multiValueRS.getLong(2);
					selectedValuesSeqNoMap.add(seqNo);
					displayedValues.add(DBUtil.getStringCharsetSafe(multiValueRS, 1, list.getmCharset()));
					// Marks that the row with SEQ_NO -1 was among the matches.
					defaultSelectedInfo |= seqNo == -1;
				}
			} else {
				// A set makes membership checks cheap while scanning all rows, and duplicate
				// selections collapse to one.
				TreeSet<Long> selectedValuesIndexMap = new TreeSet<Long>();
				for (long selectedMultiValueSeqNo : selectedMultiValueSeqNos)
					selectedValuesIndexMap.add(selectedMultiValueSeqNo);
				while (multiValueRS.next())
				{
					long rowSeqNo = multiValueRS.getLong(2);
					if (selectedValuesIndexMap.contains(rowSeqNo))
					{
						selectedValuesSeqNoMap.add(rowSeqNo);
						displayedValues.add(DBUtil.getStringCharsetSafe(multiValueRS, 1, list.getmCharset()));
						defaultSelectedInfo |= rowSeqNo == -1;
					}
				}
			}
		}
		// Display values, matched sequence numbers and the default-selected flag together form the
		// result.
		return new ZSelectedValuesInfo(displayedValues, selectedValuesSeqNoMap, defaultSelectedInfo);
	}
}
