/*
 * Builds, once when the class is loaded, a single table description for a pending-confirmations
 * table: seven non-nullable columns keyed by the names in PendingConfirmationsTable.Col, and four
 * indexes over those columns, all handed to the ZTableWithIndexes superclass. The static block
 * creates the column array first, then index definitions that reference those same column objects
 * by array position, and finally stores the one instance in INSTANCE. The private constructor
 * means no other instance can be made.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;

@Deprecated
public class PendingConfirmationsTableDefV1
extends ZTableWithIndexes
{
	private final static String TABLE_NAME = "LUI_PENDCONF_1";
	/**
	 * Prefix for index names. Each name ends with the colDefs positions it covers, e.g. "_1_2" for
	 * CONTAINER_SEQ_NO and SUBSCRIBER_SEQ_NO, giving "LUI_PCNF_1_1_2".
	 */
	private final static String TABLE_SHORT_NAME = "LUI_PCNF_1";
	
	/**
	 * Assigned exactly once, at the end of the static block, so it is non-null for any code that
	 * reads it after class initialization completes.
	 */
	public final static PendingConfirmationsTableDefV1 INSTANCE;
	
	/**
	 * Passes the description before the index array because the superclass constructor takes its
	 * arguments in that order.
	 */
	private PendingConfirmationsTableDefV1( 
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
		
		// Positions in this array matter: the index definitions below pick columns 0, 1, 2, 4 and
		// 5 by index, so inserting or reordering entries changes what they cover. EMAIL at 3 and
		// OWNER_REF at 6 are in no index.
		final ZColumnDefinition[] colDefs = new ZColumnDefinition[]{

			new ZColumnDefinition(
					PendingConfirmationsTable.Col.ID,
					JDBCPluginDataType.STRING, 
					8,
					0,
					NullableType.NO,
					"Confirmation ID"
					),

			new ZColumnDefinition(
					PendingConfirmationsTable.Col.CONTAINER_SEQ_NO,
					JDBCPluginDataType.INT, 
					0,
					0,
					NullableType.NO,
					"The seq-no of the container"
					),

			new ZColumnDefinition(
					PendingConfirmationsTable.Col.SUBSCRIBER_SEQ_NO, 
					JDBCPluginDataType.LONG, 
					0,
					0,
					NullableType.NO,
					"seq-no of the subscriber"
					),
			
			new ZColumnDefinition(
					PendingConfirmationsTable.Col.EMAIL, 
					JDBCPluginDataType.STRING, 
					100,
					0,
					NullableType.NO,
					"email of the subscriber"
					),
			
			new ZColumnDefinition(
					PendingConfirmationsTable.Col.UEMAIL, 
					JDBCPluginDataType.STRING, 
					100,
					0,
					NullableType.NO,
					"uppercase email of the subscriber"
					),
			
			new ZColumnDefinition(
					PendingConfirmationsTable.Col.EXPIRATION_TIME, 
					JDBCPluginDataType.LONG, 
					0,
					0,
					NullableType.NO,
					"time in millis when this confirmation expires"
					),
			
			new ZColumnDefinition(
					PendingConfirmationsTable.Col.OWNER_REF, 
					JDBCPluginDataType.INT, 
					0,
					0,
					NullableType.NO,
					"The ref number of the container owner"
					),
		};
		
		//define derivative indexes
		final ZIndexDefinition[] indexDefs = new ZIndexDefinition[]{
			new ZIndexDefinition(
				TABLE_SHORT_NAME + "_0",
				new ZColumnDefinition[]{
					colDefs[0]
				},
				true
			),
			
			new ZIndexDefinition(
					TABLE_SHORT_NAME + "_5",
					new ZColumnDefinition[]{
						colDefs[5]
					},
					false
				),
			
			new ZIndexDefinition(
					TABLE_SHORT_NAME + "_1_2", 
					new ZColumnDefinition[]{
						colDefs[1], 
						colDefs[2]
					}, 
					true
				),
				
			new ZIndexDefinition(
					TABLE_SHORT_NAME + "_1_4", 
					new ZColumnDefinition[]{
						colDefs[1], 
						colDefs[4]
					}, 
					true
				),
		};
		
		INSTANCE = new PendingConfirmationsTableDefV1(
				TABLE_NAME,
				colDefs,
				indexDefs,
				"LUI pending list container confirmations table"
				);
	}
}
