package com.mitevik.lib.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet which serves an image written by an ImageWriter that is stored in a session attribute.
 */
public class SessionImageServlet extends HttpServlet {
    public static final String IMAGE_WRITER_SESSION_KEY_PARAM = "imageWriterSessionKey"; //Request parameter holding the session key of the ImageWriter object

    /**
     * An object which writes data (e.g. a graphic) to an output stream.
     */
    public interface ImageWriter {
        /**
         * Write the desired image data to the output stream.
         *
         * @param aRequest servlet request
         * @param aOutputStream the output stream of the response for this servlet
         * @throws IOException
         */
        public void writeImage(HttpServletRequest aRequest, ServletOutputStream aOutputStream) throws IOException;

        /**
         * Return the HTTP Content-Type which corresponds to this image
         *
         * @param aRequest servlet request
         * @return String content type
         * @throws IOException
         */
        public String getImageContentType(HttpServletRequest aRequest) throws IOException;
    }

    /**
     * Serve the previously stored image to the response
     *
     * @param aReq servlet request
     * @param aRes servlet response
     * @throws ServletException
     * @throws IOException
     */
    @SuppressWarnings("EmptyCatchBlock")
    @Override
    public void doGet(HttpServletRequest aReq, HttpServletResponse aRes) throws ServletException, IOException {
        // getSession() creates a session if none exists. The lookup in a new session then finds
        // nothing and answers 404.
        HttpSession session = aReq.getSession();
        String key = aReq.getParameter(IMAGE_WRITER_SESSION_KEY_PARAM);
        Object obj = session.getAttribute(key);
        // Anything stored under the key that is not an ImageWriter gives 404, the same as no
        // attribute.
        if (!(obj instanceof ImageWriter)) {
            aRes.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ImageWriter writer = (ImageWriter) obj;

        ServletOutputStream out = aRes.getOutputStream();
        try {
            // Headers are set before writeImage writes, since output to the stream can commit the
            // response.
            aRes.setHeader("content-type", writer.getImageContentType(aReq));
            aRes.setHeader("content-encoding", "binary");
        } catch (IllegalStateException e) {
        }

        // The attribute stays in the session, so the same image can be requested again with the
        // same key.
        writer.writeImage(aReq,out);
        out.flush();
    }
}
