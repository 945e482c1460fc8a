/*
 * Reads the required "url" and optional "port" init parameters, then starts a background thread
 * that keeps requesting that path on localhost over HTTP until a connection opens, printing each
 * attempt's outcome.
 */
package com.mitevik.lib.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitializerServlet extends HttpServlet {
	@Override
	public void init() throws ServletException {
		String urlPath = getServletConfig().getInitParameter("url");
		if (urlPath == null) {
			throw new ServletException("Init parameter 'url' missing for InitializerServlet");
		}
		// Used when no "port" parameter is given; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int port = 80;
		if (getServletConfig().getInitParameter("port") != null) {
			port = Integer.parseInt(getServletConfig().getInitParameter("port"));
		}
		try {
			final URL url = new URL("http", "localhost", port, urlPath);
			Thread thread = new Thread("InitializerServlet") {
				public void run() {
    			// Loops with no delay between attempts; the thread ends only after a stream opens
    			// and closes without an IOException.
    			while (true) {
    				try {
    					url.openStream().close();
    					System.out.println("Appplication at " + url
    							+ " started");
    					return;
    				} catch (IOException e) {
    					System.out.println("Could not reach " + url
    							+ ", try again...");
    				}
    			}
		    }};
		    thread.start();
		} catch (MalformedURLException e) {
			throw new ServletException("Malformed initializer URL: http://localhost:"
					+ port + "/" + urlPath);
		}
	}
}
