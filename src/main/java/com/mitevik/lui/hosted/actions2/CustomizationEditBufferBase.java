package com.mitevik.lui.hosted.actions2;

import com.mitevik.lui.model.HostedImagesView;

/**
 * Shared change tracking and hosted-image post-processing for the customization edit buffers.
 */
public abstract class CustomizationEditBufferBase
{
    /**
     * Always false here; subclasses may override it.
     */
    public boolean isExpertMode()
    {
        return false;
    }

    /**
     * Tells whether the buffered content has been changed.
     *
     * @return <code>true</code> iff the buffer is marked as changed
     */
    public abstract boolean isChanged();

    /**
     * Setter of changed-state for all buffered parts.
     *
     * @param changed desired changed-state value
     */
    public abstract void setChanged(
        boolean changed);

    /**
     * Post-processes the buffered HTML content for hosted images after it has been taken from the model.
     *
     * @param pSource source passed on to the hosted images view
     * @param pCidMap hosted images view used for processing
     */
    public abstract void postProcessHTMLForHostedImagesAfterGetFromModel(
        String pSource,
        HostedImagesView pCidMap);
}
