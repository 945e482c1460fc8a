/*
 * Adapts a plain iterator into an exception-aware one by passing each element through a processor
 * as it is fetched. Processing is lazy and happens inside next, so a processor failure surfaces
 * only there, as an IteratorException.
 */
package com.mitevik.lib.util;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.function.FunctionXA;

import java.util.Iterator;

/**
 * This iterator processes the element and is
 * capable to throw an IteratorException.
 */
public class ExceptionAwareProcessingIterator<IN, OUT> implements ExceptionAwareIterator<OUT>{
    private Iterator<IN> mWrappedIterator;
    private FunctionXA<IN, OUT> mProcessor;

    public ExceptionAwareProcessingIterator(Iterator<IN> iterator, FunctionXA<IN, OUT> processor){
        mWrappedIterator = iterator;
        mProcessor = processor;
    }

    @Override
    public boolean hasNext() throws IteratorException {
        return mWrappedIterator.hasNext();
    }

    @Override
    public OUT next() throws IteratorException {
        try{
            IN element = mWrappedIterator.next();

            // An InternalServerException from the processor is wrapped, but a
            // NoSuchElementException from the wrapped iterator is not caught and passes through
            // unchanged.
            return mProcessor.apply(element);
        }catch(InternalServerException e){
            throw new IteratorException(e);
        }
    }
}
