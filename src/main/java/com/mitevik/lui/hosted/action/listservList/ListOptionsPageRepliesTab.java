/*
 * Defines the replies tab, whose only rule concerns the SPECIFIC_EMAIL reply-to type. For that
 * type the completeness check needs a reply-to address to be present, and leaving the tab to the
 * right needs it to be a valid mail address.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListReplyToType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * Manages the &quot;Replies&quot; tab on the ListServ List wizard's
 * first page (List Options). 
 */
public class ListOptionsPageRepliesTab extends TabPageOnTabbedWizardPage 
{
	public static final int TAB_ID = 1;

	
	public ListOptionsPageRepliesTab(TabbedWizardPage pParent) 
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
		return "hosted/listservList/listOptions.label.repliesTab";
	}


	/**
	 * Any other reply-to type counts as complete. For SPECIFIC_EMAIL a null or empty address makes
	 * the tab incomplete, while the address format is left to leaveToRight.
	 */
	public boolean isTabPageComplete(TabStateProvider pForm)
	{
		boolean complete = true;
		ListservListHeaderWrapper listHdr = ((HostedListservListForm)pForm).getmListservListHeader();
		
		if (listHdr.getmReplyToType() == ListservListReplyToType.SPECIFIC_EMAIL)
		{
			complete = (listHdr.getmReplyToAddress() != null && listHdr.getmReplyToAddress().length() != 0);
		}
		
		return complete;
	}
	
	
	@Override
	public void leaveToRight(WizardForm pForm, ActionMapping pMapping, HttpSession pSession)
	throws 
		ActionUserInputException
	{
		ListservListHeaderWrapper listHdr = ((HostedListservListForm)pForm).getmListservListHeader();
		
		if (listHdr.getmReplyToType() == ListservListReplyToType.SPECIFIC_EMAIL)
		{
			// Throws a single error with no field marker; other reply-to types skip the check, so
			// an address kept from earlier is not validated.
			if (!MailUtil.isValidMailAddress(listHdr.getmReplyToAddress()))
			{
				throw new ActionUserInputException(
					new ActionError("hosted/listservList/listOptions.err.invalidReplyToAddress"));
			}
		}
	}
}
