/*
 * An exception that carries a list of log messages, optional header and footer message keys, and
 * an optional Struts forward to continue with. Every constructor delegates to the five-argument
 * one, which stores the text as the first log message. Code that catches it further up can push
 * broader messages to the front with addLogMessage. logException then joins those messages with
 * the stack trace and hands the result to EMailNotifyLogger.logAndNotify.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.Util;

import java.util.Vector;

import org.apache.struts.action.ActionForward;

/**
 * Typed internal server exception class.
 */
public class InternalServerException
    extends Exception
{
  /**
   * Ordered from outermost context to innermost cause; index 0 is printed first.
   */
  private final Vector<String> mLogMessages = new Vector<String>();
  private final String mHeaderKey;
  private final String mFooterKey;
  private final ActionForward mContinueForward;

  public InternalServerException(String text)
  {
    this(text, null, null, null, null);
  }

  public InternalServerException(String text, String headerKey)
  {
    this(text, headerKey, null, null, null);
  }

  public InternalServerException(String text, String headerKey, String footerKey)
  {
    this(text, headerKey, footerKey, null, null);
  }

  public InternalServerException(String text, ActionForward continueForward)
  {
    this(text, null, null, continueForward, null);
  }

  public InternalServerException(String text, String headerKey, ActionForward continueForward)
  {
    this(text, headerKey, null, continueForward, null);
  }

  public InternalServerException(String text, String headerKey, String footerKey, ActionForward continueForward)
  {
    this(text, headerKey, footerKey, continueForward, null);
  }

  public InternalServerException(Throwable exception)
  {
    this("", null, null, null, exception);
  }

  public InternalServerException(String text, Throwable exception)
  {
    this(text, null, null, null, exception);
  }

  public InternalServerException(String text, String headerKey, Throwable exception)
  {
    this(text, headerKey, null, null, exception);
  }

  public InternalServerException(String text, String headerKey, String footerKey, Throwable exception)
  {
    this(text, headerKey, footerKey, null, exception);
  }

  public InternalServerException(String text, ActionForward continueForward, Throwable exception)
  {
    this(text, null, null, continueForward, exception);
  }

  public InternalServerException(String text, String headerKey, ActionForward continueForward, Throwable exception)
  {
    this(text, headerKey, null, continueForward, exception);
  }

  public InternalServerException(String text, String headerKey, String footerKey, ActionForward continueForward, Throwable exception)
  {
    // Both the text and the cause go to Exception, so getMessage and the stack trace reflect them
    // as well as the log list.
    super(text, exception);
    mLogMessages.add(text);
    mHeaderKey = headerKey;
    mFooterKey = footerKey;
    mContinueForward = continueForward;
  }

  public String getmHeaderKey()
  {
    return mHeaderKey;
  }

  public String getmFooterKey()
  {
    return mFooterKey;
  }

  public ActionForward getmContinueForward()
  {
    return mContinueForward;
  }

  /**
   * Example: created with "read failed", then addLogMessage("save order") gives the list ["save
   * order", "read failed"].
   */
  public void addLogMessage(String logMessage)
  {
    // since we catch the exceptions bottom up, new overall message must eventually go up
    mLogMessages.insertElementAt(logMessage, 0);
  }

  public void logException(EMailNotifyLogger logger, String message)
  {
    logException(logger, null, message);
  }

  public void logException(EMailNotifyLogger logger, ActivityBacklog backlog, String message)
  {
    logException(logger, null, backlog, message);
  }

  /**
   * userContext and backlog may be null when reached through the shorter overloads.
   */
  public void logException(EMailNotifyLogger logger, LoggingAwareObject userContext, ActivityBacklog backlog, String message)
  {
    logger.logAndNotify(userContext, getLogMessage(message), backlog);
  }

  /**
   * The preamble ends with "Exception details: ", so the stack trace follows directly after it.
   */
  public String getLogMessage(String message)
  {
    return getLogMessagePreamble(message) + Util.getStackTrace(this);
  }

  public String getLogMessagePreamble(String message)
  {
    StringBuilder sb = new StringBuilder();

    // A separator is added only once the builder holds text, so empty leading messages produce no
    // separator.
    for (int i = 0; i < mLogMessages.size(); i++)
    {
      if (sb.length() > 0)
      {
        sb.append(", caused by:\r\n");
      }
      sb.append(mLogMessages.elementAt(i));
    }
    // For the list ["save order", "read failed"], this yields message + "\r\nProblem details: save
    // order, caused by:\r\nread failed\r\nException details: ".
    return message + "\r\nProblem details: " + sb + "\r\nException details: ";
  }
}
