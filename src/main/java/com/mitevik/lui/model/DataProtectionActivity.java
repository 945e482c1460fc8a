/*
 * Base for data protection activities in a servlet session: the constructor captures the session's
 * resource bundle, the acting user, an address and a timestamp formatted once at creation.
 * getScopesIterator yields what to scan, either the current user alone or every group and user
 * account the account validator reports. StringLongComparableKey gives subclasses a sort key
 * ordered by number, then text.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.AccountValidatorRemote;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Common part of data protection activities.
 */
public class DataProtectionActivity {
    protected final LUIResources mBundle;
    protected final HttpSession mSession;
    protected final String mAddress;
    protected final String mExecuteTimestamp;
    protected final User mCurrentUser;

    public DataProtectionActivity(
            HttpSession session,
            User currentUser,
            String address) {
        mSession = session;
        // Formatted with the session's settings at construction, so every later
        // getExecuteTimestamp call returns the same start time.
        mExecuteTimestamp = DateUtil.getDateTimeString(System.currentTimeMillis(), mSession);
        mCurrentUser = currentUser;
        mAddress = address;
        mBundle = LUIMain.getBundle(mSession);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getExecuteTimestamp() {
        return mExecuteTimestamp;
    }

    /**
     * Groups and users to scan.
     */
    protected Iterator<CacheScope> getScopesIterator() throws ZXObjectStoreException, ZXRemoteException {
        Iterator<CacheScope> scopesIterator;
        try{
            // admins scan all groups and users, other users only themselves
            if (!mCurrentUser.isAdmin()) {
                // Wraps the current user as the single scope; the raw OneElementIterator is used
                // unchecked as an Iterator of CacheScope.
                scopesIterator = new OneElementIterator(mCurrentUser);
            } else {
                AccountValidatorRemote accountValidatorRemote = LUIMain.getAccountValidator();
                Vector<CacheScope> scopes = new Vector<>();
                // Groups are added first, then user accounts, so callers see all group scopes
                // before any user scope.
                Vector<GroupInfoBase> groups = accountValidatorRemote.getGroups();
                for (GroupInfoBase group: groups) {
                    scopes.add(new CacheScope(group));
                }
                // Each account returned for the null group argument becomes a scope keyed by its
                // sequence number.
                Vector<UserAccount> userAccounts = accountValidatorRemote.getAccountsInGroup(null);
                for (UserAccount userAccount: userAccounts) {
                    scopes.add(new CacheScope(userAccount.getmSeqNo()));
                }
                scopesIterator = scopes.iterator();
            }
        } catch(RemoteException e2) {
            // Remote call failures from the validator surface as ZXRemoteException, the type this
            // method declares.
            throw new ZXRemoteException(e2);
        }
        return scopesIterator;
    }


    /**
     * Key with string and long parts and order by long ascending, string ascending
     */
    protected static class StringLongComparableKey implements Comparable<StringLongComparableKey> {
        protected final String mStringKeyPart;
        private final long mLongKeyPart;

        /**
         * Create key
         */
        StringLongComparableKey(String stringKeyPart, long longKeyPart) {
            mStringKeyPart = stringKeyPart;
            mLongKeyPart = longKeyPart;
        }

        /**
         * Compares the long parts first and the strings only on a tie: ("b", 1) sorts before ("a",
         * 2), and ("a", 5) before ("b", 5). A null string part throws NullPointerException when
         * the long parts are equal.
         */
        @Override
        public int compareTo(StringLongComparableKey otherKey) {
            int longCompareResult = Long.compare(mLongKeyPart, otherKey.mLongKeyPart);
            if (longCompareResult != 0) {
                return longCompareResult;
            } else {
                return mStringKeyPart.compareTo(otherKey.mStringKeyPart);
            }
        }
    }
}
