/*
 * Renders a button whose markup depends on a Boolean page-context attribute that is only known
 * when the page is written. defineReplacement builds both HTML variants up front from the text
 * attribute and stores them in two fields, then returns marker content that carries the
 * placeholder name. writeContent later reads the attribute and writes the active variant for TRUE,
 * and the inactive one otherwise. defineReplacement must therefore run on the same instance before
 * writeContent, and each call overwrites the stored variants.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationContext;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ConditionAwareSubmitButtonPlaceholder extends CustomPlaceholderBase {

    /**
     * writeContent casts the attribute stored under this key to Boolean, so any other value type
     * fails with ClassCastException.
     */
    private String mConditionAttributePageContextKey;
    private String mButtonName;
    private String mButtonStyleClass;
    /**
     * Read as text: "true" disables the button outright, null or "false" leaves it enabled, and
     * any other value is used as a form name for dynamic disabling.
     */
    private String mDisabled;
    private boolean mDisabledInPreview;
    private String mContentForActiveButton;
    private String mContentForInactiveButton;

    public ConditionAwareSubmitButtonPlaceholder(String placeholderName, String conditionAttributePageContextKey,
                                                 String buttonName, String buttonStyleClass, String disabled,
                                                 boolean disabledInPreview, boolean placeholderRequired,
                                                 String descriptionKey, boolean draftBlockContentResolverNeeded,
                                                 BlockTagBase blockTag) {
        super(placeholderName, false, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
        mConditionAttributePageContextKey = conditionAttributePageContextKey;
        mButtonName = buttonName;
        mButtonStyleClass = buttonStyleClass;
        mDisabled = disabled;
        mDisabledInPreview = disabledInPreview;
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase resolver,
                                                 PlaceholderBase nestingPlaceholder, String content,
                                                 boolean replaceNestedUnknownPlaceholders,
                                                 PlaceholderContainerTag placeholderTag, ListContainer listContainer,
                                                 CustomizationInfoProvider provider, HttpServletRequest request,
                                                 boolean draftBlockContentResolverNeeded, CustomizationId customizationId)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        // Both variants are built in one pass. If the text attribute is missing, the first call
        // throws and neither field is set.
        mContentForActiveButton = getContent(attributes, request, true);
        mContentForInactiveButton = getContent(attributes, request, false);
        return new BlockContent(BlockTagBase.create("#conditionAwareButton:", mName));
    }

    /**
     * The branches are checked in priority order: preview mode wins, then a named pressable button
     * becomes a submit input, and every other case gets a plain button.
     */
    private String getContent(ParsedAttributesBase attributes, HttpServletRequest request, boolean isPressable) throws ZXUnableToReplacePlaceholderException {
        String text = attributes.get(CustomizableControlStyleAttribute.text);

        if (text == null) {
            throw new ZXUnableToReplacePlaceholderException(AttributeValidationContext.DEFINE_REPLACEMENT,
                    "hosted/customization.err.missingAttribute", mName, "text");
        }
        // Escaping is needed because text is placed inside double-quoted HTML attributes, for
        // example a"b becomes a&quot;b.
        text = encodeAttributeValue(text);

        StringBuilder content = new StringBuilder();

        // In preview the button never submits. Its onclick shows the localized alert, escaped for
        // JavaScript, and returns false. The same markup is built for both variants.
        if (mDisabledInPreview) {
            ResourceBundle resources = LUIMain.getBundle(request.getSession());
            String alertMessage = resources.getString("hosted/customization.alert.buttonDisabledInPreview");
            content.append("<input type=\"button\" value=\"").append(text).append('"');
            if (mButtonStyleClass != null)
                content.append(" class=\"").append(mButtonStyleClass).append('"');
            content.append(" onclick=\"alert('").append(Util.encodeStringForJavaScript(alertMessage)).append("'); return false\"");
            content.append('>');
        } else if (mButtonName != null && isPressable) {
            content.append("<input type=\"submit\" name=\"").append(mButtonName).append('"');
            if (mButtonStyleClass != null)
                content.append(" class=\"").append(mButtonStyleClass).append('"');
            content.append(" value=\"").append(text).append('"');
            // The checks ignore case, so "TRUE" also writes the bare disabled attribute.
            if ("true".equalsIgnoreCase(mDisabled))
                content.append(" disabled");
            else if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled))
                content.append(' ').append(BlockTagBase.create("#dynbuttondisable:", mDisabled));
            content.append('>');

            // This uses the same condition as the form-name case above. The script sets
            // document.<form>.elements["<name>"].disabled to false, so with form orderForm and
            // name go it writes document.orderForm.elements["go"].disabled=false.
            if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled) && !"true".equalsIgnoreCase(mDisabled)) {
                content.append("<script>document.").append(mDisabled).append(".elements[\"").append(mButtonName).append("\"].disabled=false;</script>");
            }
        } else {
            content.append("<input type=\"button\" value=\"").append(text).append('"');
            if (mButtonStyleClass != null)
                content.append(" class=\"").append(mButtonStyleClass).append('"');
            if ("true".equalsIgnoreCase(mDisabled))
                content.append(" disabled");
            content.append('>');
        }
        return content.toString();
    }

    /**
     * Only " ' < > are replaced. Every other character, including &, is copied unchanged, so Save
     * & "Go" becomes Save & &quot;Go&quot;.
     */
    private static String encodeAttributeValue(String value) {
        // The input length is only an initial capacity, since each replaced character grows to
        // four to six characters.
        StringBuilder encoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#39;");
                    break;
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                default:
                    encoded.append(c);
            }
        }
        return encoded.toString();
    }

    public void writeContent(ListContainer listContainer, PageBlockContentResolverBase resolver,
                             CustomizationId customizationId, PageContext pageContext)
            throws IOException, JspException, InternalServerException {
        // The value is fetched fresh on every write, so one defined placeholder can render
        // differently on each request.
        Boolean conditionAttr = (Boolean) pageContext.getAttribute(mConditionAttributePageContextKey);

        // A missing attribute is treated like FALSE and selects the inactive variant.
        if (conditionAttr != null && conditionAttr) {
            mBlockTag.writeContent(resolver, new BlockContent(mContentForActiveButton), listContainer, customizationId, pageContext);
        } else {
            mBlockTag.writeContent(resolver, new BlockContent(mContentForInactiveButton), listContainer, customizationId, pageContext);
        }
    }

}
