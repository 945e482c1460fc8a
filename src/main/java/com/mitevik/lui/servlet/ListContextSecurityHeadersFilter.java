/*
 * Chooses clickjacking protection and frame-ancestors values by servlet path. initFromFile reads
 * two optional property lists once. After that, isBlockClickJacking and getFrameAncestors consult
 * these fields on each request. Paths ending in ".vib" are treated as view-in-browser pages, and
 * all other paths fall under the subscriber-page setting, with the exceptions noted below.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.servlet.SecurityHeadersFilter;
import com.mitevik.lib.servlet.TomcatStarter;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Nullable;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class ListContextSecurityHeadersFilter extends SecurityHeadersFilter {

	/**
	 * True only when ViewInBrowserAllowedFrameAncestors is "all".
	 */
	private boolean mDisableXFrameOptionsForViewInBrowser;

	private String mFrameAncestorsForViewInBrowser;

	private String mFrameAncestorsForSubscriberPages;

	@Override
	protected void initFromFile(MitevikProperties props, String path) {
		super.initFromFile(props, path);

		// The special value "all" clears the list and sets the disable flag. For example,
		// ViewInBrowserAllowedFrameAncestors=all leaves .vib pages with neither blocking nor a
		// frame-ancestors value.
		mFrameAncestorsForViewInBrowser = props.getIniString("ViewInBrowserAllowedFrameAncestors", null);
		if ("all".equals(mFrameAncestorsForViewInBrowser)) {
			mFrameAncestorsForViewInBrowser = null;
			mDisableXFrameOptionsForViewInBrowser = true;
			TomcatStarter.log(path + " - embedding-protection for view-in-browser disabled");
		} else if (mFrameAncestorsForViewInBrowser != null) {
			TomcatStarter.log(path + " - allowed frame ancestors for view-in-browser: " + mFrameAncestorsForViewInBrowser);
		}

		mFrameAncestorsForSubscriberPages = props.getIniString("SubscriberPagesAllowedFrameAncestors", null);
		if (mFrameAncestorsForSubscriberPages != null) {
			TomcatStarter.log(path + " - allowed frame ancestors for subscriber pages: " + mFrameAncestorsForSubscriberPages);
		}
	}

	/**
	 * Paths ending "/img" are never blocked. ".vib" paths escape blocking only when the "all"
	 * setting disabled it. Every other path, including ".vib" paths when a list is configured, is
	 * blocked.
	 */
	protected boolean isBlockClickJacking(ServletRequest request) {
		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		final String servletPath = httpRequest.getServletPath();
		if (servletPath.endsWith("/img")) {
			return false;
		}

		if (servletPath.endsWith(".vib") && mDisableXFrameOptionsForViewInBrowser) {
			return false;
		}

		return true;
	}

	@Nullable
	protected String getFrameAncestors(ServletRequest request) {
		// ".vib" paths get only the view-in-browser list, and other paths get the subscriber list
		// unless they end in "/attachment". For example, "/x.vib" with only the subscriber list
		// set returns null, because the second branch excludes ".vib". Null means no
		// frame-ancestors value comes from this filter.
		if (mFrameAncestorsForViewInBrowser != null || mFrameAncestorsForSubscriberPages != null) {
			final String servletPath = ((HttpServletRequest) request).getServletPath();
			if (mFrameAncestorsForViewInBrowser != null && servletPath.endsWith(".vib")) {
				return mFrameAncestorsForViewInBrowser;
			} else if (mFrameAncestorsForSubscriberPages != null
					&& !servletPath.endsWith(".vib")
					&& !servletPath.endsWith("/attachment")) {
				return mFrameAncestorsForSubscriberPages;
			}
		}
		return null;
	}
}
