package com.mitevik.lui.model;

import com.mitevik.lui.preferences.PreferencesUser;

import javax.servlet.http.HttpSession;

/**
 * Session helpers that pick the standard or touch interface after login.
 */
public class TouchUtil {

	/** Whether the touch page was used to complete the login. This controls the interface type on the home page if the
	 * user does not have an explicit setting for that. */
	public static final String TOUCH_USED_FOR_LOGIN_SESSION_KEY = TouchUtil.class + "#USED_FOR_LOGIN";

	/** After login this will indicate which kind of interface should be presented. This is based on the user setting
	 * and the status of TOUCH_USED_FOR_LOGIN_SESSION_KEY. */
	public static final String INTERFACE_TYPE_SESSION_KEY = TouchUtil.class + "#INTERFACE_TYPE";

	/** Default interface type used if no setting exists. */
	public static final InterfaceType DEFAULT_INTERFACE_TYPE = InterfaceType.AUTO;

	public static enum InterfaceType {
		STANDARD, TOUCH, AUTO;  // Do not change
	}



	private TouchUtil() {
		// privatized constructor
	}

	public static void setTouchUsedForLogin(HttpSession session, boolean usedForLogin) {
		// A session without this attribute counts as no touch login.
		session.setAttribute(TOUCH_USED_FOR_LOGIN_SESSION_KEY, usedForLogin);
	}

	public static boolean isTouchUsedForLogin(HttpSession session) {
		Boolean result = (Boolean) session.getAttribute(TOUCH_USED_FOR_LOGIN_SESSION_KEY);
		return result != null && result;
	}

	/**
	 * AUTO from the preference is resolved to TOUCH or STANDARD here, based on how the login was
	 * completed.
	 */
	public static void defineInterfaceType(HttpSession session) {
		PreferencesUser prefs = PreferencesUser.getFromSession(session);
		InterfaceType interfaceType =
				prefs.getDefaultEntry(PreferencesUser.Key.DISPLAY__INTERFACE_TYPE, DEFAULT_INTERFACE_TYPE);
		if (interfaceType == InterfaceType.AUTO) {
			interfaceType = isTouchUsedForLogin(session) ? InterfaceType.TOUCH : InterfaceType.STANDARD;
		}

		session.setAttribute(INTERFACE_TYPE_SESSION_KEY, interfaceType);
	}

	/**
	 * False until defineInterfaceType has stored a type for this session.
	 */
	public static boolean isTouchInterface(HttpSession session) {
		InterfaceType interfaceType = (InterfaceType) session.getAttribute(INTERFACE_TYPE_SESSION_KEY);
		return interfaceType != null && interfaceType == InterfaceType.TOUCH;
	}

}
