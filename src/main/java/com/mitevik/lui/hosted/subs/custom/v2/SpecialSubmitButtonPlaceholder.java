/*
 * Renders a submit button placeholder whose only allowed attribute is its label text. When built
 * for a preview that must not submit, it emits a plain button that shows a localized alert and
 * returns false. Otherwise it emits a GET form whose action and hidden fields are "#page:" block
 * tags keyed by CONTEXT_KEY_URL and CONTEXT_KEY_PARAMS plus the placeholder name.
 * SpecialSubmitButtonPlaceholderTag.doStartTag stores the values for those keys in the page
 * context, so that tag has to have run for the same name.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

public class SpecialSubmitButtonPlaceholder
    extends CustomPlaceholderBase
{
    private String mButtonName;

    private String mButtonStyleClass;

    /**
     * Set by the tag only when rendering for a customization preview and the button is marked
     * disabled there.
     */
    private boolean mDisabledInPreview;

    public SpecialSubmitButtonPlaceholder(String mName,
                                          String mButtonName,
                                          String mButtonStyleClass,
                                          boolean mPlaceholderRequired,
                                          String mDescriptionKey,
                                          boolean mDisabledInPreview,
                                          boolean draftBlockContentResolverNeeded,
                                          BlockTagBase blockTag)
    {
        // The second argument is passed as errorOnMissingContent, so this placeholder is created
        // with that flag off.
        super(
            mName,
            false,
            mPlaceholderRequired,
            mDescriptionKey,
            draftBlockContentResolverNeeded,
            blockTag
        );

        this.mButtonName = mButtonName;
        this.mButtonStyleClass = mButtonStyleClass;
        this.mDisabledInPreview = mDisabledInPreview;
    }

    /**
     * Only the "text" style attribute is accepted for this placeholder.
     */
    @Override
    protected AttributeValidatorBase createAttributeValidator()
    {
        return
            new SimpleAttributeListValidator(
                mName,
                EnumSet.of(
                    CustomizableControlStyleAttribute.text
                )
            );
    }

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase attributes,
                                             PageBlockContentResolverBase blockContentResolver,
                                             PlaceholderBase placeholder,
                                             String name,
                                             boolean forDraft,
                                             PlaceholderContainerTag enclosingTag,
                                             ListContainer container,
                                             CustomizationInfoProvider customizationInfoProvider,
                                             HttpServletRequest request,
                                             boolean forPreview,
                                             CustomizationId customizationId
    )
    throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException
    {
        // The label is HTML-encoded wherever it is written into a value attribute below.
        final String buttonLabel =
            attributes.get(CustomizableControlStyleAttribute.text);

        StringBuilder builder =
            new StringBuilder();

        if(mDisabledInPreview)
        {
            // The message comes from the session's resource bundle and is JavaScript-escaped
            // before going into the single-quoted alert call.
            final String message =
                LUIMain.getBundle(request.getSession()).getString("hosted/customization.alert.buttonDisabledInPreview");

            builder.append("<input type=\"button\" value=\"").append(Util.encodeHTMLString(buttonLabel)).append('\"');
            if (mButtonStyleClass != null)
            {
                builder.append(" class=\"").append(mButtonStyleClass).append('\"');
            }
            builder.append(" onclick=\"alert('");
            builder.append(Util.encodeStringForJavaScript(message));
            builder.append("'); return false\"");
            builder.append('>');
        }
        else
        {

            // The action URL and the hidden parameter inputs are not written directly. They are
            // page-scope block tags that resolve to the values the tag stored under the same keys
            // with this placeholder's name appended.
            builder.append("<form action=\"");
            builder.append(
                BlockTagBase.create(
                    "#page:",
                    SpecialSubmitButtonPlaceholderTag.CONTEXT_KEY_URL + mName
                )
            );
            builder.append("\" enctype=\"application/x-www-form-urlencoded\" method=\"get\">\r\n");

            // params
            builder.append(
                BlockTagBase.create(
                    "#page:",
                    SpecialSubmitButtonPlaceholderTag.CONTEXT_KEY_PARAMS + mName
                )
            );

            builder.append("<input type=\"submit\" value=\"").append(Util.encodeHTMLString(buttonLabel));
            builder.append("\" name=\"").append(mButtonName).append("\"");
            if (mButtonStyleClass != null)
            {
                builder.append(" class=\"").append(mButtonStyleClass).append('\"');
            }
            builder.append(">\n");

            builder.append("</form>");
        }

        return new BlockContent(
            builder.toString()
        );
    }
}
