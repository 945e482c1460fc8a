/*
 * Holds the sequence number of the node chosen in the copy-source selection tree, passed between
 * the tree page and the copy actions together with the resource bundle.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;

import java.util.ResourceBundle;

public class CopyLayoutCustomizationViewData extends Struts2ViewData
{
    private String mSelectedNodeSeqNo;

    public CopyLayoutCustomizationViewData(ResourceBundle r)
    {
        super(r);
    }

    public String getSelectedNodeSeqNo()
    {
        return mSelectedNodeSeqNo;
    }

    public void setSelectedNodeSeqNo(String pSelectedNodeSeqNo)
    {
        mSelectedNodeSeqNo = pSelectedNodeSeqNo;
    }
}
