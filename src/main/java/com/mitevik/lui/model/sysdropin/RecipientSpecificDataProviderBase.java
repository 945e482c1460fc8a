package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;

import java.sql.Connection;

/**
 * Class used to provide data for every recipient. 
 */
public abstract class RecipientSpecificDataProviderBase
{
	/** String with identification of data provider type. */
	public final String mKey;

	/**
	 * The key names the provider type; SubscriberSeqNoDataProvider, for example, passes its
	 * DATA_PROVIDER_KEY here.
	 */
	protected RecipientSpecificDataProviderBase(String key)
	{
		super();
		mKey = key;
	}

	/** Returns data that is used to generate mail for particular receiver.
	 */
	public abstract RecipientSpecificData getForRecipient(SendableMailData mailData, int recipientOrdinalNumber, MergeDataSupplier recipient, String mergeFieldName, Connection db) throws InternalServerException, MessageForUserException;
}
