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

import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Recipient condition tree parameter representing a selection list, as stored
 * in the user interface model hosted in the database.
 */
public class HostedRecipCondParamDBSelectionListSingleValueV2 extends
		HostedRecipCondParamDBSelectionListBaseV2 implements
		UIElementSelectionList {
	/**
	 * Changing this value makes already serialized V2 instances unreadable.
	 */
	static final long serialVersionUID = -6158888285363062692L;

	private long mSelectedEntrySeqNo;

	/**
	 * Creates a new single value selection list recipient condition tree
	 * parameter from an old-style parameter. The old selected entry index is
	 * mapped to the sequence number of the buffered list entry.
	 * 
	 * @param oldParam
	 *            Old-style recipient condition tree parameter to convert.
	 */
	public HostedRecipCondParamDBSelectionListSingleValueV2(
			HostedRecipCondParamDBSelectionListSingleValue oldParam) {
		// The argument order differs from the multi value class: index, scope, source, flag,
		// entries. The old buffer must not be null, or the size check below throws.
		this(oldParam.getmParameterList(), oldParam.getmName(), oldParam
				.getmLabel(), oldParam.getmDescription(), oldParam
				.getmSelectedEntryIndex(), oldParam.getmCacheScope(), oldParam
				.getmSelectionListSource(), oldParam.ismDefaultChoiceHidden(),
				oldParam.getmBufferedListEntries());
		// OK, let's see whether the old entry could be mapped to a new one:
		if (mSelectedEntrySeqNo >= 0 && mSelectedEntrySeqNo < mBufferedListEntries.size()) { // Is old entry
			// still
			// existent?
			final DBSelectionList.SelectionListEntryForUpdate sleu = mBufferedListEntries
					.elementAt((int) mSelectedEntrySeqNo);
			if (sleu != null) { // Yes, it is, so let's map the entry:
				mSelectedEntrySeqNo = sleu.getmSeqNo();
			}
			else { // No, it is not anymore, so reset the old selection:
				// -1 means no selection, as it does in resetValue and populateSelectionListFromDB.
				mSelectedEntrySeqNo = -1;
			}
		}
		else { // No selection or no such old entry, so reset the old selection:
			mSelectedEntrySeqNo = -1;
		}
	}
	
	/**
	 * Factory method creating an instance of this class from an older model version instance.
	 * 
	 * @param oldParam Instance of the older model version.
	 * @return Backward compatible instance of the newer model version.
	 */
	public static HostedRecipCondParamDBSelectionListSingleValueV2 createFromOld(HostedRecipCondParamDBSelectionListSingleValue oldParam) {
		// Called by readResolve of the old single value type during deserialization.
		return new HostedRecipCondParamDBSelectionListSingleValueV2(oldParam);
	}

	/**
	 * Creates a single value selection list recipient condition tree parameter
	 * as a clone from an existing one.
	 * 
	 * @param source
	 *            Recipient condition tree parameter to clone from.
	 */
	public HostedRecipCondParamDBSelectionListSingleValueV2(
			HostedRecipCondParamDBSelectionListSingleValueV2 source) {
		this(source.getmParameterList(), source.getmName(), source.getmLabel(),
				source.getmDescription(), source.mSelectedEntrySeqNo, source
						.getmCacheScope(), source.getmSelectionListSource(),
				source.ismDefaultChoiceHidden(), source.mBufferedListEntries);
	}

	/**
	 * Creates a new single value selection list recipient condition tree
	 * parameter.
	 * 
	 * @param aParameterList
	 *            recipient condition tree parameter list this parameter belongs
	 *            to
	 * @param aName
	 *            name of the parameter to create
	 * @param aCacheScope
	 *            cache scope of the list entries
	 * @param aSelectionListSource
	 *            DB selection list to use as a source
	 * @param defaultChoiceHidden
	 *            Whether the default entry at position 0 of the list is
	 *            hidden.
	 */
	public HostedRecipCondParamDBSelectionListSingleValueV2(
			HostedRecipientConditionTreeParameterList aParameterList,
			String aName, CacheScope aCacheScope,
			SelectionListSource aSelectionListSource, boolean defaultChoiceHidden) {
		// -1 marks no selection. Entries stay null until populateSelectionListFromDB succeeds.
		this(aParameterList, aName, null, null, -1, aCacheScope,
				aSelectionListSource, defaultChoiceHidden, null);
	}

	/**
	 * Creates a new single value selection list recipient condition tree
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
	 * @param aSelectedEntryIndex
	 *            selected entry index
	 * @param aCacheScope
	 *            cache scope of the list entries
	 * @param aSelectionListSource
	 *            DB selection list to use as a source
	 * @param defaultChoiceHidden
	 *            Whether the default entry at position 0 of the list is
	 *            hidden.
	 * @param aBufferedListEntries
	 *            buffered list entries
	 */
	public HostedRecipCondParamDBSelectionListSingleValueV2(
			HostedRecipientConditionTreeParameterList aParameterList,
			String aName, String aLabel, String aDescription,
			long aSelectedEntryIndex, CacheScope aCacheScope,
			SelectionListSource aSelectionListSource,
			boolean defaultChoiceHidden,
			PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> aBufferedListEntries) {
		super(aParameterList, aName, aLabel, aDescription, defaultChoiceHidden,
				UserParameterValueType.SINGLE_LIST_ENTRY, aCacheScope,
				aSelectionListSource, aBufferedListEntries);
		mSelectedEntrySeqNo = aSelectedEntryIndex;
	}

	/**
	 * Creates a new single value selection list recipient condition tree
	 * parameter from an existing one.
	 * 
	 * @return Clone of an existing instance.
	 */
	public Object clone() {
		return new HostedRecipCondParamDBSelectionListSingleValueV2(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void populateSelectionListFromDB() throws InternalServerException {
		// TODO Double code with multiple value selection list.

		DBSelectionList selectionList = LUIMain.getSelectionListCache()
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
			if ((mSelectedEntrySeqNo != -1) && (mBufferedListEntries != null)) {
				// Keep the selected entry if still present, otherwise remap it
				// by its display text or reset the selection:
				final ListEntry currentOld = getEntry(mSelectedEntrySeqNo);
				// A sequence number still present in the fresh list is kept. Otherwise it is
				// remapped by display text taken from the old buffer, which is read before the
				// swap below. If it cannot be found, the selection resets to -1.
				if (getEntryFromList(freshEntries, mSelectedEntrySeqNo) == null) {
					final DBSelectionList.DBSelectionListEntry currentNew = currentOld == null ? null
							: getEntryFromList(freshEntries, currentOld.getmDisplayText());
					if (currentNew != null) {
						mSelectedEntrySeqNo = currentNew.getmSeqNo();
					}
					else {
						mSelectedEntrySeqNo = -1;
					}
				}
			}
			mBufferedListEntries = freshEntries;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public UserParameterType getType() {
		return UserParameterType.SINGLE_CHOICE;
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionErrors validateInput(ActionErrors aErrors) {
		ActionErrors result = aErrors;

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValueRequired() {
		// The selection is optional. Together with isValueSupplied always returning true, this
		// parameter never blocks input.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValueSupplied() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetValue() {
		setmSelectedEntryIndex(-1);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAdditionalPleaseSelectEntryNeeded() {
		// Position 0 already serves as the default choice unless it is hidden, so no extra entry
		// is added.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getmDisplayTextForValue(ResourceBundle aResourceBundle) {
		// No selection (-1) has no display text. A selected sequence number must be present in the
		// buffered entries, or getEntry returns null and this throws NullPointerException.
		if (mSelectedEntrySeqNo != -1) {
			return getEntry(mSelectedEntrySeqNo).getmDisplayText();
		}
		return null;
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
	public long getmSelectedEntryIndex() {
		return mSelectedEntrySeqNo;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setmSelectedEntryIndex(long aSelectedEntryIndex) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}

		// The parameter is only marked changed when the value actually differs.
		if (mSelectedEntrySeqNo != aSelectedEntryIndex) {
			mSelectedEntrySeqNo = aSelectedEntryIndex;
			setChanged(true);
		}
	}
}
