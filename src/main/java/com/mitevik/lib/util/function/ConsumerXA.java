package com.mitevik.lib.util.function;

import com.mitevik.lib.struts.InternalServerException;

/**
 * Like Consumer, but accept may throw InternalServerException, so lambdas need not wrap it.
 */
@FunctionalInterface
public interface ConsumerXA<T> {

    /**
     * Performs this operation on the given argument.
     *
     * @param t
     *            the input argument
     */
    void accept(T t) throws InternalServerException;
}
