/*
 * Uploads selection list entries from a user-supplied file into the database. A cancelled request
 * only destroys the uploaded file and returns to the explorer. Otherwise the file is checked, and
 * the selected list's existence is confirmed under the Gatekeeper and the list's write lock. The
 * entries are then loaded over the main DB connection and committed, and the list's content
 * buffers are reset. Model exceptions become user-facing errors, and the finally block always
 * releases the connection and destroys the uploaded file.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SelectionListEditValueForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Action that uploads selection list entries from a file to the database
 */
public class SelectionListUploadEntriesAction
	extends HostedListActionBase
{

	public SelectionListUploadEntriesAction()
	{
		super();
	}

	/**
	 * Performs the action
	 *
	 * @param aActionMapping Struts mapping used to select this instance
	 * @param aForm The optional ActionForm bean for this request
	 * @param aRequest The HTTP request we are processing
	 * @param aResponse The HTTP response we are creating
	 * @return The link constructed from this object
	 */
	@Override
	public ActionForward performAction(
		ActionMapping aActionMapping,
		ActionForm aForm,
		HttpServletRequest aRequest,
		HttpServletResponse aResponse)
		throws
			ActionException,
			InvalidUsageException,
			InternalServerException,
			ActionUserInputException
	{
		if (isCancelled(aRequest))
		{
			// Cancel returns before the uploaded file is read or checked, and before the finally
			// clause, so the file is destroyed here.
			try
			{
				((SelectionListEditValueForm) aForm).getmUploadForm().getmUploadedFile().destroy();
			}
			catch (Exception dnudnae) { }
			return aActionMapping.findForward("explorer");
		}

		HttpSession session = aRequest.getSession();
		SelectionListEditValueForm form = (SelectionListEditValueForm) aForm;
		FormFile formFile = form.getmUploadForm().getmUploadedFile();

		// A missing file object is treated as an internal error, not a user mistake. An empty file
		// name is the user-facing case, handled further down.
		if (formFile == null)
		{
			throw new InternalServerException("Uploaded selection list entry file illegally null");
		}

		DBSelectionList selectedSelectionList =
			(DBSelectionList) LUIMain.getFromSessionSafely(session, DBSelectionList.SESSION_KEY);

		// The user returned here is the one whose content buffers are reset after the upload.
		User user = verifyUserHasRight(session, null, null);

		// Stays null if anything fails before the connection is obtained; the finally block passes
		// it to the release call either way.
		Connection conn = null;

		// Enters the Gatekeeper before taking the list's write lock, the same order the selection
		// list settings action uses.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
			try (Sync.Lock l = Sync.getWriteLock(selectedSelectionList))
			{
				// Runs under the write lock, so the list cannot disappear between this check and
				// the upload.
				verifyDBSelectionListStillExists(
					(User) session.getAttribute(User.SESSION_KEY),
					selectedSelectionList,
					aActionMapping
				);
				conn = LUIMain.getMainDBConnection();
				//
				// Sanity check on the file
				//
				String contentFileName = formFile.getFileName();
				// A null or empty name means no file was chosen. A chosen but zero-byte file is
				// rejected by the next check.
				if (contentFileName == null || contentFileName.isEmpty())
				{
					throw new ActionUserInputException(
						"hosted/selectionList.err",
						new ActionError("hosted/selectionList.err.noFile")
					);
				}
				if (formFile.getFileSize() == 0)
				{
					throw new ActionUserInputException(
						"hosted/selectionList.err",
						new ActionError("hosted/selectionList.err.emptyFile")
					);
				}
				// Spreadsheet files are not supported here
				if (SpreadsheetDocumentType.getByFileName(contentFileName.toLowerCase()) != null)
				{
					throw new ActionUserInputException(
						"hosted/selectionList.err",
						new ActionError("hosted/selectionList.err.unsupportedFileType")
					);
				}
				String encoding = form.getmUploadForm().getmEncoding();

				// The encoding chosen on the upload form is passed along with the stream, and the
				// list writes through the shared connection.
				selectedSelectionList.uploadListEntries(
					StrutsUtil.getInputStreamDetectUTFViaBOM(formFile),
					encoding,
					conn
				);
				// Commit is reached only when the upload returns normally; any exception skips it.
				conn.commit();
			}
			// Runs after the write lock is released but still inside the Gatekeeper, and only on
			// success.
			resetContentBuffers(user, selectedSelectionList);
		}
		catch (IOException | SQLException e)
		{
			throw new InternalServerException("Error uploading selection list entries", e);
		}
		catch (HostedUtil.ZXValueTooLongException e)
		{
			// A single-byte charset gives a message with the value and maximum length. Otherwise
			// the offending length is shown as well.
			if (e.mSingleByteCharset)
			{
				throw new ActionUserInputException(
					"hosted/selectionList.err",
					new ActionError(
						"hosted/selectionList.err.unableToUploadDueToIllegallyLongEntry",
						Util.encodeHTMLString(e.mOffendingValue),
						e.mMaxLength
					)
				);
			}
			else
			{
				throw new ActionUserInputException(
					"hosted/selectionList.err",
					new ActionError(
						"hosted/selectionList.err.unableToUploadDueToIllegallyLongEntryMaxUnknown",
						Util.encodeHTMLString(e.mOffendingValue),
						e.mOffendingLength,
						e.mMaxLength
					)
				);
			}
		}
		catch (DBSelectionList.ZXUnableToUploadAllEntriesException e)
		{
			// Reports how many entries were attempted.
			throw new ActionUserInputException(
				"hosted/selectionList.err",
				new ActionError(
					"hosted/selectionList.err.unableToUploadAllEntries",
					e.mEntriesTried
				)
			);
		}
		catch (HostedUtil.ZXValueNotSupportedInCharsetException e)
		{
			// Shows the list's own charset so the user can see which one rejected the value.
			throw new ActionUserInputException(
				"hosted/selectionList.err",
				new ActionError(
					"hosted/selectionList.err.unableToUploadDueToCharsetProblem",
					Util.encodeHTMLString(e.mOffendingValue),
					selectedSelectionList.getmCharset()
				)
			);
		}
		finally
		{
			// Each cleanup step has its own try, so a failing release still lets the file be
			// destroyed. Swallowing the errors keeps any exception thrown above as the one that
			// propagates.
			try
			{
				LUIMain.releaseMainDBConnection(conn);
			}
			catch (Exception dnudnae) { }
			try
			{
				formFile.destroy();
			}
			catch (Exception dnudnae) { }
		}

		// Everyone is happy, proceed back to explorer
		return aActionMapping.findForward("explorer");
	}


}
