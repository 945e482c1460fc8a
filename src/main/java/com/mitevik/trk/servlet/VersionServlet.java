package com.mitevik.trk.servlet;

import com.mitevik.lib.servlet.VersionServletBase;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.Tracker;

/**
 * This class reports the application version to the browser using
 * HTTP/HTML.
 */
public class VersionServlet
	extends VersionServletBase
{
	/**
	 * Get the version and build as HTML fragment.
	 * 
	 * @return A formatted HTML body fragment
	 */
	public String getVersionAndBuild()
	{
		return "<p>LISTSERV Maestro Component: Tracker " + Util.encodeHTMLString( "11.0-19" ) + ", Instance "  + Tracker.getInstanceID() + "</p>\r\n" +
					 "<p>(c) <a href=\"http://www.vendor.example\">Vendor</a></p>";
	}
}
