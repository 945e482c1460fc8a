/*
 * Defines, once at class load, a pending-confirmations table description with nine columns: the
 * eight of PendingConfirmationsTableDefV2 in the same order, plus a FRIEND_CONVERS string declared
 * with NullableType.AS_NULL where all others use NO. The four index definitions are identical to
 * V2's and refer to columns by array position, so the appended column leaves them unchanged. The
 * finished description is built through the private constructor, handed to ZTableWithIndexes and
 * kept in INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;

@Deprecated
public class PendingConfirmationsTableDefV3
extends ZTableWithIndexes
{
	/**
	 * Same table and short name as PendingConfirmationsTableDefV2 and V4. This class therefore
	 * describes LUI_PENDCONF_2 as well, and its index names, such as "LUI_PCNF_2_1_4", coincide
	 * with theirs.
	 */
	private final static String TABLE_NAME = "LUI_PENDCONF_2";
	private final static String TABLE_SHORT_NAME = "LUI_PCNF_2";
	
	/**
	 * Set once by the static block; non-null after class initialization.
	 */
	public final static PendingConfirmationsTableDefV3 INSTANCE;
	
	/**
	 * Forwards the description ahead of the indexes to match the superclass constructor's
	 * parameter order.
	 */
	private PendingConfirmationsTableDefV3( 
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
		
		// Entries 0 to 7 mirror V2 position for position. Keeping that order keeps the index
		// references below pointing at the same columns.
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

			new ZColumnDefinition(
					PendingConfirmationsTable.Col.FRIEND_CONVERS, 
					JDBCPluginDataType.STRING, 
					50,
					0,
					NullableType.AS_NULL,
					"Forward-to-friend conversion info"
					)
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
		
		// Created last because it consumes both finished arrays.
		INSTANCE = new PendingConfirmationsTableDefV3(
				TABLE_NAME,
				colDefs,
				indexDefs,
				"LUI pending list container confirmations table"
				);
	}
}
