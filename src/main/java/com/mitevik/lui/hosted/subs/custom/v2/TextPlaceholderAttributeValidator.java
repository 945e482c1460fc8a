/*
 * Validator for text placeholders: it declares no control types and asks TextPlaceholder for the
 * supported attributes, keyed by input type.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class TextPlaceholderAttributeValidator extends AttributeValidator {

    public TextPlaceholderAttributeValidator(String aName, UserColumnInputType aInputType, boolean aDisabled, boolean aVariableDisabledState) {
        super(aName, aInputType, aDisabled, aVariableDisabledState);
    }

    @Override
    protected void initMembersForValidation() { }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return null;
    }

    @Override
    public CustomizableControlType getDefaultType() {
        return null;
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        return TextPlaceholder.getSupportedAttributesForValidation(mInputType);
    }

    @Override
    protected void handleNotAllowedAttributes() {
        // Known styles that are not allowed for this input type are handled first, before the
        // superclass processes the remaining not-allowed attributes.
        handleKnownButNotAllowedStyles();

        super.handleNotAllowedAttributes();
    }

}
