/*
 * Submits a hosted recipient list as a LISTSERV posting. The inherited writeRecipientsDD writes
 * the list address as a probe line and as the To header, and this class supplies that address from
 * the hosted list reached through the job's recipients. Callers can also clear LISTSERV's cached
 * recipient count for the same list through the inherited send connection.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;

public class HostedListservListStandardSubmitRecipientsWriter extends ListservStandardSubmitRecipientsWriter {
	
	public HostedListservListStandardSubmitRecipientsWriter(MailJobSender pWriter, SendableMailData pRecipients, HostedRecipientListRecipients pRecipLists, User pUserData,
		boolean pDoAntiVirusCheck)
	{
		// Background distribution is always false here. The hosted recipient lists become
		// mRecipients, which both methods below cast back to HostedRecipientListRecipients.
		super(pWriter, pRecipients, pUserData, pDoAntiVirusCheck, false, pRecipLists);
	}
	
	/**
	 * Build listserv recipient list address (i.e. "list@host") for use in To-Header and Probe-Line
	 * @param pAuthorizer Needed to determine owner of list - may be list from another user if own access is delegated
	 * @return the list address
	 * @throws HostedListBase.ListNotFoundException
	 * @throws InternalServerException 
	 */
	@Override
	protected String getListAddress(CacheScope pAuthorizer) throws InternalServerException, HostedListBase.ListNotFoundException {
		HostedListBase theList = ((HostedRecipientListRecipients)this.mRecipients).getSource().getHostedList(pAuthorizer);
		// The host part is derived from the send connection's external host, so for a list named
		// NEWS and external host H the result is NEWS@ followed by the host name derived from H.
		return theList.getmName() + '@' + getHostNameForEMailAddress(mUserHubSettings.getSendConnection().mExternalHost);
	}
	
	public void flushRecipientsCountCacheAtLISTSERV() throws HostedListBase.ListNotFoundException, InternalServerException, ZXListNotFoundAtLISTSERVException, ListservConnection.ListservIOException, ListservConnection.BadListservPasswordException, ListservConnection.BadListservCommandException, ListservConnection.MissingListservPasswordException, ListservConnection.NoListservDefinedException, MessageForUserException {
		// Looks the list up for the job's owner instead of the send authorizer that getListAddress
		// receives, then flushes the count cache by the list's name.
		HostedListBase theList = ((HostedRecipientListRecipients)this.mRecipients).getSource().getHostedList(this.mRecipients.getmMyJob().getmOwner());
		super.getmSendConnection().flushRecipientsCountCache(theList.getmName());
	}
	
}
