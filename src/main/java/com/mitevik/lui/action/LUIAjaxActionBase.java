package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.AjaxActionInfoProvider;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lui.LUIMain;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * LUI-specific variant of {@link AjaxActionBase}.
 *
 */
public abstract class LUIAjaxActionBase extends AjaxActionBase {

	/**
	 * the parameter key for an ID identifying the request
	 */
	public static final String REQUEST_ID = "requestId";

	/**
	 * Creates a new instance.
	 */
	protected LUIAjaxActionBase () {
		// All subclasses use the same InfoProvider, so every LUI Ajax action shares the same
		// logger and error keys.
		super (new InfoProvider());
	}

	/**
	 * Returns the relevant logger and logger-aware object,
	 * and the keys for internal/invalid error responses.
	 */
	public static class InfoProvider implements AjaxActionInfoProvider {

		/** {@inheritDoc} */
		@Override
		public EMailNotifyLogger getLogger() {
			return LUIMain.sLogger;
		}

		/** {@inheritDoc} */
		@Override
		public LoggingAwareObject getLoggingObject (HttpServletRequest inRequest) {
			// getSession creates a session if the request has none.
			return ExceptionAwareAction.getLoggingAwareObject(inRequest.getSession());
		}

		/** {@inheritDoc} */
		@Override
		public String getInternalServerErrorKey() {
			// These are message keys, not message texts.
			return "app.err.internalServerError";
		}

		/** {@inheritDoc} */
		@Override
		public String getInvalidUsageErrorKey() {
			return "app.err.invalidUsage";
		}

		/** {@inheritDoc} */
		@Override
		public ServletContext getServletContext() {
			return LUIMain.getContext();
		}
	}
}
