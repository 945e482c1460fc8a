package com.mitevik.lib.util;

import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Thread for executing generic tasks that may be scheduled for spepcific times in the future.
 * The same task may be scheduled multiple times. If a respetive time for it is not coming up soon enough, it is possible to
 * re-schedule the same task from within its execution.
 * 
 */
public class TaskPerformerThread extends Thread {

   /*
    * Performable task. Return a negative value to get off the schedule. Return future time to be re-scheduled for later execution.
    */
   @FunctionalInterface
   public interface Task {

      long perform();

   }

   /**
    * Null until init(), so the static add and remove methods need init() first.
    */
   private static TaskPerformerThread sSingleton;

   public static synchronized void init() {
      if (sSingleton == null) {
         sSingleton = new TaskPerformerThread();
      }
   }

   public static void addTaskForImmediateExecution(Task pTask) {
      // 0 ms is in the past, so the task is due at once.
      sSingleton.add(0L, pTask);
   }

   public static void addTask(long pExecutionTime, Task pTask) {
      sSingleton.add(pExecutionTime, pTask);
   }

   public static void removeTask(Predicate<Task> pCond) {
      sSingleton.remove(pCond);
   }

   private static class ZTaskWrapper implements Comparable<ZTaskWrapper> {

      public final long mExecutionTime;
      public final Task mTask;

      private ZTaskWrapper(long pExecutionTime, Task pTask) {
         mExecutionTime = pExecutionTime;
         mTask = pTask;
      }

      @Override
      public int compareTo(ZTaskWrapper pO) {
         if (this == pO) return 0;
         // Never returns 0 for distinct wrappers, so TreeSet keeps tasks with equal times. A newly
         // added task sorts before earlier ones with the same time.
         return (mExecutionTime <= pO.mExecutionTime ? -1 : 1);
      }
   }

   private TreeSet<ZTaskWrapper> mTasks = new TreeSet<ZTaskWrapper>();

   private TaskPerformerThread() {
      super("TaskPerformerThread");
      this.start();
   }

   @Override
   public void run() {
      try {
         do {
            ZTaskWrapper zTask = null;
            synchronized (this) {
               if (mTasks.isEmpty()) {
                  // Sleeps until add or remove calls notifyAll.
                  this.wait();
               } else {
                  zTask = mTasks.first();
                  long zNow = System.currentTimeMillis();
                  if (zTask.mExecutionTime > zNow) // still in future?
                  {
                     // After the timed wait the loop checks again, since an earlier task may have
                     // been added meanwhile.
                     this.wait(zTask.mExecutionTime - zNow);
                     zTask = null;
                  } else {
                     mTasks.remove(zTask);
                  }
               }
            }
            if (zTask != null) {
               // perform runs outside the monitor, so the task itself may call add or remove.
               long zRescheduleAt;
               try {
                  zRescheduleAt = zTask.mTask.perform();
               } catch (RuntimeException pEx) {
                  // A task that throws is reported and dropped, and the thread goes on with the rest.
                  pEx.printStackTrace();
                  zRescheduleAt = -1L;
               }
               // A negative value drops the task. 0 or a past time runs it again at once.
               if (zRescheduleAt >= 0) {
                  this.add(zRescheduleAt, zTask.mTask);
               }
            }
         } while (true);
      } catch (InterruptedException pEx) {
         // simply terminate now
      }
   }

   private synchronized void add(long pExecutionTime, Task pTask) {
      mTasks.add(new ZTaskWrapper(pExecutionTime, pTask));
      this.notifyAll();
   }

   private synchronized void remove(Predicate<Task> pCond) {
      // Removes every scheduled occurrence that matches, not just the first.
      mTasks.removeIf(zTW -> pCond.test(zTW.mTask));
      this.notifyAll();
   }
}
