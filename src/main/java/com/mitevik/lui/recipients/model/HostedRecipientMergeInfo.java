package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Describes where each value sits in a recipient's flat merge row and builds that row; the methods
 * read row values by position.
 */
public interface HostedRecipientMergeInfo
{
	public int getSysColumnCount();
	
	public String getSelectionListColumnName(int mergeValueIndex);

	public String getSysColumnName(int index);
	
	public int getMergeValueCount();
	
	public int getMultiFieldOffset();
	
	boolean hasRecipientNames();

	/**
	 * Assembles full name of a recipient based on its merge values
	 */
	public String assembleFullName(SendableRecipient recipient);

	/**
	 * @return index of USER_VALUE of the tracking permission column, -1 if no such column
	 */
	int getTrackingPermissionUserValueIndex();

	/**
	 * @return SQL queries selecting SEQ_NO's of lookup records of the multi-value user columns,
	 *         ordered by display order
	 */
	public abstract Vector<String> getmLookupTableSqls();

	public ParsedRecipientRow createRecipientRow(SendableHostedRecipient recipient, Vector<PreparedStatement> preparedPreviewRecipientSelectByIdStmts) throws SQLException;
	
	/**
	 * The row text is the merge values joined with commas, quoted with '"' where needed, and kept
	 * next to the list it came from.
	 */
	public default ParsedRecipientRow createRecipientRow(final SendableHostedRecipient recipient, Hashtable<Integer, String> multiColumnNames, Vector<PreparedStatement> preparedPreviewRecipientSelectByIdStmts) throws SQLException {
		final Vector<String> mergeValues = prepareMergeValuesForRecipientRow(recipient, multiColumnNames, preparedPreviewRecipientSelectByIdStmts);

		return new ParsedRecipientRow(Util.collectionToSeparatedList(mergeValues, ',', '"'), mergeValues, true);
	}

	/**
	 * The order user, system, multi-value sets every position in the row. The multi-value
	 * positions begin after the user and system values, so reordering these calls moves every
	 * index.
	 */
	@NotNull default Vector<String> prepareMergeValuesForRecipientRow(final SendableHostedRecipient recipient,
			Hashtable<Integer, String> multiColumnNames,
			Vector<PreparedStatement> preparedPreviewRecipientSelectByIdStmts) throws SQLException {
		Vector<String> mergeValues = new Vector<String>();
		addUserValues(recipient, mergeValues);
		addSystemValues(recipient, mergeValues);
		addMultiColumnValues(recipient, mergeValues, multiColumnNames, preparedPreviewRecipientSelectByIdStmts);
		return mergeValues;
	}

	/**
	 * Returns full name of the recipient based on values of fields at those
	 * indexes
	 * 
	 * @param recipient
	 *            Recipient
	 * @param nameTypes
	 *            Array of indexes of the field values to be used in the name
	 * @return The name of the recipient
	 */
	@NotNull
	public default String assembleFullName(@NotNull SendableRecipient recipient, @Nullable int[] nameTypes) {
	
		// A null index array gives an empty name, never null.
		if (nameTypes == null) {
			return "";
		}
	
		StringBuilder fullName = new StringBuilder();
	
		for (int i : nameTypes) {
			// Each value at these indexes must be a String or null; any other type throws
			// ClassCastException.
			String name = (String) recipient.getMergeValue(i);
	
			// Null and empty parts are skipped, so no extra spaces appear: values "Ann", "", "Lee"
			// give "Ann Lee".
			if (name != null && !name.isEmpty()) {
				if (!fullName.isEmpty()) {
					fullName.append(' ');
				}
	
				fullName.append(name);
			}
		}
	
		return fullName.toString();
	}

	@Nullable
	public default Hashtable<String, String> getSelectionListValues(@Nullable Hashtable<Integer, String> mSelectionListSeqNos,
			@Nullable Hashtable<String, Hashtable<String, String>> mSelectionListValues, int index) {
		// Both maps are null when there are no multi-value fields, so the result is null as well.
		if (mSelectionListSeqNos == null || mSelectionListValues == null) {
			return null;
		}

		String selectionListSeqNo = mSelectionListSeqNos.get(index);

		// Null when no selection list is recorded for this index.
		return selectionListSeqNo == null ? null : mSelectionListValues.get(selectionListSeqNo);
	}
	
	public abstract String getSeqNoOfLookupTableWithSecondaryValues (int userValueIndex);

	public abstract Hashtable<String, Integer> getSecondaryColumnIndexPositions(String lookupTableSeqNo);

	public abstract Hashtable<String, Vector<String>> getSecondaryValues(String lookupTableSeqNo); 

	public abstract Hashtable<String, String> getSelectionListValues(int index);

	/**
	 * Requires lookUpTableSqls to hold at least one statement per multi-value column, in the same
	 * order as the columns. Statement i fills the column at multi-value offset + i. Each
	 * statement's only parameter is the subscriber SEQ_NO.
	 */
	public default void addMultiColumnValues(@NotNull SendableHostedRecipient recipient, @NotNull Vector<String> mergeValues,
			@Nullable Hashtable<Integer, String> multiColumnNames,
			@Nullable Vector<PreparedStatement> lookUpTableSqls) throws SQLException {
		if (multiColumnNames != null) {
			assert(lookUpTableSqls != null);
			long subscriberSequenceNumber = recipient.getSubscriberSeqNo();
			int columnCount = multiColumnNames.size();
	
			for (int i = 0; i < columnCount; ++i) {
				Vector<String> values = new Vector<String>();
				PreparedStatement statement = lookUpTableSqls.get(i);
				statement.setLong(1, subscriberSequenceNumber);
	
				ResultSet resultSet = statement.executeQuery();
	
				while (resultSet.next()) {
					values.add(String.valueOf(resultSet.getLong(1)));
				}
	
				// One value is added per column: the lookup SEQ_NOs in query order, joined with
				// commas. These strings match the keys of mSelectionListValues.
				mergeValues.add(Util.collectionToSeparatedList(values, ","));
			}
		}
	}

	public default void addSystemValues(@NotNull SendableHostedRecipient recipient, @NotNull Vector<String> mergeValues) {
		Iterator<Object> systemMergeValues = recipient.getSystemMergeValues();
	
		while (systemMergeValues.hasNext()) {
			Object o = systemMergeValues.next();
			// A null becomes "" so that the values after it keep their positions.
			mergeValues.add(o == null ? "" : o.toString());
		}
	}

	public default void addUserValues(@NotNull SendableHostedRecipient recipient, @NotNull Vector<String> mergeValues) {
		Iterator<Object> i = recipient.getMergeValues();
	
		while (i.hasNext()) {
			Object o = i.next();
			mergeValues.add(o == null ? "" : o.toString());
		}
	}

	/**
	 * Immutable structure which holds OM object-specific merge information.
	 */
	public class HostedObjectInfo {
		/**
		 * Array of system column names 
		 */
		@NotNull
		public final Vector<String> mSystemColumnNames = new Vector<String>();
		
		/**
		 * Array of merge information table column indices of recipient
		 * name fields
		 */
		@Nullable
		public final int[] mNameColumnIndexes;
	
		/**
		 * Total count of user values
		 */
		public final int mMergeValueCount;
		
		/**
		 * Index of the first multi-value
		 */
		public final int mMultiValueOffset;
		
		/**
		 * Index of value, representing permission of tracking for recipient.
		 * -1 if no permission column
		 */
		public final int mTrackingPermissionUserValueIndex;
		
		/**
		 * Lookup seqNos of user columns whose selection lists have secondary values.
		 * Key -- valuesArrayIndex. Value - lookup seqNo
		 */
		@NotNull
		public final Hashtable<Integer, String> mSeqNosOfLookupTablesWithSecondaryValues;
		
		/**
		 * Key -- lookup tableSeqNo.
		 * Value -- contains indexes of positions of secondary columns
		 */
		@NotNull
		public final Hashtable<String, Hashtable<String, Integer>> mSecondaryColumnIndexPositions;
		
		/**
		 * Key -- lookup tableSeqNo. Value -- contains list of displayText with list of secondary values
		 */
		@NotNull
		public final Hashtable<String, Hashtable<String, Vector<String>>> mSingleValueSelectionListsSecondaryValues; 

		/**
		 * Array [index of multi-value field] containing [name of this field], or null,
		 * if no multi-value fields in the OM object
		 */
		@Nullable
		public final Hashtable<Integer, String> mMultiColumnNames;

		/**
		 * List of SEQ_NOs of multi-value fields, indexed by a value offset of the multi-value
		 * field, or null, if no multi-value fields in the OM object.
		 */
		@Nullable
		public final Hashtable<Integer, String> mMultiColumnSelectionListSeqNos;

		/**
		 * Mapping for selection list values, where key = SEQ_NO of selection list,
		 * value = value to be rendered. Will be null if no multi-value fields
		 * in the OM object.
		 */
		@Nullable
		public final Hashtable<String, Hashtable<String, String>> mSelectionListValues;

		/**
		 * SQL queries for multi-select user column values fetching, or null, if
		 * no multi-value fields in the OM object.
		 */
		@Nullable
		public final Vector<String> mLookupTableSqls;

		/**
		 * Constructor
		 *  @param listBase
		 *            List definition
		 * @param multiUse
		 *            Cache scope
		 * @param noOfTrackedLinks
		 *            Number of values added to the user values count
		 */
		public HostedObjectInfo(HostedListBase listBase, CacheScope multiUse, int noOfTrackedLinks) throws SQLException,
				InternalServerException {
			// A list never reads the dataset source, so passing null is allowed here.
			this(listBase, multiUse, null, noOfTrackedLinks);
		}
		/**
		 * Constructor
		 *  @param hostedObject
		 *            List definition
		 * @param multiUse
		 *            Cache scope
		 * @param datasetMembersSource
		 *            Dataset subscribers source if {@code hostedObject} represents a dataset
		 * @param noOfTrackedLinks
		 *            Number of values added to the user values count
		 */
		public HostedObjectInfo(HostedObjectBase hostedObject, CacheScope multiUse, DatasetMembersSource datasetMembersSource,
				int noOfTrackedLinks) throws SQLException, InternalServerException {
			UserColumns userColumns;
			
			// Three system columns are recorded in this order: SEQ_NO, password, subscribe time.
			// Their count feeds the multi-value offset below.
			if (hostedObject instanceof HostedListBase) {
				HostedListBase list = (HostedListBase) hostedObject;
				userColumns = HostedUtil.joinUserColumns(list);
				mSystemColumnNames.add(list.getListContainer().getSeqNoColumnName());
				mSystemColumnNames.add(list.getListContainer().getSysPasswordColumnName());
				mSystemColumnNames.add(list.getSubscribeTimeColumnName());
				mNameColumnIndexes = list.getmNameColumnIndexes();
			}
			else { // list container
				// Anything that is not a list must be a ListContainer, or the cast throws. The
				// dataset source must be non-null here.
				userColumns = hostedObject.getmUserColumns();
				ListContainer listContainer = (ListContainer) hostedObject;
				mSystemColumnNames.add(listContainer.getSeqNoColumnName());
				mSystemColumnNames.add(listContainer.getSysPasswordColumnName());
				mSystemColumnNames.add(listContainer.getSubscribeTimeColumnName());
				mNameColumnIndexes = datasetMembersSource.getmNameColumnIndexes();
			}
						
			// Tracked links count as user values: 5 single columns and 2 tracked links give 7.
			mMergeValueCount = userColumns.sizeOfSingle() + noOfTrackedLinks;
			
			// multi value columns offset
			int multiOffset = mMergeValueCount  + mSystemColumnNames.size() + userColumns.sizeOfSingleSelectColumns();
			
			if (hostedObject instanceof HostedListBase) {
				// lists reserve one more offset
				++multiOffset;
				if (hostedObject instanceof HostedListservList) {
					// listserv lists reserve another one
					++multiOffset;
				}
			}
			
			// For example, 7 user values + 3 system columns + 2 single-select columns = 12. A list
			// adds 1 to give 13, and a listserv list adds 1 more to give 14.
			mMultiValueOffset = multiOffset;

			mSeqNosOfLookupTablesWithSecondaryValues = new Hashtable<Integer, String>();
			mSecondaryColumnIndexPositions = new Hashtable<String, Hashtable<String, Integer>>();
			mSingleValueSelectionListsSecondaryValues = new Hashtable<String, Hashtable<String,Vector<String>>>();
			
			// The index runs over single columns and then multi-value columns. With 4 single
			// columns, the first multi-value column has index 4. System columns are not counted.
			int index = 0;
			for (Iterator<UserColumnDefinition> iterator = new IteratorChain<UserColumnDefinition>(
					userColumns.iteratorSingle(), userColumns.iteratorMulti()); iterator
					.hasNext(); ++index) {
				UserColumnDefinition columnDefinition = iterator.next();
				SelectionListSource selectionListSource = columnDefinition.getmSelectionListSource();
				if (selectionListSource != null) {
					String lookupSeqNo = selectionListSource.getmSelectionListSeqNo();
					DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(multiUse, lookupSeqNo);
					DBSelectionList.SecondaryColumns secondaryColumns = selectionList == null ? null : selectionList.getmSecondaryColumns();
					
					if (secondaryColumns != null && !secondaryColumns.isEmpty()) {
						mSeqNosOfLookupTablesWithSecondaryValues.put(index, lookupSeqNo);
						// Secondary data is built once per lookup table, even when several columns
						// share it. Both maps are keyed by the lookup SEQ_NO.
						if (!mSingleValueSelectionListsSecondaryValues.containsKey(lookupSeqNo)) {
							Hashtable<String, Integer> indexes = new Hashtable<String, Integer>();
							for (int i = 0; i < secondaryColumns.size(); ++i) {
								DBSelectionList.SecondaryColumn secondaryColumn = secondaryColumns.elementAt(i);
								// Position i matches the order of each values vector below, so the
								// value for a column name is values.get(indexes.get(name)).
								indexes.put(secondaryColumn.getmName(), i);
							}
							mSecondaryColumnIndexPositions.put(lookupSeqNo, indexes);
							
							Vector<DBSelectionList.SelectionListEntryForUpdate> selectionListEntriesForUpdate = selectionListSource.getSelectionListEntries(multiUse);
							Hashtable<String, Vector<String>> valuesWithSecondaryColumnValues = new Hashtable<String, Vector<String>>();
							for (DBSelectionList.SelectionListEntryForUpdate e : selectionListEntriesForUpdate) {
								Vector<String> values = new Vector<String>();
								for (DBSelectionList.SecondaryColumn secondaryColumn : secondaryColumns) {
									values.add(e.getSecondaryColumnValue(secondaryColumn.getmName()));
								}
								// When two entries have the same display text, the later one
								// replaces the earlier one.
								valuesWithSecondaryColumnValues.put(e.getmDisplayText(), values);
							}
							mSingleValueSelectionListsSecondaryValues.put(lookupSeqNo, valuesWithSecondaryColumnValues);
						}
					}
				}
			}

			// With no multi-value columns, these four fields stay null, and callers must check for
			// null.
			if (userColumns.sizeOfMulti() > 0) {
				mMultiColumnNames = new Hashtable<Integer, String>();
				mMultiColumnSelectionListSeqNos = new Hashtable<Integer, String>();
				mSelectionListValues = new Hashtable<String, Hashtable<String, String>>();
				mLookupTableSqls = new Vector<String>();
				// Keys run consecutively from mMultiValueOffset, one per multi-value column.
				// Element i of mLookupTableSqls belongs to key offset + i, and
				// addMultiColumnValues depends on this pairing.
				int multiColIndex = mMultiValueOffset;
				
				for (Iterator<UserColumnDefinition> i = userColumns.iteratorMulti(); i.hasNext(); ++multiColIndex) {
					UserColumnDefinition colDef = i.next();
					SelectionListSource selectionListSource = colDef.getmSelectionListSource();
					// Every multi-value column must have a selection list source. It is also cast
					// to MultiValueSelectionListSource below.
					String selectionListSeqNo = selectionListSource.getmSelectionListSeqNo();

					mMultiColumnNames.put(multiColIndex, colDef.getmName());
					mMultiColumnSelectionListSeqNos.put(multiColIndex, selectionListSeqNo);
					if (!mSelectionListValues.containsKey(selectionListSeqNo)) {
						Vector<DBSelectionList.SelectionListEntryForUpdate> selectionValues = selectionListSource.getSelectionListEntries(multiUse);
						Hashtable<String, String> entries = new Hashtable<String, String>();
						for (DBSelectionList.SelectionListEntryForUpdate value : selectionValues) {
							// Entries are keyed by SEQ_NO as a string, the same form the lookup
							// queries produce through String.valueOf.
							entries.put(String.valueOf(value.getmSeqNo()), value.getmDisplayText());
						}
						mSelectionListValues.put(selectionListSeqNo, entries);
					}
					DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(multiUse, selectionListSeqNo);
					assert(selectionList != null);
					// The single parameter is the subscriber SEQ_NO. Results follow ORDER_SEQ_NO,
					// so the merged list keeps the display order.
					mLookupTableSqls.add("select SEQ_NO from " //$NON-NLS-1$
							+ ((MultiValueSelectionListSource)selectionListSource).getmMappingTable().getName() + ", " //$NON-NLS-1$
							+ selectionList.getmTable().getName() + " where SUBSCRIBER_SEQ_NO=? and SELECTION_VALUE_SEQ_NO=SEQ_NO " //$NON-NLS-1$
							+ " order by ORDER_SEQ_NO"); //$NON-NLS-1$
				}
			} else {
				mMultiColumnNames = null;
				mMultiColumnSelectionListSeqNos = null;
				mSelectionListValues = null;
				mLookupTableSqls = null;
			}
			
			// finding permission column
			int permUserValueIndex = -1;
			// Only single columns are searched, and empty definitions are skipped. The first
			// tracking-permission column wins. The result is its position among the single
			// columns, or -1 if there is none.
			for (int i = 0; i < userColumns.sizeOfSingle(); ++i) {
				UserColumnDefinition colDef = userColumns.getFromSingle(i);
				if (colDef.isEmpty() == false) {
					if (colDef.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
						permUserValueIndex = i;
						break;
					}
				}
			}
			mTrackingPermissionUserValueIndex = permUserValueIndex;
		}
	}

}
