/*
 * Handles the source-details step, where the user adjusts how the chosen CSV file is read. Each
 * time the form is populated, the preview is refreshed if it is outdated, using the session user;
 * data-access errors send the user back to the source page. Two request parameters are handled
 * here: one flips the file's guessing flag and one invalidates the preview of a just-in-time file,
 * and both redisplay this page. Other requests go to the base class. Leaving to the right checks
 * the quote and separator settings and reports all failures together.
 */
package com.mitevik.lui.targetGroups.action.CSV;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.action.SourceDetailsPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage extends SourceDetailsPageBase {

	/**
	 * Request parameter names; only their presence in the request is tested, never their values.
	 */
	public static final String REFRESH_PREVIEW = "refreshPreviewIfOutdated";
	public static final String TOGGLE_GUESSING = "toggleGuessing";

	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form,
			WizardPage page) throws InternalServerException {

		// Enabled as soon as the source page is complete; the page argument is not passed on to
		// that check.
		return TargetGroupCSVWizardAction.SOURCE_PAGE.isPageComplete(session, form);
	}
	

	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form,
			WizardPage page) throws InternalServerException {

		// Completeness needs both the form's own source-details flag and this page being enabled,
		// so it turns false again if the source page stops being complete.
		return ((TargetGroupCSVForm)form).isSourceDetailsComplete() && checkIfPageIsEnabled(session, form, page);
	}
	
	@Override
	public void populateForm(
		HttpServletRequest request, 
		WizardForm form, 
		ActionMapping mapping
	)
		throws ActionUserInputException, InternalServerException, InvalidUsageException
	{
		TargetGroupCSVForm targetGroupForm = (TargetGroupCSVForm)form;
		
		try {
			// The refresh runs before the base class populates the form, and an error here stops
			// population entirely.
			targetGroupForm.refreshPreviewIfOutdated(
				(User)(request.getSession().getAttribute(User.SESSION_KEY))
			);
		}catch(ExternalDataAccessException e){
			throw new ActionUserInputException(
				"selectCSVFile.err", 
				e.getActionError("selectCSVFile.err"), 
				mapping.findForward(TargetGroupCSVWizardAction.SOURCE_PAGE.getmName())
			);
		}
		
		super.populateForm(request, form, mapping);
	}
	
	
    @Override
	public WizardNavigationTarget leaveToRight(
	        WizardPage page, 
	        WizardForm form, 
	        ActionMapping mapping,
	        HttpSession session, 
	        String actionName
	) 
		throws ActionException, ActionUserInputException, InternalServerException 
	{
    	// Both checks run before anything is thrown, so a file with bad quote and bad separator
    	// settings gets both errors in one response.
    	ActionErrors errors = new ActionErrors();
    	
    	CSVFile file = ((TargetGroupCSVForm)form).getmCSVFile();

    	if (!file.isQuoteCorrect()) {
    	    errors.add("errors", new ActionError("targetGroups/CSV/sourceDetails.err.invalidQuoteSettings"));
    	}
    	if (!file.isSeparatorConsistentWithQuote()) {
    	    errors.add("errors", new ActionError("targetGroups/CSV/sourceDetails.err.invalidSeparatorSettings"));
    	}
    	if (!errors.empty()) {
      		throw new ActionUserInputException("targetGroups.err", errors);	    	
    	}
        
        // Null is returned when both settings checks pass; no other work is done before moving on.
        return null;
	}

	
	@Override
	public ActionForward processRequest(
		HttpServletRequest request, 
		HttpServletResponse response, 
		WizardForm form, 
		ActionMapping mapping
	) 
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException 
	{
		CSVFile file = ((TargetGroupCSVForm)form).getmCSVFile();
		
		// Toggle is tested before refresh, so a request carrying both parameters only flips
		// guessing and does not invalidate the preview.
		if(request.getParameter(TOGGLE_GUESSING) != null){
			file.setmGuessable(!file.ismGuessable());
			return mapping.findForward("sourceDetails");
		}else if(request.getParameter(REFRESH_PREVIEW) != null){
			// For a file that is not just-in-time, the refresh request only redisplays the page.
			if(file.ismJustInTime()){
				file.invalidatePreview();
			}
			return mapping.findForward("sourceDetails");
		}else{
			return super.processRequest(request, response, form, mapping);
		}
	}
}
