/*
 * Backs a web form for creating or editing one database connection, either a JDBC plugin
 * connection or an LDAP/Active Directory login, within a user or group scope. loadModel builds the
 * scope and type select options and loads either new JDBC values or a clone of the cached
 * settings. doAfterConnectionTypeChange replaces the value object when another type is picked.
 * validateAndSave checks the fields, test-opens the connection or LDAP login, and stores the
 * settings under a lock. These methods share state through fields: an empty mConnectionSeqNo means
 * add mode, the scope string uses "user:"/"group:" prefixes and the type string uses
 * "jdbc:"/"ldap:" prefixes.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.servlet.LoginAttemptManager;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.EmptyIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MapFacade;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.JDBCPluginParameterInfo;
import com.mitevik.lui.model.UserDatabaseLoginAttemptManager;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;

public class DatabaseConnectionViewData extends Struts2ViewData
{

	/**
	 * Decides whether the scope list is offered (admins only) and is the fixed scope for
	 * non-admins; it is also part of the login-attempt key and the save lock.
	 */
	private final User mCurrentUser;

	/**
	 * Empty means a new connection (see isAdd); after a successful save it holds the sequence
	 * number returned or matched by the cache.
	 */
	@NotNull
    private String mConnectionSeqNo = "";

	/**
	 * Both option lists stay null until loadModel builds them.
	 */
	private Vector<HTMLSelectOption> mAvailableConnectionScopes;
	private Vector<HTMLSelectOption> mAvailableConnectionTypes;

	/**
	 * In edit mode this is a clone of the cached instance, so form edits reach the cache only
	 * through saveSettings.
	 */
	private DatabaseConnectionSettings.Values mConnectionValues;

	/**
	 * Null when there are no JDBC parameters, when the type is empty, or when LDAP is selected.
	 */
	private JDBCParameterValueMap mParameterValueMap;

	/**
	 * When true, loadModel leaves out both LDAP options.
	 */
	private boolean mRestrictToJDBC;

    private static final String PREFIX_JDBC_CLASS = "jdbc:";

    /**
     * Followed by "true" for Windows Active Directory or "false" for standard LDAP, e.g.
     * "ldap:true".
     */
    private static final String LDAP = "ldap:";

    public static final String PREFIX_USER = "user:";

    public static final String PREFIX_GROUP = "group:";

	// input properties
	private String mConnectionScope_String = "";

	/**
	 * Holds "jdbc:" plus a fully qualified plugin class name, "ldap:true", "ldap:false", or ""
	 * when nothing is chosen.
	 */
	private String mConnectionType_String = "";

	// helper properties
	private CacheScope mConnectionScope;

	/**
	 * Selects the Active Directory error keys and makes the Windows domain mandatory in
	 * validateAndSave.
	 */
	private boolean mWindowsActiveDirectory_Page;

	public DatabaseConnectionViewData(ResourceBundle bundle,
			final User currentUser)
	{
		super(bundle);
		mCurrentUser = currentUser;
	}

    /**
     * Parses the scope key: "group:abc" gives a group scope "abc", and "user:42" gives a user
     * scope 42; any other key yields null. A non-numeric user part makes Integer.parseInt throw
     * NumberFormatException.
     */
    public CacheScope getConnectionScopeFromScopeKey()
    {
        if (mConnectionScope_String.startsWith(PREFIX_GROUP))
        {
            return new CacheScope(mConnectionScope_String.substring(PREFIX_GROUP.length()));
        }
        if (mConnectionScope_String.startsWith(PREFIX_USER))
        {
            return new CacheScope(Integer.valueOf(Integer.parseInt(mConnectionScope_String.substring(PREFIX_USER.length()))));
        }
        return null;
    }

    /**
     * Fills the option lists and loads the values to edit; mConnectionSeqNo and, for admins
     * editing, mConnectionScope_String must already be set.
     */
    @SuppressWarnings("unchecked")
    public void loadModel(boolean setPreviouslySelectedScope) throws InternalServerException, DatabaseConnectionSettingsCache.ConnectionDeletedException
	{
		// Only admins choose a scope; everyone else always works in their own user scope.
		if (mCurrentUser.isAdmin())
		{
			mAvailableConnectionScopes = new Vector<HTMLSelectOption>();

			mAvailableConnectionScopes.add(
					new HTMLSelectOption("", mBundle.getString("databaseConnections/editDatabaseConnection.msg.pleaseSelect")));
			try
			{
				RecoveringRemoteAccountValidatorWrapper accountValidator = LUIMain.getAccountValidator();
				
				// Options are ordered as current user, every group, then every account returned
				// for a null group.
				mAvailableConnectionScopes.add(new HTMLSelectOption(PREFIX_USER + mCurrentUser.getmRef(), mCurrentUser.getUserInfoTextForDisplay(mBundle)));

				for (GroupInfoBase group : (Vector<GroupInfoBase>) (Vector) accountValidator.getGroups())
				{
					mAvailableConnectionScopes.add(
							new HTMLSelectOption(
									PREFIX_GROUP + group.getUniqueGroupId(),
									Util.format(mBundle, "app.msg.group", group.getName())));
				}
				
				for (UserAccount account : (Vector<UserAccount>) (Vector) accountValidator.getAccountsInGroup(null))
				{
					mAvailableConnectionScopes.add(
							new HTMLSelectOption(
									PREFIX_USER + account.getmSeqNo(),
									new CacheScope(Integer.valueOf(account.getmSeqNo())).getUserInfoTextForDisplay(mBundle)));
					}
			}
			catch (ZXObjectStoreException | ZXRemoteException e)
			{
				throw new InternalServerException("Unable to load available scopes for admin", e);
			}

			// For a new connection the scope is either preset to the current user or cleared so
			// the admin has to choose one.
			if (isAdd())
			{
				if (setPreviouslySelectedScope)
				{
					mConnectionScope = mCurrentUser;
					mConnectionScope_String = PREFIX_USER + mCurrentUser.getmRef();
				}
				else
				{
					mConnectionScope = null;
					mConnectionScope_String = "";
				}
			}
			else
			{
            	// When editing, the scope is resolved from the submitted key; with an empty key
            	// mConnectionScope keeps its previous value.
            	if (!mConnectionScope_String.isEmpty()) {
            		mConnectionScope = getConnectionScopeFromScopeKey();
            	}
			}
		}
		else
		{
			mConnectionScope = mCurrentUser;
		}

		if (isAdd())
		{
    		mConnectionValues = new DatabaseConnectionValuesJDBC();
		}
		else
		{
    		// May throw ConnectionDeletedException if the sequence number no longer resolves.
    		mConnectionValues = LUIMain.getDatabaseConnectionSettingsCache().getVerifiedConnectionValues(mConnectionScope, mConnectionSeqNo);

    		// work with a clone, not with the cached instance
    		mConnectionValues = (DatabaseConnectionSettings.Values)mConnectionValues.clone();
		}

		mAvailableConnectionTypes = new Vector<HTMLSelectOption>();
		mAvailableConnectionTypes.add(
				new HTMLSelectOption("",
				        mBundle.getString("databaseConnections/editDatabaseConnection.msg.pleaseSelect")));

		// JDBC types are offered only for a new connection or an existing JDBC one, so an existing
		// connection cannot switch from LDAP to JDBC.
		if (isAdd() || (mConnectionValues instanceof DatabaseConnectionValuesJDBC))
		{
			final TreeSet<String> hiddenPluginsForUser = LUIMain.getDatabasePluginsHiddenForUser(mCurrentUser);
			Iterator<SystemDatabasePlugin> allDatabasePlugins = SystemDatabasePlugin.getAllPlugins();
			while (allDatabasePlugins.hasNext())
			{
				SystemDatabasePlugin plugin = allDatabasePlugins.next();
				// Hidden plugins are matched by fully qualified class name; a null set hides
				// nothing.
				if (hiddenPluginsForUser == null || !hiddenPluginsForUser.contains(plugin.getClass().getName()))
				{
	    			try
	    			{
	    				// A plugin whose vendor driver cannot be found, or whose loading throws,
	    				// is left out of the list.
	    				if (plugin.isVendorDriverClassAvailable(false))
	    				{
	    					mAvailableConnectionTypes.add(
	    							new HTMLSelectOption(PREFIX_JDBC_CLASS + plugin.getClass().getName(),
	    									Util.format(mBundle, "databaseConnections/editDatabaseConnection.msg.database",
													plugin.getDisplayName())));
	    				}	
	    			}
	    			catch (JDBCPlugin.UnableToLoadVendorDriverClassException e)
	    			{
	    				// vendor driver not loadable, plugin is not offered
	    			}
				}
			}
		}

		// The same rule for LDAP: offered when not restricted and the connection is new or already
		// LDAP.
		if (!mRestrictToJDBC && (isAdd() || (mConnectionValues instanceof DatabaseConnectionValuesLDAP)))
		{
			mAvailableConnectionTypes.add(
					new HTMLSelectOption(LDAP + "true",
					        mBundle.getString("databaseConnections/editDatabaseConnection.msg.windowsActiveDirectory")));

			mAvailableConnectionTypes.add(
					new HTMLSelectOption(LDAP + "false",
					        mBundle.getString("databaseConnections/editDatabaseConnection.msg.standardLdap")));
		}

		if (mConnectionValues instanceof DatabaseConnectionValuesJDBC)
		{
			DatabaseConnectionValuesJDBC jdbcConnection = (DatabaseConnectionValuesJDBC)mConnectionValues;
			// The type string is rebuilt from the loaded values so the select shows the current
			// type; a new connection has no type yet.
			mConnectionType_String = jdbcConnection.getmDatabasePluginClass().isEmpty() ? "" : PREFIX_JDBC_CLASS + jdbcConnection.getmDatabasePluginClass();

			if (jdbcConnection.getmDatabaseParameters() != null)
			{
    			mParameterValueMap = new JDBCParameterValueMap(jdbcConnection.getmDatabaseParameters());
			}
		}
		else if (mConnectionValues instanceof DatabaseConnectionValuesLDAP)
		{
			DatabaseConnectionValuesLDAP ldapConnection = (DatabaseConnectionValuesLDAP)mConnectionValues;
			mConnectionType_String = LDAP + ldapConnection.isWindowsActiveDirectory();
			mWindowsActiveDirectory_Page = ldapConnection.isWindowsActiveDirectory();
		}
	}

	/**
	 * Returns the list of validation errors; settings are stored only when the list stays empty
	 * and the values report isComplete. Infrastructure failures become InternalServerException.
	 */
	public Vector<ZErrorInfo> validateAndSave(boolean saveExistingConnection) throws InternalServerException, ActionException
	{
	    // Creating a new connection requires admin or EDIT_SCOPE_WIDE_SETTINGS;
	    // saveExistingConnection skips this check.
	    if (!saveExistingConnection && !mCurrentUser.isAdmin() && !mCurrentUser.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS))
        {
            throw new ActionException(new ActionError("app.err.insufficientRights"));
        }

		Vector<ZErrorInfo> errors = new Vector<ZErrorInfo>();

		try
		{
    		// validate connection type first
    		if (mConnectionType_String.isEmpty())
    		{
    			errors.add(new ZErrorInfo(
    					"databaseConnections/editDatabaseConnection.err.pleaseSelect",
    					null,
    					"connection.connectionType_String"));
    		}
    		else if (mConnectionValues instanceof DatabaseConnectionValuesJDBC)
    		{
    			DatabaseConnectionValuesJDBC jdbcConnection = (DatabaseConnectionValuesJDBC)mConnectionValues;

    			@SuppressWarnings("unchecked")
    			Vector<JDBCPluginParameters.ZParameterError> invalidParameters = jdbcConnection.getmDatabaseParameters().getInvalidParameters();

    			if (invalidParameters != null)
    			{
    				for (JDBCPluginParameters.ZParameterError invalidParameter : invalidParameters)
    				{
    					errors.add(new ZErrorInfo(
    							invalidParameter.mErrorKey,
    							null,
    							"connection." + invalidParameter.mParameter));
    				}
    			}

    			// The live connection test runs only when all parameters passed validation.
    			if (errors.isEmpty())
    			{
    				UserDatabaseLoginAttemptManager loginManager = LUIMain.getUserDatabaseLoginAttemptManager();
    				UserDatabaseLoginAttemptManager.UserDatabaseLoginKey loginKey =
    						new UserDatabaseLoginAttemptManager.UserDatabaseLoginKey(mCurrentUser, jdbcConnection.getmDatabaseParameters());

    				// Throws ZXLoginLockingException while this user and parameter set is locked,
    				// handled below as a lock message.
    				loginManager.validate(loginKey);

    				try
    				{
    					SystemDatabasePlugin plugin = LUIMain.instantiateDBPlugin(jdbcConnection.getmDatabasePluginClass());
    					// Opening a real connection proves the settings; it is closed at once, and
    					// an SQLException counts as a failed login for the lock logic.
    					Connection connection = jdbcConnection.openConnection(plugin, mConnectionScope);

    					if (connection != null)
						{
    						connection.close();
						}
    				}
    				catch (SQLException e)
    				{
    					loginManager.registerFailedLogin(loginKey);
    					errors.add(new ZErrorInfo(
    							"databaseConnections/editDatabaseConnection.err.failedToOpenConnection",
    							e.getMessage()));
    				}
    			}
    		}
    		else if (mConnectionValues instanceof DatabaseConnectionValuesLDAP)
    		{
    			DatabaseConnectionValuesLDAP ldapConnection = (DatabaseConnectionValuesLDAP)mConnectionValues;

    			// Null and empty host are both treated as missing.
    			boolean missingHost = (ldapConnection.getHostName() == null) || ldapConnection.getHostName().isEmpty();

    			if (missingHost)
    			{
					errors.add(new ZErrorInfo(
							mWindowsActiveDirectory_Page ?
									"databaseConnections/editDatabaseConnection.err.missingDomainController" :
									"databaseConnections/editDatabaseConnection.err.missingLdapHost",
							null,
							LDAPAuthenticationChecker.ZXLDAPAuthenticationException.LDAPField.HOST.mProperty));
    			}

       			boolean missingUser = (ldapConnection.getUserName() == null) || ldapConnection.getUserName().isEmpty();

    			if (missingUser)
    			{
					errors.add(new ZErrorInfo(
							mWindowsActiveDirectory_Page ?
									"databaseConnections/editDatabaseConnection.err.missingDomainUser" :
									"databaseConnections/editDatabaseConnection.err.missingLDAPUserDN",
							null,
							LDAPAuthenticationChecker.ZXLDAPAuthenticationException.LDAPField.AUTHENTICATION_PRINCIPAL.mProperty));
    			}

    			if (mWindowsActiveDirectory_Page)
    			{
    				// With a user error already attached to the principal field, the domain error
    				// carries no field, so that field is marked only once.
    				if (ldapConnection.getWindowsDomain() == null || ldapConnection.getWindowsDomain().isEmpty())
    				{
    					errors.add(new ZErrorInfo(
    							"databaseConnections/editDatabaseConnection.err.missingWindowsDomain",
    							null,
    							missingUser ? null : LDAPAuthenticationChecker.ZXLDAPAuthenticationException.LDAPField.AUTHENTICATION_PRINCIPAL.mProperty));
    				}
    			}
    			else
    			{
    				// Standard LDAP clears the domain so that a value left from the Active
    				// Directory page is neither checked nor stored.
    				ldapConnection.setWindowsDomain(null);
    			}

    			if (ldapConnection.getPassword() == null || ldapConnection.getPassword().isEmpty())
    			{
					errors.add(new ZErrorInfo(
							"databaseConnections/editDatabaseConnection.err.missingPassword",
							null,
							LDAPAuthenticationChecker.ZXLDAPAuthenticationException.LDAPField.PASSWORD.mProperty));
    			}

    			if (errors.isEmpty())
    			{
    				// Throws HostAndPortNotOnUserDatabaseWhiteListException for a non-whitelisted
    				// host before any login is attempted.
    				ldapConnection.verifyLdapHostWithWhiteList(mConnectionScope);
    				LDAPAuthenticationChecker checker =
    						new LDAPAuthenticationChecker(
    								ldapConnection.getHostName(),
    								ldapConnection.getWindowsDomain(),
    								ldapConnection.getUserName());

    				// A null result means authentication succeeded.
    				ZErrorInfo errorInfo = checker.testAuthentication(ldapConnection.getPassword(), LUIMain.sLogger);
   					if (errorInfo != null)
    				{
   						errors.add(errorInfo);
    				}
    			}
    		}
    	}
		catch (ZXObjectStoreException | ZXRemoteException e)
		{
			throw new InternalServerException("Unable to validate user database connection", e);
		}
        catch (HostAndPortNotOnUserDatabaseWhiteListException e)
        {
            errors.add(new ZErrorInfo("recipients.err.userDatabaseHostNotOnWhiteList", e.mHostAndPort));
        }
        catch (LoginAttemptManager.ZXLoginLockingException e)
        {
            // e.g. mMinutesToWait 5 yields the minutes message with "5"; 1 or less yields the
            // plain locked message.
            if (e.mMinutesToWait > 1)
            {
                errors.add(new ZErrorInfo("recipients.err.userDatabaseIsLockedForMinutes", String.valueOf(e.mMinutesToWait)));
            }
            else
            {
                errors.add(new ZErrorInfo("recipients.err.userDatabaseIsLocked"));
            }
        }

		// Even after an earlier catch added an error, nothing is saved; the null check covers
		// values never loaded.
		if (mConnectionValues != null && mConnectionValues.isComplete() && errors.isEmpty())
		{
			DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();

			// The gatekeeper and the per-user lock span both the duplicate lookup and the save, so
			// two concurrent requests cannot both pass the duplicate check.
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
				 Sync.Lock l = Sync.getLock(DatabaseConnectionSettingsCache.MULTI_CONNECTION_SETTINGS_LOCK, mCurrentUser))
			{
				String alreadyExistingConnectionSeqNo = cache.getSeqNoOfEqualSettingsInScope(mConnectionScope, mConnectionValues);
				// Example: editing "7" while equal settings exist as "3": without
				// saveExistingConnection this is an error, with it mConnectionSeqNo becomes "3"
				// and nothing is written. If the match is "7" or there is none, saveSettings
				// stores the values and returns the sequence number.
				if (alreadyExistingConnectionSeqNo != null && !alreadyExistingConnectionSeqNo.equals(mConnectionSeqNo))
				{
					if (!saveExistingConnection)
					{
						errors.add(
								new ZErrorInfo(
										"databaseConnections/editDatabaseConnection.err.connectionAlreadyExists"));
					}
					else
					{
						mConnectionSeqNo = alreadyExistingConnectionSeqNo;
					}
				}
				else
				{
					mConnectionSeqNo = cache.saveSettings(mConnectionScope, mConnectionSeqNo, mConnectionValues);
				}
			}
		}

		return errors;
	}

	public Vector<HTMLSelectOption> getAvailableConnectionScopes()
	{
		return mAvailableConnectionScopes;
	}

	public Vector<HTMLSelectOption> getAvailableConnectionTypes()
	{
		return mAvailableConnectionTypes;
	}

	/**
	 * The cast assumes mConnectionValues holds JDBC values (see isJdbc); each parameter name
	 * becomes one info object for the page.
	 */
	public Iterator<JDBCPluginParameterInfo> getParametersForSelectedPlugin()
	{
		JDBCPluginParameters paramsContainer = ((DatabaseConnectionValuesJDBC) mConnectionValues).getmDatabaseParameters();

		if (paramsContainer == null)
		{
			return new EmptyIterator();
		}
		else
		{
			Vector<JDBCPluginParameterInfo> infos = new Vector<JDBCPluginParameterInfo>();

			Iterator<String> parameterNames = paramsContainer.getParameters();
	       	while (parameterNames.hasNext())
	       	{
	       		String parameterName = parameterNames.next();
	       		infos.add(new JDBCPluginParameterInfo(parameterName, paramsContainer, mBundle));
	       	}

			return infos.iterator();
       	}
	}

	public JDBCParameterValueMap getJdbcParameters()
	{
		return mParameterValueMap;
	}

	/**
	 * Rebuilds the value object for the newly submitted type: empty gives blank JDBC values, an
	 * "ldap:" type gives empty LDAP values, and a "jdbc:" type gives a fresh parameter container
	 * for that plugin. Earlier entries are discarded.
	 */
	public void doAfterConnectionTypeChange() throws InternalServerException
	{
		if (mConnectionType_String.isEmpty() || !mConnectionType_String.startsWith(PREFIX_JDBC_CLASS))
		{
			if (mConnectionType_String.isEmpty())
            {
                mConnectionValues = new DatabaseConnectionValuesJDBC("", null);
                mParameterValueMap = null;
            }
			else
			{
    			mParameterValueMap = null;
    			mConnectionValues = new DatabaseConnectionValuesLDAP();

    			// Boolean.parseBoolean ignores case, so "ldap:TRUE" selects Active Directory and
    			// anything other than "true" selects standard LDAP.
    			mWindowsActiveDirectory_Page = Boolean.parseBoolean(mConnectionType_String.substring(LDAP.length()));
			}
		}
		else
		{
			String pluginClass = mConnectionType_String.substring(PREFIX_JDBC_CLASS.length());
			SystemDatabasePlugin selectedPlugin;
			try
			{
				// Only a class among the registered plugins is loaded by name; any other name is
				// reported as ClassNotFoundException and wrapped in InternalServerException.
				if (!isAvailablePluginClass(pluginClass))
				{
					throw new ClassNotFoundException(pluginClass);
				}
				selectedPlugin = (SystemDatabasePlugin)Class.forName(pluginClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1)
			{
				throw new InternalServerException("Unexpected unsupported database plugin class " + pluginClass, e1);
			}

			// The map wraps the same container as the new values, so form writes through the map
			// land in mConnectionValues.
			JDBCPluginParameters paramsContainer = selectedPlugin.createParameterContainer(false);
			mConnectionValues = new DatabaseConnectionValuesJDBC(pluginClass, paramsContainer);
			mParameterValueMap = new JDBCParameterValueMap(paramsContainer);
		}

		// Admins re-resolve the scope from the submitted key, since this request rebuilds state
		// without calling loadModel.
		if (mCurrentUser.isAdmin() && !mConnectionScope_String.isEmpty())
		{
		    mConnectionScope = getConnectionScopeFromScopeKey();
		}
	}

	/**
	 * Linear scan over all registered plugins comparing fully qualified class names.
	 */
	private static boolean isAvailablePluginClass(String className)
	{
		Iterator<SystemDatabasePlugin> plugins = SystemDatabasePlugin.getAllPlugins();
		while (plugins.hasNext())
		{
			if (plugins.next().getClass().getName().equals(className))
			{
				return true;
			}
		}
		return false;
	}

	public String getConnectionScope_String()
	{
		return mConnectionScope_String;
	}

	public void setConnectionScope_String(String connectionScope_String)
	{
		mConnectionScope_String = connectionScope_String;
	}

	public String getConnectionType_String()
	{
		return mConnectionType_String;
	}

	public void setConnectionType_String(String connectionType_String)
	{
		mConnectionType_String = connectionType_String;
	}

	public boolean isWindowsActiveDirectory_Page()
	{
		return mWindowsActiveDirectory_Page;
	}

	@NotNull
    public String getConnectionSeqNo()
	{
		return mConnectionSeqNo;
	}

	public DatabaseConnectionSettings.Values getConnection()
	{
		return mConnectionValues;
	}

	public boolean isAdmin()
	{
		return mCurrentUser.isAdmin();
	}

	public boolean isAdd()
	{
		// Add mode follows only from the empty sequence number, so setConnectionSeqNo decides
		// which branch loadModel takes.
		return mConnectionSeqNo.isEmpty();
	}

	public boolean isJdbc()
	{
		return mConnectionValues instanceof DatabaseConnectionValuesJDBC;
	}

	/**
	 * Lets form binding read and write plugin parameters as a map: put writes only to parameter
	 * names the container knows and ignores others, and get never returns null.
	 */
	public static class JDBCParameterValueMap extends MapFacade<String, Object>
	{

		private final JDBCPluginParameters mUnderlyingParameters;

		private JDBCParameterValueMap(JDBCPluginParameters underlyingParameters)
		{
			mUnderlyingParameters = underlyingParameters;
		}

		@Override
		public Object put(String key, Object value)
		{
			if (!mUnderlyingParameters.hasParameter(key))
			{
				// Unknown keys are ignored and the value is echoed back without being stored.
				return value;
			}
			else
			{
				// Multi-valued input arrives as String[]; only the first element is stored.
				if (value instanceof String[])
				{
					value = ((String[]) value)[0];
				}

				mUnderlyingParameters.setParameter(key, (String)value);
				return value;
			}
		}

		@Override
		public String get(Object key)
		{
			String value = mUnderlyingParameters.getParameterValue((String)key);
			// Missing values become "" so fields render empty instead of "null".
			return value == null ? "" : value;
		}

	}

	/**
	 * Setting "" switches the next loadModel into add mode.
	 */
	public void setConnectionSeqNo(@NotNull String connectionSeqNo)
	{
		mConnectionSeqNo = connectionSeqNo;
	}

	/**
	 * Must be set before loadModel to take effect on the type list.
	 */
	public void setRestrictToJDBC(boolean restrictToJDBC)
	{
		mRestrictToJDBC = restrictToJDBC;
	}

}
