package com.mitevik.lib.util;

import com.mitevik.lib.logging.EMailNotifyLogger;

import org.jetbrains.annotations.NotNull;

import java.util.Date;

/**
 * This class represents a command monitor. It is meant to be used in conjunction with a try-with-resources
 * statement and logs messages that are still in progress until the command is finished.
 */
public class CommandMonitor extends Thread implements AutoCloseable
{
    /**
     * Read and written only inside the synchronized run and close, so the monitor lock makes it
     * visible without volatile.
     */
    private boolean mFinished;

    @NotNull
    private Date mStartTime = new Date();

    /**
     * Volatile because setLogMessage is not synchronized, while run reads this field on the
     * monitor thread.
     */
    @NotNull
    private volatile String mLogMessage;

    @NotNull
    private EMailNotifyLogger mLogger;

    private long mLogInterval;

    private static final long DEFAULT_LOG_INTERVAL = 20000L;

    /**
     * getId is this thread's ID, which is already assigned here and goes into the message.
     */
    private CommandMonitor(@NotNull String logMessage, @NotNull EMailNotifyLogger logger, long logInterval)
    {
        super(CommandMonitor.class.getSimpleName());
        mLogMessage = createLogMessage(logMessage, mStartTime, getId());
        mLogger = logger;
        mLogInterval = logInterval;
    }

    /**
     * Runs the provided command while periodically writing a log message to the provided logger until the provided
     * command is finished.
     *
     * @param logMessage    a constant part of the log message, i.e. an arbitrary (user-friendly) string that describes
     *                      the command running.
     * @param logger        the logger to which to write the log messages.
     * @param exceptionType an exception class that can be used to define the exception type thrown by the provided
     *                      <code>command</code>
     * @param command       the command to run.
     */
    public static <E extends Exception> void execute(@NotNull String logMessage,
                                                     @NotNull EMailNotifyLogger logger,
                                                     @NotNull Class<E> exceptionType,
                                                     @NotNull Command<E> command)
            throws E
    {
        execute(logMessage, logger, exceptionType, DEFAULT_LOG_INTERVAL, command);
    }

    /**
     * Runs the provided command while periodically writing a log message to the provided logger until the provided
     * command is finished.
     *
     * @param logMessage    a constant part of the log message, i.e. an arbitrary (user-friendly) string that describes
     *                      the command running.
     * @param logger        the logger to which to write the log messages.
     * @param exceptionType an exception class that can be used to define the exception type thrown by the provided
     *                      <code>command</code>.
     * @param logInterval   the time interval between any two subsequent log messages, in milliseconds.
     * @param command       the command to run.
     */
    public static <E extends Exception> void execute(@NotNull String logMessage,
                                                     @NotNull EMailNotifyLogger logger,
                                                     @NotNull Class<E> exceptionType,
                                                     long logInterval,
                                                     @NotNull Command<E> command)
            throws E
    {
        // Checked exceptions are rethrown through a cast to E, which is what lets this method
        // declare throws E.
        try
        {
            // try-with-resources calls close whether the command ends or throws, and that stops
            // the logging thread.
            try (CommandMonitor commandMonitor = new CommandMonitor(logMessage, logger, logInterval))
            {
                // Started before the command runs, so the first message appears after logInterval
                // ms even if the command blocks.
                commandMonitor.start();
                command.call(commandMonitor);
            }
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw exceptionType.cast(e);
        }
    }

    /**
     * wait releases the lock, so close can run while this thread waits, and its notifyAll wakes
     * the thread early.
     */
    @Override
    public synchronized void run()
    {
        while (!mFinished)
        {
            try
            {
                // A logInterval of 0 waits until notified, so nothing is logged before close. A
                // negative value makes wait throw.
                wait(mLogInterval);
            }
            catch (InterruptedException ignored)
            {
                // Nullop
            }

            // Checked again after waking so that no message is logged once close has run.
            if (!mFinished)
            {
                mLogger.log(mLogMessage);
            }
        }
    }

    @Override
    public synchronized void close()
    {
        // The flag is set before notifyAll under the same lock, so the woken thread sees it and
        // leaves the loop.
        mFinished = true;
        notifyAll();
    }

    /**
     * Sets the constant part of the log message to the provided value.
     */
    public void setLogMessage(@NotNull String logMessage)
    {
        setLogMessage(logMessage, false);
    }

    /**
     * Sets the constant part of the log message to the provided value and optionally resets the timestamp that is
     * also part of the log message.
     */
    public void setLogMessage(@NotNull String logMessage, boolean resetTimestamp)
    {
        if (resetTimestamp)
        {
            mStartTime = new Date();
        }
        mLogMessage = createLogMessage(logMessage, mStartTime, getId());
    }

    private static String createLogMessage(String logMessage, Date startTime, long id)
    {
        return logMessage + " [Started at " + startTime + " (ID " + id + ") - Still in progress, please be patient...]";
    }

    /**
     * Callback interface representing a command whose progress can be traced by a CommandMonitor.
     */
    @FunctionalInterface
    public interface Command<E extends Exception>
    {
        void call(CommandMonitor commandMonitor) throws E;
    }
}
