/*
 * Surrounds every action invocation it is configured on, so a Throwable that escapes the action
 * does not reach the container. The failure is logged with the request path, query string and
 * stack trace, and the session's activity backlog is passed along. The standard internal-error
 * header, message and footer are then saved in the request, home is set as the confirmation
 * target, and the "error" result is returned.
 */
package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts2.ServletActionContext;

public class HubExceptionInterceptor extends AbstractInterceptor {
	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		// Fetched before invoke so the catch block can still build the URL and reach the session.
		HttpServletRequest request = ServletActionContext.getRequest();

		try {
			return invocation.invoke();
		}
		catch (Throwable t) {
			// Compose full request URL
			String servlet = request.getServletPath();
			String queryString = request.getQueryString();
			// For example, path "/editGroup.action" with query "id=7" is logged as
			// "/editGroup.action?id=7".
			if (queryString != null) {
				servlet += "?" + queryString;
			}

			// Serious internal exception. Log, and send error.
			RegistryHub.sLogger.logAndNotify("Severe internal exception occurred when executing action " + servlet + ". Please contact L-Soft support and supply this log file\r\n" + Util.getStackTrace(t), (ActivityBacklog) request.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));

			ActionErrors errors = new ActionErrors();

			errors.add("errors", new ActionError("app.err.internalServerError"));
			errors.add("header", new ActionError("app.err.header"));
			errors.add("footer", new ActionError("app.err.footer"));

			ExceptionAwareAction.saveErrorsInRequest(request, errors);

			request.setAttribute("errorConfirmForward", "home");

			return "error";
		}
	}
}
