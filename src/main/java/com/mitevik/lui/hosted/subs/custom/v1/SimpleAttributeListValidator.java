/*
 * Validator whose supported and required attributes are fixed when it is built, copied from enum
 * sets into hash sets. When only the supported set is given, every supported attribute also
 * becomes required. When neither is given, both sets are empty, so DUMMY supports no attribute. It
 * reports null both for the allowed control types and for the default type.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * Attribute validator with a fixed set of supported attributes and a fixed set
 * of required attributes, given as constants of the enum CustomizableControlStyleAttribute.
 */
public class SimpleAttributeListValidator extends AttributeValidator {
	// Use this for placeholders that won't allow *any* attributes
	public static final SimpleAttributeListValidator DUMMY = new SimpleAttributeListValidator();

	protected HashSet<CustomizableControlStyleAttributeBase>	mSupportedAttributes;
	protected HashSet<CustomizableControlStyleAttributeBase>	mRequiredAttributes;

	SimpleAttributeListValidator() {
		this(null, null);
	}

	SimpleAttributeListValidator(String pPlaceholderName) {
		this(pPlaceholderName, null);
	}

	SimpleAttributeListValidator(
		String pPlaceholderName, EnumSet<CustomizableControlStyleAttribute> pSupportedAttributes
	) {
		// Passing the same set twice makes each supported attribute mandatory; use the
		// three-argument constructor if some attributes should be optional.
		this(pPlaceholderName, pSupportedAttributes, pSupportedAttributes);
	}

	SimpleAttributeListValidator(
		String pPlaceholderName, EnumSet<CustomizableControlStyleAttribute> pSupportedAttributes,
		EnumSet<CustomizableControlStyleAttribute> pRequiredAttributes
	) {
		// No input type, and both disabled flags are false, because these validators are not tied
		// to a user column.
		super(pPlaceholderName, null, false, false);

		// A null set becomes an empty one. Copying means later changes to the caller's EnumSet do
		// not alter this validator.
		mSupportedAttributes = pSupportedAttributes == null ?
			new HashSet<CustomizableControlStyleAttributeBase>() :
			new HashSet<CustomizableControlStyleAttributeBase>(pSupportedAttributes);

		mRequiredAttributes = pRequiredAttributes == null ?
			new HashSet<CustomizableControlStyleAttributeBase>() :
			new HashSet<CustomizableControlStyleAttributeBase>(pRequiredAttributes);
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
		return mSupportedAttributes;
	}

	@Override
	protected boolean isAttributeRequired(CustomizableControlStyleAttributeBase pAttribute) {
		return mRequiredAttributes.contains(pAttribute);
	}

	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes() {
		return null;
	}

	@Override
	public CustomizableControlType getDefaultType() {
		return null;
	}
}
