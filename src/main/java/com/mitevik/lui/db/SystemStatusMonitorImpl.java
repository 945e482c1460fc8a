/*
 * An RMI-exported singleton that lets a remote caller check and reconfigure the system database
 * connection, read pool sizes, and follow long-running database activity. The create method allows
 * one instance, and the constructor exports the object on the given port and binds it in a local
 * registry. Setters for transfer, backup/restore, conversion, error and activity step all update
 * state under one shared monitor and call notifyAll. getCurrentActivityStepAndWaitForNext waits on
 * that monitor and consumes the latest step.
 */
package com.mitevik.lui.db;

import com.mitevik.hub.SystemStatusMonitor;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.model.DateUtil;

import java.lang.reflect.InvocationTargetException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimeZone;

/**
 * Class to determine if the system databases is available and
 * if so, the corresponding connection state
 *
 */
public class SystemStatusMonitorImpl extends UnicastRemoteObject implements SystemStatusMonitor
{
	/**
	 * The same name is used to bind this object in the registry and to label both socket
	 * factories.
	 */
	public static final String EXPORT_NAME = SystemStatusMonitorImpl.class.getSimpleName() + ".ExportName";

	/**
	 * If we've created a system monitor yet
	 */
	private static boolean sIsCreated;

	/**
	 * The RMI registry port we use
	 */
	private final int mRMIPort;

	/**
	 * Flag for telling if the database is in a transfer
	 */
	private volatile boolean mDatabaseTransferPending;

	/**
	 * If {@link #mDatabaseTransferPending} then the transferer in question
	 */
	private volatile DatabaseTransferrer mDatabaseTransferrer;

	/**
	 * Error that has occurred during a database-related operation
	 */
	private volatile String mErrorDuringDatabaseOperation;

	/**
	 * Flag for telling if a backup or restore is pending
	 */
	private volatile boolean mBackupRestorePending;

	/**
	 * Flag for showing that data conversion is pending
	 */
	private volatile boolean mDataConversionPending;

	/**
	 * Used for syncing when reporting the current activity step that use the admin
	 * needs to wait on
	 */
	private final Object mActivityReportingSync = new Object();

	/**
	 * The current step in the current activity
	 */
	private volatile String mCurrentActivityStep;

	public static SystemStatusMonitorImpl create(int rmiPort, SSLFactoryProvider sfp) throws SingletonException, RemoteException, AlreadyBoundException
	{
		// The flag is set before construction, so if the constructor throws, every later call
		// still fails here.
		if(sIsCreated) throw new SingletonException(SystemStatusMonitorImpl.class.getSimpleName() + " may be instantiated only once");
		sIsCreated = true;
		return new SystemStatusMonitorImpl(rmiPort, sfp);
	}

	private SystemStatusMonitorImpl(int rmiPort, SSLFactoryProvider sfp) throws RemoteException, AlreadyBoundException
	{
		// SSL is enabled on both socket factories exactly when a factory provider is supplied, and
		// the registry gets the same provider.
		super(
			rmiPort,
			new RMINamedClientSocketFactory(EXPORT_NAME, sfp != null),
			new RMINamedServerSocketFactory(EXPORT_NAME, sfp != null)
		);

		LUIMain.sLogger.log("Creating system database monitor at RMI port " + rmiPort);
		Registry registry = NetUtil.createLocalRMIRegistryWithNamedSockets(rmiPort, sfp);
		// Binding throws AlreadyBoundException if another object already holds this name in the
		// registry.
		registry.bind(EXPORT_NAME, this);

		mRMIPort = rmiPort;
	}

	@Override
	public SystemDatabasePlugin.SystemDatabaseConnectionState validateDatabaseConnection(JDBCPluginParameters params)
		throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException, ZXObjectStoreException,
			DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException, NoSuchMethodException, InvocationTargetException
	{
		// The plugin class named in the parameters is loaded by reflection and must have a
		// no-argument constructor.
		SystemDatabasePlugin plugin = (SystemDatabasePlugin)Class.forName(params.getPluginClassName()).getDeclaredConstructor().newInstance();
		// Try-with-resources closes the system connection even when verification throws.
		try(Connection sysCon = plugin.openSystemConnection(params, LUIMain.sLogger))
		{
			// An internal database is reported as EMPTY without inspecting its contents. The
			// connection is still opened first, so a failed open still throws.
			return
				params.isInternalDB() ?
					SystemDatabasePlugin.SystemDatabaseConnectionState.EMPTY :
					plugin.verifySystemInfoInDatabase(sysCon, isBackupRestoreOrDataConversionPending());
		}
	}

	@Override
	public boolean isJDBCDriverVendorClassLoadable(String jdbcDriverClassName) throws JDBCPlugin.UnableToLoadVendorDriverClassException
	{
		try
		{
			// Class.forName also runs the class's static initializer, so a failing driver
			// initializer surfaces as an Error caught below.
			Class.forName(jdbcDriverClassName);
		}
		catch(ClassNotFoundException e)
		{
			// A missing driver class gives false, while any other loading failure is logged and
			// wrapped.
			return false;
		}
		catch(RuntimeException|Error e)
		{
			LUIMain.sLogger.logAndNotify(
				"Runtime error when trying to load vendor driver class "
				+ jdbcDriverClassName 
				+ ", error was: "
				+ Util.getStackTrace(e)
			);
			throw new JDBCPlugin.UnableToLoadVendorDriverClassException(e);
		}
		return true;
	}

	@Override
	public void doAfterDatabaseConnectionSettingsChange()
		throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException, InternalServerException, InvocationTargetException, NoSuchMethodException
	{
		// The plugin is re-initialized before the error is cleared, so a failure there leaves the
		// previous error in place.
		LUIMain.reInitializeMainDBPlugin();
		//clear any outstanding errors on DB operations
		setErrorDuringDatabaseOperation(null);
	}

	@Override
	public int getUsedConnectionsSize()
	{
		return LUIMain.getUsedConnectionsSize();
	}

	@Override
	public int getUnusedConnectionsSize()
	{
		return LUIMain.getUnusedConnectionsSize();
	}

	@Override
	public void doAfterDatabaseConnectionBufferSizeChange()
	{
		LUIMain.reApplyConnectionBufferSize();
	}

	@Override
	public boolean isDatabaseTransferPending()
	{
		return mDatabaseTransferPending;
	}

	public DatabaseTransferrer getDatabaseTransferrer()
	{
		return mDatabaseTransferrer;
	}

	@Override
	public String getErrorDuringDatabaseOperation()
	{
		return mErrorDuringDatabaseOperation;
	}

	public void registerDatabaseTransfer(DatabaseTransferrer databaseTransferrer)
	{
		synchronized(mActivityReportingSync)
		{
			// Passing null ends the transfer: the pending flag and the transferrer reference are
			// both cleared together.
			mDatabaseTransferPending = databaseTransferrer != null;
			mDatabaseTransferrer = databaseTransferrer;
			mActivityReportingSync.notifyAll();
		}
	}

	public void setErrorDuringDatabaseOperation(String error)
	{
		synchronized(mActivityReportingSync)
		{
			mErrorDuringDatabaseOperation = error;
			mActivityReportingSync.notifyAll();
		}
	}

	public void setAndLogCurrentActivityStep(String activityStep)
	{
		synchronized(mActivityReportingSync)
		{
			// The stored step gets a local time prefix, but the log receives the bare step text.
			mCurrentActivityStep = DateUtil.getTimeString(System.currentTimeMillis(), TimeZone.getDefault(), false, ":") + " " + activityStep;
			LUIMain.sLogger.log(activityStep);
			mActivityReportingSync.notifyAll();
		}
	}

	public String getCurrentActivityStepAndWaitForNext()
	{
		String activityStep;
		synchronized(mActivityReportingSync)
		{
			// There is only a single wait, not a loop. A notifyAll from any setter, such as an
			// error or flag change, or an interrupt, ends it, so the method can return null.
			if(mCurrentActivityStep == null)
			{
				try
				{
					mActivityReportingSync.wait();
				}
				catch(InterruptedException e)
				{
				}
			}
			activityStep = mCurrentActivityStep;
			// Clearing the step means each step is returned at most once. If several steps are set
			// between two calls, only the latest one is seen.
			mCurrentActivityStep = null;
		}
		return activityStep;
	}

	public boolean isBackupRestoreOrDataConversionPending()
	{
		// Either flag is enough: for example, a restore with no conversion running still gives
		// true.
		return mBackupRestorePending || mDataConversionPending;
	}

	public boolean isBackupRestorePending()
	{
		return mBackupRestorePending;
	}

	public void setBackupRestorePending(boolean backupRestorePending)
	{
		synchronized(mActivityReportingSync)
		{
			mBackupRestorePending = backupRestorePending;
			mActivityReportingSync.notifyAll();
		}
	}

	public void setDataConversionPending(boolean dataConversionPending)
	{
		synchronized(mActivityReportingSync)
		{
			mDataConversionPending = dataConversionPending;
			mActivityReportingSync.notifyAll();
		}
	}

	public int getRMIPort()
	{
		return mRMIPort;
	}
}
