package com.mitevik.lui.model;

import com.mitevik.lib.struts.ExternalResourceTagBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HelpUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * manages code references and associated help pages to pane contents in the explorer tree
 *
 */
public enum ExplorerPaneContents
{
	/**
	 * Uses the two-argument form without scripts, so the script name is derived from the prefix:
	 * "/JSP/explorer/navigationPaneJavaScript.jsp".
	 */
	NAVIGATION_TREE("navigation", "navigationPane"),
	
	// send: mail jobs
	JOB_LIST("jobList", "jobs/jobListPane"),
	/**
	 * With two or more script entries, each gets the version parameter once, at construction;
	 * getLinkedJavaScriptFileName still returns the prefix-based script name alongside them.
	 */
	JOB("jobDetails", "jobs/jobDetailsPane",
		"/JSP/reports/include/svgChartScript.jsp",
		"/JSP/explorer/jobs/socialSharingDiagramScript.jsp",
		"/JSP/explorer/jobs/jobDetailsPaneReportScriptFunctions.jsp",
		"/JSP/explorer/jobs/jobDetailsJavaScript.jsp",
		"/JSP/explorer/jobs/jobDetailsPaneJavaScript.jsp"
	),

	// analyze: reports
	TRACKING_STATISTICS_REPORT("trackingStatisticsReport", "reports/trackingStatisticsReportPane",
		"/datepicker/datepicker.js",
		"/JSP/reports/include/svgChartScript.jsp",
		"/js/settingsPopupPanel.js",
		"/js/reports/administrativeStatisticsReportPane.js",
		"/js/reports/jobStatisticsReportPane.js",
		"/js/reports/jobSubsetSelection.js",
		"/JSP/explorer/reports/trackingStatisticsReportPaneJavaScript.jsp"
	),
	DELIVERY_STATISTICS_REPORT("deliveryStatisticsReport", "reports/deliveryStatisticsReportPane",
		"/datepicker/datepicker.js",
		"/JSP/reports/include/svgChartScript.jsp",
		"/js/settingsPopupPanel.js",
		"/js/reports/administrativeStatisticsReportPane.js",
		"/js/reports/jobStatisticsReportPane.js",
		"/js/reports/jobSubsetSelection.js",
		"/JSP/explorer/reports/deliveryStatisticsReportPaneJavaScript.jsp"
	),
	/**
	 * Two entries already count as multiple files, so this takes the same path as longer lists
	 * rather than the single custom file path.
	 */
	USER_REPORTS_OVERVIEW("userReportsOverview", "reports/userReportsOverviewPane",
		"/JSP/reports/include/svgChartScript.jsp",
		"/JSP/explorer/reports/userReportsOverviewPaneJavaScript.jsp"
	),
	REPORT_FOLDER("reportFolder", "reports/reportFolderDetailsPane",
		"/JSP/reports/include/svgChartScript.jsp",
		"/JSP/explorer/reports/reportFolderDetailsPaneJavaScript.jsp"
	),
	REPORT("reportDetails", "reports/reportDetailsPane",
		"/js/settingsPopupPanel.js",
		"/js/reports/detailsResultBarChart.js",
		"/js/reports/simpleVerticalSplitPane.js",
		"/JSP/reports/include/svgChartScript.jsp",
		"/js/reports/reportResultPane.js",
		"/JSP/reports/include/reportResultPaneJavaScript.jsp",
		"/JSP/explorer/reports/reportDetailsPaneJavaScript.jsp"
	),
	REPORT_DATASOURCE("reportDataSource", "reports/reportDataSourcePane",
		"/js/settingsPopupPanel.js",
		"/js/reports/detailsResultBarChart.js",
		"/js/reports/simpleVerticalSplitPane.js",
		"/JSP/reports/include/svgChartScript.jsp",
		"/js/reports/reportResultPane.js",
		"/JSP/explorer/reports/reportDataSourcePaneJavaScript.jsp"	
	),

	// manage: warehouse folders
	DATASETS_OVERVIEW("datasetsOverview", "hosted/datasets/datasetsOverviewPane",
		"/JSP/reports/include/svgChartScript.jsp",
		"/JSP/explorer/hosted/datasets/datasetsOverviewPaneJavaScript.jsp"
	),
	/**
	 * One-argument constants are navigation node panes: they share the generic
	 * "explorerNavigationNodePane" JSP and script, told apart only by the paneName parameter.
	 */
	WAREHOUSE_OVERVIEW("warehouseOverview"),
	DATASET("datasetDetails", "hosted/datasets/datasetDetailsPane",
		"/datepicker/datepicker.js",
		"/JSP/reports/include/svgChartScript.jsp",
		"/js/reports/subscriberStatisticsReportPane.js",
		"/JSP/explorer/hosted/datasets/listOrDatasetPaneJavaScript.jsp"
	),
	/**
	 * Prefix without scripts: the linked script becomes
	 * "/JSP/explorer/hosted/datasets/datasetMembersPaneJavaScript.jsp".
	 */
	DATASET_MEMBERS("datasetMembers", "hosted/datasets/datasetMembersPane"),

	// hosted lists
	LIST_SUBSCRIBERS("listSubscribers", "hosted/datasets/listSubscribersPane"),
	LIST_SUBSCRIBERS_LIST_SEGMENTS_OVERVIEW("listSubscribersListSegmentsOverview"),
	SUBSCRIBERS_LIST_SEGMENT_FOLDER("subscribersListSegmentFolder"),
	LIST_CATEGORY_DETAILS("listCategoryDetails", "hosted/datasets/listCategoryDetailsPane",
		"/JSP/reports/include/svgChartScript.jsp",
		"/JSP/explorer/hosted/datasets/listCategoryDetailsPaneJavaScript.jsp"	
	),
	HOSTED_LIST("listDetails", "hosted/datasets/listDetailsPane",
		"/datepicker/datepicker.js",
		"/JSP/reports/include/svgChartScript.jsp",
		"/js/reports/subscriberStatisticsReportPane.js",
		"/JSP/explorer/hosted/datasets/listOrDatasetPaneJavaScript.jsp"	
	),

	// lookuptables
	LOOKUP_TABLES_OVERVIEW("lookupTablesOverview"),
	LOOKUP_TABLE_FOLDER("lookupTableFolder"),
	LOOKUP_TABLE("lookupTableDetails", "hosted/lookupTables/lookupTableDetailsPane"),

	// templates, drop-ins and sender profiles
	TEMPLATES_OVERVIEW("templatesOverview"),
	TEMPLATE_PREVIEW("templatePreview", "templates/templatePreviewPane"),
	USER_TEMPLATE_FOLDER("userTemplatesInFolder"),
	USER_TEMPLATES_OVERVIEW("userTemplatesOverview"),
	SYSTEM_TEMPLATES_FOLDER("systemTemplatesInFolder"),
	SYSTEM_TEMPLATES_OVERVIEW("systemTemplatesOverview"),
	DROP_INS_OVERVIEW("dropInsOverview"),
	DROP_IN_FOLDER("dropInFolder"),
	DROP_IN("dropInDetails", "dropIns/dropInDetailsPane"),
	SENDER_PROFILES_OVERVIEW("senderProfilesOverview"),
	SENDER_PROFILE_FOLDER("senderProfileFolder"),
	SENDER_PROFILE("senderProfileDetails", "senderProfiles/senderProfileDetailsPane"),

	// manage: target groups
	TARGET_GROUPS_OVERVIEW("targetGroupsOverview"),
	TARGET_GROUP_FOLDER("targetGroupFolder"),
	TARGET_GROUP("targetGroup", "hosted/targetGroups/targetGroupDetailsPane"),

	// blank detail pane
	EMPTY;

	/**
	 * Used as the paneName URL parameter for help pages and navigation node scripts; null for
	 * EMPTY.
	 */
	public final String mPaneName;
	
	/**
	 * file name prefix for page contents file names (without file extension):
	 * also used as base for following associated JSP:
	 * help page (help/explorer/pageContentsFilePrefix.jsp)
	 * linked JavaScript file (explorer/pageContentsFilePrefixJavaScript.jsp)
	 */
	private final String mPaneContentFilesPrefix;

	/** whether this is a navigation node pane, with linked JavaScript file with standard base name */
	private final boolean mNavigationNodePane;
	
	/**
	 * If set: simple linked java script file as string with jsession path parameter appended (no additional tags)
	 */
	private final String mCustomLinkedJavaScriptFile;
	
	/** multiple script files (with version parameter) to be used instead of mCustomLinkedJavaScriptFile */
	private final String[] mMultipleJavaScriptFiles;
	
	private ExplorerPaneContents()
	{
		// The (String) cast yields a one-element array holding null, so neither a custom file nor
		// multiple files are set; with the null prefix isEmpty() returns true.
		this(null, null, (String)null);
	}
	
	private ExplorerPaneContents(String paneName)
	{
		// Navigation node panes always take the single-file branch, so mCustomLinkedJavaScriptFile
		// is never null for them.
		this(true, paneName, "explorerNavigationNodePane", "/JSP/explorer/explorerNavigationNodePaneJavaScript.jsp");
	}
	
	private ExplorerPaneContents(String paneName, String paneContentFilesPrefix)
	{
		// The single null entry leaves both script fields null, so the script name falls back to
		// prefix + "JavaScript.jsp".
		this(paneName, paneContentFilesPrefix, (String)null);
	}
	
	private ExplorerPaneContents(String paneName, String paneContentFilesPrefix, String ... linkedJavaScriptFiles)
	{
		this(false, paneName, paneContentFilesPrefix, linkedJavaScriptFiles);
	}

	private ExplorerPaneContents(boolean navigationNodePane, String paneName, String paneContentFilesPrefix, String ... linkedJavaScriptFiles)
	{
		this.mNavigationNodePane = navigationNodePane;
		this.mPaneName = paneName;
		this.mPaneContentFilesPrefix = paneContentFilesPrefix;
		// Only reached if a caller passes a null array; the constructors here pass (String)null,
		// which arrives as a one-element array.
		if (linkedJavaScriptFiles == null)
		{
			this.mCustomLinkedJavaScriptFile = null;
			this.mMultipleJavaScriptFiles = null;
		}
		else if (linkedJavaScriptFiles.length == 1 && linkedJavaScriptFiles[0] != null)
		{
			this.mCustomLinkedJavaScriptFile = linkedJavaScriptFiles[0];
			this.mMultipleJavaScriptFiles = null;
		}
		else if (linkedJavaScriptFiles.length > 0)
		{
			this.mCustomLinkedJavaScriptFile = null;
			// A single null entry short-circuits before index 1, so [1] is only read when there
			// are at least two entries; a null in either of the first two drops every file.
			if (linkedJavaScriptFiles[0] == null || linkedJavaScriptFiles[1] == null)
			{
				// not intended use, use null values
				this.mMultipleJavaScriptFiles = null;
			}
			else
			{
				this.mMultipleJavaScriptFiles = new String [linkedJavaScriptFiles.length];
				for(int i = 0; i < linkedJavaScriptFiles.length; i++)
				{
					// append version parameter to string before using as JavaScript file
					this.mMultipleJavaScriptFiles[i] = linkedJavaScriptFiles[i] + ExternalResourceTagBase.getVersionParam(true);
				}
			}
		}
		else
		{
			// An empty array keeps no script files, the same as null.
			this.mCustomLinkedJavaScriptFile = null;
			this.mMultipleJavaScriptFiles = null;
		}
	}

	/**
	 * provide sanitized ids for script file names: context path and file name with all non alphanumeric characters replaced by '_'
	 */
	public static String getIdForScriptFile(HttpServletRequest request, String ajaxJavaScriptFileName)
	{
		// Example: context "/lui" with "/js/a.js" gives "_lui_js_a_js".
		return (request.getContextPath() + ajaxJavaScriptFileName).replaceAll("[^a-zA-Z0-9]", "_");
	}
	
	/**
	 * @return pane content JSP file name (starting with / so it can be used as ServletRequest request dispatcher source)
	 */
	public String getJSPFileName()
	{
		// Example: prefix "jobs/jobListPane" gives "/JSP/explorer/jobs/jobListPane.jsp"; only
		// meaningful when isEmpty() is false.
		return ("/JSP/explorer/"  + mPaneContentFilesPrefix + ".jsp");
	}

	/** @return '/help/explorer/xxx.jsp?paneName=...' using pane content files prefix */
	public String getJSPHelpFileURL(HttpServletResponse response)
	{
		// The pane name is URL-encoded before being appended; encodeURL may add the session id for
		// URL rewriting.
		return response.encodeURL("/help/explorer/" + mPaneContentFilesPrefix + ".jsp?"
				+ HelpUtil.GeneralParam.PANE_NAME + "=" + Util.encodeURLString(mPaneName));
	}

	/** @return '/JSP/explorer/paneContentFilesPrefixJavaScript.jsp' or custom script source (with appended '?paneName' param for navigation node panes) */
	public String getLinkedJavaScriptFileName(String sessionId)
	{
		// The jsessionid path parameter must precede the query string, so it is appended before
		// "?paneName".
		if (mNavigationNodePane)
		{
			// getVersionParam(false) is used here because it follows the paneName query, while the
			// other paths call getVersionParam(true) straight after the path.
			return mCustomLinkedJavaScriptFile + ";jsessionid=" + sessionId
				+ "?paneName=" + mPaneName
				+ ExternalResourceTagBase.getVersionParam(false)
				;
		}
		// Panes with several scripts have no custom file, so they also get the prefix-based name
		// here.
		return  (mCustomLinkedJavaScriptFile != null) 
		? 
			mCustomLinkedJavaScriptFile + ";jsessionid=" + sessionId 
				// add versioning for custom java script file name
				+ ExternalResourceTagBase.getVersionParam(true) 
		: 
			("/JSP/explorer/"  + mPaneContentFilesPrefix + "JavaScript.jsp" + ";jsessionid=" + sessionId
				+ ExternalResourceTagBase.getVersionParam(true)
			)
		;
	}

	/** additional multiple java script file tags instead of using linked JavaScript file */
	public String[] getMultipleJavaScriptFiles()
	{
		return mMultipleJavaScriptFiles;
	}

	/** @return whether no contents for this pane are defined */
	public boolean isEmpty()
	{
		// True only for EMPTY, the one constant built without a prefix.
		return this.mPaneContentFilesPrefix == null;
	}
}
