package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.util.Vector;

/**
 * Conversion step that runs list of conversion steps
 */
public class ConversionStepList
  implements ConversionStep
{
  /** user description for this list of conversion steps */
  private String mStepListDescription;

  /** list of data conversion steps with descriptions */
  private Vector<Pair<String, ConversionStep>> mSteps;

  /**
   * Constructor without steps list name (list name will not be included in log and activity messages)
   */
  public ConversionStepList()
  {
    // A null list description drops the list prefix from messages and skips the "Starting steps"
    // and "All steps completed" log lines.
    this(null);
  }

  /**
   * Constructor with steps list name
   * @param stepListDescription
   */
  public ConversionStepList(String stepListDescription)
  {
    mStepListDescription = stepListDescription;
    mSteps = new Vector<>();
  }

  /**
   * Adds new data conversion step to steps list
   * @param description
   * @param step
   */
  public void addStep(String description, ConversionStep step)
  {
    mSteps.add(new Pair<String, ConversionStep>(description, step));
  }

  /**
   * Constructs full step description for error or activity messages
   * @param step
   * @return
   */
  private String getStepDescription(Pair<String, ConversionStep> step)
  {
    // Returns null only when neither the list nor the step has a description. execute then skips
    // the progress messages for that step.
    if (mStepListDescription != null)
    {
      return mStepListDescription + ": " + step.mFirst;
    }
    else
    {
      return step.mFirst;
    }
  }

  /**
   * Logs message with appropriate format (including steps list name if any)
   * @param s
   */
  public void log(String s)
  {
    if (mStepListDescription != null)
      LUIMain.sLogger.log(mStepListDescription + ": " + s);
    else
      LUIMain.sLogger.log(s);
  }

  @Override
  public Result execute() throws ConversionErrorsException
  {
    if (mStepListDescription != null)
      LUIMain.sLogger.log(mStepListDescription + ": Starting steps...");

    boolean isSuccess = true;
    Throwable firstThrown = null;

    // execute steps
    for (Pair<String, ConversionStep> currentStep : mSteps)
    {
      // build full step description
      String description = getStepDescription(currentStep);

      // Stays null when the step throws, so a failed step never stops the loop. Only a returned
      // OK_STOP does.
      ConversionStep.Result result = null;
      try
      {
        if (description != null)
          LUIMain.getSystemDatabaseMonitor().setAndLogCurrentActivityStep(description + ": Step in progress...");
        // A ConversionErrorsException from a step is not caught here. It leaves the loop at once
        // and skips the remaining steps.
        result = currentStep.mSecond.execute();
        if (description != null)
          LUIMain.sLogger.log(description + ": Step completed.");
      }
      catch (ConversionStepException | RuntimeException | Error | ZXObjectStoreException e)
      {
        if (description == null)
        {
          LUIMain.sLogger.logAndNotify("Data conversion step encountered error:\r\n" + Util.getStackTrace(e));
        }
        else
        {
          LUIMain.sLogger.logAndNotify(description + ", encountered error:\r\n" + Util.getStackTrace(e));
        }
        // Only the first failure becomes the cause of the final exception. Later failures appear
        // only in the log.
        if (firstThrown == null)
        {
          firstThrown = e;
        }
        isSuccess = false;
      }
      // Steps that already failed still make the list throw after the loop, even when a later step
      // asks to stop.
      if (result == ConversionStep.Result.OK_STOP)
      {
        // stop processing following steps
        break;
      }
    }

    // Thrown only after every step has run (or OK_STOP was returned), so one failing step does not
    // keep the others from running.
    if (!isSuccess)
    {
      if (mStepListDescription != null)
      {
        throw new ConversionErrorsException("Data conversion step list '" + mStepListDescription + "' failed," +
            " details about all errors are found in the log file.", firstThrown);
      }
      else
      {
        throw new ConversionErrorsException("Data conversion step list failed," +
            " details about all errors are found in the log file", firstThrown);
      }
    }

    if (mStepListDescription != null)
      LUIMain.sLogger.log(mStepListDescription + ": All steps completed.");
    // Always returns OK_CONTINUE, even after a step returned OK_STOP. A stop request ends only
    // this list, not an enclosing list.
    return Result.OK_CONTINUE;
  }
}
