package com.mitevik.lib.struts;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.servlet.ParameterDecodingServletRequest;

import java.io.IOException;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * The customized version of the original struts action servlet which
 * handles session-related problems like forwarding to main page when no session present.
 */

public abstract class SessionAwareActionServlet extends ActionServlet {

	/**
	 * Page to redirect when no login into the system was performed.
	 * If is not specified get the default one.
	 */
	protected String mNoSessionRedirect;

	/**
	 * These actions are accepted without session but all others are not.
	 * For paths processing see processPath...
	 */
	protected TreeSet<String> mAcceptWithoutSession;

	/**
	 * True if the request parameters must be wrapped for pseudo UTF decoding,
	 * false otherwise
	 */
	private boolean mDoPseudoUTFDecoding;

	/**
	 * inits the servlet
	 * supports the following additional parameters in the
	 * web.xml file:
	 * noSessionRedirect - the page to redirect to when no session is present
	 * acceptWithoutSession<N> where N is any positive incrementing sequence starting
	 * with 0
	 * doPseudoUTFDecoding - "false" disables the pseudo UTF decoding
	 */
	public void init() throws ServletException {
		// Struts' own initialisation runs first; the extra parameters below are read afterwards.
		super.init();
		final ServletConfig lServletConfig = getServletConfig();

		mNoSessionRedirect = lServletConfig.getInitParameter("noSessionRedirect");
		if (mNoSessionRedirect == null) {
			// Without a noSessionRedirect parameter "/index.jsp" is used. The value is appended to
			// the context path, so it should start with "/".
			mNoSessionRedirect = DEFAULT_NO_SESSION_REDIRECT;
		}

		mAcceptWithoutSession = new TreeSet<String>();
		int i = 0;
		String lCurrentAcceptParam;
		// The numbering must have no gaps. The first missing index ends the scan, so with
		// acceptWithoutSession0 and acceptWithoutSession2 but no acceptWithoutSession1, only the
		// first is read.
		while ((lCurrentAcceptParam = lServletConfig.getInitParameter("acceptWithoutSession" + i)) != null) {
			mAcceptWithoutSession.add(lCurrentAcceptParam);
			++i;
		}

		final String doPseudo = lServletConfig.getInitParameter("doPseudoUTFDecoding");
		// Only "false" in any letter case turns decoding off. A missing parameter or any other
		// value leaves it on.
		if ("false".equalsIgnoreCase(doPseudo)) {
			mDoPseudoUTFDecoding = false;
		}
		else {
			mDoPseudoUTFDecoding = true;
		}
	}

	/**
	 * The process method performs session-aware
	 * processing and suggests to perform further:
	 * - Session-aware processing checks for session
	 * existence and the action to be processed so
	 * that the actions not whitelisted will be redirected to the page specified in the mNoSessionRedirect
	 */
	protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// session-aware processing
		final HttpSession lSession = request.getSession();
		// getSession() creates a session when none exists, so this tests the login attribute
		// rather than whether a session exists.
		if (lSession.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null
				&& isActionRejectedWithoutSession(request)) {
			// A request carrying an LSOFTAJAX parameter, with any value, gets an error result
			// written to the body instead of a redirect.
			if (request.getParameter("LSOFTAJAX") != null) {
				writeErrorToAjaxResponse("dummy.error.key", response);
			}
			else {
				final String lAllowed = response.encodeRedirectURL(request.getContextPath() + mNoSessionRedirect);
				response.sendRedirect(lAllowed);
			}
			// A rejected request never reaches Struts processing.
			return;
		}

		// the superclass processing...
		// with the additional pseudo UTF decoding (if needed)
		if (mDoPseudoUTFDecoding) {
			// The wrapping comes after the session check, so the check reads the unwrapped
			// parameters.
			request = wrapParameterDecodingServletRequest(request);
		}

		super.process(request, response);
	}

	/**
	 * The methods takes a request and wraps it into a request that provides decoded parameters...
	 * @return Wrapped request object.
	 */
	protected abstract HttpServletRequest wrapParameterDecodingServletRequest(HttpServletRequest request);

	/**
	 * @param request Servlet request
	 * @return True if the current request must be rejected
	 * if there is no session associated with it
	 */
	protected boolean isActionRejectedWithoutSession(HttpServletRequest request) {
		final String lCurrentPath = processPath(request);
		// A null path is never rejected. Any other path must exactly match an acceptWithoutSession
		// entry.
		return lCurrentPath != null && !mAcceptWithoutSession.contains(lCurrentPath);
	}

	private void writeErrorToAjaxResponse(final String pKeyToPut, final HttpServletResponse response) throws IOException {
		try {
			final DataAjaxResult lDataResult = new DataAjaxResult();
			lDataResult.setSystemError(pKeyToPut);
			AjaxActionBase.writeResultToResponse(response, lDataResult);
		}
		catch (InternalServerException ise) {
			// The error is wrapped so it fits the IOException signature that process() declares.
			throw new IOException("Unable to process request", ise);
		}

	}

	/*
	* Renders the forward destination received as method parameter
	*/
	protected void processActionForward(ActionForward forward, ActionMapping mapping, ActionForm formInstance, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (forward != null) {

			// redirect URLs are encoded with the session id unless it is already present
			String lURL = forward.getPath();
			// A context-relative redirect path gets the context path prepended. Session-id
			// encoding is skipped when the URL already holds ";jsessionid=", so the id is not
			// added twice.
			if (forward.getRedirect()) {
				if (lURL.startsWith("/")) {
					// when forwarding to global URLs add the application context name
					lURL = request.getContextPath() + lURL;
				}
				if (!lURL.contains(";jsessionid=")) {
					lURL = response.encodeRedirectURL(lURL);
				}
				response.sendRedirect(lURL);
			}
			else {
				// Acquired RequestDispatcher
				RequestDispatcher rd = getServletContext().getRequestDispatcher(lURL);

				// Check for the existence of the RequestDispatcher
				if (rd == null) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, internal.getMessage("requestDispatcher", lURL));

				}
				else {
					// Perform a forward to the acquired RequestDispatcher
					if (request instanceof ParameterDecodingServletRequest) {
						// The dispatch target receives the request from getOriginalRequest, not
						// the decoding wrapper.
						rd.forward(((ParameterDecodingServletRequest)request).getOriginalRequest(), response);
					}
					else {
						rd.forward(request, response);
					}
				}
			}
		}
	}

	/*
	 * processForward
	 */
	protected boolean processForward(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String forward = mapping.getForward();
		if (forward == null) {
			// true means no forward is configured and processing continues. false means the
			// response has already been handled.
			return (true);
		}

		if (request instanceof MultipartRequestWrapper) {
			// The multipart wrapper is removed first, so the decoding-wrapper check below sees the
			// layer beneath it.
			request = ((MultipartRequestWrapper)request).getRequest();
		}

		// Acquired RequestDispatcher
		RequestDispatcher rd = getServletContext().getRequestDispatcher(forward);

		// Check for the existence of the RequestDispatcher
		if (rd == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, internal.getMessage("requestDispatcher", forward));
			return (false);
		}

		// Perform a forward to the acquired RequestDispatcher
		if (request instanceof ParameterDecodingServletRequest) {
			rd.forward(((ParameterDecodingServletRequest)request).getOriginalRequest(), response);
		}
		else {
			rd.forward(request, response);
		}
		return (false);

	}

	/*
	 * processInclude
	 */
	protected boolean processInclude(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String include = mapping.getInclude();
		if (include == null) {
			// true means no include is configured and processing continues. false means the
			// response has already been handled.
			return (true);
		}

		if (request instanceof MultipartRequestWrapper) {
			request = ((MultipartRequestWrapper)request).getRequest();
		}

		// Acquired RequestDispatcher
		RequestDispatcher rd = getServletContext().getRequestDispatcher(include);

		// Check for the existence of the RequestDispatcher
		if (rd == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, internal.getMessage("requestDispatcher", include));
			return (false);
		}

		// Perform an include using the acquired RequestDispatcher
		if (request instanceof ParameterDecodingServletRequest) {
			rd.include(((ParameterDecodingServletRequest)request).getOriginalRequest(), response);
		}
		else {
			rd.include(request, response);
		}
		return (false);

	}

	/**
	 * processValidate
	 */
	protected boolean processValidate(ActionMapping mapping, ActionForm formInstance, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// With no form bean there is nothing to validate.
		if (formInstance == null) {
			return (true);
		}
		// Was this transaction cancelled?
		boolean cancelled = false;

		// A cancel is detected from either the CANCEL parameter or its ".x" image-button form. A
		// cancelled submit skips validation entirely.
		if ((request.getParameter("org.apache.struts.taglib.html.CANCEL") != null) || (request.getParameter("org.apache.struts.taglib.html.CANCEL.x") != null)) {

			cancelled = true;
		}

		if (debug >= 1) {
			log(" Validating input form properties");
		}
		if (cancelled) {
			if (debug >= 1) {
				log("  Cancelled transaction, no validation");
			}
			return (true);
		}

		// Is validation requested for this mapping?
		if (!mapping.getValidate()) {
			//The action does not expect to be validated; OK to proceed
			return (true);
		}

		// Validate the request parameters specified by the user
		ActionErrors errors = formInstance.validate(mapping, request);
		// A null error list counts the same as an empty one: the input is accepted.
		if ((errors == null) || errors.empty()) {
			if (debug >= 1) {
				log("  No errors detected, accepting input");
			}
			return (true);
		}

		if (formInstance.getMultipartRequestHandler() != null) {
			// release the resources held by the multipart request
			if (debug > 1) {
				log("  Rolling back the multipart request");
			}
			// The multipart data is rolled back before control returns to the input page.
			formInstance.getMultipartRequestHandler().rollback();
		}

		// Was an input form specified?
		String input = mapping.getInput();
		if (input == null) {
			if (debug >= 1) {
				log("  No input form, but validation returned errors");
			}
			// Validation failed but the mapping names no input page to return to, so the request
			// ends with a 500 error.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, internal.getMessage("noInput", mapping.getPath()));
			return (false);
		}

		if (debug >= 1) {
			log("  Validation error(s), redirecting to: " + input);
		}
		request.setAttribute("org.apache.struts.action.ERROR", errors);
		if (request instanceof MultipartRequestWrapper) {
			request = ((MultipartRequestWrapper)request).getRequest();
		}
		RequestDispatcher rd = getServletContext().getRequestDispatcher(input);
		if (rd == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, internal.getMessage("requestDispatcher", input));
			return (false);
		}

		if (request instanceof ParameterDecodingServletRequest) {
			rd.forward(((ParameterDecodingServletRequest)request).getOriginalRequest(), response);
		}
		else {
			rd.forward(request, response);
		}
		return (false);
	}

	private static final String DEFAULT_NO_SESSION_REDIRECT = "/index.jsp";

}
