/*
 * Holds single-host Oracle thin-driver settings (user, password, host, port, SID and optionally a
 * maximum key length) for Oracle8iThinDriverPlugin and validates each value. Validation depends on
 * the currently stored host: a host wrapped in parentheses counts as a RAC-style descriptor, which
 * waives the port and SID checks. equalsIgnorePassword and getLoginKeyComponents both work from
 * host, port, SID and user name and leave the password out.
 * OracleThinDriverParameters.createFromOld converts instances of this class.
 */
package com.mitevik.lui.db.oracle;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Vector;

@Deprecated
public class Oracle8iThinDriverParameters extends JDBCPluginParameters
{
    static final long serialVersionUID = -5474031742784387855L;

    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PASSWORD = "userPassword";
    public static final String KEY_ORACLE_SID = "oracleSID";
    public static final String KEY_MAX_KEY_LENGTH = "maximumKeyLength";

    /**
     * Evaluates to 1578; it is both the default maximum key length and the smallest value
     * getParameterError accepts for it.
     */
    private static final int DEFAULT_MAX_KEY_LENGTH = 6*263;

    /**
     * Only containers built with aWithMaxKeyLength carry the maximum-key-length entry that
     * Oracle8iThinDriverPlugin.getMaximumKeyLength parses.
     */
    public Oracle8iThinDriverParameters(boolean aWithMaxKeyLength)
    {
        addStandardParameter(KEY_USER_NAME, null, false);
        addStandardParameter(KEY_PASSWORD, null, true);
        addStandardParameter("databaseHost", null, false);
        addStandardParameter("databasePort", null, false);
        addStandardParameter(KEY_ORACLE_SID, null, false);
        if (aWithMaxKeyLength)
        {
            addStandardParameter(KEY_MAX_KEY_LENGTH, String.valueOf(DEFAULT_MAX_KEY_LENGTH), false);
        }
    }

    @Override
    public String
    getPluginClassName()
    {
        return Oracle8iThinDriverPlugin.class.getName();
    }

    @Override
    public String
    getConnectionSettingsDefaultName(boolean aIsSystemConnection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean
    equalsIgnorePassword(JDBCPluginParameters anotherParameters)
    {
        // Only host, port, SID and user name are compared, so settings that differ just in
        // password or maximum key length still count as equal.
        return anotherParameters instanceof Oracle8iThinDriverParameters &&
                Util.areObjectsEqual(getParameterValue("databaseHost"), anotherParameters.getParameterValue("databaseHost")) &&
                Util.areObjectsEqual(getParameterValue("databasePort"), anotherParameters.getParameterValue("databasePort")) &&
                Util.areObjectsEqual(getParameterValue(KEY_ORACLE_SID), anotherParameters.getParameterValue(KEY_ORACLE_SID)) &&
                Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), anotherParameters.getParameterValue(KEY_USER_NAME));
    }

    @Override
    public Vector<String>
    getLoginKeyComponents()
    {
        // The order is fixed as host, port, SID, user name, and the password is never part of the
        // login key.
        Vector v = new Vector();
        v.add(getParameterValue("databaseHost"));
        v.add(getParameterValue("databasePort"));
        v.add(getParameterValue(KEY_ORACLE_SID));
        v.add(getParameterValue(KEY_USER_NAME));
        return v;
    }

    @Override
    public String
    getParameterError(String aParameterName, String aParameterValue)
    {
        /*
         * If the host name is in RAC format, don't check port and SID.
         */
        String host = getParameterValue("databaseHost");
        // The test reads the stored host, not the value under check, so the waiver below applies
        // only once a host such as "(DESCRIPTION=...)" is stored; "(abc" or an empty host does not
        // count.
        boolean isRAC = host != null && !host.isEmpty() &&
                host.charAt(0) == '(' && host.charAt(host.length()-1) == ')';

        if (KEY_MAX_KEY_LENGTH.equals(aParameterName))
        {
            try
            {
                // A null or non-numeric value throws and lands in the catch below; "1500" parses
                // but fails because 1500 < 1578, while "1578" and above pass.
                int len = Integer.parseInt(aParameterValue);
                if (len >= DEFAULT_MAX_KEY_LENGTH)
                {
                    return null;
                }
                return getKeyPrefix() + "err.illegalMaxKeyLength";
            }
            catch (Exception ex)
            {
                return getKeyPrefix() + "err.illegalMaxKeyLength";
            }
        }
        else if ("databasePort".equals(aParameterName))
        {
            // The port must be a positive integer unless the host is in RAC format.
            try
            {
                // With a RAC-style host, short-circuit evaluation skips parseInt, so even an empty
                // port passes; otherwise "0" fails the > 0 test and "abc" or null throws
                // NumberFormatException, all giving err.illegalPort.
                if (isRAC || Integer.parseInt(aParameterValue) > 0)
                {
                    return null;
                }
                else
                {
                    return getKeyPrefix() + "err.illegalPort";
                }
            }
            catch (NumberFormatException ex)
            {
                return getKeyPrefix() + "err.illegalPort";
            }
        }
        else if (aParameterValue != null && !aParameterValue.isEmpty())
        {
            //Means that no error
            return null;
        }

        /* If we're here, the value is empty.
         */
        if (KEY_ORACLE_SID.equals(aParameterName))
        {
            // Only empty values get this far; an empty SID is accepted only with a RAC-style
            // stored host, while an empty user name, password or host is always an error.
            if (isRAC)
            {
                return null;
            }
            else
            {
                return getKeyPrefix() + "err.emptyOracleSID";
            }
        }
        else if (KEY_USER_NAME.equals(aParameterName))
        {
            return getKeyPrefix() + "err.emptyUsername";
        }
        else if (KEY_PASSWORD.equals(aParameterName))
        {
            return getKeyPrefix() + "err.emptyPassword";
        }
        else if ("databaseHost".equals(aParameterName))
        {
            return getKeyPrefix() + "err.emptyDatabaseHost";
        }
        else
        {
            // An empty value under an unrecognized parameter name throws Error instead of
            // returning a message key.
            throw new Error();
        }
    }
}
