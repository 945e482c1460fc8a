package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.PersistentLargeObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One source row, kept both as raw text and as split field values, and storable in binary form.
 */
public class ParsedRecipientRow 
implements PersistentLargeObject.StorableObject {
	public String mRow;
	public Vector<String> mSplittedRow;
	public boolean mSplittedCorrectly;
	public static final int MAX_VALUE_LENGTH = 255;
	
	public ParsedRecipientRow(String theRow, Vector<String> theSplittedRow, boolean theSplittedCorrectly) {
		mRow = theRow;
		mSplittedRow = theSplittedRow;
		mSplittedCorrectly = theSplittedCorrectly;
	}

	/**
	 * Reads the layout that write produces: row text, split flag, a short field count, then each
	 * field.
	 */
	public ParsedRecipientRow(DataInputStream theIn) throws IOException {
		mRow = theIn.readUTF();
		mSplittedCorrectly = theIn.readBoolean();
		int vectorsize = theIn.readShort();
		if (vectorsize > 0) {
			mSplittedRow = new Vector<String>(vectorsize);
			while (vectorsize > 0) {
				mSplittedRow.add(theIn.readUTF());
				vectorsize--;
			}
		} else {
			// A count of zero reads back as null, so an empty field vector does not come back as
			// an empty vector.
			mSplittedRow = null;
		}
	}
	
	public void write(DataOutputStream theOut) throws IOException {
		// writeUTF throws UTFDataFormatException for text over 65535 bytes in modified UTF-8.
		theOut.writeUTF(mRow);
		theOut.writeBoolean(mSplittedCorrectly);
		theOut.writeShort(mSplittedRow == null? 0 : mSplittedRow.size());
		if (mSplittedRow != null) {
			for (int i = 0; i < mSplittedRow.size(); i++) {
				theOut.writeUTF(mSplittedRow.elementAt(i));
			}
		}
	}
	
	/**
	 * Returns true if both objects are equal in the sense that they contain
	 * the same respective values for the column positions (non-nulls) specified. 
	 * The respective value for a column position may be blank if key columns 
	 * from a binary stream are used. In this case only the values for key columns 
	 * are filled with non-blank values from the original recipients file.
	 * 
	 * @return true if both objects are equal in the sense that they contain
	 * 		   the same respective values for the column positions (non-nulls) specified. 
	 */
	public static boolean isDuplicate (ParsedRecipientRow theRow1, 
									   ParsedRecipientRow theRow2, 
									   int[] theUniqueColumns) {
		if (theRow1 == null | theRow2 == null) {
			throw new IllegalArgumentException("None of the arguments may be null");
		} else if (theUniqueColumns == null) {
			// With no key columns, no two rows count as duplicates.
			return false;
		} else if (theRow1.mSplittedRow.size() != theRow2.mSplittedRow.size()) {
			// Rows with different field counts are never duplicates.
			return false;
		}

		int maxcol = -1;
		for (int col : theUniqueColumns) {
			maxcol = Math.max(maxcol, col);
		}
		if (theRow1.mSplittedRow.size() <= maxcol) {
			throw new IllegalArgumentException("Too many unique columns to check for duplicates");
		}
		for (int col : theUniqueColumns) {
			String field1 = theRow1.mSplittedRow.get(col);
			String field2 = theRow2.mSplittedRow.get(col);
			// A null field in theRow1 matches any value in theRow2. Other fields are compared
			// ignoring case.
			if (field1 != null && !field1.equalsIgnoreCase(field2)) {
				return false;
			}
		}
		return true;
	}
}
