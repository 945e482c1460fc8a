/*
 * Base class for paged recipient lists whose columns are described by ZResultValueKey objects.
 * Subclasses fill the result buffer, supply row entries per key and build mResultValueKeys in
 * initResultValueKeys. getResultValueKeys builds that list lazily on first use and returns copies
 * of it. The other lookups read mResultValueKeys directly, so they expect the keys to be built
 * already. Access to the key list is synchronized on the instance.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.LeafThroughList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.res.LUIResources;

import java.util.ResourceBundle;
import java.util.Vector;

public abstract class LUILeafThroughList extends LeafThroughList {
	/**
	 * Column keys in display order; null until initResultValueKeys has run.
	 */
	protected Vector<ZResultValueKey> mResultValueKeys;
	/**
	 * Row count after filtering; the block size is derived from it.
	 */
	protected int mFilteredResultRowCount;

	public abstract void populateResultSetMemoryBuffer(
			final User theUser,
			final LUIResources pLUIRes,
			final SubscribersFilterCreateType createFilterType)
					throws LeafingException, InternalServerException,
					SubscribersLeafThroughList.InvalidCyclicSegmentReferenceException;

	/**
	 * Caps the block at 1000 rows: 2500 filtered rows give 1000, while 300 give 300.
	 */
	public int getNumberOfRowsInSelectedBlock() {
		return Math.min(1000, mFilteredResultRowCount);
	}

	public abstract String getEntry(int pRowIndexInSelectedBlock, final ZResultValueKey pResultValueKey);

	/**
	 *  @return null if no system column of the passed type is present at all
	 */
	public synchronized ZResultValueKey getSystemColumnKey(final LeafThroughListSystemColumn leafThroughListSystemColumn) {
		for (final ZResultValueKey current : mResultValueKeys) {
			if (current.mLeafThroughListSystemColumn == leafThroughListSystemColumn) {
				return current;
			}
		}

		return null;
	}

	public abstract void initResultValueKeys(
            final ResourceBundle resourceBundle);

	/**
	 * Builds the keys on first call, then returns a new vector of copies, so callers that reorder
	 * or change the returned list leave the shared list untouched.
	 */
	public synchronized Vector<ZResultValueKey> getResultValueKeys(
            final ResourceBundle resourceBundle) {
		if (mResultValueKeys == null) {
			initResultValueKeys(resourceBundle);
		}

		final Vector<ZResultValueKey> clonedResultValueKeys = new Vector<ZResultValueKey>();
		for (final ZResultValueKey current : mResultValueKeys) {
			clonedResultValueKeys.add(current.clone());
		}

		return clonedResultValueKeys;
	}

	/**
	 * Matches on the full unique key including its prefix, e.g. "U:Email" rather than "Email";
	 * null if no key matches.
	 */
	public synchronized ZResultValueKey getResultValueKey(final String pUniqueKey) {
		for (final ZResultValueKey current : mResultValueKeys) {
			if (current.mUniqueKey.equals(pUniqueKey)) {
				return current;
			}
		}

		return null;
	}

	/**
	 * Only the last key's unique key is compared; an empty key list is not handled here.
	 */
	public synchronized boolean isLastResultValue(final String pUniqueKey) {
		final ZResultValueKey lastResultValueKey = mResultValueKeys.lastElement();

		return lastResultValueKey != null && lastResultValueKey.mUniqueKey.equals(pUniqueKey);
	}

	/**
	 * Describes one column of the list. Equality, hashing and ordering all depend only on
	 * mUniqueKey, so two keys for the same column are equal even if their other fields differ.
	 * Sorting places all "S:" system keys before "U:" user keys because 'S' sorts before 'U'.
	 */
	public static class ZResultValueKey
			implements Comparable<ZResultValueKey> {
		public static final String ID_PREFIX_USER_COLUMN           = "U:";
		public static final String ID_PREFIX_SYSTEM_COLUMN         = "S:";

		public final String mName;
		public final UserColumnDefinition mUserColumn;
		public final int mIndexInAllUserColumns;
		public final LeafThroughListSystemColumn mLeafThroughListSystemColumn;
		public final SendableHostedRecipient.SystemMergeField mSystemMergeField;
		public final boolean mValueHidden;
		public final boolean mOrderBySupported;
		public final String mUniqueKey;

		public ZResultValueKey(final UserColumnDefinition userColumn, final int indexInAllUserColumns) {
			this.mName = userColumn.getmName();
			this.mUserColumn = userColumn;
			this.mIndexInAllUserColumns = indexInAllUserColumns;
			this.mLeafThroughListSystemColumn = null;
			this.mSystemMergeField = null;
			// Ordering is turned off for multi-value suggestion lists and for columns validated as
			// dates; every other user column can be ordered.
			this.mOrderBySupported = userColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
					&& !(userColumn.getmInputValidator() instanceof UserColumnInputValidatorDate);
			this.mUniqueKey = ID_PREFIX_USER_COLUMN + userColumn.getmName();
			this.mValueHidden = false;
		}

		public ZResultValueKey(final String pName) {
			this.mName = pName;
			this.mUserColumn = null;
			this.mIndexInAllUserColumns = -1;
			this.mLeafThroughListSystemColumn = null;
			this.mSystemMergeField = null;
			this.mOrderBySupported = true;
			// Every key built this way is "U:" followed by the passed name.
			this.mUniqueKey = ID_PREFIX_USER_COLUMN + pName;
			this.mValueHidden = false;
		}

		public ZResultValueKey(
				final String pName,
				final LeafThroughListSystemColumn pLUTLSystemColumn,
				final SendableHostedRecipient.SystemMergeField pSysMF,
				final int pIndexInAllUserColumns) {
			this.mName = pName;
			this.mUserColumn = null;
			this.mIndexInAllUserColumns = -1;
			this.mLeafThroughListSystemColumn = pLUTLSystemColumn;
			this.mSystemMergeField = pSysMF;
			// Of the system columns built here, only SUBSCRIBE_TIME can be ordered; the unique key
			// uses the enum's string form after "S:".
			this.mOrderBySupported = pLUTLSystemColumn == LeafThroughListSystemColumn.SUBSCRIBE_TIME;
			this.mUniqueKey = ID_PREFIX_SYSTEM_COLUMN + pLUTLSystemColumn;
			this.mValueHidden = false;
		}

		public ZResultValueKey(
				final LeafThroughListSystemColumn pLUTLSystemColumn,
				final SendableHostedRecipient.SystemMergeField pSysMF,
				final int pIndexInAllUserColumns) {
			// Builds a hidden, unnamed and unorderable key. Its unique key matches that of a
			// visible key for the same system column, so the two count as equal.
			this.mName = null;
			this.mUserColumn = null;
			this.mIndexInAllUserColumns = -1;
			this.mLeafThroughListSystemColumn = pLUTLSystemColumn;
			this.mSystemMergeField = pSysMF;
			this.mOrderBySupported = false;
			this.mUniqueKey = ID_PREFIX_SYSTEM_COLUMN + pLUTLSystemColumn;
			this.mValueHidden = true;
		}

		/**
		 * Copies every field one to one; clone uses it to give callers separate key objects.
		 */
		private ZResultValueKey(final ZResultValueKey pToClone) {
			this.mName = pToClone.mName;
			this.mUserColumn = pToClone.mUserColumn;
			this.mIndexInAllUserColumns = pToClone.mIndexInAllUserColumns;
			this.mLeafThroughListSystemColumn = pToClone.mLeafThroughListSystemColumn;
			this.mSystemMergeField = pToClone.mSystemMergeField;
			this.mOrderBySupported = pToClone.mOrderBySupported;
			this.mUniqueKey = pToClone.mUniqueKey;
			this.mValueHidden = pToClone.mValueHidden;
		}

		@Override
		public ZResultValueKey clone() {
			return new ZResultValueKey(this);
		}

		@Override
		public int compareTo(final ZResultValueKey o) {
			return this.mUniqueKey.compareTo(o.mUniqueKey);
		}

		@Override
		public int hashCode() {
			return mUniqueKey.hashCode();
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof ZResultValueKey && ((ZResultValueKey)o).mUniqueKey.equals(this.mUniqueKey);
		}
	}
}
