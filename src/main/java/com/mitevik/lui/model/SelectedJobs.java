package com.mitevik.lui.model;

import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Predicate;

//all methods of this object are designed to be synchronized in a thread-safe manner
//the implementation of this class must remain thread-safe
public class SelectedJobs
{
	// getting and setting and this set need to be synchronized
	
	private TreeSet<String> mSelectedJobs;

	//safe to use a non-null result locally without synchronization
	public synchronized String getSingleSelectedJob()
	{
		String ret = null;
		// Returns null unless exactly one job is selected.
		if(mSelectedJobs != null && mSelectedJobs.size() == 1)
		{
			ret = mSelectedJobs.first();
		}
		return ret;
	}

	//safe to use a non-null result locally without synchronization
	//(but not to set with!)
	public synchronized Vector<String> getSelectedJobs()
	{
		Vector<String> ret = null;
		if(mSelectedJobs != null)
		{
			// Returns a copy, so callers can iterate it while other threads change the selection.
			ret = new Vector<String>();
			ret.addAll(mSelectedJobs);
		}
		
		return ret;
	}

	/**
	 * With a predicate, matching entries are removed and jobsToSet is added to what remains.
	 * Without one, the whole selection is replaced.
	 */
	public synchronized void setSelectedJobs(Collection<String> jobsToSet, Predicate<String> jobsToRemove)
	{
		if (jobsToRemove != null)
		{
			//iterate over a copy so entries can be removed from the set
			Vector<String> oldSelectedJobs = getSelectedJobs();
			if (oldSelectedJobs != null && mSelectedJobs != null)
			{
				for(String jobUUID : oldSelectedJobs)
				{
					if (jobsToRemove.test(jobUUID))
					{
						mSelectedJobs.remove(jobUUID);
					}
				}
			}
			if(mSelectedJobs == null)
			{
				mSelectedJobs = new TreeSet<String>();
			}
			// Here jobsToSet must not be null, unlike in the one-argument setter.
			mSelectedJobs.addAll(jobsToSet);
		}
		else
		{
			setSelectedJobs(jobsToSet);
		}
	}
	
	public synchronized String first()
	{
		// Setting an empty collection leaves the set empty rather than null; both mean no
		// selection.
		return (mSelectedJobs == null || mSelectedJobs.isEmpty()) ? null : mSelectedJobs.first();
	}

	public synchronized boolean contains(String jobId)
	{
		return (mSelectedJobs != null && mSelectedJobs.contains(jobId));
	}

	public synchronized int size()
	{
		return (mSelectedJobs == null) ? 0 : mSelectedJobs.size();
	}

	public synchronized void clear()
	{
		// Null means nothing selected; size() and contains() treat it as empty.
		mSelectedJobs = null;
	}

	public synchronized void add(String jobId)
	{
		if(mSelectedJobs == null)
		{
			mSelectedJobs = new TreeSet<String>();
		}
		
		mSelectedJobs.add(jobId);
	}

	public synchronized void remove(String jobUUID)
	{
		if(mSelectedJobs != null)
		{
			mSelectedJobs.remove(jobUUID);
			if(mSelectedJobs.isEmpty())
			{
				// An emptied set goes back to null, so getSelectedJobs returns null rather than an
				// empty Vector.
				mSelectedJobs = null;
			}
		}
	}

	public synchronized void addAll(Collection<String> jobsToSet)
	{
		if(jobsToSet != null)
		{
			if(mSelectedJobs == null)
			{
				mSelectedJobs = new TreeSet<String>();
			}
			
			mSelectedJobs.addAll(jobsToSet);
		}
	}

	public synchronized void setSelectedJobs(Collection<String> jobsToSet)
	{
		if(jobsToSet == null)
		{
			mSelectedJobs = null;
		}
		else
		{
			// A new set is built, so later changes to the caller's collection do not affect the
			// selection.
			mSelectedJobs = new TreeSet<String>();
			mSelectedJobs.addAll(jobsToSet);
		}
	}

	public synchronized void removeAllNotInSet(Collection<String> set)
	{
		// Loops over a copy, because removing from the TreeSet while iterating it would throw
		// ConcurrentModificationException. The argument must not be null while any job is
		// selected.
		Vector<String> selectedJobs = getSelectedJobs();
		if(selectedJobs != null)
		{
			for(String jobId : selectedJobs)
			{
				if(!set.contains(jobId))
				{
					mSelectedJobs.remove(jobId);
				}
			}
		}
	}
}
