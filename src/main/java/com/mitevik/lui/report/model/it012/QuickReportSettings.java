/*
 * Deprecated holder for quick report options: a report type, a quick report data source
 * definition, flags for adding sent, bounced and unbounced count data sources, and a flag for
 * including the full auto-repeat chain. The only constructor throws UnsupportedOperationException
 * for any mail job and user, so no instance is created through it. All setters are private, and
 * every accessor and setter is synchronized on the instance.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import java.io.Serializable;

@Deprecated
public class QuickReportSettings 
	extends LUIActionFormModelBase 
	implements Serializable
{
	private static final long serialVersionUID = 5587661740477519095L;

	/**
	 * Exposed as a constant for callers; the field mType is set only through the private setmType.
	 */
	public static final ReportType DEFAULT_TYPE = ReportType.DISTRIBUTION;
	
	private ReportType mType;
	
	private ZQuickReportDataSourceDefinition mDataSources;
	
	private boolean mAddSentCountDataSource;
	
	private boolean mAddBouncedCountDataSource;
	
	private boolean mAddUnbouncedCountDataSource;

	private boolean mIncludeFullAutoRepeatChain;
	
	public QuickReportSettings(
		MailJob mailJob, 
		User user
	)
	{
        // Thrown unconditionally before any field is set, and neither argument is read.
        throw new UnsupportedOperationException();
	}
	
	public synchronized ReportType getmType() {
		return mType;
	}

	private synchronized void setmType(ReportType mType) {
		this.mType = mType;
	}

	public synchronized ZQuickReportDataSourceDefinition getmDataSources() {
		return mDataSources;
	}

	private synchronized void setmDataSources(
		ZQuickReportDataSourceDefinition dataSources) {
		this.mDataSources = dataSources;
	}

	public synchronized boolean ismAddSentCountDataSource() {
		return mAddSentCountDataSource;
	}

	private synchronized void setmAddSentCountDataSource(
		boolean addSentCountDataSource) {
		this.mAddSentCountDataSource = addSentCountDataSource;
	}

	public synchronized boolean ismAddBouncedCountDataSource() {
		return mAddBouncedCountDataSource;
	}

	private synchronized void setmAddBouncedCountDataSource(
		boolean addBouncedCountDataSource) {
		this.mAddBouncedCountDataSource = addBouncedCountDataSource;
	}

	public synchronized boolean ismAddUnbouncedCountDataSource() {
		return mAddUnbouncedCountDataSource;
	}

	private synchronized void setmAddUnbouncedCountDataSource(
		boolean addUnbouncedCountDataSource) {
		this.mAddUnbouncedCountDataSource = addUnbouncedCountDataSource;
	}

	public synchronized boolean ismIncludeFullAutoRepeatChain() {
		return mIncludeFullAutoRepeatChain;
	}

	private synchronized void setmIncludeFullAutoRepeatChain(
		boolean includeFullAutoRepeatChain) 
	{
		this.mIncludeFullAutoRepeatChain = includeFullAutoRepeatChain;
	}
}
