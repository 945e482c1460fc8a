/*
 * Validates password placeholder attributes. It offers no control types, since both type lookups
 * return null, and accepts the attributes a text placeholder supports for a required input, using
 * the inherited variable-disabled flag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class PasswordPlaceholderAttributeValidator extends AttributeValidator {
    /**
     * PasswordPlaceholder uses this constructor, passing its input type and disabled settings; the
     * other constructor takes only a name.
     */
    protected PasswordPlaceholderAttributeValidator(String mPlaceholderName, UserColumnInputType mPlaceholderInputType, boolean mPlaceholderDisabled, boolean mPermitVariableDisable) {
        super(mPlaceholderName, mPlaceholderInputType, mPlaceholderDisabled, mPermitVariableDisable);
    }

    public PasswordPlaceholderAttributeValidator(String mPlaceholderName) {
        super(mPlaceholderName);
    }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return null;
    }

    @Override
    public CustomizableControlType getDefaultType() {
        return null;
    }

    @Override
    protected void initMembersForValidation() {
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        // The input type is fixed to REQUIRED, whatever input type was given to the constructor.
        return TextPlaceholder.getSupportedAttributesForValidation(UserColumnInputType.REQUIRED, mVariableDisabledState);
    }
}
