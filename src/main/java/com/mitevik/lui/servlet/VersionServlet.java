package com.mitevik.lui.servlet;

import com.mitevik.lib.servlet.VersionServletBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.util.ResourceBundle;

/**
 * VersionServlet produces HTML output identifying the version and build of LUI
 * that is currently installed and running.
 *
 */
public class VersionServlet extends VersionServletBase {
	/** The component with its version, also written to LUI's log at its start */
	public static final String COMPONENT = "LISTSERV User Interface " + "11.0-19";

	@Override
	public String getVersionAndBuild() {
		// The bundle is loaded for the JVM default locale, not the requesting user's locale.
		ResourceBundle b = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources");
		// The resource strings are HTML-encoded because they are placed inside HTML. The instance
		// ID is inserted as it is.
		return "<p>"
				+ Util.encodeHTMLString(b.getString("app.title.appName")) + ' '
				+ Util.encodeHTMLString(b.getString("app.title.appFullVersion"))
				+ "</p>\r\n"
				+ "<p>Component: "
				+ Util.encodeHTMLString(COMPONENT)
				+ ", Instance " + LUIMain.getInstanceID() + "</p>\r\n"
				+ "<p>(c) <a href=\"http://www.vendor.example\">Vendor</a></p>";
	}
}
