/*
 * Builds a download pulldown with PDF, XLS and CSV items for the statistics-over-time and
 * demographic-breakdown tabs of a dataset or list selected in the explorer tree. prepareForDisplay
 * inspects the session's application area, selected tree node type and selected tab. From these it
 * sets the menu text key and mDownloadType, and it shows the menu only when a type was chosen.
 * Each item builds its onclick script through getDownloadScript, which combines the item's format
 * with mDownloadType, so the items depend on that field having been set first during the same
 * display. XLS and CSV are withheld for the single-field demographics report, leaving only PDF.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectTab;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.servlet.DownloadServlet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Menu for downloading subscriber statistics and demographics reports.
 */
public class SubscriberStatisticsReportDownloadMenu
    extends PulldownMenu
{
    public static final String ID =
        "LUISubscriberStatisticsReportDownloadMenu";

    public static final String DOWNLOAD_PDF = "downloadPDF";
    public static final String DOWNLOAD_XLS = "downloadXLS";
    public static final String DOWNLOAD_CSV = "downloadCSV";


    /**
     * The type of report we are downloading. Can be
     * {@link DownloadServlet.DownloadType#LIST_CONTAINER_STATISTICS}, {@link
     *  DownloadServlet.DownloadType#HOSTED_LIST_STATISTICS}, {@link
     *  DownloadServlet.DownloadType#SUBSCRIBER_DEMOGRAPHICS_REPORT}, {@link
     *  DownloadServlet.DownloadType#SINGLE_FIELD_DEMOGRAPHICS_REPORT}, or
     * {@code null} if there is no report to download.
     */
    private DownloadServlet.DownloadType mDownloadType;



    /**
     * Creates a statistics report download menu.
     * Note that text is not loaded from the bundle until time of display.
     */
    @SuppressWarnings("serial")
    public SubscriberStatisticsReportDownloadMenu(String pageId)
    {
        // Text key is null here because prepareForDisplay picks one per node type and tab before
        // the superclass is prepared.
        super(null, "svg:menu.download", pageId, false);

        // Each item has an empty HREF; the click is carried by the onclick script, which ends in
        // return false so the browser does not follow the link.
        addItem(new MenuItem("menu.report.downloadPDF", "",
                             PulldownMenuItemBase.URLType.HREF, null, null, null,
                             "svg:menu.downloadPDF", ID)
        {
            public synchronized String getID()
            {
                return DOWNLOAD_PDF;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // The script is built only for a visible item, since getDownloadScript needs a
                // non-null mDownloadType.
                if (mVisible)
                {
                    mOnClick = getDownloadScript(ReportDownloadFormat.PDF);
                }
            }
        });


        addItem(new MenuItem("menu.report.downloadXLS", "",
            PulldownMenuItemBase.URLType.HREF, null, null, null,
            "svg:menu.downloadXLS", ID)
        {
            public synchronized String getID()
            {
                return DOWNLOAD_XLS;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);

                // Not available for the single field demographics report.
                mVisible &=
                    (mDownloadType !=
                     DownloadServlet.DownloadType.SINGLE_FIELD_DEMOGRAPHICS_REPORT);

                if (mVisible)
                {
                    mOnClick = getDownloadScript(ReportDownloadFormat.XLS);
                }
            }
        });


        addItem(new MenuItem("menu.report.downloadCSV", "",
            PulldownMenuItemBase.URLType.HREF, null, null, null,
            "svg:menu.downloadCSV", ID)
        {
            public synchronized String getID()
            {
                return DOWNLOAD_CSV;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);

                // Not available for the single field demographics report.
                mVisible &=
                    (mDownloadType !=
                     DownloadServlet.DownloadType.SINGLE_FIELD_DEMOGRAPHICS_REPORT);

                if (mVisible)
                {
                    mOnClick = getDownloadScript(ReportDownloadFormat.CSV);
                }
            }
        });
    }





    /**
     * Getter for menu ID.
     */
    public String getID()
    {
        return ID;
    }





    /**
     * Sets the menu text and the download type depending on the selected
     * tree node and tab; the menu is hidden if there is no report to download.
     *
     * @param pageContext page context.
     */
    public synchronized void prepareForDisplay(PageContext pageContext)
        throws InternalServerException
    {
        // Reset first so a type from an earlier display cannot carry over; it stays null outside
        // the DATASET area or when no branch below matches, which hides the menu.
        mDownloadType = null;
        try
        {
            HttpSession session = pageContext.getSession();
            if (ApplicationArea.get(session) == ApplicationArea.DATASET)
            {

                ExplorerTreeNodeType nodeType =
                    ExplorerTreeUtil.getTreeViewFromSession(session).getSelectedNodeType();

                // The result is discarded; the call counts only for what it may throw, and an
                // InvalidUsageException from it lands in the catch below and hides the menu.
                LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);

                /*
                 * If the selected tab is STATISTICS_OVER_TIME or DEMOGRAPHIC_BREAKDOWN,
                 * set menu item text and download type -- otherwise disable menu.
                 */
                HostedObjectTab selectedTab = (HostedObjectTab)
                    LUIMain.getFromSessionSafely(session,
                                                 SelectListContainerAction.SELECTED_TAB);
                // DATASET and LIST nodes follow the same rules with their own text keys and
                // download types; any other node type leaves mDownloadType null.
                if (nodeType == ExplorerTreeNodeType.DATASET)
                {
                    if (selectedTab == HostedObjectTab.STATISTICS_OVER_TIME)
                    {
                        mTextKey = "menu.listContainer.downloadStatisticsReport";
                        mDownloadType =
                            DownloadServlet.DownloadType.LIST_CONTAINER_STATISTICS;
                    }
                    else if (selectedTab == HostedObjectTab.DEMOGRAPHIC_BREAKDOWN)
                    {
                        ListContainer currentContainer = (ListContainer)
                                                             LUIMain.
                            getFromSessionSafely(session,
                                                 ListContainer.SESSION_KEY);
                        // The demographics report needs a completely defined container with more
                        // than one user column: with one column sizeOfSingle() is 1 and the menu
                        // is hidden, with two it is 2 and a type is chosen.
                        if (currentContainer.isCompletelyDefined() &&
                            currentContainer.getmUserColumns().
                            sizeOfSingle() > 1)
                        {
                            mTextKey =
                                "menu.listContainer.downloadDemographicsReport";

                            // Whether the advanced report is currently shown picks between the
                            // full subscriber demographics report and the single-field report,
                            // which in turn decides whether the XLS and CSV items appear.
                            if (SingleFieldDemographicsReportViewData.
                                    isAdvancedDemographicsReportShown(session))
                            {
                                mDownloadType = DownloadServlet.DownloadType.
                                    SUBSCRIBER_DEMOGRAPHICS_REPORT;
                            }
                            else
                            {
                                mDownloadType = DownloadServlet.DownloadType.
                                    SINGLE_FIELD_DEMOGRAPHICS_REPORT;
                            }
                        }
                    }
                }
                else if (nodeType == ExplorerTreeNodeType.LIST)
                {
                    // Result discarded; as with the container lookup above, it matters only
                    // through an InvalidUsageException reaching the catch.
                    LUIMain.getFromSessionSafely(session,
                                                 HostedListBase.SESSION_KEY);
                    if (selectedTab == HostedObjectTab.STATISTICS_OVER_TIME)
                    {
                        mTextKey = "menu.hostedList.downloadStatisticsReport";
                        mDownloadType =
                            DownloadServlet.DownloadType.HOSTED_LIST_STATISTICS;
                    }
                    else if (selectedTab == HostedObjectTab.DEMOGRAPHIC_BREAKDOWN)
                    {
                        HostedListBase currentList = (HostedListBase)
                                          LUIMain.
                            getFromSessionSafely(session,
                                                 HostedListBase.SESSION_KEY);
                        // For a list, the columns counted are those HostedUtil joins for it; the
                        // same more-than-one rule applies.
                        if (currentList.isCompletelyDefined() &&
                            HostedUtil.joinUserColumns(currentList).sizeOfSingle() > 1)
                        {
                            mTextKey =
                                "menu.hostedList.downloadDemographicsReport";

                            if (SingleFieldDemographicsReportViewData.
                                    isAdvancedDemographicsReportShown(session))
                            {
                                mDownloadType = DownloadServlet.DownloadType.
                                    SUBSCRIBER_DEMOGRAPHICS_REPORT;
                            }
                            else
                            {
                                mDownloadType = DownloadServlet.DownloadType.
                                    SINGLE_FIELD_DEMOGRAPHICS_REPORT;
                            }
                        }
                    }
                }
            }

            // Menu visible iff we setup a download type.
            mVisible = (mDownloadType != null);
        }
        catch (InvalidUsageException ex)
        {
            // Any InvalidUsageException from the session lookups hides the menu instead of failing
            // the page.
            mVisible = false;
        }

        if (mVisible)
        {
            // The superclass is prepared only when a download type has been set.
            super.prepareForDisplay(pageContext);
        }
    }


    /**
     * Builds the onclick script by first writing the format's toString() into the downloadFormat
     * field of idMainPageForm, then appending the call that starts the download for mDownloadType.
     * For XLS with HOSTED_LIST_STATISTICS the script sets that field and then calls
     * subscriberStatisticsReportPane.downloadReport(). A null mDownloadType makes the switch throw
     * NullPointerException, and a type outside the four handled ones throws Error.
     */
    private String getDownloadScript(ReportDownloadFormat rdf)
    {
        String script =
            "document.forms.idMainPageForm.downloadFormat.value='" +
            rdf.toString() + "'; ";

        switch (mDownloadType)
        {
            // Both statistics types share one download call on the page's report pane.
            case LIST_CONTAINER_STATISTICS:
            case HOSTED_LIST_STATISTICS:
                return script +
                    "subscriberStatisticsReportPane.downloadReport(); " +
                    "return false;";

            // The single-field report goes through submitImageData(), while the advanced report
            // submits the main form directly.
            case SINGLE_FIELD_DEMOGRAPHICS_REPORT:
                return script +  "submitImageData(); " +
                    "return false;";
            case SUBSCRIBER_DEMOGRAPHICS_REPORT:
                return script + "document.forms.idMainPageForm.submit(); " +
                    "return false;";

            default:
                throw new Error("Not supposed to happen here");
        }
    }

}
