/*
 * Struts 2 action for the addresses on one suppression list: show them, add one, delete one,
 * delete the selected ones, delete all, or delete those matching the current filter. The base
 * class's getModel supplies mViewData and mSuppressionList from the session. prepareBeforeExecute
 * then requires that the view data has a list and that the user is an admin or holds
 * EDIT_SUPPRESSION_LIST_DATA. Small changes run inline and commit on a main connection. deleteAll
 * and deleteSubset start a background thread and store a SimpleCompletionReporter in the session
 * for the progress page.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SuppressionListLeafThroughList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.EmailAddressListSelectionState;
import com.mitevik.lui.model.it019.UserRightType;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;
import com.opensymphony.xwork2.validator.annotations.Validations;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.struts2.interceptor.validation.SkipValidation;

public class SuppressionListEntriesAction extends SuppressionListEntriesActionBase<SuppressionListEntryViewData> {
    /**
     * Result name returned after deletions.
     */
    public static final String REFRESH = "refresh";

    @Override
    public SuppressionListEntryViewData getViewDataFromSession() {
        return (SuppressionListEntryViewData) mSession.getAttribute(VIEW_DATA_SESSION_KEY);
    }

    @Override
    public void setViewDataInSession() {
        mSession.setAttribute(VIEW_DATA_SESSION_KEY, mViewData);
    }

    @Override
    protected SuppressionListEntryViewData createViewData() {
        // Builds view data for the current user and list, with messages taken from the session's
        // resource bundle.
        return new SuppressionListEntryViewData(mCurrentUser, mSuppressionList, LUIMain.getBundle(mSession));
    }

    @Override
    public void prepareBeforeExecute(Enum<?> t) throws InvalidUsageException {
        // Failing either condition throws InvalidUsageException before the step body runs.
        if (mViewData.getSuppressionList() == null
                || (!mCurrentUser.isAdmin() && !mCurrentUser.hasUserRight(UserRightType.EDIT_SUPPRESSION_LIST_DATA))) {
            throw new InvalidUsageException();
        }
    }

    @SkipValidation
    public String show() {
        return execute(() -> {
            ApplicationArea.set(mSession, ApplicationArea.SUPPRESSION_LIST);

            return ADDRESS_LIST;
        });
    }

    @SkipValidation
    public String prepareForCreate() {
        return execute(() -> "input");
    }

    /**
     * The address must be present and well formed. shortCircuit on the first validator stops the
     * format check when the address is missing.
     */
    @Validations(
            customValidators = {
                    @CustomValidator(
                            type = "requiredString",
                            fieldName = "address",
                            key = "hosted/suppressionList/listEntries_createInput.err.missingAddress",
                            shortCircuit = true),
                    @CustomValidator(
                            type = "emailAddress",
                            fieldName = "address",
                            key = "hosted/suppressionList/listEntries_createInput.err.invalidAddress")
                    })
    public String create() {
        return execute(() -> {
            try {
                try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
                    String address = mViewData.getAddress();

                    // If the address is null, nothing is added and the form is shown again.
                    if (address != null) {
                        boolean wasAddedOK = mViewData.getSuppressionList().addAddress(address);

                        // A false result from addAddress is stored as the already-on-list flag.
                        // The address is then cleared so the form starts empty.
                        mViewData.setAddressWasAlreadyOnSuppressionList(!wasAddedOK);
                        mViewData.setAddress(null);
                    }
                }

                // Stays on the input form so another address can be added.
                return "input";
            } catch (Exception e) {
                throw new InternalServerException("Unable to add to suppression list", e);
            }
        });
    }

    @SkipValidation
    public String delete() {
        return execute(() -> {
            // The connection is declared outside the try so the finally block can release it even
            // if deleteAddress or commit throws; the release happens after the gatekeeper is left.
            Connection conn = null;
            try {
                try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
                    conn = LUIMain.getMainDBConnection();

                    // Deletes the single address sent with the request.
                    mViewData.getSuppressionList().deleteAddress(mViewData.getAddress(), conn);
                    conn.commit();
                }
            } catch (Exception e) {
                throw new InternalServerException("Unable to delete from suppression list", e);

            } finally {
                try {
                    LUIMain.releaseMainDBConnection(conn);
                } catch (Exception e) {
                    // quietly
                }
            }

            return REFRESH;
        });
    }

    @SkipValidation
    public String deleteSelectedAddresses() {
        return execute(() -> {
            try {
                try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
                    EmailAddressListSelectionState selectionState = EmailAddressListSelectionState.get(mSession);
                    // Every selected address is deleted on one connection, and the commit is
                    // issued once after the loop. Only SQLException is wrapped here; other
                    // exceptions propagate.
                    Iterator it = selectionState.getSelectedEmailAddresses();

                    try (Connection conn = LUIMain.getMainDBConnection()) {
                        while (it.hasNext()) {
                            String toDelete = (String) it.next();
                            mViewData.getSuppressionList().deleteAddress(toDelete, conn);
                        }
                        conn.commit();
                    }
                }
            } catch (SQLException e) {
                throw new InternalServerException("Error deleting subscribers from list", e);
            }

            return REFRESH;
        });
    }

    @SkipValidation
    public String deleteAll() {
        return execute(() -> {
            // On success the reporter forwards to showAddresses; on failure it goes to
            // /JSP/error.jsp.
            final SimpleCompletionReporter reporter = new SimpleCompletionReporter("hosted/suppressionList.msg.deletingAllEntries", 0L, false);
            reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, "showAddresses");
            reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/JSP/error.jsp");

            // Runs the deletion off the request thread. The thread reads mViewData from this
            // action instance after the request has returned.
            Thread t = new Thread("DeleteAllFromSuppressionList") {
                @Override
                public void run() {
                    Connection conn = null;
                    try {
                        conn = LUIMain.getMainDBConnection();

                        LUIMain.getSuppressionListCache().deleteAllFromSuppressionList(mViewData.getSuppressionList(), conn);
                        conn.commit();

                        reporter.setInternalComplete();

                    } catch (Throwable t) {
                        // The catch takes any Throwable, so errors as well as exceptions mark the
                        // reporter failed and keep the cause, instead of ending the thread
                        // unrecorded.
                        reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting all entries from suppression list");
                        reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
                        reporter.fail();

                    } finally {
                        try {
                            LUIMain.releaseMainDBConnection(conn);
                        } catch (Exception e) {
                            // release quietly
                        }
                    }
                }
            };
            t.start();

            // Stored in the session so later requests can follow the progress. getCompletionResult
            // chooses between REFRESH and "progress" based on the reporter.
            mSession.setAttribute(ProgressReporter.SESSION_KEY, reporter);
            return reporter.getCompletionResult(REFRESH, "progress");
        });
    }

    @SkipValidation
    public final String deleteSubset() {
        return execute(() -> {
            final SimpleCompletionReporter reporter = new SimpleCompletionReporter("hosted/suppressionList.msg.deletingEntries", 0L, false);
            reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, "showAddresses");
            reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/JSP/error.jsp");

            Thread t = new Thread("DeleteSubsetFromSuppressionList") {
                @Override
                public void run() {
                    Connection conn = null;

                    try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
                        conn = LUIMain.getMainDBConnection();

                        // If the session has no list under this key, getFilterClause throws a
                        // NullPointerException, which the Throwable catch turns into a failed
                        // report.
                        SuppressionListLeafThroughList leafThroughList = (SuppressionListLeafThroughList) mSession.getAttribute("emailAddressesOnSuppressionList");

                        LUIMain.getSuppressionListCache().deleteSubsetFromSuppressionList(mViewData.getSuppressionList(), leafThroughList.getFilterClause(), conn);
                        conn.commit();

                        // The filter is cleared only after the commit succeeds, so the address
                        // list then shows every remaining entry.
                        leafThroughList.setAddressFilter(null);
                        reporter.setInternalComplete();

                    } catch (Throwable t) {
                        reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting subset from suppression list");
                        reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
                        reporter.fail();

                    } finally {
                        try {
                            LUIMain.releaseMainDBConnection(conn);
                        } catch (Exception e) {
                            // release quietly
                        }
                    }
                }
            };
            t.start();

            mSession.setAttribute(ProgressReporter.SESSION_KEY, reporter);
            return reporter.getCompletionResult(REFRESH, "progress");
        });
    }

    @SkipValidation
    public String refresh() {
        return execute(() -> {
            EmailAddressListSelectionState selectionState = EmailAddressListSelectionState.get(mSession);
            // Clears the checked addresses so selections from before a deletion do not carry over.
            selectionState.clear();

            return SHOW_ADDRESSES;
        });
    }

    /**
     * Resolves to "SuppressionListEntriesAction.sessionKey".
     */
    public static final String VIEW_DATA_SESSION_KEY = SuppressionListEntriesAction.class.getSimpleName() + ".sessionKey";
}
