/*
 * Yields, for each recipient, the month and day of the recipient's subscribe time as seen in a
 * configured time zone, for use in string comparisons. The time zone id string is the only
 * persistent state; the ZoneId built from it is cached lazily in a transient field, so it is
 * rebuilt on first use after construction, copying or deserialization. getResult reads the
 * subscribe-time system merge value as epoch milliseconds, places it in that zone and passes month
 * and day to HostedListDayConditionViewData.getMonthDayAsOperand. The operand takes no parameters,
 * and validation adds nothing. The static helpers parse month and day back out of a month-day
 * string.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.actions2.HostedListDayConditionViewData;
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

public class HostedRecipientConditionSubscribeAnniversaryDayOperand
extends HostedRecipientConditionOperandBase
{
    private static final long serialVersionUID = 6427735482666196219L;

    /**
     * Kept as a string so it is serialized; the resolved ZoneId is not.
     */
    private final String mTimeZoneId;

    /**
     * Null after construction and after deserialization; getZoneId fills it on first use.
     */
    private transient ZoneId mZoneId;

    public HostedRecipientConditionSubscribeAnniversaryDayOperand(
        String timeZoneId
    )
    {
        // The id is not checked here; an id that TimeZone cannot recognise resolves to GMT later
        // instead of failing.
        this.mTimeZoneId = timeZoneId;
    }

    public HostedRecipientConditionSubscribeAnniversaryDayOperand(
        HostedRecipientConditionSubscribeAnniversaryDayOperand other
    )
    {
        // Only the id is copied, so the copy resolves its own ZoneId on first use.
        this(
            other.mTimeZoneId
        );
    }

    @Override
    public boolean isCompatibleWithNumbers(
        UserColumns userColumns
    )
    {
        return false;
    }

    @Override
    public boolean isCompatibleWithStrings(
        UserColumns userColumns
    )
    {
        // Of the three type checks, only the string check answers true; the number and boolean
        // checks both answer false.
        return true;
    }

    @Override
    public boolean isCompatibleWithBooleans(
        UserColumns userColumns
    )
    {
        return false;
    }

    @Override
    public boolean isConstantValue()
    {
        // The value depends on each recipient's subscribe time, so it is never a constant.
        return false;
    }

    @Override
    public ActionErrors validateAndPopulate(
        CacheScope cacheScope,
        UserColumns userColumns,
        DatasetMembersSource datasetMembersSource,
        boolean isHeader,
        String listKey,
        ParameterList userParameterList
    )
        throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException
    {
        // There are no parameters to check or fill in, so this always reports no errors.
        return null;
    }

    @Override
    public boolean hasParameters(
        String parameterNamePrefix,
        String datasetName
    )
    {
        return false;
    }

    @Override
    public boolean hasIncompleteParameters(
        HostedRecipientConditionTreeParameterList globalParameterList
    )
    {
        return false;
    }

    private ZoneId getZoneId()
    {
        // This is not synchronized, so concurrent first calls may each build the ZoneId, but they
        // build it from the same id.
        if (mZoneId == null)
        {
            mZoneId = TimeZone.getTimeZone(mTimeZoneId).toZoneId();
        }
        return mZoneId;
    }

    @Override
    public Object getResult(
        CacheScope cacheScope,
        UserColumns userColumns,
        SendableHostedRecipient sendableHostedRecipient,
        int[] selectedUserColumnIndexes,
        ListSubscriptionStateCache listSubscriptionStateCache,
        Connection conn,
        ListservListTopics listservListTopics
    )
        throws InternalServerException, ZXObjectStoreException, SQLException
    {
        final ZoneId zoneId = getZoneId();
        // The merge value must be a boxed Long of epoch milliseconds, or the unboxing cast fails.
        // For example, 0 ms in UTC is January 1, giving month 1 and day 1, while the same instant
        // in America/New_York is December 31, so the anniversary day depends on the zone.
        final ZonedDateTime subscribeTime = ZonedDateTime.ofInstant(
            Instant.ofEpochMilli(
                (long) sendableHostedRecipient.getSystemMergeValue(
                    SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME.ordinal()
                )
            ),
            zoneId
        );

        return HostedListDayConditionViewData.getMonthDayAsOperand(subscribeTime.getMonthValue(), subscribeTime.getDayOfMonth(), true);
    }

    public static int getMonthValue(
        final String idoperand
        )
    {
        // Reads the month from the first two characters, so "03-15" gives 3. Input shorter than
        // two characters throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        return Integer.parseInt(idoperand.substring(0, 2));
    }

    public static int getDayValue(
        final String idoperand
        )
    {
        // Reads the day from index 3 onward, skipping the separator at index 2, so "03-15" gives
        // 15.
        return Integer.parseInt(idoperand.substring(3));
    }

    @Override
    public String getCompareAttribute(
        UserColumns userColumns
    )
    {
        return "subscribeAnniversaryDay";
    }

    @Override
    public String getDisplayText(
        UserColumns userColumns,
        ParameterList globalParameterList,
        ResourceBundle resourceBundle
    )
    {
        return resourceBundle.getString("targetGroups.msg.conditionDescription.operandType.subscribeDay");
    }

    @Override
    public String getLogicMergeValue(
        UserColumns userColumns,
        ParameterList userParameterList
    )
    {
        // A fixed placeholder is used in the logic text, because the value exists only per
        // recipient.
        return "[subscribe anniversary day]";
    }

}
