/*
 * Writes a resource reference tag into a JSP page at most once per request, with the URL built by
 * Struts and carrying a fixed version query parameter. Each tag's doStartTag passes the subclass's
 * format string and the page path to renderResource, which records lowercased paths in a request
 * attribute and skips any path already written.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

public abstract class ExternalResourceTagBase extends TagSupport {
	protected String mPage;

	private static final String REQUEST_ATTRIBUTE_KEY = ExternalResourceTagBase.class.getSimpleName() + "#KEY";

	public static final String UNIQUE_VERSION_PARAM_NAME = "uniqvp";

	public static final String UNIQUE_VERSION_PARAM_VALUE = "11.0-19";

	public static final Map<String, String> UNIQUE_VERSION_PARAM_MAP;

	static {
		Map<String, String> paramMap = new HashMap<String, String>();

		paramMap.put(UNIQUE_VERSION_PARAM_NAME, UNIQUE_VERSION_PARAM_VALUE);
		UNIQUE_VERSION_PARAM_MAP = Collections.unmodifiableMap(paramMap);
    }

    protected abstract String getResourceTag();

	public int doStartTag() throws JspException {
		renderResource(getResourceTag(), pageContext, mPage);

        return SKIP_BODY;
    }

	public void setPage(String aPage) {
		mPage = aPage;
    }

	protected static void renderResource(String aTag, PageContext aPageContext, String aPage)
		throws JspException {
		ServletRequest request = aPageContext.getRequest();
		// Paths are compared lowercased, so 'A.js' and 'a.js' count as the same resource.
		TreeSet<String> existingPages = (TreeSet<String>) request.getAttribute(REQUEST_ATTRIBUTE_KEY);

		String page = aPage.toLowerCase();

		if (existingPages == null || !existingPages.contains(page)) {
			try {
				// The computed URL is substituted into the subclass's format string.
				aPageContext.getOut().write(Util.format(aTag,
                        RequestUtils.computeURL(aPageContext, null, null, aPage,
                        UNIQUE_VERSION_PARAM_MAP, null, true)));
			} catch (IOException e) {
				throw new JspException(e);
            }

			// The set is created and stored only after a successful write, so a failed write
			// records nothing.
			if (existingPages == null) {
				existingPages = new TreeSet<String>();
				request.setAttribute(REQUEST_ATTRIBUTE_KEY, existingPages);
			}

			existingPages.add(page);
        }
    }

	/**
	 * Example: true gives '?uniqvp=' plus the value, for a URL with no query yet; false starts
	 * with '&' for appending to an existing query.
	 */
	public static String getVersionParam(boolean aIsFirstParam) {
		return aIsFirstParam
				? ('?' + UNIQUE_VERSION_PARAM_NAME + '=' + UNIQUE_VERSION_PARAM_VALUE)
				: ('&' + UNIQUE_VERSION_PARAM_NAME + '=' + UNIQUE_VERSION_PARAM_VALUE);
	}
}
