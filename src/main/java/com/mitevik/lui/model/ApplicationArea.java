/*
 * Lists the UI areas, each with an optional parent, and keeps the current area as an HTTP session
 * attribute under one fixed key. Only JOB_REPORT (under JOB) and SUBSCRIBER_PAGES (under DATASET)
 * have parents.
 */
package com.mitevik.lui.model;

import javax.servlet.http.HttpSession;

public enum ApplicationArea {
	
	DASHBOARD (null), 
	EXPLORER (null),
	GENERAL_SETTINGS (null),
	JOB (null), 
	REPORT (null), 
	SYSTEM_REPORT (null), 
	JOB_REPORT (JOB), 
	DATASET (null), 
	SUBSCRIBER_PAGES (DATASET), 
	SELECTION_LIST (null),
	TARGET_GROUP (null), 
	CONTENT_TEMPLATE (null), 
	DROP_IN (null),
	SENDER_PROFILE (null), 
	SUPPRESSION_LIST (null), 
	SUPPRESSION_LIST_OVERVIEW (null);
	
	public final ApplicationArea mParentArea;
	
	private ApplicationArea(final ApplicationArea parentArea) {
		mParentArea = parentArea;
	}
	
	
	/**
	 * This concatenates the Class object, not its simple name. The key is therefore "class
	 * com.mitevik.lui.model.ApplicationArea.sessionKey".
	 */
	private static final String SESSION_KEY = ApplicationArea.class + ".sessionKey";
	
	
	/**
	 * Returns null when no area has been set or after clear.
	 */
	public static ApplicationArea get(final HttpSession session) {
		
		return (ApplicationArea)session.getAttribute(SESSION_KEY);
	}
	
	public static void set(final HttpSession session, final ApplicationArea appArea) {
		
		session.setAttribute(SESSION_KEY, appArea);
	}
	/**
	 * Walks up the parent chain: JOB_REPORT.isInParentArea(JOB) is true,
	 * JOB.isInParentArea(JOB_REPORT) is false, and any area is in itself.
	 */
	public boolean isInParentArea(ApplicationArea parent) {

		boolean isSame = parent == this;
		if (isSame) {
			return true;
		}
		if (mParentArea == null) {
			return false;
		} else {
			return mParentArea.isInParentArea(parent);
		}
		
	}
	
	public static void clear(final HttpSession session) {
		
		session.removeAttribute(SESSION_KEY);
	}
}
