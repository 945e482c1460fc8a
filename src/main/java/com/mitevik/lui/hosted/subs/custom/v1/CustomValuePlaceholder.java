/*
 * Placeholder whose value is chosen by its key attribute. It plugs this package's
 * AttributeResolver and a validator that lists only key into CustomValuePlaceholderBase. It also
 * supplies an empty BlockContent for the base class to use as empty content.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;

public class CustomValuePlaceholder extends CustomValuePlaceholderBase {

    public CustomValuePlaceholder(String placeholderName) throws AttributeValidationException {
        super(placeholderName);
    }

    protected AttributeResolverBase createAttributeResolver() {
        return new AttributeResolver();
    }

    protected AttributeValidatorBase createAttributeValidator() {
        // Key is the only listed attribute, so other attributes on this placeholder are checked
        // against a one-item list.
        return new SimpleAttributeListValidator(PLACEHOLDER_NAME,
                EnumSet.of(CustomizableControlStyleAttribute.key));
    }

    protected String getValueKey(ParsedAttributesBase parsedAttributes) {
        // The parsed value is returned as is. A missing key yields whatever the parsed attributes
        // return for an absent entry.
        return parsedAttributes.get(CustomizableControlStyleAttribute.key);
    }

    protected BlockContentBase getEmptyContent() {
        return new BlockContent("");
    }

}
