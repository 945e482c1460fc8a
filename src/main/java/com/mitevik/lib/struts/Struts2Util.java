package com.mitevik.lib.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Util class. There is a collection of static utility methods.
 */
public class Struts2Util {

	/**
	 * An OGNL expression that evaluates to an empty map.
	 */
	public static final String EMPTY_LIST = "%{#{}}";

	private Struts2Util() {
	}

	/**
	 * Computes an URL suitable for use with an &lt;s:form&gt; tag.
	 *
	 * @param actionPath An application-relative path of an Action that this form should
	 * submit to (in the form of <code>/scope_prefix/action_path</code>).
	 * @return The URL suitable for use with an &lt;s:form&gt; tag.
	 */
	public static String computeActionURL(PageContext pageContext, String actionPath) {
		return computeActionURL((HttpServletRequest) pageContext.getRequest(), actionPath);
	}

	public static String computeActionURL(HttpServletRequest request, String actionPath) {

		StringBuilder sb = new StringBuilder();

		// Context path with starting slash - if possible
		if (request != null) {
			sb.append(request.getContextPath());
		}

		sb.append(actionPath);
		return sb.toString();
	}

	public static String computeActionURL(String actionPath) {
		return computeActionURL((HttpServletRequest) null, actionPath);
	}
}
