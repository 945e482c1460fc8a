package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Hashtable that rejects every mutation with PetrificationException once petrified. The flag is
 * checked before delegating, so a rejected call leaves the contents untouched. The Class arguments
 * of the constructors only feed assertions, which run only when assertions are enabled.
 */
@SuppressWarnings({"RedundantIfStatement", "ConstantConditions"})
public class PetrifiableHashtable<K, V> extends Hashtable<K, V> implements Petrifiable
{
  //==================================================================================================================
  /**
   * Indicates wether this object is petrified. If not, the default.
   */
  private boolean mPetrified;

  private final static long serialVersionUID = -3236020003774051830L;
  //==================================================================================================================
  /**
   * Creates a new empty hashtable with the given initial capacity and load factor.
   */
  public PetrifiableHashtable(final int pKeyCapacity, final float pLoadFactor, final Class<K> pKeyWhatsThis,
      final Class<V> pValueWhatsThis)
  {
    super(pKeyCapacity, pLoadFactor);
    assert DevelopmentUtilLib.checkObjectClass(pKeyWhatsThis);
    assert DevelopmentUtilLib.checkObjectClass(pValueWhatsThis);
  }
  //==================================================================================================================
  /**
   * Creates an instance with material definitions from the specified object. Contains exactly the same key/value
   * pairs.
   */
  public PetrifiableHashtable(final Map<? extends K, ? extends V> pSrc, final Class<K> pKeyWhatsThis,
      final Class<V> pValueWhatsThis)
  {
    super(pSrc);
    assert DevelopmentUtilLib.checkObjectClass(pKeyWhatsThis);
    assert DevelopmentUtilLib.checkObjectClass(pValueWhatsThis);
  }
  //==================================================================================================================
  /**
   * Creates a new empty hashtable with the given initial capacity.
   */
  public PetrifiableHashtable(final int pKeyCapacity, final Class<K> pKeyWhatsThis, final Class<V> pValueWhatsThis)
  {
    super(pKeyCapacity);
    assert DevelopmentUtilLib.checkObjectClass(pKeyWhatsThis);
    assert DevelopmentUtilLib.checkObjectClass(pValueWhatsThis);
  }
  //==================================================================================================================
  /**
     * Creates a new empty hashtable with the default initial capacity.
     */
  public PetrifiableHashtable(final Class<K> pKeyWhatsThis, final Class<V> pValueWhatsThis)
  {
    super();
    assert DevelopmentUtilLib.checkObjectClass(pKeyWhatsThis);
    assert DevelopmentUtilLib.checkObjectClass(pValueWhatsThis);
  }
  //==================================================================================================================
  /**
   * Inserts a new entry into this hashtable if it isn't petrified. An exception is thrown if it is. Again, this
   * method does this for each and every method which is not read-only by nature.
   */
  public V put(final K pKey, final V pValue)
  {
    // Reads stay allowed after petrification; only the mutators carry this check.
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.put(pKey, pValue);
    }
  }
  //==================================================================================================================
  /**
   * Removes an entry if the object isn't petrified. May not remove anything if the key couldn't be found in the
   * hashtable. The exception is thrown here if it is petrified, again, as with all other methods in this extension
   * of this very class.
   */
  public V remove(final Object pKey)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.remove(pKey);
    }
  }
  //==================================================================================================================
  /**
   * Inserts all entries from the specified hashtable into this hashtable as long as this hashtable isn't petrified.
   * An exception is thrown if it is petrified.
   */
  public void putAll(final Map<? extends K, ? extends V> pInsert)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      super.putAll(pInsert);
    }
  }
  //==================================================================================================================
  /**
   * Removes all entries in this hashtable as long as this object isn't petrified, otherwise an exception is thrown.
   */
  public void clear()
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      super.clear();
    }
  }
  //==================================================================================================================
  /**
   * Hashtable's own versions of this and the following map methods change the table without going through put or
   * remove, so each is checked here as well. Only does it when this object is not petrified, otherwise an exception
   * is thrown.
   */
  public V putIfAbsent(final K pKey, final V pValue)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.putIfAbsent(pKey, pValue);
    }
  }
  //==================================================================================================================
  public boolean remove(final Object pKey, final Object pValue)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.remove(pKey, pValue);
    }
  }
  //==================================================================================================================
  public boolean replace(final K pKey, final V pOldValue, final V pNewValue)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.replace(pKey, pOldValue, pNewValue);
    }
  }
  //==================================================================================================================
  public V replace(final K pKey, final V pValue)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.replace(pKey, pValue);
    }
  }
  //==================================================================================================================
  public V computeIfAbsent(final K pKey, final Function<? super K, ? extends V> pMapping)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.computeIfAbsent(pKey, pMapping);
    }
  }
  //==================================================================================================================
  public V computeIfPresent(final K pKey, final BiFunction<? super K, ? super V, ? extends V> pRemapping)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.computeIfPresent(pKey, pRemapping);
    }
  }
  //==================================================================================================================
  public V compute(final K pKey, final BiFunction<? super K, ? super V, ? extends V> pRemapping)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.compute(pKey, pRemapping);
    }
  }
  //==================================================================================================================
  public V merge(final K pKey, final V pValue, final BiFunction<? super V, ? super V, ? extends V> pRemapping)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      return super.merge(pKey, pValue, pRemapping);
    }
  }
  //==================================================================================================================
  public void replaceAll(final BiFunction<? super K, ? super V, ? extends V> pFunction)
  {
    if (mPetrified) {
      throw new PetrificationException("Hashtable is petrified.");
    }
    else {
      super.replaceAll(pFunction);
    }
  }
  //==================================================================================================================
  /**
   * Returns a petrifier around the key set, prohibits, for instance, change-traversals.
   */
  public Set<K> keySet()
  {
    // Each call wraps the live Hashtable view anew, so later changes to the table show through it.
    return new SetPetrifier<K>(super.keySet());
  }
  //==================================================================================================================
  /**
   * Returns a petrifier around the entry set, prohibits, for instance, change-traversals.
   */
  public Set<Map.Entry<K, V>> entrySet()
  {
    return new SetPetrifier<Map.Entry<K, V>>(super.entrySet());
  }
  //==================================================================================================================
  /**
   * Returns a petrifier around the value collection, prohibits, for instance, change-traversals.
   */
  public Collection<V> values()
  {
    return new CollectionPetrifier<V>(super.values());
  }
  //==================================================================================================================
  public synchronized boolean ismPetrified()
  {
    return mPetrified;
  }
  //==================================================================================================================
  /**
   * Petrifies this hashtable object and also petrifies all petrifiable keys and values.
   */
  public synchronized void petrify()
  {
    // The flag is set before keys and values are visited, so the table already rejects changes
    // while they are petrified. Keys and values that are not Petrifiable are left mutable.
    mPetrified = true;
    for (Object ele : super.keySet()) {
      if (ele instanceof Petrifiable) {
        ((Petrifiable) ele).petrify();
      }
    }
    for (Object ele : super.values()) {
      if (ele instanceof Petrifiable) {
        ((Petrifiable) ele).petrify();
      }
    }
  }
  //==================================================================================================================
  /**
   * Clones this hashtable and returns the object returned by Hashtable#clone. One thing which is asbolutely necessary
   * is to set the return object's mPetrified field to false, otherwise you cannot manipulate the new object since
   * it would have the value of what this object is.
   */
  public synchronized Object clone()
  {
    // Hashtable.clone copies the bucket structure, so clearing the copy below leaves this table
    // intact.
    @SuppressWarnings("unchecked")
    final PetrifiableHashtable z = (PetrifiableHashtable) super.clone();
    // This must come before clear. The copy inherits this table's flag, and clear would throw on a
    // petrified copy.
    z.mPetrified = false;
    z.clear();
    // The copy is refilled from this table so that Petrifiable keys and values get their own
    // clones. All other objects are shared between both tables.
    for (Object key : super.keySet()) {
      Object value = super.get(key);
      if (key instanceof Petrifiable) {
        key = ((Petrifiable) key).clone();
      }
      if (value instanceof Petrifiable) {
        value = ((Petrifiable) value).clone();
      }
      z.put(key, value);
    }
    return z;
  }
  //==================================================================================================================
}
