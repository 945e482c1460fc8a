package com.mitevik.hub.adminui;

import com.mitevik.lib.servlet.VersionServletBase;
import com.mitevik.lib.util.Util;

public class VersionServlet extends VersionServletBase
{
	@Override
	public String getVersionAndBuild()
	{
		// Returns an HTML fragment in which only the version string is HTML-encoded; the rest is
		// literal markup.
		return
				"<p>LISTSERV Maestro Component: Administration Hub "+ Util.encodeHTMLString("11.0-19")+"</p>\r\n"+
				"<p>(c) <a href=\"http://www.vendor.example\">Example Vendor</a></p>";
	}
}
