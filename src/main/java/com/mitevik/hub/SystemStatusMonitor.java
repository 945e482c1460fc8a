/*
 * Remote interface for checking and changing the system database connection and reporting its
 * status: connection validation, JDBC driver loading, reactions to settings and buffer size
 * changes, used and unused connection counts, pending transfer, backup, restore or conversion, the
 * last error, and the current activity step. Every method can throw RemoteException.
 */
package com.mitevik.hub;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lui.db.DatabaseBackupRestorer;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

public interface SystemStatusMonitor
  extends Remote
{
  /**
   * Tests a connection with the given plug-in parameters and returns its state; the declared
   * exceptions cover SQL, reflection, store and backup restore failures.
   */
  public SystemDatabasePlugin.SystemDatabaseConnectionState
    validateDatabaseConnection(
      JDBCPluginParameters pluginParameters
      )
      throws
        SQLException,
        RemoteException,
        ClassNotFoundException,
        IllegalAccessException,
        InstantiationException,
        ZXObjectStoreException,
        InternalServerException,
        DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException,
        NoSuchMethodException,
        InvocationTargetException;
  
  
  /**
   * Reports whether the named vendor driver class loads, or throws a dedicated exception when
   * loading fails.
   */
  public boolean isJDBCDriverVendorClassLoadable(
    String vendorClassName
    )
    throws
      RemoteException,
      JDBCPlugin.UnableToLoadVendorDriverClassException;
  
  
  public void doAfterDatabaseConnectionSettingsChange()
    throws
      SQLException,
      RemoteException,
      ClassNotFoundException,
      IllegalAccessException,
      InstantiationException,
      ZXObjectStoreException,
      InternalServerException,
      SystemStartupAbortedException,
      InvocationTargetException,
      NoSuchMethodException;
  
  
  public void doAfterDatabaseConnectionBufferSizeChange()
    throws
      RemoteException;
  
  
  /**
   * Counts of connections in use and not in use.
   */
  public int getUsedConnectionsSize()
    throws
      RemoteException;
  
  
  public int getUnusedConnectionsSize()
  throws
  RemoteException;
  
  
  public boolean isDatabaseTransferPending()
  throws
    RemoteException;
  
  
  public boolean isBackupRestoreOrDataConversionPending()
  throws
    RemoteException;
    
    
  /**
   * Text of an error from a database operation.
   */
  public String getErrorDuringDatabaseOperation()
    throws
      RemoteException;
  
  
  /**
   * Sets the current activity step and logs it.
   */
  public void setAndLogCurrentActivityStep(
    String activityStep
    )
    throws
      RemoteException;
  
  
  /**
   * Returns the current activity step; its name says it waits for the next step.
   */
  public String getCurrentActivityStepAndWaitForNext()
    throws
      RemoteException;
}
