package com.mitevik.lib.util;

import com.mitevik.lib.logging.EMailNotifyLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Helper class for thread sync. Use this instead of sychronized(...) when locking objects.
 * 
 * It's main purpose is to simply support locking two levels of objects
 */
@SuppressWarnings("unused")
public class Sync
{

   /**
    * Class that uniquely identifies objects on which sync may be called, thus enabling deadlock detection
    */
   public interface LockTargetBase
   {
      /**
       * Called only on a thread's first acquisition of this target, before the target is added to
       * pLockedObjects. pMustBeExclusive is true for exclusive, write and keyed multi locks, and
       * false for read locks.
       */
      void detectPossibleDeadlock(LockedObjectList pLockedObjects, boolean pMustBeExclusive);
   }

   /**
    * Interface that uniquely identifies objects that need exclusive lock
    */
   @SuppressWarnings("SameParameterValue")
   public interface ExclusiveTarget extends LockTargetBase
   {
      ReentrantLock getAccessLock();
   }

   /**
    * Interface that uniquely identifies objects that need read/write lock
    */
   public interface ReadWriteTarget extends LockTargetBase
   {
      ReentrantReadWriteLock getAccessLock();
   }

   /**
    * Interface that uniquely identifies objects that need read/write lock to first get to group level, and then exclusive lock to lock
    * a certain object in group.
    */
   public interface MultiTarget<T> extends LockTargetBase
   {
      ReentrantReadWriteLock getMasterAccessLock();

      ReentrantLock getScopeAccessLock(@NotNull T pSomeKey);

      /**
       * A null key takes the master write lock and so locks the whole group. Any other key takes
       * the master read lock plus that key's scope lock.
       */
      default boolean mustLockMasterLock(@SuppressWarnings("SameParameterValue") @Nullable T pSomeKey) { return pSomeKey == null; }
   }

   /**
    * Gets exclusive lock object for given target. Use like this:
    * 
    * try(Sync.Lock mLock = Sync.getLock(this)) {
    *    ...
    * }
    * 
    * @param pTarget target to lock
    * @return lock object.
    */
   public static Lock getLock(ExclusiveTarget pTarget)
   {
      // A null target gives an empty Lock that takes nothing, and its close does nothing.
      if (pTarget == null) return new Lock();
      return new Lock(pTarget, pTarget.getAccessLock(), true);
   }

   /**
    * Gets read lock object for given target. Use like this:
    * 
    * try(Sync.Lock mLock = Sync.getReadLock(this)) {
    *    ...
    * }
    * 
    * @param pTarget target to lock
    * @return lock object.
    */
   public static Lock getReadLock(ReadWriteTarget pTarget)
   {
      if (pTarget == null) return new Lock();
      return new Lock(pTarget, pTarget.getAccessLock().readLock(), false);
   }

   /**
    * Gets write lock object for given target. Use like this:
    * 
    * try(Sync.Lock mLock = Sync.getWriteLock(this)) {
    *    ...
    * }
    * 
    * @param pTarget target to lock
    * @return lock object.
    *    NOTE: If there was already a write lock for the target, the returned lock is marked as write, but there is in fact
    *    only simply an increment on the write hold counter (as per default behavior of ReentrantReadWriteLock)
    */
   public static Lock getWriteLock(ReadWriteTarget pTarget)
   {
      if (pTarget == null) return new Lock();
      ReentrantReadWriteLock zLock = pTarget.getAccessLock();
      // ReentrantReadWriteLock cannot upgrade a read hold to a write hold; the thread would block
      // forever, so this fails at once instead. Read holds taken while the write lock is held
      // pass.
      if (zLock.getReadHoldCount() != 0 && !zLock.isWriteLocked()) throw new IllegalStateException("ERROR: Thread must not get write lock if it already has the read lock");
      return new Lock(pTarget, zLock.writeLock(), true);
   }

   /**
    * Gets approbriate lock object for given target and key object. Use like this:
    * 
    * try(Sync.Lock mLock = Sync.getLock(this, someKey)) {
    *    ...
    * }
    * 
    * @param pTarget target to lock
    * @param pKeyObject object to use as key to lock
    * @return lock object.
    */
   public static <T>Lock getLock(MultiTarget<T> pTarget, @Nullable T pKeyObject)
   {
      if (pTarget == null) return new Lock();
      if (pTarget.mustLockMasterLock(pKeyObject))
      {
         ReentrantReadWriteLock zLock = pTarget.getMasterAccessLock();
         // Same upgrade rule as getWriteLock, applied to the master lock.
         if (zLock.getReadHoldCount() != 0 && !zLock.isWriteLocked()) throw new IllegalStateException("ERROR: Thread must not get write lock if it already has the read lock");
         return new Lock(pTarget, zLock.writeLock(), true);
      }
      else
      {
         ReentrantReadWriteLock zMasterLock = pTarget.getMasterAccessLock();
         ReentrantLock zScopeLock = pTarget.getScopeAccessLock(pKeyObject);
         // The master read lock is taken before the scope lock. This lets other keys proceed in
         // parallel while a null-key write lock excludes them all.
         return new Lock(pTarget, zMasterLock.readLock(), zScopeLock, true);
      }
   }

   /**
    * Returns true if current thread has any locks on given target object
    * @param pTarget object to check lock status for
    * @return true if any lock by current target
    */
   public static boolean hasLock(LockTargetBase pTarget)
   {
      // For a MultiTarget only the master lock is checked. A scope lock is only ever taken under a
      // master read hold.
      if (pTarget instanceof ExclusiveTarget)
         return ((ExclusiveTarget) pTarget).getAccessLock().isHeldByCurrentThread();
      else if (pTarget instanceof ReadWriteTarget)
      {
         ReentrantReadWriteLock lock = ((ReadWriteTarget) pTarget).getAccessLock();
         return lock.getWriteHoldCount() + lock.getReadHoldCount() > 0;
      }
      else if (pTarget instanceof MultiTarget)
      {
         ReentrantReadWriteLock lock = ((MultiTarget<?>) pTarget).getMasterAccessLock();
         return lock.getWriteHoldCount() + lock.getReadHoldCount() > 0;
      }
      else if (pTarget == null)
         return true; // I guess this is somewhat semantic, though not logic....
      else
         return false;
   }

   /**
    * Returns true if current thread has write lock locks on given target object
    * @param pTarget object to check lock status for
    * @return true if write lock by current target
    */
   public static boolean hasWriteLock(ReadWriteTarget pTarget)
   {
      return pTarget.getAccessLock().isWriteLockedByCurrentThread();
   }

   /**
    * Lock object created from locking of an object.
    */
   @SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
   public static class Lock implements AutoCloseable
   {
      private LockTargetBase mTarget;
      private java.util.concurrent.locks.Lock mMasterLock;
      private java.util.concurrent.locks.Lock mScopeLock;

      // An empty lock has a null mMasterLock, so close skips all unlocking.
      private Lock() {}

      /**
       * Locks a single lock on object
       * @param pLockTarget object to lock
       * @param pLock lock for given object
       */
      private Lock(LockTargetBase pLockTarget, java.util.concurrent.locks.Lock pLock, boolean pMustBeExclusive)
      {
         this(pLockTarget, pLock, null, pMustBeExclusive);
      }

      /**
       * Locks two nested levels of locks with a master lock and a contained lock
       * @param pLockTarget object to lock
       * @param pMasterLock outside lock for the target object
       * @param pScopeLock lock within the outside lock
       */
      private Lock(LockTargetBase pLockTarget, java.util.concurrent.locks.Lock pMasterLock, java.util.concurrent.locks.Lock pScopeLock, boolean pMustBeExclusive)
      {
         mTarget = pLockTarget;
         mMasterLock = pMasterLock;
         mScopeLock = pScopeLock;
         // Bookkeeping and deadlock detection run inside assert, so only when assertions are
         // enabled. They run before lock() so the check happens before the thread can block.
         assert lockAcquiring(mTarget, pMustBeExclusive);
         // Master first, then scope; close releases them in reverse.
         mMasterLock.lock();
         if (mScopeLock != null) mScopeLock.lock();
      }

      @Override
      public void close()
      {
         // mMasterLock is cleared below, so a second close does nothing.
         if (mMasterLock != null)
         {
            if (mScopeLock != null) mScopeLock.unlock();
            mMasterLock.unlock();
            mMasterLock = null;
            // Runs after unlock so hasLock shows whether reentrant holds remain; the target leaves
            // the list only when the last hold is gone.
            assert lockReleased(mTarget);
         }
      }
   }

   /**
    * Class for holding keeping track of current locked object targets for a given thread
    */
   public static class LockedObjectList
   {
      /**
       * One entry per target, added on the thread's first hold of it.
       */
      private final Vector<LockTargetBase> mList = new Vector<>();

      public boolean isEmpty() { return mList.isEmpty(); }

      @SuppressWarnings("UnusedReturnValue")
      public <T extends LockTargetBase>boolean hasLockedObjectsOfClass(Class<T> pClass)
      {
         return getLockedObjectsOfClass(pClass).hasNext();
      }
      
      @SuppressWarnings("unchecked")
      public <T extends LockTargetBase>Iterator<T> getLockedObjectsOfClass(Class<T> pClass)
      {
         // the filter passes only instances of pClass, so the cast holds
         return (Iterator<T>) (Iterator<?>) new FilteredIterator<LockTargetBase>(mList.iterator(), pClass::isInstance);   
      }

      @SafeVarargs
      public final Iterator<LockTargetBase> getLockedObjectsOfClasses(Class<? extends LockTargetBase> ... pClasses)
      {
         return getLockedObjectsOfClasses(Arrays.asList(pClasses));
      }

      public Iterator<LockTargetBase> getLockedObjectsOfClasses(Iterable<Class<? extends LockTargetBase>> pClasses)
      {
         return new FilteredIterator<LockTargetBase>(mList.iterator(), zLock -> {
            for (Class<? extends LockTargetBase> zClass : pClasses)
               if (zClass.isInstance(zLock)) return true;
            return false;
         });
      }

      private void add(LockTargetBase pLockTarget)
      {
         mList.add(pLockTarget);
      }

      private void remove(LockTargetBase pLockTarget)
      {
         for (int i = 0; i < mList.size(); i += 1)
         {
            // Matches by identity, not equals, and removes only the first match.
            if (mList.get(i) == pLockTarget)
            {
               mList.remove(i);
               break;
            }
         }
      }
   }

   /**
    * Keyed by thread id. A thread's entry is removed once its list becomes empty.
    */
   private static final Map<Long, LockedObjectList> LOCKED_OBJECTS_PER_THREAD = new ConcurrentHashMap<>();

   /**
    * Called before a lock is taken. If the current thread does not hold the target yet, runs the deadlock detection
    * of the target and records the target as locked by the current thread.
    * @param pTarget target object to lock
    * @return always true, so it can be used in an assert
    */
   private static boolean lockAcquiring(LockTargetBase pTarget, boolean pMustBeExclusive)
   {
      if (!hasLock(pTarget))
      {
         // Holding the Java monitor of the target while using these locks is only reported, not
         // refused.
         if (Thread.holdsLock(pTarget))
         {
            System.err.println("Illegally holding sync monitor on " + pTarget.getClass().getName() + "'\r\nwhile using new Sync.Lock mechanism: " + Util.getStackTrace());
         }
         LockedObjectList zLockedObjects = LOCKED_OBJECTS_PER_THREAD.computeIfAbsent(Thread.currentThread().getId(), pID -> new LockedObjectList());
         // Detection runs before the add, so the target never finds itself in the list.
         pTarget.detectPossibleDeadlock(zLockedObjects, pMustBeExclusive);
         zLockedObjects.add(pTarget);
      }
      
      return true;
   }

   /**
    * Called after a lock was released. If the current thread no longer holds the target, removes it from the
    * thread's list of locked objects.
    * @param pTarget target object to release
    * @return always true, so it can be used in an assert
    */
   private static boolean lockReleased(LockTargetBase pTarget)
   {
      if (!hasLock(pTarget))
      {
         long zThreadID = Thread.currentThread().getId();
         // This is non-null here because lockAcquiring recorded the target when the first hold was
         // taken.
         LockedObjectList zList = LOCKED_OBJECTS_PER_THREAD.get(zThreadID);
         zList.remove(pTarget);
         if (zList.isEmpty())
         {
            LOCKED_OBJECTS_PER_THREAD.remove(zThreadID);
         }
      }
      
      return true;
   }
   
   /**
    * Returns null when the current thread has no tracked locks, which is always the case with
    * assertions disabled.
    */
   public static LockedObjectList getLockedObjects()
   {
      return LOCKED_OBJECTS_PER_THREAD.get(Thread.currentThread().getId());
   }

   /**
    * Logs one warning for each held object of the given classes. Returns false if there was any.
    */
   public static boolean checkNoLowerLevelLockWarnings(String pLockedClassName, LockedObjectList pLockedObjects, Iterable<Class<? extends LockTargetBase>> pLockedClasses, @NotNull EMailNotifyLogger pLogger)
   {
      boolean isOk = true;
      Iterator<LockTargetBase> iterator = pLockedObjects.getLockedObjectsOfClasses(pLockedClasses);
      while (iterator.hasNext())
      {
         pLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + pLockedClassName + " while already holding lock of " + iterator.next().getClass().getSimpleName() + ".\r\n" +
                              "To resolve this: Must lock " + pLockedClassName + " before locking objects of this type.\r\n" +
                              Util.getStackTrace());
         isOk = false;
      }
      return isOk;
   }

   public static boolean checkNoLowerLevelMonitorWarning(Object pMonitor, String pMonitorName, Class<?> pLockedClass, @NotNull EMailNotifyLogger pLogger)
   {
      // A null monitor always passes.
      if (pMonitor != null && Thread.holdsLock(pMonitor))
      {
         pLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + pLockedClass.getSimpleName() + " while already holding normal synchronized monitor of the " + pMonitorName + " member.\r\n" +
                              "To resolve this: Must lock the " + pLockedClass.getSimpleName() + " before getting any of the " + pMonitorName + " monitors.\r\n" +
                              Util.getStackTrace());
         return false;
      }
      else
         return true;
   }

   /**
    * Holding another instance of the same class is allowed only while pNecessaryParentLock is
    * held. A null parent means it is never allowed.
    */
   public static boolean checkNoSameLevelLockWarnings(LockedObjectList pLockedObjects, Class<? extends LockTargetBase> pSameLockClass, LockTargetBase pNecessaryParentLock, @NotNull EMailNotifyLogger pLogger)
   {
      if (pLockedObjects.hasLockedObjectsOfClass(pSameLockClass))
      {
         if (pNecessaryParentLock == null)
         {
            pLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + pSameLockClass.getSimpleName() + " while already holding locks of one or more other " + pSameLockClass.getSimpleName() + " instances.\r\n" +
                                 "This is not allowed. It is not possible to lock multiple objects of this type.\r\n" +
                                 "To resolve this: Make sure that always only one objects of this type is locked, or introduce a multi lock to make it possible to lock multiple objects of this type.\r\n" +
                                 Util.getStackTrace());
            return false;
         }
         else if (!hasLock(pNecessaryParentLock))
         {
            pLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + pSameLockClass.getSimpleName() + " while already holding locks of one or more other " + pSameLockClass.getSimpleName() + " instances," +
                                 " but without holding lock of " + pNecessaryParentLock.getClass().getSimpleName() + ".\r\n" +
                                 "To resolve this: Must lock the " + pNecessaryParentLock.getClass().getSimpleName() + " before any " + pSameLockClass.getSimpleName() + " instances.\r\n" +
                                 Util.getStackTrace());
            return false;
         }
      }
      return true;
   }

   /**
    * Prohibit to construct instances of this class
    */
   private Sync() { }

}
