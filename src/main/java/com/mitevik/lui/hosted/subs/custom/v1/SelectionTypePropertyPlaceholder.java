/*
 * Base for placeholders that show a single-choice property, plus the machinery that supplies their
 * option values. The static prepare methods store a SelectionValuesProducer in the request under
 * an attribute name, and SingleSelectPlaceholder.defineReplacement later reads the request
 * attribute named by mAttrName. Producers load lazily. The first call to getValue, getValueCount
 * or getValues runs defineValues, which fills mValues from the column's list source or from the
 * selection list cache. getSelectionValues turns each entry into a value and display-text pair.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract class for both single/multiple (Dropdown and Radiogrid)
 * selection lists
 */
public abstract class SelectionTypePropertyPlaceholder
	extends PropertyPlaceholderBase {


	protected enum SelectionType {

		MULTI,
		SINGLE

	}

	protected enum GridType {

		RADIO,
		CHECKBOX

	}

	public enum GridOrder {

		horizontal,
		vertical

	}

	/**
	 * Used by SingleSelectPlaceholder.getSystemDefaultAttributes as the "order" default for radio
	 * grids.
	 */
	protected static final GridOrder DEFAULT_GRID_ORDER = GridOrder.horizontal;

	protected static final int UNDEFINED_POSITIVE_INT = -1;

	/**
	 * Name of the request attribute holding this placeholder's SelectionValuesProducer;
	 * defineReplacement casts whatever is stored there.
	 */
	protected String mAttrName;

	protected SelectionTypePropertyPlaceholder(
		String pName,
		String pCaption, String pToolTip, String pTag,
		String pAttrName,
		boolean pDisabled,
		UserColumnInputType pInputType,
		boolean pVariableDisabledState,
		boolean pDefaultStyleGUI,
		String pPrefix, String pSuffix, boolean pSuffixPrefixEditable, BlockTagBase pLabelBlockTag ) {
		super(pName,
			pCaption, pToolTip, pTag,
			pDisabled,
			pInputType,
			pVariableDisabledState,
			pDefaultStyleGUI,
			pPrefix, pSuffix, pSuffixPrefixEditable, pLabelBlockTag);
		mAttrName = pAttrName;
	}

	/**
	 * The producer reads entries directly from the column's SelectionListSource, scoped by the
	 * form's owner scope, and does not use the selection list cache. Nothing is read until the
	 * first value is requested, so pDef and pForm must still be valid when the page renders. A
	 * null source leaves values null, which getSelectionValues turns into an empty list.
	 */
	public static void prepareValueProducerWithCachedValues(
		String pAttrName,
		final UserColumnDefinition pDef,
		final SubscriberProfileForm pForm,
		HttpServletRequest pRequest
	) {
		pRequest.setAttribute(pAttrName,
			new SelectionValuesProducer(pDef.getmSelectionListSource()) {
				@Override
				public void defineValues() throws InternalServerException {
					Vector<DBSelectionList.SelectionListEntryForUpdate> values = null;
					try {
						SelectionListSource source = pDef.getmSelectionListSource();
						if(source != null) {
							values = source.getSelectionListEntries(pForm.getmOwnerScope());
						}
					} catch (SQLException x) {
						// defineValues may only throw InternalServerException, so the SQL failure
						// is wrapped and keeps its cause.
						throw new InternalServerException("Error reading selection list values", x);
					}
					mValues = getSelectionValues(values);
				}
			}
		);
	}

	/**
	 * Same producer as createDBValuesProducer, stored in the request under pAttrName for later
	 * rendering.
	 */
	public static void prepareValueProducerWithValuesFromDB(
		String pAttrName, final UserColumnDefinition pDef, final CacheScope pContainerOwner,
		HttpServletRequest pRequest
	) {
		pRequest.setAttribute(pAttrName, createDBValuesProducer(pDef, pContainerOwner));
	}

	/**
	 * The producer looks the list up in the selection list cache by pContainerOwner and the
	 * source's sequence number. A null sequence number and a cache miss both yield an empty
	 * vector, so mValues is non-null after defineValues runs.
	 */
	public static SelectionValuesProducer createDBValuesProducer(
		final UserColumnDefinition pDef, final CacheScope pContainerOwner
	) {
		return new SelectionValuesProducer(pDef.getmSelectionListSource()) {
			@Override
			public void defineValues() throws InternalServerException {

				// Get the selection list id
				String selectionListId = mSelectionListSource.getmSelectionListSeqNo();
				if(selectionListId != null) {
					// Get the list from cache
					DBSelectionList list = LUIMain.getSelectionListCache().getEntry(pContainerOwner, selectionListId);
					if(list != null) {
						// Values exist
						mValues = getSelectionValues(list.getmValues());
					} else {
						// List null
						mValues = new Vector<SelectionValue>();
					}
				} else {
					// Selection list seq no null
					mValues = new Vector<SelectionValue>();
				}

			}
		};
	}

	/**
	 * Entries keep their input order and are all unselected; the value is the entry's sequence
	 * number as text. For example, seqNo 42 with text "Red" becomes value "42", display "Red". A
	 * null input gives an empty vector.
	 */
	private static Vector<SelectionValue> getSelectionValues(Vector<DBSelectionList.SelectionListEntryForUpdate> pValues) {
		Vector<SelectionValue> results = new Vector<SelectionValue>();
		// Check
		if(pValues != null) {
			// Iterate
			for(int i = 0; i < pValues.size(); i++) {
				// Take entry
				DBSelectionList.SelectionListEntryForUpdate entry = pValues.elementAt(i);
				// Add the value and the display text
				results.add(new SelectionValue(String.valueOf(entry.getmSeqNo()), entry.getmDisplayText()));
			}
		}
		return results;
	}

	/**
	 * One option of a list, with fields fixed at construction; the two-argument constructor always
	 * sets mSelected to false.
	 */
	public static class SelectionValue {

		public final String mValue;
		public final String mDisplayText;
		public final boolean mSelected;

		public SelectionValue(String pValue, String pDisplayText) {
			mValue = pValue;
			mDisplayText = pDisplayText;
			mSelected = false;
		}

		public SelectionValue(String pValue, String pDisplayText, boolean pSelected) {
			mValue = pValue;
			mDisplayText = pDisplayText;
			mSelected = pSelected;
		}

	}

	/**
	 * mValues stays null until first use; each accessor then calls defineValues once.
	 * Implementations must leave mValues non-null, or the accessor dereferences null.
	 */
	public static abstract class SelectionValuesProducer {

		protected Vector<SelectionValue> mValues;

		protected SelectionListSource mSelectionListSource;

		protected SelectionValuesProducer(SelectionListSource pSelectionListSource) {
			mSelectionListSource = pSelectionListSource;
		}

		public abstract void defineValues() throws InternalServerException;

		public SelectionValue getValue(int pIndex) throws InternalServerException {
			if (mValues == null) {
				defineValues();
			}
			// elementAt throws ArrayIndexOutOfBoundsException when pIndex is outside 0 to
			// getValueCount() - 1.
			return mValues.elementAt(pIndex);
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

		public SelectionListSource getmSelectionListSource() {
			return mSelectionListSource;
		}

	}

}
