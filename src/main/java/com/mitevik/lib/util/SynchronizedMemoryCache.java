package com.mitevik.lib.util;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.function.FunctionXA;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Extension for SoftRefHashtable that helps with synchronization when loading unloaded elements into a hashtable.
 */
public class SynchronizedMemoryCache<K, V>
{

   /**
    * mCache and mLoadingEntries are only accessed under this object's monitor.
    */
   private SoftRefHashtable<K, V> mCache = new SoftRefHashtable<K, V>();
   /**
    * One entry per key that is currently loading; the thread that creates it is the loader.
    */
   private HashMap<K, LoadingEntry<V>> mLoadingEntries = new HashMap<K, LoadingEntry<V>>();

   public static class LoadingEntry<V>
   {
      @Nullable
      public volatile V mValue;
      private volatile boolean mIsLoading = true;
      /**
       * Captured at construction, which happens in the loading thread.
       */
      private final long mThreadID = Thread.currentThread().getId();

      private LoadingEntry() {}
   }

   /**
    * Adds an element to the cache.
    */
   public void put(@NotNull K pKey, @NotNull V pValue) {
      mCache.putRefObject(pKey, pValue);
   }

   /**
    * Attempts to initialize an element of this cache
    * @param pKey key for element to load
    * @param pLoader function that loads cache element into cache, given a Entry
    * @return loaded element
    */
   @Nullable
   public V get(@Nullable K pKey, @NotNull FunctionXA<LoadingEntry<V>, V> pLoader) throws InternalServerException {
      if (pKey == null) return null;
      LoadingEntry<V> zEntry;
      {
         V zObject;
         boolean zWeAreLoading;
         // Lookup and entry creation share one monitor, so at most one thread per key becomes the
         // loader.
         synchronized (this)
         {
            zObject = mCache.getRefObject(pKey);
            if (zObject != null) return zObject;
            zEntry = mLoadingEntries.get(pKey);
            if (zEntry == null)
            {
               zEntry = new LoadingEntry<V>();
               mLoadingEntries.put(pKey, zEntry);
               zWeAreLoading = true;
            }
            else
               zWeAreLoading = false;
         }
   
         // The same thread with an existing entry means a nested get for a key it is still
         // loading. That returns mValue, which is still null.
         if (zEntry.mThreadID == Thread.currentThread().getId())
         {
            // the entry belongs to this thread
            if (zWeAreLoading)
            {
               // we are loading it
               try
               {
                  assert deadlockDetectionBeforeLoad() : "Must not load cache element while already loading other element";
                  // The loader runs outside the monitor, so other keys stay available.
                  zObject = pLoader.apply(zEntry);
               }
               finally
               {
                  synchronized (this)
                  {
                     // A null result, including from a loader that threw, is not cached. The entry
                     // is removed anyway, so the next get loads again.
                     if (zObject != null) mCache.putRefObject(pKey, zObject);
                     mLoadingEntries.remove(pKey);
                  }
                  
                  // Waiters test mIsLoading under this entry's monitor, so this notifyAll cannot
                  // be missed.
                  synchronized(zEntry)
                  {
                     zEntry.mValue = zObject;
                     zEntry.mIsLoading = false;
                     zEntry.notifyAll();
                  }
                  
                  assert deadlockDetectionCleanupAfterLoad();
               }
            }
         }
         else
         {
            // somebody else is working on it
            assert deadlockDetectionBeforeWait() : "Must not wait for cache element while already loading other element";
            waitForEntryLoad(zEntry);
         }
      }
      return zEntry.mValue;
   }

   /**
    * Checks whether an entry for the given key exists, either by it being in the cache already, or by any means of the condition check.
    * Unlike get, no loading of anything is done as the condition check must do the job of whatever loading is needed.
    * @param pKey key to check for
    * @param pCondition condition test to perform is key isn't found in cache
    * @return true if entry exists, false if not
    */
   public boolean existsEntry(@Nullable K pKey, @NotNull Supplier<Boolean> pCondition) {
      if (pKey == null) return false;

      // check whether in cache
      if (getIfInMemory(pKey) != null)
         return true;
      else
         // do condition check, leaving loading to this
         return pCondition.get().booleanValue();
   }

   /**
    * Tests whether element with given key is already in memory
    */
   @Nullable
   public V getIfInMemory(@Nullable K pKey) {
      if (pKey == null) return null;
      LoadingEntry<V> zEntry;
      {
         V zObject;

         // check whether in cache
         synchronized (this)
         {
            zObject = mCache.getRefObject(pKey);
            if (zObject != null) return zObject;

            // test loading entries list
            zEntry = mLoadingEntries.get(pKey);
         }
         // Not cached and not loading: returns null without loading.
         if (zEntry == null) return null;

         // somebody else is working on it
         if (zEntry.mThreadID != Thread.currentThread().getId())
            waitForEntryLoad(zEntry);
      }
      
      return zEntry.mValue;
   }

   public void remove(@NotNull K pKey)
   {
      // Loading entries are untouched, so a load in progress still stores its result afterwards.
      mCache.remove(pKey);
   }

   public void clear()
   {
      mCache.clear();
   }

   public @NotNull Iterator<V> getValuesInMemory() {
      return mCache.getValuesInMemory();
   }
   
   public int getValuesInMemoryCount()
   {
      return Util.countIteratorElements(getValuesInMemory());
   }
   
   private Class<V> mValueClassForDeadlockDetection;
   
   public SynchronizedMemoryCache(Class<V> pValueClassForDeadlockDetection)
   {
      // The field is set only when assertions are enabled, like the detection stacks.
      assert (mValueClassForDeadlockDetection = pValueClassForDeadlockDetection) != null;
   }
   
   private void waitForEntryLoad(@NotNull LoadingEntry<V> pEntry)
   {
      synchronized(pEntry)
      {
         while (pEntry.mIsLoading)
         {
            try {
               pEntry.wait();
            } catch (InterruptedException iex) {
               // An interrupt while waiting becomes an Error.
               throw new Error(iex);
            }
         }
      }
   }
   
   private static ConcurrentHashMap<Long, Stack<Class<?>>> sDeadlockDetectionStacks;
   /**
    * Called with the class being loaded and the class of the load already in progress on this
    * thread. A nested load is allowed only when this returns true, so it is refused while this is
    * null.
    */
   public static BiFunction<Class<?>, Class<?>, Boolean> sDeadlockDetectionSequenceValidator;
   
   static
   {
      // only created when assertions are enabled
      assert (sDeadlockDetectionStacks = new ConcurrentHashMap<Long, Stack<Class<?>>>()) != null;
   }
   
   private boolean deadlockDetectionBeforeLoad()
   {
      Stack<Class<?>> zStack = sDeadlockDetectionStacks.computeIfAbsent(Thread.currentThread().getId(), pThreadID -> new Stack<Class<?>>());
      boolean zAllow = zStack.isEmpty() || (sDeadlockDetectionSequenceValidator != null && sDeadlockDetectionSequenceValidator.apply(mValueClassForDeadlockDetection, zStack.peek()));
      zStack.push(mValueClassForDeadlockDetection);
      return zAllow;
   }
   
   private boolean deadlockDetectionCleanupAfterLoad()
   {
      long zThreadID = Thread.currentThread().getId();
      Stack<Class<?>> zStack = sDeadlockDetectionStacks.get(zThreadID);
      zStack.pop();
      if (zStack.isEmpty()) sDeadlockDetectionStacks.remove(zThreadID);
      return true;
   }
   
   private boolean deadlockDetectionBeforeWait()
   {
      // Waiting for another thread's load is refused while this thread is inside a load of its
      // own.
      return !sDeadlockDetectionStacks.containsKey(Thread.currentThread().getId());
   }
   
}
