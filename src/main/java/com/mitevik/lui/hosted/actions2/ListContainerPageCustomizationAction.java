/*
 * Struts 2 action that edits the member-area layout of one selected page of a list container.
 * getFromModelOrDefault fills the edit buffer from the stored layout for the selected page and
 * version, or from the system default layout when there is none. applyToModel validates the
 * buffer's HTML through the container's page block content resolver and stores the layout only
 * when that validation reports no errors. storeChanges then clears the changed flag and persists
 * the container for the current user. Most AJAX handlers here only write an OK answer with login
 * required.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.model.it030.PageLayout;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.model.v06.FontList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;

public class ListContainerPageCustomizationAction extends CustomizationActionBase {
    @Override
    public CustomizationSettings.SelectedObjectType getSelectedObjectType() {
        return CustomizationSettings.SelectedObjectType.DATASET_PAGE;
    }

    public String saveWelcomeMessageType() {
        // A missing parameter is read as false, so each of the three status flags is cleared when
        // its parameter is not sent. A flag whose parameter is present is not touched by this
        // method.
        if (mRequest.getParameter("customizationStatus.freshSubscription") == null) {
            mSettings.getCustomizationStatus().setFreshSubscription(false);
        }
        if (mRequest.getParameter("customizationStatus.unconfirmed") == null) {
            mSettings.getCustomizationStatus().setUnconfirmed(false);
        }
        if (mRequest.getParameter("customizationStatus.loggedIn") == null) {
            mSettings.getCustomizationStatus().setLoggedIn(false);
        }

        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    public String saveMessageControlsShownOption() {
        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    public String toggleSubscriptionStatus() {
        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    public String changeSingleListSubscription() {
        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    public String activateListSubscription() {
        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    public String suspendListSubscription() {
        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    public String toggleListClosedForMaintenance() {
        return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
    }

    /** @inheritDoc */
    @Override
    public void handleDeleteDraft() {
        // Only the EDIT (draft) version of the selected page is removed. Other versions of it are
        // kept. A container without a customization has no draft to remove.
        MemberAreaLayoutCustomization customization = mContainer.getmMemberAreaCustomization();
        if (customization != null) {
            customization.removePageLayout(mSettings.getSelectedPage(), CustomizationVersion.EDIT);
        }
    }

    public String showMessagePagePreview() {
        return execute(() -> {
            // allow showing the preview of the given pages draft version
            mSettings.setSelectedPage(PageKey.MESSAGE_PAGE);
            mSettings.setEditMode(false);
            mSettings.setShowingCompareView(false);

            return "viewMessage";
        });
    }

    /** @inheritDoc */
    @Override
    public CustomizationEditBufferBase getFromModelOrDefault(ListContainer container, HostedListBase list,
            CustomizationVersion version, HttpServletRequest request, boolean getDefaultValues) throws InternalServerException {
        // first the members area part
        MemberAreaLayoutCustomization ml = container.getmMemberAreaCustomization();

        // get default layout
        StringBuilder defaultLayout = getSystemDefaultLayout(container, null, request, version);

        // The stored layout is skipped when defaults are requested or the container has no
        // customization. For example, getDefaultValues=true gives null here, so the system default
        // built above is used even if a draft exists.
        PageLayout pl =
                (getDefaultValues || ml == null) ?
                        null :
                        ml.getPageLayout(mSettings.getSelectedPage(), version);
        if (pl == null) {
            // if none in the model or showing the default layout, return with the system default value
            pl = new PageLayout(defaultLayout.toString());
        }

        // Starts from the current user's font list and adds any web fonts of the EDIT version that
        // are not yet in it. The EDIT version is used whatever version was asked for.
        FontList fl = FontList.get(mCurrentUser).addAllNotPresent(container.getPagesWebFonts(CustomizationVersion.EDIT));

        // Only the inner body of the layout goes into the buffer, together with the colors and
        // base font of the requested version.
        return new CustomizationEditBufferStyledHTML(
                pl.getmInnerBody(), false, mSettings.getLogoPreviewURL(),
                container.getPagesColors(version), container.getPagesBaseFont(version),
                fl, false);
    }

    /**
     * Builds the system default layout of the selected page.
     */
    @NotNull
    public StringBuilder getSystemDefaultLayout(ListContainer container, CustomizationId id, HttpServletRequest request,
            CustomizationVersion version) throws InternalServerException {
        // The page comes from the settings, so the result changes when the selected page changes.
        return LayoutCustomization.getLayoutForFullPage(mSettings.getSelectedPage(),
                container, id, request, true, version);
    }

    /** @inheritDoc */
    @Override
    protected ActionErrors applyToModel(MemberAreaLayoutCustomization model) throws InternalServerException {
        HttpSession session = mRequest.getSession();

        // get the html from the buffer, perform the security check and store it
        ActionErrors errors = validateSources();
        // A null error list is treated the same as an empty one, so storing goes ahead in either
        // case.
        if ((errors == null) || errors.empty()) {
            // The edit buffer is converted to its model form and cast to PageLayout. A converter
            // that returns another type would fail here with a ClassCastException.
            PageLayout pl = (PageLayout) getEditBufferInModelFormat();
            // store the selected page's edit version

            model.setPageLayout(mSettings.getSelectedPage(), pl);
            // Logs the store so it can be traced per session and container.
            LUIMain.sLogger.logSessionActivity(session, "Storing new edit version for page " +
                    mSettings.getSelectedPage(), mContainer);
        }

        return errors;
    }

    /**
     * @return action errors if this validation failed
     * @throws InternalServerException
     */
    @Override
    protected ActionErrors validateSources() throws InternalServerException {
        // The block tag comes from the customization status and is passed to the content check
        // below.
        BlockTagBase bt = mSettings.getCustomizationStatus().waitForAndGetBlockTag();

        // there is an edit buffer for the tab whose contents we apply
        ActionErrors errors = new ActionErrors();

        // The edit buffer must be an HTML buffer. The full source, not only the inner body, is
        // what gets validated.
        String pageHTML = ((CustomizationEditBufferHTML) mSettings.getEditBuffer()).getHTMLSource().getFullSource();

        mSettings.getListContainer().getPageBlockContentResolver(true)
                .validateCustomContent(errors, pageHTML, mContainer, null, bt, mRequest, null);

        return errors;
    }

    /**
     * Stores the modified HostedListBase
     *
     * @throws com.mitevik.lib.struts.InternalServerException in case of an unexpected exception while storing
     */
    @Override
    protected void storeChanges() throws InternalServerException {
        // Clears the changed flag, then persists the whole container under the current user.
        mSettings.setChanged(false);
        mContainer.store(mCurrentUser);
    }
}
