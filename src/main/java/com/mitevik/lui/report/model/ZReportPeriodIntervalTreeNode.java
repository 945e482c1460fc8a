/*
 * Builds a balanced binary tree over a range of interval indices, where each inner node splits at
 * one border value, and renders it through toString as nested SQL case expressions that yield the
 * interval index for a timestamp column. buildIntervalTree is the entry point, and the two
 * package-private constructors only wire the nodes together.
 */
package com.mitevik.lui.report.model;

import java.util.Vector;

/**
 * Binary tree over the interval borders; its string form is a nested SQL case expression
 * that maps a timestamp column to the index of the interval it falls into.
 */
public class ZReportPeriodIntervalTreeNode
{
    // -1 if not a leaf
    private int mIndex=-1;
    // 0 if leaf
    private long mTo = 0;
    private ZReportPeriodIntervalTreeNode mLeft;
    private ZReportPeriodIntervalTreeNode mRight;
    private String mTimestampColumnName;

    ZReportPeriodIntervalTreeNode(int index)
    {
        mTo =0;
        mIndex = index;
        mLeft = null;
        mRight = null;
    }    
    
    ZReportPeriodIntervalTreeNode(long lTo, ZReportPeriodIntervalTreeNode left, ZReportPeriodIntervalTreeNode right, String timestampColumnName)
    {
        mTo = lTo;
        mIndex = -1;
        mLeft = left;
        mRight = right;
        mTimestampColumnName = timestampColumnName;
    }
    
    /**
     * Requires iLeft <= iRight and ascending borders, and reads only borders[iLeft..iRight-1]. For
     * example, 0..2 with column c gives "case when c < b1 then case when c < b0 then 0 else 1 end
     * else 2 end".
     */
    public static ZReportPeriodIntervalTreeNode buildIntervalTree(Vector<Long> buildingBlockBorders, int iLeft, int iRight, String timestampColumnName)
    {
        int mid = (((iRight-iLeft) / 2)+iLeft);
        if (mid==iLeft && mid==iRight)
        {
            return new ZReportPeriodIntervalTreeNode(mid);
        }
        long to = buildingBlockBorders.get(mid);
        // Index mid goes to the left half, so values below borders[mid] map to indices iLeft..mid.
        ZReportPeriodIntervalTreeNode left = buildIntervalTree(buildingBlockBorders, iLeft, mid, timestampColumnName);
        ZReportPeriodIntervalTreeNode right = buildIntervalTree(buildingBlockBorders, mid+1, iRight, timestampColumnName);
        return new ZReportPeriodIntervalTreeNode(to, left, right, timestampColumnName);
    }

    
    @Override
    public String toString()
    {
        // A leaf prints only its index, which is why the leaf constructor needs no column name.
        return 
            mIndex>-1
            ? String.valueOf(mIndex)
            : "case when "+ this.mTimestampColumnName + " < "+String.valueOf(this.mTo)+" then "+this.mLeft+" else "+this.mRight + " end";
    }
    
}
