/*
 * Customizable control backed by an exposed profile field, whose validator stands in for one of
 * the control's own.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;

import java.util.ResourceBundle;

public abstract class ProfileFieldControlInfoBase extends CustomizableControlInfo {
	
	public final ExposedProfileFieldBase mExposedProfileField;

	
	

	protected ProfileFieldControlInfoBase(
			ExposedProfileFieldBase exposedProfileField,
			String slotControlID, String name, ZCustomizableControlDisplayDetails attributes, 
			ResourceBundle subscriberPagesBundle, boolean disabled, boolean readOnly, boolean readOnlyTextField) {
		super(slotControlID, name, attributes, subscriberPagesBundle, disabled, readOnly, readOnlyTextField);
		mExposedProfileField = exposedProfileField;
	}
	
	@Override
	protected AttributeValidatorBase defineAndInitValidator() {
		// Takes the profile field's validator instead of building one.
		AttributeValidatorBase result = mExposedProfileField.getValidator();
		// Resets the validator's type to its default each time the validator is defined.
		result.setType(result.getDefaultType());
		return result;
	}

	@Override
	public AttributeValidatorBase getValidator() {
		// Delegates on every call, so the result follows whatever the profile field currently
		// returns.
		return mExposedProfileField.getValidator();
	}
}
