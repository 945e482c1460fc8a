/*
 * Defines a placeholder that renders a custom submit button, whose caption comes from text, its
 * only accepted attribute. When the button is disabled in preview, the output is a plain button
 * whose click shows a localized alert. Otherwise the output is a GET form whose action URL and
 * extra parameters are emitted as #page: block tags keyed by a context key plus the placeholder
 * name, and mButtonName becomes the submit button's name.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

public class SpecialSubmitButtonPlaceholder extends CustomPlaceholderBase {
    private String mButtonName;
    private boolean mDisabledInPreview;

    public SpecialSubmitButtonPlaceholder(String pName, String pButtonName,
            boolean pPlaceholderRequired, String pDescriptionKey,
            boolean pDisabledInPreview, boolean pDraftBlockContentResolverNeeded,
            BlockTagBase pBlockTag) {
        super(pName, false/*advancedHovering*/, pPlaceholderRequired, pDescriptionKey,
                pDraftBlockContentResolverNeeded, pBlockTag);

        mButtonName = pButtonName;
        mDisabledInPreview = pDisabledInPreview;
    }

    /**
     * Restricts the accepted attributes of this placeholder to text alone.
     */
    protected AttributeValidatorBase createAttributeValidator() {
        return new SimpleAttributeListValidator(
            mName,
            EnumSet.of(CustomizableControlStyleAttribute.text)
            );
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase pAttributes, PageBlockContentResolverBase pResolver, PlaceholderBase pPlaceholderBase, String pResolvedText, boolean pPreview, PlaceholderContainerTag pCaller, ListContainer pContainer, CustomizationInfoProvider pCstSchemeInfoProvider, HttpServletRequest pRequest, boolean pAllowRedirect, CustomizationId pCustomizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        String text = pAttributes.get(CustomizableControlStyleAttribute.text
        );

        StringBuilder content = new StringBuilder();
        // The alert text comes from the resource bundle of the request's session and is escaped
        // for a single-quoted JavaScript string inside the onclick attribute. The caption is
        // HTML-encoded in both branches.
        if (mDisabledInPreview) {
            String messageTemplate = LUIMain.getBundle(pRequest.getSession()).getString(
                    "hosted/customization.alert.buttonDisabledInPreview"
                    );
            content.append("<input type=\"button\" value=\"").append(Util.encodeHTMLString(text)).append('"');
            content.append(" onclick=\"alert('").append(Util.encodeStringForJavaScript(messageTemplate)).append("'); return false\"");
            content.append('>');
        } else {
            content.append("<form action=\"");
            // Appending mName to each context key makes every placeholder instance refer to its
            // own URL and parameter entries rather than sharing them.
            content.append(BlockTagBase.create("#page:", SpecialSubmitButtonPlaceholderTag.CONTEXT_KEY_URL + mName));
            content.append("\" enctype=\"application/x-www-form-urlencoded\" method=\"get\">\r\n");
            content.append(BlockTagBase.create("#page:", SpecialSubmitButtonPlaceholderTag.CONTEXT_KEY_PARAMS + mName));
            content.append("<input type=\"submit\" value=\"").append(Util.encodeHTMLString(text)).append("\"");
            // Because the submit input is named with mButtonName, submitting the form sends that
            // name with the caption as a query parameter.
            content.append(" name=\"").append(Util.encodeHTMLString(mButtonName)).append("\">\r\n");
            content.append("</form>");
        }

        return new BlockContent(content.toString());
    }

}
