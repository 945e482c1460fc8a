/*
 * Builds, once when the class loads, the schema for the auto-repeat table LUI_AUTORPT_2. The table
 * holds one non-null row per job, with its chain ID, its position in the chain, a root flag and
 * the chain's display number. The static block fills the column array first and then builds three
 * indexes from entries of that array by position. Both arrays then go through the private
 * constructor to ZTableWithIndexes. Unlike AutoRepeatInfoTableDefV3, this class is not deprecated
 * and sizes JOB_ID at 20 rather than 10.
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
public class AutoRepeatInfoTableDefV4 extends ZTableWithIndexes {

	/**
	 * Shared with AutoRepeatInfoTableDefV3, so both classes define the same physical table and
	 * differ only in the JOB_ID size.
	 */
	private static final String TABLE_NAME = "LUI_AUTORPT_2";

    
    /**
     * Set exactly once, at the end of the static block, after both arrays it depends on exist.
     */
    public static final AutoRepeatInfoTableDefV4 INSTANCE;
    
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
                        20,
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
        // The indexes refer to columns by array position: cols[0] is CHAIN_ID, cols[1] is JOB_ID
        // and cols[2] is POS_IN_CHAIN. Inserting or reordering columns shifts these references and
        // breaks the match with the numeric name suffixes. For example, TABLE_NAME + "_1" yields
        // LUI_AUTORPT_2_1 for the index on column 1.
        INSTANCE = new AutoRepeatInfoTableDefV4(
        		TABLE_NAME,
                cols,
                idxs,
                "LUI auto-repeat info table"
        );
    }
    
    /**
     * Private, so the only object this class creates is INSTANCE.
     */
    private AutoRepeatInfoTableDefV4(
    		String tableName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String description
    ) {
        // The argument order differs from this constructor's own: the description is passed third
        // and the indexes fourth.
        super(
        	tableName,
            cols,
            description,
            indexes
        );
    }
}
