/*
 * Report data source result that carries one numeric value. It is copied through the copy
 * constructor, can be scaled by a factor, and is sorted by value, with the index breaking ties.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lui.report.model.DataSourceSortOrder;

import java.awt.Color;

public class SingleValueDataSourceResults extends ReportDataSourceResults {

    private static final long serialVersionUID = -5147619683663797911L;

    public double mValue;

    public SingleValueDataSourceResults(int aIndex, String aTitle, String aName, Color aColor, boolean aIsTemporary, double aValue) {
        super(aTitle, aIndex, aName, aColor, aIsTemporary);

	mValue = aValue;
    }

    protected SingleValueDataSourceResults(SingleValueDataSourceResults aResults) {
	super(aResults);

	mValue = aResults.mValue;
    }

    /**
     * Multiplies by the factor as given, so 0.25 turns 80 into 20; there is no division by 100.
     */
    protected void baseOnPercentage(double aPercentage) {
	mValue = mValue * aPercentage;
    }

    /**
     * Sorts by value in either direction, and ties or any other sort order fall back to
     * compareByIndex; aC2 must be a SingleValueDataSourceResults, or the cast throws
     * ClassCastException.
     */
    @Override
    public int compare(final DataSourceSortOrder aSortOrder, final boolean aReportUseVolumeSplits, final ReportDataSourceResults aC2) {
	SingleValueDataSourceResults c2 = (SingleValueDataSourceResults)aC2;
	if (aSortOrder == DataSourceSortOrder.VALUE_ASCENDING) {
	    if (mValue < c2.mValue)
		return -1;
	    if (mValue > c2.mValue)
		return 1;
	    return compareByIndex(aC2);
	} else if (aSortOrder == DataSourceSortOrder.VALUE_DESCENDING) {
	    if (mValue < c2.mValue)
		return 1;
	    if (mValue > c2.mValue)
		return -1;
	    return compareByIndex(aC2);
	}
	return compareByIndex(aC2);
    }

    @Override
    public ReportDataSourceResults clone() {
	return new SingleValueDataSourceResults(this);
    }
}
