/*
 * Runs each action body, given as an Executor or AjaxExecutor lambda, inside shared login checks,
 * an optional preparation hook and translation of exceptions into results. Every public execute
 * and executeAjax overload ends in executeAction. It checks the session, then the session's
 * LoginValidator, then isUserValid, then calls prepareBeforeExecute and finally the executor.
 * Caught exceptions go to the handle methods, which branch on the shared mAjaxResult field. A page
 * request gets ActionErrors saved in the request and the result "error". An ajax request gets an
 * error key set on mAjaxResult, the JSON result is written straight to the response, and the
 * returned result is null.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.LoginValidator;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;

/**
 * Struts2 actions should extend this class in order to get LUI specific behavior like login checks, handling internal
 * server exceptions, etc.
 */
@SuppressWarnings({"WeakerAccess","unused"})
public abstract class Struts2Action extends Struts2ActionBase {
    public static final String EXPLORER = "explorer";
    // Result returned by handleLoggedOut, and by executeAction when the container reports the
    // session as already invalidated.
    public static final String LOGGED_OUT = "loggedOut";
    public static final String PROGRESS = "progress";

    // REQUIRE_LOGIN runs both the session LoginValidator check and isUserValid.
    // ACCEPT_WITHOUT_LOGIN skips both, but a null session still ends in handleLoggedOut.
    public enum SessionMode {
        REQUIRE_LOGIN,
        ACCEPT_WITHOUT_LOGIN
    }

    public enum IgnorePrepareType {
    }

    // Turned into a result by handleStepFailedException: the custom name when one was given,
    // otherwise "input".
    public static class StepFailedException extends Exception {
        public final String mCustomInputResultName;

        public StepFailedException() {
            mCustomInputResultName = null;
        }

        public StepFailedException(String aCustomInputResultName) {
            mCustomInputResultName = aCustomInputResultName;
        }
    }

    public static class ValidationFoundErrorsException extends Exception {
    }

    // Fills the given result object. The wrapper in executeAjax writes that object to the
    // response, so implementations do not write it themselves.
    @FunctionalInterface
    public interface AjaxExecutor {
        void execute(DataAjaxResult ajaxResult) throws ActionException, InternalServerException, InvalidUsageException, SelectedMailJobNotFoundException,
                UnableToWriteToAjaxResponseException, ZXObjectStoreException, ZXRemoteException;
    }

    @FunctionalInterface
    public interface Executor {
        String execute() throws SelectedObjectNotFoundException, ActionException, InternalServerException, InvalidUsageException, StepFailedException, ZXObjectStoreException, ZXRemoteException ;
    }

    // Caught in the executeAjax wrapper, which logs the cause, sets the internal server error key
    // and still writes the result.
    public static class UnableToWriteToAjaxResponseException extends Exception {
        public UnableToWriteToAjaxResponseException(Throwable aE) {
            super(aE);
        }
    }

    // Set by executeAction only after the login checks pass. It is null for page requests, and
    // every handler uses that to choose between the error page and a JSON error.
    private DataAjaxResult mAjaxResult;

    // Returns the first message recorded for the field, or "" when there are no field errors or
    // none for this field.
    public String getFieldError(String field) {
        @SuppressWarnings("unchecked") Map<String, List<String>> errors = getFieldErrors();
        return errors != null && errors.get(field) != null ? errors.get(field).get(0) : "";
    }

    // Second login check, made after the session LoginValidator passes; false is raised as an
    // InvalidUsageException and handled the same way.
    public abstract boolean isUserValid();

    // Receives the full text built by handleInternalServerException: header, request info when
    // assertions are enabled, and stack trace.
    protected abstract void logAndNotifyMessage(StringBuilder sb);

    // Page-request overloads: they default to REQUIRE_LOGIN and a null prepare type, and pass no
    // ajax result, so the handlers produce error-page results.
    public String execute(Executor aExecutor) {
        return executeAction(null, SessionMode.REQUIRE_LOGIN, null, aExecutor);
    }

    public String execute(SessionMode aSessionMode, Executor aExecutor) {
        return executeAction(null, aSessionMode, null, aExecutor);
    }

    public String execute(Enum<?> aPrepareIgnoreType, Executor aExecutor) {
        return executeAction(aPrepareIgnoreType, SessionMode.REQUIRE_LOGIN, null, aExecutor);
    }

    public String execute(Enum<?> aPrepareIgnoreType, SessionMode aSessionMode, Executor aExecutor) {
        return executeAction(aPrepareIgnoreType, aSessionMode, null, aExecutor);
    }

    public String executeAjax(AjaxExecutor aExecutor) {
        return executeAjax(null, aExecutor);
    }

    public String executeAjax(AjaxExecutor aExecutor, SessionMode aSessionMode) {
        return executeAjax(null, aExecutor, aSessionMode);
    }

    public String executeAjax(Enum<?> aPrepareIgnoreType, AjaxExecutor aExecutor) {
        return executeAjax(aPrepareIgnoreType, aExecutor, SessionMode.REQUIRE_LOGIN);
    }

    // Wraps the AjaxExecutor in an Executor that always returns null, because the response body is
    // written here. ZXObjectStoreException is not caught in the lambda, so it reaches
    // executeAction, which also writes the result through handleInternalServerException.
    public String executeAjax(Enum<?> aPrepareIgnoreType, AjaxExecutor aExecutor, SessionMode aSessionMode) {
        return executeAction(aPrepareIgnoreType, aSessionMode, new DataAjaxResult(), () -> {
            try {
                // Reads the field rather than a captured object; executeAction has already set it
                // to the DataAjaxResult created above.
                aExecutor.execute(mAjaxResult);
            }
            catch (UnableToWriteToAjaxResponseException e) {
                LUIMain.sLogger.log("Error executing ajax action method: " + Util.getStackTrace(e.getCause()));
                mAjaxResult.setSystemError("app.err.internalServerError");
            }
            catch (InternalServerException e) {
                handleInternalServerException(e);
                // handleInternalServerException has already written the result in ajax mode;
                // falling through would write the response a second time.
                return null;
            }
            catch (InvalidUsageException e) {
                // This handler and handleActionException only set the error key; the write below
                // sends it.
                handleInvalidUsageException(e);
            }
            catch (ActionException e) {
                handleActionException(e);
            }
            catch (SelectedMailJobNotFoundException e) {
                // In ajax mode, handleActionException throws an Error unless the wrapped exception
                // carries a single error.
                handleActionException(e.mActionException);
            }
            catch (ZXRemoteException e) {
                handleInternalServerException(new InternalServerException(e));
                return null;
            }
            try {
                AjaxActionBase.writeResultToResponse(mResponse, mAjaxResult);
            }
            catch (InternalServerException e) {
                LUIMain.sLogger.logAndNotify(e.getLogMessage("Internal server error in ajax action:"));
                try {
                    // Serialising the result failed, so a plain HTTP 500 is sent with the error
                    // key wrapped in marker strings.
                    mResponse.sendError(500, "$$$MITEVIK$$$app.err.internalServerError$$$MITEVIK$$$");
                }
                catch (IOException e1) {
                    // The session's activity backlog is passed along with the log message.
                    LUIMain.sLogger.logAndNotify("Unable to send an error response to the client: " + Util.getStackTrace(e1),
                            (ActivityBacklog) mRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
                }
            }
            return null;
        });
    }

    private String executeAction(Enum<?> aPrepareIgnoreType, SessionMode aSessionMode, DataAjaxResult aAjaxResult, Executor aExecutor) {
        // Checked before the session mode, so even ACCEPT_WITHOUT_LOGIN requests return the
        // logged-out result when there is no session.
        if (mSession == null) {
            return handleLoggedOut();
        }
        if (aSessionMode == SessionMode.REQUIRE_LOGIN) {
            LoginValidator lv = (LoginValidator) mSession.getAttribute("com.mitevik.lib.LoginForm$sessionKey");
            boolean loggedIn = lv != null && lv.isUserValid();
            if (!loggedIn) {
                // Only ajax calls that carry the LSOFTAJAX parameter get a JSON system error.
                // Other requests, even those made through executeAjax, get the logged-out result.
                if (aAjaxResult != null && mRequest.getParameter("LSOFTAJAX") != null) {
                    aAjaxResult.setSystemError("dummy.error.key");
                    try {
                        AjaxActionBase.writeResultToResponse(mResponse, aAjaxResult);
                    }
                    catch (InternalServerException e) {
                        return handleInternalServerException(e);
                    }
                    // Null because the response has already been written.
                    return null;
                }
                else {
                    return handleLoggedOut();
                }
            }
        }
        // Must be set before the executor runs, so that the handlers and the ajax lambda see ajax
        // mode.
        mAjaxResult = aAjaxResult;
        try {
            if (aSessionMode == SessionMode.REQUIRE_LOGIN) {
                if (!isUserValid()) {
                    throw new InvalidUsageException();
                }
            }
            // Runs after the login checks and inside the try, so its exceptions go through the
            // same handlers as those from the executor.
            prepareBeforeExecute(aPrepareIgnoreType);
            return aExecutor.execute();
        }
        catch (InternalServerException e) {
            return handleInternalServerException(e);
        }
        catch (SelectedObjectNotFoundException e) {
            // Unwraps the ActionException carried by the not-found exception.
            return handleActionException(e.mActionException);
        }
        catch (InvalidUsageException e) {
            String result = handleInvalidUsageException(e);
            // In ajax mode the handler has only set the error key, so it is written here; for page
            // requests this call does nothing.
            writePendingAjaxResult();
            return result;
        }
        catch (ActionException e) {
            String result = handleActionException(e);
            writePendingAjaxResult();
            return result;
        }
        catch (StepFailedException e) {
            return handleStepFailedException(e);
        }
        catch (IllegalStateException e) {
            String message = e.getMessage();
            // The container can throw this once the session has been invalidated during the
            // request. It is mapped to LOGGED_OUT, and any other IllegalStateException is
            // rethrown.
            if (message != null && message.contains("Session already invalidated")) {
                return LOGGED_OUT;
            }
            else {
                throw e;
            }
        }
        catch (ZXObjectStoreException | ZXRemoteException e) {
            // Storage and remote failures are reported as internal server errors.
            return handleInternalServerException(new InternalServerException(e));
        }
    }

    // Hook for subclasses, called with the prepare type passed to execute; the base version does
    // nothing.
    public void prepareBeforeExecute(Enum<?> aPrepareIgnoreType) throws InvalidUsageException, InternalServerException, ActionException {
        // derived classes can override
    }

    protected String handleLoggedOut() {
        return LOGGED_OUT;
    }

    // Does nothing for page requests. A failed write is logged and notified rather than rethrown,
    // because this already runs inside error handling.
    private void writePendingAjaxResult() {
        if (mAjaxResult != null) {
            try {
                AjaxActionBase.writeResultToResponse(mResponse, mAjaxResult);
            }
            catch (InternalServerException e) {
                LUIMain.sLogger.logAndNotify("Unable to write error information to ajax response: " + Util.getStackTrace(e));
            }
        }
    }

    protected String handleStepFailedException(StepFailedException aE) {
        return aE.mCustomInputResultName == null ? "input" : aE.mCustomInputResultName;
    }

    // Logs to the session activity log. A page request gets the invalidUsage, header and footer
    // keys and a continue target of "home". An ajax request only gets the key set, so the caller
    // must write the result.
    protected String handleInvalidUsageException(InvalidUsageException aE) {
        LUIMain.sLogger.logSessionActivity(mSession,
                "Invalid parameters in request (probably caused by manually supplied or invalid URL): " + Util.getStackTrace(aE));
        if (mAjaxResult == null) {
            ActionErrors errors = new ActionErrors();
            errors.add("errors", new ActionError("app.err.invalidUsage"));
            errors.add("header", new ActionError("app.err.header"));
            errors.add("footer", new ActionError("app.err.footer"));
            ExceptionAwareAction.saveErrorsInRequest(mRequest, errors);
            mRequest.setAttribute("errorConfirmForward", "home");
            return "error";
        }
        else {
            mAjaxResult.setSystemError("app.err.invalidUsage");
            return null;
        }
    }

    protected String handleInternalServerException(InternalServerException aE) {
        StringBuilder logString = new StringBuilder();
        logString.append("Severe internal exception occurred. Please contact Acme Software support and supply this log file.");
        // Written as an assert, so request parameter info is appended only when assertions are
        // enabled.
        assert (DevelopmentUtilLib.logRequestParameterInfo(logString, mRequest));
        logString.append("\r\nError was:\r\n");
        logString.append(Util.getStackTrace(aE));
        logAndNotifyMessage(logString);
        if (mAjaxResult == null) {
            ActionErrors errors = new ActionErrors();
            errors.add("errors", new ActionError("app.err.internalServerError"));
            // The exception may override the header and footer message keys and the continue
            // forward; each falls back to the default key or "home".
            errors.add("header", new ActionError((aE.getmHeaderKey() != null) ? aE.getmHeaderKey() : "app.err.header"));
            errors.add("footer", new ActionError((aE.getmFooterKey() != null) ? aE.getmFooterKey() : "app.err.footer"));
            ExceptionAwareAction.saveErrorsInRequest(mRequest, errors);
            mRequest.setAttribute("errorConfirmForward",
                    (aE.getmContinueForward() != null) ? aE.getmContinueForward().getName() : "home");
            return "error";
        }
        else {
            mAjaxResult.setSystemError("app.err.internalServerError");
            // Unlike the other handlers, this one writes the ajax result itself, which is why
            // callers return right after it without writing again.
            writePendingAjaxResult();
            return null;
        }
    }

    // A full error list from the exception replaces the empty list; otherwise its single error is
    // used, or internalServerError when neither is present. Header and footer are then added to
    // whichever list is used; a prefix "orders" gives the keys "orders.header" and
    // "orders.footer".
    protected String handleActionException(ActionException aE) {
        if (mAjaxResult == null) {
            ActionErrors errors = new ActionErrors();
            ActionErrors actionErrors = aE.getmErrorList();
            if (actionErrors != null) {
                errors = actionErrors;
            }
            else {
                ActionError singleError = aE.getmSingleError();
                if (singleError != null) {
                    errors.add("errors", singleError);
                }
                else {
                    errors.add("errors",
                            new ActionError("app.err.internalServerError"));
                }
            }
            errors.add("header",
                    new ActionError((aE.getmHeaderFooterKeyPrefix() != null) ? aE.getmHeaderFooterKeyPrefix() + ".header" : "app.err.header"));
            errors.add("footer",
                    new ActionError((aE.getmHeaderFooterKeyPrefix() != null) ? aE.getmHeaderFooterKeyPrefix() + ".footer" : "app.err.footer"));
            ExceptionAwareAction.saveErrorsInRequest(mRequest, errors);
            ActionForward continueForward = aE.getmContinueForward();
            if (continueForward == null) {
                mRequest.setAttribute("errorConfirmForward", "home");
            }
            else {
                // A named forward is stored as errorConfirmForward; a forward without a name is
                // stored by its path as errorConfirmUrl instead.
                if (continueForward.getName() != null) {
                    mRequest.setAttribute("errorConfirmForward", continueForward.getName());
                }
                else {
                    mRequest.setAttribute("errorConfirmUrl", continueForward.getPath());
                }
            }
            return "error";
        }
        else {
            // Ajax requests only support a single error key, which becomes the system error. The
            // null result means the caller writes the response.
            if (aE.getmSingleError() != null) {
                mAjaxResult.setSystemError(aE.getmSingleError().getKey());
                return null;
            }
            else { // a complete error list is not handled for ajax requests
                throw new Error("Unsupported case: Action exception w/o single error");
            }
        }
    }
}
