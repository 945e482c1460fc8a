/*
 * Validates style attributes against fixed supported and required sets given at construction. It
 * declares neither allowed control types nor a default type.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class SimpleAttributeListValidator extends AttributeValidator {
	/**
	 * Shared instance with no name and empty supported and required sets.
	 */
	public static final SimpleAttributeListValidator DUMMY = new SimpleAttributeListValidator();
	protected HashSet<CustomizableControlStyleAttributeBase> mSupportedAttributes;
	protected HashSet<CustomizableControlStyleAttributeBase> mRequiredAttributes;

	SimpleAttributeListValidator() {
		this(null, null);
	}

	SimpleAttributeListValidator(String name) {
		this(name, null);
	}

	/**
	 * With only one set given, every supported attribute is also required.
	 */
	SimpleAttributeListValidator(String name, EnumSet<CustomizableControlStyleAttribute> allAttributes) {
		this(name, allAttributes, allAttributes);
	}

	SimpleAttributeListValidator(String name, EnumSet<CustomizableControlStyleAttribute> allAttributes,
			EnumSet<CustomizableControlStyleAttribute> requiredAttributes) {
		// The base receives no input type and false for both flags.
		super(name, null, false, false);

		// A null set becomes an empty one. The EnumSets are copied into new HashSets, so later
		// changes to the caller's sets do not reach this validator.
		mSupportedAttributes = allAttributes == null ? new HashSet<CustomizableControlStyleAttributeBase>() : new HashSet<CustomizableControlStyleAttributeBase>(allAttributes);
		mRequiredAttributes = requiredAttributes ==  null ? new HashSet<CustomizableControlStyleAttributeBase>() : new HashSet<CustomizableControlStyleAttributeBase>(requiredAttributes);
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
		return mSupportedAttributes;
	}

	@Override
	protected boolean isAttributeRequired(CustomizableControlStyleAttributeBase attr) {
		// Membership test only; an attribute outside the required set is optional.
		return mRequiredAttributes.contains(attr);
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
