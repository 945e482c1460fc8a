package com.mitevik.lib.util.function;

import com.mitevik.lib.struts.InternalServerException;

/**
 * Like Supplier, but get may throw InternalServerException, so lambdas need not wrap it.
 */
@FunctionalInterface
public interface SupplierXA<T> {

    /**
     * Gets a result.
     *
     * @return a result
     */
    T get() throws InternalServerException;
}
