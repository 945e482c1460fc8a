package com.mitevik.lib.gui;

/**
 * Bars stacked within one interval; the array is kept as passed, not copied.
 */
public class SVGBarStack {

	/**
	 * The bars of the stack
	 */
	public final SVGReportBar[] mBars;

	/**
	 * The interval index of the stack
	 */
	public final int mIntervalIndex;



	public SVGBarStack(
		final SVGReportBar[] pBars,
		final int pIntervalIndex) {
		mBars = pBars;
		mIntervalIndex = pIntervalIndex;
	}
}
