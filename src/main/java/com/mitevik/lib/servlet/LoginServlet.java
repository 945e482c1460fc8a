package com.mitevik.lib.servlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is a base implementation of a user name / password based login servlet. Subclasses must implement
 * {@link #isAccountValid} and {@link #accountIsValid} to perform user name and password checks as desired.
 */
public abstract class LoginServlet extends SessionServlet
{
	public static class LoginServletException extends Exception
	{
	}

	public static final String LOGIN_NAME = "name";
	public static final String LOGIN_PASSWORD = "pw";
	public static final String LOGOUT_PARAM = "logout";
	public static final String ACCOUNT_NAME = "SessionAttrib$username";
	public static final String ACCOUNT_PASSWORD = "SessionAttrib$pw";

	@Override
	public void doGet(HttpServletRequest pReq, HttpServletResponse pRsp)
		throws ServletException, IOException
	{
		if (pReq.getParameter(LOGOUT_PARAM) != null)
		{
			// Invalidate session and test the new one
			pReq.getSession().invalidate();
			testSession(pReq, pRsp);
		}
		else
		{
			doPost(pReq, pRsp);
		}
	}

	@Override
	public void doPost(HttpServletRequest pReq, HttpServletResponse pRsp)
		throws ServletException, IOException
	{
		super.doPost(pReq, pRsp);
		String name = pReq.getParameter(LOGIN_NAME);
		String pw = pReq.getParameter(LOGIN_PASSWORD);

		boolean isAccountValid = false;
		Hashtable<String, Object> outConcurrentAccountInfos = new Hashtable<String, Object>();
		try
		{
			isAccountValid = isAccountValid(name, pw, pReq, pRsp, outConcurrentAccountInfos);
		} catch (LoginServletException e)
		{
			return;
		}

		validateSession(pReq, isAccountValid);
		HttpSession session = testSession(pReq, pRsp);
		if (session != null)
		{
			// Valid account login. Associate session with user
			session.setAttribute(ACCOUNT_NAME, name);
			session.setAttribute(ACCOUNT_PASSWORD, pw);
			accountIsValid(pReq, pRsp, outConcurrentAccountInfos);
		}
	}

	/**
	 * Tests whether the supplied login credentials are valid for an account.
	 * @param username
	 * @param passwd
	 * @param pReq
	 * @param pRsp
	 * @param outConcurrentAccountInfos may be filled with information about concurrent account sessions, which is
	 * 	passed on to {@link #accountIsValid}. May be left empty.
	 * @return true if an account identified by the given username and password has been validated, false otherwise.
	 * @throws IOException
	 * @throws LoginServletException upon any error condition where no further action must be done by this servlet
	 */
	protected abstract boolean isAccountValid(String username, String passwd,
				HttpServletRequest pReq, HttpServletResponse pRsp,
				Hashtable<String, Object> outConcurrentAccountInfos)
		throws LoginServletException, IOException;

	/**
	 * Called after a successful login, once a valid session has been obtained by
	 * {@link SessionServlet#testSession(HttpServletRequest, HttpServletResponse)}.
	 * @param pReq
	 * @param pRsp
	 * @param concurrentAccountInfos the information filled in by {@link #isAccountValid}.
	 *  	Is never <code>null</code>, but may be empty.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract void accountIsValid(HttpServletRequest pReq, HttpServletResponse pRsp,
										   Hashtable<String, Object> concurrentAccountInfos)
		throws ServletException, IOException;
}
