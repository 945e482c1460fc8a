/*
 * Serves as the base for model-driven Struts 2 actions, doing the same session setup as
 * LUIStruts2ActionBase. It reads the resource bundle and the current user once the superclass has
 * set mSession. It also offers log-and-notify reporting that attaches the session's activity
 * backlog.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts2.Struts2ModelDrivenAction;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;

public abstract class LUIStruts2ModelDrivenAction<T> extends Struts2ModelDrivenAction<T> {

	/**
	 * The user obtained from the session.
	 */
	protected User mCurrentUser;

	@Override
	public void setServletRequest(HttpServletRequest pServletRequest) {
		// The super call has to come first because the following lines use the mSession it sets
		// up.
		super.setServletRequest(pServletRequest);

		mBundle = LUIMain.getBundle(mSession);

		mCurrentUser = (User)mSession.getAttribute(User.SESSION_KEY);
	}

	public boolean isUserValid() {
		return (mCurrentUser != null);
	}

	protected void logAndNotifyMessage(StringBuilder pMessageText) {
		// The message goes to the shared logger together with the session's logging-aware object,
		// the current user and the activity backlog, which may be null if the session has none.
		LUIMain.sLogger.logAndNotify(
				ExceptionAwareAction.getLoggingAwareObject(mSession),
				mCurrentUser,
				pMessageText.toString(),
				(ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
	}

	protected EMailNotifyLogger getLogger() {
		return LUIMain.sLogger;
	}
}
