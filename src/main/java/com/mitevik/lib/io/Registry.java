package com.mitevik.lib.io;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.NotNull;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

/**
 * Base class of the {@link RemoteRegistry} implementations. Every Registry is registered locally under its name and
 * may additionally be exported via RMI.
 *
 * Use {@link #getRegistry(String)} to get an already existing Registry.
 */
public abstract class Registry implements RemoteRegistry, Serializable
{
  /**
   * The class is Serializable, but the local map of registries is static and is not part of any
   * serialized form.
   */
  private static final long serialVersionUID = 6720319613802613077L;

  protected String              mName;
  protected int                 mRMIPort;
  private final boolean       mIsRemoteRegistry;
  protected SSLFactoryProvider mSSLFactoryProvider;

  /**
   * Process-wide map from name to registry, shared by all instances. getRegistry looks here before
   * any remote lookup. Hashtable rejects null keys, so a null name fails with NullPointerException
   * on both put and get.
   */
  private static final Hashtable<String, RemoteRegistry> sLocalRegistries = new Hashtable<>();

  /**
   * Separator used when creating the {@link #key(String, String)} etc.
   */
  public static final char SEPARATOR = 6;

  /**
   * Used when creating instances of non remote Registry marked classes.
   * @param name of the Registry.
   * @throws ZXRemoteException if the Registry could not be exported.
   */
  protected Registry(String name) throws ZXRemoteException
  {
    this(name, true);
  }

  /**
   * For subclasses whose Registry is only accessible locally.
   * @param name of the Registry
   * @param remote whether {@link #export()} is called right away.
   * @throws ZXRemoteException if the Registry could not be exported.
   */
  protected Registry(String name, boolean remote) throws ZXRemoteException
  {
    mName = name;

    // This constructor never makes a remote registry. The remote flag only decides whether
    // export() runs now, and export() then just adds the local map entry. mRMIPort stays 0.
    mIsRemoteRegistry = false;
    mSSLFactoryProvider = null;

    if(remote)
    {
      export();
    }
  }

  protected Registry(String name, int port, SSLFactoryProvider factoryProvider) throws ZXRemoteException
  {
    this(name, port, true, factoryProvider);
  }

  /**
   * For subclasses that want to control the name and port under which
   * the registry is exported or even that the registry is exported.
   * @param name of the Registry
   * @param port under which the Registry is exported.
   */
  protected Registry(String name, int port, boolean export, SSLFactoryProvider factoryProvider) throws ZXRemoteException
  {
    mName = name;

    mRMIPort = port;
    // Only the port constructors set this, so only they bind to an RMI registry on export.
    mIsRemoteRegistry = true;
    mSSLFactoryProvider = factoryProvider;

    if (export)
    {
      export();
    }
  }

  public void export() throws ZXRemoteException
  {
    // A second registry with the same name replaces the first in the local map. The entry is made
    // before the RMI export and stays even if that export throws.
    sLocalRegistries.put(mName, this);

    if (mIsRemoteRegistry)
    {
      try
      {
        // Export and bind share mRMIPort. SSL sockets are used exactly when a factory provider was
        // given.
        Remote stub = UnicastRemoteObject.exportObject(this, mRMIPort, new RMINamedClientSocketFactory("RMI-Registry", mSSLFactoryProvider != null), new RMINamedServerSocketFactory("RMI-Registry", mSSLFactoryProvider != null));

        // Binding a name already bound in that RMI registry throws AlreadyBoundException, which
        // reaches the caller as ZXRemoteException.
        NetUtil.createLocalRMIRegistryWithNamedSockets(mRMIPort, mSSLFactoryProvider).bind(mName, stub);
      }
      catch (RemoteException e)
      {
          throw new ZXRemoteException(e);
      }
      catch (AlreadyBoundException e)
      {
          throw new ZXRemoteException(e);
      }
    }
  }

  /**
   * Get an already existing local Registry.
   * @param name of the Registry.
   * @return the Registry.
   * @throws ZXRemoteException if no local Registry with this name exists.
   */
  public static RemoteRegistry getRegistry(String name) throws ZXRemoteException
  {
      return getRegistry(name, null, null);
  }

  /**
   * Get an already existing Registry. If it does not exist locally and has been exported on the JVM running on <code>host</code>,
   * the {@link RemoteRegistry} will be fetched remotely.
   * @param name of the {@link RemoteRegistry}.
   * @param host that holds the exported {@link RemoteRegistry}.
   * @param factoryProvider The {@link SSLFactoryProvider} used to connect to the remote {@link Registry}.
   * @return the {@link RemoteRegistry}.
   * @throws ZXRemoteException if no registry with name <code>name</code> exists locally and it could not be
   * fetched from <code>host</code>.
   */
  @NotNull
  public static RemoteRegistry getRegistry(String name, String host, SSLFactoryProvider factoryProvider) throws ZXRemoteException
  {
    // A local registry always wins. The host is used only when no local entry exists, and a null
    // host means local only.
    RemoteRegistry r = sLocalRegistries.get(name);
    if (r == null && host != null)
    {
      try
      {
        r = (RemoteRegistry) NetUtil.lookupRMIObjectWithNamedSockets("//"+host , name, factoryProvider);

        //A registry with the same name may exist locally by now; if so, it takes precedence
        //over the remote one.
        RemoteRegistry rLocal = sLocalRegistries.get(name);

        if (rLocal != null)
        {
          r = rLocal;
        }
      }
      catch (NotBoundException e)
      {
        throw new ZXRemoteException("Unable to get registry " + name + " at host " + host + (factoryProvider != null ? (" using SSL ") : ("")), e);
      }
      catch (RemoteException | MalformedURLException e)
      {
          throw new ZXRemoteException("Unable to get registry " + name + " at host " + host + (factoryProvider != null ? (" using SSL ") : ("")), e);
      }
    }

    // Reached only when nothing is local and host was null, because a failed remote lookup has
    // already thrown.
    if (r == null)
    {
        throw new ZXRemoteException("Unable to get local registry " + name + (factoryProvider != null ? (" using SSL ") : ("")));
    }

    return r;
  }

  public void closeRegistry()
  {
    if (mIsRemoteRegistry)
    {
      try
      {
        // Unbind failures are ignored so that the local entry below is still removed when it
        // belongs to this registry.
        NetUtil.getRemoteRMIRegistryWithNamedSockets( "localhost", mRMIPort, mSSLFactoryProvider).unbind(mName);
      }
      catch (Exception ignore) { }
      try
      {
        UnicastRemoteObject.unexportObject(this, true);
      }
      catch (Exception ignore) { }
    }

    sLocalRegistries.remove(mName, this);
  }

  public static String key(String domain, String mid)
  {
    // SEPARATOR is a char, so it is appended as one character, not as digit text: key("a", "b")
    // has length 3. Null parts become the text "null". Parts must not contain SEPARATOR, or
    // key("a", "b" + SEPARATOR + "c") equals key("a", "b", "c").
    return domain + SEPARATOR + mid;
  }

  public static String key(String domain, String mid, String mid2)
  {
    return domain + SEPARATOR + mid + SEPARATOR + mid2;
  }

  public static String key(String domain, String mid, String mid2, String mid3)
  {
    return domain + SEPARATOR + mid + SEPARATOR + mid2 + SEPARATOR + mid3;
  }

  public static String key(String domain, String mid, String mid2, String mid3, String mid4)
  {
    return domain + SEPARATOR + mid + SEPARATOR + mid2 + SEPARATOR + mid3 + SEPARATOR + mid4;
  }

  /**
   * A {@link Registry} is a Registry of objects that can be accessed either locally or remotely
   * via an {@link RegistryClient}.
   * @return <code>true</code> if this Registry is remote, and false otherwise.
   */
  public boolean isRemoteRegistry()
  {
    return mIsRemoteRegistry;
  }
}
