/*
 * Defines the general tab. isTabPageComplete delegates to isPageComplete with the header's list
 * type, so the tab check and the type-dependent page check agree. leaveToRight does the full
 * validation: it collects all title and owner errors and throws them together. handleResetForm
 * clears the mail merge flag when its checkbox was not sent.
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
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Manages the &quot;General&quot; tab page on the ListServ List wizard's
 * first page (List Options). 
 */
public class ListOptionsPageGeneralTab extends TabPageOnTabbedWizardPage 
implements ListservListWizardAction.TypeDependentWizardPage
{
	public static final int TAB_ID = 0;

	
	
	protected ListOptionsPageGeneralTab(TabbedWizardPage pParent) 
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
		return "hosted/listservList/listOptions.label.generalTab";
	}

	
	
	@Override
	public boolean isTabPageComplete(TabStateProvider pForm)
	{
		HostedListservListForm form = (HostedListservListForm)pForm;
		return isPageComplete(form, form.getmListservListHeader().getmListType());
	}
	

	
	/**
	 * Needs an owner and a non-empty title; the list type is not used. Title length and owner
	 * address format are checked only in leaveToRight.
	 */
	public boolean isPageComplete(HostedListservListForm pForm, ListservListType pListType) 
	{
		ListservListHeaderWrapper header = pForm.getmListservListHeader();
		return header.isOwnerSupplied() && !header.getmTitle().isEmpty();
	}

	
	
	public boolean isPageEnabled(HostedListservListForm pForm, ListservListType pListType) 
	{
		// page and tab are always enabled
		return true;
	}

	
	
	@Override
	public void leaveToRight(WizardForm pForm, ActionMapping pMapping, HttpSession pSession)
	throws 
		ActionUserInputException
	{
		HostedListservListForm hostedListForm = (HostedListservListForm)pForm;
		ListservListHeaderWrapper listHdr = hostedListForm.getmListservListHeader();
		ActionErrors errors = new ActionErrors();
		
		// the list title is mandatory
		String listTitle = listHdr.getmTitle();
		
		// Each title error adds both a marker on the title field and a message to the general
		// errors list; a 41-character title gives listTitleTooLong with 40 as its argument.
		if (listTitle.isEmpty())
		{
			errors.add("mListservListHeader.mTitle", new ActionError("hosted/listservList.err.fieldMarker"));
			errors.add("errors", new ActionError("hosted/listservList/listOptions.err.emptyListTitle"));
		}
		else if (listTitle.length() > 40)
		{
			errors.add("mListservListHeader.mTitle", new ActionError("hosted/listservList.err.fieldMarker"));
			errors.add("errors", new ActionError("hosted/listservList/listOptions.err.listTitleTooLong", 40));
		}
		
		// Owner addresses are checked only when the OWNER keyword has no custom values; a null or
		// empty owner string is reported as invalid.
		if (listHdr.getCustomValuesForKeyword(ListservListHeaderKeyword.OWNER) == null)
		{
			String listOwners = listHdr.getmOwnerAddresses();
		
			if (listOwners != null && !listOwners.isEmpty())
			{ 
				// Tokens are split on commas and spaces, so "quiet:" and each address are separate
				// tokens. A "quiet:" token, in any letter case, may appear once. A second one, or
				// the first token that is not a valid mail address, adds one error and stops the
				// scan.
				StringTokenizer tk = new StringTokenizer(listOwners, ", ");
				boolean quietKeywordFound = false;
			
				while (tk.hasMoreTokens())
				{
					String token = tk.nextToken();
				
					if ("quiet:".equalsIgnoreCase(token))
					{
						if (!quietKeywordFound)
						{
							quietKeywordFound = true;
						}
						else
						{
							errors.add("errors", new ActionError("hosted/listservList/listOptions.err.multipleQuietKeywords"));
							break;
						}
					}
					else if (!MailUtil.isValidMailAddress(token))
					{
						errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidOwnerAddresses"));
						break;
					}
				}
			}
			else
			{
				errors.add("errors", new ActionError("hosted/listservList/listOptions.err.invalidOwnerAddresses"));
			}
		}
		
		// Title and owner errors are thrown together, so all of them are reported in one pass.
		if (!errors.empty())
		{
			throw new ActionUserInputException(errors);
		}
	}
	
	
	
	
	@Override
	public void handleResetForm(
			HttpServletRequest pRequest, 
			WizardForm pForm,
			ActionMapping pMapping)
	{
		// An unchecked checkbox sends no parameter, so its absence clears the mail merge flag;
		// this override does not call the base class reset.
		if (pRequest.getParameter("mListservListHeader.mMailMerge") == null)
		{
			((HostedListservListForm)pForm).getmListservListHeader().setmMailMerge(false);
		}
	}


}
