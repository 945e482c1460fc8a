/*
 * Immutable Major.Minor-Build version number with parsing, a matching toString and field-by-field
 * ordering.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;

import java.text.ParseException;

public class VersionNumber implements Comparable<VersionNumber> {

	public final int mMajor;
	public final int mMinor;
	public final int mBuild;

	/**
	 * Parsed from a constant that matches the format, so parse succeeds and the Error branch is
	 * not reached.
	 */
	public static final VersionNumber LMA_VERSION;
	static {
			try {
			LMA_VERSION = VersionNumber.parse("11.0-19");
		} catch (ParseException ex) {
			throw new Error();
		}
	}
	/**
	 * ERROR sorts before every other number, and DEFAULT at or after every parsed one.
	 */
	public static final VersionNumber ERROR = new VersionNumber(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	public static final VersionNumber DEFAULT = new VersionNumber(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);


	public VersionNumber(int major, int minor, int build) {
		mMajor = major;
		mMinor = minor;
		mBuild = build;
	}

	public static VersionNumber parse(@NotNull String s) throws ParseException {

		// The regex allows only digits around one dot and one dash, so split yields exactly three
		// parts.
		if (!s.matches("^[0-9]+[.][0-9]+[-][0-9]+$")) {
			throw new ParseException(s, 0);
		}

		try {
			String[] bits = s.split("[.-]");
			return new VersionNumber(Integer.parseInt(bits[0]), Integer.parseInt(bits[1]), Integer.parseInt(bits[2]));
		}
		catch (NumberFormatException ex) {
			throw new ParseException(s, 0);
		}
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor + "-" + mBuild;
	}

	@Override
	public int compareTo(@NotNull VersionNumber foo) {
		// Explicit comparisons instead of subtraction avoid int overflow with ERROR's MIN_VALUE
		// fields.
		if (mMajor != foo.mMajor) {
			return mMajor < foo.mMajor ? -1 : 1;
		} else if (mMinor != foo.mMinor) {
			return mMinor < foo.mMinor ? -1 : 1;
		} else if (mBuild != foo.mBuild) {
			return mBuild < foo.mBuild ? -1 : 1;
		} else {
			return 0;
		}
	}

}
