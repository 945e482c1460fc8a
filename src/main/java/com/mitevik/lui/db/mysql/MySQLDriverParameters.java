/*
 * Parameter container kept only for its key constants. Every overridden method throws
 * UnsupportedOperationException, so an instance cannot work as a plugin parameter set.
 */
package com.mitevik.lui.db.mysql;

import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Vector;

@Deprecated
public class MySQLDriverParameters extends JDBCPluginParameters {
    static final long serialVersionUID = -8077330196958233924L;

    // Keys
    public static final String KEY_DATABASE_NAME = "databaseName";
    /**
     * These key strings are the same literals that MySQLConnectorJDriverPlugin.prepareConnection
     * reads from its parameter container.
     */
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PASSWORD = "userPassword";


    @Override
    public String getPluginClassName() {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean equalsIgnorePassword(JDBCPluginParameters parameters) {
        throw new UnsupportedOperationException();
    }


    @Override
    public Vector<String> getLoginKeyComponents() {
        throw new UnsupportedOperationException();
    }


    @Override
    public String getConnectionSettingsDefaultName(boolean isSystemDatabase) {
        throw new UnsupportedOperationException();
    }


    @Override
    public String getParameterError(String parameterName, String parameterValue) {
        throw new UnsupportedOperationException();
    }
}
