/*
 * Checks an uploaded suppression-list address file and, unless the request was cancelled, passes
 * it to the form's import settings; either way it forwards to "success". The checks run in order
 * and stop at the first failure. A null file object is an internal error. A blank file name, a
 * zero-byte file, or a known non-text content type without a .csv name are user input errors. For
 * example, "application/octet-stream" with "list.csv" passes, while "image/png" with "list.txt" is
 * rejected.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.form.UploadSuppressionListAddressesForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Supports uploading new data for suppression list addresses.
 */
public class UploadSuppressionListAddressesAction extends ExceptionAwareAction
{
	/**
     * Constructor.
     */
    public UploadSuppressionListAddressesAction()
    {
        super();
    }

	/**
	 * User submitted the data to import.
	 */
	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws InternalServerException,
			IOException, ServletException, ActionUserInputException, ActionException, InvalidUsageException, SelectedObjectNotFoundException, ZXObjectStoreException
	{
		//If action is cancelled leave import settings unchanged.
		if (!isCancelled(request))
		{
			// The cast assumes the action mapping binds this action to an
			// UploadSuppressionListAddressesForm.
			UploadSuppressionListAddressesForm uploadForm = (UploadSuppressionListAddressesForm)form;
			FormFile uploadedFile = uploadForm.getmUploadForm().getmUploadedFile();
			// A missing file object is reported as a server fault, not as a user input error.
			if (uploadedFile == null)
				throw new InternalServerException("Uploaded suppression list addresses file illegally null");

			String fileName = uploadedFile.getFileName();
			// Both null and empty names are reported as the "no file" error.
			if (fileName == null || fileName.isEmpty())
				throw new ActionUserInputException("hosted/suppressionList/importEntries.err", new ActionError("hosted/suppressionList/importEntries.err.noFile"));

			// A named but zero-byte file gets its own "empty file" message.
			if (uploadedFile.getFileSize() == 0)
				throw new ActionUserInputException("hosted/suppressionList/importEntries.err", new ActionError("hosted/suppressionList/importEntries.err.emptyFile"));

			//If content type header is available it should begin with "text", otherwise it should have .csv extension.
			if (uploadedFile.getContentType() != null && !uploadedFile.getContentType().startsWith("text") && !fileName.toLowerCase().endsWith(".csv"))
				throw new ActionUserInputException("hosted/suppressionList/importEntries.err", new ActionError("hosted/suppressionList/importEntries.err.noTextFile"));

			// This is only reached after every check has passed, so the import settings never
			// receive a rejected upload.
			uploadForm.transferUploadedFileToImportSettings();
		} //if

		//Specify forward
		return mapping.findForward("success");
	} //performAction
}
