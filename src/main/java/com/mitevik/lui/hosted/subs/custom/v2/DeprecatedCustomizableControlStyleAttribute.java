package com.mitevik.lui.hosted.subs.custom.v2;

/**
 * Style attributes that are no longer honoured. Each names its successor attribute, or null when
 * there is none.
 */
public enum DeprecatedCustomizableControlStyleAttribute {
    
    /**
     * This attribute is no longer used.
     */
    evenrowstyleclass(null), 

    /**
     * This attribute is no longer used.
     */
    oddrowstyleclass(null),

    /**
     * This attribute is no longer used, use 'responsivecols' instead.
     */
    maxcols(CustomizableControlStyleAttribute.responsivecols),

    /**
     * This attribute is no longer used.
     */
    	rowsandcols(null),
    	;
    	
    /**
     * Null when the attribute has no successor; only maxcols has one.
     */
    public final CustomizableControlStyleAttribute mReplacement;

	DeprecatedCustomizableControlStyleAttribute(CustomizableControlStyleAttribute replacement)
    {
        this.mReplacement = replacement;
    }
}
