/*
 * A serializable key that names a result table by its type, data source index and table index.
 * equals and hashCode both use these three final fields.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

public class ZResultTableID implements Serializable {

	static final long serialVersionUID = -6932233959412154244L;

	public final ResultTableType mResultTableType;
	public final int mDatasourceIndex;
	public final int mTableIndex;

	public ZResultTableID(ResultTableType pResultTableType, int pDatasourceIndex, int pTableIndex) {
		
		mResultTableType = pResultTableType;
		mDatasourceIndex = pDatasourceIndex;
		mTableIndex = pTableIndex;
	}
	
	@Override
	public int hashCode() {
		
		// Adds the type name's hash to the indexes weighted 3 and 5; for example, indexes 2 and 1
		// add 6 + 5 = 11. Objects that equals treats as equal share all three fields, so their
		// hashes match.
		return mResultTableType.toString().hashCode() + 3 * mDatasourceIndex + 5 * mTableIndex;
	}
	
	@Override
	public boolean equals(Object pObject) {
		
		if (!(pObject instanceof ZResultTableID)) {
			return false;
		}
		
		ZResultTableID other = (ZResultTableID)pObject;
		
		return
			   (other.mResultTableType == this.mResultTableType)
			&& (other.mDatasourceIndex == this.mDatasourceIndex)
			&& (other.mTableIndex == this.mTableIndex)
			;
	}
}
