package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.io.IOException;

/**
 * Writer of 'regular' *LISTSERV lists as recipients
 */
public abstract class ListservStandardSubmitRecipientsWriter extends RecipientsWriterBase  {
	
	/**
	 * Protected so subclasses can cast it to the concrete recipients type they were built with.
	 */
	protected  Recipients mRecipients;

	/**
	 * Ctr
	 * @param pWriter
	 * @param pRecipients
	 * @param pUserData
	 * @param pDoAntiVirusCheck
	 * @param pDoBackgroundDistribute
	 * @param pRecips
	 */
	protected ListservStandardSubmitRecipientsWriter(MailJobSender pWriter, SendableMailData pRecipients, User pUserData,
		boolean pDoAntiVirusCheck, boolean pDoBackgroundDistribute, Recipients pRecips)
	{
		super(pWriter, pRecipients, pUserData, pDoAntiVirusCheck, pDoBackgroundDistribute);

		this.mRecipients = pRecips;
	}

	@Override
	protected RecipientsBase getRecipientsForDKIMValidate()
	{
		return this.mRecipients;
	}

	@Override
	public String writeRecipientsDD(Integer megaJobNumber) throws ListservConnection.ListservIOException, IOException, ListservConnection.NoListservDefinedException, HostedListBase.ListNotFoundException, InternalServerException, ZXObjectStoreException 
	{
		// For listservs, use a probe-send with the recipient list address as probe line
		 startNewDDPart(null);
		 // The same address serves as both the probe line and the To header.
		 String toLine = getListAddress(this.mSendAuthorizer);
		 // Written without CRLF so that the next write completes a single line of the form
		 // "list@host PROBE".
		 this.writeToDDAsISO1(toLine, false);
		 this.writeToDDAsISO1(" PROBE", true);
		 // Only the probe part becomes a TO identifier. The To header part started next is still
		 // open when the method returns.
		 this.mDDIdentifiersTO.add(finishDDPart());
		 startNewDDPart(null);
		 this.writeToDDAsISO1("To: " + toLine, true);
		 // BACKGROUND is always NO and no FROM is given here, whatever flags the constructor
		 // received.
		 return "DISTRIBUTE POST PRE-APPROVED=YES MAESTRO=YES BACKGROUND=NO"
				  + (this.mUserHubSettings.getmPoolLetter() != null ? " POOL="+this.mUserHubSettings.getmPoolLetter() : "")
				  + (this.mDoAntiVirusCheck ? " AV=YES" : "")
				  + (isSignForDKIM() ? " DKIM=YES" : "");
	}

	/**
	 * Build listserv recipient list address (i.e. "list@host") for use in To-Header and Probe-Line
	 * @param pAuthorizer Needed to determine owner of list - may be list from another user if own access is delegated
	 * @return the list address
	 * @throws HostedListBase.ListNotFoundException
	 * @throws InternalServerException 
	 * @throws ZXObjectStoreException 
	 */
	protected abstract String getListAddress(CacheScope pAuthorizer) throws ZXObjectStoreException, InternalServerException, HostedListBase.ListNotFoundException;
}
