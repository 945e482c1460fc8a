/*
 * Starts every contained conversion run in turn with the in-parallel flag set, then tracks
 * completion as runs report back through doneWithEntry, which removes them from the shared run
 * list. When that list becomes empty, threads blocked in waitBeforeNextEntry are woken and the
 * parent container is told this group is finished; otherwise the container is only stored. A run
 * that is itself a container is waited on through its waitBeforeNextEntry before the next run
 * starts.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Runs the contained table conversion runs in parallel.
 *
 */
public class TableConversionRunInParallel extends TableConversionRunCollection {
    private static final long serialVersionUID = -1116987268133910220L;

    /**
     * Monitor used to signal that the last run has finished; being transient, it is recreated in
     * initializeForContainer after deserialization.
     */
    private transient Object mLastEntryDoneSync = new Object();

    public TableConversionRunInParallel(Vector<TableConversionRun> runs) {
        super(runs);
    }

    public void initializeForContainer(TableConversionsContainer conversionsContainer) {
        super.initializeForContainer(conversionsContainer);

        //transient, so null after deserialization
        if (mLastEntryDoneSync == null) {
            mLastEntryDoneSync = new Object();
        }
    }

    /************************************************************** From TableConversionRun interface *******************************************************************/

    public void runNow(ListContainer listContainer, HostedListBase hostedList, Connection connection, MultiCompletionReporter reporter, boolean inParallel, ResourceBundle errorResources,
                       boolean finalAllEntries) {
        try {
            try (Gatekeeper ignored = LUIMain.GATEKEEPER.enterByForce()) {

                // Iterates over a clone because doneWithEntry removes runs from mConversionRuns,
                // possibly while this loop is still going.
                for (TableConversionRun tcr : (Vector<TableConversionRun>) mConversionRuns.clone()) {
                    // Always passes true for inParallel and false for finalAllEntries, whatever
                    // this method received.
                    tcr.runNow(listContainer, hostedList, connection, reporter, true, errorResources, false);

                    // Abort is checked after each run is started; the resulting exception is
                    // caught below and only logged.
                    if (mAborted) {
                        throw new TableConverterV2.AbortException();
                    }

                    if (tcr instanceof TableConversionsContainer) {
                        TableConversionsContainer tcc = (TableConversionsContainer) tcr;
                        tcc.waitBeforeNextEntry();
                    }
                }
            }
        } catch (TableConverterV2.AbortException ignored) {
            LUIMain.sLogger.logAndNotify("Conversion aborted");
        } catch (InternalServerException | RuntimeException | Error e) {
            LUIMain.sLogger.logAndNotify(listContainer, "Unable to perform table conversion: " + Util.getStackTrace(e));
        }
    }

    public void resumePendingDuringStartup() {
        restartAllPendingConversions((Vector<TableConversionRun>) mConversionRuns.clone());
    }

    public void doneWithEntry(TableConversionRun tableConversionRun) throws InternalServerException {
        boolean allProcessed;
        // Removal and the emptiness check happen together under the list's lock, so no concurrent
        // removal can slip between them.
        synchronized (mConversionRuns) {
            mConversionRuns.remove(tableConversionRun);

            allProcessed = mConversionRuns.isEmpty();
        }

        if (allProcessed) {
            synchronized (mLastEntryDoneSync) {
                mLastEntryDoneSync.notifyAll();
            }
            
            mConversionsContainer.doneWithEntry(this);
        } else {
            // With runs still pending, the container just persists the reduced list.
            mConversionsContainer.store();
        }
    }

    public void waitBeforeNextEntry() {
        synchronized (mLastEntryDoneSync) {
            // Re-checks the list after each wakeup; an interrupt ends the wait at once without
            // further checks.
            while (!mConversionRuns.isEmpty()) {
                //there are un-completed entries remaining, wait for them
                try {
                    mLastEntryDoneSync.wait();
                } catch (InterruptedException ignored) {
                    //go on with life in any case
                    return;
                }
            }
        }
    }
}
