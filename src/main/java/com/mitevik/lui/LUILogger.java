/*
 * Prefixes log messages with the scope and object they concern and, for notifying levels, builds
 * the e-mail subject and body that the EMailNotifyLogger base sends. Callers pass a
 * LoggingAwareObject and/or a CacheScope; getMessage and getNotificationMessage render these as
 * "scope, object: message", and the latter also appends the session backlog and, for mail jobs,
 * details read under the job's read lock. logAndNotify first runs the message through a filter
 * that turns socket-closure errors into plain log entries. Two extra levels share LOG_AND_NOTIFY's
 * numeric value but get their own subject and body through getSubject and getText.
 */
package com.mitevik.lui;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TextFileBreaker;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

public class LUILogger extends EMailNotifyLogger {

    /**
     * Shares LOG_AND_NOTIFY's intValue, so it passes the same level thresholds, while getSubject
     * and getText tell it apart by identity (==) rather than by value; its logged name is
     * "LOG_SEND_ERROR".
     */
    public static final LogLevel LOG_DELIVERY_ERROR = new LogLevel("LOG_SEND_ERROR", LOG_AND_NOTIFY.intValue());

    /**
     * Same numeric level as LOG_AND_NOTIFY and told apart the same way, by identity; its logged
     * name is "LOG_SEND_PROBLEM".
     */
    public static final LogLevel LOG_UNDELIVERED_JOB = new LogLevel("LOG_SEND_PROBLEM", LOG_AND_NOTIFY.intValue());

    protected LUILogger (final String pName) {
        super(pName, null);
        // Records are not forwarded to parent handlers, so only handlers attached to this logger
        // see them.
        setUseParentHandlers(false);
    }

    /**
     * Creates a new unnamed instance on every call and sets java.util.logging.Logger's private
     * "anonymous" field by reflection. Any failure, such as a missing field or denied access, is
     * swallowed, as the existing comment notes. The method is synchronized on the class.
     */
    public static synchronized Logger getAnonymousLogger() {
        final LUILogger lLogger = new LUILogger(null);
        try {
            final Field lField = Logger.class.getDeclaredField("anonymous");
            lField.setAccessible(true);
            lField.setBoolean(lLogger, true);
        } catch (final Exception pIgnored) {
            // the logger is returned without being marked as anonymous
        }
        return lLogger;
    }

    public void logAndNotify(final LoggingAwareObject pLoggingAwareObjectA, final CacheScope pCacheScope, final String pMessage) {
        logAndNotify(pLoggingAwareObjectA, pCacheScope, pMessage, null);
    }

    public void logAndNotify(final LoggingAwareObject pLoggingAwareObjectA, final CacheScope pCacheScope, final String pMessage, final ActivityBacklog pActivityBacklog) {
        // When the filter rejects the message, nothing is logged at LOG_AND_NOTIFY; the filter has
        // then already logged it at LOG_ONLY.
        if (allowLogAndNotify(pLoggingAwareObjectA, pCacheScope, pMessage)) {
            log(LOG_AND_NOTIFY, getNotificationMessage(pLoggingAwareObjectA, pCacheScope, pMessage, pActivityBacklog));
        }
    }

    public void logSessionActivity(@NotNull final HttpSession pSession, @Nullable final LoggingAwareObject pLoggingAwareObjectA, @NotNull final String pMessage) {
        // The session's user, stored under User.SESSION_KEY, is cast to CacheScope and used as the
        // scope, so the user's log part prefixes the message.
        super.logSessionActivity(pSession, getMessage(pLoggingAwareObjectA, (CacheScope) pSession.getAttribute(User.SESSION_KEY), pMessage));
    }

    /**
     * The flag becomes true after the first object, so ", " appears only between objects. For
     * example, objects A and B with message "m" give "A, B: m", and no objects give ": m". The
     * joined text then goes through the two-argument overload, which adds the session user as
     * scope.
     */
    public void logSessionActivity(final HttpSession pSession, final String pMessage, final LoggingAwareObject... pLoggingAwareObjects) {
        final StringBuilder lBuffer = new StringBuilder();
        boolean lFirstObject = false;
        for (final LoggingAwareObject lLoggingAwareObject : pLoggingAwareObjects) {
            if (lFirstObject) {
                lBuffer.append(", ");
            }
            lFirstObject = true;
            lLoggingAwareObject.appendLogMessagePart(lBuffer);
        }
        lBuffer.append(": ").append(pMessage);
        logSessionActivity(pSession, lBuffer.toString());
    }

    @Override
    public void logSessionActivity(final HttpSession pSession, final String pMessage) {
        // Passes the session user as scope to the inherited overload that takes a CacheScope.
        logSessionActivity(pSession, (CacheScope) pSession.getAttribute(User.SESSION_KEY), pMessage);
    }

    public void log(@Nullable final LoggingAwareObject pLoggingAwareObject, @Nullable final CacheScope pCacheScope, @NotNull final String pMessage) {
        // Logs at LOG_ONLY with the same prefix format that getMessage produces.
        log(LOG_ONLY, getMessage(pLoggingAwareObject, pCacheScope, pMessage));
    }

    /**
     * Returns false for messages containing "socket write error" or "Socket closed", after logging
     * them at LOG_ONLY. When the text also shows the HTTP response adapter or HttpServlet.service,
     * the logged text is replaced by a short fixed line. Matching is case-sensitive substring
     * search, so "Socket Closed" still returns true and gets notified.
     */
    private boolean allowLogAndNotify(final LoggingAwareObject pLoggingAwareObject, final CacheScope pCacheScope, final String pMessage) {
        final boolean lSuperResult;
        // errors from socket communication are only logged, not notified
        if (pMessage.contains("socket write error") || pMessage.contains("Socket closed")) {
            if (pMessage.contains("org.apache.tomcat.service.http.HttpResponseAdapter") || pMessage.contains("javax.servlet.http.HttpServlet.service(")) {
                // reduce this to a log only message
                log(pLoggingAwareObject, pCacheScope, "Client signalled end of socket communication");
            } else {
                log(pLoggingAwareObject, pCacheScope, pMessage);
            }
            lSuperResult = false;
        } else {
            lSuperResult = true;
        }
        return lSuperResult;
    }

    protected boolean allowLogAndNotify(final LoggingAwareObject pLoggingAwareObject, final String pMessage) {
        // Scope-less variant that delegates with a null scope.
        return allowLogAndNotify(pLoggingAwareObject, null, pMessage);
    }

    /**
     * With both null, the message is returned unchanged. An object alone gives "obj: msg", and a
     * scope alone gives "scope: msg". Both give "scope, obj: msg", unless the object is the same
     * instance as the scope, in which case it is printed once.
     */
    @NotNull
    public static String getMessage(@Nullable final LoggingAwareObject pLoggingAwareObject, @Nullable final CacheScope pCacheScope, @NotNull final String pMessage) {
        final String lResult;
        if (pLoggingAwareObject == null && pCacheScope == null) {
            lResult = pMessage;
        } else {
            final StringBuilder lBuffer = new StringBuilder();
            if (pCacheScope == null) {
                pLoggingAwareObject.appendLogMessagePart(lBuffer);
            } else {
                pCacheScope.appendLogMessagePart(lBuffer);
                if (pLoggingAwareObject != null && pCacheScope != pLoggingAwareObject) {
                    pLoggingAwareObject.appendLogMessagePart(lBuffer.append(", "));
                }
            }
            lBuffer.append(": ").append(pMessage);
            lResult = lBuffer.toString();
        }
        return lResult;
    }

    /**
     * Chooses the subject by comparing the record's level by identity; every subject ends with the
     * host name, and any unlisted level gets the generic problem subject.
     */
    protected String getSubject(final LogRecord pLogRecord) {
        final String lResult;
        if (pLogRecord.getLevel() == LOG_STARTUP_MESSAGE) {
            lResult = "Startup Notification from LUI at " + LUIMain.getHostName();
        } else {
            if (pLogRecord.getLevel() == LOG_DELIVERY_ERROR) {
                lResult = "Mail Job Delivery Error Notification from LUI at " + LUIMain.getHostName();
            } else {
                if (pLogRecord.getLevel() == LOG_UNDELIVERED_JOB) {
                    lResult = "Undelivered Mail Job Notification from LUI at " + LUIMain.getHostName();
                } else {
                    lResult = "Problem Notification from LUI at " + LUIMain.getHostName();
                }
            }
        }
        return lResult;
    }

    /**
     * Bodies are wrapped at 72 columns and stamped with the record's time. For the startup level,
     * the log message is wrapped along with the rest. For the other three levels, the message is
     * appended after wrapping, so multi-line details such as job parts keep their own layout.
     */
    protected String getText(final LogRecord pLogRecord) {
        final String lResult;
        if (pLogRecord.getLevel() == LOG_STARTUP_MESSAGE) {
            lResult = TextFileBreaker.breakString("Note: This is an automated message. Do not reply!\r\n\r\n" +
                    "The LISTSERV Maestro User Interface (LUI 11.0-19) running at " +
                    LUIMain.getHostName() + " has been started.\r\n\r\n" +
                    "The start was recorded in the log file at " + new Date(pLogRecord.getMillis()) + " with the following message:\r\n\r\n" +
                    pLogRecord.getMessage(), 72);
        } else {
            if (pLogRecord.getLevel() == LOG_DELIVERY_ERROR) {
                lResult = TextFileBreaker.breakString("Note: This is an automated message. Do not reply!\r\n\r\n" +
                        "There has been a severe problem during the mail job delivery in the LISTSERV Maestro User Interface (LUI 11.0-19) running at " +
                        LUIMain.getHostName() + ".\r\n\r\n" +
                        "The delivery error occurred at: " + new Date(pLogRecord.getMillis()) + "\r\n\r\n" +
                        "IMPORTANT: When contacting Northwind support with this problem, please INCLUDE THE LOG FILE for the above date (plus at least two previous days) with your error report!\r\n\r\n", 72) +
                        pLogRecord.getMessage();
            } else {
                if (pLogRecord.getLevel() == LOG_UNDELIVERED_JOB) {
                    lResult = TextFileBreaker.breakString("Note: This is an automated message. Do not reply!\r\n\r\n" +
                            "There has been a problem during the mail job delivery in the LISTSERV Maestro User Interface (LUI 11.0-19) running at " +
                            LUIMain.getHostName() + ".\r\n\r\n" +
                            "The problem occurred at " + new Date(pLogRecord.getMillis()) + "\r\n\r\n" +
                            "IMPORTANT: When contacting Northwind support with this problem, please INCLUDE THE LOG FILE for the above date (plus at least two previous days) with your error report!\r\n\r\n", 72) +
                            pLogRecord.getMessage();
                } else {
                    lResult = TextFileBreaker.breakString("Note: This is an automated message. Do not reply!\r\n\r\n" +
                            "There has been a severe problem encountered in the LISTSERV Maestro User Interface (LUI 11.0-19) running at " +
                            LUIMain.getHostName() + ".\r\n\r\n" +
                            "The problem occurred at " + new Date(pLogRecord.getMillis()) + "\r\n\r\n" +
                            "IMPORTANT: When contacting Northwind support with this problem, please INCLUDE THE LOG FILE for the above date (plus at least two previous days) with your error report!\r\n\r\n", 72) +
                            pLogRecord.getMessage();
                }
            }
        }
        return lResult;
    }

    /**
     * Ignores its argument and always returns Java's name for ISO-8859-1.
     */
    protected String getCharset(final String pPingText) {
        // override to force a fixed charset
        return "ISO8859_1";
    }

    /**
     * Delegates with a null scope.
     */
    public String getNotificationMessage(final LoggingAwareObject pLoggingAwareObjectA, final String pMessage, final ActivityBacklog pActivityBacklog) {
        return getNotificationMessage(pLoggingAwareObjectA, null, pMessage, pActivityBacklog);
    }
    
    /**
     * Uses the same prefix rules as getMessage, followed by the backlog under its own heading when
     * one is given. For a MailJob, each non-null part (recipients, content, sender, tracking,
     * schedule) is added on its own line starting with " >> ".
     */
    public String getNotificationMessage(final LoggingAwareObject pLoggingAwareObjectA, final CacheScope pCacheScope, final String pMessage, final ActivityBacklog pActivityBacklog) {
        final String lResult;
        if (pLoggingAwareObjectA == null && pCacheScope == null) {
            if (pActivityBacklog == null) {
                lResult = pMessage;
            } else {
                lResult = pMessage + "\r\nPrevious messages for the currently active session:\r\n\r\n" + pActivityBacklog;
            }
        } else {
            final StringBuilder lBuffer = new StringBuilder();
            if (pCacheScope == null) {
                pLoggingAwareObjectA.appendLogMessagePart(lBuffer);
            } else {
                pCacheScope.appendLogMessagePart(lBuffer);
                if (pLoggingAwareObjectA != null && pCacheScope != pLoggingAwareObjectA) {
                    pLoggingAwareObjectA.appendLogMessagePart(lBuffer.append(", "));
                }
            }
            lBuffer.append(": ").append(pMessage);
            if (pActivityBacklog != null) {
                lBuffer.append("\r\nPrevious messages for the currently active session:\r\n\r\n");
                lBuffer.append(pActivityBacklog);
            }
            if (pLoggingAwareObjectA instanceof MailJob) {
                lBuffer.append("\r\nDetails about the currently selected job:\r\n\r\n");
                final MailJob lMailJob = (MailJob) pLoggingAwareObjectA;
                // The job's parts are read while its read lock is held; try-with-resources
                // releases the lock on every exit, including exceptions from appendLogMessagePart.
                try (final Sync.Lock lJobReadLock = Sync.getReadLock(lMailJob)) {
                    final RecipientsBase lOuterRecipients = lMailJob.getmOuterRecipients();
                    if (lOuterRecipients != null) {
                        lBuffer.append(" >> ");
                        lOuterRecipients.appendLogMessagePart(lBuffer);
                        lBuffer.append("\r\n");
                    }
                    // The inner recipients are printed only when they are a different instance
                    // from the outer ones, so the same list does not appear twice.
                    if (lMailJob.getmRecipients() != null && lOuterRecipients != lMailJob.getmRecipients()) {
                        lBuffer.append(" >> ");
                        lMailJob.getmRecipients().appendLogMessagePart(lBuffer);
                        lBuffer.append("\r\n");
                    }
                    final Content lContent = lMailJob.getmContent();
                    if (lContent != null) {
                        lBuffer.append(" >> ");
                        lContent.appendLogMessagePart(lBuffer);
                        lBuffer.append("\r\n");
                    }
                    final SenderInfo lSender = lMailJob.getmSender();
                    if (lSender != null) {
                        lBuffer.append(" >> ");
                        lSender.appendLogMessagePart(lBuffer);
                        lBuffer.append("\r\n");
                    }
                    final TrackingInfo lTrackingInfo = lMailJob.getmTrackingInfo();
                    if (lTrackingInfo != null) {
                        lBuffer.append(" >> ");
                        lTrackingInfo.appendLogMessagePart(lBuffer);
                        lBuffer.append("\r\n");
                    }
                    final ScheduleInfo lScheduleInfo = lMailJob.getmScheduleInfo();
                    // The schedule is the last part and gets no trailing line break.
                    if (lScheduleInfo != null) {
                        lBuffer.append(" >> ");
                        lScheduleInfo.appendLogMessagePart(lBuffer);
                    }
                }
            }
            lResult = lBuffer.toString();
        }
        return lResult;
    }

    public void logJobDeliveryError(final MailJob pMailJob, final CacheScope pCacheScope, final String pMessage) {
        // Bypasses the socket-error filter; the dedicated level makes getSubject and getText pick
        // the delivery-error subject and body.
        log(LOG_DELIVERY_ERROR, getNotificationMessage(pMailJob, pCacheScope, pMessage, null));
    }

    public void logUndeliveredJob(final MailJob pMailJob, final CacheScope pCacheScope, final String pMessage) {
        // Likewise unfiltered; LOG_UNDELIVERED_JOB selects the undelivered-job subject and body.
        log(LOG_UNDELIVERED_JOB, getNotificationMessage(pMailJob, pCacheScope, pMessage, null));
    }
}
