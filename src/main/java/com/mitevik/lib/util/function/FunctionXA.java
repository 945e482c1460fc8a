package com.mitevik.lib.util.function;

import com.mitevik.lib.struts.InternalServerException;

/**
 * Like Function, but apply may throw InternalServerException, so lambdas need not wrap it.
 */
@FunctionalInterface
public interface FunctionXA<T, R> {

    /**
     * Applies this function to the given argument.
     *
     * @param t
     *            the function argument
     * @return the function result
     */
    R apply(T t) throws InternalServerException;

}
