/*
 * Defines the LUI_PCNF_LSTDTLS_1 table. It links an eight-character CONFIRMATION_ID to list
 * sequence numbers, with an LSV_OPTIONS string marked NullableType.AS_NULL for each pair. The
 * unique index over CONFIRMATION_ID and LIST_SEQ_NO lets one confirmation ID appear in several
 * rows, one per list, but never twice for the same list. The static initializer builds the arrays
 * and stores the single instance in INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingConfirmationsListDetailsTable;

/**
 * Table defs for the LUI_PCNF_LSTDTLS_1 table, version 1.
 *
 */
public class PendingConfirmationsListDetailsTableDefV1
    extends ZTableWithIndexes
    {
    /**
     * Given to the superclass as the table name; the index name is built from TABLE_SHORT_NAME
     * instead.
     */
    private static final String TABLE_NAME = "LUI_PCNF_LSTDTLS_1";
    /**
     * Index-name prefix: TABLE_SHORT_NAME + "_0_1" gives LUI_PCNF_LD_1_0_1, whose suffix names the
     * column positions 0 and 1 that the index covers.
     */
    private static final String TABLE_SHORT_NAME = "LUI_PCNF_LD_1";
    /**
     * Assigned once, at the end of the static block; because the constructor is private, this is
     * the only instance.
     */
    public static final PendingConfirmationsListDetailsTableDefV1 INSTANCE;

    //-----------------------------------------------------------------------------------------------------------------

    static
        {
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(PendingConfirmationsListDetailsTable.Col.CONFIRMATION_ID, JDBCPluginDataType.STRING, 8, 0, NullableType.NO,                  "Confirmation ID"),
            new ZColumnDefinition(PendingConfirmationsListDetailsTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO,                   "The seq-no of the list"),
            new ZColumnDefinition(PendingConfirmationsListDetailsTable.Col.LSV_OPTIONS, JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, 
                "LISTSERV list options of the subscriber, if subscriber wants to join a LISTSERV list"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
            {
            new ZIndexDefinition(TABLE_SHORT_NAME + "_0_1",
                                 new ZColumnDefinition[]{ columnDefinitions[0], columnDefinitions[1]},
                                 true /*unique*/
            ),
            };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new PendingConfirmationsListDetailsTableDefV1(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI pending confirmations list details table");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private PendingConfirmationsListDetailsTableDefV1(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // The arguments are reordered so that the description comes before the index array, as the
        // superclass constructor expects.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
