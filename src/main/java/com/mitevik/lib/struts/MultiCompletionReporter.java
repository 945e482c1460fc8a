package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Used when there are multiple steps being executed in the context of the progress reporter; it is complete
 * only when all of the added reporters have completed.
 */
public class MultiCompletionReporter extends ProgressReporter
{
	private boolean mAllReportersAdded;
	protected Vector<ProgressReporter> mReporters = new Vector<ProgressReporter>();

	/**
	 * Passes the name through to the base class.
	 */
	public MultiCompletionReporter(String name)
	{
		super(name);
	}

	/**
	 * Add a reporter. Typically done shortly after the MultiCompletionReporter itself is created.
	 *
	 * @param reporter the reporter to add.
	 */
	public synchronized void addReporter(ProgressReporter reporter)
	{
		// Adding after doneAddingReporters breaks the completion rule. The assert checks this only
		// when assertions are enabled.
		assert !mAllReportersAdded:"Illegally adding additional reporter";
		mReporters.add(reporter);

		// Register this as the parent of the added reporter.
		reporter.setParentReporter(this);
	}

	/**
	 * Should be called when the caller is done adding progress reports.
	 */
	public synchronized void doneAddingReporters(ResourceBundle bundle)
	{
		// This is set before the bundle check, so a null bundle still ends the adding phase and
		// only skips the step prefixes.
		mAllReportersAdded = true;
		if (bundle==null) return;

		// A single reporter gets no prefix. With three reporters, the second gets the step message
		// formatted with 2 and 3, plus a trailing space.
		if (mReporters.size()>1)
		{
			for (int i = 0; i < mReporters.size(); i++)
				mReporters.get(i).setMultiStepDescriptionPrefix(Util.format(bundle, "hosted.msg.stepNofM", 
						i+1, mReporters.size())+ " ");
		}
	}

	/**
	 * Is everything complete?
	 */
	@Override public synchronized boolean isComplete()
	{
		// This stays incomplete until doneAddingReporters is called, even if every added reporter
		// is done. With no reporters, it is complete right after that call.
		if (!mAllReportersAdded) return false;

		for (ProgressReporter r:mReporters)
			if (!r.isComplete()) return false;
		return true;
	}

	/**
	 * Waits for all reporters to complete.
	 * @throws InternalServerException 
	 */
	@Override public void waitForCompletion() throws InternalServerException
	{
		for (ProgressReporter reporter:mReporters)
		{
			reporter.waitForCompletion();
		}
	}

	public int getCountOfReporters()
	{
		return mReporters.size();
	}

	public ProgressReporter getProgress(int i)
	{
		return mReporters.get(i);
	}

	@Override
	public synchronized boolean isFailed()
	{
		// This fails on its own failure or on the first failed child.
		if (super.isFailed()) return true;

		for (ProgressReporter r:mReporters)
		{
			if (r.isFailed()) return true;
		}
		return false;
	}

}
