package com.mitevik.hub;

import com.mitevik.hub.adminui.Identity;
import com.mitevik.hub.adminui.User;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.TextFileBreaker;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging for the HUB.
 * Additionally provides the ability to log and send an email.
 * 
 *
 */
public class HUBLogger extends EMailNotifyLogger {

	/*
	 * Some constructors -------------------------------------------------------
	 */

	protected HUBLogger(final String inName) {
		super(inName, null);

		// Records go only to this logger's own handlers and are not passed on to the parent
		// handlers.
		setUseParentHandlers(false);
	}

	/**
	 * Returns an anonymous logger with the HUBLogger as the used logger class.
	 */
	public static synchronized Logger getAnonymousLogger() {
		// Reflection marks the instance as anonymous. If that fails, the logger still works but
		// stays non-anonymous.
		HUBLogger lRet = new HUBLogger(null);
		try {
			Field lF = Logger.class.getDeclaredField("anonymous");
			lF.setAccessible(true);
			lF.setBoolean(lRet, true);
		}
		catch(Exception x) {
			// may fail if access checks cannot be modified; that's fine for us
		}
		return lRet;
	}

	/*
	 * Logging -----------------------------------------------------------------
	 */

	/**
	 * Use this to write to the logger for a given identity. The identity name
	 * will be prepended to the supplied message.
	 */
	public void log(Identity inIdentity, String inMessage) {
		// A null identity logs the message unchanged.
		log(LOG_ONLY, getMessageFor(inIdentity, inMessage));
	}

	/**
	 * Use this to log and notify for a given user, unless allowLogAndNotify()
	 * rejects the message.
	 */
	public void logAndNotify(User inUser, String inMessage) {
		if (allowLogAndNotify(inUser, inMessage)) {
			log(LOG_AND_NOTIFY, getMessage(inUser, inMessage));
		}
	}

	/**
	 * This method can be overridden in case an exception shall not cause a
	 * LOG_AND_NOTIFY. Instead, the method may choose to log into a local
	 * log only.
	 */
	@Override
	protected boolean allowLogAndNotify(LoggingAwareObject inObject, String inMessage) {
		// Messages about a "socket write error" are only logged locally and never mailed. Those
		// from servlet response stacks are reduced to a short note. All other messages may notify.
		if (inMessage.contains("socket write error")) {
			if (inMessage.contains("org.apache.tomcat.service.http.HttpResponseAdapter") || inMessage.contains("javax.servlet.http.HttpServlet.service(")) {
				log(inObject, "Client signalled end of socket communication");
			}
			else {
				log(inObject, inMessage);
			}
			return false;
		}
		return true;
	}

	private static String getMessageFor(Identity inIdentity, String inMessage) {
		if (inIdentity == null) {
			// without an identity the message is logged as it is
			return inMessage;
		}
		return "Identity '" + inIdentity.getmName() + "': " + inMessage;
	}

	/*
	 * Sending Emails ----------------------------------------------------------
	 */
	
	@Override
	protected String getSubject(LogRecord inRecord) {
		// Levels are compared by identity, so only these exact constants match. Any other level
		// gets the problem subject.
		if(inRecord.getLevel() == LOG_AND_NOTIFY_INFORMATION_MESSAGE) {
			return "Notification from HUB at "+RegistryHub.getHostName();
		}
		else if(inRecord.getLevel() == LOG_STARTUP_MESSAGE) {
			return "Startup Notification from HUB at "+RegistryHub.getHostName();			
		}
		else {
			return "Problem Notification from HUB at "+RegistryHub.getHostName();
		}
	}

	@Override
	protected String getText(LogRecord inRecord) {
		if (inRecord.getLevel() == LOG_AND_NOTIFY_INFORMATION_MESSAGE) {
			return TextFileBreaker.breakString(
					"Note: This is an automated message. Do not reply!\r\n\r\n"
					+"The LISTSERV Maestro Administration Hub 11.0-19 running at "
					+RegistryHub.getHostName()
					+" reports the following:\r\n\r\n"
					+inRecord.getMessage(),
					72);
		}
		else if(inRecord.getLevel() == LOG_STARTUP_MESSAGE) {
			return TextFileBreaker.breakString(
					"Note: This is an automated message. Do not reply!\r\n\r\n"
					+"The LISTSERV Maestro Administration Hub 11.0-19 running at "
					+RegistryHub.getHostName()
					+" has been started.\r\n\r\n"
					+"The start was recorded in the log file at "
					+new Date(inRecord.getMillis())
					+" with the following message:\r\n\r\n"
					+inRecord.getMessage(),
					72);			
		}
		else {		
			// Only the header is wrapped at 72 columns. The message, often a stack trace, is
			// appended unwrapped so its lines stay intact.
			return TextFileBreaker.breakString(
					"Note: This is an automated message. Do not reply!\r\n\r\n"
					+"There has been a severe problem encountered in the LISTSERV Maestro Administration Hub 11.0-19 running at "
					+RegistryHub.getHostName()
					+".\r\n\r\n"
					+"The problem occurred at "
					+new Date(inRecord.getMillis())
					+"\r\n\r\n"
					+"IMPORTANT: When contacting Northwind support with this problem, please INCLUDE THE LOG FILE for the above date (plus at least two previous days) with your error report!\r\n\r\n",
					72)
					+inRecord.getMessage();
		}
	}

	@Override
	protected String getCharset(String inCountry) {
		// The country is ignored; mails always use ISO-8859-1.
		return "ISO8859_1";
	}

}
