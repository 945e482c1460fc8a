package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservDDProcessor;
import com.mitevik.lui.model.it019.ResumeSendingInfo;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.io.IOException;
import java.util.Vector;

/**
 * Base for writers that pass a send's recipients to the listserv as DDs.
 */
abstract public class RecipientsWriterBase extends ListservDDProcessor
{
    /**
     * @param pMySender the mail sender
     * @param pXML the mail job
     * @param pSendAuthorizer the user authorizing the send
     */
    protected RecipientsWriterBase (MailJobSender  pMySender,
                                    SendableMailData        pXML,
                                    User                        pSendAuthorizer,
                                    boolean                     pDoAntiVirusCheck,
                                    boolean                     pDoBackgroundDistribute)
    {
        super (pSendAuthorizer);
        mMySender       	        = pMySender;
        mJob 	                    = pXML;
        mSendAuthorizer         = pSendAuthorizer;
        // For example, prefix "AB" and ID 12 give "AB-12". A null prefix gives just "12".
        mFullJobID              = (mJob.getmIDPrefix() != null ? mJob.getmIDPrefix() + "-" : "") + mJob.getmID();
        mDoAntiVirusCheck       = pDoAntiVirusCheck;
        mDoBackgroundDistribute = pDoBackgroundDistribute;
    }

    /** The mail sender. */
    protected MailJobSender  mMySender;

    /** The mail job. */
    protected SendableMailData        mJob;

    protected User                        mSendAuthorizer;

    /**
     * A string that fully identifies the mailjob, used in the default bounce address.
     * Built from the optional ID prefix, '-' and mJob.getmID()
     */
    protected String				        mFullJobID;

    /**
     * If true then the transmitted messages are to be antivirus-checked.
     */
    protected boolean                   mDoAntiVirusCheck;

    /**
     * If true then the distribute is to be run as background process.
     */
    protected boolean                   mDoBackgroundDistribute;

    /**
     * The identifiers that are written to the listserv.
     */
    protected Vector<String>		mDDIdentifiersTO = new Vector<String>();

    /**
     * The number of valid recipients that were rejected.
     */
    protected int				mValidRecipientsRejectedCount;

    /**
     * Write the required DD's from the list of selected recipients.
     */
    abstract public String writeRecipientsDD(Integer pNumber)
            throws ListservConnection.ListservIOException,
            ListservConnection.NoListservDefinedException,
            IOException,
            MessageForUserException,
            InternalServerException,
            ExceptionAwareIterator.IteratorException,
            HostedListBase.ListNotFoundException,
            ZXObjectStoreException,
            ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException;

    /**
     * @return The sender's bounce address, or a generated one if none is specified.
     */
    protected String getDefaultBounceAddress()
    {
        String 	theBounce = mJob.getSenderBounceAddress();
        // getSenderBounceAddress must not return null here. An empty value yields
        // owner-nolist-<full job ID>-<instance ID>@<bounce host>.
        if (theBounce.isEmpty())
            theBounce = "owner-nolist-"+mFullJobID + "-" + LUIMain.getInstanceID() + "@" +
                        getHostNameForEMailAddress(mUserHubSettings.getmBounceConnectionInfo().mExternalHost);
        return theBounce;
    }

    /** Returns the identifiers written to the listserv. */
    public Vector<String> getmDDIdentifiersTO() { return mDDIdentifiersTO; }

    /**
     * @return The number of rejected valid recipients.
     */
    public int getmValidRecipientsRejectedCount() { return mValidRecipientsRejectedCount; }

    public boolean isSignForDKIM()
    {
        return mUserHubSettings.isSignForDKIM (mJob.isSenderUseCustomDKIMSetting(),
                mJob.isSenderSignForDKIM());
    }

    public void validateDKIM()
            throws ListservConnection.ListservIOException,
            ListservConnection.BadListservCommandException,
            ListservConnection.MissingListservPasswordException,
            ListservConnection.BadListservPasswordException,
            InternalServerException,
            ListservConnection.NoListservDefinedException,
            MessageForUserException
    {
        // Only mail-job sends are DKIM-validated. Other types return without checking.
        if (mMySender.getType().mForMailJob)
            try
            {
                mUserHubSettings.validateDKIM (
                        mSendConnection, getRecipientsForDKIMValidate(), mJob.getSenderAddress(),
                        mJob.isSenderUseCustomDKIMSetting(),
                        mJob.isSenderSignForDKIM());
            }
            catch (CacheScopeHubSettings.DKIMValidationException dkimve)
            { throw new MessageForUserException (dkimve.getMessageKey(), new String[] { dkimve.getMergeValue() }); }
    }

    abstract protected RecipientsBase getRecipientsForDKIMValidate();

    /**
     * By default a writer has no resume info and no staggered sending. The matching getters throw
     * unless overridden, so callers check the has-methods first.
     */
    public boolean hasResumeSendingInfo() { return false; }

    public ResumeSendingInfo getmResumeSendingInfo()
    {
        throw new UnsupportedOperationException();
    }

    public void completeResumeSendingInfoAndSetIntoJob() throws IOException, ZXObjectStoreException
    {
        throw new UnsupportedOperationException();
    }

    public void deleteResumeSendingInfo() { throw new UnsupportedOperationException(); }

    public boolean hasStaggeredSendingSettings() { return false; }

    public int getStaggeredWaitTime() { throw new UnsupportedOperationException(); }

    static public final int MAX_XDFN_LINE_LENGTH = 800;

    static public String getHostNameForEMailAddress(String pExternalHost)
    {
        if (NetUtil.isValidIPAddress(pExternalHost))
            return "[" + pExternalHost + "]";
        else
            return pExternalHost;
    }
}
