/*
 * Names the kinds of column position used to describe table columns.
 */
package com.mitevik.lui.hosted.model;

public enum ColumnDescriptionType
{
	FIRST_LIST_USER_COL,
	FIRST_SYSTEM_COL,
	SEQ_NO_COL,
	UEMAIL_COL
}
