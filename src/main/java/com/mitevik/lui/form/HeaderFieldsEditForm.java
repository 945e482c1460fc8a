/*
 * Holds a form's header fields and the index of the selected one, and derives from that array the
 * merge field names of the email and name columns and whether the header mapping is complete.
 */
package com.mitevik.lui.form;

import com.mitevik.lui.recipients.form.HeaderFieldBean;
import com.mitevik.lui.recipients.form.HeaderFieldType;

public interface HeaderFieldsEditForm
{
	/**
	 * Index-based header field selection (in the table).
	 */
	void setSelectedHeaderFieldIndex(int index);
	int getSelectedHeaderFieldIndex();

	/**
	 * @return The array of header fields that have been assigned, or <code>null</code>.
	 */
	HeaderFieldBean[] getHeaderFields();

	/**
	 * @return The selected header field, or null if nothing is selected.
	 */
	HeaderFieldBean getSelectedHeaderField();
	
	/**
	 * Returns the merge field name of the first EMAIL header, or an empty string when the array is
	 * null or has none.
	 */
	default String getEmailColumnName()
	{
		if (getHeaderFields() == null) return "";
		for (final HeaderFieldBean headerFieldBean : getHeaderFields()) {
			if (headerFieldBean.getFieldType() == HeaderFieldType.EMAIL) return headerFieldBean.getMergeFieldName();
		}
		return "";
	}

	/**
	 * Same search as for the email column, but for the first NAME header.
	 */
	default String getNameColumnName()
	{
		if (getHeaderFields() == null) return "";
		for (final HeaderFieldBean headerFieldBean : getHeaderFields()) {
			if (headerFieldBean.getFieldType() == HeaderFieldType.NAME) return headerFieldBean.getMergeFieldName();
		}
		return "";
	}

	default boolean isHeadersComplete()
	{
		boolean hasEmail = false;
		int numName = 0;
		
		final HeaderFieldBean[] headerFields = getHeaderFields();
		if (headerFields == null) {
			return false;
		}
		
		for (final HeaderFieldBean header : headerFields) {
			// Any header with an empty merge field name makes the set incomplete, whatever its
			// type.
			if (header.getMergeFieldName().isEmpty()) {
				return false;
			}
			if (header.getFieldType() == HeaderFieldType.NAME) {
				numName++;
			} else if (header.getFieldType() == HeaderFieldType.EMAIL) {
				// A second EMAIL header fails at once.
				if (hasEmail) {
					return false;
				} else {
					hasEmail = true;
				}
			}
		}
		
		// Needs exactly one EMAIL and at most one NAME header; EMAIL plus two NAME headers gives
		// false, and an empty array gives false.
		return hasEmail && numName < 2;
	}

}
