package com.mitevik.lib.io;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public abstract class StoreBasedRegistry
    extends Registry {

  /**
   * This is where the actual storage takes place, keys in the handled domains will be stored in here.
   * Entry keys consist of domain, optional key and name, separated by the control character U+0006.
   */
  protected Hashtable<String, Serializable> mStore = new Hashtable<>();

  /**
   * This is called from subclasses.
   *
   * @param pFQRegistryName
   * @param pPort
   * @param pForward
   * @param pSSLFactoryProvider
   * @throws ZXRemoteException
   */
  protected StoreBasedRegistry(final String pFQRegistryName, final int pPort, final boolean pForward,
      final SSLFactoryProvider pSSLFactoryProvider)
      throws ZXRemoteException {
    super(pFQRegistryName, pPort, pForward, pSSLFactoryProvider);
  }

  /**
   * @param pDomain may not be empty
   * @param pKey optional
   * @param pName may not be empty
   * @param pEntry
   * @throws ZXObjectStoreException
   */
  protected synchronized void putIntoStore(final String pDomain, final String pKey, final String pName,
      final Serializable pEntry)
      throws ZXObjectStoreException {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if (pKey != null && pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    mStore.put(pDomain + "\u0006" + (pKey != null ? pKey + "\u0006" : "") + pName,
        pEntry);
  }

  /**
   * @param pDomain may not be empty
   * @param pKey optional
   * @param pName may not be empty
   */
  @SuppressWarnings("unchecked")
  protected synchronized <T extends Serializable> T getFromStore(final String pDomain, final String pKey,
      final String pName) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if (pKey != null && pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    return (T) mStore.get(pDomain + "\u0006" + (pKey != null ? pKey + "\u0006" : "") + pName);
  }

  /**
   * @param pDomain may not be empty
   * @param pKey optional
   * @param pName may not be empty
   */
  protected synchronized void deleteFromStore(final String pDomain, final String pKey, final String pName) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if (pKey != null && pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    mStore.remove(pDomain + "\u0006" + (pKey != null ? pKey + "\u0006" : "") + pName);
  }

  /**
   * @param pDomain may not be empty
   * @param pKey may not be empty
   */
  protected synchronized void deleteFromStore(final String pDomain, final String pKey) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if ((pKey == null) || pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    final String domainDelimitedKey = pDomain + "\u0006" + pKey + "\u0006";
    mStore.keySet().removeIf(k -> k.startsWith(domainDelimitedKey));
  }

  /**
   * @param pDomain may not be empty
   */
  protected synchronized void deleteFromStore(final String pDomain) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    final String domainDelimited = pDomain + "\u0006";
    mStore.keySet().removeIf(k -> k.startsWith(domainDelimited));
  }

  /**
   * @param pDomain may not be empty
   * @param pKey optional
   * @param pName may not be empty
   */
  protected synchronized boolean existsInStore(final String pDomain, final String pKey, final String pName) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if (pKey != null && pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    return mStore.containsKey(pDomain + "\u0006" + (pKey != null ? pKey + "\u0006" : "") + pName);
  }

  /**
   * @param pDomain may not be empty
   * @param pKey may not be empty
   */
  protected synchronized boolean existsInStore(final String pDomain, final String pKey) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if ((pKey == null) || pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    return containsLike(pDomain + "\u0006" + pKey + "\u0006");
  }

  private boolean containsLike(final String pKey) {
    for (final String key : mStore.keySet()) {
      if (key.startsWith(pKey)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param pDomain may not be empty
   * @param pKey optional
   */
  protected synchronized Vector<String> getStoreSubKeys(final String pDomain, final String pKey) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if (pKey != null && pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    final Vector<String> result = new Vector<>();
    final String delimitedDomainAndKey = pDomain + "\u0006" + (pKey != null ? pKey + "\u0006" : "");
    final int deDKLength = delimitedDomainAndKey.length();
    final int offset = 1 + pDomain.length();
    for (final String entryKey : mStore.keySet()) {
      if (entryKey.startsWith(delimitedDomainAndKey)) {
        final int index = entryKey.indexOf('\u0006', deDKLength);
        if (index > -1) {
          final String key = entryKey.substring(offset, index);
          if (!result.contains(key)) {
            result.add(key);
          }
        }
      }
    }
    return result;
  }

  /**
   * @param pDomain may not be empty
   * @param pKey optional
   */
  protected synchronized Vector<String> getStoreEntryNames(final String pDomain, final String pKey) {
    if ((pDomain == null) || pDomain.isEmpty()) {
      throw new IllegalArgumentException("domain parameter may not be empty.");
    }

    if (pKey != null && pKey.isEmpty()) {
      throw new IllegalArgumentException("key parameter may not be empty.");
    }

    final Vector<String> result = new Vector<>();
    final String delimitedDomainAndKey = pDomain + "\u0006" + (pKey != null ? pKey + "\u0006" : "");
    final int offset = delimitedDomainAndKey.length();
    for (final String entryKey : mStore.keySet()) {
      if (entryKey.startsWith(delimitedDomainAndKey)) {
        if (entryKey.indexOf('\u0006', offset) == -1) {
          final String name = entryKey.substring(offset);
          result.add(name);
        }
      }
    }
    return result;
  }

  private synchronized void renameKeyInStore(final String pOldDomain, final String pOldKey, final String pNewDomain,
      final String pNewKey)
      throws ZXDuplicateKeyException {
    // ***** Check in parameters *****

    if ((pOldDomain == null) || pOldDomain.isEmpty()) {
      throw new IllegalArgumentException("old domain parameter may not be empty.");
    }

    if ((pOldKey != null) && pOldKey.isEmpty()) {
      throw new IllegalArgumentException("old key parameter may not be empty.");
    }

    if ((pNewDomain == null) || pNewDomain.isEmpty()) {
      throw new IllegalArgumentException("new domain parameter may not be empty.");
    }

    if (((pNewKey != null)) && pNewKey.isEmpty()) {
      throw new IllegalArgumentException("new key parameter may not be empty.");
    }

    final String oldDomainDelimited = pOldDomain + "\u0006" + (pOldKey != null ? pOldKey + "\u0006" : "");
    if (containsLike(oldDomainDelimited)) {
      final String newDomainDelimited = pNewDomain + "\u0006" + (pNewKey != null ? pNewKey + "\u0006" : "");

      final Hashtable<String, Serializable> newStore = new Hashtable<>();
      for (final String entryKey : mStore.keySet()) {
        final Serializable entryValue = mStore.get(entryKey);
        if (entryKey.startsWith(oldDomainDelimited)) {
          final String newKey = newDomainDelimited + entryKey.substring(oldDomainDelimited.length());
          if (mStore.containsKey(newKey)) {
            throw new ZXDuplicateKeyException("New key " + newKey + " already exist in new domain");
          }
          newStore.put(newKey, entryValue);
        } else {
          newStore.put(entryKey, entryValue);
        }
      }
      mStore = newStore;
    }
  }

  protected synchronized void renameKeyInStore(final String pDomain, final String pOldKey, final String pNewKey)
      throws ZXDuplicateKeyException {
    renameKeyInStore(pDomain, pOldKey, pDomain, pNewKey);
  }
}
