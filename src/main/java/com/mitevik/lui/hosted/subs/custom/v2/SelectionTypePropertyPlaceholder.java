/*
 * Supplies the shared parts for placeholders whose value is picked from a list of options. A
 * producer fills its option list lazily: getValue, getValueCount and getValues each call
 * defineValues when mValues is still null, then reuse the same list on later calls.
 * createDBValuesProducer builds a producer that looks up a DBSelectionList in the selection-list
 * cache by the sequence number of the column's list source. It turns each cached entry into a
 * value/display-text pair and falls back to an empty list when there is no number or no cached
 * list. The abstract placeholder itself only keeps the attribute name beyond what its base
 * constructor stores.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Iterator;
import java.util.Vector;

public abstract class SelectionTypePropertyPlaceholder extends PropertyPlaceholderBase {


	/**
	 * Kept here because the base constructor call below does not receive the attribute name.
	 */
	protected String mAttrName;

	protected SelectionTypePropertyPlaceholder(String name, String id, String localName, String attrName, boolean useFormat,
			UserColumnInputType inputType, boolean htmlCellPlaceholder, boolean variableDisabled, String helpText, String htmlCellValue,
			boolean inheritValue, BlockTagBase parent) {
		// The two null arguments fill base-constructor parameters that this placeholder does not
		// supply.
		super(name, id, localName, useFormat, inputType, htmlCellPlaceholder, null, null, variableDisabled, helpText, htmlCellValue, inheritValue, parent);

		mAttrName = attrName;
	}


	/**
	 * The returned producer reads nothing from the cache until its first accessor call, and the
	 * lookup then runs under containerOwner's cache scope.
	 */
	public static SelectionValuesProducer createDBValuesProducer(final UserColumnDefinition colDef, final CacheScope containerOwner) {
		return new SelectionValuesProducer(colDef.getmSelectionListSource()) {

			@Override
			public void defineValues() throws InternalServerException {
				String slSeqNo = mSelectionListSource.getmSelectionListSeqNo();
				// An empty vector is assigned, not left null, so that later accessors do not call
				// defineValues again.
				if (slSeqNo != null) {
					DBSelectionList sl = LUIMain.getSelectionListCache().getEntry(containerOwner, slSeqNo);
					if (sl != null) {
						// A cache miss is handled like a missing sequence number, giving an empty
						// option list instead of an error.
						mValues = getSelectionValues(sl.getmValues());
					} else {
						mValues = new Vector<SelectionValue>();
					}

				} else {
					mValues = new Vector<SelectionValue>();
				}
			}

		};
	}
	/**
	 * Keeps entry order and uses the entry's sequence number as text for the value. For example,
	 * an entry numbered 7 with display text "Red" becomes ("7", "Red"), unselected. A null vector
	 * yields an empty result.
	 */
	private static Vector<SelectionValue> getSelectionValues(Vector<DBSelectionList.SelectionListEntryForUpdate> entries) {
		Vector<SelectionValue> result = new Vector<SelectionValue>();

		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				DBSelectionList.SelectionListEntryForUpdate entry = entries.elementAt(i);
				result.add(new SelectionValue(String.valueOf(entry.getmSeqNo()), entry.getmDisplayText()));
			}
		}
		return result;
	}


	/**
	 * Immutable option; the two-argument constructor always leaves it unselected.
	 */
	public static class SelectionValue {
		public final String mValue;
		public final String mDisplayText;
		public final boolean mSelected;
		public SelectionValue(String value, String displayText) {
			mValue = value;;
			mDisplayText = displayText;
			mSelected = false;
		}
		public SelectionValue(String value, String displayText, boolean selected) {
			mValue = value;;
			mDisplayText = displayText;
			mSelected = selected;
		}
	}
	/**
	 * Adds the list source that a concrete producer reads when defineValues runs.
	 */
	public static abstract class SelectionValuesProducer extends SelectionValuesProducerBase {


		protected SelectionListSource mSelectionListSource;
		protected SelectionValuesProducer(SelectionListSource source) {
			mSelectionListSource = source;
		}

		public SelectionListSource getmSelectionListSource() {
			return mSelectionListSource;
		}

	}
	public static abstract class SelectionValuesProducerBase {

		/**
		 * Null means "not yet defined". An implementation of defineValues must assign a non-null
		 * vector, because each accessor dereferences it right after calling defineValues.
		 */
		protected Vector<SelectionValue> mValues;

		public abstract void defineValues() throws InternalServerException;

		/**
		 * An index outside 0 to count minus 1 makes Vector.elementAt throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public SelectionValue getValue(int index) throws InternalServerException {
			if (mValues == null) {
				defineValues();
			}
			return mValues.elementAt(index);
		}

		public int getValueCount() throws InternalServerException {
			if (mValues == null) {
				defineValues();
			}
			return mValues.size();
		}

		public Iterator<SelectionValue> getValues() throws InternalServerException {
			if (mValues == null) {
				defineValues();
			}
			return mValues.iterator();
		}
	}

	protected static enum GridType {
		RADIO, CHECKBOX;
	}
}
