/*
 * Streams a drop-in image preview to the HTTP response from a table of HTMLBinary entries, keyed
 * by content ID, that is kept in the session under SESSION_KEY. Something must store that table in
 * the session before this servlet runs.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the preview of the content of the attached file for a drop-in image.
 *
 * Required parameter, cid - the (generated) ID of the content.
 *
 */
public class DropInImagePreviewServlet extends LUIServletBase {
	public static final String SESSION_KEY = DropInImagePreviewServlet.class.getName();
	public static final String CID_PARAM = "cid";

	@SuppressWarnings("unchecked")
	@Override
	protected void writeToResponse(HttpServletRequest inRequest, HttpServletResponse inResponse) throws BadRequestServletException, UnableToWriteServletResponseException {
		Hashtable<String, HTMLBinary> attachments = (Hashtable<String, HTMLBinary>) inRequest.getSession().getAttribute(SESSION_KEY);

		// The session has no preview table, so the request is rejected as bad rather than answered
		// with an empty body.
		if (attachments == null) {
			throw new BadRequestServletException("invalid usage");
		}

		String id = inRequest.getParameter(CID_PARAM);

		// A missing cid, or one not found in the table, falls through without an error and leaves
		// the response body empty.
		if (id != null) {
			HTMLBinary att = attachments.get(id);

			if (att != null) {
				inResponse.setHeader("content-type", att.getmContentType());
				inResponse.setHeader("content-encoding", "binary");
				// Read or write failures are wrapped in UnableToWriteServletResponseException.
				try (InputStream in = att.getInputStream()) {
					IOUtil.copyStreams(in, inResponse.getOutputStream());
				} catch (IOException e) {
					throw new UnableToWriteServletResponseException("Unable to write drop-in image to response", e);
				}
			}
		}
	}
}
