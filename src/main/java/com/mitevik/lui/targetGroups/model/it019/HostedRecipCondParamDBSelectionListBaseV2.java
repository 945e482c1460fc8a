package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.ListEntryProvider;

import java.util.Iterator;

/**
 * Base class for recipient condition tree parameters representing user
 * parameters of type "selection list".
 */
public abstract class HostedRecipCondParamDBSelectionListBaseV2 extends
		HostedRecipCondParamBase implements ListEntryProvider {
	/**
	 * Changing this value makes instances already stored in serialized form unreadable.
	 */
	static final long serialVersionUID = -1523724134003236045L;

	private SelectionListSource mSelectionListSource;

	private CacheScope mCacheScope;

	private boolean mDefaultChoiceHidden;

	/** Buffered list entries. */
	protected PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> mBufferedListEntries;

	/**
	 * Creates a new recipient condition tree parameter.
	 * 
	 * @param aParameterList
	 *            recipient condition tree parameter list this parameter
	 *            belongs to
	 * @param aName
	 *            name of the parameter to create
	 * @param aLabel
	 *            label of the parameter to create
	 * @param aDescription
	 *            description of the parameter to create
	 * @param defaultChoiceHidden
	 *            Whether the default entry at position 0 of the list is
	 *            hidden.
	 * @param aValueType
	 *            value type of the parameter to create
	 * @param aCacheScope
	 *            cache scope of the list entries
	 * @param aSelectionListSource
	 *            DB selection list to use as a source
	 * @param aBufferedListEntries
	 *            buffered list entries
	 */
	protected HostedRecipCondParamDBSelectionListBaseV2(
			HostedRecipientConditionTreeParameterList aParameterList,
			String aName, String aLabel, String aDescription,
			boolean defaultChoiceHidden, UserParameterValueType aValueType,
			CacheScope aCacheScope, SelectionListSource aSelectionListSource,
			PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> aBufferedListEntries) {
		super(aParameterList, aName, aLabel, aDescription, aValueType);
		mCacheScope = aCacheScope;
		// The source is cloned, so later changes to the caller's object do not reach this
		// parameter. The petrify call freezes only this copy. A null source throws
		// NullPointerException here.
		mSelectionListSource = (SelectionListSource) (aSelectionListSource
				.clone());
		mDefaultChoiceHidden = defaultChoiceHidden;
		// A null argument leaves the buffer null. getEntries and getEntry dereference it, so they
		// need populateSelectionListFromDB to have run first.
		if (aBufferedListEntries != null)
			mBufferedListEntries = (PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate>) (aBufferedListEntries
					.clone());
	}

	/**
	 * Implementations replace mBufferedListEntries with fresh entries and bring the stored
	 * selection in line with them.
	 */
	abstract public void populateSelectionListFromDB()
			throws InternalServerException;

	/**
	 * Returns the parameter's list entries.
	 * 
	 * @return parameter's list entries
	 */
	public Iterator<DBSelectionList.SelectionListEntryForUpdate> getEntries() {
		return mBufferedListEntries.iterator();
	}

	/**
	 * Tries to find an entry with the specified sequence number in the
	 * currently cached entries.
	 */
	public ListEntry getEntry(long aSeqNo) {
		return getEntryFromList(mBufferedListEntries, aSeqNo);
	}

	/**
	 * Gets an entry of the buffered selection list entries by sequence number.
	 * 
	 * @param aEntries
	 *            Entry vector to search.
	 * @param aSeqNo
	 *            Sequence number of the searched entry.
	 * @return Given entry or <code>null</code> if an entry with the given
	 *         sequence number does not exist.
	 */
	protected static DBSelectionList.DBSelectionListEntry getEntryFromList(
			PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> aEntries, long aSeqNo) {
		DBSelectionList.DBSelectionListEntry result = null;
		// Linear search in which the first match wins, so duplicate sequence numbers resolve to
		// the earliest entry. Every element must be a DBSelectionListEntry or the cast throws
		// ClassCastException.
		for (int index = 0; index < aEntries.size(); index++) {
			final DBSelectionList.DBSelectionListEntry current = (DBSelectionList.DBSelectionListEntry) (aEntries
					.elementAt(index));
			if (aSeqNo == current.getmSeqNo()) {
				result = current;
				break;
			}
		}
		return result;
	}

	/**
	 * Gets an entry of the buffered selection list entries by display text.
	 * 
	 * @param aEntries
	 *            Entry vector to search.
	 * @param aDisplayText
	 *            Display text of the searched entry.
	 * @return Given entry or <code>null</code> if an entry with the given
	 *         display text does not exist.
	 */
	protected static DBSelectionList.DBSelectionListEntry getEntryFromList(
			PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> aEntries,
			String aDisplayText) {
		DBSelectionList.DBSelectionListEntry result = null;
		for (int index = 0; index < aEntries.size(); index++) {
			final DBSelectionList.DBSelectionListEntry current = (DBSelectionList.DBSelectionListEntry) (aEntries
					.elementAt(index));
			// The comparison is exact and case-sensitive. A null aDisplayText throws
			// NullPointerException.
			if (aDisplayText.equals(current.getmDisplayText())) {
				result = current;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns whether this is equal to the given object.
	 */
	public boolean equals(Object obj) {
		// Beyond the superclass check, only the selection list source is compared. The cache
		// scope, the default-choice flag and the buffered entries do not affect equality.
		return ((obj instanceof HostedRecipCondParamDBSelectionListBaseV2)
				&& super.equals(obj) && Util.areObjectsEqual(
				mSelectionListSource,
				((HostedRecipCondParamDBSelectionListBaseV2) obj).mSelectionListSource));
	}

	/**
	 * Freezes all properties of this instance.
	 */
	public void petrify() {
		super.petrify();
		// mSelectionListSource is never null here because the constructor would already have
		// failed on a null source.
		mSelectionListSource.petrify();
		if (mBufferedListEntries != null)
			mBufferedListEntries.petrify();
	}

	/**
	 * Returns whether the default entry at position 0 of this selection list
	 * is hidden.
	 * 
	 * @return Whether the default entry is hidden.
	 */
	public boolean ismDefaultChoiceHidden() {
		return mDefaultChoiceHidden;
	}

	/**
	 * Returns the cache scope of the list entries.
	 * 
	 * @return cache scope of the list entries
	 */
	public CacheScope getmCacheScope() {
		return mCacheScope;
	}

	/**
	 * Sets the cache scope of the list entries
	 * 
	 * @param aCacheScope
	 *            Cache scope of the list entries.
	 */
	public void setmCacheScope(CacheScope aCacheScope) {
		// Unlike the selection setters of the subclasses, this setter neither checks petrification
		// nor calls setChanged.
		this.mCacheScope = aCacheScope;
	}

	/**
	 * Returns the selection list to use as a source.
	 * 
	 * @return selection list for this parameter
	 */
	public SelectionListSource getmSelectionListSource() {
		return mSelectionListSource;
	}
}
