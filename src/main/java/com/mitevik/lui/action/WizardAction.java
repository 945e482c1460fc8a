package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.WizardForm;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The <b> Wizard Action</b> implements a general <b>MVC</b> paradigm using
 * the <b>template pattern</b> for the <b>C</b> aspect of it.<br>
 * The web site to be modelled is a sequence of html pages (which will be
 * displayed by Jsps) connected by navigation links and buttons. Usually
 * some user entered data will be collected "wizard like". At the end of
 * this sequence some action will use the gathered information.
 * <p>
 * The wizard consists of &quot;navigation pages&quot; in strictly linear order
 * followed by the &quot;finish page&quot;. Navigating to the finish page calls
 * <i>finishWizard(...)</i>.
 * </p>
 * <p>
 * A current page request will be first passed to
 * <i>page.processRequest(request, response, form, mapping)</i>.<br>
 * An ActionForward returned by this will be passed on.
 * </p>
 * <p>
 * Afterwards <i>populateForm(request, form, mapping)</i> is called and the
 * navigation target is determined according to the buttons pressed by the user
 * e.g. <b>next</b>, <b>back</b>, <b>save and exit</b> or a jump link, unless the
 * page already set it.<br>
 * The target is registered in the form (accessed by
 * <i>form.getmNavigationTarget()</i> or <i>form.setmNavigationTarget(value)</i>).
 * Disabled or invisible pages are skipped.
 * </p>
 * <p>
 * On forward navigation the pages passed get their <i>leaveToRight(...)</i> and
 * <i>enterFromLeft(...)</i> calls where needed. Such a call may return a
 * <i>WizardNavigationTarget</i> which leads to the progress page first.
 * </p>
 */
public abstract class WizardAction extends ExceptionAwareAction {
    //==================================================================================================================
    // Public constants
    //==================================================================================================================
    public static final String SAVE_AND_EXIT_BUTTON = "saveAndExit";

    public static final String BACK_BUTTON = "back";

    public static final String NEXT_BUTTON = "next";

    public static final String CURRENT_PAGE = "currentPage";

    public static final String LINK_TARGET = "linkTarget";

    /**
     * Link target value meaning no jump: stay on the current page.
     */
    public static final String NO_TARGET = "none";

    public static final String LAST_PAGE = "lastPage";
    /**
     * Request marker added to the success redirect after a progress step.
     */
    public static final String REVISIT_AFTER_LEAVE_TO_RIGHT = "revisit";

    /**
     * Class.toString adds a "class " prefix, so the key reads "class
     * com.mitevik.lui.action.WizardAction#AfterForward".
     */
    public static final String FORWARD_AFTER_WIZARD_SESSION_KEY = WizardAction.class.toString() + "#AfterForward";

    /**
     * Special wizard page showing the progress of long running navigation steps<br>
     * This page is always enabled.
     */
    public static final WizardPage PROGRESS_PAGE = new WizardPage("progress") {
        @Override
        public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage callingPage) {
            return true;
        }

        @Override
        public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage callingPage) {
            return true;
        }
    };

    public static final String PAGE_ENABLED_PREFIX = "wizardPageEnabled:";
    public static final String NEXT_ENABLED = "nextEnabled";
    public static final String SAVE_AND_EXIT_ENABLED = "saveAndExitEnabled";

    /**
     * Request marker to refresh the wizard bar<br>
     * Used to get the data to update the wizard bar without passing validation
     */
    public static final String REFRESH_WIZARD_BAR_STATE = "refreshWizardBar";

    public static class WizardBarContentDescriptor {
        private final Vector<WizardBarPageLink> mPageLinks;
        private final HttpSession mSession;
        public final WizardForm mWizardForm;
        public final String mWizardFormName;
        public final String mNavigateActionPath;
        private final boolean mSaveAndExitButtonShown;

        /**
         * getSimpleName gives "WizardBarContentDescriptor.sessionKey".
         */
        public static final String WIZARD_BAR_CONTENT_SESSION_KEY = WizardBarContentDescriptor.class.getSimpleName() + ".sessionKey";

        public WizardBarContentDescriptor(Vector<ZWizardBarPageLinkData> pageLinkData, HttpSession session, String wizardFormName, String navigateActionPath, boolean saveAndExitButtonShown) {
            mSession = session;
            mWizardFormName = wizardFormName;
            // The form is read from the session under the given name. It is null when no such
            // attribute exists.
            mWizardForm = (WizardForm)session.getAttribute(mWizardFormName);
            mNavigateActionPath = navigateActionPath;
            mSaveAndExitButtonShown = saveAndExitButtonShown;
            mPageLinks = new Vector<WizardBarPageLink>();
            // Links keep the order of pageLinkData.
            for (ZWizardBarPageLinkData data : pageLinkData) {
                mPageLinks.add(new WizardBarPageLink(data.mLinkTextPropertyKey, data.mPage));
            }
        }

        public Iterator<WizardBarPageLink> getLinks() {
            return new ReadOnlyIterator<WizardBarPageLink>(mPageLinks.iterator());
        }

        public String getWizardFormName() {
            return mWizardFormName;
        }

        public String getNavigateActionPath() {
            return mNavigateActionPath;
        }

        public boolean isSaveAndExitButtonShown() {
            return mSaveAndExitButtonShown;
        }

        /**
         * Non-static, so each link reads the descriptor's session and form.
         */
        public class WizardBarPageLink {
            public final String mLinkTextPropertyKey;
            private final WizardPage mPage;

            public WizardBarPageLink(String linkTextPropertyKey, WizardPage page) {
                mLinkTextPropertyKey = linkTextPropertyKey;
                mPage = page;
            }

            /**
             * A link without a page is never current, visible or enabled, and has no name or layer
             * ID.
             */
            public boolean isCurrentPage(String currentPageName) {
                return mPage != null && mPage.getmName().equals(currentPageName);
            }

            public boolean isVisible() {
                return mPage != null && mPage.isPageVisible(mWizardForm);
            }

            public boolean isEnabled() throws InternalServerException {
                return mPage != null && mPage.isPageEnabled(mSession, mWizardForm);
            }

            public String getLayerID() {
                // Example: page "summary" gives "summaryEnabled".
                return mPage == null ? null : mPage.getmName() + "Enabled";
            }

            public String getPageName() {
                return mPage == null ? null : mPage.getmName();
            }


        }
    }

    public static class ZWizardBarPageLinkData {
        private final String mLinkTextPropertyKey;
        private final WizardPage mPage;

        /**
         * Creates link data without a page, which yields an inert link in the bar.
         */
        public ZWizardBarPageLinkData(String linkTextPropertyKey) {
            this(linkTextPropertyKey, null);
        }

        public ZWizardBarPageLinkData(String linkTextPropertyKey, WizardPage page) {
            mLinkTextPropertyKey = linkTextPropertyKey;
            mPage = page;
        }
    }

    /**
     * Exception to indicate that leaving this page is requested even when all validations fail
     */
    public static class LeavePageException extends RuntimeException {
        private final ActionForward mTargetForward;

        /**
         * Unchecked, so page code can throw it without declaring it. performAction returns its
         * forward instead of continuing with validation or navigation.
         */
        public LeavePageException(ActionForward targetForward) {
            super("");
            mTargetForward = targetForward;
        }

        public ActionForward getmTargetForward() {
            return mTargetForward;
        }
    }

    //==================================================================================================================
    // Attributes
    //==================================================================================================================
    /**
     * All wizard pages in proper order (See <i>getPageCount()</i>) including
     * finish page
     */
    private final Vector<WizardPage> mWizardPages = new Vector<WizardPage>();

    /**
     * Finish page logically ending this multipage wizard, may get set once
     */
    private WizardPage mFinishPage;

    //==================================================================================================================
    // Abstract Methods (Transitional methods for <b>C</b> MVC part)
    //==================================================================================================================
    /**
     * Check if this session is accessed in a proper way
     * @param session Session object from the request
     * @throws com.mitevik.lib.struts.InvalidUsageException For errors of the user
     * @throws com.mitevik.lib.struts.InternalServerException For errors of the server
     * @throws com.mitevik.lib.struts.ActionException For Unexpected situations
     */
    public abstract void verifyValidWizardUsage(HttpSession session) throws ActionException, InvalidUsageException, InternalServerException;

    //==================================================================================================================
    // Implemented Methods
    //==================================================================================================================

    /**
     * The central method used with each content button press
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     * @throws com.mitevik.lib.struts.ActionException For Unexpected situations
     * @throws com.mitevik.lib.struts.ActionUserInputException For Errors in the input on any page
     * @throws com.mitevik.lib.struts.InvalidUsageException For Errors of the user
     * @throws com.mitevik.lib.struts.InternalServerException For Errors of the server
     * @throws com.mitevik.lib.io.ZXObjectStoreException Object store error
     */
    @Override
    public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException {
        // Force a Struts bean implementation cast to our implementation
        WizardForm wizardForm = (WizardForm) form;

        try {
            // Check for internal misuse
            verifyValidWizardUsage(request.getSession());

            String sCurrentPageName = request.getParameter(CURRENT_PAGE);
            // The current page parameter is mandatory on every request.
            if (sCurrentPageName == null)
                throw new InvalidUsageException();

            WizardPage currentPage = getWizardPage(sCurrentPageName);
            // Alert and redirect for a page name unknown to this wizard
            if (currentPage == null) {
                ActionErrors errors = new ActionErrors();
                errors.add("header", new ActionError("app.err.header"));
                errors.add("errors", new ActionError("app.err.invalidActionState"));
                errors.add("footer", new ActionError("app.err.footer"));
                saveErrors(request, errors);
                return dispatchToReferer(request, mapping);
            }

            // Handle revisit-navigation
            if (request.getParameter(REVISIT_AFTER_LEAVE_TO_RIGHT) != null) {
                // A revisit request comes from the progress page redirect. Clearing the changed
                // flag first means only changes made while handling this request get registered.
                wizardForm.setChanged(false);
            }

            // Only refresh the state of the wizard bar
            if (request.getParameter(REFRESH_WIZARD_BAR_STATE) != null) {
                // The bar refresh writes its answer to the response directly. So null is returned,
                // no forward follows and nothing is navigated.
                currentPage.resetForm(request, wizardForm, mapping);
                writeWizardBarStateToResponse(currentPage, wizardForm, request, response, mapping);
                return null;
            }

            // Cancel is checked after the bar refresh, so a refresh request is never treated as
            // cancel.
            if (isCancelled(request))
                return doCancel(request, wizardForm, mapping);

            // Dispatch to concrete page implementation
            try {
                // Reset the form
                currentPage.resetForm(request, wizardForm, mapping);
                // Execution of concrete code
                ActionForward forward = currentPage.processRequest(request, response, wizardForm, mapping);

                // AJAX requests have already been answered by the page
                if (request.getAttribute("doAjax") != null)
                    return null;

                ///////// POPULATION FUNCTIONALITY OF FORM ////////////
                currentPage.populateForm(request, wizardForm, mapping);

                // Form changed --> reset state always!
                if (wizardForm.isChanged())
                    wizardForm.resetPageState();

                // A target set by the page itself wins; buttons and links are then ignored.
                WizardPage navigationTarget = wizardForm.getmNavigationTarget();
                // Determine goal of navigation
                if (navigationTarget == null) {
                    // The current page is one of this wizard's pages, as an unknown name was
                    // sent back above.
                    int currentPageIndex = mWizardPages.indexOf(currentPage);
                    HttpSession session = request.getSession();
                    // Save and Exit goes straight to the finish page, which performNavigation
                    // hands to finishWizard.
                    if (request.getParameter(SAVE_AND_EXIT_BUTTON) != null)
                        wizardForm.setmNavigationTarget(mFinishPage);
                    else if (request.getParameter(NEXT_BUTTON) != null) {
                        try {
                            // Starts at the page after the current one and skips invisible or
                            // disabled pages. Finding no enabled page up to the end is reported as
                            // an internal error.
                            WizardPage nextWizardPage = findEarliestEnabledWizardPage(session, getWizardPage(currentPageIndex + 1), wizardForm, true);
                            // Next may land on the finish page only from the page directly before
                            // it. Example with five pages, finish at index 4: Next from index 3
                            // may reach it, but from index 2 with page 3 disabled it may not.
                            if (isLastPage(nextWizardPage) && currentPageIndex != mWizardPages.size() - 2)
                                throw new EnabledPageNotFoundException(getClass(), new Vector<String>());
                            wizardForm.setmNavigationTarget(nextWizardPage);
                        }
                        catch (EnabledPageNotFoundException e) {
                            // No page ahead may be entered yet: the checks of this page on leaving
                            // say what is missing, else the page is shown again
                            currentPage.leaveToRight(currentPage, wizardForm, mapping, session, request.getServletPath());
                            wizardForm.setmNavigationTarget(currentPage);
                        }
                    } else if (request.getParameter(BACK_BUTTON) != null) {
                        try {
                            // Searches backwards from the page before the current one, skipping
                            // invisible or disabled pages.
                            wizardForm.setmNavigationTarget(findEarliestEnabledWizardPage(session, getWizardPage(currentPageIndex - 1), wizardForm, false));
                        }
                        catch (EnabledPageNotFoundException e) {
                            throw new InternalServerException("Error in wizard action", e);
                        }
                    } else { // Load target page directly (Jump-Table)
                        String sTargetPageName = request.getParameter(LINK_TARGET);
                        // A jump link applies only when the page returned no forward of its own
                        // and the target names a page of this wizard other than NO_TARGET.
                        // Otherwise the user stays on the current page.
                        if (forward == null && sTargetPageName != null && !NO_TARGET.equals(sTargetPageName) && getWizardPage(sTargetPageName) != null)
                            wizardForm.setmNavigationTarget(getWizardPage(sTargetPageName));
                        else
                            wizardForm.setmNavigationTarget(currentPage);
                    }
                    navigationTarget = wizardForm.getmNavigationTarget();
                } // if navigation target is set by the page

                // handleChange runs before registerChange, which clears the changed flag. Both run
                // even when the page returned its own forward.
                currentPage.handleChange(wizardForm);
                registerChange(currentPage, wizardForm);
                // A forward from processRequest takes precedence over any navigation.
                if (forward != null)
                    return forward;
                else if (currentPage != navigationTarget)
                    return performNavigation(currentPage, navigationTarget, mapping, wizardForm, request, response);
                else
                    return mapping.findForward(currentPage.getmName());
            }
            // Exception to indicate that leaving this page is requested even when all validations fail
            catch (LeavePageException e) {
                // The target in the form is still cleared by the finally block below.
                return e.getmTargetForward();
            }
            // Add an ActionForward to continue to if it is missing
            catch (ActionUserInputException e) {
                // A user input error without its own continue forward returns to the current page.
                if (e.getmContinueForward() == null)
                    e.setmContinueForward(mapping.findForward(currentPage.getmName()));
                throw e;
            } finally {
                // The navigation target is kept for the next request only when the page asked for
                // delayed navigation. The delay flag itself is cleared every time, so a delay
                // covers one request at most.
                if (!wizardForm.ismDelayedNavigation())
                    wizardForm.setmNavigationTarget(null);
                wizardForm.setmDelayedNavigation(false);
            }
        }
        // Remove work-in-progress markers from form
        finally {
            // Runs on every exit. This includes the early returns for bar refresh, cancel and
            // invalid state, and any propagating exception.
            wizardForm.resetPageState();
        }
    }

    /**
     * If the form was changed, marks the current page for a leave to right call,
     * all pages for a display refresh and all subsequent pages for an enter from
     * left call<br>
     * Should be usually called after a page has done calculations
     * that may influence other pages in a wizard
     * @param currentPage The current page
     * @param wizardForm
     */
    public void registerChange(WizardPage currentPage, WizardForm wizardForm) {
        // Example with pages 0 to 4 and the current page at 1: page 1 needs leaveToRight, all five
        // need a refresh, and pages 2 to 4 need enterFromLeft. The flag is cleared afterwards, so
        // a second call does nothing.
        if (wizardForm.isChanged()) {
            wizardForm.setLeaveToRightCallNeededByPage(currentPage, true);
            int pagecount = getPageCount();
            WizardPage page;
            for (int index = 0; index < pagecount; index++) {
                page = getWizardPage(index);
                wizardForm.setRefreshDisplayCallNeededByPage(page, true);
                if (index > getPageIndex(currentPage))
                    wizardForm.setEnterFromLeftCallNeededByPage(page, true);
            }
            wizardForm.setChanged(false);
        }
    }

    public ActionForward doCancel(HttpServletRequest request, WizardForm form, ActionMapping mapping) throws InternalServerException {
        // The default cancel target is the mapping forward named "cancel".
        return mapping.findForward("cancel");
    }

    //==================================================================================================================
    // Methods
    //==================================================================================================================
    public int getPageIndex(WizardPage page) {
        return mWizardPages.indexOf(page);
    }

    public int getPageCount() {
        // Only valid after setFinishPage, which completes the page list.
        assert mFinishPage != null : "Illegal call to method: Pages not yet defined";
        return mWizardPages.size();
    }

    /**
     * Adds a navigation page to the wizard<br>
     * Pages have to be added in navigation order and before the finish page is set
     */
    protected void addNavigationPage(WizardPage page) {
        // Page names must be unique, since a name is the key for lookups and mapping forwards.
        assert mFinishPage == null : "Illegal call to method: Pages already defined";
        assert getWizardPage(page.getmName()) == null : "Wizard page named " + page.getmName() + " already exists";
        mWizardPages.addElement(page);
    }

    protected void setFinishPage(WizardPage wizardPage) {
        assert mFinishPage == null : "Illegal call to method: Pages already defined";
        assert getWizardPage(wizardPage.getmName()) == null : "Wizard page named " + wizardPage.getmName() + " already exists";
        // The finish page is appended last. So it is always at index size - 1, and isLastPage
        // means the finish page.
        mWizardPages.addElement(wizardPage);
        mFinishPage = wizardPage;
    }

    public WizardPage getmFinishPage() {
        return mFinishPage;
    }

    public WizardPage getWizardPage(String pageName) {
        // Linear search by name; null for an unknown name.
        assert pageName != null : "pageName may not be null here";
        for (int index = 0; index < mWizardPages.size(); index++) {
            WizardPage current = mWizardPages.elementAt(index);
            if (pageName.equals(current.getmName()))
                return current;
        }
        return null;
    }

    public WizardPage getWizardPage(int pageIndex) {
        // Returns null past the end. A negative index fails the assertion, or makes Vector throw
        // ArrayIndexOutOfBoundsException when assertions are off.
        assert pageIndex > -1 : "pageIndex must be > -1";
        if (pageIndex < mWizardPages.size())
            return mWizardPages.elementAt(pageIndex);
        else
            return null;
    }

    private WizardPage getPreviousPage(WizardPage currentPage) {
        int currentPageIndex = mWizardPages.indexOf(currentPage);
        // Must not be called with the first page.
        assert currentPageIndex > 0 : "currentPageIndex must be > 0";
        return mWizardPages.elementAt(currentPageIndex - 1);
    }

    private WizardPage getNextPage(WizardPage currentPage) {
        int currentPageIndex = mWizardPages.indexOf(currentPage);
        // Must not be called with the last page.
        assert currentPageIndex < mWizardPages.size() - 1 : "illegal current page index";
        return mWizardPages.elementAt(currentPageIndex + 1);
    }

    private boolean isLastPage(WizardPage currentPage) {
        return mWizardPages.indexOf(currentPage) == mWizardPages.size() - 1;
    }

    private boolean isFirstPage(WizardPage currentPage) {
        return mWizardPages.indexOf(currentPage) == 0;
    }

    private WizardPage findEarliestEnabledWizardPage(HttpSession session, WizardPage searchRangeStart, WizardForm wizardForm, boolean forward)
            throws EnabledPageNotFoundException, InternalServerException {
        // Each search starts with a fresh list of checked pages.
        return findEarliestEnabledWizardPage(session, searchRangeStart, wizardForm, forward, new Vector<String>());
    }


    /**
     * Searches for the next enabled wizard page
     * @param session
     * @param searchRangeStart
     * @param wizardForm
     * @param forward
     * @param checkedPages List of page names that already have been checked
     * @return
     * @throws EnabledPageNotFoundException
     * @throws InternalServerException
     */
    private WizardPage findEarliestEnabledWizardPage(HttpSession session, WizardPage searchRangeStart, WizardForm wizardForm, boolean forward, @NotNull Vector<String> checkedPages)
            throws EnabledPageNotFoundException, InternalServerException {
        // Every page looked at is recorded so the exception can list them. Example: forward from
        // page 2 with pages 2 and 3 disabled and page 4 enabled returns page 4 after checking 2, 3
        // and 4.
        checkedPages.add(searchRangeStart.getmName());
        if (forward) {
            // A page counts only when it is both visible and enabled. The start page itself is
            // returned when it qualifies, and recursion depth is bounded by the page count.
            if (!searchRangeStart.isPageVisible(wizardForm) || !searchRangeStart.isPageEnabled(session, wizardForm)) {
                // Raise exception if there are no more pages of the wizard
                if (isLastPage(searchRangeStart)) {
                    throw new EnabledPageNotFoundException(this.getClass(), checkedPages);
                }
                return findEarliestEnabledWizardPage(session, getNextPage(searchRangeStart), wizardForm, true, checkedPages);
            }
        } else { // backwards
            if (!searchRangeStart.isPageVisible(wizardForm) || !searchRangeStart.isPageEnabled(session, wizardForm)) {
                // Raise exception if there are no more pages of the wizard
                if (isFirstPage(searchRangeStart)) {
                    throw new EnabledPageNotFoundException(this.getClass(), checkedPages);
                }
                return findEarliestEnabledWizardPage(session, getPreviousPage(searchRangeStart), wizardForm, false, checkedPages);
            }
        }
        return searchRangeStart;
    }

    protected ActionForward performNavigation(WizardPage wizardPage, WizardPage navigationTarget, ActionMapping mapping, WizardForm wizardForm, HttpServletRequest request, HttpServletResponse response)
            throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException {
        ActionForward forward;
        // Deal with finish page
        if (navigationTarget == getmFinishPage()) {
            try {
                // Finishing runs inside the gatekeeper. Exit is in finally, so the gatekeeper is
                // released even when finishWizard throws.
                LUIMain.GATEKEEPER.enter();
                forward = finishWizard(wizardPage, mapping, wizardForm, request, response);
            }
            finally {
                LUIMain.GATEKEEPER.exit();
            }
        }
        // We are performing a normal jump navigation
        else
            forward = normalNavigation(wizardPage, navigationTarget, mapping, wizardForm, request.getSession(), request.getServletPath(), null);
        return forward;
    }

    /**
     * Ends the wizard execution<br>
     * Called when the finish page is the navigation target, while holding the gatekeeper.
     * @param wizardPage The page the request came from
     * @param mapping
     * @param wizardForm
     * @param request
     * @param response
     * @return Destination page forward
     * @throws ActionUserInputException For Errors in the input on any page
     * @throws ActionException For Unexpected situations
     * @throws InternalServerException For Errors of the server
     * @throws InvalidUsageException For Errors of the user
     * @throws ZXObjectStoreException Object store error
     */
    protected abstract ActionForward finishWizard(WizardPage wizardPage, ActionMapping mapping, WizardForm wizardForm, HttpServletRequest request, HttpServletResponse response) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException;

    /**
     * Navigates from one page to another one<br>
     * On forward navigation all pages passed get their leaveToRight and enterFromLeft calls where needed.
     * @param wizardPage From page
     * @param navigationTarget To Page
     * @param mapping
     * @param wizardForm
     * @param session
     * @param servletPath
     * @param reporter
     * @return Destination page forward
     * @throws ActionUserInputException For Errors in the input on any page
     * @throws ActionException For Unexpected situations
     * @throws InternalServerException For Errors of the server
     * @throws InvalidUsageException For Errors of the user
     * @throws ZXObjectStoreException Object store error
     */
    protected ActionForward normalNavigation(WizardPage wizardPage, WizardPage navigationTarget, ActionMapping mapping, WizardForm wizardForm, HttpSession session, String servletPath, MultiCompletionReporter reporter)
            throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException {
        // Determine wizard next state and do initialization
        assert navigationTarget != null : "Navigation target page must be known here!";
        int wizardPageIndex = mWizardPages.indexOf(wizardPage);
        int navigationTargetIndex = mWizardPages.indexOf(navigationTarget);
        // If we skip with the jump link page backwards the same happens as with the back button
        if (navigationTargetIndex < wizardPageIndex) {
            if (wizardForm.isRefreshDisplayCallNeededByPage(navigationTarget)) {
                navigationTarget.refreshDisplay(wizardForm);
                wizardForm.setRefreshDisplayCallNeededByPage(navigationTarget, false);
            }
            navigationTarget.prepareDisplayForExternalChanges(mapping, wizardForm, session);
            return mapping.findForward(navigationTarget.getmName());
        }
        // Setting initializations to enter the range of pages to be passed
        assert wizardPageIndex != mWizardPages.size() - 1 : "Illegal jump navigation from finish page to the right";
        // Forward jumps only. Equal indices never arrive from performAction, which checks that the
        // pages differ.
        assert navigationTargetIndex > wizardPageIndex : "Illegal jump navigation";
        WizardPage currentPage = null;
        WizardPage previousPage = null;

        boolean letCurrentEnter;
        boolean exitPrevious;
        // Walks from the page being left up to and including the target. A page's leaveToRight
        // always runs before enterFromLeft of the page after it.
        for (int index = wizardPageIndex; index <= navigationTargetIndex; index++) {
            currentPage = getWizardPage(index);
            // Let the page synchronize data changed by other pages
            currentPage.handleExternalChanges(currentPage, navigationTarget, wizardForm, mapping, session);
            // Calls are made only for enabled pages that are flagged in the form.
            letCurrentEnter = currentPage.isPageEnabled(session, wizardForm) && wizardForm.isEnterFromLeftCallNeededByPage(currentPage);
            exitPrevious = false;
            if (previousPage != null)
                exitPrevious = previousPage.isPageEnabled(session, wizardForm) && wizardForm.isLeaveToRightCallNeededByPage(previousPage);
            // Disabled pages and pages with nothing pending still become previousPage, so the walk
            // goes on. A disabled previous page never gets leaveToRight.
            if (!exitPrevious && !letCurrentEnter)
                // Skip page, nothing to be called
                previousPage = currentPage;
            else {
                if (exitPrevious) {
                    WizardNavigationTarget wizardNavigationTarget;
                    try {
                        wizardNavigationTarget = previousPage.leaveToRight(navigationTarget, wizardForm, mapping, session, servletPath);
                    } catch (ActionUserInputException e) {
                        if (e.getmContinueForward() == null) {
                            e.setmContinueForward(mapping.findForward(previousPage.getmName()));
                        }
                        throw e;
                    }
                    // Flags are cleared only after the call returns normally. A call that throws
                    // stays pending and runs again on the next forward navigation.
                    wizardForm.setLeaveToRightCallNeededByPage(previousPage, false);
                    if (wizardNavigationTarget != null) {
                        // The current page still needs enterFromLeft, so success returns to
                        // previousPage with the revisit marker. That request reruns this walk
                        // toward the same target. previousPage's leaveToRight flag is already
                        // cleared, so only the pending enterFromLeft calls remain.
                        if (letCurrentEnter)
                            return performNavigationStepWithProgressBar(wizardNavigationTarget, previousPage, true, wizardForm, mapping, session, servletPath);
                        else
                            return performNavigationStepWithProgressBar(wizardNavigationTarget, currentPage, false, wizardForm, mapping, session, servletPath);
                    }
                }

                if (letCurrentEnter) {
                    WizardNavigationTarget wizardNavigationTarget;
                    try {
                        wizardNavigationTarget = currentPage.enterFromLeft(currentPage, navigationTarget, wizardForm, mapping, session, servletPath, reporter);
                    } catch (ActionUserInputException e) {
                        if (e.getmContinueForward() == null) {
                            try {
                                // Without a given continue forward, the user is sent back to the
                                // nearest enabled page at or before the one preceding the failing
                                // page.
                                e.setmContinueForward(mapping.findForward(findEarliestEnabledWizardPage(session, previousPage, wizardForm, false).getmName()));
                            } catch (EnabledPageNotFoundException e1) {
                                throw new InternalServerException("Error in wizard action", e1);
                            }
                        }
                        throw e;
                    }
                    wizardForm.setEnterFromLeftCallNeededByPage(currentPage, false);
                    if (wizardNavigationTarget != null) {
                        return performNavigationStepWithProgressBar(wizardNavigationTarget, currentPage, false, wizardForm, mapping, session, servletPath);
                    }

                }

                previousPage = currentPage;
            }
        }
        // After the loop currentPage is the navigation target.
        if (wizardForm.isRefreshDisplayCallNeededByPage(currentPage)) {
            currentPage.refreshDisplay(wizardForm);
            wizardForm.setRefreshDisplayCallNeededByPage(currentPage, false);
        }
        currentPage.prepareDisplayForExternalChanges(mapping, wizardForm, session);
        assert currentPage.isPageEnabled(session, wizardForm) : "Jump navigation target page found disabled";
        ActionForward forward;
        // The stored forward is used once. It is removed so later finishes go to the finish page's
        // own mapping forward.
        if ((navigationTarget == getmFinishPage()) && session.getAttribute(FORWARD_AFTER_WIZARD_SESSION_KEY) != null) {
            forward = (ActionForward)session.getAttribute(FORWARD_AFTER_WIZARD_SESSION_KEY);
            session.removeAttribute(FORWARD_AFTER_WIZARD_SESSION_KEY);
        } else {
            forward = mapping.findForward(currentPage.getmName());
        }
        // This forward page is the target page of the navigation
        return forward;
    }

    /**
     * Sets up the progress bar for a navigation step returning a navigation target
     * @param wizardNavigationTarget Wizard navigation target VO returned by the leaveToRight or enterFromLeft method
     * @param currentPage Current page of the wizard
     * @param inEnterFromLeftTransition True if the current page has to be revisited after its leaveToRight call
     * @param wizardForm
     * @param mapping
     * @param session
     * @param servletPath
     * @return Action forward which triggers the progress bar page
     */
    private ActionForward performNavigationStepWithProgressBar(WizardNavigationTarget wizardNavigationTarget, WizardPage currentPage, boolean inEnterFromLeftTransition, WizardForm wizardForm, ActionMapping mapping, HttpSession session, String servletPath) {
        ActionForward forward;
        ProgressReporter reporter = wizardNavigationTarget.getmProgressReporter();
        assert reporter != null : "Progress reporter may not be null here";
        WizardPage failureTarget = wizardNavigationTarget.getmFailureTarget();
        // Without an explicit failure target, a failed step returns to the page passed in here.
        if (failureTarget == null) {
            failureTarget = currentPage;
        }
        // A success forward already set on the reporter is kept.
        if (reporter.getAttribute(ProgressReporter.SUCCESS_FORWARD_KEY) == null) {
            // Reads the target still stored in the form. performAction clears it only in its
            // finally block, after this has run.
            if (currentPage == wizardForm.getmNavigationTarget()) {
                reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward(currentPage.getmName()));
            } else {
                // Redirects back into this action so the navigation resumes after the progress
                // page. Example: "/wizard.do?currentPage=pageB&linkTarget=pageD&revisit" for a
                // step from pageB toward pageD.
                String targetPageFinishURL = servletPath + "?" + CURRENT_PAGE + "=" + currentPage.getmName() +
                        "&" + LINK_TARGET + "=" + wizardForm.getmNavigationTarget().getmName();
                if (inEnterFromLeftTransition)
                    targetPageFinishURL += "&" + REVISIT_AFTER_LEAVE_TO_RIGHT;
                reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, new ActionForward(targetPageFinishURL, true));
            }
        }
        // The failure forward is always overwritten.
        reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward(failureTarget.getmName()));
        // One reporter per session; a newer one replaces the previous.
        session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

        forward = reporter.getCompletionForward(mapping.findForward(PROGRESS_PAGE.getmName()));
        return forward;
    }

    /**
     * Only used in invalid action states<br>
     * Dispatches to the page named by the current page request parameter
     */
    private ActionForward dispatchToReferer(HttpServletRequest request, ActionMapping mapping) {
        return StrutsUtil.dispatchToForward(request.getParameter(CURRENT_PAGE), mapping);
    }

    /**
     * Perform the refresh of the wizard bar signals
     * @param currentPage
     * @param wizardForm
     * @param request
     * @param response
     * @param mapping
     * @throws InvalidUsageException
     * @throws InternalServerException
     */
    public void writeWizardBarStateToResponse(WizardPage currentPage, WizardForm wizardForm, HttpServletRequest request, HttpServletResponse response, ActionMapping mapping)
            throws InvalidUsageException, InternalServerException {
        // Do validation
        try {
            // Populates the form but discards validation errors, so the bar reflects what was
            // entered so far.
            currentPage.populateForm(request, wizardForm, mapping);
        }
        catch (ActionUserInputException e) {
            // Validation errors should not be displayed
        }
        // Clean form
        if (wizardForm.isChanged())
            wizardForm.resetPageState();
        // Prepare for data extraction
        currentPage.prepareForWizardBarStateRefresh(wizardForm);
        HttpSession session = request.getSession();
        DataAjaxResult result = new DataAjaxResult();
        // Calculate enabling state
        boolean nextEnabled = false;
        boolean saveAndExitEnabled = false;
        if (!isLastPage(currentPage)) {
            try {
                // Next is offered unless the nearest enabled page ahead is a finish page. Save and
                // Exit is offered whenever any enabled page lies ahead. On the last page both stay
                // false.
                nextEnabled = !(findEarliestEnabledWizardPage(session, getNextPage(currentPage), wizardForm, true) instanceof WizardPage.WizardFinishPage);
                saveAndExitEnabled = true;
            }
            catch (EnabledPageNotFoundException e) {
                // No enabled page left: both buttons stay disabled
            }
        }
        result.writeBoolean(NEXT_ENABLED, nextEnabled);
        result.writeBoolean(SAVE_AND_EXIT_ENABLED, saveAndExitEnabled);
        // Write current state of wizard pages
        for (int index = 0; index < mWizardPages.size(); index++) {
            WizardPage page = mWizardPages.elementAt(index);
            // One entry per page, the finish page included, keyed like
            // "wizardPageEnabled:summary".
            result.writeBoolean(PAGE_ENABLED_PREFIX + page.getmName(), page.isPageEnabled(session, wizardForm));
        }
        // Write data to output stream
        AjaxActionBase.writeResultToResponse(response, result);
    }

    public static class EnabledPageNotFoundException extends Exception {
        /**
         * Lists the pages checked, e.g. "Unable to find enabled target page in MyWizard. Pages
         * checked: a, b, c".
         */
        public EnabledPageNotFoundException(Class<? extends WizardAction> actionClass, Vector<String> checkedPages) {
            super("Unable to find enabled target page in " + actionClass.getSimpleName() + ". Pages checked: " + Util.collectionToSeparatedList(checkedPages, ", "));
        }
    }
}
