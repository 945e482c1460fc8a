package com.mitevik.lui.db.plugin;

/**
 * To handle wrong parameter for requests.
 * 
 */
public class ZXParameterException extends Exception
{
  /**
   * A checked exception, so callers must either declare it or handle it.
   */
  public ZXParameterException ()
  {
    super();
  }

  public ZXParameterException (String pMessage)
  {
    super(pMessage);
  }
}
