package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it030.HostedListBase;

/**
 * Identifies a tree node's list by its sequence number and that of its container.
 */
public interface HostedListBaseTreeNodeContent
{
    public String getListSeqNo();

    public String getListContainerSeqNo();

    /**
     * Updates the data which is stored for this handler. This should be called every time related data in {@link HostedListBase} is updated.
     *
     * @param input data is read from here (must not be null)
     */
    public void update(HostedListBase input);
}
