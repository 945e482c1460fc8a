/*
 * Turns a LISTSERV-backed list into a standard recipient list. apply deletes the list at LISTSERV
 * through a postmaster connection, removes its registered name from the main database, and then
 * sets up the recipient-list table wrapper on the converted model. convertSubscriberValues
 * rewrites each subscriber row from the LISTSERV system-column layout to the standard one and cuts
 * off the leading user columns. LISTSERV failures are logged and reported without stopping the
 * conversion, while SQL failures abort it.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.RecipientsListTableWrapper;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservConnection.BadListservPasswordException;
import com.mitevik.lui.model.ListservConnection.ListservIOException;
import com.mitevik.lui.model.ListservConnection.MissingListservPasswordException;
import com.mitevik.lui.model.ListservConnection.NoListservDefinedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.http.HttpSession;

public class HostedObjectConversionStepLSVColumnsToStandardColumns extends HostedObjectConversionStepBase
{
    private static final long serialVersionUID = -5212701249628511070L;
    /**
     * Reported as the old object of the chain, and used in apply for the owner, the sequence
     * number and the container of the list being removed.
     */
    public HostedListservList mOriginalList;
    @Override
    protected HostedObjectBase getOldHostedObjectInternal()
    {
        return this.mOriginalList;
    }
    @Override
    protected void convertSubscriberValues(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
    {
        Object[] oldSystemValues = tobeConvertedDbValues.mSystemValues;
        String optionsValue = (String) oldSystemValues[2];
        // A missing options string is read as "no options", which the no-mail rule below treats as
        // no-mail.
        ListservListSubscriberOptions options = optionsValue == null ? null : new ListservListSubscriberOptions(optionsValue);
        tobeConvertedDbValues.mSystemValues = new Object[RecipientsListTableWrapper.DB_TABLE_SYSTEM_COLS.length];
        tobeConvertedDbValues.mSystemValues[0] = oldSystemValues[0];
        tobeConvertedDbValues.mSystemValues[1] = oldSystemValues[3];
        tobeConvertedDbValues.mSystemValues[2] = oldSystemValues[5];
        tobeConvertedDbValues.mSystemValues[3] = oldSystemValues[6];
        // False only when options exist and their no-mail flag is off; missing options count as
        // no-mail.
        tobeConvertedDbValues.mSystemValues[4] = options == null || options.ismNoMail() ? true : false;
        tobeConvertedDbValues.mSystemValues[5] = oldSystemValues[7];
        // Keeps user values from the offset to the end. For example, offset 2 with 5 values keeps
        // the values at indexes 2, 3 and 4. The offset must have been set through
        // addOldListUserColumnsOffset, because the Integer is unboxed here.
        tobeConvertedDbValues.mUserValues = Arrays.copyOfRange(tobeConvertedDbValues.mUserValues, conversionParameters.mOldListUserColumnsOffset, tobeConvertedDbValues.mUserValues.length);
    }
    @Override
    protected void apply(HostedObjectBase modelToWorkWith, HttpSession session) throws InternalServerException
    {
        // Try-with-resources closes the connection; the explicit commit is what makes the name
        // removal persist before the connection is closed.
        try (Connection mainDBConn = LUIMain.getMainDBConnection())
        {
            ListservConnection postmasterConnection = new ListservConnection(
                new CacheScopeHubSettings(this.mOriginalList.getmOwner()).getListAdminConnection(),
                ListservConnection.ConnectionType.POSTMASTER);
            // If the LISTSERV deletion throws, the unregister and the commit are skipped, the
            // problem is only logged and notified, and the method still goes on to rebuild the
            // table wrapper.
            this.mOriginalList.deleteListAtListserv(postmasterConnection);
            HostedListservListNamesTable.get().unregisterListName(this.mOriginalList.getmSeqNo(), this.mOriginalList.getListContainerSeqNo(), mainDBConn);
            mainDBConn.commit();
        }
        catch (NoListservDefinedException
            | MissingListservPasswordException
            | ZXListHeaderNotAcceptedByLISTSERVException
            | BadListservPasswordException
            | ListservIOException exep)
        {
            // The notification tells the operator to delete the list by hand at LISTSERV, because
            // the list header remains there.
            LUIMain.sLogger
                .logAndNotify(
                    this.mOriginalList,
                    "LISTSERV problem encountered while performing HLL deletion.\r\nDue to this, the list header still is present at LISTSERV while LISTSERV Maestro proceeded deleting the list.\r\nPlease delete the list manually at LISTSERV.\r\nProblem was:\r\n" + Util.getStackTrace(exep));
        }
        catch (SQLException exep)
        {
            // A database failure ends the conversion here, before the model's table wrapper is
            // touched.
            throw new InternalServerException("Unable to complete list conversion", exep);
        }
        // The target model must already be a HostedRecipientList; any other type throws
        // ClassCastException.
        HostedRecipientList newList = (HostedRecipientList) modelToWorkWith;
        // The wrapper has to be defined first, because the next lines read it through
        // getmTableWrapper.
        newList.defineTableWrapper();
        ListContainer listContainer = modelToWorkWith.getListContainer();
        modelToWorkWith.getmTableWrapper().initWrapper(listContainer.getSeqNo(), listContainer.getmUserColumns());
    }
    @Override
    protected boolean checkRequireTableAndSubscriberValueConversion()
    {
        return true;
    }
    /**
     * Nothing to do, matching checkIfAlterTableRequired returning false.
     */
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
