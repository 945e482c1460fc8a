/*
 * Struts 2 action that builds a report on one email address, keeps it in the session, and can
 * delete that address's data. executeReport runs an EmailAddressReport for the address bound by
 * setAddress and stores it under REPORT_RESULT_SESSION_KEY. deleteData needs that stored report:
 * it deletes the data for the report's address inside the application gatekeeper, discards report
 * results cached in the session and in the report cache for the user's scope, then reruns the
 * report. resetReport removes the stored report, so a later deleteData fails with
 * InvalidUsageException.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.EmailAddressDeletion;
import com.mitevik.lui.model.EmailAddressReport;
import com.mitevik.lui.report.model.ExplorerJobReportResultsManager;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportType;

/**
 * The controller for the report on a specific email address and the deletion of its data.
 *
 */
public class EmailAddressReportAction extends LUIStruts2ActionBase {

    /**
     * Built from EmailAddressReport's simple name, not this action's, giving
     * "EmailAddressReport.sessionKey".
     */
    public static final String REPORT_RESULT_SESSION_KEY = EmailAddressReport.class.getSimpleName() + ".sessionKey";
    /**
     * Bound from the request by setAddress and read only by executeReport; deleteData takes its
     * address from the stored report instead.
     */
    private String mAddress;



    public String executeReport() {
        return execute(() -> {
            refreshReport(mAddress);
            return "success";
        });
    }


    /**
     * Shared by executeReport and deleteData; the new report replaces any report stored before.
     */
    private void refreshReport(final String anAddress) throws InternalServerException {
        EmailAddressReport theReport = new EmailAddressReport(mSession, mCurrentUser, anAddress);
        // Runs before storing, so if it throws, the session keeps the previous report.
        theReport.execute();

        mSession.setAttribute(REPORT_RESULT_SESSION_KEY, theReport);
    }


    public String deleteData() {
        return execute(() -> {
            EmailAddressReport theExistingReport = (EmailAddressReport) mSession.getAttribute(REPORT_RESULT_SESSION_KEY);
            // Deletion without a prior report is treated as misuse rather than falling back to the
            // request parameter.
            if (theExistingReport == null) {
                throw new InvalidUsageException();
            }
            EmailAddressDeletion theDeletion = new EmailAddressDeletion(mSession, mCurrentUser, theExistingReport.getAddress());

            // The deletion and the clearing of report results run inside the gatekeeper
            //
            try(Gatekeeper theGatekeeper = LUIMain.GATEKEEPER.enter()) {
                theDeletion.execute();
                // renew report-data in session, ie clear all report-results from session
                //
                ExplorerReportResultsManager theReportResultsManager = (ExplorerReportResultsManager) mSession.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
                if (theReportResultsManager != null) {
                    theReportResultsManager.clear();
                }

                ExplorerJobReportResultsManager theJobReportResultsManager = (ExplorerJobReportResultsManager) mSession.getAttribute(ExplorerJobReportResultsManager.REPORT_RESULTS_SESSION_KEY);
                if (theJobReportResultsManager != null) {
                    theJobReportResultsManager.clear();
                }

                // Discard the result buffers of the session's job report
                //
                Report theJobReport = (Report) mSession.getAttribute(Report.SESSION_KEY_JOB_REPORT);
                if (theJobReport != null) {
                    theJobReport.discardReportResultBuffer(ReportType.DISTRIBUTION);
                    theJobReport.discardReportResultBuffer(ReportType.DETAILS);
                    theJobReport.discardReportResultBuffer(ReportType.SUM);
                }
                // Discard the result buffers of all cached reports visible to the current scope
                try {
                    // The iterator yields Integer report ids; an id without a cached report is
                    // skipped below.
                    ExceptionAwareIterator theCurrentScopeVisibleReports = ReportCache.getScopeVisibleReports(mCurrentUser);
                    ReportCache theReportCache = LUIMain.getReportCache();

                    while (theCurrentScopeVisibleReports.hasNext()) {
                        Report theNextReport = theReportCache.getReport((Integer) theCurrentScopeVisibleReports.next());
                        if (null == theNextReport) {
                            continue;
                        }
                        theNextReport.discardReportResultBuffer(ReportType.DISTRIBUTION);
                        theNextReport.discardReportResultBuffer(ReportType.DETAILS);
                        theNextReport.discardReportResultBuffer(ReportType.SUM);
                    }

                } catch (ExceptionAwareIterator.IteratorException anException) {
                    // Wrapped so that the execute wrapper sees an InternalServerException; the
                    // gatekeeper is still closed on the way out.
                    throw new InternalServerException("Unable to clear all report result buffers after address deletion", anException);
                }

            }

            // Runs after the gatekeeper is released and stores the post-deletion report in place
            // of the old one.
            refreshReport(theDeletion.getAddress());

            return(SUCCESS);
        });
    }

    public String resetReport() {
        return executeAjax(theAjaxResult -> {
            // Removing the stored report makes a following deleteData fail until executeReport
            // runs again.
            mSession.removeAttribute(REPORT_RESULT_SESSION_KEY);
            theAjaxResult.writeOk();
        });
    }

    /**
     * Struts binds the request's address parameter here before executeReport runs.
     */
    public void setAddress(String theAddress) {
        this.mAddress = theAddress;
    }

}
