/*
 * Describes the deprecated social sharing counts table as one shared instance. Each row keys
 * click, view and subscribe counts by job, recipient, forward level and two media references. All
 * eight columns are non-nullable. Three multi-column indexes are built over them after the column
 * array exists, because they pick column objects by array position. TABLE_NAME is public, so other
 * code can read the table name from here.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;

@Deprecated
public class SocialSharingCountsTableDefV1 extends ZTableWithIndexes {

    public static final String TABLE_NAME = "LUI_SHR_COUNTS_1";
    public static final SocialSharingCountsTableDefV1 INSTANCE;

    static {
        // Column positions matter to the index definitions below: 0 job ID, 1 recipient ID, 2
        // forward level, 3 to 5 the three counts, 6 media ref, 7 publish media ref.
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(SocialSharingCountsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO
                , "ID of the job (no prefix)"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.RECIPIENT_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO
                , "ID of the recipient that triggered the event"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.FORWARD_LEVEL, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Forward level"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.CLICK_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Number of share clicks on this level"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.VIEW_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Number of message views on this level"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.SUBSCRIBE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Number of subscribes on this level"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.MEDIA_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Ref of media via which the final sharing happened"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.PUBLISH_MEDIA_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Ref of the media via which the message was originally published")
        };
        // Each suffix lists the column positions in the same order as the index key. For example,
        // "_0_7_6_2" is job, publish media ref, media ref, then forward level. Only the first
        // index, over job, recipient, forward level and media ref, passes true. None of the three
        // count columns appears in any index.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0_1_2_6",
                new ZColumnDefinition[]{columns[0], columns[1], columns[2], columns[6]},
                true
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_0_1_2_7",
                new ZColumnDefinition[]{columns[0], columns[1], columns[2], columns[7]},
                false
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_0_7_6_2",
                new ZColumnDefinition[]{columns[0], columns[7], columns[6], columns[2]},
                false
            )
        };
        INSTANCE
            = new SocialSharingCountsTableDefV1(TABLE_NAME, columns, indexes, "Social sharing counts table");
    }

    /**
     * Reorders its arguments so the description goes to the superclass before the indexes.
     */
    private SocialSharingCountsTableDefV1(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
