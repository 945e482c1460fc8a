/*
 * Main HUB registry store "hub.reg.main", with backup support from its base class. Every mutating
 * method is synchronized and runs inside an entry of a private Gatekeeper, which closeForShutdown
 * closes. A GatekeeperChecker logging to RegistryHub.sLogger is also given to the base class.
 */
package com.mitevik.hub;

import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXDuplicateKeyException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;

import java.io.File;
import java.io.Serializable;

public class MainRegistry
  extends BackupAwareFileObjectStoreRegistry
{
  /**
   * Separate from RegistryHub.GATEKEEPER, which the backup slave closes; this one is closed only
   * by closeForShutdown.
   */
  private final Gatekeeper mGatekeeper = new Gatekeeper();
  

  public MainRegistry(
    int port,
    String domain,
    SSLFactoryProvider sslFactoryProvider
    )
    throws
      ZXObjectStoreException,
      ZXRemoteException
  {
    super(
      "hub.reg.main", //$NON-NLS-1$
      port,
      domain,
      false,
      sslFactoryProvider,
      new GatekeeperChecker(RegistryHub.sLogger)
      );
  }


  public synchronized void closeForShutdown()
  {
    mGatekeeper.closeGate();
  }


  public synchronized void put(String domainName, String objectStoreName, String keyName, Serializable value)
    throws ZXObjectStoreException
  {
    // try-with-resources leaves the gate entry when the write ends, including when super.put
    // throws; the same pattern guards every mutation below.
    try (Gatekeeper check = mGatekeeper.enter())
    {
      super.put(domainName, objectStoreName, keyName, value);
    }
  }


  public synchronized void delete(String domainName, String objectStoreName, String keyName)
    throws ZXObjectStoreException
  {
    try (Gatekeeper check = mGatekeeper.enter())
    {
      super.delete(domainName, objectStoreName, keyName);
    }
  }
  
  
  public synchronized void delete(String domainName, String objectStoreName)
    throws
      ZXObjectStoreException
  {
    try (Gatekeeper check = mGatekeeper.enter())
    {
      super.delete(domainName, objectStoreName);
    }
  }

  
  public synchronized void deleteDomain(String domainName)
    throws
      ZXObjectStoreException
  {
    try (Gatekeeper check = mGatekeeper.enter())
    {
      super.deleteDomain(domainName);
    }
  }


  public synchronized void renameKey(
    String domainName,
    String objectStoreName,
    String oldKeyName,
    String newKeyName)
    throws
      ZXObjectStoreException,
      ZXDuplicateKeyException
  {
    try (Gatekeeper check = mGatekeeper.enter())
    {
      super.renameKey(domainName, objectStoreName, oldKeyName, newKeyName);
    }
  }


  public synchronized void renameKey(
    String domainName,
    String newObjectStoreName,
    String newKeyName)
    throws
      ZXObjectStoreException,
      ZXDuplicateKeyException
  {
    try (Gatekeeper check = mGatekeeper.enter())
    {
      super.renameKey(domainName, newObjectStoreName, newKeyName);
    }
  }

  
  /**
   * True when a sandbox.dat file exists in the store's work folder.
   */
  public boolean hasSandboxIndicatorFile()
  {
    return (new File(mStore.getWorkFolder(), "sandbox.dat")).exists(); //$NON-NLS-1$
  }
  

  /**
   * Opens the same store from a base folder instead of a port, domain and SSL provider.
   */
  private MainRegistry(
    String baseFolder
    )
    throws
      ZXObjectStoreException,
      ZXRemoteException
  {
    super(
      "hub.reg.main", //$NON-NLS-1$
      baseFolder,
      null
      );
  }
}
