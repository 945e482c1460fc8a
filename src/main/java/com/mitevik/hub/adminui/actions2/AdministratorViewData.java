package com.mitevik.hub.adminui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;

import java.util.ResourceBundle;

/**
 * The input of the administrator edit page: the administrator's sequence number (-1 when a new
 * one is created), the entered name, and the change time of the administrator object the page was
 * built from (Administrator.applyChanges rejects the edit when the object changed since).
 */
public class AdministratorViewData
    extends
        Struts2ViewData {

    private int mSeqNo = -1;

    private String mUserName;

    private long mLastChangeTime;

    public AdministratorViewData(
        final ResourceBundle bundle
    ) {
        super(bundle);
    }

    public int getSeqNo() {
        return mSeqNo;
    }

    public void setSeqNo(int mSeqNo) {
        this.mSeqNo = mSeqNo;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public long getLastChangeTime() {
        return mLastChangeTime;
    }

    public void setLastChangeTime(long mLastChangeTime) {
        this.mLastChangeTime = mLastChangeTime;
    }
}
