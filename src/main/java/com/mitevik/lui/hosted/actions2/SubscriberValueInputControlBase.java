/*
 * Provides the shared behaviour of a single subscriber column input. It holds the column
 * definition and a ValueAdapter that reads and writes the column's value. It also holds a
 * SelectionListValuesCache that holds selection-list entries loaded from the global selection list
 * cache. Typed getters and setters convert between form values and the adapter's stored strings
 * and long arrays. validate normalises the value in place according to the column type and adds
 * input errors to the caller's collection instead of throwing them.
 * populateAvailableSelectionListEntries must run before the methods that read cached entries,
 * otherwise those methods get null back.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.SubscriberValueValidationType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

public abstract class SubscriberValueInputControlBase
{
	protected CacheScope mCacheScope;
	
	protected UserColumnDefinition
	                            mMyColumn;
	protected boolean           mEmailColumn;
	
	/**
	 * Every value read and write goes through this adapter, so subclasses decide where values are
	 * stored.
	 */
	protected ValueAdapter      mAdapter;

	protected SelectionListValuesCache
	                            mSelectionListValuesCache;

	protected SubscriberValueInputControlBase(
				UserColumnDefinition aMyColumn,
				boolean              aIsEmailColumn,
				CacheScope           aCacheScope,
				ValueAdapter         aAdapter,
				SelectionListValuesCache
				                     aSelectionListValuesCache
	)
	{
		mMyColumn                 = aMyColumn;
		mCacheScope               = aCacheScope;
		mAdapter                  = aAdapter;
		mSelectionListValuesCache = aSelectionListValuesCache;
		mEmailColumn              = aIsEmailColumn;
	}
	
	/**
	 * Example: a single-value suggestion list whose only available entry is its first one returns
	 * true, because that first entry is skipped before testing for more. A list with no cached
	 * entries (null iterator) also counts as empty.
	 */
	public boolean isEmptySelectionValueList()
	{
		assert mMyColumn.getmType().isSelectionListBased();

		Iterator<SelectionListEntryForUpdate>
		                                availableValues = getAvailableSelectionListEntries();

		boolean result = true;

		if (availableValues != null)
		{
			if (mMyColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST && availableValues.hasNext())
				availableValues.next();

			result = !availableValues.hasNext();
		}

		return result;
	}

	public String getNoChoiceDisplayText()
	{
		assert mMyColumn.getmType().isSelectionListBased();

		// Relies on populate having cached this list and on entry 0 being the no-choice entry.
		// Otherwise getEntries returns null or the list is empty and the call fails.
		return mSelectionListValuesCache.getEntries(mMyColumn.getmSelectionListSource().getmSelectionListSeqNo()).get(0).getmDisplayText();

	}

	public Iterator<SelectionListEntryForUpdate> getNoChoiceOnlySelectionListEntries()
	{
		SelectionListEntryForUpdate emptyValue = mSelectionListValuesCache.getEntries(mMyColumn.getmSelectionListSource().getmSelectionListSeqNo()).get(0);

		return new OneElementIterator<SelectionListEntryForUpdate>(emptyValue);
	}

	public String getMultiSelectInputSize()
	{
		assert mMyColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;

		// The size is always 6, whatever the number of entries.
		return String.valueOf(6);
	}

	public void populateAvailableSelectionListEntries()
	throws InternalServerException, SelectionListFoundDeletedException
	{
		SelectionListSource source = mMyColumn.getmSelectionListSource();

		Vector<SelectionListEntryForUpdate>
		                             cachedSelectionListEntries = mSelectionListValuesCache.getEntries(source.getmSelectionListSeqNo());

		// Entries are loaded only once per list per cache instance. Later calls reuse them, even
		// if the global list has changed.
		if (cachedSelectionListEntries == null)
		{
			DBSelectionList entry = LUIMain.getSelectionListCache().getEntry(mCacheScope, source.getmSelectionListSeqNo());

			if (entry == null)
				throw new SelectionListFoundDeletedException();

			Vector<SelectionListEntryForUpdate> values = entry.getmValues();
			mSelectionListValuesCache.addEntries(entry.getmSeqNo(), values);
		}
	}

	public Iterator<SelectionListEntryForUpdate> getAvailableSelectionListEntries()
	{
		Iterator<SelectionListEntryForUpdate> result = null;

		Vector<SelectionListEntryForUpdate>
		                            cachedSelectionListEntries = mSelectionListValuesCache.getEntries(mMyColumn.getmSelectionListSource().getmSelectionListSeqNo());

		if (cachedSelectionListEntries != null)
		{
			result = cachedSelectionListEntries.iterator();


			if (mMyColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				// Multi-value lists drop the entry with sequence number -1, which single-value
				// lists keep as their no-choice option.
				result = new FilteredIterator<SelectionListEntryForUpdate>(result, anObject -> anObject.getmSeqNo() != -1);
			}
		}


		return result;
	}

	public Boolean getBooleanValue()
	{
		// Only the exact string "T" counts as true. Null and any other value give false.
		return "T".equals(mAdapter.getValue());
	}

	public void setBooleanValue(Boolean aBooleanValue)
	{
		// The argument is unboxed, so it must not be null. It is stored as "T" or "F".
		mAdapter.setValueString(aBooleanValue ? "T" : "F");
	}

	public String getStringValue()
	{
		String str = (String) mAdapter.getValue();

		// A missing value is shown as an empty string rather than null.
		return str == null ? "" : str;
	}

	public void setStringValue(String aStringValue)
	{
		mAdapter.setValueString(aStringValue);
	}

	public void setValueNull(String aStringValue)
	{
		mAdapter.setValueString(null);
	}

	public long[] getMultiValues()
	{
		long[] value = (long[]) mAdapter.getValue();

		// A missing multi-value is returned as an empty array so callers can iterate it without
		// null checks.
		return value == null ?  new long[0] : value;
	}

	public void setMultiValues(long[] aValues)
	{
		mAdapter.setValueMulti(aValues);
	}

	public String getColumnName()
	{
		return mMyColumn.getmName();
	}

	public String getColumnDisplayName()
	{
		return mMyColumn.getmDisplayName();
	}

	public boolean isBoolean()
	{
		return mMyColumn.getmType().isBoolean();
	}

	public boolean isLong()
	{
		return mMyColumn.getmType() == UserColumnDataType.LONG;
	}

	public boolean isString()
	{
		return mMyColumn.getmType() == UserColumnDataType.STRING;
	}

	public boolean isSingleSelect()
	{
		return mMyColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST;
	}

	public boolean isMultipleSelect()
	{
		return mMyColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
	}

	public boolean isRequired()
	{
		// Example: a BOOLEAN or TRACKING_PERMISSION column is never required, even if its input
		// type is REQUIRED. Any other type is required only when its input type is REQUIRED.
		return mMyColumn.getmType() == UserColumnDataType.BOOLEAN || mMyColumn.getmType() == UserColumnDataType.TRACKING_PERMISSION ? false : mMyColumn.getmInputType() == UserColumnInputType.REQUIRED;
	}

	public void validate(SubscriberInputErrors aErrors, ListContainer aCurrentList, Connection aConnection, SubscriberValueValidationType aValueValidationType)
	throws InvalidUsageException, InternalServerException
	{
		// Derived columns are not validated or rewritten.
		if (mMyColumn.isDerivedColumn())
			return;

		UserColumnDataType type = mMyColumn.getmType();

		try
		{
			Object value = mAdapter.getValue();

			// The email check comes before any type check, so an email column is validated only as
			// an address. The trimmed address is written back.
			if (mEmailColumn)
			{
				String emailAddress = (String) value;

				if (emailAddress == null || (emailAddress = emailAddress.trim()).isEmpty())
					throw new ZXUserColumnInputValidationException(
							new SubscriberInputError(SubscriberInputErrorType.EMPTY_SUBSCRIBER_EMAIL_ADDRESS, mMyColumn.getmDisplayName()));

				if (!MailUtil.isValidMailAddress(emailAddress))
					throw new ZXUserColumnInputValidationException(
							new SubscriberInputError(SubscriberInputErrorType.INVALID_SUBSCRIBER_EMAIL_ADDRESS, emailAddress));

				mAdapter.setValueString(emailAddress);
			}
			else if (type == UserColumnDataType.LONG)
			{
				// Each branch stores the transformed value returned by the validator, so after
				// validation the adapter holds the normalised form. Types matched by no branch
				// keep their value unchanged.
				mAdapter.setValueString(UserColumnInputValidator.transformAndValidateLongValue(mMyColumn, (String)value, true));
			}
			else if (type == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				mAdapter.setValueMulti(UserColumnInputValidator.transformAndValidateMultiSelectionValue(mMyColumn, (long[])value, aCurrentList.getmOwner(), aConnection, true, true));
			}
			else if (type == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
			{
				mAdapter.setValueString(UserColumnInputValidator.transformAndValidateSingleSelectionValue(mMyColumn, (String)value, aCurrentList.getmOwner(), aConnection, true, true));
			}
			else if (type == UserColumnDataType.STRING)
			{
				// The message key prefix depends on whether the list's membership area mode is
				// MULTIPLE.
				String messagePrefix = aCurrentList.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ? "hosted/subs/list.msg.dateFormat." : "hosted/subs/sl/list.msg.dateFormat.";
				mAdapter.setValueString(UserColumnInputValidator.transformAndValidateStringValue(mMyColumn, (String)value, aCurrentList.getmCharset(), 100, true, messagePrefix, HostedUtil.getSubscriberPageBundle(aCurrentList)));
			}
			else if (type == UserColumnDataType.CONSENT_TO_TERMS && aValueValidationType != SubscriberValueValidationType.DATA_ADMIN)
			{
				mAdapter.setValueString(
						UserColumnInputValidator.transformAndValidateConsentValue(
									mMyColumn,
									(String)value,
									true,
									aValueValidationType == SubscriberValueValidationType.ADD_BY_SUBSCRIBER
						)
				);
			}
			else if (type == UserColumnDataType.BOOLEAN || type == UserColumnDataType.TRACKING_PERMISSION)
			{
				mAdapter.setValueString((String) UserColumnInputValidator.transformAndValidateBooleanValue(mMyColumn, (String)value, true));
			}
		}
		catch (ZXUserColumnInputValidationException inputExc)
		{
			// Input errors are tagged with the column name so the form can mark the field, and
			// then collected rather than thrown. Only SQL failures escape, wrapped as
			// InternalServerException.
			inputExc.mError.setmPropertyNamesForFieldMarkers(mMyColumn.getmName());
			aErrors.add(inputExc.mError);
		}
		catch (SQLException sqlExc)
		{
			throw new InternalServerException("Unable to validate column value", sqlExc);
		}
	}
	
	/**
	 * Thrown by populate when the column's selection list is no longer in the global selection
	 * list cache.
	 */
	public static class SelectionListFoundDeletedException
	extends Exception
	{
		
	}
	
	/**
	 * getValue() reads the bound column, while getValue(int) reads any column by index.
	 */
	public interface ValueAdapter
	{
		public void setValueString(String aValue);
		public void setValueMulti(long[] aValue);
		
		public Object getValue();
		public Object getValue(int aColumnIndex);
	}
	
	public interface SelectionListValuesCache
	{
		public void addEntries(String aSelectionListSeqNo, Vector<SelectionListEntryForUpdate> aEntries);
		
		public Vector<SelectionListEntryForUpdate> getEntries(String aSelectionListSeqNo);
	}
}
