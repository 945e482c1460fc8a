package com.mitevik.lui.model.sysdropin;

/**
 * isLogicallyEqualProcessor decides when addProcessor reuses an existing merge field name.
 */
public interface RecipientSpecificDataToMergeValueProcessor
{
	/** returns value that will be used as merge value for this field. */
	public String getProcessedMergeValue(RecipientSpecificData data);

	/**
	 * @return true if another processor is same as this.
	 */
	public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor processor);
}
