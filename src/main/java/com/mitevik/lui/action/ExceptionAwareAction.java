/*
 * Base for Struts actions: perform calls the subclass's performAction and turns each kind of
 * thrown exception into a response. Each handler builds ActionErrors with an "errors" entry plus
 * "header" and "footer" entries, stores them with saveErrorsInRequest, and, except for user input
 * errors, sets errorConfirmForward or errorConfirmUrl before forwarding to the mapping named
 * "error". User input errors instead return to an input or continue page so the user can correct
 * the entry. Severe failures are logged with their stack trace and sent to logAndNotify, with the
 * logging object chosen by getLoggingAwareObject from the session's application area.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ExceptionAwareAction extends Action
{
	/**
	 * Subclasses put their request handling here and may throw any listed exception; perform
	 * decides the page shown for each.
	 */
	public abstract ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
							   HttpServletResponse response)
					throws InternalServerException, IOException, ServletException,
							ActionUserInputException, ActionException, InvalidUsageException, SelectedObjectNotFoundException, ZXObjectStoreException, ZXRemoteException;
	
	/**
	 * Parent areas are tested in the order written and the first match wins; a match whose session
	 * attribute is missing yields null, as do system reports and areas not listed. With no area in
	 * the session, the logged-on user object is returned.
	 */
	public static LoggingAwareObject getLoggingAwareObject(HttpSession session) {
		ApplicationArea area = ApplicationArea.get(session);
		
		if (area != null) {
			if (area.isInParentArea(ApplicationArea.JOB)) {
				return (MailJob) session.getAttribute(MailJob.SESSION_KEY);
			}
			if (area.isInParentArea(ApplicationArea.DATASET)) {
				// A hosted list in the session takes precedence; the list container is the
				// fallback.
				LoggingAwareObject loggingAwareObj = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);

				if (loggingAwareObj != null) {
					return loggingAwareObj;
				}

				return (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
			}
			if (area.isInParentArea(ApplicationArea.DROP_IN)) {
				return (DropInElementBase) session.getAttribute(DropInElementBase.SESSION_KEY);
			}
			if (area.isInParentArea(ApplicationArea.SYSTEM_REPORT)) {
				// no logging object is associated with system reports
				return null;
			}
			if (area.isInParentArea(ApplicationArea.REPORT)) {
				return Report.getReportForCurrentArea(session);
			}
			if (area.isInParentArea(ApplicationArea.SELECTION_LIST)) {
				return (DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);
			}
			if (area.isInParentArea(ApplicationArea.SENDER_PROFILE)) {
				return (SenderProfile) session.getAttribute(SenderProfile.SESSION_KEY);
			}
			if (area.isInParentArea(ApplicationArea.TARGET_GROUP)) {
				return (TargetGroupContainer) session.getAttribute(TargetGroupContainer.SESSION_KEY);
			}
			else {   // everything else, user specific or unknown
				return null;
			}
		}
		else {
			return (LoggingAwareObject) session.getAttribute(User.SESSION_KEY);
		}
	}
	
	
	@Override
	public ActionForward perform(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws IOException, ServletException {
		
		// Catch clauses are tried in order, so the handlers listed earlier take precedence over
		// the broader ActionException one. IOException and ServletException are not caught and
		// propagate to Struts.
		try {
			return performAction(mapping, form, request, response);
		}
		catch (InternalServerException e) {
			return handleInternalServerException(e, request, mapping);
		}
		catch (SelectedObjectNotFoundException e) {
			// The page is built from the ActionException held inside, not from this exception
			// itself.
			return handleActionException(e.mActionException, request, mapping);
		}
		catch (InvalidUsageException e) {
			return handleInvalidUsageException(e, request, mapping);
		}
		catch (ActionUserInputException e) {
			return handleActionUserInputException(e, request, mapping);
		}
		catch (ActionException e) {
			return handleActionException(e, request, mapping);
		}
		catch (Error | RuntimeException | ZXObjectStoreException | ZXRemoteException e) {
			return handleThrowable(e, request, mapping);
		}
	}
	
	
	/*
	 * handle errors not as user fixable errors 
	 */

	public static ActionForward handleThrowable(Throwable e, HttpServletRequest request, ActionMapping mapping) {
		// log error message and notify admin who can react on a potential problem
		logExceptionMessage(e, request);
		
		// The displayed keys are fixed; the exception's own text appears only in the log.
		ActionErrors errors = new ActionErrors();
		errors.add("errors", new ActionError("app.err.internalServerError"));
		errors.add("header", new ActionError("app.err.header"));
		errors.add("footer", new ActionError("app.err.footer"));

		saveErrorsInRequest(request, errors);
		request.setAttribute("errorConfirmForward", "home");
		return mapping.findForward("error");
	}

	public static ActionForward handleActionException(ActionException e, HttpServletRequest request, ActionMapping mapping) {
		ActionErrors errors = new ActionErrors();
		// A supplied error list wins over a single error; with neither, the generic internal
		// server error key is used. Header and footer entries are then added to whichever list was
		// chosen.
		ActionErrors tmp = e.getmErrorList();
		
		if (tmp != null) {
			errors = tmp;
		}
		else {
			ActionError error = e.getmSingleError();
			if (error != null) {
				errors.add("errors", error);
			}
			else {
				errors.add("errors", new ActionError("app.err.internalServerError"));
			}
		}

		// A prefix such as "abc" yields the keys "abc.header" and "abc.footer"; without a prefix
		// the application defaults are used.
		errors.add("header", new ActionError(e.getmHeaderFooterKeyPrefix() != null ? e.getmHeaderFooterKeyPrefix() + ".header" : "app.err.header"));
		errors.add("footer", new ActionError(e.getmHeaderFooterKeyPrefix() != null ? e.getmHeaderFooterKeyPrefix() + ".footer" : "app.err.footer"));
				
		saveErrorsInRequest(request, errors);

		// A named continue forward is passed to the error page by name, an unnamed one by its path
		// as errorConfirmUrl, and a missing one falls back to "home".
		ActionForward forward = e.getmContinueForward();

		if (forward != null) {
			if (forward.getName() != null) {
				request.setAttribute("errorConfirmForward", forward.getName());
			}
			else {
				request.setAttribute("errorConfirmUrl", forward.getPath());
			}
		}
		else {
			request.setAttribute("errorConfirmForward", "home");
		}

		return mapping.findForward("error");
	}
	
	
	/*
	 * handle errors as needed for user fixable errors
	 */
	public static ActionForward handleActionUserInputException(ActionUserInputException e, HttpServletRequest request,
			ActionMapping mapping) {
		ActionErrors errors = e.getmErrorList();

		if (errors == null) {
			ActionError error = e.getmSingleError();

			errors = new ActionErrors();

			if (error != null) {
				errors.add("errors", error);
			}
			else {
				errors.add("errors", new ActionError("app.err.internalServerError"));
			}
		}

		ActionForward forward = e.getmContinueForward();

		if (forward == null) {
			// Without a continue forward the user returns to the mapping's input page; otherwise a
			// new forward is built that carries over only the continue forward's path.
			forward = new ActionForward(mapping.getInput());
		}
		else {
			forward = new ActionForward(forward.getPath());
		}

		/*
		 * Specified "field with error" through marker ActionError
		 * Used to visualize invalid input
		 */
		if (e.getmFieldWithError() != null) {
			// The marker is stored under the invalid field's property name, separately from the
			// messages, so the page can flag that field.
			errors.add(e.getmFieldWithError(), new ActionError("app.err.fieldMarker"));
		}

		errors.add("header", new ActionError(e.getmHeaderFooterKeyPrefix() != null ? e.getmHeaderFooterKeyPrefix() + ".header" : "app.err.header"));
		errors.add("footer", new ActionError(e.getmHeaderFooterKeyPrefix() != null ? e.getmHeaderFooterKeyPrefix() + ".footer" : "app.err.footer"));

		saveErrorsInRequest(request, errors);

		return forward;
	}
	

	/*
	 * invalid parameters in request passed to LUI
	 */
	
	public static ActionForward handleInvalidUsageException(InvalidUsageException e, HttpServletRequest request,
			ActionMapping mapping) {
		// Only the session activity log is written here; unlike the severe handlers there is no
		// admin notification.
		LUIMain.sLogger.logSessionActivity(request.getSession(), "Invalid parameters in request (probably caused by manually supplied or invalid URL): "
				+ Util.getStackTrace(e));

		ActionErrors errors = new ActionErrors();

		errors.add("errors", new ActionError("app.err.invalidUsage"));
		errors.add("header", new ActionError("app.err.header"));
		errors.add("footer", new ActionError("app.err.footer"));

		saveErrorsInRequest(request, errors);
		request.setAttribute("errorConfirmForward", "home");

		return mapping.findForward("error");
	}
	

	/*
	 * handles severe errors of special type
	 */
	
	public static ActionForward handleInternalServerException(InternalServerException e, HttpServletRequest request,
			ActionMapping mapping) {
		// log error message and notify admin who can react on a potential problem
		logExceptionMessage(e, request);
		
		ActionErrors errors = new ActionErrors();
		errors.add("errors", new ActionError("app.err.internalServerError"));
		// Unlike the prefix used by the other handlers, these header and footer keys are used as
		// full message keys.
		errors.add("header", new ActionError(e.getmHeaderKey() != null ? e.getmHeaderKey() : "app.err.header"));
		errors.add("footer", new ActionError(e.getmFooterKey() != null ? e.getmFooterKey() : "app.err.footer"));

		saveErrorsInRequest(request, errors);

		request.setAttribute("errorConfirmForward", (e.getmContinueForward() != null) ? e.getmContinueForward().getName() : "home");

		return mapping.findForward("error");
	}

	/**
	 * Renders every error stored under propertyName through the logging bundle. Values are read at
	 * indexes 0 to 3, so the array must hold at least four entries, and the highest non-null index
	 * fixes the argument count: values {a, b, null, null} are formatted with two arguments. If all
	 * four are null the message stays null and is skipped.
	 */
	public static String getLogMessage(ActionException e, ResourceBundle loggingBundle, String propertyName, boolean asHtmlList) {
		Iterator iterator = e.getmErrorList().get(propertyName);
		Vector messages = new Vector();
		
		ActionError ae;
		String key;
		Object[] values;
		String message;
		
		while (iterator.hasNext()) {
			ae = (ActionError) iterator.next();
			key = ae.getKey();
			values = ae.getValues();
			message = null;
			
			if (values != null) {
				if (values[3] != null) {
					message = Util.format(loggingBundle, key, new Object[] { values[0], values[1], values[2], values[3] });
				}
				else if (values[2] != null) {
					message = Util.format(loggingBundle, key, new Object[] { values[0], values[1], values[2] });
				}
				else if (values[1] != null) {
					message = Util.format(loggingBundle, key, new Object[] { values[0], values[1] });
				}
				else if (values[0] != null) {
					message = Util.format(loggingBundle, key, new Object[] { values[0] });
				}
			}
			else {   // non-parametrized message
				message = loggingBundle.getString(key);
			}
			
			if (message != null) {
				// Each message gets exactly one leading "<li>" for HTML output, while for plain
				// output the 4-character "<li>" prefix is stripped.
				if (asHtmlList && !message.startsWith("<li>")) {
					message = "<li>" + message;
				}
				else if (!asHtmlList && message.startsWith("<li>")) {
					message = message.substring(4);
				}
				
				messages.add(message);
			}
		}
		
		if (asHtmlList) {
			return ("<ul>" + Util.collectionToSeparatedList(messages, "") + "</ul>");
		}
		else {   // use logging newline delimiter
			return (Util.collectionToSeparatedList(messages, "\r\n"));
		}
	}
	
	public static void logExceptionMessage(Throwable e, HttpServletRequest request) {
		HttpSession session = request.getSession();
		StringBuilder logMessage = new StringBuilder();

		logMessage.append("Severe internal exception occurred. Please contact L-Soft support and supply this log file.");
		
		// log request parameter info when assertions are enabled to troubleshoot the cause of errors
		assert DevelopmentUtilLib.logRequestParameterInfo(logMessage, request);
		
		logMessage.append("\r\n");
		logMessage.append("Error was:");
		logMessage.append("\r\n");
		logMessage.append(Util.getStackTrace(e));


        // The message is attached to the object of the area the user is in, or to the user outside
        // any area, and sent with the session's activity backlog.
        final LoggingAwareObject loa = getLoggingAwareObject(session);

		LUIMain.sLogger.logAndNotify(
			loa,
			(User) session.getAttribute(User.SESSION_KEY),
			logMessage.toString(),
			(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
	}

	public static void saveErrorsInRequest(HttpServletRequest request, ActionErrors errors) {
		// Remember any errors we have encountered
		if ((errors == null) || errors.empty()) {
			request.removeAttribute("org.apache.struts.action.ERROR");
		}
		else {
			request.setAttribute("org.apache.struts.action.ERROR", errors);
		}
	}
}
