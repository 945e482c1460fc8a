/*
 * Backs up the HUB's main registry, account registry and hub.ini as a slave driven by a remote
 * backup master. guardForBackup closes the shared RegistryHub gate before the base class guards,
 * and the gate is reopened when guarding fails or in unguardForBackup, which reopens it even if
 * unguarding throws. doBackup sets how many parts are running, then starts both registry backups
 * and copies hub.ini. For TEST_BED and MIGRATION backups it first builds a file filter from
 * plug-in sandbox classes. When the master is lost, a flag is set and any deadlocked threads are
 * logged.
 */
package com.mitevik.hub;

import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.plugin.SandBoxBackupAware;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupAwareFileObjectStore;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupSlaveBaseImpl;
import com.mitevik.lib.backup.SandboxBackupType;
import com.mitevik.lib.backup.ZXBackupException;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ThreadState;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class HubBackupSlave extends BackupSlaveBaseImpl
{
  /**
   * Reset to false by every guardForBackup and set to true by notifyBackupMasterLost, so it
   * reflects only the most recent backup.
   */
  private boolean mBackupMasterLostDuringLastBackup;


  /**
   * The HUB's RMI port is used both for this slave and in the master address "localhost:<port>",
   * so the master is looked up on the same host and port.
   */
  public HubBackupSlave(
    String backupFolder,
    int oldBackupsToKeep
    )
    throws
      RemoteException,
      ZXBackupException,
      AlreadyBoundException
  {
    super(
      "HUB",
      "HUBBackupSlave",
      RegistryHub.determineHubRMIPort(),
      RegistryHub.getHostName(),
      "localhost:" + RegistryHub.determineHubRMIPort(),
      "BackupMaster",
      "hub.reg.main",
      new File(backupFolder),
      oldBackupsToKeep,
      RegistryHub.getSSLFactoryProvider(),
      RegistryHub.sLogger
      );
  }


  /**
   * Closes the gate with maxWaitTime before anything else; if closing throws, the flag is not
   * reset and the base guard is not called.
   */
  public void guardForBackup(
    String backupName,
    BackupMaster.BackupType backupType,
    long maxWaitTime
    )
    throws
      ZXBackupException,
      Gatekeeper.GateNotEmptyException,
      ZXObjectStoreException
  {
    mLogger.log(mRMIName + ": Being guarded for backup"); //$NON-NLS-1$

    mLogger.log(mRMIName + ": Closing gate (maxWaitTime: " + maxWaitTime + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    RegistryHub.GATEKEEPER.closeGate(maxWaitTime);

    // Cleared only after the gate is closed, at the start of each guarded backup.
    mBackupMasterLostDuringLastBackup = false;

    try
    {
      super.guardForBackup(backupName, backupType, maxWaitTime);
      mLogger.log(mRMIName + ": Guarding complete"); //$NON-NLS-1$
    }
    catch (ZXObjectStoreException | ZXBackupException obs)
    {
      // A failed guard would otherwise leave the gate closed; the two checked backup exceptions
      // are rethrown unchanged.
      RegistryHub.GATEKEEPER.openGate();
      throw obs;
    }
    catch (Throwable th)
    {
      RegistryHub.GATEKEEPER.openGate();
      // Any other failure also reopens the gate and is wrapped, so callers only see the declared
      // exception types.
      throw new ZXObjectStoreException("Unexpected error while guarding for backup", th); //$NON-NLS-1$
    }
  }


  /**
   * Runs the base backup, then starts the per-part backups into mBackupTempFolder, whose filter
   * and sandbox type depend on mBackupType.
   */
  public void doBackup()
    throws
      ZXBackupException
  {
    mLogger.log(mRMIName + ": Initiating backup"); //$NON-NLS-1$

    super.doBackup();

    // The two registries are always counted; an existing hub.ini raises the count to 3, and its
    // result is reported through endBackup below.
    mCurrentBackupsRunning = 2;
    // The HUB home is taken from mitevik.hub.home and falls back to the working directory. The same
    // File is checked again after the registries are backed up.
    File hubIniFile = new File(System.getProperty("mitevik.hub.home", System.getProperty("user.dir")) + File.separator + "hub.ini"); //$NON-NLS-1$ //$NON-NLS-2$
    if (hubIniFile.exists())
    {
      // an existing hub.ini is backed up as one more part
      mCurrentBackupsRunning++;
    }

    // Stays null, so a REGULAR backup copies the main registry without filtering.
    BackupAwareFileObjectStore.BackupFileFilter filter = null;
    if (mBackupType == BackupMaster.BackupType.REGULAR)
    {
      RegistryHub.getMainRegistry().doBackup(this, mBackupTempFolder, null, filter);

      RegistryHub.getAccountRegistry().doBackup(this, mBackupTempFolder, null, null);
    }
    else // TEST_BED or MIGRATION
    {
      // Filled only for MIGRATION; a TEST_BED backup hands both vectors to the plug-ins empty.
      Vector<CacheScope> activeScopes = new Vector<CacheScope>();
      Vector<CacheScope> disabledScopes = new Vector<CacheScope>();
      if (mBackupType == BackupMaster.BackupType.MIGRATION)
      {
        Iterator<GroupInfo> groups = RegistryHub.getUserList().groupIterator();
        for (GroupInfo nextGroup = null; groups.hasNext(); /**/)
        {
          nextGroup = groups.next();
          CacheScope scope = new CacheScope(nextGroup.getUniqueGroupId());
          if (scope.isScopeDisabled())
          {
            disabledScopes.add(scope);
          }
          else
          {
            activeScopes.add(scope);
          }
        }

        Iterator<User> users = RegistryHub.getUserList().userIterator();
        for (User nextUser = null; users.hasNext(); /**/)
        {
          nextUser = users.next();
          // Only users without a group get their own scope, keyed by their sequence number;
          // grouped users are covered only by their group's scope, keyed by unique group id.
          if (nextUser.getmGroup() != null)
          {
            // users belonging to a group are skipped
            continue;
          }

          CacheScope scope = new CacheScope(Integer.valueOf(nextUser.getmSeqNo()));
          if (scope.isScopeDisabled())
          {
            disabledScopes.add(scope);
          }
          else
          {
            activeScopes.add(scope);
          }
        }
      }

      BackupAwareFileObjectStore.BackupFileFilter sandboxFilter = new BackupAwareFileObjectStore.BackupFileFilter();

      // get available plug-ins
      for (MitevikProperties nextPluginProps : SessionAwarePluginServlet.getPlugins())
      {
        // Plug-ins without a SandboxClass entry add nothing to the filter.
        String sndbxProp = nextPluginProps.getIniString("SandboxClass", null); //$NON-NLS-1$
        if (sndbxProp != null)
        {
          try
          {
            // Needs a no-argument constructor; setAccessible lets a non-public one be used.
            Constructor<?> cons = Class.forName(sndbxProp).getDeclaredConstructor();
            cons.setAccessible(true);
            SandBoxBackupAware nextAware = (SandBoxBackupAware) cons.newInstance();

            sandboxFilter.addExcludedFiles(nextAware.getHubRegFilesExcludedFromBackup(mBackupType));
            sandboxFilter.addReplacedFiles(nextAware.getHubRegFilesReplacedInBackup(mBackupType, disabledScopes, activeScopes));
          }
          catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException cnfe)
          {
            // Any reflection failure ends doBackup before either registry backup of this branch
            // starts.
            throw new ZXBackupException("Error preparing file filter for hubreg backup", cnfe); //$NON-NLS-1$
          }
        }
      }

      if (mBackupType == BackupMaster.BackupType.TEST_BED)
      {
        // TEST_BED marks the main registry copy with an indicator file and the account registry as
        // a sandbox; MIGRATION below uses the same filter but no sandbox type.
        RegistryHub.getMainRegistry().doBackup(this, mBackupTempFolder, SandboxBackupType.SANDBOX_WITH_INDICATOR_FILE, sandboxFilter);

        RegistryHub.getAccountRegistry().doBackup(this, mBackupTempFolder, SandboxBackupType.SANDBOX, null);
      }
      else // MIGRATION
      {
        RegistryHub.getMainRegistry().doBackup(this, mBackupTempFolder, null, sandboxFilter);

        RegistryHub.getAccountRegistry().doBackup(this, mBackupTempFolder, null, null);
      }
    }

    // Checked again here rather than reusing the earlier result.
    if (hubIniFile.exists())
    {
      try
      {
        File backupHubIniFile = new File(mBackupTempFolder, "hub.ini"); //$NON-NLS-1$
        IOUtil.copyFile(hubIniFile, backupHubIniFile);
        if (mBackupType == BackupMaster.BackupType.REGULAR)
        {
          // Reports the hub.ini part as done with success.
          endBackup(true, "hub.ini successfully backed up."); //$NON-NLS-1$
        }
        else // TEST_BED or MIGRATION
        {
          // remove host name and RMI port from the copied hub.ini
          HUBIni hubIni = new HUBIni(backupHubIniFile);
          // Only the copy in the temp folder is changed; the live hub.ini keeps both entries.
          hubIni.remove(HUBIni.Entry.HOST_NAME);
          hubIni.remove(HUBIni.Entry.RMI_PORT);
          hubIni.store();

          endBackup(true, "hub.ini successfully backed up and prepared for " + mBackupType.mBackupTypeText + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      catch (IOException ioe)
      {
        // A copy or store failure is reported as a failed part instead of being thrown.
        endBackup(false, "Error backing up hub.ini: " + ioe); //$NON-NLS-1$
      }
    }

    mLogger.log(mRMIName + ": Backup initiation complete"); //$NON-NLS-1$
  }


  /**
   * With abort set, both registries are aborted before the base unguard; the finally block reopens
   * the gate even if either step throws.
   */
  public synchronized void unguardForBackup(
    boolean abort
    )
    throws
      ZXBackupException
  {
    mLogger.log(mRMIName + ": Being unguarded for backup (emergency unguard: " + abort + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    try
    {
      if (abort)
      {
        ((BackupAwareFileObjectStoreRegistry) RegistryHub.getMainRegistry()).emergencyAbortBackup();
        RegistryHub.getAccountRegistry().emergencyAbortBackup();
      }

      super.unguardForBackup(abort);
    }
    finally
    {
      mLogger.log(mRMIName + ": Opening gate"); //$NON-NLS-1$
      RegistryHub.GATEKEEPER.openGate();
    }

    mLogger.log(mRMIName + ": Unguarding complete"); //$NON-NLS-1$
  }

  
  /**
   * Sets the lost flag, then logs a dump of deadlocked threads; findDeadlockedThreads returns null
   * when there are none, so ThreadState then receives null.
   */
  protected void notifyBackupMasterLost()
  {
    mBackupMasterLostDuringLastBackup = true;

    // log a dump of the deadlocked threads, if any
    ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
    long[] deadlockedThreadIds = tmxb.findDeadlockedThreads();
    ThreadInfo[] dumpOfDeadlockedThreads = deadlockedThreadIds == null ? null : tmxb.getThreadInfo(deadlockedThreadIds);

    ThreadState threadDump =
      new ThreadState(
        "localhost (BackupMaster lost)", //$NON-NLS-1$
        new Date().toString(),
        dumpOfDeadlockedThreads
        );

    RegistryHub.sLogger.log("-------------------------------------------------\r\nThreadDump:\r\n" + threadDump + "\r\n-------------------------------------------------\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
  
  
  public boolean ismBackupMasterLostDuringLastBackup()
  {
    return mBackupMasterLostDuringLastBackup;
  }


  /**
   * True only when hub.ini is a file and accountreg and hubreg are directories, all directly
   * inside mBackupFolder; any missing one gives false.
   */
  protected boolean isOldStyleBackupFolder()
  {
    File f = new File(mBackupFolder, "hub.ini"); //$NON-NLS-1$
    if (!f.exists() || !f.isFile())
    {
      return false;
    }

    f = new File(mBackupFolder, "accountreg"); //$NON-NLS-1$
    if (!f.exists() || !f.isDirectory())
    {
      return false;
    }

    f = new File(mBackupFolder, "hubreg"); //$NON-NLS-1$
    if (!f.exists() || !f.isDirectory())
    {
      return false;
    }

    return true;
  }
  
  
  protected String getComponentID()
  {
    return "HUB"; //$NON-NLS-1$
  }


  protected String getComponentVersionNumber()
  {
    return "11.0-19"; //$NON-NLS-1$
  }


  protected String getApplicationPrefix()
  {
    return "LMA"; //$NON-NLS-1$
  }
}
