/*
 * Handles the image dialog's requests. showImageDialog names the dialog view. acceptFormSubmit
 * passes the submitted dialog data, held in HTMLImageTypeViewData, to the processImage overload
 * that fits the current application area and the session object being edited. getSubmitResult then
 * writes either an error list or the resulting image and video fields as an AJAX result. Upload
 * errors reported through FileUploadErrorAwareAction are stored as the view data's error message,
 * and execution continues after them. That stored message is what getSubmitResult reports, so it
 * must run after acceptFormSubmit.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.servlet.FileUploadErrorAwareAction;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

public class HTMLImageTypeAction
	extends LUIStruts2ModelDrivenAction<HTMLImageTypeViewData>
	implements FileUploadErrorAwareAction
{
	public static final String
		VALIDATION_ERROR_MESSAGES = "validationErrorMessages",
		IMAGE_TYPE = "imageType",
		IMAGE_URL = "imageURL",
		IMAGE_WIDTH = "imageWidth",
		VIDEO_ID = "videoID",
		VIDEO_TITLE = "videoTitle",
		VIDEO_URL = "videoURL",
		VIDEO_THUMBNAIL_SIZE = "videoThumbnailSize";

	protected String getModelSessionKey()
	{
		return SETTINGS_SESSION_KEY;
	}

	@Override
	protected HTMLImageTypeViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
	{
		return new HTMLImageTypeViewData(mCurrentUser, mBundle);
	}

	public String getSubmitResult()
	{
		// An error takes priority: when a message is present, no image fields are written for that
		// submit.
		return executeAjax(result -> {
			StringBuilder sb;
			String s = mViewData.getErrorMessage();
			if(s != null)
			{
				// A single message without its own list item gets one. For example, "File missing"
				// becomes "<span class='error'>INTRO<ul><li>File missing</ul></span>", where INTRO
				// is the localized intro text.
				if(!s.startsWith("<li>"))
					s = "<li>" + s;
			
				sb = new StringBuilder(s);
				sb.insert(0,"<span class='error'>" + getText("content/imageDialog.err.intro") + "<ul>");
				sb.append("</ul></span>");
				result.writeString(VALIDATION_ERROR_MESSAGES, sb.toString());
				// Cleared once reported, so the next submit result does not repeat a stale error.
				mViewData.setErrorMessage(null);
			}
			else
			{
				result.writeString(IMAGE_TYPE, mViewData.getImageType_String());
				result.writeString(IMAGE_URL, mViewData.getImageSrcUrl());
				result.writeInt(IMAGE_WIDTH, mViewData.getImageWidth());
				// processImage clears the video ID for every non-YouTube type, so the video fields
				// are only sent for a video.
				if(mViewData.getVideoID() != null)
				{
					result.writeString(VIDEO_ID, mViewData.getVideoID());
					result.writeString(VIDEO_TITLE, mViewData.getVideoTitle());
					result.writeString(VIDEO_URL, mViewData.getVideoURL());
					result.writeString(VIDEO_THUMBNAIL_SIZE, mViewData.getVideoThumbnailSize());
				}
			}
		});
	}

	@Override
	public void addFileUploadError(String fieldName, String fileName, String errorMessageKey, String errorMessageArgument)
	{
		// Stores the message instead of failing the request, so acceptFormSubmit and
		// getSubmitResult still run and report it.
		mViewData.setErrorMessage(getText(errorMessageKey, errorMessageArgument));
	}

	@Override
	public boolean isContinueExecutingActionAfterError()
	{
		return true;
	}

	public String showImageDialog()
	{
		return "imageDialog";
	}

	public String acceptFormSubmit()
	{
		return execute(() -> {

			ApplicationArea a = ApplicationArea.get(mSession);
			// Base address for the viewable image URLs the content overloads build, passed through
			// encodeURL as the servlet API requires for URL rewriting.
			String requestBaseURL =
				mResponse.encodeURL(mRequest.getContextPath() + "/html?");
			if (a == ApplicationArea.CONTENT_TEMPLATE)
			{
				// Inside templates, the selected explorer node decides the target: a user template
				// edits the session's "templateForm", and anything else edits design stationery.
				if (ExplorerTreeUtil.getTreeViewFromSession(mSession)
								.getmSelectedNode().getmNodeContent() instanceof UserTemplateNodeContent)
				{
					mViewData.processImage(mBundle, 
						(EditTemplateForm) mSession.getAttribute("templateForm"));
				}
				else
				{
					mViewData.processImage(mBundle, 
						requestBaseURL, 
						(DesignStationeryViewData) mSession.getAttribute(DesignStationeryViewData.SESSION_KEY));
				}
			}
			else if(a == ApplicationArea.SUBSCRIBER_PAGES) {
				mViewData.processImage(mBundle, 
						(CustomizationSettings) mSession.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY));
			}
			else
			{
				// Every other area stores the image in the content form taken from the session.
				mViewData.processImage(mBundle, requestBaseURL, SetContentAction.getContentForm(mSession));
			}

			mResponse.setContentType("text/html");

			return null;
		});
	}

	private static final String SETTINGS_SESSION_KEY =
		HTMLImageTypeAction.class.getSimpleName() + ".settingsSessionKey";
}
