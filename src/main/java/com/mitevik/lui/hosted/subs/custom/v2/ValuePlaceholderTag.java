package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class ValuePlaceholderTag extends PlaceholderBaseTag 
{
    private String                           mAttrName;
    private String                           mValue;

    /**
     * Class concatenation uses Class.toString, so the prefix reads "class
     * com.mitevik.lui.hosted.subs.custom.v2.ValuePlaceholderTag#". A tag named "greeting" gets that
     * prefix followed by "greeting".
     */
    private static final String CONTEXT_KEY = ValuePlaceholderTag.class + "#";
    
    @Override
    public int doStartTag() throws JspException {
        // A given value replaces any attrName set on the tag with the derived key, and the value
        // is stored in page scope under that key.
        if (mValue != null) {
            mAttrName = CONTEXT_KEY + mName;

            pageContext.setAttribute(mAttrName, mValue);
        }
        
        return super.doStartTag();
    }
    
    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag container)
    {
        // With neither a value nor an attrName, the placeholder name itself is used as the
        // attribute name.
        return new ValuePlaceholder(mName,
                                    mAttrName != null ? mAttrName : mName,
                                    mPlaceholderRequired,
                                    mDescriptionKey,
                                    mPageTag.isDraftBlockContentResolverNeeded(),
                                    mPageTag.getBlockTag());
    }

    /**
     * @param attrName the attrName to set
     */
    public void setAttrName(String attrName) 
    {
        mAttrName = attrName;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        mValue = value;
    }
}
