/*
 * Holds a field's link to a selection list, identified by a string seqNo, and can narrow it to one
 * subset or to a dependent subset whose entries depend on another field's value through an
 * entry-number-to-subset-number table. Every setter refuses changes once the bean is petrified,
 * and raises the changed flag only when the new value differs from the old one. List names,
 * entries and texts are read from LUIMain's selection list cache for a given CacheScope. Two
 * nested caches sit on top: one is built in its constructor and maps secondary column labels to
 * database names and back for each list; the other fills lazily, one list value at a time, with
 * secondary column values read over a database connection.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Equality and hashing use the list seqNo and subset number, and for a dependent subset also the
 * source field data, so instances of different subclasses can compare equal.
 */
public abstract class SelectionListSource extends PetrifiableModelBean
{
	
	static final long serialVersionUID = 8584767977504207603L;
	
	/**
	 * Kept as a string; the value "-1" marks a source with no cached list to take a name from.
	 */
	private String mSelectionListSeqNo;
	
	/**
	 * Transient, so it is empty after deserialization until refreshNameFromCache fills it again.
	 */
	private transient String mSelectionListName;
	
    /*
     * If this is a subset input field we need to know the subset number. If not a subset input field we set this to 0.
     * If this is a dependant subset field , mSubsetSeqNo should be set to DEPENDANT_SUBSET_SEQ_NO (negative but same for all dependant fields of parent)
     */
    private int mSubsetSeqNo;
    public static final int DEPENDANT_SUBSET_SEQ_NO = -1;
    
    /*
     * These fields are only for Dependent Subsets
     */
    private String mSubsetSourceFieldName;
    private String mSubsetSourceFieldSelectionListSeqNo; // Which selection list mSubsetSourceFieldName is from.
    /**
     * Maps an entry number of the source field's list to a subset number; its page form is a flat
     * "key,value,key,value" string.
     */
    private PetrifiableHashtable<Long, Integer> mSubsetSourceMapping;

    /**
     * Transient, so a deserialized instance starts unchanged.
     */
    private transient boolean mChanged;

    protected SelectionListSource(
            )
    {
    }

    /**
     * The mapping table is cloned rather than shared, so later puts on either bean's table do not
     * reach the other; the transient name is copied too.
     */
    protected SelectionListSource(
            final SelectionListSource copyFrom
            )
    {
    	this.mSelectionListSeqNo = copyFrom.mSelectionListSeqNo;
    	this.mSelectionListName = copyFrom.mSelectionListName;
    	this.mSubsetSeqNo = copyFrom.mSubsetSeqNo;
    	this.mSubsetSourceFieldName = copyFrom.mSubsetSourceFieldName;
    	this.mSubsetSourceFieldSelectionListSeqNo = copyFrom.mSubsetSourceFieldSelectionListSeqNo;
    	if (copyFrom.mSubsetSourceMapping != null)
    		this.mSubsetSourceMapping = (PetrifiableHashtable<Long, Integer>)copyFrom.mSubsetSourceMapping.clone();
    }

    @Override
    public void petrify()
    {
        super.petrify();

        // A null mapping is skipped; otherwise the table is petrified together with the bean.
        if (this.mSubsetSourceMapping != null) {
            this.mSubsetSourceMapping.petrify();
        }
    }
    
    /*
     * @return true if this has been marked as changed
     */
    public synchronized boolean isChanged(
            )
    {
        return this.mChanged;
    }

    /**
     * Unlike the other setters this does not check petrification, so the flag can still be reset
     * on a frozen bean.
     */
    public synchronized void setChanged(
    		final boolean pChanged
            )
    {
        this.mChanged = pChanged;
    }

    @SuppressWarnings("serial")
    public static class ZXListNotFoundInCacheException extends Exception
    {

        public ZXListNotFoundInCacheException(
                )
        {
            super("");
        }
    }

    /**
     * mSelectionListSeqNo must be set first; the assert only fires with assertions enabled, and
     * otherwise a null seqNo fails on equals with a NullPointerException. When the list is missing
     * from the cache the exception is thrown and the old name stays.
     */
    public synchronized void refreshNameFromCache(
            final CacheScope pCacheScope
            ) throws InternalServerException, ZXListNotFoundInCacheException
    {
        assert this.mSelectionListSeqNo != null;
        // A seqNo of -1 has no list in the cache to take the name from
        if (this.mSelectionListSeqNo.equals(String.valueOf(-1L)))
        {
            return;
        }
        final DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(pCacheScope, this.mSelectionListSeqNo);
        if (selectionList == null)
        {
            throw new ZXListNotFoundInCacheException();
        }
        this.mSelectionListName = selectionList.getmName();
    }

    public synchronized String getmSelectionListName(
            )
    {
        return this.mSelectionListName;
    }

    public synchronized String getmSelectionListSeqNo(
            )
    {
        return this.mSelectionListSeqNo;
    }

    public synchronized void setmSelectionListSeqNo(
            final String pmSelectionListSeqNo
            )
    {
        if (ismPetrified()) throw new PetrificationException();
        // Setting the value it already holds, for example "12" over "12", leaves the changed flag
        // as it was.
        if (!Util.areObjectsEqual(this.mSelectionListSeqNo, pmSelectionListSeqNo))
        {
            setChanged(true);
            this.mSelectionListSeqNo = pmSelectionListSeqNo;
        }
    }

    public synchronized int getmSubsetSeqNo(
            )
    {
        return this.mSubsetSeqNo;
    }

    public synchronized void setmSubsetSeqNo(
            final int pSubsetSeqNo
            )
    {
        if (ismPetrified()) throw new PetrificationException();
        if (this.mSubsetSeqNo != pSubsetSeqNo)
        {
            setChanged(true);
            this.mSubsetSeqNo = pSubsetSeqNo;
        }
    }

    public synchronized String getmSubsetSourceFieldName(
            )
    {
        return this.mSubsetSourceFieldName;
    }

    public synchronized void setmSubsetSourceFieldName(
            String pSubsetSourceFieldName
            )
    {
        if (ismPetrified()) throw new PetrificationException();
        // An empty string is stored as null, so "" and null count as the same value and switching
        // between them does not mark the bean changed.
        if (pSubsetSourceFieldName != null && pSubsetSourceFieldName.isEmpty())
        {
            pSubsetSourceFieldName = null;
        }
        if (!Util.areObjectsEqual(this.mSubsetSourceFieldName, pSubsetSourceFieldName))
        {
            setChanged(true);
            this.mSubsetSourceFieldName = pSubsetSourceFieldName;
        }
    }

    public synchronized String getmSubsetSourceFieldSelectionListSeqNo(
            )
    {
        return this.mSubsetSourceFieldSelectionListSeqNo;
    }

    public synchronized void setmSubsetSourceFieldSelectionListSeqNo(
            String pSubsetSourceFieldSelectionListSeqNo
            )
    {
        if (ismPetrified()) throw new PetrificationException();
        if (pSubsetSourceFieldSelectionListSeqNo != null && pSubsetSourceFieldSelectionListSeqNo.isEmpty())
        {
            pSubsetSourceFieldSelectionListSeqNo = null;
        }
        if (!Util.areObjectsEqual(this.mSubsetSourceFieldSelectionListSeqNo, pSubsetSourceFieldSelectionListSeqNo))
        {
            setChanged(true);
            this.mSubsetSourceFieldSelectionListSeqNo = pSubsetSourceFieldSelectionListSeqNo;
        }
    }

    public synchronized PetrifiableHashtable<Long, Integer> getmSubsetSourceMapping(
            )
    {
        return this.mSubsetSourceMapping;
    }

    public synchronized void setmSubsetSourceMapping(
            PetrifiableHashtable<Long, Integer> pSubsetSourceMapping
            )
    {
        if (ismPetrified()) throw new PetrificationException();
        // The table passed in is kept by reference, not copied.
        if (!Util.areObjectsEqual(this.mSubsetSourceMapping, pSubsetSourceMapping))
        {
            setChanged(true);
            this.mSubsetSourceMapping = pSubsetSourceMapping;
        }
    }

    public synchronized String getmSubsetSourceMapping_Page(
            )
    {
        return subsetSourceMappingToString(this.mSubsetSourceMapping);
    }

    public synchronized void setmSubsetSourceMapping_Page(
            final String pSubsetSourceMapping
            )
    {
        if (ismPetrified()) throw new PetrificationException();
        // Parsing happens before the comparison, so a string that parses only in part still
        // replaces the table with the pairs that did parse.
        PetrifiableHashtable<Long, Integer> mSubsetSourceMapping1 = stringToSubsetSourceMapping(pSubsetSourceMapping);
        if (!Util.areObjectsEqual(this.mSubsetSourceMapping, mSubsetSourceMapping1))
        {
            setChanged(true);
            this.mSubsetSourceMapping = mSubsetSourceMapping1;
        }

    }

    /**
     * Writes each pair as key then value, all comma-separated: {5→2, 7→3} gives "5,2,7,3" or
     * "7,3,5,2", following the table's iteration order. Both a null and an empty table give "".
     */
    public static String subsetSourceMappingToString(
            PetrifiableHashtable<Long, Integer> pSubsetSourceMapping
            )
    {
        if (pSubsetSourceMapping == null) return "";

        StringBuilder subsetSourceMappingString = new StringBuilder();
        for (final Long key : pSubsetSourceMapping.keySet())
        {
            // A separator goes before every pair except the first, so there is no trailing comma.
            if (!subsetSourceMappingString.isEmpty())
            {
                subsetSourceMappingString.append(',');
            }
            subsetSourceMappingString.append(key).append(',').append(pSubsetSourceMapping.get(key));
        }
        return subsetSourceMappingString.toString();
    }

    /**
     * Convert the string format we use in the mSubsetSourceMapping_Page property into a PetrifiableHashtable
     * Will return NULL if the inbound string is null or empty.
     */
    public static PetrifiableHashtable<Long, Integer> stringToSubsetSourceMapping(
            String pSubsetSourceMapping
            )
    {
        // Because of this, an empty table written out as "" comes back as null.
        if (pSubsetSourceMapping == null || pSubsetSourceMapping.isEmpty()) return null;

        PetrifiableHashtable<Long, Integer> subsetSourceMapping = new PetrifiableHashtable<Long, Integer>(Long.class, Integer.class);

        // StringTokenizer skips empty tokens, so "5,,2" still parses as 5→2.
        StringTokenizer st = new StringTokenizer(pSubsetSourceMapping, ",");

        try
        {
            while (st.hasMoreTokens())
            {
                String zxNo = st.nextToken();
                // With an odd number of tokens the last key has no value and nextToken throws.
                // Parsing then stops but keeps earlier pairs: "5,2,7" gives {5→2}, and "5,x,7,3"
                // stops at "x", giving an empty table.
                String subsetNo = st.nextToken();
                subsetSourceMapping.put(Long.valueOf(zxNo), Integer.valueOf(subsetNo));
            }
        }
        catch (final NumberFormatException
                     |
                     NoSuchElementException
                     e
                )
        {
            // ignore any error - just don't put in the subsetSourceMapping
        }
        // For non-empty input the result is never null, even when no pair could be parsed.
        return subsetSourceMapping;
    }

    /**
     * Returns the cached list's own vector. The result is null both when no seqNo is set and when
     * the list is not in the cache.
     */
    public synchronized Vector<DBSelectionList.SelectionListEntryForUpdate> getSelectionListEntries(
    		final CacheScope pCacheScope
            ) throws InternalServerException,
    		SQLException
    {
        if (this.mSelectionListSeqNo != null)
        {
            final DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(pCacheScope, this.mSelectionListSeqNo);
            if (selectionList != null)
            {
            	return selectionList.getmValues();
            }
        }
        return null;
    }

    public synchronized Vector<String> getSelectionListTexts(
    		final CacheScope pCacheScope
            ) throws InternalServerException,
    		SQLException
    {
        if (this.mSelectionListSeqNo != null)
        {
            final DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(pCacheScope, this.mSelectionListSeqNo);
            if (selectionList != null)
            {
                // The cast is unchecked; the vector's element type comes from getmValues(true).
                return (Vector<String>) selectionList.getmValues(true);
            }
        }
        return null;
    }

    @Override
    public synchronized int hashCode(
            )
    {
        // Combines only seqNo and subset, both of which equals requires to match, so equal objects
        // hash alike. For seqNo "12" ("12".hashCode() is 1569) and subset 2 this gives 1569 * 3 +
        // 2 = 4709.
        return Integer.valueOf(Objects.hashCode(this.mSelectionListSeqNo) * 3 + this.mSubsetSeqNo);
    }

    @Override
    public synchronized boolean equals(
            Object obj
            )
    {
        // Requires the same seqNo and subset number. Only when the subset is
        // DEPENDANT_SUBSET_SEQ_NO do the source field name, its list seqNo and the mapping also
        // have to match; for other subsets they are ignored.
        return (obj instanceof SelectionListSource && this.equalsIgnoreSubset(obj) && this.mSubsetSeqNo == ((SelectionListSource) obj).mSubsetSeqNo &&
                ((this.mSubsetSeqNo != SelectionListSource.DEPENDANT_SUBSET_SEQ_NO) ||
                        (Util.areObjectsEqual(this.mSubsetSourceFieldName, ((SelectionListSource) obj).mSubsetSourceFieldName) &&
                                Util.areObjectsEqual(this.mSubsetSourceFieldSelectionListSeqNo, ((SelectionListSource) obj).mSubsetSourceFieldSelectionListSeqNo) &&
                                Util.areObjectsEqual(this.mSubsetSourceMapping, ((SelectionListSource) obj).mSubsetSourceMapping))
                ));
    }

    /**
     * Ignore subset
     */
    public synchronized boolean equalsIgnoreSubset(
            Object obj
            )
    {
        // Compares nothing but the list seqNo.
        return (obj instanceof SelectionListSource &&
                Util.areObjectsEqual(this.mSelectionListSeqNo, ((SelectionListSource) obj).mSelectionListSeqNo)
        );
    }

    /**
     * Converts between display label and database name of the secondary columns in a particular selection list.
     */
    public static class LookupTableSecondaryColumnDefinitionCache
    {
        /**
         * Per selection list seqNo: Derived Field Name (label) as key, Database Name as value
         */
        private Hashtable<String, Hashtable<String, String>> mLabelsToDatabaseNamesCache = new Hashtable<String, Hashtable<String, String>>();
        /**
         * Per selection list seqNo: Database Name as key, Derived Field Name (label) as value
         */
        private Hashtable<String, Hashtable<String, String>> mDatabaseNamesToLabelsCache = new Hashtable<String, Hashtable<String, String>>();

        @NotNull
        public final UserColumns mUserColumns;

        public LookupTableSecondaryColumnDefinitionCache(
                final @NotNull CacheScope pCacheScope,
                final @NotNull UserColumns pUserColumns
                ) throws InternalServerException
        {

            // Walks every column in pUserColumns and builds the two lookups once per distinct
            // seqNo; columns without a source or seqNo are skipped.
            this.mUserColumns = pUserColumns;
            // Look at all selection lists, (and subsets)
            for (int i = 0; i < pUserColumns.sizeOfAll(); i++)
            {
                final SelectionListSource selectionListSource = pUserColumns.getFromAll(i).getmSelectionListSource();
                if (selectionListSource == null) continue;
                final String selectionListSeqNo = selectionListSource.getmSelectionListSeqNo();
                if (selectionListSeqNo == null) continue;

                Hashtable<String, String> labelsToDatabaseNamesLookup = this.mLabelsToDatabaseNamesCache.get(selectionListSeqNo);
                Hashtable<String, String> databaseNamesToLabelsLookup = this.mDatabaseNamesToLabelsCache.get(selectionListSeqNo);
                // A second column on an already-seen list finds both tables and skips the cache
                // lookup.
                if (labelsToDatabaseNamesLookup == null || databaseNamesToLabelsLookup == null)
                {
                    labelsToDatabaseNamesLookup = new Hashtable<String, String>();
                    databaseNamesToLabelsLookup = new Hashtable<String, String>();

                    // Add it to the cache
                    final DBSelectionList list = LUIMain.getSelectionListCache().getEntry(pCacheScope, selectionListSeqNo);
                    // A list missing from the cache, or one with no secondary columns available,
                    // still gets empty tables stored, so later lookups on it return null without a
                    // cache miss.
                    final DBSelectionList.SecondaryColumns availColumns = (list == null ? null : list.getSecondaryColumnsAvailableForDerivedFields());
                    if (availColumns != null)
                    {
                        for (final DBSelectionList.SecondaryColumn col : availColumns)
                        {
                            // Hashtable rejects null keys and values, so a column with a null
                            // label or name makes this throw; if two columns share a label, the
                            // later one wins in the label map.
                            labelsToDatabaseNamesLookup.put(col.getmLabel(), col.getmName());
                            databaseNamesToLabelsLookup.put(col.getmName(), col.getmLabel());
                        }
                    }
                    this.mLabelsToDatabaseNamesCache.put(selectionListSeqNo, labelsToDatabaseNamesLookup);
                    this.mDatabaseNamesToLabelsCache.put(selectionListSeqNo, databaseNamesToLabelsLookup);
                }
            }
        }

        public String getSecondaryColumnDatabaseName(
                final String pSelectionListSeqNo,
                final String pSecondaryColumnLabel
                )
        {

            // Null means either that the seqNo was not among the user columns or that the label is
            // unknown for that list.
            final Hashtable<String, String> lookup = this.mLabelsToDatabaseNamesCache.get(pSelectionListSeqNo);
            return (lookup == null ? null : lookup.get(pSecondaryColumnLabel));
        }

        /**
         * @param pSelectionListSeqNo
         *         - the selection list seqNo; unknown seqNos return null.
         * @param pNameInDatabase
         *         - database name of the secondary column
         * @return display label
         */
        public String getSecondaryColumnLabel(
                final String pSelectionListSeqNo,
                final String pNameInDatabase
                )
        {
            final Hashtable<String, String> lookup = this.mDatabaseNamesToLabelsCache.get(pSelectionListSeqNo);
            return (lookup == null ? null : lookup.get(pNameInDatabase));
        }
    }

    /**
     * Caches the secondary column values of a selection list entry on the first request for a secondary column lookup on that entry
     */
    public static class LookupTableSecondaryValuesCache
    {
        /**
         * Selection list seqNo -> list value -> (Database Name as key, secondary column value as value)
         */
        private Hashtable<String, Hashtable<String, Hashtable<String, String>>> mCache = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

        /**
         * The first request for a given seqNo and list value reads that entry over the connection
         * and stores all its non-null secondary values. Later requests for the same pair, for any
         * column, come from memory without another read. Returns null when the column is absent or
         * held no value.
         */
        public @Nullable
        String getAndCacheLookupTableValue(
                final UserColumnDefinition pUserColumnDefn,
                final CacheScope pCacheScope,
                final String pValue,
                final String pDatabaseName,
                final Connection pConn
                ) throws SQLException,
                InternalServerException
        {

            // pUserColumnDefn must have a selection list source, or this throws
            // NullPointerException.
            final String selectionListSeqNo = pUserColumnDefn.getmSelectionListSource().getmSelectionListSeqNo();

            Hashtable<String, Hashtable<String, String>> selectionListLookupTable = this.mCache.get(selectionListSeqNo);
            Hashtable<String, String> columnToValueLookupTable = (selectionListLookupTable == null ? null : selectionListLookupTable.get(pValue));
            if (columnToValueLookupTable == null)
            {
                // pConn is used through a ConnectionGetter, which try-with-resources closes at the
                // end of the block.
                try (
            		final ConnectionGetter pConnGetter = new ConnectionGetter(pConn)
            		)
            	{
                    final DBSelectionList list = LUIMain.getSelectionListCache().getEntry(pCacheScope, selectionListSeqNo);
                    // Only checked with assertions enabled; a list missing from the cache
                    // otherwise fails on the next line.
                    assert list != null;
                    final DBSelectionList.SelectionListEntryForUpdate listEntry = list.getListEntry(pValue, pConnGetter.mConn);

                    final Iterator<String> secColumns = listEntry.getSecondaryColumnNames();
                    columnToValueLookupTable = new Hashtable<String, String>();
                    // A null iterator leaves an empty table, which is still cached, so that entry
                    // is not read again.
                    while (secColumns != null && secColumns.hasNext())
                    {
                        final String columnName = secColumns.next();
                        final String value = listEntry.getSecondaryColumnValue(columnName);
                        // Null values are skipped because Hashtable cannot hold them; such columns
                        // then read back as null.
                        if (value != null)
                        {
                            columnToValueLookupTable.put(columnName, value);
                        }
                    }
                    // The per-list table is created only now, on that list's first loaded entry.
                    if (selectionListLookupTable == null)
                    {
                        selectionListLookupTable = new Hashtable<String, Hashtable<String, String>>();
                        this.mCache.put(selectionListSeqNo, selectionListLookupTable);
                    }
                    selectionListLookupTable.put(pValue, columnToValueLookupTable);
            	}
            }
            return columnToValueLookupTable.get(pDatabaseName);
        }

        /**
         * Seeds the cache by hand. Once any column is added for a pair,
         * getAndCacheLookupTableValue finds that pair's table and no longer reads the entry, so it
         * sees only the columns added here.
         */
        public void addToCache(
        		final @NotNull String pSelectionListSeqNo,
        		final @NotNull String pZXNo,
        		final @NotNull String pDatabaseName,
        		final @NotNull String pValue
        		)
        {
            // Each computeIfAbsent creates the per-list and per-value tables on first use, and put
            // replaces any earlier value for the same database name.
            mCache
            	.computeIfAbsent(pSelectionListSeqNo, d -> new Hashtable<>())
            	.computeIfAbsent(pZXNo, d -> new Hashtable<>())
            	.put(pDatabaseName, pValue);
        }
    }
}
