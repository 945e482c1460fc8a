/*
 * JSP tag that builds a SubscriptionStatusControlPlaceholder from its own attribute fields and
 * from the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

/**
 * Tag that creates a <code>SubscriptionStatusControlPlaceholder</code> object.
 */
public class SubscriptionStatusControlPlaceholderTag extends PropertyPlaceholderBaseTag
{
	public SubscriptionStatusControlPlaceholderTag()
	{
		// The input type defaults to REQUIRED, and a later setInputType call replaces it.
		setInputType(UserColumnInputType.REQUIRED.toString());
	}

	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentBlockTag)
	{
		// The draft resolver flag and the block tag are read from mPageTag, so the page tag must
		// be set before this is called.
		return new SubscriptionStatusControlPlaceholder(
			mName,
			mForm,
			mProperty,
			mPlaceholderRequired,
			mInputType,
			mDisabled,
			mVariableDisabledState,
			mDefaultAttributes,
			mDescriptionKey,
			mPageTag.isDraftBlockContentResolverNeeded(),
			mPageTag.getBlockTag());
	}
}
