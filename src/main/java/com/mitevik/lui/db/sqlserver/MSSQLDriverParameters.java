/*
 * Holds the connection settings for the Microsoft JDBC SQL Server plugin: database name, user,
 * password, host and port. The constructor registers them as standard parameters. The overrides
 * build a display name, compare settings while ignoring the password, give the login key used to
 * tell connections apart, and map empty or invalid values to error message keys. Unlike the jTDS
 * parameter set, it has no SSL option.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Vector;

/**
 * The parameters for the JDBC - Microsoft JDBC
 */
public class MSSQLDriverParameters extends JDBCPluginParameters
{
  static final long serialVersionUID = 242560783295830320L;

  public static final String KEY_DATABASE_NAME = "databaseName";
  public static final String KEY_USER_NAME = "userName";
  public static final String KEY_PASSWORD = "userPassword";

  public MSSQLDriverParameters()
  {
    addStandardParameter(KEY_DATABASE_NAME, null, false);
    addStandardParameter(KEY_USER_NAME, null, false);
    addStandardParameter(KEY_PASSWORD, null, true);
    // Host and port use literal keys; every method below looks them up with this exact spelling.
    addStandardParameter("databaseHost", null, false);
    addStandardParameter("databasePort", null, false);
  }

  public MSSQLDriverParameters(final JDBCPluginParameters base)
  {
    super(base);
  }

  @Override
  public String getPluginClassName()
  {
    return MSSQLDriverPlugin.class.getName();
  }

  @Override
  public String getConnectionSettingsDefaultName(boolean pIsInterHost)
  {
    // For example, database orders, user app, host dbhost and port 1234 give
    // "orders/app(dbhost:1234)", with "SQL:" in front for an inter-host setting.
    return (pIsInterHost ? "SQL:" : "") + this.getParameterValue(KEY_DATABASE_NAME) + "/"
        + getParameterValue(KEY_USER_NAME) + "(" + getParameterValue("databaseHost") + ":"
        + getParameterValue("databasePort") + ")";
  }

  @Override
  public boolean equalsIgnorePassword(JDBCPluginParameters other)
  {
    if (!(other instanceof MSSQLDriverParameters))
      return false;
    // Only another MSSQLDriverParameters can be equal, and then every parameter except the
    // password must match.
    return Util.areObjectsEqual(getParameterValue("databaseHost"), other.getParameterValue("databaseHost"))
        && Util.areObjectsEqual(getParameterValue("databasePort"), other.getParameterValue("databasePort"))
        && Util.areObjectsEqual(getParameterValue(KEY_DATABASE_NAME), other.getParameterValue(KEY_DATABASE_NAME))
        && Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), other.getParameterValue(KEY_USER_NAME));
  }

  @Override
  public Vector<String> getLoginKeyComponents()
  {
    // The key is made of host, port, database and user, in that order, without the password.
    Vector<String> list = new Vector<String>();
    list.add(getParameterValue("databaseHost"));
    list.add(getParameterValue("databasePort"));
    list.add(getParameterValue(KEY_DATABASE_NAME));
    list.add(getParameterValue(KEY_USER_NAME));
    return (list);
  }

  @Override
  public String getParameterError(String pKey, String pValue)
  {
    // A null or empty value returns a message key for each of the five known keys; any other key
    // throws IllegalStateException.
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
      // Semicolons are refused only in the database name; a non-empty value for any other key is
      // accepted.
      if (KEY_DATABASE_NAME.equals(pKey) && pValue.contains(";"))
        return (getKeyPrefix() + "err.noSemicolonInDatabaseName");
    }
    return null;
  }

}
