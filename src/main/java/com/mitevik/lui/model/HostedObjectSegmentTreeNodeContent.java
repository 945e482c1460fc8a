/*
 * Declares the list and segment sequence numbers held by a segment tree node.
 */
package com.mitevik.lui.model;

public interface HostedObjectSegmentTreeNodeContent
{
    String getListSeqNo();

    long getSegmentSeqNo();
}
