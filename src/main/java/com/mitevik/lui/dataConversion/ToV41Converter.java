/*
 * Adds the READY_FOR_REPORTING_DATE column to the job summaries table. A single conversion step
 * reads the column definition from the version 41 table layout and adds it through the main
 * database plugin. The step runs when the step list is executed.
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

public class ToV41Converter extends ConverterBase {

    public ToV41Converter() {
    }

    @Override
    protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException,
            ConversionErrorsException {
        ConversionStepList steps = new ConversionStepList();
        steps.addStep("Adding new 'READY_FOR_REPORTING_DATE' column to job summaries table.", new ConversionStep() {
            @Override
            public Result execute() throws ConversionStepException {
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
                    // The version 41 definition is needed because the new column exists only in
                    // that layout. The index 21 used below depends on that layout's column order.
                    DatabaseTable jst = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 41);
                    // column 21 is READY_FOR_REPORTING_DATE
                    dbPlugin.addNewColumn(jst.getName(), jst.getColumns()[21], conn,
                            LUIMain.sLogger);
                } catch (SQLException sE) {
                    // An SQL failure, including a failed column add, is wrapped so the step list
                    // reports the step as failed.
                    throw new ConversionStepException(sE);
                }
                return Result.OK_CONTINUE;
            }
        });
        // Nothing touches the database until this call runs the queued step.
        steps.execute();
    }

}
