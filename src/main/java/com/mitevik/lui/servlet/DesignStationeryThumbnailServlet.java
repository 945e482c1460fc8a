package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lui.actions2.TemplateGalleryThumbnail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides an access point for an HTTP client to obtain thumbnails for
 * design stationery.
 *
 * The 'id' parameter is required, and should be the ID of the image file.
 *
 */
public class DesignStationeryThumbnailServlet extends LUIServletBase {
	/**
	 * Name of the 'id' parameter
	 */
	public static final String ID_PARAM = "id";

	public DesignStationeryThumbnailServlet() {
		super(true, false);
	}

	@Override
	protected void writeToResponse(HttpServletRequest inRequest, HttpServletResponse inResponse) throws BadRequestServletException, UnableToWriteServletResponseException {
		String accessKey = inRequest.getParameter(ID_PARAM);

		// A missing id gets the same "Not found" bad request as an unknown one.
		if (accessKey == null) {
			throw new BadRequestServletException("Not found");
		}

		try (InputStream in = TemplateGalleryThumbnail.getTemplateInputStream(accessKey, false)) {
			inResponse.setHeader("content-type", "image/png");
			inResponse.setHeader("content-encoding", "binary");

			// The stream starts with an int length prefix. It is read first, and then exactly that
			// many bytes are copied.
			int fileSize = IOUtil.readInt(in);
			OutputStream out = inResponse.getOutputStream();

			IOUtil.copyStreams(in, out, fileSize);
		} catch (FileNotFoundException e) {
			throw new BadRequestServletException("Not found");
		} catch (IOException e) {
			throw new UnableToWriteServletResponseException("Unable to write design stationery thumbnail image to response", e);
		}
	}
}
