/*
 * Resolves attribute names in tag text to CustomizableControlStyleAttribute constants and creates
 * parsed-attribute sets seeded with defaults. On request, deprecated names are also accepted and
 * mapped to their replacement attributes.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

public class AttributeResolver implements AttributeResolverBase
{
    @Override
    public ParsedAttributesBase initializeAttributes(ParsedAttributesBase defaultAttributes)
    {
        return new ParsedAttributes(defaultAttributes);
    }

    @Override
    public CustomizableControlStyleAttribute resolveAttribute(String text, 
        boolean resolveDeprecated)
    {
        // A null result means the text names no current attribute, which opens the deprecated
        // lookup below.
        CustomizableControlStyleAttribute attr = Util.safeValueOf(
            CustomizableControlStyleAttribute.class, text);

        if (attr == null && resolveDeprecated)
        {
            DeprecatedCustomizableControlStyleAttribute deprecatedAttr =
                Util.safeValueOf(DeprecatedCustomizableControlStyleAttribute.class, text);
            // A deprecated name with no replacement, or an unknown name, yields null.
            attr = deprecatedAttr == null ? null : deprecatedAttr.mReplacement;
        }
        return attr;
    }
}
