/*
 * Display settings for distribution reports that, on refresh with a period, precompute formatted
 * timestamps of the interval borders. The list holds the period start followed by every right
 * border. For a period split into three intervals it therefore has four entries, and entry k for k
 * ≥ 1 is the right border of interval k-1.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class DistributionResultDisplaySettings extends ResultDisplaySettings {

	private Vector<String> mIntervalBorderTimeStamps;
	
	public DistributionResultDisplaySettings(
		String pLanguage,
		User pUser,
		Locale pLocale) {

		super(pLanguage, pUser, pLocale);
	}
	
	public DistributionResultDisplaySettings(
		String pID,
		HttpSession pSession) {
		
		super(pID, pSession);
	}
	
	public DistributionResultDisplaySettings(
		int pSeqNo,
		HttpSession pSession) {
		
		super(pSeqNo, pSession);
	}
	
	@Override
	public void refresh(
		ReportResultPeriod pPeriod,
		ReportResultPeriod.IntervalSize pSize) 

	{
		// The period and interval size are handled here instead of being passed on to the
		// superclass.
		super.refresh(null, null);
		// With a null period the timestamps from the previous refresh are kept unchanged.
		if (pPeriod != null) {
			try {
				Vector<Long> intervalBoundaries = 
					pPeriod.calculateRightIntervalBorders(
						mPreferences,
						mLocale,
						pSize,
						1000
					);
				// Inserting at index 0 shifts every right border up by one position.
				intervalBoundaries.add(0, pPeriod.mZonedFrom.toInstant().toEpochMilli());
			
				mIntervalBorderTimeStamps = new Vector<String>();
				for (Long rightBorder : intervalBoundaries) {
					mIntervalBorderTimeStamps.add(
						DateUtil.getDateTimeString(
							rightBorder, 
							mPreferences, 
							mBundle
						)
					);
				}
			}
			catch (ReportResultPeriod.TooManyIntervalsException ex) {
				
				throw new Error("Not supposed to happen");
			}
		}
	}
	
	public String getIntervalBorderTimeStamp(int pIndex) {
		// Throws NullPointerException before any refresh with a period, and
		// IndexOutOfBoundsException for an index outside the border list.
		return mIntervalBorderTimeStamps.get(pIndex);
	}
}
