/*
 * Buffers an editable message page's title and text, and flags the buffer as changed only when a
 * setter receives a different value.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.HostedImagesView;

public class CustomizationEditBufferMessagePage
    extends CustomizationEditBufferBase
{
    // change flag, set by property setters and reset via setChanged()
    private boolean mChanged;

    private String mMessageTitle;
    private String mMessageText;

    public CustomizationEditBufferMessagePage(
        String pMessageTitle,
        String pMessageText)
    {
        // Constructor values leave the change flag false, so a fresh buffer reports unchanged.
        mMessageTitle = pMessageTitle;
        mMessageText = pMessageText;
    }

    @Override
    public boolean isChanged()
    {
        return mChanged;
    }

    @Override
    public void setChanged(
        boolean pChanged)
    {
        mChanged = pChanged;
    }

    @Override
    public void postProcessHTMLForHostedImagesAfterGetFromModel(
        String pSource,
        HostedImagesView pCidMap)
    {
        // Both texts are replaced by their processed forms, but the change flag is left untouched.
        mMessageTitle = pCidMap.getProcessedSourceAfterGetFromModel(mMessageTitle,pSource);
        mMessageText = pCidMap.getProcessedSourceAfterGetFromModel(mMessageText,pSource);
    }

    public String getMessageTitle()
    {
        return mMessageTitle;
    }

    public void setMessageTitle(
        String pMessageTitle)
    {
        // Setting an equal value leaves the flag as it is; once set, the flag stays true until
        // setChanged(false).
        if(!Util.areObjectsEqual(pMessageTitle, mMessageTitle))
        {
            mMessageTitle = pMessageTitle;
            mChanged = true;
        }
    }

    public String getMessageText()
    {
        return mMessageText;
    }

    public void setMessageText(
        String pMessageText)
    {
        // Same rule as the title: only a different value marks the buffer changed.
        if(!Util.areObjectsEqual(pMessageText, mMessageText))
        {
            mMessageText = pMessageText;
            mChanged = true;
        }
    }
}
