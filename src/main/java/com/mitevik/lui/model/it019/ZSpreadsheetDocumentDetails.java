/*
 * Holds a spreadsheet document's type and optional sheet name as a serializable, cloneable value
 * whose equality and hash depend on both fields.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;

import java.io.Serializable;

/** spreadsheet document: type and sheet name */
public class ZSpreadsheetDocumentDetails implements Serializable, Cloneable
{
	/** serial ID */
	private static final long serialVersionUID = 1272265870165659915L;

	/** type, {@code not null} */
	public final SpreadsheetDocumentType mType;
	/** sheet name, may be {@code null} */
	public final String mSheetName;

	/** cstr */
	public ZSpreadsheetDocumentDetails(final SpreadsheetDocumentType type, final String sheetName)
	{
		assert type != null : "Type may not be null";
		mType = type;
		mSheetName = sheetName;
	}

	// operations --------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public ZSpreadsheetDocumentDetails clone()
	{
		// Builds a new instance from the same type and sheet-name references, so no
		// CloneNotSupportedException can arise.
		return new ZSpreadsheetDocumentDetails(mType, mSheetName);
	}

	/** per value */
	@Override
	public boolean equals(final Object object)
	{
		if (this == object)
		{
			return true;
		}
		if (object == null || !(object instanceof ZSpreadsheetDocumentDetails))
		{
			return false;
		}
		// The type must be the same instance, while sheet names compare null-safely, so two null
		// names are equal.
		return mType == ((ZSpreadsheetDocumentDetails) object).mType && Util.areObjectsEqual(mSheetName, ((ZSpreadsheetDocumentDetails) object).mSheetName);
	}

	/** per value */
	@Override
	public int hashCode()
	{
		// A null sheet name adds 0, matching equals treating two nulls as equal.
		return 31 * mType.hashCode() + (mSheetName == null ? 0 : mSheetName.hashCode());
	}

}
