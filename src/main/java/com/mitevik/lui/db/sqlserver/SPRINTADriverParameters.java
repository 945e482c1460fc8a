/*
 * Holds the SPRINTA plugin's connection settings as five standard parameters (database name, user
 * name, password, host and port), and only the password is added with the flag set to true. It
 * names SPRINTADriverPlugin as its plugin class. It builds a display name and a login key from
 * those values, compares two containers on everything but the password, and validates single
 * values. Validation returns a message key after getKeyPrefix(), or null when the value is
 * accepted.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

public class SPRINTADriverParameters extends JDBCPluginParameters {
	static final long serialVersionUID = 1374866343351570902L;

	public static final String KEY_DATABASE_NAME = "databaseName";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_PASSWORD = "userPassword";

	/**
	 * Every value starts as null. These keys must match the ones
	 * SPRINTADriverPlugin.prepareConnection reads.
	 */
	public SPRINTADriverParameters() {
		this.addStandardParameter(KEY_DATABASE_NAME, null, false);
		this.addStandardParameter(KEY_USER_NAME, null, false);
		this.addStandardParameter(KEY_PASSWORD, null, true);
		this.addStandardParameter("databaseHost", null, false);
		this.addStandardParameter("databasePort", null, false);
	}

	/**
	 * Copies another container through the superclass and registers none of the five parameters
	 * itself.
	 */
	public SPRINTADriverParameters(JDBCPluginParameters aOther) {
		super(aOther);
	}

	/**
	 * After default deserialization the databaseVersion standard parameter is removed, so it does
	 * not stay among this container's parameters.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		this.removeStandardParameter("databaseVersion");
	}

	@Override
	public String getPluginClassName() {
		return SPRINTADriverPlugin.class.getName();
	}

	@Override
	public String getConnectionSettingsDefaultName(boolean aIsSystemDatabase) {
		// With system database mydb, user sa, host dbhost and port 1433 this gives
		// "SQL:mydb/sa(dbhost:1433)". For a user database the "SQL:" prefix is left out, and null
		// values print as "null".
		return (aIsSystemDatabase ? "SQL:" : "") + this.getParameterValue(KEY_DATABASE_NAME) + "/" + this.getParameterValue(KEY_USER_NAME)
				+ "(" + this.getParameterValue("databaseHost") + ":" + this.getParameterValue("databasePort") + ")";
	}

	@Override
	public boolean equalsIgnorePassword(JDBCPluginParameters aOther) {
		// The password is not compared, so containers that differ only in it count as equal here.
		return aOther instanceof SPRINTADriverParameters
				&& Util.areObjectsEqual(this.getParameterValue("databaseHost"), aOther.getParameterValue("databaseHost"))
				&& Util.areObjectsEqual(this.getParameterValue("databasePort"), aOther.getParameterValue("databasePort"))
				&& Util.areObjectsEqual(this.getParameterValue(KEY_DATABASE_NAME), aOther.getParameterValue(KEY_DATABASE_NAME))
				&& Util.areObjectsEqual(this.getParameterValue(KEY_USER_NAME), aOther.getParameterValue(KEY_USER_NAME));
	}

	@Override
	public Vector<String> getLoginKeyComponents() {
		// Order is host, port, database name and then user name, with no password.
		Vector<String> keyComponents = new Vector<String>();
		keyComponents.add(this.getParameterValue("databaseHost"));
		keyComponents.add(this.getParameterValue("databasePort"));
		keyComponents.add(this.getParameterValue(KEY_DATABASE_NAME));
		keyComponents.add(this.getParameterValue(KEY_USER_NAME));
		return keyComponents;
	}

	@Override
	public String getParameterError(String aParameterName, String aValue) {
		// The port must parse as a positive int. "0", "-1", "abc", an empty string and null all
		// give err.illegalPort.
		if ("databasePort".equals(aParameterName)) {
			try {
				if (Integer.parseInt(aValue) <= 0) {
					return this.getKeyPrefix() + "err.illegalPort";
				}
			} catch (Exception e) {
				return this.getKeyPrefix() + "err.illegalPort";
			}
		} else if (aValue == null || aValue.isEmpty()) {
			if (KEY_DATABASE_NAME.equals(aParameterName)) {
				return this.getKeyPrefix() + "err.emptyDatabaseName";
			}
			if (KEY_USER_NAME.equals(aParameterName)) {
				return this.getKeyPrefix() + "err.emptyUsername";
			}
			if (KEY_PASSWORD.equals(aParameterName)) {
				return this.getKeyPrefix() + "err.emptyPassword";
			}
			if ("databaseHost".equals(aParameterName)) {
				return this.getKeyPrefix() + "err.emptyDatabaseHost";
			}
			throw new IllegalStateException(aParameterName);
		} else if (KEY_DATABASE_NAME.equals(aParameterName)){
			if (aValue.contains("&")){
				return this.getKeyPrefix() + "err.noAmpersandInDatabaseName";
			}
		}
		return null;
	}
}
