/*
 * Customizable input control that also holds the exposed profile field it was created for, fixed
 * at construction.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.CustomizableInputControl;

public class ProfileFieldInputControl extends CustomizableInputControl
{
	public final ExposedProfileField mExposedProfileField;

	public ProfileFieldInputControl( ExposedProfileField mExposedProfileField )
	{
		super();
		this.mExposedProfileField = mExposedProfileField;
	}

}
