package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.CacheScope;

/**
 * Interface to a table conversion container, that is notified of meaningful events
 */
public interface TableConversionsContainer {

    /**
     * Initialize the variable for the list of all objects requiring recalculation.
     */
    void initListOfObjectRequiringRecalculation() throws InternalServerException;

    /**
     * Stores this conversion to registry.
     */
    void store() throws InternalServerException;

    /**
     * Notification to the container that we should wait before the next entry.
     */
    void waitBeforeNextEntry();

    /**
     * Notification to the container that we are done. A container can delete itself now
     *
     * @param aDoneConversion which calls this
     */
    void doneWithEntry(TableConversionRun aDoneConversion) throws InternalServerException;

    /**
     * Notification to the container that the derived field calculations are done.
     */
    void doneWithDerivedFieldCalculations() throws InternalServerException;

    /**
     * Notification to the container it has been aborted or failed.
     */
    void abortedOrFailed();

    /**
     * @return cache scope where the list is located.
     */
    CacheScope getCacheScope();

}
