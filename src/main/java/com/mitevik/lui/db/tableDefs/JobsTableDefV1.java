/*
 * Builds one fixed description of the jobs table LUI_JOBS_1 and exposes it as INSTANCE. The static
 * initializer assembles eight column definitions, then two index definitions, then passes both to
 * the ZTableWithIndexes base through a private constructor. Each index picks its column from the
 * columns array by position, so the two arrays must be kept in step whenever a column is added,
 * removed or moved.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

@Deprecated
public class JobsTableDefV1 extends ZTableWithIndexes {
	/**
	 * Serves as the table name and also as the prefix from which both index names below are built.
	 */
	private static final String TABLE_NAME = "LUI_JOBS_1";
	
    /**
     * Assigned exactly once at the end of the static block; since the constructor is private, this
     * field is the only way to reach the definition.
     */
    public static final JobsTableDefV1 INSTANCE;

    static {
    	// All eight columns here use NullableType.AS_EMPTY_STRING, and their order matters because
    	// the index definitions below select columns by array index rather than by name.
    	ZColumnDefinition[] columns = new ZColumnDefinition[] {
    			new ZColumnDefinition(JobsTable.Col.REF, 
    					JDBCPluginDataType.INT, 
    					0,
    					0,
    					NullableType.AS_EMPTY_STRING,
    					"Reference of this job"),

                new ZColumnDefinition(JobsTable.Col.FULL_JOB_ID, 
                		JDBCPluginDataType.STRING, 
                		100, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"The full ID of the job (including prefix)"),

                new ZColumnDefinition(JobsTable.Col.JOB_ID, 
                		JDBCPluginDataType.STRING, 
                		100, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"ID of the job (no prefix)"),

                new ZColumnDefinition(JobsTable.Col.ACCOUNT, 
                		JDBCPluginDataType.STRING, 
                		50, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"Account name of the user that sent the job"),
                
                new ZColumnDefinition(JobsTable.Col.LUI_GROUP, 
                		JDBCPluginDataType.STRING, 
                		50, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"Group name of the user that sent the job"), 
                
                new ZColumnDefinition(JobsTable.Col.JOB_TITLE, 
                		JDBCPluginDataType.STRING, 
                		-1, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"LUI title of the job"), 

                new ZColumnDefinition(JobsTable.Col.JOB_TYPE, 
                		JDBCPluginDataType.POSITIVE_BYTE, 
                		0, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"Type of the job"),  
                
                new ZColumnDefinition(JobsTable.Col.SEND_TIME, 
                		JDBCPluginDataType.LONG, 
                		0, 
                		0, 
                		NullableType.AS_EMPTY_STRING,
                		"Time when the job was sent"),  
        };
        
        // columns[0] is REF and columns[2] is JOB_ID; concatenating the name with an int gives
        // "LUI_JOBS_1" + 0 = "LUI_JOBS_10" and "LUI_JOBS_1" + 2 = "LUI_JOBS_12". Inserting a
        // column before JOB_ID would quietly move the second index onto a different column.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
        		new ZIndexDefinition(TABLE_NAME + 0, new ZColumnDefinition[] {columns[0]}, true),
        		new ZIndexDefinition(TABLE_NAME + 2, new ZColumnDefinition[] {columns[2]}, false)
        };

        // Runs only after both arrays are filled, so the index definitions hold the same
        // ZColumnDefinition objects that make up the column list.
        INSTANCE = new JobsTableDefV1(TABLE_NAME, columns, indexes, "LUI jobs table");
    }

    /**
     * Reorders the arguments on the way up: the base constructor takes the comment before the
     * indexes.
     */
    private JobsTableDefV1(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String comment) {
        super(tableName, columns, comment, indexes);
    }
}
