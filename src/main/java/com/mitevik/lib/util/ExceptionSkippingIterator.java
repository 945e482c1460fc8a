/*
 * Turns an exception-aware iterator into a plain one by reading one element ahead in hasNext and
 * discarding any read that fails. Each failure is counted and, when a consumer was given, handed
 * to it before reading continues. next only hands out the buffered element. Both methods lock this
 * iterator, so the consumer runs while that lock is held.
 */
package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * This iterator wraps the ExceptionAware iterator and skips elements which raise an exception.
 */
public class ExceptionSkippingIterator<E> implements Iterator<E> {
    private ExceptionAwareIterator<E> mInnerIterator;
    private Consumer<ExceptionAwareIterator.IteratorException> mExceptionConsumer;

    /**
     * One-element read-ahead buffer where null means nothing is buffered, so null elements from
     * the inner iterator are passed over without being counted.
     */
    private E mCurrent;
    private int mSkippedCount;

    public ExceptionSkippingIterator(ExceptionAwareIterator<E> inner){
        this(inner, null);
    }

    public ExceptionSkippingIterator(
        ExceptionAwareIterator<E> inner,
        Consumer<ExceptionAwareIterator.IteratorException> exceptionConsumer)
    {
        mInnerIterator = inner;
        mExceptionConsumer = exceptionConsumer;
    }

    @Override
    public synchronized E next() {
        if(mCurrent == null && !hasNext()){
            throw new NoSuchElementException();
        }

        E next = mCurrent;
        mCurrent = null;

        return next;
    }

    @Override
    public synchronized boolean hasNext() {
        // Retries after every failure, so an inner sequence of a, failure, b yields a then b, with
        // a skipped count of 1.
        while(true){
            try{
                while(mCurrent == null && mInnerIterator.hasNext()){
                    mCurrent = mInnerIterator.next();
                }

                return mCurrent != null;
            }catch(ExceptionAwareIterator.IteratorException e){
                mSkippedCount++;
                if(mExceptionConsumer != null){
                    mExceptionConsumer.accept(e);
                }
            }
        }
    }

    @Override
    public void remove(){
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the count of skipped elements.
     */
    public int getSkippedCount(){
        return mSkippedCount;
    }
}
