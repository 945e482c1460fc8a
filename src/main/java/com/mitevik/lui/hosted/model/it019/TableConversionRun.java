/*
 * Declares one unit of table conversion work that is bound to a parent container, run at once,
 * resumed after a restart and asked which objects need derived field recalculation. The run
 * collections implement it, so runs can nest.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.util.ResourceBundle;
import java.util.Vector;

public interface TableConversionRun {
    public void initializeForContainer(TableConversionsContainer container);

    public void runNow(ListContainer container, HostedListBase hostedList, Connection connection, MultiCompletionReporter reporter, boolean inParallel,
                       ResourceBundle table_resources, boolean disableImportRestart) throws InternalServerException;

    public void resumePendingDuringStartup() throws InternalServerException;

    /**
     * Pairs hold a list path and a hosted list path; the collection treats a null result as
     * nothing to recalculate.
     */
    public Vector<SerializablePair<String, String>> getListOfObjectsRequiringDerivedFieldsRecalculation() throws InternalServerException;
}
