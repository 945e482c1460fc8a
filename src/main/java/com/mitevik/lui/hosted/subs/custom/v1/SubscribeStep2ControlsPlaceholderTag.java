/*
 * JSP tag that picks the step-two controls placeholder. When fieldsIncluded is set it builds a
 * ReplaceWithBodyPlaceholder. Otherwise it builds a SubscribeStep2ControlsPlaceholder with the
 * disabled argument always false, so the enabled preview text key is used.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class SubscribeStep2ControlsPlaceholderTag
extends PlaceholderBaseTag
{
	private boolean mFieldsIncluded;

	public void setFieldsIncluded(boolean pFieldsIncluded) {
		mFieldsIncluded = pFieldsIncluded;
	}

	public SubscribeStep2ControlsPlaceholderTag() {
		// Set in the constructor, so every instance is available in templates whatever attributes
		// are later applied.
		setAvailableInTemplate(true);
	}
	
	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag pContainer)
	{
		return
			mFieldsIncluded?
				new ReplaceWithBodyPlaceholder(
					mName, 
					mPlaceholderRequired,
					mDescriptionKey,
					mPageTag.isDraftBlockContentResolverNeeded(), 
					mPageTag.getBlockTag()
				)
				:
				new SubscribeStep2ControlsPlaceholder(
					mName,
					false,
					mPlaceholderRequired,
					mDescriptionKey,
					mPageTag.isDraftBlockContentResolverNeeded(), 
					mPageTag.getBlockTag()
				)
		;
	}

}
