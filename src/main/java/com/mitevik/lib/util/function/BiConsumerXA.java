package com.mitevik.lib.util.function;

import com.mitevik.lib.struts.InternalServerException;

/**
 * Like BiConsumer, but accept may throw InternalServerException, so lambdas need not wrap it.
 */
@FunctionalInterface
public interface BiConsumerXA<T, U> {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t
     *            the first input argument
     * @param u
     *            the second input argument
     */
    void accept(T t, U u) throws InternalServerException;
}
