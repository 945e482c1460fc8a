/*
 * Wraps incoming parsed attributes in this package's ParsedAttributes and resolves style tokens to
 * CustomizableControlStyleAttribute values through a shared utility lookup.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

public class AttributeResolver implements AttributeResolverBase {

    @Override
    public ParsedAttributesBase initializeAttributes(ParsedAttributesBase parsedAttributes) {
        return new ParsedAttributes(parsedAttributes);
    }

    @Override
    public CustomizableControlStyleAttribute resolveAttribute(String token, boolean acceptUnknown) {
        // The raw token and target class go straight to Util.safeValueOf, with no trimming or case
        // change.
        return Util.safeValueOf(CustomizableControlStyleAttribute.class, token);
    }

}
