/*
 * Flags a string field whose non-empty value NetUtil rejects as a host name. The field is marked
 * with the app.err.fieldMarker text, and the validator's message is added as an action error.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.net.NetUtil;
import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.ValidatorContext;
import com.opensymphony.xwork2.validator.validators.FieldValidatorSupport;

/**
 * checks if the given string is a valid host name. Any valid host name is accepted.
 */
@SuppressWarnings("unused")
public class HostNameValidator extends FieldValidatorSupport {
    public void validate(Object object) throws ValidationException {
        ValidatorContext ctx = getValidatorContext();
        String fieldName = getFieldName();
        // A non-String field value throws ClassCastException here.
        String value = (String) getFieldValue(fieldName, object);
        // Null and empty values are accepted.
        if (value != null && !value.isEmpty() && !NetUtil.isValidHostName(value)) {
            ctx.addFieldError(fieldName, ctx.getText("app.err.fieldMarker"));
            ctx.addActionError(getMessage(object));
        }
    }
}
