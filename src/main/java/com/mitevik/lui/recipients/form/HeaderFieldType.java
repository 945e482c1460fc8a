/*
 * Roles a header column can take in a recipients list.
 */
package com.mitevik.lui.recipients.form;

public enum HeaderFieldType
{
	EMAIL,
	NAME,
	STANDARD_MERGE_FIELD,
	ADDITIONAL_MERGE_FIELD,
	IGNORED;
}
