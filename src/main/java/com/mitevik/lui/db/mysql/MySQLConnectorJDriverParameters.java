/*
 * Holds the settings for a MySQL connection: the same five keys as the other containers plus an
 * SSL parameter. The SSL value is a URL query fragment taken from a fixed list. SSLOption pairs
 * each fragment with a display key and supplies the default, the allowed values and the select
 * options the container uses for that parameter. A container can start empty, be copied, or be
 * converted from MySQLDriverParameters. Deserialization adds the SSL parameter when it is absent,
 * and isInternalDB compares the settings against a fixed preset.
 */
package com.mitevik.lui.db.mysql;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

public class MySQLConnectorJDriverParameters extends JDBCPluginParameters {
	static final long serialVersionUID = -8077330196958233924L;

	public static final String KEY_DATABASE_NAME = "databaseName";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_PASSWORD = "userPassword";
	public static final String KEY_SSL = "sslParameters";

	/**
	 * Each constant wraps a SelectOption holding its query fragment and its display key. The lists
	 * below follow the declaration order: OFF, ON, ENFORCED.
	 */
	public enum SSLOption {
		OFF("useSSL=false", "dbPlugin/com.mitevik.lui.db.mysql.MySQLDriverPlugin/option.sslOff"),
		ON("useSSL=true", "dbPlugin/com.mitevik.lui.db.mysql.MySQLDriverPlugin/option.sslOn"),
		ENFORCED("useSSL=true&requireSSL=true", "dbPlugin/com.mitevik.lui.db.mysql.MySQLDriverPlugin/option.sslEnforced");

		private final SelectOption mSelectOption;
		private SSLOption(String dbValue, String displayName) {
			mSelectOption = new SelectOption(dbValue, displayName);
		}

		public static String getDefaultValue() {
			// The default is OFF's fragment, "useSSL=false".
			return OFF.mSelectOption.mValue;
		}
		
		/**
		 * This supplies the list of permitted values that addStandardParameter receives for the
		 * SSL key.
		 */
		private static Vector<String> getValueList() {
			Vector<String> result = new Vector<String>();
			for (SSLOption sslOption : values()) {
				result.add(sslOption.mSelectOption.mValue);
			}
			return result;
		}
		
		private static Vector<SelectOption> getSelectOptions() {
			Vector<SelectOption> result = new Vector<SelectOption>();
			for (SSLOption sslOption : values()) {
				result.add(sslOption.mSelectOption);
			}
			return result;
		}
	}

	public MySQLConnectorJDriverParameters() {
		addStandardParameter(KEY_DATABASE_NAME, null, false);
		addStandardParameter(KEY_USER_NAME, null, false);
		addStandardParameter(KEY_PASSWORD, null, true);
		addStandardParameter("databaseHost", null, false);
		addStandardParameter("databasePort", null, false);
		// Unlike the boolean-flagged entries, the SSL entry is registered with a default value and
		// the list of values it may take.
		addStandardParameter(KEY_SSL, SSLOption.getDefaultValue(), SSLOption.getValueList());
	}

	/**
	 * This overwrites host, port, database name, user and password with a fixed preset and returns
	 * this so calls can be chained. The SSL value is left unchanged.
	 */
	public MySQLConnectorJDriverParameters systemDefaultInternalSettings() {
		setParameter("databaseHost", "127.0.0.1");
		setParameter("databasePort", "3306");
		setParameter(KEY_DATABASE_NAME, "LUI");
		setParameter(KEY_USER_NAME, "luiuser");
		setParameter(KEY_PASSWORD, "lui");
		return this;
	}

	public MySQLConnectorJDriverParameters(JDBCPluginParameters parameters) {
		super(parameters);
	}

	/**
	 * The five values are copied by their literal key strings. SSL is always set to the default,
	 * whatever the source holds.
	 */
	public MySQLConnectorJDriverParameters(MySQLDriverParameters params) {
		addStandardParameter(KEY_DATABASE_NAME, params.getParameterValue("databaseName"), false);
		addStandardParameter(KEY_USER_NAME, params.getParameterValue("userName"), false);
		addStandardParameter(KEY_PASSWORD, params.getParameterValue("userPassword"), true);
		addStandardParameter("databaseHost", params.getParameterValue("databaseHost"), false);
		addStandardParameter("databasePort", params.getParameterValue("databasePort"), false);
		addStandardParameter(KEY_SSL, SSLOption.getDefaultValue(), SSLOption.getValueList());
	}

	//handle old configs without SSL
	private synchronized void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		// defaultReadObject must run first so the stored fields are restored before the SSL check.
		// A container serialized without the SSL parameter then gets the default, just as a new
		// one would.
		in.defaultReadObject();
		if (!containsStandardParameter(KEY_SSL)) {
			addStandardParameter(KEY_SSL, SSLOption.getDefaultValue(), SSLOption.getValueList());
		}
	}
	
	@Override
	public String getPluginClassName() {
		return MySQLConnectorJDriverPlugin.class.getName();
	}

	@Override
	public String getConnectionSettingsDefaultName(boolean withSqlPrefix) {
		return (withSqlPrefix ? "SQL:" : "") + getParameterValue(KEY_DATABASE_NAME) + "/" + getParameterValue(KEY_USER_NAME) + "(" + getParameterValue("databaseHost") + ":" + getParameterValue("databasePort") + ")";
	}

	@Override
	public boolean isInternalDB() {
		// This builds a fresh default container with the preset applied and returns what the
		// inherited equals reports against it.
		return equals(new MySQLConnectorJDriverParameters().systemDefaultInternalSettings());
	}

	@Override
	public boolean equalsIgnorePassword(JDBCPluginParameters obj) {
		// A missing SSL value on either side falls back to the default. So a container without the
		// SSL parameter matches one holding "useSSL=false".
		String thisSSL = hasParameter(KEY_SSL) ? getParameterValue(KEY_SSL) : SSLOption.getDefaultValue();
		String thatSSL = obj.hasParameter(KEY_SSL) ? obj.getParameterValue(KEY_SSL) : SSLOption.getDefaultValue();
		return
			(obj instanceof MySQLConnectorJDriverParameters) &&
			Util.areObjectsEqual(getParameterValue("databaseHost"), obj.getParameterValue("databaseHost")) &&
			Util.areObjectsEqual(getParameterValue("databasePort"), obj.getParameterValue("databasePort")) &&
			Util.areObjectsEqual(getParameterValue(KEY_DATABASE_NAME), obj.getParameterValue(KEY_DATABASE_NAME)) &&
			Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), obj.getParameterValue(KEY_USER_NAME)) &&
			Util.areObjectsEqual(thisSSL, thatSSL);
	}

	@Override
	public Vector<String> getLoginKeyComponents() {
		Vector<String> keys = new Vector<String>();
		keys.add(getParameterValue("databaseHost"));
		keys.add(getParameterValue("databasePort"));
		keys.add(getParameterValue(KEY_DATABASE_NAME));
		keys.add(getParameterValue(KEY_USER_NAME));
		return keys;
	}

	@Override
	protected Vector<SelectOption> getSelectOptions(String key, Vector<String> values) {
		if (KEY_SSL.equals(key)) {
			return SSLOption.getSelectOptions();
		}
		return super.getSelectOptions(key, values);
	}

	@Override
	public String getParameterError(String key, String value) {
		// The port is checked before the empty-value checks. A null, empty or non-numeric value
		// makes parseInt throw, and the exception is caught, so each of these gives illegalPort.
		// For example, "0" or "-5" gives illegalPort, while "3306" passes on.
		if ("databasePort".equals(key)) {
			try {
				int port = Integer.parseInt(value);
				if (port <= 0) {
					return getKeyPrefix() + "err.illegalPort";
				}
			}
			catch (Exception ex) {
				return getKeyPrefix() + "err.illegalPort";
			}
		}
		// An empty port never reaches this block because the port check above has already
		// returned. An empty value for an unknown key throws IllegalStateException with the key as
		// its message.
		if (value == null || value.isEmpty()) {
			if (KEY_DATABASE_NAME.equals(key)) {
				return getKeyPrefix() + "err.emptyDatabaseName";
			}
			if (KEY_USER_NAME.equals(key)) {
				return getKeyPrefix() + "err.emptyUsername";
			}
			if (KEY_PASSWORD.equals(key)) {
				return getKeyPrefix() + "err.emptyPassword";
			}
			if ("databaseHost".equals(key)) {
				return getKeyPrefix() + "err.emptyDatabaseHost";
			}
			if (KEY_SSL.equals(key)) {
				return getKeyPrefix() + "err.emptySSLParameters";
			}
			throw new IllegalStateException(key);
		}
		// Any non-empty value that passed the port check is accepted.
		return null;
	}

}
