package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.servlet.ParameterDecodingServletRequest_ServletAPI_3_0;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.SessionAwareActionServlet;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.SystemStatisticsCollector;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.MultipartRequestWrapper_ServletAPI_3_0;

/**
 * Basically an {@link SessionAwareActionServlet SessionAwareActionServlet} with form population and concurrency control.
 */
public class SubscriberSessionAwareActionServlet extends SessionAwareActionServlet {

    /**
     * Session attribute key of the synchronization object for requests on each session so they are processed serially.
     * <p>
     * <b>WARNING:</b> Field is used in {@link #process}.
     * Use caution when accessing the session object inside that method to avoid a (session-globally, not
     * context-globally) deadlock.
     */
    private static final String REQUEST_SEQUENCE_SYNC_KEY = SubscriberSessionAwareActionServlet.class.getName();

/*
 *                Population
 ******************************************************
 */

    /**
     * Wraps the specified {@code HttpServletRequest} created by the container so it can
     * decode its parameters.
     */
    protected HttpServletRequest wrapParameterDecodingServletRequest(HttpServletRequest pRequest) {
        return new ParameterDecodingServletRequest_ServletAPI_3_0(pRequest);
    }

    
    /** Wraps the specified request for multipart handling. */
    protected HttpServletRequest wrapMultipartRequest(HttpServletRequest pRequest) {
        return new MultipartRequestWrapper_ServletAPI_3_0(pRequest);
    }
    
    /**
     * Same as base method but does not populate forms for {@link ExternalProfileEditForm}
     * when there is no matching ticket — see {@link ExternalProfileEditForm#isRequestWithCorrectTicket} for details.
     */
    @Override
    protected void processPopulate(ActionForm pFormInstance, ActionMapping pMapping, HttpServletRequest pRequest)
    throws ServletException {
        if ((pFormInstance instanceof ExternalProfileEditForm)) {
            if (((ExternalProfileEditForm)pFormInstance).isRequestWithCorrectTicket(pRequest)) {
                super.processPopulate(pFormInstance, pMapping, pRequest);
            }
        } else {
            super.processPopulate(pFormInstance, pMapping, pRequest);
        }
    }

/*
 *                       Actions
 ******************************************************
 */

    /**
     * Redirects requests that need a session when the subscriber is not logged in, serializes
     * requests per session, maps request errors to HTTP error codes and records request statistics.
     */
    @Override
	protected void process(
        HttpServletRequest pRequest,
        HttpServletResponse pResponse
    ) throws IOException, ServletException {
    	long startTime = System.currentTimeMillis();

        try {
	    	// Checked before getSession() below, so a request that gets 503 never creates a
	    	// session.
	    	if(!LUIMain.isRunning()) {
                pResponse.sendError(503);
                return;
            }
            
	    	
	    	HttpSession session = pRequest.getSession();

            try {
                // The redirect applies only when the subscriber is not logged in and the action
                // also needs a session. The query is joined with "?" or "&" depending on
                // mNoSessionRedirect, e.g. "/login.do" gives "/login.do?mContainer=..." and
                // "/a.do?x=1" gives "/a.do?x=1&mContainer=...". A missing parameter is appended as
                // the text "null".
                if (
                	!LoginAction.isLoggedInForContainer(
                		pRequest,
                		ListContainerBaseAction.getContainerFromRequest(pRequest)
                	)
                	&&	isActionRejectedWithoutSession(pRequest)
                ) {
                    pResponse.sendRedirect(
                		pResponse.encodeRedirectURL(pRequest.getContextPath() + mNoSessionRedirect + (!mNoSessionRedirect.contains("?") ? "?" : "&") + "mContainer=" + pRequest.getParameter("mContainer") + "&mOwner=" + pRequest.getParameter("mOwner"))
                    );
                    return;
                }
            } catch (SubscriberActionException e) {
                // no login check possible; continue normally
            } catch (InternalServerException e) {
                // error handling for getContainerFromRequest()
            }
    
    
    
            // Sets a placeholder only when the attribute is absent, so an existing value is never
            // overwritten.
            if (
            	session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null
            ) {
                session.setAttribute("com.mitevik.lib.LoginForm$sessionKey", "dummy");
        	}
    
            
    
            // Double-checked creation. The second read under the session monitor makes two first
            // requests of a session store and share one lock object instead of two.
            Object lock = session.getAttribute(REQUEST_SEQUENCE_SYNC_KEY);
            if(lock == null) {
                synchronized (session) {
                    lock = session.getAttribute(REQUEST_SEQUENCE_SYNC_KEY);
                    if(lock == null) {
                        lock = new Object();
                        session.setAttribute(REQUEST_SEQUENCE_SYNC_KEY, lock);
                    }
                }
            }
            
            // All requests of one session run through the base processing one at a time. The 503
            // answer and the no-session redirect above are sent without holding this lock.
            synchronized (lock) {
                try {
                    super.process(
                        pRequest,
                        pResponse
                    );
                    
                } catch (ServletException e) {
                    // With assertions enabled, the assignment inside the assert sets the flag to
                    // true in the development environment. Both sides are always equal, so the
                    // assert itself never fails. With assertions disabled, the assignment never
                    // runs.
                    boolean actionRejectedWithoutSession = isActionRejectedWithoutSession(pRequest);
                    // in the development environment (with assertions enabled) errors are always treated as rejected actions
                    assert (actionRejectedWithoutSession = DevelopmentUtilLib.isDevelopmentEnvironment()
                            || actionRejectedWithoutSession) == actionRejectedWithoutSession;
                    
                    if (actionRejectedWithoutSession) {
                        // A committed response can no longer take an error status, so the original
                        // exception is rethrown.
                        if (pResponse.isCommitted()) {
                        	// throw original error
                        	throw e;
                        } else {
	                        // an invalid list id is answered with 404, any other error is rethrown
	                        Throwable inspectedError = e;
	                        // Walks the cause chain. Any InvalidFullListIdException in it gives
	                        // 404. If the chain ends without one, the original exception is
	                        // rethrown, not the last cause.
	                        for (;;) {
	                            if (
	                                inspectedError instanceof CustomizationId.InvalidFullListIdException
	                            ) {
	                                pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
	                                break;
	                            }
	                            
	                            inspectedError = inspectedError.getCause();
	                            if (inspectedError == null) {
	                                throw e;
	                            }
	                        }
                        }
                        
                        
                    } else if (!pResponse.isCommitted()) {
                        // 400: the request is faulty
                        pResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    }
                }
            }
        
        } finally {
        	
        	// Runs for every outcome, including 503, redirects and exceptions. The time includes
        	// waiting for the session lock. Nothing is recorded while no collector is available.
        	SystemStatisticsCollector systemStatisticsCollector = LUIMain.getSystemStatisticsCollector();
        	if (systemStatisticsCollector != null) {
        	   systemStatisticsCollector.addLISTRequest(System.currentTimeMillis() - startTime);
        	}
        }
        
	}
	
}
