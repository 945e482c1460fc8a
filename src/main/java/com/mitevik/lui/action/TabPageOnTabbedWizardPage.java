package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Subclasses of <code>TabPageOnTabbedWizardPage</code> are supposed to handle requests for a particular tab. 
 *
 */
public abstract class TabPageOnTabbedWizardPage
{
	/**
	 * The owning page. It is not null after construction, though this is checked only when
	 * assertions are enabled.
	 */
	protected TabbedWizardPage mTabbedWizardPage;

	/**
	 * Each tab page belongs to exactly one tabbed page, which routes requests to it.
	 */
	protected TabPageOnTabbedWizardPage(TabbedWizardPage page)
	{
		assert page != null : "page may not be null";
		mTabbedWizardPage = page;	
	}

	public abstract int getTabID();
	public abstract String getTabLabelResourceKey(TabAwareWizardForm form);

	public TabbedWizardPage getmTabbedWizardPage()
	{
		return mTabbedWizardPage;
	}

	/**
	 *
	 * Check if tab should actually be visible to user.
	 * Tab will not be displayed to user if this method returns false.
	 * The default implementation always returns true, which means the
	 * tab is always visible.
	 * 
	 * @param form TabStateProvider object containing tab state information
	 * @return true if tab should be visible
	 */
	public boolean isTabPageVisible(TabStateProvider form)
	{
		return true;
	}

	/**
	 * 
	 * Marks an advanced tab in a wizard. The default returns false.
	 * 
	 * @return true if this tab is an advanced tab
	 */
	public boolean isTabPageAdvanced(TabAwareWizardForm form)
	{
		return false;
	}

	/**
	 * 
	 * This method indicates whether a wizard and the related tab may move on to the next step or the whole
	 * wizard may be finished.
	 * 
	 * @return false if next wizard step and completion are not allowed, true otherwise
	 */
	public abstract boolean isTabPageComplete(TabStateProvider page);

	/**
	 * 
	 * To be called whenever user clicks on a tab to switch to a different tab.
	 *  
	 * The default implements
	 * <ul>
	 * <li> transfer values that user entered in the form to the webflow object
	 * 	(by calling <code>populateForm()</code>)
	 * <li> switch to the new tab by setting the selected tab ID in the webflow object accordingly
	 * <li> if the new tab page needs a refresh, calling
	 * <code>refreshDisplay()</code> for it, and resetting the appropriate flag
	 * in the webflow object so that it won't be called again for tabID
	 * <li> calling <code>prepareDisplayForExternalChanges</code>
	 * 
	 * </ul>
	 *
	 * 
	 * @param tabID ID of new tab to be selected
	 * @param request current request object
	 * @param tabStateProvider TabStateProvider which contains the state of the tabbed wizard page
	 * @param mapping current ActionMapping object
	 * @throws ActionUserInputException thrown if user sent this request while entering invalid
	 * 	data into fields of the current tab page
	 * @throws InternalServerException Thrown if something went wrong in this application  
	 */	
	protected void switchTabPage(int tabID, HttpServletRequest request,
		TabStateProvider tabStateProvider, ActionMapping mapping)
		throws InternalServerException, ActionUserInputException
	{
		// transfers the tab page data to webflow object
		populateForm(tabStateProvider, request);
		
		// The current tab's input is taken first. If populateForm throws, the selection stays
		// unchanged.
		TabStateForm tabState = tabStateProvider.getTabState();
		// tabID is an index into the owning page's tab list, from 0 to size-1.
		tabState.setSelectedTabID(mTabbedWizardPage, tabID);
		TabPageOnTabbedWizardPage toTab = mTabbedWizardPage.getTabPage(tabID);
		// The refresh runs once per invalidation. The flag is cleared only after refreshDisplay
		// returns, so a refresh that throws is tried again on the next switch.
		if (tabState.isRefreshDisplayNeededForTab(mTabbedWizardPage, tabID))
		{
			toTab.refreshDisplay(request, tabStateProvider, mapping);
			tabState.setRefreshDisplayNeededForTab(mTabbedWizardPage, tabID, false);
		}
		
		// Every tab gets prepareDisplayForExternalChanges, not only the newly selected one.
		mTabbedWizardPage.prepareDisplayForExternalChanges(mapping, (WizardForm) tabStateProvider,
			request.getSession());
	}

	/** 
	 * 
	 * Called for each tab page when the tabbed wizard page is left to the right.
	 * The default does nothing.
	 * 
	 * @param page current WizardForm object
	 * @param mapping ActionMapping object
	 * @param session current session object
	 * @throws InternalServerException thrown if something went seriously wrong in this application
	 * @throws ActionUserInputException thrown if the tab page contains invalid user input
	 * @throws InvalidUsageException 
	 */
	public void leaveToRight(WizardForm page, ActionMapping mapping, HttpSession session)
		throws ActionUserInputException, InternalServerException, InvalidUsageException
	{}
	
	/**
	 * 
	 * The default does nothing
	 * 
	 * @param request
	 * @param page
	 * @param mapping
	 * @throws ActionUserInputException
	 */
	public void handleResetForm(HttpServletRequest request, WizardForm page, ActionMapping mapping)
		throws ActionUserInputException
	{}

	/**
	 * 
	 * The web-flow modifies the data in the web-flow object. The presentation may be not correct anymore. Implement
	 * the changes here.
	 * 
	 * The default does nothing.
	 * 
	 * @param tabStateProvider TabStateProvider which contains the state of the tabbed wizard page
	 */
	public void prepareDisplayForExternalChanges(TabStateProvider tabStateProvider)
	{}

	/**
	 * 
	 * The default does nothing.
	 * @param request
	 * @param mapping
	 * 	
	 */
	public void refreshDisplay(HttpServletRequest request, TabStateProvider tabStateProvider,
		ActionMapping mapping) throws InternalServerException, ActionUserInputException
	{}
	
	/**
	 * 
	 * The default does nothing.
	 * @param request
	 * 	
	 */
	public void populateForm(TabStateProvider pp, HttpServletRequest request)
		throws ActionUserInputException, InternalServerException	
	{}
	
	/**
	 * 
	 * Handles a Request from the current WizardPage. If defined, the returned ActionForward object is used.
	 * The default returns null.
	 * 
	 * @param request current request object
	 * @param response responses object
	 * @param page current page form object
	 * @param mapping current ActionMapping object
	 * @throws ActionUserInputException
	 * @throws InternalServerException
	 * @throws ActionException
	 * @throws InvalidUsageException 
	 */
    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm page, ActionMapping mapping)
    	throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
    		// Returning null lets the owning page handle a "tab" parameter switch.
    		return null;
    }
}
