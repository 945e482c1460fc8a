/*
 * Defines, once at class load, the table description for LUI_REPRIGHTS_1: three INT columns keyed
 * by ReportRightsTable.Col, all declared with NullableType.AS_EMPTY_STRING, and one index over
 * USER_REF and REPORT_ID. Unlike the other definitions here it has no short name, so the index
 * name is built from the full table name, giving "LUI_REPRIGHTS_1_10_1".
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ReportRightsTable;

@Deprecated
public class ReportRightsTableDefV1
extends ZTableWithIndexes{

	private final static String TABLE_NAME = "LUI_REPRIGHTS_1";
	
	/**
	 * Assigned once in the static block; final thereafter.
	 */
	public final static ReportRightsTableDefV1 INSTANCE;
	
	/**
	 * The superclass constructor receives the description before the index array.
	 */
	private ReportRightsTableDefV1( 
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
		// The index takes entries 0 and 1 by position, so USER_REF and REPORT_ID must keep those
		// places.
		final ZColumnDefinition[] colDefs = new ZColumnDefinition[]{

				new ZColumnDefinition(
						ReportRightsTable.Col.USER_REF,
						JDBCPluginDataType.INT,
						0,
						0,
						NullableType.AS_EMPTY_STRING,
						"The reference number of the user that owns this right"
						),

				new ZColumnDefinition(
						ReportRightsTable.Col.REPORT_ID,
						JDBCPluginDataType.INT,
						0,
						0,
						NullableType.AS_EMPTY_STRING,
						"ID of the report the rights are owned for"
						),

				new ZColumnDefinition(
						ReportRightsTable.Col.REPORT_RIGHT,
						JDBCPluginDataType.INT,
						0,
						0,
						NullableType.AS_EMPTY_STRING,
						"The right that the user has for the report"
						),

			};

		//define derivative indexes
		final ZIndexDefinition[] indexDefs = new ZIndexDefinition[]{
			new ZIndexDefinition(
					TABLE_NAME + "_10_1",
					new ZColumnDefinition[]{
						colDefs[0], colDefs[1]
					},
					true
			)
		};

		INSTANCE = new ReportRightsTableDefV1(
			TABLE_NAME,
			colDefs,
			indexDefs,
			"LUI report rights table"
		);
	}

}
