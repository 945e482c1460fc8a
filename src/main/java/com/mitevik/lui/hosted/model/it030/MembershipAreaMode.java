package com.mitevik.lui.hosted.model.it030;

/**
 * How a membership area is split into regions.
 */
public enum MembershipAreaMode {

	/**
	 * Membership area uses one large region only
	 */
	SINGLE,
	/**
	 * Membership area uses several regions
	 */
	MULTIPLE,
	/**
	 * Membership area uses the region which originates from legacy (old) layout customizations
	 */
	LEGACY_SINGLE

}
