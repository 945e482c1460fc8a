/*
 * Serves a system template's thumbnail as a PNG response. It reads the id request parameter, opens
 * that template's stream from TemplateCache, reads a leading length, and copies that many bytes to
 * the response output. A missing id or missing template becomes a bad request; other I/O failures
 * become a write failure.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.ZSystemTemplateID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemTemplateThumbnailServlet extends LUIServletBase {

	/** Parameter code for template ID. */
	public static final String ID_PARAM = "id";

	public SystemTemplateThumbnailServlet() {
		super(true, false);
	}

	@Override
	protected void writeToResponse(HttpServletRequest theRequest, HttpServletResponse theResponse) throws BadRequestServletException, UnableToWriteServletResponseException {
		String idStr = theRequest.getParameter(ID_PARAM);
		if (idStr == null) {
			throw new BadRequestServletException("Not found");
		}
		// The stream is closed by try-with-resources whether the copy succeeds or throws.
		try (InputStream fis = TemplateCache.getSystemTemplateInputStream(new ZSystemTemplateID(idStr))) {
			// set the response type to PNG
			theResponse.setHeader("content-type", "image/png");
			theResponse.setHeader("content-encoding", "binary");

			// The thumbnail image data is preceded by its length
			int size = IOUtil.readInt(fis);
			// The length must be read first so the copy starts at the image bytes and stops after
			// size bytes.
			IOUtil.copyStreams(fis, theResponse.getOutputStream(), size);
		} catch (FileNotFoundException e) {
			// A template that cannot be found gets the same "Not found" bad request as a missing
			// id.
			throw new BadRequestServletException("Not found");
		} catch (IOException e) {
			throw new UnableToWriteServletResponseException("Unable to write design stationery thumbnail image to response", e);
		}
	}

}
