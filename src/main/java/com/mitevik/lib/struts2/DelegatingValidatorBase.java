/*
 * Base for validators that delegate to a method, named by mMethod, on the validated object.
 * validate runs the subclass's doValidate and turns reflection failures into a
 * ValidationException.
 */
package com.mitevik.lib.struts2;

import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.validators.FieldValidatorSupport;

import java.lang.reflect.InvocationTargetException;

public abstract class DelegatingValidatorBase extends FieldValidatorSupport {
    /**
     * Stays empty until setMethod is called.
     */
    protected String mMethod = "";

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String aMethod) {
        mMethod = aMethod;
    }

    @Override
    public void validate(Object o) throws ValidationException {
        ValidationException e = new ValidationException();
        try {
            doValidate(o);
        }
        catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e1) {
            // The reflection failure becomes the cause; a ValidationException thrown by doValidate
            // itself passes through unchanged.
            e.initCause(e1);
            throw e;
        }
    }

    protected abstract void doValidate(Object object) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ValidationException;
}
