package com.mitevik.lui.hosted.model;

/**
 * Interface for any class which stores hosted list tree view information
 */
public interface HostedListWarehouseTreeInfoProvider
{

    public String getListContainerSeqNo();

    public String getListSeqNo();

    /**
     * The segment is numeric, unlike the list and container sequence numbers.
     */
    public long getSegmentSeqNo();

}
