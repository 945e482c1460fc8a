/*
 * Edits the title and text of the selected subscriber message page in a list container's
 * member-area layout customization. getFromModelOrDefault fills a message-page edit buffer from
 * the EDIT-version content or, when there is none, from the subscriber page bundle. applyToModel
 * validates the buffer through validateSources and writes a new MessagePageContent to the template
 * only when no errors result, after which storeChanges persists the container. showPreview seeds
 * the edit buffer and the customization status from the model when the request carries the
 * initializePreview parameter. handleDeleteDraft clears the drafts of every page type, while
 * deleteThisDraft clears only the selected page under the gatekeeper and a write lock.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MessagePageContent;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListContainerMessagePageCustomizationAction
        extends CustomizationActionBase
{

    /**
     * Name of the request parameter whose mere presence, with any value, makes showPreview reload
     * the buffer from the model.
     */
    public static final String INITIALIZE_PREVIEW = "initializePreview";

    @Override
    public CustomizationSettings.SelectedObjectType getSelectedObjectType()
    {
        return CustomizationSettings.SelectedObjectType.MESSAGE_PAGE;
    }

    @Override
    public String showPreview()
    {
        if (mSettings != null)
        {
            // The page is set before the parameter check, so the base showPreview also sees the
            // message page selected.
            mSettings.setSelectedPage(PageKey.MESSAGE_PAGE);

            if (mRequest.getParameter(INITIALIZE_PREVIEW) != null)
            {
                // Reads EDIT content without forcing defaults; null stands in for the hosted list
                // because getFromModelOrDefault never reads it.
                CustomizationEditBufferBase editBuffer = getFromModelOrDefault(
                        mSettings.getListContainer(), null, CustomizationVersion.EDIT, mRequest, false);

                mSettings.prepareSources(editBuffer);

                mSettings.getCustomizationStatus().initializeForCustomizationEdit(
                        editBuffer, CustomizationSettings.SelectedObjectType.MESSAGE_PAGE);

                // Redirects instead of rendering, so the base preview runs only when mSettings is
                // null or the parameter is absent.
                return "redirectToView";
            }
        }

        return super.showPreview();
    }

    @Override
    public void handleDeleteDraft()
    {
        // Every message page type loses its EDIT content, not only the selected one, and the
        // container must already have a member-area customization for this call.
        MemberAreaLayoutCustomization template = mContainer.getmMemberAreaCustomization();

        for (SubscriberMessagePageType selectedMessagePage : SubscriberMessagePageType.values())
            template.removeMessagePageContent(selectedMessagePage, CustomizationVersion.EDIT);
    }

    public String deleteThisDraft()
    {
        return execute(() -> {
            try (Gatekeeper _gatekeeper = LUIMain.GATEKEEPER.enter())
            {
                try (Sync.Lock _lock = Sync.getWriteLock(mSettings.getListContainer()))
                {
                    // Only the selected page's EDIT content is removed; the write lock is released
                    // before the redirect is returned, while the gatekeeper is still held.
                    mContainer.getmMemberAreaCustomization().removeMessagePageContent(mSettings.getSelectedMessagePage(), CustomizationVersion.EDIT);
                    mSettings.getListContainer().store(mCurrentUser);
                }
                return "redirectToView";
            }
        });
    }

    /**
     * With inForceDefault set, or with no customization, both title and text come from the
     * selected page type's bundle keys. Otherwise both come from the EDIT content, so a custom
     * page always replaces title and text together, never only one of them.
     */
    @Override
    public CustomizationEditBufferBase getFromModelOrDefault(ListContainer inListContainer,
                                                             HostedListBase inHostedListBase,
                                                             CustomizationVersion inDefaultFrom,
                                                             HttpServletRequest request,
                                                             boolean inForceDefault)
    {
        MemberAreaLayoutCustomization template = inListContainer.getmMemberAreaCustomization();
        ResourceBundle pageBundle = HostedUtil.getSubscriberPageBundle(inListContainer);

        final MessagePageContent customMessagePage =
                (inForceDefault || template == null)
                        ? null
                        : template.getMessagePageContent(mSettings.getSelectedMessagePage(), CustomizationVersion.EDIT);

        String currentTitle = (customMessagePage == null)
                ? pageBundle.getString(mSettings.getSelectedMessagePage().getmTitleKey())
                : customMessagePage.getmTitle();

        String currentText = (customMessagePage == null)
                ? pageBundle.getString(mSettings.getSelectedMessagePage().getmTextKey())
                : customMessagePage.getmText();

        return new CustomizationEditBufferMessagePage(currentTitle, currentText);
    }

    @Override
    public CustomizableLayoutPartWithDefaultBody getSystemDefaultLayout(HttpServletRequest request,
                                                                        CustomizationVersion inDefaultVersion,
                                                                        boolean inExactlyMaestroVersion)
    {
        // Both version arguments and the request are ignored; the default depends only on the
        // selected page type and the container's subscriber page bundle.
        return mSettings.getSelectedMessagePage().getDefault(HostedUtil.getSubscriberPageBundle(mSettings.getListContainer()));
    }

    @Override
    protected ActionErrors applyToModel(MemberAreaLayoutCustomization inTemplate)
            throws InternalServerException
    {
        ActionErrors errors = validateSources();

        // The page is written as one MessagePageContent only when validation found nothing; there
        // is no path here that deletes the content.
        if (errors == null || errors.empty())
        {
            CustomizationEditBufferMessagePage editBuffer = (CustomizationEditBufferMessagePage) mSettings.getEditBuffer();

            inTemplate.setMessagePageContent(
                    mSettings.getSelectedMessagePage(),
                    new MessagePageContent(editBuffer.getMessageTitle(), editBuffer.getMessageText()));
        }

        return errors;
    }

    @Override
    protected ActionErrors validateSources()
            throws InternalServerException
    {
        ActionErrors errors = new ActionErrors();

        CustomizationEditBufferMessagePage editBuffer = (CustomizationEditBufferMessagePage) mSettings.getEditBuffer();

        ListContainer listContainer = mSettings.getListContainer();

        ExPropertyResourceBundle pageBundle = HostedUtil.getSubscriberPageBundle(listContainer);
        final SubscriberMessagePageType messagePageType = mSettings.getSelectedMessagePage();
        // Fetched once and shared by both validations.
        final DefaultLayoutVersion defaultLayoutVersion = listContainer.getDefaultLayoutVersion(true);

        try {
            // Title and text are validated separately so that problems in both are reported in one
            // pass; the title check receives mContainer, while the text check below receives the
            // list container from mSettings.
            MessageDetails.validateMessageTitle(editBuffer.getMessageTitle(),
                                                messagePageType,
                                                pageBundle,
                                                defaultLayoutVersion,
                                                mContainer);
        } catch (PageBlockContentResolverBase.PlaceholderReplacementException e)
        {
            // Each failure adds a field marker under its own property before the exception appends
            // its detailed messages.
            errors.add("mMessageTitle_Page", new ActionError("app.err.fieldMarker"));
            e.appendActionErrors(errors, PageBlockContentResolverBase.PlaceholderReplacementException.ValidationContext.STANDARD);
        }

        try
        {
            MessageDetails.validateMessageText(editBuffer.getMessageText(),
                                               messagePageType,
                                               pageBundle,
                                               defaultLayoutVersion,
                                               listContainer);
        }
        catch (PageBlockContentResolverBase.PlaceholderReplacementException e)
        {
            errors.add("mMessageText_Page", new ActionError("app.err.fieldMarker"));
            e.appendActionErrors(errors, PageBlockContentResolverBase.PlaceholderReplacementException.ValidationContext.STANDARD);
        }

        return errors;
    }

    @Override
    protected void storeChanges()
            throws InternalServerException
    {
        mSettings.setChanged(false);
        // Persists mContainer, whereas deleteThisDraft stores mSettings.getListContainer().
        mContainer.store(mCurrentUser);
    }

    @Override
    protected String getResult()
    {
        // Outside edit mode the plain view is shown.
        return mSettings.isEditMode() ? "edit" : "view";
    }

}
