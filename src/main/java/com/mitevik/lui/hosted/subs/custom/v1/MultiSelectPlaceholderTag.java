/*
 * Tag handler that builds a MultiSelectPlaceholder from the values its base tag collected, plus an
 * optional attribute name set through setAttrName.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class MultiSelectPlaceholderTag extends PropertyPlaceholderBaseTag
	{
	private String mAttrName;
	public MultiSelectPlaceholderTag()
		{
		}
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag parent)
		{
		// When setAttrName was never called, the placeholder name is also used as the attribute
		// name, and the draft-resolver flag and block tag come from the enclosing page tag.
		return new MultiSelectPlaceholder(mName, mForm, mProperty, mForceValueAttr, mDisabled, mVariableDisabledState, 
			mAttrName == null? mName : mAttrName, mPlaceholderRequired, 
			mInputType, mDescriptionKey, mDefaultAttributes, mPageTag.isDraftBlockContentResolverNeeded(), 
			mPageTag.getBlockTag());
		}
	
	public void setAttrName(
			String t)
		{
		mAttrName = t;
		}
	}
