package com.mitevik.trk.store;

import java.io.Serializable;

/**
 * Defines a row in the TRK URL repository.
 */
public class ZURLTableRow implements Serializable {
	/**
	 * The version UID for serialization class identification.
	 */
	static final long serialVersionUID = -627606288585417984L;

	/**
	 * The URL value.
	 */
	public final String mURL;
	
	/**
	 * The URL value without its query part.
	 */
	public final String mBareURL;

	/**
	 * The constructor.
	 * 
	 * @param inURL
	 *            The URL value.
	 */
	public ZURLTableRow(String inURL) {
		mURL = inURL;
		
		// The bare URL is everything before the first '?'. For example, "a/b?x=1" gives "a/b", and
		// a URL with no '?' is kept whole.
		int queryIndex = mURL.indexOf('?');
		if (queryIndex > -1) {
			mBareURL = mURL.substring(0, queryIndex);
		} else {
			mBareURL = mURL;
		}
	}

	/**
	 * Compares rows by their URL value.
	 * 
	 * @param obj
	 *            The object to compare with.
	 * @return True if equals, otherwise false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ZURLTableRow)) {
			return false;
		}
		ZURLTableRow other = (ZURLTableRow) obj;
		// Only mURL is compared, since mBareURL is derived from it.
		return mURL == null ? other.mURL == null : mURL.equals(other.mURL);
	}
}
