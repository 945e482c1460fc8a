/*
 * Whether repeated deliveries allow all duplicates, or suppress them per job or per variants.
 */
package com.mitevik.lui.model.v06;

public enum RepeatedDeliveryDuplicateHandling {
	
	ALLOW_ALL,		//allows all duplicates
	SUPPRESS_FOR_JOB,
	SUPPRESS_FOR_VARIANTS
	
}
