/*
 * Defines, once at class load, the table description for LUI_LSV_TOPICS_CHANGES_1. It has five
 * non-nullable columns keyed by PendingTopicsChangesTable.Col: the container and list seq-nos,
 * MAX_SUBSCRIBER_SEQ_NO, STEP_COUNT and a NEW_SUBSCRIBED_BY_DEFAULT flag. One index,
 * LUI_LTC_1_0_1, covers the container and list seq-nos at positions 0 and 1. The single instance
 * is built in the static block and exposed through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingTopicsChangesTable;

@Deprecated
public class PendingTopicsChangesTableDefV1
extends ZTableWithIndexes
{
	private final static String TABLE_NAME = "LUI_LSV_TOPICS_CHANGES_1";
	/**
	 * Prefix for the index name; the suffix "_0_1" names the colDefs positions it covers.
	 */
	private final static String TABLE_SHORT_NAME = "LUI_LTC_1";
	
	/**
	 * Set once by the static block and final afterwards.
	 */
	public final static PendingTopicsChangesTableDefV1 INSTANCE;
	
	/**
	 * Forwards the description ahead of the index array, matching the superclass constructor's
	 * parameter order.
	 */
	private PendingTopicsChangesTableDefV1( 
			String tableName, 
			ZColumnDefinition[] colDefs, 
			ZIndexDefinition[] indexDefs, 
			String tableDesc
			)
	{
		//create the table with predefined columns and indexes
		super(tableName, colDefs, tableDesc, indexDefs);
	}
	
	static
	{
		// The index below takes entries 0 and 1 by position, so these two columns must stay first.
		final ZColumnDefinition[] colDefs = new ZColumnDefinition[]{

			new ZColumnDefinition(
					PendingTopicsChangesTable.Col.CONTAINER_SEQ_NO,
					JDBCPluginDataType.INT, 
					0,
					0,
					NullableType.NO,
					"The seq-no of the container"
					),

			new ZColumnDefinition(
					PendingTopicsChangesTable.Col.LIST_SEQ_NO,
					JDBCPluginDataType.INT, 
					0,
					0,
					NullableType.NO,
					"The seq-no of the list"
					),

			new ZColumnDefinition(
					PendingTopicsChangesTable.Col.MAX_SUBSCRIBER_SEQ_NO, 
					JDBCPluginDataType.LONG, 
					0,
					0,
					NullableType.NO,
					"The max seq-no of the successfully updated subscribers"
					),
			
			new ZColumnDefinition(
					PendingTopicsChangesTable.Col.STEP_COUNT,
					JDBCPluginDataType.LONG, 
					0,
					0,
					NullableType.NO,
					"The number of subscribers that have been updated so far"
					),
			
			new ZColumnDefinition(
					PendingTopicsChangesTable.Col.NEW_SUBSCRIBED_BY_DEFAULT, 
					JDBCPluginDataType.BOOLEAN, 
					0,
					0,
					NullableType.NO,
					"Flag, tells us whether new topics are subscribed by default"
					),
		};

		//define derivative indexes
		final ZIndexDefinition[] indexDefs = new ZIndexDefinition[]{
			new ZIndexDefinition(
				TABLE_SHORT_NAME + "_0_1",
				new ZColumnDefinition[]{
					colDefs[0], colDefs[1]
				},
				true
			)
		};
		
		INSTANCE = new PendingTopicsChangesTableDefV1(
			TABLE_NAME,
			colDefs,
			indexDefs,
			"LUI pending LISTSERV topics changes table"
		);
	}
}
