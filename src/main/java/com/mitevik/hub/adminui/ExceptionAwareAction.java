/*
 * Gives admin actions one shared entry point: perform runs the subclass's performAction under a
 * single global lock and maps each kind of exception to stored Struts errors and a forward.
 * User-input errors go back to the form or to a continue path. Action errors and internal errors
 * go to the error forward, and anything unexpected is logged and notified first. The static
 * helpers build header, body and footer error entries and can be reused outside perform.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Runs the actions one at a time and turns their exceptions into error pages.<BR>
 * The subclasses simply override performAction().
 */
public abstract class ExceptionAwareAction extends Action	{

	/**
	 * Static, so one lock is shared by every subclass and instance, and only one performAction
	 * runs at a time within this class loader.
	 */
	private static final Object ACTION_SYNC = new Object();

	public ExceptionAwareAction() {
	}

	@Override
	public ActionForward perform (
		final ActionMapping aActionMapping, 
		final ActionForm aActionForm, 
		final HttpServletRequest aRequest, 
		final HttpServletResponse aResponse)
	throws IOException, ServletException	{

		try	{
			synchronized (ACTION_SYNC)	{
				return performAction(aActionMapping, aActionForm, aRequest, aResponse);
			}
		}	catch (InternalServerException isex)	{
			handleInternalServerException(aRequest, isex);
			return aActionMapping.findForward("error");
		}   		catch (InvalidUsageException uex)	{
			ActionErrors errors = new ActionErrors();

			errors.add("errors", new ActionError("app.err.invalidUsage"));
			errors.add("header", new ActionError("app.err.header"));
			errors.add("footer", new ActionError("app.err.footer"));

			saveErrorsInRequest(aRequest, errors);

			return aActionMapping.findForward("error");
		}   		catch (ActionUserInputException uex) {
			ActionErrors errors = new ActionErrors();
			ActionErrors errorsRec = uex.getmErrorList();

			// A full error list wins over a single error; when the exception has neither, a
			// generic internal error is shown.
			if (errorsRec != null) {
				errors = errorsRec;
			}
			else {
				ActionError singleError = uex.getmSingleError();
				if (singleError != null) {
					errors.add("errors", singleError);
				}
				else {
					errors.add("errors", new ActionError("app.err.internalServerError"));
				}
			}

			String headerFooterKeyPrefix = uex.getmHeaderFooterKeyPrefix();

			// Header and footer keys are built from the prefix, which defaults to app.err and
			// gives app.err.header and app.err.footer; each is added only when the list has no
			// entry for it yet.
			if (headerFooterKeyPrefix == null) {
				headerFooterKeyPrefix = "app.err";
			}

			if (!errors.get("header").hasNext()) {
				errors.add("header", new ActionError(headerFooterKeyPrefix + ".header"));
			}

			if (!errors.get("footer").hasNext()) {
				errors.add("footer", new ActionError(headerFooterKeyPrefix + ".footer"));
			}

			saveErrorsInRequest(aRequest, errors);

			ActionForward continueForward = uex.getmContinueForward();

			ActionForward forward;

			if (continueForward == null) {
				forward = new ActionForward(aActionMapping.getInput());
			}
			else {	
				// Only the path of the continue forward is kept, wrapped in a new forward.
				forward = new ActionForward(continueForward.getPath());
			}

			return forward;
		}   		catch (ActionException aex) {

			handleActionException(aActionMapping, aRequest, aex);

			return aActionMapping.findForward("error");
		}	catch (Throwable t)	{
			RegistryHub.sLogger.logAndNotify("Severe internal exception occurred. Please contact Acme Support and supply this log file\r\n" + Util.getStackTrace(t), (ActivityBacklog)aRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));

			ActionErrors errors = new ActionErrors();

			errors.add("errors", new ActionError("app.err.internalServerError"));
			errors.add("header", new ActionError("app.err.header"));
			errors.add("footer", new ActionError("app.err.footer"));

			saveErrorsInRequest(aRequest, errors);

			return aActionMapping.findForward("error");
		}
	}

	abstract public ActionForward performAction(final ActionMapping aActionMapping, final ActionForm aActionForm, final HttpServletRequest aRequest, final HttpServletResponse aResponse)
	throws IOException, ServletException, ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException, ZXRemoteException;

	/**
	 * Logs the exception with the session's activity backlog, then stores a generic error whose
	 * header key comes from the exception when it has one.
	 */
	public static void handleInternalServerException(final HttpServletRequest aRequest, final InternalServerException isex) {
		isex.logException(RegistryHub.sLogger, (ActivityBacklog)aRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY), "Severe internal exception occurred. Please contact Acme support and supply this log file");

		ActionErrors errors = new ActionErrors();

		errors.add("errors", new ActionError("app.err.internalServerError"));

		String headerKey = isex.getmHeaderKey();

		if (headerKey == null) {
			headerKey = "app.err.header";
		}

		errors.add("header", new ActionError(headerKey));
		errors.add("footer", new ActionError("app.err.footer"));

		saveErrorsInRequest(aRequest, errors);
	}

	/**
	 * Builds the errors the same way as the user-input handler, then tells the error page where to
	 * go next. A named continue forward becomes errorConfirmForward, an unnamed one becomes
	 * errorConfirmURL with its path, and no forward at all becomes errorConfirmForward home.
	 */
	public static void handleActionException(final ActionMapping aActionMapping, final HttpServletRequest aRequest, final ActionException aex) {
		ActionErrors errors = new ActionErrors();

		ActionErrors errorsRec = aex.getmErrorList();

		if (errorsRec != null) {
			errors = errorsRec;
		}   			else {
			ActionError singleError = aex.getmSingleError();
			if (singleError != null) {
				errors.add("errors", singleError);
			}   				else {
				errors.add("errors", new ActionError("app.err.internalServerError"));
			}
		}

		String headerFooterKeyPrefix = aex.getmHeaderFooterKeyPrefix();

		if (headerFooterKeyPrefix == null) {
			headerFooterKeyPrefix = "app.err";
		}

		if (!errors.get("header").hasNext()) {
			errors.add("header", new ActionError(headerFooterKeyPrefix + ".header"));
		}

		if (!errors.get("footer").hasNext()) {
			errors.add("footer", new ActionError(headerFooterKeyPrefix + ".footer"));
		}

		saveErrorsInRequest(aRequest, errors);

		if (aex.getmContinueForward() != null) {
			if (aex.getmContinueForward().getName() != null) {
				aRequest.setAttribute("errorConfirmForward", aex.getmContinueForward().getName());
			}   			else {
				aRequest.setAttribute("errorConfirmURL", aex.getmContinueForward().getPath());
			}
		}   		else {
			aRequest.setAttribute("errorConfirmForward", "home");
		}
	}

	/**
	 * Stores the errors under the request attribute Struts uses for action errors; a null or empty
	 * list removes that attribute, so earlier errors are not shown.
	 */
	public static void saveErrorsInRequest(
		final HttpServletRequest aRequest, 
		final ActionErrors aErrors)	{
		if (aErrors == null || aErrors.empty()) {
			aRequest.removeAttribute("org.apache.struts.action.ERROR");
		}   		else {
			aRequest.setAttribute("org.apache.struts.action.ERROR", aErrors);
		}
	}


}
