package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappingDefinition;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappings;
import com.mitevik.lui.hosted.model.it030.ModificationType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportCounter;
import com.mitevik.lui.hosted.model.it030.SubscriberImportDetailCounter;
import com.mitevik.lui.hosted.model.it030.SubscriberImportDetailType;
import com.mitevik.lui.hosted.model.it030.SubscriberImportFieldErrorCounter;
import com.mitevik.lui.hosted.model.it030.SubscriberImportRowErrorCounter;
import com.mitevik.lui.hosted.model.it030.SubscriberImportRowErrorType;
import com.mitevik.lui.recipients.model.it019.PLOContainer;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Counters for one subscriber import, linked as a tree. TOTAL has VALID and NOT_PROCESSED as
 * children. VALID has INSERTED, UPDATED and, in the REMOVE and FULL_SYNCHRONIZE modes, REMOVED;
 * a row that passes a READ_ONLY check counts in VALID itself.
 * Every row error and field error counter hangs under NOT_PROCESSED.
 */
public class SubscriberUploadResults
{
	private EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> mDetailCounters = new EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter>(SubscriberImportDetailType.class);
	private EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter> mRowErrorCounters = new EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter>(SubscriberImportRowErrorType.class);
	private Hashtable<String, SubscriberImportFieldErrorCounter> mFieldErrorCounters = new Hashtable<String, SubscriberImportFieldErrorCounter>();
	public final String mImportTargetTypeKeySuffix;

	/**
	 * Creates the detail, row error and field error counters for a subscriber import.
	 * @param aColumnMappings defines which field errors can occur (for which mapped user columns)
	 * @param aImportTargetType the type of hosted object we are importing
	 * @param aModificationType the type of import requested by the user
	 */
	public SubscriberUploadResults(ImportColumnMappings aColumnMappings,
								   ImportTargetType aImportTargetType,
								   ModificationType aModificationType)
	{
		// ".list" for a LIST target and ".container" for any other. It is appended to resource
		// keys, so both key variants must exist in the bundle.
		mImportTargetTypeKeySuffix = getImportTargetTypeKeySuffix((aImportTargetType == ImportTargetType.LIST));

		final SubscriberImportDetailCounter totalCounter =
				new SubscriberImportDetailCounter(SubscriberImportDetailType.TOTAL, null);
		// Each counter is stored under its own detail type. A parent must be built before the
		// children passed to it.
		mDetailCounters.put(totalCounter.mDetailType, totalCounter);

		final SubscriberImportDetailCounter validCounter =
				new SubscriberImportDetailCounter(SubscriberImportDetailType.VALID, totalCounter);
		mDetailCounters.put(validCounter.mDetailType, validCounter);

		final SubscriberImportDetailCounter insertedCounter =
				new SubscriberImportDetailCounter(SubscriberImportDetailType.INSERTED, validCounter);
		mDetailCounters.put(insertedCounter.mDetailType, insertedCounter);

		final SubscriberImportDetailCounter updatedCounter =
				new SubscriberImportDetailCounter(SubscriberImportDetailType.UPDATED, validCounter);
		mDetailCounters.put(updatedCounter.mDetailType, updatedCounter);

		// The valid counter is the parent of the removed counter only for the "REMOVE" and "FULL_SYNCHRONIZE" modes.
		final SubscriberImportDetailCounter removedCounter =
				new SubscriberImportDetailCounter(SubscriberImportDetailType.REMOVED,
												  (aModificationType == ModificationType.REMOVE || aModificationType == ModificationType.FULL_SYNCHRONIZE) ? validCounter : null);
		// In other modes REMOVED is created with no parent.
		mDetailCounters.put(removedCounter.mDetailType, removedCounter);

		final SubscriberImportDetailCounter notProcessedCounter =
				new SubscriberImportDetailCounter(SubscriberImportDetailType.NOT_PROCESSED, totalCounter);
		mDetailCounters.put(notProcessedCounter.mDetailType, notProcessedCounter);

		// There is one row error counter per enum constant, all present even at zero. So
		// getRowErrorCounter returns null only for a null type.
		for (SubscriberImportRowErrorType errType : SubscriberImportRowErrorType.values())
		{
			mRowErrorCounters.put(errType, new SubscriberImportRowErrorCounter(errType, notProcessedCounter));
		}
		for (ImportColumnMappingDefinition columnMapping : aColumnMappings)
		{
			int userColumnIndex = columnMapping.getUserColumnIndex();
			// Only mappings with a user column index get a field error counter, so
			// getFieldErrorCounter returns null for unmapped fields. If two mappings share a name,
			// the later counter replaces the earlier one.
			if (userColumnIndex > -1)
			{
				String fieldName = columnMapping.getmName();
				UserColumnDataType userColumnDataType =
						aColumnMappings.getmUserColumns().getFromAll(userColumnIndex).getmType();
				mFieldErrorCounters.put(fieldName,
										new SubscriberImportFieldErrorCounter(fieldName, userColumnDataType, notProcessedCounter));
			}
		}
	}

	public SubscriberImportDetailCounter getDetailCounter(SubscriberImportDetailType aType)
	{
		return mDetailCounters.get(aType);
	}

	public EnumMap<SubscriberImportDetailType, SubscriberImportDetailCounter> getDetailCounters()
	{
		return mDetailCounters;
	}

	public SubscriberImportRowErrorCounter getRowErrorCounter(SubscriberImportRowErrorType aTypeInt)
	{
		return mRowErrorCounters.get(aTypeInt);
	}

	public EnumMap<SubscriberImportRowErrorType, SubscriberImportRowErrorCounter> getRowErrorCounters()
	{
		return mRowErrorCounters;
	}

	public SubscriberImportFieldErrorCounter getFieldErrorCounter(String aFieldName)
	{
		return mFieldErrorCounters.get(aFieldName);
	}

	public Hashtable<String, SubscriberImportFieldErrorCounter> getFieldErrorCounters()
	{
		return mFieldErrorCounters;
	}

	/**
	 * Returns the errors (row errors and field errors) that occured during import
	 */
	public synchronized ActionErrors getErrors(NumberFormat aNumberFormat)
	{
		// Row errors come out in enum declaration order (EnumMap) and field errors in name order
		// (TreeSet). Zero counts are skipped. A count of 1 uses the "One" key with no number
		// argument. For example, 3 failures in field "email" give the failureInField key with
		// arguments "email" and "3".
		ActionErrors errors = new ActionErrors();
		for (SubscriberImportRowErrorType rowError : mRowErrorCounters.keySet())
		{
			long error = mRowErrorCounters.get(rowError).getCount();
			if (error < 1)
			{
				continue;
			}
			String key = SubscriberUploadResults.getRowErrorKey(rowError, error, mImportTargetTypeKeySuffix);
			if (error == 1)
			{
				errors.add("errors", new ActionError(key));
			}
			else
			{
				errors.add("errors", new ActionError(key, aNumberFormat.format(error)));
			}
		}
		for (String fieldName : new TreeSet<String>(mFieldErrorCounters.keySet()))
		{
			long missingFields = mFieldErrorCounters.get(fieldName).getCount();
			if (missingFields < 1)
			{
				continue;
			}
			String key = getFieldErrorKey(missingFields);
			if (missingFields == 1)
			{
				errors.add("errors", new ActionError(key, fieldName));
			}
			else
			{
				errors.add("errors", new ActionError(key, fieldName, aNumberFormat.format(missingFields)));
			}
		}
		return errors;
	}

	/**
	 * Returns the key for the label of the specified detail counter type
	 */
	public String getDetailsLabelKey(SubscriberImportDetailType aDetailType)
	{
		return "hosted/upload/results.label." + aDetailType.mResourceKeyPart + mImportTargetTypeKeySuffix;
	}

	/**
	 * Returns the key for the label of the specified detail counter type
	 */
	public static String getDetailsLabelKey(SubscriberImportDetailType aDetailType,
											String aImportTargetTypeKeySuffix)
	{
		return "hosted/upload/results.label." + aDetailType.mResourceKeyPart + aImportTargetTypeKeySuffix;
	}

	/**
	 * Returns the key for the specified row error type and the specified count.
	 * The returned key is suited for use with ActionErrors ("errors" property).
	 */
	public String getRowErrorKey(SubscriberImportRowErrorType aErrorType, long aCount)
	{
		return getRowErrorKey(aErrorType, aCount, mImportTargetTypeKeySuffix);
	}

	/**
	 * Returns the key for the specified row error type and the specified count.
	 * The returned key is suited for use with ActionErrors ("errors" property).
	 * @param aImportTargetTypeKeySuffix suffix indicating human-readable name of import target type
	 */
	public static String getRowErrorKey(SubscriberImportRowErrorType aErrorType,
										long aCount,
										String aImportTargetTypeKeySuffix)
	{
		StringBuilder errorKey = new StringBuilder();
		// For example, with key part "abc" and suffix ".list", count 1 gives
		// "hosted/upload/results.err.abcOne.list" and count 5 gives
		// "hosted/upload/results.err.abc.list". Any count other than 1, including 0, takes the
		// plural form.
		errorKey.append("hosted/upload/results.err.").append(aErrorType.mResourceKeyPart);
		if (aCount == 1)
		{
			errorKey.append("One");
		}
		errorKey.append(aImportTargetTypeKeySuffix);
		return errorKey.toString();
	}

	/**
	 * Returns the key for field errors with the specified count
	 * The returned key is suited for use with ActionErrors ("errors" property).
	 */
	public static String getFieldErrorKey(long aCount)
	{
		StringBuilder errorKey = new StringBuilder();
		errorKey.append("hosted/upload/results.err.failureInField");
		if (aCount == 1)
		{
			errorKey.append("One");
		}
		return errorKey.toString();
	}

	/**
	 * Returns The human-readable (and translated) text describing a field error (field error).
	 * The text will be used for import failure files for download.
	 */
	public static String getFieldErrorForDownload(String aFieldName,
												  long aOccurrences,
												  ResourceBundle aResourceBundle)
	{
		// Placeholders are swapped with plain String.replace, not MessageFormat, so the count is
		// written without grouping. Here {1} is replaced only when the count exceeds 1.
		String errorText = aResourceBundle.getString(getFieldErrorKey(aOccurrences)).replace("{0}", aFieldName);

		if (aOccurrences > 1)
		{
			errorText = errorText.replace("{1}", String.valueOf(aOccurrences));
		}

		return removeLeadingListTag(errorText);
	}

	/**
	 * Returns the human-readable (and translated) text describing a row error.
	 * The text will be used for import failure files for download.
	 */
	public static String getRowErrorDownload(SubscriberImportRowErrorType aRowErrorType,
											 String aImportTargetTypeKeySuffix,
											 long aOccurrences,
											 ResourceBundle aResourceBundle)
	{
		String errorText = aResourceBundle.getString(getRowErrorKey(aRowErrorType,
																	aOccurrences,
																	aImportTargetTypeKeySuffix));

		if (aOccurrences > 1)
		{
			// In row error texts the count sits in {0}.
			errorText = errorText.replace("{0}", String.valueOf(aOccurrences));
		}

		return removeLeadingListTag(errorText);
	}

	/**
	 * Returns a suffix that indicates a human-readable name for the specified target type of the import
	 */
	public static String getImportTargetTypeKeySuffix(boolean aImportTargetTypeIsList)
	{
		return (aImportTargetTypeIsList) ? ".list" : ".container";
	}

	/**
	 * Returns the text without a leading "&lt;li&gt;" tag
	 */
	private static String removeLeadingListTag(String aActionErrorText)
	{

		// Only one exact, case-sensitive "<li>" prefix is removed. This keeps HTML list markup out
		// of plain-text downloads.
		if (aActionErrorText.startsWith("<li>"))
		{
			return aActionErrorText.substring("<li>".length());
		}
		else
		{
			return aActionErrorText;
		}
	}

	/**
	 * Returns row error types of child counters of the specified parent counter.
	 * Only children of type SubscriberImportRowErrorCounter are counted; children
	 * of other types (e.g. SubscriberImportFieldErrorCounter.class) are ignored.
	 * The returned TreeSet is thus not necessarily of the same size as the number of child
	 * counters of the parent counter.
	 */
	public static TreeSet<SubscriberImportRowErrorType> getSortedRowErrorTypes(SubscriberImportDetailCounter aParentCounter)
	{
		// The TreeSet orders by enum declaration order, and repeated types collapse to one entry.
		TreeSet<SubscriberImportRowErrorType> errorTypes = new TreeSet<SubscriberImportRowErrorType>();
		Iterator childCounters = aParentCounter.getChildren();
		SubscriberImportCounter child;
		while (childCounters.hasNext())
		{
			child = (SubscriberImportCounter)childCounters.next();
			if (child instanceof SubscriberImportRowErrorCounter)
			{
				errorTypes.add(((SubscriberImportRowErrorCounter)child).mErrorType);
			}
		}
		return errorTypes;
	}

	/**
	 * Returns a sorted set of all SubscriberImportRowErrorType constants that are used as keys in the specified PLOContainer.
	 */
	public static TreeSet<SubscriberImportRowErrorType> getSortedRowErrorTypes(PLOContainer aPloContainer)
	{
		TreeSet<SubscriberImportRowErrorType> errorTypes = new TreeSet<SubscriberImportRowErrorType>();
		for (SubscriberImportRowErrorType rowErrType : SubscriberImportRowErrorType.values())
		{
			// The container is keyed by each constant's toString value.
			if (aPloContainer.getPLO(rowErrType.toString()) != null)
			{
				errorTypes.add(rowErrType);
			}
		}
		return errorTypes;
	}

	/**
	 * Returns field names of child counters of the specified parent counter.
	 * Only children of type SubscriberImportFieldErrorCounter are counted; children
	 * of other types (e.g. SubscriberImportRowErrorCounter.class) are ignored.
	 * The returned TreeSet is thus not necessarily of the same size as the number of child
	 * counters of the parent counter.
	 *
	 * Field names are sorted according to the default Java sort order for Strings.
	 */
	public static TreeSet<String> getSortedFieldsWithError(SubscriberImportDetailCounter aParentCounter)
	{
		TreeSet<String> sortedFieldNames = new TreeSet<String>();
		Iterator childCounters = aParentCounter.getChildren();
		SubscriberImportCounter child;
		while (childCounters.hasNext())
		{
			child = (SubscriberImportCounter)childCounters.next();
			if (child instanceof SubscriberImportFieldErrorCounter)
			{
				sortedFieldNames.add(((SubscriberImportFieldErrorCounter)child).mFieldName);
			}
		}
		return sortedFieldNames;
	}

	/**
	 * Returns a sorted set containing all keys from the specified PLOContainer.
	 */
	public static TreeSet<String> getSortedFieldsWithError(PLOContainer aPloContainer)
	{
		final TreeSet<String> sortedKeys = new TreeSet<String>();
		final Iterator keys = aPloContainer.getPLOKeys();
		while (keys.hasNext())
		{
			// Keys are cast to String, so a non-String key throws ClassCastException.
			sortedKeys.add((String)keys.next());
		}
		return sortedKeys;
	}
}
