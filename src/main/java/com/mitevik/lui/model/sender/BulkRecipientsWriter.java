/*
 * Builds the delivery data for a bulk send and returns the command that distributes it. The first
 * part lists every recipient address that is not on the sender's suppression list, and the second
 * part holds the To header. Recipients come from either list recipients or job-response
 * recipients, both kept as one SendableRecipientsList. Suppressed addresses are counted and, for
 * mail-job senders, recorded as rejections and logged. An abort or a recipient-source error ends
 * the call with null.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.RejectionReason;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsList;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class BulkRecipientsWriter
        extends RecipientsWriterBase
{

    /**
     * Set once by either constructor, so the rest of the class works only through the shared
     * SendableRecipientsList type.
     */
    private SendableRecipientsList mRecipients;

    
    public BulkRecipientsWriter(MailJobSender mySender, SendableMailData sendable, ListRecipients recipients, User sendAuthorizer, boolean atLeastOneListExpandIncludesWarmedList, boolean foreground)
    {
        super(mySender, sendable, sendAuthorizer, atLeastOneListExpandIncludesWarmedList, foreground);
        mRecipients = recipients;
    }
    

    public BulkRecipientsWriter(MailJobSender mySender, SendableMailData sendable, JobResponseRecipients recipients, User sendAuthorizer, boolean atLeastOneListExpandIncludesWarmedList, boolean foreground)
    {
        super(mySender, sendable, sendAuthorizer, atLeastOneListExpandIncludesWarmedList, foreground);
        mRecipients = recipients;
    }

    @Override
    protected RecipientsBase getRecipientsForDKIMValidate()
    {
        // The cast assumes the stored list is also a RecipientsBase; a list that is not would
        // throw ClassCastException here.
        return (RecipientsBase)mRecipients;
    }

    @Override
    public String writeRecipientsDD(Integer forListID) throws ListservConnection.ListservIOException, MessageForUserException, InternalServerException,
            ExceptionAwareIterator.IteratorException, IOException, ListservConnection.NoListservDefinedException, ZXObjectStoreException,
            ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException
    {
        // Opens the part that holds only recipient lines; it is closed and its identifier added to
        // mDDIdentifiersTO after the loop.
        startNewDDPart(null);
        int suppressedCount = 0;

        // Looked up once for the send authorizer's scope, then checked against each address over
        // the single connection below.
        SuppressionList list = LUIMain.getSuppressionListCache().getListForScope(mSendAuthorizer);
        // try-with-resources closes the connection and the iterator on every exit, including the
        // early abort return.
        try (Connection con = LUIMain.getMainDBConnection();
                SendableRecipientIterator iterator = mRecipients.getRecipientsForDelivery(mSendAuthorizer, null))
        {
            while(iterator.hasNext())
            {
                // Checked before each recipient, so an abort stops partway through; returning null
                // skips closing the part and building the command.
                if (mMySender.wasAborted())
                {
                    return null;
                }
                String email = iterator.next().getAddress(); 
                if (!list.isAddressSuppressed(email, con))
                {
                    writeToDDAsISO1(email, false);
                    writeToDDAsISO1(" BSMTP", true);
                }
                else
                {
                    suppressedCount++;
                }
            }

            // Rejection bookkeeping runs only for sender types flagged for mail jobs, where mJob
            // is cast to MailJob.
            if (mMySender.getType().mForMailJob)
            {
                mValidRecipientsRejectedCount = suppressedCount;
                if (suppressedCount > 0)
                {
                    // ON_DEMAND senders add to the stored suppressed count, while other types
                    // replace it. For example, a stored 3 plus 2 suppressed now gives 5.
                    int previousCount = mMySender.getType() == MailJobSender.Type.ON_DEMAND ? ((MailJob)mJob).getRejectedRecipientsCount(RejectionReason.ADDRESS_SUPPRESSED) : 0;
                    ((MailJob)mJob).setRejectedRecipientsCount(RejectionReason.ADDRESS_SUPPRESSED, previousCount + suppressedCount);
                    LUIMain.sLogger.log(mJob, mSendAuthorizer, RejectionReason.ADDRESS_SUPPRESSED.getLogMessage(suppressedCount));
                }
            }

        }
        catch (SQLException e)
        {
            // Also wraps SQLException thrown while checking suppression, not only while
            // connecting.
            throw new InternalServerException("Unable to get database connection for suppression list check", e);
        }
        catch (SubscriberListSegment.SegmentNoLongerAvailableException
                | ListContainer.DatasetNotFoundException
                | ListOrGroupFieldsNowIncompatibleException
                | HostedListBase.ListNotFoundException
                | Recipients.ValidateBeforeSendingException
                | HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException e)
        {
            // These recipient-source failures are written with their stack trace to the job log
            // and yield null instead of propagating.
            LUIMain.sLogger.log(mJob, mSendAuthorizer, "Unable to perform BSMTP delivery, error was: \r\n" + Util.getStackTrace(e));
            return null;
        }
        // Closes the recipient part and starts a second part for the header.
        mDDIdentifiersTO.add(finishDDPart());
        startNewDDPart(null);

        // A non-null override becomes the entire To value.
        String sendHeaderOverride = mJob.getSenderToHeaderOverride();
        if (sendHeaderOverride != null)
        {
            writeToDDAsISO1("To: " + sendHeaderOverride, true);
        }
        else
        {
            writeToDDAsISO1("To: ", false);
            // The name is trimmed and, when non-empty, written in the message charset rather than
            // ISO-8859-1. For example, " Members " gives "To: Members <list@x>", and a blank name
            // gives "To: <list@x>".
            String toName = mRecipients.getBulkToFieldNamePart().trim();
            if (!toName.isEmpty())
            {
                writeToDD(toName + " ", mMySender.getmMessage().getmCharset(), false);
            }
            writeToDDAsISO1("<" + mRecipients.getBulkToFieldAddressPart() + ">", true);
        }

        // With background off, no pool letter, no antivirus and no DKIM, the result is "DISTRIBUTE
        // MAIL MAESTRO=YES BACKGROUND=NO FROM=" followed by the default bounce address.
        return "DISTRIBUTE MAIL MAESTRO=YES BACKGROUND=" + (mDoBackgroundDistribute ? "YES" : "NO") + " FROM=" + getDefaultBounceAddress()
            + (mUserHubSettings.getmPoolLetter() != null ? " POOL=" + mUserHubSettings.getmPoolLetter() : "")
            + (mDoAntiVirusCheck ? " AV=YES" : "") + (isSignForDKIM() ? " DKIM=YES" : "");
    }

}
