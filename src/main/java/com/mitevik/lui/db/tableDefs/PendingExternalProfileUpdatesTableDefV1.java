/*
 * Defines, once at class load, a pending external profile updates table description: eight
 * non-nullable columns keyed by PendingExternalProfileUpdatesTable.Col, and three indexes, on the
 * ID, on CONTAINER_SEQ_NO and on EXPIRATION_TIME. The static block builds the column array, then
 * index definitions that reuse those column objects by array position. It then stores the single
 * instance in INSTANCE through the private constructor, which forwards everything to
 * ZTableWithIndexes.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable;

public class PendingExternalProfileUpdatesTableDefV1
extends ZTableWithIndexes
{
	private final static String TABLE_NAME = "LUI_PENDEXTPRUPD_1";
	/**
	 * Index names append the covered colDefs positions to this prefix, e.g. "LUI_PEPU_1_6" for
	 * EXPIRATION_TIME at position 6.
	 */
	private final static String TABLE_SHORT_NAME = "LUI_PEPU_1";
	
	/**
	 * Non-null once the static block has run; final, so never reassigned.
	 */
	public final static PendingExternalProfileUpdatesTableDefV1 INSTANCE;
	
	/**
	 * The superclass takes the description before the index array, hence the swapped order in the
	 * call.
	 */
	private PendingExternalProfileUpdatesTableDefV1( 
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

		// Column order here differs from the pending-confirmations definitions: the owner columns
		// come second and third, and LIST_SEQ_NO is an INT. The positions used by the indexes
		// below are therefore specific to this array.
		final ZColumnDefinition[] colDefs = new ZColumnDefinition[]{
				
				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.ID,
					JDBCPluginDataType.STRING,
					8,
					0,
					NullableType.NO,
					"Confirmation ID"
					),
				
				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.LUI_ID,
					JDBCPluginDataType.STRING,
					50,
					0,
					NullableType.NO,
					"Account seqNo or account group that is the owner of the container"
					),

				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.LUI_ID_TYPE,
					JDBCPluginDataType.CHAR,
					0,
					0,
					NullableType.NO,
					"'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
					),
				
				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.CONTAINER_SEQ_NO,
					JDBCPluginDataType.INT,
					0,
					0,
					NullableType.NO,
					"The seq-no of the container"
					),
				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.LIST_SEQ_NO,
					JDBCPluginDataType.INT,
					0,
					0,
					NullableType.NO,
					"The seq-no of the list"
					),
				
				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.SUBSCRIBER_SEQ_NO,
					JDBCPluginDataType.LONG,
					0,
					0,
					NullableType.NO,
					"seq-no of the subscriber"
					),
				
				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.EXPIRATION_TIME,
					JDBCPluginDataType.LONG,
					0,
					0,
					NullableType.NO,
					"time in millis when this confirmation expires"
					),

				new ZColumnDefinition(
					PendingExternalProfileUpdatesTable.Col.USER_VALUES,
					JDBCPluginDataType.STRING,
					-1,
					0,
					NullableType.NO,
					"The user values"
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
						TABLE_SHORT_NAME + "_3",
						new ZColumnDefinition[]{
							colDefs[3]
						},
						false
					),

				new ZIndexDefinition(
						TABLE_SHORT_NAME + "_6",
						new ZColumnDefinition[]{
							colDefs[6]
						},
						false
					)
		};
		
		// Built after both arrays so the superclass receives complete definitions.
		INSTANCE = new PendingExternalProfileUpdatesTableDefV1(
				TABLE_NAME,
				colDefs,
				indexDefs,
				"Pending external profile changes table"
				);
	}
}
