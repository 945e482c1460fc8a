package com.mitevik.lib.io;

/**
 * Wird geworfen, wenn ein Schlüssel bereits existiert.
 */
public class ZXDuplicateKeyException
    extends Exception {

  /**
   * Thrown when a rename would move a key onto one that already exists.
   */
  public ZXDuplicateKeyException(String pText) {
    super(pText);
  }
}
