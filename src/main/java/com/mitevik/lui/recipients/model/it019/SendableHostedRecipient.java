package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A class to pass recipient data between modules,
 * only for sending to managed lists and sending to a mailing query set.
 *
 */
public class SendableHostedRecipient
    implements SendableRecipient, HostedMergeDataSupplier
{
    /**
     * The merge field values of this recipient (all, both single- and multi-valued)
     */
    private Vector<Object> mMergeValues;

    /**
     * The "system" merge field values associated with this recipient
     */
    private Vector<Object> mSystemMergeValues;
    
    /**
     * Multi-values selected by this recipient.
     */
    protected Hashtable<String, MultiValueSelectionListSource.ZSelectedValuesInfo> mSelectedMultiValues;

    /**
     * Created lazily by getLookupTableSecondaryValuesCache when the constructor received null.
     */
    private SelectionListSource.LookupTableSecondaryValuesCache mLookupTableSecondaryValuesCache;

    /**
     * Indicates if click tracking or open tracking are allowed for this recipient.
     */
    private boolean mPersonalTrackingAllowed;

    /**
     * The index (0-based) of the first "on demand" data item in mMergeValues. -1 means no items are in that category.
     */
    private int mFirstOnDemandMergeValueIndex;

    /**
     * Declaration order matters: ordinal() is used as the index into the system merge values.
     * Reordering the constants changes which entry getSubscriberSeqNo reads.
     */
    public static enum SystemMergeField
    {
        SEQ_NO(JDBCPluginDataType.LONG),
        SYS_PASSWORD(JDBCPluginDataType.STRING),
        SUBSCRIBE_TIME(JDBCPluginDataType.LONG),
        SUBSCRIPTION_CHANGE_SOURCE(JDBCPluginDataType.STRING),
        SUBSCRIPTION_OPTIONS(JDBCPluginDataType.STRING);
        
        public final JDBCPluginDataType mDataType;

        SystemMergeField(final JDBCPluginDataType pDataType)
        {
            mDataType = pDataType;
        }
    }
    
    /**
     * Types and orders of system merge fields of this recipient when it belongs to a mailing query set based on a HRL
     * (this also applies to HTSes).
     */
    public static final PetrifiableVector<SystemMergeField> HRL_OR_DATASET_SYSTEM_MERGE_FIELDS = new PetrifiableVector<>(SystemMergeField.class);

    /**
     * Types and orders of system merge fields of this recipient when it belongs to a mailing query set based on a HLL.
     */
    public static final PetrifiableVector<SystemMergeField> HLL_SYSTEM_MERGE_FIELDS;
    
    static
    {
        // SUBSCRIPTION_OPTIONS is declared last and is the only field skipped. The remaining four
        // keep positions 0 to 3, equal to their ordinals, in both lists.
        for (SystemMergeField systemMergeField : SystemMergeField.values())
        {
            if (systemMergeField != SystemMergeField.SUBSCRIPTION_OPTIONS)
            {
                HRL_OR_DATASET_SYSTEM_MERGE_FIELDS.add(systemMergeField);
            }
        }
        HLL_SYSTEM_MERGE_FIELDS = new PetrifiableVector<>(SystemMergeField.class);
        // All five fields in declaration order, so each position equals the field's ordinal.
        Collections.addAll(HLL_SYSTEM_MERGE_FIELDS, SystemMergeField.values());
    }

    /**
     * Creates an instance.
     *
     * @see MergeDataSupplier#getMergeValue(int)
     */
    public SendableHostedRecipient(final Vector<Object> pRecipientMergeValues, final Vector<Object> pSystemMergeValues,
                                   final int pPersonalTrackingIndex, final int pFirstOnDemandIndex)
    {
        // No multi-value map or lookup cache is passed; both are created lazily on first use.
        this(pRecipientMergeValues, pSystemMergeValues,
             null, null,
             pPersonalTrackingIndex, pFirstOnDemandIndex);
    }

    /**
     * Creates an instance.
     *
     * @see MergeDataSupplier#getMergeValue(int)
     */
    public SendableHostedRecipient(final Vector<Object> pRecipientMergeValues, final Vector<Object> pSystemMergeValues,
                                   final Hashtable<String, MultiValueSelectionListSource.ZSelectedValuesInfo> pSelectedMultiValues,
                                   final SelectionListSource.LookupTableSecondaryValuesCache pLookupTableSecondaryValuesCache,
                                   final int pPersonalTrackingIndex, final int pFirstOnDemandIndex)
    {
        // The vectors are stored, not copied, so later changes by the caller are visible here.
        mMergeValues = pRecipientMergeValues;
        mFirstOnDemandMergeValueIndex = pFirstOnDemandIndex;
        mSystemMergeValues = pSystemMergeValues;
        mLookupTableSecondaryValuesCache = pLookupTableSecondaryValuesCache;
        mSelectedMultiValues = pSelectedMultiValues;

        // A negative index means there is no tracking column, and tracking is allowed. Otherwise
        // only the exact value "T" allows it; null, "F" or "t" do not. An index past the end
        // throws ArrayIndexOutOfBoundsException.
        mPersonalTrackingAllowed = pPersonalTrackingIndex < 0 || "T".equals(mMergeValues.get(pPersonalTrackingIndex));
    }

    @Override
    @NotNull
    public MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(final UserColumns pUserColumns, final UserColumnDefinition pMultiValuedColumnDefinition,
                                                      final CacheScope pGlobalCacheScope, final Connection pEmmConn)
        throws ZXObjectStoreException, InternalServerException, SQLException
    {
        // Created lazily so instances built without a map can still cache lookups.
        if (mSelectedMultiValues == null)
        {
            mSelectedMultiValues = new Hashtable<>();
        }
        return getSelectedMultiValues(getSubscriberSeqNo(), pMultiValuedColumnDefinition, mSelectedMultiValues, pGlobalCacheScope, pEmmConn);
    }

    @NotNull
    public static MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(final long pSubscriberSeqNo,
                                                             final UserColumnDefinition pMultiValuedColumnDefinition,
                                                             final Hashtable<String, MultiValueSelectionListSource.ZSelectedValuesInfo> pCache,
                                                             final CacheScope pGlobalCacheScope, final Connection pEmmConn)
        throws SQLException, InternalServerException
    {
        // The cache is keyed by column name, so each column is fetched at most once per cache. The
        // column's selection list source must be a MultiValueSelectionListSource, or the cast
        // throws.
        MultiValueSelectionListSource.ZSelectedValuesInfo selectedValuesInfo = pCache.get(pMultiValuedColumnDefinition.getmName());
        if (selectedValuesInfo == null)
        {
            MultiValueSelectionListSource multiValueSelectionListSource =
                (MultiValueSelectionListSource)pMultiValuedColumnDefinition.getmSelectionListSource();
            DBSelectionList selectionList = LUIMain.getSelectionListCache()
                .getEntry(pGlobalCacheScope, multiValueSelectionListSource.getmSelectionListSeqNo());
            selectedValuesInfo = multiValueSelectionListSource.getmMappingTable()
                .getSelectionsValuesOfSubscriber(pSubscriberSeqNo, selectionList, pEmmConn);
            // Hashtable rejects null values, so a null lookup result would throw
            // NullPointerException here.
            pCache.put(pMultiValuedColumnDefinition.getmName(), selectedValuesInfo);
        }
        return selectedValuesInfo;
    }

    @Override
    public SelectionListSource.LookupTableSecondaryValuesCache getLookupTableSecondaryValuesCache()
    {
        if (mLookupTableSecondaryValuesCache == null)
        {
            mLookupTableSecondaryValuesCache = new SelectionListSource.LookupTableSecondaryValuesCache();
        }
        return mLookupTableSecondaryValuesCache;
    }

    public MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(final String name)
    {
        // Reads only what is already cached. The map must exist, either passed in or created by an
        // earlier lookup. Returns null for a column not yet looked up.
        return mSelectedMultiValues.get(name);
    }

    /**
     * Null indexes give null. Null or empty names are skipped and the rest are joined by single
     * spaces. Example: "Ann", "" and "Lee" give "Ann Lee"; all empty gives "".
     */
    public String assembleFullName(final int[] pMultiColumnIndexes, final UserColumns pUserColumns)
    {
        if (pMultiColumnIndexes == null)
        {
            return null;
        }
        StringBuilder fullName = new StringBuilder();
        for (int wrkIndex : pMultiColumnIndexes)
        {
            UserColumnDefinition wrkUserColumnDefinition = 
                pUserColumns.getFromAll(wrkIndex);
            String name = (String)
                mMergeValues.elementAt(pUserColumns.indexOfSingle(wrkUserColumnDefinition));
            if (name == null || name.isEmpty())
            {
                continue;
            }
            if (!fullName.isEmpty())
            {
                fullName.append(' ');
            }
            fullName.append(name);
        }
        return fullName.toString();
    }

    /**
     * @return this recipient's address
     */
    @Override
    public String getAddress()
    {
        // The address is always the first merge value.
        return (String)mMergeValues.elementAt(0);
    }

    /**
     * @return this recipient's SEQNO
     */
    public long getSubscriberSeqNo()
    {
        // SEQ_NO has ordinal 0. Any Number is accepted and widened to long.
        return ((Number)mSystemMergeValues.get(SystemMergeField.SEQ_NO.ordinal())).longValue();
    }

    /**
     * @return all merge field values (both single- and multi-valued)
     */
    @Override
    public Iterator<Object> getMergeValues()
    {
        return mMergeValues.iterator();
    }
    
    /**
     * @return the first location of an "on demand" data item in mMergeValues. -1 means no items are in that category.
     */
    public int getFirstOnDemandMergeValueIndex()
    {
        return mFirstOnDemandMergeValueIndex;
    }

    /**
     * @return a Vector containing the "on demand" source data. Null if there is no "on demand" data.
     */
    public Vector<String> getOnDemandValues()
    {
        // Any negative index means no on-demand data, and the method returns null rather than an
        // empty vector.
        if (mFirstOnDemandMergeValueIndex < 0)
        {
            // no "on demand" data
            return null;
        }
        Vector<String> onDemandValues = new Vector<>();
        // Takes everything from the index to the end. Example: with 10 values and index 7, it
        // returns 3. A non-String value throws ClassCastException.
        for (int wrkIndex = mFirstOnDemandMergeValueIndex; wrkIndex < mMergeValues.size(); ++wrkIndex)
        {
            onDemandValues.add((String)mMergeValues.elementAt(wrkIndex));
        }
        return onDemandValues;
    }

    @Override
    public Object getMergeValue(final int index)
    {
        return mMergeValues.elementAt(index);
    }
    
    /**
     * @return all "system" field values associated with this recipient
     */
    public Iterator<Object> getSystemMergeValues()
    {
        return mSystemMergeValues.iterator();
    }

    public Object getSystemMergeValue(int pIndex)
    {
        return mSystemMergeValues.get(pIndex);
    }

    /**
     * @return mPersonalTrackingAllowed.
     */
    public boolean isPersonalTrackingAllowed()
    {
        return mPersonalTrackingAllowed;
    }

}
