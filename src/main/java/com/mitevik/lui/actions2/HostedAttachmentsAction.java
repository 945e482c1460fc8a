/*
 * Serves the content editor's hosted-attachments panel. The add and remove calls refresh the
 * session view data, while the Ajax calls list or upload attachments of the content form kept in
 * the session. An upload is staged by three setters (temp file, content type, file name) before
 * createAttachment runs. That method passes the file to the form under the gatekeeper and clears
 * the staged fields. It answers with either the refreshed list, limits and panel HTML, or an error
 * message. Both Ajax calls throw InvalidUsageException when no content form is in the session.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.it019.HostedAttachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class HostedAttachmentsAction
	extends AttachmentsAction<HostedAttachmentsViewData> {

	public static final String SECTION_ID = "hostedAttachments";
	public static final String CONTENT_ID = SECTION_ID + "PanelContent";
	public static final String CONTENT_PAGE = "/JSP/content/contentEditorHostedAttachmentsPanelContent.jsp";

	/**
	 * Keys under which the attachment list, upload error and limit values are written into the
	 * Ajax result.
	 */
	public static final String ATTACHMENT_LIST = "attachmentList";
	public static final String UPLOAD_ERROR = "uploadError";
	public static final String REMAINING_COUNT = "remainingCount";
	public static final String MAX_FILE_SIZE = "maxFileSize";
	public static final String MAX_FILES_SIZE_FOR_DISPLAY = "maxFileSizeForDisplay";

	/**
	 * Staged upload: createAttachment consumes these and resets all three to null, so each upload
	 * needs the setters again.
	 */
	private File mNewAttachmentTempFile;
	private String mNewAttachmentContentType;
	private String mNewAttachmentFileName;

	public HostedAttachmentsAction()
	{
		super(SECTION_ID, CONTENT_ID, CONTENT_PAGE);
	}

	@Override
	protected HostedAttachmentsViewData createNewViewData() {
		return new HostedAttachmentsViewData(mBundle);
	}

	protected String getModelSessionKey() {
		return HostedAttachmentsViewData.SESSION_KEY;
	}

	protected boolean isValidViewDataInstance(Object iInstance, HttpSession iSession) {
		return iInstance instanceof HostedAttachmentsViewData;
	}

	/**
	 * Action method called by struts.
	 */
	public String add() {
		return refresh( viewData -> {
			((AttachmentsViewData) viewData).addAttachments();
		});
	}

	/**
	 * Action method called by struts.
	 */
	public String remove() {
		return refresh( viewData -> {
			((AttachmentsViewData)viewData).removeAttachment();
		});
	}

	public String loadAttachments()
	{
		return executeAjax( result -> {
			ContentBaseForm contentForm = SetContentAction.getContentForm(mSession);
			if (contentForm == null) throw new InvalidUsageException();
			writeAttachmentListToResult(result, contentForm);
			result.writeOk();
		});
	}

	public String createAttachment()
	{
		return executeAjax( result -> {
			ContentBaseForm contentForm = SetContentAction.getContentForm(mSession);
			if (contentForm == null) throw new InvalidUsageException();

			String errorMessage = null;
			try {
				// Resources close in reverse order, so the file stream closes before the
				// gatekeeper section is left.
				try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
					InputStream in = new FileInputStream(mNewAttachmentTempFile) ) {
					contentForm.addHostedAttachment(mNewAttachmentFileName, mNewAttachmentContentType, in);
				}

			} catch (FileNotFoundException e) {
				errorMessage = Util.format(mBundle,"ckEditor.alert.link.selectedFileNoLongerExists", new Object[]{mNewAttachmentFileName});
			} catch ( IOException | ZXObjectStoreException e) {
				LUIMain.sLogger.logAndNotify("Error uploading attachment: "+ Util.getStackTrace(e));
				errorMessage = Util.format(mBundle,"ckEditor.alert.link.errorUploadingNewAttachment", new Object[]{mNewAttachmentFileName});

			} finally {
				mNewAttachmentTempFile.delete();
				mNewAttachmentTempFile = null;
				mNewAttachmentFileName = null;
				mNewAttachmentContentType = null;
			}

			// On success the client gets the new list, limits and re-rendered panel; on error only
			// the escaped message. Both paths end with ok, so the error travels as data under
			// uploadError.
			if (errorMessage == null) {
				writeAttachmentListToResult(result, contentForm);
				writeToResult(result);
			} else {
				result.writeString(UPLOAD_ERROR, Util.encodeStringForJavaScript(errorMessage));
			}
			result.writeOk();
		});
	}

	public void setNewAttachmentFromLinkDialog(File iTempFile) {
		mNewAttachmentTempFile = iTempFile;
	}

	public void setNewAttachmentFromLinkDialogContentType(String iContentType) {
		mNewAttachmentContentType = iContentType;
	}

	public void setNewAttachmentFromLinkDialogFileName(String iFilename) {
		mNewAttachmentFileName = iFilename;
	}

	/**
	 * File names follow the map's iteration order. The remaining count is written only when the
	 * number of attachments is limited, so it is absent otherwise.
	 */
	private static void writeAttachmentListToResult(@NotNull DataAjaxResult result, @NotNull ContentBaseForm form)
	{
		Collection<HostedAttachment> attachments = form.getmHostedAttachments().values();
		Vector <String> filenameList = new Vector<>();
		for (HostedAttachment a : attachments ) {
			filenameList.add( a.getmFilename() );
		}
		result.writeStringArray(ATTACHMENT_LIST, filenameList.toArray(new String[0]));

		AttachmentUploadLimits limits = HostedAttachmentsViewData.getUploadLimits(form);
		if (limits.mIsNumberOfAttachmentsLimited) {
			result.writeInt(REMAINING_COUNT,limits.getRemainingNumberOfAttachments(attachments.size()));
		}
		result.writeLong( MAX_FILE_SIZE, limits.mMaxFileSize );
		result.writeString( MAX_FILES_SIZE_FOR_DISPLAY, limits.mMaxFileSizeForDisplay );
	}

	@Override
	protected void writeToResultPane(DataAjaxResult result) throws InternalServerException {
		InternalJSPRequest.Parameters post = new InternalJSPRequest.Parameters();
		post.put("editHostedNotificationMail", String.valueOf(!mViewData.isEditMailJobContent()));

		String html =
			NetUtil.getResultFromJSP(
					CONTENT_PAGE,
					post,
					IconTag.SVGWriter.SPRITE,
					LoginAction.getLocale(mSession),
					mRequest,
					LUIMain.getContext()
			);
		result.writeCData("newContent", html);
	}

}
