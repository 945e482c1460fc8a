/*
 * Describes the input control for one exposed profile field and chooses its allowed control types
 * and system default style attributes by whether the field is the subscription status field. The
 * subscription status field takes both from SubscriptionStatusControlPlaceholder. Every other
 * field gets no allowed-type set and the text defaults for a required input. The constructor fills
 * mSystemDefaultAttributeValues for the current control type, then derives
 * mSystemDefaultControlType from a null-type lookup, and parses custom attributes and type only
 * after both are set.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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

/**
=====================================================================================
|
|   Special input element description
|
=====================================================================================
*/
public class ProfileFieldControlInfo extends ProfileFieldControlInfoBase
{
	@Override
	public EnumSet<CustomizableControlType> getAllowedTypes()
	{
		if ( mExposedProfileField.isSubscriptionStatus() )
		{
			return SubscriptionStatusControlPlaceholder.ALLOWED_TYPES;
		}

		return null;
	}

	@Override
	public ParsedAttributesBase createParsedAttributes()
	{
		return new ParsedAttributes( null );
	}

	@Override
	protected HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType( CustomizableControlType customControlType, ResourceBundle messageBundle, boolean remapClassesForAther )
	{
		if ( mExposedProfileField.isSubscriptionStatus() )
		{
			return SubscriptionStatusControlPlaceholder.getSystemDefaultAttributes( customControlType, messageBundle );
		}

		// For fields other than subscription status, the control type and message bundle are
		// ignored; only the remap flag reaches TextPlaceholder, and the input type is fixed to
		// REQUIRED.
		return TextPlaceholder.getSystemDefaultAttributes( UserColumnInputType.REQUIRED, remapClassesForAther );
	}

    public ProfileFieldControlInfo( final ExposedProfileFieldBase exposedElement, String inputName, ZCustomizableControlDisplayDetails displayDetails, ResourceBundle adminMessageBundle )
	{
		// The admin description key and the password flag both come from the exposed field; the
		// remaining flags are passed as false.
		super( exposedElement, inputName, exposedElement.getAdminDescriptionResourceKey(), displayDetails, adminMessageBundle, false, exposedElement.isPassword(), false );

		mSystemDefaultAttributeValues = getSystemDefaultAttributesForType( getCustomControlType(), adminMessageBundle, true );

		// A null control type asks for the defaults that do not depend on the chosen type, and the
		// type entry of that map names the default control type.
		HashMap<CustomizableControlStyleAttributeBase, String> defaultAttrsForType = getSystemDefaultAttributesForType( null, adminMessageBundle, true );
		String defaultType = defaultAttrsForType == null ? null : defaultAttrsForType.get( CustomizableControlStyleAttribute.type );
		// valueOf throws IllegalArgumentException if the stored text is not the exact name of a
		// CustomizableControlType constant.
		mSystemDefaultControlType = defaultType == null ? null : CustomizableControlType.valueOf( defaultType );

		// Runs last, so parsing can rely on both default fields already being filled.
		parseCustomAttributesAndType();
	}
}
