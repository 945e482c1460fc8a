/*
 * Struts action servlet that adds a session check, error handling and request timing around each
 * request. process invalidates the session of a logged-in user who is no longer valid, then hands
 * the request to Struts. An upload-size failure becomes a forward to the error JSP, and other
 * servlet failures are either logged and rethrown or answered with status 500. The time of every
 * request goes to the system statistics collector when one exists.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.ParameterDecodingServletRequest_ServletAPI_3_0;
import com.mitevik.lib.struts.LoginValidator;
import com.mitevik.lib.struts.SessionAwareActionServlet;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.SystemStatisticsCollector;
import com.mitevik.lui.action.LogoutAction;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.MaxLengthExceededException;
import org.apache.struts.upload.MultipartRequestWrapper_ServletAPI_3_0;
import org.apache.struts.util.LSoftStrutsProblemException;

/**
 * Struts action servlet of the application.
 */
public class LUIActionServlet extends SessionAwareActionServlet
{
	/**
	 * Set at the end of init, so getThis returns null until the container has initialized this
	 * servlet.
	 */
	private static ActionServlet	sThis;
	
	@Override
	public void init() throws ServletException
	{
		super.init();
		
		sThis = this;
	}

	protected HttpServletRequest wrapParameterDecodingServletRequest(HttpServletRequest request)
	{
		return new ParameterDecodingServletRequest_ServletAPI_3_0(request);
	}

	protected HttpServletRequest wrapMultipartRequest(final HttpServletRequest request)
	{		
		return new MultipartRequestWrapper_ServletAPI_3_0(request);
	}

	
	@Override
	protected void process(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
			ServletException
	{
		long	start	= System.currentTimeMillis();

		try
		{
			final HttpSession		session	= request.getSession();

			// invalidate the session if the logged in user is no longer valid
			LoginValidator	loginform	= (LoginValidator) session.getAttribute("com.mitevik.lib.LoginForm$sessionKey");

			if (loginform != null && !loginform.isUserValid())
				LogoutAction.invalidateSession(session, false);

			// Runs after the validity check, so Struts already sees the invalidated session when
			// the login is stale.
			super.process(request, response);
		}
		catch (ServletException e)
		{
			// upload size limit exceeded: show the error page with an appropriate message
			if (e.getRootCause() instanceof MaxLengthExceededException)
			{
				// read remainder of input stream
				ServletInputStream sis = request.getInputStream();

				byte[] buf = new byte[8192];
				@SuppressWarnings("unused") int bread;
				// Discards the rest of the request body in chunks of up to 8192 bytes until
				// readLine reports end of stream with -1.
				while ((bread = sis.readLine(buf, 0, buf.length)) > -1)
					;

				// create error messages
				ActionErrors errors= new ActionErrors();
				errors.add("header", new ActionError("app.err.header"));
				// The limit is shown with a "B" suffix, so 1048576 becomes "1048576B".
				errors.add("errors", new ActionError("app.err.uploadSizeLimitExceeded", getMaxFileSize()+"B"));
				errors.add("footer", new ActionError("app.err.footer"));
				request.setAttribute(org.apache.struts.action.Action.ERROR_KEY, errors);
				request.setAttribute("errorConfirmForward", "home");
				// forward to error page
				RequestDispatcher dispatcher= request.getRequestDispatcher("/JSP/error.jsp");
				dispatcher.forward(request, response);
				return;
			}

			boolean	ok	= isActionRejectedWithoutSession(request);

			// This assertion never fails, since the expression reduces to ok || !ok. Its only
			// effect is that, with assertions enabled in a development environment, ok is forced
			// to true, so the exception is logged and rethrown.
			assert (ok = DevelopmentUtilLib.isDevelopmentEnvironment() || ok) || !ok;

			if (ok)
			{
				// log the exception and notify, then rethrow it
				HttpSession session = request.getSession();
				User user = (User)session.getAttribute(User.SESSION_KEY);
				ActivityBacklog	backlog	= (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY);
				
				LUIMain.sLogger.logAndNotify(user, "Severe internal exception occurred on " +
						request.getServletPath() + ". Please contact Contoso support and supply this log file.\r\n"
						+"Error was:\r\n"+Util.getStackTrace(e), backlog);

				throw e;
			}

			// When ok is false the exception is not rethrown, and the client gets a plain 500.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch (LSoftStrutsProblemException e)
		{
			// only log the problem
			LUIMain.sLogger.log(e.getMessage());
			return;
		}
		finally
		{
			// Times every outcome, including the rethrow, the forward and the early returns.
			SystemStatisticsCollector	collector	= LUIMain.getSystemStatisticsCollector();
			
			if (collector != null)
				collector.addLUIRequest(System.currentTimeMillis() - start);
		}
	}


	/**
	 * Returns this ActionServlet
	 */
	public static ActionServlet getThis()
	{
		return sThis;
	}

}
