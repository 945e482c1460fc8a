/*
 * Customizable control for a user column: the constructor copies input type, data type, predefined
 * type and derived flag from a default column definition, then parses custom attributes and type.
 * validate checks parsed attributes and, for text-only columns, rewrites the column's description.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;

import java.util.ResourceBundle;

public abstract class UserColumnControlInfoBase extends CustomizableControlInfo {
	public final int mColumnIndex;
	public final UserColumnInputType mInputType;
	public final UserColumnDataType mDataType;
	protected final PredefinedProfileFieldType mPredefinedType;
	protected final boolean mDerivedColumn;
	
	
	
	
	
	protected UserColumnControlInfoBase(
			String slotControlID,
			String name, ZCustomizableControlDisplayDetails attributes, ResourceBundle subscriberPagesBundle, 
			boolean disabled, boolean readOnly, boolean readOnlyTextField, int columnIndex, UserColumnDefinition defaultColumnDefinition) {
		// defaultColumnDefinition must be non-null, since every field below is read from it.
		super(slotControlID, name, attributes, subscriberPagesBundle, disabled, readOnly, readOnlyTextField);
		mColumnIndex = columnIndex;
		mInputType = defaultColumnDefinition.getmInputType();
		mDataType = defaultColumnDefinition.getmType();
		mPredefinedType = defaultColumnDefinition.getmPredefinedType();
		mDerivedColumn = defaultColumnDefinition.isDerivedColumn();
		// Runs last so that parsing can rely on the column fields assigned above.
		parseCustomAttributesAndType();
	}

	public void validate(ParsedAttributesBase checkingAttributes, UserColumnDefinition updatableColumnDefinition, ResourceBundle bundle) throws AttributeValidationException {
		// If validation throws, the method stops here and updatableColumnDefinition is left
		// unchanged.
		getValidator().validate(checkingAttributes, AttributeValidationContext.DEFINE_DEFAULT_ATTRIBUTES, bundle);
		// Tests the updatable definition's predefined type, not the mPredefinedType copied at
		// construction.
		if(updatableColumnDefinition.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY) {
			if(getCustomControlType() == CustomizableControlType.checkbox) {
				// A checkbox on a text-only column gets the localized description; any other
				// control type gets an empty description.
				updatableColumnDefinition.setmDescription(mSubscriberPagesBundle.getString("hosted/subs.msg.textOnlyFieldDescription"));
			} else {
				updatableColumnDefinition.setmDescription("");
			}
		}
	}
}
