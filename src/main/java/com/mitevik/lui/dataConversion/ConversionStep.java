package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;

/**
 * Data conversion step to perform
 */
public interface ConversionStep
{
  /**
   * Result of conversion step execution
   */
  public static enum Result
  {
    /** successfully completed and calling code may continue with following steps */
    OK_CONTINUE,
    /** successfully completed and calling code should stop with following steps */
    OK_STOP,
  }

  /**
   * Exception from a particular conversion step that failed (does not mean all other steps should fail!)
   */
  public class ConversionStepException
      extends Exception
  {
    /**
     * Signals that only this step failed. A step list logs it, records it and still runs its
     * remaining steps.
     */
    public ConversionStepException()
    {
      super();
    }

    /**
     * Wraps the underlying failure so that its stack trace shows up in the step list log.
     */
    public ConversionStepException(Throwable thrown)
    {
      super(thrown);
    }
  }

  /**
   * Executes conversion step
   * @return OK_CONTINUE if calling code should continue with following data conversion steps, OK_STOP if it should stop performing them
   * @throws ConversionStepException if data conversion step failed to complete
   * @throws ConversionErrorsException to terminate all conversion flow
   * @throws ZXObjectStoreException
   */
  public Result execute() throws ConversionStepException, ConversionErrorsException, ZXObjectStoreException;
}
