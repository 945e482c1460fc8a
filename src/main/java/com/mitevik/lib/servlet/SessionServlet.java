package com.mitevik.lib.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base of servlets that work only within a validated session (see LoginServlet): a login marks
 * the session valid with validateSession, and testSession lets a request through only in such a
 * session. doGet and doPost disable browser caching of the response.
 */
public abstract class SessionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** Session attribute that marks a session validated by a login. */
	public static final String SESSION_VALID = "SessionAttrib$valid";

	/**
	 * Disables browser caching of the response.
	 */
	@Override
	protected void doGet(HttpServletRequest pReq, HttpServletResponse pRsp)
		throws ServletException, IOException
	{
		pRsp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		pRsp.setHeader("Pragma", "no-cache");
		pRsp.setDateHeader("Expires", 0);
	}

	/**
	 * Disables browser caching of the response.
	 */
	@Override
	protected void doPost(HttpServletRequest pReq, HttpServletResponse pRsp)
		throws ServletException, IOException
	{
		doGet(pReq, pRsp);
	}

	/**
	 * Marks the request's session as validated (creating it if needed), or takes the mark away.
	 */
	protected void validateSession(HttpServletRequest pReq, boolean pValid)
	{
		HttpSession session = pReq.getSession(true);
		if (pValid)
			session.setAttribute(SESSION_VALID, Boolean.TRUE);
		else
			session.removeAttribute(SESSION_VALID);
	}

	/**
	 * Returns the request's session if it is validated; otherwise answers the request with
	 * 401 (Unauthorized) and returns null.
	 */
	protected HttpSession testSession(HttpServletRequest pReq, HttpServletResponse pRsp)
		throws IOException
	{
		HttpSession session = pReq.getSession(false);
		if (session != null && Boolean.TRUE.equals(session.getAttribute(SESSION_VALID)))
			return session;
		pRsp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return null;
	}
}
