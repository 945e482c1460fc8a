/*
 * JSP tag that exposes a displayName attribute and builds a LabelPlaceholder from it, together
 * with its name, description key and the page tag's draft flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class LabelPlaceholderTag 
	extends PlaceholderBaseTag 
{

	private String mDisplayName;

	@Override
	public PlaceholderBase createPlaceholder(
		PlaceholderContainerTag placeholderContainerTag
	)
	{
		LabelPlaceholder rv = 
			new LabelPlaceholder(
				getName(), 
				getDescriptionKey(), 
				mDisplayName,
				mPageTag.isDraftBlockContentResolverNeeded(), 
				mPageTag.getBlockTag()
			);
		return rv;
	}
	public String getDisplayName() {
	
		return mDisplayName;
	
	}
	public void setDisplayName(String displayName) {
	
		mDisplayName = displayName;
	
	}

}
