package com.mitevik.lib.util;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Comparator for sorting keys of a TreeMap after the value the key is pointing to by the TreeMap.
 */
@SuppressWarnings("unused")
public class TreeMapValueComparator<K, V> implements Comparator<K> {

   private TreeMap<K, V> mMap;
   private Comparator<V> mValuesComparator;

   public TreeMapValueComparator(TreeMap<K, V> pMap, Comparator<V> pValuesComparator) {
      mMap = pMap;
      mValuesComparator = pValuesComparator;
   }

   @Override
   public int compare(K pKey1, K pKey2) {
      // Each comparison looks the values up again; a key absent from the map passes null to
      // mValuesComparator. Keys with equal values compare as 0, which sorted collections treat as
      // the same key.
      return mValuesComparator.compare(mMap.get(pKey1), mMap.get(pKey2));
   }

}
