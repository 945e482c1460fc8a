/*
 * Supplies each hosted recipient's subscriber sequence number as a RecipientSpecificDataString,
 * and "-1" for any other kind of recipient; the mail data, ordinal, field name and connection are
 * not used.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;

/**
 * Provides the subscriber sequence number of each hosted recipient as a string ("-1" for other recipients).
 */
public class SubscriberSeqNoDataProvider extends RecipientSpecificDataProviderBase
{
	
	/**
	 * Key handed to the base class as mKey for this provider type.
	 */
	public static final String DATA_PROVIDER_KEY = "SubscriberSeqNoDataProvider";

	public SubscriberSeqNoDataProvider()
	{
		super(DATA_PROVIDER_KEY);
	}

	@Override
	public RecipientSpecificData getForRecipient(SendableMailData mailData, int recipientOrdinalNumber, MergeDataSupplier recipient, String mergeFieldName, Connection db) throws InternalServerException
	{
		if (recipient instanceof SendableHostedRecipient)
		{
			SendableHostedRecipient hostedRecipient = (SendableHostedRecipient)recipient;
			return new RecipientSpecificDataString(String.valueOf(hostedRecipient.getSubscriberSeqNo()));
		}
		else
		{
			// Any recipient that is not a SendableHostedRecipient, null included since instanceof
			// is false for null, gets "-1".
			return new RecipientSpecificDataString("-1");
		}
	}
}
