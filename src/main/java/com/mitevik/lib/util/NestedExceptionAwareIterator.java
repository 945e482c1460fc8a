package com.mitevik.lib.util;

import java.util.NoSuchElementException;

/**
 * An iterator for maximum flexible representation of values in a collection.
 * Unless this iterator is needed use simple java-native iterators or their exception-aware wrappers
 * <p/>
 * Imagine a collection that has the following structure of elements: {i {n {k {m1, m2, m3}}}}.
 * Accordingly this collection must be iterated, and elements {m1, m2, m3} should be provided like sequence <m1 m2 m3>.
 * That can be done with this iterator and it's producer.
 *
 *
 * <OUTERINFO_T> type of outer element
 * <INNERINFO_T> type of inner element
 * <E> final element type
 */
public class NestedExceptionAwareIterator<OUTERINFO_T, INNERINFO_T, E>
    implements ExceptionAwareIterator<E>
{
    /**
     * A mapper of nested structure
     *
     * @param <PROD_OUTINFO_T> type of outer element
     * @param <PROD_ININFO_T> type of inner element
     * @param <PROD_E> final element type
     */
    public static interface Producer<PROD_OUTINFO_T, PROD_ININFO_T, PROD_E>{
        /**
         * Called once, from the constructor.
         */
        public ExceptionAwareIterator<PROD_OUTINFO_T> produceMainIterator() throws Exception;

        /**
         * Called for each outer element as iteration reaches it. An empty or null result is
         * skipped.
         */
        public ExceptionAwareIterator<PROD_ININFO_T> produceNextInnerIterator(PROD_OUTINFO_T prevInfo) throws Exception;

        /**
         * Returning null skips that inner element.
         */
        public PROD_E produceValue(PROD_ININFO_T is) throws Exception ;
    }
    /**
     * Wrapper over a singly-nested iterator
     *
     * @param nestedIterator iterator over the inner iterators
     * @param <ININFO_T> element type of the inner iterators
     * @return iterator over all elements of the inner iterators in sequence
     */
    public static <ININFO_T> NestedExceptionAwareIterator<ExceptionAwareIterator<ININFO_T>, ININFO_T, ININFO_T> getSimpleInstance(
        final ExceptionAwareIterator<ExceptionAwareIterator<ININFO_T>> nestedIterator
    ) {
        // The outer elements are themselves the inner iterators, and values pass through
        // unchanged.
        Producer<ExceptionAwareIterator<ININFO_T>,ININFO_T, ININFO_T> zProducer =
            new Producer<ExceptionAwareIterator<ININFO_T>,ININFO_T, ININFO_T>(){
                @Override
                public ExceptionAwareIterator<ExceptionAwareIterator<ININFO_T>> produceMainIterator() throws Exception {
                    return nestedIterator;
                }

                @Override
                public ExceptionAwareIterator<ININFO_T> produceNextInnerIterator(ExceptionAwareIterator<ININFO_T> prevInfo) throws Exception {
                    return prevInfo;
                }

                @Override
                public ININFO_T produceValue(ININFO_T is) throws Exception {
                    return is;
                }
            };
        try {
            return new NestedExceptionAwareIterator<ExceptionAwareIterator<ININFO_T>, ININFO_T, ININFO_T>(zProducer);
        } catch (ExceptionAwareIterator.IteratorException e){
            // The constructor throws only when produceMainIterator throws, and this producer just
            // returns.
            throw new Error();
        }
        
    }
    private Producer<OUTERINFO_T, INNERINFO_T, E> mProducer;
    private ExceptionAwareIterator<OUTERINFO_T> mOuterIterator;
    private ExceptionAwareIterator<INNERINFO_T> mInnerIterator;
    /**
     * Holds one value read ahead; null means nothing is pending, so a null can never be delivered
     * as an element.
     */
    private E mNext;

    public NestedExceptionAwareIterator(
        Producer<OUTERINFO_T, INNERINFO_T, E> producer
    ) throws ExceptionAwareIterator.IteratorException {
        mProducer = producer;
        try {
            mOuterIterator = mProducer.produceMainIterator();
        } catch (Exception e){
            throw new ExceptionAwareIterator.IteratorException(e);
        }
    }

    @Override
    public boolean hasNext() throws IteratorException {
        // When a value is already buffered it is returned without advancing. Each empty inner
        // iterator or null value costs one more recursive call, so stack depth grows with long
        // runs of them.
        if(mNext == null){
            if(mInnerIterator == null || !mInnerIterator.hasNext()){
                // Inner iterator is depleted
                if (mOuterIterator.hasNext()){
                    // There is still something to iterate
                    OUTERINFO_T outerInfo = mOuterIterator.next();
                    try {
                        mInnerIterator = mProducer.produceNextInnerIterator(outerInfo);
                    } catch (Exception e){
                        // The outer element is already consumed here, so a later hasNext moves on
                        // to the next one.
                        throw new ExceptionAwareIterator.IteratorException(e);
                    }
                    return hasNext(); // Fall deeper to try the new inner iterator
                }
            } else {
                // Inner iterator exists and still have something inside
                INNERINFO_T innerInfo = mInnerIterator.next();
                try {
                    mNext = mProducer.produceValue(innerInfo);
                } catch (Exception e){
                    throw new ExceptionAwareIterator.IteratorException(e);
                }
                if(mNext == null){
                    return hasNext(); // Need to try again
                }
            }
        }
        return mNext != null;
    }

    @Override
    public E next() throws IteratorException {
        if(hasNext()){
            E next = mNext;
            mNext = null;
            return next;
        } else {
            // Unchecked, so it is not wrapped in IteratorException.
            throw new NoSuchElementException("No more elements");
        }
    }
}
