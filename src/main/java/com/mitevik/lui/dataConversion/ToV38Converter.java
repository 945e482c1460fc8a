/*
 * Removes the JOB_TITLE column from the jobs table. The change is a single conversion step, which
 * runs only when the step list is executed at the end of performConversion.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class ToV38Converter extends ConverterBase {
	
	public ToV38Converter() {
	}

	@Override
	protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException,
	SQLException, ConversionErrorsException {
		ConversionStepList steps = new ConversionStepList();
		steps.addStep("Removing JOB_TITLE column from jobs table", new ConversionStep() {
			@Override
			public Result execute() throws ConversionStepException {
				try(Connection conn = LUIMain.getMainDBConnection()) {
					SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
					// The version 37 definition is used because JOB_TITLE still exists in that
					// layout, and the index 3 below depends on that layout's column order.
					DatabaseTable jt = TableList.getTable(TableID.JOBS_TABLE, 37);
					// column 3 is JOB_TITLE
					dbPlugin.dropColumn(jt.getName(), jt.getColumns()[3].mName, conn, LUIMain.sLogger);
				} catch (SQLException sE) {
					// An SQL failure is wrapped so the step list reports it as a failed step.
					throw new ConversionStepException(sE);
				}
				return Result.OK_CONTINUE;
			}
		});
		steps.execute();
	}

}
