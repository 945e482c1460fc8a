package com.mitevik.lui.model;

/**
 * Possible results of a triggered action
 *
 **/
public enum TriggeredActionResult {

    /**
     * The action was completed successfully
     */
    OK,

    /**
     * The action was already running
     */
    WAS_RUNNING,

    /**
     * The action failed
     */
    FAILED,

    /**
     * The action was not entirely executed
     */
    INCOMPLETELY_EXECUTED
}
