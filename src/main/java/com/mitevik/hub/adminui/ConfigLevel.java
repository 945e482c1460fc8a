package com.mitevik.hub.adminui;

import javax.servlet.http.HttpSession;

/**
 * Configuration scope kept per HTTP session. When the session attribute is absent, no level is
 * selected.
 */
public enum ConfigLevel {
	UNCHANGED,
	/** Global application settings */
	APPLICATION,
	/** User group specific settings */
	GROUP,
	/** Settings for a single user */
	SINGLE_USER,
	/** Settings for a user within a group */
	GROUP_USER,
	/** Settings for the HUB administrator */
	ADMINISTRATOR;
	
	/** session attribute key for storing the current config level */
	private static final String SESSION_KEY_CURRENT_LEVEL = ConfigLevel.class + "#current";
	/** session attribute key for storing the current domain */
	public static final String SESSION_KEY_DOMAIN = ConfigLevel.class + "#domain";
	
	/**
	 * Finds the currently active ConfigLevel in the current session
	 * @return the ConfigLevel or null, if none is selected
	 */
	public static ConfigLevel getLevel(HttpSession session) {
		return (ConfigLevel)session.getAttribute(SESSION_KEY_CURRENT_LEVEL);
	}
	
	public static boolean isLevel(HttpSession session, ConfigLevel level) {
		// Identity comparison works because enum constants are singletons. Passing null matches
		// when no level is set.
		return session.getAttribute(SESSION_KEY_CURRENT_LEVEL) == level;
	}
	
	public static ConfigLevel setLevel(HttpSession session, ConfigLevel level) {
		session.setAttribute(SESSION_KEY_CURRENT_LEVEL, level);
		return level;
	}

	public static ConfigLevel cleanup(HttpSession session) {
		session.removeAttribute(SESSION_KEY_CURRENT_LEVEL);
		return null;
	}
}
