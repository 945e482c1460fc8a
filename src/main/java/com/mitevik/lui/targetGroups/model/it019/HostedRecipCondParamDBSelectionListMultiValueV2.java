package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.struts.action.ActionErrors;

/**
 * Recipient condition tree parameter representing a multiple selection list, as
 * stored in the user interface model hosted in the database.
 */
public class HostedRecipCondParamDBSelectionListMultiValueV2 extends
		HostedRecipCondParamDBSelectionListBaseV2 implements
		UIElementMultipleSelectionList {
	/**
	 * Changing this value makes already serialized V2 instances unreadable.
	 */
	static final long serialVersionUID = 4909690385680118037L;

	private long[] mSelectedSeqNos;

	/**
	 * Creates a new multi value selection list recipient condition tree
	 * parameter from an old-style parameter. The old selected entry indexes
	 * are mapped to the sequence numbers of the buffered list entries.
	 * 
	 * @param oldParam
	 *            Old-style recipient condition tree parameter to convert.
	 */
	private HostedRecipCondParamDBSelectionListMultiValueV2(
			HostedRecipCondParamDBSelectionListMultiValue oldParam) {
		// The old type has no default-choice flag, so false is passed. When selections exist, the
		// old buffer must not be null, or the size check below throws.
		this(oldParam.getmParameterList(), oldParam.getmName(), oldParam
				.getmLabel(), oldParam.getmDescription(),
				false,
				oldParam.getmSelectedEntryIndexes(), oldParam.getmCacheScope(),
				oldParam.getmSelectionListSource(),
				oldParam.mBufferedListEntries);
		// OK, let's see whether some old entries could be mapped to new ones:
		if (mSelectedSeqNos != null) {
			Vector selectedSeqNos = new Vector();
			for (long mSelectedSeqNo : mSelectedSeqNos) {
				if (mSelectedSeqNo < mBufferedListEntries.size()) { // Is old
					// entry
					// still
					// existent?
					final DBSelectionList.SelectionListEntryForUpdate sleu = mBufferedListEntries
							.elementAt((int) mSelectedSeqNo);
					if (sleu != null) { // Yes, it is, so let's map the entry:
						selectedSeqNos.add(Long.valueOf(sleu.getmSeqNo()));
					}
				}
			}
			if (!selectedSeqNos.isEmpty()) { // Have remapped something in the
				// meantime?
				mSelectedSeqNos = new long[selectedSeqNos.size()];
				for (int index = 0; index < mSelectedSeqNos.length; index++) {
					mSelectedSeqNos[index] = ((Long) (selectedSeqNos
							.elementAt(index))).longValue();
				}
			} else {
				mSelectedSeqNos = null;
			}
		}
	}

	/**
	 * Called by readResolve of the old multi value type during deserialization.
	 */
	public static HostedRecipCondParamDBSelectionListMultiValueV2 createFromOld(
			HostedRecipCondParamDBSelectionListMultiValue v1) {
		return new HostedRecipCondParamDBSelectionListMultiValueV2(v1);
	}

	/**
	 * Creates a new clone of an existing multi value selection list recipient
	 * condition tree parameter.
	 * 
	 * @param aParameter
	 *            Recipient condition tree parameter to clone.
	 */
	public HostedRecipCondParamDBSelectionListMultiValueV2(
			HostedRecipCondParamDBSelectionListMultiValueV2 aParameter) {
		// Goes through the main constructor, so the selection array is copied and the buffered
		// entries are cloned, not shared.
		this(aParameter.getmParameterList(), aParameter.getmName(), aParameter
				.getmLabel(), aParameter.getmDescription(), aParameter
				.ismDefaultChoiceHidden(),
				aParameter.getmSelectedEntryIndexes(), aParameter
						.getmCacheScope(), aParameter
						.getmSelectionListSource(),
				aParameter.mBufferedListEntries);
	}

	/**
	 * Creates a new multi value selection list recipient condition tree
	 * parameter.
	 * 
	 * @param aParameterList
	 *            recipient condition tree parameter list this parameter belongs
	 *            to
	 * @param aName
	 *            name of the parameter to create
	 * @param defaultChoiceHidden
	 *            Whether the default entry at position 0 of the list is
	 *            hidden.
	 * @param aCacheScope
	 *            cache scope of the list entries
	 * @param aSelectionListSource
	 *            DB selection list to use as a source
	 */
	public HostedRecipCondParamDBSelectionListMultiValueV2(
			HostedRecipientConditionTreeParameterList aParameterList,
			String aName, boolean defaultChoiceHidden, CacheScope aCacheScope,
			SelectionListSource aSelectionListSource) {
		// There is no selection yet. Entries stay null until populateSelectionListFromDB succeeds.
		this(aParameterList, aName, null, null, defaultChoiceHidden, null,
				aCacheScope, aSelectionListSource, null);
	}

	/**
	 * Creates a new multi value selection list recipient condition tree
	 * parameter.
	 * 
	 * @param aParameterList
	 *            recipient condition tree parameter list this parameter belongs
	 *            to
	 * @param aName
	 *            name of the parameter to create
	 * @param aLabel
	 *            label of the parameter to create
	 * @param aDescription
	 *            description of the parameter to create
	 * @param defaultChoiceHidden
	 *            Whether the default entry at position 0 of the list is
	 *            hidden.
	 * @param aSelectedEntryIndexes
	 *            selected entries as an array of sequence numbers
	 * @param aCacheScope
	 *            cache scope of the list entries
	 * @param aSelectionListSource
	 *            DB selection list to use as a source
	 * @param aBufferedListEntries
	 *            buffered list entries
	 */
	public HostedRecipCondParamDBSelectionListMultiValueV2(
			HostedRecipientConditionTreeParameterList aParameterList,
			String aName, String aLabel, String aDescription,
			boolean defaultChoiceHidden, long[] aSelectedEntryIndexes,
			CacheScope aCacheScope, SelectionListSource aSelectionListSource,
			PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> aBufferedListEntries) {
		super(aParameterList, aName, aLabel, aDescription, defaultChoiceHidden,
				UserParameterValueType.MULTIPLE_LIST_ENTRIES, aCacheScope,
				aSelectionListSource, aBufferedListEntries);
		if (aSelectedEntryIndexes != null) {
			// The selection is copied, so later changes to the caller's array do not alter it. A
			// null array stays null, which means nothing is selected.
			mSelectedSeqNos = new long[aSelectedEntryIndexes.length];
			System.arraycopy(aSelectedEntryIndexes, 0, mSelectedSeqNos, 0,
					aSelectedEntryIndexes.length);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object clone() {
		return new HostedRecipCondParamDBSelectionListMultiValueV2(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object aParameter) {
		// The selected sequence numbers take no part in equality.
		return ((aParameter instanceof HostedRecipCondParamDBSelectionListMultiValueV2) && super
				.equals(aParameter));
	}

	/**
	 * {@inheritDoc}
	 */
	public UserParameterType getType() {
		return UserParameterType.MULTI_CHOICE;
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionErrors validateInput(ActionErrors aErrors) {
		return aErrors;
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetValue() {
		setmSelectedEntryIndexes(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValueRequired() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValueSupplied() {
		// An empty array counts as not supplied, just like null.
		return ((mSelectedSeqNos != null) && (mSelectedSeqNos.length > 0));
	}

	/**
	 * {@inheritDoc}
	 */
	public void populateSelectionListFromDB() throws InternalServerException {
		// TODO Double code with single value selection list.

		final DBSelectionList selectionList = LUIMain.getSelectionListCache()
				.getEntry(getmCacheScope(),
						getmSelectionListSource().getmSelectionListSeqNo());
		// On a cache miss, both the buffered entries and the selection are left as they are.
		if (selectionList != null) {
			PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> freshEntries = new PetrifiableVector(
					DBSelectionList.SelectionListEntryForUpdate.class);
			freshEntries.addAll(selectionList.getmValues());
			if (ismDefaultChoiceHidden()) {
				// Removes the default entry at position 0. This assumes the cached list has at
				// least one entry.
				freshEntries.removeElementAt(0);
			}
			if ((mSelectedSeqNos != null) && (mBufferedListEntries != null)) {
				// Keep selected entries still present and remap the others
				// by their display text; entries that cannot be found are
				// dropped:
				Vector selectedSeqNos = new Vector();
				for (long mSelectedSeqNo : mSelectedSeqNos) {
					// Looks the entry up in the old buffer. This must happen before
					// mBufferedListEntries is replaced below, or the old display text would be
					// lost.
					final ListEntry currentOld = getEntry(mSelectedSeqNo);
					if (currentOld != null) {
						// A sequence number still present in the fresh list is kept. Otherwise it
						// is remapped by display text. For example, old seq 7 "Red" becomes seq 12
						// if the fresh list holds "Red" as 12. Selections that are missing from
						// the old buffer are dropped.
						if (getEntryFromList(freshEntries, mSelectedSeqNo) == null) {
							final DBSelectionList.DBSelectionListEntry currentNew = getEntryFromList(
									freshEntries, currentOld.getmDisplayText());
							if (currentNew != null) {
								selectedSeqNos.add(Long.valueOf(currentNew
										.getmSeqNo()));
							}
						} else {
							selectedSeqNos.add(Long.valueOf(mSelectedSeqNo));
						}
					}
				}
				if (!selectedSeqNos.isEmpty()) { // Have remapped something in
					// the meantime?
					mSelectedSeqNos = new long[selectedSeqNos.size()];
					for (int idx = 0; idx < mSelectedSeqNos.length; idx++) {
						mSelectedSeqNos[idx] = ((Long) (selectedSeqNos
								.elementAt(idx))).longValue();
					}
				}
				else {
					// Nothing survived, so the selection is cleared and isValueSupplied returns
					// false.
					mSelectedSeqNos = null;
				}
			}
			mBufferedListEntries = freshEntries;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getmDisplayTextForValue(ResourceBundle aResourceBundle) {
		String result = null;
		if ((mSelectedSeqNos != null) && (mSelectedSeqNos.length != 0)) {
			// Return a comma-separated list of all selected entries:
			StringBuilder b = new StringBuilder();
			boolean needParamBorder = false;
			for (long mSelectedSeqNo : mSelectedSeqNos) {
				if (needParamBorder) {
					b.append(", ");
				}
				needParamBorder = true;
				// Every selected sequence number must be present in the buffered entries.
				// Otherwise getEntry returns null and this throws NullPointerException.
				b.append(getEntry(mSelectedSeqNo).getmDisplayText());
			}
			result = b.toString();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getmValueForReplacement() {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public long[] getmSelectedEntryIndexes() {
		return mSelectedSeqNos;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setmSelectedEntryIndexes(long[] aSelectedEntryIndexes) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// Arrays.equals treats two nulls as equal, so the parameter is only marked changed on a
		// real difference. The array is stored without a copy.
		if (!Arrays.equals(mSelectedSeqNos, aSelectedEntryIndexes)) {
			mSelectedSeqNos = aSelectedEntryIndexes;
			setChanged(true);
		}
	}
}
