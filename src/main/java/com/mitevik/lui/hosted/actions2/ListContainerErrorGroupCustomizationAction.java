/*
 * Edits the custom title and per-error texts of one subscriber input error group inside a list
 * container's member-area layout customization. getFromModelOrDefault builds an edit buffer from
 * the EDIT-version title and texts, falling back to page-bundle defaults and flagging each
 * fallback as marked for delete. applyToModel first runs validateSources on that buffer and, only
 * when no errors come back, writes or removes each title and text on the given template;
 * storeChanges then clears the changed flag and persists the container. The selected group always
 * comes from mSettings. handleDeleteDraft clears EDIT entries for every group and error type,
 * while deleteThisDraft clears only the selected group, under the gatekeeper and a write lock, and
 * then stores the list container.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate;
import com.mitevik.lui.hosted.model.it030.ErrorGroupTitle;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageTag;

import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListContainerErrorGroupCustomizationAction
        extends CustomizationActionBase
{
    @Override
    public CustomizationSettings.SelectedObjectType getSelectedObjectType()
    {
        return CustomizationSettings.SelectedObjectType.ERROR_GROUP;
    }

    @Override
    public void handleDeleteDraft()
    {
        // Without a member-area customization there is nothing to clear, so the method does
        // nothing; it does not store the container itself.
        MemberAreaLayoutCustomization customization = mContainer.getmMemberAreaCustomization();

        if (customization != null)
        {
            // Clears the EDIT draft of every error group and every error type, not only the
            // selected group, so drafts of other groups are dropped as well.
            for (SubscriberInputErrorGroup selectedErrorGroup : SubscriberInputErrorGroup.values())
            {
                customization.removeErrorGroupTitle(selectedErrorGroup, CustomizationVersion.EDIT);
            }

            for (SubscriberInputErrorType selectedError : SubscriberInputErrorType.values())
            {
                customization.removeErrorText(selectedError, CustomizationVersion.EDIT);
            }
        }
    }

    public String deleteThisDraft()
    {
        return execute(() -> {
            // The gatekeeper is entered before the write lock on the list container, and
            // try-with-resources releases them in reverse order; the store below runs while both
            // are held.
            try (Gatekeeper _gatekeeper = LUIMain.GATEKEEPER.enter())
            {
                try (Sync.Lock _lock = Sync.getWriteLock(mSettings.getListContainer()))
                {
                    MemberAreaLayoutCustomization customization = mContainer.getmMemberAreaCustomization();

                    if (customization != null)
                    {
                        customization.removeErrorGroupTitle(mSettings.getSelectedErrorGroup(), CustomizationVersion.EDIT);

                        // Only error types belonging to the selected group lose their EDIT text,
                        // so drafts of other groups survive.
                        for (SubscriberInputErrorType selectedError : mSettings.getSelectedErrorGroup().getErrorsInGroup())
                        {
                            customization.removeErrorText(selectedError, CustomizationVersion.EDIT);
                        }
                    }

                    // The container is stored even when there was no customization to change.
                    mSettings.getListContainer().store(mCurrentUser);

                    return "redirectToView";
                }
            }
        });
    }

    /**
     * inListContainer supplies the customization and the page bundle, but the group always comes
     * from mSettings; inHostedListBase, inDefaultFrom and request are not read. With
     * inForceDefault set, or with no customization, every title and text comes from the subscriber
     * page bundle.
     */
    @Override
    public CustomizationEditBufferBase getFromModelOrDefault(ListContainer inListContainer,
                                                             HostedListBase inHostedListBase,
                                                             CustomizationVersion inDefaultFrom,
                                                             HttpServletRequest request,
                                                             boolean inForceDefault)
    {
        MemberAreaLayoutCustomization customization = inListContainer.getmMemberAreaCustomization();

        ResourceBundle pageBundle = HostedUtil.getSubscriberPageBundle(inListContainer);

        ErrorGroupTitle errorGroupTitle = (inForceDefault)
                ? null
                : ((customization == null)
                        ? null
                        : customization.getErrorGroupTitle(mSettings.getSelectedErrorGroup(), CustomizationVersion.EDIT)
                   );


        // A missing custom title means the view shows the default; the last constructor argument
        // is the inverse, true only when a custom title exists.
        boolean markedForDelete = (errorGroupTitle == null);
        // The default title key lives on the group itself; ResourceBundle.getString throws
        // MissingResourceException if the bundle lacks it.
        String defaultTitle = pageBundle.getString(mSettings.getSelectedErrorGroup().mDefaultErrorGroupTitleKey);
        String currentTitle = (markedForDelete)
                ? defaultTitle
                : errorGroupTitle.getTitleText();
        // EnumMap iterates in enum declaration order, so the texts, and later the validation
        // messages, always come out in that order.
        EnumMap<SubscriberInputErrorType, CustomizedErrorTextBean> errorMessages =
                new EnumMap<>(SubscriberInputErrorType.class);

        for (SubscriberInputErrorType selectedError : mSettings.getSelectedErrorGroup().getErrorsInGroup())
        {
            String ourCustomErrorText = (inForceDefault || customization == null)
                    ? null
                    : customization.getErrorText(selectedError, CustomizationVersion.EDIT);

            boolean markedForDeleteFlag = (ourCustomErrorText == null);
            // Default texts are looked up under "hosted/subs" followed by the error type's own key
            // suffix.
            String ourDefaultErrorText = pageBundle.getString("hosted/subs" + selectedError.mErrorTextKeySuffix);

            if (markedForDeleteFlag)
            {
                // From the view's perspective, if MarkedForDelete is true, then the bean's CustomText
                // must be equal to the DefaultText.
                ourCustomErrorText = ourDefaultErrorText;
            }

            errorMessages.put(
                    selectedError,
                    new CustomizedErrorTextBean(
                            ourDefaultErrorText,
                            ourCustomErrorText,
                            markedForDeleteFlag));
        }

        return new CustomizationEditBufferErrorGroup(currentTitle, errorMessages, defaultTitle, !markedForDelete);
    }

    @Override
    public CustomizableLayoutPartWithDefaultBody getSystemDefaultLayout(HttpServletRequest request,
                                                                        CustomizationVersion inDefaultVersion,
                                                                        boolean inExactlyMaestroVersion)
            throws InternalServerException
    {
        // inDefaultVersion and inExactlyMaestroVersion are ignored; the container picks the layout
        // version depending on whether the request asks for the draft default layout.
        return ErrorDisplayTemplate.getDefault(mSettings.getListContainer().
                getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(request)), request);
    }

    @Override
    protected ActionErrors applyToModel(MemberAreaLayoutCustomization inTemplate)
            throws InternalServerException
    {
        // Validation always runs first, and inTemplate is touched only when it reports nothing, so
        // a buffer with any error leaves the template unchanged.
        ActionErrors errors = validateSources();

        if (errors == null || errors.empty())
        {
            CustomizationEditBufferErrorGroup editBuffer = (CustomizationEditBufferErrorGroup) mSettings.getEditBuffer();

            // A title marked for delete removes the EDIT title so the default shows again;
            // otherwise its custom text becomes a new ErrorGroupTitle.
            CustomizedErrorTextBean errorGroupTitle = editBuffer.getErrorTitle();

            if (errorGroupTitle.isMarkedForDelete())
                inTemplate.removeErrorGroupTitle(mSettings.getSelectedErrorGroup(), CustomizationVersion.EDIT);
            else
                inTemplate.setErrorGroupTitle(mSettings.getSelectedErrorGroup(),
                        new ErrorGroupTitle(errorGroupTitle.getCustomText()));

            for (Map.Entry<SubscriberInputErrorType, CustomizedErrorTextBean> errorMessage : editBuffer.getErrorMessages().entrySet())
            {
                CustomizedErrorTextBean errorTextBean = errorMessage.getValue();

                // Each error type in the buffer is handled on its own: marked entries lose their
                // EDIT text, the others get the typed text through setErrorText, which takes no
                // version argument.
                if (errorTextBean.isMarkedForDelete())
                    inTemplate.removeErrorText(errorMessage.getKey(), CustomizationVersion.EDIT);
                else
                    inTemplate.setErrorText(errorMessage.getKey(), errorTextBean.getCustomText());
            }
        }

        return errors;
    }

    @Override
    protected ActionErrors validateSources()
            throws InternalServerException
    {
        // Every problem is collected under the "errors" property rather than stopping at the first
        // one, so the view can show them all together.
        ActionErrors errors = new ActionErrors();

        CustomizationEditBufferErrorGroup editBuffer = (CustomizationEditBufferErrorGroup) mSettings.getEditBuffer();

        String errorTitleCustomText = editBuffer.getErrorTitle().getCustomText();
        // Only the custom text is checked, so a null or empty title is an error whether or not the
        // title is marked for delete.
        if (errorTitleCustomText == null || errorTitleCustomText.isEmpty())
            errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.missingTitle"));

        for (Map.Entry<SubscriberInputErrorType, CustomizedErrorTextBean> entry : editBuffer.getErrorMessages().entrySet())
        {
            SubscriberInputErrorType errorType = entry.getKey();
            String typedText = entry.getValue().getCustomText();
            // The error type's display name comes from mBundle, not the subscriber page bundle,
            // and is inserted into each message reported for that type.
            String typeName = mBundle.getString(errorType.mErrorNameKey);

            // Only non-empty texts reach placeholder validation, so an empty text yields one
            // missing-message error and nothing more.
            if (typedText == null || typedText.isEmpty())
            {
                errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.missingErrorMessage", typeName));
            }
            else
            {
                try
                {
                    // The text is checked against its error type using the container's default
                    // layout version, fetched with argument true; failures arrive as a
                    // PlaceholderReplacementException carrying three problem collections.
                    SubscriberInputError.validateErrorText(typedText,
                                                           errorType,
                                                           mSettings.getListContainer().getDefaultLayoutVersion(true));
                }
                catch (PageBlockContentResolverBase.PlaceholderReplacementException e)
                {
                    // Each non-empty collection produces an intro naming the error type, one
                    // message per item and a closing message, and all three can report on the same
                    // text. Unknown names are HTML-encoded and wrapped, so "foo" appears as
                    // {{maestro:foo}}; the closing message lists the allowed merge keys of this
                    // error type, wrapped the same way but not encoded.
                    if (!e.mUnknownPlaceholders.isEmpty())
                    {
                        errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.unknownPlaceholdersIntro", typeName));
                        for (String unknownPlaceholder : e.mUnknownPlaceholders)
                            errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.unknownPlaceholder", "{{maestro:"+ Util.encodeHTMLString(unknownPlaceholder)+"}}"));
                        errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.unknownPlaceholdersEnd",
                                   Util.arrayToSeparatedAndQuotedList(errorType.mErrorTextMergeKeys, ", ", shortName -> "{{maestro:"+shortName+"}}")));
                    }

                    if (!e.mPlaceholdersWithSyntaxErrors.isEmpty())
                    {
                        errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.placeholdersWithErrorsIntro", typeName));
                        for (String placeholderWithSyntaxError : e.mPlaceholdersWithSyntaxErrors)
                            errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.placeholderWithErrors", Util.encodeHTMLString(placeholderWithSyntaxError)));
                        errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.placeholdersWithErrorsEnd"));
                    }

                    if (!e.mProblemsOfUnReplacedPlaceholders.isEmpty())
                    {
                        errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.unreplaceablePlaceholdersIntro", typeName));
                        for (int index = 0; index < e.mProblemsOfUnReplacedPlaceholders.size(); index++)
                        {
                            // These entries already carry their own ActionError, so they are added
                            // as they are.
                            errors.add("errors", e.mProblemsOfUnReplacedPlaceholders.elementAt(index).getActionError());
                        }
                        errors.add("errors", new ActionError("hosted/customization/editErrorGroup.err.unreplaceablePlaceholdersEnd"));
                    }
                }
            }
        }

        return errors;
    }

    @Override
    protected void storeChanges()
            throws InternalServerException
    {
        mSettings.setChanged(false);
        // Unlike deleteThisDraft, this stores mContainer rather than mSettings.getListContainer().
        mContainer.store(mCurrentUser);
    }

    @Override
    protected String getResult()
    {
        // Edit mode returns to the editor; otherwise the error display template view is shown.
        return mSettings.isEditMode() ? "edit" : "viewErrorDisplayTemplate";
    }

}
