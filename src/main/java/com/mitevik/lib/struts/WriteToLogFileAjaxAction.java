/*
 * Receives a browser-side JavaScript error report over Ajax and writes it to the application log.
 * It reads the "msg" parameter, prefixes the request's user-agent header, and either logs it or
 * also sends a notification when "alsoNotify" parses as true. On success it returns an OK result;
 * anything thrown, including the missing-message case, is logged with notification instead, and
 * the method then returns null.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.AjaxActionInfoProvider;
import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;

public abstract class WriteToLogFileAjaxAction extends AjaxActionBase {

	protected WriteToLogFileAjaxAction(AjaxActionInfoProvider aInfoProvider) {
		super(aInfoProvider);
	}

	@Override
	protected AjaxResult performAjaxRequest(
			HttpServletRequest aRequest,
			ActionForm aForm,
			HttpServletResponse aResponse
	) throws 
		InvalidUsageException,
		InternalServerException,
		InvalidAjaxRequestException 
	{
		DataAjaxResult result = null;
		EMailNotifyLogger logger = mInfoProvider.getLogger();
		
		try {
			String msg = aRequest.getParameter(MSG_PARAM);
			
			if (msg == null)
				throw new InvalidUsageException();
			
			String alsoNotify = aRequest.getParameter(ALSO_NOTIFY_PARAM);
			msg = "JavaScript error occurred in user's browser. (User Agent: " 
					+ aRequest.getHeader("user-agent") 
					+ "). Error was:\r\n"
					+ msg;
			// Boolean.valueOf ignores case, so "TRUE" notifies while "yes" or "1" only logs.
			if (alsoNotify != null && Boolean.valueOf(alsoNotify)) {
				logger.logAndNotify(mInfoProvider.getLoggingObject(aRequest), msg);
			} else {
				logger.log(mInfoProvider.getLoggingObject(aRequest), msg);
			}
			result = new DataAjaxResult();
			result.writeOk();
		} catch(Throwable e) {
			logger.logAndNotify(
					"Error when trying to log JavaScript error: \r\n"+
					Util.getStackTrace(e)
			);
		}
		return result;
	}

	public static final String MSG_PARAM = "msg";
	public static final String ALSO_NOTIFY_PARAM = "alsoNotify";
}
