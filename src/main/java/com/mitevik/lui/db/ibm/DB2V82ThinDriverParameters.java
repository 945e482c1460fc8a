/*
 * Holds the settings for a DB2 thin-driver connection as named parameters in the inherited
 * container: database name, user, password, host and port. The no-argument constructor registers
 * all five with null values, and the password is the only one registered with true as its third
 * argument. The default display name, the password-blind equality check and the login key are all
 * built from the same four non-password values. getParameterError turns an empty value into a
 * message key.
 */
package com.mitevik.lui.db.ibm;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Vector;

public class DB2V82ThinDriverParameters extends JDBCPluginParameters {
	static final long serialVersionUID = 811739977653500746L;
	public static final String KEY_DATABASE_NAME = "databaseName";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_PASSWORD = "userPassword";

	public DB2V82ThinDriverParameters() {
		addStandardParameter(KEY_DATABASE_NAME, null, false);
		addStandardParameter(KEY_USER_NAME, null, false);
		addStandardParameter(KEY_PASSWORD, null, true);
		addStandardParameter("databaseHost", null, false);
		addStandardParameter("databasePort", null, false);
	}

	public DB2V82ThinDriverParameters(JDBCPluginParameters parameters) {
		super(parameters);
	}

	@Override
	public String getPluginClassName() {
		return DB2V82ThinDriverPlugin.class.getName();
	}

	@Override
	public String getConnectionSettingsDefaultName(boolean withSqlPrefix) {
		// For example, database "SAMPLE", user "db2inst1", host "dbhost" and port "50000" with the
		// prefix give "SQL:SAMPLE/db2inst1(dbhost:50000)". A value that is still null is
		// concatenated as "null".
		return (withSqlPrefix ? "SQL:" : "") + getParameterValue(KEY_DATABASE_NAME) + "/" + getParameterValue(KEY_USER_NAME) + "(" + getParameterValue("databaseHost") + ":" + getParameterValue("databasePort") + ")";
	}

	@Override
	public boolean equalsIgnorePassword(JDBCPluginParameters obj) {
		// The type test comes first, so values are compared only between DB2 thin-driver
		// containers. The password is left out, so two settings that differ only in password count
		// as equal.
		return
			(obj instanceof DB2V82ThinDriverParameters) &&
			Util.areObjectsEqual(getParameterValue("databaseHost"), obj.getParameterValue("databaseHost")) &&
			Util.areObjectsEqual(getParameterValue("databasePort"), obj.getParameterValue("databasePort")) &&
			Util.areObjectsEqual(getParameterValue(KEY_DATABASE_NAME), obj.getParameterValue(KEY_DATABASE_NAME)) && 
			Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), obj.getParameterValue(KEY_USER_NAME));
	}
	
	@Override
	public Vector<String> getLoginKeyComponents() {
		// The order is fixed as host, port, database name, user, and the password is never
		// included.
		Vector<String> keys = new Vector<String>();
		keys.add(getParameterValue("databaseHost"));
		keys.add(getParameterValue("databasePort"));
		keys.add(getParameterValue(KEY_DATABASE_NAME));
		keys.add(getParameterValue(KEY_USER_NAME));
		return keys;
	}

	@Override
	public String getParameterError(String key, String value) {
		// Only a null or empty value is an error, so any non-empty string passes, including a
		// non-numeric port. An empty value for a key outside the five known ones throws
		// IllegalStateException with the key as its message.
		if (value == null || value.isEmpty()) {
			if ("databaseHost".equals(key)) {
				return getKeyPrefix() + "err.emptyHost";
			}
			if ("databasePort".equals(key)) {
				return getKeyPrefix() + "err.emptyPort";
			}
			if (KEY_DATABASE_NAME.equals(key)) {
				return getKeyPrefix() + "err.emptyDatabaseName";
			}
			if (KEY_USER_NAME.equals(key)) {
				return getKeyPrefix() + "err.emptyUsername";
			}
			if (KEY_PASSWORD.equals(key)) {
				return getKeyPrefix() + "err.emptyPassword";
			}
			throw new IllegalStateException(key);
		}
		else {
			return null;
		}
	}

}
