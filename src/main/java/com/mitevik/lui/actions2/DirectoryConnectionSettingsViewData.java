/*
 * Holds directory connection settings for either a JDBC plugin or LDAP, encoded in one page value,
 * mSourceName_Page. doAfterModelToBean encodes the current mode, and applySourceName_Page decodes
 * the submitted value back into the fields. For example, plugin class Foo becomes "jdbc:Foo", and
 * LDAP with Active Directory becomes "ldap:true".
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.ResourceBundle;

public class DirectoryConnectionSettingsViewData extends Struts2ViewData implements ChangeAware {
	private boolean mDatabaseParametersValid;

	public DirectoryConnectionSettingsViewData(ResourceBundle resourceBundle) {
		super(resourceBundle);
		// An empty plugin class, not null, makes a fresh bean encode as JDBC mode ("jdbc:") rather
		// than LDAP.
		mDatabasePluginClass = "";
	}

	public void doAfterModelToBean() {
		// A non-null plugin class means JDBC mode; null means LDAP.
		if (this.mDatabasePluginClass != null) {
			this.mSourceName_Page = PREFIX_JDBC_CLASS + mDatabasePluginClass;
		} else {
			this.mSourceName_Page = LDAP + (mWindowsActiveDirectory ? "true" : "false");
		}
	}

	public void applySourceName_Page() {
		if (mSourceName_Page.startsWith(PREFIX_JDBC_CLASS)) {
			this.mDatabasePluginClass = mSourceName_Page.substring(PREFIX_JDBC_CLASS.length());
		} else {
			// Boolean.valueOf yields true only for "true" in any case; every other suffix gives
			// false.
			this.mWindowsActiveDirectory = Boolean.valueOf(mSourceName_Page.substring(LDAP.length()));
			// Nulling the plugin class keeps the bean in LDAP mode, so doAfterModelToBean encodes
			// it as LDAP again.
			this.mDatabasePluginClass = null;
		}
	}

	public boolean isChanged() {
		return mChanged;
	}

	
	@Override
	public void setChanged(boolean changed) {
		this.mChanged = changed;
	}

	public String getSourceName_Page() {
		return mSourceName_Page;
	}

	public void setSourceName_Page(String mSourceName_Page) {
		this.mSourceName_Page = mSourceName_Page;
	}

	public boolean ismDatabaseParametersValid() {
		return mDatabaseParametersValid;
	}

	public void setmDatabaseParametersValid(boolean mDatabaseParametersValid) {
		this.mDatabaseParametersValid = mDatabaseParametersValid;
	}

	private String mDatabasePluginClass;
	/**
	 * Database plugin parameters.
	 */
	private JDBCPluginParameters mDatabaseParameters;
	private volatile String mHostName;
	private volatile String mAuthenticationPrincipal;
	private volatile String mPassword;
	private volatile boolean mWindowsActiveDirectory;
	private volatile boolean mChanged;
	private String mSourceName_Page;

	public static final String PREFIX_JDBC_CLASS = "jdbc:";
	public static final String LDAP = "ldap:";
}
