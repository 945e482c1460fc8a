/*
 * Base view state for suppression-list pages. It works out the list's number and a display name
 * once, when it is built.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.hosted.model.SuppressionList;

import java.util.ResourceBundle;

public class SuppressionListViewData extends Struts2ViewData
{
    protected int mSuppressionListSeqNo;
    protected String mSuppressionListName;

    public SuppressionListViewData(ResourceBundle bundle, SuppressionList suppressionList)
    {
        super(bundle);

        mSuppressionListSeqNo = suppressionList.getmSeqNo();
        // A number of -1 or less marks the default list. It is shown as the bundle's default-list
        // text inside angle brackets, while 0 and above use the list's own name.
        mSuppressionListName =
            mSuppressionListSeqNo > -1 ?
                suppressionList.getName() :
                "<" + bundle.getString("hosted/suppressionList.msg.defaultSuppressionList") + ">";
    }

    public int getSuppressionListSeqNo()
    {
        return mSuppressionListSeqNo;
    }

    public String getSuppressionListName()
    {
        return mSuppressionListName;
    }
}
