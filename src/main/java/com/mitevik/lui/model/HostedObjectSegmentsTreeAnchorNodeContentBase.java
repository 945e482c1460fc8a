/*
 * Declares the list container sequence number held by a segments anchor node.
 */
package com.mitevik.lui.model;

public interface HostedObjectSegmentsTreeAnchorNodeContentBase
{
    String getListContainerSeqNo();
}
