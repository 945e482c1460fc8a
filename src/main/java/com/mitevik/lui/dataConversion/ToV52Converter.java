/*
 * Converts data to version 52 with a single step: it drops every index of the version-51 jobs
 * table definition, then creates the version-52 definition's indexes on the same connection. SQL
 * failures end the step as a conversion step error.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Data conversion module for conversion to version 52.
 */
public class ToV52Converter extends ConverterBase
{
	@Override
	protected void performConversion() throws ConversionErrorsException
	{
		ConversionStepList lStdList = new ConversionStepList();

		lStdList.addStep("Updating indexes on jobs table", () ->
		{
			try (Connection lConn = LUIMain.getMainDBConnection())
			{
				SystemDatabasePlugin lPlugin = LUIMain.getMainDBPlugin();
				DatabaseTableWithIndexes lOldJobsTable = TableList.getTable(
						TableID.JOBS_TABLE, 51);
				StandardBackupTable lNewJobsTable = TableList.getTable(
						TableID.JOBS_TABLE, 52);
				
				for (ZIndexDefinition lIndDef : lOldJobsTable.getIndexes())
				{
					lPlugin.dropIndex(lOldJobsTable.getName(), lIndDef, lConn, LUIMain.sLogger);
				}

				// The new indexes are created only after all the old ones have been dropped.
				lNewJobsTable.createIndexes(lConn);					
			}
			catch (SQLException e)
			{
				throw new ConversionStep.ConversionStepException(e);
			}

			return ConversionStep.Result.OK_CONTINUE;
		});	

		lStdList.execute();
	}
}
