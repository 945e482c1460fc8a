package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * If a request is made on behalf of a <code>TabbedWizardPage</code>,
 * code from the <code>TabbedWizardPage</code> finds out which tab the 
 * user is currently using and passes the request on to it.
 * 
 * 
 *
 * @see com.mitevik.lui.action.TabPageOnTabbedWizardPage
 */

public abstract class TabbedWizardPage extends WizardPage
{       
	/** HTTP parameter for selecting the tab to be displayed */
    public static final String SELECT_TAB = "tab";
    
    /** A Vector of all tabs belonging to a class inheriting this class. Contains objects of class TabPageOnTabbedWizardPage. */
    protected Vector<TabPageOnTabbedWizardPage> mTabs = initTabs();
    
    /**
     * @param nextPage next WizardPage on wizard path
     */
    protected TabbedWizardPage(String nextPage)
	{
		// super() runs first, then mTabs is filled by initTabs(). That happens before any subclass
		// field initializer or constructor body runs, so initTabs must not rely on subclass state.
		super(nextPage);
	}

    /**
     * 
     * Name of the local forward used to redisplay this page after an input error on one of its tabs.
     */
	public abstract String getLocalForwardName();
      	
   /**
     *  Inits and returns list of tabs. Called through constructor.
     */
    protected abstract Vector<TabPageOnTabbedWizardPage> initTabs();
    
    /**
     * 
     * Returns if a tabID refers to an existent tab.
     * 
     * @param id tabID
     * @return 		true, if there exists a tab with the given id or false otherwise
     */
    public boolean isValidSelectedTabId(int id)
    {
    	// Tab IDs are positions in mTabs: 3 tabs give the valid IDs 0, 1 and 2.
    	return (id > -1 && id < mTabs.size());
    }
   
   /**
    * 
    * Gets tab that is currently active and displayed.
    * 
    * @param pp TabStateProvider containing information about currently active tab
    */
   public TabPageOnTabbedWizardPage getSelectedTabPage(TabStateProvider pp)
   {
       // A stored ID outside 0..size-1 makes Vector.get throw.
       return mTabs.get(pp.getTabState().getIDOfSelectedTab(this));
   }
   
   /**
    * 
    * Gets TabPageOnTabbedWizardPage object identified by tabID.
    * 
    * @param tabID ID of tab to be returned
    */
   public TabPageOnTabbedWizardPage getTabPage(int tabID)
   {
   		return mTabs.get(tabID);
   }
   	       
   /**
    * 
    * Delivers contained tab pages.
    * 
    */
   protected Iterator<TabPageOnTabbedWizardPage> getTabs()
   {
   		return mTabs.iterator();
   }
 
	/**
	 * 
	 * Same as getTabs but the returned iterator only contains visible tab pages.
	 * A visible tab page implements <code>isTabPageVisible()</code> so that it returns
	 * true.
	 * 
	 * You should override <code>isTabPageVisible()</code> in subclasses of TabPageOnTabbedWizardPage
	 * if you want to apply some logic to control if tabs shall be visible or not. 
	 * @param form TabAwareWizardForm object containing the state of the wizard
	 * @return an <code>Iterator</code> delivering <code>TabPageOnTabbedWizardPage</code>
	 * 	objects
	 */
	public Iterator<TabPageOnTabbedWizardPage> getTabs(TabAwareWizardForm form)
	{
		// The filter is lazy: visibility is checked against the form as each element is reached.
		return new FilteredIterator<>(getTabs(), tabPage -> tabPage.isTabPageVisible(form));
	}

   /**
    * For tab pages
    */
	public void prepareDisplayForExternalChanges(ActionMapping mapping, WizardForm page, HttpSession session)
	{
		// Runs on all tabs, visible or not.
		for (Iterator<TabPageOnTabbedWizardPage> it = getTabs(); it.hasNext();)
		{
			it.next().prepareDisplayForExternalChanges((TabStateProvider) page);
		}
	}

	public ActionForward processRequest(
			HttpServletRequest req,
			HttpServletResponse res,
			WizardForm page,
			ActionMapping mapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		TabStateProvider pp = (TabStateProvider) page;

		// The selected tab sees the request first, and its forward wins.
		TabPageOnTabbedWizardPage tabPage = getSelectedTabPage(pp);
		// notify tab page of request here
		ActionForward forward = tabPage.processRequest(req, res, page, mapping);
		
		// form was changed, refresh all tabs
		TabStateForm state = pp.getTabState();
		// After a change, every tab, hidden ones included, is marked for refresh. Each tab's flag
		// is cleared only when it is next switched to.
		if (page.isChanged())
		{
			for (int i = 0; i < mTabs.size(); i++)
			{
				state.setRefreshDisplayNeededForTab(this, i, true);
			}
		}
		// Tabs are switched only when the tab returned no forward. The switch runs on the
		// previously selected tab, so its populateForm takes the input. A non-empty "tab" value
		// must parse as an int, or NumberFormatException is thrown.
		if (forward == null)
		{
			String paramValue = req.getParameter(SELECT_TAB);
			if (paramValue != null && ! paramValue.isEmpty())
			{
				tabPage.switchTabPage(Integer.parseInt(paramValue), req, pp, mapping);
				return null;
			}
		}
		return forward;
	}

    /**
	 * 
	 * Gives the currently active tab the possiblity to do necessary modifications when page is reset.
    * @param request
    */
    public void resetForm(HttpServletRequest request, WizardForm page, ActionMapping mapping)
    	throws ActionUserInputException
    {
        // The selected tab resets before the base page reset.
        getSelectedTabPage((TabStateProvider) page).handleResetForm(request, page, mapping);
        super.resetForm(request, page, mapping);
    }
    
    /**
     * 
     * Subclasses should implement any conditions here that constraint if a tab-involved WizardPage of this
     * TabbedWizardPage should be displayed.
     * 
     * No tab-specific logic should be put here.
     * 
     * @param session
     * @param webFlow
     * @param page
     * @return
     * @throws InternalServerException
     */
    protected abstract boolean isWizardPageEnabled(HttpSession session, WizardForm webFlow, WizardPage page)
    	throws InternalServerException;
    
	/**
	 * 
	 * Enabled means that the page is inside the current wizard path and maybe a "NEXT" operation
	 * would lead to this page.
	 * 
	 * @param session
	 * @param webFlow
	 * @param page
	 * @return
	 * @throws InternalServerException
	 */
    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm webFlow, WizardPage page)
    	throws InternalServerException
    {
		return isWizardPageEnabled(session, webFlow, page);
    }
    
	/**
	 * For tab pages
	 */
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm webFlow, WizardPage page)
		throws InternalServerException
	{
	   TabPageOnTabbedWizardPage currentPage = null;
	   
	   // For a tabbed page, its currently selected tab is left out of the completeness check
	   // below. webFlow must be a TabAwareWizardForm.
	   if (page instanceof TabbedWizardPage)
       {
			currentPage = ((TabbedWizardPage) page).getSelectedTabPage((TabAwareWizardForm) webFlow);
       }
       else
       {
       		if (page == this)
       		{
				return true;
       		}
       }
       
	   // A page that is not enabled never counts as complete.
	   if (!isWizardPageEnabled(session, webFlow, page))
       {
       		return false;
       }
     
	   // Only visible tabs other than the excluded one must report complete. Hidden tabs never
	   // block.
	   for (int i = 0; i < mTabs.size(); i++)
	   {
		 	TabPageOnTabbedWizardPage toTab = mTabs.elementAt(i);
		 	
		 	if (! (toTab == currentPage))
		 	{
			 	if (toTab.isTabPageVisible((TabAwareWizardForm) webFlow))
				{
				 	if (!toTab.isTabPageComplete((TabAwareWizardForm) webFlow)){
				 		return false;
				 	}
				}
		 	}
		 }      	
		 return true;        
	}
   
	/**
	 *
	 *   leaveToRight is called on all tab-pages.
	 */
	public WizardNavigationTarget leaveToRight(
		WizardPage page,
		WizardForm webFlow,
		ActionMapping mapping,
		HttpSession session,
		String countryCode)
		throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
	{
		 // Tabs are called in list order. The first tab that throws ActionUserInputException stops
		 // the loop, so later tabs are not called. That tab becomes the selected one, and the
		 // exception gets defaults for the header key prefix and for a continue-forward to the
		 // local forward, so the page redisplays on that tab.
		 for (int i = 0; i < mTabs.size(); i++)
		 {
			 try
			 {
			 	mTabs.elementAt(i).leaveToRight(webFlow, mapping, session);
			 }
			 catch (ActionUserInputException e)
			 {
			 	// a client error occured and we have to switch to the failing tab
			 	TabAwareWizardForm pp = (TabAwareWizardForm) webFlow;
			 	
			 	if (pp.getTabState().getIDOfSelectedTab(this) != i)
			 	{
					pp.getTabState().setSelectedTabID(this, i);
			 	}
                
			 	if (e.getmHeaderFooterKeyPrefix() == null)
			 	{
					e.setmHeaderFooterKeyPrefix("hosted.err");
			 	}
			 	if (e.getmContinueForward() == null)
			 	{
					e.setmContinueForward(mapping.findForward(getLocalForwardName()));
			 	}
			 	throw e;
			 }
		 }
        // Returns null once every tab has accepted leaving to the right.
        return null;
	}

}
