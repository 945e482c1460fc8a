/*
 * Gives the shared exposed-list option validator the acknowledge-style rules. The allowed and
 * default types come from AcknowledgeStyleControlPlaceholder, and the supported attributes come
 * from ExposedListOption.ACKNOWLEDGE_STYLE.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class AcknowledgeStyleControlPlaceholderAttributeValidator extends ExposedListOptionAttributeValidator {
    public AcknowledgeStyleControlPlaceholderAttributeValidator(String placeholderType, UserColumnInputType inputType, boolean isDisabledAllowed, boolean isVariableDisabledStateAllowed) {
        super(placeholderType, inputType, isDisabledAllowed, isVariableDisabledStateAllowed);
    }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return AcknowledgeStyleControlPlaceholder.ALLOWED_TYPES;
    }

    @Override
    public CustomizableControlType getDefaultType() {
        return AcknowledgeStyleControlPlaceholder.DEFAULT_TYPE;
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        // The supported set depends on the current mType, so it can differ between a dropdown and
        // radio buttons.
        return ExposedListOption.ACKNOWLEDGE_STYLE.getSupportedAttributes(mType);
    }
}
