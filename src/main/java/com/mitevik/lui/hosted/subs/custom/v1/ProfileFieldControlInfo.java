/*
 * Describes the control for an exposed profile field. The constructor looks up system default
 * attributes for the field's own control type, and again for no type. The type named in the second
 * lookup becomes the default control type, and the custom attributes and type are parsed last.
 * Subscription-status fields use SubscriptionStatusControlPlaceholder defaults and allowed types;
 * other fields use text defaults for a required input and have no allowed-type set.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ProfileFieldControlInfo extends ProfileFieldControlInfoBase
{

    public ProfileFieldControlInfo(ExposedProfileFieldBase mProfileField, String mDefaultAttributeList, ZCustomizableControlDisplayDetails mDetails, ResourceBundle mResourceBundle)
    {
        // The password flag comes from the profile field, while the two other boolean flags are
        // fixed to false.
        super(mProfileField, mDefaultAttributeList, mProfileField.getAdminDescriptionResourceKey(), mDetails, mResourceBundle, false, mProfileField.isPassword(), false);
        mSystemDefaultAttributeValues = getSystemDefaultAttributesForType(getCustomControlType(), mResourceBundle, true);
        HashMap<CustomizableControlStyleAttributeBase, String> mSystemDefaultTypeAttributes = getSystemDefaultAttributesForType(null, mResourceBundle, true);
        // The type value must exactly match a CustomizableControlType constant name, or valueOf
        // throws IllegalArgumentException. A missing map or value leaves the default control type
        // null.
        String mSystemDefaultTypeName = mSystemDefaultTypeAttributes != null ? mSystemDefaultTypeAttributes.get(CustomizableControlStyleAttribute.type) : null;
        mSystemDefaultControlType = mSystemDefaultTypeName == null ? null : CustomizableControlType.valueOf(mSystemDefaultTypeName);
        parseCustomAttributesAndType();
    }

    @Override
    public ParsedAttributesBase  createParsedAttributes()
    {
        return new ParsedAttributes(null);
    }

    @Override
    protected HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType(CustomizableControlType mType, ResourceBundle mResourceBundle, boolean mCheckDefaults)
    {
        if(mExposedProfileField.isSubscriptionStatus())
            return SubscriptionStatusControlPlaceholder.getSystemDefaultAttributes(mType, mResourceBundle);
        else
            return TextPlaceholder.getSystemDefaultAttributes(UserColumnInputType.REQUIRED, false, mCheckDefaults);
    }

    @Override
    public EnumSet<CustomizableControlType> getAllowedTypes()
    {
        return mExposedProfileField.isSubscriptionStatus() ? SubscriptionStatusControlPlaceholder.ALLOWED_TYPES : null;
    }
}
