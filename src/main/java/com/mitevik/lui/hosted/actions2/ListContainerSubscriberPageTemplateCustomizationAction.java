/*
 * Struts 2 action that edits the page templates of a list container's members area, including
 * outer page templates that wrap the body between markers. getFromModelOrDefault loads the stored
 * template for the selected key or falls back to the system default in simple mode. For
 * expert-mode templates it wraps the inner body in the custom outer template before filling the
 * edit buffer. validateSources checks ordinary templates as a whole, and outer templates as the
 * two halves around a single body marker. applyToModel stores the template with its base font,
 * used web fonts and colors, and storeChanges persists the container.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.PageLayout;
import com.mitevik.lui.hosted.model.it030.TemplateKey;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;
import com.mitevik.lui.servlet.HostedImageServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Struts 2 action for editing customizations of listcontainers
 * for the members area, based on UTF-8 HTML text.
 */
public class ListContainerSubscriberPageTemplateCustomizationAction extends CustomizationActionBase {
    /** @inheritDoc */
    @Override
    protected CustomizationSettings createNewViewData() throws InternalServerException {
        // create a status value for this session
        MemberAreaCustomizationStatus customizationStatus =
                (MemberAreaCustomizationStatus)mSession.getAttribute(CustomizationStatus.SESSION_KEY);
        // An existing status in the session is reused. Only a newly created one is started in the
        // standard-subscribe new-member state.
        if (customizationStatus == null) {
            customizationStatus = new MemberAreaCustomizationStatus(mSession);
            customizationStatus.setMembershipState(CustomizationStatus.MembershipState.NEW_MEMBER_STANDARD_SUBSCRIBE);
        }

        return new CustomizationSettings(
                mContainer, mCurrentUser, mBundle, mSession, customizationStatus,
                HostedImageServlet.getPreviewBaseUrl(mCurrentUser, mResponse));
    }

    /** @inheritDoc */
    @Override
    public CustomizationSettings.SelectedObjectType getSelectedObjectType() {
        return CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE;
    }

    /**
     * Called upon showing the customization land page.
     */
    @Override
    public String showOverview() {
        // Every visit to the overview resets the customization status to its defaults.
        return execute(() -> {
            mSettings.getCustomizationStatus().resetToDefault();
            return "overview";
        });
    }

    /**
     * Converts the draft to the current default layout version.
     */
    public String convertDraftToCurrentDefaultLayoutVersion() {
        return execute(() -> {
            ListContainer cont = mSettings.getListContainer();
            // The gatekeeper and the container's write lock are held across both the conversion
            // and the store. No other writer can change the container between the two steps, and
            // try-with-resources releases both even when either step throws.
            try(Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Sync.Lock memberAreaLock = Sync.getWriteLock(cont)) {
                cont.convertDraftToCurrentDefaultLayoutVersion();

                // store the list and show the overview page again
                cont.store(mCurrentUser);
            }

            return "redirectToOverview";
        });
    }

    public String deployAllAndConvertProductionToCurrentDefaultLayoutVersion() {
        // No work is done here. The action only names the redirect result that carries it out.
        return execute(() -> "redirectToDeployAllAndConvertProduction");
    }

    /** @inheritDoc */
    @Override
    public void handleDeleteDraft() {
        // Only the EDIT version of the selected template is removed. A container without a
        // customization has no draft to remove.
        MemberAreaLayoutCustomization customization = mContainer.getmMemberAreaCustomization();
        // Removes only the EDIT version of the selected template; other versions stay in the
        // customization.
        if (customization != null) {
            customization.removeTemplate(
                    getTemplateKey(), CustomizationVersion.EDIT);
        }
    }

    /** @inheritDoc */
    @Override
    public CustomizationEditBufferBase getFromModelOrDefault(ListContainer container, HostedListBase list, CustomizationVersion version,
            HttpServletRequest request, boolean getDefaultValues) throws InternalServerException {
        MemberAreaLayoutCustomization mc = container.getmMemberAreaCustomization();

        TemplateKey key = mSettings.getSelectedTemplate();

        // get the default value to fall back in case nothing is found
        CustomizableLayoutPartWithDefaultBody defaultTemplate = getSystemDefaultLayout(request, version, getDefaultValues);
        // When defaults are requested or no customization exists, the stored template is skipped
        // and the default below is used.
        PageLayout outerTemplate =
                (getDefaultValues || (mc == null)) ?
                        null :
                        mc.getTemplate(key, version);
        if (outerTemplate == null) {
            // The default must be a PageLayout. It is put into simple mode, so the expert-mode
            // wrapping below is not applied to it.
            outerTemplate = (PageLayout) defaultTemplate;
            outerTemplate.setSimpleMode(true);
        }

        // some processing for expert mode
        if (outerTemplate.isExpertMode()) {
            // if we have a special outer template, we must integrate the body placeholder contents
            StringBuilder mainTemplateContents = new StringBuilder(outerTemplate.getmInnerBody());

            // work on a copy and surround the body with the outer template
            outerTemplate = (PageLayout)outerTemplate.clone();
            // Only the copy gets the wrapped body, so the template object held by the model keeps
            // its unwrapped body.
            outerTemplate.setmInnerBody(
                    surroundWithOptionalOuterTemplate(
                            outerTemplate.getmCustomOuterTemplate(), mainTemplateContents));
        }

        // create font list with additionals from the current model
        FontList fl = FontList.get(mCurrentUser)
                .addAllNotPresent(container.getPagesWebFonts(CustomizationVersion.EDIT));

        // Colors and base font honour getDefaultValues, while the font list always includes the
        // EDIT version's web fonts. The expert flag of the template decides the buffer's mode.
        return new CustomizationEditBufferStyledHTML(
                outerTemplate.getmInnerBody(), true, mSettings.getLogoPreviewURL(),
                container.getPagesColors(version, getDefaultValues),
                container.getPagesBaseFont(version, getDefaultValues),
                fl, outerTemplate.isExpertMode());
    }

    /**
     * Builds prolog, opening marker, body, closing marker and epilog, with CRLF between the parts.
     * For example, outer "A{{maestro:body}}B" with body "X" gives
     * "A\r\n{{maestro:body}}\r\nX\r\n{{/maestro:body}}\r\nB" before post-processing.
     */
    private String surroundWithOptionalOuterTemplate(String outerTemplate, StringBuilder mainTemplateContents) {
        // Without an outer template the body is returned unchanged, with no markers added.
        if (outerTemplate == null) {
            return mainTemplateContents.toString();
        }

        // split the template at the placeholder
        String[] ot = null;
        try {
            ot = Util.splitAtDelim(outerTemplate, "{{maestro:body}}");
        } catch (Util.MissingOrMisplacedDelimitersException e) {
            // The split depends on the outer template having passed validation earlier, with
            // exactly one marker in place.
            assert false:"Can not happen here due to pre-validation";
        }

        final String CRLF = "\r\n";

        // add the retrieved template
        if (mainTemplateContents.indexOf(CRLF) != 0) {
            // The CRLF is added only when the body does not already start with one, so the line
            // break is never doubled.
            mainTemplateContents.insert(0, CRLF);
        }
        mainTemplateContents.insert(0, "{{maestro:body}}");

        // add the template's prolog
        if (!ot[0].endsWith(CRLF)) {
            mainTemplateContents.insert(0, CRLF);
        }
        mainTemplateContents.insert(0, ot[0]);

        // add the template's epilog
        if (mainTemplateContents.lastIndexOf(CRLF) != (mainTemplateContents.length() - CRLF.length())) {
            mainTemplateContents.append(CRLF);
        }
        mainTemplateContents.append("{{/maestro:body}}");
        if (!ot[1].startsWith(CRLF)) {
            mainTemplateContents.append(CRLF);
        }
        mainTemplateContents.append(ot[1]);

        // The assembled source is post-processed as a whole before it is returned.
        LayoutCustomization.postProcessSourceCode(mainTemplateContents);

        return mainTemplateContents.toString();
    }

    /** @inheritDoc */
    @Override
    protected ActionErrors applyToModel(MemberAreaLayoutCustomization model) throws InternalServerException {
        HttpSession session = mRequest.getSession();

        // validate the source and store it if it is valid
        ActionErrors errors = validateSources();
        if ((errors == null) || errors.empty()) {
            PageLayout outerTemplate = (PageLayout)getEditBufferInModelFormat();
            CustomizationEditBufferStyledHTML ebASCII = (CustomizationEditBufferStyledHTML) mSettings.getEditBuffer();

            // Simple mode is stored as the inverse of the buffer's expert flag.
            outerTemplate.setSimpleMode(!ebASCII.isExpertMode());
            ZFontInfo baseFont = ebASCII.getBaseFont();

            // The web fonts recorded are those found in the full source, given the base font's
            // family. They are stored together with the base font and the colors.
            model.setTemplate(outerTemplate,
                    baseFont,
                    ebASCII.getFonts().getWebFontsInUse(
                            ebASCII.getHTMLSource().getFullSource(),
                            baseFont.mFamily),
                    ebASCII.getColors());

            LUIMain.sLogger.logSessionActivity(session, mContainer, "MainPage Template: storing new edit version");
        }

        return errors;
    }

    /**
     * @return action errors if this validation failed
     * @throws InternalServerException
     */
    @Override
    protected ActionErrors validateSources() throws InternalServerException {
        // there is an edit buffer for the tab whose contents we apply
        ActionErrors errors = new ActionErrors();

        CustomizationEditBufferHTML ebASCII = (CustomizationEditBufferHTML)mSettings.getEditBuffer();
        String pageHTML = ebASCII.getHTMLSource().getFullSource();
        TemplateKey key = mSettings.getSelectedTemplate();
        PageBlockContentResolverBase bcr = mSettings.getListContainer().getPageBlockContentResolver(true);
        CustomizationId id = null;
        try {
            // Only single-list mode supplies the list's customization id. In MULTIPLE mode, or
            // when the required list is missing, the id stays null.
            if (mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
                id = mContainer.getListForSingleListMode().getCustomizationId();
            }
        } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
            // NOP
        }
        // Ordinary templates are validated as one piece, with the status's block tag.
        if (!key.mOuterPageTemplate) {
            bcr.validateCustomContent(errors, pageHTML, mContainer, null,
                    mSettings.getCustomizationStatus().waitForAndGetBlockTag(), mRequest, id);
        } else { // we validate an outerPageTemplate
            // A second marker is searched for after the end of the first one. For example,
            // "a{{maestro:body}}b{{maestro:body}}" is rejected as a duplicate, and the message
            // gets "maestro:body", the marker without its braces.
            int i = pageHTML.indexOf("{{maestro:body}}");
            if ((i > -1) && (pageHTML.indexOf(
                    "{{maestro:body}}", i + "{{maestro:body}}".length()) > -1)) {
                errors.add("errors", new ActionError("hosted/customization.err.duplicateBeginMarker",
                        "{{maestro:body}}".substring(
                                2, "{{maestro:body}}".length() - 2)));
            } else {
                try {
                    // The two halves around the marker are validated together, without a block
                    // tag.
                    String[] tmp = Util.splitAtDelim(pageHTML, "{{maestro:body}}");
                    bcr.validateCustomContent(errors, tmp, mContainer, null,
                            null, mRequest, id);
                } catch (Util.MissingOrMisplacedDelimitersException e) {
                    // Raised when the marker is missing or misplaced; reported with the marker
                    // name as its argument.
                    errors.add("errors", new ActionError("hosted/customization.err.missingBeginMarker",
                            "{{maestro:body}}".substring(
                                    2, "{{maestro:body}}".length() - 2)));
                } catch(InvalidRecursiveReplacementException e) {
                    // A placeholder whose value refers back to itself is reported under that
                    // placeholder's name.
                    errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValue",
                            e.mPlaceholder));
                }
            }
        }

        return errors;
    }

    /**
     * Stores the modified HostedListBase
     *
     * @throws com.mitevik.lib.struts.InternalServerException in case of an unexpected exception while storing
     */
    @Override
    protected void storeChanges() throws InternalServerException {
        // Clears the changed flag, then persists the container for the current user.
        mSettings.setChanged(false);
        mContainer.store(mCurrentUser);
    }
}
