/*
 * Page tag that builds a mail header style control placeholder from its attribute fields, starting
 * with the input type REQUIRED.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class MailHeaderStyleControlPlaceholderTag extends PropertyPlaceholderBaseTag
{
	public MailHeaderStyleControlPlaceholderTag()
	{
		setInputType(UserColumnInputType.REQUIRED.toString());
	}
	
	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag pageTag)
	{
		// The draft-resolver flag and the block tag come from the mPageTag field, not from the
		// pageTag argument.
		return new MailHeaderStyleControlPlaceholder(mName, mForm, mProperty, mPlaceholderRequired, mInputType, mDisabled, mVariableDisabledState, mDefaultAttributes, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
	}
	
}
