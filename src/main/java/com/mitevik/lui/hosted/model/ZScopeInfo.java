/*
 * Describes whom an operation applies to, built from a user account: the account's group if it has
 * one, otherwise the user's own name and sequence number. Equality and hashing use only the user
 * name and the group.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.Objects;

public class ZScopeInfo implements Serializable
{
    public final String mUsername;

    public final String mUserSeqNo;

    public final String mGroupName;

    public final String mGroup;

    private static final long serialVersionUID = -8252491434701201536L;

    /**
     * Creates a scope for the given user, or for the user's group if the user belongs to one.
     *
     * @param pUser user
     */
    public ZScopeInfo(UserAccount pUser)
    {
        // A group takes precedence. When a group is set, the user fields stay null, so scopes
        // built from different members of the same group compare equal.
        if (pUser.getmGroup() != null)
        {
            mUsername = null;
            mUserSeqNo = null;
            mGroupName = pUser.getmGroupName();
            mGroup = pUser.getmGroup();
        }
        else
        {
            mUsername = pUser.getmUserName();
            mUserSeqNo = String.valueOf(pUser.getmSeqNo());
            mGroupName = null;
            mGroup = null;
        }
    }

    @Override
    public boolean equals(Object pObj)
    {
        // mUserSeqNo and mGroupName are not compared, and hashCode hashes the same two fields as
        // this method so the two stay consistent.
        return ((pObj instanceof ZScopeInfo)
                && Util.areObjectsEqual(mUsername, ((ZScopeInfo) pObj).mUsername)
                && Util.areObjectsEqual(mGroup, ((ZScopeInfo) pObj).mGroup));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mUsername, mGroup);
    }
}
