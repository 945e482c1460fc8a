/*
 * Keeps, per session, a short history of visited application pages and the URL of the last page
 * allowed as a return target. maintain runs on each JSP render and does two things. It appends the
 * page to the history, and unless the page was flagged through setPageWithoutReturnURL or is an
 * error page, it stores that page's URL and the current ApplicationArea in the session. The flag
 * is page-scoped, so it must be set before maintain runs in the same page context.
 * getReturnURLForAction searches the history newest-first for a candidate page and falls back to
 * the explorer.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.opensymphony.xwork2.ActionContext;

import java.util.EnumSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionForward;

public class ApplicationPageHistory {

	public static final String PREVIOUS_PAGE_SESSION_KEY =
			ApplicationPageHistory.class.getSimpleName() + ".previousPageSessionKey";
	
	public static final String PREVIOUS_APPLICATION_AREA_SESSION_KEY =
			ApplicationPageHistory.class.getSimpleName() + ".previousApplicationAreaSessionKey";
	
	
	private static final String PAGE_HISTORY_SESSION_KEY =
			ApplicationPageHistory.class.getSimpleName() + ".historySessionKey";
	

	private static final String NO_BACK_URL_PAGE_CONTEXT_KEY = 
			ApplicationPageHistory.class.getSimpleName() + ".noBackUrlPageContextKey";
	
	
	private Vector<ApplicationPage> mList = 
		new Vector<ApplicationPage>();
	
	
	public static void maintain(@NotNull final PageContext pageContext) {
		
		final HttpServletRequest servletRequest = (HttpServletRequest)pageContext.getRequest();
		
		final String servletPath = servletRequest.getServletPath();
			
		// Requests that are not JSPs change neither the history nor the stored return URL.
		if (!servletPath.endsWith(".jsp")) return;

		
		final HttpSession session = servletRequest.getSession();
		
		
		// The history is updated before the return-URL checks, so flagged pages and error pages
		// still appear in it.
		ApplicationPageHistory.getHistory(session).add(servletRequest);
		
		
		if (isAllowedAsReturnURL(pageContext) == false) return;
		
		// deal with some special pages that should not be honored as return URL's
		if (servletPath.endsWith("errorJSP.jsp")) return;
		if (servletPath.endsWith("error.jsp")) return;
		
		String url = null;
		
		// Without a Struts2 value stack, the URL is the servlet path plus any non-empty query
		// string, such as "/JSP/index.jsp?x=1". Otherwise it comes from the current action, which
		// is cast to Struts2ActionBase.
		if (servletRequest.getAttribute("struts.valueStack") == null) {
			
			final String queryString = servletRequest.getQueryString();
			
			if(queryString == null || queryString.isEmpty()) {
				
				url = servletPath;
				
			} else {
				
				url = servletPath + "?" + queryString;
			}
			
		} else {
			
			final Struts2ActionBase action = (Struts2ActionBase)ActionContext.
					getContext().
					getActionInvocation().
					getAction();
				
			url = action.getmActionURL();
		}
		
		session.setAttribute(PREVIOUS_PAGE_SESSION_KEY, url);
		// The stored area is null if none has been set in the session.
		session.setAttribute(PREVIOUS_APPLICATION_AREA_SESSION_KEY, ApplicationArea.get(session));
	}
	
	
	public static void setPageWithoutReturnURL(final PageContext pageContext) {
		
		// Only the attribute's presence is checked; its value has no meaning.
		pageContext.setAttribute(NO_BACK_URL_PAGE_CONTEXT_KEY, "dummy");	
	}
	
	
	private static boolean isAllowedAsReturnURL(final PageContext pageContext) {
		
		return pageContext.getAttribute(NO_BACK_URL_PAGE_CONTEXT_KEY) == null;
	}
	



	/**
	 * Lazily creates the history and stores it in the session on first access.
	 */
	public static ApplicationPageHistory getHistory(final HttpSession session) {
		
		ApplicationPageHistory rv = 
				(ApplicationPageHistory)session.getAttribute(PAGE_HISTORY_SESSION_KEY);
		
		if(rv == null) {
			rv = new ApplicationPageHistory();
			session.setAttribute(PAGE_HISTORY_SESSION_KEY, rv);
		}
		
		return rv;
	}
	
	
	public void add(@NotNull final HttpServletRequest servletRequest) {	
		
		final ApplicationPage applicationPage = 
			ApplicationPage.valueOf(servletRequest);
		

		// Only consecutive repeats collapse: A, A keeps one A, but A, B, A keeps all three.
		if (mList.isEmpty() || mList.lastElement() != applicationPage) {
			
			mList.add(applicationPage);
		}
		
		// The cap is twice the number of pages. With the 10 constants that is 20 entries, and the
		// oldest are dropped first.
		final int maxSize = 2 * ApplicationPage.values().length;
		
		while (mList.size() > maxSize) {
			
			mList.removeElementAt(0);
		}
	}
	
	/**
	 * The candidates are the job and split-job workflow, explorer and authorization pages; the
	 * boolean makes the forward a redirect.
	 */
	public static ActionForward getReturnForwardForJobEditAction(final HttpServletRequest servletRequest) {
		
		return new ActionForward(getReturnURLForAction(
				servletRequest, 
				EnumSet.of(
						ApplicationPage.JOB_WORKFLOW, 
						ApplicationPage.EXPLORER,
						ApplicationPage.AUTHORIZE_JOB,
						ApplicationPage.AB_SPLIT_JOB_SUMMARY,
						ApplicationPage.AUTHORIZE_AB_SPLIT_JOB)), true);
	}
	
	public static String getReturnURLForAction(
			final HttpServletRequest servletRequest,
			final EnumSet<ApplicationPage> backURLCandidates) {
		
		final ApplicationPage applicationPage = 
			getHistory(servletRequest.getSession()).lastOf(backURLCandidates);
		
		// Returns only the JSP path, without a query string. EXPLORER is used when no candidate is
		// in the history.
		return applicationPage == null ? ApplicationPage.EXPLORER.mJSPPath : applicationPage.mJSPPath;
	}
	
	@Nullable
	public ApplicationPage lastOf(@NotNull final EnumSet<ApplicationPage> backURLCandidates) {
		
		for(int i = mList.size() - 1; i >= 0; i--) {
			
			final ApplicationPage applicationPage = mList.elementAt(i);
			if(backURLCandidates.contains(applicationPage)) {
				return applicationPage;
			}
		}
		
		return null;
	}
}
