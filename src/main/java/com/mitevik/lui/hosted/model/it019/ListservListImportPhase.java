package com.mitevik.lui.hosted.model.it019;

/**
 * The phases of a list import.
 */
public enum ListservListImportPhase {
    /**
     * Header details have been imported, but not list subscribers.
     */
	HEADER_IMPORTED_SUBSCRIBERS_PENDING,

    /**
     * List subscribers have been imported, but the header has not been put yet.
     */
	SUBSCRIBERS_IMPORTED_HEADER_PUT_PENDING;
}
