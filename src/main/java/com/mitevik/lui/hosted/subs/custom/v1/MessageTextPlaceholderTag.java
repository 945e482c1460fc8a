/*
 * Tag that creates a MessageTextPlaceholder from its description key and the page tag's
 * draft-resolver flag and block tag; the container tag is not used.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class MessageTextPlaceholderTag
    extends MessagePlaceholderTag
{
	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag aContainerTag)
	{
		return new MessageTextPlaceholder(
			mDescriptionKey,
			mPageTag.isDraftBlockContentResolverNeeded(),
			mPageTag.getBlockTag());
	}

}
