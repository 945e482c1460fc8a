package com.mitevik.lui.model;

/**
 * A resource bundle message key with up to two message arguments.
 */
public class ZBundleMessage {

	public final String mKey;
	public final String mArg0;
	public final String mArg1;

	/**
	 * Missing arguments become empty strings rather than null.
	 */
	public ZBundleMessage(String aMessageKey) {
		this(aMessageKey, "", "");
	}

	public ZBundleMessage(String aMessageKey, String aArg0) {
		this(aMessageKey, aArg0, "");
	}

	public ZBundleMessage(String aMessageKey, String aArg0, String aArg1) {
		// make sure Message Key is there
		assert(aMessageKey != null);
		assert(aArg0 != null);
		assert(aArg1 != null);

		mKey = aMessageKey;
		mArg0 = aArg0;
		mArg1 = aArg1;
	}
}
