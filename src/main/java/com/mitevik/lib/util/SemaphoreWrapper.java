/*
 * Acquires a semaphore permit on construction and releases it on close, so it can be used with
 * try-with-resources.
 */
package com.mitevik.lib.util;

import java.util.concurrent.Semaphore;

public class SemaphoreWrapper
    implements AutoCloseable
{
    private Semaphore mSemaphore;


    public SemaphoreWrapper(Semaphore semaphore)
            throws InterruptedException {
        semaphore.acquire();

        // Set only after acquire returns. If acquire is interrupted, the constructor throws and no
        // permit is held.
        mSemaphore = semaphore;
    }


    @Override
    public void close() {
        if (mSemaphore != null) {
            mSemaphore.release();
        }
    }

}
