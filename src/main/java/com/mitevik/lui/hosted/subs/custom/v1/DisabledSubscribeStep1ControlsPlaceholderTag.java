/*
 * Hidden tag, available in templates, that chooses its placeholder from mFieldsIncluded. Without
 * fields it builds a SubscribeStep1ControlsPlaceholder in draft mode; with fields it builds a
 * ReplaceWithBodyPlaceholder. Both receive the tag's name, required flag and description key, plus
 * the page tag's draft flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class DisabledSubscribeStep1ControlsPlaceholderTag
extends PlaceholderBaseTag
{

	/**
	 * Defaults to false, so unless setFieldsIncluded(true) is called, the step-1 controls
	 * placeholder is produced.
	 */
	private boolean mFieldsIncluded;

	public DisabledSubscribeStep1ControlsPlaceholderTag() {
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
	public PlaceholderBase createPlaceholder(final PlaceholderContainerTag aBlockTag) {
		// mPageTag must be set before this runs, since both branches read its draft flag and block
		// tag.
		if(!mFieldsIncluded) {
			return(
				new SubscribeStep1ControlsPlaceholder(
					mName,
					true, // aDraftMode
					mPlaceholderRequired,
					mDescriptionKey,
					mPageTag.isDraftBlockContentResolverNeeded(),
					mPageTag.getBlockTag()
				)
			);
		} else {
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
}
