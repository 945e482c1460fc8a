package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An abstract class that acts as a base class for wizard pages. It
 * contains a set of methods the classes representing the actual pages
 * implement or override.
 * The default implementations of the non-abstract callbacks do nothing.
 */
public abstract class WizardPage
{
    public static final String DO_AJAX = "doAjax";
    
    private String mName;
    
    /**
     * The name is the page's identity: equals compares only names, so two page objects with the
     * same name count as the same page. The assert is checked only when assertions are enabled.
     */
    protected WizardPage(String name)
    {
        assert(name != null) : "name may not be null";
        mName = name;
    }

    public String getmName()
    {
        return mName;
    }

    /**
     * Checks if the page is displayed, as decided by the given form.
     * @return <code>true</code> if page must be displayed
     */
    public final boolean isPageVisible(final WizardForm form)
    {
        // Visibility is left entirely to the form and is not cached here, unlike the enabled and
        // complete states.
        return form.isPageVisible(this);
    }
    
    /**
     * Checks if the page is enabled.
     * Without <code>checkForPage</code> the result is taken from, or stored in, the
     * page state buffer of the form.
     * @return <code>true</code> if page must be enabled
     * @param session The Servlet session
     * @param form contains the page traversal constraints of the wizard
     * @param checkForPage to check if a certain optional pages is required because of another optional page
     */
    public final boolean isPageEnabled(final HttpSession session, final WizardForm form, final WizardPage checkForPage) throws InternalServerException
    {
        // A result that depends on another page is computed fresh and never stored, so it cannot
        // overwrite the plain answer kept in the buffer.
        if (checkForPage != null)
        {
            return checkIfPageIsEnabled(session, form, checkForPage);
        }
        else 
        {
            // The first call computes the state through the subclass and registers it. Later calls
            // return the stored value without calling checkIfPageIsEnabled again, so subclasses
            // must not rely on being called every time.
            final WizardForm.PageStateBuffer states = form.getAndInitPageState();
            Boolean entry = states.getEnabledState(this);
            if (entry == null)
            {
                // The registered value is returned and used as the result, so the caller gets
                // exactly what was stored.
                entry = states.registerPageEnabledState(this, checkIfPageIsEnabled(session, form, null));
            }
            return entry.booleanValue();
        }
    }
    
    /**
     * Wrapper for isPageEnabled()
     * @return <code>true</code> if page must be enabled
     * @param session The Servlet session
     * @param form contains the page traversal constraints of the wizard
     * @throws InternalServerException 
     */
    public final boolean isPageEnabled(final HttpSession session, final WizardForm form) throws InternalServerException
    {
        return isPageEnabled(session, form, null);
    }
    
    /**
     * Implemented by subclasses to decide whether the page is enabled.
     * @return <code>true</code> if page must be enabled
     * @param session The Servlet session
     * @param form contains the page traversal constraints of the wizard
     * @param checkForPage to check if a certain optional pages is required because of another optional page
     */
    protected abstract boolean checkIfPageIsEnabled(final HttpSession session, final WizardForm form, final WizardPage checkForPage) throws InternalServerException;
    
    /**
     * Checks if the page is complete.
     * Without <code>checkForPage</code> the result is taken from, or stored in, the
     * page state buffer of the form.
     * @return <code>true</code> if page is complete
     * @param session The Servlet session
     * @param form contains the page traversal constraints of the wizard
     * @param checkForPage to check if a certain optional pages is required because of another optional page
     * @throws InternalServerException 
     */
    public final boolean isPageComplete(final HttpSession session, final WizardForm form, final WizardPage checkForPage) throws InternalServerException
    {
        // Same rule as for the enabled state: a result for a specific other page bypasses the
        // buffer.
        if (checkForPage != null)
        {
            return checkIfPageIsComplete(session, form, checkForPage);
        }
        else
        {
            // The subclass check runs once per buffered state; later calls reuse the stored value.
            final WizardForm.PageStateBuffer states = form.getAndInitPageState();
            Boolean entry = states.getCompleteState(this);
            if (entry == null)
            {
                entry = states.registerPageCompleteState(this, checkIfPageIsComplete(session, form, null));
            }
            return entry.booleanValue();
        }
    }
    
    /**
     * Wrapper for isPageComplete()
     * @return <code>true</code> if page is complete
     * @param session The Servlet session
     * @param form contains the page traversal constraints of the wizard
     * @throws InternalServerException 
     */
    public final boolean isPageComplete(final HttpSession session, final WizardForm form) throws InternalServerException
    {
        return isPageComplete(session, form, null);
    }
    
    /**
     * Implemented by subclasses to decide whether the page is complete.
     * @return <code>true</code> if page is complete
     * @param session The Servlet session
     * @param form contains the page traversal constraints of the wizard
     * @param checkForPage to check if a certain optional pages is required because of another optional page
     */
    protected abstract boolean checkIfPageIsComplete(final HttpSession session, final WizardForm form, final WizardPage checkForPage) throws InternalServerException;
    
    /**
     * Entry action for a wizard page. Does nothing by default.
     */
    public WizardNavigationTarget enterFromLeft(final WizardPage fromPage, final WizardPage toPage, 
                                      final WizardForm form, final ActionMapping mapping, 
                                      final HttpSession session, final String userName, final MultiCompletionReporter multiCompletionReporter)
    throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException

    {
        // By default entering a page yields no navigation target.
        return null;
    }

    /**
     * Initialize <code>WizardForm</code> with values for this page.
     */
    public void populateForm(final HttpServletRequest request, final WizardForm form, final ActionMapping mapping) 
    throws ActionUserInputException, InternalServerException, InvalidUsageException
    {
    }

    /**
     * Reinitialize the fields of a form for this page.
     */
    public void resetForm(final HttpServletRequest request, final WizardForm form, final ActionMapping mapping) throws ActionUserInputException
    {
    }

    /**
     * Called before the wizard bar state is refreshed.
     */
    public void prepareForWizardBarStateRefresh(final WizardForm form)
    {
    }

    /**
     * Prepares the display for changes made from outside the wizard.
     */
    public void prepareDisplayForExternalChanges(final ActionMapping mapping, final WizardForm form, final HttpSession session) throws InternalServerException, ActionUserInputException
    {
    }

    /**
     * Handles changes made from outside the wizard.
     */
    public void handleExternalChanges(final WizardPage fromPage, final WizardPage toPage, 
                            final WizardForm form, final ActionMapping mapping, final HttpSession session) 
    throws ActionUserInputException, ActionException, InternalServerException, ZXObjectStoreException, InvalidUsageException

    {
    }

    /**
     * Performs page actions upon leaving a page to the right.
     */
    public WizardNavigationTarget leaveToRight(final WizardPage activePage, final WizardForm form, 
                                     final ActionMapping mapping, final HttpSession session, final String userName) 
    throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
    {
        // By default leaving to the right yields no navigation target.
        return null;
    }

    /**
     * Refreshes the display of this page.
     */
    public void refreshDisplay(final WizardForm form) throws InternalServerException
    {
    }

    /**
     * Processes a request for this page.
     */
    public ActionForward processRequest(final HttpServletRequest request, final HttpServletResponse response, 
                            final WizardForm form, final ActionMapping mapping) 
    throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException
    {
        // By default this page handles no request itself and returns no forward.
        return null;
    }

    /**
     * Callback for a change made by the user.
     */
    public void handleChange(final WizardForm form)
    {
    }
    
    /**
     * Marks the final page.
     */
    public interface WizardFinishPage
    {
    }
    
    /**
     * Pages of different subclasses with equal names are equal. A null argument fails the
     * instanceof test and gives false.
     */
    @Override
    public boolean equals(Object other)
    {
        return ((other instanceof WizardPage) && (mName.equals(((WizardPage)other).getmName())));
    }

    @Override
    public int hashCode()
    {
        return mName.hashCode();
    }
}
