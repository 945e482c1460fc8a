/*
 * Copies a base parsed attribute set and stores the type attribute under this package's
 * CustomizableControlStyleAttribute.type key.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

public class ParsedAttributes extends ParsedAttributesBase
{
    public ParsedAttributes(ParsedAttributesBase pParsedAttributes)
    {
        super(pParsedAttributes) ;
    }

    @Override
    public void setTypeAttributeValue(String pValue)
    {
        mValues.put(CustomizableControlStyleAttribute.type,
            pValue) ;
    }
}
