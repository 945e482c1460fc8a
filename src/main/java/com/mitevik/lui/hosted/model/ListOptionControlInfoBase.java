/*
 * Base for customizable controls that stand for an exposed list option. The option and the index
 * flag are fixed at construction. The validator and the set of allowed control types are both
 * taken from that option, so subclasses supply only the option-specific details.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.EnumSet;
import java.util.ResourceBundle;

public abstract class ListOptionControlInfoBase extends CustomizableControlInfo
{
    public final ExposedListOptionBase mExposedListOption;
	protected final boolean mIndexAvailable;

    protected ListOptionControlInfoBase(
    		ExposedListOptionBase exposedListOption,
    		String htmlFieldID,
    		String labelText,
    		ZCustomizableControlDisplayDetails cdd,
			ResourceBundle resources,
			boolean userRequiredForPlainText,
			boolean includedInAccessibleHTMLForServiceOrVS,
			boolean handicappedTextDisplaySelectable,
			boolean indexAvailable)
    {
        super(
        		htmlFieldID,
        		labelText,
				cdd,
				resources,
				userRequiredForPlainText,
				includedInAccessibleHTMLForServiceOrVS,
				handicappedTextDisplaySelectable);
        // The option is assigned before parseCustomAttributesAndType runs, so methods that
        // delegate to it can reach it during parsing.
        mExposedListOption = exposedListOption;
    	parseCustomAttributesAndType();  
		mIndexAvailable = indexAvailable;
    }

	protected AttributeValidatorBase defineAndInitValidator()
	{
		// Each call fetches a validator for the index flag and resets it to its own default type.
		AttributeValidatorBase validator = mExposedListOption.getValidator(mIndexAvailable);
		validator.setType(validator.getDefaultType());
		return validator;
	}

	public EnumSet<CustomizableControlType> getAllowedTypes()
	{
		return mExposedListOption.getAllowedTypes();
	}

}
