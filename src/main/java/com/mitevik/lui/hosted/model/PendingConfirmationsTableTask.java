package com.mitevik.lui.hosted.model;

import com.mitevik.lui.model.CleanupTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.TreeSet;

/** This class is an abstract {@link CleanupTask.Task}-class; this class contains method(s) for pending row(s) that must be deleted from a special table
 * when the container they reference is deleted.
 */
public abstract class PendingConfirmationsTableTask implements CleanupTask.Task {
    /**
     * Per-instance, in-memory registry of confirm IDs. Every access synchronizes on this set.
     */
    protected final TreeSet<String> mUsedConfirmIDs = new TreeSet<String>();
    
    /** This method must be overridden by descendants in order to delete rows referencing the given 'containerId'. */
    public abstract void deleteForContainer (int pContainerId, Connection pConnection)
            throws SQLException;
    
    /** Use this method for getting a confirm ID that is unique among all IDs registered for this {@link PendingConfirmationsTableTask}. */
    public String getUnusedConfirmationId (String pPossibleConfirmationID) {
        synchronized (mUsedConfirmIDs) {
            // Lookup and add happen under one lock, so two threads never get the same ID. A free
            // candidate is returned unchanged, and a taken one is replaced by new random tokens
            // until one is free.
            while (mUsedConfirmIDs.contains(pPossibleConfirmationID)) {
                pPossibleConfirmationID = HostedUtil.createRandomToken ();
            }
            mUsedConfirmIDs.add (pPossibleConfirmationID);
            return pPossibleConfirmationID;
        }
    }
    
    /** Use this method when a confirm ID that has been registered for this {@link PendingConfirmationsTableTask} shall be removed because
     * the row using that ID is deleted.
     */
    public void unregisterConfirmationId (String pConfirmationID) {
        synchronized (mUsedConfirmIDs) {
            if (mUsedConfirmIDs.contains(pConfirmationID)) {
                // IDs that were never registered are ignored. The TreeSet uses natural ordering,
                // so a null ID throws NullPointerException.
                mUsedConfirmIDs.remove(pConfirmationID);
            }
        }
    }
}
