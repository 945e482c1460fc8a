/*
 * Builds the encrypted forward-to-friend data for one recipient and returns it as string data.
 * When the mail is itself a forward, the subscriber, on-demand values and forwarding level come
 * from that forward. Otherwise they come from a hosted recipient, starting at level 1.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.ForwardToFriendData;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ForwardToFriendRecipientList;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;

public class ForwardToFriendDataProvider extends RecipientSpecificDataProviderBase
{

	public static final String DATA_PROVIDER_KEY = "ForwardToFriendDataProvider";

	public ForwardToFriendDataProvider()
	{
		super(DATA_PROVIDER_KEY);
	}

	@Override
	public RecipientSpecificData getForRecipient(SendableMailData pMail, int pReferenceArrayIndex, MergeDataSupplier pRecipient, String pSelectedVersion, Connection pConnection) throws InternalServerException
	{
		ForwardToFriendData lData;

		if (pMail instanceof ForwardToFriendMailData)
		{
			// For a forwarded mail the recipient must be a ForwardToFriendRecipient; the original
			// subscriber is kept and the level goes up by one, so a mail at level 2 produces data
			// for level 3.
			lData = new ForwardToFriendData(pMail.getmID(), pReferenceArrayIndex, pSelectedVersion, ((ForwardToFriendRecipientList.ForwardToFriendRecipient)pRecipient).getmOriginalSubscriberSeqNo(), ((ForwardToFriendMailData)pMail).getmForwardingLevel() + 1, ((ForwardToFriendMailData)pMail).getmOnDemandValues());
		}
		else
		{
			// A first-time forward needs a SendableHostedRecipient; any other recipient type fails
			// the cast with ClassCastException.
			lData = new ForwardToFriendData(pMail.getmID(), pReferenceArrayIndex, pSelectedVersion, ((SendableHostedRecipient)pRecipient).getSubscriberSeqNo(), 1, ((SendableHostedRecipient)pRecipient).getOnDemandValues());
		}

		// Only the encrypted form of the data object goes into the mail.
		return new RecipientSpecificDataString(lData.getmEncryptedData());
	}
}
