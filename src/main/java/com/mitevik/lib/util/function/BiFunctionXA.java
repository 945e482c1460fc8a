package com.mitevik.lib.util.function;

import com.mitevik.lib.struts.InternalServerException;

/**
 * Like BiFunction, but apply may throw InternalServerException, so lambdas need not wrap it.
 */
@FunctionalInterface
public interface BiFunctionXA<T,U,R> {

    /**
     * Applies this function to the given argument.
     *
     * @param t
     *            the function argument
     * @param u
     *            the function argument
     * @return the function result
     */
    public R apply(T t, U u) throws InternalServerException;

}
