/*
 * Takes an "action" URL, splits it into its base URL and query parameters, and publishes both in
 * the page context. It then creates the SpecialSubmitButtonPlaceholder that reads them back.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import java.util.Hashtable;

import javax.servlet.jsp.JspException;

public class SpecialSubmitButtonPlaceholderTag
    extends SubmitButtonPlaceholderTag
{
    private String mAction;

    /**
     * Class.toString() puts "class " before the full class name, so the key reads "class
     * <name>#url#". The placeholder name is appended per button to keep several buttons apart.
     */
    public static final String CONTEXT_KEY_URL =
        SpecialSubmitButtonPlaceholderTag.class + "#url#";

    public static final String CONTEXT_KEY_PARAMS =
        SpecialSubmitButtonPlaceholderTag.class + "#params#";


    @Override
    public int doStartTag()
        throws JspException
    {
        // split the action into its URL and hidden inputs for its parameters
        Hashtable<String, String> prms =
            new Hashtable<String, String>();
        String url =
            MessageDetails.extractParams(mAction, prms);
        StringBuilder parms =
            new StringBuilder();
        // Each extracted parameter becomes an HTML-encoded hidden input. Hashtable iteration order
        // is not defined, so the inputs may come out in any order.
        for(String k : prms.keySet()){
            parms
                .append("<input type=\"hidden\" name=\"").append(Util.encodeHTMLString(k))
                .append("\" value=\"").append(Util.encodeHTMLString(prms.get(k))).append("\">\r\n")
            ;
        }

        // These attributes must be set before super.doStartTag() so the placeholder's "#page:"
        // tags can resolve them.
        pageContext.setAttribute(CONTEXT_KEY_URL + mName, url);
        pageContext.setAttribute(CONTEXT_KEY_PARAMS + mName, parms.toString());

        int subResult =
            super.doStartTag();

        return subResult;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentTag)
    {
        // The preview-disabled flag passed on is true only when both the customization-preview and
        // disabled-in-preview flags are set.
        return new SpecialSubmitButtonPlaceholder(
            mName,
            mButtonName,
            mButtonStyleClass,
            mPlaceholderRequired,
            mDescriptionKey,
            (mForCustomizationPreview && mDisabledInPreview),
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag()
        );
    }

    public void setAction(String action)
    {
        mAction = action;
    }
}
