package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.BatchProcessingBase;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.jdbc.ResultSetBatchProcessor;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.ProcessingIterator;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.form.SelectionListSubsetForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.HostedUtil.ZXValueNotSupportedInCharsetException;
import com.mitevik.lui.hosted.model.HostedUtil.ZXValueTooLongException;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SQLSourceToDBSelectionListEntryIterator;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ListEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

/**
 * This is a selection list backed by a table in the database for storing entries.
 */
public class DBSelectionList extends LUIActionFormModelBase implements CacheBase.CachedEntry, LoggingAwareObject
{
    private static final long serialVersionUID = 2660346670674531892L;
    
    public static final String SESSION_KEY = DBSelectionList.class.toString();
    
    private volatile String mSeqNo;
    
    private volatile CacheScope mCacheScope;
    
    private volatile String mName;
    
    private volatile String mDescription;
    
    /**
     * This is the next entry seq no to hand out. It starts at 0 and is stored on every draw.
     */
    private long mNextSeqNo;
    
    /**
     * This is the next manual order number. It starts at 0 and is reset by setmOrderingMode when
     * switching to manual ordering.
     */
    private long mNextOrderSeqNo;
    
    /**
     * Subsets are keyed by their seq no. The map is null whenever there are no subsets.
     */
    private Hashtable<Integer, Subset> mSubsets;
    
    private int mLastUsedSubsetSeqNo;
    
    private volatile BackingTable mTable;
    
    private SecondaryColumns mSecondaryColumns;
    
    /**
     * These are secondary columns an admin has marked for deletion. They are hidden from
     * getSecondaryColumnsAvailableForDerivedFields and not persisted.
     */
    private transient SecondaryColumns mSecondaryColumnsMarkedForDelete;
    
    /**
     * This counts generated secondary column names. It is pre-incremented, so generated names
     * start one above the seeded value.
     */
    private volatile int mSecondaryColumnNameIndex; 
    
    /**
     * This is the charset used to encode display values and secondary values in the backing table.
     * Every read and write of those values goes through it.
     */
    private volatile String mCharset = "US-ASCII";

    /**
     * Maps sub object sequence no to description of all object references and column references within that object
     */
    private Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription> mReferencingObjects;
    
    private transient Object mDeletionSyncWithSubscribers = new Object();
    
    private transient volatile Object mDeletionSyncWithAdmins = new Object();
    
    /**
     * This is the single entry currently being deleted, or null when no single-entry deletion is
     * running.
     */
    private transient ZSelectionListDeleteCandidateSettings mDeleteCandidateSettings;
    
    private transient boolean mAllEntriesAreBeingDeleted;
    
    /**
     * Used to indicate that all non-default entries are invalid (therefore deleted)
     * or in process of being deleted
     */
    private transient boolean mAllNonDefaultEntriesInvalid;
    
    /**
     * Used to prevent admin users from deleting entries if an auto row insertion is in process
     */
    private transient boolean mAnyNonDefaultEntryIsSelectedForMandatoryColumn;
    
    /** 
     * This is transient because a fully loaded attribute could have a reference to this object
     * that is changed later on and then saved
     */
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();
    
    private volatile PredefinedProfileFieldType mPredefinedProfileFieldType;
    
    /**
     * Null means manual ordering by ORDER_SEQ_NO.
     */
    private volatile OrderingMode mOrderingMode;
    
    /**
     * Backing table names repeat this text literally, so it must change together with those
     * places.
     */
    public static final String BACKING_TABLE_PREFIX = "LUI_SLVAL";
    
    /**
     * This is the seq no and order number of the default entry, which every backing table holds
     * and no delete removes. Queries exclude it with <>, and the reset code also uses it to mean
     * all non-default entries.
     */
    public static final long NO_CHOICE_SEQ_NO = -1L;
    
    /**
     * SelectionListEntryForUpdate uses this value as a literal -2 in its no-argument constructor.
     */
    public static final long UNDEFINED_SEQ_NO = -2L;
    
    /**
     * This is both the column length of the backing table and the validation limit for values, so
     * the two stay in step.
     */
    public static final int DISPLAY_VALUE_MAX_LENGTH = 100;
    
    /**
     * This shared instance is returned by getDependantSubset when no subset applies.
     */
    public static final Subset EMPTY_SUBSET = new Subset(-1);
    
    public static final char SECONDARY_COLUMNS_UPLOAD_FIELD_SEPARATOR = ',';
    
    public static final char SECONDARY_COLUMNS_UPLOAD_FIELD_QUOTE = '"';
    
    /**
     * Every one of these is offered while the list has no entries.
     */
    public static final String[] ALL_AVAILABLE_ENCODINGS = {"ASCII", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3",
        "ISO-8859-4", "ISO-8859-5", "ISO-8859-7", "ISO-8859-9", "ISO-8859-15", "BIG5", "GB2312", "ISO-2022-JP",
        "X-EUC-JP", "X-SJIS", "EUC-KR", "UTF-8", "UTF-16"};
    
    public DBSelectionList()
    {
    }
    
    public DBSelectionList(PredefinedProfileFieldType field)
    {
        mPredefinedProfileFieldType = field;
    }

    /**
     * This seeds the counter for generated secondary column names.
     */
    public DBSelectionList(int defaultNameSuffix)
    {
        mSecondaryColumnNameIndex = defaultNameSuffix;
    }

    /**
     * No sync
     */
    public ReentrantReadWriteLock getAccessLock()
    {
        return mAccessLock;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // defaultReadObject does not restore transient fields and their initializers do not run on
        // deserialization, so the lock and both monitors must be recreated here or they would be
        // null.
        mAccessLock = new ReentrantReadWriteLock();
        mDeletionSyncWithSubscribers = new Object();
        mDeletionSyncWithAdmins = new Object();
    }
    
    public Object getDeletionSyncWithAdmins()
    {
        return mDeletionSyncWithAdmins;
    }
    
    /**
     * @see com.mitevik.lib.logging.LoggingAwareObject#appendLogMessagePart(java.lang.StringBuilder)
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder aStringBuilder)
    {
        // This produces, for example, Lookup table "Colors" (17).
        aStringBuilder.append("Lookup table ");
        aStringBuilder.append('"');
        aStringBuilder.append(mName);
        aStringBuilder.append('"');
        aStringBuilder.append(" (");
        aStringBuilder.append(mSeqNo);
        aStringBuilder.append(')');
        return aStringBuilder;
    }
    
    /**
     * @return the orderingMode
     */
    public OrderingMode getmOrderingMode()
    {
        return mOrderingMode;
    }

    /**
     * @param orderingMode the orderingMode to set
     * @throws InternalServerException 
     */
    public void setmOrderingMode(OrderingMode orderingMode) throws InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // Only the switch from a sorted mode to manual ordering rewrites ORDER_SEQ_NO.
            // Switching to a sorted mode changes no rows, because sorted reads order by display
            // value and ignore the order column.
            if ((orderingMode == null) && (mOrderingMode != null))
            {
                // We're switching to manual ordering, this requires a priori ordering of the current entries
                long nextOrderSeqNo = 0;
                
                // The default entry is excluded, so it keeps NO_CHOICE_SEQ_NO as its order number.
                // The new manual order copies the display order users saw last, descending if the
                // list was descending.
                String sqlSequential = "select " + 
                DefaultColumn.SEQ_NO.mName + " from " +
                mTable.getName() + 
                " where " + DefaultColumn.SEQ_NO.mName + "<>" + DBSelectionList.NO_CHOICE_SEQ_NO +
                " order by " + DefaultColumn.DISPLAY_COLUMN.mName + (mOrderingMode == OrderingMode.DESCENDING ? " desc " : "");
                
                String sqlUpdate = "update " + mTable.getName() + " set " +
                DefaultColumn.ORDER_COLUMN.mName + "=? where " + DefaultColumn.SEQ_NO.mName + "=?";
                
                try (Connection mainConn = LUIMain.getMainDBConnection();
                    PreparedStatement psSequential = mainConn.prepareStatement(sqlSequential);
                    PreparedStatement psUpdate = mainConn.prepareStatement(sqlUpdate);)
                {
                    ResultSet rs = psSequential.executeQuery();
                    while(rs.next())
                    {
                        // Numbers start at 0. For example, three entries sorted as A, B, C get 0,
                        // 1 and 2, and the next entry added gets 3.
                        psUpdate.setLong(1, nextOrderSeqNo++);
                        psUpdate.setInt(2, rs.getInt(DefaultColumn.SEQ_NO.mName));
                        psUpdate.executeUpdate();
                    }
                    mainConn.commit();
                }
                catch(SQLException e)
                {
                    throw new InternalServerException(e);
                }
                
                // This is set only after the commit has succeeded. On an SQLException both the
                // counter and the ordering mode stay as they were.
                mNextOrderSeqNo = nextOrderSeqNo;
            }
            
            mOrderingMode = orderingMode;
        }
    }

    public int getListEntryCount(Connection mainConn) throws InternalServerException
    {
        // The count includes the default entry row.
        try (Sync.Lock readLock = Sync.getReadLock(this);
            PreparedStatement ps = mainConn.prepareStatement("select count(*) from " + mTable.getName()))
        {
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                return rs.getInt(1);
            }
            return 0;
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Error getting DB-selection list entry count", e);
        }
    }
    
    public boolean isDisplayTextForDefaultValueEntryDefined(Connection mainConn) throws SQLException, InternalServerException
    {
        try (Sync.Lock readLock = Sync.getReadLock(this);
            ConnectionGetter outerConn = new ConnectionGetter(mainConn))
        {
            SelectionListEntryForUpdate defaultEntry = getListEntry(DBSelectionList.NO_CHOICE_SEQ_NO, outerConn.mConn);
            // initBackingTable always inserts the default entry, so it is present whenever the
            // table exists.
            assert (defaultEntry != null);
            return !defaultEntry.getmDisplayText().trim().isEmpty();
        }
    }
    
    /**
     * @return true if entries exist, false if only the default entry is defined.
     */
    public boolean containsEntries() throws SQLException, InternalServerException
    {
        try (Sync.Lock readLock = Sync.getReadLock(this);
            Connection mainConn = LUIMain.getMainDBConnection();
            PreparedStatement ps = mainConn.prepareStatement("select count(*) from " + mTable.getName()))
        {
            if (! mTable.existsTable(mainConn))
            {
                return false;
            }
            
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                // Default value entry will always be there. There are additional entries only
                // if we have more then one row or if it the default entry is also configured
                return (rs.getLong(1) > 1) || isDisplayTextForDefaultValueEntryDefined(mainConn);
            }
            assert(false): "*MUST* have one row here for the default entry!";
            return false;
        }
    }

    /**
     * @return a vector containing the character sets that may be used for this list
     */
    public Vector<String> getAllowedCharsets() throws InternalServerException, SQLException
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            Vector<String> result = new Vector<String>();
            // Once entries exist, only the current charset and UTF-8 are offered, because stored
            // values are decoded with the current charset. A list in "ASCII" is offered every
            // encoding even when it has entries.
            if (containsEntries() && !"ASCII".equals(mCharset))
            {
                // Only having one charset is allowed as long as we have entries in the list
                result.add(mCharset);
                if (!"UTF-8".equals(mCharset))
                {
                    // In this case a conversion is also allowed
                    result.add("UTF-8");
                }
            }
            else
            {
                // Nothing may already be persisted in the list, so all possible values may be selected
                result.addAll(Arrays.asList(ALL_AVAILABLE_ENCODINGS));
            }
            return result;
        }
    }
    
    /**
     * @param seqNo
     * @return the entry with the specified sequence no or null if no entry with that sequence no
     */
    @Nullable
    public SelectionListEntryForUpdate getListEntry(long seqNo, Connection mainConn) throws SQLException, InternalServerException
    {
        try (Sync.Lock readLock = Sync.getReadLock(this);
            PreparedStatement ps = mainConn.prepareStatement(mTable.getSQLForSelect(DefaultColumn.SEQ_NO.mName + "=?", null)))
        {
            ps.setLong(1, seqNo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                // Positions 1 to 3 are the display value, seq no and order number, as fixed by
                // getSQLForSelect. The display value is decoded with the list charset and trimmed.
                SelectionListEntryForUpdate slEntry = new SelectionListEntryForUpdate(DBUtil.getStringCharsetSafe(rs, 1, mCharset).trim(),
                    null, rs.getLong(2), rs.getLong(3));
                if (mSecondaryColumns != null)
                {
                    for (SecondaryColumn sc: mSecondaryColumns)
                    {
                        slEntry.setmAdditionalColumnValue(sc.getmName(), rs.getString(sc.getmName()));
                    }
                }
                return slEntry;
            }
            return null;
        }
    }
    
    public SelectionListEntryForUpdate getListEntry(String displayText, Connection mainConn) throws SQLException, InternalServerException
    {
        // Both sides are lowered, so the match ignores case: "Red" finds an entry stored as "RED".
        // This lookup also serves as the duplicate check for adds, updates and uploads.
        try (Sync.Lock readLock = Sync.getReadLock(this);
            PreparedStatement ps = mainConn.prepareStatement(mTable.getSQLForSelect(
                "LOWER(" + DefaultColumn.DISPLAY_COLUMN.mName + ")=?", null)))
        {
            DBUtil.setStringCharsetSafe(ps, 1, displayText.toLowerCase(), mCharset);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                SelectionListEntryForUpdate slEntry = new SelectionListEntryForUpdate(DBUtil.getStringCharsetSafe(rs, 1, mCharset).trim(),
                    null, rs.getLong(2), rs.getLong(3));
                if (mSecondaryColumns != null)
                {
                    for (SecondaryColumn sc: mSecondaryColumns)
                    {
                        slEntry.setmAdditionalColumnValue(sc.getmName(), rs.getString(sc.getmName()));
                    }
                }
                return slEntry;
            }
            return null;
        }
    }
    
    public void updateListEntry(SelectionListEntryForUpdate entry, Connection mainConn) 
        throws ZXDuplicateDisplayValueException, ZXPreviousDisplayValueModifiedException, ZXEntryNotFoundException, ZXDisplayValueEmptyException, SQLException,
        InternalServerException, ZXValueNotSupportedInCharsetException, ZXValueTooLongException
    {
        try
        {
            updateListEntry(entry, mainConn, false);
        }
        catch (ZXListFullException e)
        {
            // impossible
            assert(false);
        }
    }

    /**
     * With autoUpdate, a missing entry is added first and the check against the old display text
     * is skipped. Without it, a missing entry or a changed stored text is refused.
     */
    public void updateListEntry(SelectionListEntryForUpdate entry, Connection mainConn, boolean autoUpdate) 
    throws ZXDuplicateDisplayValueException, ZXPreviousDisplayValueModifiedException, ZXEntryNotFoundException, ZXDisplayValueEmptyException, SQLException,
        InternalServerException, ZXListFullException, ZXValueTooLongException, ZXValueNotSupportedInCharsetException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            String newDisplayText = getValidatedDisplayText(false, entry.getmDisplayText());
            assert newDisplayText != null;
            long seqNo = entry.getmSeqNo();
            DBSelectionListEntry cur = getListEntry(seqNo, mainConn);
            if (cur == null)
            {
                if (autoUpdate)
                {
                    addListEntry(entry, mainConn);
                }
                else
                {
                    throw new ZXEntryNotFoundException();
                }
            }
            // This is an optimistic check. The stored text must still equal the text the caller
            // loaded, so an edit made meanwhile by another admin is refused rather than
            // overwritten.
            if (!autoUpdate && !cur.getmDisplayText().trim().equals(entry.getmOldDisplayText()))
            {
                throw new ZXPreviousDisplayValueModifiedException();
            }
            // Nothing is written if the display text, order number and secondary values all still
            // equal their loaded values.
            if (!entry.isChanged())
            {
                return;
            }
            
            // check for duplicates
            DBSelectionListEntry duplicate = getListEntry(newDisplayText, mainConn);
            // The lookup ignores case, so renaming to a text that differs from another entry only
            // in case is refused. Changing only the case of an entry's own text is allowed,
            // because the match carries the same seq no.
            if (duplicate != null && entry.getmSeqNo() != duplicate.getmSeqNo())
            {
                throw new ZXDuplicateDisplayValueException(duplicate.getmSeqNo());
            }
            
            try (PreparedStatement ps = mainConn.prepareStatement(mTable.getSQLForUpdate()))
            {
                DBUtil.setStringCharsetSafe(ps,1, newDisplayText, mCharset);
                ps.setLong(2, entry.getmOrderSeqNo());
                if (mSecondaryColumns != null)
                {
                    // Secondary columns start at table column index 3, which is also their first
                    // parameter index in getSQLForUpdate, so the loop uses the same i for both.
                    // SEQ_NO comes right after them, for example at 5 when there are two
                    // secondaries.
                    ps.setLong(3 + mSecondaryColumns.size(), seqNo);
                    ZColumnDefinition[] cdArray = mTable.getColumns();
                    for (int i = DefaultColumn.values().length; i < cdArray.length; i++)
                    {
                        String valToSet = getValidatedDisplayText(true, entry.getSecondaryColumnValue(cdArray[i].mName));
                        if (valToSet == null || valToSet.isEmpty())
                        {
                            ps.setNull(i, Types.VARCHAR);
                        }
                        else
                        {
                            DBUtil.setStringCharsetSafe(ps, i, valToSet, mCharset);
                        }
                    }
                }
                else
                {
                    ps.setLong(3, seqNo);
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * delete the list entry (only admins)
     * 
     * @param toDelete
     * @param mainConn
     * @throws ZXEntryNotFoundException
     * @throws ZXPreviousDisplayValueModifiedException
     * @throws ZXEntryUsedBySubscriberAsValueForMandatoryColumnException
     * @throws SQLException
     * @throws InternalServerException
     */
    public void deleteListEntry(SelectionListEntryForUpdate toDelete, Connection mainConn) 
        throws ZXEntryNotFoundException, ZXPreviousDisplayValueModifiedException, ZXEntryUsedBySubscriberAsValueForMandatoryColumnException, SQLException, InternalServerException
    {
        // Single-entry deletions and deleteAll share this monitor. At most one delete candidate or
        // one delete-all is in progress at a time, so the candidate field and the delete-all flags
        // have a single admin writer.
        synchronized (mDeletionSyncWithAdmins)
        {
            Connection updateConnection = mainConn;
            
            // OK, make sure that the connection parameters are set correctly
            try
            {
                SystemDatabasePlugin sdp = LUIMain.getMainDBPlugin();
                // If the plugin needs a separate connection for streaming, the caller's connection
                // is prepared for streaming reads of subscriber rows. A second connection then
                // carries all updates and the final commit, so writes do not disturb the open
                // result sets.
                if (sdp.isExtraConnectionRequiredForStreamingAccess())
                {
                    // the retrieving connection is set up for streaming; the updates use a
                    // second connection so that they do not interfere with the streaming
                    sdp.prepareConnectionForStreamingAccess(mainConn);
                    updateConnection = LUIMain.getMainDBConnection();
                }
                
                // Make sure the entry really exists and the value is not modified
                SelectionListEntryForUpdate cur = getListEntry(toDelete.getmSeqNo(), mainConn);
                if (cur == null)
                {
                    throw new ZXEntryNotFoundException();
                }
                // This is an optimistic check. The caller passes the display text it last saw as
                // the old display text, and if another admin has renamed the entry since, the
                // deletion is refused.
                if (!cur.getmDisplayText().equals(toDelete.getmOldDisplayText()))
                {
                    throw new ZXPreviousDisplayValueModifiedException();
                }

                // The candidate is published before the reference scan starts. A subscriber that
                // picks this entry for a mandatory column during the scan therefore sets its flag,
                // and the check in the synchronized block below refuses the deletion. Only one
                // candidate can exist, because the admin monitor keeps a second deletion from
                // replacing it.
                mDeleteCandidateSettings = new ZSelectionListDeleteCandidateSettings(toDelete);
                Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription> referencingObjects;
                try (Sync.Lock readLock = Sync.getReadLock(this))
                {
                    // The reference map is copied under a short read lock and then iterated
                    // without any lock on this list. Container and hosted list locks are then
                    // taken first and this list's lock last, always in the order container, hosted
                    // list, selection list. Registrations that change during the deletion are not
                    // seen by the copy.
                    referencingObjects = mReferencingObjects == null ? new Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription>() :
                        (Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription>) mReferencingObjects.clone();
                }
                boolean selectForMandatoryColumnDetected = false;
                // before anything is deleted, make sure that it is really not used before removing it from those tables
                // where we may just reset the suppliers value back to <no value> (or in the case of multi-value sl back 
                // to empty)
                for (Iterator<ZObjectReferenceDescription> iter = referencingObjects.values().iterator(); 
                    ! selectForMandatoryColumnDetected && iter.hasNext();)
                {
                    ZObjectReferenceDescription ref = iter.next();
                    ListContainer lc = LUIMain.getListContainerCache().getEntry(mCacheScope, ref.mContainerSeqNo);
                    if (lc == null)
                    {
                        continue;
                    }
                    // The deleted check only means something once the container lock is held. If
                    // it ran before the lock, the container could be deleted between the check and
                    // the lock.
                    try (Sync.Lock readLock = Sync.getReadLock(lc))
                    {
                        // *need check here in case the container was deleted in the meantime*
                        if (LUIMain.getListContainerCache().isEntryDeleted(mCacheScope, lc))
                        {
                            continue;
                        }
                        if (ref.mListSeqNo != null)
                        {
                            HostedListBase hl = lc.getHostedList((ref).mListSeqNo);
                            if (hl == null)
                            {
                                continue;
                            }
                            try (Sync.Lock listReadLock = Sync.getReadLock(hl);
                                Sync.Lock selectionListReadLock = Sync.getReadLock(this))
                            {
                                // This repeats the existence check for the hosted list now that
                                // its lock is held.
                                if (lc.getHostedList(ref.mListSeqNo) == null)
                                {
                                    continue;
                                }
                                // The first pass only queries, so a read lock on this list is
                                // enough. The second pass takes the write lock, because
                                // resetSubscriberSelectionsForEntryToDefault asserts it.
                                selectForMandatoryColumnDetected = isDeleteCandidateSelectedForMandatoryColumn(hl, ref, mainConn);
                            }
                        }
                        else 
                        {
                            try (Sync.Lock selectionListReadLock = Sync.getReadLock(this))
                            {
                                selectForMandatoryColumnDetected = isDeleteCandidateSelectedForMandatoryColumn(lc, ref, mainConn);
                            }
                        }
                    }
                }
                // This block and checkDeleteCandidateIsUsableAndMarkAsUsed run under the same
                // monitor, so exactly one side wins. Either a subscriber has already flagged the
                // candidate for a mandatory column and the deletion is refused, or the candidate
                // is marked invalid first and every later subscriber check sees it as unavailable.
                // Moving the check or the flag change outside this monitor would let both sides go
                // ahead.
                synchronized (mDeletionSyncWithSubscribers)
                {
                    if (selectForMandatoryColumnDetected || mDeleteCandidateSettings.ismSelectedBySubscriberForMandatoryColumn())
                    {
                        throw new ZXEntryUsedBySubscriberAsValueForMandatoryColumnException();
                    }
                    // From here on, getmValues and isSelectionListEntryAvailableForSubscribers
                    // hide the entry, although its row stays in the backing table until the delete
                    // further down.
                    mDeleteCandidateSettings.setmValidInSelectionList(false);
                }
                // In the second pass, rows that point at the entry in non-mandatory columns are
                // switched back to the default entry. Mandatory columns are skipped, because the
                // first pass found none of them holding the entry.
                for (ZObjectReferenceDescription ref: referencingObjects.values())
                {
                    try
                    {
                        // Now get the references to fields that are using this select as suggestion lists...
                        // first, locate the container for this column
                        ListContainer lc = LUIMain.getListContainerCache().getEntry(mCacheScope, ref.mContainerSeqNo);
                        if (lc == null)
                        {
                            continue;
                        }
                        // Oh damn, this container *may* have been deleted in the meantime, therefore
                        // enter a synchronized statement on it to make sure this does not happen...
                        try (Sync.Lock lcReadLock = Sync.getReadLock(lc))
                        {
                            // ...and now check if it got deleted before we got the lock
                            if (LUIMain.getListContainerCache().isEntryDeleted(mCacheScope, lc))
                            {
                                continue;
                            }
                            // OK, the real secure deletion stuff for all tables *except* the backing table
                            // for this list.
                            if (ref.mListSeqNo != null)
                            {
                                HostedListBase hl = lc.getHostedList((ref).mListSeqNo);
                                if (hl == null)
                                {
                                    continue;
                                }
                                // Oh damn, this list may have been deleted in the meantime, therefore
                                // enter a synchronized statement on it to make sure this does not happen...
                                try (Sync.Lock listReadLock = Sync.getReadLock(hl);
                                    Sync.Lock selectionListWriteLock = Sync.getWriteLock(this))
                                {
                                    // ...and now check if it got deleted before we got the lock
                                    if (lc.getHostedList(ref.mListSeqNo) == null)
                                    {
                                        continue;
                                    }
                                    resetSubscriberSelectionsForEntryToDefault(hl, mDeleteCandidateSettings.mEntry.getmSeqNo(), ref, 
                                        mainConn, updateConnection);
                                }
                            }
                            else 
                            {
                                try (Sync.Lock selectionListWriteLock = Sync.getWriteLock(this))
                                {
                                    resetSubscriberSelectionsForEntryToDefault(lc, mDeleteCandidateSettings.mEntry.getmSeqNo(), ref, 
                                        mainConn, updateConnection);
                                }
                            }
                        }
                    }
                    catch (BatchProcessor.WorkerException e)
                    {
                        // We just don't expect exceptions on deleting a column
                        throw new InternalServerException("Error deleting DB-selection list entry", e);
                    }
                }
                // The backing table row is removed last, on the update connection, after every
                // reference to it has been reset. The final commit on that connection covers this
                // delete together with any reset rows not yet committed by the batch processors.
                try (PreparedStatement psDeleteEntry = updateConnection.prepareStatement(mTable.getSQLForDelete()))
                {
                    psDeleteEntry.setLong(1, mDeleteCandidateSettings.mEntry.getmSeqNo());
                    psDeleteEntry.executeUpdate();
                }
                updateConnection.commit();
            }
            finally
            {
                // This is cleared on every exit, success or failure, so a refused or failed
                // deletion does not leave the entry hidden from subscribers.
                mDeleteCandidateSettings = null;
                // Always try to release the connection, it may not have changed...
                try
                {
                    // Only a connection obtained inside this method is released; the caller's
                    // connection stays open. Release failures are swallowed so they cannot replace
                    // an exception that is already on its way out.
                    if (updateConnection != mainConn)
                    {
                        LUIMain.releaseMainDBConnection(updateConnection);
                    }
                }
                catch (Exception e){}
            }
        }
    }
    
    public void recalculateDerivedFieldsOfReferencedObjects(CacheScope scope) throws InternalServerException
    {
        Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription> referencingObjects;
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            referencingObjects = mReferencingObjects == null ? new Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription>() :
                (Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription>) mReferencingObjects.clone();
        }
        ListContainerCache listContainerCache = LUIMain.getListContainerCache();
        for (ZObjectReferenceDescription ref: referencingObjects.values())
        {
            ListContainer lc = listContainerCache.getEntry(scope, ref.mContainerSeqNo);
            if (lc == null)
            {
                continue;
            }
            // Oh damn, this container *may* have been deleted in the meantime, therefore
            // enter a synchronized statement on it to make sure this does not happen...
            try (Sync.Lock lcWriteLock = Sync.getWriteLock(lc))
            {
                // A null list seq no means the reference lies in the container itself, which is
                // then the hosted object.
                HostedObjectBase hob = ref.mListSeqNo == null ? (HostedObjectBase) lc : lc.getHostedList(ref.mListSeqNo);
                if (hob == null)
                {
                    continue;
                }
                try (Sync.Lock hobWriteLock = Sync.getWriteLock(hob))
                {
                    boolean derivedFieldFound = false;
                    UserColumns uc =  hob.getmUserColumns();
                    for (Iterator<String> iter = ref.getSortedColumnNames(); iter.hasNext();)
                    {
                        UserColumnDefinition cd = uc.getByName(iter.next());
                        if (cd != null && cd.getmDerivedColumns() != null)
                        {
                            // Yes, this column is on our list **and** it has already derived columns
                            derivedFieldFound = true;
                            break;
                        }
                    }
                    // One column with derived columns is enough to start one recalculation for the
                    // whole object.
                    if (derivedFieldFound)
                    {
                        // The recalculation is done asynchronously
                        SubscriberValuesRecalculationThread thread = new SubscriberValuesRecalculationThread(hob);
                        thread.register(true);
                        thread.start();
                    }
                }
                catch (ZXObjectStoreException e)
                {
                    throw new InternalServerException(e);
                }
            }
        }
    }

    /**
     * @return true if the selection list entry is still available for subscribers, false if
     *  it has just been deleted or marked for deletion by an administrator
     */
    public boolean isSelectionListEntryAvailableForSubscribers(DBSelectionListEntry entry)
    {
        // Every entry other than the current delete candidate is available. The candidate itself
        // stays available until deleteListEntry marks it invalid.
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            synchronized (mDeletionSyncWithSubscribers)
            {
                return mDeleteCandidateSettings == null
                    || mDeleteCandidateSettings.mEntry.getmSeqNo() != entry.getmSeqNo()
                    || mDeleteCandidateSettings.ismValidInSelectionList();
            }
        }
    }
    
    /**
     * If it is, mark it as used for a mandatory column. This must be reset
     * when the hosted object has finished the recalculation that selects this value for
     * a mandatory column.
     *  
     * @param wanted
     * @return true if the selection list entry is still available for subscribers, false if
     *  it has just been deleted or marked for deletion by an administrator
     */
    public boolean checkDeleteCandidateIsUsableAndMarkAsUsed(@NotNull DBSelectionListEntry wanted)
    {
        // This needs the write lock because it changes the candidate's state. The flag lives on
        // the candidate object, which deleteListEntry drops when it finishes, so it only affects
        // the deletion that is currently running.
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            synchronized (mDeletionSyncWithSubscribers)
            {
                boolean result = mDeleteCandidateSettings == null
                    || mDeleteCandidateSettings.mEntry.getmSeqNo() != wanted.getmSeqNo()
                    || mDeleteCandidateSettings.ismValidInSelectionList();
                // If no deletion is in progress there is nothing to mark.
                if (result && mDeleteCandidateSettings != null)
                {
                    // Make sure that this entry cannot be deleted until the actual auto row
                    // despatch is finished
                    mDeleteCandidateSettings.setmSelectedBySubscriberForMandatoryColumn(true);
                }
                return result;
            }
        }
    }

    /**
     * @return true if the selection list is still available for subscribers, false if
     *  it has just been deleted or all non-default entries are marked for deletion by an administrator
     */
    public boolean isSelectionListAvailableForSubscribers()
    {
        // This is false only while both flags are set, which is from the moment deleteAll passes
        // its mandatory-column check until it finishes.
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            synchronized (mDeletionSyncWithSubscribers)
            {
                return ! mAllEntriesAreBeingDeleted || ! mAllNonDefaultEntriesInvalid;
            }
        }
    }
    
    /**
     * If it is available, mark it as used for a mandatory column for all entries. This
     * must be reset when the hosted object has finished the recalculation that selects 
     * this value for a mandatory column.
     *  
     * @return true if the selection list is still available for subscribers, false if
     *  it has just been deleted or all non-default entries are marked for deletion by an administrator
     */
    public boolean checkListIsUsableAndMarkAsUsed()
    {
        // The mark is set whenever the list is available. deleteAll's scan reads it and then
        // refuses, and deleteAll clears it when it ends.
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            synchronized (mDeletionSyncWithSubscribers)
            {
                boolean result = ! mAllEntriesAreBeingDeleted || ! mAllNonDefaultEntriesInvalid;
                if (result)
                {
                    mAnyNonDefaultEntryIsSelectedForMandatoryColumn = true;
                }
                return result;
            }
        }
    }
    
    /**
     * Checks if a list container/hosted list has a supplier 
     * that is *used as a mandatory field* by a list row and currently has a value 
     * that matches the delete candidate.
     *  
     * @param hob
     * @param ref
     * @return true if the candidate is referenced by a supplier that is mandatory
     */
    private boolean isDeleteCandidateSelectedForMandatoryColumn(
        HostedObjectBase hob,
        ZObjectReferenceDescription ref,
        Connection mainConn) throws SQLException
    {
        // Callers hold locks on this list and on the object. The method returns true at the first
        // required column that holds the candidate. It also returns true if a subscriber flags the
        // candidate meanwhile, or if a conversion blocks queries on the object.
        assert Sync.hasLock(this);
        assert Sync.hasLock(hob);
        if (! hob.ismTableCreated())
        {
            return false;
        }
        if (hob.noAccessBecauseOfConversion())
        {
            /* We don't know if the candidate is selected for a mandatory input and we will not know
             * until the conversion has finished, so we are pessimistic here */
            return true;
        }
        ZSelectionListDeleteCandidateSettings candidate = mDeleteCandidateSettings;
        for (int i = 0; i < ref.mColumnReferences.size(); i++)
        {
            // The flag is read again for every column, so a subscriber flagging the candidate in
            // the middle of the scan ends the scan early.
            synchronized (this.mDeletionSyncWithSubscribers)
            {
                // a subscriber has already selected the candidate for a mandatory column
                if (candidate.ismSelectedBySubscriberForMandatoryColumn())
                {
                    return true;
                }
            }
            
            // Exclude those that would not be deleted by the setup anyway (which does not remove selections
            // for mandatory suppliers)
            ZColumnReference cr = ref.mColumnReferences.elementAt(i);
            UserColumnDefinition cd = hob.getmUserColumns().getFromAll(cr.mPosInAllColumns);
            // Only required columns matter here, because the later reset never touches them and so
            // could not remove the value from them.
            if (cd.getmInputType() != UserColumnInputType.REQUIRED)
            {
                continue;
            }
            if (!hob.ismTableCreated())
            {
                return false;
            }
            if (isAnyRowSelecting(hob, cr, cd, "=" + candidate.mEntry.getmSeqNo(), mainConn))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells if a row of the object holds a selection of the column that meets the condition, e.g.
     * "=5". A single-value column keeps the entry number in the object's own table. A multi-value
     * column keeps it in its mapping table, under SELECTION_VALUE_SEQ_NO.
     */
    private static boolean isAnyRowSelecting(
        HostedObjectBase hob,
        ZColumnReference cr,
        UserColumnDefinition cd,
        String condition,
        Connection mainConn
    ) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ");
        if (UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST == cd.getmType())
        {
            sql.append(hob.getmTableWrapper().getmDatabaseTable().getName()).append(" WHERE ").append(cr.mColumnName);
        }
        else
        {
            MultiValueSelectionListSource src = (MultiValueSelectionListSource) cd.getmSelectionListSource();
            sql.append(src.getmMappingTable().getName()).append(" WHERE ").append("SELECTION_VALUE_SEQ_NO");
        }
        sql.append(condition);
        
        // this is an efficient query as we have both selection list entries and hosted table 
        // in the same database
        try (Statement st = mainConn.createStatement())
        {
            ResultSet rs = st.executeQuery(sql.toString());
            return rs.next() && rs.getLong(1) > 0;
        }
    }
    
    /**
     * Checks if a list container/hosted list container has a supplier 
     * that is *used as a mandatory field* by a list row and currently has a nonzero value. 
     *  
     * @param hob
     * @param ref
     * @return true if the container references a supplier with nonzero value in datarow
     */
    private boolean isAnyNonDefaultEntrySelectedForMandatoryColumn(
        HostedObjectBase hob,
        ZObjectReferenceDescription ref,
        Connection mainConn
    ) throws SQLException
    {
        // Callers hold locks on this list and on the object. The method answers true at once if a
        // subscriber has already marked the list through checkListIsUsableAndMarkAsUsed, and
        // pessimistically true while a conversion blocks access.
        assert Sync.hasLock(this);
        assert Sync.hasLock(hob);
        if (mAnyNonDefaultEntryIsSelectedForMandatoryColumn)
        {
            // don't worry, it's set
            return true;
        }
        if (! hob.ismTableCreated())
        {
            return false;
        }
        if (hob.noAccessBecauseOfConversion())
        {
            /* We don't know if the candidate is selected for a mandatory input and we will not know
             * until the conversion has finished, so we are pessimistic here */
            return true;
        }
        for (int i = 0; i < ref.mColumnReferences.size(); i++)
        {
            ZColumnReference cr = ref.mColumnReferences.elementAt(i);
            UserColumnDefinition cd = hob.getmUserColumns().getFromAll(cr.mPosInAllColumns);
            if (cd.getmInputType() != UserColumnInputType.REQUIRED)
            {
                continue;
            }
            if (isAnyRowSelecting(hob, cr, cd, "<>" + DBSelectionList.NO_CHOICE_SEQ_NO, mainConn))
            {
                return true;
            }
        }
        return false;
    }
    
    public void deleteAll(Connection connection) 
    throws SQLException, InternalServerException, ZXEntryUsedBySubscriberAsValueForMandatoryColumnException
    {
        synchronized (mDeletionSyncWithAdmins)
        {
            // The flag is set before the scan, yet checkListIsUsableAndMarkAsUsed still succeeds
            // and marks the list during the scan. Subscribers see the list as unavailable only
            // once mAllNonDefaultEntriesInvalid is also set further down.
            mAllEntriesAreBeingDeleted = true;
            Connection updateConnection = connection;
            // make sure the connection is in correct state
            try
            {
                SystemDatabasePlugin sdp = LUIMain.getMainDBPlugin();
                if (sdp.isExtraConnectionRequiredForStreamingAccess())
                {
                    // the retrieving connection is set up for streaming; the updates use a
                    // second connection so that they do not interfere with the streaming
                    sdp.prepareConnectionForStreamingAccess(connection);
                    updateConnection = LUIMain.getMainDBConnection();
                }

                Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription> referencingObjects;
                try (Sync.Lock readLock = Sync.getReadLock(this))
                {
                    referencingObjects = mReferencingObjects == null ? new Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription>() :
                        (Hashtable<ZObjectReferenceKey, ZObjectReferenceDescription>) mReferencingObjects.clone();
                }
                // before anything is deleted, make sure that it is really not used before removing it from those tables
                // where we may just reset the suppliers value back to <no value> (or in the case of multi-value sl back 
                // to empty)
                for (Iterator<ZObjectReferenceDescription> iter = referencingObjects.values().iterator(); 
                    ! mAnyNonDefaultEntryIsSelectedForMandatoryColumn && iter.hasNext();)
                {
                    // The scan stops as soon as mAnyNonDefaultEntryIsSelectedForMandatoryColumn
                    // becomes true. A subscriber can set it through
                    // checkListIsUsableAndMarkAsUsed, or a query here can find a mandatory column
                    // in use.
                    ZObjectReferenceDescription ref = iter.next();
                    ListContainer lc = LUIMain.getListContainerCache().getEntry(mCacheScope, ref.mContainerSeqNo);
                    if (lc == null)
                    {
                        continue;
                    }
                    try (Sync.Lock readLock = Sync.getReadLock(lc))
                    {
                        // *need check here in case the container was deleted in the meantime*
                        if (LUIMain.getListContainerCache().isEntryDeleted(mCacheScope, lc))
                        {
                            continue;
                        }
                        if (ref.mListSeqNo != null)
                        {
                            HostedListBase hl = lc.getHostedList((ref).mListSeqNo);
                            if (hl == null)
                            {
                                continue;
                            }
                            try (Sync.Lock listReadLock = Sync.getReadLock(hl))
                            {
                                if (lc.getHostedList(ref.mListSeqNo) == null)
                                {
                                    continue;
                                }
                                try (Sync.Lock selectionListReadLock = Sync.getReadLock(this))
                                {
                                    mAnyNonDefaultEntryIsSelectedForMandatoryColumn |= isAnyNonDefaultEntrySelectedForMandatoryColumn(hl, ref, connection);
                                }
                            }
                        }
                        else 
                        {
                            try (Sync.Lock selectionListReadLock = Sync.getReadLock(this))
                            {
                                mAnyNonDefaultEntryIsSelectedForMandatoryColumn |= isAnyNonDefaultEntrySelectedForMandatoryColumn(lc, ref, connection);
                            }
                        }
                    }
                }
                // This is the same handshake as for a single entry. Under this monitor, either a
                // subscriber has marked the list for a mandatory column and the delete-all is
                // refused, or all non-default entries become invalid for subscribers before any
                // subscriber row is touched.
                synchronized (mDeletionSyncWithSubscribers)
                {
                    if (mAnyNonDefaultEntryIsSelectedForMandatoryColumn)
                    {
                        throw new ZXEntryUsedBySubscriberAsValueForMandatoryColumnException();
                    }
                    mAllNonDefaultEntriesInvalid = true;
                }
                for (ZObjectReferenceDescription ref: referencingObjects.values())
                {
                    try
                    {
                        // Now get the references to fields that are using this select as suggestion lists...
                        // first, locate the container for this column
                        ListContainer lc = LUIMain.getListContainerCache().getEntry(mCacheScope, ref.mContainerSeqNo);
                        if (lc == null)
                        {
                            continue;
                        }
                        // Oh damn, this container *may* have been deleted in the meantime, therefore
                        // enter a synchronized statement on it to make sure this does not happen...
                        try (Sync.Lock lcReadLock = Sync.getReadLock(lc))
                        {
                            // ...and now check if it got deleted before we got the lock
                            if (LUIMain.getListContainerCache().isEntryDeleted(mCacheScope, lc))
                            {
                                continue;
                            }
                            // OK, the real secure deletion stuff for all tables *except* the backing table
                            // for this list.
                            if (ref.mListSeqNo != null)
                            {
                                HostedListBase hl = lc.getHostedList((ref).mListSeqNo);
                                if (hl == null)
                                {
                                    continue;
                                }
                                // Oh damn, this list may have been deleted in the meantime, therefore
                                // enter a synchronized statement on it to make sure this does not happen...
                                try (Sync.Lock listReadLock = Sync.getReadLock(hl))
                                {
                                    // ...and now check if it got deleted before we got the lock
                                    if (lc.getHostedList(ref.mListSeqNo) == null)
                                    {
                                        continue;
                                    }
                                    try (Sync.Lock writeLock = Sync.getWriteLock(this))
                                    {
                                        // Here NO_CHOICE_SEQ_NO stands for every non-default
                                        // entry. The single-select processor matches every value
                                        // other than the default, and the multi-select processor
                                        // switches to its all-entries mode.
                                        resetSubscriberSelectionsForEntryToDefault(
                                            hl, DBSelectionList.NO_CHOICE_SEQ_NO, ref, connection, updateConnection);
                                    }
                                }
                            }
                            else 
                            {
                                try (Sync.Lock writeLock = Sync.getWriteLock(this))
                                {
                                    resetSubscriberSelectionsForEntryToDefault(
                                        lc, DBSelectionList.NO_CHOICE_SEQ_NO, ref, connection, updateConnection);
                                }
                            }
                        }
                    }
                    catch (BatchProcessor.WorkerException e)
                    {
                        // We just don't expect exceptions on deleting a column
                        throw new InternalServerException("Error deleting all DB-selection list entries", e);
                    }
                }
                try (Statement stDeleteAll = updateConnection.createStatement())
                {
                    // The default entry row is kept, so afterwards the backing table holds only
                    // that row.
                    stDeleteAll.executeUpdate("DELETE FROM " + mTable.getName() + " WHERE " + DefaultColumn.SEQ_NO.mName + " <> " + DBSelectionList.NO_CHOICE_SEQ_NO);
                }
                updateConnection.commit();
            }
            finally
            {
                // The flags are reset on every exit, so a refused or failed delete-all leaves the
                // list available to subscribers again and clears any mark set during the scan.
                synchronized (mDeletionSyncWithSubscribers)
                {
                    mAllEntriesAreBeingDeleted = false;
                    mAllNonDefaultEntriesInvalid = false;
                    mAnyNonDefaultEntryIsSelectedForMandatoryColumn = false;
                }
                // Always try to release the connection, it may not have changed...
                try
                {
                    if (updateConnection != connection)
                    {
                        LUIMain.releaseMainDBConnection(updateConnection);
                    }
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * resets the supplier value back to <no selection>, works for lists and containers.
     * Non-mandatory columns only. The updates are done in batches by the safe deletion processors.
     */
    private void resetSubscriberSelectionsForEntryToDefault(
        HostedObjectBase hob, 
        long sequenceNo,
        ZObjectReferenceDescription referencingObject,
        Connection mainConn, Connection updateConnection) 
    throws SQLException, BatchProcessor.WorkerException
    {
        // Callers hold this list's write lock and, where there is one, read locks on the container
        // and the hosted list. sequenceNo is either one entry or NO_CHOICE_SEQ_NO, which means all
        // non-default entries. Objects whose table was never created need no work.
        assert (Sync.hasWriteLock(this));

        if (!hob.ismTableCreated())
        {
            // we have nothing to do on this table
            return;
        }

        // One single-select processor is reused for every single-value column of this object, and
        // each column prepares a fresh batch on it. Each multi-value column has its own mapping
        // table and so gets its own processor.
        SafeDeletionProcessorForSingleSelect singleUpdate = new SafeDeletionProcessorForSingleSelect(mainConn, updateConnection,
            hob.getmTableWrapper().getmDatabaseTable().getName());
        for (int i = 0; i < referencingObject.mColumnReferences.size(); i++)
        {
            ZColumnReference cr = referencingObject.mColumnReferences.elementAt(i);
            UserColumnDefinition cd = hob.getmUserColumns().getFromAll(cr.mPosInAllColumns);
            // The callers refuse the deletion beforehand if a mandatory column still holds the
            // value, so leaving mandatory columns untouched here never leaves a dangling reference
            // that was known at check time.
            if (cd.getmInputType() == UserColumnInputType.REQUIRED)
            {
                // Let's try NOT to switch mandatory fields to <No value>
                continue;
            }
            SelectionListSource sls = cd.getmSelectionListSource();
            if (sls instanceof MultiValueSelectionListSource)
            {
                SafeDeletionProcessorForMultipleSelect multiUpdate = new SafeDeletionProcessorForMultipleSelect(mainConn, updateConnection, 
                    ((MultiValueSelectionListSource) sls).getmMappingTable().getName(), sequenceNo);
                multiUpdate.setupForNewBatch();
                multiUpdate.process();
            }
            else
            {
                singleUpdate.setupForNewBatch(cr, sequenceNo);
                singleUpdate.process();
            }
        }
    }
    
    public void addListEntry(SelectionListEntryForUpdate entry, Connection mainConn) 
        throws ZXDuplicateDisplayValueException, SQLException, ZXDisplayValueEmptyException, InternalServerException, 
        ZXListFullException, ZXValueNotSupportedInCharsetException, ZXValueTooLongException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            addListEntry(entry, mainConn, false /*isDefaultValue*/);
        }
    }
    
    private void addListEntry(SelectionListEntryForUpdate entry, Connection mainConn, boolean isDefaultValue) 
        throws ZXDuplicateDisplayValueException, SQLException, ZXDisplayValueEmptyException, InternalServerException, 
        ZXListFullException, ZXValueTooLongException, ZXValueNotSupportedInCharsetException
    {
        assert Sync.hasWriteLock(this);
        // isDefaultValue also acts as allowEmpty, so only the default entry may have a blank
        // display text.
        String newDisplayText = getValidatedDisplayText(isDefaultValue, entry.getmDisplayText());
        assert newDisplayText != null;
        DBSelectionListEntry duplicate = getListEntry(newDisplayText, mainConn);
        if (duplicate != null)
        {
            throw new ZXDuplicateDisplayValueException(duplicate.getmSeqNo());
        }
        try (PreparedStatement ps = mainConn.prepareStatement(mTable.getTableDefinition().getInsertSQL()))
        {
            // Each draw from a counter stores the list. A number once handed out is never reused
            // even if the insert then fails, so gaps can occur.
            long seqNo = isDefaultValue ? DBSelectionList.NO_CHOICE_SEQ_NO : getmNextSeqNo();
            entry.setmSeqNo(seqNo);
            // Insert parameters follow the table definition: SEQ_NO at 1, the display value at 2,
            // ORDER_SEQ_NO at 3, and secondary columns from 4 on. For example, the second
            // secondary column is parameter 5.
            ps.setLong(DefaultColumn.SEQ_NO.ordinal()+1, seqNo);
            DBUtil.setStringCharsetSafe(ps, DefaultColumn.DISPLAY_COLUMN.ordinal()+1, newDisplayText, mCharset);
            long orderSeqNo = isDefaultValue ? DBSelectionList.NO_CHOICE_SEQ_NO : getmNextOrderSeqNo();
            ps.setLong(DefaultColumn.ORDER_COLUMN.ordinal()+1, orderSeqNo);
            if (mSecondaryColumns != null)
            {
                for (int i = 0; i < mSecondaryColumns.size(); i++)
                {
                    String valToSet = getValidatedDisplayText(true, entry.getSecondaryColumnValue(mSecondaryColumns.elementAt(i).mName));
                    // Blank secondary values are stored as NULL, not as empty strings.
                    if (valToSet == null || valToSet.isEmpty())
                    {
                        ps.setNull(i+DefaultColumn.values().length + 1, Types.VARCHAR);
                    }
                    else
                    {
                        DBUtil.setStringCharsetSafe(ps, i+DefaultColumn.values().length + 1, 
                            valToSet, mCharset);
                    }
                }
            }
            ps.executeUpdate();
        }
    }
    
    /**
     * 
     * @param allowEmpty if true, accept empty text, if false, throw empty exception
     * @param value the value to validate
     * @return the trimmed text (only null on null) 
     */
    private String getValidatedDisplayText(boolean allowEmpty, String value) throws ZXValueTooLongException, ZXValueNotSupportedInCharsetException,
        ZXDisplayValueEmptyException
    {
        // The caller must hold a lock on this list, since mCharset is read here. Null comes back
        // as null, and a blank value comes back as an empty string when allowEmpty is set. Any
        // other value is trimmed and checked against the charset and DISPLAY_VALUE_MAX_LENGTH.
        assert Sync.hasLock(this);
        String newDisplayText = value;
        if (newDisplayText == null)
        {
            return null;
        }
        newDisplayText = newDisplayText.trim();
        if (newDisplayText.isEmpty())
        {
            if (!allowEmpty)
            {
                throw new ZXDisplayValueEmptyException();
            }
        }
        else
        {
            try
            {
                HostedUtil.validateStringForCharset(newDisplayText, mCharset, DISPLAY_VALUE_MAX_LENGTH);
            }
            catch (UnsupportedEncodingException e)
            {
                // Only charset names that the platform knows are expected to reach this point.
                assert(false);
            }
        }
        return newDisplayText;
    }

    /**
     * write the downloadable entries into the already opened zip-output-stream
     * 
     * @param zipOutput
     * @param request
     * @throws IOException
     */
    public void writeDownloadableEntries(ZipOutputStream zipOutput, HttpServletRequest request) throws IOException
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            ResourceBundle bundle = LUIMain.getBundle(LoginAction.getLocale(request.getSession()));
            
            // The archive gets one entry, named after the list with a .txt extension.
            zipOutput.putNextEntry(new ZipEntry(mName+".txt"));
            // ensure the correct linebreak-type for the current client
            PrintWriter print = new PrintWriter(new OutputStreamWriter(
                            new LinebreakFilterOutputStream(zipOutput, ServletUtil.determineClientLinebreak(request)), mCharset));
            // This check runs under the read lock on this list. A list already deleted from the
            // cache gets a message line in place of its entries.
            if (LUIMain.getSelectionListCache().isEntryDeleted(mCacheScope, this))
            {
                print.println();
                print.println(bundle.getString("hosted/selectionList.err.selectionListDeletedBeforeDownload"));
            }
            else
            {
                try
                {
                    Vector<?> values = getmValues();
                    // The first entry is the default value that should not be exported
                    for (int i = 1; i < values.size(); i++)
                    {
                        DBSelectionListEntry entry = (DBSelectionListEntry) values.elementAt(i);
                        // With secondary columns, the line format is the one uploadListEntries
                        // parses: the quoted display text, then for each secondary column the
                        // separator and the quoted value, for example "Red","1","A".
                        if (mSecondaryColumns != null && !mSecondaryColumns.isEmpty())
                        {
                            // Things are more difficult for this kind of list
                            print.print('\"');
                            print.print(entry.getmDisplayText());
                            print.print('\"');
                            for (SecondaryColumn sc: mSecondaryColumns)
                            {
                                print.print(SECONDARY_COLUMNS_UPLOAD_FIELD_SEPARATOR);
                                print.print(SECONDARY_COLUMNS_UPLOAD_FIELD_QUOTE);
                                print.print(entry.getSecondaryColumnValue(sc.getmName()));
                                print.print(SECONDARY_COLUMNS_UPLOAD_FIELD_QUOTE);
                            }
                            print.println();
                        }
                        else
                        {
                            // This is easy :-)
                            print.println(entry.getmDisplayText());
                        }
                    }
                }
                catch (InternalServerException e)
                {
                    LUIMain.sLogger.logAndNotify(mCacheScope, "Error creating downloaded file: " + Util.getStackTrace(e),
                        (ActivityBacklog) request.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
                    print.println();
                    print.println(bundle.getString("hosted.err.errorCreatingDownload"));
                }
            }
            // The writer is flushed but not closed, because closing it would close the zip stream.
            // finish() then completes the archive, so the caller cannot add further entries.
            print.flush();
            zipOutput.closeEntry();
            zipOutput.finish();
        }
    }

    /**
     * upload the entries into the database
     * @param inputStream
     * @param encoding
     * @param mainConn
     * @throws IOException
     * @throws SQLException
     * @throws InternalServerException
     * @throws ZXUnableToUploadAllEntriesException 
     * @throws ZXValueTooLongException 
     * @throws ZXValueNotSupportedInCharsetException 
     */
    public void uploadListEntries(InputStream inputStream, String encoding, Connection mainConn) 
        throws IOException, SQLException, InternalServerException, ZXUnableToUploadAllEntriesException, ZXValueTooLongException, ZXValueNotSupportedInCharsetException
    {
        // Entries are written on the caller's connection and are not committed here. encoding is
        // the encoding of the uploaded file and is independent of the list charset.
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // Just read the next line and upload it if reasonable (no other checks)
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, encoding));
            String line;
            int added = 0;
            while ((line = br.readLine()) != null)
            {
                try
                {
                    if (mSecondaryColumns != null && !mSecondaryColumns.isEmpty())
                    {
                        Vector<String> columns = Util.splitQuotedSmart(line, SECONDARY_COLUMNS_UPLOAD_FIELD_QUOTE, SECONDARY_COLUMNS_UPLOAD_FIELD_SEPARATOR);
                        // Lines with fewer fields than one plus the number of secondary columns
                        // are skipped. Extra fields are ignored.
                        if (columns.size() >= mSecondaryColumns.size() + 1)
                        {
                            String newDisplayText = columns.elementAt(0);
                            if (!newDisplayText.isEmpty())
                            {
                                // in theory we could also just check if addListEntry throws a ZXDuplicateDisplayValueException,
                                // but then we would also have the problem that an existing entry is updated, too. This is not really
                                // a good idea, in particular when the displayed text changes its case
                                SelectionListEntryForUpdate cur = getListEntry(newDisplayText, mainConn);
                                // An existing entry, found ignoring case, keeps its display text;
                                // only its secondary values are overwritten from the line.
                                if (cur == null)
                                {
                                    Hashtable<String, String> colVals = new Hashtable<String, String>();
                                    for (int i = 0; i < mSecondaryColumns.size(); i++)
                                    {
                                        colVals.put(mSecondaryColumns.elementAt(i).getmName(), columns.elementAt(i+1).trim());
                                    }
                                    addListEntry(new SelectionListEntryForUpdate(newDisplayText, colVals, NO_CHOICE_SEQ_NO, NO_CHOICE_SEQ_NO), mainConn);
                                    // added counts only new entries, not updates to existing ones.
                                    // It is the count reported in
                                    // ZXUnableToUploadAllEntriesException.
                                    added++;
                                }
                                else 
                                {
                                    for (int i = 0; i < mSecondaryColumns.size(); i++)
                                    {
                                        cur.setmAdditionalColumnValue(mSecondaryColumns.elementAt(i).getmName(), 
                                            columns.elementAt(i+1).trim());
                                    }
                                    updateListEntry(cur, mainConn);
                                }
                            }
                        }
                        // We will not accept anything else
                    }
                    else
                    {
                        String newDisplayText = line.trim();
                        if (newDisplayText.isEmpty())
                        {
                            // do nothing here...
                        }
                        else if (getListEntry(newDisplayText, mainConn) == null)
                        {
                            addListEntry(new SelectionListEntryForUpdate(newDisplayText, null, NO_CHOICE_SEQ_NO, NO_CHOICE_SEQ_NO), mainConn);
                            added++;
                        }
                        // do nothing if it exists
                    }
                }
                catch (ZXDuplicateDisplayValueException e)
                {
                    // we should never get here
                    throw new Error(e);
                }
                catch (ZXDisplayValueEmptyException e)
                {
                    // we checked this ourselves, so we should never get here
                    throw new Error(e);
                }
                catch (ZXListFullException e)
                {
                    // The upload stops at the first full-list failure. Entries added before it
                    // remain on the connection, and the caller commits or rolls them back.
                    throw new ZXUnableToUploadAllEntriesException(added);
                }
                catch (ZXEntryNotFoundException e)
                {
                    // Not expected here
                    throw new Error(e);
                }
                catch (ZXPreviousDisplayValueModifiedException e)
                {
                    // Not expected here
                    throw new Error(e);
                }
                catch (ParseException e)
                {
                    // lines that cannot be parsed are skipped
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Should never happen
            assert(false);
        }
    }
    
    /**
     * The only thing from the list we really need is a list of values. Very little overhead, all fields are there, though
     * @return all active entries of this list, the first entry is ALWAYS the default entry
     * @throws InternalServerException 
     */
    public Vector<SelectionListEntryForUpdate> getmValues() throws InternalServerException
    {
        return (Vector<SelectionListEntryForUpdate>) getmValues(false);
    }
    
    /**
     * The only thing from the list we really need is a list of values. Very little overhead, all fields are there, though
     * @param displayTextOnly if true, the non-default entries are added as their display texts
     * @return all active entries of this list, the first entry is ALWAYS the default entry
     * @throws InternalServerException 
     */
    public Vector<?> getmValues(boolean displayTextOnly) throws InternalServerException
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            Vector<Object /*DBSelectionListEntry or String*/> result = new Vector<Object>();
            // A list without a backing table yields an empty vector, without even the default
            // entry.
            if (mTable == null)
            {
                return result;
            }
            try (Connection mainConn = LUIMain.getMainDBConnection();
                Statement st = mainConn.createStatement())
            {
                JDBCPluginDataType[] coltypes = BackingTable.JDBC_TYPES_FOR_SELECT;
                if (mSecondaryColumns != null)
                {
                    // The iterator's column types are the three default types from
                    // JDBC_TYPES_FOR_SELECT followed by STRING for each secondary column. With two
                    // secondaries that gives STRING, LONG, LONG, STRING, STRING.
                    coltypes = new JDBCPluginDataType[DefaultColumn.values().length + mSecondaryColumns.size()];
                    System.arraycopy(BackingTable.JDBC_TYPES_FOR_SELECT, 0, coltypes, 0, DefaultColumn.values().length);
                    if (coltypes.length > DefaultColumn.values().length)
                    {
                        Arrays.fill(coltypes, DefaultColumn.values().length, coltypes.length, JDBCPluginDataType.STRING);
                    }
                }
                // The default entry is fetched on its own so that it is always first, whatever the
                // ordering mode.
                result.add(getListEntry(NO_CHOICE_SEQ_NO, mainConn));
                SQLSourceToDBSelectionListEntryIterator it = new SQLSourceToDBSelectionListEntryIterator(
                    st.executeQuery(mTable.getSQLForSelect(DefaultColumn.SEQ_NO.mName + "<>" + DBSelectionList.NO_CHOICE_SEQ_NO, mOrderingMode)),
                    mCharset, coltypes, mTable.getColumns());
                while(it.hasNext())
                {
                    DBSelectionListEntry entry = it.next();
                    // The current delete candidate is left out once deleteListEntry has marked it
                    // invalid.
                    if (! isSelectionListEntryAvailableForSubscribers(entry))
                    {
                        // If a candidate for deletion is available, don't show it...
                        continue;
                    }
                    if (displayTextOnly)
                    {
                        result.add(entry.getmDisplayText());
                    }
                    else
                    {
                        result.add(new SelectionListEntryForUpdate(entry));
                    }
                }
            }
            catch (ExceptionAwareIterator.IteratorException | SQLException e)
            {
                throw new InternalServerException("Unable to retrieve selection list values from database", e);
            }
            
            return result;
        }
    }
    
    public int getmObjectReferencesCount()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            return mReferencingObjects == null ? 0 : mReferencingObjects.size();
        }
    }
    
    public int getmColumnReferencesCount()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            if (mReferencingObjects == null)
            {
                return 0;
            }
            else
            {
                int count = 0;
                for (ZObjectReferenceDescription value: mReferencingObjects.values())
                {
                    count += value.mColumnReferences.size();
                }
                return count;
            }
        }
    }
    
    public Iterator<ZObjectReferenceDescription> getReferenceDescriptions()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            if (this.mReferencingObjects == null)
            {
                // The method returns null, not an empty iterator, when nothing is registered.
                return null;
            }
            Iterator<ZObjectReferenceDescription> it = mReferencingObjects.values().iterator();
            // References are ordered by container name, with container-level references (no list)
            // before the container's lists, then by list name. Elements the comparator treats as
            // equal count as one in the set.
            TreeSet<ZObjectReferenceDescription> sortedResult = new TreeSet<>(new Comparator<ZObjectReferenceDescription>(){
                @Override
                public int compare(ZObjectReferenceDescription lhs, ZObjectReferenceDescription rhs)
                {
                    if (! lhs.mContainerSeqNo.equals(rhs.mContainerSeqNo))
                    {
                        return lhs.mContainerName.compareTo(rhs.mContainerName);
                    }
                    if (lhs.mListSeqNo == null)
                    {
                        return -1;
                    }
                    if (rhs.mListSeqNo == null)
                    {
                        return 1;
                    }
                    return lhs.mListName.compareTo(rhs.mListName);
                }
                
                @Override
                public boolean equals(Object obj) {return false;}
            });
            while (it.hasNext())
            {
                sortedResult.add(it.next());
            }
            return sortedResult.iterator();
        }
    }
    
    /**
     * @param contSeqNo
     * @param listSeqNo may be null if the reference is in the container itself, not in a sub-object
     * @param columnRef
     * @throws InternalServerException 
     */
    public void registerColumnRef(String containerName, String contSeqNo, String listName, String listSeqNo, Vector<ZColumnReference> columnRef) 
        throws InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            if (mReferencingObjects == null)
            {
                mReferencingObjects = new Hashtable<DBSelectionList.ZObjectReferenceKey, DBSelectionList.ZObjectReferenceDescription>();
            }
            // There is one description per container and list pair; registering the pair again
            // replaces the earlier column list. The list is then stored.
            mReferencingObjects.put(new ZObjectReferenceKey(contSeqNo, listSeqNo), 
                new ZObjectReferenceDescription(containerName, contSeqNo, listName, listSeqNo, columnRef));
            store(mCacheScope);
        }
    }
    
    public void unregisterColumnRef(String contSeqNo, String listSeqNo) throws InternalServerException
    {
        if (mReferencingObjects != null)
        {
            ZObjectReferenceKey key = new ZObjectReferenceKey(contSeqNo, listSeqNo);
            if (mReferencingObjects.containsKey(key))
            {
                mReferencingObjects.remove(key);
                // The map goes back to null when it is empty, so null is the only way "no
                // references" is represented.
                if (mReferencingObjects.isEmpty())
                {
                    mReferencingObjects = null;
                }
                store(mCacheScope);
            }
        }
    }
    
    public long getmNextSeqNo() throws InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // The counter is stored on every call, so a number is never handed out twice, even
            // after a restart.
            long res = mNextSeqNo;
            mNextSeqNo++;
            store(mCacheScope);
            return res;
        }
    }

    public long getmNextOrderSeqNo() throws InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            long res = mNextOrderSeqNo;
            mNextOrderSeqNo++;
            store(mCacheScope);
            return res;
        }
    }

    public boolean hasSubsets()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            return mSubsets != null;
        }
    }
    
    public Iterator<Subset> getSubsets()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            // Subsets are iterated sorted by name, ignoring case. Subsets whose names are equal
            // ignoring case count as one in this set.
            return mSubsets != null ? new TreeSet<Subset>(mSubsets.values()).iterator() : null;
        }
    }
    
    public Subset getSubset(int seqNo)
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            return mSubsets != null ? mSubsets.get(seqNo) : null;
        }
    }
    
    public Subset getSubset(String name)
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            if (mSubsets != null)
            {
                for (Subset subset : mSubsets.values())
                {
                    if (name.equals(subset.getmName()))
                    {
                        return subset;
                    }
                }
            }
            return null;
        }
    }

    public void deleteSubset(int seqNo)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            if (mSubsets != null)
            {
                mSubsets.remove(seqNo);
                // The map goes back to null when it is empty, so hasSubsets returns false.
                if (mSubsets.isEmpty())
                {
                    mSubsets = null;
                }
            }
        }
    }
    
    public Subset createSubset(int seqNo)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            if (mSubsets == null)
            {
                mSubsets = new Hashtable<Integer, DBSelectionList.Subset>();
            }
            Subset res;
            // 0 allocates the next number from the counter, so 5 when the last used was 4. An
            // explicit seq no must not be in use yet.
            if (seqNo == 0)
            {
                res = new Subset(++mLastUsedSubsetSeqNo);
            }
            else
            {
                assert(mSubsets.get(seqNo) == null);
                res = new Subset(seqNo);
            }
            mSubsets.put(res.getmSeqNo(), res);
            return res;
        }
    }

    public void copySubsets(DBSelectionList sourceList, Connection mainConn) throws InternalServerException, SQLException
    {
        // Each source subset becomes a new subset here with a fresh number. Entries are matched by
        // display text, ignoring case, and source entries without a match here are dropped.
        for (Iterator<Subset> iter = sourceList.getSubsets(); iter != null && iter.hasNext();)
        {
            Subset origSubset = iter.next();
            Subset newSubset = createSubset(0);
            // This is just to make life easier, we're not using the beanToModel here
            SelectionListSubsetForm slsf = new SelectionListSubsetForm();
            origSubset.modelToBean(slsf);
            // The entries are mapped to their equivalents in this list by display text,
            // their old sequence numbers are not valid here
            slsf.getmEntries().clear();
            for (Iterator<Long> iterEntries = origSubset.getmEntries().iterator(); iterEntries.hasNext();)
            {
                long oldSelectionSeqNo = iterEntries.next();
                SelectionListEntryForUpdate selection = sourceList.getListEntry(
                    oldSelectionSeqNo, mainConn);
                if (selection != null)
                {
                    SelectionListEntryForUpdate newSelection = getListEntry(
                        selection.getmDisplayText(), mainConn);
                    if (newSelection != null)
                    {
                        slsf.getmEntries().add(newSelection.getmSeqNo());
                    }
                }
            }
            // beanToModelStrict skips the timestamp check of Subset.beanToModel and leaves the new
            // subset's modification timestamp unchanged.
            newSubset.beanToModelStrict(slsf);
        }
    }
    
    /**
     * Inserts the entries into the selection list in the order defined in the vector.
     * The first entry is used for the default entry.
     * This function should only be used for data transfers. If the entries are not
     * inserted in  order they will receive their order seq no in a weird way.
     * @param mainConn
     * @throws InternalServerException 
     * @throws ZXValueTooLongException 
     * @throws ZXValueNotSupportedInCharsetException 
     */
    public void populate(Vector<SelectionListEntryForUpdate> vector, Connection mainConn) 
        throws SQLException, InternalServerException, ZXDuplicateDisplayValueException, ZXPreviousDisplayValueModifiedException, ZXEntryNotFoundException,
        ZXDisplayValueEmptyException, ZXValueNotSupportedInCharsetException, ZXValueTooLongException, ZXListFullException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            boolean noChoiceEntry = true;
            // The first element rewrites the default entry's display text and secondary values.
            // The others are added in vector order, so their order numbers follow that order.
            for (Iterator<SelectionListEntryForUpdate> iter = vector.iterator(); iter.hasNext();)
            {
                SelectionListEntryForUpdate src = iter.next();
                if (noChoiceEntry)
                {
                    // -1 is NO_CHOICE_SEQ_NO, the default entry.
                    SelectionListEntryForUpdate dest = getListEntry(-1, mainConn);
                    assert (dest != null);
                    dest.setmDisplayText(src.getmDisplayText());
                    for (Iterator<String> iterSecondaryColumns = src.getSecondaryColumnNames(); 
                        iterSecondaryColumns != null && iterSecondaryColumns.hasNext();)
                    {
                        String secColName = iterSecondaryColumns.next();
                        dest.setmAdditionalColumnValue(secColName, src.getSecondaryColumnValue(secColName));
                    }
                    // force an update, it may have been modified
                    updateListEntry(dest, mainConn, false);
                    noChoiceEntry = false;
                }
                else
                {
                    addListEntry(src, mainConn, false);
                }
            }
        }
    }
    
    public CacheScope getmCacheScope()
    {
        return mCacheScope;
    }
    
    public String getmName()
    {
        return mName;
    }
    
    public void setmName(String name)
    {
        assert (Sync.hasWriteLock(this));
        mName = name;
    }
    
    public PredefinedProfileFieldType getPredefinedProfileFieldType()
    {
        return mPredefinedProfileFieldType;
    }
    
    public void setPredefinedProfileFieldType(PredefinedProfileFieldType field)
    {
        // The profile field type can be set once only.
        if (mPredefinedProfileFieldType != null)
        {
            throw new IllegalArgumentException("Value already set");
        }
        mPredefinedProfileFieldType = field;
    }
    
    public int getmSecondaryColumnNameIndex()
    {
        return mSecondaryColumnNameIndex;
    }
    
    private int getNextSecondaryColumnNameIndex()
    {
        assert (Sync.hasWriteLock(this));
        return ++mSecondaryColumnNameIndex;
    }
    
    public SecondaryColumns getmSecondaryColumns()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            return mSecondaryColumns;
        }
    }
    
    /**
     * A simple way to get back our columns
     *
     * @return If there are non, we return null
     */
    public SecondaryColumns getSecondaryColumnsAvailableForDerivedFields()
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            if (mSecondaryColumns == null)
            {
                return null;
            }
            // The method returns null rather than an empty list when no column remains.
            if (mSecondaryColumnsMarkedForDelete == null)
            {
                return mSecondaryColumns.isEmpty() ? null : mSecondaryColumns;
            }
            // OK, we create a new list
            SecondaryColumns available = null;
            for (SecondaryColumn all : mSecondaryColumns)
            {
                if (mSecondaryColumnsMarkedForDelete.getByName(all.getmName()) == null)
                {
                    if (available == null)
                    {
                        available = new SecondaryColumns();
                    }
                    available.add(new SecondaryColumn(all));
                }
            }
            return available;
        }
    }
    
    public Iterator<String> getLabelsOfSecondaryColumnsAvailableForDerivedFields()
    {
        // that's pretty easy, turn columns into names
        SecondaryColumns columns = getSecondaryColumnsAvailableForDerivedFields();
        if (columns == null)
        {
            return null;
        }
        return (Iterator<String>) new ReadOnlyIterator<>(new ProcessingIterator<SecondaryColumn, String>(columns.iterator(),
            SecondaryColumn::getmLabel));
    }
    
    private void setmSecondaryColumns(SecondaryColumns columns)
    {
        assert (Sync.hasWriteLock(this));
        mSecondaryColumns = columns;
        if (mSecondaryColumns != null)
        {
            // Columns without a name get a generated one
            for (SecondaryColumn sc: mSecondaryColumns)
            {
                // Names must be set before petrify, because setmName refuses once the column is
                // petrified. With mSecondaryColumnNameIndex at 0, the first generated name is
                // DISPLAY_VALUE1.
                if (sc.mName == null)
                {
                    sc.setmName(DefaultColumn.DISPLAY_COLUMN.mName + getNextSecondaryColumnNameIndex());
                }
            }
            // From here on, the columns can no longer be renamed or relabelled.
            mSecondaryColumns.petrify();
        }
    }
    
    public void setSecondaryColumnsMarkedForDelete(SecondaryColumns columns)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mSecondaryColumnsMarkedForDelete = columns == null ? null : (SecondaryColumns) columns.clone();
        }
    }
    
    /**
     * returns all secondary columns that 
     * <ul>
     *  <li>were defined in the current list</li>
     *  <li>are not defined in the vector</li> 
     * </ul>
     * @return may return null. never returns an empty list. caller is allowed to modify w/o warranty
     */
    public SecondaryColumns getDeletedSecondaryColumns(PetrifiableVector<SecondaryColumn> vector)
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            SecondaryColumns res = null;
            if (mSecondaryColumns != null && vector != null)
            {
                for (SecondaryColumn sc: mSecondaryColumns)
                {
                    boolean stillAlive = false;
                    for (SecondaryColumn scVec: vector)
                    {
                        // Columns are matched by name, and copies are returned so the caller may
                        // modify them.
                        if (sc.getmName().equals(scVec.getmName()))
                        {
                            stillAlive = true;
                            break;
                        }
                    }
                    if (!stillAlive)
                    {
                        if (res == null)
                        {
                            res = new SecondaryColumns();
                        }
                        res.add(new SecondaryColumn(sc));
                    }
                }
            }
            return res;
        }
    }

    /**
     * @param vector
     * @return true if the table needs to be converted, no matter how many rows
     */
    public boolean isTableConversionNeeded(PetrifiableVector<SecondaryColumn> vector)
    {
        try (Sync.Lock readLock = Sync.getReadLock(this))
        {
            int uiCount = vector == null ? 0 : vector.size();
            int tableCount = mSecondaryColumns == null ? 0 : mSecondaryColumns.size();
            // Only names are compared, so a change of labels or of order alone needs no
            // conversion. {A,B} against {B,A} gives false, and {A,B} against {A,C} gives true.
            if (uiCount != tableCount)
            {
                return true;
            }
            for (int i = 0; i < uiCount; i++)
            {
                SecondaryColumn ui = vector.elementAt(i);
                boolean found = false;
                for (SecondaryColumn sc: mSecondaryColumns)
                {
                    if (sc.getmName().equals(ui.getmName()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Creates a new backing table for the list with the supplied secondary columns and copies over any 
     * secondary entries from the existing table that are included both in the old and in the new table definition.
     * 
     * @param newStyledSecondaryColumns
     * @param cs
     */
    public void convertBackingTableAndSetNewSecondaryColumns(SecondaryColumns newStyledSecondaryColumns, CacheScope cs)
        throws SQLException, InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            LUIMain.sLogger.log(this, cs, "Lookup table has changed additional columns, starting backing table conversion");
            try (Connection mainConn = LUIMain.getMainDBConnection())
            {
                Vector<String> secColNames = null;
                if (newStyledSecondaryColumns != null)
                {
                    secColNames = new Vector<String>();
                    for (SecondaryColumn sc: newStyledSecondaryColumns)
                    {
                        // Columns without a name get a generated one
                        if (sc.mName == null)
                        {
                            // Generated names come from the shared counter, so the same name is
                            // never handed out twice, even across conversions.
                            sc.setmName(DefaultColumn.DISPLAY_COLUMN.mName + getNextSecondaryColumnNameIndex());
                        }
                        secColNames.add(sc.mName);
                    }
                }
                // Prepare all for the switch, still using the old table
                BackingTable bt = new BackingTable("LUI_SLVAL" + mSeqNo, secColNames);
                // The new definition already carries the final table name. Rows are first copied
                // into a temporary table with these columns, which is renamed at the end.
                ZTableWithIndexes ztwi = (ZTableWithIndexes) bt.getTableDefinition();
                String tableName = LUIMain.getTempTableName();
                SystemDatabasePlugin sdp = LUIMain.getMainDBPlugin();
                ZIndexDefinition[] indexDef = ztwi.mIndexes;
                // With global index names, the temporary table cannot use the final index name
                // while the old table exists. Its indexes either get temporary names (temp name
                // plus _0 and so on) that are renamed later, or the old table's indexes are
                // dropped now.
                if (sdp.hasGlobalIndexNames())
                {
                    if (sdp.isIndexRenamingSupported())
                    {
                        indexDef = new ZIndexDefinition[ztwi.mIndexes.length];
                        for (int i = 0; i < ztwi.mIndexes.length; i++)
                        {
                            indexDef[i] = new ZIndexDefinition(tableName + "_" + i,
                                ztwi.mIndexes[i].mIndexColumns,
                                ztwi.mIndexes[i].mUnique);
                        }
                        // so indices will be renamed in order to avoid duplicate indices while both tables exist
                    }
                    else
                    {
                        // let's drop the indices of the existing table
                        for (ZIndexDefinition zind: ztwi.mIndexes)
                        {
                            try
                            {
                                sdp.dropIndex(null, zind, mainConn, LUIMain.sLogger);
                            }
                            catch (SQLException e)
                            {
                                // ignored
                            }
                        }
                    }

                }
                ZTable zt = new ZTable(tableName, ztwi.mColumns, ztwi.mDescription);
                DatabaseTableWithIndexes dt = new DatabaseTableWithIndexes(zt, indexDef);
                ZColumnDefinition[] newColumns = dt.getColumns();
                ZColumnDefinition[] oldColumns = mTable.getColumns();
                dt.checkIfTableExistsAndInitIfNecessary(mainConn, true);
                try (Statement st = mainConn.createStatement())
                {
                    ResultSet rsCol = st.executeQuery(mTable.getSQLForSelect(null, null));
                    try (PreparedStatement ps = mainConn.prepareStatement(dt.getTableDefinition().getInsertSQL()))
                    {
                        while (rsCol.next())
                        {
                            // the select returns display value, seq no and order seq no in that order
                            ps.setString(DefaultColumn.DISPLAY_COLUMN.ordinal() + 1, rsCol.getString(1));
                            ps.setLong(DefaultColumn.SEQ_NO.ordinal() + 1, rsCol.getLong(2));
                            ps.setLong(DefaultColumn.ORDER_COLUMN.ordinal() + 1, rsCol.getLong(3));
                            // Secondary columns are matched by name. Values of columns present in
                            // both definitions are copied, new columns get NULL, and columns
                            // missing from the new definition are lost when the old table is
                            // dropped.
                            for (int i = DefaultColumn.values().length; i < newColumns.length; i++)
                            {
                                boolean found = false;
                                for (int j = 0; j < oldColumns.length; j++)
                                {
                                    ZColumnDefinition newCol = newColumns[i];
                                    if (oldColumns[j].mName.equals(newCol.mName))
                                    {
                                        ps.setString(i + 1, rsCol.getString(newCol.mName));
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                {
                                    ps.setNull(i + 1, Types.VARCHAR);
                                }
                            }
                            ps.executeUpdate();
                        }
                    }
                }
                // Ok, time to commit, before we go on
                mainConn.commit();
                
                // The copy is committed before the old table is dropped, so a failure during the
                // copy leaves the old table and this list unchanged.
                LUIMain.sLogger.log(this, cs, "Backing table conversion: Dropping old backing table");
                // so the old table can be dropped already
                try (Statement st = mainConn.createStatement())
                {
                    st.execute("drop table " + mTable.getName());
                }
                // Ok, time to commit, before we go on
                mainConn.commit();
                
                LUIMain.sLogger.log(this, cs, "Backing table conversion: Using new structure for backing table");
                // and the new one can be renamed
                if (sdp.hasGlobalIndexNames() && sdp.isIndexRenamingSupported())
                {
                    // in this case we first have to rename the indices of the temp table to the indices of the original table
                    // before renaming the table itself.
                    ZIndexDefinition[] curIndexDef = dt.getIndexes();
                    for (int i = 0; i < curIndexDef.length; i++)
                    {
                        sdp.renameGlobalIndex(curIndexDef[i].mName, bt.getName() + "_" + i, 
                            mainConn, LUIMain.sLogger);
                    }
                }
                sdp.renameTable(dt.getName(), bt.getName(), mainConn, LUIMain.sLogger);
                
                // The in-memory definition is switched only after the rename has succeeded, and is
                // then stored. setmSecondaryColumns also petrifies the new columns.
                setmSecondaryColumns(newStyledSecondaryColumns);
                mTable = bt;
                store(cs);
                LUIMain.sLogger.log(this, cs, "Backing table conversion completed successfully");
            }
        }
    }
    
    public void convertTableDataToUTF8() throws InternalServerException
    {
        String updateString = null;
        // Every row, the default one included, is decoded with the current charset and written
        // back encoded as UTF-8, matched by SEQ_NO. mCharset itself is not changed here.
        try (Sync.Lock writeLock = Sync.getWriteLock(this);
            Connection conn = LUIMain.getMainDBConnection())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append(mTable.getName()).append(" SET ");
            sb.append(DefaultColumn.DISPLAY_COLUMN.mName).append("=?");
            if (mSecondaryColumns != null)
            {
                for (SecondaryColumn sc: mSecondaryColumns)
                {
                    sb.append(", ");
                    sb.append(sc.getmName()).append("=?");
                }
            }
            sb.append(" WHERE ").append(DefaultColumn.SEQ_NO.mName).append("=?");
            updateString = sb.toString();
            try (PreparedStatement ps = conn.prepareStatement(updateString))
            {
                sb = new StringBuilder();
                sb.append("SELECT ").append(DefaultColumn.DISPLAY_COLUMN.mName);
                if (mSecondaryColumns != null)
                {
                    for (SecondaryColumn sc: mSecondaryColumns)
                    {
                        sb.append(", ").append(sc.getmName());
                    }
                }
                // SEQ_NO is selected last, after the display value and the secondaries, so it sits
                // at position numSecondaryCols + 2, and the update uses the same position for its
                // WHERE parameter. With two secondaries: display value 1, secondaries 2 and 3,
                // SEQ_NO 4.
                sb.append(", ").append(DefaultColumn.SEQ_NO.mName).append(" FROM ");
                sb.append(mTable.getName());
                try (Statement st = conn.createStatement())
                {
                    ResultSet rs = st.executeQuery(sb.toString());
                    int numSecondaryCols = mSecondaryColumns == null ? 0 : mSecondaryColumns.size();
                    while(rs.next())
                    {
                        DBUtil.setStringCharsetSafe(ps, 1, DBUtil.getStringCharsetSafe(rs, 1, mCharset), "UTF-8");
                        for (int i = 0; i < numSecondaryCols; i++)
                        {
                            DBUtil.setStringCharsetSafe(ps, i + 2, 
                                DBUtil.getStringCharsetSafe(rs, i + 2, mCharset), "UTF-8");
                        }
                        ps.setString(numSecondaryCols + 2, rs.getString(numSecondaryCols + 2));
                        ps.executeUpdate();
                    }
                }
            }
            // of course, we should commit
            conn.commit();
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Unable to convert lookup table data to UTF8", e);
        }
        
    }
    
    public String getmDescription()
    {
        return mDescription;
    }
    
    private void setmDescription(String description)
    {
        assert (Sync.hasWriteLock(this));
        mDescription = description;
    }
    
    public String getmCharset()
    {
        return mCharset;
    }
    
    private void setmCharset(String encoding)
    {
        assert (Sync.hasWriteLock(this));
        mCharset = encoding;
    }
    
    public BackingTable getmTable()
    {
        return mTable;
    }
    
    public boolean equals(Object obj)
    {
        // Only the seq no is compared.
        return obj instanceof DBSelectionList && mSeqNo.equals(((DBSelectionList) obj).getSeqNo());
        
    }
    
    /**
     * move to new scope
     *  
     */
    public void moveToNewScope(@NotNull CacheScope oldScop, @NotNull CacheScope newScope)
        throws InternalServerException
    {
        // The caller holds the write lock. The lookup table count moves from the old scope to the
        // new one, but the list is not stored here.
        assert(Sync.hasWriteLock(this));
        mCacheScope = newScope;
        try
        {
            HostedUtil.decreaseCount(oldScop, LUIReg.Entry.LOOKUP_TABLE_COUNT);
            HostedUtil.increaseCount(newScope, LUIReg.Entry.LOOKUP_TABLE_COUNT);
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to move to new owner", e);
        }
    }
    
    @Override
    public void delete(boolean broadcast) throws InternalServerException
    {
        // The caller holds the write lock. This drops the backing table and lowers the scope's
        // lookup table count.
        assert (Sync.hasWriteLock(this));
        try (Connection mainConn = LUIMain.getMainDBConnection())
        {
            if (mTable != null)
            {
                LUIMain.getMainDBPlugin().dropTable(mTable, mainConn);
            }
            HostedUtil.decreaseCount(mCacheScope, LUIReg.Entry.LOOKUP_TABLE_COUNT);
        }
        catch (SQLException | ZXObjectStoreException e)
        {
            throw new InternalServerException("Database error when trying to delete selection list "
                + this.getmSeqNo(), e);
        }
    }

    /**
     * @see com.mitevik.lui.model.CacheBase.CachedEntry#getCompareAttribute()
     */
    @Override
    @NotNull public String getCompareAttribute()
    {
        return mName;
    }
    
    /**
     * @see com.mitevik.lui.model.CacheBase.CachedEntry#makeUniqueCompareAttribute(java.lang.String, java.lang.String)
     */
    @Override
    public void makeUniqueCompareAttribute(@NotNull String prefix, @NotNull String postfix)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // The new name is not stored here, unlike renameCompareAttribute.
            mName = prefix + postfix;
        }
    }
    
    /**
     * Authorization to use this method has to be done separately by the caller
     *  
     * @throws InternalServerException 
     */
    @Override
    public void renameCompareAttribute(@NotNull String newName, @NotNull CacheScope mainScope) throws InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            setmName(newName);
            store(mainScope);
        }
    }
    
    /**
     * @see com.mitevik.lui.model.CacheBase.CachedEntry#getSeqNo()
     */
    @Override
    @Nullable public String getSeqNo()
    {
        return mSeqNo;
    }
    
    public String getmSeqNo()
    {
        return mSeqNo;
    }
    
    @Override
    public CacheBase.CachedEntry store(@NotNull CacheScope cacheScope) throws InternalServerException
    {
        try
        {
            try (Sync.Lock writeLock = Sync.getWriteLock(this))
            {
                // The first store assigns the seq no, fixes the scope and counts the list. Later
                // stores keep both and only write the list to the registry under the scope given.
                if (mSeqNo == null)
                {
                    mSeqNo = LUIMain.getSelectionListCache().mSeqNoSynchronizer.getNextSeqNo();
                    mCacheScope = cacheScope;
                    HostedUtil.increaseCount(mCacheScope, LUIReg.Entry.LOOKUP_TABLE_COUNT);
                }
                // The backing table is created once, by the first store that finds none.
                if (mTable == null)
                {
                    initBackingTable();
                }
                LUIMain.getRegistry().put(LUIReg.Key.LOOKUP_TABLE.subkeyForScope(cacheScope), 
                    LUIReg.Entry.make(mSeqNo), this);
            }
            return this;
        }
        catch (SQLException | ZXObjectStoreException e)
        {
            throw new InternalServerException("Could not store selection list " + mName, e);
        }
    }
    
    /**
     * Only called from store and should never be called under other circumstances!
     * @see com.mitevik.lui.model.CacheBase.CachedEntry#store(CacheScope)
     * @throws SQLException 
     */
    public void initBackingTable() throws SQLException, InternalServerException
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // As this is called when the list is created, we just use the default bundle
            // to create this. We *MUST* make sure that the *default* setting of the default
            // bundle always matches that of the bundle that is *not* internationalized
            Vector<String> secColNames = null;
            Hashtable<String, String> secColData = new Hashtable<String, String>();
            String noChoseValue = LUIMain.getDefaultBundle().getString("hosted/selectionList.msg.defaultValueForNoChoice");
            if (mSecondaryColumns != null)
            {
                secColNames = new Vector<String>();
                secColData = new Hashtable<String, String>();
                for (SecondaryColumn sc: mSecondaryColumns)
                {
                    secColNames.add(sc.mName);
                    secColData.put(sc.mName, noChoseValue);
                }
            }
            // The table name is the prefix followed by the list seq no; seq no "17" gives
            // LUI_SLVAL17. mSeqNo must already be set, which store does before calling this.
            mTable = new BackingTable("LUI_SLVAL" + mSeqNo, secColNames);
            // Yes, yes, our dear sequence no discipline will always prevent this
            // from failing before a new table is inserted
            try (Connection mainConn = LUIMain.getMainDBConnection())
            {
                // List seq numbers are not reused, so an existing table with this name is treated
                // as an error rather than taken over.
                if (mTable.existsTable(mainConn))
                {
                    throw new InternalServerException("Encountered illegally existing backing table " + mTable.getName());
                }
                mTable.checkIfTableExistsAndInitIfNecessary(mainConn, true);
                // The default entry gets NO_CHOICE_SEQ_NO as both seq no and order number. The
                // default bundle text serves as its display value and as the value of every
                // secondary column.
                addListEntry(new SelectionListEntryForUpdate(noChoseValue, secColData, NO_CHOICE_SEQ_NO, NO_CHOICE_SEQ_NO), 
                    mainConn, true);
                mainConn.commit();
            }
            catch (ZXValueNotSupportedInCharsetException e)
            {
                // *must* be possible, we insert our own stuff
                assert(false);
            }
            catch (ZXValueTooLongException e)
            {
                // *must* be possible, we insert our own stuff
                assert(false);
            }
            catch (ZXDisplayValueEmptyException e)
            {
                // *must* be possible, we insert our own stuff
                assert(false);
            }
            catch (ZXListFullException e)
            {
                // *must* be possible, we insert our own stuff
                assert(false);
            }
            catch (ZXDuplicateDisplayValueException e)
            {
                // *must* be possible, we insert our own stuff
                assert(false);
            }
        }
    }
    
    public static int getCount(CacheScope cacheScope) throws InternalServerException
    {
        return HostedUtil.getCount(cacheScope, LUIReg.Entry.LOOKUP_TABLE_COUNT);
    }

    /**
     * 
     * @param selectionSeqNo
     * @param boolArray
     * @param sl
     * @return <code>Null</code> if a subset applies but the list does not have any additional
     * fields, <code>EMPTY_SUBSET</code> if no subset applies (e.g. no mapping defined, not
     * generator-DB-selection list), the subset otherwise
     */
    public static Subset getDependantSubset(Long selectionSeqNo, PetrifiableHashtable<Long, Integer> boolArray, DBSelectionList sl)
    {
        if (selectionSeqNo == null)
        {
            // This is clearly allowed if there are additional columns
            return DBSelectionList.EMPTY_SUBSET;
        }
        Integer needsSubset = boolArray.get(selectionSeqNo);
        if (needsSubset == null)
        {
            // Short form, we don't have any subset defined fr this entry
            return DBSelectionList.EMPTY_SUBSET;
        }
        // A mapping value of 0 means the whole list applies; any other value is a subset seq no.
        if (needsSubset == 0)
        {
            // Additional columns complex form. We signal that absolutely all choices should be read
            return null;
        }
        Subset subset = sl.getSubset(needsSubset);
        if (subset == null)
        {
            // This may happen when the list is changed after the default value has been set,
            // so let's just correct this for the future
            return DBSelectionList.EMPTY_SUBSET;
        }
        return subset;
    }

    /**
     * 
     * @param selectionSeqNo
     * @param boolArray
     * @param tempSubsets
     * @return <code>Null</code> if a subset applies but the list does not have any additional
     * fields, <code>EMPTY_SUBSET</code> if no subset applies (e.g. no mapping defined, not
     * generator-DB-selection list), the subset otherwise
     */
    public static Subset getDependantSubset(Long selectionSeqNo, PetrifiableHashtable<Long, Integer> boolArray, Map<Integer, DBSelectionList.Subset> tempSubsets)
    {
        if (selectionSeqNo == null)
        {
            // This is clearly allowed if there are additional columns
            return DBSelectionList.EMPTY_SUBSET;
        }
        Integer needsSubset = boolArray.get(selectionSeqNo);
        if (needsSubset == null)
        {
            // Short form, we don't have any subset defined fr this entry
            return DBSelectionList.EMPTY_SUBSET;
        }
        if (needsSubset == 0)
        {
            // Additional columns complex form. We signal that absolutely all choices should be read
            return null;
        }
        Subset subset = tempSubsets.get(needsSubset);
        if (subset == null)
        {
            // This may happen when the list is changed after the default value has been set,
            // so let's just correct this for the future
            return DBSelectionList.EMPTY_SUBSET;
        }
        return subset;
    }
    
    /**
     * This holds the state of the entry under deletion. The valid flag is cleared once the
     * deletion passes its mandatory check, and the selected flag is set by subscribers that pick
     * the entry for a mandatory column.
     */
    private static class ZSelectionListDeleteCandidateSettings
    {
        private final DBSelectionListEntry mEntry;
        private boolean mValidInSelectionList = true;
        private boolean mSelectedBySubscriberForMandatoryColumn;
        
        private ZSelectionListDeleteCandidateSettings(DBSelectionListEntry entry)
        {
            assert (entry != null): "Supply the delete canidate";
            mEntry = entry;
        }
        
        /**
         * gets the current value
         */
        synchronized public boolean ismValidInSelectionList()
        {
            return mValidInSelectionList;
        }
        
        /**
         * sets the current value
         */
        synchronized public void setmValidInSelectionList(boolean x)
        {
            mValidInSelectionList = x;
        }
        
        /**
         * gets the current value
         */
        synchronized private boolean ismSelectedBySubscriberForMandatoryColumn()
        {
            return mSelectedBySubscriberForMandatoryColumn;
        }
        
        /**
         * sets the current value
         */
        synchronized private void setmSelectedBySubscriberForMandatoryColumn(boolean x)
        {
            mSelectedBySubscriberForMandatoryColumn = x;
        }        
    }
    
    /**
     * This is the key for a container seq no plus an optional list seq no; a null list seq no
     * means the container itself.
     */
    private static class ZObjectReferenceKey implements Serializable
    {
        private static final long serialVersionUID = 1762143324128500379L;
        
        public final String mContainerSeqNo;
        public final String mListSeqNo;
        
        private ZObjectReferenceKey(String containerSeqNo, String listSeqNo)
        {
            assert (containerSeqNo != null) : "Supply the container seqNo";
            mContainerSeqNo = containerSeqNo;
            mListSeqNo = listSeqNo;
        }
        
        /**
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        synchronized public boolean equals(Object object)
        {
            if (! (object instanceof ZObjectReferenceKey))
            {
                return false;
            }
            ZObjectReferenceKey source = (ZObjectReferenceKey) object;
            return Util.areObjectsEqual(mContainerSeqNo, source.mContainerSeqNo) &&
                Util.areObjectsEqual(mListSeqNo, source.mListSeqNo);
        }
        
        /**
         * @see java.lang.Object#hashCode()
         */
        synchronized public int hashCode()
        {
            int result = mContainerSeqNo.hashCode();
            if (mListSeqNo != null)
            {
                // The hash is 3 times the container hash plus the list hash. A key for the
                // container alone uses the container hash unchanged.
                result = 3 * result + mListSeqNo.hashCode(); 
            }
            return result;
        }
    }
    
    public static class ZObjectReferenceDescription implements Serializable
    {
        private static final long serialVersionUID = 3462816282857993984L;
        
        public final String mContainerName;
        public final String mContainerSeqNo;
        public final String mListName;
        public final String mListSeqNo;
        public final Vector<ZColumnReference> mColumnReferences;
        
        public ZObjectReferenceDescription(String containerName, String containerSeqNo,
            String listName, String listSeqNo, Vector<ZColumnReference> columnReferences)
        {
            assert (containerName != null) : "Supply the container name";
            assert (containerSeqNo != null) : "Supply the container seqNo";
            mContainerName = containerName;
            mContainerSeqNo = containerSeqNo;
            mListName = listName;
            mListSeqNo = listSeqNo;
            mColumnReferences = columnReferences;
        }
        
        synchronized public Iterator<String> getSortedColumnNames()
        {
            if (mColumnReferences == null)
            {
                return null;
            }
            TreeSet<String> result = new TreeSet<>();
            for (int i = 0; i < mColumnReferences.size(); i++)
            {
                result.add(mColumnReferences.elementAt(i).mColumnName);
            }
            return result.iterator();
        }
    }
    
    public static class ZColumnReference implements Serializable
    {
        private static final long serialVersionUID = 1583343202832947628L;
        
        public final String mColumnName;
        public final int mPosInAllColumns;
        
        public ZColumnReference(String columnName, int posInAllColumns)
        {
            mColumnName = columnName;
            mPosInAllColumns = posInAllColumns;
        }        
    }

    /**
     * This class creates a backing table with predefined table attributes
     */
    public static class BackingTable extends DatabaseTable implements Serializable, DatabaseTable.TableCreator
    {
        private static final long serialVersionUID = -7155956554668740697L;

        public static final JDBCPluginDataType[] JDBC_TYPES_FOR_SELECT = {JDBCPluginDataType.STRING, JDBCPluginDataType.LONG, JDBCPluginDataType.LONG};
        
        public BackingTable(String tableName, Vector<String> additionalColumns) 
        {
            super(getTableDef(tableName, additionalColumns));
        }
        
        private static ZTableWithIndexes getTableDef(String tableName, Vector<String> additionalColumns)
        {
            // Column order follows the DefaultColumn ordinals (SEQ_NO, DISPLAY_VALUE,
            // ORDER_SEQ_NO) followed by the secondary columns. Insert parameter positions and
            // getSQLForUpdate depend on this order.
            int colCount = DefaultColumn.values().length;
            if (additionalColumns != null)
            {
                colCount += additionalColumns.size();
            }
            ZColumnDefinition[] columns = new ZColumnDefinition[colCount];
            columns[DefaultColumn.SEQ_NO.ordinal()] = new ZColumnDefinition(DefaultColumn.SEQ_NO.mName, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Unique seq-no of selection list entry.");
            columns[DefaultColumn.DISPLAY_COLUMN.ordinal()] = new ZColumnDefinition(DefaultColumn.DISPLAY_COLUMN.mName, JDBCPluginDataType.STRING, 
                DISPLAY_VALUE_MAX_LENGTH, 0, NullableType.NO, "The display value as defined by the data administrator");
            columns[DefaultColumn.ORDER_COLUMN.ordinal()] = new ZColumnDefinition(DefaultColumn.ORDER_COLUMN.mName, JDBCPluginDataType.INT, 
                0, 0, NullableType.NO, "The order seq-no as defined by the data administrator");
            for (int i = 0; i < colCount - DefaultColumn.values().length; i++)
            {
                // Secondary columns share the display value length limit and may be NULL.
                columns[i + DefaultColumn.values().length] = new ZColumnDefinition(additionalColumns.elementAt(i),
                    JDBCPluginDataType.STRING, DISPLAY_VALUE_MAX_LENGTH, 0, NullableType.AS_NULL, "Additional display value");
            }
            
            ZIndexDefinition[] indices = new ZIndexDefinition[1];
            // The only index is a unique one on SEQ_NO, named after the table with the suffix _0.
            indices[0] = new ZIndexDefinition(tableName + "_0", new ZColumnDefinition[] { columns[0] }, true);
        
            return new ZTableWithIndexes(tableName, columns, "LUI selection list backing table", indices);
        }
        
        /* (non-Javadoc)
         * @see com.mitevik.lui.db.DatabaseTable.TableCreator#checkIfTableExistsAndInitIfNecessary(java.sql.Connection, com.mitevik.lui.db.plugin.SystemDatabasePlugin, boolean, boolean)
         */
        @Override
        public boolean checkIfTableExistsAndInitIfNecessary(Connection conn, SystemDatabasePlugin plugin, boolean multiprocessing, boolean reset)
        throws SQLException, InternalServerException
        {
            return ((ZTableWithIndexes) mTableDefinition).checkIfTableExistsAndInitIfNecessary(conn, plugin, multiprocessing, true);
        }
    
        /* (non-Javadoc)
         * @see com.mitevik.lui.db.DatabaseTable#checkIfTableExistsAndInitIfNecessary(java.sql.Connection, boolean)
         */
        @Override
        public boolean checkIfTableExistsAndInitIfNecessary(Connection conn, boolean multiprocessing) throws SQLException, InternalServerException
        {
            return ((ZTableWithIndexes) mTableDefinition).checkIfTableExistsAndInitIfNecessary(conn, multiprocessing);
        }
        
        /* (non-Javadoc)
         * @see com.mitevik.lui.db.DatabaseTable#initOrReplaceTable(java.sql.Connection, boolean)
         */
        @Override
        public void initOrReplaceTable(Connection conn, boolean reset) throws SQLException, InternalServerException
        {
            ((ZTableWithIndexes) mTableDefinition).initOrReplaceTable(conn, reset);
        }
        
        private static final String TABLE_NAME_ADDITIONAL_COLUMNS_SEPARATOR = ",";
        
        private synchronized void readObject(ObjectInputStream in) throws IOException
        {
            StringTokenizer st = new StringTokenizer(in.readUTF(), TABLE_NAME_ADDITIONAL_COLUMNS_SEPARATOR);
            Vector<String> temp = Util.tokensToVector(st);
            // The first token is the table name; the remaining tokens are the secondary column
            // names in table order.
            String tableName = temp.remove(0);
            mTableDefinition = getTableDef(tableName, temp);
        }
    
        /**
         * Only the table name and the secondary column names are written, joined by commas, for
         * example "LUI_SLVAL17,DISPLAY_VALUE1,DISPLAY_VALUE2". readObject rebuilds the whole
         * definition from them through getTableDef, default columns and index included. Column
         * names therefore must not contain commas.
         */
        private synchronized void writeObject(ObjectOutputStream out) throws IOException
        {
            StringBuilder sb = new StringBuilder(mTableDefinition.mName);
            for (int i = DefaultColumn.values().length; i < mTableDefinition.mColumns.length; i++)
            {
                sb.append(TABLE_NAME_ADDITIONAL_COLUMNS_SEPARATOR).append(mTableDefinition.mColumns[i].mName);
            }
            out.writeUTF(sb.toString());
        }
        
        public synchronized String getSQLForSelect(String wherePart, OrderingMode mode)
        {
            // The display value, SEQ_NO and ORDER_SEQ_NO always come first and in this order,
            // followed by the secondary columns in table order. Callers read positions 1 to 3 by
            // index, and JDBC_TYPES_FOR_SELECT follows the same order.
            StringBuilder sb = new StringBuilder().append("SELECT ")
                .append(DefaultColumn.DISPLAY_COLUMN.mName).append(", ").append(DefaultColumn.SEQ_NO.mName)
                .append(", ").append(DefaultColumn.ORDER_COLUMN.mName);
            for (int i = DefaultColumn.values().length; i < mTableDefinition.mColumns.length; i++)
            {
                sb.append(", ").append(mTableDefinition.mColumns[i].mName);
            }
            // A null mode means manual ordering by ORDER_SEQ_NO. The default entry's order number,
            // -1, sorts before the numbers given to other entries, which start at 0.
            String suffix = mode == null ? DefaultColumn.ORDER_COLUMN.mName : DefaultColumn.DISPLAY_COLUMN.mName + (mode == OrderingMode.DESCENDING ? " desc" : "");
            if (wherePart == null)
            {
                return sb.toString() + " FROM " + mTableDefinition.mName + " ORDER BY " + suffix;
            }
            else
            {
                return sb.toString() + " FROM " + mTableDefinition.mName + " WHERE " + wherePart + " ORDER BY " + suffix;
            }
        }
            
        public synchronized String getSQLForUpdate()
        {
            // The parameters are 1 for the display value, 2 for the order number, one per
            // secondary column in table order starting at 3, and SEQ_NO last. With two secondary
            // columns, 3 and 4 are the secondaries and 5 is SEQ_NO.
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ");
            sb.append(mTableDefinition.mName);
            sb.append(" SET ");
            sb.append(DefaultColumn.DISPLAY_COLUMN.mName);
            sb.append("=?,");
            sb.append(DefaultColumn.ORDER_COLUMN.mName);
            sb.append("=?");
            for (int i = DefaultColumn.values().length; i < mTableDefinition.mColumns.length; i++)
            {
                sb.append(", ").append(mTableDefinition.mColumns[i].mName).append("=?");
            }
            sb.append(" WHERE ");
            sb.append(DefaultColumn.SEQ_NO.mName);
            sb.append("=?");
            return sb.toString();
        }
        
        public synchronized String getSQLForDelete()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM ");
            sb.append(mTableDefinition.mName);
            sb.append(" WHERE ");
            sb.append(DefaultColumn.SEQ_NO.mName);
            sb.append("=?");
            return sb.toString();
        }
    }
    
    public enum DefaultColumn
    {
        SEQ_NO("SEQ_NO"), DISPLAY_COLUMN("DISPLAY_VALUE"), ORDER_COLUMN("ORDER_SEQ_NO");
        public final String mName;
        DefaultColumn(String columnName)
        {
            mName = columnName;
        }
    }
    
    public enum OrderingMode
    {
        ASCENDING, DESCENDING;
    }

    public static class ZXDuplicateDisplayValueException extends Exception
    {
        public final long mSeqNoOfDuplicate;

        public ZXDuplicateDisplayValueException(long seqNoOfDuplicate)
        {
            super((String) null);
            mSeqNoOfDuplicate = seqNoOfDuplicate;
        }
    }

    public static class ZXDisplayValueEmptyException extends Exception
    {
        public ZXDisplayValueEmptyException()
        {
            super((String) null);
        }
    }

    public static class ZXListFullException extends Exception
    {
        public ZXListFullException()
        {
            super((String) null);
        }
    }

    public static class ZXUnableToUploadAllEntriesException extends Exception
    {
        public final int mEntriesTried;

        public ZXUnableToUploadAllEntriesException(int entriesTried)
        {
            super((String) null);
            mEntriesTried = entriesTried;
        }
    }

    public static class ZXPreviousDisplayValueModifiedException extends Exception
    {
        public ZXPreviousDisplayValueModifiedException()
        {
            super((String) null);
        }
    }

    public static class ZXEntryNotFoundException extends Exception
    {
        public ZXEntryNotFoundException()
        {
            super((String) null);
        }
    }

    public static class ZXEntryUsedBySubscriberAsValueForMandatoryColumnException extends Exception
    {
        public ZXEntryUsedBySubscriberAsValueForMandatoryColumnException()
        {
            super((String) null);
        }
    }

    public static class DBSelectionListEntry implements ListEntry, Serializable, Petrifiable
    {
        private static final long serialVersionUID = -7881019143110773565L;

        /**
         * The database seq no that is also the internal value, may also be -1 (NO_CHOICE_SEQ_NO) 
         */
        private long mSeqNo;
        
        private long mOrderSeqNo;

        private String mDisplayText;
        
    	/**
    	 * Values of the additional columns by column name
    	 */
    	protected Hashtable<String, String> mAdditionalColumnValues;
        
        private boolean mPetrified;

        public DBSelectionListEntry(String displayText, Hashtable<String, String> additionalColumnValues,
            long seqNo, long orderSeqNo)
        {
            mDisplayText = displayText;
            if (additionalColumnValues != null)
            {
                mAdditionalColumnValues = new Hashtable<String, String>();
                for (Iterator<Map.Entry<String, String>> iter = additionalColumnValues.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry<String, String> next = iter.next();
                    // Secondary values are trimmed on construction, so the map passed in must not
                    // hold null values.
                    mAdditionalColumnValues.put(next.getKey(), next.getValue().trim());
                }
            }
            mSeqNo = seqNo;
            mOrderSeqNo = orderSeqNo;
        }
        
        public DBSelectionListEntry(DBSelectionListEntry source)
        {
            // The copy trims the display text.
            this(source.mDisplayText.trim(), source.mAdditionalColumnValues, source.mSeqNo, source.mOrderSeqNo);
        }
        
        public synchronized boolean ismPetrified()
        {
            return mPetrified;
        }
        
        public synchronized void petrify()
        {
            mPetrified = true;
        }
        
        @Override
        public synchronized Object clone()
        {
            return new DBSelectionListEntry(this);
        }
        
        public synchronized long getmOrderSeqNo()
        {
            return mOrderSeqNo;
        }
        
        public synchronized void setmOrderSeqNo(long orderSeqNo)
        {
            mOrderSeqNo = orderSeqNo;
        }
        
        public synchronized long getmSeqNo()
        {
            return mSeqNo;
        }
        
        public synchronized long getSeqNo()
        {
            return getmSeqNo();
        }
        
        public synchronized void setmSeqNo(long seqNo)
        {
            mSeqNo = seqNo;
        }
        
        /* (non-Javadoc)
         * @see com.mitevik.lui.model.it019.ListEntry#getmDisplayText()
         */
        @Override
        public synchronized String getmDisplayText()
        {
            return mDisplayText;
        }
        
        public synchronized String getDisplayText()
        {
            return getmDisplayText();
        }
        
        public synchronized void setmDisplayText(String displayText)
        {
            mDisplayText = displayText;
        }
        
        public Iterator<String> getSecondaryColumnNames()
        {
            return mAdditionalColumnValues == null ? null : mAdditionalColumnValues.keySet().iterator();
        }
        
        public String getSecondaryColumnValue(String columnName)
        {
            return mAdditionalColumnValues == null ? null : mAdditionalColumnValues.get(columnName);
        }
        
        public void setmAdditionalColumnValue(String columnName, String value)
        {
            // Null values are ignored, so this setter cannot clear a column; any existing value
            // stays.
            if (value != null)
            {
                if (mAdditionalColumnValues == null)
                {
                    mAdditionalColumnValues = new Hashtable<String, String>();
                }
                mAdditionalColumnValues.put(columnName, value);
            }
        }
        
        /**
         * For example, seq no 12 gives "12" and the default entry gives "-1".
         */
        @Override
        public synchronized String getmInternalValue()
        {
            // The internal value is the seq no alone
            return String.valueOf(mSeqNo);
        }
    }

    /**
     * This keeps the values as loaded next to the editable ones. isChanged compares the two sets,
     * and updateListEntry uses the old display text for its optimistic check.
     */
    public static class SelectionListEntryForUpdate extends DBSelectionListEntry
    {
        private static final long serialVersionUID = 3222963430265063029L;
        
        private final String mOldDisplayText;
        private Hashtable<String, String> mOldAdditionalDisplayTexts;
        private final long mOldOrderSeqNo;
        
        public SelectionListEntryForUpdate()
        {
            this("", null, UNDEFINED_SEQ_NO, UNDEFINED_SEQ_NO);
        }
        
        public SelectionListEntryForUpdate(String displayText, Hashtable<String, String> additionalColumnValues, long seqNo, long orderSeqNo)
        {
            super(displayText, additionalColumnValues, seqNo, orderSeqNo);
            if (additionalColumnValues != null)
            {
                mOldAdditionalDisplayTexts = new Hashtable<String, String>();
                for (Iterator<Map.Entry<String, String>> iter = additionalColumnValues.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry<String, String> next = iter.next();
                    mOldAdditionalDisplayTexts.put(next.getKey(), next.getValue().trim());
                }
            }
            mOldDisplayText = displayText;
            mOldOrderSeqNo = orderSeqNo;
        }
        
        public SelectionListEntryForUpdate(SelectionListEntryForUpdate source)
        {
            super(source);
            mOldDisplayText = source.mOldDisplayText;
            if (source.mOldAdditionalDisplayTexts != null)
            {
                mOldAdditionalDisplayTexts = new Hashtable<String, String>();
                for (Iterator<Map.Entry<String, String>> iter = source.mOldAdditionalDisplayTexts.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry<String, String> next = iter.next();
                    mOldAdditionalDisplayTexts.put(next.getKey(), next.getValue().trim());
                }
            }
            mOldOrderSeqNo = source.mOldOrderSeqNo;
        }
        
        public SelectionListEntryForUpdate(DBSelectionListEntry source)
        {
            super(source);
            // The old values are taken from the copy, so a freshly built entry reports isChanged
            // as false.
            mOldDisplayText = getmDisplayText();
            Iterator<String> iter = source.getSecondaryColumnNames();
            if (iter != null)
            {
                mOldAdditionalDisplayTexts = new Hashtable<String, String>();
                while(iter.hasNext())
                {
                    String name = iter.next();
                    mOldAdditionalDisplayTexts.put(name, source.getSecondaryColumnValue(name));
                }
            }
            mOldOrderSeqNo = getmOrderSeqNo();
        }
        
        @Override
        public synchronized Object clone()
        {
            return new SelectionListEntryForUpdate(this);
        }
        
        public synchronized String getmOldDisplayText()
        {
            return mOldDisplayText;
        }
        
        public String getmOldAdditionalDisplayText(String columnName)
        {
            return mOldAdditionalDisplayTexts == null ? null : mOldAdditionalDisplayTexts.get(columnName);
        }
        
        public synchronized long getmOldOrderSeqNo()
        {
            return mOldOrderSeqNo;
        }
        
        public boolean isChanged()
        {
            return ! getmDisplayText().equals(mOldDisplayText) || getmOrderSeqNo() != mOldOrderSeqNo ||
                ! Util.areObjectsEqual(mAdditionalColumnValues, mOldAdditionalDisplayTexts);
        }
    }
    
    /**
     * This processor does a ResultSetBatchProcessor based update in order to go easy...
     */
    private class SafeDeletionProcessorForSingleSelect extends ResultSetBatchProcessor
    {
        private final String mHostedObjectTableName;
        private final StringBuffer mUpdateColumnSQL;
        private final StringBuffer mFindSubscribersSQL;
        private PreparedStatement mUpdateThisSubscriber;
        private final Connection mConnRetrieve;
        
        
        private SafeDeletionProcessorForSingleSelect(Connection retrieveConnection, Connection updateConnection, String hostedObjectTableName)
        {
            super(updateConnection);
            mHostedObjectTableName = hostedObjectTableName;
            mUpdateColumnSQL = new StringBuffer("UPDATE ").append(mHostedObjectTableName).append(" SET ");
            mFindSubscribersSQL = new StringBuffer(
                "SELECT " + DBSelectionList.DefaultColumn.SEQ_NO.mName + " FROM ").append(mHostedObjectTableName).append(" WHERE ");
            mConnRetrieve = retrieveConnection;
        }
        
        private synchronized void setupForNewBatch(final ZColumnReference cr, final long sequenceNo) throws SQLException 
        {
            // Each subscriber row found is set to the default entry, addressed by its own SEQ_NO.
            // For example, with column C and entry 7 the processor selects SEQ_NO where C=7, then
            // runs update set C=-1 where SEQ_NO=? for each row.
            final String sqlUpdate = mUpdateColumnSQL + cr.mColumnName +
                "=" + DBSelectionList.NO_CHOICE_SEQ_NO + " WHERE " + DBSelectionList.DefaultColumn.SEQ_NO.mName + "=?";

            // Get the subscribers using it...
            StringBuilder sql = new StringBuilder(mFindSubscribersSQL.toString());
            sql.append(cr.mColumnName);
            // For a single entry, only rows holding that entry are selected. For all entries,
            // every row not already on the default entry is selected.
            if (sequenceNo != DBSelectionList.NO_CHOICE_SEQ_NO)
            {
                sql.append('=').append(sequenceNo);
            }
            else 
            {
                // may only work on suppliers that point to actual entries
                sql.append("<>").append(DBSelectionList.NO_CHOICE_SEQ_NO);
            }
            
            mUpdateThisSubscriber = mConnUpdate.prepareStatement(sqlUpdate);
            // Rows are read through the retrieve connection and written through the update
            // connection held by the base class. The row callback copies each SEQ_NO found into
            // the only parameter of the update statement.
            super.setupForNewBatch(mConnRetrieve.prepareStatement(sql.toString()),
                rs -> mUpdateThisSubscriber.setLong(1, rs.getLong(1)),
                () -> LUIMain.sLogger.log(DBSelectionList.this.mCacheScope, "Deleting entry of selection list '"
                    + DBSelectionList.this.mName + "'. Updating column " + cr.mColumnName +
                    " of table " + mHostedObjectTableName + ". Updated " + getmUpdateCount() + " rows."),
                () -> LUIMain.sLogger.log(DBSelectionList.this.mCacheScope, 
                    "Deleting entry of selection list '" + DBSelectionList.this.mName + "'. Finished updating column " + cr.mColumnName +
                    " of table " + mHostedObjectTableName + ". Total rows affected: " + getmUpdateCount() + "."),
                100, 1000, new PreparedStatement[]{mUpdateThisSubscriber});
        }
    }
    
    /**
     * This processor does a ResultSetBatchProcessor based update in order to go easy...
     */
    private class SafeDeletionProcessorForMultipleSelect extends ResultSetBatchProcessor
    {
        private final String mMappingTableName;
        private final PreparedStatement mDeleteEntrySelectionForSubscriber;
        private final PreparedStatement mInsertDefaultSelectionForSubscriber;
        private final PreparedStatement mFindSubscribers;
        private PreparedStatement mRemainingSelectionCountForSubscriber;
        private final boolean mDeleteSingleEntry;
        
        private SafeDeletionProcessorForMultipleSelect(Connection retrieveConnection, Connection updateConnection, 
            String mappingTableName, long entryToRemove) 
            throws SQLException
        {
            super(updateConnection);
            mMappingTableName = mappingTableName;
            // Any entry number above NO_CHOICE_SEQ_NO selects single-entry mode; NO_CHOICE_SEQ_NO
            // itself means all non-default entries.
            mDeleteSingleEntry = entryToRemove > DBSelectionList.NO_CHOICE_SEQ_NO;
            if (mDeleteSingleEntry)
            {
                // Doing it the hard way, one by one - not really *that* hard :-)
                // Find and set up all subscribers that currently have this value selected.
                StringBuffer sql = new StringBuffer("SELECT ").append("SUBSCRIBER_SEQ_NO");
                sql.append(" FROM ").append(mMappingTableName);
                sql.append(" WHERE ").append("SELECTION_VALUE_SEQ_NO").append(" = ?");
                mFindSubscribers = retrieveConnection.prepareStatement(sql.toString());
                mFindSubscribers.setLong(1, entryToRemove);
                // Now clear all selections for those entries
                sql = new StringBuffer("DELETE FROM ").append(mMappingTableName);
                sql.append(" WHERE ").append("SUBSCRIBER_SEQ_NO").append(" = ?");
                sql.append(" AND ").append("SELECTION_VALUE_SEQ_NO").append(" = ?");
                mDeleteEntrySelectionForSubscriber = mConnUpdate.prepareStatement(sql.toString());
                // The entry number is bound once here; only the subscriber number changes from row
                // to row.
                mDeleteEntrySelectionForSubscriber.setLong(2, entryToRemove);

                // and now assure that they have at least their entry selected
                // .. no batches here, the remaining selections are checked row by row
                mUseBatches = false;
                // this prepared statement will be set up for every row in the overridden processRow method
                sql = new StringBuffer("SELECT COUNT(*)");
                sql.append(" FROM ").append(mMappingTableName);
                sql.append(" WHERE ").append("SELECTION_VALUE_SEQ_NO").append("<>").append(DBSelectionList.NO_CHOICE_SEQ_NO);
                sql.append(" AND ").append("SUBSCRIBER_SEQ_NO").append(" = ?");
                // The remaining-count query must see the delete just issued for the same
                // subscriber. For that reason batching is off in this mode, and processRow runs
                // the three statements one after another.
                mRemainingSelectionCountForSubscriber = mConnUpdate.prepareStatement(sql.toString());
            }
            else
            {
                // the easy way
                // Find and set up all subscribers that currently have a valid value selected.
                StringBuffer sql = new StringBuffer("SELECT ").append("SUBSCRIBER_SEQ_NO");
                sql.append(" FROM ").append(mMappingTableName);
                sql.append(" WHERE ").append("SELECTION_VALUE_SEQ_NO").append("<>").append(DBSelectionList.NO_CHOICE_SEQ_NO);
                // GROUP BY reduces the matches to one row per subscriber, so a subscriber with
                // several selections is processed once.
                sql.append(" GROUP BY ").append("SUBSCRIBER_SEQ_NO").append(" HAVING count(*) > 0");
                mFindSubscribers = retrieveConnection.prepareStatement(sql.toString());
                // Now clear all selections for those entries
                sql = new StringBuffer("DELETE FROM ").append(mMappingTableName);
                sql.append(" WHERE ").append("SUBSCRIBER_SEQ_NO").append(" = ?");
                // In all-entries mode every mapping row of the subscriber is removed, the default
                // row included. One default row is then inserted, so each subscriber touched ends
                // up with exactly the default selection.
                mDeleteEntrySelectionForSubscriber = mConnUpdate.prepareStatement(sql.toString());
            }
            
            // and now assure that they have at least their default value (no selection) selected
            StringBuffer sql = new StringBuffer("INSERT INTO ").append(mMappingTableName).append(" VALUES(?,").append(
                DBSelectionList.NO_CHOICE_SEQ_NO).append(')');
            // The insert names no columns. It relies on the mapping table holding the subscriber
            // number first and the selection number second.
            mInsertDefaultSelectionForSubscriber = mConnUpdate.prepareStatement(sql.toString());
        }    
        
        private synchronized void setupForNewBatch()
        {
            // Each row binds the same subscriber number into every per-subscriber statement. In
            // single-entry mode no statements are handed to the base class, because processRow
            // executes them itself.
            super.setupForNewBatch(
                mFindSubscribers, rs -> {
                        mDeleteEntrySelectionForSubscriber.setLong(
                            1, rs.getLong(1));
                        if (mDeleteSingleEntry)
                        {
                            // only used by the overridden processRow
                            mRemainingSelectionCountForSubscriber.setLong(1, rs.getLong(1));
                        }
                        mInsertDefaultSelectionForSubscriber.setLong(
                            1, rs.getLong(1));
                    }, 
                () -> LUIMain.sLogger.log(DBSelectionList.this.mCacheScope, (mDeleteSingleEntry ? "Deleting entry" : "Deleting all entries") + 
                    " of selection list '" + DBSelectionList.this.mName + "'. Updating column " +
                    " table " + mMappingTableName + ". Worked on " + getmUpdateCount() + " subscribers."),
                () -> LUIMain.sLogger.log(DBSelectionList.this.mCacheScope, 
                    (mDeleteSingleEntry ? "Deleting entry" : "Deleting all entries") + 
                    " of selection list '" + DBSelectionList.this.mName + "'. Finished updating table " +
                    mMappingTableName + ". Total subscribers affected: " + getmUpdateCount() + "."),
                100, 1000, 
                mDeleteSingleEntry ? new PreparedStatement[0] : 
                    new PreparedStatement[]{mDeleteEntrySelectionForSubscriber, mInsertDefaultSelectionForSubscriber});
        }
        
        /**
         * In single-entry mode the subscriber loses this entry, and if no non-default selection is
         * left it gets the default row. For example, a subscriber with 7 and 9 that loses 7 keeps
         * 9, while one with only 7 ends with -1. mUpdateCount counts deleted and inserted rows
         * together, and a commit plus log message follow whenever it is a multiple of 1000.
         */
        protected  synchronized void processRow(BatchProcessingBase.BatchLogger logger) throws SQLException
        {
            if (mDeleteSingleEntry)
            {
                // ugh, this is painful...
                mUpdateCount += this.mDeleteEntrySelectionForSubscriber.executeUpdate();
                // Now check if anything's left...
                ResultSet rs = mRemainingSelectionCountForSubscriber.executeQuery();
                if (!rs.next() || rs.getInt(1) == 0)
                {
                    mUpdateCount += this.mInsertDefaultSelectionForSubscriber.executeUpdate();
                }
                // commit in the same intervals as the batches
                if (mUpdateCount % 1000 == 0)
                {
                    mConnUpdate.commit();
                    if (logger != null)
                    {
                        logger.logMessageAfterBatch();
                    }
                }
            }
            else
            {
                super.processRow(logger);
            }
        }
        
        /**
         * In single-entry mode the three statements were never handed to the base class, so they
         * are closed here. Each close failure is ignored so the remaining statements still get
         * closed.
         */
        @Override
        public synchronized void closeStatements()
        {
            if (mDeleteSingleEntry)
            {
                try
                {
                    mDeleteEntrySelectionForSubscriber.close();
                }
                catch (Exception e){}
                try
                {
                    mRemainingSelectionCountForSubscriber.close();
                }
                catch (Exception e){}
                try
                {
                    mInsertDefaultSelectionForSubscriber.close();
                }
                catch (Exception e){}
            }
            else
            {
                super.closeStatements();
            }
        }
    }
    
    public static class Subset extends LUIActionFormModelBase implements Serializable, Comparable<Subset>
    {
        private final int mSeqNo;
	    private String mName;
	    private PetrifiableVector<Long> mEntries;
        /**
         * updated whenever this subset receives a new bean
         */
	    private long mModificationTimestamp;
	    
        private static final long serialVersionUID = 3350622367945946142L;
        
        public Subset(int seqNo)
        {
            mSeqNo = seqNo;
        }		

        public synchronized void beanToModel(ActionForm af) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
        {
            SelectionListSubsetForm slef = (SelectionListSubsetForm) af;
            // This is an optimistic check. A form loaded before the subset's last change is
            // rejected and given the current timestamp, so the user can submit again on top of the
            // newer state.
            if (slef.getmModificationTimestamp() < getmModificationTimestamp())
            {
                slef.setmModificationTimestamp(getmModificationTimestamp());
                throw new ActionFormModelBase.ModelExternallyModifiedException("hosted/selectionListSubset.err.externalyModified");
            }
            mModificationTimestamp = System.currentTimeMillis();
            super.beanToModelStrict(af);
        }
        
        synchronized public boolean containsEntry(long seqNo)
        {
            return mEntries.contains(seqNo);
        }
        
        synchronized public int getmSeqNo()
        {
            return mSeqNo;
        }
        
        synchronized public String getmName()
        {
            return mName;
        }

        synchronized private void setmName(String name)
        {
            mName = name;
        }

        synchronized public PetrifiableVector<Long> getmEntries()
        {
            return mEntries;
        }

        synchronized private void setmEntries(PetrifiableVector<Long> entries)
        {
            mEntries = entries;
            if (mEntries != null)
            {
                mEntries.petrify();
            }
        }
        
        synchronized public long getmModificationTimestamp()
        {
            return mModificationTimestamp;
        }
        
        @Override
        public int compareTo(@NotNull final Subset other)
        {
        	// Names are compared ignoring case, so mName must be set before subsets are sorted.
        	return mName.compareToIgnoreCase(other.mName);
        }
    }
    
    public static class SecondaryColumn extends PetrifiableModelBean
    {
        private String mName; 
        
        /**
         * The name for the user. Not really used in this class with the exception of the
         * selection list upload/download.
         */
        private String mLabel; 
        
        private static final long serialVersionUID = 1612134717092403860L;
        
        public SecondaryColumn(String name)
        {
            mLabel = name;
        }
        
        public SecondaryColumn(SecondaryColumn source)
        {
            mLabel = source.mLabel;
            mName = source.mName;
        }
        
        public String getmLabel()
        {
            return mLabel;
        }
        
        public void setmLabel(String labelName)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }
            mLabel = labelName;
        }
        
        synchronized private void setmName(String columnName)
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }
            mName = columnName;
        }
        
        public String getmName()
        {
            return mName;
        }
    }
    
    /**
     * <em>CAUTION</em>: Contents will be petrified by setmSecondaryColumns.
     */
    public static class SecondaryColumns extends PetrifiableVector<SecondaryColumn>
    {
        private static final long serialVersionUID = -7654380089521929741L;

        public SecondaryColumns()
        {
            super(SecondaryColumn.class);
        }

        /**
         * @return null if not found, the SC otherwise
         */
        public SecondaryColumn getByLabel(String label)
        {
            for (SecondaryColumn sc: this)
            {
                if (sc.getmLabel().equals(label))
                {
                    return sc;
                }
            }
            return null;
        }
        
        /**
         * @return null if not found, the SC otherwise
         */
        public SecondaryColumn getByName(String name)
        {
            for (SecondaryColumn sc: this)
            {
                if (sc.getmName().equals(name))
                {
                    return sc;
                }
            }
            return null;
        }
    }
    // locking stuff
    
    public void detectPossibleDeadlock(final Sync.LockedObjectList alreadyLocked, boolean lockIntentionExclusive)
    {
        // both checks always run so that both may log their warnings
        boolean noWarnings = Sync.checkNoLowerLevelLockWarnings("DBSelectionList", alreadyLocked, 
            LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger)
            & Sync.checkNoSameLevelLockWarnings(alreadyLocked, DBSelectionList.class,
            SelectionListCache.MULTI_SELECTION_LIST_LOCK, LUIMain.sLogger);
        assert(noWarnings);
    }
            
    @SuppressWarnings("unchecked")
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Collections.EMPTY_SET;
}
