package com.mitevik.lib.debug;

import java.util.logging.Logger;

/**
 * Interface for special debugging test classes. SystemDebugger initializes
 * configured implementations of this interface and disposes them when they
 * are no longer configured.
 */
public interface DebugHook {

    /**
     * Initialize method.
     *
     * @param logger The Logger to use
     */
    void initialize(Logger logger);

    /**
     * Dispose method.
     *
     * @param logger The Logger to use
     */
    void dispose(Logger logger);
}
