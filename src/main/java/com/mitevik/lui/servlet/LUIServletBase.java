/*
 * Wraps every GET request handled by a subclass. It can reject a request whose session lacks the
 * login attribute, and it can add no-cache headers. It then delegates to writeToResponse and turns
 * that method's checked exceptions into HTTP error responses. Runtime failures are logged together
 * with the session's activity backlog and then rethrown. In every case, including rejected
 * requests, the finally block reports the elapsed time to the statistics collector when one
 * exists. The no-argument constructor turns on both the login requirement and the caching headers.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.SystemStatisticsCollector;
import com.mitevik.lui.action.ExceptionAwareAction;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A base class for servlets.
 */
public abstract class LUIServletBase extends HttpServlet {
	protected boolean mRequireLogin;
	protected boolean mDisableCaching;

	protected LUIServletBase(boolean requireLogin, boolean disableCaching) {
		mRequireLogin = requireLogin;
		mDisableCaching = disableCaching;
	}

	protected LUIServletBase() {
		this(true, true);
	}

	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Taken before the session lookup, so the recorded duration also covers requests rejected
		// with 403.
		long enterTimeMillis = System.currentTimeMillis();
		try {
			// getSession() creates a session when none exists, so an anonymous client gets a fresh
			// session without the login attribute and is refused.
			HttpSession session = request.getSession();
			if (mRequireLogin && session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			if (mDisableCaching) {
				// An IllegalStateException from setting headers is swallowed, so a header failure
				// never stops the request.
				try {
					response.setHeader("Pragma", "no-cache");
					response.setHeader("Cache-control", "no-cache");
					response.setIntHeader("Expires", -1);
				} catch (IllegalStateException ex) {
					// do nothing
				}
			}
			try {
				writeToResponse(request, response);
			} catch (BadRequestServletException ex) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
			} catch (NotFoundServletException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (ServiceUnavailableServletException e) {
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			} catch (UnableToWriteServletResponseException e) {
				// Logged but not rethrown, so the request ends without an error status being sent
				// here.
				handleThrowable(e, request);
			} catch (UnableToPerformSocialMediaSharingException e) {
				// Caught ahead of the broad clause below, so it escapes without being logged by
				// handleThrowable.
				throw e;
			}
			catch (RuntimeException | Error t) {
				handleThrowable(t, request);
				// Rethrown after logging so the container still sees the failure.
				throw t;
			}
		} finally {
			final SystemStatisticsCollector systemStatisticsCollector = LUIMain.getSystemStatisticsCollector();
			// The collector may be absent, in which case no timing is recorded.
			if (systemStatisticsCollector != null) {
				systemStatisticsCollector.addLUIRequest(System.currentTimeMillis() - enterTimeMillis);
			}
		}
	}

	/**
	 * Builds a message holding the full stack trace and passes it to the logger, together with the
	 * session's logging-aware object and the ActivityBacklog stored under
	 * SessionActivityBacklog.SESSION_KEY.
	 */
	private static void handleThrowable(Throwable t, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder("Severe internal error occurred. Please contact Northwind support and supply this log file.");
		sb.append("\r\nError was:\r\n");
		sb.append(Util.getStackTrace(t));
		LUIMain.sLogger.logAndNotify(
				ExceptionAwareAction.getLoggingAwareObject(request.getSession()),
				sb.toString(),
				(ActivityBacklog) request.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
	}

	protected abstract void writeToResponse(HttpServletRequest request, HttpServletResponse response)
			throws BadRequestServletException, NotFoundServletException, UnableToWriteServletResponseException, ServiceUnavailableServletException;
}
