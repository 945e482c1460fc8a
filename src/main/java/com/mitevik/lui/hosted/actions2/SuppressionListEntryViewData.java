/*
 * Holds the view state for editing one suppression-list entry, on top of the list name and number
 * kept by the base class. It also remembers the address that was cleared most recently, and
 * whether the current user is an admin.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

public class SuppressionListEntryViewData extends SuppressionListViewData
{
    private SuppressionList mSuppressionList;

    private String mAddress;
    private String mPreviousAddress;
    private boolean mAddressWasAlreadyOnSuppressionList;

    private boolean mAdmin;

    public SuppressionListEntryViewData(User user, SuppressionList suppressionList, ResourceBundle bundle)
    {
        super(bundle, suppressionList);
        mSuppressionList = suppressionList;
        // Admin status is read once here, so later changes to the user's rights do not show in
        // this object.
        mAdmin = user.isAdmin();
    }

    public SuppressionList getSuppressionList()
    {
        return mSuppressionList;
    }

    public String getAddress()
    {
        return mAddress;
    }

    /**
     * Setting a non-null address forgets the previous one. For example, after setAddress("a") then
     * setAddress(null), the previous address is "a". A second setAddress(null) sets it to null,
     * because the current address is already null by then.
     */
    public void setAddress(String address)
    {
        // when the address is cleared, remember the one that was there before
        if (address == null)
        {
            mPreviousAddress = mAddress;
        }
        else
        {
            mPreviousAddress = null;
        }
        mAddress = address;
    }

    public String getPreviousAddress()
    {
        return mPreviousAddress;
    }

    public boolean isAddressWasAlreadyOnSuppressionList()
    {
        return mAddressWasAlreadyOnSuppressionList;
    }

    public void setAddressWasAlreadyOnSuppressionList(boolean addressWasAlreadyOnSuppressionList)
    {
        mAddressWasAlreadyOnSuppressionList = addressWasAlreadyOnSuppressionList;
    }

    public boolean isAdmin()
    {
        return mAdmin;
    }
}
