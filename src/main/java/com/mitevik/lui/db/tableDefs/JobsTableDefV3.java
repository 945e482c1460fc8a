/*
 * Describes the jobs table LUI_JOBS_3 with six columns, all declared NullableType.NO, and two
 * single-column indexes, and builds it once into INSTANCE during class initialization. The index
 * definitions use the four-argument ZIndexDefinition constructor, each given two name strings
 * derived from the table name. Because the indexes select columns by array position, column order
 * must be preserved when editing.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

@Deprecated
public class JobsTableDefV3 extends ZTableWithIndexes {
	/**
	 * The same name is declared by several other JobsTableDef classes in this package, each with
	 * its own column list.
	 */
	private static final String TABLE_NAME = "LUI_JOBS_3";
	
    /**
     * Set once by the static block; the private constructor prevents any other instance.
     */
    public static final JobsTableDefV3 INSTANCE;

    static {
    	// JOB_ID must stay at position 2 and REF at position 0, since the indexes below pick them
    	// by array index.
    	ZColumnDefinition[] columns = new ZColumnDefinition[] {
    			new ZColumnDefinition(JobsTable.Col.REF, 
    					JDBCPluginDataType.INT, 
    					0,
    					0,
    					NullableType.NO,
    					"Reference of this job"),

                new ZColumnDefinition(JobsTable.Col.FULL_JOB_ID, 
                		JDBCPluginDataType.STRING, 
                		100, 
                		0, 
                		NullableType.NO,
                		"The full ID of the job (including prefix)"),

                new ZColumnDefinition(JobsTable.Col.JOB_ID, 
                		JDBCPluginDataType.STRING, 
                		100, 
                		0, 
                		NullableType.NO,
                		"ID of the job (no prefix)"),

                new ZColumnDefinition(JobsTable.Col.JOB_TITLE, 
                		JDBCPluginDataType.STRING, 
                		-1, 
                		0, 
                		NullableType.NO,
                		"LUI title of the job"), 

                new ZColumnDefinition(JobsTable.Col.JOB_TYPE, 
                		JDBCPluginDataType.POSITIVE_BYTE, 
                		0, 
                		0, 
                		NullableType.NO,
                		"Type of the job"),  
                
                new ZColumnDefinition(JobsTable.Col.SEND_TIME, 
                		JDBCPluginDataType.LONG, 
                		0, 
                		0, 
                		NullableType.NO,
                		"Time when the job was sent"),  
        };
        
        // Each index receives two names: "LUI_JOBS_3_0" and "LUI_JOBS_30" for the REF index, and
        // "LUI_JOBS_3_2" and "LUI_JOBS_32" for the JOB_ID index. The digits mirror the array
        // positions used.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
        		new ZIndexDefinition(TABLE_NAME + "_0", TABLE_NAME + "0", new ZColumnDefinition[] {columns[0]}, true),
        		new ZIndexDefinition(TABLE_NAME + "_2", TABLE_NAME + "2", new ZColumnDefinition[] {columns[2]}, false)
        };

        // Built last, after both arrays it depends on are complete.
        INSTANCE = new JobsTableDefV3(TABLE_NAME, columns, indexes, "LUI jobs table");
    }

    /**
     * Passes the comment before the indexes because the base constructor declares them in that
     * order.
     */
    private JobsTableDefV3(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String comment) {
        super(tableName, columns, comment, indexes);
    }
}
