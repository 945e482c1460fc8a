/*
 * Holds the settings of a recipient source that queries a named server, either a database with an
 * SQL statement or LDAP with a search filter kept in the same statement field. The LDAP flag picks
 * which of the two forms appendLogMessagePart writes. Changing that flag marks the source changed
 * and also raises mLDAPStateChanged, which stays raised until setmLDAPStateChanged clears it. The
 * source always reports itself as just-in-time.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.CacheScope;

/**
 * Implements a recipients provider using a database query
 *
 */
public class SQLSourceListservSelect extends SQLSource
{
    static final long serialVersionUID = 1428308840804432099L;

    /** Recipient database server name */
    private String mDatabaseServerName = "";

    private boolean mLDAPUsed;
    /**
     * Raised by setmLDAPUsed on a real change and cleared only through setmLDAPStateChanged; it
     * has no petrification check.
     */
    private boolean mLDAPStateChanged;

    public SQLSourceListservSelect()
    {
    }

    public SQLSourceListservSelect(SQLSourceListservSelect pSource)
    {
        super(pSource);
        mDatabaseServerName = pSource.getmDatabaseServerName();
        // mLDAPStateChanged is not copied, so a copy starts with it false.
        mLDAPUsed = pSource.mLDAPUsed;
    }

    /**
     * @return Returns the mDatabaseServerName.
     */
    public String getmDatabaseServerName()
    {
        return mDatabaseServerName;
    }

    /**
     * @param pDatabaseServerName The mDatabaseServerName to set.
     */
    public synchronized void setmDatabaseServerName(final String pDatabaseServerName)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // Null is ignored and an unchanged name does not mark the source changed.
        if (pDatabaseServerName != null && !pDatabaseServerName.equals(mDatabaseServerName))
        {
            mDatabaseServerName = pDatabaseServerName;
            setChanged(true);
        }
    }

    /**
     * @return Returns true when mLDAPUsed is true.
     */
    public boolean ismLDAPUsed()
    {
        return mLDAPUsed;
    }

    /**
     * @param pLDAPUsed use LDAP as database.
     */
    public void setmLDAPUsed(final boolean pLDAPUsed)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // Only a real switch marks the source changed and raises mLDAPStateChanged; setting the
        // same value twice has no effect.
        if (mLDAPUsed != pLDAPUsed)
        {
            mLDAPUsed = pLDAPUsed;
            setChanged(true);
            mLDAPStateChanged = true;
        }
    }

    /**
     * @return Returns true when mLDAPStateChanged is true.
     */
    public boolean ismLDAPStateChanged()
    {
        return mLDAPStateChanged;
    }

    /**
     * @param pLDAPStateChanged whether the LDAP usage state has changed.
     */
    public void setmLDAPStateChanged(boolean pLDAPStateChanged)
    {
        mLDAPStateChanged = pLDAPStateChanged;
    }

    @Override
    public boolean isHostedObjectSource()
    {
        return false;
    }

    @Override
    public boolean isJustInTime()
    {
        return true;
    }

    @Override
    public StringBuilder appendLogMessagePart(@NotNull final StringBuilder pAppendTo, @NotNull final CacheScope pCacheScope)
    {
        // For example, with LDAP in use this writes "ldapServer(<name>), searchFilter(<filter>)",
        // and otherwise "dbServer(<name>), sql(<statement>)".
        if (mLDAPUsed)
        {
            pAppendTo
                .append("ldapServer(")
                .append(mDatabaseServerName)
                .append(')');
            pAppendTo
                .append(", searchFilter(")
                .append(Util.replaceWhitespaceWithSpace(mSQLStatement))
                .append(')');
        }
        else
        {
            pAppendTo
                .append("dbServer(")
                .append(mDatabaseServerName)
                .append(')');
            pAppendTo
                .append(", sql(")
                .append(Util.replaceWhitespaceWithSpace(mSQLStatement))
                .append(')');
        }

        return pAppendTo;
    }
}
