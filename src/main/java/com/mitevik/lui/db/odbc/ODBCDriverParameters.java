/*
 * Holds the connection settings for an ODBC data source as three standard parameters (data source
 * name, user name, password) and names ODBCDriverPlugin as the plugin that reads them.
 * getParameterError accepts any non-empty value and rejects only an empty data source name, while
 * equalsIgnorePassword compares just the data source name and user name.
 */
package com.mitevik.lui.db.odbc;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Vector;

@Deprecated
public class ODBCDriverParameters extends JDBCPluginParameters
{
    private static final long serialVersionUID = -5474031742784387855L;

    public static final String KEY_DSN = "datasourceName";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PASSWORD = "userPassword";

    public ODBCDriverParameters()
    {
        // All three entries start with a null default; only the password entry passes true as the
        // third argument.
        addStandardParameter(KEY_DSN, null, false);
        addStandardParameter(KEY_USER_NAME, null, false);
        addStandardParameter(KEY_PASSWORD, null, true);
    }

    @Override
    public String
    getPluginClassName()
    {
        return ODBCDriverPlugin.class.getName();
    }

    @Override
    public String
    getConnectionSettingsDefaultName(boolean aIsSystemConnection)
    {
       // Default naming is not supported for ODBC settings, and neither is building a login key
       // below; both throw UnsupportedOperationException.
       throw new UnsupportedOperationException();
    }

    @Override
    public boolean
    equalsIgnorePassword(JDBCPluginParameters anotherParameters)
    {
        // Two containers match only when the other is also ODBC settings with the same data source
        // name and user name, so a changed password alone never makes them differ.
        return anotherParameters instanceof ODBCDriverParameters &&
                Util.areObjectsEqual(getParameterValue(KEY_DSN), anotherParameters.getParameterValue(KEY_DSN)) &&
                        Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), anotherParameters.getParameterValue(KEY_USER_NAME));
    }

    @Override
    public Vector<String>
    getLoginKeyComponents()
    {
       throw new UnsupportedOperationException();
    }

    @Override
    protected String
    getParameterError(String aParameterName, String aParameterValue)
    {
        // Any non-empty value passes whatever the name; only a null or empty value reaches the
        // name checks below.
        if (aParameterValue != null && !aParameterValue.isEmpty())
        {
            return null;
        }

        if (KEY_DSN.equals(aParameterName))
        {
            return getKeyPrefix() + "err.emptyDSN";
        }
        else if (KEY_USER_NAME.equals(aParameterName) || KEY_PASSWORD.equals(aParameterName))
        {
            // An empty user name or password is allowed
            return null;
        }
        else
        {
            // An empty value under any name other than the three keys throws
            // IllegalStateException.
            throw new IllegalStateException();
        }
    }
}
