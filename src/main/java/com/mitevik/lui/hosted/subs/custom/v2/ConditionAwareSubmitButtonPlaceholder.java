/*
 * Renders a submit button whose markup depends on a Boolean page attribute. defineReplacement
 * builds both variants up front, one for the active state and one for the inactive state, from the
 * placeholder's text attribute and the constructor settings, and returns a block tag naming this
 * placeholder. writeContent then reads the condition from the page context and writes the active
 * markup when it is true, otherwise the inactive one. Both variants are held in fields, so
 * defineReplacement must run before writeContent.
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

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ConditionAwareSubmitButtonPlaceholder extends CustomPlaceholderBase {

    private String mConditionAttributePageContextKey;

    /**
     * Name of the submit button; when null, even the active state renders a plain button that does
     * not submit.
     */
    private String mButtonName;
    private String mButtonStyleClass;
    /**
     * "true" (any case) disables the button in the markup, null or "false" leaves it enabled, and
     * any other value is used as a form name for dynamic disabling.
     */
    private String mDisabled;

    /**
     * When set, both variants become the same alert button that never submits, ignoring the name
     * and disabled settings.
     */
    private boolean mDisabledInPreview;

    /**
     * Both filled by defineReplacement and read by writeContent.
     */
    private String mContentForActiveButton;
    private String mContentForInactiveButton;

    public ConditionAwareSubmitButtonPlaceholder(String pPlaceholderName, String pConditionAttributePageContextKey,
                                        String pName, String pStyleClass, String pDisabled, boolean pDisabledInPreview,
                                        boolean pPlaceholderRequired, String pDescriptionKey,
                                        boolean pDraftBlockContentResolverNeeded, BlockTagBase pBlockTag) {
        super(pPlaceholderName, false, pPlaceholderRequired, pDescriptionKey, pDraftBlockContentResolverNeeded, pBlockTag);
        mConditionAttributePageContextKey = pConditionAttributePageContextKey;
        mButtonName = pName;
        mButtonStyleClass = pStyleClass;
        mDisabled = pDisabled;
        mDisabledInPreview = pDisabledInPreview;
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        // Only the text attribute is accepted; it supplies the button caption.
        return new SimpleAttributeListValidator(mName, EnumSet.of(CustomizableControlStyleAttribute.text));
    }

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase pAttributes, PageBlockContentResolverBase pContentResolver, PlaceholderBase pTopLevelPlaceholder, String pContent, boolean pDoContentReplacement, PlaceholderContainerTag pLowestContainer, ListContainer pRecord, CustomizationInfoProvider pInfoProvider, HttpServletRequest pRequest, boolean pForceUseValues, CustomizationId pTicket) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        // Both variants are computed now because the condition is known only at write time, from
        // the page context.
        mContentForActiveButton = getContent(pAttributes, pRequest, true);
        mContentForInactiveButton = getContent(pAttributes, pRequest, false);
        return new BlockContent(
            BlockTagBase.create("#conditionAwareButton:", mName)
        );
    }

    private String getContent(ParsedAttributesBase pAttributes, HttpServletRequest pRequest, boolean pIsActive) {
        String tText = pAttributes.get(CustomizableControlStyleAttribute.text);
        StringBuilder tPlaceholder = new StringBuilder();

        // Preview mode ignores pIsActive: the alert text comes from the session's resource bundle,
        // is JavaScript-encoded, and the click handler returns false so nothing is sent.
        if(mDisabledInPreview) {
            String tAlertText = LUIMain.getBundle(pRequest.getSession()).getString("hosted/customization.alert.buttonDisabledInPreview");
            tPlaceholder.append("<input type=\"button\" value=\"").append(tText).append('"');
            if(mButtonStyleClass != null) {
                tPlaceholder.append(" class=\"").append(mButtonStyleClass).append('"');
            }
            tPlaceholder.append(" onclick=\"").append("alert('")
                        .append(Util.encodeStringForJavaScript(tAlertText)).append("'); return false")
                        .append('"');
            tPlaceholder.append('>');
        }
        else {
            // Active submit button. For example, name "save", no class, caption "Save" and
            // disabled "myForm" give a submit input with that name and value plus a block tag made
            // from "#dynbuttondisable:" and "myForm", followed by a script.
            if (mButtonName != null && pIsActive) {
                tPlaceholder.append("<input");
                tPlaceholder.append(" type=\"submit\"");
                tPlaceholder.append(" name=\"").append(mButtonName).append('"');
                if (mButtonStyleClass != null) {
                    tPlaceholder.append(" class=\"").append(mButtonStyleClass).append('"');
                }
                tPlaceholder.append(" value=\"").append(tText).append('"');
                if ("true".equalsIgnoreCase(mDisabled)) {
                    tPlaceholder.append(" disabled");
                } else if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled)) {
                    tPlaceholder.append(' ').append(BlockTagBase.create("#dynbuttondisable:", mDisabled));
                }
                tPlaceholder.append('>');
                // Same test as the dynamic branch above, so the script only follows a button that
                // carries the dynamic tag; it sets document.myForm.elements["save"].disabled to
                // false through the named form.
                if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled) && !"true".equalsIgnoreCase(mDisabled)) {
                    tPlaceholder.append("<script>").append("document.").append(mDisabled)
                                .append(".elements[").append('"').append(mButtonName).append('"').append(']')
                                .append(".disabled").append("=false;").append("</script>");
                }
            }
            else {
                // Inactive state, or no button name: a plain button with no name. Only a literal
                // "true" disables it; a form name in mDisabled has no effect here.
                tPlaceholder.append("<input type=\"button\" value=\"").append(tText).append('"');
                if(mButtonStyleClass != null) {
                    tPlaceholder.append(" class=\"").append(mButtonStyleClass).append('"');
                }
                if ("true".equalsIgnoreCase(mDisabled)) {
                    tPlaceholder.append(" disabled");
                }
                tPlaceholder.append(">");
            }
        }
        return tPlaceholder.toString();
    }

    public void writeContent(ListContainer pRecord,
                             PageBlockContentResolverBase pResolver, CustomizationId pTicket,
                             PageContext pPageContext) throws IOException, JspException, InternalServerException {
        // A missing attribute counts as false and selects the inactive markup.
        Boolean tVal = (Boolean)pPageContext.getAttribute(mConditionAttributePageContextKey);
        if(tVal!=null && tVal) {
            mBlockTag.writeContent(pResolver, new BlockContent(mContentForActiveButton), pRecord, pTicket, pPageContext);
        }
        else {
            mBlockTag.writeContent(pResolver, new BlockContent(mContentForInactiveButton), pRecord, pTicket, pPageContext);
        }

    }

}
