/*
 * Holds the display state of one data source's results: a fixed ID and index, plus a name, colour,
 * visibility and suppression flag that can be changed later. Subclasses supply cloning and
 * ordering by a DataSourceSortOrder, and compareByIndex orders by index.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lui.report.model.DataSourceSortOrder;

import java.awt.Color;
import java.io.Serializable;

public abstract class ReportDataSourceResults implements Serializable {

    private static final long serialVersionUID = 555378886466745638L;

    private final String mDataSourceID;

    private final int mDataSourceIndex;

    private String mName;

    private Color mColor;

    private boolean mVisible;

    private boolean mSuppressed;

    protected ReportDataSourceResults(final String dataSourceID, final int dataSourceIndex, final String name, final Color color, final boolean isVisible) {
        mDataSourceIndex = dataSourceIndex;
        mDataSourceID = dataSourceID;
        mName = name;
        mColor = color;
        mVisible = isVisible;
    }

    /**
     * Copies ID, index, name, colour and visibility. The suppression flag is not copied and starts
     * false.
     */
    protected ReportDataSourceResults(final ReportDataSourceResults source) {
        this(source.getDataSourceID(), source.getDataSourceIndex(), source.mName, source.mColor, source.mVisible);
    }

    public int getDataSourceIndex() {
        return mDataSourceIndex;
    }

    public String getDataSourceID() {
        return mDataSourceID;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setHidden(final boolean hide) {
        mVisible = !hide;
    }

    public boolean isSuppressed() {
        return mSuppressed;
    }

    public void setSuppressed(final boolean suppressed) {
        mSuppressed = suppressed;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String mName) {
        this.mName = mName;
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(final Color mColor) {
        this.mColor = mColor;
    }

    /**
     * Returns -1 when this index is smaller and 1 otherwise, so equal indices also give 1 and the
     * result is never 0.
     */
    protected int compareByIndex(ReportDataSourceResults other) {
        if (mDataSourceIndex < other.getDataSourceIndex()) {
            return -1;
        }

        return 1;
    }

    @Override
    public abstract ReportDataSourceResults clone();

    public abstract int compare(DataSourceSortOrder sortOrder, boolean ascending, ReportDataSourceResults candidate);
}
