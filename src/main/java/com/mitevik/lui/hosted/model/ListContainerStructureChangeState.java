/*
 * Extends the structure-change comparison with a flag recording whether the dataset has
 * categories. When the flag differs from the old state, the member area page is added to the pages
 * the superclass found affected, or becomes the only affected page.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.PageKey;

import java.util.EnumSet;

public class ListContainerStructureChangeState extends HostedObjectStructureChangeState
{
	private boolean mDatasetHasCategories;
	
	public ListContainerStructureChangeState(UserColumns userColumns, boolean datasetHasCategories)
	{
		super(userColumns);
		mDatasetHasCategories = datasetHasCategories;
	}
	
	public EnumSet<PageKey> getPagesAffectedByChange(HostedObjectStructureChangeState oldState)
	{
		// The old state must be a ListContainerStructureChangeState, otherwise the cast throws
		// ClassCastException.
		ListContainerStructureChangeState lclOldState = (ListContainerStructureChangeState)oldState;
		EnumSet<PageKey> pagesAffected = super.getPagesAffectedByChange(lclOldState);
		if (lclOldState.mDatasetHasCategories != mDatasetHasCategories)
		{
			// The superclass may return null for no affected pages, so a new set is created
			// instead of adding to null.
			if (pagesAffected != null)
			{
				pagesAffected.add(PageKey.MEMBER_AREA_PAGE);
			} else {
				pagesAffected = EnumSet.of(PageKey.MEMBER_AREA_PAGE);
			}
		}
		return pagesAffected;
	}
}
