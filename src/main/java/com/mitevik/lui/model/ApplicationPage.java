/*
 * Known application pages, each with the JSP path prefix that identifies it. valueOf(request)
 * classifies a request by its servlet path and falls back to OTHER.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;

import javax.servlet.http.HttpServletRequest;

public enum ApplicationPage {
	
	DASHBOARD ("/JSP/index.jsp"),
	EXPLORER ("/JSP/explorer/explorer.jsp"),
	
	JOB_WORKFLOW ("/JSP/newJobs/workflow.jsp"),
	JOB_SUMMARY ("/JSP/explorer/jobs/jobSummary.jsp"),
	AB_SPLIT_JOB_SUMMARY ("/JSP/abSplitJobs/summary.jsp"),
	JOB_STATISTICS ("/JSP/reports/jobStatistics.jsp"),
	AUTHORIZE_JOB ("/JSP/newJobs/authorizeSending.jsp"),
	USER_NOTIFY_MESSAGES_ARCHIVE("/JSP/userSettings/pushService/userNotifyMessagesArchive.jsp"),
	AUTHORIZE_AB_SPLIT_JOB ("/JSP/abSplitJobs/authorizeSending.jsp"),
	OTHER;
	
	public final String mJSPPath;
	
	private ApplicationPage(final String jspPath) {
		
		mJSPPath = jspPath;
	}
	
	/**
	 * OTHER has no path, so prefix matching skips it.
	 */
	private ApplicationPage() {
		
		mJSPPath = null;  /* OTHER enum */
	}
	
	
	@NotNull
	static public ApplicationPage valueOf(@NotNull final HttpServletRequest servletRequest) {
		
		final String servletPath = servletRequest.getServletPath();
		
		// The first constant in declaration order whose path is a prefix of the servlet path wins.
		// For example, "/JSP/index.jsp" also matches "/JSP/index.jspx".
		for (ApplicationPage applicationPage : ApplicationPage.values()) {
			
			if (applicationPage.mJSPPath == null) continue;  /* OTHER enum */
			
			if (servletPath.startsWith(applicationPage.mJSPPath)) return applicationPage;
		}
		
		return OTHER;
	}
}
