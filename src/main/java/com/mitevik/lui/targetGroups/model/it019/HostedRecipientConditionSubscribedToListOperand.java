/*
 * Yields a recipient's subscription state, either for one list chosen by its sequence number or
 * for any list when that number is null. validateAndPopulate resolves the list's display name from
 * the dataset source and must run before getDisplayText or getLogicMergeValue can show a real
 * name. getResult asks ListSubscriptionStateCache for the state, passing the sequence number and
 * the connection. The setters refuse changes once the operand is petrified, and they set the
 * changed flag only when the value actually differs.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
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

public class HostedRecipientConditionSubscribedToListOperand
    extends HostedRecipientConditionOperandBase
{
    private static final long serialVersionUID = -9183603820230202599L;

    // if it is null the condition refers to a subscription to any list
    private String mListSeqNo;
    /**
     * Display name of the list, derived from mListSeqNo during validation rather than chosen by
     * the user.
     */
    private String mListName;

    public HostedRecipientConditionSubscribedToListOperand(
        HostedRecipientConditionSubscribedToListOperand other
    )
    {
        this.mListSeqNo = other.mListSeqNo;
        // The name is copied as is, not looked up again, so it stays whatever the source last
        // resolved.
        this.mListName = other.mListName;
    }

    public HostedRecipientConditionSubscribedToListOperand()
    {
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
        // the list name is looked up only when a particular list is selected
        if (null != mListSeqNo)
        {
            // setmListName checks petrification before comparing values, so calling this on a
            // petrified operand throws even when the name is unchanged.
            setmListName(datasetMembersSource.getListName(mListSeqNo));
        }
        else
        {
            // Clears any name left from a list chosen earlier once the condition switches to any
            // list.
            setmListName(null);
        }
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
        Connection conn,
        ListservListTopics listservListTopics
    )
        throws InternalServerException, ZXObjectStoreException, SQLException
    {
        // The recipient argument is not used here. The state comes from the cache keyed by the
        // sequence number, with null meaning any list.
        return listSubscriptionStateCache.getSubscriptionState(
            mListSeqNo,
            conn
        );
    }

    @Override
    public String getCompareAttribute(
        UserColumns userColumns
    )
    {
        // Returns the sequence number, which is null for the any-list case.
        return mListSeqNo;
    }

    @Override
    public String getDisplayText(
        UserColumns userColumns,
        ParameterList globalParameterList,
        ResourceBundle resourceBundle
    )
    {
        if (null != mListSeqNo)
        {
            // The name is wrapped in quotes and fills the first placeholder, so a list named
            // Weekly is inserted as "Weekly".
            return Util.format(
                resourceBundle.getString("targetGroups.msg.conditionDescription.operandType.subscriptionState"),
                new Object[]{"\"" + mListName + "\""}
            );
        }
        else
        {
            return resourceBundle.getString("targetGroups.msg.conditionDescription.operandType.subscribedToAnyList");
        }
    }

    @Override
    public String getLogicMergeValue(
        UserColumns userColumns,
        ParameterList userParameterList
    )
    {
        // Quotes the name resolved during validation. Unlike getDisplayText, this does not branch
        // on the any-list case.
        return "\"" + mListName + "\"";
    }

    // ---------------------------------------------------------------------------------
    // Boring data-set access part
    // ---------------------------------------------------------------------------------

    public synchronized String getmListSeqNo()
    {
        return mListSeqNo;
    }

    public void setmListSeqNo(
        String listSeqNo
    )
    {
        // A petrified operand rejects every call, even one that would not change the value.
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // Null-safe equality, so setting the same value, including null over null, leaves the
        // changed flag alone.
        if (!Util.areObjectsEqual(mListSeqNo, listSeqNo))
        {
            this.mListSeqNo = listSeqNo;
            setChanged(true);
        }
    }

    public synchronized String getmListName()
    {
        return mListName;
    }

    public synchronized void setmListName(
        String listName
    )
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // The same pattern as setmListSeqNo: the petrification check comes first, then the changed
        // flag is set only on a real change.
        if (!Util.areObjectsEqual(this.mListName, listName))
        {
            this.mListName = listName;
            setChanged(true);
        }
    }

}
