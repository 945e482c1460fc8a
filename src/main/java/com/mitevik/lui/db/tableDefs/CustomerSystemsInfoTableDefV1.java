/*
 * Builds, once during class initialization, one shared definition of a twelve-column table with
 * four indexes, which other code reaches through INSTANCE. Each column name comes from
 * CustomerSystemsInfoTable.Col, and each index is built from the same ZColumnDefinition objects,
 * picked by array position. The private constructor passes everything to ZTableWithIndexes, so
 * INSTANCE is the only object of this class that can exist.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable;

public class CustomerSystemsInfoTableDefV1 extends ZTableWithIndexes {

    /**
     * The parameter order differs from the superclass call, which takes the description before the
     * indexes. A caller must keep indexes third and description fourth here.
     */
    private CustomerSystemsInfoTableDefV1(
        final String tableName,
        final ZColumnDefinition columns[],
        final ZIndexDefinition indexes[],
        final String description) {
        super(tableName, columns, description, indexes);
    }

    /**
     * Used only to build INSTANCE. The index names in the static block repeat this prefix.
     */
    private static final String TABLE_NAME = "LUI_CU_SYS_1";
    /**
     * Assigned exactly once, at the end of the static block, after both arrays are complete.
     */
    public static final CustomerSystemsInfoTableDefV1 INSTANCE;

    static {
        // Order matters here, because the index arrays below select columns by position 0 to 11.
        // Inserting or moving a column silently changes which columns each index covers. Every
        // column is non-nullable. String columns pass 100 as the third argument, and INT and LONG
        // columns pass 0.
        ZColumnDefinition[] columns = {
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.INSTANCE_ID,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "LMA Instance ID of the customer system"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.LMA_MAJOR,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.NO,
                "LMA Major Version"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.LMA_MINOR,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.NO,
                "LMA Minor Version"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.LMA_BUILD,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.NO,
                "LMA Build Version"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.OS_NAME,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "Name of the OS (per Java system property os.name)"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.OS_VERSION,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "Name of the OS (per Java system property os.version)"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.OS_ARCH,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "Name of the OS (per Java system property os.arch)"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.DB_NAME,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "Name of the System DB (per DBMetaData.getDatabaseProductName)"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.DB_MAJOR,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.NO,
                "Major Version of the System DB (per DBMetaData.getDatabaseMajorVersion)"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.DB_MINOR,
                JDBCPluginDataType.INT,
                0,
                0,
                NullableType.NO,
                "Minor Version of the System DB (per DBMetaData.getDatabaseMinorVersion)"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.COMPONENTS,
                JDBCPluginDataType.STRING,
                100,
                0,
                NullableType.NO,
                "Component distribution descriptor"),
            new ZColumnDefinition(
                CustomerSystemsInfoTable.Col.TIME_REPORTED,
                JDBCPluginDataType.LONG,
                0,
                0,
                NullableType.NO,
                "Time when the record with this data was reported"),
        };
        // The first index spans positions 0 to 10, which is every column except TIME_REPORTED at
        // position 11. The others start with a group and end with INSTANCE_ID at position 0: OS
        // name, version and arch (4, 5, 6); DB name, major and minor (7, 8, 9); and components
        // (10). Each first name lists those positions after the table prefix, for example
        // "_4_5_6_0". These names must be kept in step if the column order changes.
        ZIndexDefinition[] indexes = {
            new ZIndexDefinition(
                "LUI_CU_SYS_1_ALL_BUT_11",
                "LUI_CU_SYS_10",
                new ZColumnDefinition[] { columns[0], columns[1], columns[2], columns[3], columns[4], columns[5], columns[6], columns[7], columns[8], columns[9], columns[10] },
                false),
            new ZIndexDefinition(
                "LUI_CU_SYS_1_4_5_6_0",
                "LUI_CU_SYS_11",
                new ZColumnDefinition[] { columns[4], columns[5], columns[6], columns[0] },
                false),
            new ZIndexDefinition(
                "LUI_CU_SYS_1_7_8_9_0",
                "LUI_CU_SYS_12",
                new ZColumnDefinition[] { columns[7], columns[8], columns[9], columns[0] },
                false),
            new ZIndexDefinition(
                "LUI_CU_SYS_1_10_0",
                "LUI_CU_SYS_13",
                new ZColumnDefinition[] { columns[10], columns[0] },
                false),
        };
        // Runs last in the block, so the table receives the same column objects that the index
        // definitions already hold.
        INSTANCE = new CustomerSystemsInfoTableDefV1(TABLE_NAME, columns, indexes, "Maestro customer systems info table");
    }
}
