package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.actions2.ZErrorInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds and manages the history of launches of Hosted data import, including failed ones.
 */
public class HostedDataImportLaunchHistory implements Serializable
{

	@Override
	public HostedDataImportLaunchHistory clone()
	{
		HostedDataImportLaunchHistory result = new HostedDataImportLaunchHistory();
		// Timestamps keep their order, including any repeats. Each details object is cloned, so
		// the two histories share no details instance.
		result.mPreviousLaunchTimestamps.addAll(mPreviousLaunchTimestamps);
		for(Long psLaunch : mLaunchDetails.keySet())
			result.mLaunchDetails.put(psLaunch, mLaunchDetails.get(psLaunch).clone());
		return result;
	}

	/**
	 * When empty, history is considered not in use.
	 * @return true if history is empty, false otherwise
	 */
	public boolean isEmpty()
	{
		return mPreviousLaunchTimestamps.isEmpty();
	}

	/**
	 * Adds an unsuccessful launch to the history, where the given error info is set into the launch details.
	 * @param aLaunchTimestamp when this launch was started
	 * @param aErrorInfo details about the action error info
	 * @param aLaunchRemoteHost host on which it was launched
	 * @param aLaunchUserInfo user info of the account that launched this launch
	 */
	public void addLaunchAttemptWithLaunchErrorToHistory(long aLaunchTimestamp, String aLaunchRemoteHost,
	        String aLaunchUserInfo, ZErrorInfo aErrorInfo)
	{
		// Appended unconditionally. A repeated timestamp leaves a second entry in this list, while
		// getAndSetDetails returns the details already stored for it.
		mPreviousLaunchTimestamps.add(aLaunchTimestamp);

		HostedDataImportLaunchDetails clpLaunchDetails = getAndSetDetails(aLaunchTimestamp, aLaunchRemoteHost, aLaunchUserInfo);
		aErrorInfo.setIntoImporterLaunchDetails(clpLaunchDetails);
		// Frozen once filled, so the recorded details and their counters cannot be changed
		// afterwards.
		clpLaunchDetails.petrify();
	}

	/**
	 * Adds an internal error to the history.
	 * @param aLaunchTimestamp when this launch was started
	 * @param aInternalError description of the internal error
	 * @param aLaunchRemoteHost host on which it was launched
	 * @param aLaunchUserInfo user info of the account that launched this launch
	 */
	public void addLaunchAttemptWithInternalErrorToHistory(long aLaunchTimestamp, String aInternalError,
	        String aLaunchRemoteHost, String aLaunchUserInfo)
	{
		mPreviousLaunchTimestamps.add(aLaunchTimestamp);

		HostedDataImportLaunchDetails clpLaunchDetails = getAndSetDetails(aLaunchTimestamp, aLaunchRemoteHost, aLaunchUserInfo);
		// If details for this timestamp were already recorded, they are petrified and this setter
		// throws PetrificationException.
		clpLaunchDetails.setmInternalError(aInternalError);
		clpLaunchDetails.petrify();
	}

	/**
	 * Adds an HostedListActionErrorType and associated launch details to the history.
	 * @param aLaunchTimestamp when this launch was started
	 * @param aErrorType HostedListActionErrorType Value
	 * @param aLaunchRemoteHost host on which it was launched
	 * @param aLaunchUserInfo user info of the account that launched this launch
	 */
	public void addLaunchAttemptWithErrorToHistory(long aLaunchTimestamp, HostedListActionErrorType aErrorType,
	        String aLaunchRemoteHost, String aLaunchUserInfo)
	{
		mPreviousLaunchTimestamps.add(aLaunchTimestamp);

		HostedDataImportLaunchDetails clpLaunchDetails = getAndSetDetails(aLaunchTimestamp, aLaunchRemoteHost, aLaunchUserInfo);
		clpLaunchDetails.setmHostedListActionError(aErrorType);
		clpLaunchDetails.petrify();
	}

	/**
	 * Adds a SubscriberImportCompatiblityErrorType and associated launch details to the history.
	 * @param aLaunchTimestamp when this launch was started
	 * @param aCompatiblityErrorType SubscriberImportCompatiblityErrorType Value
	 * @param aLaunchRemoteHost host on which it was launched
	 * @param aLaunchUserInfo user info of the account that launched this launch
	 */
	public void addLaunchAttemptWithErrorToHistory(long aLaunchTimestamp,
	        SubscriberImportCompatiblityErrorType aCompatiblityErrorType, String aLaunchRemoteHost, String aLaunchUserInfo)
	{
		mPreviousLaunchTimestamps.add(aLaunchTimestamp);

		HostedDataImportLaunchDetails clpLaunchDetails = getAndSetDetails(aLaunchTimestamp, aLaunchRemoteHost, aLaunchUserInfo);
		clpLaunchDetails.setmCompatiblityError(aCompatiblityErrorType);
		clpLaunchDetails.petrify();
	}

	/**
	 * Adds a successful import's details to the history
	 * @param aLaunchTimestamp when this launch was started
	 * @param aDetailCounters import detail counts
	 * @param aRowErrorCounters row errors counts
	 * @param aFieldErrorCounters field errors counts
	 * @param aLaunchRemoteHost host on which it was launched
	 * @param aLaunchUserInfo user info of the account that launched this launch
	 */
	public void addLaunchDetailsToHistory(long aLaunchTimestamp,
	        EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> aDetailCounters,
	        EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter> aRowErrorCounters,
	        Hashtable<String, SubscriberImportFieldErrorCounter> aFieldErrorCounters, String aLaunchRemoteHost,
	        String aLaunchUserInfo)
	{
		mPreviousLaunchTimestamps.add(aLaunchTimestamp);

		HostedDataImportLaunchDetails clpLaunchDetails = getAndSetDetails(aLaunchTimestamp, aLaunchRemoteHost, aLaunchUserInfo);
		clpLaunchDetails.setmDetailCounters(aDetailCounters);
		clpLaunchDetails.setmRowErrorCounters(aRowErrorCounters);
		clpLaunchDetails.setmFieldErrorCounters(aFieldErrorCounters);
		clpLaunchDetails.petrify();
	}

	/**
	 * Retrieves all launch times for which details have been added via calls to the history, ordered so that the most
	 * recent launch time is listed first. Some details tracked for each launch time may be absent if the launch has not
	 * reached the point where the information would be known.
	 * @return launch times, the most recent first
	 */
	public Iterator<Long> getLaunchTimes()
	{
		// Descending order puts the newest launch first. The set also collapses repeated
		// timestamps, and the iterator walks this snapshot, so later changes to the history do not
		// affect it.
		TreeSet<Long> launchTimesSet = new TreeSet<Long>(new Comparator<Long>()
		{

			@Override
			public int compare(Long aO1, Long aO2)
			{
				return Long.compare(aO2, aO1);
			}
		});
		launchTimesSet.addAll(mPreviousLaunchTimestamps);
		return launchTimesSet.iterator();
	}

	/**
	 * Retrieves the completion timestamp of the given launch
	 * @param aLaunchTimestamp launch time identifying the launch
	 * @return completion timestamp of that launch
	 */
	public long getLaunchCompletionTimestamp(long aLaunchTimestamp)
	{
		// Throws NullPointerException for a timestamp with no recorded details.
		return mLaunchDetails.get(aLaunchTimestamp).getmCompletionTimestamp();
	}

	/**
	 * Retrieves launch details, or null if none are known
	 * @param aLaunchTimestamp launch time identifying the launch details to be retrieved
	 * @return launch details, or null if none are known
	 */
	public HostedDataImportLaunchDetails getLaunchDetails(long aLaunchTimestamp)
	{
		return mLaunchDetails.get(aLaunchTimestamp);
	}

	/**
	 * Retrieves timestamp of the most recently added launch
	 * @return timestamp of the most recently added launch
	 */
	public long getMostRecentLaunchTime()
	{
		// This is the last appended timestamp, not necessarily the largest one. On an empty
		// history elementAt(-1) throws ArrayIndexOutOfBoundsException, so check isEmpty() first.
		return mPreviousLaunchTimestamps.elementAt(mPreviousLaunchTimestamps.size() - 1);
	}

	/**
	 * Retrieves the success status of the most recently added launch
	 * @return whether that launch has succeeded
	 */
	public boolean hasMostRecentLaunchSucceeded()
	{
		// Every add method stores details under the same timestamp it appends, so the lookup finds
		// an entry as long as both collections are kept in step.
		return mLaunchDetails.get(getMostRecentLaunchTime()).hasSucceeded();
	}

	public void removeEntriesAtOrOlderThan(long aCutoffTimestamp)
	{
		// Keys are copied first because removing from the Hashtable while iterating its key set
		// would fail with ConcurrentModificationException.
		Collection<Long> launchTimestampsToDrop = new Vector<Long>(mLaunchDetails.keySet());
		for(long launchTimestamp : launchTimestampsToDrop)
		{
			// The cutoff is inclusive: an entry stamped exactly at aCutoffTimestamp is removed.
			if (launchTimestamp > aCutoffTimestamp)
				continue;

			// The long is boxed to Long, so this calls remove(Object) and drops only the first
			// matching entry. It is not treated as an index.
			mPreviousLaunchTimestamps.remove(launchTimestamp);
			mLaunchDetails.remove(launchTimestamp);
		}
	}

	/**
	 * Retrieves launch details from the mLaunchDetails hash if there are for the given timestamp, or creates and adds
	 * new ones if there are none.
	 * @param aLaunchTimestamp newly added timestamp
	 * @param aLaunchRemoteHost host on which it was launched
	 * @param aLaunchUserInfo user info of the account that launched this launch
	 * @return launch details
	 */
	private HostedDataImportLaunchDetails getAndSetDetails(long aLaunchTimestamp, String aLaunchRemoteHost, String aLaunchUserInfo)
	{
		HostedDataImportLaunchDetails result = mLaunchDetails.get(aLaunchTimestamp);
		if (result == null)
		{
			result = new HostedDataImportLaunchDetails(aLaunchRemoteHost, aLaunchUserInfo);
			mLaunchDetails.put(aLaunchTimestamp, result);
		}
		return result;
	}

	/**
	 * Resolves to "HostedDataImportLaunchHistory.viewHistoryClone".
	 */
	public static final String VIEW_HISTORY_CLONE_SESSION_KEY = HostedDataImportLaunchHistory.class.getSimpleName()
	        + ".viewHistoryClone";

	private Vector<Long> mPreviousLaunchTimestamps;

	private Hashtable<Long, HostedDataImportLaunchDetails> mLaunchDetails;

	private static final long serialVersionUID = 3010642378392679275L;

	{
		// Runs for every constructor, including the one used by clone(), so both collections exist
		// before anything is added. On deserialization the fields are read from the stream
		// instead.
		mPreviousLaunchTimestamps = new Vector<Long>();
		mLaunchDetails = new Hashtable<Long, HostedDataImportLaunchDetails>();
	}

}
