package com.mitevik.lib.util;

/**
 * Class for helping to synchronize if multiple threads are somewhere inside the same critical code segment.
 * Ensures that a thread may block until a specified class object has counted down completely to zero.
 */
@SuppressWarnings("SameParameterValue")
public class ThreadCounter {

   // number of threads currently inside the critical code segment
   private int mCounter = 0;

   public ThreadCounter() {
   }

   /**
    * Enters this thread
    */
   public synchronized void enter() {
      // Each enter must be matched by exactly one exit.
      mCounter++;
   }

   /**
    * Releases this thread
    */
   public synchronized void exit() {
      mCounter--;
      // More exits than enters throw, after the counter has already gone negative.
      if (mCounter < 0) throw new IllegalStateException("Counter is less than 0!");
      // Waiters in waitForZero re-check the count in a loop.
      this.notifyAll();
   }

   /**
    * Waits for exit count = 0.
    */
   public synchronized void waitForZero()
      throws InterruptedException {
      while (mCounter > 0) this.wait();
   }

}
