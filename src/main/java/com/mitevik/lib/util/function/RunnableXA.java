package com.mitevik.lib.util.function;

import com.mitevik.lib.struts.InternalServerException;

/**
 * Like Runnable, but run may throw InternalServerException, so lambdas need not wrap it.
 */
@FunctionalInterface
public interface RunnableXA {

    /**
     * Runs this operation.
     * <p>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     */
    void run() throws InternalServerException;
}
