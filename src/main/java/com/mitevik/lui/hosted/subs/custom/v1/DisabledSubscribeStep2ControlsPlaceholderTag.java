/*
 * Hidden tag, available in templates, that chooses its placeholder from mFieldsIncluded. Without
 * fields it returns a SubscribeStep2ControlsPlaceholder in draft mode; otherwise it returns a
 * ReplaceWithBodyPlaceholder. Both receive the tag's name, required flag and description key, plus
 * the page tag's draft flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

/**
 * Tag for the disabledSubscribeStep2Controls placeholder.
 */
public class DisabledSubscribeStep2ControlsPlaceholderTag
extends PlaceholderBaseTag
{

	/**
	 * Defaults to false, so the step-2 controls placeholder is produced unless
	 * setFieldsIncluded(true) was called.
	 */
	private boolean mFieldsIncluded;

	public DisabledSubscribeStep2ControlsPlaceholderTag() {
		setAvailableInTemplate(true);
		setHiddenInTree(true);
	}

	public void setFieldsIncluded(final boolean aFieldsIncluded) {
		mFieldsIncluded = aFieldsIncluded;

	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag#createPlaceholder(com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag)
	 */
	@Override
	public PlaceholderBase createPlaceholder(
		final PlaceholderContainerTag aBlockTag
	)
	{
		// The draft-mode argument is always true here, independent of the page tag's draft flag
		// passed two positions later.
		if(!mFieldsIncluded) {
			return(
				new SubscribeStep2ControlsPlaceholder(
					mName,
					true, // aDraftMode
					mPlaceholderRequired,
					mDescriptionKey,
					mPageTag.isDraftBlockContentResolverNeeded(),
					mPageTag.getBlockTag()
				)
			);
		}
		return(
			new ReplaceWithBodyPlaceholder(
				mName,
				mPlaceholderRequired,
				mDescriptionKey,
				mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag()
			)
		);
	}
}
