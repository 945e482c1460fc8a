package com.mitevik.lib.net;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Response that collects the text written to getWriter() in a StringWriter (for the output of a
 * JSP run inside the server, see NetUtil.getResultFromJSP). Headers and status are handled as in
 * ByteArrayServletResponse; URL encoding leaves the URL as it is.
 */
public class SimpleWriteToStringResponse extends ByteArrayServletResponse {

  private final StringWriter mStringWriter = new StringWriter();
  private final PrintWriter mPrintWriter = new PrintWriter(mStringWriter);

  public SimpleWriteToStringResponse() {
    super(true);
  }

  @Override
  public PrintWriter getWriter() {
    return mPrintWriter;
  }

  /**
   * The text written so far.
   */
  public StringWriter getStringWriter() {
    mPrintWriter.flush();
    return mStringWriter;
  }
}
