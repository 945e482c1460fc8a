/*
 * Abstract petrifiable model bean for report period settings, whose subclasses expose a
 * replaceable ReportResultPeriod and say whether the period is fixed.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.struts.PetrifiableModelBean;

public abstract class ReportResultPeriodSettingsBase extends PetrifiableModelBean {

	public abstract ReportResultPeriod getReportResultPeriod();

	public abstract void setReportResultPeriod(ReportResultPeriod reportResultPeriod);
	
	public abstract boolean isFixedPeriod();
	
}
