/*
 * Holds the connection parameters for the native DB2 plugin, which are database name, user name
 * and password. It validates them, labels connection settings as "[SQL:]database/user" and
 * compares two sets of settings while ignoring the password. Host-and-port connections are not
 * offered, and only the database name and user make up the login key.
 */
package com.mitevik.lui.db.ibm;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Iterator;
import java.util.Vector;

public class DB2V72DriverParameters extends JDBCPluginParameters
{	
	static final long serialVersionUID=1035003182968773723L;

	public DB2V72DriverParameters()
	{
		addStandardParameter(KEY_DATABASE_NAME, null, false);
		addStandardParameter(KEY_USER_NAME, null, false);
		addStandardParameter(KEY_PASSWORD, null, true);
	}

	public DB2V72DriverParameters(JDBCPluginParameters inParameters)
	{
		super(inParameters);
	}

	public String getPluginClassName()
	{
		return DB2V72DriverPlugin.class.getName();
	}

	public String getConnectionSettingsDefaultName(boolean inIncludeSQLPrefix)
	{
		// Example: database "sales" and user "app" with the prefix give "SQL:sales/app".
		return (inIncludeSQLPrefix ? "SQL:" : "")+getParameterValue(KEY_DATABASE_NAME)+"/"+getParameterValue(KEY_USER_NAME);
	}
	
	public boolean equalsIgnorePassword(JDBCPluginParameters inParam) {
		// Only another DB2V72DriverParameters instance can match, and only on database name and
		// user name.
		return  inParam instanceof DB2V72DriverParameters &&
		Util.areObjectsEqual(getParameterValue(KEY_DATABASE_NAME), inParam.getParameterValue(KEY_DATABASE_NAME)) && 
		Util.areObjectsEqual(getParameterValue(KEY_USER_NAME), inParam.getParameterValue(KEY_USER_NAME));		
	}
	
	public Vector<String> getLoginKeyComponents() {
		// DB Name and username is it
		Vector<String> aV=new Vector<>();
		// Order is database name, then user name.
		aV.add(getParameterValue(KEY_DATABASE_NAME));
		aV.add(getParameterValue(KEY_USER_NAME));
		
		return aV;
	}

	public static final String KEY_DATABASE_NAME="databaseName";
	public static final String KEY_USER_NAME="userName";
	public static final String KEY_PASSWORD="userPassword";
	
	public boolean isHostAndPortConnectionSupported()
	{
		return false;
	}


	@NotNull
	public Iterator<String> getHostAndPortList()
	{
		// Never returns a list, which fits isHostAndPortConnectionSupported returning false.
		throw new UnsupportedOperationException();
	}


	public String getParameterError(String inParameterKey, String inParameterValue)
	{
		// Any non-empty value is accepted. Only null or empty values get an error message key,
		// chosen by parameter key.
		if (inParameterValue!=null && !inParameterValue.isEmpty())
		{
			return null;
		}
		if (KEY_DATABASE_NAME.equals(inParameterKey))
		{
			return getKeyPrefix()+"err.emptyDatabaseName";
		}
		else if (KEY_USER_NAME.equals(inParameterKey))
		{
			return getKeyPrefix()+"err.emptyUsername";
		}
		else if (KEY_PASSWORD.equals(inParameterKey))
		{
			return getKeyPrefix()+"err.emptyPassword";
		}
		else
		{
			// An empty value for a key that is not one of the three known keys is a programming
			// error, not a user error.
			throw new IllegalStateException(inParameterKey);
		}
	}


}
