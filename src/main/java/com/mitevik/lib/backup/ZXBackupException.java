package com.mitevik.lib.backup;

/**
 * Checked exception for backup failures, so callers of the slave must handle or declare it.
 */
@SuppressWarnings("nls")
public class ZXBackupException extends Exception
{

    /**
     * Constructs a new ZXBackupException with no detail message.
     */
    public ZXBackupException()
    {
        super();
    }

    /**
     * Constructs a new ZXBackupException with the specified detail message.
     * @param message the detail message.
     */
    public ZXBackupException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new ZXBackupException with the specified detail message
     * and cause.
     * @param message the detail message.
     * @param cause the cause.
     */
    public ZXBackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
