package com.mitevik.lui.actions2;

import org.apache.struts.action.ActionErrors;

/**
 * Signals an error when retrieving custom placeholder values.
 */
public class CustomPlaceholderValuesException extends Exception
{

    /**
     * Errors to report; stored as given, so may be null.
     */
    public final ActionErrors mActionErrors;

    public CustomPlaceholderValuesException(ActionErrors pActionErrors)
    {
        mActionErrors = pActionErrors;
    }
}
