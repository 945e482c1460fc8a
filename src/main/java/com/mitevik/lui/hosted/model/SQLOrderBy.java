package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Ordered ORDER BY entries, where the first entry is the leading sort column. Only keys present in
 * the column-name map can become entries.
 */
public class SQLOrderBy
	{
	private TreeMap<LUILeafThroughList.ZResultValueKey, String> mResultValueKeysToOrderByColumnNames;
	private LinkedList<ZOrderByClauseEntry> mEntries;

	/**
	 * Name of the EMail address column of the contact data table.
	 */
	private String mUEMailColumnName;

	/**
	 * Name of the subscriber registration time column of the contact data table.
	 */
	private String mSubscribeTimeColumnName;

	/**
	 * Contains the complete information about all columns of the contact
	 * data table of this list.
	 */
	private UserColumns mAllUserColumns;

	/**
	 * Builds the mapping from result value keys to order-by column names and
	 * sorts by the first column initially.
	 *
	 * @param _hostedObject
	 * @param _resultValueKeysToOrderByColumnNames
	 */
	public SQLOrderBy(
		HostedObjectBase _hostedObject,
		TreeMap<String, String> _resultValueKeysToOrderByColumnNames)
		{
		mAllUserColumns = HostedUtil.joinUserColumns(_hostedObject);

		ListContainer listContainer = _hostedObject.getListContainer();

		mUEMailColumnName = listContainer.getUEMailColumnName();

		if (_hostedObject instanceof HostedListBase)
			{
			mSubscribeTimeColumnName = _hostedObject.getSubscribeTimeColumnName();
			}
		else
			{
			mSubscribeTimeColumnName = listContainer.getSubscribeTimeColumnName();
			}

		mResultValueKeysToOrderByColumnNames = new TreeMap<LUILeafThroughList.ZResultValueKey, String>();

		// Names that are neither user columns nor the subscribe-time column get no key and can
		// never be sorted on.
		for (String userColumnName : _resultValueKeysToOrderByColumnNames.keySet())
			{
			int indexInAllUserColumns = mAllUserColumns.indexOfAll(userColumnName);

			String sqlColumnName = _resultValueKeysToOrderByColumnNames.get(userColumnName);

			if (indexInAllUserColumns > -1)
				{
				UserColumnDefinition columnDefinition = mAllUserColumns.getFromAll(indexInAllUserColumns);

				mResultValueKeysToOrderByColumnNames.put(
					new LUILeafThroughList.ZResultValueKey(columnDefinition, indexInAllUserColumns),
					sqlColumnName);
				}
			else if (mSubscribeTimeColumnName.equals(userColumnName))
				{
				mResultValueKeysToOrderByColumnNames.put(
					new LUILeafThroughList.ZResultValueKey(
						LeafThroughListSystemColumn.SUBSCRIBE_TIME, SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME, 0),
					sqlColumnName);
				}
			}

		// mEntries is still null at this point. Only the index-0 branch creates the list, so the
		// initial key must use index 0, and at least one user column must exist.
		addFirstOrderByColumnForResultValueKey(new LUILeafThroughList.ZResultValueKey(mAllUserColumns.getFromAll(0), 0));
		} //SQLOrderBy()

	/**
	 * Copy constructor.
	 *
	 * @param _oldOrderBy
	 */
	public SQLOrderBy(SQLOrderBy _oldOrderBy)
		{
		// TreeMap.clone is shallow, so keys and column names are shared. Entries are rebuilt one
		// by one so that toggling the copy leaves the original's flags unchanged.
		mResultValueKeysToOrderByColumnNames =
			(TreeMap<LUILeafThroughList.ZResultValueKey, String>) (_oldOrderBy.mResultValueKeysToOrderByColumnNames.clone());

		mEntries = new LinkedList<ZOrderByClauseEntry>();

		for (ZOrderByClauseEntry oldEntry : _oldOrderBy.mEntries)
			{
			mEntries.add(
				new ZOrderByClauseEntry(oldEntry.mResultValueKey,
					oldEntry.mResultSetColumnName, oldEntry.mDescending));
			}

		mUEMailColumnName = _oldOrderBy.mUEMailColumnName;

		mSubscribeTimeColumnName = _oldOrderBy.mSubscribeTimeColumnName;
		
		mAllUserColumns = (UserColumns) _oldOrderBy.mAllUserColumns.clone();
		} //SQLOrderBy()

	//=Accessoren bzw. Mutatoren ================================================================

	public void addFirstOrderByColumnForResultValueKey(LUILeafThroughList.ZResultValueKey _orderByColumnKey)
		{
		addFirstOrderByColumnForResultValueKey(_orderByColumnKey, true);
		} //addFirstOrderByColumnForResultValueKey()

	//-------------------------------------------------------------------------------------------

	/**
	 * <P>Setzt die als Sortierkriterium bestimmte Spalte zur führenden Spalte
	 * <P>Kehrt die Sortierreihenfolge der vorigen Einstellung um, wenn
	 * der <CODE>ZResultValueKey</CODE> der neuen Spalte bereits enthalten war.
	 *
	 * @param _orderByColumnKey
	 */
	private void addFirstOrderByColumnForResultValueKey(LUILeafThroughList.ZResultValueKey _orderByColumnKey, boolean _doToggleIfPresent)
		{
		boolean isDescending =  false;

		// Choosing column 0 discards all other sort columns. Where it was the leading entry, its
		// direction flips; otherwise it starts ascending.
		if (_orderByColumnKey.mIndexInAllUserColumns == 0)
			{
			ZOrderByClauseEntry firstOldEntry = (mEntries == null || mEntries.isEmpty()) ? null : mEntries.getFirst();

			isDescending = (firstOldEntry != null) && firstOldEntry.mResultValueKey.equals(_orderByColumnKey) && !firstOldEntry.mDescending;

			mEntries = new LinkedList<ZOrderByClauseEntry>();
			}
		else if (_doToggleIfPresent)
			{
			// A present column moves to the front with its direction flipped, while a new column
			// starts ascending. Removing inside the for-each works only because of the break right
			// after it.
			for (ZOrderByClauseEntry entry : mEntries)
				{
				if (entry.mResultValueKey.equals(_orderByColumnKey))
					{
					isDescending = !entry.mDescending;

					mEntries.remove(entry);

					break;
					}
				}
			}

		String columnName = mResultValueKeysToOrderByColumnNames.get(_orderByColumnKey);

		// Keys with no mapped column are not added. For index 0, the list has already been
		// cleared.
		if (columnName != null)
			{
			mEntries.addFirst(new ZOrderByClauseEntry(_orderByColumnKey, columnName, isDescending));
			}
		} //addFirstOrderByColumnForResultValueKey()

	/**
	 * Kehrt die Sortierreihenfolge der angegebenen Spalte um. Ist die Spalte noch
	 * nicht enthalten, wird sie aufsteigend als führende Spalte eingefügt.
	 * 
	 * @param _orderByColumnKey
	 */
	public void toggleDescending(LUILeafThroughList.ZResultValueKey _orderByColumnKey)
		{
		// Flips an existing entry in place without changing the order.
		boolean orderByColumnWasFound = false;

		for (ZOrderByClauseEntry entry : mEntries)
			{
			if (entry.mResultValueKey.equals(_orderByColumnKey))
				{
				entry.setDescending(!entry.isDescending());

				orderByColumnWasFound = true;

				break;
				}
			}

		if (!orderByColumnWasFound)
			{
			// False, because the loop above already searched, so the new column goes in front,
			// ascending.
			addFirstOrderByColumnForResultValueKey(_orderByColumnKey, false);
			}
		} //toggleDescending()

	/**
	 * Liefert den Eintrag für den angegebnen ResultValueKey. Ist er nicht in der
	 * Liste enthalten, wird <CODE>null</CODE> geliefert.
	 * 
	 * @param _resultValueKey
	 * @return ZOrderByClauseEntry
	 */
	public ZOrderByClauseEntry getOrderByInfo(LUILeafThroughList.ZResultValueKey _resultValueKey)
		{
		for (ZOrderByClauseEntry entry : mEntries)
			{
			if (entry.mResultValueKey.equals(_resultValueKey))
				{
				return entry;
				}
			}

		return null;
		}

	/**
	 * Liefert die Abfolge der Spalten, über die die Sortierung stattfinden soll,
	 * und deren jeweilige Sortierreihenfolge in einer für die Besucher des Portals
	 * verständlichen Form zurück.
	 * 
	 * @param _resourceBundle
	 * @return String
	 */
	public String getSQLOrderByForUIInfo(ResourceBundle _resourceBundle)
		{
		StringBuilder result = new StringBuilder();

		result.append(_resourceBundle.getString("hosted/subscribersList.msg.sortedInfoPrefix"));

		result.append(' ');

		// Lets the separator be added only between entries, never after the prefix.
		int prefixLength = result.length();

		for (ZOrderByClauseEntry entry : mEntries)
			{
			if (result.length() > prefixLength)
				{
				result.append(", ");
				}

			if (entry.isDescending())
				{
				result.append(Util.format(_resourceBundle, "hosted/subscribersList.msg.orderByColumnDescending",
					new Object[] {entry.mResultValueKey.mName}));
				}
			else
				{
				result.append(Util.format(_resourceBundle, "hosted/subscribersList.msg.orderByColumnAscending",
					new Object[] {entry.mResultValueKey.mName}));
				}
			}

		return result.toString();
		} //getSQLOrderByForUIInfo()

	public LUILeafThroughList.ZResultValueKey getResultValueKeyOfFirstOrderColumn()
		{
		return mEntries.isEmpty() ? null : mEntries.getFirst().mResultValueKey;
		}

	//=Hilfsmethoden ============================================================================

	/**
	 * Liefert die Sortierspalten als kommaseparierte Liste für die ORDER-BY-Klausel zurück.
	 * 
	 * @return String
	 */
	public String getSQLOrderBy()
		{
		// For example, entries on a descending "A" and an ascending "B" give "A DESC,B".
		return Util.collectionToSeparatedList(mEntries, ",");
		} //getSQLOrderBy()

	//===========================================================================================

	public static class ZOrderByClauseEntry
		{
		public final LUILeafThroughList.ZResultValueKey mResultValueKey;

		public final String mResultSetColumnName;
		private boolean mDescending;

		public ZOrderByClauseEntry(
			LUILeafThroughList.ZResultValueKey _resultValueKey,
			String _columnName, boolean _descending)
			{
			mResultValueKey = _resultValueKey;

			mResultSetColumnName = _columnName;
			mDescending = _descending;
			} //ZOrderByClauseEntry()

		/**
		 * @param _descending the Descending to set
		 */
		private void setDescending(boolean _descending)
			{
			mDescending = _descending;
			} //setDescending()

		/**
		 * @return the Descending
		 */
		public boolean isDescending()
			{
			return mDescending;
			} //isDescending()

		@Override
		public String toString()
			{
			// Ascending is the SQL default, so only DESC is written.
			return (mDescending) ? mResultSetColumnName + " DESC" : mResultSetColumnName;
			}
		}
	} //SQLOrderBy
