/*
 * Requires a non-empty String field value, either always or only when the condition expression
 * evaluates to Boolean true. A failure marks the field and adds the message as an action error.
 */
package com.mitevik.lib.struts2;

import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.ValidatorContext;
import com.opensymphony.xwork2.validator.validators.RequiredFieldValidator;

/**
 * can be used for checking required strings, either always (not setting the condition) or depending on a boolean flag.
 */
@SuppressWarnings("unused")
public class RequiredStringValidator extends RequiredFieldValidator {
    private String mCondition;

    public void setCondition(String aCondition) {
        mCondition = aCondition;
    }

    public String getCondition() {
        return mCondition;
    }

    @Override
    public void validate(Object object) throws ValidationException {
        boolean conditionIsMet;
        if (mCondition == null) {
            conditionIsMet = true;
        }
        else {
            // Only Boolean true enables the check; null, false, or a non-Boolean value such as the
            // string "true" skips it.
            Object conditionValue = getFieldValue(mCondition, object);
            conditionIsMet = conditionValue != null && (conditionValue instanceof Boolean) && (Boolean) conditionValue;
        }
        if (conditionIsMet) {
            ValidatorContext ctx = getValidatorContext();
            String fieldName = getFieldName();
            Object value = getFieldValue(fieldName, object);
            // Whitespace-only strings pass; null and non-String values fail.
            boolean invalid = !(value instanceof String) || ((String) value).isEmpty();
            if (invalid) {
                ctx.addFieldError(fieldName, ctx.getText("app.err.fieldMarker"));
                ctx.addActionError(getMessage(object));
            }
        }
    }
}
