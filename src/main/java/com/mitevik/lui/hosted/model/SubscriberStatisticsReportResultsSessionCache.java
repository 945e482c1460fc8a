package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Per-session cache of subscriber statistics results. The key is the container seqNo, or
 * "containerSeqNo:listSeqNo" for a hosted list.
 */
public class SubscriberStatisticsReportResultsSessionCache
{
	/** Attribute name in HttpSession under which instances of this class are stored */
	public static final String SESSION_KEY =
			SubscriberStatisticsReportResultsSessionCache.class.getSimpleName() + ".sessionKey";

	private static final String KEY_SEPARATOR = ":";

	private static class TimeStampedReportResult
	{
		/**
		 * A new entry starts out needing refresh, with timestamp -1.
		 */
		private boolean mNeedsRefresh = true;
		private long mTimestamp;
		private final SubscriberStatisticsReportResult mResult;

		private TimeStampedReportResult(SubscriberStatisticsReportResult aReportResult)
		{
			this(-1, aReportResult);
		}

		private TimeStampedReportResult(long aTimestamp, SubscriberStatisticsReportResult aReportResult)
		{
			mTimestamp = aTimestamp;
			mResult = aReportResult;
		}

		/**
		 * Refreshes the report result with settings for the specified list container or hosted list
		 * and updates the timestamp.
		 * @param aListContainer referenced if the statistics are for the hosted list container
		 * @param aHostedList referenced if the statistics are for a hosted list
		 */
		private synchronized void refresh(ListContainer aListContainer, HostedListBase aHostedList)
			throws InternalServerException
		{
			final long tComputedMillis = System.currentTimeMillis();
			try
			{
				// The settings are rebuilt from the given container and list, so the refreshed
				// result reflects their current table and column names.
				mResult.refreshDBSettings(
						new SubscriberStatisticsReportResultSettings(aListContainer, aHostedList));
				mResult.refresh();
			}
			catch (ReportResultPeriod.TooManyIntervalsException tmie)
			{
				throw new Error(tmie);
			}
			// The stored timestamp is the time of the computation. It is what later outdated
			// checks compare against.
			mTimestamp = tComputedMillis;
			mNeedsRefresh = false;
		}
	}

	private final Hashtable<String,TimeStampedReportResult> mReportResults = new Hashtable<String,TimeStampedReportResult>();

	/**
	 * Returns the instance of this class that is associated with the specified httpSession
	 */
	public static synchronized SubscriberStatisticsReportResultsSessionCache get(HttpSession aHttpSession)
	{
		SubscriberStatisticsReportResultsSessionCache cache = (SubscriberStatisticsReportResultsSessionCache)aHttpSession.getAttribute(
				SESSION_KEY
		);
		if (cache == null)
		{
			cache = new SubscriberStatisticsReportResultsSessionCache();
			aHttpSession.setAttribute(SESSION_KEY, cache);
		}
		return cache;
	}

	/**
	 * Returns the cached report result for the specified list container or hosted list,
	 * creating it if needed and refreshing it if it is outdated.
	 */
	public SubscriberStatisticsReportResult getReportResult(
			HttpSession aHttpSession,
			ListContainer aListContainer,
			HostedListBase aHostedList,
			boolean aForceRefresh)
		throws InternalServerException
	{
		final HostedObjectInfo hostedObjectInfo = new HostedObjectInfo(aListContainer, aHostedList);
		final SubscriberStatisticsReportResultSettings defaultSettings =
				new SubscriberStatisticsReportResultSettings(aListContainer, aHostedList);

		// Synchronize access to the Hashtable mReportResults, but take care to also insert the result in the hashtable
		// so that not just one but all threads get the same result instance
		boolean createdNewResult = false;
		TimeStampedReportResult timeStampedReportResult;
		// Lookup and insert happen under one lock, so concurrent requests for the same key share
		// one result instance.
		synchronized (mReportResults)
		{
			timeStampedReportResult = mReportResults.get(hostedObjectInfo.mReportResultKey);
			if (timeStampedReportResult == null)
			{
				// The result takes the preferences and locale of the session that first asks for
				// it. A new entry still needs refresh, so it is computed before it is returned.
				timeStampedReportResult =
						new TimeStampedReportResult(
								new SubscriberStatisticsReportResult(
										defaultSettings,
										PreferencesUser.getFromSession(aHttpSession),
										LoginAction.getLocale(aHttpSession)));
				mReportResults.put(hostedObjectInfo.mReportResultKey, timeStampedReportResult);
				createdNewResult = true;
			}
		}

		if (!createdNewResult && aForceRefresh)
		{
			timeStampedReportResult.mNeedsRefresh = true;
		}
		else if (!createdNewResult)// check (expensive) if a different result is needed
		{
			// The connection is closed by try-with-resources. The container or list decides, from
			// mTimestamp, whether the cached result is outdated.
			try (Connection connection = LUIMain.getMainDBConnection())
			{
				long currentTimeMillis = -1;
				if (hostedObjectInfo.mHostedList == null)
				{
					timeStampedReportResult.mNeedsRefresh =
							hostedObjectInfo.mListContainer.isSubscriberStatisticsReportResultOutdated(
									currentTimeMillis, timeStampedReportResult.mTimestamp, connection);
				}
				else
				{
					timeStampedReportResult.mNeedsRefresh =
							hostedObjectInfo.mHostedList.isSubscriberStatisticsReportResultOutdated(
									currentTimeMillis, timeStampedReportResult.mTimestamp, connection);
				}
			}
			catch (SQLException sqle)
			{
				throw new InternalServerException(
						"Unable to determine if subscriber statistics report result is outdated",
						sqle);
			}

		}
		if (timeStampedReportResult.mNeedsRefresh)
		{
			// refresh is synchronized per entry, so refreshes of one result run one at a time.
			timeStampedReportResult.refresh(hostedObjectInfo.mListContainer, hostedObjectInfo.mHostedList);
		}
		return timeStampedReportResult.mResult;
	}

	private static class HostedObjectInfo
	{
		private final ListContainer mListContainer;
		private final HostedListBase mHostedList;
		private final String mReportResultKey;

		private HostedObjectInfo(ListContainer aListContainer, HostedListBase aHostedList)
		{
			mListContainer = aListContainer;
			mHostedList = aHostedList;
			// For example, container "12" gives key "12", and container "12" with list "34" gives
			// "12:34".
			if (mHostedList == null)
			{
				mReportResultKey = mListContainer.getmSeqNo();
			}
			else
			{
				mReportResultKey = mListContainer.getmSeqNo()
								   + KEY_SEPARATOR
								   + mHostedList.getmSeqNo();
			}
		}
	}

}
