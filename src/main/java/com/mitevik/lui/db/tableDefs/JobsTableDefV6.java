/*
 * Describes the jobs table LUI_JOBS_3 as seven columns with two single-column indexes, assembled
 * once in the static initializer and published through INSTANCE. TRACKING_TYPE is the last column
 * and is declared NullableType.NO, while EVENT_COUNT stays NullableType.AS_NULL. Indexes refer to
 * columns by array position, so REF at 0 and JOB_ID at 2 must keep their places.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

@Deprecated
public class JobsTableDefV6 extends ZTableWithIndexes {
	private static final String TABLE_NAME = "LUI_JOBS_3"; // добавлено поле tracking type
	
    /**
     * Assigned once in the static block; the private constructor allows no other instance.
     */
    public static final JobsTableDefV6 INSTANCE;

    static {
    	// TRACKING_TYPE is appended last, so it shifts no earlier position and leaves the index
    	// selections on positions 0 and 2 unchanged.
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

                new ZColumnDefinition(JobsTable.Col.TRACKING_TYPE, 
                		JDBCPluginDataType.INT, 
                		0,
                		0, 
                		NullableType.NO,
                		"Tracking type: blind (1), unique (2), anonymous (3), or personal (4)"),
        };
        
        // Concatenation yields "LUI_JOBS_3_0" and "LUI_JOBS_30" for the REF index and
        // "LUI_JOBS_3_2" and "LUI_JOBS_32" for the JOB_ID index.
        ZIndexDefinition[] indexes = new ZIndexDefinition[] {
        		new ZIndexDefinition(TABLE_NAME + "_0", TABLE_NAME + "0", new ZColumnDefinition[] {columns[0]}, true),
        		new ZIndexDefinition(TABLE_NAME + "_2", TABLE_NAME + "2", new ZColumnDefinition[] {columns[2]}, false)
        };

        // Built last because it needs both completed arrays.
        INSTANCE = new JobsTableDefV6(TABLE_NAME, columns, indexes, "LUI jobs table");
    }

    /**
     * Reorders the comment and indexes arguments to match the base constructor.
     */
    private JobsTableDefV6(String tableName, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String comment) {
        super(tableName, columns, comment, indexes);
    }
}
