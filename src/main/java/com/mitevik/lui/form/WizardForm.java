package com.mitevik.lui.form;

import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lui.action.WizardPage;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Base class for page model carrying forms.
 *
 * @see WizardPage
 */
public abstract class WizardForm extends ModelFormBase implements ChangeAware {
    /**
     * <code>true</code> if the form has been changed
     */
    private boolean mChanged;

    /**
     * Set of the names of pages that should not be visible.
     */
    protected TreeSet<String> mHiddenPages = new TreeSet<String>();

    /**
     * List of the names of the wizard pages that need an enter-from-left call.
     *
     * @see #setEnterFromLeftCallNeededByPage(WizardPage, boolean)
     * @see #isEnterFromLeftCallNeededByPage(WizardPage)
     *
     * @see #mCopyOfPagesNeedingEnterFromLeftCall
     */
    private Vector<String> mPagesNeedingEnterFromLeftCall = new Vector<String>();

    /**
     * Backup of {@link #mPagesNeedingEnterFromLeftCall}, taken by {@link #saveWizardState()} and put back by
     * {@link #restoreSavedWizardState()}.
     *
     * @see #mPagesNeedingEnterFromLeftCall
     * @see #saveWizardState()
     * @see #restoreSavedWizardState()
     * @see #mWizardStateSaved
     */
    private Vector<String> mCopyOfPagesNeedingEnterFromLeftCall = new Vector<String>();

    /**
     * List of the names of the wizard pages that need a leave-to-right call.
     *
     * @see #setLeaveToRightCallNeededByPage(WizardPage, boolean)
     * @see #isLeaveToRightCallNeededByPage(WizardPage)
     *
     * @see #mCopyOfPagesNeedingLeaveToRightCall
     */
    private Vector<String> mPagesNeedingLeaveToRightCall = new Vector<String>();

    /**
     * Backup of {@link #mPagesNeedingLeaveToRightCall}, taken by {@link #saveWizardState()} and put back by
     * {@link #restoreSavedWizardState()}.
     *
     * @see #mPagesNeedingLeaveToRightCall
     * @see #saveWizardState()
     * @see #restoreSavedWizardState()
     * @see #mWizardStateSaved
     */
    private Vector<String> mCopyOfPagesNeedingLeaveToRightCall = new Vector<String>();

    /**
     * List of the names of the wizard pages that need a refresh-display call.
     *
     * @see #setRefreshDisplayCallNeededByPage(WizardPage, boolean)
     * @see #isRefreshDisplayCallNeededByPage(WizardPage)
     *
     * @see #mCopyOfPagesNeedingRefreshDisplayCall
     */
    private Vector<String> mPagesNeedingRefreshDisplayCall = new Vector<String>();


    /**
     * Backup of {@link #mPagesNeedingRefreshDisplayCall}, taken by {@link #saveWizardState()} and put back by
     * {@link #restoreSavedWizardState()}.
     *
     * @see #mPagesNeedingRefreshDisplayCall
     * @see #saveWizardState()
     * @see #restoreSavedWizardState()
     * @see #mWizardStateSaved
     */
    private Vector<String> mCopyOfPagesNeedingRefreshDisplayCall = new Vector<String>();

    /**
     * Buffer for page states (enabled and complete state). Created on demand by {@link #getAndInitPageState()}.
     *
     * @see PageStateBuffer
     */
    private PageStateBuffer mPageStateBuffer;

    /**
     * <code>true</code> if the wizard state has been saved using {@link #saveWizardState()} and not yet restored
     * using {@link #restoreSavedWizardState()}.
     *
     * @see #saveWizardState()
     * @see #restoreSavedWizardState()
     */
    private boolean mWizardStateSaved;

    /**
     * Target page of a navigation.
     *
     * @see #mDelayedNavigation
     */
    private WizardPage mNavigationTarget;

    /**
     * <code>true</code> if the navigation is delayed.
     *
     * @see #mNavigationTarget
     */
    private boolean mDelayedNavigation;

    /**
     * Creates a new unchanged WizardForm.
     */
    protected WizardForm() {
    }

    /**
     * Copy constructor.
     *
     * @param source the source object to copy
     */
    protected WizardForm(WizardForm source) {
        // The copy gets its own lists, set and buffer, so later changes on either form do not
        // reach the other. Page names are strings and are shared.
        super(source);
        mChanged = source.mChanged;
        mHiddenPages.addAll(source.mHiddenPages);
        mPagesNeedingEnterFromLeftCall.addAll(source.mPagesNeedingEnterFromLeftCall);
        mCopyOfPagesNeedingEnterFromLeftCall.addAll(source.mCopyOfPagesNeedingEnterFromLeftCall);
        mPagesNeedingLeaveToRightCall.addAll(source.mPagesNeedingLeaveToRightCall);
        mCopyOfPagesNeedingLeaveToRightCall.addAll(source.mCopyOfPagesNeedingLeaveToRightCall);
        mPagesNeedingRefreshDisplayCall.addAll(source.mPagesNeedingRefreshDisplayCall);
        mCopyOfPagesNeedingRefreshDisplayCall.addAll(source.mCopyOfPagesNeedingRefreshDisplayCall);
        // A missing buffer stays null in the copy, so getAndInitPageState creates a fresh one
        // there on demand.
        if (source.mPageStateBuffer != null) {
            mPageStateBuffer = new PageStateBuffer(source.mPageStateBuffer);
        }
        // The saved flag is copied along with the backups, so the copy can call
        // restoreSavedWizardState just as the source could.
        mWizardStateSaved = source.mWizardStateSaved;
        // The navigation target page object is shared with the source, not copied.
        mNavigationTarget = source.mNavigationTarget;
        mDelayedNavigation = source.mDelayedNavigation;
    }

    /**
     * Returns the name of the form.
     *
     * @return the name of the implementing WizardForm
     */
    public abstract String getFormName();

    /**
     * Returns the page state buffer, creating it if it does not exist yet.
     *
     * @return the existing page state buffer, otherwise a newly created buffer
     */
    public PageStateBuffer getAndInitPageState() {
        // The buffer is created lazily. After resetPageState the next call returns a new empty
        // buffer, so any states registered earlier are lost.
        if (mPageStateBuffer == null) {
            mPageStateBuffer = new PageStateBuffer();
        }

        return mPageStateBuffer;
    }

    /**
     * Discards the page state buffer.
     */
    public void resetPageState() {
        // Callers still holding the old buffer keep its states, but later lookups through
        // getAndInitPageState do not see them.
        mPageStateBuffer = null;
    }

    /**
     * Backs up the lists of pages needing calls so that they can be restored later.
     *
     * @see #restoreSavedWizardState()
     * @see #mWizardStateSaved
     */
    public void saveWizardState() {
        // clone() copies each vector but not the strings, which is enough because names are
        // immutable. Saving again overwrites the earlier backup, so only one level is kept.
        mCopyOfPagesNeedingEnterFromLeftCall = (Vector<String>) mPagesNeedingEnterFromLeftCall.clone();
        mCopyOfPagesNeedingLeaveToRightCall = (Vector<String>) mPagesNeedingLeaveToRightCall.clone();
        mCopyOfPagesNeedingRefreshDisplayCall = (Vector<String>) mPagesNeedingRefreshDisplayCall.clone();
        mWizardStateSaved = true;
    }

    /**
     * Restores the previously saved wizard state.
     *
     * @see #saveWizardState()
     */
    public void restoreSavedWizardState() {
        // This check runs only with assertions enabled. Without them, the current backups are put
        // back, and these stay empty until the first save.
        assert mWizardStateSaved : "Illegal method call: call saveWizardState before calling this method";
        // Cloning again keeps the backup unchanged by later edits of the live lists.
        mPagesNeedingEnterFromLeftCall = (Vector<String>) mCopyOfPagesNeedingEnterFromLeftCall.clone();
        mPagesNeedingLeaveToRightCall = (Vector<String>) mCopyOfPagesNeedingLeaveToRightCall.clone();
        mPagesNeedingRefreshDisplayCall = (Vector<String>) mCopyOfPagesNeedingRefreshDisplayCall.clone();
        // One save allows exactly one restore. A second restore needs another save first.
        mWizardStateSaved = false;
    }    

    public boolean isChanged() {
        return mChanged;
    }

    @Override
	public void setChanged(boolean changed) {
        mChanged = changed;
    }

    /**
     * Convenience method to check if a certain page is currently visible or not.
     *
     * @param page the wizard page to check
     * @return <code>true</code> if the page is currently visible, <code>false</code> otherwise
     * @see #mHiddenPages
     */
    public boolean isPageVisible(WizardPage page) {
        // Visibility is tracked by page name. A page is visible until it is hidden, and two page
        // objects with the same name share one state.
        return !mHiddenPages.contains(page.getmName());
    }

    public void setPageVisible(WizardPage page, boolean visible) {
        // Adding a name already present, or removing one already absent, changes nothing, so
        // repeated calls are harmless.
        if (visible == true) {
            mHiddenPages.remove(page.getmName());
        } else {
            mHiddenPages.add(page.getmName());
        }
    }

    public TreeSet<String> getHiddenPages() {
        // This is the live set, so changes made by the caller change visibility directly.
        return mHiddenPages;
    }

    /**
     * Sets whether the page needs an enter-from-left call.
     *
     * @param page the page to set the information for
     * @param needed if a call is needed
     */
    public void setEnterFromLeftCallNeededByPage(WizardPage page, boolean needed) {
        setEnterFromLeftCallNeededByPageName(page.getmName(), needed);
    }

    /**
     * Similar to {@link #setEnterFromLeftCallNeededByPage(WizardPage, boolean)}, but taking the name of the page
     * instead of the page.
     *
     * @param pageName the page name
     * @param needed if a call is needed
     * @see #setEnterFromLeftCallNeededByPage(WizardPage, boolean)
     */
    public void setEnterFromLeftCallNeededByPageName(String pageName, boolean needed) {
        // Removing first keeps each name at most once in the vector, so remove(Object), which
        // drops only the first match, clears it fully. Setting true again moves the name to the
        // end.
        mPagesNeedingEnterFromLeftCall.remove(pageName);
        if (needed) {
            mPagesNeedingEnterFromLeftCall.addElement(pageName);
        }        
    }

    /**
     * States if the wizard page needs an enter-from-left call.
     *
     * @param page the page to check
     * @return <code>true</code> if the page needs a call, <code>false</code> otherwise
     */
    public boolean isEnterFromLeftCallNeededByPage(WizardPage page) {
        return mPagesNeedingEnterFromLeftCall.contains(page.getmName());
    }

    /**
     * Sets whether the page needs a leave-to-right call.
     *
     * @param page the page to set the information for
     * @param needed if a call is needed
     */
    public void setLeaveToRightCallNeededByPage(WizardPage page, boolean needed) {
        // This uses the same remove-then-add rule as setEnterFromLeftCallNeededByPageName, keeping
        // each name at most once.
        mPagesNeedingLeaveToRightCall.remove(page.getmName());
        if (needed) {
            mPagesNeedingLeaveToRightCall.addElement(page.getmName());
        }
    }

    /**
     * States if the wizard page needs a leave-to-right call.
     *
     * @param page the page to check
     * @return <code>true</code> if the page needs a call, <code>false</code> otherwise
     */
    public boolean isLeaveToRightCallNeededByPage(WizardPage page) {
        return mPagesNeedingLeaveToRightCall.contains(page.getmName());
    }

    /**
     * Sets whether the page needs a refresh-display call.
     *
     * @param page the page to set the information for
     * @param needed if a call is needed
     */
    public void setRefreshDisplayCallNeededByPage(WizardPage page, boolean needed) {
        // This uses the same remove-then-add rule, keeping each name at most once.
        mPagesNeedingRefreshDisplayCall.remove(page.getmName());
        if (needed) {
            mPagesNeedingRefreshDisplayCall.addElement(page.getmName());
        }
    }

    /**
     * States if the wizard page needs a refresh-display call.
     *
     * @param page the page to check
     * @return <code>true</code> if the page needs a call, <code>false</code> otherwise
     */
    public boolean isRefreshDisplayCallNeededByPage(WizardPage page) {
        return mPagesNeedingRefreshDisplayCall.contains(page.getmName());
    }

    /**
     * Clears all lists of pages needing calls, together with their saved copies.
     */
    public void setAllWizardPagesClean() {
        // Hidden pages, the page state buffer and the navigation fields are left unchanged. The
        // saved flag is cleared, so restoring needs a new save.
        mPagesNeedingEnterFromLeftCall = new Vector<String>();
        mPagesNeedingLeaveToRightCall = new Vector<String>();
        mPagesNeedingRefreshDisplayCall = new Vector<String>();
        mCopyOfPagesNeedingEnterFromLeftCall = new Vector<String>();
        mCopyOfPagesNeedingLeaveToRightCall = new Vector<String>();
        mCopyOfPagesNeedingRefreshDisplayCall = new Vector<String>();
        mWizardStateSaved = false;
    }

    public WizardPage getmNavigationTarget() {
        return mNavigationTarget;
    }

    /**
     * Sets the target page of a navigation.
     *
     * @param navigationTarget the target page
     */
    public void setmNavigationTarget(WizardPage navigationTarget) {
        mNavigationTarget = navigationTarget;
    }

    public boolean ismDelayedNavigation() {
        return mDelayedNavigation;
    }

    /**
     * Sets whether the navigation is delayed.
     *
     * @param delayedNavigation <code>true</code> if the navigation is delayed
     */
    public void setmDelayedNavigation(boolean delayedNavigation) {
        mDelayedNavigation = delayedNavigation;
    }

    /**
     * Buffer for the enabled and complete states of wizard pages.
     */
    public static class PageStateBuffer {

        /**
         * Enabled state per wizard page.
         */
        private Hashtable<WizardPage, Boolean> mEnabledPages = new Hashtable<WizardPage, Boolean>();

        /**
         * Complete state per wizard page.
         */
        private Hashtable<WizardPage, Boolean> mCompletePages = new Hashtable<WizardPage, Boolean>();

        /**
         * Creates a new empty buffer.
         */
        public PageStateBuffer() {
        }

        /**
         * Copy constructor.
         *
         * @param source the source buffer to copy
         */
        public PageStateBuffer(PageStateBuffer source) {
            // Only the map entries are copied. The page keys are shared with the source, and the
            // Boolean values are immutable.
            mEnabledPages.putAll(source.mEnabledPages);
            mCompletePages.putAll(source.mCompletePages);
        }

        public Boolean getEnabledState(WizardPage page) {
            // null means no state was registered for the page, which is different from an explicit
            // false.
            return mEnabledPages.get(page);
        }

        /**
         * The stored value is returned so that registering a state and returning it can be one
         * statement.
         */
        public boolean registerPageEnabledState(WizardPage page, boolean enabled) {
            // Entries are keyed by the page object itself, not by its name as the form lists are.
            // Hashtable throws NullPointerException for a null page.
            mEnabledPages.put(page, enabled);
            return enabled;
        }

        public Boolean getCompleteState(WizardPage page) {
            return mCompletePages.get(page);
        }

        public boolean registerPageCompleteState(WizardPage page, boolean complete) {
            mCompletePages.put(page, complete);
            return complete;
        }
    }
}
