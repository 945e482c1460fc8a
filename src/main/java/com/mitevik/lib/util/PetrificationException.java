package com.mitevik.lib.util;

/**
 * Exception thrown when an unallowed request has been issued to a petrifiable object.
 */
public class PetrificationException
    extends RuntimeException
{
  //================================================================================================================
  /**
   * Constructor -- tells you that the operation is not allowed *anymore*
   */
  public PetrificationException(final String pNess)
  {
    // Unchecked, so petrified collections can throw it from java.util methods that declare no
    // checked exceptions.
    super(pNess);
  }

  /**
   * Default message for callers with nothing more specific to say.
   */
  public PetrificationException()
  {
    super("Is currently petrified, no modifications allowed!");
  }
  //================================================================================================================
}
