package com.mitevik.lib.logging;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpSession;

/**
 * A logger that supports log levels that will also send an e-mail notification.
 * The supported log levels are:<br>
 * <ol>
 * <li><code>LOG_ONLY</code>: same value as Level.SEVERE, only logs the message (without any e-mail
 * notification).</li>
 * <li><code>LOG_AND_NOTIFY</code>: logs the message and additionally sends an e-mail notification
 * if notification info has been set.</li>
 * </ol>
 */
public abstract class EMailNotifyLogger extends Logger {

    /**
     * Holds the sender, the SMTP server and the recipients for notification mail. The recipient
     * array is stored as passed, and sendNotificationMailIfEnabled reads the fields directly.
     */
    public static class NotifyInfo
    {
        final private String mFromAddress;
        final private String mSMTPHost;
        final private int mSMTPPort;
        final private InternetAddress[] mNotifyAddresses;

        /**
         * Constructor specifying several notification addresses.
         */
        public NotifyInfo(String pFromAddress, String pSMTPHost, int pSMTPPort, InternetAddress[] pNotifyAddresses) {
            mFromAddress = pFromAddress;
            mSMTPHost = pSMTPHost;
            mSMTPPort = pSMTPPort;
            mNotifyAddresses = pNotifyAddresses;
        }

        /**
         * Convenience constructor for only a single notification address.
         */
        public NotifyInfo(String pFromAddress, String pSMTPHost, int pSMTPPort, String pNotifyAddress) throws AddressException {
            // The InternetAddress constructor throws AddressException for an address it cannot
            // parse, so no NotifyInfo is created in that case.
            this(pFromAddress, pSMTPHost, pSMTPPort, new InternetAddress[]{new InternetAddress(pNotifyAddress)});
        }
    }

    /**
     * A new log level that simply calls the super class for logging but does not send a notification.
     */
    public static final LogLevel LOG_ONLY = new LogLevel("LOG_ONLY", Level.SEVERE.intValue());

    /**
     * A new log level that calls the super class for logging and sends a notification.
     */
    public static final LogLevel LOG_AND_NOTIFY = new LogLevel("LOG_AND_NOTIFY", LOG_ONLY.intValue() + 1);

    /**
     * A new log level used for startup messages, with the same value as LOG_AND_NOTIFY (so a
     * notification is sent as well).
     */
    public static final LogLevel LOG_STARTUP_MESSAGE = new LogLevel("LOG_STARTUP_MESSAGE", LOG_AND_NOTIFY.intValue());

    /**
     * A new log level that has the same log level as LOG_AND_NOTIFY but is used for informational messages.
     */
    public static final LogLevel LOG_AND_NOTIFY_INFORMATION_MESSAGE = new LogLevel("LOG_AND_NOTIFY_INFORMATION_MESSAGE", LOG_AND_NOTIFY.intValue());

    /**
     * The e-mail properties, or <code>null</code> if sending an e-mail is not wanted.
     */
    private NotifyInfo mNotifyInfo;

    /**
     * A simple wrapper class for supporting different log levels of slightly varying priority.
     */
    public static class LogLevel extends Level
    {
        /**
         * Level's constructor is protected. This subclass makes it callable for the custom levels
         * above.
         */
        public LogLevel(String pName, int pValue) {
            super(pName, pValue);
        }
    }

    /**
     * A constructor passing the logger name and resource bundle name to the super class.
     */
    protected EMailNotifyLogger(String pClassName, String pResourceBundleName) {
        // The logger name and resource bundle are handled entirely by java.util.logging.Logger.
        super(pClassName, pResourceBundleName);
    }

    /**
     * Sets the notify properties.
     */
    public void setmNotifyInfo(NotifyInfo pNotifyInfo) {
        // Passing null turns notification off, and logging continues unchanged.
        mNotifyInfo = pNotifyInfo;
    }

    /**
     * Prefixes the inherited version of the <code>log()</code> method to avoid simple compile-time
     * errors.
     * @param pLevel The log level, LOG_ONLY or LOG_AND_NOTIFY.
     * @param pMessage The log message. If e-mail notification is enabled for the given level, then it
     * will also be used as the content of the e-mail message.
     */
    protected void log(LogLevel pLevel, String pMessage) {
        // All of these overloads funnel into log(LogLevel, String, String, ActivityBacklog).
        log(pLevel, null, pMessage);
    }

    /**
     * Prefixes the inherited version of the <code>log()</code> method to avoid simple compile-time
     * errors.
     * @param pLevel The log level, LOG_ONLY or LOG_AND_NOTIFY.
     * @param pPrefix The log message, to be prefixed in case of e-mail notification
     * @param pMessage The log message. If e-mail notification is enabled for the given level, then it
     * will also be used as the content of the e-mail message.
     */
    protected void log(LogLevel pLevel, String pPrefix, String pMessage) {
        log(pLevel, pPrefix, pMessage, null);
    }

    /**
     * Logs the message and adds it to the given backlog.
     */
    protected void log(LogLevel pLevel, String pMessage, ActivityBacklog pBacklog) {
        log(pLevel, null, pMessage, pBacklog);
    }

    /**
     * Prefixes the inherited version of the <code>log()</code> method to avoid simple compile-time
     * errors.
     * @param pLevel The log level, LOG_ONLY or LOG_AND_NOTIFY.
     * @param pPrefix The log message, to be prefixed in case of e-mail notification
     * @param pMessage The log message. If e-mail notification is enabled for the given level, then it
     * will also be used as the content of the e-mail message.
     * @param pBacklog A backlog object to log the previous log messages. Optional.
     */
    protected void log(LogLevel pLevel, String pPrefix, String pMessage, ActivityBacklog pBacklog) {
        // The record is built first so the backlog entry and the logged record carry the same
        // timestamp. Only the bare message goes into the backlog, never the prefix.
        LogRecord ownLogRecord = new LogRecord(pLevel, pMessage);
        if (pBacklog != null)
            pBacklog.addMessage(ownLogRecord.getMillis(), pMessage);

        // Calling super directly skips this class's deprecated log(LogRecord) override and its
        // assertion.
        super.log(ownLogRecord);

        // Whether mail is sent does not depend on the logger's level or filter accepting the
        // record. The threshold is SEVERE + 1, so LOG_AND_NOTIFY, LOG_STARTUP_MESSAGE and
        // LOG_AND_NOTIFY_INFORMATION_MESSAGE send mail, while LOG_ONLY never does.
        if (mNotifyInfo != null && pLevel.intValue() >= LOG_AND_NOTIFY.intValue()){
            String nonNullPrefix;
            // With prefix "Import" and subject "S", the subject becomes "Import (S)". Without a
            // prefix it is just "S".
            if (pPrefix != null)
                nonNullPrefix = pPrefix + " (" + getSubject(ownLogRecord) + ")";
            else
                nonNullPrefix = getSubject(ownLogRecord);
            // getText works on the record's own message, which for logAndNotify already includes
            // any appended backlog text.
            sendNotificationMailIfEnabled(nonNullPrefix, getText(ownLogRecord));
        }

    }

    /**
     * Sends a notification to the mail addresses stored in the NotifyInfo, if one has been set.
     * Errors when sending are logged.
     */
    public void sendNotificationMailIfEnabled(String pSubject, String pText) {
        // Subject and text get their charsets separately. Send errors go to super.log at SEVERE,
        // which is below the notify threshold and bypasses the override's assertion, so a failing
        // mail never triggers another mail.
        if (mNotifyInfo != null)
            MailUtil.sendPlainTextMail(mNotifyInfo.mFromAddress, mNotifyInfo.mNotifyAddresses, pSubject, this.getCharset(pSubject),
                    pText, this.getCharset(pText), mNotifyInfo.mSMTPHost, mNotifyInfo.mSMTPPort, false,
                    pEx -> super.log(new LogRecord(Level.SEVERE, "Error when trying to send notification e-mail: " + Util.getStackTrace(pEx))));
    }

    /**
     * Logs a startup message and sends a notification e-mail if notification is enabled.
     */
    public void logStartupMessage(String pMessage) {
        // Not gated by allowLogAndNotify. Its level equals LOG_AND_NOTIFY, so mail is sent
        // whenever NotifyInfo is set.
        log(LOG_STARTUP_MESSAGE, pMessage);
    }

    /**
     * Logs a message and sends a notification e-mail if notification is enabled.
     */
    public void logAndNotify(String pMessage) {
        // This resolves to logAndNotify(String, ActivityBacklog), so no backlog text is appended.
        logAndNotify(pMessage, null);
    }

    /**
     * The method is similar to <code>logAndNotify</code> but uses a different target log level
     * for informational messages that are not really errors.
     */
    public void logAndNotifyInformationMessage(String pMessage) {
        logAndNotifyInformationMessage(pMessage, null);
    }

    /**
     * The method is similar to <code>logAndNotify</code> but uses a different target log level
     * for informational messages that are not really errors.
     */
    public void logAndNotifyInformationMessage(String pMessage, String pPrefix) {
        // Unlike logAndNotify, this path is not filtered by allowLogAndNotify.
        log(LOG_AND_NOTIFY_INFORMATION_MESSAGE, pPrefix, pMessage);
    }

    /**
     * Logs and mails pMessage, followed by the backlog entries if a backlog is given. The message
     * itself is not added to that backlog.
     */
    public void logAndNotify(String pMessage, ActivityBacklog pBacklog) {
        // A false result suppresses both the log entry and the mail.
        if (this.allowLogAndNotify(null, pMessage)) {
            StringBuilder lMessageStringBuilder = new StringBuilder(getMessage(null, pMessage));
            if (pBacklog != null) {
                lMessageStringBuilder.append("\r\nPrevious log messages for this session:\r\n\r\n");
                // Appends the backlog's toString(), one entry per CRLF-terminated line.
                lMessageStringBuilder.append(pBacklog);
            }
            log(LOG_AND_NOTIFY, lMessageStringBuilder.toString());
        }
    }

    /**
     * The method prints out the given LoggingAwareObject in some suitable format, followed by a message (i.e. an unspecific additional comment),
     * and sends a notification.
     */
    public void logAndNotify(LoggingAwareObject pWidget, String pMessage) {
        logAndNotify(pWidget, pMessage, null);
    }

    /**
     * The method prints out the given LoggingAwareObject in some suitable format, followed by a message (i.e. an unspecific additional comment),
     * and sends a notification.
     */
    public void logAndNotify(LoggingAwareObject pWidget, String pMessage, ActivityBacklog pActivityBacklog) {
        logAndNotify(pWidget, null, pMessage, pActivityBacklog);
    }

    /**
     * The method prints out the given LoggingAwareObject in some suitable format, followed by a message (i.e. an unspecific additional comment),
     * and sends a notification.
     */
    public void logAndNotify(LoggingAwareObject pWidget, String pPrefix, String pMessage, ActivityBacklog pActivityBacklog) {
        // A vetoed call neither logs nor mails. The backlog only contributes text and is not
        // updated.
        if (this.allowLogAndNotify(pWidget, pMessage))
            log(LOG_AND_NOTIFY, pPrefix, this.getNotificationMessage(pWidget, pMessage, pActivityBacklog));
    }

    public void log(String pMessage) {
        // LOG_ONLY has the value of SEVERE, so the message is logged but never mailed.
        log(LOG_ONLY, pMessage);
    }

    /**
     * Logs the message and adds it to the activity backlog of the given session. This
     * also creates the session backlog in the session, if it cannot be found.
     */
    public void logSessionActivity(HttpSession pSession, String pMessage) {
        // pSession must not be null. Anything stored under this key must be an ActivityBacklog, or
        // the cast throws ClassCastException.
        ActivityBacklog lSessionBacklog = (ActivityBacklog)pSession.getAttribute(SessionActivityBacklog.SESSION_KEY);
        if (lSessionBacklog == null) {
            lSessionBacklog = new SessionActivityBacklog();
            pSession.setAttribute(SessionActivityBacklog.SESSION_KEY, lSessionBacklog);
        }

        // Session activity is logged at LOG_ONLY, so it never mails by itself. It only fills the
        // backlog that a later logAndNotify may attach.
        log(LOG_ONLY, pMessage, lSessionBacklog);
    }

    /**
     * Prints out the given LoggingAwareObject in some suitable format, followed by a message (i.e. an unspecific additional comment).
     * The method is typically called for debug messages related to an object.
     */
    public void log(LoggingAwareObject pWidget, String pMessage) {
        // The widget description is prepended. No mail is sent and no backlog is touched.
        log(LOG_ONLY, getMessage(pWidget, pMessage));
    }

    /**
     * Prints out the given LoggingAwareObject in some suitable format, followed by a message (i.e. an unspecific additional comment),
     * and adds it to the activity backlog of the given session.
     */
    public void logSessionActivity(@NotNull HttpSession pSession, LoggingAwareObject pWidget, String pMessage) {
        // Formats the widget first, then records the result like plain session activity.
        logSessionActivity(pSession, getMessage(pWidget, pMessage));
    }

    /**
     * Returns the given LoggingAwareObject in some suitable format, followed by
     * the message <code>pMessage</code> (i.e. an unspecific additional comment).
     * If pWidget is null, only the message is returned.
     */
    public static String getMessage(LoggingAwareObject pWidget, String pMessage) {
        // A null widget leaves the message unchanged.
        if (pWidget == null)
            return pMessage;
        StringBuilder lBuilder = new StringBuilder();
        // Produces "<widget part>: <message>".
        pWidget.appendLogMessagePart(lBuilder).append(": ").append(pMessage);
        return lBuilder.toString();
    }

    /**
     * Returns a message suitable for a notification e-mail, consisting of the specified LoggingAwareObject
     * in some suitable format, followed by a message (i.e. an unspecific additional comment), followed by
     * the backlog log messages, if any.
     */
    public String getNotificationMessage(LoggingAwareObject pWidget, String pMessage, ActivityBacklog pActivityBacklog) {
            // Same layout as logAndNotify(String, ActivityBacklog): the message, then a header,
            // then the backlog lines.
            StringBuilder lMessageStringBuilder = new StringBuilder(getMessage(pWidget, pMessage));
            if (pActivityBacklog != null) {
                lMessageStringBuilder.append("\r\nPrevious log messages for this session:\r\n\r\n");
                lMessageStringBuilder.append(pActivityBacklog);
            }
            return lMessageStringBuilder.toString();
    }

    /**
     * The method can be used to prevent a <code>logAndNotify</code> call from logging and sending
     * an e-mail notification. The default is to allow it.
     */
    protected boolean allowLogAndNotify(LoggingAwareObject pLoggingAwareObject, String pMessage) {
        // Subclasses can return false to suppress logAndNotify calls. logStartupMessage and
        // logAndNotifyInformationMessage do not pass through this check.
        return true;
    }

    /**
     * Derived classes must return the subject for an e-mail notification.
     *
     * @param pLogRecord The log record that must be formatted here.
     */
    protected abstract String getSubject(LogRecord pLogRecord);

    /**
     * Derived classes must return the log text for an e-mail notification.
     *
     * @param pLogRecord The log record that must be formatted here.
     */
    protected abstract String getText(LogRecord pLogRecord);

    /**
     * Derived classes must return the character set to use for the given text in an e-mail notification.
     */
    protected abstract String getCharset(String pText);

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void log(LogRecord pRecord) {
        // With assertions enabled, any call fails here. Without them it falls through to the
        // inherited behaviour, which never sends mail. The same holds for every override below.
        assert false : "Illegal usage of inherited Logger method.";
        super.log(pRecord);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void log(Level pLevel, String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.log(pLevel, pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void log(Level pLevel, String pMsg, Object pParam1) {
        assert false : "Illegal usage of inherited Logger method.";
        super.log(pLevel, pMsg, pParam1);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void log(Level pLevel, String pMsg, Object[] pParams) {
        assert false : "Illegal usage of inherited Logger method.";
        super.log(pLevel, pMsg, pParams);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void log(Level pLevel, String pMsg, Throwable pThrown) {
        assert false : "Illegal usage of inherited Logger method.";
        super.log(pLevel, pMsg, pThrown);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logp(Level pLevel, String pSourceClass, String pSourceMethod, String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logp(pLevel, pSourceClass, pSourceMethod, pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logp(Level pLevel, String pSourceClass, String pSourceMethod, String pMsg, Object pParam1) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logp(pLevel, pSourceClass, pSourceMethod, pMsg, pParam1);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logp(Level pLevel, String pSourceClass, String pSourceMethod, String pMsg, Object[] pParams) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logp(pLevel, pSourceClass, pSourceMethod, pMsg, pParams);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logp(Level pLevel, String pSourceClass, String pSourceMethod, String pMsg, Throwable pThrown) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logp(pLevel, pSourceClass, pSourceMethod, pMsg, pThrown);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logrb(Level pLevel, String pSourceClass, String pSourceMethod, String pBundleName, String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logrb(pLevel, pSourceClass, pSourceMethod, pBundleName, pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logrb(Level pLevel, String pSourceClass, String pSourceMethod, String pBundleName, String pMsg, Object pParam1) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logrb(pLevel, pSourceClass, pSourceMethod, pBundleName, pMsg, pParam1);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logrb(Level pLevel, String pSourceClass, String pSourceMethod, String pBundleName, String pMsg, Object[] pParams) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logrb(pLevel, pSourceClass, pSourceMethod, pBundleName, pMsg, pParams);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void logrb(Level pLevel, String pSourceClass, String pSourceMethod, String pBundleName, String pMsg, Throwable pThrown) {
        assert false : "Illegal usage of inherited Logger method.";
        super.logrb(pLevel, pSourceClass, pSourceMethod, pBundleName, pMsg, pThrown);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void entering(String pSourceClass, String pSourceMethod) {
        assert false : "Illegal usage of inherited Logger method.";
        super.entering(pSourceClass, pSourceMethod);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void entering(String pSourceClass, String pSourceMethod, Object pParam1) {
        assert false : "Illegal usage of inherited Logger method.";
        super.entering(pSourceClass, pSourceMethod, pParam1);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void entering(String pSourceClass, String pSourceMethod, Object[] pParams) {
        assert false : "Illegal usage of inherited Logger method.";
        super.entering(pSourceClass, pSourceMethod, pParams);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void exiting(String pSourceClass, String pSourceMethod) {
        assert false : "Illegal usage of inherited Logger method.";
        super.exiting(pSourceClass, pSourceMethod);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void exiting(String pSourceClass, String pSourceMethod, Object pResult) {
        assert false : "Illegal usage of inherited Logger method.";
        super.exiting(pSourceClass, pSourceMethod, pResult);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void throwing(String pSourceClass, String pSourceMethod, Throwable pThrown) {
        assert false : "Illegal usage of inherited Logger method.";
        super.throwing(pSourceClass, pSourceMethod, pThrown);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void severe(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.severe(pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void warning(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.warning(pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void info(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.info(pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void config(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.config(pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void fine(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.fine(pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void finer(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.finer(pMsg);
    }

    /**
     * Don't use this sister of the special <code>log(LogLevel, String)</code> method as it does
     * not support e-mail notification.
     */
    @Override
    @Deprecated
    public void finest(String pMsg) {
        assert false : "Illegal usage of inherited Logger method.";
        super.finest(pMsg);
    }
}
