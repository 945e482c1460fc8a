/*
 * Two hosted object kinds, each with the byte value that identifies it in catalog table rows.
 */
package com.mitevik.lui.db;

public enum HostedObjectType {
	LIST_CONTAINER((byte) 0),
	HOSTED_LIST((byte) 1);

	public final byte mCatalogTableRowValue;

	private HostedObjectType(byte catalogTableRowValue) {
		mCatalogTableRowValue = catalogTableRowValue;
	}
}
