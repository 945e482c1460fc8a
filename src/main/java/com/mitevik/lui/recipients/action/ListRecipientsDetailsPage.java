/*
 * Recipient-details wizard step for list sources, where column headers are mapped. processRequest
 * redisplays the page for a header-toggle request, writes header-field edit results straight to
 * the HTTP response as Ajax, and otherwise defers to the base class. populateForm applies the
 * edited header fields before the base population and clears duplicate-elimination settings when
 * the ignored fields change. leaveToRight blocks progress until the headers validate and an email
 * column is chosen. The static createFinalRecipients helper builds a navigation target only for
 * non-just-in-time sources.
 */
package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.FinalRecipientsCreatorForm;
import com.mitevik.lui.form.FormWithDuplicateEliminationDetails;
import com.mitevik.lui.form.FormWithListHeaders;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListRecipientsDetailsPage extends RecipientsDetailsPageBase implements HeaderFieldsEditPage
{
	public static final String TOGGLE_HEADER_USAGE_TYPE = "toggleHeaderUsageType";

	/**
	 * Returns null for just-in-time sources, so callers must read null as no final-recipients work
	 * to wait on; otherwise the form's creation result for the given cache scope is wrapped with
	 * the page.
	 */
	public static WizardNavigationTarget createFinalRecipients( FinalRecipientsCreatorForm inForm, WizardPage inPage, @NotNull CacheScope inScope) throws ExternalDataAccessException, InternalServerException
	{
		if( !inForm.getSource().isJustInTime() )
		{
			return new WizardNavigationTarget(inForm.createFinalRecipients(inScope), inPage);
		}

		return null;
	}

	public ActionForward processRequest( HttpServletRequest inRequest, HttpServletResponse inResponse, WizardForm inForm, ActionMapping inMapping ) throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException
	{		
		// Toggling a header usage type only redisplays the details page; the base class is not
		// called.
		if( inRequest.getParameter(TOGGLE_HEADER_USAGE_TYPE) != null )
		{
			return inMapping.findForward(LOCAL_FORWARD_NAME);
		}
		// A non-null result means this was a header-field edit; it is written as Ajax and null is
		// returned so no Struts forward follows.
		DataAjaxResult _result = getResultForHeaderFieldEditRequest(inRequest,inForm);
		if( _result != null )
		{
			AjaxActionBase.writeResultToResponse(inResponse,_result);
			return null;
		}
		else
		{
			return super.processRequest(inRequest, inResponse, inForm, inMapping);
		}
	}

	public void populateForm( HttpServletRequest inRequest, WizardForm inForm, ActionMapping inMapping ) throws ActionUserInputException, InternalServerException, InvalidUsageException
	{
		ListHeaders _listHeaders = ((FormWithListHeaders)inForm).getmListHeaders();

		// Duplicate-elimination details are reset only when applying the fields changes which
		// fields are ignored, and only on forms that carry such details.
		if( _listHeaders.applyHeaderFields(((HeaderFieldsEditForm)inForm).getHeaderFields()) == ListHeaders.HeaderFieldsApplyResult.IGNORED_FIELDS_CHANGED && inForm instanceof FormWithDuplicateEliminationDetails )
		{
			((FormWithDuplicateEliminationDetails)inForm).getmDuplicateEliminationDetails().reset();
		}

		// The base population runs after the headers are updated, so it sees the new field set.
		super.populateForm(inRequest, inForm, inMapping);
	}

	public WizardNavigationTarget leaveToRight( WizardPage inPage, WizardForm inForm, ActionMapping inMapping, HttpSession inSession, String inLocalForwardName ) throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
	{
		ListHeaders inHeaders = (ListHeaders)((RecipientsForm)inForm).getmHeaders();

		// Header validation errors send the user back to this page with those errors; a null or
		// empty error set passes.
		ActionErrors _errors = inHeaders.validate(null);
		if( _errors != null && !_errors.empty() )
		{
			throw new ActionUserInputException("recipients.err", _errors, inMapping.findForward(LOCAL_FORWARD_NAME));
		}

		// A negative email header index means no column is marked as the address, and the wizard
		// cannot continue without one.
		if( inHeaders.getmEMailHeaderIndex() < 0 )
		{
			throw new ActionUserInputException("recipients.err", new ActionError("recipients.err.noEMailHeaderSelected"), inMapping.findForward(LOCAL_FORWARD_NAME));
		}

		return super.leaveToRight(inPage, inForm, inMapping, inSession, inLocalForwardName);
	}

	public boolean checkIfPageIsComplete( HttpSession inSession, WizardForm inForm, WizardPage inPage ) throws InternalServerException
	{
		// The page counts as complete when it is itself the page being asked about, or when it is
		// enabled for that page and the form reports its details complete.
		return inPage == this || (checkIfPageIsEnabled(inSession,inForm,inPage) && ((RecipientsForm)inForm).isRecipientsDetailsComplete());
	}
}
