/*
 * Cache entry wrapping one set of database connection values, such as the LDAP or JDBC kinds,
 * together with a sequence number assigned on the first store. Values are petrified when handed
 * over, so changes go through applySettings with a new object under the write lock, and readers
 * see the latest through volatile fields. Storing writes the entry into the LUI registry under a
 * scope-specific key, indexed by the sequence number. Renaming, moving scope and unique naming are
 * unsupported, and delete does nothing.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingException;

public class DatabaseConnectionSettings implements CacheBase.CachedEntry {
    /**
     * Classes whose locks rank below this one for deadlock checks; the set is empty, so
     * detectPossibleDeadlock passes no lower-level lock classes.
     */
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES;
    private static final long serialVersionUID = 5486927071001156263L;
    /**
     * Petrified when set by the first constructor or by applySettings; it is replaced whole rather
     * than edited in place, and volatile so readers without a lock see the latest object.
     */
    @NotNull
    private volatile Values mConnectionValues;
    /**
     * Null until the first store, which draws the next number from the settings cache; the copy
     * constructor carries it over.
     */
    @Nullable
    private volatile String mSeqNo;
    /**
     * Transient, so readObject recreates it after deserialization; otherwise it would be null.
     */
    @NotNull
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    /**
     * Immutable holder of a sequence number, cache scope, type info and connection settings text.
     */
    public static class ZListInfo {
        public final CacheScope mScope;
        public final String mSeqNo;
        public final String mTypeInfo;

        public ZListInfo(String in_seq_no, CacheScope in_scope, String in_type_info, String connection_settings_info) {
            this.mSeqNo = in_seq_no;
            this.mScope = in_scope;
            this.mTypeInfo = in_type_info;
            this.mConnectionSettingsInfo = connection_settings_info;
        }

        public final String mConnectionSettingsInfo;
    }

    /**
     * Connection details behind a settings entry; subclasses define completeness, a host:port
     * list, a query test through verify, and a comparison that ignores the password.
     */
    public static abstract class Values extends PetrifiableModelBean {
        private static final long serialVersionUID = 3448761949127699711L;

        @Nullable
        public abstract Iterator<String> getHostAndPortList();

        public abstract String getName();

        public abstract boolean isComplete();

        public abstract void verify(DatabaseSource databaseSource, String str, CacheScope cacheScope) throws SQLException, InternalServerException, HostAndPortNotOnUserDatabaseWhiteListException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException;

        public abstract boolean equalsIgnorePassword(Values values);
    }

    static {
        LOWER_LEVEL_LOCK_CLASSES = Collections.emptySet();
    }

    public DatabaseConnectionSettings(@NotNull Values in_connection) {
        in_connection.petrify();
        this.mConnectionValues = in_connection;
    }

    /**
     * Also copies the sequence number, so storing the copy writes to the same registry entry
     * unless store(scope, true) is used. The values are cloned but not petrified here.
     */
    public DatabaseConnectionSettings(@NotNull DatabaseConnectionSettings in_connection_settings) {
        this.mSeqNo = in_connection_settings.mSeqNo;
        this.mConnectionValues = (Values) in_connection_settings.mConnectionValues.clone();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.mAccessLock = new ReentrantReadWriteLock();
    }

    public String getName() {
        return this.mConnectionValues.getName();
    }

    @NotNull
    public Values getConnectionValues() {
        return this.mConnectionValues;
    }

    public void applySettings(Values new_values) {
        // The caller must already hold this entry's write lock, checked only when assertions are
        // on; the new values are frozen before being published.
        assert Sync.hasWriteLock(this);
        new_values.petrify();
        this.mConnectionValues = new_values;
    }

    @NotNull
    public ReentrantReadWriteLock getAccessLock() {
        return this.mAccessLock;
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    public void moveToNewScope(@NotNull CacheScope in_new_scope, @NotNull CacheScope in_old_scope) throws InternalServerException, CacheBase.ScopeDisabledException {
        throw new UnsupportedOperationException();
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    public void delete(boolean delete_directory) throws InternalServerException {
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    @NotNull
    public String getCompareAttribute() throws InternalServerException {
        // Entries are compared by connection name, which for LDAP values includes user and
        // host:port.
        return getName();
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    public void makeUniqueCompareAttribute(@NotNull String base_name, @NotNull String additional_info) {
        throw new UnsupportedOperationException();
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    public void renameCompareAttribute(@NotNull String original_compare_attribute, @NotNull CacheScope new_scope) throws InternalServerException {
        throw new UnsupportedOperationException();
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    @Nullable
    public String getSeqNo() {
        return this.mSeqNo;
    }

    /**
     * With in_store_always the sequence number is cleared, so the nested store draws a fresh one
     * and writes a new registry entry instead of overwriting the old one; both steps run under one
     * write lock.
     */
    public CacheBase.CachedEntry store(CacheScope in_scope, boolean in_store_always) throws InternalServerException {
        try (Sync.Lock write_lock = Sync.getWriteLock(this)) {
            // dropping the sequence number makes store() assign a new one
            if (in_store_always) {
                this.mSeqNo = null;
            }
            return store(in_scope);
        }
    }

    @Override // com.mitevik.lui.model.CacheBase.CachedEntry
    public CacheBase.CachedEntry store(@NotNull CacheScope scope) throws InternalServerException {
        assert this.mConnectionValues.isComplete() : "Do not attempt to store incomplete settings!";
        try {
            try (Sync.Lock write_lock = Sync.getWriteLock(this)) {
                // Reusing an existing sequence number makes a repeat store overwrite the same
                // registry entry under the scope's key.
                if (this.mSeqNo == null) {
                    this.mSeqNo = LUIMain.getDatabaseConnectionSettingsCache().mSeqNoSynchronizer.getNextSeqNo();
                }
                LUIMain.getRegistry().put(LUIReg.Key.USER_DATABASE_CONNECTION.subkeyForScope(scope), LUIReg.Entry.make(this.mSeqNo), this);
                return this;
            }
        } catch (ZXObjectStoreException service_exception) {
            // Registry storage failures are wrapped in InternalServerException carrying the
            // connection name.
            throw new InternalServerException("Could not store selection list " + this.mConnectionValues.getName(), service_exception);
        }
    }

    public void detectPossibleDeadlock(Sync.LockedObjectList locked_objects, boolean check_myself_too) {
        // The non-short-circuit & runs both checks so each can log its warnings, and the assertion
        // then fails if either found a problem.
        boolean ok = Sync.checkNoLowerLevelLockWarnings(DatabaseConnectionSettings.class.getSimpleName(), locked_objects, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger)
                & Sync.checkNoSameLevelLockWarnings(locked_objects, DatabaseConnectionSettings.class, DatabaseConnectionSettingsCache.MULTI_CONNECTION_SETTINGS_LOCK, LUIMain.sLogger);
        assert ok;
    }
}
