/*
 * Tracks the ACME client groups reachable over RMI and the certificate list held for each group.
 * The RMI URL per group and the certificate lists share the same group keys: a group is added to
 * both maps or removed from both. The constructor rebuilds the URL map from the registry.
 * updateOrAddClientGroup adds or merges groups and saves the URL map back. loadCertificates and
 * storeCertificates move certificates between these groups and the registry's per-type record, and
 * sendCertificatesToClient pushes one group's list to its remote client.
 */
package com.mitevik.hub;

import com.mitevik.lib.acme.AcmeClient;
import com.mitevik.lib.acme.AcmeClientGroup;
import com.mitevik.lib.acme.AcmeClientType;
import com.mitevik.lib.acme.ZCertificateInfo;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Vector;

public class AcmeClients implements Iterable<AcmeClientGroup>
{
    /**
     * RMI URL per live group; its key set is the iteration order and the group count.
     */
    private  EnumMap<AcmeClientGroup, String>  mClientRmiUrls = new  EnumMap<>(AcmeClientGroup.class);

    /**
     * Certificate list per group, with the same keys as mClientRmiUrls; methods that index it with
     * a group not held here get null.
     */
    private  EnumMap<AcmeClientGroup, Vector<ZCertificateInfo>>  mClientCertificates = new  EnumMap<>(AcmeClientGroup.class);


    /**
     * Probes every saved URL with an RMI lookup, so groups whose client is not bound or not
     * reachable are dropped without notice. A malformed saved URL is treated as unrecoverable and
     * raised as an Error.
     */
    public AcmeClients()
    throws ZXObjectStoreException
    {
        final  EnumMap<AcmeClientGroup, String>  acmeClientRmiUrls =
            (EnumMap<AcmeClientGroup, String>)RegistryHub.getMainRegistry().get("HUB", "application", "acmeClientRmiUrls");
        if  (acmeClientRmiUrls  !=  null)
        {
            //  Only keep client groups that are still reachable
            for  (final  AcmeClientGroup  group  :  acmeClientRmiUrls.keySet())
            try
            {
                final  String  rmiUrl = acmeClientRmiUrls.get(group);
                NetUtil.lookupRMIObjectWithNamedSockets(rmiUrl, RegistryHub.getSSLFactoryProvider());
                mClientRmiUrls.put(group, rmiUrl);
                mClientCertificates.put(group, new  Vector<>());

                RegistryHub.sLogger.log("AcmeMaster found client group " + group + " already running");
            }
            catch  (final  RemoteException  ex)
            {
            }
            catch  (final  NotBoundException  ex)
            {
            }
            catch  (final  MalformedURLException  ex)
            {
                throw  new  Error(ex);
            }
        }
    }

    public  Iterator<AcmeClientGroup>   iterator()
    {
        return  mClientRmiUrls.keySet().iterator();
    }

    public  int  getGroupCount()
    {
        return  mClientRmiUrls.size();
    }

    /**
     * Adds up size() over the held groups and returns true only when that total equals the number
     * of AcmeClientType constants.
     */
    public  boolean  areAllClientsReady()
    {
        int  numberOfTypes  =  0;
        for  (final  AcmeClientGroup  group  :  this)
            numberOfTypes += group.size();
        return  numberOfTypes   ==  AcmeClientType.values().length;
    }

    /**
     * Does a fresh RMI lookup on every call; nothing is cached. Lookup failures become
     * ZXRemoteException, but a malformed URL becomes an Error.
     */
    public  AcmeClient  getClient(final  AcmeClientGroup  group)
    throws ZXRemoteException
    {
        try
        {
            return  (AcmeClient)NetUtil.lookupRMIObjectWithNamedSockets(mClientRmiUrls.get(group), RegistryHub.getSSLFactoryProvider());
        }
        catch  (final  MalformedURLException  ex)
        {
            throw  new  Error(ex);
        }
        catch  (final  NotBoundException  ex)
        {
            throw  new  ZXRemoteException(ex);
        }
        catch  (final  RemoteException  ex)
        {
            throw  new  ZXRemoteException(ex);
        }
    }

    /**
     * Changes the in-memory list only; the registry sees it after storeCertificates. The group
     * must be held here, or the lookup yields null.
     */
    public  void  addCertificate(final  AcmeClientGroup  group, final  ZCertificateInfo  info)
    {
        mClientCertificates.get(group).add(info);
    }

    public  void  deleteCertificate(final  AcmeClientGroup  group, final  ZCertificateInfo  info)
    {
        mClientCertificates.get(group).remove(info);
    }

    public  void  deleteAllCertificates(final  AcmeClientGroup  group)
    {
        mClientCertificates.get(group).clear();
    }

    /**
     * Merges group into the first held group it containsAllOf, or adds it as new. In the merge
     * case the rmiUrl argument is not used. The URL map is always written back afterwards.
     */
    public  void  updateOrAddClientGroup(final  AcmeClientGroup  group, final  String  rmiUrl)
    throws ZXObjectStoreException
    {
        boolean  isNewClientGroup = true;

        for  (final  AcmeClientGroup  subgroup  :  this)
        {
            if  (!group.containsAllOf(subgroup))
                continue;

            //  Replace the existing subgroup by the new group, keeping its URL and certificates
            mClientRmiUrls.put(group, mClientRmiUrls.get(subgroup));
            if  (subgroup  !=  group)
                mClientRmiUrls.remove(subgroup);
            mClientCertificates.put(group, mClientCertificates.get(subgroup));
            if  (subgroup  !=  group)
                mClientCertificates.remove(subgroup);

            isNewClientGroup = false;

            RegistryHub.sLogger.log("AcmeMaster updated existing client group " + subgroup + " to " + group);
            // Stops right after the maps are rekeyed, so at most one held group is merged per
            // call.
            break;
        }

        if  (isNewClientGroup)
        {
            mClientRmiUrls.put(group, rmiUrl);
            mClientCertificates.put(group, new  Vector<>());

            RegistryHub.sLogger.log("AcmeMaster created new client group " + group);
        }

        // Saved under the same key the constructor reads, so later restarts probe this set of
        // URLs.
        RegistryHub.getMainRegistry().put("HUB", "application", "acmeClientRmiUrls", mClientRmiUrls);
    }

    /**
     * Clearing first keeps a reload from adding the same certificates twice. Each stored type is
     * placed in whichever held group getContainingGroup picks for it.
     */
    public  void  loadCertificates()
    throws ZXObjectStoreException
    {
        for  (final  Vector<ZCertificateInfo>  certificates  :  mClientCertificates.values())
            certificates.clear();

        final  EnumMap<AcmeClientType, Vector<ZCertificateInfo>>  clientCertificateInfo =
            (EnumMap<AcmeClientType, Vector<ZCertificateInfo>>)RegistryHub.getMainRegistry().get("HUB", "application", "acmeCertInfo");
        if  (clientCertificateInfo  !=  null)
        {
            for  (final  AcmeClientType  type  :  clientCertificateInfo.keySet())
                mClientCertificates.get(type.getContainingGroup(mClientCertificates.keySet())).addAll((Collection<ZCertificateInfo>)clientCertificateInfo.get(type));
        }

        // Writes the data back at once, so the stored record is rebuilt under each group's
        // mPriorityType.
        storeCertificates();
    }

    /**
     * Builds one entry per group that has certificates, keyed by that group's mPriorityType. For
     * example, two groups where only one has certificates give a single entry. When no group has
     * certificates, the registry entry is deleted instead of being stored empty.
     */
    public  void  storeCertificates()
    throws ZXObjectStoreException
    {
        final  EnumMap<AcmeClientType, Vector<ZCertificateInfo>>  clientCertificateInfo = new  EnumMap<>(AcmeClientType.class);

        for  (final  AcmeClientGroup  group  :  this)
        {
            final  Vector<ZCertificateInfo>  certificates = mClientCertificates.get(group);
            if  (!certificates.isEmpty())
                clientCertificateInfo.put(group.mPriorityType, certificates);
        }

        if  (clientCertificateInfo.isEmpty())
            RegistryHub.getMainRegistry().delete("HUB", "application", "acmeCertInfo");
        else
            RegistryHub.getMainRegistry().put("HUB", "application", "acmeCertInfo", clientCertificateInfo);
    }

    public  boolean  hasAnyCertificates()
    {
        for  (final  Vector<ZCertificateInfo>  certificates  :  mClientCertificates.values())
        {
            if  (!certificates.isEmpty())
                return  true;
        }

        return  false;
    }

    /**
     * Unlike getCertificates and getCertificate, this has no null check, so the group must be
     * held.
     */
    public  boolean  hasCertificates(final  AcmeClientGroup  group)
    {
        return  !mClientCertificates.get(group).isEmpty();
    }

    public  Iterator<ZCertificateInfo>  getCertificates(final  AcmeClientGroup  group)
    {
        final  Vector<ZCertificateInfo>  clientCertificates = mClientCertificates.get(group);
        // Returns null rather than an empty iterator when the group is not held.
        return  (clientCertificates  ==  null)  ?  null  :  clientCertificates.iterator();
    }

    /**
     * Scans the group's list in order and returns the first entry whose alias matches, or null if
     * none matches or the group is not held.
     */
    public  ZCertificateInfo  getCertificate(final  AcmeClientGroup  group, final  String  certificateAlias)
    {
        final  Vector<ZCertificateInfo>  certificates = mClientCertificates.get(group);
        if  (certificates  ==   null)
            return  null;
        else
        {
            for  (final  ZCertificateInfo  certificateInfo  :  certificates)
            {
                if  (certificateInfo.mAlias.equals(certificateAlias))
                    return  certificateInfo;
            }

            return  null;
        }
    }

    /**
     * Reads the account key pair and location from the registry and passes them to the overload
     * below.
     */
    public  void  sendCertificatesToClient(final  AcmeClientGroup  group)
    throws ZXObjectStoreException, ZXRemoteException
    {
        final   MainRegistry   registry = RegistryHub.getMainRegistry();
        sendCertificatesToClient(group, (KeyPair)registry.get("HUB", "application", "acmeKeyPair"), (URI)registry.get("HUB", "application", "acmeLocation"));
    }

    /**
     * Sends the group's whole current list, not a change set. All lookup failures, including a
     * malformed URL, come back as ZXRemoteException.
     */
    public  void  sendCertificatesToClient(final  AcmeClientGroup  group, final  KeyPair  keyPair, final  URI  location)
    throws ZXRemoteException
    {
        try
        {
            ((AcmeClient)NetUtil.lookupRMIObjectWithNamedSockets(mClientRmiUrls.get(group), RegistryHub.getSSLFactoryProvider())).setCertificateList(mClientCertificates.get(group), keyPair, location);
        }
        catch  (final  NotBoundException  ex)
        {
            throw  new  ZXRemoteException(ex);
        }
        catch  (final  RemoteException  |  MalformedURLException  ex)
        {
            throw  new  ZXRemoteException(ex);
        }

        // Reached only when the remote call returned without an exception.
        RegistryHub.sLogger.log("AcmeMaster propagated new certificate list to client "  +  group);
    }
}
