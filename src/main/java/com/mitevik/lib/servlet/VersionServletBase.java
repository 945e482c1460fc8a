package com.mitevik.lib.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that answers with an HTML page showing the version and build of the component, as the
 * subclass gives it.
 */
public abstract class VersionServletBase extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Get the version and build as HTML fragment.
	 */
	public abstract String getVersionAndBuild();

	@Override
	protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
		pResponse.setContentType("text/html; charset=UTF-8");
		// the version must always be current
		pResponse.setHeader("Cache-Control", "no-cache");
		PrintWriter lOut = pResponse.getWriter();
		lOut.write("<!DOCTYPE html>\r\n<html><head><meta charset=\"UTF-8\"><title>Version</title></head>\r\n<body>\r\n");
		lOut.write(getVersionAndBuild());
		lOut.write("\r\n</body></html>\r\n");
		lOut.flush();
	}
}
