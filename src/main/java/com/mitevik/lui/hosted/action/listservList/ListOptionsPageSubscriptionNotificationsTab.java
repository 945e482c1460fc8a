/*
 * Defines the advanced subscription notifications tab, which adds a check of the custom notify
 * address to the base request handling. processRequest runs the base class first and looks at the
 * header only when that returns no forward. On success it returns null itself.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Manages the &quot;Subscription Notifications&quot; tab on the ListServ List wizard's
 * first page (List Options). 
 */
public class ListOptionsPageSubscriptionNotificationsTab extends TabPageOnTabbedWizardPage 
{
	public static final int TAB_ID = 5;

	
	
	
	
	public ListOptionsPageSubscriptionNotificationsTab(TabbedWizardPage pParent) 
	{
		super(pParent);
	}

	
	@Override
	public int getTabID() 
	{
		return TAB_ID;
	}


	@Override
	public String getTabLabelResourceKey(TabAwareWizardForm pForm) 
	{
		return "hosted/listservList/listOptions.label.subscriptionNotificationsTab";
	}


	@Override
	public boolean isTabPageAdvanced(TabAwareWizardForm pForm) 
	{
		return true;
	}


	public boolean isTabPageComplete(TabStateProvider pForm)
	{
		return true;
	}
	
	
	@Override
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
		HostedListservListForm form = (HostedListservListForm)pForm;
		// A non-null forward from the base class is returned at once, so the notify checks below
		// are skipped for that request.
		ActionForward fwd = super.processRequest(pRequest, pResponse, pForm, pMapping);
		
		if (fwd != null)
		{
			return fwd;
		}
		else
		{
			ActionErrors errors = null;
			
			ListservListHeaderWrapper hdr = form.getmListservListHeader();
			
			// With notification on, the custom address is optional: null or empty passes. Only a
			// non-empty invalid address adds errors, two of them: a message carrying the address
			// and a marker on the field.
			if (hdr.ismNotify())
			{
				String notifyAddr = hdr.getmCustomNotifyAddress();
				
				if (notifyAddr != null && notifyAddr.length() > 0 && !MailUtil.isValidMailAddress(notifyAddr))
				{
    				if (errors == null)
    				{
    					errors = new ActionErrors();
    				}

    				errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidNotifyAddress", notifyAddr));
    				errors.add("mCustomNotifyAddress", new ActionError("app.err.fieldMarker"));
				}
			}
			else
			{
				// With notification off the custom address is cleared, so an earlier value is not
				// kept in the header.
				hdr.setmCustomNotifyAddress(null);
			}
			
			if (errors != null)
			{
				// Both errors are thrown under the list-level error key, which aborts the request
				// instead of returning null.
				throw new ActionUserInputException("hosted/listservList.err", errors);
			}
		}
		
		return null;
	}	
}
