/*
 * Keeps, for one data provider, a table from generated merge field names to processors that turn
 * that provider's per-recipient data into merge values. Adding a processor reuses the name of any
 * logically equal processor already stored, so equal fields share one name. For each recipient,
 * getForRecipient delegates to the wrapped provider, and getMergeValueForField turns the result
 * into one field's value.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.function.Supplier;

/**
 * Wrapper for RecipientSpecificDataProvider that keeps list of fields that it creates.
 * Fields that are equal should not be duplicated.
 * 
 * Basically this class is hashtable of RecipientSpecificDataToMergeValueProcessor objects.
 */
public class RecipientSpecificDataProviderWrapper extends Hashtable<String, RecipientSpecificDataToMergeValueProcessor>
{
	private final RecipientSpecificDataProviderBase mRecipientSpecificProvider;

	public RecipientSpecificDataProviderWrapper(RecipientSpecificDataProviderBase recipientSpecificProvider)
	{
		super();
		mRecipientSpecificProvider = recipientSpecificProvider;
	}

	public RecipientSpecificData getForRecipient(SendableMailData mailData, int recipientOrdinalNumber, MergeDataSupplier recipient, String mergeFieldName, Connection db) throws InternalServerException, MessageForUserException
	{
		return mRecipientSpecificProvider.getForRecipient(mailData, recipientOrdinalNumber, recipient, mergeFieldName, db);
	}

	public Iterator<String> getFieldNames()
	{
		return keySet().iterator();
	}

	/**
	 * Returns null for a name with no processor; otherwise the processor alone derives the value
	 * from the given data.
	 */
	public String getMergeValueForField(String fieldName, RecipientSpecificData recipientSpecificData)
	{
		RecipientSpecificDataToMergeValueProcessor processor = get(fieldName);
		if (processor == null)
		{
			return null;
		}
		return processor.getProcessedMergeValue(recipientSpecificData);
	}

	/**
	 * @return assigned name
	 */
	public String addProcessor(
		@NotNull RecipientSpecificDataToMergeValueProcessor processor, 
		@NotNull Supplier<String> mergeFieldNameGenerator)
	{
		// Linear scan using isLogicallyEqualProcessor. Hashtable gives no iteration order, so if
		// several stored processors equal the new one, which name comes back is not fixed.
		for (Iterator<String> iterator = getFieldNames(); iterator.hasNext();)
		{
			String key = iterator.next();
			boolean isDuplicate = get(key).isLogicallyEqualProcessor(processor);
			if (isDuplicate)
			{
				return key;
			}
		}
		
		// add new field
		String newMergeFieldName = mergeFieldNameGenerator.get();
		// The generator is called only when no equal processor exists. Hashtable rejects null, so
		// a null name throws NullPointerException, and a name already in the table replaces its
		// processor.
		put(newMergeFieldName, processor);
		return newMergeFieldName;
	}
}
