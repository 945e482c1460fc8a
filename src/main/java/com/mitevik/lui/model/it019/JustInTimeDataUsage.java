package com.mitevik.lui.model.it019;

/**
 * Indicates when just-in-time data import is being used.
 */
public enum JustInTimeDataUsage {
	/**
	 * Two usages; adding a constant shifts the ordinals of any constants after it.
	 */
	RECIPIENTS,
	HOSTED_DATA_IMPORTER;
}
