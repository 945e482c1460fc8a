/*
 * Wraps a servlet response so that text written through getWriter reaches the original response's
 * output stream as a UTF-8 XML document. That content sits in CDATA inside a cdata element named
 * "result". The writer is created on the first getWriter call, which also writes the XML prologue
 * and opening tags, and closing the writer writes the closing tags. Status codes and messages are
 * only recorded locally and are read back through getmStatusCode and getmStatusMessage, while
 * sendRedirect and resetBuffer go to the original response. Header, cookie, content type and
 * locale calls have no effect.
 */
package com.mitevik.lib.net;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class AjaxXMLServletResponse implements HttpServletResponse {
  private int mStatusCode = HttpServletResponse.SC_OK;
  private String mStatusMessage;
  private AjaxXMLWriter mWriter;

  /**
   * When false, every encodeURL and encodeRedirectURL variant throws UnsupportedOperationException
   * instead of delegating.
   */
  private final boolean mAllowEncodeURLCalls;
  private final HttpServletResponse mOriResponse;
  private final ServletOutputStream mMyOut;
  private final int mContextLength;

  public AjaxXMLServletResponse(boolean allowEncodeURLCalls, HttpServletResponse oriResponse, int contextLength) throws IOException {
    mAllowEncodeURLCalls = allowEncodeURLCalls;
    mOriResponse = oriResponse;
    // The stream is fetched once here, so the original response must still allow getOutputStream.
    // Bytes written through getOutputStream skip the CDATA wrapping and the character filtering of
    // the writer.
    mMyOut = mOriResponse.getOutputStream();
    mContextLength = contextLength;
  }

  @Override
  public PrintWriter getWriter() {
    // The AjaxXMLWriter constructor writes the prologue, so it must run exactly once and before
    // any content; creating it lazily here gives that.
    if (mWriter == null) {
      mWriter = new AjaxXMLWriter(new OutputStreamWriter(mMyOut, StandardCharsets.UTF_8));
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
    // The writer is flushed first so that its buffered characters reach the stream before the
    // stream itself is flushed.
    if (mWriter != null) {
      mWriter.flush();
    }
    mMyOut.flush();
  }

  @Override
  public void resetBuffer() {
    mOriResponse.resetBuffer();
  }

  @Override
  public void sendError(int statusCode, String statusMessage) {
    mStatusCode = statusCode;
    mStatusMessage = statusMessage;
  }

  @Override
  public void sendError(int statusCode) {
    mStatusCode = statusCode;
  }

  @Override
  public void setStatus(int statusCode) {
    mStatusCode = statusCode;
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
  public void sendRedirect(String location) throws IOException {
    mOriResponse.sendRedirect(location);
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
  public String encodeRedirectUrl(String s) {
    return encodeRedirectURL(s);
  }

  @Override
  public void setCharacterEncoding(String s) {
    // The writer always encodes UTF-8, which matches the encoding declared in the prologue, so a
    // different charset cannot be set.
    throw new UnsupportedOperationException("Illegally trying to set charset: " + s);
  }

  @Override
  public void addCookie(Cookie cookie) {
  }

  @Override
  public int getStatus() {
    return 0;
  }

  @Override
  public boolean containsHeader(String s) {
    return false;
  }

  @Override
  public String getHeader(String s) {
    return null;
  }

  @Override
  public Collection<String> getHeaders(String s) {
    return null;
  }

  @Override
  public Collection<String> getHeaderNames() {
    return null;
  }

  @Override
  public void setDateHeader(String s, long l) {
  }

  @Override
  public void addDateHeader(String s, long l) {
  }

  @Override
  public void setHeader(String s, String s2) {
  }

  @Override
  public void addHeader(String s, String s2) {
  }

  @Override
  public void setIntHeader(String s, int i) {
  }

  @Override
  public void addIntHeader(String s, int i) {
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
  public void setContentLength(int i) {
  }

  @Override
  public void setContentLengthLong(long l) {
  }

  @Override
  public void setContentType(String s) {
  }

  public void setBufferSize(int i) {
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
  public void setLocale(Locale locale) {
  }

  @Override
  public Locale getLocale() {
    return null;
  }

  private static class AjaxXMLWriter extends PrintWriter {
    /**
     * Counts the consecutive ']' just written, so that a '>' which would complete "]]>" and end
     * the CDATA section early is preceded by a section break.
     */
    private int mBracketCount;

    private AjaxXMLWriter(Writer out) {
      super(out);

      // Before anything else can be written, a special prefix must be written
      println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      write("<cdata name=\"");
      write("result");
      write("\">");

      write("<![CDATA[");
    }

    // Special function for successfully ending XML
    @Override
    public void close() {
      // The closing tags are written before super.close, because nothing more can be written once
      // the underlying writer is closed.
      writeClosingXML();
      flush();
      super.close();
    }

    private void writeClosingXML() {
      // Written through super.write to bypass this class's filter. The filter would otherwise
      // split "]]>" and leave the section open.
      super.write("]]>", 0, 3);   // End CDATA section
      write("</cdata>");
    }

    /**
     * Writes a character to the XML stream. Characters not allowed in XML are dropped,
     * supplementary characters are written as they are, since a numeric character reference would
     * not be decoded inside the CDATA section.
     */
    @Override
    public void write(int iChar) {
      // Keeps tab, LF, CR, 0x20-0xD7FF and 0xE000-0xFFFD; drops everything else except
      // 0x10000-0x10FFFF, which is written as its surrogate pair and so reaches UTF-8 as one character.
      if (((iChar < 0x20) && !((iChar == 0x09) || (iChar == 0x0D) || (iChar == 0x0A))) ||
          ((iChar > 0xD7FF) && (iChar < 0xE000)) ||
          (iChar > 0xFFFD)
        ) {
        if ((iChar >= 0x10000) && (iChar <= 0x10FFFF)) {
          super.write(Character.toChars(iChar), 0, 2);
        }
      }
      else {
        // Example: the content "a]]>b" is written as "a]]]]><![CDATA[>b". The first section ends
        // after "a]]" and a new one starts with ">b", so a reader recovers the original text.
        if ((iChar == '>') && (mBracketCount >= 2)) {
          super.write("]]><![CDATA[", 0, 12);
        }
        // Any character other than ']' resets the count, '>' included, so "]]>]>" needs only one
        // break.
        mBracketCount = (iChar == ']') ? mBracketCount + 1 : 0;
        super.write((char)iChar);
      }
    }

    @Override
    public void write(String s, int start, int len) {
      // Single-element arrays act as counters that the lambda can modify. start and len count
      // chars, so a surrogate pair counts as two. The whole string is always walked,
      // even after len is reached.
      int[] index = {0};
      int[] max   = {0};
      s.codePoints().forEach(iChar -> {
        if (index[0] >= start && max[0] < len) {
          write(iChar);
          max[0] += Character.charCount(iChar);
        }
        index[0] += Character.charCount(iChar);
      });
    }
  }
}
