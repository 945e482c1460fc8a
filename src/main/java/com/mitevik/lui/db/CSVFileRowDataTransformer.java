package com.mitevik.lui.db;

import com.mitevik.lib.struts.InternalServerException;

import java.util.Vector;

/**
 * This class will let you customize the transformation of row data in a CSV file.
 */
public abstract class CSVFileRowDataTransformer {

	/**
	 * Defaults pass every row through unchanged: all rows are accepted, the column count stays the
	 * same, and each value is returned as read.
	 */
	public int getTransformedSize(Vector<String> row) {
		return row.size();
	}

	public boolean isRowAccepted(Vector<String> row) {
		return true;
	}

	public String getTransformedValue(Vector<String> row, int columnIndex) throws InternalServerException {
		return row.get(columnIndex);
	}
}
