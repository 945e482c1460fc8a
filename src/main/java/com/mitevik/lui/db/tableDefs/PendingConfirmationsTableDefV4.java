/*
 * Defines, once at class load, a pending-confirmations table description; it is the only one of
 * the four PendingConfirmationsTableDef classes here without @Deprecated. It has ten columns: the
 * nine of V3 in the same order plus a nullable LONG LIST_SEQ_NO. Column definitions are built
 * first. The four indexes reuse those objects by array position: ID alone, EXPIRATION_TIME alone,
 * CONTAINER_SEQ_NO with SUBSCRIBER_SEQ_NO, and CONTAINER_SEQ_NO with UEMAIL. The single instance
 * is then stored in INSTANCE for callers to read.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;

public class PendingConfirmationsTableDefV4
extends ZTableWithIndexes
{
	/**
	 * Shared with PendingConfirmationsTableDefV2 and V3, so the table and index names this class
	 * produces are the same as theirs.
	 */
	private final static String TABLE_NAME = "LUI_PENDCONF_2";
	private final static String TABLE_SHORT_NAME = "LUI_PCNF_2";
	
	/**
	 * Assigned once at the end of the static block and never replaced, since the field is final.
	 */
	public final static PendingConfirmationsTableDefV4 INSTANCE;
	
	/**
	 * Private, so INSTANCE is the only object of this class. The description is passed to the
	 * superclass before the indexes.
	 */
	private PendingConfirmationsTableDefV4( 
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
		
		// Only columns 0, 1, 2, 4 and 5 are indexed; EMAIL and the four trailing owner, conversion
		// and list columns are in no index. The last two use NullableType.AS_NULL while the rest
		// use NO.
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
					),
					
			new ZColumnDefinition(
					PendingConfirmationsTable.Col.LIST_SEQ_NO, 
					JDBCPluginDataType.LONG, 
					0,
					0,
					NullableType.AS_NULL,
					"seq-no of the last list that the subscriber has subscribed"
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
		
		INSTANCE = new PendingConfirmationsTableDefV4(
				TABLE_NAME,
				colDefs,
				indexDefs,
				"LUI pending list container confirmations table"
				);
	}
}
