/*
 * Operand that yields, for the recipient being evaluated, how many calendar years lie between the
 * recipient's subscribe time and now in a configured time zone. It takes no parameters and has
 * nothing to validate, so its only work happens in getResult, which reads the subscribe time from
 * the recipient's system merge values. The zone is built lazily from a stored ID and cached in a
 * transient field, so it is rebuilt after deserialization. Display text comes from the resource
 * bundle, while the logic merge value is fixed text.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionSubscribeAgeOperand extends HostedRecipientConditionOperandBase {

	private static final long serialVersionUID = 951195637948254699L;

	private final String mTimeZoneId;
	/**
	 * Not serialized; getZoneId rebuilds it from mTimeZoneId on first use.
	 */
	private transient ZoneId mZoneId;

	public HostedRecipientConditionSubscribeAgeOperand(String timeZoneId)
	{
		this.mTimeZoneId = timeZoneId;
	}

	public HostedRecipientConditionSubscribeAgeOperand(HostedRecipientConditionSubscribeAgeOperand pOther)
	{
		// Only the zone ID is copied; the copy builds its own ZoneId on first use.
		this(pOther.mTimeZoneId);
	}

	public boolean isCompatibleWithNumbers(UserColumns pUserColumns)
	{
		return true;
	}

	public boolean isCompatibleWithStrings(UserColumns pUserColumns)
	{
		return false;
	}

	public boolean isCompatibleWithBooleans(UserColumns pUserColumns)
	{
		return false;
	}

	public boolean isConstantValue()
	{
		return false;
	}

	/**
	 * Always succeeds, since there is no parameter or user input to check.
	 */
	public ActionErrors validateAndPopulate(CacheScope pCacheScope, UserColumns pUserColumns,DatasetMembersSource pDatasetMembersSource, boolean pForceIgnoreParameterNameIsNULL, String pFieldNamePrefix, ParameterList pParameterList)	throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException
	{
		return null;
	}

	public boolean hasParameters (String pParameterGroupName, String pParameterGroupName18)
	{
		return false;
	}

	public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList pParameterList)
	{
		return false;
	}

	private ZoneId getZoneId()
	{
		if (mZoneId == null) 
		{
			// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so an
			// unknown ID gives GMT rather than an exception.
			mZoneId = TimeZone.getTimeZone(mTimeZoneId).toZoneId();
		}
		return mZoneId;
	}

	@Override
	public Object getResult(CacheScope pCacheScope, UserColumns pUserColumns,
			SendableHostedRecipient pCurrentlyWorkedOnRecipient, int[] pPhoneOrAddressResult,
			ListSubscriptionStateCache pSubscriptionStateCache, Connection pConn, ListservListTopics pListservListTopics)
					throws InternalServerException, ZXObjectStoreException, SQLException {

		ZoneId zoneId = getZoneId();

		// The subscribe time is read as epoch milliseconds boxed in a Long.
		long subscribeTime = ((Long) pCurrentlyWorkedOnRecipient.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME.ordinal())).longValue();

		ZonedDateTime subscribeTimeZoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(subscribeTime), zoneId);
		subscribeTimeZoned = subscribeTimeZoned.withMonth(1);
		subscribeTimeZoned = subscribeTimeZoned.withDayOfMonth(1);


		ZonedDateTime currentTimezoned = ZonedDateTime.now(zoneId);
		currentTimezoned = currentTimezoned.withMonth(1);
		currentTimezoned = currentTimezoned.withDayOfMonth(1);

		// Only the year numbers are subtracted, so a recipient who subscribed on December 31 2020
		// has age 1 on January 1 2021 and age 0 on December 30 2020.
		return currentTimezoned.getYear() - subscribeTimeZoned.getYear();
	}

	public String getCompareAttribute(UserColumns pUserColumns)
	{
		// A fixed attribute, as this operand never depends on a parameter.
		return "subscribeAge";
	}


	public String getDisplayText(UserColumns pUserColumns, ParameterList pParameterList, ResourceBundle pResourceBundle)
	{
		// Needs a non-null bundle; getLogicMergeValue is overridden below, so the parent's call
		// with a null bundle never reaches this method.
		return pResourceBundle.getString("targetGroups.msg.conditionDescription.operandType.subscribeTime");
	}


	public String getLogicMergeValue(UserColumns pUserColumns, ParameterList pParameterList)
	{
		return "[subscribe years]";
	}

}
