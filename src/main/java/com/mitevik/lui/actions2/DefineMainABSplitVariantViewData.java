/*
 * Builds the view data for choosing which A/B split variant supplies the main job's message body
 * and the rest of its model. refresh reads the A/B split job from the HTTP session and turns each
 * finished variant into a SamplingJob. Each SamplingJob gets three bars (open rate, click rate,
 * share count) scaled against the best value among all variants. refresh also puts the successful
 * variants into two comparator-sorted sets, which become best-first select option lists. The
 * copy-source job IDs keep the values stored on the A/B split job and otherwise default to the
 * best open-rate and best click-rate variants.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class DefineMainABSplitVariantViewData
extends Struts2ViewData
{
	/**
	 * Successful and failed variants in the order the A/B split job returns them; null until
	 * refresh has run.
	 */
	private Vector<SamplingJob>	mSamples;
	/**
	 * Sent-recipient count of the first variant job, used as the sample size for every variant.
	 */
	private int					mSamplingSize;
	private String				mMessageBodyCopySourceJobID;
	private String				mRestOfModelCopySourceJobID;

	/**
	 * Both select lists are ordered best first and contain only successfully handled variants,
	 * because failed ones never enter the sorted sets.
	 */
	private Vector<HTMLSelectOption>	mBestOpenRateJobs;
	private Vector<HTMLSelectOption>	mBestClickRateJobs;

	public DefineMainABSplitVariantViewData(
		ResourceBundle	inBundle)
	{
		super(inBundle);
	}

	/**
	 * Must run before any getter, since every list field stays null until here. Variants in states
	 * other than HANDLED_OK, FAILED or HANDLED_FAILED are skipped entirely.
	 */
	public void refresh(
		User										inUser,
		HttpSession									inHTTPSession) throws InvalidUsageException, InternalServerException
	{
		ABSplitJob tABSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(inHTTPSession,
				ABSplitJob.SESSION_KEY);

		// The bests start at zero, so a variant whose rate is 0 can never become the best sample,
		// and the defaults below stay "" when every rate is zero.
		double tBestOpenRate = 0.0;
		double tBestClickRate = 0.0;
		int tBestShareCount = 0;
		Vector<SamplingJob> tSamples = new Vector<SamplingJob>();
		Iterator<MailJob> tVariantJobIter = tABSplitJob.getVariantJobs();
		SamplingJob tBestOpenRateSample = null;
		SamplingJob tBestClickRateSample = null;
		// The TreeSets treat comparator equality as identity; each comparator ends on the job ID,
		// so samples with different IDs are not merged.
		TreeSet<SamplingJob> tOpenRateSortedSamples = new TreeSet<SamplingJob>(new OpenRateComparator());
		TreeSet<SamplingJob> tClickRateSortedSamples = new TreeSet<SamplingJob>(new ClickRateComparator());
		while (tVariantJobIter.hasNext())
		{
			MailJob tVariantJob = tVariantJobIter.next();
			StateType tState = tVariantJob.getJobState();
			if (tState == StateType.HANDLED_OK)
			{
				SamplingJob tSample = new SamplingJob(tVariantJob, JobOverviewReportAction.getJobTrackingData(
						tVariantJob.getmID(),
						tVariantJob.getMostRecentContentVariantRef(),
						inUser));
				tSamples.add(tSample);
				tOpenRateSortedSamples.add(tSample);
				tClickRateSortedSamples.add(tSample);
				// The previous bests are kept so the strict comparisons below pick the first
				// sample reaching a maximum. With open rates 20, 30, 30, the second variant wins
				// and the third does not replace it.
				double tPrevBestOpenRate = tBestOpenRate;
				double tPrevBestClickRate = tBestClickRate;
				tBestOpenRate = Math.max(tBestOpenRate, tSample.mOpenRate);
				tBestClickRate = Math.max(tBestClickRate, tSample.mClickRate);
				tBestShareCount = Math.max(tBestShareCount, tSample.mShareCount);
				if (tSample.mOpenRate > tPrevBestOpenRate)
				{
					tBestOpenRateSample = tSample;
				}
				if (tSample.mClickRate > tPrevBestClickRate)
				{
					tBestClickRateSample = tSample;
				}
			}
			else if (tState == StateType.FAILED || tState == StateType.HANDLED_FAILED)
			{
				// Null tracking data marks the sample as failed with -1 values, which its bars
				// show as "-/-". These samples stay out of the sorted sets and the best
				// calculations.
				SamplingJob tSample = new SamplingJob(tVariantJob, null);
				tSamples.add(tSample);
			}
		}
		NumberFormat tNumberFormatter = LUIMain.getNumberFormatter(inHTTPSession);
		NumberFormat tRatePercentageFormatter = LUIMain.getNumberFormatter(inHTTPSession);
		// Rates are shown with exactly one fraction digit, both in the bars and in the select
		// option labels.
		tRatePercentageFormatter.setMinimumFractionDigits(1);
		tRatePercentageFormatter.setMaximumFractionDigits(1);
		/* Create HTML bar values */
		{
			// Bars can only be built after the loop, because each bar is scaled against the
			// maximum over all variants.
			for (SamplingJob iSample : tSamples)
			{
				iSample.initValueBars(
						tBestOpenRate,
						tBestClickRate,
						tBestShareCount,
						tRatePercentageFormatter,
						tNumberFormatter);
			}
		}
		mSamples = tSamples;
		mSamplingSize = tABSplitJob.getFirstVariantJob().getmSentRecipientsCount();
		mRestOfModelCopySourceJobID = tABSplitJob.getRestOfModelMainJobCopySourceID();
		if (mRestOfModelCopySourceJobID == null)
		{
			// Falls back to the best open-rate variant only when the A/B split job holds no stored
			// choice; "" when no variant had a positive open rate.
			mRestOfModelCopySourceJobID = (tBestOpenRateSample != null) ? tBestOpenRateSample.mJobID : "";
		}
		mMessageBodyCopySourceJobID = tABSplitJob.getMessageBodyMainJobCopySourceID();
		if (mMessageBodyCopySourceJobID == null)
		{
			mMessageBodyCopySourceJobID = (tBestClickRateSample != null) ? tBestClickRateSample.mJobID : "";
		}
		/* Create job select descriptions */
		{
			mBestOpenRateJobs = new Vector<HTMLSelectOption>();
			mBestClickRateJobs = new Vector<HTMLSelectOption>();
			// The sorted sets are ascending, so descendingSet lists the highest open rate first.
			for (SamplingJob iSample : tOpenRateSortedSamples.descendingSet())
			{
				HTMLSelectOption tSelectOption = new HTMLSelectOption(
						iSample.mJobID, Util.format(mBundle,
								"abSplitJobs/selectMainVariantSettings.msg.jobInfoOpenRateFirst",
								new Object[] {
									iSample.mJobTitle,
									iSample.mJobID,
									tRatePercentageFormatter.format(iSample.mOpenRate),
									tRatePercentageFormatter.format(iSample.mClickRate) }));
				mBestOpenRateJobs.add(tSelectOption);
			}
			// The click-rate labels show the share count where the open-rate labels show the click
			// rate.
			for (SamplingJob iSample : tClickRateSortedSamples.descendingSet())
			{
				HTMLSelectOption tSelectOption = new HTMLSelectOption(
						iSample.mJobID, Util.format(mBundle,
								"abSplitJobs/selectMainVariantSettings.msg.jobInfoClickRateFirst",
								new Object[] {
									iSample.mJobTitle,
									iSample.mJobID,
									tRatePercentageFormatter.format(iSample.mClickRate),
									tNumberFormatter.format(iSample.mShareCount) }));
				mBestClickRateJobs.add(tSelectOption);
			}
		}
	}

	public Iterator<SamplingJob> getAvailableSamplingJobs()
	{
		return mSamples.iterator();
	}

	public int getSamplingSize()
	{
		return mSamplingSize;
	}

	public Vector<HTMLSelectOption> getBestOpenRateJobs()
	{
		return mBestOpenRateJobs;
	}

	public Vector<HTMLSelectOption> getBestClickRateJobs()
	{
		return mBestClickRateJobs;
	}

	public String getMessageBodyCopySourceJobID()
	{
		return mMessageBodyCopySourceJobID;
	}

	public void setMessageBodyCopySourceJobID(String inMessageBodyCopySourceJobID)
	{
		mMessageBodyCopySourceJobID = inMessageBodyCopySourceJobID;
	}

	public String getRestOfModelCopySourceJobID()
	{
		return mRestOfModelCopySourceJobID;
	}

	/**
	 * Overwrites the default computed by refresh; a later refresh replaces it again only if the
	 * A/B split job has no stored ID.
	 */
	public void setRestOfModelCopySourceJobID(String inRestOfModelCopySourceJobID)
	{
		mRestOfModelCopySourceJobID = inRestOfModelCopySourceJobID;
	}

	/**
	 * One horizontal bar: display text, fill width as a CSS-style percentage, and whether this
	 * value equals the best.
	 */
	public static class ZValueBar
	{
		public final String		mHTMLColorValue;
		public final String		mFillLevel;
		public final String		mDisplayValue;
		public final boolean	mWinner;

		public ZValueBar(
			double		inValue,
			double		inBestValue,
			NumberFormat	inPercentageFormat,
			String		inHTMLColorValue)
		{
			mHTMLColorValue = inHTMLColorValue;
			// Values below zero mean no tracking data (failed job) and show "-/-"; exactly zero
			// shows a formatted 0% with an empty bar.
			if (inValue > 0.0)
			{
				mDisplayValue = inPercentageFormat.format(inValue)+"%";
				// The fill is relative to the best value, not to 100. A value of 12.5 with a best
				// of 25 gives String.valueOf(50.0) + "%" = "50.0%".
				mFillLevel = inBestValue > 0.0 ? String.valueOf(inValue / inBestValue * 100.0)+"%" : "0%";
				// The best value is taken from Math.max over the same doubles, so exact comparison
				// marks every variant that reached the maximum.
				mWinner = Double.compare(inValue, inBestValue) == 0;
			}
			else
			{
				mDisplayValue = inValue < 0.0 ? "-/-" : inPercentageFormat.format(0.0)+"%";
				mFillLevel = "0%";
				mWinner = false;
			}
		}

		public ZValueBar(
			int		inValue,
			int		inBestValue,
			NumberFormat	inNumberFormat,
			String		inHTMLColorValue)
		{
			mHTMLColorValue = inHTMLColorValue;
			if (inValue > 0)
			{
				mDisplayValue = inNumberFormat.format(inValue);
				// The division is done in double. A value of 3 with a best of 4 gives "75.0%".
				mFillLevel = inBestValue > 0 ? String.valueOf((double) inValue / (double) inBestValue * 100.0)+"%" : "0%";
				mWinner = inValue == inBestValue;
			}
			else
			{
				// The count variant shows no percent sign, and a zero count is formatted as 0.
				mDisplayValue = inValue < 0 ? "-/-" : inNumberFormat.format(0L);
				mFillLevel = "0%";
				mWinner = false;
			}
		}
	}

	/**
	 * Metrics of one variant job. The metric fields are private but are read by the outer class
	 * and the comparators, which Java allows for nested classes.
	 */
	public static class SamplingJob
	{
		public final String	mJobID;
		public final String	mFullJobID;
		public final String	mJobTitle;
		public final boolean	mFailed;
		private final double	mOpenRate;
		private final double	mClickRate;
		private final int		mShareCount;
		private Vector<ZValueBar>	mValueBars;

		private SamplingJob(
			MailJob							inVariantJob,
			JobOverviewReportAction.ZJobTrackingData	inTrackingData)
		throws InternalServerException
		{
			mValueBars = new Vector<ZValueBar>();
			// Holds the job's read lock while copying the ID, title and tracking values, so they
			// are read together.
			try (Sync.Lock readLock = Sync.getReadLock(inVariantJob))
			{
				mJobID = inVariantJob.getmID();
				mFullJobID = inVariantJob.getmFullID();
				mJobTitle = inVariantJob.getmTitle();
				if (inTrackingData == null)
				{
					mFailed = true;
					mOpenRate = -1.0;
					mClickRate = -1.0;
					mShareCount = -1;
				}
				else
				{
					mFailed = false;
					mOpenRate = inTrackingData.getPercentageOfOpensVsUnbounced();
					mClickRate = inTrackingData.getPercentageOfClicksVsUnbounced();
					// The share count comes from the job's own tracking info for its most recent
					// content variant, not from the passed tracking data.
					mShareCount = inVariantJob.getmTrackingInfo().
							getTotalShareCount(inVariantJob.getMostRecentContentVariantRef());
				}
			}
		}

		public Iterator<ZValueBar> getValueBars()
		{
			return mValueBars.iterator();
		}

		/**
		 * Replaces any earlier bars, so calling it again with new bests rebuilds all three bars in
		 * the order open, click, share.
		 */
		public void initValueBars(
			double	inBestOpenRate,
			double	inBestClickRate,
			int		inBestShareCount,
			NumberFormat	inRatePercentageFormatter,
			NumberFormat	inNumberFormatter)
		{
			mValueBars = new Vector<ZValueBar>();
			mValueBars.add(new ZValueBar(mOpenRate,
					inBestOpenRate,
					inRatePercentageFormatter,
					UIColors.Report.Chart.OPENED.mHTMLColor));
			mValueBars.add(new ZValueBar(mClickRate,
					inBestClickRate,
					inRatePercentageFormatter,
					UIColors.Report.Chart.CLICKED.mHTMLColor));
			mValueBars.add(new ZValueBar(mShareCount,
					inBestShareCount,
					inNumberFormatter,
					UIColors.Report.Chart.SHARED.mHTMLColor));
		}
	}

	/**
	 * Shared metric comparisons, all ascending, so a higher value sorts later.
	 */
	private static abstract class SamplingJobComparator
	implements Comparator<SamplingJob>
	{
		protected int getShareCountComparison(
			SamplingJob	inSample1,
			SamplingJob	inSample2)
		{
			return Integer.compare(inSample1.mShareCount, inSample2.mShareCount);
		}

		protected int getClickRateComparison(
			SamplingJob	inSample1,
			SamplingJob	inSample2)
		{
			return Double.compare(inSample1.mClickRate, inSample2.mClickRate);
		}

		protected int getOpenRateComparison(
			SamplingJob	inSample1,
			SamplingJob	inSample2)
		{
			return Double.compare(inSample1.mOpenRate, inSample2.mOpenRate);
		}
	}

	/**
	 * Orders by open rate, then click rate, then share count, all ascending, so descendingSet
	 * yields the best variant first.
	 */
	private static class OpenRateComparator
	extends SamplingJobComparator
	{
		@Override
		public int compare(
			SamplingJob	inSample1,
			SamplingJob	inSample2)
		{
			/* Compare over open rate. The more the better. */
			{
				int tCompared = getOpenRateComparison(inSample1, inSample2);
				if (tCompared != 0)
				{
					return tCompared;
				}
			}
			/* Compare over click rate. The more the better. */
			{
				int tCompared = getClickRateComparison(inSample1, inSample2);
				if (tCompared != 0)
				{
					return tCompared;
				}
			}
			/* Compare over share count. The more the better. */
			{
				int tCompared = getShareCountComparison(inSample1, inSample2);
				if (tCompared != 0)
				{
					return tCompared;
				}
			}
			/* Compare over title (descending). */
			{
				// The title result is negated, so in the descending iteration used for the lists,
				// equal-metric variants appear in ascending title order.
				int tCompared = inSample1.mJobTitle.compareTo(inSample2.mJobTitle);
				if (tCompared != 0)
				{
					return -tCompared;
				}
			}
			/* Compare over ID (descending, should not come to this point). */
			{
				// The ID tiebreak keeps distinct jobs from comparing as equal inside the TreeSet.
				return -inSample1.mJobID.compareTo(inSample2.mJobID);
			}
		}
	}

	/**
	 * Same scheme as OpenRateComparator, but the keys are click rate, then share count, then open
	 * rate.
	 */
	private static class ClickRateComparator
	extends SamplingJobComparator
	{
		@Override
		public int compare(
			SamplingJob	inSample1,
			SamplingJob	inSample2)
		{
			/* Compare over click rate. The more the better. */
			{
				int tCompared = getClickRateComparison(inSample1, inSample2);
				if (tCompared != 0)
				{
					return tCompared;
				}
			}
			/* Compare over share count. The more the better. */
			{
				int tCompared = getShareCountComparison(inSample1, inSample2);
				if (tCompared != 0)
				{
					return tCompared;
				}
			}
			/* Compare over open rate. The more the better. */
			{
				int tCompared = getOpenRateComparison(inSample1, inSample2);
				if (tCompared != 0)
				{
					return tCompared;
				}
			}
			/* Compare over title (descending). */
			{
				int tCompared = inSample1.mJobTitle.compareTo(inSample2.mJobTitle);
				if (tCompared != 0)
				{
					return -tCompared;
				}
			}
			/* Compare over ID (descending, should not come to this point). */
			{
				return -inSample1.mJobID.compareTo(inSample2.mJobID);
			}
		}
	}
}
