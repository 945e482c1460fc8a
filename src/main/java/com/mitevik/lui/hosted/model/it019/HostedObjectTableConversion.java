/*
 * Records, stores and carries out one pending change to the subscriber table of a hosted object: a
 * list container when the list seq no is null, otherwise one hosted list. The main constructor
 * compares the old and new user columns through the column mapping. From that it fills work
 * queues: columns to add, modify, rename (in one or two stages) and drop, mapping tables to create
 * or drop, and columns to default or move. apply rebuilds the model and creates the system columns
 * modifier, which alterTable needs. prepareSubscriberDataForAlterTable reads the access SQL that
 * apply captures. convertSubscriberValuesInNewTable ends by creating postponed indexes. Each
 * finished step removes the head of its queue and calls store, so resumePendingDuringStartup
 * continues only with the remaining work.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.action.FinishPageBase;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerTableWrapper;
import com.mitevik.lui.hosted.model.it030.ListservListTableWrapper;
import com.mitevik.lui.hosted.model.it030.RecipientsListTableWrapper;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A pending conversion of a hosted object's database table between two user column states.
 * An instance with a null list seq no converts the list container's table, an instance with
 * a non-null list seq no converts the table of that hosted list.
 */
public class HostedObjectTableConversion implements Serializable, TableConversionRun {
    /**
     * Fields marked transient are not part of the serialized form. A deserialized instance
     * therefore has no prepared converter, no progress reporters and no conversions container, and
     * mColumnPresenceCheckedOnce is false until runNow or resumePendingDuringStartup sets it.
     */
    private static final long serialVersionUID = -326744004144021138L;

    /**
     * The cache entry seq no for the parent list container. Final.
     */
    private final String mContainerSeqNo;

    /**
     * The hosted list id, or NULL if the list container itself is undergoing table changes.
     */
    private final String mListSeqNo;

    /**
     * Scope under which this conversion was last stored. It stays null until the first store call.
     * After that it is used for cache lookups of the container, for the registry subkey in delete,
     * for storing lists during column moves, and for getting the connector used to update the list
     * header.
     */
    protected CacheScope mCacheScope;


    /**
     * Entry id of the conversion in the registry. Initially null, allocated when storing.
     */
    protected Integer mEntryId;

    /**
     * The conversions container this conversion belongs to, if any.
     */
    protected transient TableConversionsContainer mConversionsContainer;

    /**
     * Set only when prepared.
     */
    private transient TableConverterV2.Converter mPreparedConverter;

    /**
     * Handles the changes of the system columns between the old and the new table wrapper.
     */
    private HostedObjectSystemColumnsModifier mSystemColumnsModifier;

    /**
     * Initialized for subscriber options updates only. Serializable.
     */
    private HostedListservListSubscriberOptionsUpdater mSubscriberOptionsUpdater;

    /**
     * Initialized for LSV list header updates that include a LSV_FULL_NAME change. Serializable.
     */
    private HostedListNameIndexesUpdater mNameIndexesUpdater;

    /**
     * Previous full column list, both single and multi columns.
     */
    protected UserColumns mOldUserFullColumns;

    /**
     * New user columns to apply to the model object.
     */
    protected UserColumns mNewColumnsToApplyToModel;

    /**
     * May be read by the JSP to figure out which columns are being mapped where.
     */
    protected PetrifiableVector<MappedUserColumnInfo> mColumnMapping;

    /**
     * Columns that need a new database column. This covers added columns, columns changed from
     * multi-valued to single-valued, and mirrored container columns. alterTable removes the head
     * entry after each finished add and stores, so after an interruption only the unfinished adds
     * remain.
     */
    protected Vector<UserColumnDefinition> mColumnsToAdd = new Vector<UserColumnDefinition>();

    /**
     * Columns that keep their identity but whose structure differs beyond the ignored attributes.
     * Each entry also records whether the old column was NOT NULL in the database, which
     * alterTable passes to updateColumn.
     */
    protected Vector<ZModifyColumnInformation> mColumnsToModify = new Vector<ZModifyColumnInformation>();

    /**
     * Names of single-valued columns to drop, plus old columns that a new multi-valued column
     * replaces. alterTable drops all of them in one call, then clears the vector and stores.
     */
    protected Vector<String> mNamesOfDeletedColumns = new Vector<String>();

    /**
     * Mapping tables of multi-valued columns that were removed or changed to single-valued.
     * alterTable drops them one per step and skips any table that no longer exists.
     */
    protected Vector<String> mNamesOfMultiSelectMappingTablesToDrop = new Vector<String>();

    /**
     * Ordered rename steps, each a pair of current name and a definition carrying the target name.
     * The steps come from a TreeMap, so they run in ascending order of old name. When names
     * overlap, every column is renamed twice, first to a temporary name ending in "$".
     */
    protected Vector<SerializablePair<String, ZColumnDefinition>> mColumnRenameSteps = new Vector<SerializablePair<String, ZColumnDefinition>>();

    /**
     * Added multi-valued columns with a default value that must be applied to the existing
     * subscribers after the table was altered.
     */
    protected Vector<UserColumnDefinition> mAddedMultiColumnsForAfterAlterTableDefaulting = new Vector<UserColumnDefinition>();

    /**
     * Mapping tables of columns that were changed from single-valued to multi-valued.
     */
    protected Vector<MultiValueSelectionListSource.MappingTable> mMultiColumnMappingTablesToCreate = new Vector<MultiValueSelectionListSource.MappingTable>();

    /**
     * User columns changed from optional to required; existing null values are set to the
     * column's default value before the table is altered.
     */
    protected Vector<UserColumnDefinition> mColumnsToPrepareForNotNull = new Vector<UserColumnDefinition>();

    /**
     * Indexes on newly added columns that are only created after the subscriber data has
     * been converted.
     */
    private final Vector<ZIndexDefinition> mIndexesToAddAfterDataConversion = new Vector<ZIndexDefinition>();

    /**
     * Container seq no and (optional) list seq no of an object whose derived field
     * recalculation must be resumed.
     */
    protected SerializablePair<String, String> mSeqNosOfObjectToResumeDerivedFieldRecalculation;

    /**
     * If this is true, then the derived values must be recalculated for this conversion's object.
     */
    protected boolean mMustReCalculateForDerivedFields;

    /**
     * The SQL used to access the subscribers before the new columns were applied to the model.
     * NULL means that there is no model table and so no SQL.
     */
    private String mSubscriberAccessSQLBeforeApplyToModel;

    /**
     * Whether the model table existed when this conversion was created.
     */
    private final boolean mModelTableCreated;

    /**
     * Transient flag set when a conversion run starts; cleared after each completed table change step.
     */
    private transient boolean mColumnPresenceCheckedOnce;

    /**
     * The original system columns of the converted container or list.
     */
    private ZColumnDefinition[] mOriginalSystemColumns;

    /**
     * The container, if mListSeqNo==null. Final.
     */
    private final ListContainer mOriginalListContainer;

    /**
     * The original list, if mListSeqNo!=null. Final.
     */
    private final HostedListBase mOriginalList;

    /**
     * The original user columns of the list container before the update. Final.
     */
    private final UserColumns mOriginalListContainerUserColumns;

    /**
     * True if the list changes between a LISTSERV list and another list type. Final.
     */
    private final boolean mListTypeChangeDuringConversion;

    /**
     * Columns moving between the container and hosted lists; prepareSubscriberDataForAlterTable
     * copies their values while the old columns still exist. The constructor keeps the caller's
     * vector as given, so it may be null, and every reader checks for null.
     */
    protected Vector<UserColumnMoveInfo> mColumnsToPrepareForMove = new Vector<UserColumnMoveInfo>();


    /**
     * Reporter for the data preparation before the alter step. It is null unless a root reporter
     * was given, preparation work exists and the model table exists.
     */
    private transient SimpleCompletionReporter mReporterForBeforeAlterTable;

    /**
     * Reporter for alterTable. It is sized as one step for the combined column drop plus one step
     * per rename, add, modify and mapping table drop.
     */
    private transient SimpleCompletionReporter mReporterForAlterTable;

    /**
     * Created in <code>prepareProgressReporterForAfterAlterTable</code>.
     */
    private transient SimpleCompletionReporter mReporterForAfterAlterTable;

    /**
     * Conversion for a list container.
     *
     * @param originalListContainer
     */
    public HostedObjectTableConversion(ListContainer originalListContainer) {
        mContainerSeqNo = originalListContainer.getSeqNo();
        mListSeqNo = null;
        mOriginalList = null;
        mOriginalListContainer = originalListContainer;
        // apply rebuilds the old table wrapper from this clone, so the clone is taken here, before
        // the model is changed.
        mOriginalListContainerUserColumns = (UserColumns) mOriginalListContainer.getmUserColumns().clone();
        // Whether a table exists is fixed at construction. A table created later is not seen, so
        // the access SQL and the post-alter subscriber conversion stay off for this instance.
        mModelTableCreated = mOriginalListContainer.ismTableCreated();
        mListTypeChangeDuringConversion = false;
    }

    /**
     * Conversion for a list container (hl == null) or for a hosted list.
     *
     * @param container
     * @param hl
     */
    protected HostedObjectTableConversion(ListContainer container, HostedListBase hl) {
        mContainerSeqNo = container.getSeqNo();
        // A null list seq no selects the container branch in every method that later branches on
        // mListSeqNo.
        mListSeqNo = hl == null ? null : hl.getmSeqNo();
        if (hl == null) {
            mOriginalList = null;
            mOriginalListContainer = container;
            mOriginalListContainerUserColumns = (UserColumns) mOriginalListContainer.getmUserColumns().clone();
            mModelTableCreated = mOriginalListContainer.ismTableCreated();
        } else {
            mOriginalList = hl;
            mOriginalListContainer = null;
            // A list conversion still keeps the container's user columns, because apply
            // initializes the list's old wrapper with the container columns so that mirrored
            // columns are included.
            mOriginalListContainerUserColumns = (UserColumns) mOriginalList.getListContainer().getmUserColumns().clone();
            mModelTableCreated = mOriginalList.ismTableCreated();
        }
        mListTypeChangeDuringConversion = false;
    }

    /**
     * Conversion for a hosted list whose type may change.
     *
     * @param originalHostedList
     * @param newType
     */
    public HostedObjectTableConversion(HostedListBase originalHostedList, HostedListBase newType) {
        mContainerSeqNo = originalHostedList.getListContainerSeqNo();
        mListSeqNo = originalHostedList.getmSeqNo();
        mOriginalList = originalHostedList;
        mOriginalListContainer = null;
        mOriginalListContainerUserColumns = (UserColumns) mOriginalList.getListContainer().getmUserColumns().clone();
        mModelTableCreated = mOriginalList.ismTableCreated();
        // instanceof binds tighter than !=, so this compares two booleans. It is true only when
        // exactly one side is a HostedListservList. For example, a recipient list changing to a
        // HostedListservList gives true, while a HostedListservList staying a HostedListservList
        // gives false.
        mListTypeChangeDuringConversion = originalHostedList instanceof HostedListservList != newType instanceof HostedListservList;
    }

    /**
     * If the old and new columns are identical, the conversion created by this constructor
     * does not change the table.
     *
     * @param listContainer
     * @param oldUserFullColumns
     * @param newUserFullColumns
     * @param columnMapping
     */
    public HostedObjectTableConversion(
        @NotNull ListContainer listContainer,
        @NotNull UserColumns oldUserFullColumns,
        @NotNull UserColumns newUserFullColumns,
        @NotNull PetrifiableVector<MappedUserColumnInfo> columnMapping,
        Vector<UserColumnMoveInfo> columnsToMove,
        boolean keepMovedColumns
    ) {
        // There is no list, so there is no type change. The new columns serve both as the columns
        // to apply and as the full new set. Both start indexes are 0, so every old and new column
        // takes part in the comparison.
        this(listContainer, null, null, oldUserFullColumns, newUserFullColumns, newUserFullColumns, columnMapping, 0, 0, columnsToMove, keepMovedColumns);
    }

    /**
     * If the old and new columns are identical, the conversion created by this constructor
     * does not change the table.
     *
     * @param originalHostedList
     * @param newHostedList      Only difference if it's an LSVList vs. a Recipient List or Container
     * @param oldUserFullColumns
     * @param newUserFullColumns
     * @param columnMapping
     */
    public HostedObjectTableConversion(
        @NotNull HostedListBase originalHostedList,
        HostedListBase newHostedList,
        @NotNull UserColumns oldUserFullColumns,
        @NotNull UserColumns newUserFullColumns,
        @NotNull PetrifiableVector<MappedUserColumnInfo> columnMapping,
        Vector<UserColumnMoveInfo> columnsToMove,
        boolean keepMovedColumns
    ) {
        // newHostedList is used only to detect a change to or from HostedListservList. With both
        // start indexes 0, all columns are compared.
        this(originalHostedList, newHostedList, oldUserFullColumns, newUserFullColumns, newUserFullColumns, columnMapping, 0, 0, columnsToMove, keepMovedColumns);
    }

    /**
     * If the old and new columns are identical, the conversion created by this constructor
     * does not change the table.
     *
     * @param originalHostedList
     * @param newHostedList      Only difference if it's an LSVList vs. a Recipient List or Container
     * @param oldUserFullColumns
     * @param newUserColumns
     * @param newFullUserColumns Includes any mirrored columns from the container, important to apply mapping later
     * @param columnMapping
     */
    public HostedObjectTableConversion(
        @NotNull HostedListBase originalHostedList,
        @NotNull HostedListBase newHostedList,
        UserColumns oldUserFullColumns,
        UserColumns newUserColumns,
        UserColumns newFullUserColumns,
        PetrifiableVector<MappedUserColumnInfo> columnMapping,
        int oldUserFullColumnStartIndex,
        int newFullUserColumnStartIndex,
        Vector<UserColumnMoveInfo> columnsToMove,
        boolean keepMovedColumns
    ) {
        // The container is taken from the original list, so the list must already belong to a
        // container.
        this(originalHostedList.getListContainer(), originalHostedList, newHostedList, oldUserFullColumns, newUserColumns, newFullUserColumns, columnMapping, oldUserFullColumnStartIndex, newFullUserColumnStartIndex, columnsToMove, keepMovedColumns);
    }

    /**
     * Builds every work queue by comparing the old and new full columns through the mapping. New
     * columns before newFullUserColumnStartIndex are not compared. Old columns before
     * oldUserFullColumnStartIndex are never queued for dropping. The column sets and the mapping
     * must be non-null; columnsToMove may be null. A null originalHostedList means a container
     * conversion.
     */
    private HostedObjectTableConversion(
        ListContainer listContainer,
        HostedListBase originalHostedList,
        HostedListBase newHostedList,
        UserColumns oldUserFullColumns,
        UserColumns newUserColumns,
        UserColumns newFullUserColumns,
        PetrifiableVector<MappedUserColumnInfo> columnMapping,
        int oldUserFullColumnStartIndex,
        int newFullUserColumnStartIndex,
        Vector<UserColumnMoveInfo> columnsToMove,
        boolean keepMovedColumns
    ) {
        mContainerSeqNo = listContainer.getSeqNo();
        mListSeqNo = originalHostedList == null ? null : originalHostedList.getmSeqNo();
        final UserColumns originalColumnsWithMirroredOnly;
        if (originalHostedList == null) {
            mOriginalList = null;
            mOriginalListContainer = listContainer;
            mOriginalListContainerUserColumns = (UserColumns) mOriginalListContainer.getmUserColumns().clone();
            mListTypeChangeDuringConversion = false;
            mModelTableCreated = mOriginalListContainer.ismTableCreated();
            // Refers to the live column object, not a clone. It is read only at the end, for the
            // derived-field recalculation decision.
            originalColumnsWithMirroredOnly = mOriginalListContainer.getmUserColumns();

        } else {
            mOriginalList = originalHostedList;
            mOriginalListContainer = null;
            mOriginalListContainerUserColumns = (UserColumns) mOriginalList.getListContainer().getmUserColumns().clone();
            mModelTableCreated = mOriginalList.ismTableCreated();
            mListTypeChangeDuringConversion = originalHostedList instanceof HostedListservList != newHostedList instanceof HostedListservList;
            originalColumnsWithMirroredOnly = mOriginalList.getmUserColumns();
        }

        // The old set is kept as a petrified copy:
        if (oldUserFullColumns.ismPetrified()) {
            mOldUserFullColumns = oldUserFullColumns;
        } else {
            mOldUserFullColumns = (UserColumns) oldUserFullColumns.clone();
            mOldUserFullColumns.petrify();
        }

        // Similar to the above, new columns to apply don't have to be re-cloned and petrified:
        if (newUserColumns.ismPetrified()) {
            mNewColumnsToApplyToModel = newUserColumns;
        } else {
            mNewColumnsToApplyToModel = (UserColumns) newUserColumns.clone();
            mNewColumnsToApplyToModel.petrify();
        }

        // Figure out the differences in columns between both structures:
        if (!newFullUserColumns.ismPetrified()) {
            newFullUserColumns = (UserColumns) newFullUserColumns.clone();
            newFullUserColumns.petrify();
        }

        // The column mapping, if already petrified, can be re-used:
        if (columnMapping.ismPetrified()) {
            mColumnMapping = columnMapping;
        } else {
            mColumnMapping = HostedObjectBaseForm.cloneColumnMapping(columnMapping);
            mColumnMapping.petrify();
        }

        /*
           For each column in the column mapping, construct a map from the old name of the column
           to the new column definition of the columns that we must rename. The rename steps are
           only added once we know whether renaming one column may make it equal to the name of
           another column that is also being renamed.
         */
        TreeMap<String, ZColumnDefinition> oldToNewColumnIDMap = new TreeMap<String, ZColumnDefinition>();

        // The mapping runs parallel to the new full columns: entry ix gives the old index of new
        // column ix, or -1 when the column is new. For example, with new columns [Email, City] and
        // mapping original indexes [0, -1], Email is compared with old column 0 and City is queued
        // as an added column.
        for (int ix = newFullUserColumnStartIndex; ix < newFullUserColumns.sizeOfAll(); ix++) {
            final UserColumnDefinition ucd = newFullUserColumns.getFromAll(ix);
            final int oixinf = mColumnMapping.get(ix).getmOriginalIndex();

            if (oixinf == -1) {
                // This column was ADDED:
                final UserColumnDefinition copiedNewColumn = (UserColumnDefinition) ucd.clone();
                // Only an added multi-valued column at an index at or above
                // oldUserFullColumnStartIndex that has a default is queued. Its default is applied
                // to existing subscribers after the alter step. Added single-valued columns get
                // their default through addNewColumn in alterTable.
                if (ix >= oldUserFullColumnStartIndex && copiedNewColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST && copiedNewColumn.getDefaultValue() != null) {
                    mAddedMultiColumnsForAfterAlterTableDefaulting.add(copiedNewColumn);
                }
                mColumnsToAdd.add(copiedNewColumn);

            } else {
                // The old index from the mapping points into the full old set, so the start index
                // does not shift it.
                final UserColumnDefinition originalColumn = oldUserFullColumns.getFromAll(oixinf);
                if (ucd.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    if (originalColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                        // Changing from multi-valued to single-valued: add the column anew and
                        // drop the old mapping table
                        mColumnsToAdd.add(ucd);

                        MultiValueSelectionListSource msls = (MultiValueSelectionListSource) originalColumn.getmSelectionListSource();
                        mNamesOfMultiSelectMappingTablesToDrop.add(msls.getmMappingTable().getName());

                    } else {
                        // The rename is keyed by old name. Its definition has the new name but the
                        // original column's details, so the rename keeps the type; any type change
                        // is queued as a separate modify.
                        if (!originalColumn.getmName().equals(ucd.getmName())) {
                            // Column rename requested:
                            final ZColumnDefinition oldIDStructure = new ZColumnDefinition(ucd.getmName(), originalColumn.getColumnDetails(false, 100));
                            oldToNewColumnIDMap.put(originalColumn.getmName(), oldIDStructure);
                        }

                        // Differences in the attributes listed in
                        // COLUMN_STRUCTURE_AND_NAME_CHANGE_IGNORE_ATTRIBUTES do not count. Any
                        // other difference queues a modify that holds the new definition and the
                        // old column's nullability.
                        if (!originalColumn.equalsIgnoreAttributes(ucd, FinishPageBase.COLUMN_STRUCTURE_AND_NAME_CHANGE_IGNORE_ATTRIBUTES)) {
                            // Additional change to column requested:
                            mColumnsToModify.add(new ZModifyColumnInformation(ucd, originalColumn));
                        }
                    }
                } else {
                    // A column that stays multi-valued queues nothing here; a change from
                    // single-valued creates the new mapping table and drops the old column.
                    if (originalColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                        // Changing from input-valued to list-valued. Make sure we will go and create
                        // our mapping table:
                        final MultiValueSelectionListSource msls = (MultiValueSelectionListSource) ucd.getmSelectionListSource();
                        mMultiColumnMappingTablesToCreate.add(msls.getmMappingTable());

                        // Old column gets dropped.
                        mNamesOfDeletedColumns.add(originalColumn.getmName());
                    }
                }
                // Only a change to REQUIRED matters. A clone of the original column, with its old
                // name and old default, is queued. The pre-alter update therefore works against
                // the table as it still exists.
                if (originalColumn.getmInputType() != UserColumnInputType.REQUIRED && ucd.getmInputType() == UserColumnInputType.REQUIRED) {
                    // Existing null values must be defaulted before the column becomes required
                    mColumnsToPrepareForNotNull.add((UserColumnDefinition) originalColumn.clone());
                }
            }
        }

        /*
           Test the old-ID-to-new-ID map for cycles. If a new name is also an old name, every
           column is first renamed to a temporary name and then to its new name.
         */
        boolean cyclesDetected = false;
        // This check flags any overlap between new and old names, not only true cycles. For
        // example, A→B plus B→C is flagged because B is both a target and an old name. Any flagged
        // overlap takes the two-stage path.
        for (final Map.Entry<String, ZColumnDefinition> kvpair : oldToNewColumnIDMap.entrySet()) {
            // We just need whether or not the new name is also an old name:
            if (oldToNewColumnIDMap.containsKey(kvpair.getValue().mName)) {
                cyclesDetected = true;
                break;
            }
        }

        if (cyclesDetected) {
            // First add the stage 1 elements, these go first:
            for (final Map.Entry<String, ZColumnDefinition> kvpair : oldToNewColumnIDMap.entrySet()) {
                // With A→B and B→A, stage 1 adds (A, A$) and (B, B$), where each temporary
                // definition is built from the target's details. All stage 1 steps come before
                // stage 2, so no target name is occupied when stage 2 renames (A$, B) and (B$, A).
                mColumnRenameSteps.add(new SerializablePair<String, ZColumnDefinition>(kvpair.getKey(), new ZColumnDefinition(kvpair.getKey() + "$", kvpair.getValue())));
            }

            // Then add the stage 2 elements:
            for (final Map.Entry<String, ZColumnDefinition> kvpair : oldToNewColumnIDMap.entrySet()) {
                mColumnRenameSteps.add(new SerializablePair<String, ZColumnDefinition>(kvpair.getKey() + "$", kvpair.getValue()));
            }

        } else {
            // Everything's straightforward, no need to add dummy elements.
            for (final Map.Entry<String, ZColumnDefinition> kvpair : oldToNewColumnIDMap.entrySet()) {
                // No target name is an old name, so each column is renamed straight to its new
                // name.
                mColumnRenameSteps.add(new SerializablePair<String, ZColumnDefinition>(kvpair.getKey(), kvpair.getValue()));
            }
        }

        /*
           Drop any columns that are being deleted.
         */
        for (int ix = oldUserFullColumnStartIndex; ix < oldUserFullColumns.sizeOfAll(); ix++) {
            // Old columns from oldUserFullColumnStartIndex that no mapping entry refers to are
            // dropped. The scan over the mapping repeats for each old column.
            final UserColumnDefinition ucd = oldUserFullColumns.getFromAll(ix);

            // Any single-valued columns not mapped to a new ID must be deleted. Any multi-valued
            // columns not mapped to an ID must have their mapping table dropped.
            boolean mapped = false;
            for (final MappedUserColumnInfo mu : mColumnMapping) {
                if (mu.getmOriginalIndex() == ix) {
                    mapped = true;
                    break;
                }
            }

            if (!mapped) {
                boolean isMoved = false;
                // A column counts as moved when some move entry has its original index.
                if (columnsToMove != null) {
                    for (UserColumnMoveInfo uci : columnsToMove) {
                        if (uci.mOriginalColumnIndex == ix) {
                            isMoved = true;
                            break;
                        }
                    }
                }
                // An unmapped multi-valued column has no table column, so only its mapping table
                // is dropped. A moved one keeps its mapping table, because the pre-alter step
                // reads the moved column's selections from it.
                if (ucd.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    if (!isMoved) {
                        MultiValueSelectionListSource msls = (MultiValueSelectionListSource) ucd.getmSelectionListSource();
                        mNamesOfMultiSelectMappingTablesToDrop.add(msls.getmMappingTable().getName());
                    }

                } else if (isMoved && keepMovedColumns){
                    continue;
                } else {
                    mNamesOfDeletedColumns.add(ucd.getmName());
                }
            }
        }

        // Recalculation is needed only if the new columns contain derived fields and differ from
        // the object's live columns, ignoring DERIVED_FIELD_RECALC_IGNORE_ATTRIBUTES. For a list,
        // that means the list's own columns.
        mMustReCalculateForDerivedFields = mNewColumnsToApplyToModel.containsDerivedFields() &&
            !mNewColumnsToApplyToModel
                .equalsIgnoreAttributes(originalColumnsWithMirroredOnly,
                    FinishPageBase.DERIVED_FIELD_RECALC_IGNORE_ATTRIBUTES);

        // The caller's move list is kept as given; checkIfPrepareSubscriberValuesBeforeAlterTable
        // treats null and empty alike.
        mColumnsToPrepareForMove = columnsToMove;
    }


    public boolean isColumnPresenceCheckedOnce() {
        return !mColumnPresenceCheckedOnce;
    }

    public void setColumnPresenceCheckedOnce(boolean value) {
        mColumnPresenceCheckedOnce = value;
    }


    /**
     * Prepares the progress reporters of the steps before, during and after the alter table step.
     *
     * @param rootReporter
     * @param hostedObject the container or list whose table is converted
     * @param conn
     * @throws InternalServerException
     */
    public void prepareProgressReporters(MultiCompletionReporter rootReporter, HostedObjectBase hostedObject, Connection conn) throws InternalServerException {
        // Reporters are added in the order the phases run. Each helper adds nothing when
        // rootReporter is null or its phase has no work.
        prepareProgressReporterForBeforeAlterTable(rootReporter, hostedObject, conn);
        prepareProgressReporterForAlterTable(rootReporter, hostedObject);
        prepareProgressReporterForAfterAlterTable(rootReporter, hostedObject, conn);
    }


    @Override
    public Vector<SerializablePair<String, String>> getListOfObjectsRequiringDerivedFieldsRecalculation() throws InternalServerException {
        // Returns null rather than an empty vector, so callers must check for null.
        if (!mMustReCalculateForDerivedFields && mSeqNosOfObjectToResumeDerivedFieldRecalculation == null) {
            // Nothing.
            return null;
        }

        Vector<SerializablePair<String, String>> result = null;
        // The container is looked up in the stored scope. If it is gone from the cache, only the
        // resume entry, if any, is returned.
        ListContainer cc = LUIMain.getListContainerCache().getEntry(mCacheScope, mContainerSeqNo);
        if (cc != null) {
            result = new Vector<SerializablePair<String, String>>();
            if (mListSeqNo == null) {
                if (mMustReCalculateForDerivedFields) {
                    result.add(new SerializablePair<String, String>(cc.getSeqNo(), null));
                }
            } else {
                // For a list conversion, the list must still exist in the container before it is
                // listed for recalculation.
                HostedListBase hl = cc.getHostedList(mListSeqNo);
                if (hl != null && mMustReCalculateForDerivedFields) {
                    result.add(new SerializablePair<String, String>(cc.getSeqNo(), hl.getmSeqNo()));
                }
            }
        }

        // The resume pair is appended last. For example, a list conversion that also has a
        // container resume yields [(C, L), (C, null)].
        if (mSeqNosOfObjectToResumeDerivedFieldRecalculation != null) {
            if (result == null) {
                result = new Vector<SerializablePair<String, String>>();
            }
            result.add(mSeqNosOfObjectToResumeDerivedFieldRecalculation);
        }

        return result;
    }


    public void resumeSubscriberValueRecalculationWhenDone(HostedObjectBase model) throws InternalServerException {
        // For a list conversion, a container model is remembered by its seq no and any other model
        // sets the conversion's own flag. For a container conversion, a container model sets the
        // flag, a hosted list is remembered with container and list seq nos, and other models
        // change nothing. The state is stored in every case.
        if (mListSeqNo != null) {
            if (model instanceof ListContainer) {
                mSeqNosOfObjectToResumeDerivedFieldRecalculation = new SerializablePair<String, String>(model.getmSeqNo(), null);
            } else {
                mMustReCalculateForDerivedFields = true;
            }
        } else {
            if (model instanceof ListContainer) {
                mMustReCalculateForDerivedFields = true;
            } else if (model instanceof HostedListBase) {
                mSeqNosOfObjectToResumeDerivedFieldRecalculation = new SerializablePair<String, String>(model.getListContainerSeqNo(), model.getmSeqNo());
            }
        }

        // Persist the changed recalculation state:
        if (mConversionsContainer != null) {
            // The container rebuilds its aggregate recalculation list before storing. A standalone
            // conversion stores itself under its last scope.
            mConversionsContainer.initListOfObjectRequiringRecalculation();
            mConversionsContainer.store();
        } else {
            store(mCacheScope);
        }
    }



    /**
     * Allocates the next registry entry id for a table conversion.
     *
     * @return
     * @throws InternalServerException
     */
    private static synchronized Integer getNextId() throws InternalServerException {
        try {
            // The registry holds the next free id, and an absent entry counts as 0. For example, a
            // stored value of 7 returns 7 and writes 8. Being static synchronized, concurrent
            // callers in the class take turns on the class lock.
            Integer result = (Integer) LUIMain.getRegistry().get(LUIReg.Key.TABLE_CONVERSION, LUIReg.Entry.NEXT_CONVERSION_ID);
            if (result == null) {
                result = 0;
            }
            LUIMain.getRegistry().put(LUIReg.Key.TABLE_CONVERSION, LUIReg.Entry.NEXT_CONVERSION_ID, result + 1);
            return result;
        } catch (final ZXObjectStoreException e) {
            throw new InternalServerException("Unable to get next table conversion id", e);
        }
    }


    /**
     * Stores into our own registry entry, unless a table conversions container has been
     * assigned, which then stores itself.
     *
     * @throws InternalServerException
     */
    public synchronized void store(CacheScope cacheScope) throws InternalServerException {
        try {
            // The scope is recorded even when storing is delegated, so later cache lookups and
            // delete use it.
            mCacheScope = cacheScope;
            if (mConversionsContainer != null) {
                mConversionsContainer.store();
                return;
            }

            // The id is allocated once. Later calls overwrite the same registry entry under the
            // scope's subkey.
            if (mEntryId == null) {
                mEntryId = getNextId();
            }
            LUIMain.getRegistry().put(LUIReg.Key.TABLE_CONVERSION.subkeyForScope(cacheScope), LUIReg.Entry.make(mEntryId), this);
        } catch (final ZXObjectStoreException e) {
            throw new InternalServerException("Unable to store conversion", e);
        }
    }

    public void delete() throws InternalServerException {
        try {
            // Inside a conversions container, removal is left to the container. Otherwise the
            // entry is removed using the scope and id set by an earlier store.
            if (mConversionsContainer != null) {
                // The conversions container removes us:
                mConversionsContainer.doneWithEntry(this);
                return;
            }

            LUIMain.getRegistry().delete(LUIReg.Key.TABLE_CONVERSION.subkeyForScope(mCacheScope), LUIReg.Entry.make(mEntryId));
        } catch (final ZXObjectStoreException e) {
            throw new InternalServerException("Unable to delete conversion", e);
        }
    }

    public void abortedOrFailed() {
        // A standalone conversion has nothing to report, so only the container is told.
        if (mConversionsContainer != null) {
            mConversionsContainer.abortedOrFailed();
        }
    }


    /**
     * Copies the current system columns before the model changes, optionally stores, and builds
     * the converter for the container or the list without starting it; runNow starts it. container
     * must be non-null when store is true, and list must be non-null for a list conversion.
     */
    public void prepareConverter(ListContainer container, HostedListBase list, MultiCompletionReporter completionReporter, boolean store, Connection conn) throws InternalServerException {
        // The converter operates on the container (mListSeqNo==null) or on the list:
        TableConverterV2.Converter convert;
        if (mListSeqNo == null) {
            // Remember current list container table wrapper class system columns names:
            final ZColumnDefinition cds[] = container.getmTableWrapper().getSystemColumns();
            // Kept so that convertSubscriberValuesInNewTable can still address the old system
            // columns after apply has replaced the table wrapper.
            mOriginalSystemColumns = new ZColumnDefinition[cds.length];
            for (int ix = 0; ix < cds.length; ix++) {
                mOriginalSystemColumns[ix] = new ZColumnDefinition(cds[ix]);
            }

            // We store it on the disk RIGHT before creating the converter object:
            LUIMain.sLogger.log(container, "Conversion step: Storing conversion information on disk");
            // In both branches the scope is the container's owner.
            if (store) {
                this.store(container.getmOwner());
            }
            convert = new TableConverterV2.Converter(container, this, completionReporter, conn);

        } else {
            // Remember current hosted list table wrapper class system columns names:
            final ZColumnDefinition cds[] = list.getmTableWrapper().getSystemColumns();
            mOriginalSystemColumns = new ZColumnDefinition[cds.length];
            for (int ix = 0; ix < cds.length; ix++) {
                mOriginalSystemColumns[ix] = new ZColumnDefinition(cds[ix]);
            }

            LUIMain.sLogger.log(list, "Conversion step: Storing conversion information on disk");
            if (store) {
                // A list conversion is also stored under the container owner's scope.
                this.store(container.getmOwner());
            }
            convert = new TableConverterV2.Converter(list, this, completionReporter, conn);
        }
        // Not serialized. runNow reuses it when set and prepares a new one otherwise.
        mPreparedConverter = convert;
    }

    @Override
    public void runNow(
        ListContainer container,
        HostedListBase list,
        Connection conn,
        MultiCompletionReporter completionReporter,
        boolean callerIsStandby,
        ResourceBundle messageCatalog,
        boolean retriesDisabled
    ) throws InternalServerException {
        // Setting the flag makes the first table step of this run query the database for column
        // presence, so steps finished before an interruption are skipped.
        mColumnPresenceCheckedOnce = true;
        // When the converter was prepared earlier, doneAddingReporters is not called here.
        if (mPreparedConverter == null) {
            // Prepare a converter if none was prepared before:
            prepareConverter(container, list, completionReporter, true, conn);
            completionReporter.doneAddingReporters(messageCatalog);
        }

        // The first argument is the negation of callerIsStandby; retriesDisabled is passed through
        // unchanged.
        mPreparedConverter.startConversion(!callerIsStandby, retriesDisabled);
    }

    @Override
    public void resumePendingDuringStartup() throws InternalServerException {
        mColumnPresenceCheckedOnce = true;

        // If the container is gone, the stored conversion can never run, so its registry entry is
        // removed.
        ListContainer container = LUIMain.getListContainerCache().getEntry(mCacheScope, mContainerSeqNo);
        if (container == null) {
            this.delete();
            return;
        }

        // The multi-container lock for the owner is taken before the container write lock.
        // Try-with-resources releases them in reverse order.
        try (
            Sync.Lock mod = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, container.getmOwner());
            Sync.Lock cont = Sync.getWriteLock(container)) {
            // Container-or-list instance:
            if (mListSeqNo == null) {
                LUIMain.sLogger.log("Found pending table conversion for container " + container.getSeqNo() + ", restarting now...");
                // The converter gets no reporter and no connection, then starts with true and
                // false.
                TableConverterV2.Converter c = new TableConverterV2.Converter(container, this, null, null);
                c.startConversion(true, false);

            } else {
                HostedListBase list = container.getHostedList(mListSeqNo);
                // The list was deleted since the conversion was stored, so the conversion is
                // removed.
                if (list == null) {
                    this.delete();
                } else {
                    LUIMain.sLogger.log("Found pending table conversion for list " + mListSeqNo + " in container " + mContainerSeqNo + ", restarting now...");
                    TableConverterV2.Converter c = new TableConverterV2.Converter(list, this, null, null);
                    c.startConversion(true, false);
                }
            }
        }
    }

    public CacheScope getCacheScope() {
        return mCacheScope;
    }

    public String getContainerSeqNo() {
        return mContainerSeqNo;
    }

    public String getListSeqNo() {
        return mListSeqNo;
    }


    public Integer getSeqNo() {
        return mEntryId;
    }

    /**
     * Clones each single-valued container column into the add queue, after the adds found by the
     * constructor. Multi-valued container columns are not added.
     */
    public void addMirroredContainerColumnsToTable(UserColumns containerColumns) {
        for (int ix = 0; ix < containerColumns.sizeOfSingle(); ix++) {
            UserColumnDefinition mirrored = (UserColumnDefinition) containerColumns.getFromSingle(ix).clone();
            mColumnsToAdd.add(mirrored);
        }
    }

    /**
     * Queues the container's single-valued column names. alterTable drops them together with the
     * other deleted columns in one call.
     */
    public void removeMirroredContainerColumnsFromTable(ListContainer container) {
        final UserColumns containerColumns = container.getmUserColumns();
        for (int ix = 0; ix < containerColumns.sizeOfSingle(); ix++) {
            this.mNamesOfDeletedColumns.add(containerColumns.getFromSingle(ix).getmName());
        }
    }

    public void setNameIndexesUpdater(HostedListNameIndexesUpdater hlniu) {
        mNameIndexesUpdater = hlniu;
    }

    public void setSubscriberOptionsUpdater(HostedListservListSubscriberOptionsUpdater hlsloptu) {
        mSubscriberOptionsUpdater = hlsloptu;
    }

    /**
     * Brings the model object to its new column state and stores the conversion. Before the model
     * changes, it builds a table wrapper matching the current table and captures the SQL that
     * reads the current subscribers. It then pairs the old and new wrappers in the system columns
     * modifier, which alterTable and convertSubscriberValuesInNewTable use.
     */
    public void apply(HostedObjectBase applyTo) throws InternalServerException {
        // Make a table wrapper object in the OLD state, matching the current table structure.
        HostedObjectTableWrapper oldVersion;

        if (mOriginalList != null) {
            // The old wrapper class follows the original list's type, not the new one: a
            // HostedListservList gets a ListservListTableWrapper, and any other list gets a
            // RecipientsListTableWrapper. The container read lock is held while it is initialized.
            try (Sync.Lock l = Sync.getReadLock(applyTo.getListContainer())) {
                oldVersion = mOriginalList instanceof HostedListservList
                    ? new ListservListTableWrapper(mOriginalList)
                    : new RecipientsListTableWrapper(mOriginalList);

                // Also initializes ALL user columns, which will include mirrored columns.
                oldVersion.initWrapper(applyTo.getListContainerSeqNo(), mOriginalListContainerUserColumns);
            }
        } else {
            // A container gets a fresh container wrapper built from the cloned original container
            // columns.
            oldVersion = new ListContainerTableWrapper();
            oldVersion.initWrapper(mOriginalListContainer.getListContainerSeqNo(), mOriginalListContainerUserColumns);
        }
        final String colName = applyTo instanceof ListContainer ? "cont" : "list";
        // The SQL is captured before convertObjectNewUserColumns, so it names columns that still
        // exist in the table. Its only selected column is the alias-qualified seq no, such as
        // "list." followed by the seq no column name. It is null when no table existed at
        // construction, which makes prepareSubscriberDataForAlterTable return at once.
        mSubscriberAccessSQLBeforeApplyToModel = !mModelTableCreated ? null : applyTo.getSubscriberAccessSQL(colName + "." + applyTo.getSeqNoColumnName(), null);

        // Apply the new columns to the model object:
        if (applyTo instanceof HostedListBase) {
            // A list's columns, its name indexes and its subscriber options change under the
            // container write lock, and both updaters run only when set.
            try (Sync.Lock l = Sync.getWriteLock(applyTo.getListContainer())) {
                applyTo.convertObjectNewUserColumns(this.mNewColumnsToApplyToModel);

                if (mNameIndexesUpdater != null) {
                    mNameIndexesUpdater.apply(applyTo);
                }
                if (mSubscriberOptionsUpdater != null) {
                    mSubscriberOptionsUpdater.apply(applyTo);
                }
            }
        } else {
            // A container model gets its new columns without taking a lock here.
            applyTo.convertObjectNewUserColumns(this.mNewColumnsToApplyToModel);
        }

        // Re-initialize the table wrapper of the model object:
        if (applyTo instanceof HostedListBase) {
            // A list redefines its wrapper, since its type may have changed, then reinitializes
            // against the container under a read lock.
            try (Sync.Lock l = Sync.getReadLock(applyTo.getListContainer())) {
                ((HostedListBase) applyTo).defineTableWrapper();
                ((HostedListBase) applyTo).initListAfterLoad(applyTo.getListContainer());
            }
        } else {
            applyTo.getmTableWrapper().initWrapper(applyTo.getListContainerSeqNo(), applyTo.getmUserColumns());
        }

        // The system columns modifier works from the OLD table wrapper to the NEW one:
        mSystemColumnsModifier = new HostedObjectSystemColumnsModifier(oldVersion, applyTo.getmTableWrapper());

        // mSystemColumnsModifier is not transient, so storing here persists it for a resumed run.
        this.store(applyTo.getmOwner());
    }

    /**
     * Always true, whatever the queues hold.
     */
    public boolean isAlterTableRequired() {
        return true;
    }

    /**
     * True while any structural queue or pending system-column change remains. Not-null
     * defaulting, move preparation and after-alter defaulting do not count.
     */
    public boolean isAlterTablePending() {
        return !mColumnRenameSteps.isEmpty()
            || !mColumnsToModify.isEmpty()
            || !mColumnsToAdd.isEmpty()
            || !mNamesOfDeletedColumns.isEmpty()
            || !mNamesOfMultiSelectMappingTablesToDrop.isEmpty()
            || !mMultiColumnMappingTablesToCreate.isEmpty()
            || (mSystemColumnsModifier != null && mSystemColumnsModifier.isAlterSystemColumnsPending());
    }

    /**
     * False whenever no table existed at construction. Otherwise one added multi-valued default, a
     * full-name update, a subscriber options updater or a list type change is enough.
     */
    public boolean checkIfConvertSubscriberValuesAfterAlterTable() {
        return mModelTableCreated
            && (!mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty()
            || (mNameIndexesUpdater != null && mNameIndexesUpdater.isMustUpdateLSVFullName())
            || mSubscriberOptionsUpdater != null
            || mListTypeChangeDuringConversion
        );
    }

    /**
     * Does not check for a table; prepareSubscriberDataForAlterTable also needs the captured SQL.
     */
    public boolean checkIfPrepareSubscriberValuesBeforeAlterTable() {
        return !mColumnsToPrepareForNotNull.isEmpty()
            || (mColumnsToPrepareForMove != null && !mColumnsToPrepareForMove.isEmpty());
    }

    protected void prepareProgressReporterForBeforeAlterTable(MultiCompletionReporter rootReporter, HostedObjectBase model, Connection conn) throws InternalServerException {
        if (!checkIfPrepareSubscriberValuesBeforeAlterTable() || rootReporter == null) {
            return;
        }
        // The step count is the total subscriber count, because the preparation advances one step
        // per subscriber.
        if (model.ismTableCreated()) {
            long tscount = model.getTotalSubscriberCount(conn);
            mReporterForBeforeAlterTable = new SimpleCompletionReporter("hosted.msg.prepareSubscriberDataForTableChange", model.getmName(), tscount, false);
            rootReporter.addReporter(mReporterForBeforeAlterTable);
        }
    }

    /**
     * Copies the values of moved columns and defaults null values of columns becoming required,
     * subscriber by subscriber, while the old columns still exist. It returns at once without
     * captured SQL or work. Rows are read through one query and updated in transactions of up to
     * 1000 subscribers. The reporter is failed on SQL and runtime errors.
     */
    public void prepareSubscriberDataForAlterTable(Connection conn, HostedObjectBase model, TableConverterV2.Converter c) throws InternalServerException, TableConverterV2.AbortException {
        // Copies moved column values and defaults null values of columns that become required
        if (mSubscriberAccessSQLBeforeApplyToModel == null || !checkIfPrepareSubscriberValuesBeforeAlterTable()) {
            return;
        }

        // The container's character set is used when writing string defaults.
        ListContainer lc = model.getListContainer();
        String charSet = lc.getmCharset();

        LUIMain.sLogger.log(model, "Conversion step: Setting previous null values to default for fields that were changed to mandatory...");
        try (PreparedStatement ps = conn.prepareStatement(mSubscriberAccessSQLBeforeApplyToModel)) {
            ResultSet rs = ps.executeQuery();

            int count = 0;
            // Batching example: 2,500 subscribers are processed as 1,000, 1,000 and 500, each
            // batch in its own transaction. Locks are taken per batch and released between
            // batches.
            boolean havenext = rs.next();
            // Caches source mapping tables by column name, so each target list's mapping table is
            // set up only once per call, not once per subscriber.
            TreeMap<String, MultiValueSelectionListSource.MappingTable> multiMappingTables = new TreeMap<String, MultiValueSelectionListSource.MappingTable>();
            while (havenext) {
                try (
                    Sync.Lock lcr = Sync.getReadLock(lc);
                    Sync.Lock dwl = lc.getDatabaseWriteLock()) {
                    try {
                        // Process up to 1000 subscribers per transaction:
                        for (int ix = 0; ix < 1000 && havenext; ix++, havenext = rs.next()) {
                            // The abort check runs for every subscriber. If it throws, the inner
                            // finally still commits the updates of the current batch.
                            c.notAborted();
                            // apply passed only the seq no column to getSubscriberAccessSQL, so
                            // column 1 is the subscriber's seq no.
                            final long subSeqNo = rs.getLong(1);

                            if (mColumnsToPrepareForMove != null) {
                                for (UserColumnMoveInfo mi : mColumnsToPrepareForMove) {
                                    // No receiving lists means the column moves to the container.
                                    // For subscriber 42, the update sets the container column to
                                    // the list table's value where both seq no columns equal 42;
                                    // the same seq no names the subscriber in both tables.
                                    if (mi.mHostedListsToReceiveColumn == null) {
                                        if (mi.mColumnToMove.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                                            // Multi-valued columns are not copied to the container.
                                            continue;
                                        }
                                        // Copy the value into the container table:
                                        final String containerTable = lc.getmTableWrapper().getTableName();
                                        final String myTable = model.getmTableWrapper().getmDatabaseTable().getName();

                                        try (
                                            PreparedStatement update = conn.prepareStatement(
                                                "update " + containerTable +
                                                    " set " + mi.mColumnToMove.getmName() + " = " +
                                                    "(select " + mi.mColumnToMove.getmName() +
                                                    " from " + myTable +
                                                    " where " + myTable + "." + model.getSeqNoColumnName() + "= ?)" +
                                                    " where " + lc.getSeqNoColumnName() + " = ?")) {
                                            update.setLong(1, subSeqNo);
                                            update.setLong(2, subSeqNo);
                                            update.executeUpdate();
                                        }
                                    } else {
                                        // Copy the value into each of the hosted lists that receive the column
                                        boolean firstList = true;
                                        for (String hostedList : mi.mHostedListsToReceiveColumn) {
                                            HostedListBase ohl = lc.getHostedList(hostedList);

                                            if (mi.mColumnToMove.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                                                // The first list is skipped; the others get the selections copied into their own mapping table:
                                                if (!firstList) {
                                                    MultiValueSelectionListSource mlsl = (MultiValueSelectionListSource) ohl.getmUserColumns().getByName(mi.mColumnToMove.getmName()).getmSelectionListSource();
                                                    // The cached value is the moved column's source
                                                    // mapping table; the target is the receiving list's
                                                    // own mapping table.
                                                    MultiValueSelectionListSource.MappingTable mappingTable = multiMappingTables.get(mi.mColumnToMove.getmName());
                                                    if (mappingTable == null) {
                                                        // must prepare mapping table in target list for insert:
                                                        mappingTable = ((MultiValueSelectionListSource) mi.mColumnToMove.getmSelectionListSource()).getmMappingTable();
                                                        multiMappingTables.put(mi.mColumnToMove.getmName(), mappingTable);

                                                        // The first time, the target mapping table
                                                        // definition is initialized, its table replaced, and
                                                        // the list stored with the container's columns.
                                                        mlsl.initMappingTableDefinition();
                                                        mlsl.getmMappingTable().initOrReplaceTable(conn, true);
                                                        ohl.store(mCacheScope, lc.getSeqNo(), lc.getmUserColumns());
                                                    }
                                                    // Copies this subscriber's selections from the
                                                    // source mapping table into the target list's
                                                    // mapping table.
                                                    mlsl.getmMappingTable().insertSelectionsOfSubscriber(subSeqNo, mappingTable.getSelectionsOfSubscriber(subSeqNo, conn), conn);
                                                }

                                            } else {
                                                // Single-valued values are copied only into
                                                // recipient lists whose table exists; other list
                                                // types get nothing here.
                                                if (ohl instanceof HostedRecipientList) {
                                                    if (ohl.ismTableCreated()) {
                                                        final String listTable = ohl.getmTableWrapper().getTableName();
                                                        final String containerTable = lc.getmTableWrapper().getmDatabaseTable().getName();

                                                        try (PreparedStatement update = conn.prepareStatement(
                                                            "update " + listTable +
                                                                " set " + mi.mColumnToMove.getmName() + " = " +
                                                                "(select " + mi.mColumnToMove.getmName() +
                                                                " from " + containerTable +
                                                                " where " + containerTable + "." + lc.getSeqNoColumnName() + "= ?)" +
                                                                " where " + ohl.getSeqNoColumnName() + " = ?")) {
                                                            update.setLong(1, subSeqNo);
                                                            update.setLong(2, subSeqNo);
                                                            update.executeUpdate();
                                                        }
                                                    }
                                                }
                                            }
                                            // Cleared after the first list whatever its type, so
                                            // only the first receiving list is skipped for
                                            // multi-valued columns.
                                            firstList = false;
                                        }
                                    }
                                }
                            }

                            // Default the null values of columns that become required:
                            for (UserColumnDefinition ucd : mColumnsToPrepareForNotNull) {
                                // The assertion is checked only when assertions are enabled.
                                assert !ucd.getmType().isBoolean() : "boolean-type columns not supported here";
                                if (ucd.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                                    final String defVal = ucd.getDefaultValueAsUserColumnString();

                                    final String sql;
                                    // For a single suggestion list column, stored -1 also counts
                                    // as unset. For example, with default "5", rows holding null
                                    // or -1 become 5.
                                    if (ucd.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                        sql = "update " + model.getmTableWrapper().getmDatabaseTable().getName() + " set " + ucd.getmName() + " = ? where " + model.getSeqNoColumnName() + " = ? and (" + ucd.getmName() + " is null or " + ucd.getmName() + "  = ?)";
                                    } else {
                                        sql = "update " + model.getmTableWrapper().getmDatabaseTable().getName() + " set " + ucd.getmName() + " = ? where " + model.getSeqNoColumnName() + " = ? and " + ucd.getmName() + " is null";
                                    }
                                    try (PreparedStatement ps2 = conn.prepareStatement(sql)) {
                                        // LONG and single suggestion list defaults are parsed as
                                        // longs. A default that does not parse throws
                                        // NumberFormatException, which the RuntimeException
                                        // handler reports and rethrows.
                                        if (ucd.getmType() == UserColumnDataType.LONG) {
                                            ps2.setLong(1, Long.parseLong(defVal));
                                        } else if (ucd.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                            ps2.setLong(1, Long.parseLong(defVal));
                                        } else {
                                            DBUtil.setStringCharsetSafe(ps2, 1, defVal, charSet);
                                        }
                                        ps2.setLong(2, subSeqNo);
                                        if (ucd.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                            // An unset single suggestion list value is stored as -1:
                                            ps2.setLong(3, -1);
                                        }
                                        ps2.executeUpdate();
                                    }

                                } else {
                                    // A missing multi-valued default becomes {-1}. The selections
                                    // are replaced only when the subscriber has none or only -1.
                                    long dv[] = (long[]) ucd.getDefaultValue();
                                    if (dv == null) {
                                        dv = new long[]{-1};
                                    }

                                    MultiValueSelectionListSource.MappingTable tm = ((MultiValueSelectionListSource) ucd.getmSelectionListSource()).getmMappingTable();
                                    final long selected[] = tm.getSelectionsOfSubscriber(subSeqNo, conn);
                                    if (selected.length == 0 || (selected.length == 1 && selected[0] == -1)) {
                                        tm.replaceSelectionsOfSubscriber(subSeqNo, dv, conn);
                                    }
                                }
                            }

                            // Progress is logged every 10,000 subscribers, and the reporter
                            // advances one step per subscriber.
                            count++;
                            if ((count % 10000) == 0) {
                                LUIMain.sLogger.log(model, "Conversion step: " + count + " subscribers processed, please wait...");
                            }
                            if (mReporterForBeforeAlterTable != null) {
                                mReporterForBeforeAlterTable.nextStepIgnoreCancel();
                            }
                        }
                    } finally {
                        // The commit sits in finally, so it also runs when an exception leaves the
                        // batch.
                        conn.commit();
                    }
                }
            }
            // Marked complete only after the last row.
            if (mReporterForBeforeAlterTable != null) {
                mReporterForBeforeAlterTable.setInternalComplete();
            }
            LUIMain.sLogger.log(model, "Conversion step: " + count + " subscribers processed, done");

        } catch (SQLException e) {
            // The exception is attached to the reporter before failing it, then wrapped.
            if (mReporterForBeforeAlterTable != null) {
                mReporterForBeforeAlterTable.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
                mReporterForBeforeAlterTable.fail();
            }
            throw new InternalServerException("Unable to prepare subscriber data for subsequent alter table call", e);

        } catch (RuntimeException | Error e) {
            if (mReporterForBeforeAlterTable != null) {
                mReporterForBeforeAlterTable.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
                mReporterForBeforeAlterTable.fail();
            }

            throw e;

        } finally {
            // Roll back anything that was not committed:
            try {
                // Runs on every exit; errors from the rollback are ignored.
                conn.rollback();
            } catch (SQLException ignored) {

            }
        }
    }

    protected void prepareProgressReporterForAlterTable(MultiCompletionReporter rootReporter, HostedObjectBase model) {
        if (isAlterTablePending() && rootReporter != null) {
            // For example, 3 deleted columns, 2 renames, 1 add and 1 mapping table drop give 1 + 2
            // + 1 + 0 + 1 = 5 steps. Mapping table creation and system column changes are not
            // counted.
            int steps = (mNamesOfDeletedColumns.isEmpty() ? 0 : 1) + mColumnRenameSteps.size() + mColumnsToAdd.size()
                + mColumnsToModify.size() + mNamesOfMultiSelectMappingTablesToDrop.size();
            mReporterForAlterTable = new SimpleCompletionReporter("hosted.msg.alteringTable", model.getmName(), steps, false);
            rootReporter.addReporter(mReporterForAlterTable);
        }
    }

    /**
     * Alters the database table of the hosted object: drops, renames, adds and modifies
     * columns and mapping tables. Each completed step is stored so that an interrupted
     * conversion can be resumed.
     *
     * @param model
     * @param c
     * @throws InternalServerException
     * @throws TableConverterV2.AbortException
     */
    public void alterTable(HostedObjectBase model, TableConverterV2.Converter c) throws InternalServerException, TableConverterV2.AbortException {
        // The assertion is evaluated only when assertions are enabled.
        assert ListContainer.checkIfDatabaseWriteAllowed(model);

        // Structural changes use a connection of their own, closed when the method exits.
        try (Connection connectionForChanges = LUIMain.getMainDBConnection()) {
            final String charSet = model.getListContainer().getmCharset();

            // With no table, the rename, modify, create, delete, drop and after-alter defaulting
            // queues are cleared and stored, so isAlterTablePending no longer sees them.
            if (!model.ismTableCreated()) {
                // There is no table to alter, so there is nothing left to do:
                this.mColumnRenameSteps.clear();
                this.mColumnsToModify.clear();
                this.mMultiColumnMappingTablesToCreate.clear();
                this.mNamesOfDeletedColumns.clear();
                this.mNamesOfMultiSelectMappingTablesToDrop.clear();
                this.mAddedMultiColumnsForAfterAlterTableDefaulting.clear();

                this.store(model.getmOwner());
                return;
            }

            // The container is looked up again in the cache rather than taken from the model, so a
            // deleted container ends the conversion.
            final ListContainer container = LUIMain.getListContainerCache().getEntry(mCacheScope, mContainerSeqNo);
            if (container == null) {
                // Safety net in extreme case object was deleted.
                this.delete();
                return;
            }

            final EnumMap<HostedObjectSystemColumn, ZColumnDefinition> systemColumns = new EnumMap<HostedObjectSystemColumn, ZColumnDefinition>(HostedObjectSystemColumn.class);

            // The container read lock and the database write lock are held for the whole alter.
            try (
                Sync.Lock cont = Sync.getReadLock(container);
                Sync.Lock dblk = container.getDatabaseWriteLock()) {

                // Find the table wrapper of the hosted object we are bound to:
                final HostedObjectTableWrapper hotw;
                // The wrapper of the live object is used; after apply it describes the new
                // structure.
                if (mListSeqNo != null) {
                    HostedListBase list = container.getHostedList(mListSeqNo);
                    if (list == null) {
                        // Object was deleted:
                        this.delete();
                        return;
                    }
                    hotw = list.getmTableWrapper();
                } else {
                    hotw = container.getmTableWrapper();
                }

                // The current system columns, keyed by type, go to the modifier when it shifts
                // system columns.
                for (final ZColumnDefinition sc : hotw.getSystemColumns()) {
                    systemColumns.put(sc.mSystemColumnType, sc);
                }

                final SystemDatabasePlugin dbsys = LUIMain.getMainDBPlugin();
                final DatabaseTable table = hotw.getmDatabaseTable();
                // Indexes of the new structure; they are recreated for renamed, added and modified
                // columns.
                final ZIndexDefinition[] oldindexes = hotw.getIndexDefinitions();

                // The loops walk these snapshots while the members lose their head entry and are
                // stored after each finished step, so both stay in the same order. For example,
                // after the second of three adds, the stored queue holds only the third, and a
                // resumed run starts there.
                final Vector<String> namesOfDeletedColumns = (Vector<String>) this.mNamesOfDeletedColumns.clone();
                final Vector<SerializablePair<String, ZColumnDefinition>> columnRenameSteps = (Vector<SerializablePair<String, ZColumnDefinition>>) this.mColumnRenameSteps.clone();
                final Vector<UserColumnDefinition> columnsToAdd = (Vector<UserColumnDefinition>) this.mColumnsToAdd.clone();
                final Vector<ZModifyColumnInformation> columnsToModify = (Vector<ZModifyColumnInformation>) this.mColumnsToModify.clone();
                final Vector<MultiValueSelectionListSource.MappingTable> mappingTablesToProcess = (Vector<MultiValueSelectionListSource.MappingTable>) this.mMultiColumnMappingTablesToCreate.clone();

                /* * * * * STAGE 1: * * * * */

                /*
                  First drop the columns we aren't going to need.
                 */
                try {
                    // All deleted columns are dropped in one call and count as one step.
                    if (!namesOfDeletedColumns.isEmpty()) {
                        dbsys.dropColumns(table.getName(), namesOfDeletedColumns, connectionForChanges, LUIMain.sLogger);

                        mNamesOfDeletedColumns.clear();
                        this.store(model.getmOwner());

                        // Once a step of this run has finished, the columns are known to match the
                        // queues, so later steps skip the presence query.
                        mColumnPresenceCheckedOnce = false;

                        // get the next chance to abort:
                        c.notAborted();
                        if (mReporterForAlterTable != null) {
                            mReporterForAlterTable.nextStepIgnoreCancel();
                        }
                    }

                    /*
                      Drop the mapping tables of deleted multi-valued columns.
                     */
                    for (final String mcTableNames : (Vector<String>) this.mNamesOfMultiSelectMappingTablesToDrop.clone()) {
                        // Might have already been deleted...
                        if (DBUtil.checkTableExists(mcTableNames, connectionForChanges)) {
                            // The table may already be gone if an earlier run dropped it but was
                            // interrupted before storing.
                            dbsys.dropTable(mcTableNames, connectionForChanges);
                        }
                        // The snapshot and the member are in the same order, so index 0 is the
                        // table just handled.
                        mNamesOfMultiSelectMappingTablesToDrop.remove(0);
                        this.store(model.getmOwner());

                        mColumnPresenceCheckedOnce = false;

                        // get the next chance to abort:
                        c.notAborted();
                        if (mReporterForAlterTable != null) {
                            mReporterForAlterTable.nextStepIgnoreCancel();
                        }
                    }

                    /*
                      Shift around system columns.
                     */
                    mSystemColumnsModifier.alterSystemColumns(model, this, connectionForChanges, c, systemColumns, columnRenameSteps);

                    /* * * * * STAGE 2: * * * * */

                    // Column names in use, so that renamed conflicting columns get unique names:
                    final TreeSet<String> usedColumnNames = new TreeSet<String>();
                    final ZColumnDefinition[] careful;
                    {
                        // Names used are the table's columns plus every rename target, so a
                        // generated replacement name avoids both.
                        careful = table.getColumns();
                        for (final ZColumnDefinition zc : careful) {
                            usedColumnNames.add(zc.mName);
                        }
                    }
                    for (final SerializablePair<String, ZColumnDefinition> sp : columnRenameSteps) {
                        usedColumnNames.add(sp.mSecond.mName);
                    }

                    for (final SerializablePair<String, ZColumnDefinition> sp : columnRenameSteps) {
                        // If the new name conflicts with a system column, that column is renamed first.
                        final HostedObjectSystemColumn hosc = mSystemColumnsModifier.getConflictingSystemColumnByName(sp.mSecond.mName);
                        if (hosc != null) {
                            // A replacement name is generated from the target name, the database
                            // metadata and the used names. The system column takes that name along
                            // with its indexes, the modifier is told, and the used names are
                            // updated.
                            String newname1 = LUIMain.makeDBSafeColumnHeader(sp.mSecond.mName, connectionForChanges.getMetaData(), usedColumnNames);
                            dbsys.renameColumn(table.getName(), sp.mSecond.mName, new ZColumnDefinition(newname1, hosc), connectionForChanges, LUIMain.sLogger,
                                findIndexesOnThisColumn(oldindexes, sp.mSecond.mName)
                            );
                            mSystemColumnsModifier.renameObsoleteColumn(hosc, newname1);

                            usedColumnNames.remove(sp.mSecond.mName);
                            usedColumnNames.add(newname1);
                            this.store(model.getmOwner());
                        }

                        // On the first step after a start, the flag is true and the database is
                        // asked whether the old name still exists. If it does not, the rename
                        // finished before an interruption and the step is only removed. Later
                        // steps skip the query.
                        if (!mColumnPresenceCheckedOnce || DBUtil.isColumnPresentInDatabaseTable(connectionForChanges, table.getName(), sp.mFirst)) {
                            // The table's definition with the target name supplies the new
                            // column's details, and indexes on the target name are carried along.
                            for (final ZColumnDefinition zc : table.getColumns()) {
                                if (Util.areObjectsEqual(zc.mName, sp.mSecond.mName)) {
                                    dbsys.renameColumn(table.getName(), sp.mFirst, zc, connectionForChanges, LUIMain.sLogger,
                                        findIndexesOnThisColumn(oldindexes, sp.mSecond.mName)
                                    );
                                    this.mColumnRenameSteps.remove(0);
                                    this.store(model.getmOwner());

                                    mColumnPresenceCheckedOnce = false;
                                    break;
                                }
                            }
                        } else {
                            this.mColumnRenameSteps.remove(0);
                            this.store(model.getmOwner());
                        }
                        // Checks for an abort and advances the reporter once per rename step,
                        // whether the rename ran or was skipped.
                        c.notAborted();
                        if (mReporterForAlterTable != null) {
                            mReporterForAlterTable.nextStepIgnoreCancel();
                        }
                    }

                    // Rename steps the modifier queued for system columns run after the user
                    // column renames.
                    mSystemColumnsModifier.performPendingRenameSteps(model, this, connectionForChanges, c);

                    // The table is reorganized between the drop or rename steps and the add or
                    // modify steps, using the remaining queues of this object.
                    if ((!namesOfDeletedColumns.isEmpty() || !columnRenameSteps.isEmpty())
                        && (!mColumnsToAdd.isEmpty() || !mColumnsToModify.isEmpty())) {
                        dbsys.reorganizeTableAfterStructureChange(table.getName(), connectionForChanges, LUIMain.sLogger);
                    }

                    // Add the new columns; multi-valued columns get a mapping table instead.
                    for (UserColumnDefinition ds : columnsToAdd) {
                        // A multi-valued column gets no table column. Its mapping table definition
                        // is initialized when missing, and the table is created if absent.
                        if (ds.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                            MultiValueSelectionListSource msls = (MultiValueSelectionListSource) ds.getmSelectionListSource();
                            if (msls.getmMappingTable() == null) {
                                msls.initMappingTableDefinition();
                            }
                            msls.getmMappingTable().checkIfTableExistsAndInitIfNecessary(connectionForChanges, true);

                        } else {
                            // The definition's details give the column type and nullability used
                            // for the default and for addNewColumn.
                            final ZColumnDefinition cav = ds.getColumnDetails(false, 100);

                            final HostedObjectSystemColumn hosc = mSystemColumnsModifier.getConflictingSystemColumnByName(cav.mName);
                            if (hosc != null) {
                                // The conflicting system column is renamed first.
                                String newname1 = LUIMain.makeDBSafeColumnHeader(cav.mName, connectionForChanges.getMetaData(), usedColumnNames);
                                dbsys.renameColumn(table.getName(), cav.mName, new ZColumnDefinition(newname1, hosc), connectionForChanges, LUIMain.sLogger,
                                    findIndexesOnThisColumn(oldindexes, cav.mName)
                                );
                                mSystemColumnsModifier.renameObsoleteColumn(hosc, newname1);

                                usedColumnNames.remove(cav.mName);
                                usedColumnNames.add(newname1);
                                this.store(model.getmOwner());
                            }

                            // Skip columns that already exist:
                            if (!mColumnPresenceCheckedOnce || !DBUtil.isColumnPresentInDatabaseTable(connectionForChanges, table.getName(), cav.mName)) {
                                // Default example: a single suggestion list with no default gets
                                // "-1". A NOT NULL column with no default gets "0". A nullable
                                // column without a default is added with the empty or null value
                                // unchanged.
                                String newColumnDV = ds.getDefaultValueAsUserColumnString();
                                if (newColumnDV == null || newColumnDV.isEmpty()) {
                                    if (ds.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                        // Non-null.
                                        newColumnDV = String.valueOf(-1);
                                    } else if (cav.mNullableType == NullableType.NO) {
                                        newColumnDV = "0";
                                    }
                                }

                                dbsys.addNewColumn(table.getName(), cav, connectionForChanges, LUIMain.sLogger, newColumnDV, charSet);
                                // Only the first index containing the new column is handled. It is
                                // postponed until after the subscriber conversion when that phase
                                // will run; otherwise it is created now.
                                indexLoop:
                                for (ZIndexDefinition zi : oldindexes) {
                                    for (ZColumnDefinition zc : zi.mIndexColumns) {
                                        if (zc.mName.equals(cav.mName)) {
                                            if (checkIfConvertSubscriberValuesAfterAlterTable()) {
                                                // The index is created after the subscriber data was converted
                                                mIndexesToAddAfterDataConversion.add(zi);
                                            } else {
                                                dbsys.createIndex(table.getName(), zi, connectionForChanges, LUIMain.sLogger);
                                            }
                                            break indexLoop;
                                        }
                                    }
                                }
                            }
                        }

                        // The step counts as done even when the column already existed and nothing
                        // was added.
                        mColumnsToAdd.remove(0);
                        this.store(model.getmOwner());

                        // From here on, this run skips the presence checks for later steps.
                        mColumnPresenceCheckedOnce = false;
                        c.notAborted();
                        if (mReporterForAlterTable != null) {
                            mReporterForAlterTable.nextStepIgnoreCancel();
                        }
                    }

                    /*
                      Modify the details of changed columns.
                     */
                    for (ZModifyColumnInformation zu : columnsToModify) {
                        // A multi-valued target has no table column to update, but the step is
                        // still removed and stored.
                        if (zu.mNewColumnDefinition.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                            final ZColumnDefinition cav = zu.mNewColumnDefinition.getColumnDetails(false, 100);
                            dbsys.updateColumn(table.getName(), cav, zu.mOldColumnWasNotNullInDatabase, connectionForChanges, LUIMain.sLogger, zu.mNewColumnDefinition.getDefaultValueAsUserColumnString(), charSet, findIndexesOnThisColumn(oldindexes, cav.mName));
                        }

                        mColumnsToModify.remove(0);
                        this.store(model.getmOwner());

                        c.notAborted();
                        if (mReporterForAlterTable != null) {
                            mReporterForAlterTable.nextStepIgnoreCancel();
                        }
                    }

                    /*
                      Create the mapping tables of columns that became multi-valued.
                     */
                    for (MultiValueSelectionListSource.MappingTable mt : mappingTablesToProcess) {
                        // Each mapping table is created or replaced, stored as a finished step,
                        // and not counted by the reporter.
                        mt.initOrReplaceTable(connectionForChanges, true);
                        mMultiColumnMappingTablesToCreate.remove(0);
                        this.store(model.getmOwner());
                        c.notAborted();
                    }

                    // Update the LISTSERV list header of a LISTSERV list:
                    if (mListSeqNo != null) {
                        // A HostedListservList whose type changed pushes its current header.
                        // Otherwise it syncs with TRANSFER_CHANGES. Any exception is only logged,
                        // so the conversion goes on.
                        HostedListBase list = container.getHostedList(mListSeqNo);
                        if (list instanceof HostedListservList) {
                            try {
                                LUIMain.sLogger.log(model, "Conversion step: User columns ready.");

                                if (mListTypeChangeDuringConversion) {
                                    ((HostedListservList) list).putCurrentHeader(ScopeLevelListservConnector.getConnector(mCacheScope));
                                } else {
                                    ((HostedListservList) list).getAndSyncHeaderWithLISTSERV(ScopeLevelListservConnector.getConnector(mCacheScope), HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);
                                }
                                LUIMain.sLogger.log(model, "Conversion step: LISTSERV list header up-to-date.");

                            } catch (Exception e) {
                                // Fail, we'll try again next time.
                                LUIMain.sLogger.log(
                                    list,
                                    "Conversion step: Object model updated, but unable to update LISTSERV list header, " +
                                        "will try again upon next list access. Error was: \r\n" + Util.getStackTrace(e)
                                );
                            }
                        }
                    }

                } finally {
                    // Runs also on failure; the table is reorganized when the snapshots held any
                    // structural step.
                    if (!namesOfDeletedColumns.isEmpty()
                        || !columnRenameSteps.isEmpty()
                        || !columnsToAdd.isEmpty()
                        || !columnsToModify.isEmpty()) {
                        dbsys.reorganizeTableAfterStructureChange(table.getName(), connectionForChanges, LUIMain.sLogger);
                    }
                }
            }
        } catch (UnsupportedEncodingException | SQLException e) {
            // The exception is attached to the reporter, which is failed before the exception is
            // wrapped.
            if (mReporterForAlterTable != null) {
                mReporterForAlterTable.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
                mReporterForAlterTable.fail();
            }
            throw new InternalServerException("Unable to finalize new hosted object database table structure", e);

        } catch (RuntimeException | Error e) {
            // Runtime exceptions and errors fail the reporter and are rethrown unchanged.
            if (mReporterForAlterTable != null) {
                mReporterForAlterTable.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
                mReporterForAlterTable.fail();
            }
            throw e;

        } finally {
            // The reporter is marked complete even after a failure.
            if (mReporterForAlterTable != null) {
                mReporterForAlterTable.setInternalComplete();
            }
        }
    }

    /**
     * Creates the indexes that alterTable postponed, one at a time, removing each from the queue
     * and storing after it is created so a resumed run skips it. Any SQLException is wrapped.
     */
    public void addIndexes(HostedObjectBase model, Connection connectionForChanges, TableConverterV2.Converter c) throws InternalServerException, TableConverterV2.AbortException {
        try {
            final SystemDatabasePlugin dbsys = LUIMain.getMainDBPlugin();
            final DatabaseTable table = model.getmTableWrapper().getmDatabaseTable();

            // The converted data is valid now, so the postponed indexes can be created
            for (ZIndexDefinition zi : (Vector<ZIndexDefinition>) mIndexesToAddAfterDataConversion.clone()) {
                dbsys.createIndex(table.getName(), zi, connectionForChanges, LUIMain.sLogger);

                mIndexesToAddAfterDataConversion.remove(0);
                this.store(model.getmOwner());
                c.notAborted();
            }

        } catch (SQLException e) {
            throw new InternalServerException("Unable to modify system columns", e);
        }
    }

    /**
     * Returns a one-element array with the first index, in array order, that contains the column,
     * or null when no index does. Callers pass the result straight to the database plugin.
     */
    public static ZIndexDefinition[] findIndexesOnThisColumn(ZIndexDefinition[] allindexes, String columnName) {
        ZIndexDefinition[] result = null;
        for (ZIndexDefinition zi : allindexes) {
            for (ZColumnDefinition zc : zi.mIndexColumns) {
                if (zc.mName.equals(columnName)) {
                    return new ZIndexDefinition[]{zi};
                }
            }
        }
        return result;
    }


    /**
     * Null SQL gives a null statement. Try-with-resources skips closing null resources, so
     * statements a conversion does not need are simply left null.
     */
    private PreparedStatement prepare(String sql, Connection conn) throws SQLException {
        return sql == null ? null : conn.prepareStatement(sql);
    }


    protected void prepareProgressReporterForAfterAlterTable(MultiCompletionReporter rootReporter, HostedObjectBase model, Connection conn) throws InternalServerException {
        if (!checkIfConvertSubscriberValuesAfterAlterTable() || rootReporter == null) {
            return;
        }
        if (model.ismTableCreated()) {
            long tscount = model.getTotalSubscriberCount(conn);
            mReporterForAfterAlterTable = new SimpleCompletionReporter("hosted.msg.postProcessSubscriberDataForTableChange", model.getmName(), tscount, false);
            rootReporter.addReporter(mReporterForAfterAlterTable);
        }
    }


    /**
     * Rewrites subscriber data once the table has its new structure. It applies defaults of added
     * multi-valued columns, fills the new system columns when the list changes to or from
     * HostedListservList, rebuilds full names and converts subscriber options. Rows are read once,
     * ordered by seq no, and updated in transactions of up to 1000. Afterwards, the modifier's
     * indexes are added and obsolete system columns dropped, then the postponed column indexes are
     * created.
     */
    public void convertSubscriberValuesInNewTable(Connection conn, HostedObjectBase model, TableConverterV2.Converter c) throws InternalServerException, TableConverterV2.AbortException {
        assert ListContainer.checkIfDatabaseWriteAllowed(model);

        // apply must have run, since it is what creates the modifier.
        assert mSystemColumnsModifier != null;

        // Whether the list changes from a recipient list (HRL) to a LISTSERV list (HLL) or back:
        final boolean hrlToHll, hllToHrl, hllSwitch;
        // The list type change is read from the modifier's old and new wrappers, not from
        // mListTypeChangeDuringConversion.
        hrlToHll = !mSystemColumnsModifier.isCurrentListHLL() && mSystemColumnsModifier.isNewListHLL();
        hllToHrl = mSystemColumnsModifier.isCurrentListHLL() && !mSystemColumnsModifier.isNewListHLL();
        hllSwitch = mSystemColumnsModifier.isCurrentListHLL() != mSystemColumnsModifier.isNewListHLL();

        // The model is cast to HostedListservList only when a full-name or options update is
        // requested.
        final String fnameCol = mNameIndexesUpdater != null && mNameIndexesUpdater.isMustUpdateLSVFullName()
            ? ((HostedListservList) model).getFullNameColumnName()
            : null;
        final String optionsColumn = mSubscriberOptionsUpdater == null ? null : ((HostedListservList) model).getOptionsColumnName();
        final String sequenceColName = model.getSeqNoColumnName();

        final String fnameUpdate = fnameCol == null
            ? null
            : ("update " + model.getmTableWrapper().getTableName() + " set " + fnameCol + "=? where " + sequenceColName + "=?");

        final String optionsUpdate = optionsColumn == null
            ? null
            : ("update " + model.getmTableWrapper().getTableName() + " set " + optionsColumn + "=? where " + sequenceColName + "=?");

        if (!mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty()) {
            LUIMain.sLogger.log(model, "Conversion step: Applying default values to existing subscribers...");
        }

        if (hrlToHll) {
            LUIMain.sLogger.log(model, "Conversion step: Seeding initial values of mirrored container values and OPTIONS in HLL table...");
        }

        if (hllToHrl) {
            LUIMain.sLogger.log(model, "Conversion step: Seeding initial values of NO_MAIL column in HRL table...");
        }

        if (fnameUpdate != null) {
            LUIMain.sLogger.log(model, "Conversion step: Updating FULL_NAME value for HLL subscribers...");
        }

        if (optionsUpdate != null) {
            LUIMain.sLogger.log(model, "Conversion step: Updating HLL subscriber OPTIONS choices...");
        }

        final ListContainer container = model.getListContainer();
        // The select list is built in a fixed order: container single-valued columns, then the
        // list's single-valued columns for a list, then the system columns. Result set positions
        // rely on this order.
        final StringBuilder oldColAccess = new StringBuilder();

        // Select the container's user columns:
        final UserColumns ucs = container.getmUserColumns();
        for (Iterator<UserColumnDefinition> ui = ucs.iteratorSingle(); ui.hasNext(); ) {
            UserColumnDefinition uci = ui.next();
            if (oldColAccess.length() > 0) {
                oldColAccess.append(',');
            }
            oldColAccess.append(container.getTableAlias()).append('.').append(uci.getmName());
        }

        // ...and the list's own user columns:
        if (model instanceof HostedListBase) {
            for (Iterator<UserColumnDefinition> ui = model.getmUserColumns().iteratorSingle(); ui.hasNext(); ) {
                UserColumnDefinition uci = ui.next();
                if (oldColAccess.length() > 0) {
                    oldColAccess.append(',');
                }
                oldColAccess.append(model.getTableAlias()).append('.').append(uci.getmName());
            }
        }

        // Then the system columns:
        final ZColumnDefinition[] cds;
        // On a type switch, the container's system columns come first. Then come the original
        // system columns, each replaced by the new wrapper's column of the same type when one
        // exists. Last comes the obsolete column the old type had.
        if (hllSwitch) {
            final Vector<ZColumnDefinition> uncloned = new Vector<ZColumnDefinition>();
            final ZColumnDefinition[] mirrors = container.getmTableWrapper().getSystemColumns();
            final ZColumnDefinition[] ovals = model.getmTableWrapper().getSystemColumns();

            for (final ZColumnDefinition sc : mirrors) {
                if (oldColAccess.length() > 0) {
                    oldColAccess.append(',');
                }
                oldColAccess.append(container.getTableAlias()).append('.').append(sc.mName);
                uncloned.add(sc);
            }

            for (final ZColumnDefinition sc : mOriginalSystemColumns) {
                if (oldColAccess.length() > 0) {
                    oldColAccess.append(',');
                }
                // Looks up the system column of the same type in the new wrapper; when the new
                // type lacks it, the original definition is selected.
                final ZColumnDefinition ubsc = sc.mSystemColumnType.get(ovals);
                final ZColumnDefinition cloned = ubsc == null ? sc : ubsc;
                oldColAccess.append(model.getTableAlias()).append('.').append(cloned.mName);
                uncloned.add(cloned);
            }

            if (hllToHrl) {
                // The obsolete OPTIONS column of the former HLL:
                final ZColumnDefinition zcd = HostedObjectSystemColumn.SUBSCRIPTION_OPTIONS.get(mOriginalSystemColumns);
                if (oldColAccess.length() > 0) {
                    oldColAccess.append(',');
                }
                oldColAccess.append(model.getTableAlias()).append('.').append(mSystemColumnsModifier.getNameOfObsoleteSystemColumn(HostedObjectSystemColumn.SUBSCRIPTION_OPTIONS));
                uncloned.add(zcd);
            }

            if (hrlToHll) {
                // The obsolete NO_MAIL column of the former HRL:
                final ZColumnDefinition zcd = HostedObjectSystemColumn.NO_MAIL.get(mOriginalSystemColumns);
                if (oldColAccess.length() > 0) {
                    oldColAccess.append(',');
                }
                oldColAccess.append(model.getTableAlias()).append('.').append(mSystemColumnsModifier.getNameOfObsoleteSystemColumn(HostedObjectSystemColumn.NO_MAIL));
                uncloned.add(zcd);
            }

            cds = new ZColumnDefinition[uncloned.size()];
            for (int ix = 0; ix < uncloned.size(); ix++) {
                cds[ix] = uncloned.get(ix);
            }

        } else {
            cds = model.getmTableWrapper().getSystemColumns();
            for (ZColumnDefinition sc : cds) {
                if (oldColAccess.length() > 0) {
                    oldColAccess.append(',');
                }
                oldColAccess.append(model.getTableAlias()).append('.').append(sc.mName);
            }
        }

        // The select is ordered by seq no.
        final String selectStr = model.getSubscriberAccessSQL(
            oldColAccess.toString(),
            null
        ) + " order by " + model.getTableAlias() + "." + sequenceColName;

        // Container and list columns joined, used to assemble full names.
        final UserColumns uc = HostedUtil.joinUserColumns(model);
        final UserColumns originalcontainerucs = model.getListContainer().getmUserColumns();

        // For a new HLL: mirrored container values, OPTIONS, password and e-mail columns
        String newColValues = null;
        if (hrlToHll) {
            assert model instanceof HostedListservList;
            // For example, with container columns C1 and C2 this builds "update T set
            // C1=?,C2=?,O=?,P=?,E=? where S=?". The names are those of the options, password and
            // e-mail column getters, and the parameters run from 1 to 6.
            StringBuilder update = new StringBuilder("update " + model.getmTableWrapper().getTableName() + " set ");
            final int start = update.length();
            for (int ix = 0; ix < originalcontainerucs.sizeOfSingle(); ix++) {
                if (update.length() > start) {
                    update.append(',');
                }
                update.append(originalcontainerucs.getFromSingle(ix).getmName()).append("=?");
            }
            if (update.length() > start) {
                update.append(',');
            }
            update.append(((HostedListservList) model).getOptionsColumnName()).append("=?");
            update.append(',').append(((HostedListservList) model).getSysPasswordColumnName()).append("=?");
            update.append(',').append(((HostedListservList) model).getUEMailColumnName()).append("=?");
            update.append(" where ").append(sequenceColName).append("=?");
            newColValues = update.toString();
        }

        // For a new HRL: the NO_MAIL column
        String noMailUpdate = null;
        // The statement sets the new recipient list's NO_MAIL column for one seq no.
        if (hllToHrl) {
            assert model instanceof HostedRecipientList;
            noMailUpdate = "update " + model.getmTableWrapper().getTableName() + " set " + ((HostedRecipientList) model).getNoMailColumnName() + "=? where " + sequenceColName + "=?";
        }

        final String charSet = model.getListContainer().getmCharset();

        try (PreparedStatement selectSubscriber = conn.prepareStatement(selectStr);
             PreparedStatement updateSubscriberFullNameColumn = prepare(fnameUpdate, conn);
             PreparedStatement updateSubscriberListserv = prepare(optionsUpdate, conn);
             PreparedStatement updateSubscriberValues = prepare(newColValues, conn);
             PreparedStatement updateRecipientNoMail = prepare(noMailUpdate, conn)) {

            ResultSet rs = selectSubscriber.executeQuery();
            int count = 0;
            // Same batching as the preparation step: up to 1000 rows per transaction, with locks
            // taken per batch.
            boolean havenext = rs.next();
            while (havenext) {
                try (Sync.Lock lcr = Sync.getReadLock(container);
                     Sync.Lock dwl = container.getDatabaseWriteLock()) {
                    try {
                        // Process up to 1000 subscribers per transaction:
                        for (int ix = 0; ix < 1000 && havenext; ix++, havenext = rs.next()) {
                            c.notAborted();
                            // The system columns follow the user columns; the first one is the seq no:
                            int systemColumnsIndex = ucs.sizeOfSingle() + 1;
                            // JDBC columns count from 1. For example, 3 container single-valued
                            // columns and 2 list ones put the first system column at 6.
                            if (model instanceof HostedListBase) {
                                systemColumnsIndex += model.getmUserColumns().sizeOfSingle();
                            }
                            final long zseqno = rs.getLong(systemColumnsIndex);

                            // Every subscriber gets each added multi-valued column's default, or
                            // {-1} without one.
                            if (!mAddedMultiColumnsForAfterAlterTableDefaulting.isEmpty()) {
                                for (UserColumnDefinition ucd : mAddedMultiColumnsForAfterAlterTableDefaulting) {
                                    long dv[] = (long[]) ucd.getDefaultValue();
                                    if (dv == null) {
                                        dv = new long[]{-1};
                                    }
                                    ((MultiValueSelectionListSource) ucd.getmSelectionListSource()).getmMappingTable().replaceSelectionsOfSubscriber(zseqno, dv, conn);
                                }
                            }

                            if (hrlToHll) {
                                assert model instanceof HostedListservList;
                                // Container values are read starting at column 1, in container
                                // column order.
                                final String[] rememberValues = HostedUtil.getUserValuesFromResultSet(rs, model.getmOwner(), originalcontainerucs, 1, charSet);
                                int ix2 = 1;

                                // Mirrored container values:
                                for (int cix = 0; cix < originalcontainerucs.sizeOfSingle(); cix++) {
                                    final UserColumnDefinition zuc = originalcontainerucs.getFromSingle(cix);
                                    String lsvValue = rememberValues[cix];

                                    // Text-like types are written through the character set, or
                                    // set to null when empty. LONG and single suggestion list
                                    // values are parsed as longs, or set to null when empty.
                                    if (zuc.getmType() != UserColumnDataType.LONG && zuc.getmType() != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                        if (zuc.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
                                            if ("T".equals(lsvValue)) {
                                                DBUtil.setStringCharsetSafe(updateSubscriberValues, ix2++, rememberValues[0].toUpperCase(), charSet);
                                            } else {
                                                DBUtil.setStringCharsetSafe(updateSubscriberValues, ix2++, "*", charSet);
                                            }
                                        } else if (lsvValue != null && !lsvValue.isEmpty()) {
                                            DBUtil.setStringCharsetSafe(updateSubscriberValues, ix2++, lsvValue, charSet);
                                        } else {
                                            updateSubscriberValues.setNull(ix2++, UserColumnDataType.STRING.mTypeForSetNull);
                                        }
                                    } else if (lsvValue != null && !lsvValue.isEmpty()) {
                                        updateSubscriberValues.setLong(ix2++, Long.parseLong(lsvValue));
                                    } else {
                                        updateSubscriberValues.setNull(ix2++, UserColumnDataType.LONG.mTypeForSetNull);
                                    }
                                }

                                // OPTIONS from the list's default options and the obsolete NO_MAIL column:
                                ListservListSubscriberOptions lsvo = (ListservListSubscriberOptions) ((HostedListservList) model).getmListservListHeader().getmDefaultOptions().clone();
                                // SQL NULL makes getBoolean return false, so wasNull is checked to
                                // keep null apart from false.
                                Boolean noMail = rs.getBoolean(mSystemColumnsModifier.getNameOfObsoleteSystemColumn(HostedObjectSystemColumn.NO_MAIL));
                                if (rs.wasNull()) {
                                    noMail = null;
                                }
                                // Both null and true mean no mail. For example, a NULL NO_MAIL
                                // value sets no-mail on.
                                lsvo.setmNoMail(noMail == null || noMail.equals(Boolean.TRUE));
                                lsvo.setmTopics(0);
                                // Topics start at 0 and are refreshed only when the options
                                // updater subscribes new topics by default.
                                if (mSubscriberOptionsUpdater != null
                                    && mSubscriberOptionsUpdater.isNewTopicsSubscribedByDefault()) {
                                    lsvo.setmTopics(ListservListTopics.refreshTopics(
                                        lsvo.getmTopics(),
                                        mSubscriberOptionsUpdater.getNewTopics(),
                                        mSubscriberOptionsUpdater.getPreviousTopics(),
                                        true
                                    ));
                                }
                                updateSubscriberValues.setString(ix2++, lsvo.getOptionsValue());

                                // The password is read from three columns after the first system
                                // column.
                                final String passwordValue = rs.getString(systemColumnsIndex + 3);
                                updateSubscriberValues.setString(ix2++, passwordValue);

                                // The column named by getUEMailColumnName gets the first
                                // remembered container value in upper case.
                                updateSubscriberValues.setString(ix2++, rememberValues[0].toString().toUpperCase());

                                // After the increments, ix2 points at the last placeholder; with 2
                                // container columns it is 6.
                                updateSubscriberValues.setLong(ix2, zseqno);
                                updateSubscriberValues.executeUpdate();
                            }

                            if (hllToHrl) {
                                // NO_MAIL from the obsolete OPTIONS column:
                                final String oldOptions = rs.getString(mSystemColumnsModifier.getNameOfObsoleteSystemColumn(HostedObjectSystemColumn.SUBSCRIPTION_OPTIONS));
                                // The old options string is parsed, and its no-mail setting
                                // becomes NO_MAIL.
                                updateRecipientNoMail.setBoolean(1, new ListservListSubscriberOptions(oldOptions).ismNoMail());
                                updateRecipientNoMail.setLong(2, zseqno);
                                updateRecipientNoMail.executeUpdate();
                            }

                            if (mNameIndexesUpdater != null && mNameIndexesUpdater.isMustUpdateLSVFullName()) {
                                assert model instanceof HostedListservList;
                                assert updateSubscriberFullNameColumn != null;
                                Object[] values = HostedUtil.getUserColumnAllInternalValues(zseqno, rs, uc, true, 1, charSet, model.getmOwner(), conn);
                                String fullname = ((HostedListservList) model).assembleFullName(values, ((HostedListBase) model).getmNameColumnIndexes(), conn);
                                // Names longer than 100 characters are cut to 97 characters plus
                                // "...". For example, a 120-character name is stored as exactly
                                // 100 characters.
                                if (fullname.length() > 100) {
                                    fullname = fullname.substring(0, 100 - 3) + "...";
                                }

                                updateSubscriberFullNameColumn.setString(1, fullname);
                                updateSubscriberFullNameColumn.setLong(2, zseqno);
                                updateSubscriberFullNameColumn.executeUpdate();
                            }

                            // Skipped for a change to HostedListservList, whose options were
                            // already written above. The old value is element 2 of the system
                            // values.
                            if (!hrlToHll && mSubscriberOptionsUpdater != null) {
                                String optionsOld = (String) HostedUtil.getSystemValuesFromResultSet(rs, cds, systemColumnsIndex, charSet)[2];
                                mSubscriberOptionsUpdater.convertOptionsValueForSubscriber(zseqno, optionsOld, updateSubscriberListserv, conn);
                            }

                            if (mReporterForAfterAlterTable != null) {
                                mReporterForAfterAlterTable.nextStepIgnoreCancel();
                            }

                            count++;
                            if ((count % 10000) == 0) {
                                LUIMain.sLogger.log(model, "Conversion step: " + count + " subscribers processed, please wait...");
                            }
                        }
                    } finally {
                        conn.commit();
                    }
                }
                // Yields to other threads between batches.
                Thread.yield();
            }
            // A final commit after the last batch.
            conn.commit();
            LUIMain.sLogger.log(model, "Conversion step: " + count + " subscribers processed, done");

            LUIMain.sLogger.log(model, "Conversion step: Adding new indexes");
            // The modifier's indexes are added and obsolete system columns dropped before the
            // postponed user column indexes, all after the data is converted.
            mSystemColumnsModifier.addIndexes(model, this, conn, c);

            LUIMain.sLogger.log(model, "Conversion step: Dropping obsolete system columns");
            mSystemColumnsModifier.dropObsoleteSystemColumns(model, this, conn);

            LUIMain.sLogger.log(model, "Conversion step: After converting the subscriber data, data is valid to create indexes for new columns");
            addIndexes(model, conn, c);

        } catch (final SQLException e) {
            // SQL failures are wrapped. The reporter is not failed here; finally only marks it
            // complete.
            throw new InternalServerException("Unable to modify subscriber data after altering table", e);
        } finally {
            if (mReporterForAfterAlterTable != null) {
                mReporterForAfterAlterTable.setInternalComplete();
            }
        }
    }

    public UserColumns getOldUserFullColumns() {
        return mOldUserFullColumns;
    }

    public UserColumns getNewColumnsToApplyToModel() {
        return mNewColumnsToApplyToModel;
    }

    public PetrifiableVector<MappedUserColumnInfo> getColumnMapping() {
        return mColumnMapping;
    }


    /**
     * Assigns the conversions container that stores and removes this conversion.
     *
     * @param c
     */
    @Override
    public void initializeForContainer(TableConversionsContainer c) {
        mConversionsContainer = c;
    }

    /*
     * Column change information.
     */

    public static class ZModifyColumnInformation implements Serializable {
        private static final long serialVersionUID = 6354622998466485247L;

        /**
         * Target definition passed to updateColumn, along with its default value.
         */
        private final UserColumnDefinition mNewColumnDefinition;

        /**
         * Whether the old column was NOT NULL in the database.
         */
        private final boolean mOldColumnWasNotNullInDatabase;

        public ZModifyColumnInformation(UserColumnDefinition newcd, UserColumnDefinition oldcd) {
            mNewColumnDefinition = newcd;
            // An old column counts as NOT NULL when it was a single suggestion list or REQUIRED.
            // For example, an optional STRING column gives false.
            mOldColumnWasNotNullInDatabase = oldcd.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST || oldcd.getmInputType() == UserColumnInputType.REQUIRED;
        }
    }
}
