package com.mitevik.lui.report.model.v08;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.ZOrderByInfo;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class DetailsReportOrderBy
{
	private LinkedList<DetailsReportOrderByEntry> mEntries;
	
	public static final DetailsReportOrderBy COUNT_DESCENDING = new DetailsReportOrderBy(false);

	private DetailsReportOrderBy(LinkedList<DetailsReportOrderByEntry> entries)
	{
		mEntries = entries;
	}
	
	private DetailsReportOrderBy(boolean asc)
	{
		mEntries = new LinkedList<DetailsReportOrderByEntry>();
		mEntries.add(new DetailsReportOrderByEntry(asc));
	}

	/** This will retrieve the DetailsReportOrderBy from within the given users
	 * persistent storage.  If such a DetailsReportOrderBy is not found then the
	 * default DetailsReportOrderBy is returned, which will be sorted by count
	 * descending.
	 * 
	 * @param u The user to get the DetailsReportOrderBy for.
	 * @return The retrieved DetailsReportOrderBy, which will not be null. */
	public static DetailsReportOrderBy getFromPreferences(PreferencesUser u)
	{
		LinkedList<DetailsReportOrderByEntry> entries = (LinkedList<DetailsReportOrderByEntry>)u.get(PreferencesUser.Key.REPORT, PreferencesUser.Entry.DETAILS_REPORT_ORDER_BY);
		
		return entries == null ? (DetailsReportOrderBy)COUNT_DESCENDING.clone() : new DetailsReportOrderBy(entries);
	}

	/** This will 'fingerprint' the ordering within this object, returning a 
	 * string that is constant for the current ordering.
	 * 
	 * @param  availableColumnNames The names of the columns available for report
	 * 		  columns.  Columns not being sorted are appended as unsorted
	 * 		  descending entries.
	 * @param  nullColumnName The name to use for the entry ordering by
	 * 		  count.  This should be a value that can never be a column name.
	 * @return The 'fingerprint' of this object. */
	public String getFingerPrint(Vector<String> availableColumnNames, String nullColumnName)
	{
		StringBuilder sb = new StringBuilder();
		TreeSet<String> existingColumnNames = new TreeSet<String>();
		for (DetailsReportOrderByEntry orderBy : mEntries)
		{
			if (orderBy.mColumnName == null)
				sb.append(nullColumnName);
			else
			{
				sb.append(orderBy.mColumnName);
				existingColumnNames.add(orderBy.mColumnName);
			}
			sb.append(':').append(orderBy.isAscending());
		}
		for (String columnName : availableColumnNames)
		{
			if (existingColumnNames.contains(columnName))
				continue;
			sb.append(columnName).append(':').append(false);
		}
		return sb.toString();
	}
	
	@Override
	protected Object clone()
	{
		LinkedList<DetailsReportOrderByEntry> entries = new LinkedList<DetailsReportOrderByEntry>();
		
		for (DetailsReportOrderByEntry entry : mEntries)
			entries.add(new DetailsReportOrderByEntry(entry.mColumnName, entry.isAscending()));
		return new DetailsReportOrderBy(entries);
	}

	/* This will return the first DetailsReportOrderByEntry within this
	 * object.  The first entry takes precedence if there are multiple same values
	 * for the current order.  */
	public DetailsReportOrderByEntry getFirstOrderBy()
	{
		return mEntries.getFirst();
	}
	
	/** This will return the DetailsReportOrderByEntry for the given columnName. 
	 * 
	 * @param columnName The name of the column to return the sort order for.
	 * @return The DetailsReportOrderByEntry or null. */
	public DetailsReportOrderByEntry getEntry(String columnName)
	{
		int index = indexOf(columnName);
		if (index == -1)
			return null;
		return mEntries.get(index);
	}
	
	private int indexOf(String columnName)
	{
		for (int i=0;i<mEntries.size();i++)
		{
			if (Util.areObjectsEqual(mEntries.get(i).mColumnName, columnName))
				return i;
		}
		return -1;
	}

	/** This will return the collection of retrieved entries.
	 * 
	 * @return A copy of the retrieved entries. */
	public Collection<DetailsReportOrderByEntry> getEntries()
	{
		Vector<DetailsReportOrderByEntry> vec = new Vector<DetailsReportOrderByEntry>();
		for (DetailsReportOrderByEntry entry : mEntries)
			vec.add(new DetailsReportOrderByEntry(entry.mColumnName, entry.isAscending()));
		return vec;
	}

	/** This will retrieve the order by information for the given column.
	 * 
	 * @param columnName The name of the column to retrieve the sorting information
	 * 		   for.  Pass null to retrieve the sorting information for the count
	 * 		   column.
	 * @return The ZOrderByInfo describing how the column is being sorted. */
	public ZOrderByInfo getOrderByInfo(String columnName)
	{
		int index = indexOf(columnName);
		DetailsReportOrderByEntry entry = index == -1 ? null : mEntries.get(index);
		String text, imageKey = null;
		if (entry == null)
			text = "filteredResultSetList.msg.notSorted";
		else if (!entry.isAscending())
		{
			text = "filteredResultSetList.msg.sortedDescending";
			if (Util.areObjectsEqual(columnName, getFirstOrderBy().mColumnName))
				imageKey = "listHeaderSortArrowDownPrimary";
			else
				imageKey = "listHeaderSortArrowDownSecondary";
		}
		else
		{
			text = "filteredResultSetList.msg.sortedAscending";
			if (Util.areObjectsEqual(columnName, getFirstOrderBy().mColumnName))
				imageKey = "listHeaderSortArrowUpPrimary";
			else
				imageKey = "listHeaderSortArrowUpSecondary";
		}
		return new ZOrderByInfo(text, imageKey);
	}

	/** This will set the given column to be sorted or, if it is currently being
	 * sorted, will change its order.
	 * 
	 * @param columnName The name of the column to set the sorting for.
	 * @param clearOtherColumns If true the column becomes the primary sort
	 * 		  column (a newly sorted count column clears all other sorted
	 * 		  columns).  Pass false to only toggle the order of an already
	 * 		  sorted column.
	 * @param session The current HttpSession, whose user preferences will have
	 * 		  the order by stored in them. */
	public void setOrToggleOrderByForColumn(@Nullable String columnName, boolean clearOtherColumns, HttpSession session)
	{
		int index = indexOf(columnName);
		if (index == -1)
		{
			if (clearOtherColumns && (columnName == null))
				mEntries.clear();
			mEntries.addFirst(new DetailsReportOrderByEntry(columnName, columnName != null));
		}
		else
		{
			DetailsReportOrderByEntry entry = mEntries.get(index);
			if (clearOtherColumns)
			{
				if (index == 0)
					entry.toggleAscending();
				else
				{
					mEntries.remove(entry);
					mEntries.addFirst(entry);
				}
			}
			else
				entry.toggleAscending();
		}
		// persist the updated ordering in the user's preferences
		PreferencesUser.getFromSession(session).put(PreferencesUser.Key.REPORT, PreferencesUser.Entry.DETAILS_REPORT_ORDER_BY, mEntries);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DetailsReportOrderBy))
			return false;
		DetailsReportOrderBy other = (DetailsReportOrderBy)obj;
		if (other.mEntries == null)
			return mEntries == null;
		if (mEntries == null || other.mEntries.size() != mEntries.size())
			return false;
		for (int i=0;i<mEntries.size();i++)
		{
			if (!mEntries.get(i).isSame(other.mEntries.get(i)))
				return false;
		}
		return true;
	}
}
