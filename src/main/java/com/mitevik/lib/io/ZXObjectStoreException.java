/*
 * Checked exception for object store failures, with an optional message and cause.
 */
package com.mitevik.lib.io;

public class ZXObjectStoreException
    extends Exception {

  public ZXObjectStoreException() {
    super();
  }

  public ZXObjectStoreException(String pMessage) {
    super(pMessage);
  }

  /**
   * The cause is attached with initCause, so getMessage returns null here.
   */
  public ZXObjectStoreException(Throwable pCause) {
    initCause(pCause);
  }

  public ZXObjectStoreException(String pMessage, Throwable pCause) {
    super(pMessage);
    initCause(pCause);
  }

}
