/*
 * Holds the connection settings the jTDS SQL Server plugin needs: database name, user, password,
 * host, port or instance name, and an SSL mode. The constructor registers them as standard
 * parameters. readObject adds the SSL parameter to serialized instances that were saved without
 * it. The overrides supply the display name, the comparison and login key used to tell connections
 * apart, the SSL choices, and error message keys for invalid values. JTDSDriverPlugin reads the
 * same keys when it builds its URL.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * The parameters for the jTDS SQL Server driver.
 */
public class JTDSDriverParameters extends JDBCPluginParameters
{
	/**
	 * Each constant pairs the value written into the URL's ssl property with a label key;
	 * declaration order fixes the order of the value list and the select options.
	 */
	private enum SSLOption {
		OFF("off", "dbPlugin/com.mitevik.lui.db.sqlserver.JTDSDriverPlugin/option.sslOff"),
		REQUIRED("required", "dbPlugin/com.mitevik.lui.db.sqlserver.JTDSDriverPlugin/option.sslRequired"),
		AUTHENTICATE("authenticate", "dbPlugin/com.mitevik.lui.db.sqlserver.JTDSDriverPlugin/option.sslAuthenticate"),
		;
		private final JDBCPluginParameters.SelectOption mSelectOption;

		private SSLOption(String pValue, String pLabel) {
			mSelectOption = new JDBCPluginParameters.SelectOption(pValue, pLabel);
		}

		/**
		 * The default value for the ssl-option.
		 * 
		 * @return  The default value.
		 */
		private static String getDefaultValue() {
			// OFF, so new and upgraded parameter sets connect without SSL until changed.
			return OFF.mSelectOption.mValue;
		}

		/**
		 * Values in declaration order (off, required, authenticate), passed to
		 * addStandardParameter together with the default.
		 */
		private static Vector<String> getValueList() {
			Vector<String> res = new Vector<String>();
			for ( SSLOption opt : values() ) {
				res.add(opt.mSelectOption.mValue);
			}
			return res;
		}

		private static Vector<JDBCPluginParameters.SelectOption> getSelectOptions() {
			Vector<JDBCPluginParameters.SelectOption> res = new Vector<JDBCPluginParameters.SelectOption>();
			for ( SSLOption opt : values() ) {
				res.add(opt.mSelectOption);
			}
			return res;
		}
	}

  static final long serialVersionUID = 2885463979172857197L;

  public static final String KEY_DATABASE_NAME = "databaseName";
  public static final String KEY_USER_NAME = "userName";
  public static final String KEY_PASSWORD = "userPassword";
  public static final String KEY_SSL = "sslParameter";

  public JTDSDriverParameters()
  {
    addStandardParameter(KEY_DATABASE_NAME, null, false);
    addStandardParameter(KEY_USER_NAME, null, false);
    addStandardParameter(KEY_PASSWORD, null, true);
    // Host and port use literal keys rather than constants, so the plugin and every method below
    // must spell them exactly the same.
    addStandardParameter("databaseHost", null, false);
    addStandardParameter("databasePort", null, false);
    addStandardParameter(KEY_SSL, SSLOption.getDefaultValue(), SSLOption.getValueList());
  }

  public JTDSDriverParameters(final JDBCPluginParameters base)
  {
    super(base);
  }

  /**
   * Runs on deserialization. The default fields are read first so that containsStandardParameter
   * sees the restored set before the SSL entry is added.
   */
  private synchronized void readObject(final ObjectInputStream pObjectInputStream) throws IOException, ClassNotFoundException {
  	pObjectInputStream.defaultReadObject();
  	if ( !containsStandardParameter(KEY_SSL) ) {
  		// Upgrade: add SSL parameter with the default value.
  		addStandardParameter(KEY_SSL, SSLOption.getDefaultValue(), SSLOption.getValueList());
  	}
  }

  @Override
  public String getPluginClassName()
  {
    return JTDSDriverPlugin.class.getName();
  }

  @Override
  public String getConnectionSettingsDefaultName(boolean pIsInterHost)
  {
    // For example, database orders, user app, host dbhost and port 1234 give
    // "SQL:orders/app(dbhost:1234)" for an inter-host setting, and the same text without "SQL:"
    // otherwise.
    return (pIsInterHost ? "SQL:" : "") + this.getParameterValue(KEY_DATABASE_NAME) + "/"
        + getParameterValue(KEY_USER_NAME) + "(" + getParameterValue("databaseHost") + ":"
        + getParameterValue("databasePort") + ")";
  }

  @Override
  public boolean equalsIgnorePassword(JDBCPluginParameters other)
  {
    if (!(other instanceof JTDSDriverParameters))
      return false;
    // Every parameter except the password must match, SSL mode included, so two sets that differ
    // only in SSL are not equal.
    return Util.areObjectsEqual(getParameterValue("databaseHost"), other.getParameterValue("databaseHost"))
        && Util.areObjectsEqual(getParameterValue("databasePort"), other.getParameterValue("databasePort"))
        && Util.areObjectsEqual(getParameterValue(KEY_DATABASE_NAME), other.getParameterValue(KEY_DATABASE_NAME))
        && Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), other.getParameterValue(KEY_USER_NAME))
        && Util.areObjectsEqual(getParameterValue(KEY_SSL), other.getParameterValue(KEY_SSL));
  }

  @Override
  public Vector<String> getLoginKeyComponents()
  {
    // The login key leaves out both password and SSL mode, so settings differing only in these
    // yield the same key.
    Vector<String> list = new Vector<String>();
    list.add(getParameterValue("databaseHost"));
    list.add(getParameterValue("databasePort"));
    list.add(getParameterValue(KEY_DATABASE_NAME));
    list.add(getParameterValue(KEY_USER_NAME));
    return (list);
  }

  @Override
  protected Vector<JDBCPluginParameters.SelectOption> getSelectOptions(String pKey, Vector<String> pOtherValues)
  {
	// Only the SSL key gets the enum's options; every other key falls back to the base class.
	if (KEY_SSL.equals(pKey)) {
		return (SSLOption.getSelectOptions());
	} else {
	    return (super.getSelectOptions(pKey, pOtherValues));
	}
  }
  
  @Override
  public String getParameterError(String pKey, String pValue)
  {
    // A null or empty value returns a message key for each of the five text keys; any other key,
    // the SSL key included, throws IllegalStateException instead.
    if (pValue == null || pValue.isEmpty())
    {
      if (KEY_DATABASE_NAME.equals(pKey))
        return getKeyPrefix() + "err.emptyDatabaseName";
      if (KEY_USER_NAME.equals(pKey))
        return getKeyPrefix() + "err.emptyUsername";
      if (KEY_PASSWORD.equals(pKey))
        return getKeyPrefix() + "err.emptyPassword";
      if ("databaseHost".equals(pKey))
        return getKeyPrefix() + "err.emptyDatabaseHost";
      if ("databasePort".equals(pKey))
        return getKeyPrefix() + "err.emptyPortOrInstanceName";

      throw new IllegalStateException(pKey);
    }
    else
    {
      // A semicolon is refused in the database name because createURL splices the name into a URL
      // whose properties are separated by semicolons.
      if (KEY_DATABASE_NAME.equals(pKey) && pValue.contains(";"))
        return (getKeyPrefix() + "err.noSemicolonInDatabaseName");
    }
    // null signals that the value is acceptable.
    return null;
  }

}
