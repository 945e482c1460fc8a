/*
 * Base for JSP tags, with helpers that build context-relative URLs through Struts RequestUtils and
 * emit img markup. mBundle stays null until a subclass calls initBundle.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.res.LUIResources;

import java.net.MalformedURLException;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

public class LUITagBase extends TagSupport {
	protected LUIResources mBundle;

	protected String getURL(String relativePath) throws MalformedURLException {
		// With the other arguments null, relativePath alone is resolved against the web
		// application context.
		return RequestUtils.computeURL(pageContext, null, null, relativePath, null, null, false);
	}

	protected void initBundle() {
		mBundle = LUIMain.getBundle(pageContext.getSession());
	}

	protected String getBlankImg(int width) throws MalformedURLException {
		return getBlankImg(width, -1);
	}

	protected String getBlankImg(int width, int height) throws MalformedURLException {
		return getImg(width, height, "/images/blank.gif");
	}

	protected String getImg(String imgPath) throws MalformedURLException {
		return getImg(-1, -1, imgPath);
	}

	protected String getImg(int width, int height, String imgPath) throws MalformedURLException {
		// A negative width or height leaves out that attribute. For example, getImg(10, -1,
		// "/images/blank.gif") yields <img src="URL" border="0" width="10">, because each added
		// part first closes the previous quoted value.
		return "<img src=\"" + getURL(imgPath) + "\" border=\"0" + (height < 0 ? "" : "\" height=\"" + height) + (width < 0 ? "" : "\" width=\"" + width) + "\">";
	}
}
