package com.mitevik.lib.io;

import com.mitevik.lib.net.NetUtil;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A {@link Registry} that mirrors one domain of a remote registry in a local store. Reads are served from the
 * local store, changes are applied locally and forwarded to the remote registry.
 */
public class RegistryProxy extends StoreBasedRegistry
{
  private RemoteRegistry mRemoteReg;
  private final String           mRemoteHost;
  private final String           mRemoteName;

  protected String       mRemoteDomain;

  /**
   * @param name of this Registry/proxy.
   * @param toProxy is the {@link Registry} to proxy values from. Note that the current values for a given registry region is remembered.
   * @param remoteDomain of the {@link #mRemoteReg} that should be proxied.
   * @param remoteHost hostname of the machine on which {@link #mRemoteReg} runs.
   * @param remoteName of the {@link #mRemoteReg} to be proxied.
   */
  public RegistryProxy(String name, int port, RemoteRegistry toProxy, String remoteDomain, String remoteHost, String remoteName, SSLFactoryProvider factoryProvider) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
      this(name, port, toProxy, remoteDomain, remoteHost, remoteName, true, factoryProvider);
  }

  /**
   * @param name of this Registry/proxy.
   * @param toProxy is the {@link Registry} to proxy values from. Note that the current values for a given registry region is remembered.
   * @param remoteDomain of the {@link #mRemoteReg} that should be proxied.
   * @param remoteHost hostname of the machine on which {@link #mRemoteReg} runs.
   * @param remoteName of the {@link #mRemoteReg} to be proxied.
   * @param export if this {@link RegistryProxy} should be exported.
   */
  public RegistryProxy(String name, int port, RemoteRegistry toProxy, String remoteDomain, String remoteHost, String remoteName, boolean export, SSLFactoryProvider factoryProvider) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
        // super exports the proxy first, so getRegistry can return it before the fields below are
        // set and before the store is filled.
        super(name, port, export, factoryProvider);

        mRemoteReg = toProxy;
        mRemoteDomain = remoteDomain;
        mRemoteHost = remoteHost;
        mRemoteName = remoteName;

        // A null key starts the copy at the domain root. Any remote failure here aborts
        // construction, because no reconnect is tried at this point.
        storeRegistryValuesLocally(null);
  }

  /**
   * Loads the values for <code>key</code> and all its subkeys of the proxied domain of {@link #mRemoteReg}
   * into this {@link RegistryProxy}.
   * @throws ZXRemoteException in case a remote exception occurs.
   */
  private void storeRegistryValuesLocally(String key) throws ZXRemoteException, ZXObjectStoreException {

    try {
        //Store entry names in local domain
        Vector<String> entryNames = mRemoteReg.getEntryNames(mRemoteDomain, key);
        for(int i = 0; i  < entryNames.size(); i ++){
            String entryName = entryNames.elementAt(i);
            // Each value is fetched with its own remote get, so the copy costs one remote call per
            // entry plus two per key.
            putIntoStore(mRemoteDomain, key, entryName, mRemoteReg.get(mRemoteDomain, key, entryName));
        }

        //Follow subkeys
        Vector<String> subkeys = mRemoteReg.getSubkeys(mRemoteDomain, key);
        for(int i = 0; i  < subkeys.size(); i ++){
            // Subkeys are passed on unchanged as the next key, so getSubkeys must return keys that
            // getEntryNames and get accept. Recursion depth equals the nesting depth of keys.
            storeRegistryValuesLocally(subkeys.elementAt(i));
        }
    } catch (RemoteException e) {
        throw new ZXRemoteException(e);
    }

  }

  private void retryConnection() throws ZXRemoteException
  {
    try {
        // Looks up by host and name, so after a reconnect mRemoteReg may be a different object
        // from the toProxy given to the constructor.
        mRemoteReg = (RemoteRegistry)NetUtil.lookupRMIObjectWithNamedSockets("//" + mRemoteHost , mRemoteName, mSSLFactoryProvider);
    } catch (NotBoundException e) {
        throw new ZXRemoteException(e);
    } catch (RemoteException | MalformedURLException e) {
        throw new ZXRemoteException(e);
    }
  }

  /**
   * @see RemoteRegistry#put(String, String, String, java.io.Serializable)
   */
   public synchronized void put(String domain, String mid, String name, Serializable value) throws ZXObjectStoreException, ZXRemoteException {
       // Every method accepts only the proxied domain. A null domain also gives
       // IllegalArgumentException, because equals(null) is false.
       if (!mRemoteDomain.equals(domain))
       {
           throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
       }

       // The local store changes first and keeps the change even if both remote attempts fail.
       putIntoStore(domain, mid, name, value);

       try
       {
           mRemoteReg.put(domain, mid, name, value);
       }
       catch (ZXRemoteException | RemoteException e)
       {
           // Only one reconnect and one retry. A failed reconnect throws ZXRemoteException, and a
           // ZXRemoteException from the second put is passed on as it is.
           retryConnection();

           try {
               mRemoteReg.put(domain, mid, name, value);
           }  catch (RemoteException e1) {
               throw new ZXRemoteException(e1);
           }
       }
   }

  /**
   * @see RemoteRegistry#get(String, String, String)
   */
   public synchronized <T extends Serializable> T get(String domain, String mid, String name)
   {
        if (!mRemoteDomain.equals(domain))
        {
            throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
        }

        // Reads come only from the local store; no remote call happens on read.
        return getFromStore(domain, mid, name);
   }

    /**
     * @see RemoteRegistry#get(String, String, String, java.io.Serializable)
     */
     public <T extends Serializable> T get(String domain, String mid, String name, T serializable)
     {
         Serializable value = get(domain, mid, name);
         return (value == null) ? serializable : (T)value;
     }

   /**
    * @see RemoteRegistry#getSubkeys(String, String)  
    */
   public synchronized Vector<String> getSubkeys(String domain, String key) {
        if (!mRemoteDomain.equals(domain))
        {
            throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
        }

        return getStoreSubKeys(domain, key);      
  }


  /**
   * @see RemoteRegistry#getEntryNames(String, String)
   */
   public synchronized Vector<String> getEntryNames(String domain, String mid)
   {
        if (!mRemoteDomain.equals(domain))
        {
            throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
        }

        return getStoreEntryNames(domain, mid); 
   }

   /**
   * @see RemoteRegistry#delete(String, String, String)
   */
  public synchronized void delete(String domain, String mid, String name) throws ZXObjectStoreException, ZXRemoteException {
      if (!mRemoteDomain.equals(domain))
      {
          throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
      }

      deleteFromStore(domain, mid, name);

      try
      {
          // Unlike put, a ZXRemoteException from the first attempt is not retried and goes
          // straight to the caller.
          mRemoteReg.delete(domain, mid, name);
      }
      catch (RemoteException e)
      {
          try {
              retryConnection();
              mRemoteReg.delete(domain, mid, name);
          }
          catch (RemoteException e2) {
              throw new ZXRemoteException(e2);
          }
      }
   }

    /**
   * @see RemoteRegistry#delete(String, String)
   */
  public synchronized void delete(String domain, String mid) throws ZXObjectStoreException, ZXRemoteException {
      if (!mRemoteDomain.equals(domain))
      {
          throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
      }

      deleteFromStore(domain, mid);
      try
      {
          mRemoteReg.delete(domain, mid);
      }
      catch (RemoteException e)
      {
          try {
              retryConnection();
              mRemoteReg.delete(domain, mid);
          }
          catch (RemoteException e2) {
              throw new ZXRemoteException(e2);
          }
      }
  }

  /**
   * @see RemoteRegistry#deleteDomain(String)
   */
  public void deleteDomain(String domain) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
      if (!mRemoteDomain.equals(domain))
      {
          throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
      }

      // The proxy stays registered after its domain is removed and keeps accepting that domain
      // afterwards.
      deleteFromStore(domain);

      try
      {
          mRemoteReg.deleteDomain(domain);
      }
      catch (RemoteException e)
      {
          try {
              retryConnection();
              mRemoteReg.deleteDomain(domain);
          }
          catch (RemoteException e2) {
              throw new ZXRemoteException(e2);
          }
      }
  }

   /**
     * @see RemoteRegistry#contains(String, String, String)
     */
    public synchronized boolean contains(String domain, String mid, String name) {
        if (!mRemoteDomain.equals(domain))
        {

            throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
        }

        return existsInStore(domain, mid, name);
    }

    /**
     * @see RemoteRegistry#contains(String, String)
     */
    public synchronized boolean contains(String domain, String mid)
    {
        if (!mRemoteDomain.equals(domain))
        {
            throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
        }

        return existsInStore(domain, mid);
    }

  /**
   * @see RemoteRegistry#renameKey(String, String, String, String)
   */
  public void renameKey(String domain, String from, String name, String to) {
       // The four-argument form always throws, whatever the arguments. Only renaming within the
       // proxied domain is supported.
       throw new UnsupportedOperationException("Can not rename key to new domain, since RegistryProxy only proxies one domain.");
  }

    /**
     * @see RemoteRegistry#renameKey(String, String, String)
     */
    public void renameKey(String domain, String from, String to) throws ZXObjectStoreException, ZXDuplicateKeyException, ZXRemoteException {
        if(!mRemoteDomain.equals(domain)) {
            throw new IllegalArgumentException("Illegal domain used, RegistryProxy only proxies one domain, which is: " + mRemoteDomain);
        }

        // Renamed locally first, so an exception from the local rename stops the call before any
        // remote call.
        renameKeyInStore(domain, from, to);

        try {
            mRemoteReg.renameKey(domain, from, to);
        } catch (RemoteException e) {
            try {
                retryConnection();
                mRemoteReg.renameKey(domain, from, to);
            } catch (RemoteException e1) {
                throw new ZXRemoteException(e1);
            }
        }
    }
}
