/*
 * Builds the display state for the page that configures automatic selection of the best A/B split
 * variant. refresh reads the split job and user from the session and wraps each variant job in a
 * TrackingMetricAvailabilityInfo. It also records which availability states occur and which
 * statistics types no variant rejects. The getters read these fields, so refresh must run before
 * the view uses them. The remaining methods map statistics types and availability states to
 * resource keys, image names and field names for the page.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.TrackingMetricAvailabilityInfo;
import com.mitevik.lui.model.TrackingMetricAvailabilityState;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StatisticsType;
import com.mitevik.lui.model.it019.User;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class AutoSelectBestSamplingVariantViewData
	extends Struts2ViewData
{
	/**
	 * True when the job already has auto-select settings; refresh sets it, and the page can
	 * overwrite it through the setter.
	 */
	private boolean mAutomatic;
	private Vector<TrackingMetricAvailabilityInfo> mSourceJobs;
	/**
	 * Union of the states reported by every variant for every statistics type; the page lists one
	 * legend entry per element.
	 */
	private EnumSet<TrackingMetricAvailabilityState> mAvailabilityStates = EnumSet.noneOf(TrackingMetricAvailabilityState.class);
	/**
	 * Starts with all types and loses each type that any variant reports as NOT_SUPPORTED.
	 */
	private EnumSet<StatisticsType> mStatisticsTypes = EnumSet.allOf(StatisticsType.class);
	/**
	 * Name of the saved statistics type, or an empty string when none is saved.
	 */
	private String mStatisticsType = "";
	/**
	 * Decides whether VIEW_RATE is offered at all.
	 */
	private boolean mIsViewRateVisible;
	
	public AutoSelectBestSamplingVariantViewData(
		final ResourceBundle pBundle)	
	{
		super(pBundle);
	}
	
	public void refresh(
		final HttpSession pSession
		) throws InvalidUsageException, InternalServerException
	{
		ABSplitJob abJob = (ABSplitJob)LUIMain.getFromSessionSafely(pSession, ABSplitJob.SESSION_KEY);
		User user = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);
		AutoSelectSettings autoSelectSettings = abJob.getmAutoSelectSettings();

		// The collections are rebuilt so that a repeated refresh does not keep results from an
		// earlier job.
		mSourceJobs = new Vector<TrackingMetricAvailabilityInfo>();
		mStatisticsTypes = EnumSet.allOf(StatisticsType.class);
		mAvailabilityStates = EnumSet.noneOf(TrackingMetricAvailabilityState.class);
		
		for (Iterator<MailJob> mailJobItr = abJob.getVariantJobs(); mailJobItr.hasNext(); )
		{
			MailJob mailJob = mailJobItr.next();
			TrackingMetricAvailabilityInfo availabilityInfo = new TrackingMetricAvailabilityInfo(
				mailJob, user, mailJob.getMostRecentContentVariantRef());
			mSourceJobs.add(availabilityInfo);

			// A type is dropped as soon as one variant does not support it. For example, if two
			// variants report SUPPORTED and NOT_SUPPORTED for CLICK_RATE, both states are
			// collected and CLICK_RATE leaves mStatisticsTypes.
			for (StatisticsType statisticsType : StatisticsType.values())
			{
				TrackingMetricAvailabilityState state = availabilityInfo.getState(statisticsType);
				mAvailabilityStates.add(state);
				if (state == TrackingMetricAvailabilityState.NOT_SUPPORTED)
					mStatisticsTypes.remove(statisticsType);
			}
		}

		// With no settings the page starts in manual mode with an empty statistics type.
		mAutomatic = false;
		StatisticsType statisticsType = null;
		if (autoSelectSettings != null)
		{
			mAutomatic = true;
			statisticsType = autoSelectSettings.mStatisticsType;
		}
		
		if (statisticsType != null)
			mStatisticsType = statisticsType.toString();
		else
			mStatisticsType = "";

		// VIEW_RATE stays visible when it is already the saved choice, even if the user has the
		// open-rate metric disabled.
		mIsViewRateVisible = user.isOpenRateMetricEnabled() || statisticsType == StatisticsType.VIEW_RATE;
	}

	public void reset()
	{		
	}

	public Iterator<TrackingMetricAvailabilityInfo> getSourceJobs()
	{
		return mSourceJobs.iterator();
	}
	
	public StatisticsType[] getStatisticsTypes()
	{
		// Depends only on the visibility flag, not on mStatisticsTypes; hidden VIEW_RATE yields
		// the other constants in declaration order.
		if (mIsViewRateVisible)
			return StatisticsType.values();
		else
			return EnumSet.complementOf(EnumSet.of(StatisticsType.VIEW_RATE)).toArray(new StatisticsType[0]);
	}
	
	public AutoSelectSettings.DeliveryType[] getDeliveryTypes()
	{
		return AutoSelectSettings.DeliveryType.values();
	}
	
	public Iterator<TrackingMetricAvailabilityState> getAvailabilityStates()
	{
		return mAvailabilityStates.iterator();
	}

	/**
	 * Any constant not listed reaches the default branch and throws an Error rather than returning
	 * a key.
	 */
	public String getOptionKey(
		final StatisticsType pStatisticsType
		)
	{
		switch (pStatisticsType)
		{
			case CLICK_RATE:
				return "abSplitJobs/editAutoSelectSettings.option.autoSelectByClickRate";
			case VIEW_RATE:
				return "abSplitJobs/editAutoSelectSettings.option.autoSelectByViewRate";
			case SHARE_COUNT: 
				return "abSplitJobs/editAutoSelectSettings.option.autoSelectByShareCount";	
			default: 
				throw new Error("Unsupported SelectType");
		}
	}
	
	public String getErrorKey(
		final StatisticsType pStatisticsType
		)
	{
		switch (pStatisticsType)
		{
			case CLICK_RATE:
				return "abSplitJobs/editAutoSelectSettings.err.autoSelectByClickRateNotSupported";
			case VIEW_RATE:
				return "abSplitJobs/editAutoSelectSettings.err.autoSelectByViewRateNotSupported";
			case SHARE_COUNT: 
				return "abSplitJobs/editAutoSelectSettings.err.autoSelectByShareCountNotSupported";	
			default: 
				throw new Error("Unsupported SelectType");
		}
	}

	/**
	 * VIA_DROP_INS_ONLY is shown with the "unknown" key and image.
	 */
	public String getOptionKey(
		final TrackingMetricAvailabilityState pState
		)
	{
		switch (pState)
		{
			case SUPPORTED:
				return "abSplitJobs/editAutoSelectSettings.option.autoSelectSupported";
			case NOT_SUPPORTED:
				return "abSplitJobs/editAutoSelectSettings.option.autoSelectNotSupported";
			case VIA_DROP_INS_ONLY: 
				return "abSplitJobs/editAutoSelectSettings.option.autoSelectUnknown";	
			default: 
				throw new Error("Unsupported State");
		}
	}
	
	public String getImage(
		final TrackingMetricAvailabilityState pState
		)
	{
		switch (pState)
		{
			case SUPPORTED:
				return "abSplit.autoSelectSupported";
			case NOT_SUPPORTED:
				return "abSplit.autoSelectNotSupported";
			case VIA_DROP_INS_ONLY: 
				return "abSplit.autoSelectUnknown";
			default: 
				throw new Error("Unsupported State");
		}
	}

	/**
	 * True when at least one statistics type is supported by every variant.
	 */
	public boolean isAutoSelectPossible()
	{
		return !mStatisticsTypes.isEmpty();
	}
	
	/**
	 * True when refresh removed at least one type.
	 */
	public boolean isNotAllStatisticsTypesAllowed()
	{
		return (mStatisticsTypes.size() < StatisticsType.values().length);
	}

	public boolean isStatisticsTypeVisible(
		final StatisticsType pStatisticsType
		)
	{
		return mStatisticsTypes.contains(pStatisticsType);
	}
	
	public boolean isStatisticsTypeAllowed(
		final StatisticsType pStatisticsType
		)
	{
		return mStatisticsTypes.contains(pStatisticsType);
	}

	public boolean isAutomatic()
	{
		return mAutomatic;
	}

	public void setAutomatic(boolean pAutomatic)
	{
		mAutomatic = pAutomatic;
	}

	public String getStatisticsType()
	{
		return mStatisticsType;
	}

	public void setStatisticsType(String pStatisticsType)
	{
		mStatisticsType = pStatisticsType;
	}
	
	/**
	 * The name is "field_" followed by the type's toString() value.
	 */
	public String getFieldName(
		final StatisticsType pStatisticsType 
		)
	{
		return "field_" + pStatisticsType.toString();
	}
}
