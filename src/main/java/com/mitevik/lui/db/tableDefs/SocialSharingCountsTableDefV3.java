/*
 * Describes the social sharing counts table as one shared instance. It has nine non-nullable
 * columns that store share click, view and subscribe counts per job, content variant, recipient,
 * forward level and media pair. The content variant column holds a position in a content variant
 * list, as its description states. Three composite indexes are built over the column array after
 * it exists, and then the private constructor creates INSTANCE. TABLE_NAME is public for other
 * code to read.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;

public class SocialSharingCountsTableDefV3 extends ZTableWithIndexes {

    public static final String TABLE_NAME = "LUI_SHR_COUNTS_1";
    public static final SocialSharingCountsTableDefV3 INSTANCE;

    static {
        // Positions in this array are 0 job ID, 1 content variant ref, 2 recipient ID, 3 forward
        // level, 4 to 6 the counts, 7 media ref and 8 publish media ref. The index definitions
        // below depend on exactly these positions.
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(SocialSharingCountsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO
                , "ID of the job (no prefix)"),
            new ZColumnDefinition(SocialSharingCountsTable.Col.CONTENT_VARIANT_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Vector position of the content variant in MailJob.mContentVariants"),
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
        // Each suffix lists column positions in key order. "_0_1_8_7_3" is job, content variant,
        // publish media ref, media ref, then forward level. Every index starts with job and
        // content variant. Only the first, ending in media ref (position 7), carries true. The
        // count columns at positions 4 to 6 appear in no index.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0_1_2_3_7",
                new ZColumnDefinition[]{columns[0], columns[1], columns[2], columns[3], columns[7]},
                true
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_0_1_2_3_8",
                new ZColumnDefinition[]{columns[0], columns[1], columns[2], columns[3], columns[8]},
                false
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_0_1_8_7_3",
                new ZColumnDefinition[]{columns[0], columns[1], columns[8], columns[7], columns[3]},
                false
            )
        };
        INSTANCE
            = new SocialSharingCountsTableDefV3(TABLE_NAME, columns, indexes, "Social sharing counts table");
    }

    /**
     * Hands the description to the superclass before the indexes, because that is the order its
     * constructor takes them in.
     */
    private SocialSharingCountsTableDefV3(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
