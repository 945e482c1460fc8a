/*
 * Makes model creation failure-tolerant: getModel calls the subclass's getModelExceptionAware,
 * records any throwable instead of letting it escape, and marks the model valid only when a
 * non-null model came back. Every execute and executeAjax overload forwards to Struts2Action only
 * while that flag is set and otherwise returns Action.ERROR. prepareBeforeExecute then rethrows
 * the recorded failure for counter-valid requests, so getModel must run before either; mModelValid
 * starts false.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.TreeViewActionBase;
import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ModelDriven;

import java.sql.SQLException;

public abstract class Struts2ModelDrivenActionBase<T> extends Struts2Action implements ModelDriven<T> {

	protected Throwable mExceptionDuringGetModel;
	private boolean mModelValid;

	protected abstract EMailNotifyLogger getLogger();

	/**
	 * Thrown by a subclass to give up on building the model; it is recorded but not logged.
	 */
	public static class GetModelAbortedException extends Exception {
	}

	public T getModel() {

		try {
			// Cleared first so a failure from an earlier call on this instance cannot carry into
			// this one.
			mExceptionDuringGetModel = null;

			Object model = getModelExceptionAware();
			// Set only on the success path; after an exception the flag keeps its prior value,
			// which is false on a fresh instance.
			mModelValid = model != null;
			return (T) model;
		} catch (GetModelAbortedException e) {
			mExceptionDuringGetModel = e;
		} catch (InvalidUsageException e) {
			mExceptionDuringGetModel = e;
		} catch (InternalServerException e) {
			mExceptionDuringGetModel = e;
			// Internal, SQL and object-store failures are logged and sent through the notify
			// logger; usage and abort failures above are recorded silently.
			logException(e);
		} catch (SQLException e) {
			mExceptionDuringGetModel = e;
			logException(e);
		} catch (ZXObjectStoreException e) {
			mExceptionDuringGetModel = e;
			logException(e);
		} catch (Throwable t) {
			mExceptionDuringGetModel = t;
			// if we are logged in, log exception

			if (mSession.getAttribute("com.mitevik.lib.LoginForm$sessionKey") != null) {
				logException(t);
			}
		}

		return null;
	}

	public String execute(Struts2Action.Executor executor) {
		if (mModelValid) {
			return super.execute(executor);
		}

		return Action.ERROR;
	}

	@Override
	public String execute(Struts2Action.SessionMode sessionMode, Struts2Action.Executor executor) {
		if (mModelValid) {
			return super.execute(sessionMode, executor);
		}

		return Action.ERROR;
	}

	@Override
	public String execute(final Enum<?> aActionCode, final Struts2Action.Executor executor) {
		if (mModelValid) {
			return super.execute(aActionCode, executor);
		}

		return Action.ERROR;
	}

	@Override
	public String execute(final Enum<?> aActionCode, final Struts2Action.SessionMode sessionMode, final Struts2Action.Executor executor) {
		if (mModelValid) {
			return super.execute(aActionCode, sessionMode, executor);
		}

		return Action.ERROR;
	}

	@Override
	public String executeAjax(Struts2Action.AjaxExecutor executor) {
		if (mModelValid) {
			return super.executeAjax(executor);
		}
		return Action.ERROR;
	}

	@Override
	public String executeAjax(Struts2Action.AjaxExecutor executor, Struts2Action.SessionMode sessionMode) {
		if (mModelValid) {
			return super.executeAjax(executor, sessionMode);
		}
		return Action.ERROR;
	}

	public String executeAjax(final Enum<?> aActionCode, final Struts2Action.AjaxExecutor executor) {
		if (mModelValid) {
			return super.executeAjax(aActionCode, executor);
		}
		return Action.ERROR;
	}

	@Override
	public String executeAjax(final Enum<?> aActionCode, final Struts2Action.AjaxExecutor executor, final Struts2Action.SessionMode sessionMode) {
		if (mModelValid) {
			return super.executeAjax(aActionCode, executor, sessionMode);
		}
		return Action.ERROR;
	}

	private void logException(Throwable e) {
		ActivityBacklog backlog = null;
		// The session's activity backlog, if there is one, goes with the stack trace to the
		// subclass's logger.
		if (mSession != null) {
			backlog = (ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY);
		}

		this.getLogger().logAndNotify("Severe internal exception occurred. Please contact L-Soft support and supply this log file\r\n" +
		 Util.getStackTrace(e), backlog);
	}

	protected abstract T getModelExceptionAware()
		throws
		ZXObjectStoreException,
		InternalServerException,
		SQLException,
		GetModelAbortedException,
		InvalidUsageException;


    public Throwable getExceptionDuringGetModel() { return mExceptionDuringGetModel; }

	@Override
	public void prepareBeforeExecute(Enum<?> aActionCode) throws InvalidUsageException, InternalServerException, ActionException {
		// With a recorded failure the superclass preparation is skipped; if the request counter is
		// not valid the failure is dropped and the method returns normally.
		if (mExceptionDuringGetModel != null) {
			// it is dangerous to use this model!

			if (TreeViewActionBase.isCounterInRequestValid(mRequest)) {
				// if counter match then it is the appropriate form submission, throw exception inside
				if (mExceptionDuringGetModel instanceof InvalidUsageException) {
					throw (InvalidUsageException) mExceptionDuringGetModel;
				} else if (mExceptionDuringGetModel instanceof InternalServerException) {
					throw (InternalServerException) mExceptionDuringGetModel;
				} else {
					// Failures that are neither usage nor internal-server errors are wrapped,
					// keeping the original as cause.
					throw new InternalServerException("Error executing action", mExceptionDuringGetModel);
				}
			}
		} else {
			super.prepareBeforeExecute(aActionCode);
		}
	}
}
