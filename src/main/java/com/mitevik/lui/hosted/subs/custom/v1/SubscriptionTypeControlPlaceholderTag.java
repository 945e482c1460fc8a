package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

/**
 * Tag that creates {@link SubscriptionTypeControlPlaceholder} placeholders in
 * the list builder templates.
 * 
 */
public class SubscriptionTypeControlPlaceholderTag extends PropertyPlaceholderBaseTag
{
	/**
	 * Stays false unless the tag sets indexAvailable, so index types are then not offered.
	 */
	private boolean mIndexAvailable;

	/**
	 * Every instance starts as a required placeholder with input type REQUIRED.
	 */
	public SubscriptionTypeControlPlaceholderTag()
	{
		setPlaceholderRequired(true);
		setInputType(UserColumnInputType.REQUIRED.toString());
	}

	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag content)
	{
		// The draft flag and block tag come from the enclosing page tag, which must be set before
		// this is called.
		return new SubscriptionTypeControlPlaceholder(mName, mForm, mProperty, mIndexAvailable, mPlaceholderRequired, mInputType,
				mDisabled, mVariableDisabledState, mDefaultAttributes, mDescriptionKey,
				mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
	}

	/**
	 * Sets the <code>indexAvailable</code> placeholder property.
	 * 
	 * @param indexAvailable
	 *            whether the index subscription types are offered.
	 */
	public void setIndexAvailable(boolean indexAvailable)
	{
		mIndexAvailable = indexAvailable;
	}
}
