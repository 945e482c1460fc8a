package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProgressControllerAction
        extends ExceptionAwareAction
{
    public static final String REDIRECT_TO_SUCCESS = "REDIRECT_TO_SUCCESS";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward performAction(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest,
                                       HttpServletResponse aResponse)
            throws InternalServerException, IOException, ServletException, ActionException, InvalidUsageException
    {
        // A missing reporter means there is no running operation for this session.
        ProgressReporter reporter = (ProgressReporter)aRequest.getSession().getAttribute(ProgressReporter.SESSION_KEY);
        if (reporter == null)
            throw new InvalidUsageException();

        // Exception-type failures are thrown from here before any forward is chosen. Saved errors
        // apply only to reporter-level failures.
        Pair<ActionErrors, ActionForward> pair = handleErrorsOrFailures(reporter);
        ActionErrors errors = pair.mFirst;
        if (errors != null)
            saveErrors(aRequest, errors);
        ActionForward forward = pair.mSecond;

        // When the reporter is not failed, any forward returned above is replaced by a redirect to
        // the "progress" forward.
        if (!reporter.isFailed()) {
            //
            // otherwise we must determine the target forward or URL
            //
            // first check if it's forward that is requested
            ActionForward successForward = (ActionForward)reporter.getAttribute(ProgressReporter.SUCCESS_FORWARD_KEY);
            // A success forward takes priority over a success URL. Its path is appended as the
            // value of the REDIRECT_TO_SUCCESS parameter, and the second argument makes this a
            // redirect.
            if (successForward != null) {
                // redirect to the progress forward, passing the encoded success forward path as parameter
                forward = new ActionForward(aMapping.findForward("progress").getPath()
                        + "?" + REDIRECT_TO_SUCCESS + "=" + Util.encodeURLString(successForward.getPath()),
                        true);
            } else {
                // redirect to the progress forward, passing the encoded success URL as parameter
                forward = new ActionForward(aMapping.findForward("progress").getPath()
                        + "?" + REDIRECT_TO_SUCCESS + "=" + Util.encodeURLString((String)reporter.getAttribute(
                        ProgressReporter.SUCCESS_URL_KEY)),
                        true);
            }
        }
        return forward;
    }

    /**
     * Turns the reporter's failure state into errors and a forward, or rethrows. Returns (null,
     * null) when there is no failure exception and the reporter is not failed.
     */
    public static Pair<ActionErrors, ActionForward> handleErrorsOrFailures(ProgressReporter aReporter)
            throws ActionException, InvalidUsageException, InternalServerException
    {
        ActionErrors errors = null;
        ActionForward forward = null;
        // failure points at any kind of exception - at first we need to determine which one
        Throwable tFailure = (Throwable)aReporter.getAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY);
        // With no exception but a failed status, the errors were stored on the reporter directly.
        if (tFailure == null || tFailure instanceof ActionUserInputException) {
            // failure status means an error situation
            //
            if (aReporter.isFailed()) {
                if (tFailure == null) {
                    // private failure reporting
                    errors = (ActionErrors)(aReporter.getAttribute(ProgressReporter.FAILURE_ERRORS_KEY));
                } else {
                    ActionUserInputException actionUserInputException = (ActionUserInputException)tFailure;
                    //
                    // user errors
                    //
                    errors = actionUserInputException.getmErrorList();
                    if (errors == null) {
                        errors = new ActionErrors();
                        // An exception with only a single error is wrapped into a fresh list under
                        // the "errors" key.
                        errors.add("errors", actionUserInputException.getmSingleError());
                    }

                    // ensure the header and footer texts present
                    if (!errors.get("header").hasNext()) {
                        // With key prefix "wiz", the header key is "wiz.header". Without a prefix,
                        // it is "app.err.header".
                        errors.add("header", new ActionError(actionUserInputException.getmHeaderFooterKeyPrefix() != null ?
                                actionUserInputException.getmHeaderFooterKeyPrefix() + ".header" : "app.err.header"));
                    }
                    if (!errors.get("footer").hasNext()) {
                        errors.add("footer", new ActionError(actionUserInputException.getmHeaderFooterKeyPrefix() != null ?
                                actionUserInputException.getmHeaderFooterKeyPrefix() + ".footer" : "app.err.footer"));
                    }

                    // try to get last location from the exception info
                    forward = actionUserInputException.getmContinueForward();
                }

                // if not specified by the exception - try failure forward first
                if (forward == null) {
                    // Lookup order: the exception's continue forward, then the failure forward,
                    // then the failure URL.
                    forward = (ActionForward)aReporter.getAttribute(ProgressReporter.FAILURE_FORWARD_KEY);
                    // or failure URL next to try
                    if (forward == null) {
                        // use the standard failure handler
                        forward = new ActionForward((String)aReporter.getAttribute(ProgressReporter.FAILURE_URL_KEY));
                    }
                }

                // keep only the path of the failure forward
                forward = new ActionForward(forward.getPath());
            }
            // otherwise there's nothing to do - errors are not set and we'll forward to the reported target
        } else if (tFailure instanceof ActionException) {
            throw (ActionException)tFailure;
        } else if (tFailure instanceof InvalidUsageException) {
            throw (InvalidUsageException)tFailure;
        } else if (tFailure instanceof InternalServerException) {
            // The stored log message is added to the existing exception rather than replacing it.
            String logMessage = (String)aReporter.getAttribute(ProgressReporter.FAILURE_LOG_MESSAGE);
            if (logMessage != null) {
                ((InternalServerException)tFailure).addLogMessage(logMessage);
            }
            throw (InternalServerException)tFailure;
        } else if (tFailure instanceof WizardAction.LeavePageException) {
            // Leaving a page is not treated as an error. No errors are returned, only the
            // exception's target forward.
            return new Pair<ActionErrors, ActionForward>(null,((WizardAction.LeavePageException)tFailure).getmTargetForward());
        } else if (tFailure instanceof Exception) {
            // other exception - treat it as Internal error
            String logMessage = (String)aReporter.getAttribute(ProgressReporter.FAILURE_LOG_MESSAGE);
            if (logMessage == null)
                logMessage = "[internal server error]";
            throw new InternalServerException(logMessage, tFailure);
        } else {
            // not an exception - wrap the throwable into an internal error
            String logMessage = (String)aReporter.getAttribute(ProgressReporter.FAILURE_LOG_MESSAGE);
            if (logMessage == null)
                logMessage = "[internal server error]";
            // Throwables that are not Exceptions, such as Errors, are wrapped in an Exception
            // before being passed on.
            throw new InternalServerException(logMessage, new Exception(tFailure));
        }

        return new Pair<ActionErrors, ActionForward>(errors, forward);
    }
}
