/*
 * Lets a user edit the error display template of a list container's member area customization.
 * getFromModelOrDefault loads the stored template for a version, or the system default, into an
 * HTML edit buffer. validateSources checks the edited source for required placeholders.
 * applyToModel writes the buffer into the customization only when that check finds no errors, and
 * storeChanges persists the container. The request, settings with their edit buffer, and container
 * are fields shared with the base class, and handleDeleteDraft uses the container to drop the EDIT
 * version.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.subs.model.PageTag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Action to handle the customization of the {@link ErrorDisplayTemplate} of a list container.
 */
public class ListContainerErrorDisplayTemplateCustomizationAction
	extends
	CustomizationActionBase
{
	/**
	 * @see com.mitevik.lui.hosted.actions2.CustomizationActionBase#getSelectedObjectType()
	 */
	public CustomizationSettings.SelectedObjectType getSelectedObjectType()
	{
		return (CustomizationSettings.SelectedObjectType.ERROR_DISPLAY_TEMPLATE);
	}

	/**
	 * @see com.mitevik.lui.hosted.actions2.CustomizationActionBase#handleDeleteDraft()
	 */
	public void handleDeleteDraft()
	{
								/**
		 * This deletes the draft version of the layout part, if it exists.
		 */
		MemberAreaLayoutCustomization mespCustomization =
			mContainer.getmMemberAreaCustomization();

		// A container without a member area customization has no draft to delete, so nothing
		// happens.
		if (mespCustomization != null)
		{
			mespCustomization
				.removeErrorDisplayTemplate(CustomizationVersion.EDIT);
		}						// end if
	}

	/**
	 * @see com.mitevik.lui.hosted.actions2.CustomizationActionBase#getFromModelOrDefault(ListContainer,
	 *      HostedListBase, CustomizationVersion, HttpServletRequest, boolean)
	 */
	public CustomizationEditBufferBase getFromModelOrDefault(
		ListContainer			container,
		HostedListBase			list,
		CustomizationVersion	version,
		HttpServletRequest		request,
		boolean					forceDefault)
		throws InternalServerException
	{
								/**
		 * If this list has a custom source stored, then use that. Otherwise use
		 * its default value.
		 */
		MemberAreaLayoutCustomization mespCustomization =
			container.getmMemberAreaCustomization();
		ErrorDisplayTemplate errorDisplayTemplate = null;

		// With forceDefault set, the stored template is never read, so the default below is always
		// used.
		if (!forceDefault && (mespCustomization != null))
		{
			errorDisplayTemplate =
				mespCustomization.getErrorDisplayTemplate(version);
		}						// end if

		// Null here when forceDefault is true, the container has no customization, or no template
		// is stored for this version.
		if (errorDisplayTemplate == null)
		{
			errorDisplayTemplate =
				(ErrorDisplayTemplate) getSystemDefaultLayout(mRequest, version, forceDefault);
		}
		else
		{
			errorDisplayTemplate =
				(ErrorDisplayTemplate) errorDisplayTemplate
					.clone();
		}						// end if

		// The buffer holds only the trimmed template text, not the template object.
		return (new CustomizationEditBufferHTML(
			errorDisplayTemplate.getTemplate().trim()));
	}

	@Override
	public CustomizableLayoutPartWithDefaultBody getSystemDefaultLayout(HttpServletRequest request,
			CustomizationVersion version, boolean forceDefault)
			throws InternalServerException {
		// The flag passed to getDefaultLayoutVersion is true when forceDefault is true or the
		// request asks for the draft default layout.
		return ErrorDisplayTemplate
		.getDefault(mSettings
			.getListContainer()
			.getDefaultLayoutVersion(
				forceDefault
					|| PageTag
						.isDraftDefaultLayoutRequested(request)),
				request);
	}

	/**
	 * @see com.mitevik.lui.hosted.actions2.CustomizationActionBase#applyToModel(com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization)
	 */
	protected ActionErrors applyToModel(
		MemberAreaLayoutCustomization memberAreaLayoutCustomization)
	{
		// Validation runs first, so the model is changed only for a source that passes every
		// check.
		ActionErrors actionErrors = validateSources();
		HttpSession session = mRequest.getSession();

		// A null or empty error list counts as valid; otherwise the customization is left
		// untouched and the errors go back to the caller.
		if ((actionErrors == null) || actionErrors.empty())
		{
			ErrorDisplayTemplate errorDisplayTemplate = (ErrorDisplayTemplate) getEditBufferInModelFormat();
										/**
			 * The template is always stored in simple mode.
			 */
			errorDisplayTemplate.setSimpleMode(true);

			// This stores the template only in the in-memory customization; storeChanges persists
			// it.
			memberAreaLayoutCustomization
				.setErrorDisplayTemplate(errorDisplayTemplate);

			LUIMain.sLogger
				.logSessionActivity(session, "Storing new edit version of error display template", mContainer);
		}						// end if

		return (actionErrors);
	}

	/**
	 * @see com.mitevik.lui.hosted.actions2.CustomizationActionBase#validateSources()
	 */
	protected ActionErrors validateSources()
	{
		String errorDisplayTemplateSource;
		// Every check adds to this list instead of returning early, so one call can report several
		// missing placeholders.
		ActionErrors actionErrors = new ActionErrors();

		errorDisplayTemplateSource =
			((CustomizationEditBufferHTML) mSettings.getEditBuffer())
				.getHTMLSource()
				.getFullSource();

		// A plain substring test: any occurrence of the group title placeholder passes, wherever
		// it sits in the source.
		if (!errorDisplayTemplateSource
			.contains("{{maestro:groupTitle}}"))	//$NON-NLS-1$
		{
			actionErrors
				.add("errors",	//$NON-NLS-1$
					new ActionError(
						"hosted/customization.err.missingRequiredPlaceholderWithIntro",	//$NON-NLS-1$
						"groupTitle"));	//$NON-NLS-1$
		}						// end if

										/**
		 * The error message block.
		 */
		try
		{
			String errorMessageBlock;

			// The errorMessage placeholder must lie between the error markers. A template holding
			// it only outside them still fails the check below.
			errorMessageBlock =
				Util
					.getPartWithin(
						errorDisplayTemplateSource,
						"{{maestro:error}}",	//$NON-NLS-1$
						"{{/maestro:error}}",	//$NON-NLS-1$
						false);

			if (!errorMessageBlock
				.contains("{{maestro:errorMessage}}"))	//$NON-NLS-1$
			{
				actionErrors
					.add("errors",	//$NON-NLS-1$
						new ActionError(
							"hosted/customization.err.missingRequiredPlaceholderWithIntro",	//$NON-NLS-1$
							"errorMessage"));	//$NON-NLS-1$
			}					// end if
		}
		catch (Util.MissingOrMisplacedDelimitersException e)
		{
			// When getPartWithin throws, the errorMessage check is skipped and only the marker
			// error is reported for that block.
			actionErrors
				.add("errors",	//$NON-NLS-1$
					new ActionError(
						"hosted/customization.err.misplacedOrMissingMarkers",	//$NON-NLS-1$
						"{{maestro:error}}",	//$NON-NLS-1$
						"{{/maestro:error}}"));	//$NON-NLS-1$
		}						// end try

		return (actionErrors);
	}

	/**
	 * @see com.mitevik.lui.hosted.actions2.CustomizationActionBase#storeChanges()
	 */
	protected void storeChanges()
		throws InternalServerException
	{
		// The settings are marked unchanged before the container is stored with the current user.
		mSettings
			.setChanged(false);
		mContainer
			.store(mCurrentUser);
	}
}
