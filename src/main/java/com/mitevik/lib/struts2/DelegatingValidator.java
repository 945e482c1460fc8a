package com.mitevik.lib.struts2;

import com.opensymphony.xwork2.validator.ValidationException;
import com.opensymphony.xwork2.validator.ValidatorContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Struts2 field validator which invokes a method on the action class
 * that does the actual validation:
 * <ul>
 *     <li>Name of the validation function is given in the 'method' parameter in the XML definition instead of in
 *     the field parameter</li>
 *     <li>Validation function must be non-static (same as having a custom field validator in Java)</li>
 * </ul>
 *
 * Expected signature of the delegated function: (String fieldName, Object fieldValue, ValidatorContext validatorContext)
 */
@SuppressWarnings("unused, WeakerAccess")
public class DelegatingValidator extends DelegatingValidatorBase {
    /**
     * The method is looked up on the action's runtime class only, because getDeclaredMethod
     * ignores inherited methods. If it is missing, NoSuchMethodException is raised and the base
     * class reports it as a ValidationException.
     */
    @Override
    protected void doValidate(Object object) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ValidationException {
        Class actionClass = object.getClass();
        ValidatorContext ctx = getValidatorContext();
        Method validationMethod = actionClass.getDeclaredMethod(mMethod, String.class, Object.class, ValidatorContext.class);
        String fieldName = getFieldName();
        // The field value is read by name from the action and passed to the delegate together with
        // the field name.
        Object fieldValue = getFieldValue(fieldName, object);
        validationMethod.invoke(object, fieldName, fieldValue, ctx);
    }
}
