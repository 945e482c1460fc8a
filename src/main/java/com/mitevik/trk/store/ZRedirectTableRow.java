/*
 * Wraps a redirect base URL; two rows are equal when Util.areObjectsEqual accepts their URLs, and
 * any other object type is unequal.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.util.Util;

public class ZRedirectTableRow {
	public final String mRedirectBaseUrl;

	public ZRedirectTableRow(String redirectBaseUrl) {
		mRedirectBaseUrl = redirectBaseUrl;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ZRedirectTableRow)) {
			return false;
		}
		return Util.areObjectsEqual(mRedirectBaseUrl, ((ZRedirectTableRow) obj).mRedirectBaseUrl);
	}
}
