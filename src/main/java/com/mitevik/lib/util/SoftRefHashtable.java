package com.mitevik.lib.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hashtable similar to the standard Java {@link java.util.Hashtable} class but using
 * {@link SoftReference}s - garbage collector can delete referenced objects if the memory is insufficient. 
 *
 */
public class SoftRefHashtable<K, V> {
	
    /**
     * Entries whose values were collected are removed by the shared cleanup thread, not by the
     * callers.
     */
    private final Hashtable<K, MySoftReference<K,V>> mMap = new Hashtable<K, MySoftReference<K,V>>();

	/**
	 * One queue and one cleanup thread serve all tables. The thread starts when the class loads.
	 */
	private static ReferenceQueue<Object> sRefQueue = new ReferenceQueue<Object>();
	static {
		new CleanupThread().start();
	}

	
	public void remove(K key) {
		mMap.remove(key);
	}
	
	
	public void clear() {
		mMap.clear();
	}
	
	
	public synchronized int getValuesInMemoryCount() {
		return Util.countIteratorElements(getValuesInMemory());
	}

	
	public void putSoftReference(K key, MySoftReference<K,V> softRef) {
		mMap.put(key, softRef);
	}
	
	
	@Nullable
	public MySoftReference<K,V> getSoftReference(K key) {
		return mMap.get(key);
	}

	
	/**
	 * A null value is refused because get() returning null means the value was collected.
	 */
	public void putRefObject(K key, V value) {
		if (value == null ) {
			throw new NullPointerException("value may not be null");
		}
		mMap.put(key, new MySoftReference<K, V>(value, this, key));
	}
	
	
	/**
	 * The value traverses from soft references - can be null.
	 */
	@Nullable
	public V getRefObject(K key) {
		MySoftReference<K,V> softRef = this.mMap.get(key);
	    return softRef == null ? null : softRef.get();		// null will be returned if soft reference is empty
	}
	
	
	@FunctionalInterface
	public interface ValueCreator<K, V> {
		@NotNull
		public V create(K key);
	}
	
	
	@NotNull
	public V computeRefObjectIfAbsent(K key, ValueCreator<K, V> valueCreator) {
		// Hashtable methods lock mMap as well, so the check and the put cannot interleave with
		// other map calls. valueCreator runs while the lock is held.
		synchronized (this.mMap) {
			V result = getRefObject(key);
			if (result==null) {
				result = valueCreator.create(key);
				putRefObject(key, result);
			}
			return result;
		}
	}
	
	
	@NotNull
	public Iterator<V> getValuesInMemory() {
		// Snapshot of strong references, so the returned values stay reachable while the caller
		// iterates.
		Vector<V> result = new Vector<>();
		// Iterated under the map's lock, so the cleanup thread cannot remove an entry meanwhile.
		synchronized (this.mMap) {
			for (MySoftReference<K, V> softReference : this.mMap.values()) {
				V value = softReference.get();		// value can be null if not in memory any longer
				if (value != null) {
					result.add(value);
				}
			}
		}
		
		return result.iterator();
	}
	
	
	/**
	 * Custom implementation of SoftReference - remembers reference to the hashtable and key.
	 */
	protected static class MySoftReference<K2, V2> extends SoftReference<V2> { 
		public final SoftRefHashtable<K2, V2> mTable;
		public final K2 mKey;
		
		/**
		 * Registered with the shared queue so the cleanup thread can find its table and key after
		 * the value is collected.
		 */
		protected MySoftReference (V2 value, SoftRefHashtable<K2, V2> table, K2 key) {
			super(value, sRefQueue);
			mTable = table;
			mKey = key;
		}
	}
	
	
	private static class CleanupThread extends Thread {
		
		private CleanupThread() {
			super("SoftRefHashtableCleanupTread");
			// A daemon, so it doesn't keep a program running once its other threads have ended.
			setDaemon(true);
		}

		public void run() {
			// Every error is printed and the loop goes on, so the thread ends only with the program.
			while (true) {
				try {
					MySoftReference<?, ?> loopReference = (MySoftReference<?,?>) sRefQueue.remove();
					loopReference.mTable.mMap.remove(loopReference.mKey);
				}
				catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
				catch (RuntimeException runtimeException) {
					runtimeException.printStackTrace();
				}
				catch (Error error) {
					error.printStackTrace();
				}
			}
		}
	}
}
