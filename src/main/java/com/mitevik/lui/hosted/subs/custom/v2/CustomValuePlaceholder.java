/*
 * Placeholder that inserts a custom value chosen by key. It plugs into CustomValuePlaceholderBase
 * through overrides: the validator accepts only the key attribute, getValueKey reads that
 * attribute, AttributeResolver resolves attributes, and getEmptyContent supplies an empty block.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;

public class CustomValuePlaceholder extends CustomValuePlaceholderBase {

    public CustomValuePlaceholder(String pPlaceholderName) throws AttributeValidationException {
        super(pPlaceholderName);
    }

    @Override
    protected AttributeResolverBase createAttributeResolver() {
        return new AttributeResolver();
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        // The validator is keyed by the inherited PLACEHOLDER_NAME constant, not by the name given
        // to the constructor.
        return new SimpleAttributeListValidator(PLACEHOLDER_NAME, EnumSet.of(CustomizableControlStyleAttribute.key));
    }

    @Override
    protected String getValueKey(ParsedAttributesBase pAttributes) {
        return pAttributes.get(CustomizableControlStyleAttribute.key);
    }

    @Override
    protected BlockContentBase getEmptyContent() {
        // Empty block content rather than null, so the base class always gets a block to use.
        return new BlockContent("");
    }

}
