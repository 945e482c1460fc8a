/*
 * Before the inherited start-tag processing runs, splits the action into a URL and its parameters.
 * It stores the URL and the parameters, rendered as hidden input markup, in page context under
 * keys ending with the placeholder name. SpecialSubmitButtonPlaceholder refers to these keys
 * through "#page:" tokens.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

public class SpecialSubmitButtonPlaceholderTag extends SubmitButtonPlaceholderTag{

    private String mAction;

    /**
     * The key prefixes start with the class's string form, and the placeholder name is appended to
     * them, so several buttons on one page keep separate entries.
     */
    public final static String CONTEXT_KEY_URL = SpecialSubmitButtonPlaceholderTag.class + "#url#";
    public final static String CONTEXT_KEY_PARAMS = SpecialSubmitButtonPlaceholderTag.class + "#params#";

    public int doStartTag() throws JspException {
        Hashtable params = new Hashtable();
        // The returned URL is used as the form action, and params holds the pairs that become
        // hidden fields.
        String url = MessageDetails.extractParams(mAction, params);

        StringBuilder paramsHTML = new StringBuilder();
        // Hashtable iteration order is unspecified, so the order of the hidden fields can vary.
        for (Iterator itr = params.keySet().iterator(); itr.hasNext();) {
            String key = (String) itr.next();

            paramsHTML.append("<input type=\"hidden\" name=\"").append(Util.encodeHTMLString(key));
            paramsHTML.append("\" value=\"").append(Util.encodeHTMLString((String) params.get(key))).append("\">\r\n");
        }


        // Both attributes are set before super.doStartTag runs.
        pageContext.setAttribute(CONTEXT_KEY_URL + mName, url);
        pageContext.setAttribute(CONTEXT_KEY_PARAMS + mName, paramsHTML.toString());
        return super.doStartTag();
    }

    public PlaceholderBase createPlaceholder(PlaceholderContainerTag pContainer) {
        // The disabled flag passed on is true only when rendering for customization preview and
        // disabled-in-preview is set.
        return new SpecialSubmitButtonPlaceholder(
                mName,
                mButtonName,

                mPlaceholderRequired,
                mDescriptionKey,
                mForCustomizationPreview && mDisabledInPreview,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag()
                );
    }

    public void setAction(String pAction) {
        mAction = pAction;
    }

}
