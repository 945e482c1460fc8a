/*
 * Contract for wizard pages that append their own section to the setup summary.
 */
package com.mitevik.setup.alone.form;

import com.mitevik.setup.alone.AloneSetupData;

public interface SummaryAware
{
	public abstract String getmSummary(AloneSetupData ad);
}
