/*
 * Tag that builds a MandatoryFieldMarkerPlaceholder from its own name and description key, and
 * from the page tag's draft-resolver flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class MandatoryFieldMarkerPlaceholderTag
    extends PlaceholderBaseTag
{
    @Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag aContainerTag)
	{
		return new MandatoryFieldMarkerPlaceholder(
			mName,
			mDescriptionKey,
			aContainerTag.getPlaceholder(),
			mPageTag.isDraftBlockContentResolverNeeded(),
			mPageTag.getBlockTag());
	}
}
