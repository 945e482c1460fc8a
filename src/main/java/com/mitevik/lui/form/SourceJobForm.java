package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;

/** This form holds the currently selected source job ID. */
public class SourceJobForm
{
	/** Prefix for AB split job display in dropdown */
	public static final String AB_SPLIT_PREFIX = "AB:";
	
	/**
	 * "-1" means no job has been selected yet, and validateSourceJob rejects it.
	 */
	private String mSourceJobID = "-1";
	private boolean mABSplitSourceJob;	
	
	private boolean mChanged;
	
	@SuppressWarnings("serial")
	public static class NoSourceJobSelectedException extends Exception {}

	@SuppressWarnings("serial")
	public static class SourceJobNotFoundException extends Exception {}

	public String getmSourceJobID()
	{
		return mSourceJobID;
	}
	
	public void setmSourceJobID(final String sourceJobID)
	{
		mSourceJobID = sourceJobID;
	}
	
	public boolean ismABSplitSourceJob()
	{
		return mABSplitSourceJob;
	}
	
	public String getmSourceJobID_Page()
	{
		return mABSplitSourceJob ? (AB_SPLIT_PREFIX + mSourceJobID) : mSourceJobID;
	}
	
	/**
	 * Example: "AB:42" stores ID "42" with the AB flag set, while "42" clears the flag. mChanged
	 * follows only the ID, so switching between those two values leaves it as it was. The argument
	 * must not be null.
	 */
	public void setmSourceJobID_Page(final String sourceJobID)
	{
		String ID;
		
		if( sourceJobID.startsWith(AB_SPLIT_PREFIX) )
		{
			ID = sourceJobID.substring(AB_SPLIT_PREFIX.length());
			mABSplitSourceJob = true;
		}
		else
		{
			ID = sourceJobID;
			mABSplitSourceJob = false;
		}
		
		if( !mSourceJobID.equals(ID) )
		{
			mSourceJobID = ID;
			mChanged = true;
		}
	}
	
	
	
	public boolean ismChanged()
	{
		return mChanged;
	}
	
	public void setmChanged(final boolean b)
	{
		this.mChanged = b;
	}
	
	/**
	 * Validates source job ID in this form and checks if a job with that ID exists in cache.
	 *
	 * @throws NoSourceJobSelectedException if mSourceJobID is empty or still the initial value
	 * @throws SourceJobNotFoundException if it is not possible to find a job with the specified mSourceJobID
	 */
	public void validateSourceJob()
			throws NoSourceJobSelectedException, SourceJobNotFoundException, InternalServerException
	{
		if( mSourceJobID.isEmpty() || "-1".equals(mSourceJobID) )
			throw new NoSourceJobSelectedException();
		
		final JobCache jobCache = LUIMain.getJobCache();
		// AB split IDs are looked up among AB split jobs and all others among regular jobs. The &&
		// operators bind before ||.
		final boolean found = !mABSplitSourceJob && jobCache.existsJob(mSourceJobID) ||
			mABSplitSourceJob && jobCache.existsABSplitJob(mSourceJobID);
		if( !found )
			throw new SourceJobNotFoundException();
	}
}
