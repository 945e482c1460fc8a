package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Container for utility routines that are used for development only.
 *
 */
public class DevelopmentUtilLib {
	/**
	 * List of completely immutable classes.
	 */
	final static TreeSet<String>	KNOWN_IMMUTABLE_CLASSES = new TreeSet<String>();
	static {
		// Membership is by exact class name from getName(), so only these classes match and a
		// subclass of a listed class never does.
		KNOWN_IMMUTABLE_CLASSES.add(Boolean.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Byte.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Character.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Double.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Float.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Integer.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Long.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(Short.class.getName());
		KNOWN_IMMUTABLE_CLASSES.add(String.class.getName());
	}

	private DevelopmentUtilLib() {
		// private constructor to prevent instantiation
	}

	/**
	 * Returns true if Erlangen is used as Development environment.
	 * <p>
	 * This works by checking if the System property
	 * <i>mitevik.erlangen.development</i> is set to true.
	 *
	 * @return	true: development environment<br>
	 * 			false: production environment (default)
	 */
	public static boolean isDevelopmentEnvironment() {
		// The comparison is case-sensitive, so an unset property, "TRUE" or "yes" all count as
		// production.
		return "true".equals(System.getProperty("mitevik.erlangen.development"));
	}

	/**
	 * Returns true if the gatekeeper check has been disabled.
	 *
	 * This works by checking if the System property
	 * <i>mitevik.erlangen.development.disableGatekeeperCheck</i>
	 * is set to true.
	 *
	 * @return	true: check has been disabled
	 * 			false: check should be performed
	 */
	public static boolean isGateKeeperCheckDisabled() {
		// Only the exact lower-case value "true" disables the check; an unset property leaves it
		// enabled.
		return
			"true".equals(System.getProperty("mitevik.erlangen.development.disableGatekeeperCheck"));
	}

	/**
	 * Returns true if ANSI colors for a dark background should be used.
	 *
	 * This works by checking if the System property mitevik.erlangen.ansi.colors is set to 'dark'.
	 *
	 * @return	true: dark background
	 * 			false: otherwise (default)
	 */
	public static boolean isUseDarkAnsiColors() {
		return "dark".equals(System.getProperty("mitevik.erlangen.ansi.colors"));
	}

	/**
	 * Light and dark exclude each other; with the property unset, both this method and
	 * isUseDarkAnsiColors return false.
	 */
	public static boolean isUseLightAnsiColors() {
		return "light".equals(System.getProperty("mitevik.erlangen.ansi.colors"));
	}

	/**
	 * Returns the integer given plus an offset. The offset is only used if the
	 * isDevelopmentEnvironment() function returns true, and the offset itself
	 * is read from the system property <i>mitevik.erlangen.instance.offset</i>.
	 *
	 * @param intValue	integer to increase by the offset
	 * @return			integer with offset added (in development environment),
	 * 					integer unaltered (in production environment)
	 */
	public static int instanceOffsetInt(int intValue) {
		// With a default of -1, the condition below never holds, so this overload returns intValue
		// as given.
		return instanceOffsetInt(intValue, -1);
	}

	/**
	 * The offset is applied only when intValue is -1 and defaultValue is not negative; then the
	 * result is defaultValue plus the offset. For example, intValue -1, default 8080 and offset 10
	 * give 8090, while intValue 8080 is returned unchanged.
	 */
	public static int instanceOffsetInt(int intValue, int defaultValue) {
		if (isDevelopmentEnvironment()) {
			String offsetString = System.getProperty("mitevik.erlangen.instance.offset");
			if (offsetString == null)
				return intValue;

			if (intValue == -1 && defaultValue > -1) {
				int offset = 0;
				try {
					// An offset that does not parse counts as 0, so the default is returned
					// without an offset.
					offset = Integer.parseInt(offsetString);
				}
				catch (NumberFormatException nfe) {
					// ignore, zero offset
				}

				intValue = offset + defaultValue;
			}
		}

		return intValue;
	}

	/**
	 * Returns the long given plus an offset. The offset is only used if the
	 * isDevelopmentEnvironment() function returns true, and the offset itself
	 * is read from the system property <i>mitevik.erlangen.instance.offset</i>.
	 *
	 * @param longValue	long to increase by the offset
	 * @return			long with offset added (in development environment),
	 * 					long unaltered (in production environment)
	 */
	public static long instanceOffsetLong(long longValue) {
		// Unlike the int variant, the offset is added to any value. For example, 1000 with offset
		// 5 gives 1005. Overflow wraps without an error.
		if (isDevelopmentEnvironment()) {
			String offsetString = System.getProperty("mitevik.erlangen.instance.offset");
			if (offsetString == null)
				return longValue;

			long offset = 0;
			try {
				offset = Long.parseLong(offsetString);
			}
			catch (NumberFormatException nfe) {
				// ignore, zero offset
			}

			longValue = longValue + offset;
		}

		return longValue;
	}

	/**
	 * Returns the string given, or the default value plus an offset.
	 *
	 * The offset is only used if the isDevelopmentEnvironment() function
	 * returns true, and the offset itself is read from the system property
	 * <i>mitevik.erlangen.instance.offset</i>.
	 *
	 * @param stringValue	string to use if not null
	 * @param defaultValue	numeric string used (with offset) if stringValue is null
	 * @return				stringValue if given, otherwise the default value
	 * 						(with offset added in development environment)
	 */
	public static String instanceOffsetString(String stringValue, String defaultValue) {
		if (isDevelopmentEnvironment()) {
			String offsetString = System.getProperty("mitevik.erlangen.instance.offset");
			if (offsetString == null)
				return (stringValue == null ? defaultValue : stringValue);

			int offsetInt = 0;
			try {
				offsetInt = Integer.parseInt(offsetString);
			}
			catch (NumberFormatException nfe) {
				// ignore, zero offset
			}

			// The offset is applied only when no stringValue is given. A zero or unparsable offset
			// returns defaultValue as is, without parsing it.
			if (offsetInt != 0 && stringValue == null) {
				// defaultValue must be a decimal integer here, otherwise NumberFormatException
				// propagates. For example, "8080" with offset 3 gives "8083".
				int defaultInt = Integer.parseInt(defaultValue);

				stringValue = String.valueOf(defaultInt + offsetInt);
			}
		}

		return (stringValue == null ? defaultValue : stringValue);
	}

	/**
	 * Returns the string given with an offset added to its numeric suffix.
	 *
	 * The offset is only used if the isDevelopmentEnvironment() function
	 * returns true, and the offset itself is read from the system property
	 * <i>mitevik.erlangen.instance.offset</i>.
	 *
	 * @param stringValue	string to increase by the offset; if no offset
	 * 						applies, unchanged (!) string
	 * @return				modified string
	 */
	public static String instanceOffsetStringSuffix(String stringValue) {
		if (isDevelopmentEnvironment()) {
			String offsetString = System.getProperty("mitevik.erlangen.instance.offset");
			if (offsetString == null)
				return stringValue;

			int offsetInt = 0;
			try {
				offsetInt = Integer.parseInt(offsetString);
			}
			catch (NumberFormatException nfe) {
				// ignore, zero offset
			}

			if (offsetInt == 0)
				return stringValue;

			// Only the part after the last underscore is treated as the suffix. For example, with
			// offset 3, "db_2" gives "db_5", "db" gives "db_3" and "db_x" gives "db_x_3".
			int position = stringValue.lastIndexOf('_');
			if (position == -1) {
				stringValue += "_" + offsetInt;
			}
			else {
				try {
					int oldSuffix = Integer.parseInt(stringValue.substring(position + 1));
					stringValue =
						stringValue.substring(0, position + 1) +
						(oldSuffix + offsetInt);
				}
				catch (NumberFormatException nfe) {
					// ignore, add offset anyway
					stringValue += "_" + offsetInt;
				}
			}
		}

		return stringValue;
	}

	/**
	 * Returns a protocol, host and optional port specification with offset.
	 *
	 * The offset is added to the port and is only used if the
	 * isDevelopmentEnvironment() function returns true; the offset itself
	 * is read from the system property <i>mitevik.erlangen.instance.offset</i>.
	 *
	 * @param protocolHost	protocol plus hostname or ip, with optional port
	 * 						number; without a port, the default port of the
	 * 						protocol (80 or 443) is used
	 * @return				modified string, or the string that was passed in
	 */
	public static String instanceOffsetProtocolHost(String protocolHost) {
		if (isDevelopmentEnvironment()) {
			String offsetString = System.getProperty("mitevik.erlangen.instance.offset");
			if (offsetString == null)
					return protocolHost;

			int offsetInt = 0;
			try {
				offsetInt = Integer.parseInt(offsetString);
			}
			catch (NumberFormatException nfe) {
				// ignore, zero offset
			}

			if (offsetInt == 0)
				return protocolHost;

			int position = protocolHost.indexOf(':', "https://".length());
			if (position == -1) {
				int defaultPort = 80;
				if (protocolHost.startsWith("https:"))
					defaultPort = 443;

				protocolHost = protocolHost + ":" + (defaultPort + offsetInt);
			}
			else {
				// Everything after the port colon must be an integer, so a trailing path makes
				// this throw NumberFormatException.
				int port = Integer.parseInt(protocolHost.substring(position + 1));
				protocolHost =
					protocolHost.substring(0, position) + ":" +
					(port + offsetInt);
			}
		}

		return protocolHost;
	}

	/**
	 * Returns true if the given class can be used for storage as immutable
	 * container.
	 *
	 * This uses a hard-coded list of classes that are actually immutable.
	 * Unfortunately, I did not find a way to do this in another way.
	 *
	 * Please note that the returned value itself is completely insignificant,
	 * only the exception if the checked class is unusable is important.
	 *
	 * @param class1	class to be checked
	 * @return	true: class can be stored in an immutable
	 * @throws RuntimeException	class is unusable
	 */
	static boolean checkObjectClass(Class<?> class1) {
		// A class that is also PetrifiableButNotCloneable falls through to the checks below and
		// throws unless it is listed, a record or an enum.
		if (Petrifiable.class.isAssignableFrom(class1) &&
			!PetrifiableButNotCloneable.class.isAssignableFrom(class1)) {
			// petrifiable classes are fine unless they are not cloneable
			return true;
		}

		if (KNOWN_IMMUTABLE_CLASSES.contains(class1.getName())) {
			return true;
		}

	    if (class1.isRecord()) {
		return true;
	    }

		// enums are also fine
		if (class1.isEnum()) {
			return true;
		}

		// The method never returns false; the only outcomes are true or this exception.
		throw new RuntimeException(
			class1.getName() + " is not immutable and can not be used in a petrifiable container");
	}

	/**
	 * Writes a message about the current request parameters and their
	 * assigned values to the given StringBuilder.
	 *
	 * @param builder	StringBuilder where the output will get written to
	 * @param request	Request object to query for request parameters
	 */
	public static boolean logRequestParameterInfo(
		StringBuilder			builder,
		HttpServletRequest		request) {
		// Every path returns true, whatever parameters are present.
		Map<?, ?> params = request.getParameterMap();
		if (params == null)
			return true;

		boolean addComma = false;
		builder.append("### DEVELOPMENT OUTPUT ###\r\nRequest parameters were:\r\n");
		for (Iterator<?> it = params.keySet().iterator(); it.hasNext(); /*empty*/) {
			// Entries are separated by CRLF, and several values of one key are chained with ':'.
			// For example, a key a with values 1 and 2 gives "a:1:2".
			if (addComma) builder.append("\r\n");
			Object key = it.next();
			Object ovalue = params.get(key);
			if (ovalue instanceof String[]) {
				builder.append(key.toString());
				for (String value : (String[]) ovalue)
					builder.append(':').append(value);
			}
			else {
				builder.append(key.toString()).append(':').append(ovalue.toString());
			}
			addComma = true;
		}

		builder.append("\r\n### DEVELOPMENT OUTPUT ###\r\n");

		return true;
	}

	/**
	 * Checks for a possible deadlock using the given detector.
	 *
	 * @param ftGDD	DeadlockDetector instance, or null (if no detection needed).
	 */
	public static boolean checkGatekeeperDeadlockDetector(
		Gatekeeper.DeadlockDetector		ftGDD) {
		// A null detector counts as "no deadlock" and yields true.
		if (ftGDD != null)
			return ftGDD.checkForPossibleDeadlock();
		return true;
	}

	/**
	 * Adds or removes the "NO_GATEKEEPER_CHECK_" prefix on the current
	 * thread's name.
	 *
	 * @param earlyFlag			true: add the prefix<br>
	 * 							false: remove the prefix
	 * @return					always true
	 */
	public static boolean prepareThreadNameForNoGatekeeperChecking(boolean earlyFlag) {
		Thread ftThread = Thread.currentThread();
		String ftThreadName = ftThread.getName();
		String ftNewThreadName;
		if (earlyFlag) {
			ftNewThreadName = "NO_GATEKEEPER_CHECK_" + ftThreadName;
			ftThread.setName(ftNewThreadName);
		}
		else {
			// Removal strips the prefix length without checking that the prefix is there, so each
			// call with false must follow a call with true on the same thread. A name shorter than
			// the prefix throws StringIndexOutOfBoundsException.
			ftNewThreadName = ftThreadName.substring("NO_GATEKEEPER_CHECK_".length());
			ftThread.setName(ftNewThreadName);
		}
		return true;
	}
}
