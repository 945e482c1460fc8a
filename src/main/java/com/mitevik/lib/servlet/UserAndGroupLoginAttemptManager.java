/*
 * Login-attempt manager whose entries are keyed by a username with an optional group. Both limits,
 * the number of failed logins allowed and the lock time in minutes, are fetched from the remote
 * account validator on each call. Neither limit depends on the key, so every user and group gets
 * the same values. A RemoteException from the validator is rethrown wrapped in a
 * ZXRemoteException.
 */
package com.mitevik.lib.servlet;

import com.mitevik.hub.AccountValidatorRemote;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.Util;

import java.rmi.RemoteException;

public class UserAndGroupLoginAttemptManager extends
    LoginAttemptManager<UserAndGroupLoginAttemptManager.LUIUserGroupKey>
{
    /**
     * Set once in the constructor and used for every limit lookup.
     */
    private final AccountValidatorRemote mAccountValidator;

    public UserAndGroupLoginAttemptManager(AccountValidatorRemote inAccountValidator)
    {
        mAccountValidator = inAccountValidator;

        initLoginAttemptInfo();
    }

    @Override
    public int getAllowedLoginAttempts(LUIUserGroupKey inUserKey)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            return mAccountValidator.getMaxNumberOfUnsuccessfullLogins();
        }
        catch(RemoteException re)
        {
            throw new ZXRemoteException(re);
        }
    }

    @Override
    public int getLoginLockTimeMinutes(LUIUserGroupKey inUserKey)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            return mAccountValidator.getLoginLockTimeMinutes();
        }
        catch(RemoteException re)
        {
            throw new ZXRemoteException(re);
        }
    }

    /**
     * Identifies one user, optionally within a group; the username must not be null because
     * hashCode calls it directly, while the group may be null.
     */
    public static class LUIUserGroupKey implements LoggingAwareObject
    {
        public final String mUsername, mGroup;

        public LUIUserGroupKey(String inUsername, String inGroup)
        {
            mUsername = inUsername;
            mGroup = inGroup;
        }

        @Override
        public StringBuilder appendLogMessagePart(StringBuilder inBuilder)
        {
            inBuilder.append("Username ").append(mUsername);
            // Gives "Username u1, Group g1", or just "Username u1" when there is no group.
            if (mGroup != null)
                inBuilder.append(", Group ").append(mGroup);
            return inBuilder;
        }

        @Override
        public int hashCode()
        {
            // With username "a" (hash 97) and no group this is 291; with group "b" (hash 98) it
            // becomes 389.
            return 3 * mUsername.hashCode() + (mGroup != null ? mGroup.hashCode() : 0);
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof LUIUserGroupKey))
                return false;

            LUIUserGroupKey lKey = (LUIUserGroupKey)o;
            return Util.areObjectsEqual(mUsername, lKey.mUsername) &&
                Util.areObjectsEqual(mGroup, lKey.mGroup);
        }
    }
}
