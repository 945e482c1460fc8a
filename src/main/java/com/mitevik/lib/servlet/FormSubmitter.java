package com.mitevik.lib.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simulates a HTTP POST from a <code>multipart/form-data</code> HTML form containing
 * <code>text/plain</code> values for various fields.
 */
public class FormSubmitter {

  /** Preceded by "--", divides the single parts of the multipart form.
    */
  private static final String MULTIPART_BOUNDARY = "-----11111111111111XXXXXXXXXXXXXXXX1111111111111";

  /**
   * Hashtable rejects null keys and values; a repeated key replaces the earlier value; parts are
   * sent in keys() enumeration order, not insertion order.
   */
  private Hashtable<String, String> mElements = new Hashtable<String, String>();

  /**
   * Adds an element to this form.
   */
  public void addElement(String key, String value){
    mElements.put(key, value);
  }

  /**
   * Submits this form to the given <code>url</code> by POST method.
   * @param urlString
   * @return the <code>URLConnection</code>
   * @throws IOException
   */
  public URLConnection doPost (String urlString) throws IOException {
    return doPost(new URL(urlString));
  }

  /**
   * Submits this form to the given <code>url</code> by POST method.
   * @param url
   * @return the <code>URLConnection</code>
   * @throws IOException
   */
  public URLConnection doPost (URL url) throws IOException {
    /*
     *  Open a connection to the page for output.
     */
    URLConnection conn = url.openConnection();
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    // The header carries the bare boundary; in the body each part begins with "--" plus the
    // boundary, and the body ends with "--" after it. No value may contain that line.
    conn.setRequestProperty("content-type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);
    StringBuilder buf = new StringBuilder();

    Enumeration<String> fields = mElements.keys();
    String key;
    String value;
    while (fields.hasMoreElements()) {
      key = fields.nextElement();
      value = mElements.get(key);
      buf.append("--").append(MULTIPART_BOUNDARY).append("\r\n");

      // Use UTF-8 encoding
      buf.append("content-disposition: form-data; name=\"").append(key).append("\"\r\n");
      buf.append("content-type: text/plain; charset=UTF-8").append("\r\n");
      buf.append("content-transfer-encoding: 8bit").append("\r\n");
      buf.append("\r\n");
      buf.append(value);
      buf.append("\r\n");
    }
    // Send the close-of-parts MIME boundary
    buf.append("--").append(MULTIPART_BOUNDARY).append("--\r\n");

    // The whole body is encoded once so content-length counts bytes, not chars; "ä" is one char
    // but two UTF-8 bytes.
    byte[] buffer = buf.toString().getBytes("UTF-8");
    // Request properties must be set before getOutputStream, which opens the connection.
    conn.setRequestProperty("content-length", String.valueOf(buffer.length));
    OutputStream out = conn.getOutputStream();
    out.write(buffer);
    out.flush();

    // The request is only written; the caller reads the response from the returned connection.
    return conn;
  }

}
