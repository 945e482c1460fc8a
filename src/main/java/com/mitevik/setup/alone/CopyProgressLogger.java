/*
 * Ant build logger that copies error, warning and info messages to the shared log writer and turns
 * marker messages from the build into progress on the processing page. A #START_COPY# marker makes
 * the next verbose-or-higher message be read as the file count, which sets the progress maximum.
 * Each later message then advances the bar until #END_COPY#. The static fields are shared with the
 * code running the install, which sets the page, writer and copying text before the build.
 * sComplete is false from #TARGET_START# until #TARGET_COMPLETE#.
 */
package com.mitevik.setup.alone;

import com.mitevik.lib.util.TextFileBreaker;
import com.mitevik.setup.common.form.ProcessingInstallationPage;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Project;

public class CopyProgressLogger
    implements BuildLogger
{
    public static boolean sHeadless;
    public static PrintWriter sLogger;
    public static ProcessingInstallationPage sProcessingPage;
    public static String sCopyingMessage;
    public static boolean sComplete;
    public static String sLastFileCopied;
    /**
     * -1 means no copy is being tracked, 0 means the file-count line is awaited, and a positive
     * value is the number given to the next copied file.
     */
    private int mCount = -1;
    private int mMax;
    private PrintStream mStdout;

    public void setErrorPrintStream(PrintStream parErr)
    {
    }

    public void setOutputPrintStream(PrintStream parOut)
    {
        mStdout = parOut;
    }

    public void buildStarted(BuildEvent parEvent)
    {
    }

    public void messageLogged(BuildEvent parEvent)
    {
        String message = parEvent.getMessage();
        // Ant gives more important messages lower numbers, so this keeps errors, warnings and info
        // messages and drops verbose and debug ones.
        if ((parEvent.getPriority() <= Project.MSG_INFO) && sLogger != null)
        {
            sLogger.println(message);
        }
        if ((parEvent.getPriority() <= Project.MSG_VERBOSE) && sProcessingPage != null)
        {
            if ("#TARGET_START#".equals(message))
            {
                sComplete = false;
            }
            else if ("#START_COPY#".equals(message))
            {
                mCount = 0;
                sProcessingPage.setIndeterminate(false);
                if (!sHeadless)
                {
                    sProcessingPage.setProcessingMessage(sCopyingMessage);
                } else
                {
                    // In headless mode the text goes to the stream passed to setOutputPrintStream
                    // instead, broken by TextFileBreaker at width 60.
                    mStdout.print(TextFileBreaker.breakString(sCopyingMessage, 60));
                }
            }
            else if ("#END_COPY#".equals(message))
            {
                sLastFileCopied = null;
                mCount = -1;
                sProcessingPage.setIndeterminate(true);
            }
            else if ("#TARGET_COMPLETE#".equals(message))
            {
                sComplete = true;
            }
            else if (mCount == 0)
            {// specifies the ant number of files to be copied
                // The count is the second space-separated word, e.g. "Copying 12 files to /opt"
                // gives spaces at 7 and 10, so mMax is 12.
                int position = message.indexOf(' ');
                if (position > -1)
                {
                    int position2 = message.indexOf(' ', position + 1);
                    if (position2 > -1)
                    {
                        try
                        {
                            mMax = Integer.parseInt(message.substring(position + 1, position2));
                        }
                        catch (NumberFormatException e)
                        {
                            // Not the file-count line; keep waiting for it.
                            return;
                        }
                        if (mMax > 0)
                        {
                            sProcessingPage.setProgressMax(mMax);
                        }
                    }
                }
                // A positive count starts numbering at 1; otherwise mCount becomes -1 and the rest
                // of this copy moves no progress.
                mCount = mMax > 0 ? 1 : -1;
            }
            else if (mCount > 0)
            {
                int position = message.indexOf(" to ");
                if (position > -1)
                {// ant copy record found in the log - copy from one place to another
                    // The text after " to " is kept, e.g. "Copying /a/x.txt to /b/x.txt" stores
                    // "/b/x.txt"; the bar still advances when no " to " is found.
                    sLastFileCopied = message.substring(position + 4);
                }
                sProcessingPage.setProgressValue(mCount);
                mCount++;
            }
        }
    }

    public void buildFinished(BuildEvent parEvent)
    {
    }

    public void targetStarted(BuildEvent parEvent)
    {
    }

    public void targetFinished(BuildEvent parEvent)
    {
    }

    public void taskStarted(BuildEvent parEvent)
    {
    }

    public void taskFinished(BuildEvent parEvent)
    {
    }

    public void setMessageOutputLevel(int parLevel)
    {
    }

    public void setEmacsMode(boolean parEmacsMode)
    {
    }
}
