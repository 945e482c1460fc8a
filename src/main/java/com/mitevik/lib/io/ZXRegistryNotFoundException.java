/*
 * Checked exception signalling that a registry was not found, with an optional message and cause.
 */
package com.mitevik.lib.io;

public class ZXRegistryNotFoundException
    extends Exception {

  public ZXRegistryNotFoundException() {
    super();
  }

  public ZXRegistryNotFoundException(String pMessage) {
    super(pMessage);
  }

  /**
   * The cause is set with initCause, not super(cause), so the message stays null.
   */
  public ZXRegistryNotFoundException(Throwable pCause) {
    initCause(pCause);
  }

  public ZXRegistryNotFoundException(String pMessage, Throwable pCause) {
    super(pMessage);
    initCause(pCause);
  }

}
