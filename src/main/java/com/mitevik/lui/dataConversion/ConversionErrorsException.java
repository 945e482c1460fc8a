package com.mitevik.lui.dataConversion;

/**
 * Exception to terminate all conversion flow
 */
public class ConversionErrorsException
    extends Exception
{
  private static final long serialVersionUID = 3937470737632725590L;

  /**
   * Constructor
   * @param description
   * @param thrown original exception
   */
  public ConversionErrorsException(String description, Throwable thrown)
  {
    // Keeps the original exception as the cause, so the first failure stays in the chain.
    super(description, thrown);
  }
}
