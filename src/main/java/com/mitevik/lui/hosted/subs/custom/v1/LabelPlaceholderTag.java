/*
 * JSP tag that holds a displayName attribute and turns it into a LabelPlaceholder. The draft flag
 * and block tag are taken from the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class LabelPlaceholderTag
		extends PlaceholderBaseTag
{
	private String mDisplayName;

	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
	{
		return new LabelPlaceholder(
				getName(),
				getDescriptionKey(),
				mDisplayName,
				mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag());
	}

	public String getDisplayName()
	{
		return this.mDisplayName;
	}

	/**
	 * Called by the JSP container with the tag attribute value; it has to be set before
	 * createPlaceholder runs, or a null name is passed on.
	 */
	public void setDisplayName(String aDisplayName)
	{
		this.mDisplayName = aDisplayName;
	}
}
