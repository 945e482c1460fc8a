/*
 * Provides the input control for one subscriber column whose choices come from a selection list,
 * optionally narrowed to a subset of that list. The constructor binds a SubscriberValuesAdapter to
 * the shared SubscriberValues at this column's index, so the base class reads and writes this
 * column through it. populateAvailableSelectionListEntries copies the needed subsets from the
 * global selection list cache into the SelectionListValuesCacheImpl passed in.
 * getAvailableSelectionListEntries reads those cached subsets back and filters the base class's
 * entries, so it finds subsets only after the populate call has run.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Filter;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class SubscriberValueInputControl
extends SubscriberValueInputControlBase
{
	private UserColumns         mColumns;
	
	private DependentSelectionLists
								mDependentSelectionLists;
	
	private int                 mMyColumnIndex;
	
	public SubscriberValueInputControl(
				CacheScope            aCacheScope,
				SubscriberValues      aSubscriberValues,
				int                   aMyColumnIndex,
				boolean               aIsEmailColumn,
				DependentSelectionLists
								      aDependentSelectionLists,
				SelectionListValuesCacheImpl 
									  aSelectionListValuesCache
	)
	{
		// The column definition and the adapter both use aMyColumnIndex, so the base class's reads
		// and writes land on this column's value.
		super(aSubscriberValues.getmUserColumns().getFromAll(aMyColumnIndex), aIsEmailColumn, aCacheScope, new SubscriberValuesAdapter(aSubscriberValues,aMyColumnIndex), aSelectionListValuesCache);

		mDependentSelectionLists = aDependentSelectionLists;
		mColumns                 = aSubscriberValues.getmUserColumns();
		mMyColumnIndex           = aMyColumnIndex;
	}

	public boolean isSourceForDependentSelectionLists()
	{
		// True when other columns' lists are narrowed by this column's value.
		return mDependentSelectionLists.isSourceFieldForDependantFields(mMyColumnIndex);
	}
	
	public int getColumnIndex()
	{
		return mMyColumnIndex;
	}
	
	@Override
	public void populateAvailableSelectionListEntries()
	throws
		InternalServerException,
		SelectionListFoundDeletedException
	{
		// The base class fills the entries first; this override then adds the subsets that
		// getAvailableSelectionListEntries needs.
		super.populateAvailableSelectionListEntries();
		
		SelectionListSource source = mMyColumn.getmSelectionListSource();
		
		DBSelectionList entry = LUIMain.getSelectionListCache().getEntry(mCacheScope, source.getmSelectionListSeqNo());
		
		// No list for this sequence number in this cache scope is reported as a deleted list.
		if (entry == null)
			throw new SelectionListFoundDeletedException();
		
		SelectionListValuesCacheImpl selectionListValuesCache = (SelectionListValuesCacheImpl) mSelectionListValuesCache;

		int subsetSeqNo = source.getmSubsetSeqNo();

		// A subset number of -1 means the subset is picked at display time from another field's
		// value, so every subset named in the mapping is loaded in advance.
		if (subsetSeqNo == -1)
		{
			PetrifiableHashtable subsetSourceMapping = source.getmSubsetSourceMapping();

			if (subsetSourceMapping != null)
			{
				for (Integer subsetSeqNo2 : (Collection<Integer>) subsetSourceMapping.values())
				{
					// A subset already in the per-control cache is reused; otherwise it comes from
					// the list entry, and subsets missing from both are skipped.
					DBSelectionList.Subset subset = selectionListValuesCache.getSubset(source.getmSelectionListSeqNo(), subsetSeqNo2);

					if (subset == null)
						subset = entry.getSubset(subsetSeqNo2);

					if (subset != null)
						selectionListValuesCache.addSubset(source.getmSelectionListSeqNo(), subsetSeqNo2, subset);
				}
			}
		}
		else
		{
			DBSelectionList.Subset subset = selectionListValuesCache.getSubset(source.getmSelectionListSeqNo(), subsetSeqNo);

			if (subset == null)
				subset = entry.getSubset(subsetSeqNo);

			if (subset != null)
				selectionListValuesCache.addSubset(source.getmSelectionListSeqNo(), subsetSeqNo, subset);
		}
	}
	
	@Override
	public Iterator<SelectionListEntryForUpdate> getAvailableSelectionListEntries()
	{
		SelectionListValuesCacheImpl selectionListValuesCache = (SelectionListValuesCacheImpl) mSelectionListValuesCache;


		Iterator<SelectionListEntryForUpdate> result = super.getAvailableSelectionListEntries();

		SelectionListSource source = mMyColumn.getmSelectionListSource();

		DBSelectionList.Subset subset = null;

		if (source != null)
		{
			int subsetSeqNo = source.getmSubsetSeqNo();

			if (subsetSeqNo == -1)
			{
				// The source field is looked up among all columns; the check below treats a result
				// of -1 as not found.
				int sourceFieldIndex = mColumns.indexOfAll(source.getmSubsetSourceFieldName());
				PetrifiableHashtable mapping = source.getmSubsetSourceMapping();

				if (sourceFieldIndex > -1 && mapping != null)
				{
					// The source column's value is held as a string of digits and parsed to a
					// long, with null passed on as -1 when the dependent subset is chosen.
					String value = (String) mAdapter.getValue(sourceFieldIndex);

					subset = DBSelectionList.getDependantSubset(value == null ? -1 : Long.parseLong(value), mapping, selectionListValuesCache.getSubsets(source.getmSelectionListSeqNo()));
				}
			}
			else
			{
				// With a fixed subset number, the subset comes straight from the cache and is null
				// if it was never populated.
				subset = selectionListValuesCache.getSubset(source.getmSelectionListSeqNo(), subsetSeqNo);
			}
		}


		if (result != null)
		{
			// subset is reassigned above, so this unchanging copy is what the anonymous filter
			// captures.
			DBSelectionList.Subset subset2 = subset;
			
			result = new FilteredIterator<SelectionListEntryForUpdate>(result, new Filter<SelectionListEntryForUpdate>() {
				@Override
				public boolean isAllowed(SelectionListEntryForUpdate anObject) {
					// An entry passes when it is the -1 entry of a single-value suggestion list,
					// when no subset applies, or when a non-empty subset contains its number. For
					// example, with subset {3, 7} and entries 3, 5 and 7, only 3 and 7 pass, and
					// EMPTY_SUBSET lets none through except that suggestion-list case.
					return ((mMyColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST && anObject.getmSeqNo() == -1) || subset2 == null || (subset2 != DBSelectionList.EMPTY_SUBSET && subset2.containsEntry(anObject.getmSeqNo())));
			}});
		}


		return result;
	}
	
	/**
	 * Holds entries per list sequence number, and subsets per list and then per subset number.
	 */
	public static class SelectionListValuesCacheImpl
	implements SelectionListValuesCache
	{
		private TreeMap<String,Vector<SelectionListEntryForUpdate>>         mCachedValues;
		private TreeMap<String,TreeMap<Integer, DBSelectionList.Subset>>    mCachedSubsets;
		
		public SelectionListValuesCacheImpl()
		{
			initValuesAndSubsets();
		}

		/**
		 * Replaces both maps, dropping every cached entry and subset.
		 */
		public void initValuesAndSubsets()
		{
			mCachedValues = new TreeMap<String,Vector<SelectionListEntryForUpdate>>();
			mCachedSubsets = new TreeMap<String,TreeMap<Integer, DBSelectionList.Subset>>();
		}
		
		@Override
		public void addEntries(String aSelectionListSeqNo, Vector<SelectionListEntryForUpdate> aEntries) {
			// A second call for the same list replaces its earlier entries.
			mCachedValues.put(aSelectionListSeqNo, aEntries);			
		}

		@Override
		public Vector<SelectionListEntryForUpdate> getEntries(String aSelectionListSeqNo) {
			return mCachedValues.get(aSelectionListSeqNo);
		}

		/**
		 * The inner map for a list is created on its first subset; a later subset with the same
		 * number replaces the earlier one.
		 */
		private void addSubset(String aSelectionListSeqNo, int aSubsetSeqNo, DBSelectionList.Subset aSubset)
		{
			TreeMap<Integer, DBSelectionList.Subset>
					subsets = getSubsets(aSelectionListSeqNo);
			if (subsets == null)
			{
				subsets = new TreeMap<Integer, DBSelectionList.Subset>();
				mCachedSubsets.put(aSelectionListSeqNo, subsets);
			}
			subsets.put(aSubsetSeqNo, aSubset);
		}

		private DBSelectionList.Subset getSubset(String aSelectionListSeqNo, int aSubsetSeqNo)
		{
			TreeMap<Integer, DBSelectionList.Subset> subsets = getSubsets(aSelectionListSeqNo);
			return subsets == null ? null : subsets.get(aSubsetSeqNo);
		}
		
		private TreeMap<Integer, DBSelectionList.Subset> getSubsets(String aSelectionListSeqNo)
		{
			return mCachedSubsets.get(aSelectionListSeqNo);
		}
	}
	
	/**
	 * Routes reads and writes to one column of a SubscriberValues, while getValue(int) can read
	 * any column, as the dependent-subset lookup does.
	 */
	private static class SubscriberValuesAdapter
	implements ValueAdapter
	{
		private SubscriberValues      mSubscriberValues;
		private int                   mColumnIndex;
		
		private SubscriberValuesAdapter(
					SubscriberValues    aSubscriberValues,
					int                 aColumnIndex
		)
		{
			mSubscriberValues = aSubscriberValues;
			mColumnIndex = aColumnIndex;			
		}

		@Override
		public void setValueString(String aValue)
		{
			mSubscriberValues.setValue(mColumnIndex, aValue);
		}

		@Override
		public void setValueMulti(long[] aValue)
		{
			mSubscriberValues.setValue(mColumnIndex, aValue);
		}

		@Override
		public Object getValue()
		{
			return getValue(mColumnIndex);
		}
		
		@Override
		public Object getValue(int aColumnIndex)
		{
			return mSubscriberValues.getValue(aColumnIndex);
		}
	}
	
}
