/*
 * Represents a constant true/false operand in a recipient condition, which can also be bound to a
 * named parameter held in the parameter-operand base class. When no parameter name is set, the
 * stored boolean drives the compare attribute, the display text (looked up in a resource bundle)
 * and the logic merge value; otherwise those calls are passed to the base class. Evaluation
 * ignores every argument and returns one of the two shared Boolean constants. The value can change
 * only while the operand is not petrified, and only a real change marks the operand as changed.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionBooleanOperand extends HostedRecipientConditionParameterOperand {

    static final long serialVersionUID = -2831828801735339679L;

    /**
     * Constant value of the operand; a freshly constructed operand holds false.
     */
    private boolean mBooleanValue;
    public static final Boolean TRUE_VALUE = Boolean.TRUE;
    public static final Boolean FALSE_VALUE = Boolean.FALSE;


    public HostedRecipientConditionBooleanOperand(
        HostedRecipientConditionBooleanOperand pInstanceToCopy
    ) {
        super(pInstanceToCopy);

        // A null source is tolerated here and leaves the value at its default of false.
        if (pInstanceToCopy != null)
        {
            this.mBooleanValue = pInstanceToCopy.mBooleanValue;
        }
    }


    public HostedRecipientConditionBooleanOperand() {
        super();
    }

    @Override
    public ActionErrors validateAndPopulate(
        CacheScope pCacheScope
        , UserColumns pColumns
        , DatasetMembersSource pNewMemberSource
        , boolean pEditQueryMode
        , String pErrorPropertyPrefix
        , ParameterList pParameterList
    )
        throws InternalServerException
    {
        // A boolean needs no parsing, so only the base class validation applies; its errors, or
        // null when there are none, are returned unchanged either way.
        ActionErrors errors = super.validateAndPopulate(pCacheScope, pColumns, pNewMemberSource, pEditQueryMode, pErrorPropertyPrefix, pParameterList);

        if (errors != null)
        {
            return errors;
        }

        return null;
    }

    @Override
    public boolean isCompatibleWithNumbers(
        UserColumns pColumns
    ) {
        return false;
    }

    @Override
    public boolean isCompatibleWithStrings(
        UserColumns pColumns
    ) {
        return false;
    }

    @Override
    public boolean isCompatibleWithBooleans(
        UserColumns pColumns
    ) {
        // Booleans are the only kind of operand this can be compared with; the number and string
        // checks above always refuse.
        return true;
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
    ) {
        // Returns a shared constant instead of boxing a new Boolean; the recipient, caches and
        // connection play no part.
        return this.mBooleanValue ? TRUE_VALUE : FALSE_VALUE;
    }

    @Override
    public String getCompareAttribute(
        UserColumns pColumns
    ) {
        // A bound operand compares by its parameter name; an unbound one holding true yields the
        // string "true".
        return this.mParameterName != null ? this.mParameterName : String.valueOf(this.mBooleanValue);
    }

    @Override
    public String getDisplayText(
        UserColumns pColumns
        , ParameterList pParameterList
        , ResourceBundle pResources
    ) {
        if (this.mParameterName == null)
        {
            // For example, false looks up the key "targetGroups.msg.textForTruthValue.false".
            return pResources.getString("targetGroups.msg.textForTruthValue." + String.valueOf(this.mBooleanValue));
        }

        return super.getDisplayText(pColumns, pParameterList, pResources);
    }

    @Override
    public String getLogicMergeValue(
            UserColumns columns
        , ParameterList pParameterList
    )
    {
        if (this.mParameterName == null)
        {
            // An unbound operand is merged as the literal "true" or "false".
            return String.valueOf(this.mBooleanValue);
        }
        return super.getLogicMergeValue(columns, pParameterList);
    }


    public boolean ismBooleanValue() {
        return mBooleanValue;
    }

    public void setmBooleanValue(boolean pBooleanValue) {
        // Petrified operands are read-only, so any attempt to set the value throws, even if the
        // value would not change.
        if (this.ismPetrified())
        {
            throw new PetrificationException();
        }
        // Setting the value it already holds leaves the changed flag untouched.
        if (this.mBooleanValue != pBooleanValue)
        {
            super.setChanged(true);
            this.mBooleanValue = pBooleanValue;
        }
    }

}
