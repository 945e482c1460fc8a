/*
 * Groups table conversion runs in one shared vector and acts as a run toward its parent and as a
 * container toward its children. initializeForContainer must come first: it sets the transient
 * parent and rebinds each child to this collection, so the children's completion, storage and
 * failure callbacks pass through here. When a child finishes, doneWithEntry removes it. Once the
 * vector is empty the collection reports itself done to its parent; until then it stores its
 * state. Subclasses supply the run order, and the Collection methods delegate straight to the
 * vector.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public abstract class TableConversionRunCollection implements Serializable, Collection<TableConversionRun>, TableConversionsContainer, TableConversionRun {
    private static final long serialVersionUID = -4499158240422450979L;
    /**
     * Serialized with the collection; doneWithEntry removes finished children before storing, so
     * the stored vector lists only runs still pending.
     */
    protected final Vector<TableConversionRun> mConversionRuns = new Vector<>();

    /**
     * Transient, so null after deserialization until initializeForContainer sets it; every method
     * that delegates upward needs it set.
     */
    protected transient TableConversionsContainer mConversionsContainer;
    /**
     * Set by abortedOrFailed and checked after each child by the run loops, which stop by throwing
     * AbortException. Transient, so it starts false after deserialization.
     */
    protected transient boolean mAborted;

    protected TableConversionRunCollection(Vector<TableConversionRun> runs) {
        // Copies the given runs into this collection's own vector; the caller's vector is not
        // kept.
        mConversionRuns.addAll(runs);
    }

    /****************************************************************** Lifecycle methods **********************************************************************/
    public void initializeForContainer(TableConversionsContainer conversionsContainer) {
        mConversionsContainer = conversionsContainer;

        for (TableConversionRun conversionRun : mConversionRuns) {
            // Children are bound to this collection, not to the outer container, so their
            // callbacks reach doneWithEntry and abortedOrFailed at this level.
            conversionRun.initializeForContainer(this);
        }
    }

    public void initListOfObjectRequiringRecalculation() throws InternalServerException {
        mConversionsContainer.initListOfObjectRequiringRecalculation();
    }

    public CacheScope getCacheScope() {
        return mConversionsContainer.getCacheScope();
    }

    /**
     * Resumes each child in order while holding the global gatekeeper. Each child is rebound
     * before it resumes, because a restart may follow deserialization. After each child an abort
     * ends the loop, and a child that is itself a container is waited on before the next sibling
     * starts. Failures and aborts are logged and notified, not rethrown.
     */
    protected void restartAllPendingConversions(Vector<TableConversionRun> conversionRuns) {
        try {
            try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
                for (TableConversionRun tcr : conversionRuns) {
                    tcr.initializeForContainer(this);

                    tcr.resumePendingDuringStartup();

                    // An abort flagged while this child resumed stops the loop before any later
                    // child.
                    if (mAborted) {
                        throw new TableConverterV2.AbortException();
                    }

                    if (tcr instanceof TableConversionsContainer) {
                        ((TableConversionsContainer) tcr).waitBeforeNextEntry();
                    }
                }
            }
        } catch (InternalServerException | RuntimeException | Error e) {
            LUIMain.sLogger.logAndNotify("Unable to restart pending table conversion: " + Util.getStackTrace(e));
        } catch (TableConverterV2.AbortException e) {
            LUIMain.sLogger.logAndNotify("Conversion aborted");
        }
    }

    /**
     * This is called to perform any derived field calculations that are still pending after the table conversion itself is completed.
     *
     * @param derivedFieldOwners -- vector holding pairs of the form (ListPath, HostedListPath). If the HostedList path is null, the container level must be
     * recalculated. Each entry is removed from the vector once processed.
     */
    public void runAllDerivedFieldCalculations(@NotNull Vector<SerializablePair<String, String>> derivedFieldOwners) {
        try {
            // Iterates over a clone because the caller's vector is trimmed inside the loop, and
            // Vector's iterator would fail if its own vector were changed during the walk.
            Vector<SerializablePair<String, String>> workingReference = (Vector<SerializablePair<String, String>>) derivedFieldOwners.clone();
            ListContainerCache containerCache = LUIMain.getListContainerCache();

            for (SerializablePair<String, String> derivedFieldOwner : workingReference) {
                ListContainer listContainer = containerCache.getEntry(mConversionsContainer.getCacheScope(), derivedFieldOwner.mFirst);
                // A container missing from the cache is skipped, but its pair is still removed
                // from the pending vector below.
                if (listContainer != null) {
                    long modificationTimestamp = 0;
                    SubscriberValuesRecalculationThread thread = null;

                    // A null second element asks for container-level recalculation, timed by the
                    // container's own timestamp.
                    if (derivedFieldOwner.mSecond == null) {
                        //container level recalculation
                        modificationTimestamp = listContainer.getmModificationTimestamp();
                        thread = new SubscriberValuesRecalculationThread(listContainer);
                    } else {
                        HostedListBase list = listContainer.getHostedList(derivedFieldOwner.mSecond);
                        if (list != null) {
                            // Takes the older of the two timestamps; a container at 500 and a list
                            // at 300 give 300.
                            modificationTimestamp = Math.min(listContainer.getmModificationTimestamp(), list.getmModificationTimestamp());
                            thread = new SubscriberValuesRecalculationThread(list);
                        }
                    }
                    if (thread != null) {
                        thread.register(false);
                        thread.runAfterBeanToModel(modificationTimestamp);
                    }
                }
                // Removing index 0 works because the clone is walked in the same order, so the
                // first entry left is always the pair just handled.
                derivedFieldOwners.remove(0);
                // Storing after each pair keeps the progress, so after a failure only the
                // unprocessed pairs remain for the retry on the next restart.
                mConversionsContainer.store();
            }
            // Reached only when every pair was handled without an exception.
            mConversionsContainer.doneWithDerivedFieldCalculations();
        } catch (RuntimeException | Error | ZXObjectStoreException | InternalServerException e) {
            LUIMain.sLogger.logAndNotify("Unable to recalculate derived field values, will retry upon next system restart. Error was: " + Util.getStackTrace(e));
        }
    }

    /****************************************** From TableConversionsContainer *************************************************/

    public void abortedOrFailed() {
        // Marks this level aborted so its run loop stops after the current child, then passes the
        // notice up to the parent.
        mAborted = true;
        mConversionsContainer.abortedOrFailed();
    }

    public void doneWithEntry(TableConversionRun tableConversionRun) throws InternalServerException {
        boolean allProcessed;
        // Removal and the emptiness test share the vector's lock, so when children finish at once
        // only one caller sees the vector become empty and reports upward.
        synchronized (mConversionRuns) {
            mConversionRuns.remove(tableConversionRun);

            allProcessed = mConversionRuns.isEmpty();
        }

        if (allProcessed) {
            mConversionsContainer.doneWithEntry(this);
        } else {
            // Persists the shortened vector, so a restart resumes only the children still pending.
            store();
        }
    }

    public void doneWithDerivedFieldCalculations() {
        //empty for this level, no need to pass anything upwards
    }

    public void store() throws InternalServerException {
        mConversionsContainer.store();
    }

    public Vector<SerializablePair<String, String>> getListOfObjectsRequiringDerivedFieldsRecalculation() throws InternalServerException {
        // Joins the children's lists in child order; returns null, not an empty vector, when no
        // child returns one, so callers must check for null.
        Vector<SerializablePair<String, String>> listOfObjects = null;
        for (TableConversionRun tcr : mConversionRuns) {
            Vector<SerializablePair<String, String>> objects = tcr.getListOfObjectsRequiringDerivedFieldsRecalculation();
            if (objects != null) {
                if (listOfObjects == null) {
                    listOfObjects = new Vector<>();
                }
                listOfObjects.addAll(objects);
            }
        }

        return listOfObjects;
    }

    /***************************************************************** Collection interface methods **********************************************************************/
    public int size() {
        // The Collection methods act on the pending vector, so size falls as children complete.
        return mConversionRuns.size();
    }

    public boolean isEmpty() {
        return mConversionRuns.isEmpty();
    }

    public boolean contains(Object o) {
        return mConversionRuns.contains(o);
    }

    @NotNull
    public Iterator<TableConversionRun> iterator() {
        // This is the vector's own iterator; the subclasses' run loops iterate over clones
        // instead, since children remove themselves during a run.
        return mConversionRuns.iterator();
    }

    @NotNull
    public Object[] toArray() {
        return mConversionRuns.toArray();
    }

    @NotNull
    public <T> T[] toArray(@NotNull T[] a) {
        return mConversionRuns.toArray(a);
    }

    public boolean add(TableConversionRun tableConversionRun) {
        return mConversionRuns.add(tableConversionRun);
    }

    public boolean remove(Object o) {
        return mConversionRuns.remove(o);
    }

    public boolean containsAll(@NotNull Collection<?> c) {
        return mConversionRuns.containsAll(c);
    }

    public boolean addAll(@NotNull Collection<? extends TableConversionRun> c) {
        return mConversionRuns.addAll(c);
    }

    public boolean removeAll(@NotNull Collection<?> c) {
        return mConversionRuns.removeAll(c);
    }

    public boolean retainAll(@NotNull Collection<?> c) {
        return mConversionRuns.retainAll(c);
    }

    public void clear() {
        mConversionRuns.clear();
    }
}
