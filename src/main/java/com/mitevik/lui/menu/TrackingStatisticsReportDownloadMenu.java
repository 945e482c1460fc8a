/*
 * Decides whether the report download menu appears and sets up its download options for two
 * contexts. In the report area, a report definition or data source selected in the explorer tree
 * enables it. In the job area, tracking statistics of a handled mail job, either in the explorer
 * or on the jobStatistics.jsp page, enable it. Each path that makes the menu visible also sets the
 * inherited result-ready flag, the supported download formats and the name of the client-side
 * variable holding the result. The base class is prepared afterwards only when the menu is
 * visible.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.JobSummaryBaseForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.model.v06.ViewJobPageType;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;

import java.util.Date;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class TrackingStatisticsReportDownloadMenu extends ReportDownloadMenuBase {
	 
	/**
	 * the ID of this menu.
	 */
	public static final String ID = "LUITrackingStatisticsReportDownloadMenu";

	/**
	 * Passes the caption key, icon, label key, text-key prefix "menu.report." and false to the
	 * base constructor.
	 */
	protected TrackingStatisticsReportDownloadMenu(String menuLabelTextKey, String dropDownCaptionKey) {
		super(
			dropDownCaptionKey,
			"svg:menu.download",
			menuLabelTextKey,
			"menu.report.",
			false
		);
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts.PulldownMenu#getID()
	 */
	public String getID() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.menu.ReportDownloadMenuBase#prepareForDisplay(javax.servlet.jsp.PageContext)
	 */
	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
		try {
			HttpSession webSession = pageContext.getSession();
			ApplicationArea applicationArea = ApplicationArea.get(webSession);
			User user = (User)LUIMain.getFromSessionSafely(webSession, User.SESSION_KEY);
			ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(webSession);
			TreeViewState.SelectedNode selectedNode = explorerTreeViewState.getmSelectedNode();
			TreeViewNodeContent selectedNodeContent = selectedNode == null ? null : selectedNode.getmNodeContent();
			// Both flags are reset first, so any path below that does not set them explicitly
			// leaves the menu hidden.
			mVisible = false;
			mIsResultReady = false;
			// standard checks on user and application area and selected node content.
			if (!user.isAdmin()) {
				// Explorer pages are recognized by the presence of a page-context attribute that
				// GoToMenu defines.
				boolean onExplorerPage = pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null;
				if (applicationArea == ApplicationArea.REPORT &&
					onExplorerPage &&
					(selectedNodeContent instanceof ReportTreeNodeContent
							|| selectedNodeContent instanceof ReportDataSourceTreeNodeContent))
				{
					if (selectedNodeContent instanceof ReportTreeNodeContent) {
						try {
							// data source and report result are set as sibling children of report definition in the explorer tree
							if (explorerTreeViewState.getmTree().hasChildren(selectedNode.getmNodeSeqNo())) { // if child exists, it is dataSource
								mVisible = true;
								mIsResultReady = isResultExecutionCompleted(webSession);
								mReportResultJavaScriptVariableName = "reportResultPane";
								// A report definition offers CSV, PDF and XLS, while a selected
								// data source (below) offers every ReportDownloadFormat.
								mSupportedDownloadFormats = EnumSet.of(ReportDownloadFormat.CSV, ReportDownloadFormat.PDF, ReportDownloadFormat.XLS); 
							}
						} catch (TreeViewTree.NodeNotFoundException e) { /* ignore as mVisible == false in that case */ }
					} else {
						mVisible = true;
						mIsResultReady = isResultExecutionCompleted(webSession);
						mReportResultJavaScriptVariableName = "reportResultPane";
						mSupportedDownloadFormats = EnumSet.allOf(ReportDownloadFormat.class);
					}
				}  //  if (applicationArea == 
				
				else if (applicationArea == ApplicationArea.JOB &&
					(onExplorerPage || ((HttpServletRequest)pageContext.getRequest()).getServletPath().endsWith("jobStatistics.jsp"))) {
					MailJob mailJob = (MailJob)LUIMain.getFromSessionSafely( webSession, MailJob.SESSION_KEY );
					// Only jobs in the HANDLED job list can have tracking statistics to download.
					if (mailJob.getJobState().mMatchingJobList == JobListType.HANDLED) {
						// Either outside of explorer (on the 'Tracking Statistics' page) or inside of explorer (on one of the tracking report sub pages)
						try (Sync.Lock readLockMailJob = Sync.getReadLock( mailJob )) {
							Integer contentVariantRef = ViewMailJobVariantInfo.getSelectedContentVariantRef( webSession, mailJob );
							boolean hasSocialSharingEvents = mailJob.getJobState().mMatchingJobList == JobListType.HANDLED && (mailJob.isForwardToFriendPossible(contentVariantRef) || mailJob.isSharingPossible(contentVariantRef));
							Date sendDate = mailJob.getmSendDate(); 
							// Publishing events count only for jobs with a send date after the
							// social-media tracking upgrade, publishing enabled for the variant,
							// and at least one public view-in-browser URL enabled.
							boolean hasSocialPublishingEvents = sendDate != null && DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(sendDate.getTime()) && mailJob.isPublishingPossible(contentVariantRef) && mailJob.isAtLeastOnePublicViewInBrowserUrlEnabled();
							// Because && binds tighter than ||, either social-event flag alone is
							// enough; the tracking, send-failure, VIEW_JOB right and demo-job
							// checks apply only to the third alternative.
							if (hasSocialPublishingEvents || hasSocialSharingEvents || mailJob.getmTrackingInfo().isTrackingOn() &&
								(	mailJob.getmTrackingInfo().ismOpenUpTracking() ||
									mailJob.getContentVariants().hasTrackedLinks( contentVariantRef )
								) && mailJob.getmSendFailureDescription() == null && user.hasRightForJob( mailJob.getmID(), UserRightType.VIEW_JOB ) && !mailJob.ismDemoJob()
							) {
								// Outside the explorer, on the statistics page, the result counts
								// as ready at once and only PDF is offered.
								if (!onExplorerPage) {
									mVisible = true;
									mIsResultReady = true;
									mSupportedDownloadFormats = EnumSet.of(ReportDownloadFormat.PDF);
									mReportResultJavaScriptVariableName = "jobStatisticsReport";
								}
								else {
									// The explorer sub-page shown is derived from the event flags
									// and the session; only the four page types below make the
									// menu visible.
									ViewJobPageType jobPageType = JobSummaryBaseForm.getViewJobPageType( true, true, true, hasSocialPublishingEvents, hasSocialSharingEvents, false, webSession );
									if (jobPageType == ViewJobPageType.DETAILS_REPORT) {
										mVisible = true;
										mIsResultReady = true;
										mSupportedDownloadFormats = EnumSet.of(ReportDownloadFormat.CSV, ReportDownloadFormat.PDF, ReportDownloadFormat.XLS);
										mReportResultJavaScriptVariableName = "jobStatisticsClicksReport";
									} else if (jobPageType == ViewJobPageType.REPORT) {
										mVisible = true;
										mIsResultReady = true;
										mSupportedDownloadFormats = EnumSet.of(ReportDownloadFormat.PDF);
										mReportResultJavaScriptVariableName = "jobStatisticsOverviewReport";
									} else if (jobPageType == ViewJobPageType.SHARING_REPORT) {
										mVisible = true;
										mIsResultReady = true;
										mSupportedDownloadFormats = EnumSet.of(ReportDownloadFormat.PDF);
										mReportResultJavaScriptVariableName = "socialSharingDiagram";
									} else if (jobPageType == ViewJobPageType.PUBLISHING_REPORT) {
										mVisible = true;
										mIsResultReady = true;
										mSupportedDownloadFormats = EnumSet.of(ReportDownloadFormat.PDF);
										// The publishing report sets no result variable name,
										// unlike the other three page types.
										mReportResultJavaScriptVariableName = null;
									}
									
								}
							}
						}					
					}				
				}
				
			}
		} catch (InvalidUsageException e) {
			// An InvalidUsageException from the session lookups hides the menu.
			mVisible = false;
		}
		if (mVisible) { super.prepareForDisplay(pageContext); }
	}
	
}
