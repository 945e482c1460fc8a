package com.mitevik.lib.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class MemoryRegistry
    extends Registry
{
    private static final long serialVersionUID = -4999020413953137938L;
    protected Hashtable<String, Serializable> mStore;

    public MemoryRegistry(String name)
        throws ZXRemoteException
    {
        super(name, false);
        mStore = new Hashtable<String, Serializable>();
    }

    @SuppressWarnings("unused")
    private void clear()
    {
        mStore = new Hashtable<String, Serializable>();
    }

    @Override
    public synchronized void put(String domain, String key, String name, Serializable object)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }

        if(key != null && key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        mStore.put(domain + "\u0006" + (key != null ? key + "\u0006" : "") + name, object);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T extends Serializable> T get(String domain, String key, String name)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if(key != null && key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        return (T) mStore.get(domain + "\u0006" + (key != null ? key + "\u0006" : "") + name);
    }

    @Override
    public synchronized <T extends Serializable> T get(String domain, String key, String name, T defaultValue)
    {
        Serializable result = get(domain, key, name);
        if(result == null)
        {
            return defaultValue;
        }
        return (T)result;
    }

    @Override
    public synchronized Vector<String> getSubkeys(String domain, String key)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if(key != null && key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        Vector<String> result = new Vector<String>();
        String searchKey = domain + "\u0006" + (key != null ? key + "\u0006" : "");
        int searchKeyLength = searchKey.length();
        int domainLength = domain.length();
        for(Iterator<String> iter = mStore.keySet().iterator(); iter.hasNext();)
        {
            String curKey = iter.next();
            if(curKey.startsWith(searchKey))
            {
                int keyNameEnd = curKey.indexOf('\u0006', searchKeyLength);
                if(keyNameEnd > -1)
                {
                    String subkey = curKey.substring(domainLength + 1, keyNameEnd);
                    if(!result.contains(subkey))
                    {
                        result.add(subkey);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public synchronized Vector<String> getEntryNames(String domain, String key)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if(key != null && key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        Vector<String> result = new Vector<String>();
        String searchKey = domain + "\u0006" + (key != null ? key + "\u0006" : "");
        int searchKeyLength = searchKey.length();
        for(Iterator<String> iter = mStore.keySet().iterator(); iter.hasNext();)
        {
            String curKey = iter.next();
            if(curKey.startsWith(searchKey))
            {
                int keyNameEnd = curKey.indexOf('\u0006', searchKeyLength);
                if(keyNameEnd == -1)
                {
                    result.add(curKey.substring(searchKeyLength));
                }
            }
        }
        return result;
    }


    @Override
    public synchronized void delete(String domain, String key, String name)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if(key != null && key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        mStore.remove(domain + "\u0006" + (key != null ? key + "\u0006" : "") + name);
    }

    @Override
    public synchronized void delete(String domain, String key)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if((key == null) || key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        final String searchKey = domain + "\u0006" + key + "\u0006";
        mStore.keySet().removeIf(storeKey -> storeKey.startsWith(searchKey));
    }

    @Override
    public synchronized void deleteDomain(String domain)
        throws RemoteException, ZXObjectStoreException, ZXRemoteException
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        final String searchKey = domain + "\u0006";
        mStore.keySet().removeIf(storeKey -> storeKey.startsWith(searchKey));
    }

    @Override
    public synchronized boolean contains(String domain, String key, String name)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if(key != null && key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        return mStore.containsKey(domain + "\u0006" + (key != null ? key + "\u0006" : "") + name);
    }

    @Override
    public synchronized boolean contains(String domain, String key)
    {
        if((domain == null) || domain.isEmpty())
        {
            throw new IllegalArgumentException("domain parameter may not be empty.");
        }
        if(key == null || key.isEmpty())
        {
            throw new IllegalArgumentException("key parameter may not be empty.");
        }
        return containsLike(domain + "\u0006" + key + "\u0006");
    }

    @Override
    public synchronized void renameKey(String oldDomain, String oldKey, String newDomain, String newKey)
        throws ZXDuplicateKeyException
    {
        if((oldDomain == null) || oldDomain.isEmpty())
        {
            throw new IllegalArgumentException("old domain parameter may not be empty.");
        }
        if(oldKey != null && oldKey.isEmpty())
        {
            throw new IllegalArgumentException("old key parameter may not be empty.");
        }
        if((newDomain == null) || newDomain.isEmpty())
        {
            throw new IllegalArgumentException("new domain parameter may not be empty.");
        }
        if(newKey != null && newKey.isEmpty())
        {
            throw new IllegalArgumentException("new key parameter may not be empty.");
        }
        String searchKey = oldDomain + "\u0006" + (oldKey != null ? oldKey + "\u0006" : "");
        if(containsLike(searchKey))
        {
            String newSearchKey = newDomain + "\u0006" + (newKey != null ? newKey + "\u0006" : "");
            Hashtable<String, Serializable> newStore = new Hashtable<String, Serializable>();
            for(String key : mStore.keySet())
            {
                Serializable value = mStore.get(key);
                if(key.startsWith(searchKey))
                {
                    key = newSearchKey + key.substring(searchKey.length());
                    if(mStore.containsKey(key))
                    {
                        throw new ZXDuplicateKeyException("New key " + key + " already exist in new domain");
                    }
                    newStore.put(key, value);
                }
                else
                {
                    newStore.put(key, value);
                }
            }
            mStore = newStore;
        }
    }

    private boolean containsLike(String searchKey)
    {
        for(String key : mStore.keySet())
        {
            if(key.startsWith(searchKey))
            {
                //a key exists which starts with the string
                return true;
            }
        }
        //no key found
        return false;
    }

    @Override
    public synchronized void renameKey(String domain, String oldKey, String newKey)
        throws ZXDuplicateKeyException, ZXObjectStoreException
    {
        renameKey(domain, oldKey, domain, newKey);
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        if(isRemoteRegistry())
        {
            throw new UnsupportedOperationException("Can not serialize remote registry.");
        }
        out.writeObject(mStore);
        out.writeUTF(mName);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        mStore = (Hashtable<String, Serializable>) in.readObject();
        mName = in.readUTF();
    }
}
