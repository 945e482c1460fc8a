package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts2.Struts2ModelDrivenAction;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the logged-in administrator from the session once, when the request is injected.
 */
public abstract class HUBStruts2ModelDrivenAction<T> extends Struts2ModelDrivenAction<T> {
	protected Administrator mAdministrator;

	@Override
	public void setServletRequest(HttpServletRequest request) {
		super.setServletRequest(request);

		// Null when no administrator is logged in, which isUserValid reports.
		mAdministrator = (Administrator) mSession.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
		mBundle = RegistryHub.getBundle(mSession);
	}

	public boolean isUserValid() {
		return mAdministrator != null;
	}

	/**
	 * Logs and notifies an action-related message by the currently logged in administrator.
	 *
	 * @param aMessage The message.
	 */
	protected void logAndNotifyMessage(StringBuilder aMessage) {
		// The message is attributed to mAdministrator, which may be null.
		RegistryHub.sLogger.logAndNotify(mAdministrator, aMessage.toString());
	}

	/**
	 * Passes the EMailNotifyLogger stored in RegistryHub.
	 *
	 * @return A reference to RegistryHub's EMailNotifyLogger.
	 */
	protected EMailNotifyLogger getLogger() {
		return RegistryHub.sLogger;
	}
}
