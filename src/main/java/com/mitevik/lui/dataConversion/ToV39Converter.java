/*
 * Reshapes the hosted delivery statistics table from its version 38 layout to version 39. One step
 * drops every version 38 index, adds columns 7 and 8 of the version 39 definition, and then
 * creates the version 39 indexes. Nothing runs until the step list is executed.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class ToV39Converter extends ConverterBase {
	
	public ToV39Converter() {
	}

	@Override
	protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException,
	SQLException, ConversionErrorsException {
		ConversionStepList steps = new ConversionStepList();
		steps.addStep("Hosted delivery statistics table: Adding new columns and updating indexes.", new ConversionStep() {
			@Override
			public Result execute() throws ConversionStepException {
				try(Connection conn = LUIMain.getMainDBConnection()) {
					SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
					DatabaseTableWithIndexes itj = TableList.getTable(TableID.HOSTED_DELIVERY_STATS_TABLE, 38);
					DatabaseTableWithIndexes otj = TableList.getTable(TableID.HOSTED_DELIVERY_STATS_TABLE, 39);
					// Every index from the old layout is dropped first, so no old index definition
					// is left once the new set is created.
					for(ZIndexDefinition index : itj.getIndexes()) {
						dbPlugin.dropIndex(itj.getName(), index, conn, LUIMain.sLogger);
					}
					// add the two new columns of the version 39 layout
					dbPlugin.addNewColumn(itj.getName(), otj.getColumns()[7], conn, LUIMain.sLogger);
					// The column definitions come from the version 39 layout, but the table name
					// comes from the version 38 definition.
					dbPlugin.addNewColumn(itj.getName(), otj.getColumns()[8], conn, LUIMain.sLogger);
					// This runs after both columns are added, so the version 39 indexes can refer
					// to them.
					otj.createIndexes(conn);
				} catch (SQLException sE) {
					throw new ConversionStepException(sE);
				}
				return Result.OK_CONTINUE;
			}
		});
		steps.execute();
	}

}
