package com.mitevik.lib.struts2;

import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.ValidatorContext;
import com.opensymphony.xwork2.validator.validators.FieldValidatorSupport;

/**
 * checks the length of a string field; values that are not strings are rejected. Empty strings are only rejected by
 * the minimum length (should be used in combination with RequiredStringValidator where empty strings will be rejected)
 */
@SuppressWarnings("unused")
public class StringLengthValidator extends FieldValidatorSupport {
    /**
     * With these defaults any length passes, because no length is below Integer.MIN_VALUE.
     */
    private int mMinLen = Integer.MIN_VALUE;
    private int mMaxLen = Integer.MAX_VALUE;

    public void validate(Object object) throws ValidationException {
        ValidatorContext ctx = getValidatorContext();
        String fieldName = getFieldName();
        Object value = getFieldValue(fieldName, object);
        // Null and non-String values always fail. Bounds are inclusive: with 2 and 5, "ab" and
        // "abcde" pass while "a" and "abcdef" fail.
        if (!(value instanceof String) || ((String) value).length() < mMinLen || ((String) value).length() > mMaxLen) {
            ctx.addFieldError(fieldName, ctx.getText("app.err.fieldMarker"));
            // The bounds are handed to the message as format arguments, min first and max second.
            ctx.addActionError(Util.format(getMessage(object), String.valueOf(mMinLen), String.valueOf(mMaxLen)));
        }
    }

    public int getMinLen() {
        return mMinLen;
    }

    public void setMinLen(int aMinLen) {
        mMinLen = aMinLen;
    }

    public int getMaxLen() {
        return mMaxLen;
    }

    public void setMaxLen(int aMaxLen) {
        mMaxLen = aMaxLen;
    }
}
