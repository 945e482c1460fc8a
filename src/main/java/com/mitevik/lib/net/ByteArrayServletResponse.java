/*
 * Collects a servlet's output in memory instead of sending it to a client. Both getWriter, which
 * encodes UTF-8, and getOutputStream end in one ByteArrayServletOutputStream, and getResult
 * decodes its bytes as UTF-8. A redirect is not sent but written into the body as REDIRECT_MARKER
 * followed by the location, so the caller of getResult has to look for the marker. Status codes
 * are recorded for getmStatusCode and getmStatusMessage, while header, cookie, content type and
 * locale calls have no effect. URL encoding is delegated to the optional original response.
 */
package com.mitevik.lib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ByteArrayServletResponse implements HttpServletResponse {
  /**
   * Defines the common string that is used as a marker for
   * redirect() calls. When this marker is found, the part
   * after the marker is interpreted as the redirect URL
   */
  public static final String REDIRECT_MARKER = "$$$MITEVIK-REDIRECT$$$";

  private int mStatusCode = HttpServletResponse.SC_OK;
  private String mStatusMessage;

  private PrintWriter mWriter;
  private final ByteArrayServletOutputStream mMyOut;
  private boolean mAllowEncodeURLCalls;
  /**
   * Null when built with the one-argument constructor; if encoding is allowed, encodeURL and
   * encodeRedirectURL then return the URL unchanged.
   */
  private HttpServletResponse mOriResponse;

  public ByteArrayServletResponse(boolean allowEncodeURLCalls) {
    this(allowEncodeURLCalls, null);
  }

  public ByteArrayServletResponse(boolean allowEncodeURLCalls, HttpServletResponse originalResponse) {
    mAllowEncodeURLCalls = allowEncodeURLCalls;
    mOriResponse         = originalResponse;

    mMyOut = new ByteArrayServletOutputStream(new ByteArrayOutputStream());
  }

  @Override
  public PrintWriter getWriter() {
    if (mWriter == null) {
      try {
        mWriter = new PrintWriter(new OutputStreamWriter(mMyOut, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Every Java platform must support UTF-8, so this exception is not expected and is
        // rethrown as an Error rather than declared.
        throw new Error(e);
      }
    }

    return mWriter;
  }

  public int getmStatusCode() {
    return mStatusCode;
  }

  public String getmStatusMessage() {
    return mStatusMessage;
  }

  @Override
  public void flushBuffer() throws IOException {
    // Flushing the writer first moves its buffered characters into the byte array, where getResult
    // can see them.
    if (mWriter != null) {
      mWriter.flush();
    }
    mMyOut.flush();
  }

  @Override
  public void resetBuffer() {
    // Only the bytes already in the array are discarded. Characters still buffered in the writer
    // stay there and reach the array at the writer's next flush.
    mMyOut.resetBuffer();
  }

  @Override
  public void sendError(int sc, String msg) {
    mStatusCode = sc;
    mStatusMessage = msg;
  }

  @Override
  public void sendError(int sc) {
    mStatusCode = sc;
  }

  @Override
  public void setStatus(int sc) {
    mStatusCode = sc;
  }

  @Override
  public void setStatus(int code, String msg) {
    mStatusCode = code;
    mStatusMessage = msg;
  }


  @Override
  public ServletOutputStream getOutputStream() {
    return mMyOut;
  }

  @Override
  public void sendRedirect(String location) {
    // The marker is appended after anything already written, so a caller has to take the text
    // after the marker as the location. Example: sendRedirect with location L on an otherwise
    // empty response leaves REDIRECT_MARKER followed by L once the writer is flushed.
    getWriter().print(REDIRECT_MARKER);
    getWriter().print(location);
  }

  /**
   * Reads the raw bytes only, so text written via getWriter appears only after that writer has
   * been flushed, for example by flushBuffer.
   */
  public String getResult() throws NetUtil.UnableToGetResponseFromURLException {
    try {
      // Reads mOut of the nested stream directly. Each call builds a new String from a copy of all
      // bytes written so far.
      return new String(mMyOut.mOut.toByteArray(), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new NetUtil.UnableToGetResponseFromURLException(e);
    }
  }

  @Override
  public String encodeURL(String url) {
    if (mAllowEncodeURLCalls) {
      return mOriResponse != null ? mOriResponse.encodeURL(url) : url;
    }
    else {
      throw new UnsupportedOperationException("Illegally trying to encode url: " + url);
    }
  }

  @Override
  public String encodeUrl(String url) {
    return encodeURL(url);
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
   */
  @Override
  public String encodeRedirectURL(String url) {
    if (mAllowEncodeURLCalls) {
      return mOriResponse != null ? mOriResponse.encodeRedirectURL(url) : url;
    }
    else {
      throw new UnsupportedOperationException("Illegally trying to encode url: " + url);
    }
  }

  @Override
  public String encodeRedirectUrl(String url) {
    return encodeRedirectURL(url);
  }


  /** {@inheritDoc} */
  @Override
  public void setCharacterEncoding(String arg0) {
    // The writer is fixed to UTF-8 and getResult decodes UTF-8, so this call is refused.
    throw new UnsupportedOperationException("Illegally trying to set charset: "+ arg0);
  }

  @Override
  public void addCookie(Cookie cookie) {
  }

  @Override
  public int getStatus() {
    // The recorded code is read through getmStatusCode, not through this method, which returns 0.
    return 0;
  }

  @Override
  public boolean containsHeader(String name) {
    return false;
  }

  @Override
  public String getHeader(String name) {
    return null;
  }

  @Override
  public Collection<String> getHeaders(String name) {
    return null;
  }

  @Override
  public Collection<String> getHeaderNames() {
    return null;
  }

  @Override
  public void setDateHeader(String name, long date) {
  }

  @Override
  public void addDateHeader(String name, long date) {
  }

  @Override
  public void setHeader(String name, String value) {
  }

  @Override
  public void addHeader(String name, String value) {
  }

  @Override
  public void setIntHeader(String name, int value) {
  }

  @Override
  public void addIntHeader(String name, int value) {
  }

  @Override
  public String getCharacterEncoding() {
    return null;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public void setContentLength(int len) {
  }

  @Override
  public void setContentLengthLong(long len) {
  }

  @Override
  public void setContentType(String type) {
  }

  public void setBufferSize(int size) {
  }

  @Override
  public int getBufferSize() {
    return 0;
  }

  @Override
  public boolean isCommitted() {
    return false;
  }

  @Override
  public void reset() {
  }

  @Override
  public void setLocale(Locale loc) {
  }

  @Override
  public Locale getLocale() {
    return null;
  }


  /**
   * Servlet output stream that collects everything written into a byte array.
   */
  public static class ByteArrayServletOutputStream extends ServletOutputStream {
    /**
     * Receives the bytes from both write and getWriter; ByteArrayServletResponse.getResult reads
     * it directly.
     */
    private ByteArrayOutputStream mOut;

    protected ByteArrayServletOutputStream(ByteArrayOutputStream out) {
      mOut = out;
    }

    @Override
    public void write(int arg0) throws IOException {
      mOut.write(arg0);
    }

    /**
     * Writing to memory never blocks.
     */
    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
      try {
        // Because isReady is always true, the listener is called at once on the caller's thread.
        // An IOException from the listener goes to onError instead of to the caller.
        writeListener.onWritePossible();
      } catch (IOException e) {
        writeListener.onError(e);
      }
    }


    /**
     * Discards everything written so far.
     */
    public void resetBuffer() {
      // ByteArrayOutputStream.reset only sets the count back to zero, so the internal array is
      // kept and reused for later writes.
      mOut.reset();
    }

    /**
     * Returns the bytes written so far.
     */
    public byte[] toByteArray() {
      return mOut.toByteArray();
    }
  }
}
