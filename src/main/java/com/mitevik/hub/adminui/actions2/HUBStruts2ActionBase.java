package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;

/**
 * Extension of Struts2ActionBase, specifically for HubAdmin. Runs action code and turns its exceptions into error
 * pages.
 */
public class HUBStruts2ActionBase extends Struts2ActionBase {
	/**
	 * Result returned when the session is missing or has no login entry.
	 */
	public static final String LOGGED_OUT					=	"loggedOut"			;

	@Override
	public void setServletRequest(HttpServletRequest request) {
		super.setServletRequest(request);

		// Runs after super.setServletRequest, which must have set mSession for the bundle lookup.
		mBundle = RegistryHub.getBundle(mSession);
	}

	@FunctionalInterface
	public static interface Executor {
		public String execute() throws InternalServerException, InvalidUsageException, ActionException, ActionUserInputException, StepFailedException;
	}

	/**
	 * Carries no message. The caller has already recorded its errors on the action, and execute()
	 * turns this into INPUT.
	 */
	public static class StepFailedException extends Exception {
	}

	/**
	 * The steps run in a fixed order: login check, prepareBeforeExecute, then the action body.
	 * Each known exception maps to a result. The outer catch also covers runtime errors and
	 * failures inside the handlers themselves.
	 */
	public String execute(Executor aExecutor) {
		try {
			try {
				// Checked before prepareBeforeExecute, so subclass preparation never runs without
				// a logged-in session.
				if (mSession == null || mSession.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
					// Log back in.
					return LOGGED_OUT;
				}

				prepareBeforeExecute();

				return aExecutor.execute();
			}
			catch (InternalServerException e) {
				// Send an error and redirect to home.
				return handleInternalServerException(this, e);
			}
			catch (InvalidUsageException e) {
				// We're not supposed to see this (not following the proper wizard/menu sequence?). Go back to home.
				return handleInvalidUsageException();
			}
			catch (ActionException e) {
				return handleActionException(e);
			}
			catch (ActionUserInputException e) {
				return handleActionUserInputException(e);
			}
			catch (StepFailedException step) {
				// There was an error in the user input. Just return control to the calling action (input).
			}

			// Only reached through StepFailedException, because every other path returns earlier.
			return INPUT;
		}
		catch (Throwable t) {
			return handleThrowable(t);
		}
	}

	/**
	 * A way for subclasses to do things before executing the code passed into the {@code execute} method. Here, they can
	 * e.g. throw {@link InvalidUsageException} if something about the context's state is unexpected.
	 */
	public void prepareBeforeExecute() throws InvalidUsageException, ActionException {
	}

	/**
	 * An error list takes precedence over a single error, and the generic internal error is the
	 * fallback. Header and footer are added only if absent. The result is INPUT, not ERROR, so the
	 * user stays on the form.
	 */
	private String handleActionUserInputException(ActionUserInputException aActionUserInputException) {
		// There was an error in the user input. Surface that error message.
		ActionErrors errorsToSurface = new ActionErrors();
		ActionErrors errors = aActionUserInputException.getmErrorList();

		if (errors != null) {
			errorsToSurface = errors;
		}
		else {
			ActionError error = aActionUserInputException.getmSingleError();

			if (error != null) {
				errorsToSurface.add("errors", error);
			}
			else {
				errorsToSurface.add("errors", new ActionError("app.err.internalServerError"));
			}
		}

		String prefix = aActionUserInputException.getmHeaderFooterKeyPrefix();

		if (prefix == null) {
			prefix = "app.err";
		}

		if (!errorsToSurface.get("header").hasNext()) {
			errorsToSurface.add("header", new ActionError(prefix + ".header"));
		}

		if (!errorsToSurface.get("footer").hasNext()) {
			errorsToSurface.add("footer", new ActionError(prefix + ".footer"));
		}

		ExceptionAwareAction.saveErrorsInRequest(mRequest, errorsToSurface);

		return INPUT;
	}

	private String handleInvalidUsageException() {
		// Save the error in the request, set return-home forward and redirect to error page.
		ActionErrors errors = new ActionErrors();
		errors.add("errors", new ActionError("app.err.invalidUsage"));
		errors.add("header", new ActionError("app.err.header"));
		errors.add("footer", new ActionError("app.err.footer"));

		ExceptionAwareAction.saveErrorsInRequest(mRequest, errors);

		mRequest.setAttribute("errorConfirmForward", "home");

		return ERROR;
	}

	/**
	 * Unlike user input errors, header and footer are always added here. A named forward takes
	 * precedence over a path, and no forward at all means the page returns home.
	 */
	private String handleActionException(ActionException aActionException) {
		// There was a non-specific error in the action. Handle that step's error message.
		ActionErrors errorsToSurface = new ActionErrors();
		ActionErrors errors = aActionException.getmErrorList();

		if (errors != null) {
			errorsToSurface = errors;
		}
		else {
			ActionError error = aActionException.getmSingleError();

			if (error != null) {
				errorsToSurface.add("errors", error);
			}
			else {
				errorsToSurface.add("errors", new ActionError("app.err.internalServerError"));
			}
		}

		errorsToSurface.add("header", new ActionError(aActionException.getmHeaderFooterKeyPrefix() != null ? aActionException.getmHeaderFooterKeyPrefix() + ".header" : "app.err.header"));
		errorsToSurface.add("footer", new ActionError(aActionException.getmHeaderFooterKeyPrefix() != null ? aActionException.getmHeaderFooterKeyPrefix() + ".footer" : "app.err.footer"));

		ExceptionAwareAction.saveErrorsInRequest(mRequest, errorsToSurface);

		ActionForward forward = aActionException.getmContinueForward();

		if (forward == null) {
			mRequest.setAttribute("errorConfirmForward", "home");
		}
		else {
			if (forward.getName() != null) {
				mRequest.setAttribute("errorConfirmForward", forward.getName());
			}
			else {
				mRequest.setAttribute("errorConfirmURL", forward.getPath());
			}
		}

		return ERROR;
	}

	/**
	 * For all exceptions not handled otherwise: Save the error in the request and redirect to the standard "return to
	 * home" error page.
	 *
	 * @param aThrowable The original throwable
	 */
	private String handleThrowable(Throwable aThrowable) {
		RegistryHub.sLogger.logAndNotify("Severe internal exception occurred. Please contact L-Soft support and supply this log file\r\n" + Util.getStackTrace(aThrowable), (ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY));

		// Try to save the error in the request + redirect to error page from there.
		ActionErrors errors = new ActionErrors();

		errors.add("errors", new ActionError("app.err.internalServerError"));
		errors.add("header", new ActionError("app.err.header"));
		errors.add("footer", new ActionError("app.err.footer"));

		ExceptionAwareAction.saveErrorsInRequest(mRequest, errors);

		mRequest.setAttribute("errorConfirmForward", "home");

		return ERROR;
	}

	/**
	 * Uses the action passed in rather than this instance's fields for the session and request.
	 */
	private String handleInternalServerException(HUBStruts2ActionBase aAction, InternalServerException aInternalServerException) {
		aInternalServerException.logException(
				RegistryHub.sLogger,
				(ActivityBacklog) aAction.getmSession().getAttribute(SessionActivityBacklog.SESSION_KEY),
				"Severe internal exception occurred. Please contact L-Soft support and supply this log file");

		// Try to save the error in the request + redirect to error page from there.
		ActionErrors errors = new ActionErrors();
		errors.add("errors", new ActionError("app.err.internalServerError"));
		errors.add("header", new ActionError(aInternalServerException.getmHeaderKey() != null ? aInternalServerException.getmHeaderKey() : "app.err.header"));
		errors.add("footer", new ActionError(aInternalServerException.getmFooterKey() != null ? aInternalServerException.getmFooterKey() : "app.err.footer"));

		ExceptionAwareAction.saveErrorsInRequest(aAction.getmRequest(), errors);
		aAction.getmRequest().setAttribute("errorConfirmForward", "home");

		return ERROR;
	}

}
