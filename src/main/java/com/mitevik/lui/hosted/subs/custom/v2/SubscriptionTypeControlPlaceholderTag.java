/*
 * JSP tag that creates a SubscriptionTypeControlPlaceholder. It passes on its own index flag
 * together with the shared tag fields and the page tag's block tag and draft flag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class SubscriptionTypeControlPlaceholderTag extends PropertyPlaceholderBaseTag
{
	/**
	 * Stays false until setIndexAvailable is called, so index options are left out by default.
	 */
	private boolean mIndexAvailable;

	public SubscriptionTypeControlPlaceholderTag()
	{
		setPlaceholderRequired(true);	// this placeholder is always required
		// The input type also defaults to REQUIRED.
		setInputType(UserColumnInputType.REQUIRED.toString());
	}

	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentBlockTag)
	{
		return new SubscriptionTypeControlPlaceholder(
			mName,
			mForm,
			mProperty,
			mIndexAvailable,
			mPlaceholderRequired,
			mInputType,
			mDisabled,
			mVariableDisabledState,
			mDefaultAttributes,
			mDescriptionKey,
			mPageTag.isDraftBlockContentResolverNeeded(),
			mPageTag.getBlockTag());
	}

	public void setIndexAvailable(boolean indexAvailable)
	{
		mIndexAvailable = indexAvailable;
	}
}
