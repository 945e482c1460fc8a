/*
 * Turns subscribers of a hosted list into comma-separated recipient rows and streams them into a
 * persistent large object. For each subscriber, prepareRecipientRow builds one pending row, or
 * clears it when the subscriber is excluded. addRecipientRowToPLO then writes that row and clears
 * it, so the two calls alternate per subscriber, and closePLOCreator ends writing before getPLO
 * hands out the result. Display texts of single-value suggestion list columns are resolved through
 * a per-instance two-level cache so that each selection list is not reread for every row.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappings;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

public class ImportedHostedListRecipients {

    @NotNull
    private final PLOCreator mRecipients;

    /**
     * Outer key is the selection list sequence number, inner key is an entry value; each inner
     * table holds the display texts already resolved for that list.
     */
    @NotNull
    private final Hashtable<String, SoftRefHashtable<Long, String>> mSingleListValues;

    /**
     * Row built by the last prepareRecipientRow call and not yet written; null means nothing is
     * pending.
     */
    @Nullable
    private ParsedRecipientRow mRecipientRow;

    public ImportedHostedListRecipients() throws ZXObjectStoreException {
        mSingleListValues = new Hashtable<String, SoftRefHashtable<Long, String>>();

        mRecipients = new PLOCreator(false);
    }

    public void prepareRecipientRow(
            final long subscriberID,
            @NotNull final Object allUserColumnValues[],
            final ImportColumnMappings importColumnMappings,
            final ParsedRecipientRow splittedRow,
            @NotNull final HostedListBase pList,
            @NotNull final Connection pConnection) throws SQLException, InternalServerException {
        final ListContainer listContainer = pList.getListContainer();
        final CacheScope cacheScope = listContainer.getmOwner();
        // These values are read through the list itself with its user columns, charset and cache
        // scope; index 4 decides exclusion and index 1 is copied into the row further down.
        final Object[] systemValues = Objects.requireNonNull(pList.getSubscriberValues(
                subscriberID,
                SubscriberValuesType.SYSTEM,
                listContainer.getmUserColumns(),
                listContainer.getmCharset(),
                cacheScope,
                pConnection));

        // parseBoolean gives false for null or anything but "true" in any case. An excluded
        // subscriber clears any pending row and returns here.
        final boolean excluded = Boolean.parseBoolean((String) systemValues[4]);
        if (excluded) {
            mRecipientRow = null;
            return;
        }

        // Row layout: user columns in joined order (single-value lists as display text,
        // multi-value lists left out), then additional merge fields, then three system values,
        // then the raw single-list values again. Example: columns Name="Alice", Country=7 (display
        // "Germany") and a multi-value Tags column give "Alice","Germany",…,"7".
        final Vector<String> rowEntriesTemp = new Vector<String>();
        final UserColumns allUserColumns = HostedUtil.joinUserColumns(pList);
        for (int i = 0; i < allUserColumns.sizeOfAll(); i++) {
            final UserColumnDefinition userColumnDefinition = allUserColumns.getFromAll(i);
            if (userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                rowEntriesTemp.add(
                        getDisplayText(
                                userColumnDefinition.getmSelectionListSource(),
                                Long.parseLong(allUserColumnValues[i].toString()),
                                cacheScope));
            } else if (userColumnDefinition.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                // A null value becomes an empty string so every kept column still takes exactly
                // one slot.
                rowEntriesTemp.add(allUserColumnValues[i] == null ? "" : allUserColumnValues[i].toString());
            }
        }
        // Mapping index i is used as the index into the split import row, so that row must have at
        // least as many elements as there are mappings, or elementAt throws.
        for (int i = 0; i < importColumnMappings.size(); i++) {
            if (importColumnMappings.get(i).isUsedAsAdditionalMergeField()) {
                rowEntriesTemp.add(splittedRow.mSplittedRow.elementAt(i));
            }
        }
        // Second read straight from the container without the user columns, charset or cache
        // scope; its indexes 0 and 3 are taken as they are returned.
        final Object[] rawSystemValues = listContainer.getSubscriberValues(
                subscriberID,
                SubscriberValuesType.SYSTEM,
                pConnection);

        rowEntriesTemp.add(rawSystemValues[0] == null ? "" : rawSystemValues[0].toString());
        rowEntriesTemp.add(rawSystemValues[3] == null ? "" : rawSystemValues[3].toString());
        rowEntriesTemp.add(systemValues[1] == null ? "" : systemValues[1].toString());

        // Appends the stored numeric values of single-value list columns after the system values,
        // in addition to the display texts placed earlier.
        for (int i = 0; i < allUserColumns.sizeOfAll(); i++) {
            final UserColumnDefinition userColumnDefinition = allUserColumns.getFromAll(i);
            if (userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                rowEntriesTemp.add(allUserColumnValues[i].toString());
            }
        }

        // The row is kept both as a comma-joined string quoted with '"' and as the entry vector
        // itself.
        mRecipientRow = new ParsedRecipientRow(
                Util.collectionToSeparatedList(rowEntriesTemp, ',', '"'),
                rowEntriesTemp,
                true);
    }

    /**
     * Writes at most once per prepared row: clearing the pending row means a repeated call, or a
     * call after an excluded subscriber, writes nothing.
     */
    public void addRecipientRowToPLO() throws IOException {
        if (mRecipientRow != null) {
            mRecipients.write(mRecipientRow);
            mRecipientRow = null;
        }
    }

    public void closePLOCreator() throws ZXObjectStoreException {
        mRecipients.close();
    }

    @NotNull
    public PersistentLargeObject getPLO() throws ZXObjectStoreException {
        return mRecipients.getPLO();
    }

    @NotNull
    private String getDisplayText(
            @NotNull final SelectionListSource source,
            final long value,
            @NotNull final CacheScope cacheScope) throws InternalServerException, SQLException {
        String displayText = null;

        final String selectionListSeqNo = source.getmSelectionListSeqNo();

        SoftRefHashtable<Long, String> singleListValues = mSingleListValues.get(selectionListSeqNo);
        if (singleListValues == null) {
            singleListValues = new SoftRefHashtable<Long, String>();

            mSingleListValues.put(selectionListSeqNo, singleListValues);
        } else {
            // check if we have the display text cached
            displayText = singleListValues.getRefObject(value);
        }
        // A null from the cache, whether the entry was never stored or is no longer held, triggers
        // a fresh load.
        if (displayText == null) {
            // load the display text from the selection list
            displayText = loadDisplayText(source, value, cacheScope);

            // put it in the cache
            singleListValues.putRefObject(value, displayText);
        }

        return displayText;
    }

    @NotNull
    private static String loadDisplayText(
            @NotNull final SelectionListSource source,
            final long value,
            @NotNull final CacheScope cacheScope) throws SQLException, InternalServerException {
        final Vector<DBSelectionList.SelectionListEntryForUpdate> entries = source.getSelectionListEntries(cacheScope);

        for (DBSelectionList.SelectionListEntryForUpdate candidate : entries) {
            if (candidate.getmSeqNo() == value) {
                return candidate.getmDisplayText();
            }
        }
        // fall back to the entry with sequence number -1
        for (DBSelectionList.SelectionListEntryForUpdate candidate : entries) {
            if (candidate.getmSeqNo() == -1) {
                return candidate.getmDisplayText();
            }
        }

        throw new Error("Should not happen");
    }
}
