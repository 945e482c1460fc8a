/*
 * Refers to a user column by its index in the full column list and reads that column's value from
 * a recipient when the condition is evaluated. Type checks, data type, compare attribute and
 * display text all resolve the column definition through the UserColumns passed in on each call,
 * so the stored index must stay valid for those columns. getResult converts the raw merge value
 * according to the column type: numbers pass through, missing strings become empty, booleans come
 * from a "T" flag, suggestion lists give a Long or null, and other types give selected sequence
 * numbers. The operand is never constant, has no parameters and reports no validation errors.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionFieldOperand extends HostedRecipientConditionOperandBase {

	static final long serialVersionUID = -7766507365517873864L;

    /**
     * Index into the full column list (getFromAll), not the flat list of merge values; getResult
     * maps it to a flat position.
     */
    private int mColIndex;

    public HostedRecipientConditionFieldOperand(
        HostedRecipientConditionFieldOperand pInstanceToCopy
    ) {
        // Copies only the column index; a null source throws NullPointerException here.
        this.mColIndex = pInstanceToCopy.getmColIndex();
    }


	public HostedRecipientConditionFieldOperand()
	{
	}

    public void setColIndexAfterUserColumnsChange(int pColIndex)
    {
        // Unlike setmColIndex, this skips the petrification check and does not mark the operand as
        // changed.
        this.mColIndex = pColIndex;
    }

    @Override
    public boolean isCompatibleWithNumbers(UserColumns pColumns)
    {
        // Only LONG columns count as numeric.
        return
            pColumns.getFromAll(this.mColIndex).getmType()
            ==
            UserColumnDataType.LONG;
    }

    @Override
    public boolean isCompatibleWithStrings(UserColumns pColumns)
    {
        return
            pColumns.getFromAll(this.mColIndex).getmType()
            ==
            UserColumnDataType.STRING;
    }

    @Override
    public boolean isCompatibleWithBooleans(UserColumns pColumns)
    {
        // Left to the data type itself, so more than one column type may count as boolean.
        return pColumns.getFromAll(this.mColIndex).getmType().isBoolean();
    }

    @Override
    public boolean isConstantValue() {
        return false;
    }

    @Override
    public ActionErrors validateAndPopulate(
            CacheScope pCacheScope
        , UserColumns pColumns
        , DatasetMembersSource pNewMemberSource
        , boolean pEditQueryMode
        , String pErrorPropertyPrefix
        , ParameterList pParameterList
    ) throws InternalServerException {
        // A column reference has nothing to parse or check, so validation always succeeds.
        return null;
    }

    @Override
    public boolean hasParameters(
        String pPlaceholderOpeningTag
        , String pPlaceholderClosingTag
    )
    {
        return false;
    }

    @Override
    public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList parameterList)
    {
        return false;
    }


    @Override
    public Object getResult(
            CacheScope pCacheScope
        , UserColumns pColumns
        , SendableHostedRecipient pRecipient
        , int[] pSystemIndexes
        , ListSubscriptionStateCache pCache
        , Connection pConn
        , ListservListTopics pTopics
    )
        throws
            InternalServerException
            , ZXObjectStoreException
            , SQLException
    {
        // The column is found through its index in the full list, then its position in the flat
        // list is used to read the recipient's values and the system index table.
        UserColumnDefinition columnDefinition =
            pColumns.getFromAll(this.mColIndex);

        int indexInFlat =
            pColumns.indexOfSingle(columnDefinition);

        UserColumnDataType type = columnDefinition.getmType();

        if (type == UserColumnDataType.LONG)
        {
            // Numeric values are returned as stored, which includes null.
            return
                pRecipient
                .getMergeValue(
                    indexInFlat
                );
        }
        else
        if (type == UserColumnDataType.STRING)
        {
            Object v =
                pRecipient
                .getMergeValue(
                    indexInFlat
                );
            // A missing string value is returned as "", so string comparisons never receive null.
            if (v == null)
            {
                v = "";
            }
            return v;
        }
        else
        if (type.isBoolean())
        {
            // True only when the stored value equals "T"; any other value, including null, gives
            // false.
            return
                "T".equals(
                    pRecipient
                    .getMergeValue(
                        indexInFlat
                    )
                );
        }
        else
        if (type == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
        {
            // The flat position is translated through pSystemIndexes into a system value slot, and
            // that slot must hold a non-null Number for longValue to work.
            Number value =
                (Number)
                pRecipient
                .getSystemMergeValue(
                    pSystemIndexes[indexInFlat]
                );

            Long ret =
                value
                .longValue();

            // -1 marks "nothing selected" and becomes null; for example, a stored 7 is returned as
            // 7L and a stored -1 as null.
            if (ret.longValue() == -1)
            {
                ret = null;
            }

            return ret;
        }
        else
        {
            // multi val
            MultiValueSelectionListSource.ZSelectedValuesInfo mvcv =
                pRecipient
                .getSelectedMultiValues(
                    pColumns
                    , columnDefinition
                    , pCacheScope
                    , pConn
                );

            // Any remaining column type is read as a multi-value selection, and the selected
            // sequence numbers are returned.
            return mvcv.mSelectedSeqNos;
        }
    }


    @Override
    public UserColumnDataType getColumnDataType(UserColumns pColumns)
    {
        return pColumns.getFromAll(this.mColIndex).getmType();
    }


    @Override
    public String getCompareAttribute(UserColumns pColumns)
    {
        // Both the compare attribute and the display text are the column's name.
        return pColumns.getFromAll(this.mColIndex).getmName();
    }

    @Override
    public String getDisplayText(
            UserColumns pColumns
        , ParameterList pParameterList
        , ResourceBundle pResources
    )
    {
        return pColumns.getFromAll(this.mColIndex).getmName();
    }

    @Override
    public String getLogicMergeValue(
        UserColumns pColumns
        , ParameterList pParameterList
    )
    {
        // Null resources are accepted because getDisplayText here ignores them.
        return getDisplayText(pColumns, pParameterList, null);
    }


    /**
     * @return the mColIndex
     */
    public int getmColIndex() {
        return mColIndex;
    }


    /**
     * @param pColIndex the pColIndex to set
     */
    public void setmColIndex(int pColIndex) {
        // Throws while petrified; only a different index updates the field and marks the operand
        // as changed.
        if (this.ismPetrified())
        {
            throw new PetrificationException();
        }
        if (this.mColIndex != pColIndex)
        {
            this.mColIndex = pColIndex;
            super.setChanged(true);
        }
    }  
}
