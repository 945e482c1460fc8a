/*
 * Builds a MessageTitlePlaceholder from this tag's description key, passing the page tag's
 * draft-resolver flag and its block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class MessageTitlePlaceholderTag extends MessagePlaceholderTag {
	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag containerTag) {
		return new MessageTitlePlaceholder(mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag());
	}

}
