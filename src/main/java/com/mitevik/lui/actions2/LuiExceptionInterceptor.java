/*
 * Wraps every Struts 2 action call in a try/catch/finally that records timing and turns failures
 * into an error page. On success it returns the action's result unchanged. On any Throwable it
 * logs and notifies a message containing the request path and the stack trace, stores
 * internal-server-error messages in the request, and returns the "error" result. The finally block
 * reports the elapsed milliseconds to the statistics collector on both paths.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.SystemStatisticsCollector;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts2.ServletActionContext;

public class LuiExceptionInterceptor extends AbstractInterceptor {

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {

		// The start time is taken before invoking the action, so the reported duration includes
		// any time spent handling an exception.
		long startTime = System.currentTimeMillis();
		HttpServletRequest request = ServletActionContext.getRequest();
		try {
			return invocation.invoke();
		} catch (Throwable e) {
			String actionPath = request.getServletPath();
			String queryString = request.getQueryString();
			if (queryString != null) {
				actionPath += "?" + queryString;
			}

			StringBuilder vMessage = new StringBuilder();
			vMessage.append("Severe internal exception occurred when executing action ");
			vMessage.append(actionPath);
			vMessage.append(". Please contact Brightpath support and supply this log file\r\n");
			// Because this call sits inside an assert, request parameter details are added only
			// when the JVM runs with assertions enabled. Otherwise the call is skipped entirely.
			assert DevelopmentUtilLib.logRequestParameterInfo(vMessage, request);
			vMessage.append(Util.getStackTrace(e));

			LUIMain.sLogger.logAndNotify(
				vMessage.toString(),
				(ActivityBacklog)request.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY)
			);

			ActionErrors errors = new ActionErrors();
			errors.add("errors", new ActionError("app.err.internalServerError"));
			errors.add("header", new ActionError("app.err.header"));
			errors.add("footer", new ActionError("app.err.footer"));
			ExceptionAwareAction.saveErrorsInRequest(request, errors);

			// This attribute names "home" as the confirmation forward for the error page.
			request.setAttribute("errorConfirmForward", "home");
			return "error";
		} finally {
			SystemStatisticsCollector vCollector = LUIMain.getSystemStatisticsCollector();
			// The collector may be null, in which case no timing is recorded.
			if(vCollector != null){
				vCollector.addLUIRequest(
						System.currentTimeMillis()-startTime);
			}
		}
	}
}
