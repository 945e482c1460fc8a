package com.mitevik.hub;

import com.mitevik.lib.io.ZXObjectStoreException;

/**
 * Wrapper for HUBSystemStatisticsProviderImpl, exposing only methods local to RegistryHub
 * 
 *
 */
public interface HUBSystemStatisticsCollector {

	/**
	 * Add a request to the system statistics.
	 * 
	 * @param inResponseTime time for which the request was processed.
	 */
	void addRequest(long inResponseTime);

	/**
	 * Store request statistics in the HUB Registry.
	 */
	void storeRequestStatistics() throws ZXObjectStoreException;

}
