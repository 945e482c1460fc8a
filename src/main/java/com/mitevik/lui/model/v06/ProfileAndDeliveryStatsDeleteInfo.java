/*
 * Carries a job's id, table index, hosting flag and highest subscriber index for a staged
 * deletion, plus a mutable next step.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

import java.io.Serializable;

public class ProfileAndDeliveryStatsDeleteInfo implements Serializable {
	
	private static final long serialVersionUID = 6386662253804398634L;
	
	public final @NotNull String mJobID;
	
	public final int mTableIndex;
	
	public final boolean mIsHosted;
	
	public final int mMaxSubscriberIndex;

	public enum NextStep {
		@Deprecated PROFILE,
		DELIVERY_STATS,
		HOSTED_BOUNCE_STATS
	}
	
	/**
	 * Starts at DELIVERY_STATS, so the deprecated PROFILE step is not the default; the setter may
	 * also set it to null.
	 */
	@Nullable private NextStep mNextStep = NextStep.DELIVERY_STATS;
	
	public ProfileAndDeliveryStatsDeleteInfo(
		@NotNull String jobID,
		int tableIndex, boolean isHosted, int maxSubscriberIndex) {
		
		this.mJobID = jobID;
		this.mTableIndex = tableIndex;
		this.mIsHosted = isHosted;
		this.mMaxSubscriberIndex = maxSubscriberIndex;
		
	}
	
	@Nullable public NextStep getNextStep() { return this.mNextStep; }
	/**
	 * The parameter name shadows the enum type name inside this method.
	 */
	public void setNextStep(@Nullable NextStep NextStep) {
		this.mNextStep = NextStep;
	}
}
