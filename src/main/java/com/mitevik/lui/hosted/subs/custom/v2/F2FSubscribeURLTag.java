/*
 * JSP tag that builds an F2FSubscribeURLPlaceholder from its name, required flag and description
 * key, plus the enclosing page tag's draft resolver flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class F2FSubscribeURLTag extends PlaceholderBaseTag {

	@Override
	public PlaceholderBase createPlaceholder(
		PlaceholderContainerTag placeholderContainerTag
	)
	{

		PlaceholderBase rv =
			new F2FSubscribeURLPlaceholder(
				mName, 
				mPlaceholderRequired, 
				mDescriptionKey, 
				mPageTag.isDraftBlockContentResolverNeeded(), 
				mPageTag.getBlockTag()
			)
			;

		return rv;

	}

}
