/*
 * Clears the JDK resource bundle cache for the text provider's class loader, then refreshes the
 * session's bundle, so edited texts load without a restart. No login is required. It redirects to
 * the referer when known, or to "explorer".
 */
package com.mitevik.lui.developmentUtil;

import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;

import java.util.ResourceBundle;

/**
 * Reloads the resource bundle.
 */
public class ReloadResourceBundleAction extends LUIStruts2ActionBase
{
	private String mRefererURL;

	public String execute() {
		return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN, () -> {
			// The cache is cleared first so that the refresh below reloads the bundle rather than
			// reusing a cached copy.
			ResourceBundle.clearCache(((Object) this.getTextProvider()).getClass().getClassLoader());
			LUIMain.getBundle(mRequest.getSession()).refresh();
			mRefererURL = mRequest.getHeader("Referer");
			if (mRefererURL != null)
				return "referer";
			else
				return "explorer";
		});
	}

	public String getRefererURL() { return mRefererURL; }


}
