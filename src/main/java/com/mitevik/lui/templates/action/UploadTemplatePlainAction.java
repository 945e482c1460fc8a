package com.mitevik.lui.templates.action;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.templates.form.EditTemplateForm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This class imports uploaded plain text.
 *
 */
public class UploadTemplatePlainAction extends ExceptionAwareAction {

	/**
	 * Imports the uploaded file as the plain text of the template form kept in the session,
	 * decoded with the encoding chosen on the upload form. It always forwards to "success", also
	 * on cancel or when no file was chosen, and then the plain text stays as it was.
	 */
	@Override
	public ActionForward performAction (
			ActionMapping pMapping,
			ActionForm pForm,
			HttpServletRequest pRequest,
			HttpServletResponse pResponse) throws
			IOException,
			ServletException,
			ActionException,
			ActionUserInputException,
			InvalidUsageException {

		//retrieve form from session containing necessary data
		EditTemplateForm templateForm = (EditTemplateForm) LUIMain.getFromSessionSafely(
				pRequest.getSession(),
				"templateForm");

		//check, if a user has not cancelled
		if (!isCancelled(pRequest)) {

			//get the uploaded file
			FormFile uploadedFile = ((FileUploadForm)pForm).getmUploadedFile();

			//check, if a user has at all uploaded a file
			if (!uploadedFile.getFileName().isEmpty()) {

				try {
					String encoding = ((FileUploadForm)pForm).getmEncoding();
					// The same encoding string goes to the BOM-aware stream and to the String
					// decoding below, so both read the bytes the same way.
					byte[] fileBytes = IOUtil.readByteData(StrutsUtil.getInputStreamUTF8BOMAware(uploadedFile, encoding));

					templateForm.getmTemplateSource().setmPlainText(new String(fileBytes, encoding));
				} catch (UnsupportedEncodingException e) {
					//should never happen because only valid encodings are offered as choices
					assert (false) : "Should never happen since we only offer valid encodings as choices";
				} catch (IOException e) {
					// A read failure is shown to the user as an input error on the upload page
					// rather than failing the request.
					throw new ActionUserInputException(
							new ActionError("templates/editUserTemplate.err.uploadFileError"));
				}
			}

		}
		return pMapping.findForward("success");
	}
}
