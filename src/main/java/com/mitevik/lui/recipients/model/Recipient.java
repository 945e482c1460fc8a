package com.mitevik.lui.recipients.model;

import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class presents a recipient for a selection job in LUI. 
 * This recipient is kept memory-lightweight by storing only the parsed values of the row 
 * from which it has been constructed.
 * 
 * 
 */
public class Recipient implements SendableRecipient {
	private String mAddress;
	private Vector<String> mMergeValues;
	
	/**
	 * Creates a recipient instance from the recipient data specified.
	 * @param theRecipientData mandatory parameter of values for the merge fields.
	 *        Must contain at least one value.
	 * @param theEMailHeaderIndex where to find the recipient's e-mail address in theRecipientData.
	 */
	public Recipient(Vector<String> theRecipientData, int theEMailHeaderIndex) {
		// These are assertions only. With them disabled, a null vector fails with
		// NullPointerException and a bad index with ArrayIndexOutOfBoundsException on the next
		// line.
		assert theRecipientData != null : "recipient mergevalues may not be null";
		assert !theRecipientData.isEmpty() : "mergevalues must contain at least one value";
		assert theEMailHeaderIndex > -1 : "email header index must be > -1";

		// The vector is kept, not copied, so later changes to it show in this recipient. The
		// address is fixed here and does not follow them.
		mMergeValues = theRecipientData;
		mAddress = mMergeValues.elementAt(theEMailHeaderIndex);
	}
	
	public String getAddress() {
		return mAddress;
	}

	/**
	 * Returns an Iterator containing this recipient's merge values.
	 * @return an <code>Iterator</code> object containing <code>String</code> values, 
	 *         one for each merge field of this recipient
	 */
	public Iterator<String> getMergeValues() {
		return mMergeValues.iterator();
	}

	/**
	 * Indexes match the vector; an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public Object getMergeValue(int theMergeFieldIndex) {
		return mMergeValues.elementAt(theMergeFieldIndex);
	}
}
