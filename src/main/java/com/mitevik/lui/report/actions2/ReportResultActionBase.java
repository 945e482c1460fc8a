/*
 * Holds request parameters shared by report result actions, set through the setters.
 * ReportResultAction reads mDataSourceID and mShowHide to pick the data source to show or hide.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lui.actions2.LUIStruts2ActionBase;

public class ReportResultActionBase extends LUIStruts2ActionBase {

	protected boolean mDiscardResultBuffer;
	protected String mDataSourceID;
	protected boolean mShowHide;
	protected boolean mJobValueDataSource;

	public ReportResultActionBase() {
		super();
	}

	public void setDiscardResultBuffer(boolean aDiscardResultBuffer) {
		this.mDiscardResultBuffer = aDiscardResultBuffer;
	}

	public void setDataSourceID(String aDataSourceID) {
		this.mDataSourceID = aDataSourceID;
	}

	public void setShowHide(boolean aShowHide) {
		this.mShowHide = aShowHide;
	}

	public void setJobValueDataSource(boolean pJobValueDataSource) {
		this.mJobValueDataSource = pJobValueDataSource;
	}

}
