package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * RecipientsIterator for Hosted lists. Instances of this class can return
 * hosted recipient objects with the <em>comma-separated</em> syntax of
 * multi-valued selection lists.
 */
public class SendableHostedRecipientsIterator extends RecipientsIteratorBase<SendableHostedRecipient>{

	private HostedRecipientMergeInfo mMergeInfo;
	private int mMultiFieldOffset;
	private int mSysValuesOffset;
	private int mTrackingPermissionUserValueIndex;


	/**
	 * Construct the RecipientsIterator for Hosted lists.
	 * @param iterator The strings source to generate SendableHostedRecipients
	 * from.
	 * @param mergeInfo The merge info describing column names and so on
	 */
	public SendableHostedRecipientsIterator(ParsedRecipientsRowIterator iterator,
	                                        DataInputStream dataStream,
	                                        HostedRecipientMergeInfo mergeInfo)
	{
		super(iterator, dataStream);
		this.mMergeInfo = mergeInfo;
		this.mMultiFieldOffset = this.mMergeInfo.getMultiFieldOffset();
		// Row layout: merge values sit at 0..count-1 and three system values at count, count+1 and
		// count+2. Multi-value columns run from mMultiFieldOffset to the end of the row.
		this.mSysValuesOffset = this.mMergeInfo.getMergeValueCount();
		this.mTrackingPermissionUserValueIndex = this.mMergeInfo.getTrackingPermissionUserValueIndex();
	}


	/**
	* Prepares the next element of the underlying RecipientsRowIterator as a
	* SendableHostedRecipient. By that, this method converts the comma-separated
	* multi-value-fields into vectors and creates a SendableHostedRecipient with that
	* info.
	*
	* @return true, if there is a next element.
	*/
	public boolean hasNext() throws ExceptionAwareIterator.IteratorException {

		// A row is fetched only while no element is buffered, so repeated hasNext() calls do not
		// consume rows.
		if (this.mCurrent == null && this.mIterator.hasNext()) {
			//Fetch data
			Vector mergeFields = new Vector();
			Vector sysFields = new Vector();
			Hashtable multiFields = new Hashtable();
			ParsedRecipientRow parsedRow = this.mIterator.next();

			// Fill merge.fields
			for (int i = 0; i<this.mSysValuesOffset; i++) {
				mergeFields.add(parsedRow.mSplittedRow.get(i));
			}

			// Fill sysFields
			sysFields.add(Long.valueOf(parsedRow.mSplittedRow.get(this.mSysValuesOffset)));
			sysFields.add(parsedRow.mSplittedRow.get(this.mSysValuesOffset + 1));

			sysFields.add(Long.valueOf(parsedRow.mSplittedRow.get(this.mSysValuesOffset + 2)));

			// Fill in secondary values for user columns that use the primary key of a lookup table
			// to create their value (and thus establish an za03 reference)
			SelectionListSource.LookupTableSecondaryValuesCache lookupTableSecondaryValuesCache =
					new SelectionListSource.LookupTableSecondaryValuesCache();
			// This is the total row size and serves as the exclusive upper bound of the
			// multi-value loop.
			final int multiFieldCount = parsedRow.mSplittedRow.size();
			String lookupTableSeqNo;
			// Only merge columns are checked here, and their row index equals the user column
			// index passed to the merge info.
			for(int i = 0; i < this.mSysValuesOffset; i++) {
				String key = parsedRow.mSplittedRow.elementAt(i);
				lookupTableSeqNo =
						this.mMergeInfo.getSeqNoOfLookupTableWithSecondaryValues(i);
				if(lookupTableSeqNo != null) {
					// User column i is created from a lookup table which has
					// secondary values!
					// Let's add all secondary values for the seqNo to the cache
					addAllSecondaryValuesForLookupTableEntryToCache(
							lookupTableSeqNo, key, lookupTableSecondaryValuesCache);
				} // if user column i is created from a za03 lookup table
			} // for all non-multi-value user columns

			// Fill multiFields
			for (int i = this.mMultiFieldOffset; i<multiFieldCount; i++) {

				// A cell such as "3,7,-1" gives the tokens 3, 7 and -1. An empty cell gives no
				// tokens, so it produces an empty key set.
				StringTokenizer valueTokenizer =
					new StringTokenizer(parsedRow.mSplittedRow.get(i), ",");


				Vector displayValues = null;
				TreeSet keys;
				Hashtable mapping;
				keys = new TreeSet();
				displayValues = new Vector();

				// WARNING: mapping might be null (which is OK), if the referenced field in the database
				// uses a StringUserColumnDefinition!
				mapping = this.mMergeInfo.getSelectionListValues(i);

				// Columns without a mapping are left out of multiFields entirely.
				if(mapping != null) {

					boolean containsMinus1Key = false;

					while(valueTokenizer.hasMoreTokens()) {
						String tmp = valueTokenizer.nextToken();
						// This is null when the token is not a key of mapping.
						String displayValue = (String)mapping.get(tmp);

						// Fill in secondary values for user columns that use the primary key of a lookup table
						// to create their value (and thus establish an za03 reference)
						lookupTableSeqNo =
								this.mMergeInfo.getSeqNoOfLookupTableWithSecondaryValues(i - this.mMultiFieldOffset + this.mMergeInfo.getMergeValueCount());
						if(lookupTableSeqNo != null && displayValue != null) {
							// User column is created from a lookup table which has
							// secondary values!
							// Let's add all secondary values for the seqNo to the cache
							addAllSecondaryValuesForLookupTableEntryToCache(
									lookupTableSeqNo, displayValue, lookupTableSecondaryValuesCache);
						} // if user column is created from a za03 lookup table

						// Add the current display value to the array of display values
						displayValues.add(displayValue);
						// Every token must be a decimal long, otherwise Long.parseLong throws
						// NumberFormatException.
						long key = Long.parseLong(tmp);
						keys.add(Long.valueOf(key));
						// -1 is the key selecting all values
						containsMinus1Key |= (key == -1L);
					} // for all tokens

					MultiValueSelectionListSource.ZSelectedValuesInfo selectedValuesInfo = 
							new MultiValueSelectionListSource.ZSelectedValuesInfo(
									displayValues, keys, containsMinus1Key);

					multiFields.put(
						this.mMergeInfo.getSelectionListColumnName(i), selectedValuesInfo);
				} // if mapping is set
			} // for all values of the current parsedRow

			this.mCurrent = new SendableHostedRecipient(
				mergeFields, sysFields, multiFields, lookupTableSecondaryValuesCache,
				this.mTrackingPermissionUserValueIndex, -1);
		} // if this.mCurrent == null

		// Returns false only when nothing is buffered and the underlying iterator is exhausted.
		return (this.mCurrent != null);
	} // hasNext(void)


	/**
	 * Copies every secondary column value of one lookup-table row, found by its primary key, into
	 * the cache. The position directory maps each column name to its index in that row's value
	 * vector.
	 */
	private void addAllSecondaryValuesForLookupTableEntryToCache(
			@NotNull String lookupTableSeqNo, @NotNull String primaryKeyValue,
				@NotNull SelectionListSource.LookupTableSecondaryValuesCache lookupTableSecondaryValuesCache)
	{
		Vector allSecondaryValuesForKey =
				(Vector) this.mMergeInfo.getSecondaryValues(lookupTableSeqNo).get(primaryKeyValue);
		if(allSecondaryValuesForKey == null) {
			return;
		}
		Hashtable secondaryColumnIndexPositionDirectory =
				this.mMergeInfo.getSecondaryColumnIndexPositions(lookupTableSeqNo);
		String column;
		String value;
		for(Object columnObject : secondaryColumnIndexPositionDirectory.keySet()) {
			column = (String) columnObject;
			value = (String) allSecondaryValuesForKey.elementAt(
					((Integer) secondaryColumnIndexPositionDirectory.get(column)).intValue());
			// Null secondary values are not cached.
			if(value != null) {
				lookupTableSecondaryValuesCache.addToCache(
						lookupTableSeqNo, primaryKeyValue, column, value);
			} // if secondary value for the column is != null
		} // for all secondary columns
	} // addAllSecondaryValuesForLookupTableEntryToCache(String,String,LookupTableSecondaryValuesCache)


	public boolean isPermissionBasedTracking() {
		// An index of -1 means no user value controls tracking permission.
		return (this.mTrackingPermissionUserValueIndex > -1);
	} // isPermissionBasedTracking(void)

}
