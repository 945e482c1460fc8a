/*
 * Supplies a recipient's subscribe time as a condition operand by returning the subscribe-time
 * system merge value unchanged. Its answers are all fixed: the number, string and boolean
 * compatibility checks all answer false, it is never constant, and it has no parameters, so
 * validation reports no errors. Because the class has no fields, both constructors yield
 * equivalent objects.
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
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionSubscribeTimeOperand
    extends HostedRecipientConditionOperandBase
{
    private static final long serialVersionUID = 1897162305870453262L;

    public HostedRecipientConditionSubscribeTimeOperand()
    {
    }

    public HostedRecipientConditionSubscribeTimeOperand(
        HostedRecipientConditionSubscribeTimeOperand other
    )
    {
        // There is no state to copy from the other operand.
        this();
    }

    /**
     * All three type checks below answer false.
     */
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
        return false;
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
        // The value is read per recipient, so it is never constant.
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
        // There is nothing to validate or fill in, so this always reports no errors.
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

    @Override
    public Object getResult(
        CacheScope cacheScope,
        UserColumns userColumns,
        SendableHostedRecipient sendableHostedRecipient,
        int[] selectedUserColumnIndexes,
        ListSubscriptionStateCache listSubscriptionStateCache,
        Connection connection,
        ListservListTopics listservListTopics
    )
        throws InternalServerException, ZXObjectStoreException, SQLException
    {
        // The raw merge value is returned as is, with no zone conversion. The anniversary-day
        // operand instead turns the same value into a month and day.
        return sendableHostedRecipient.getSystemMergeValue(
            SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME.ordinal()
        );
    }

    @Override
    public String getCompareAttribute(
        UserColumns userColumns
    )
    {
        // This key identifies the operand when comparing attributes and does not depend on the
        // columns.
        return "subscribeTime";
    }

    @Override
    public String getDisplayText(
        UserColumns userColumns,
        ParameterList globalParameterList,
        ResourceBundle resourceBundle
    )
    {
        // The description is a single localized string with no placeholders.
        return resourceBundle.getString("targetGroups.msg.conditionDescription.operandType.subscribeTime");
    }

    @Override
    public String getLogicMergeValue(
        UserColumns userColumns,
        ParameterList userParameterList
    )
    {
        return "[subscribe time]";
    }
}
