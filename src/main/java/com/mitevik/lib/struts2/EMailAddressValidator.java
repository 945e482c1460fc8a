/*
 * Flags a string field whose non-empty value MailUtil rejects as a mail address, marking the field
 * and adding the validator's message as an action error.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.mail.MailUtil;
import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.ValidatorContext;
import com.opensymphony.xwork2.validator.validators.FieldValidatorSupport;

@SuppressWarnings("unused")
public class EMailAddressValidator extends FieldValidatorSupport {
    public void validate(Object object) throws ValidationException {
        ValidatorContext ctx = getValidatorContext();
        String fieldName = getFieldName();
        String value = (String) getFieldValue(fieldName, object);
        // Null and empty values pass, so presence must be checked elsewhere.
        if (value != null && !value.isEmpty() && !MailUtil.isValidMailAddress(value)) {
            ctx.addFieldError(fieldName, ctx.getText("app.err.fieldMarker"));
            ctx.addActionError(getMessage(object));
        }
    }
}
