package com.mitevik.lui.hosted.model.it030;

/**
 * Chosen per import in SuppressionListImportSettings, where ADD is the default.
 */
public enum SuppressionListUpdateType
{
	//
	// Constants
	//

	/**
	 * Add addresses found in the imported data to the suppression list without removing any existing addresses.
	 */
	ADD,

	/**
	 * Replace the suppression list with addresses found in the imported data. Any addresses which are not contained
	 * in the imported data will be removed from the suppression list.
	 */
	REPLACE,

	/**
	 * Delete the addresses found in the imported data from the suppression list.
	 */
	DELETE;
}
