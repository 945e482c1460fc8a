package com.mitevik.lib.struts;

/**
 * This exception is thrown when an illegal or restricted operation is attempted as part of a web usecase.
 */
public class InvalidUsageException
    extends Exception
{
  /**
   * Checked exception, so callers must catch or declare it.
   */
  public InvalidUsageException()
  {
    super();
  }

  public InvalidUsageException(String message)
  {
    super(message);
  }
}
