package com.mitevik.lib.struts2;

import com.opensymphony.xwork2.validator.ValidatorContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Struts2 validator which invokes a non-static method (with just the ValidatorContext parameter) on the action class
 * that does the actual validation.
 *
 * Expected signature of the delegated function: (ValidatorContext vc)
 */
@SuppressWarnings("unused, WeakerAccess")
public class SimpleDelegatingValidator extends DelegatingValidatorBase {
    @Override
    protected void doValidate(Object object) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class actionClass = object.getClass();
        ValidatorContext ctx = getValidatorContext();
        // The method must be declared in the action's runtime class itself and take exactly one
        // ValidatorContext. It reports its errors through that context, and no field value is
        // read.
        Method validationMethod = actionClass.getDeclaredMethod(mMethod, ValidatorContext.class);
        validationMethod.invoke(object, ctx);
    }
}
