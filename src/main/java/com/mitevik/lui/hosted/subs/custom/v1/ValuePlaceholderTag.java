/*
 * JSP tag that creates a ValuePlaceholder. When a value attribute is set, doStartTag stores it in
 * the page context under a key derived from the tag's class and name, and the placeholder then
 * refers to that key. Otherwise the placeholder uses the attrName attribute if given, or the
 * placeholder name.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class ValuePlaceholderTag extends PlaceholderBaseTag
{
    /**
     * Class.toString() yields "class " plus the full class name. For a tag named foo, the key is
     * "class com.mitevik.lui.hosted.subs.custom.v1.ValuePlaceholderTag#foo".
     */
    private static final String CONTEXT_KEY = ValuePlaceholderTag.class + "#";
    private String mAttrName;
    private String mValue;

    public ValuePlaceholderTag()
    {}
 // end of ValuePlaceholderTag

    @Override
    public int doStartTag()
        throws JspException
    {
        // A given value replaces any attrName set through setAttrName. setAttribute with two
        // arguments stores it in page scope.
        if(mValue != null)
        {
            mAttrName = CONTEXT_KEY + mName;
            pageContext.setAttribute(mAttrName, mValue);
        }
        return super.doStartTag();
    }
 // end of doStartTag

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag placeholderContainerTag)
    {
        // Falls back to mName when neither a value nor attrName was supplied.
        return new ValuePlaceholder(mName, mAttrName != null ? mAttrName : mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
 // end of createPlaceholder

    public void setAttrName(String attrName)
    {
        mAttrName = attrName;
    }
 // end of setAttrName

    public void setValue(String value)
    {
        mValue = value;
    }
 // end of setValue
}
