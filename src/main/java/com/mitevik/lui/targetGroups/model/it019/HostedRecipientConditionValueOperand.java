/*
 * Base for operands whose constant value is entered as text. It keeps the raw input string, always
 * reports itself constant, and compares by parameter name when one is set, or by the raw input
 * otherwise. The input setter rejects changes once petrified and marks the operand changed only on
 * a real change, and a chaining variant wraps it.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumns;

public abstract class HostedRecipientConditionValueOperand
    extends HostedRecipientConditionParameterOperand
{
    static final long serialVersionUID = -8578408968428396716L;

    protected String mStringInput;

    protected HostedRecipientConditionValueOperand(HostedRecipientConditionValueOperand other)
    {
        super(other);
        // A null source is allowed here, which leaves the input unset.
        if (null != other)
        {
            this.mStringInput = other.getmStringInput();
        }
    }

    @Override
    public boolean isConstantValue()
    {
        return true;
    }

    @Override
    public String getCompareAttribute(
        UserColumns userColumns
    )
    {
        // For example, a parameter name "limit" with input "10" gives "limit", and with no
        // parameter name the result is "10".
        return mParameterName != null ? mParameterName : mStringInput;
    }

    public String getmStringInput()
    {
        return mStringInput;
    }

    public void setmStringInput(String stringInput)
    {
        // The check comes before the comparison, so a petrified operand rejects even an unchanged
        // value.
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mStringInput, stringInput))
        {
            this.mStringInput = stringInput;
            setChanged(true);
        }
    }

    /**
     * same as setter, but returns this operand,
     * so calls can be chained
     */
    public HostedRecipientConditionValueOperand setStringInput(
        String stringInput
        )
    {
        // Goes through setmStringInput, so the petrification check and the changed flag still
        // apply.
        setmStringInput(stringInput);
        return this;
    }

}
