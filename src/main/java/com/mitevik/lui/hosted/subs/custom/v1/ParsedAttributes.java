/*
 * Parsed attribute set that stores the control type under CustomizableControlStyleAttribute.type
 * in the inherited value map.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

public class ParsedAttributes extends ParsedAttributesBase {
    public ParsedAttributes(ParsedAttributesBase mBaseAttributes) {
        super(mBaseAttributes);
    }

    @Override
    public void setTypeAttributeValue(String type) {
        mValues.put(CustomizableControlStyleAttribute.type,
                type);
    }
}
