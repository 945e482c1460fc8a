/*
 * Builds, once when the class loads, the schema for the auto-repeat table LUI_AUTORPT_2. The table
 * has five non-null columns that tie a job to its chain, its position in the chain, a root flag
 * and a display number, and three indexes over these columns. The static block fills the column
 * array first and then builds the indexes from entries of that array by position. It passes both
 * to the private constructor, which forwards them to ZTableWithIndexes, and callers reach the
 * result only through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;

/**
 *  Table to store the mapping from jobID to the autorepeat chain
 */
@Deprecated
public class AutoRepeatInfoTableDefV3 extends ZTableWithIndexes {

	/**
	 * AutoRepeatInfoTableDefV4 uses this same table name, so both classes describe one table. The
	 * difference is that JOB_ID is sized 10 here and 20 there.
	 */
	private static final String TABLE_NAME = "LUI_AUTORPT_2";

    
    /**
     * Assigned exactly once, as the last step of the static block, so code outside the class
     * cannot see it unset.
     */
    public static final AutoRepeatInfoTableDefV3 INSTANCE;
    
    static {
        // --- Table columns ----------------------------------------------------------------------------------
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
				new ZColumnDefinition(AutoRepeatInfoTable.Col.CHAIN_ID.name(),
                        JDBCPluginDataType.STRING,
                        30,
                        0,
                        NullableType.NO,
                        "ID of the auto-repeat chain the job belongs to"
                ),
                new ZColumnDefinition(AutoRepeatInfoTable.Col.JOB_ID.name(),
                        JDBCPluginDataType.STRING,
                        10,
                        0,
                        NullableType.NO,
                        "ID of the job"
                ),
                new ZColumnDefinition(AutoRepeatInfoTable.Col.POS_IN_CHAIN.name(),
                        JDBCPluginDataType.INT,
                        0,
                        0,
                        NullableType.NO,
                        "Position of the job in the auto-repeat chain"
                ),
                new ZColumnDefinition(AutoRepeatInfoTable.Col.IS_ROOT.name(),
                        JDBCPluginDataType.BOOLEAN,
                        0,
                        0,
                        NullableType.NO,
                        "Flag if this job is currently the root of the auto-repeat chain"
                ),
                new ZColumnDefinition(AutoRepeatInfoTable.Col.DISPLAY_ID.name(),
                        JDBCPluginDataType.INT,
                        0,
                        0,
                        NullableType.NO,
                        "User-visible display ID of the auto-repeat chain"
                ),
		};
		
	    // --- Indexes ----------------------------------------------------------------------------------------
		ZIndexDefinition[] idxs = new ZIndexDefinition[] {
				 new ZIndexDefinition(
				            TABLE_NAME + "_1",
				            "LUI_AUTORPT_21",
				            new ZColumnDefinition[] {
				                cols[1] // JOB_ID
				            },
				            true
				    ),
            	new ZIndexDefinition(
        				TABLE_NAME + "_0_2",
        				"LUI_AUTORPT_20_2",
        				new ZColumnDefinition[] {
        					cols[0], // CHAIN_ID
        					cols[2]  // POS_IN_CHAIN
        				},
        				true
        		),
		        new ZIndexDefinition(
        				TABLE_NAME + "_0_1_2",
        				"LUI_AUTORPT_20_1_2",
        				new ZColumnDefinition[] {
        					cols[0], // CHAIN_ID
        					cols[1], // JOB_ID
        					cols[2]  // POS_IN_CHAIN
        				},
        				true
        			    )
		};
        // The index array points into cols by position: cols[0] is CHAIN_ID, cols[1] is JOB_ID and
        // cols[2] is POS_IN_CHAIN. Reordering the column array would therefore silently change
        // what each index covers. The index name suffixes follow the same positions: TABLE_NAME +
        // "_0_2" gives LUI_AUTORPT_2_0_2 for the index over columns 0 and 2.
        INSTANCE = new AutoRepeatInfoTableDefV3(
        		TABLE_NAME,
                cols,
                idxs,
                "LUI auto-repeat info table"
        );
    }
    
    /**
     * Private, so the static block's INSTANCE is the only object this class creates.
     */
    private AutoRepeatInfoTableDefV3(
    		String tableName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String description
    ) {
        // The superclass takes the description before the indexes, the reverse of this
        // constructor's own parameter order.
        super(
        	tableName,
            cols,
            description,
            indexes
        );
    }
}
