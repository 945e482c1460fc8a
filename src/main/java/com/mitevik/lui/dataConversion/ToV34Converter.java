/*
 * Moves the report summaries table from version 33 to 34, then refills each row's title from the
 * stored report object. Two queued steps share one main connection. The first copies the table
 * across using a streaming connection, which may be the main connection itself. The second reads
 * every report ID from the version 34 table and queues one nested step per ID. Each nested step
 * loads the report from the object store and writes its title back, committing on its own.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.report.model.it012.Report;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converter : 33 => 34
 *
 */
public class ToV34Converter extends ConverterBase {

    @Override
    protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException
    {
        try (Connection conn = LUIMain.getMainDBConnection())
        {
            ConversionStepList steps = new ConversionStepList();

            // step 1 - convert the report summaries table to the new version

            steps.addStep("Converting report summaries table to new version", () ->
            {
                // Declared outside the try so the finally block can release it even when
                // preparation or the table conversion fails.
                Connection streamingConn = null;

                try
                {
                    // May return conn itself or a separate connection; the finally block tells the
                    // two apart by identity and releases only a separate one.
                    streamingConn = getAndPrepareStreamingAccessConnection(conn);
                    convertTableToNewVersion(TableID.REPORT_SUMMARIES_TABLE, 33, 34, conn, streamingConn);
                }
                catch (InternalServerException | SQLException e)
                {
                    throw new ConversionStep.ConversionStepException(e);
                }
                finally
                {
                    // this may or may not return a different (separate) connection, so we have to be careful
                    if (streamingConn != conn && streamingConn != null)      // separate connection for streaming access requested, so we should release it
                    {
                        try
                        {
                            // Release failures are swallowed, so they cannot replace the step's
                            // own result or an exception already thrown.
                            LUIMain.releaseMainDBConnection(streamingConn);
                        }
                        catch (Exception e)
                        {
                            // ignore it
                        }
                    }
                }

                return ConversionStep.Result.OK_CONTINUE;
            });

           // add patch step for titles
            steps.addStep("Updating report titles in summaries table", () ->
            {
                // Titles are written into the version 34 table, so this step depends on the
                // conversion step above having run first.
                String summaryTableName = TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 34);
                String getIDsSql = "select report_id from " + summaryTableName;
                String setTitleSql = "update " + summaryTableName + " set TITLE=? where REPORT_ID=?";
                try (PreparedStatement getIDsStatement = conn.prepareStatement(getIDsSql); PreparedStatement setTitleStatement = conn.prepareStatement(setTitleSql))
                {
                    ConversionStepList reportListSteps = new ConversionStepList();

                    // Every ID is queued before any title is written; the updates then reuse the
                    // same shared statements after the scan ends.
                    ResultSet ids = getIDsStatement.executeQuery();
                    while (ids.next())
                    {
                        int id = ids.getInt(1);

                        // now fetch report and reset title
                        reportListSteps.addStep("Updating title for report with id " + id, () ->
                        {
                            try
                            {
                                // Example: ID 7 is read from the store under key
                                // report.it.Report.7; a null result leaves that row's title as the
                                // conversion left it.
                                Report report = (Report) LUIMain.getStore().get("report.it.Report." + id);
                                if (report != null)
                                {
                                    setTitleStatement.setString(1, report.getReportTitle());
                                    // The where clause uses the ID held by the loaded report
                                    // object rather than the ID read from the row.
                                    setTitleStatement.setInt(2, report.getReportID());
                                    setTitleStatement.executeUpdate();
                                }

                                // Committed once per ID, including IDs whose report was not found,
                                // so each title update stands on its own.
                                conn.commit();
                            }
                            catch (ZXObjectStoreException | SQLException e)
                            {
                                throw new ConversionStep.ConversionStepException(e);
                            }

                            return ConversionStep.Result.OK_CONTINUE;
                        });
                    }

                    reportListSteps.execute();
                }
                catch (SQLException e)
                {
                    throw new ConversionStep.ConversionStepException(e);
                }

                LUIMain.sLogger.log("Report names in summary table updated");
                return ConversionStep.Result.OK_CONTINUE;
            });

            steps.execute();
        }
    }
}
