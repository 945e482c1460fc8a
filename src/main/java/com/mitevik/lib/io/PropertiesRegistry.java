package com.mitevik.lib.io;

import com.mitevik.lib.util.MitevikProperties;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Registry of values which are stored together in properties.
 * 
 * Hierarchical view:
 * 
 * Domain
 *  ->Key
 *  ->Name
 */
public class PropertiesRegistry extends Registry {

  private static final long serialVersionUID = 2455961036052884552L;

  /** separates domain, keys and name within a property key */
  private static final char SEPARATOR = '\u0006';
  
  /*
   * the data structure storing all the data.
   */
  private final MitevikProperties mProperties;
  
  /**
   * Creates a PropertiesRegistry.
   * 
   * @param aPath Path passed on to the base registry.
   */
  public PropertiesRegistry(String aPath) throws ZXRemoteException {
    super(aPath);
    
    mProperties = new MitevikProperties();
  }
  
  /**
   * Puts a property.
   * Only string properties are supported, aValue is cast to a String.
   * @throws IllegalArgumentException When aDomain is null or empty or aKey is empty.
   */
  @Override
  public synchronized void put(String aDomain, String aKey, String aName, Serializable aValue) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey != null && aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }    
    mProperties.put(aDomain + SEPARATOR + (aKey != null ? aKey + SEPARATOR : "") + aName, (String) aValue);
  }  
  
  /**
   * Retrieves a value. Returns null if no such value exists.
   * @throws IllegalArgumentException When aDomain is null or empty or aKey is empty.
   */
  @Override
  public synchronized <T extends Serializable> T get(String aDomain, String aKey, String aName) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey != null && aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }    
    return (T) mProperties.get(aDomain + SEPARATOR + (aKey != null ? aKey + SEPARATOR : "") + aName);
  }
  
  /**
   * Retrieves a value. If no such value exists a specified default value will be returned.
   * @throws IllegalArgumentException When aDomain is null or empty or aKey is empty.
   */
  @Override
  public <T extends Serializable> T get(String aDomain, String aKey, String aName,
      T aDefaultValue) {
    Serializable lValue = this.get(aDomain, aKey, aName);
    if (lValue == null) {
      return aDefaultValue;
    }
    return (T) lValue; 
  }
  
  /**
   * Gets all subkey layer names for a domain and parent key.
   * @param aDomain The domain to start at
   * @param aParentKey The parent key. May be null for the root layer.
   * @throws IllegalArgumentException When aDomain is null or empty or aParentKey is empty.
   */
  @Override
  public synchronized Vector<String> getSubkeys(String aDomain, String aParentKey) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aParentKey != null && aParentKey.isEmpty()) {
       throw new IllegalArgumentException("key parameter may not be empty.");
    }
    
    Vector<String> lResult = new Vector<String>();

    String lSearchKey = aDomain + SEPARATOR + (aParentKey != null ? aParentKey + SEPARATOR : "");
    int lSearchKeyLength = lSearchKey.length();
    
    int lDomainLengthHalf = aDomain.length() + 1;
    
    Enumeration<Object> lKeys = mProperties.keys();
    while (lKeys.hasMoreElements()) {
      String lNode = (String) lKeys.nextElement();
      if (lNode.startsWith(lSearchKey)) {
        int lSepPos = lNode.indexOf(SEPARATOR, lSearchKeyLength);  
        if (lSepPos > -1) {
          String lKey = lNode.substring(lDomainLengthHalf, lSepPos);
          if (!lResult.contains(lKey)) {
            lResult.add(lKey);
          }
        }
      }
    }
    
    return lResult;
  }  

  
  /**
   * Returns all names for a domain and parent key.
   * @throws IllegalArgumentException When aDomain is null or empty or aKey is empty.
   */
  @Override
  public synchronized Vector<String> getEntryNames(String aDomain, String aKey) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey != null && aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }
    
    Vector<String> lResult = new Vector<String>();

    String lSearchKey = aDomain + SEPARATOR + (aKey != null ? aKey + SEPARATOR : "");
    
    int lSearchKeyLength = lSearchKey.length();
    Enumeration<Object> lKeys = mProperties.keys();
    while (lKeys.hasMoreElements()) {
      String lNode = (String) lKeys.nextElement();
      if (lNode.startsWith(lSearchKey)) {
        if (lNode.indexOf(SEPARATOR, lSearchKeyLength) == -1) {
          /* the entry found is really an endpoint and not a subdomain */
          lResult.add(lNode.substring(lSearchKeyLength));
        }
      }
    }  
    return lResult;
  }
  
  /**
   * Deletes a name.
   * @throws IllegalArgumentException When aDomain is null or empty or aKey is empty.
   */
  @Override
  public synchronized void delete(String aDomain, String aKey, String aName) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey != null && aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }
    
    mProperties.remove(aDomain + SEPARATOR + (aKey != null ? aKey + SEPARATOR : "") + aName);
  }
  
  /**
   * Deletes all values for a domain and parent key, including all subentries
   * @throws IllegalArgumentException When aDomain or aKey is null or empty.
   */
  @Override
  public synchronized void delete(String aDomain, String aKey) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey == null || aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }
    
    String lSearchKey = aDomain + SEPARATOR + aKey + SEPARATOR;
    
    Enumeration<Object> lKeys = mProperties.keys();
    while (lKeys.hasMoreElements()) {
      String lNode = (String) lKeys.nextElement();
      if (lNode.startsWith(lSearchKey)) {
        mProperties.remove(lNode);
      }
    }
  }    

  @Override
  public synchronized void deleteDomain(String aDomain) throws RemoteException, ZXObjectStoreException, ZXRemoteException {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    
    String lSearchKey = aDomain + SEPARATOR;
    
    Enumeration<Object> lKeys = mProperties.keys();
    while (lKeys.hasMoreElements()) {
      String lNode = (String) lKeys.nextElement();
      if (lNode.startsWith(lSearchKey)) {
        mProperties.remove(lNode);
      }
    }
    
  }
  
  /**
   * Checks whether an entry for a certain name exists.
   * @throws IllegalArgumentException When aDomain is null or empty or aKey is empty.
   */
  @Override
  public synchronized boolean contains(String aDomain, String aKey, String aName) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey != null && aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }    
    
    return mProperties.containsKey(aDomain + SEPARATOR + (aKey != null ? aKey + SEPARATOR : "") + aName);
    
  }
  
  /**
   * Checks whether a sub registry exists for a given parent key and domain. The same
   * as having subentries with subentry-keys for that particular key.
   * @throws IllegalArgumentException When aDomain or aKey is null or empty.
   */
  @Override
  public synchronized boolean contains(String aDomain, String aKey) {
    if (aDomain == null || aDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }
    if (aKey == null || aKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }    
    
    final String lSearchKey = aDomain + SEPARATOR + aKey + SEPARATOR;
    Enumeration<Object> lKeys = mProperties.keys();
    while (lKeys.hasMoreElements()) {
      String lNode = (String) lKeys.nextElement();
      if (lNode.startsWith(lSearchKey)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void renameKey(String aDomain, String aOldKey, String aNewDomain, String aNewKey) throws ZXObjectStoreException {
    throw new ZXObjectStoreException("Unsupported method");
  }

  @Override
  public void renameKey(String aDomain, String aOldKey, String aNewKey) throws ZXObjectStoreException {
    this.renameKey(aDomain, aOldKey, aDomain, aNewKey);
  }
}
