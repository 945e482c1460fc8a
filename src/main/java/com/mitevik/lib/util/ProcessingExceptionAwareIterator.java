/*
 * Turns an iterator of IN values into one of OUT values by taking each element from the wrapped
 * iterator and running it through the processor only when next is called. hasNext simply
 * delegates, so nothing is consumed or processed early.
 */
package com.mitevik.lib.util;

import com.mitevik.lib.struts.InternalServerException;

public class ProcessingExceptionAwareIterator<IN, OUT>
        implements ExceptionAwareIterator<OUT>
{
    private ExceptionAwareIterator<IN> mWrappedIterator;
    private ExceptionAwareFunction<IN, OUT> mProcessor;


    public ProcessingExceptionAwareIterator(ExceptionAwareIterator<IN> wrappedIterator, ExceptionAwareFunction<IN, OUT> processor) {
        mWrappedIterator = wrappedIterator;
        mProcessor = processor;
    }


    public boolean hasNext() throws ExceptionAwareIterator.IteratorException {
        return mWrappedIterator.hasNext();
    }


    public OUT next() throws ExceptionAwareIterator.IteratorException {
        try {
            IN wrappedNext = mWrappedIterator.next();
            return mProcessor.apply( wrappedNext );
        }
        catch (InternalServerException e) {
            throw new IteratorException( e );
        }
    }

}
