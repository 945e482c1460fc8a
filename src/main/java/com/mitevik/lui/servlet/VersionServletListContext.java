/*
 * Builds a fixed HTML version banner of two paragraphs for a servlet context, returned through an
 * override of the base servlet's version method.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.servlet.VersionServletBase;
import com.mitevik.lib.util.Util;

public class VersionServletListContext extends VersionServletBase{

	public String getVersionAndBuild() {
		// Only the version literal passes through Util.encodeHTMLString; the tags around it and
		// the CRLF separator are joined unchanged.
		return 		
		"<p>"+
		"LISTSERV Maestro Component: "+
		"Subscriber pages context of LISTSERV User Interface "+Util.encodeHTMLString("11.0-19")+
		"</p>\r\n"+
		"<p>(c) <a href=\"http://www.vendor.example\">Vendor</a></p>";
	}
}
