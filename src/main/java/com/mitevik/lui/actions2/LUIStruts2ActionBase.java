/*
 * Serves as the base for plain Struts 2 actions that need the logged-in user and the session's
 * resource bundle. Both values are read from the session right after the superclass has set
 * mSession.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;

public class LUIStruts2ActionBase extends Struts2Action {

	/**
	 * The user obtained from the session.
	 */
	protected User mCurrentUser;

	@Override
	public void setServletRequest(HttpServletRequest pServletRequest) {
		// The super call has to come first because the lines below read from mSession, which that
		// call provides.
		super.setServletRequest(pServletRequest);
		
		mCurrentUser = (User) mSession.getAttribute(User.SESSION_KEY);

		mBundle = LUIMain.getBundle(mSession);
	}

	public User getmUser() {
		return mCurrentUser;
	}

	protected void logAndNotifyMessage(StringBuilder pMessageText) {
		LUIMain.sLogger.logAndNotify(
				ExceptionAwareAction.getLoggingAwareObject(mSession),
				mCurrentUser,
				pMessageText.toString(),
				(ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
	}

	/**
	 * This returns false when the session holds no user under User.SESSION_KEY.
	 */
	public boolean isUserValid() {
		return (mCurrentUser != null);
	}

}
