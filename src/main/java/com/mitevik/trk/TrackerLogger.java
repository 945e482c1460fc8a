/*
 * Sends e-mail notifications for problem and startup records: the text varies by record level,
 * socket write errors are logged but not mailed, and the charset is fixed. Tracker builds its
 * logger through getAnonymousLogger and adds console and daily-file handlers; the subject and body
 * take the host name from Tracker.getHostName.
 */
package com.mitevik.trk;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.TextFileBreaker;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * E-mail notify logger for Tracker.
 * 
 * Enforces usage of ISO8859-1 charset for e-mail notifications.
 */
public class TrackerLogger extends EMailNotifyLogger
{

    /**
     * Creates a new logger that does not use the parent handlers
     */
    private TrackerLogger()
    {
        super(null, null);
        // Records do not reach the parent logger's handlers, so only handlers added to this logger
        // see them and nothing is printed twice.
        setUseParentHandlers(false);
    }
    
    /**
     * Creates an anonymous logger; the anonymous status is set via reflection.
     * 
     * @return anonymous logger
     */
    public static synchronized Logger getAnonymousLogger()
    {
        TrackerLogger logger = new TrackerLogger();
        try
        {
            // Sets the private "anonymous" flag on java.util.logging.Logger by reflection; if that
            // fails, the error is swallowed and the logger is returned without the flag.
            Field fieldAnon = Logger.class.getDeclaredField("anonymous");
            fieldAnon.setAccessible(true);
            fieldAnon.setBoolean(logger, true);
        }
        catch (Exception e)
        {
        }
        
        return logger;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected boolean allowLogAndNotify(LoggingAwareObject lao, String message)
    {
        // Socket write errors are only logged, without notification
        if (message.contains("socket write error"))
        {
            // A write error raised inside servlet response or service code is logged as one short
            // line, not the full trace.
            if (message.contains("org.apache.tomcat.service.http.HttpResponseAdapter") ||
                message.contains("javax.servlet.http.HttpServlet.service("))
            {
                log(lao, "Client signalled end of socket communication");
            }
            else
            {
                log(lao, message);
            }
            
            // Returning false stops the e-mail for socket write errors, since the message has
            // already been logged above.
            return false;
        }
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSubject(LogRecord lr)
    {
        // Compares by reference, so only the exact LOG_STARTUP_MESSAGE level gets the startup
        // subject; every other level is reported as a problem.
        if (lr.getLevel() == LOG_STARTUP_MESSAGE)
        {
            return "Startup Notification from TRK at " + Tracker.getHostName();
        }
        
        return "Problem Notification from TRK at " + Tracker.getHostName();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getText(LogRecord lr)
    {
        if (lr.getLevel() == LOG_STARTUP_MESSAGE)
        {
            return TextFileBreaker.breakString("Note: This is an automated message. Do not reply!\r\n\r\n" +
                "The LISTSERV Maestro Tracker (TRK 11.0-19)" + 
                " running at " + Tracker.getHostName() + " has been started.\r\n\r\nThe start was " +
                "recorded in the log file at " + new Date(lr.getMillis()) + " with the following " +
                "message:\r\n\r\n" + lr.getMessage(), 72);
        }
        
        // Only the fixed preamble is wrapped at 72 columns; the record message is appended
        // unchanged, so stack traces keep their own line breaks.
        return TextFileBreaker.breakString("Note: This is an automated message. Do not reply!\r\n\r\n" +
            "There has been a severe problem encountered in the LISTSERV Maestro Tracker (" + 
            "TRK 11.0-19) running at " + Tracker.getHostName() + ".\r\n\r\nThe problem " +
            "occurred at " + new Date(lr.getMillis()) + "\r\n\r\nIMPORTANT: When contacting " +
            "Example Vendor support with this problem, please INCLUDE THE LOG FILE for the above date (plus at " +
            "least two previous days) with your error report!\r\n\r\n", 72) +
            lr.getMessage();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCharset(String charset)
    {
        // Ignores the requested charset and always uses ISO8859_1.
        return "ISO8859_1";
    }
}
