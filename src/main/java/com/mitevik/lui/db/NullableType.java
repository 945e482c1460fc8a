/*
 * Whether a column accepts missing values: AS_NULL and AS_EMPTY_STRING are nullable, NO is not.
 */
package com.mitevik.lui.db;

public enum NullableType {
	NO(false),
	AS_NULL(true),
	AS_EMPTY_STRING(true);

	public final boolean mIsNullable;

	NullableType(boolean isNullable) {
		mIsNullable = isNullable;
	}
}
