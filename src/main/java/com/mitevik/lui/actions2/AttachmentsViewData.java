/*
 * Base view data for an attachment dialog that handles staging of uploads and error reporting, and
 * leaves storage to subclasses. Uploads arrive through three parallel setters for temp files,
 * content types and file names, which share one index. addAttachments feeds each entry to
 * addAttachment, deletes its temp file and clears the staged arrays. It also builds a
 * JavaScript-encoded message naming the files that failed. mEditHostedNotificationMail decides
 * which load or save overload the action calls.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferNotificationMail;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingListener;

public abstract class AttachmentsViewData implements HttpSessionBindingListener
{
	private final ResourceBundle mBundle;

	private final String mErrorKeyPrefix;

	private File[] mAddAttachmentTempFiles;
	private String[] mAddAttachmentContentTypes;
	private String[] mAddAttachmentFileNames;
	private String mEncodedUploadErrorMessage;

	/**
	 * False, the default, selects the mail job content path; this class never sets it.
	 */
	protected boolean mEditHostedNotificationMail;

	/**
	 * Not assigned in this class, so getUploadLimits returns null unless a subclass stores a
	 * value.
	 */
	protected AttachmentUploadLimits mUploadLimits;

	protected AttachmentsViewData(String pErrorKeyPrefix, @NotNull ResourceBundle pBundle)
	{
		mBundle = pBundle;
		mErrorKeyPrefix = pErrorKeyPrefix;
	}

	public abstract void load(@NotNull ContentBaseForm pContent) throws InternalServerException;

	public abstract void load(@NotNull CustomizationEditBufferNotificationMail pEditBuffer,
		@NotNull CacheScope pCacheScope)
		throws InternalServerException;

	public abstract void save(@NotNull ContentBaseForm pContent) throws InternalServerException;

	public abstract void save(@NotNull CustomizationEditBufferNotificationMail pEditBuffer)
		throws InternalServerException;

	public boolean isEditMailJobContent()
	{
		return !mEditHostedNotificationMail;
	}

	public AttachmentUploadLimits getUploadLimits()
	{
		return mUploadLimits;
	}

	protected abstract void addAttachment(@NotNull String pFileName, @NotNull String pContentType,
		@NotNull InputStream pInputStream)
		throws IOException, ZXObjectStoreException, InternalServerException;

	protected abstract void removeAttachmentFromView() throws InternalServerException;

	public abstract boolean hasAttachments();

	public abstract int getAttachmentsCount();

	public void addAttachments() throws InternalServerException
	{
		// Clears any earlier message so a clean batch reports no error.
		mEncodedUploadErrorMessage = null;
		Vector<String> errorFileNames = new Vector<String>();

		// The whole batch runs inside the global gatekeeper.
		try (Gatekeeper pLock = LUIMain.GATEKEEPER.enter())
		{
			// Only the names array is checked; the temp file and content type arrays must be
			// non-null and at least as long.
			if (mAddAttachmentFileNames != null)
			{
				for (int i = 0; i < mAddAttachmentFileNames.length; i++)
				{
					File localTempFile = mAddAttachmentTempFiles[i];
					String fileName = mAddAttachmentFileNames[i];
					String contentType = mAddAttachmentContentTypes[i];

					try (InputStream dataInputStream = new FileInputStream(localTempFile))
					{
						addAttachment(fileName, contentType, dataInputStream);
					}
					catch (FileNotFoundException eFileNotFound)
					{
						// A missing temp file counts as a failure without logging, while other I/O
						// or store errors are logged and notified first.
						errorFileNames.add(fileName);
					}
					catch (IOException | ZXObjectStoreException eAny)
					{
						LUIMain.sLogger.logAndNotify(
							"Error uploading attachment: " + Util.getStackTrace(eAny));
						errorFileNames.add(fileName);
					}
					finally
					{
						// The temp file is deleted whether or not the attachment was added.
						localTempFile.delete();
					}
				}
			}
		}
		finally
		{
			// Clearing happens even when an InternalServerException escapes, so a later call
			// cannot add the same files again.
			mAddAttachmentTempFiles = null;
			mAddAttachmentFileNames = null;
			mAddAttachmentContentTypes = null;

			if (!errorFileNames.isEmpty())
			{
				// Example: one failed name uses the key prefix plus ".alert.singleUploadError",
				// while two use ".alert.multipleUploadErrors". The names are joined by CRLF as the
				// single format argument and then encoded for JavaScript.
				mEncodedUploadErrorMessage =
					Util.encodeStringForJavaScript(Util.format(mBundle, mErrorKeyPrefix +
						(errorFileNames.size() == 1
							? ".alert.singleUploadError"
							: ".alert.multipleUploadErrors"),
						new Object[] {Util.collectionToSeparatedList(errorFileNames, "\r\n")}));
			}
		}
	}

	public void removeAttachment() throws InternalServerException
	{
		// Clears an upload error from an earlier request before removing.
		mEncodedUploadErrorMessage = null;
		removeAttachmentFromView();
	}

	public String getEncodedUploadErrorMessage()
	{
		return mEncodedUploadErrorMessage;
	}

	public void setNewAttachments(File[] pNewAttachments)
	{
		mAddAttachmentTempFiles = pNewAttachments;
	}

	public void setNewAttachmentsContentType(String[] pNewAttachmentsType)
	{
		mAddAttachmentContentTypes = pNewAttachmentsType;
	}

	public void setNewAttachmentsFileName(String[] pNewAttachmentsName)
	{
		mAddAttachmentFileNames = pNewAttachmentsName;
	}
}
