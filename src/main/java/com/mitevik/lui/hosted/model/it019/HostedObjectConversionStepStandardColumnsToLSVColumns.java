/*
 * Turns a standard recipient list into a LISTSERV-backed list. apply registers the new LISTSERV
 * list name for the model in the main database, sets the name column indexes on the model, and
 * sets up the LISTSERV table wrapper. convertSubscriberValues rebuilds each subscriber row in the
 * LISTSERV system-column layout, using the system-column offset from ZParameters and default
 * subscriber options. Neither a table alteration nor any LISTSERV call happens in this step.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListservListTableWrapper;
import com.mitevik.lui.model.ScopeLevelListservConnector;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class HostedObjectConversionStepStandardColumnsToLSVColumns extends HostedObjectConversionStepBase
{
    private static final long serialVersionUID = -5212701249628511070L;
    /**
     * Reported as the old object of the chain; apply reads its owner to find the LISTSERV
     * connector.
     */
    public HostedRecipientList mOriginalList;
    /**
     * Template options that every converted subscriber starts from.
     */
    private ListservListSubscriberOptions mDefaultSubscriberOptions;
    private String mNameOfNewList;
    private String mNameSuffixForNewList;
    private int[] mNameColumnIndexes;
    @Override
    protected HostedObjectBase getOldHostedObjectInternal()
    {
        return this.mOriginalList;
    }
    @Override
    protected void convertSubscriberValues(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
    {
        Object[] oldSystemValues = tobeConvertedDbValues.mSystemValues;
        // Each subscriber starts from a clone of the defaults, and only its no-mail setting is
        // then changed.
        ListservListSubscriberOptions options = (ListservListSubscriberOptions) this.mDefaultSubscriberOptions.clone();
        Boolean noMail = (Boolean) oldSystemValues[conversionParameters.mOldListSystemColumnsOffset + 4];
        // A missing value (null) counts as no-mail, the same way a missing options string does in
        // the reverse conversion.
        options.setmNoMail(noMail == null || noMail.equals(Boolean.TRUE) ? true : false);
        tobeConvertedDbValues.mSystemValues = new Object[ListservListTableWrapper.DB_TABLE_SYSTEM_COLS.length];
        tobeConvertedDbValues.mSystemValues[0] = oldSystemValues[conversionParameters.mOldListSystemColumnsOffset + 0];
        tobeConvertedDbValues.mSystemValues[1] = oldSystemValues[1];
        tobeConvertedDbValues.mSystemValues[2] = options.getOptionsValue();
        tobeConvertedDbValues.mSystemValues[3] = oldSystemValues[conversionParameters.mOldListSystemColumnsOffset + 1];
        tobeConvertedDbValues.mSystemValues[4] = oldSystemValues[3];
        tobeConvertedDbValues.mSystemValues[5] = oldSystemValues[conversionParameters.mOldListSystemColumnsOffset + 2];
        tobeConvertedDbValues.mSystemValues[6] = oldSystemValues[conversionParameters.mOldListSystemColumnsOffset + 3];
        tobeConvertedDbValues.mSystemValues[7] = oldSystemValues[conversionParameters.mOldListSystemColumnsOffset + 5];
    }
    @Override
    protected void apply(HostedObjectBase modelToWorkWith, HttpSession session) throws InternalServerException
    {
        // Only the name registration is committed here; an SQL failure throws
        // InternalServerException before the model is changed.
        try (Connection mainDBConn = LUIMain.getMainDBConnection())
        {
            ScopeLevelListservConnector connector = ScopeLevelListservConnector.getConnector(this.mOriginalList.getmOwner());
            // The list name is registered under the host of the owner's list-admin connection.
            String listservHost = connector.getmScopeHubSettings().getListAdminConnection().mHost;
            String listName = HostedListservList.getLISTSERVListName(this.mNameOfNewList, this.mNameSuffixForNewList);
            HostedListservListNamesTable.get().registerListName(listservHost, listName, modelToWorkWith.getmSeqNo(), modelToWorkWith.getListContainerSeqNo(), false, modelToWorkWith.getmOwner(), mainDBConn);
            mainDBConn.commit();
        }
        catch (SQLException exep)
        {
            throw new InternalServerException("Unable to complete list conversion", exep);
        }
        // The target model must already be a HostedListservList, or the cast throws
        // ClassCastException.
        HostedListservList newList = (HostedListservList) modelToWorkWith;
        newList.convertObjectNewNameColumnIndexes(this.mNameColumnIndexes);
        // The wrapper is defined before initWrapper, which reads it through getmTableWrapper.
        newList.defineTableWrapper();
        ListContainer listContainer = newList.getListContainer();
        modelToWorkWith.getmTableWrapper().initWrapper(listContainer.getSeqNo(), listContainer.getmUserColumns());
    }
    @Override
    protected boolean checkRequireTableAndSubscriberValueConversion()
    {
        return true;
    }
    @Override
    public void alterTable(
        HostedObjectBase modelToWorkWith,
        String columnNamePrefix,
        String columnDataPrefix,
        ZTableConversionInfo conversionInfo)
    {
    }
    @Override
    protected boolean checkIfAlterTableRequired()
    {
        return false;
    }
}
