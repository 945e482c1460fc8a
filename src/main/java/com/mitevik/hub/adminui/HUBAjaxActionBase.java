/*
 * Gives the Ajax action base a provider wired to the hub: the shared hub logger, the app error
 * keys for invalid usage and internal errors, no servlet context and no per-request logging
 * object.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.AjaxActionInfoProvider;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public abstract class HUBAjaxActionBase extends AjaxActionBase {

	protected HUBAjaxActionBase() {
		super(new AjaxActionInfoProvider() {

			@Override
			public ServletContext getServletContext() {
				// Any caller asking this provider for the servlet context gets
				// UnsupportedOperationException.
				throw new UnsupportedOperationException();
			}
			
			@Override
			public EMailNotifyLogger getLogger() {
				return RegistryHub.sLogger;
			}
			
			@Override
			public String getInvalidUsageErrorKey() {
				return "app.err.invalidUsage";
			}
			
			@Override
			public String getInternalServerErrorKey() {
				return "app.err.internalServerError";
			}

			@Override
			public LoggingAwareObject getLoggingObject(HttpServletRequest aRequest) {
				return null;
			}
			
		});
	}

}
