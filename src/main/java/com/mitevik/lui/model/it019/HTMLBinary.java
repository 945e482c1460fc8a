/*
 * Holds a binary's filename, content type and bytes, with a null filename or content type stored
 * as ""; equality and hashing look only at the bytes.
 */
package com.mitevik.lui.model.it019;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the content of an HTML binary
 */
public class HTMLBinary implements Serializable {

  private static final long serialVersionUID = 4187387418648083637L;

  private String mFilename;

  private String mContentType;

  // do not mess with the binary data, clone if necessary
  private byte[] mData;

  public HTMLBinary(String pFilename, String pContentType, byte[] pData) {
    this.mFilename = pFilename != null ? pFilename : "";
    this.mContentType = pContentType != null ? pContentType : "";
    // Stores the caller's array without copying it.
    this.mData = pData;
  }

  public HTMLBinary(HTMLBinary pToClone) {
    // Clones the byte array so the copy shares no data with the source.
    this(pToClone.mFilename, pToClone.mContentType, pToClone.mData.clone());
  }

  public String getmFilename() {
    return mFilename;
  }

  public String getmContentType() {
    return mContentType;
  }

  public InputStream getInputStream() {
    // Each call returns a fresh stream over the same array.
    return new ByteArrayInputStream(mData);
  }

  public byte[] getmData() {
    return mData;
  }

  public int getSize() {
    return mData.length;
  }

  @Override
  public boolean equals(Object pObject) {
    // Filename and content type are ignored, so binaries with equal bytes are equal.
    return pObject instanceof HTMLBinary && Arrays.equals(mData, ((HTMLBinary)pObject).mData);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(mData);
  }

  /**
   * Return the filename without leading path.
   *
   * @return Filename without leading path
   */
  public String getFilenameWithoutPath() {
    // Takes the last '/' or '\\'; e.g. "C:\\img\\a.png" gives "a.png", and with no separator i is
    // -1 so the whole name is returned.
    int i = Math.max(mFilename.lastIndexOf('/'), mFilename.lastIndexOf('\\'));

    return mFilename.substring(i + 1);
  }
}
