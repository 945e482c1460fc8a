/*
 * Holds the settings for a job report: the data source definition, how results are calculated,
 * whether sums are unique, and the interval size and accumulation of the distribution. Every
 * setter first checks ismPetrified() from PetrifiableModelBean and throws PetrificationException
 * if the bean is petrified, so values can only change before petrification. Getters have no such
 * check. The copy constructor gives each copy its own top-level data source definition object.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;

public class JobReportSettings
	extends
		PetrifiableModelBean
{
	private static final long serialVersionUID = -8521706937222894083L;

	private JobReportDataSourceDefinition mDataSources;

	private ResultCalculationType mResultCalculationType = ResultCalculationType.TOTAL;

	private boolean mUniqueSum = true;

	private ReportResultPeriod.IntervalSize mDistributionIntervalSize = ReportResultPeriod.IntervalSize.HOUR;
	
	private boolean mDistributionAccumulated = true;
	
	public JobReportSettings(
	)
	{
		super();
		// The no-argument definition starts with JOBS_AND_VARIANTS_SEPARATELY, content variant ref
		// -1 and separate per device type. Only the open rate and click rate settings are present;
		// every other settings field is null.
		this.mDataSources = new JobReportDataSourceDefinition();
	}

	public JobReportSettings(
		JobReportSettings original
	)
	{
		super();
		// A new definition is built so the copy does not share the top-level object. That
		// definition's copy constructor assigns the nested settings objects by reference, so both
		// definitions point to the same settings instances.
		this.mDataSources = new JobReportDataSourceDefinition(original.mDataSources);
		this.mResultCalculationType = original.mResultCalculationType;
		this.mUniqueSum = original.mUniqueSum;
		this.mDistributionIntervalSize = original.mDistributionIntervalSize;
		this.mDistributionAccumulated = original.mDistributionAccumulated;
	}

	public JobReportDataSourceDefinition getDataSources(
	)
	{
		return this.mDataSources;
	}

	public void setDataSources(
		JobReportDataSourceDefinition dataSources
	)
	{
		if(this.ismPetrified())
		{
			throw new PetrificationException();
		}

		this.mDataSources = dataSources;
	}

	public ResultCalculationType getResultCalculationType(
	)
	{
		return this.mResultCalculationType;
	}

	public void setResultCalculationType(
		ResultCalculationType resultCalculationType
	)
	{
		if(this.ismPetrified())
		{
			throw new PetrificationException();
		}

		this.mResultCalculationType = resultCalculationType;
	}

	public boolean isUniqueSum(
	)
	{
		return this.mUniqueSum;
	}

	public void setUniqueSum(
		boolean sum
	)
	{
		if(this.ismPetrified())
		{
			throw new PetrificationException();
		}

		this.mUniqueSum = sum;
	}

	public ReportResultPeriod.IntervalSize getDistributionIntervalSize(
	)
	{
		return this.mDistributionIntervalSize;
	}

	public void setDistributionIntervalSize(
		ReportResultPeriod.IntervalSize distributionIntervalSize
	)
	{
		if(this.ismPetrified())
		{
			throw new PetrificationException();
		}

		this.mDistributionIntervalSize = distributionIntervalSize;
	}

	public boolean isDistributionAccumulated(
	)
	{
		return this.mDistributionAccumulated;
	}

	public void setDistributionAccumulated(
		boolean distributionAccumulated
	)
	{
		if(this.ismPetrified())
		{
			throw new PetrificationException();
		}

		this.mDistributionAccumulated = distributionAccumulated;
	}
}
