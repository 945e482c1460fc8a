package com.mitevik.lib.struts;

/**
 * The activity reporter maintaining
 * the amount of executed steps
 */
public class SimpleCountingActivityReporter extends ActivityReporter {

	/**
	 * Holds the amount of steps
	 * already done
	 */
	private long mCount;

	public SimpleCountingActivityReporter(final String pName, final String pTitle) {
		this(pName, pTitle, true);
	}

	public SimpleCountingActivityReporter(final String pName, final String pTitle, final boolean pIsActive) {
		super(pName, pTitle, pIsActive);
	}

	/**
	 * The current steps amount
	 */
	public synchronized long getWorkUnits() {
		return mCount;
	}

	/**
	 * Increments the steps counter
	 */
	public synchronized void nextUnit() {
		mCount++;
	}
}
