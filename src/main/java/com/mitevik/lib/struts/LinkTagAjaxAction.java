package com.mitevik.lib.struts;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.AjaxActionInfoProvider;
import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.net.AjaxXMLServletResponse;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ParameterDecodingServletRequest;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This ajax action handles a request to a link URL by calling this URL within itself by a request dispatcher
 * and returning the response. Request attributes passed to this action are also visible in the called links action.
 */
public abstract class LinkTagAjaxAction extends AjaxActionBase {

	public static final String URL_PARAM = "url";
	public static final String RESULT_VALUE = "result";

	/**
	 * @param infoProvider the action's info provider
	 */
	protected LinkTagAjaxAction(final AjaxActionInfoProvider infoProvider) {
		super(infoProvider);
	}

	/**
	 * Returns the URL from the request's parameter.
	 * 
	 * @return the URL
	 */
	protected String getURL(final HttpServletRequest httpRequest) throws InvalidUsageException {
		String result;

		final String url = httpRequest.getParameter(LinkTagAjaxAction.URL_PARAM);
		// The URL must begin with this application's context path. A missing parameter or a URL
		// from any other path is rejected as invalid usage.
		if (url == null || !url.startsWith(httpRequest.getContextPath())) {
			throw new InvalidUsageException();
		}

		// The request dispatcher needs a context-relative path, so the context path is cut off.
		// For example, with context "/app", "/app/list.do?x=1" becomes "/list.do?x=1".
		final String adjustedURL = url.substring(httpRequest.getContextPath().length());
		if (!adjustedURL.startsWith("/") || !LinkTagAjaxAction.isForwardablePath(adjustedURL)) {
			throw new InvalidUsageException();
		}

		//add the ajax param the dispatcher forward call
		result = adjustedURL + (adjustedURL.contains("?") ? '&' : '?') + "LSOFTAJAX";

		//pass userActionSequenceCounter if exists
		final String tagCounter = httpRequest.getParameter("userActionSequenceCounter");
		if (tagCounter != null) {
			result += "&userActionSequenceCounter=" + tagCounter;
		}

		return result;
	}

	/**
	 * Checks that the path of a context-relative URL stays within the context and does not point
	 * into the WEB-INF or META-INF directories.
	 * 
	 * @param url the context-relative URL
	 * @return true if the URL may be forwarded to
	 */
	private static boolean isForwardablePath(final String url) {
		// Only the path before '?' is checked, since the query string can hold any characters.
		final int queryPos = url.indexOf('?');
		final String path;
		try {
			// Percent escapes are decoded and backslashes turned into '/' before checking. Encoded
			// or backslash forms of "..", such as "%2e%2e" or "..\", are then caught. A malformed
			// escape throws IllegalArgumentException, and the URL is rejected.
			path = URLDecoder.decode((queryPos > -1) ? url.substring(0, queryPos) : url, "UTF-8").replace('\\', '/');
		} catch (final IllegalArgumentException | UnsupportedEncodingException e) {
			return false;
		}

		// Each remaining segment goes on a stack, which rebuilds the path the container would
		// resolve. A ".." removes the last segment.
		final Deque<String> segments = new ArrayDeque<>();
		for (final String rawSegment : path.split("/")) {
			// Path parameters after ';' are dropped and blanks trimmed, so "WEB-INF;x" and " .. "
			// are still recognized.
			final int paramPos = rawSegment.indexOf(';');
			final String segment = ((paramPos > -1) ? rawSegment.substring(0, paramPos) : rawSegment).trim();
			if (segment.equals("..")) {
				// A ".." with nothing left to remove would climb above the context root. For
				// example, "/a/../../x" is rejected at the second "..".
				if (segments.pollLast() == null) {
					return false;
				}
			} else if (!segment.isEmpty() && !segment.equals(".")) {
				segments.addLast(segment);
			}
		}

		final String first = segments.peekFirst();
		// Only the first resolved segment matters, compared ignoring case. "/x/../web-inf/web.xml"
		// resolves to "web-inf/web.xml" and is refused, while a path that resolves to the root is
		// allowed.
		return (first == null) || !(first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF"));
	}

	@Override
	public ActionForward perform(final ActionMapping mapping, final ActionForm form, final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {
		HttpServletResponse actualResponse = httpResponse;
		try {
			//make the response compatible with our ajax handling - we support xml now
			httpResponse.setContentType("text/xml; charset=UTF-8");
			// Headers are set on the raw response before it is wrapped, so they apply even when an
			// error is sent later.
			httpResponse.setHeader("Cache-Control", "no-cache");

			actualResponse = new AjaxXMLServletResponse(
					true, 
					httpResponse, 
					httpRequest.getContextPath().length());

			// If the counter check fails, nothing is forwarded. The method returns with only the
			// XML headers set.
			if (TreeViewActionBase.isCounterInRequestValid(httpRequest)) {

				//unwrap the parameter decoding request to get back to the original request
				final HttpServletRequest originalRequest = 
						(httpRequest instanceof ParameterDecodingServletRequest) ?
								((ParameterDecodingServletRequest) httpRequest).getOriginalRequest() : httpRequest;

				//Find the forward URL
				final String url = this.getURL(originalRequest);

				//show it within the ajax popup
				final RequestDispatcher d = this.mInfoProvider.getServletContext().getRequestDispatcher(url);
				// The original, unwrapped request is forwarded, so its attributes stay visible to
				// the called action.
				d.forward(originalRequest, actualResponse);
			}
		} catch (InvalidUsageException e) {
			// Expected failures report the invalid-usage key and are not logged.
			this.handleException(httpRequest, actualResponse, this.mInfoProvider.getInvalidUsageErrorKey(), null);
		} catch (ServletException | IOException | Error | RuntimeException e) {
			// Unexpected failures are logged and notified with the stack trace, then reported with
			// the internal-server-error key.
			this.handleException(
					httpRequest, 
					actualResponse, 
					this.mInfoProvider.getInternalServerErrorKey(), 
					"Internal server error in ajax action " + httpRequest.getServletPath() + ": " + Util.getStackTrace(e)); 
		}

		// Returning null tells Struts the response has already been produced.
		return null; //no struts action forward
	}

	/**
	 * Not supported by this action.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	protected AjaxResult performAjaxRequest(final HttpServletRequest request, final ActionForm form, final HttpServletResponse response) 
			throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException {
		// perform is overridden without calling this method, so this class never reaches it.
		throw new UnsupportedOperationException();
	}

	/**
	 * Simple method for error handling in this class.
	 * 
	 * @param request the original request
	 * @param response the servlet response
	 * @param errorKey the error key to be placed between the error markers
	 * @param logMessage the message to be logged with logAndNotify (if any)
	 */
	private void handleException(final HttpServletRequest request, final HttpServletResponse response, final String errorKey, final String logMessage) {
		if (logMessage != null) {
			this.mInfoProvider.getLogger().logAndNotify(logMessage);
		}

		try {
			// The error key sits between two markers. A caller reading the response text can take
			// what lies between the first and last marker as the key.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "$$$MITEVIK$$$" + errorKey + "$$$MITEVIK$$$");
		} catch (IOException e) {
			this.mInfoProvider.getLogger().logAndNotify(
					this.mInfoProvider.getLoggingObject(request),
					"Unable to send an error response to the client: " + Util.getStackTrace(e),
					(ActivityBacklog) request.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
		}
	}

	/**
	 * Streams XML containing the result of the ajax request to the given response.
	 * 
	 * @param request the HTTP request
	 * @param response the servlet response to which the response is written after the ajax request is processed
	 * @param form the action form
	 * @param writer the writer to which the response is directed
	 * @throws IOException in case of an error writing to the response writer
	 */
	private void streamAjaxRequestToResponse(final HttpServletRequest request, final HttpServletResponse response, final ActionForm form, final Writer writer)
			throws InvalidUsageException, IOException {
		final String url = this.getURL(request);
		final ServletContext ctx = this.mInfoProvider.getServletContext();

		//the data class used for the response text
		final DataAjaxResult result = new DataAjaxResult();
		boolean resultWritten = false;

		try {
			try {
				//process the ajax request and place the result in the data class
				final String text = NetUtil.getResultFromURL(url, request, response, ctx);

				// Only the text between the first and last marker is taken as the error key. For
				// example, "x$$$MITEVIK$$$err.key$$$MITEVIK$$$" yields "err.key".
				final int errorStartPos = text.indexOf("$$$MITEVIK$$$");
				if (errorStartPos > -1) {
					final int errorEndPos = text.lastIndexOf("$$$MITEVIK$$$");
					result.setSystemError(text.substring(errorStartPos + "$$$MITEVIK$$$".length(), errorEndPos));
				} else {
					result.writeCData(LinkTagAjaxAction.RESULT_VALUE, text, writer);
					resultWritten = true;
				}
			} catch (final NetUtil.UnableToGetResponseFromURLException e) {
				this.mInfoProvider.getLogger().log("Error processing ajax link: " + Util.getStackTrace(e));
				result.setSystemError(this.mInfoProvider.getInternalServerErrorKey());
			}
		} finally {
			try {
				// The error data is written only when the CDATA result was not. This also covers
				// the case where getResultFromURL threw, so exactly one result reaches the writer.
				if (!resultWritten) {
					//the result was not written - write the (error) data
					result.writeXML(writer);
				}
			} catch (final IOException e) {
				//cannot display this error any other way
				this.mInfoProvider.getLogger().logAndNotify("Error when trying to handle underlying error: " + Util.getStackTrace(e));
			}
		}
	}
}
