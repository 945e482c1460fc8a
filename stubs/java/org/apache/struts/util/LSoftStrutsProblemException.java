/*
 * Stand-in (stubs/): the exception class of the patched Struts 1 that
 * com.mitevik.lui.servlet.LUIActionServlet imports and catches (it logs the message only). Struts
 * 1.0.2, which the build uses, has no such class. It is unchecked, so that it can pass through
 * ActionServlet.process.
 */
package org.apache.struts.util;

public class LSoftStrutsProblemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LSoftStrutsProblemException(String message) {
        super(message);
    }

    public LSoftStrutsProblemException(String message, Throwable cause) {
        super(message, cause);
    }
}
