/*
 * Describes the jobs table LUI_JOBS_3 as seven columns plus two two-column indexes, built once in
 * the static initializer and published through INSTANCE. The class is not annotated @Deprecated.
 * Each index is assembled from column objects picked out of the columns array by position, so
 * reordering columns requires updating the index definitions in the same change.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

public class JobsTableDefV10 extends ZTableWithIndexes {
	/**
	 * JobsTableDefV3 through JobsTableDefV8 in this package declare this same table name with
	 * different column lists, so the table name alone does not tell which layout applies.
	 */
	private static final String TABLE_NAME = "LUI_JOBS_3";
	
    /**
     * Set once by the static block; the private constructor leaves this field as the only
     * instance.
     */
    public static final JobsTableDefV10 INSTANCE;

    static {
    	// EVENT_COUNT is the only column declared NullableType.AS_NULL; the other six use
    	// NullableType.NO.
    	ZColumnDefinition[] columns = new ZColumnDefinition[] {
    			new ZColumnDefinition(JobsTable.Col.REF, 
    					JDBCPluginDataType.INT, 
    					0,
    					0,
    					NullableType.NO,
    					"Reference of the job"),

    			new ZColumnDefinition(JobsTable.Col.CONTENT_VARIANT_REF, 
    					JDBCPluginDataType.INT, 
    					0,
    					0,
    					NullableType.NO,
    					"Reference of the content variant"),

                new ZColumnDefinition(JobsTable.Col.FULL_JOB_ID, 
                		JDBCPluginDataType.STRING, 
                		100, 
                		0, 
                		NullableType.NO,
                		"The full ID of the job (including prefix)"),

                new ZColumnDefinition(JobsTable.Col.JOB_ID, 
                		JDBCPluginDataType.STRING, 
                		20, 
                		0, 
                		NullableType.NO,
                		"ID of the job (no prefix)"),

                new ZColumnDefinition(JobsTable.Col.SEND_TIME, 
                		JDBCPluginDataType.LONG, 
                		0, 
                		0, 
                		NullableType.NO,
                		"Time when the variant was sent"),
                
                new ZColumnDefinition(JobsTable.Col.EVENT_COUNT, 
                		JDBCPluginDataType.INT, 
                		0,
                		0, 
                		NullableType.AS_NULL,
                		"Total, non-unique count of tracking events for this variant"),

                new ZColumnDefinition(JobsTable.Col.TRACKING_TYPE, 
                		JDBCPluginDataType.INT, 
                		0,
                		0, 
                		NullableType.NO,
                		"Tracking type: blind (1), unique (2), anonymous (3), or personal (4)"),
        };
        
        // The first index pairs REF (columns[0]) with CONTENT_VARIANT_REF (columns[1]) and the
        // second pairs JOB_ID (columns[3]) with CONTENT_VARIANT_REF. The names come out as
        // LUI_JOBS_3_0_1 and LUI_JOBS_3_3_1, with the digits matching the array positions used, so
        // moving a column means updating positions and names together.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
        		new ZIndexDefinition(TABLE_NAME + "_0_" + 1, new ZColumnDefinition[] {columns[0], columns[1]}, true),
        		new ZIndexDefinition(TABLE_NAME + "_3_" + 1, new ZColumnDefinition[] {columns[3], columns[1]}, false)
        };
        
        // Built last because the constructor needs both finished arrays.
        INSTANCE = new JobsTableDefV10(TABLE_NAME, columns, indexes, "LUI jobs table");
    }

    /**
     * Forwards the comment ahead of the indexes, the order the ZTableWithIndexes constructor
     * expects.
     */
    private JobsTableDefV10(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String comment) {
        super(tableName, columns, comment, indexes);
    }
}
