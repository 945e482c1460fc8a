/*
 * Display settings for the details report. refresh snapshots the preferred columns and the
 * ordering from the preferences, and isOutdated reports true as soon as the current preferences
 * differ from that snapshot. The selected data source ID is held separately and does not take part
 * in that check.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.v08.DetailsReportOrderBy;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class DetailsResultDisplaySettings extends ResultDisplaySettings {
	
	public DetailsResultDisplaySettings(int pSeqNo, HttpSession pSession) {
		super(pSeqNo, pSession);
	}

	private Vector<String> mPreferredColumns;
	private DetailsReportOrderBy mOrderBy;
	
	/**
	 * An empty string until setDataSourceId is called.
	 */
	private String mSelectedDataSource = ""; 
	
	@Override
	public boolean isOutdated() {

		if (
				!Util.areObjectsEqual(
						ReportPreferencesForm.getPreferredDetailsReportColumns(
							mPreferences
						),
						mPreferredColumns
				)
				|| !Util.areObjectsEqual(
					DetailsReportOrderBy.getFromPreferences(
						mPreferences
					),
					mOrderBy
				)
		) {
			return true;
		}
		return false;		
	}
	
	@Override
	public void refresh(
			ReportResultPeriod pPeriod,
			ReportResultPeriod.IntervalSize pSize) {

		super.refresh(pPeriod, pSize);
		// The snapshot uses the cloned column list, while isOutdated reads the uncloned one.
		// Changes made in place to the preference list therefore still show up as a difference.
		mPreferredColumns = 
			ReportPreferencesForm.getClonedPreferredDetailsReportColumns(
				mPreferences
			);
		mOrderBy = DetailsReportOrderBy.getFromPreferences(mPreferences);
	}

	public Vector<String> getPreferredColumns() {
		return mPreferredColumns;
	}
	
	public DetailsReportOrderBy getOrderBy() {
		return mOrderBy;
	}
	
	public void setDataSourceId(String pId) {
		mSelectedDataSource = pId;
	}
	
	public String getDataSourceId() {
		return mSelectedDataSource;
	}

}
