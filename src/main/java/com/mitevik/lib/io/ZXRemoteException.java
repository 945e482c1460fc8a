/*
 * Checked exception for remote failures, thrown by the StoreBasedRegistry constructor among
 * others. Each constructor that takes a cause attaches it with initCause.
 */
package com.mitevik.lib.io;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;

public class ZXRemoteException
    extends Exception {

  public ZXRemoteException() {
    super();
  }

  public ZXRemoteException(String pMessage) {
    super(pMessage);
  }

  public ZXRemoteException(Throwable pCause) {
    initCause(pCause);
  }

  /**
   * A cause of one of these narrower types selects this overload. It behaves like the Throwable
   * one: no message, and the cause is set via initCause.
   */
  public ZXRemoteException(AlreadyBoundException pCause) {
    initCause(pCause);
  }

  public ZXRemoteException(String pMessage, IOException pCause) {
    super(pMessage);
    initCause(pCause);
  }

  public ZXRemoteException(NotBoundException pCause) {
    initCause(pCause);
  }

  public ZXRemoteException(String pMessage, NotBoundException pCause) {
    super(pMessage);
    initCause(pCause);
  }

  public ZXRemoteException(String pMessage, AlreadyBoundException pCause) {
    super(pMessage);
    initCause(pCause);
  }
}
