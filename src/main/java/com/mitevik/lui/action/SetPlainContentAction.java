/*
 * Handles the plain-text-specific request tokens left over after SetContentAction's shared
 * dispatching. The "showPlain" token reopens the plain editor tab, first auto-saving the posted
 * edits when "apply" is also present. Any other request is treated as a final submit through
 * handleSubmit.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetPlainContentAction extends SetContentAction {

	public static final String SHOW_PLAIN = "showPlain";

	@Override
	public ActionForward handleSpecificContentType(ActionMapping mapping,
		ContentBaseForm form, HttpServletRequest request, 
		HttpServletResponse response, MailJob job, User user)
		throws ActionUserInputException, InternalServerException, InvalidUsageException {

		if (request.getParameter(SHOW_PLAIN) != null) {
            // Auto-saving before switching tabs keeps edits posted with this request from being
            // lost.
            if (request.getParameter(APPLY_EDIT_RESULT) != null) {
    			// auto save data to system
    			job.getmContent().autoSave(form, user);
    		}

            form.prepareForEdit(ContentBaseForm.EditorTab.PLAIN);
            
            return mapping.findForward("editContent");
		}

        // Reached only when no shared or plain-specific token matched, so a post without a
        // recognized token stores the form into the job's content.
        return handleSubmit(job, form, request);
	}
}
