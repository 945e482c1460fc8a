/*
 * Customizable input control tied to one exposed profile field, kept in a public final field.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.CustomizableInputControl;

public class ProfileFieldInputControl extends CustomizableInputControl
{
    public final ExposedProfileField mExposedProfileField;

    public ProfileFieldInputControl(ExposedProfileField mExposedProfileField)
    {
        this.mExposedProfileField = mExposedProfileField;
    }
}
