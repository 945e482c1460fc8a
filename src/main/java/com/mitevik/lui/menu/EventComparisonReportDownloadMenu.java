/*
 * Builds a pulldown menu of three download links for the event comparison report, one each for
 * PDF, XLS and CSV. The links are made once, when the menu is constructed, so the file names come
 * from the bundle passed to the constructor. Before each display, the menu reads the user and the
 * job list from the session. It shows itself and prepares its items only for non-admin users who
 * have more than one job selected.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.servlet.DownloadServlet;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class EventComparisonReportDownloadMenu extends PulldownMenu {

    /**
     * Identifier of the menu, and also the group ID passed to each of its items.
     */
    public static final String ID = "LUIEventComparisonReportDownloadMenu";

    /**
     * Item IDs returned by the overridden getID of the three anonymous items.
     */
    public static final String DOWNLOAD_PDF = "downloadPDF";
    public static final String DOWNLOAD_XLS = "downloadXLS";
    public static final String DOWNLOAD_CSV = "downloadCSV";

    public EventComparisonReportDownloadMenu(String actionName, ResourceBundle bundle) {
        super("menu.mailJobs.downloadEventComparisonReport", "svg:menu.download", actionName, false);

        addItem(new MenuItem("menu.report.downloadPDF",
            getDownloadURL(ReportDownloadFormat.PDF, bundle),
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.downloadPDF",
            ID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return DOWNLOAD_PDF;
            }
        });
        addItem(new MenuItem("menu.report.downloadXLS",
            getDownloadURL(ReportDownloadFormat.XLS, bundle),
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.downloadXLS",
            ID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return DOWNLOAD_XLS;
            }
        });
        addItem(new MenuItem("menu.report.downloadCSV",
            getDownloadURL(ReportDownloadFormat.CSV, bundle),
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.downloadCSV",
            ID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return DOWNLOAD_CSV;
            }
        });
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
        try {
            HttpSession session = pageContext.getSession();
            User user = (User)LUIMain.getFromSessionSafely(session,
                User.SESSION_KEY);
            JobList jobList = (JobList)LUIMain.getFromSessionSafely(session,
                JobList.SESSION_KEY);
            // Visible only when the user is not an admin and the selected-job count is 2 or more;
            // a count of exactly 1 hides the menu.
            mVisible = !user.isAdmin() && jobList.getSelectedJobsCountAndCheckWithMessageSequenceAndCache() > 1;
        } catch (InvalidUsageException e) {
            // A failure to read the session objects hides the menu instead of failing the page.
            mVisible = false;
        }

        // The base preparation runs only for a visible menu, so a hidden menu skips the item work.
        if (mVisible) {
            super.prepareForDisplay(pageContext);
        }
    }

    private static String getDownloadURL(ReportDownloadFormat format, ResourceBundle bundle) {
        // Joins the report's download file name for the format, the download type's string form
        // and the format's code into one relative URL under /download/.
        return "/download/" + DownloadServlet.DownloadType.EVENT_COMPARISON_REPORT.getDownloadFileName(bundle, format) + "?type=" + DownloadServlet.DownloadType.EVENT_COMPARISON_REPORT + "&downloadFormat=" + format.mFormatCode;
    }
}
