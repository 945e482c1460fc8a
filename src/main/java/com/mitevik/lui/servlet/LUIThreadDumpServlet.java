/*
 * Answers GET requests with a plain-text dump of every JVM thread, but only when the pw parameter
 * equals the remote admin password. The output starts with a timestamp line, then lists each
 * thread with its state and stack frames, with "-----" lines between blocks. A missing or wrong
 * password gets 400 Bad Request.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LUIThreadDumpServlet extends HttpServlet {
	public static final String PW_PARAM = "pw";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Caching headers are set before the password check, and an IllegalStateException from
		// setting them is ignored.
		try {
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-control", "no-cache");
			response.setIntHeader("Expires", -1);
		} catch (IllegalStateException ex) {
			// do nothing
		}
		String password = request.getParameter(PW_PARAM);
		// A null parameter and a wrong value are treated alike.
		if (!(password != null && password.equals(LUIMain.getRemoteAdminPassword()))) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} else {
			// the correct password was supplied
			try {
				response.setHeader("content-type", "text/plain");
				// OutputStreamWriter uses the platform default charset, and the writer is never
				// closed, so the flush below is what pushes the buffered text to the client.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
				writer.println("Thread Dump Time: " + new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").format(new Date()));
				writer.println("-----");
				// getAllStackTraces returns a snapshot, so threads started during the dump are not
				// listed, and threads appear in map order rather than sorted.
				Map<Thread, StackTraceElement[]> alltraces = Thread.getAllStackTraces();
				for (Thread thread : alltraces.keySet()) {
					writer.println(thread + ": " + thread.getState());
					StackTraceElement[] stackTrace = alltraces.get(thread);
					for (StackTraceElement ste : stackTrace) {
						writer.println(ste);
					}
					writer.println("-----");
				}
				writer.flush();
			} catch (IOException e) {
				// On an I/O failure the error is logged to the session activity log and a 400 is
				// attempted.
				LUIMain.sLogger.logSessionActivity(request.getSession(),
						"Unable to serve request for thread dump: " + Util.getStackTrace(e));
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
	}

}
