/*
 * JSP tag that creates an F2FUserMessagePlaceholder, combining the inherited form, property and
 * description settings with its own emptyValuePlaceholderText attribute.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class F2FUserMessagePlaceholderTag 
	extends PropertyPlaceholderBaseTag 
{

	/**
	 * Set through the tag attribute setter. It stays null when the page omits the attribute and is
	 * passed on unchanged.
	 */
	private String mEmptyValuePlaceholderText;

	@Override
	public PlaceholderBase createPlaceholder(
		PlaceholderContainerTag containerTag
	)
	{

		PlaceholderBase rv =
			new F2FUserMessagePlaceholder(
				mName, 
				mForm,
				mProperty,
				mPlaceholderRequired, 
				mEmptyValuePlaceholderText,
				mDefaultAttributes,
				mDescriptionKey, 
				mPageTag.isDraftBlockContentResolverNeeded(), 
				mPageTag.getBlockTag()
			);

		return rv;

	}

	public void setEmptyValuePlaceholderText(String emptyValuePlaceholderText) {

		mEmptyValuePlaceholderText = emptyValuePlaceholderText;
	
	}

}
