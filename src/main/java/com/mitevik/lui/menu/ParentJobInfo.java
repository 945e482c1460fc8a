/*
 * Read-only accessors for a parent job's main job ID and its state flags.
 */
package com.mitevik.lui.menu;

public interface ParentJobInfo
{
	public String getMainJobID();
	public boolean isSplitCompleted();
	public boolean isMainJobAuthorized();
	public boolean isIndividualVariantDelivery();
	public boolean isReopenPossible();
	public boolean isClosePossible();
}
