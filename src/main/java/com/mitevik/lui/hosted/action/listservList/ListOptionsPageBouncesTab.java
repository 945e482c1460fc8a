/*
 * Drives the bounce-handling tab of the list options wizard page. Its only settings section is
 * BOUNCES, which is backed by the nested bounce settings form. processRequest runs the popup for
 * the list of errors-to recipients. Select, add, cancel, apply and delete all share one edit index
 * on that nested form, and an index equal to the list size marks a new entry. isTabPageComplete
 * checks required text fields, depending on the bounce handling type and on probing. populateForm
 * runs the nested form's own validation.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListBounceSettingsForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;
import com.mitevik.lui.hosted.model.it019.ListservListBounceHandlingType;
import com.mitevik.lui.hosted.model.it019.ListservListProbing;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserGroupList;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListOptionsPageBouncesTab extends ListservListPageNestedSettingsTabBase 
{
	public static final int TAB_ID = 2;

	/**
	 * Request parameter names for the popup actions. processRequest checks them in the order
	 * select, add, cancel, apply, delete and handles only the first one present. The select
	 * parameter's value is the index of the entry to edit.
	 */
	public static final String SELECT_ERRORS_TO_RECIPIENT_FOR_EDIT	= "selectErrorsToRecipientForEdit";
	public static final String ADD_ERRORS_TO_RECIPIENT				= "addErrorsToRecipient";
	public static final String CANCEL_ERRORS_TO_RECIPIENT_CHANGE	= "cancelErrorsToRecipientChange";
	public static final String APPLY_ERRORS_TO_RECIPIENT_CHANGE		= "applyErrorsToRecipientChange";
	public static final String DELETE_ERRORS_TO_RECIPIENT			= "deleteErrorsToRecipient";
	/**
	 * Settings sections shown on this tab, filled once by the static block with BOUNCES only;
	 * getSectionsOnPage iterates over it.
	 */
	private static Vector<ListservListSettingsSection> sSections = new Vector<ListservListSettingsSection>();
	
	
	
	static 
	{
		sSections.add(ListservListSettingsSection.BOUNCES);
	}
	
	public ListOptionsPageBouncesTab(TabbedWizardPage pParent) 
	{
		super(pParent);
	}



	public int getTabID() 
	{
		return TAB_ID;
	}



	public String getTabLabelResourceKey(TabAwareWizardForm pForm) 
	{
		return "hosted/listservList/listOptions.label.bouncesTab";
	}



	/**
	 * Returns the bounce settings form whatever section is passed, since BOUNCES is the only
	 * section on this tab.
	 */
	public ListservListNestedSettingsFormBase getNestedForm(
			HostedListservListForm pForm,
			ListservListSettingsSection pSection) 
	{
		return pForm.getmBounceSettingsForm();
	}



	public Iterator<ListservListSettingsSection> getSectionsOnPage() 
	{
		return sSections.iterator();
	}



	/**
	 * Applies at most one errors-to popup action per request, then hands the request to the base
	 * class and returns its forward.
	 */
	public ActionForward processRequest(
			HttpServletRequest pRequest, 
			HttpServletResponse pResponse,
			WizardForm pForm, 
			ActionMapping pMapping)
	throws
		ActionUserInputException, 
		InternalServerException, 
		ActionException, 
		InvalidUsageException 
	{
		String indexValueString;
		HostedListservListForm hostedListForm = (HostedListservListForm)pForm;
        ListservListBounceSettingsForm bounceSettingsForm = hostedListForm.getmBounceSettingsForm();		

		// A non-numeric index is reported as an internal server error, not as a user input error.
		if ((indexValueString = pRequest.getParameter(SELECT_ERRORS_TO_RECIPIENT_FOR_EDIT)) != null)
		{
			try { bounceSettingsForm.setmErrorsToRecipientsEditIndex(Integer.parseInt(indexValueString)); }
			catch (NumberFormatException e)
			{
				throw new InternalServerException("Invalid parameter");
			}
			
			bounceSettingsForm.getmErrorsToRecipientsForm().prepareForDisplay();
			bounceSettingsForm.setmErrorsToRecipientsFormPopupOpen(true);
		}
		else if (pRequest.getParameter(ADD_ERRORS_TO_RECIPIENT) != null)
		{
			// A new entry gets the current list size as its edit index, one past the last entry;
			// the apply branch uses this to tell a new entry from an edit of an existing one.
			ListservUserGroupList errorsToList = hostedListForm.getmListservListHeader().getmErrorsToRecipients();
			bounceSettingsForm.setmErrorsToRecipientsEditIndex(errorsToList.size());
			ListservUserGroup newEntry = bounceSettingsForm.prepareNewErrorsToRecipient(); 
			
			// Picks the default role for the new entry. OWNER is used if neither OWNER nor OWNERS
			// is listed; otherwise POSTMASTER is used if neither postmaster role is listed;
			// otherwise THIS_ADDRESS. Example: a list holding OWNERS but no postmaster role gives
			// POSTMASTER.
			if (!errorsToList.isRoleListed(ListservUserRole.OWNER) && !errorsToList.isRoleListed(ListservUserRole.OWNERS))
			{
				newEntry.setmUserRole(ListservUserRole.OWNER);
			}
			else if (!errorsToList.isRoleListed(ListservUserRole.POSTMASTER) && !errorsToList.isRoleListed(ListservUserRole.POSTMASTERS))
			{
				newEntry.setmUserRole(ListservUserRole.POSTMASTER);
			}
			else
			{
				newEntry.setmUserRole(ListservUserRole.THIS_ADDRESS);
			}
			
			bounceSettingsForm.getmErrorsToRecipientsForm().prepareForDisplay();
			bounceSettingsForm.setmErrorsToRecipientsFormPopupOpen(true);
		}
		else if (pRequest.getParameter(CANCEL_ERRORS_TO_RECIPIENT_CHANGE) != null)
		{
			bounceSettingsForm.cancelNewErrorsToRecipient();
			bounceSettingsForm.setmErrorsToRecipientsFormPopupOpen(false);
		}
		else if (pRequest.getParameter(APPLY_ERRORS_TO_RECIPIENT_CHANGE) != null)
		{
			// On validation errors the popup form is flagged and the exception ends the request
			// before the popup-open flag is cleared or the base class runs, so the popup flag
			// stays set.
			ActionErrors errors = bounceSettingsForm.getmErrorsToRecipientsForm().validateAndPopulate(null);
			
			if (errors != null)
			{
				bounceSettingsForm.getmErrorsToRecipientsForm().setmValidationErrorsFound(true);
				throw new ActionUserInputException("hosted/listservList/listOptions.errBounceSettings", errors);
			}

			ListservUserGroupList errorsToList = hostedListForm.getmListservListHeader().getmErrorsToRecipients();
			
			// Only a new entry, whose index equals the list size, is appended by
			// applyNewErrorsToRecipient; for an existing entry this method does nothing more than
			// close the popup.
			if (bounceSettingsForm.getmErrorsToRecipientsEditIndex() == errorsToList.size())
			{
				bounceSettingsForm.applyNewErrorsToRecipient();
			}
			
			bounceSettingsForm.setmErrorsToRecipientsFormPopupOpen(false);
		}
		else if (pRequest.getParameter(DELETE_ERRORS_TO_RECIPIENT) != null)
		{
			// Removes the entry at the current edit index, then resets the index to 0 and closes
			// the popup.
			hostedListForm.getmListservListHeader().getmErrorsToRecipients().remove(bounceSettingsForm.getmErrorsToRecipientsEditIndex());
			bounceSettingsForm.setmErrorsToRecipientsEditIndex(0);
			bounceSettingsForm.setmErrorsToRecipientsFormPopupOpen(false);
		}
		
		// Reached after any branch above and also when no popup parameter was sent.
		return super.processRequest(pRequest, pResponse, pForm, pMapping);
	}

	
	
	public boolean isTabPageComplete(TabStateProvider pForm)
	{
		HostedListservListForm hostedListForm = (HostedListservListForm)pForm;
		ListservListBounceSettingsForm settingsForm = hostedListForm.getmBounceSettingsForm();
		
		// COLLECT_BOUNCES needs no probe interval; DELAYED_BOUNCE_DELETE is the only type that
		// needs the auto-delete max and delay.
		boolean bouncesDoNotNeedProbing = hostedListForm.getmListservListHeader().getmBounceHandlingType() == ListservListBounceHandlingType.COLLECT_BOUNCES;
		boolean bouncesDoNotNeedAutoDeleteDefinition = 
			hostedListForm.getmListservListHeader().getmBounceHandlingType() != ListservListBounceHandlingType.DELAYED_BOUNCE_DELETE;
		
		if (!bouncesDoNotNeedAutoDeleteDefinition)
		{
			// Only presence is checked here, not whether the strings are numeric; either one
			// missing makes the tab incomplete.
			if (settingsForm.getmAutoDeleteMax_String() == null || settingsForm.getmAutoDeleteMax_String().length() == 0)
			{
				return false;
			}
			else if (settingsForm.getmAutoDeleteDelay_String() == null || settingsForm.getmAutoDeleteDelay_String().length() == 0)
			{
				return false;
			}
		}
		
		// Since && binds tighter than ||, the interval is needed only when probing is YES and the
		// type is not COLLECT_BOUNCES. Example: DELAYED_BOUNCE_DELETE with max and delay filled,
		// probing YES and an empty interval returns false; the same with probing not YES returns
		// true.
		return 
			bouncesDoNotNeedProbing || hostedListForm.getmListservListHeader().getmProbing() != ListservListProbing.YES
			||
			settingsForm.getmProbeInterval_String() != null && settingsForm.getmProbeInterval_String().length() != 0;
	}

	
	
	public void populateForm(
			TabStateProvider pForm,
			HttpServletRequest pRequest) 
	throws 
		ActionUserInputException
	{
		HostedListservListForm hostedListForm = (HostedListservListForm)pForm;
		ListservListBounceSettingsForm bounceSettingsForm = hostedListForm.getmBounceSettingsForm();

		// The nested form parses and checks its own fields; any errors it returns are rethrown as
		// a user input exception.
		ActionErrors errors = bounceSettingsForm.populateAndValidate();
		
		if (errors != null)
		{
			throw new ActionUserInputException(errors);
		}
	}

}
