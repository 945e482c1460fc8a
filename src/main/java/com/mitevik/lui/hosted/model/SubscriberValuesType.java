package com.mitevik.lui.hosted.model;

/**
 * Subscriber details types used by some methods in ListContainer and HostedListBase.
 *
 * The type returned, however, is a common class, and you should always pay close
 * attention when coding against the end-results of these methods as to whether
 * you're handling all fields of the list or just the subset of fields that are
 * user-defined. Make sure you handle system columns!
 */
public enum SubscriberValuesType {

	/**
	 * All user values of the subscriber.
	 */
	USER_ALL,



	/**
	 * Single user value. When called on a ListContainer, the first
	 * column is the subscriber address.
	 */
	USER_SINGLE,



	/**
	 * System values.
	 */
	SYSTEM,



	/**
	 * Shorthand for "all values, basically".
	 */
	ALL,
}
