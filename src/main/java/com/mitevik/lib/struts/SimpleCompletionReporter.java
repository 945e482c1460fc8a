package com.mitevik.lib.struts;

/**
 * The simple progress reporter for operations
 * where steps may be performed, some may be counted,
 * these steps are enumerate and there is some total
 * number of steps evaluated...
 */

public class SimpleCompletionReporter extends CompletionReporter {

	/**
	 * The number of steps already done
	 */
	protected long mCurrentStep;

	/**
	 * The total amount of steps needed to accomplish the job
	 * Changes dynamically (for example, the number of steps
	 * currently evaluates the lowest bound of the steps
	 * to be performed)
	 */
	protected long mTotalSteps;

	/**
	 * True if operation may be cancelled
	 * if you want to allow yourself to cancel the operation
	 * the mIsCancelable must be true and nextStepCancelAware
	 * must be used instead of nextStepIgnoreCancel
	 */
	protected boolean mIsCancelable;

	/**
	 * @param pName is the reporter name
	 * @param pTotalSteps the total number of steps
	 * @param pIsCancelable true if you can cancel operation
	 */
	public SimpleCompletionReporter(final String pName, final long pTotalSteps, final boolean pIsCancelable) {
		this(pName, null, pTotalSteps, pIsCancelable);
	}

	/**
	 * @param pName is the reporter name
	 * @param pTitle is the reporter title
	 * @param pTotalSteps the total number of steps
	 * @param pIsCancelable true if you can cancel operation
	 */
	public SimpleCompletionReporter(final String pName, final String pTitle, final long pTotalSteps, final boolean pIsCancelable) {
		this(pName, pTitle, pTotalSteps, pIsCancelable, true);
	}

	/**
	 * @param pName is the reporter name
	 * @param pTotalSteps the total number of steps
	 * @param pIsCancelable true if you can cancel operation
	 * @param pIsActive is the reporter oriented to really be used
	 */
	public SimpleCompletionReporter(final String pName, final long pTotalSteps, final boolean pIsCancelable, final boolean pIsActive) {
		this(pName, null, pTotalSteps, pIsCancelable, pIsActive);
	}

	/**
	 * @param pName is the reporter name
	 * @param pTitle is the reporter title
	 * @param pTotalSteps the total number of steps
	 * @param pIsCancelable true if you can cancel operation
	 * @param pIsActive is the reporter oriented to really be used
	 */
	public SimpleCompletionReporter(final String pName, final String pTitle, final long pTotalSteps, final boolean pIsCancelable, final boolean pIsActive) {
		super(pName, pTitle, pIsActive);
		mTotalSteps = pTotalSteps;
		mIsCancelable = pIsCancelable;
	}

	/**
	 * Returns the progress done for this operation
	 * (value from 0.0 to 1.0)
	 */
	public double getProgress() {
		// Returns 1.0 when the total is zero, the current step is past the total, or the work is
		// complete. Otherwise it is current/total, e.g. 3 of 12 gives 0.25.
		return (mTotalSteps != 0 && mTotalSteps >= mCurrentStep && !isComplete()) ? (double)mCurrentStep/mTotalSteps : 1.0;
	}

	/**
	 * @see #mCurrentStep
	 */
	public long getCurrentStep() {
		return mCurrentStep;
	}

	/**
	 * @see #mIsCancelable
	 */
	public void cancelWork() {
		// A cancel request on a non-cancelable reporter is silently ignored.
		if (mIsCancelable) {
			System.out.println("Cancel Progress!");
			super.cancelWork();
		}
	}

	/**
	 * The method is cancel-aware: it throws
	 * the exception if cancel is detected
	 */
	public void nextStepCancelAware() throws ProgressCancelledException {
		// Cancellation is checked before the increment, so a cancelled step is never counted.
		if (isCancelled()) {
			throw new ProgressCancelledException("Operation cancelled upon user request");
		}
		setmCurrentStep(mCurrentStep + 1);
	}

	/**
	 * The method is not cancel aware and it just increments
	 * the step counter
	 */
	public void nextStepIgnoreCancel() {
		setmCurrentStep(mCurrentStep + 1);
	}

	/**
	 * The current step setter
	 */
	public void setmCurrentStep(final long pCurrentStep) {
		assert pCurrentStep >= 0;

		// if the current step somehow increase the totalSteps counter
		mTotalSteps = Math.max(pCurrentStep, mTotalSteps);
		mCurrentStep = pCurrentStep;
	}

	/**
	 * The total steps setter
	 */
	public void setmTotalSteps(final long pTotalSteps) {
		assert pTotalSteps >= 0;
		// The total may not drop below steps already done. These asserts only run when assertions
		// are enabled.
		assert pTotalSteps >= mCurrentStep;
		mTotalSteps = pTotalSteps;
	}

	/**
	 * The total steps getter
	 * (the total steps may change dynamically)
	 */
	public long getmTotalSteps() {
		return mTotalSteps;
	}

	/**
	 * The customized exception class for cancel aware
	 * execution
	 */
	public static class ProgressCancelledException extends Exception {

		public ProgressCancelledException(final String pMessage) {
			super(pMessage);
		}
	}

}
