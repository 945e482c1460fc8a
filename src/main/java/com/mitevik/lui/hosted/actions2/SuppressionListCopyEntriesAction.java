/*
 * Updates the current suppression list from another suppression list's addresses, by adding,
 * replacing or deleting, for administrators only. prepareBeforeExecute rejects non-admins and
 * requests lacking a list or the view data kept in the session under VIEW_DATA_SESSION_KEY.
 * prepareForCopy shows the input form; launch puts a progress reporter into the session, starts a
 * background thread that reads the source rows on one connection and writes through another, and
 * returns the reporter's completion result. Afterwards getLaunchResultAction routes to
 * showLaunchErrors or showLaunchSuccess depending on whether the thread stored an exception in the
 * view data.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.SuppressionListTable;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SuppressionListUpdateType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.TreeMap;

public class SuppressionListCopyEntriesAction extends SuppressionListEntriesActionBase<SuppressionListCopyViewData> {
    /**
     * The view data lives in the session across the form, launch and result steps; the worker
     * thread removes it after a successful run.
     */
    public static final String VIEW_DATA_SESSION_KEY = SuppressionListCopyEntriesAction.class.getSimpleName() + ".settingsSessionKey";
    public static final String LAUNCH_RESULT = "showLaunchResult";
    @Override
    public SuppressionListCopyViewData getViewDataFromSession() {
        return (SuppressionListCopyViewData) mSession.getAttribute(VIEW_DATA_SESSION_KEY);
    }

    @Override
    public void setViewDataInSession() {
        mSession.setAttribute(VIEW_DATA_SESSION_KEY, mViewData);
    }

    @Override
    protected SuppressionListCopyViewData createViewData() {
        return new SuppressionListCopyViewData(mSuppressionList, LUIMain.getBundle(mSession));
    }

    @Override
    public void prepareBeforeExecute(Enum<?> actionId) throws InvalidUsageException, InternalServerException {
        // The admin check comes first, so non-admins are rejected even when a list and view data
        // exist.
        if (!mCurrentUser.isAdmin()) {
            throw new InvalidUsageException();
        }
        if (mSuppressionList == null || mViewData == null) {
            throw new InvalidUsageException();
        }
    }

    public String prepareForCopy() {
        return execute(() -> "input");
    }

    public String launch() {
        return execute(() -> {
            final SimpleCountingActivityReporter reporter = new SimpleCountingActivityReporter("hosted/suppressionList.msg.importingToSuppressionList", "hosted/suppressionList.msg.rows");
            // The reporter sends the browser to the address list on success and to the error page
            // on failure.
            reporter.setAttribute(ProgressReporter.SUCCESS_URL_KEY, "/emailAddressList_showAll.action");
            reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/JSP/error.jsp");
            mSession.setAttribute(ProgressReporter.SESSION_KEY, reporter);
            // Clears an error left by an earlier launch so getLaunchResultAction reflects only
            // this run.
            mViewData.setExceptionDuringLaunch(null);
            new Thread("CopyAddressesFromOtherSuppressionList") {
                @Override
                public void run() {
                    TreeMap updatedListContainers = null;
                    // Two connections: the first only streams the source rows, the second carries
                    // all deletes and inserts and is the one committed.
                    try (Connection mainDBConnection = LUIMain.getMainDBConnection();
                         Connection auxiliaryDBConnection = LUIMain.getMainDBConnection();
                    ) {
                        if (mViewData.getCopyMode() == SuppressionListUpdateType.REPLACE) {
                            // REPLACE empties the target list on the writing connection before any
                            // source row is read.
                            LUIMain.getSuppressionListCache().deleteAllFromSuppressionList(mSuppressionList, auxiliaryDBConnection);
                        }
                        // Streaming is prepared only on the reading connection, which never
                        // writes.
                        LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(mainDBConnection);
                        try (final PreparedStatement ps = mainDBConnection.prepareStatement(
                                "select " + SuppressionListTable.Col.ADDRESS +
                                        " from " + SuppressionListTable.name() +
                                        " where " + SuppressionListTable.Col.LIST_SEQ_NO + " = ?"
                        )) {
                            ps.setInt(1, mViewData.getSourceSeqNo());
                            final ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                String address = rs.getString(1);
                                // Null addresses are skipped without counting; every other row
                                // counts one progress unit, including addresses skipped as
                                // invalid.
                                if (!rs.wasNull()) {
                                    address = address.trim();
                                    // DELETE removes each trimmed source address unchecked; every
                                    // other mode adds it only when it passes the mail-address
                                    // check.
                                    if (mViewData.getCopyMode() == SuppressionListUpdateType.DELETE) {
                                        mSuppressionList.deleteAddress(address, auxiliaryDBConnection);
                                    } else {
                                        if (MailUtil.isValidMailAddress(address)) {
                                            // addAddress may return a map of affected list
                                            // containers; the maps are merged, so a key seen twice
                                            // keeps the later value.
                                            final TreeMap map = mSuppressionList.addAddress(address, auxiliaryDBConnection);
                                            if (map != null) {
                                                if (updatedListContainers == null) {
                                                    updatedListContainers = map;
                                                } else {
                                                    updatedListContainers.putAll(map);
                                                }
                                            }
                                        }
                                    }
                                    reporter.nextUnit();
                                }
                            }
                        }
                        // The first commit stores the address changes before any container is
                        // cleaned.
                        auxiliaryDBConnection.commit();
                        if (updatedListContainers != null && !updatedListContainers.isEmpty()) {
                            // Clean up the list containers affected by the added addresses
                            for (final ListContainer listContainer : (Collection<ListContainer>) updatedListContainers.values()) {
                                // Each container is cleaned while holding its read lock and then
                                // its database write lock, released in reverse order.
                                try (   final Sync.Lock readLock = Sync.getReadLock(listContainer);
                                        final Sync.Lock writeLock = listContainer.getDatabaseWriteLock();
                                ) {
                                    listContainer.cleanupAfterDelete(auxiliaryDBConnection);
                                }
                            }
                            // A second commit stores the cleanup of the containers.
                            auxiliaryDBConnection.commit();
                        }
                        reporter.setInternalComplete();
                        mSession.removeAttribute(VIEW_DATA_SESSION_KEY);
                    }
                    catch(SQLException | InternalServerException | RuntimeException | Error e) {
                        LUIMain.sLogger.log(Util.getStackTrace(e));
                        mViewData.setExceptionDuringLaunch(new InternalServerException("Unable to copy from other suppression list", e));
                        reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error copying from other suppression list");
                        reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
                        reporter.fail();
                    }
                }
            }.start();
            // Returns right after starting the thread; the reporter's state decides between the
            // launch-result action and the progress page.
            return reporter.getCompletionResult(LAUNCH_RESULT, "progress");
        });
    }

    public String getLaunchResultAction() {
        // Errors are shown only when view data exists and carries a launch exception; missing view
        // data counts as success.
        if(mViewData != null && mViewData.getExceptionDuringLaunch() != null) {
            return "showLaunchErrors";
        }
        else {
            return "showLaunchSuccess";
        }
    }

    public String showLaunchErrors() {
        // Hands the exception stored by the worker thread to the shared error handling.
        return handleInternalServerException(mViewData.getExceptionDuringLaunch());
    }

    public String showLaunchSuccess() {
        return "showAddresses";
    }
}
