/*
 * Checks that a string field parses as a long within the inclusive range from mMinValue to
 * mMaxValue. On failure it marks the field and adds the message, formatted with both bounds.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.ValidatorContext;
import com.opensymphony.xwork2.validator.validators.FieldValidatorSupport;

@SuppressWarnings("unused")
public class NumberRangeValidator extends FieldValidatorSupport {
    /**
     * The defaults span the whole long range, so without configured bounds only unparseable input
     * fails.
     */
    private long mMinValue = Long.MIN_VALUE;
    private long mMaxValue = Long.MAX_VALUE;

    public void validate(Object object) throws ValidationException {
        ValidatorContext ctx = getValidatorContext();
        String fieldName = getFieldName();
        Object value = getFieldValue(fieldName, object);
        boolean invalid = true;
        try {
            // Null, empty, non-numeric or too-long text makes parseLong throw and stays invalid.
            // With bounds 1 to 10, "10" passes and "11" fails. A non-String value throws an
            // uncaught ClassCastException.
            long intValue = Long.parseLong((String) value);
            if (intValue >= mMinValue && intValue <= mMaxValue) {
                invalid = false;
            }
        }
        catch (NumberFormatException nfe) {
            // error already initialized
        }
        if (invalid) {
            ctx.addFieldError(fieldName, ctx.getText("app.err.fieldMarker"));
            ctx.addActionError(Util.format(getMessage(object), String.valueOf(mMinValue), String.valueOf(mMaxValue)));
        }
    }

    public long getMinValue() {
        return mMinValue;
    }

    public void setMinValue(long aMinValue) {
        mMinValue = aMinValue;
    }

    public long getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(long lMaxValue) {
        mMaxValue = lMaxValue;
    }
}
