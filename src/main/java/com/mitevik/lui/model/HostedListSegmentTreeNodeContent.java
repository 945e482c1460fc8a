/*
 * Declares the list sequence number that a segment tree node's content carries.
 */
package com.mitevik.lui.model;

public interface HostedListSegmentTreeNodeContent extends HostedObjectTreeNodeContentBase
{
    String getListSeqNo();
}
