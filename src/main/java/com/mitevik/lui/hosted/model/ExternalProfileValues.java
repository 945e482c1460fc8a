/*
 * Holds profile values from an external source in an array with one slot per user column, passing
 * -1L and the columns to the base class. setValue writes a slot only when the new value differs by
 * Util.areObjectsEqual.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumns;

public class ExternalProfileValues extends SubscriberValuesBase {

	// set userColumns
	public ExternalProfileValues(UserColumns userColumns) {
		// A null userColumns leaves the value array null, so setValue would then fail until
		// setmUserColumns is called.
		super(-1L,
				(userColumns == null) ? null : new Object[userColumns.sizeOfAll()],    // user values
				userColumns);
	}

	// change user columns, and reallocate the values array to match
	public void setmUserColumns(UserColumns	aUserColumns) {
		mUserColumns = aUserColumns;
		// The array is replaced, not resized, so all values held before are dropped; aUserColumns
		// must not be null.
		mValues = new Object[mUserColumns.sizeOfAll()];
	}

	public Object[] getmValues() {
		return mValues;
	}

	@Override
	public void setValue(int index, Object anObject) {
		// index must lie within the array, which holds userColumns.sizeOfAll() slots.
		if (!Util.areObjectsEqual(mValues[index], anObject)) {
			mValues[index] = anObject;
		}
	}

}
