/*
 * Defines the advanced delivery options tab. It has no required fields and so is always complete.
 * On reset it clears three boolean list header options whose request parameters are absent, and
 * then runs the base reset.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Manages the &quot;Delivery Options&quot; tab on the ListServ List wizard's
 * first page (List Options). 
 */
public class ListOptionsPageDeliveryOptionsTab extends TabPageOnTabbedWizardPage 
{
	public static final int TAB_ID = 10;

	
	
	
	
	public ListOptionsPageDeliveryOptionsTab(TabbedWizardPage pParent) 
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
		return "hosted/listservList/listOptions.label.deliveryOptionsTab";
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

	
	
	/**
	 * Browsers send nothing for an unchecked checkbox, so a missing parameter is taken as false.
	 * Each of the three flags is checked on its own, and the base class reset runs after all
	 * three.
	 */
	@Override
	public void handleResetForm(
			HttpServletRequest pRequest, 
			WizardForm pForm,
			ActionMapping pMapping)
	throws 
		ActionUserInputException
	{
		HostedListservListForm hostedListForm = (HostedListservListForm)pForm;
		ListservListHeaderWrapper listHdr = hostedListForm.getmListservListHeader();
		
		if (pRequest.getParameter("mListservListHeader.mSuppressApprovedBy") == null)
		{
			listHdr.setmSuppressApprovedBy(false);
		}

		if (pRequest.getParameter("mListservListHeader.mRemoveMultiByteCharacters") == null)
		{
			listHdr.setmRemoveMultiByteCharacters(false);
		}

		if (pRequest.getParameter("mListservListHeader.mAssignNewMessageId") == null)
		{
			listHdr.setmAssignNewMessageId(false);
		}
		
		super.handleResetForm(pRequest, pForm, pMapping);
	}
}
