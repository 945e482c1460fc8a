/*
 * Abstract model of a recipient source driven by a database query, holding the query text, the
 * sequence number of its connection settings, a just-in-time flag and an execute timestamp. The
 * query and sequence-number setters throw once the bean is petrified, and they raise the changed
 * flag only when the value actually differs. setChanged(false) also clears the query-changed flag,
 * so isQueryChanged reports query edits made since the flag was last reset.
 * convertAfterMoveToNewScope remaps the sequence number into another cache scope, reusing equal
 * settings there or saving a copy. Subclasses supply the preview.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.SQLSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

import javax.naming.NamingException;

public abstract class DatabaseSource extends PetrifiableModelBean implements ChangeAware, RecipientsSource {

	private static final long serialVersionUID = 4955589589046797813L;
	
	protected volatile boolean		mChanged;
	protected volatile boolean 		mJustInTime;
    protected volatile Date 		mExecuteTimestamp;

    /**
     * SeqNo of connection settings with which the mQuery has been created
     */
	@NotNull
    private volatile String			mDatabaseConnectionSeqNo;
    /**
     * An empty string means no query; isComplete then returns false.
     */
    protected String 				mQuery;

    /**
     * Transient field; means that the mQuery field has been changed after last setChanged setted to false
     */
	private transient volatile boolean mQueryChanged;

	protected DatabaseSource() {
		mDatabaseConnectionSeqNo = "";
        mQuery = "";
	}

    protected DatabaseSource(@NotNull String aDatabaseConnectionSeqNo, String aQuery, boolean aJustInTime, Date aExecuteTimestamp) {
        mDatabaseConnectionSeqNo = aDatabaseConnectionSeqNo;
        mQuery = aQuery;
        mJustInTime = aJustInTime;
        mExecuteTimestamp = aExecuteTimestamp;
    }

    protected DatabaseSource(DatabaseSource aSrc) {
        // Reads the query through getQuery, so a subclass override of it is used.
        this(aSrc.mDatabaseConnectionSeqNo, aSrc.getQuery(), aSrc.mJustInTime, aSrc.mExecuteTimestamp);
    }

    /**
     * this method translates the database source model from the previous lui version
     */
    public static void initFromOld(DatabaseSource aDB, SQLSource aDBL) {
        aDB.mQuery = aDBL.getmSQLStatement();
    }

    @Override
    public boolean equals(Object o) {
        // The execute timestamp is not compared, so two sources differing only in timestamp are
        // equal.
        return (o instanceof DatabaseSource &&
                ((DatabaseSource)o).getQuery().equals(mQuery) &&
                ((DatabaseSource)o).mDatabaseConnectionSeqNo.equals(mDatabaseConnectionSeqNo) &&
                (((DatabaseSource) o).isJustInTime() == isJustInTime()));
    }

    public void reset() {
    	mDatabaseConnectionSeqNo = "";
        // setQuery throws if petrified and marks the bean changed only when the old query was
        // non-empty; clearing the sequence number alone does not set the changed flag.
        setQuery("");
    }

	public boolean isChanged() {
		return mChanged;
	}

	@Override
    public void setChanged(boolean aChanged) {
		mChanged = aChanged;
        if (!aChanged) {
            mQueryChanged = false;
        }
	}

	public String getQuery() {
		return mQuery;
	}

	public void setQuery(String aQuery) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        // Null is ignored. The comparison uses the untrimmed input, so passing " a " when "a" is
        // stored still marks both flags although the stored value stays "a".
        if (aQuery != null && !aQuery.equals(this.mQuery)) {
			this.mQuery = aQuery.trim();
			setChanged(true);
            mQueryChanged = true;
		}
	}

	@NotNull
	public String getDatabaseConnectionSeqNo() {
		return mDatabaseConnectionSeqNo;
	}

	public void setDatabaseConnectionSeqNo(@NotNull String aDatabaseConnectionSeqNo) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Objects.equals(aDatabaseConnectionSeqNo, mDatabaseConnectionSeqNo)) {
            mDatabaseConnectionSeqNo = aDatabaseConnectionSeqNo;
            setChanged(true);
        }
	}

	public void convertAfterMoveToNewScope(@Nullable CacheScope aFromScope, @NotNull CacheScope aToScope)
		throws InternalServerException
	{
        DatabaseConnectionSettingsCache lCache = LUIMain.getDatabaseConnectionSettingsCache();
		// An empty sequence number means no connection is chosen, so there is nothing to remap.
		if (!mDatabaseConnectionSeqNo.isEmpty()) {
			// If the target scope already has an entry under the same sequence number, it is kept
			// as is.
			if (lCache.getEntry(aToScope, mDatabaseConnectionSeqNo) == null) {
				DatabaseConnectionSettings lSettings = lCache.getEntry(aFromScope, mDatabaseConnectionSeqNo);
				if (lSettings != null) {
					DatabaseConnectionSettings.Values lOldValues = lSettings.getConnectionValues();
                    // Holding the target scope's lock keeps the search for equal settings and the
                    // save from interleaving with other code that takes the same lock.
                    try (Sync.Lock loc =
                                 Sync.getLock(DatabaseConnectionSettingsCache.MULTI_CONNECTION_SETTINGS_LOCK, aToScope)
                    ) {
                        String lFoundSeqNo = lCache.getSeqNoOfEqualSettingsInScope(aToScope, lOldValues);
                        if (lFoundSeqNo != null) {
                            mDatabaseConnectionSeqNo = lFoundSeqNo;
                        }
                        else {
                            // Saving a clone means the target scope's entry does not share the
                            // Values object with the source scope's entry.
                            mDatabaseConnectionSeqNo = lCache.saveSettings(aToScope, "", (DatabaseConnectionSettings.Values) lOldValues.clone());
                        }
                    }
				}
				else {
					// The settings exist in neither scope, so the reference is dropped and
					// isComplete becomes false.
					mDatabaseConnectionSeqNo = "";
				}
			}
		}
	}

    public boolean isQueryChanged() {
        return mQueryChanged;
    }

    @Override
	public boolean isJustInTime() {
		return mJustInTime;
	}

	public void setJustInTime(boolean aJustInTime) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        // Unlike the other setters, this does not set the changed flag.
        mJustInTime = aJustInTime;
	}

	public Date getExecuteTimestamp() {
		return mExecuteTimestamp;
	}

	public void setExecuteTimestamp(Date aTimestamp) {
		// Compares references, so a distinct Date with the same time still marks the bean changed.
		if (aTimestamp != mExecuteTimestamp) {
			mExecuteTimestamp = aTimestamp;
			setChanged(true);
		}
	}

	@Override
	public boolean isComplete(CacheScope aScope) {
		// Only checks that a sequence number is set, not that the cache holds an entry for it in
		// aScope.
		return !mDatabaseConnectionSeqNo.isEmpty() && mQuery != null && !mQuery.isEmpty();
	}

	public abstract Vector<VectorBean<String>> createPreview(ListHeaders aHeaders, ProgressReporter aReporter, String aOptimizedSQL, DatabaseConnectionSettings.Values aConnectionValues, String aChangeableProperty, CacheScope aScope) throws LDAPAuthenticationChecker.ZXLDAPAuthenticationException, InternalServerException, NamingException, SQLException, HostAndPortNotOnUserDatabaseWhiteListException;

	public void resetConnectionSeqNoAfterRestoreFromArchive() {
		// Bypasses both the petrification check and the changed flag.
		mDatabaseConnectionSeqNo = "";
	}
}
