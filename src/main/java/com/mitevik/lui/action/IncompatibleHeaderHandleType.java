package com.mitevik.lui.action;

import javax.servlet.http.HttpServletRequest;

public enum IncompatibleHeaderHandleType {

	/**
	 * In case of incompatible headers, overwrite the incompatible settings.
	 */
	OVERWRITE_INCOMPATIBLE_SETTINGS;

	public String getActionURL(HttpServletRequest inRequest) {
		// The session id is put in the path as ;jsessionid. The constant's name becomes
		// headerHandleType, e.g. OVERWRITE_INCOMPATIBLE_SETTINGS.
		return inRequest.getContextPath() + "/explorerTreeView.do;jsessionid=" + inRequest.getSession().getId() +
		"?headerHandleType=" + this + "&action=prepare&mode=edit";
	}
}
