/*
 * Describes the jobs table LUI_JOBS_3 as six columns and two single-column indexes, assembled once
 * during class initialization and exposed through INSTANCE. There is no JOB_TYPE column, and
 * EVENT_COUNT is the only column declared NullableType.AS_NULL. Indexes pick columns by array
 * position, so the order of the column array determines which columns are indexed.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

@Deprecated
public class JobsTableDefV5 extends ZTableWithIndexes {
	private static final String TABLE_NAME = "LUI_JOBS_3"; //удалено поле
	
    /**
     * Set once by the static block; since the constructor is private, this is the only instance.
     */
    public static final JobsTableDefV5 INSTANCE;

    static {
    	// JOB_ID still sits at position 2 because every column before it is kept in order; moving
    	// or removing anything before it would change what the second index covers.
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

                new ZColumnDefinition(JobsTable.Col.SEND_TIME, 
                		JDBCPluginDataType.LONG, 
                		0, 
                		0, 
                		NullableType.NO,
                		"Time when the job was sent"),  
                
                new ZColumnDefinition(JobsTable.Col.EVENT_COUNT, 
                		JDBCPluginDataType.INT, 
                		0,
                		0, 
                		NullableType.AS_NULL,
                		"Total, nonunique count of tracking events"),  

        };
        
        // Index names are "LUI_JOBS_3_0"/"LUI_JOBS_30" over REF and "LUI_JOBS_3_2"/"LUI_JOBS_32"
        // over JOB_ID, each pair built by concatenating the table name with a suffix.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
        		new ZIndexDefinition(TABLE_NAME + "_0", TABLE_NAME + "0", new ZColumnDefinition[] {columns[0]}, true),
        		new ZIndexDefinition(TABLE_NAME + "_2", TABLE_NAME + "2", new ZColumnDefinition[] {columns[2]}, false)
        };

        // Runs after both arrays are filled, so the indexes reference the same column objects as
        // the column list.
        INSTANCE = new JobsTableDefV5(TABLE_NAME, columns, indexes, "LUI jobs table");
    }

    /**
     * Passes the comment before the indexes, the order the ZTableWithIndexes constructor takes.
     */
    private JobsTableDefV5(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String comment) {
        super(tableName, columns, comment, indexes);
    }
}
