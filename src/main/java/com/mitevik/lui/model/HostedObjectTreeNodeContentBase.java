package com.mitevik.lui.model;

/** A tree node that contains a list container information. */
public interface HostedObjectTreeNodeContentBase
{
    String getListContainerSeqNo();
}
