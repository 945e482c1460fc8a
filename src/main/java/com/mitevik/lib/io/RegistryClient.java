/*
 * Holds a RemoteRegistry reference and forwards every call through the inner RemoteWrapper, which
 * reads mRemote at call time and rethrows RemoteException as ZXRemoteException, or as
 * RuntimeException where the signature cannot declare it. The reference comes from
 * Registry.getRegistry, which returns a registry from this JVM's local table when one has the
 * name, else an RMI lookup on the host. put, both get variants, both delete variants, deleteDomain
 * and both renameKey variants catch a ZXRemoteException, call recover() to replace mRemote, then
 * repeat the call exactly once, so a second failure reaches the caller. getSubkeys, getEntryNames
 * and contains do not retry.
 */
package com.mitevik.lib.io;

import com.mitevik.lib.logging.EMailNotifyLogger;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Vector;

public class RegistryClient implements RemoteRegistry
{
    //Local instance proxy of the remote.
  private RemoteRegistry mRemote;

  //Turns RemoteExceptions of mRemote into ZXRemoteExceptions.
  private final RemoteWrapper    mRemoteWrapper;
  /**
   * These four values are kept only so recover() can repeat the constructor's lookup with the same
   * arguments.
   */
  private final String           mRemoteName;
  private final String           mRemoteHost;
  private final SSLFactoryProvider mFactoryProvider;
  private final EMailNotifyLogger   mLogger;

  public RegistryClient(String remoteName, String remoteHost, SSLFactoryProvider factoryProvider, EMailNotifyLogger logger) throws ZXRemoteException
  {
    mRemoteName = remoteName;
    mRemoteHost = remoteHost;
    mFactoryProvider = factoryProvider;
    mLogger = logger;

    // Throws ZXRemoteException when no local registry has this name and either the host is null or
    // the remote lookup fails, so no half-built client exists.
    mRemote = Registry.getRegistry(mRemoteName, mRemoteHost, mFactoryProvider);
    // The wrapper holds no reference of its own; because it dereferences mRemote on each call, a
    // reference replaced by recover() is used immediately.
    mRemoteWrapper = new RemoteWrapper();
  }

  public boolean isLocalRegistry()
  {
    // True when the lookup returned a Registry object from this JVM's local table instead of an
    // RMI stub.
    return mRemote instanceof Registry;
  }

  private void recover() throws ZXRemoteException
  {
    // Logging happens before the lookup, so the message appears even when recovery then fails.
    mLogger.log("Lost connection to " + mRemoteName + " on host " + mRemoteHost + ", recovering...");
    
    // If this lookup fails, its ZXRemoteException propagates and the caller never sees the
    // original failure or the retried call.
    mRemote = Registry.getRegistry(mRemoteName, mRemoteHost, mFactoryProvider);
  }

  public void put(String domain, String mid, String name, Serializable value) throws ZXObjectStoreException, ZXRemoteException {
    try {
        mRemoteWrapper.put(domain, mid, name, value);
    } catch (ZXRemoteException e) {
        // ZXObjectStoreException is not caught here, so store errors are never retried; only a
        // ZXRemoteException leads to recovery and one more attempt.
        recover();
        mRemoteWrapper.put(domain, mid, name, value);
    };
  }

  public <T extends Serializable>T get(String domain, String mid, String name) throws ZXObjectStoreException, ZXRemoteException {
    try {
        return mRemoteWrapper.get(domain, mid, name);
    } catch (ZXRemoteException e) {
        recover();
        return mRemoteWrapper.get(domain, mid, name);
    }
  }

  public <T extends Serializable> T get(String domain, String mid, String name, T serializable) throws ZXObjectStoreException, ZXRemoteException {
    // Goes through the retrying three-argument get rather than the wrapper's four-argument
    // variant, so the default is applied locally after any recovery.
    Serializable value = get(domain, mid, name);
    // A stored null and a missing entry both yield the default; for example, asking for an absent
    // name with default 0 returns 0. The cast is unchecked, so a type mismatch surfaces where the
    // caller uses the result.
    return (value == null) ? serializable : (T)value;
  }

  public Vector<String> getSubkeys(String domain, String mid) throws ZXObjectStoreException {
      // No retry: the wrapper turns a RemoteException into a RuntimeException, which the
      // ZXRemoteException handlers elsewhere would not catch anyway.
      return mRemoteWrapper.getSubkeys(domain, mid);
  }

  public Vector<String> getEntryNames(String domain, String mid) throws ZXObjectStoreException {
    return mRemoteWrapper.getEntryNames(domain, mid);
  }

  public void delete(String domain, String mid, String name) throws ZXObjectStoreException, ZXRemoteException {
    try {
        mRemoteWrapper.delete(domain, mid, name);
    } catch (ZXRemoteException e) {
        recover();
        mRemoteWrapper.delete(domain, mid, name);
    }
  }

  public void delete(String domain, String mid) throws ZXObjectStoreException, ZXRemoteException {
    try {
        mRemoteWrapper.delete(domain, mid);
    } catch (ZXRemoteException e) {
        recover();
        mRemoteWrapper.delete(domain, mid);
    }
  }

  @Override
  public void deleteDomain(String domain) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
    try {
        mRemoteWrapper.deleteDomain(domain);
    } catch (ZXRemoteException e) {
        recover();
        mRemoteWrapper.deleteDomain(domain);
    }
  }

  public boolean contains(String domain, String mid, String name) {
    // Like the lookups above, a connection failure here arrives as an unchecked RuntimeException
    // and mRemote stays unchanged.
    return mRemoteWrapper.contains(domain, mid, name);
  }

  public boolean contains(String domain, String key) throws ZXObjectStoreException {
    return mRemoteWrapper.contains(domain, key);
  }

  /**
   * Arguments are passed on in the same positions to the wrapper and from there to mRemote, with
   * one retry after recovery.
   */
  public void renameKey(String domain, String from, String name, String to) throws ZXObjectStoreException, ZXDuplicateKeyException, ZXRemoteException {
    try {
        mRemoteWrapper.renameKey(domain, from, name, to);
    } catch (ZXRemoteException e) {
        recover();
        mRemoteWrapper.renameKey(domain, from, name, to);
    }
  }

  public void renameKey(String domain, String from, String to) throws ZXObjectStoreException, ZXDuplicateKeyException, ZXRemoteException {
    try {
        mRemoteWrapper.renameKey(domain, from, to);
    } catch (ZXRemoteException e) {
        recover();
        mRemoteWrapper.renameKey(domain, from, to);
    }
  }


  /**
   * Delegates to the current remote registry, wrapping a {@link RemoteException} into a {@link ZXRemoteException}
   * or, for methods that cannot throw it, into a {@link RuntimeException}.
   */
  private class RemoteWrapper implements RemoteRegistry
  {
    /**
     * @see RemoteRegistry#put(String, String, String, java.io.Serializable)
     */
      public void put(String domain, String mid, String name, Serializable value) throws ZXObjectStoreException, ZXRemoteException {
          try {
              // Each wrapper method reads the outer field at call time, which is what makes the
              // retry after recover() use the fresh registry.
              mRemote.put(domain, mid, name, value);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#get(String, String, String, java.io.Serializable)
     */
      public <T extends Serializable> T get(String domain, String mid, String name, T serializable) throws ZXObjectStoreException, ZXRemoteException {
          try {
              return mRemote.get(domain, mid, name, serializable);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#get(String, String, String)
     */
      public <T extends Serializable>T get(String domain, String mid, String name) throws ZXObjectStoreException, ZXRemoteException {
          try {
              return mRemote.get(domain, mid, name);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#getSubkeys(String, String)
     */
    public Vector<String> getSubkeys(String domain, String key) throws ZXObjectStoreException {
        try {
            return mRemote.getSubkeys(domain, key);
        } catch (RemoteException e) {
            // getSubkeys, getEntryNames and both contains do not declare ZXRemoteException, so the
            // remote failure is carried unchecked with the original exception as cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * @see RemoteRegistry#getEntryNames(String, String)
     */
    public Vector<String> getEntryNames(String domain, String mid) throws ZXObjectStoreException {
        try {
            return mRemote.getEntryNames(domain, mid);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see RemoteRegistry#delete(String, String, String)
     */
      public void delete(String domain, String mid, String name) throws ZXObjectStoreException, ZXRemoteException {
          try {
              mRemote.delete(domain, mid, name);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#delete(String, String)
     */
      public void delete(String domain, String mid) throws ZXObjectStoreException, ZXRemoteException {
          try {
              mRemote.delete(domain, mid);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#deleteDomain(String)
     */
      @Override
      public void deleteDomain(String domain) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
          try {
              mRemote.deleteDomain(domain);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#contains(String, String, String)
     */
    public boolean contains(String domain, String mid, String name) {
        try {
            return mRemote.contains(domain, mid, name);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see RemoteRegistry#contains(String, String)
     */
    public boolean contains(String domain, String key) throws ZXObjectStoreException {
        try {
            return mRemote.contains(domain, key);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see RemoteRegistry#renameKey(String, String, String, String)
     */
      public void renameKey(String domain, String from, String name, String to) throws ZXObjectStoreException, ZXDuplicateKeyException, ZXRemoteException {
          try {
              mRemote.renameKey(domain, from, name, to);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }

    /**
     * @see RemoteRegistry#renameKey(String, String, String)
     */
      public void renameKey(String domain, String from, String to) throws ZXObjectStoreException, ZXDuplicateKeyException, ZXRemoteException {
          try {
              mRemote.renameKey(domain, from, to);
          } catch (RemoteException e) {
              throw new ZXRemoteException(e);
          }
      }
  }
}
