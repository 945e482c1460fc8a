/*
 * Defines the jobs table LUI_JOBS_2 as eight columns and two single-column indexes, built once in
 * the static block and exposed only through INSTANCE. Seven columns use NullableType.NO and
 * LUI_GROUP alone uses NullableType.AS_EMPTY_STRING, in line with its description of an empty
 * value for a single user. Indexes reach their columns by array position, so the column order is
 * part of how the indexes are defined.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

@Deprecated
public class JobsTableDefV2 extends ZTableWithIndexes {
	/**
	 * Used as the table name and as the prefix of both index names.
	 */
	private static final String TABLE_NAME = "LUI_JOBS_2";
	
    /**
     * Assigned once in the static block; the private constructor means no other instance can be
     * made.
     */
    public static final JobsTableDefV2 INSTANCE;

    static {
    	// Order is significant: position 0 is REF and position 2 is JOB_ID, which the index array
    	// below relies on.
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

                new ZColumnDefinition(JobsTable.Col.ACCOUNT, 
                		JDBCPluginDataType.STRING, 
                		50, 
                		0, 
                		NullableType.NO,
                		"Account name of the user that sent the job"),
                
                new ZColumnDefinition(JobsTable.Col.LUI_GROUP, 
                		JDBCPluginDataType.STRING, 
                		50, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"Group name of the user that sent the job, empty for single user"), 
                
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
        
        // Concatenating the name with an int gives "LUI_JOBS_2" + 0 = "LUI_JOBS_20" for the REF
        // index and "LUI_JOBS_2" + 2 = "LUI_JOBS_22" for the JOB_ID index. Changing a column's
        // position requires changing both the array index and the number in the name.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
        		new ZIndexDefinition(TABLE_NAME + 0, new ZColumnDefinition[] {columns[0]}, true),
        		new ZIndexDefinition(TABLE_NAME + 2, new ZColumnDefinition[] {columns[2]}, false)
        };

        // Runs after both arrays exist, so the index definitions share the very ZColumnDefinition
        // objects listed in columns.
        INSTANCE = new JobsTableDefV2(TABLE_NAME, columns, indexes, "LUI jobs table");
    }

    /**
     * Swaps the last two arguments to match the base constructor, which takes the comment before
     * the indexes.
     */
    private JobsTableDefV2(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String comment) {
        super(tableName, columns, comment, indexes);
    }
}
