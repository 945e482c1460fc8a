/*
 * Publishes the tag's href into page scope and records whether the current request is a
 * customization preview, then builds a LinkPlaceholder from those values. The page-scope key is
 * CONTEXT_KEY followed by the placeholder name, so each named link on a page gets its own entry.
 * doStartTag must run before createPlaceholder, because the preview flag it stores decides whether
 * the link is built disabled.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class LinkPlaceholderTag
    extends PlaceholderBaseTag
{
    /**
     * String concatenation uses Class.toString, so the prefix is "class " plus the LinkPlaceholder
     * class name, followed by '#'.
     */
    public static final String CONTEXT_KEY= LinkPlaceholder.class + "#";
    private String mHref;
    private boolean mDisabledInPreview;
    private boolean mRequestForCustomizationPreview;

    public LinkPlaceholderTag()
    {
    }

    public int doStartTag() throws JspException
    {
        // A link named "home" stores its href under CONTEXT_KEY + "home"; a null href is stored as
        // given.
        pageContext.setAttribute(CONTEXT_KEY + mName, mHref);

        mRequestForCustomizationPreview = CustomizationActionBase.isRequestForCustomizationPreview(pageContext.getRequest());

        return super.doStartTag();
    }

    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parent)
    {
        // The disabled argument is true only when the tag asked for it and the request is a
        // customization preview, so disabledInPreview has no effect on live pages.
        return new LinkPlaceholder(
            mName,
            mDisabledInPreview &&
                mRequestForCustomizationPreview,
            mPlaceholderRequired,
            mDescriptionKey,
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag());
    }



    public void setHref(String href)
    {
        mHref = href;
    }

    public boolean isDisabledInPreview()
    {
        return mDisabledInPreview;
    }

    public void setDisabledInPreview(boolean disableInPreview)
    {
        mDisabledInPreview = disableInPreview;
    }
}
