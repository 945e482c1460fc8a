/*
 * Defines, once at class load, the table description for LUI_PENDCONF_2. Its six leading columns
 * and four indexes match PendingConfirmationsTableDefV1, while the container owner is held as a
 * string LUI_ID plus a CHAR LUI_ID_TYPE instead of an INT owner reference. Columns are built
 * first, indexes reuse those column objects by array position, and the single instance is stored
 * in INSTANCE for the ZTableWithIndexes superclass to describe.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;

@Deprecated
public class PendingConfirmationsTableDefV2
extends ZTableWithIndexes
{
	/**
	 * PendingConfirmationsTableDefV3 and V4 declare these same table and short names, so all three
	 * describe tables named LUI_PENDCONF_2 and produce identically named indexes.
	 */
	private final static String TABLE_NAME = "LUI_PENDCONF_2";
	private final static String TABLE_SHORT_NAME = "LUI_PCNF_2";
	
	/**
	 * Non-null once class initialization has finished running the static block.
	 */
	public final static PendingConfirmationsTableDefV2 INSTANCE;
	
	/**
	 * The argument order differs from the superclass call, which takes the description before the
	 * index array.
	 */
	private PendingConfirmationsTableDefV2( 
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
		
		// The index definitions below pick columns 0, 1, 2, 4 and 5 by position. The two owner
		// columns appended at positions 6 and 7 are in no index.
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
					PendingConfirmationsTable.Col.LUI_ID, 
					JDBCPluginDataType.STRING, 
					50,
					0,
					NullableType.NO,
					"Account seqNo or account group that is the owner of the container"
					),
			
			new ZColumnDefinition(
					PendingConfirmationsTable.Col.LUI_ID_TYPE,
					JDBCPluginDataType.CHAR, 
					0,
					0,
					NullableType.NO,
					"'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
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
		
		// Runs after both arrays are complete, since the constructor needs the finished column and
		// index definitions.
		INSTANCE = new PendingConfirmationsTableDefV2(
				TABLE_NAME,
				colDefs,
				indexDefs,
				"LUI pending list container confirmations table"
				);
	}
}
