/*
 * Tracks which suggestion-list columns restrict the choices of other columns, as a tree of
 * DependantSelectionListInfo nodes keyed by column index in UserColumns' full list, and uses it to
 * enable or disable columns and to clear stale answers when a form is resubmitted.
 * buildDependantSelectionListsTree must run first, since every other method reads the map and
 * disabled flags it creates. A request marks a column through a parameter named with the
 * subset-update prefix followed by that column's index. isSubmitForSubsetUpdateParamHandled
 * toggles the disabled flags for that column, and postProcessDependentSelectionLists clears or
 * trims the answers of the columns below it. The same node objects sit in the map and in the
 * parent and child links, so a flag set through one path is seen through the other.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class DependentSelectionLists
{
	/**
	 * Prefix of the request parameter name that triggers a subset update; the column index is
	 * appended, so "subsetUpdate3" refers to column 3.
	 */
	public static final String SUBMIT_FOR_SUBSET_UPDATE = "subsetUpdate";

	/**
	 * Key = field index in all fields
	 * 
	 */
	private Hashtable<Integer, DependantSelectionListInfo> mDependentSelectionLists
			= new Hashtable<Integer, DependantSelectionListInfo>();

    /**
     * Does nothing when the request has no subset-update parameter or the named column has no
     * node. The CacheScope passed on is the session attribute stored under User.SESSION_KEY, and
     * it is used only to look up selection lists in the cache.
     */
    public void postProcessDependentSelectionLists(HttpServletRequest request, UserColumns allColumns, SubscriberValuesBase values)
    {
    		int clickedIndex = getSourceIndexFromSubsetUpdateParam(request);
		if (clickedIndex > -1)
		{
				DependantSelectionListInfo dependencyInfo = mDependentSelectionLists.get(clickedIndex);
				if (dependencyInfo != null)
				{
					dependencyInfo.resetSelectedValuesOfChildrenRecursive(
							values,
							allColumns,
							(CacheScope)request.getSession().getAttribute(User.SESSION_KEY));
				}
		}
    }
    
    /**
     * Returns the index from the first matching parameter name in the map's iteration order, or -1
     * when no name has the prefix. Integer.parseInt throws NumberFormatException if the rest of
     * the name is not a number, including a bare "subsetUpdate".
     */
    public static int getSourceIndexFromSubsetUpdateParam(ServletRequest request)
    {
		Map paramMap = request.getParameterMap();
		int i = -1;
		Iterator iter = paramMap.keySet().iterator();
		while (iter.hasNext())
		{
			String paramName = (String) iter.next();
			if (paramName.startsWith(SUBMIT_FOR_SUBSET_UPDATE))
			{
				i = Integer.parseInt(paramName.substring(SUBMIT_FOR_SUBSET_UPDATE.length()));
				break;
			}
		}
		return i;
    }

	/**
	 * True only when the column has a node and that node has at least one child in the tree.
	 */
	public boolean isSourceFieldForDependantFields(int sourceIndex)
	{
		DependantSelectionListInfo sourceField = mDependentSelectionLists.get(sourceIndex);
		return
				sourceField != null
				&&
				sourceField.hasDependantFields()
		;
	}

	public boolean isDependantFieldDisabled(int dependantIndex)
	{
		DependantSelectionListInfo dependantField = mDependentSelectionLists.get(dependantIndex);
		return
				dependantField != null
				&&
				dependantField.ismDisabled()
		;
	}

	public boolean isDependingOnEnabledField(int dependantIndex)
	{
		DependantSelectionListInfo dependantField = mDependentSelectionLists.get(dependantIndex);
		// The walk starts at the column's parent, not the column itself, and returns true at the
		// first enabled ancestor; it returns false when the column has no node or every ancestor
		// is disabled.
		if (dependantField != null)
		{
			dependantField = dependantField.getmSourceField();
		}

		while (dependantField != null)
		{
			if (!dependantField.ismDisabled())
			{
				return true;
			}

			dependantField = dependantField.getmSourceField();
		}

		return false;
	}

	/**
	 * A leaf is a node with no children; returns true as soon as any leaf is disabled.
	 */
	public boolean isAnyLastLevelFieldDisabled()
	{
		Collection<DependantSelectionListInfo> candidates = mDependentSelectionLists.values();
		for (DependantSelectionListInfo candidate : candidates)
		{
			if (
				!candidate.hasDependantFields()
				&&
				candidate.ismDisabled())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isSubmitForSubsetUpdateParamHandled(HttpServletRequest request)
	{
		int sourceIndex = getSourceIndexFromSubsetUpdateParam(request);
		if (sourceIndex == -1)
		{
			return false;
		}
		else
		{
			DependantSelectionListInfo sourceField = mDependentSelectionLists.get(sourceIndex);
			if (sourceField != null)
			{
				// Enabling a column disables all of its descendants, while disabling it enables
				// only its direct children. Either way the result is true whenever the column has
				// a node, so callers can tell that the submit was consumed.
				if (sourceField.ismDisabled())
				{
					sourceField.setmDisabled(false);
					sourceField.disableChildrenRecursive();
				}
				else
				{
					sourceField.setmDisabled(true);
					sourceField.enableDirectChildren();
				}
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * @param dependantIndex >= 0
	 * @param sourceIndex >= 0
     */
	public boolean areSourceAndDependantFields(
			int sourceIndex,
			int dependantIndex)
	{
		// The lookups are crossed relative to the variable names: the walk starts from the node at
		// sourceIndex and looks for the node at dependantIndex among its ancestors, at any depth.
		// Example: if column 2's parent is 5 and 5's parent is 8, (2, 8) returns true and (8, 2)
		// returns false.
		DependantSelectionListInfo dependantField = mDependentSelectionLists.get(sourceIndex);
		DependantSelectionListInfo sourceField = mDependentSelectionLists.get(dependantIndex);
		if (sourceField != null)
		{
			while (dependantField != null)
			{
				if (sourceField == dependantField.getmSourceField())
				{
					return true;
				}
				dependantField = dependantField.getmSourceField();
			}
		}
		return false;
	}

	public void buildDependantSelectionListsTree(
			boolean emptylistGettingSuggestionItems,
			UserColumns userColumns)
	{
		// Clearing first means each call rebuilds the tree from the column definitions alone, and
		// flags set by earlier toggles are dropped.
		mDependentSelectionLists.clear();

		for (int sourceIndex = 0; sourceIndex < userColumns.sizeOfAll(); sourceIndex++)
		{
			UserColumnDefinition sourceColumn = userColumns.getFromAll(sourceIndex);
			UserColumnDataType columnType = sourceColumn.getmType();
			if (
				columnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST
				||
				columnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
			)
			{
				SelectionListSource selectionListSource = sourceColumn.getmSelectionListSource();
				if (
					selectionListSource != null
					&&
					selectionListSource.getmSubsetSeqNo() == -1
				)
				{
					// the source column is SINGLE or MULTI suggestion list and is NOT gated by a SELECT

					DependantSelectionListInfo sourceField = mDependentSelectionLists.get(sourceIndex);
					// Nodes are created on first use and then reused, so a column that is both a
					// child and a parent keeps one node holding both links.
					if (sourceField == null)
					{
						sourceField = new DependantSelectionListInfo(sourceIndex);
						mDependentSelectionLists.put(sourceIndex, sourceField);
					}
					// The column named by getmSubsetSourceFieldName becomes the parent; the column
					// at sourceIndex is added as its child and points back to it.
					int dependantFieldIndex =
							userColumns.indexOfAll(selectionListSource.getmSubsetSourceFieldName())
					;
					DependantSelectionListInfo dependantField =
							mDependentSelectionLists.get(dependantFieldIndex)
					;
					if (dependantField == null)
					{
						dependantField = new DependantSelectionListInfo(dependantFieldIndex);
						mDependentSelectionLists.put(dependantFieldIndex, dependantField);
					}
					sourceField.setSourceField(dependantField);
					dependantField.addDependantField(sourceField);

					// Both flags are computed from the links made so far in this loop, and a later
					// write to the same node's flag replaces this one. With the flag false, a
					// child with no children yet starts enabled and its parent disabled. With it
					// true, the child is disabled and the parent stays enabled only while it has
					// no parent of its own.
					sourceField.setmDisabled(
							emptylistGettingSuggestionItems
							||
							sourceField.hasDependantFields()
					);
					dependantField.setmDisabled(
							(
									!emptylistGettingSuggestionItems
									||
									dependantField.getmSourceField() != null
							)
					);
				}
			}
		}
	}


	public static class DependantSelectionListInfo
	{
		/**
		 * Position of the column in UserColumns' full list, used both to read the column
		 * definition and to read and write its answer in SubscriberValuesBase.
		 */
		private int mIndex;

		private DependantSelectionListInfo mSourceField;
		/**
		 * Stays null until the first child is added, which is what hasDependantFields tests.
		 */
		private Vector<DependantSelectionListInfo> mDependantFields;

		private boolean mDisabled;

		public DependantSelectionListInfo(int index)
		{
			mIndex = index;
		}

		public void setSourceField(DependantSelectionListInfo sourceField)
		{
			this.mSourceField = sourceField;
		}

		public void addDependantField(DependantSelectionListInfo dependantField)
		{
			if (mDependantFields == null)
			{
				mDependantFields = new Vector<DependantSelectionListInfo>();
			}
			mDependantFields.add(dependantField);
		}

		public DependantSelectionListInfo getmSourceField()
		{
			return mSourceField;
		}

		public boolean hasDependantFields()
		{
			return mDependantFields != null;
		}

		public boolean ismDisabled()
		{
			return mDisabled;
		}

		public void setmDisabled(boolean mDisabled)
		{
			this.mDisabled = mDisabled;
		}

		/**
		 * Disables every descendant, not only the direct children, depth first.
		 */
		public void disableChildrenRecursive()
		{
			if (mDependantFields != null)
			{
				for (DependantSelectionListInfo dependantField : mDependantFields)
				{
					dependantField.setmDisabled(true);
					dependantField.disableChildrenRecursive();
				}
			}
		}

		public void enableDirectChildren()
		{
			if (mDependantFields != null)
			{
				for (DependantSelectionListInfo dependantField : mDependantFields)
				{
					dependantField.setmDisabled(false);
				}
			}
		}

		/**
		 * For each child, drops answers that fall outside the subset mapped to this column's
		 * current value. It then recurses into single-value children, so their own children are
		 * rechecked against the possibly cleared value. A child whose seq no is null, or whose
		 * list cannot be read from the cache, keeps its answer but is still recursed into.
		 */
		public void resetSelectedValuesOfChildrenRecursive(
		    SubscriberValuesBase values,
		    UserColumns allColumns,
		    CacheScope cacheScope)
		{
			// Checked only when assertions are enabled; this column's answer is read below as a
			// single String value.
			assert
					allColumns.getFromAll(mIndex).getmType()
							==
							UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST
			;

			if (mDependantFields != null)
			{
			    // value selected in this field, -1 if none
                long sourceFieldValue = getSingleSelectValueSafely(values, mIndex);

				for (DependantSelectionListInfo dependantField : mDependantFields)
				{
					// column to be adjusted
					UserColumnDefinition column = allColumns.getFromAll(dependantField.mIndex);
					SelectionListSource selectionListSource = column.getmSelectionListSource();
					// subset mapped to the source value, null if none
					Integer subsetIndex = selectionListSource.getmSubsetSourceMapping().get(sourceFieldValue);
					// sequence of selection list for dependant field

					String selectionListSeqNo = selectionListSource.getmSelectionListSeqNo();
					if (selectionListSeqNo != null)
					{
						DBSelectionList selectionList = null;
						try {
							selectionList = LUIMain.getSelectionListCache().getEntry(
									cacheScope,
									selectionListSeqNo
							);
                        } catch (InternalServerException e) {
                            LUIMain.sLogger.logAndNotify("Error trying to read DBSelectionList from cache: " + Util.getStackTrace(e));
                        }
						if (selectionList != null)
						{
						    // reset selection because parent question was changed
							if (subsetIndex == null)
							{
								// This branch is also taken when the parent is empty, because -1
								// is looked up like any other value and only a mapping for it
								// would keep the answer.
								values.setValue(dependantField.mIndex, null);
							}
							else
							{
							    // subset depends on parent question's answer
								DBSelectionList.Subset subset = selectionList.getSubset(subsetIndex);
								// If getSubset returns null for the mapped index, the child's
								// answer is left unchanged.
								if (subset != null)
								{
								    // reset target question, if answer to be replaced is not included in subset
									if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
									{
										// An empty child is checked as -1, so it is cleared only
										// when the subset does not contain -1.
										if (
												!subset.containsEntry(
														getSingleSelectValueSafely(values, dependantField.mIndex)
														)
												)
										{
											values.setValue(dependantField.mIndex, null);
										}
									}
									else //if dependant field is MULTI_VALUE_SUGGESTION_LIST
									{
									    // list of CURRENTLY SELECTED answers for dependent question
										long[] selectedValues = (long[])values.getValue(dependantField.mIndex);
										// Entries missing from the subset are overwritten with
										// Long.MIN_VALUE in the array returned by getValue and
										// counted. Example: {4, 7, 9} with a subset holding 4 and
										// 9 becomes {4, MIN, 9} with removalCount 1.
										int removalCount = 0;
										if (selectedValues != null)
										{
										    // adjustments necessary: mark values not included in subset
											for (int i = 0; i < selectedValues.length; i++)
											{
												if (!subset.containsEntry(selectedValues[i]))
												{
													selectedValues[i] = Long.MIN_VALUE;
													removalCount++;
												}
											}
										}
										if (removalCount > 0)
										{
											// The marked array is compacted, so {4, MIN, 9}
											// becomes {4, 9}. If every entry was marked, the
											// answer becomes null rather than an empty array.
											if (removalCount < selectedValues.length)
											{
											    // allocate new array without the removed values
												long[] newSelectedValues =
														new long[
																selectedValues.length
																-
																removalCount
														]
												;
                                                // remove values set to Long.MIN_VALUE
												int pos = 0;
												for (long value : selectedValues)
												{
												    // filter out Long.MIN_VALUE elements
													if (value > Long.MIN_VALUE)
													{
														newSelectedValues[pos++] = value;
													}
												}
												// update array reference value
												selectedValues = newSelectedValues;
											}
											else
											{
											    // all values removed
												selectedValues = null;
											}

											// The answer is written back only when at least one
											// entry was removed.
											values.setValue(dependantField.mIndex, selectedValues);
										}
									}
								}
							}
						}
					}

					// recursively reset dependencies to answer selected in dependant question
					if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
					{
						// Multi-value children are not recursed into, since
						// getSingleSelectValueSafely reads a column's answer as a single String.
						dependantField.resetSelectedValuesOfChildrenRecursive(values, allColumns, cacheScope);
					}
				}
			}
		}

		/**
		 * Returns the column's answer parsed from its String form, or -1 when there is none; a
		 * value of any other type fails the cast.
		 */
		private static long getSingleSelectValueSafely(SubscriberValuesBase values, int columnIndex)
		{
			Object rawValue = values.getValue(columnIndex);
			if (rawValue == null)
			{
				return -1L;
			}
			else
			{
				return Long.parseLong((String)rawValue);
			}
		}
	}



}
