/*
 * Records the outcome of one import launch: four error fields, an error key with merge values, and
 * three optional counter maps. clone copies the scalar fields and gives the copy its own maps,
 * filled with each counter's own clone. petrify freezes this bean and every counter it holds, and
 * afterwards the guarded setters throw PetrificationException. hasSucceeded reads only the error
 * fields, never the counters.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;

import java.util.EnumMap;
import java.util.Hashtable;

/**
 * Details of a single launch of a Hosted data import: the error that stopped it, if any, and the counters collected during
 * import processing, or null where not used.
 */
public class HostedDataImportLaunchDetails extends PetrifiableModelBean
{

	@Override
	public HostedDataImportLaunchDetails clone()

	{
		// The constructor stamps the current time, so the original's completion timestamp is
		// copied over it next; otherwise a copy made later would report its own creation time as
		// the completion time.
		HostedDataImportLaunchDetails result = new HostedDataImportLaunchDetails(mLaunchRemoteHost, mLaunchUserInfo);

		result.mCompletionTimestamp = mCompletionTimestamp;
		result.mInternalError = mInternalError;
		result.mCompatiblityError = mCompatiblityError;
		result.mHostedListActionError = mHostedListActionError;
		result.mLaunchErrorKey = mLaunchErrorKey;
		result.mLaunchErrorMergeValues = mLaunchErrorMergeValues;

		if (mDetailCounters != null)
		{
			// Each counter is cloned, not shared, so freezing or changing counters in one instance
			// leaves the other's counters untouched.
			result.mDetailCounters = new EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter>(
					SubscriberImportDetailType.class);
			for(SubscriberImportDetailType type : mDetailCounters.keySet())
				result.mDetailCounters.put(type, mDetailCounters.get(type).clone());
		}

		if (mRowErrorCounters != null)
		{
			result.mRowErrorCounters = new EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter>(
					SubscriberImportRowErrorType.class);
			for(SubscriberImportRowErrorType type : mRowErrorCounters.keySet())
				result.mRowErrorCounters.put(type, mRowErrorCounters.get(type).clone());
		}

		if (mFieldErrorCounters != null)
		{
			result.mFieldErrorCounters = new Hashtable<String, SubscriberImportFieldErrorCounter>();
			for(String uCol : mFieldErrorCounters.keySet())
				result.mFieldErrorCounters.put(uCol, mFieldErrorCounters.get(uCol).clone());
		}

		return result;
	}

	public HostedDataImportLaunchDetails(String aLaunchRemoteHost, String aLaunchUserInfo)
	{
		mLaunchRemoteHost = aLaunchRemoteHost;
		mLaunchUserInfo = aLaunchUserInfo;
	}

	@Override
	public void petrify()
	{
		// The setters store the given maps by reference, so the counters inside them are frozen
		// here too; otherwise a caller holding the original map could still change counters of a
		// petrified launch.
		super.petrify();

		if (mDetailCounters != null)
		{
			for(SubscriberImportDetailCounter c : mDetailCounters.values())
				c.petrify();
		}

		if (mRowErrorCounters != null)
		{
			for(SubscriberImportRowErrorCounter c : mRowErrorCounters.values())
				c.petrify();
		}

		if (mFieldErrorCounters != null)
		{
			for(SubscriberImportFieldErrorCounter c : mFieldErrorCounters.values())
				c.petrify();
		}
	}

	/**
	 * The launch is considered successful when it was not stopped with an error.
	 * @return successfulness status of the import launch
	 */
	public boolean hasSucceeded()
	{
		// A launch succeeds only when all four error fields are null. For example, a launch with
		// zero row errors but a compatibility error set returns false, and one with many row
		// errors but no error field set returns true.
		return (getmLaunchErrorKey() == null) && (getmInternalError() == null) && (getmCompatibilityError() == null)
		    && (getmHostedListActionError() == null);
	}

	public long getmCompletionTimestamp()
	{
		return mCompletionTimestamp;
	}

	public String getmLaunchRemoteHost()
	{
		return mLaunchRemoteHost;
	}

	public String getmLaunchUserInfo()
	{
		return mLaunchUserInfo;
	}

	public String getmInternalError()
	{
		return mInternalError;
	}

	public void setmInternalError(String aInternalError)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mInternalError = aInternalError;
	}

	public String getmLaunchErrorKey()
	{
		return mLaunchErrorKey;
	}

	public void setmLaunchErrorKey(String aLaunchErrorKey)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mLaunchErrorKey = aLaunchErrorKey;
	}

	public String[] getmLaunchErrorMergeValues()
	{
		return mLaunchErrorMergeValues;
	}

	public void setmLaunchErrorMergeValues(String... aLaunchErrorMergeValues)
	{
		mLaunchErrorMergeValues = aLaunchErrorMergeValues;
	}

	public SubscriberImportCompatiblityErrorType getmCompatibilityError()
	{
		return mCompatiblityError;
	}

	public void setmCompatiblityError(SubscriberImportCompatiblityErrorType aCompatiblityError)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mCompatiblityError = aCompatiblityError;
	}

	public HostedListActionErrorType getmHostedListActionError()
	{
		return mHostedListActionError;
	}

	public void setmHostedListActionError(HostedListActionErrorType aHostedListActionError)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mHostedListActionError = aHostedListActionError;
	}

	public EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> getmDetailCounters()
	{
		// Returns a shallow copy of the map, so callers can add or remove entries without
		// affecting this bean, but the counter objects themselves are shared with it.
		return (mDetailCounters == null) ? null : mDetailCounters.clone();
	}

	public void setmDetailCounters(EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> aDetailCounters)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mDetailCounters = aDetailCounters;
	}

	public EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter> getmRowErrorCounters()
	{
		return (mRowErrorCounters == null) ? null : mRowErrorCounters.clone();
	}

	public void setmRowErrorCounters(
			EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter> aRowErrorCounters)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mRowErrorCounters = aRowErrorCounters;
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, SubscriberImportFieldErrorCounter> getmFieldErrorCounters()
	{
		// Hashtable.clone returns Object, hence the unchecked cast; like the other map getters,
		// this copy shares its counter objects with this bean.
		return (mFieldErrorCounters == null) ? null : (Hashtable<String, SubscriberImportFieldErrorCounter>) mFieldErrorCounters.clone();
	}

	public void setmFieldErrorCounters(Hashtable<String, SubscriberImportFieldErrorCounter> aFieldErrorCounters)
	{
		if (ismPetrified())
			throw new PetrificationException();
		mFieldErrorCounters = aFieldErrorCounters;
	}

	/**
	 * Set when the object is constructed, so the value is the time the details were created, not
	 * when the launch started.
	 */
	private long mCompletionTimestamp = System.currentTimeMillis();

	private String mInternalError;

	private String mLaunchErrorKey;

	/**
	 * Values merged into the message identified by mLaunchErrorKey; null when no launch error was
	 * recorded.
	 */
	private String[] mLaunchErrorMergeValues;

	private SubscriberImportCompatiblityErrorType mCompatiblityError;

	private HostedListActionErrorType mHostedListActionError;

	private String mLaunchRemoteHost;

	private String mLaunchUserInfo;

	/**
	 * Null when the launch did not reach counting; clone, petrify and the getters all handle the
	 * null case by skipping it.
	 */
	private EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> mDetailCounters;

	private EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter> mRowErrorCounters;

	private Hashtable<String, SubscriberImportFieldErrorCounter> mFieldErrorCounters;

	private static final long serialVersionUID = -3821489739592527841L;
}
