/*
 * Runs child conversions one after another in vector order, passing false as the in-parallel flag,
 * and waits on any child that is itself a container before starting the next. A restart goes
 * through the inherited restartAllPendingConversions with a copy of the pending runs. An abort
 * flagged through abortedOrFailed stops the loop after the current child.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Run the contained table conversion runs sequentially.
 *
 */
public class TableConversionRunInSequence extends TableConversionRunCollection {
    private static final long serialVersionUID = -1116987268133910220L;

    public TableConversionRunInSequence(Vector<TableConversionRun> runs) {
        super(runs);
    }

    /************************************************************** From TableConversionRun interface *******************************************************************/

    public void runNow(ListContainer listContainer, HostedListBase hostedList, Connection connection, MultiCompletionReporter reporter, boolean inParallel, ResourceBundle errorResources,
                       boolean finalAllEntries) {
        try {
            // Cloned because finished children remove themselves from the vector during the loop.
            for (TableConversionRun tcr : (Vector<TableConversionRun>) mConversionRuns.clone()) {
                tcr.runNow(listContainer, hostedList, connection, reporter, false, errorResources, false);

                if (mAborted) {
                    throw new TableConverterV2.AbortException();
                }

                if (tcr instanceof TableConversionsContainer) {
                    TableConversionsContainer tcc = (TableConversionsContainer) tcr;
                    tcc.waitBeforeNextEntry();
                }
            }
        } catch (TableConverterV2.AbortException ignored) {
            LUIMain.sLogger.logAndNotify("Conversion aborted");
        } catch (InternalServerException | RuntimeException | Error e) {
            // Unlike an abort, a failure is recorded on the reporter under its failure key before
            // it is logged; neither path rethrows.
            reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
            LUIMain.sLogger.logAndNotify(listContainer, "Unable to perform table conversion: " + Util.getStackTrace(e));
        }
    }

    public void resumePendingDuringStartup() {
        restartAllPendingConversions((Vector<TableConversionRun>) mConversionRuns.clone());
    }

    /**
     * Returns at once, so a parent loop never blocks after this group.
     */
    public void waitBeforeNextEntry() {
        //nothing to do here
    }
}
