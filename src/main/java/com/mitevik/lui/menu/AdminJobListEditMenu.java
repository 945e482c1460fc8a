/*
 * Edit menu for the admin job list, offering change owner, archive, restore and delete for the
 * selected jobs. prepareForDisplay reads the session's JobList once and caches the selection
 * count, whether archived jobs are shown and whether only handled jobs are selected. Each item's
 * prepareForDisplay then narrows its own visibility from these fields and, for the confirming
 * items, builds a singular or plural prompt. The menu shows only for an admin with a selection on
 * a page that placed a job list in the page context. When it is hidden, the items are not
 * prepared.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.DeleteJobAction;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

//****************************************************************************

public class
AdminJobListEditMenu
extends PulldownMenu
{
    public static final String ID

 = "LUIAdminJobListEditMenu";

    public static final String CHANGE_OWNER

 = "changeOwner";

    public static final String ARCHIVE

 = "archive";

    public static final String RESTORE

 = "restore";

    public static final String DELETE

 = "delete";

    /**
     * Set by the menu's prepareForDisplay and read by the archive, restore and delete items to
     * pick singular or plural confirmation text.
     */
    private int mSelectedJobsCount;

    /**
     * Splits the items into two groups: restore appears only when archived jobs are shown, while
     * change owner, archive and delete appear only when they are not.
     */
    private boolean mArchivedJobsShown;

    /**
     * Archive additionally requires that every selected job is handled.
     */
    private boolean mOnlyHandledJobsSelected;

//----------------------------------------------------------------------------

public
AdminJobListEditMenu(
    final String userAgentID)
{
    super(null, null, userAgentID, true);

    mItemsEnabledDynamically = true;

    addItem(new MenuItem("menu.adminJobList.changeOwner", "selectedJobsNewOwner", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.changeOwnerJob", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return CHANGE_OWNER;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);

            mVisible = mVisible && !mArchivedJobsShown;
            }

      @Override
      public void menuItemClicked(HttpSession session, String URL) throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException {
        // The session is prepared for the owner-change form from the job list before the default
        // click handling forwards to the target.
        ChangeJobOwnerForm.prepareSessionForJobList(session);
        super.menuItemClicked(session, URL);
      }
        });

    addItem(new MenuItem("menu.adminJobList.archive", "/archiveJob.do", PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.archiveJob", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return ARCHIVE;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);

            // For example, two handled jobs selected in the normal list show archive with the
            // multiple-jobs prompt, while a selection containing an unhandled job hides it.
            mVisible = mVisible && !mArchivedJobsShown &&
                       mOnlyHandledJobsSelected;

            if  (mVisible)
                {
                final String   queryTextKey;

                if  (mSelectedJobsCount== 1)
                    {
                    queryTextKey= "menu.adminJobList.query.archiveSingle";
                    }
                else
                    {
                    queryTextKey= "menu.adminJobList.query.archiveMultiple";
                    }

                mOnClick = "return showBusyIf(confirm('"
                    + Util.encodeStringForJavaScript(LUIMain.getBundle(pContext.getSession()).getString(queryTextKey))
                    + "'))";
                }
            }
        });

    addItem(new MenuItem("menu.adminJobList.restore", "/importArchivedJob.do", PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.importJob", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return RESTORE;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);

            // Restore is the only item that appears in the archived view.
            mVisible = mVisible && mArchivedJobsShown;

            if  (mVisible)
                {
                final String   queryTextKey;

                if  (mSelectedJobsCount== 1)
                    {
                    queryTextKey= "menu.adminJobList.query.restoreSingle";
                    }
                else
                    {
                    queryTextKey= "menu.adminJobList.query.restoreMultiple";
                    }

                mOnClick = "return showBusyIf(confirm('"
                    + Util.encodeStringForJavaScript(LUIMain.getBundle(pContext.getSession()).getString(queryTextKey))
                    + "'))";
                }
            }
        });

    addItem(new PulldownMenuSeparator(ID));

    // The delete URL carries a delete type telling the action to delete all jobs selected in the
    // job list.
    addItem(new MenuItem("menu.adminJobList.delete", "/newJobs/delete.do?" + DeleteJobAction.DELETE_TYPE + "=" + DeleteJobAction.DeleteType.ALL_SELECTED_IN_JOBLIST, PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.deleteJob", ID)
        {
        public synchronized String
        getID()
            {
            return DELETE;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);

            mVisible = mVisible && !mArchivedJobsShown;

            if  (mVisible)
                {
                final String   queryTextKey;

                if  (mSelectedJobsCount== 1)
                    {
                    queryTextKey= "menu.adminJobList.query.deleteSingle";
                    }
                else
                    {
                    queryTextKey= "menu.adminJobList.query.deleteMultiple";
                    }

                mOnClick = "return showBusyIf(confirm('"
                    + Util.encodeStringForJavaScript(LUIMain.getBundle(pContext.getSession()).getString(queryTextKey))
                    + "'))";
                }
            }
        });
    }

//----------------------------------------------------------------------------

public synchronized void
prepareForDisplay(
    final PageContext pContext)
    throws
        InternalServerException
    {
    final HttpSession hs = pContext.getSession();

    try
        {
        final User  currentUser = (User)LUIMain.getFromSessionSafely(hs, User.SESSION_KEY);
        final JobList  list = (JobList)LUIMain.getFromSessionSafely(hs, JobList.SESSION_KEY);

        mSelectedJobsCount = list.getSelectedJobsCount();
        mArchivedJobsShown = list.ismArchivedJobsShown();
        mOnlyHandledJobsSelected = list.isOnlyHandledJobsSelected();

        // The page-context check hides the menu on pages that did not publish a job list, even
        // when the session holds one.
        mVisible = currentUser.isAdmin() && (mSelectedJobsCount > 0) &&
            (pContext.getAttribute(JobList.PAGE_CONTEXT_KEY) != null);

        }
    catch (final InvalidUsageException iuex)
        {
        mVisible = false;
        }

    // Items are prepared only when the menu itself is visible.
    if  (mVisible)
        {
        super.prepareForDisplay(pContext);
        }
    }

//----------------------------------------------------------------------------

public synchronized String
getID()
    {
    return ID;
    }

//---------------------------------------------------------------------------

protected boolean
isSingleJobSelected(
    final HttpSession hs)
    {
    // Reads the session attribute directly instead of going through getFromSessionSafely, so a
    // missing list gives false instead of an exception.
    final JobList list = (JobList)hs.getAttribute(JobList.SESSION_KEY);

    return ((list != null) && list.isSingleJobSelected());
    }

}
