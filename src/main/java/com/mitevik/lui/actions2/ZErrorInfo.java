/*
 * Carries one error as a message key, optional merge values and up to two input field names, and
 * turns it into the form each caller needs. Those forms are Struts 2 action and field errors,
 * Struts 1 ActionErrors, text from a resource bundle, a thrown MessageForUserException, and fields
 * on import launch details. Each named field gets the app.err.fieldMarker text as its field error.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.HostedDataImportLaunchDetails;

import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds one error for the web UI. It contains error message and optional input field names.
 */
public class ZErrorInfo {

    public final String mErrorKey;
    private final String [] mMergeValues;
    public final String mInputFieldName;
    private final String mAdditionalInputFieldName;

    public ZErrorInfo(String aErrorKey) {
        this(aErrorKey, null, null);
    }

    public ZErrorInfo(String aErrorKey, String mergeValue) {
        // Wraps the single merge value in a one-element varargs array and sets no field names.
        this(aErrorKey, null, null, mergeValue);
    }

    public ZErrorInfo(String aErrorKey, String mergeValue, String inputFieldName) {
        // The argument order differs from the four-argument form: here the merge value comes
        // second and the field name third.
        this(aErrorKey, inputFieldName, null, mergeValue);
    }

    public ZErrorInfo(String aErrorKey, String inputFieldName, String additionalInputFieldName, String... mergeValues) {
        mErrorKey = aErrorKey;
        mMergeValues = mergeValues;
        mInputFieldName = inputFieldName;
        mAdditionalInputFieldName = additionalInputFieldName;
    }

    /**
     * Adds this error as action error (with merge value if present) into specified action container.
     * If this error contains also input field name the method also adds fieldError with field name
     * into specified action container.
     */
    public void addErrorAndInputFieldMarkers(Struts2ActionBase aActionContainer) {
        // With no merge values the plain text is used; otherwise the values become arguments of
        // the Struts 2 getText lookup, with no default text.
        if ((mMergeValues == null) || (mMergeValues.length == 0)) {
            aActionContainer.addActionError(aActionContainer.getText(mErrorKey));
        } else {
            aActionContainer.addActionError(aActionContainer.getText(mErrorKey, null, mMergeValues));
        }
        if (mInputFieldName != null) {
            aActionContainer.addFieldError(mInputFieldName, aActionContainer.getText("app.err.fieldMarker"));
        }
        if (mAdditionalInputFieldName != null) {
            aActionContainer.addFieldError(mAdditionalInputFieldName, aActionContainer.getText("app.err.fieldMarker"));
        }
    }

    /** Legacy */
    public void addErrorAndInputFieldMarkers(ActionErrors aActionErrors) {
        aActionErrors.add("errors", getActionError());
        if (mInputFieldName != null) {
            aActionErrors.add(mInputFieldName, new ActionError("app.err.fieldMarker"));
        }
        if (mAdditionalInputFieldName != null) {
            aActionErrors.add(mAdditionalInputFieldName, new ActionError("app.err.fieldMarker"));
        }
    }

    /** Legacy */
    public ActionError getActionError() {
        // Struts 1 ActionError has constructors for zero to three replacement values, so the array
        // length picks the overload; the assert states that three is the most expected.
        if ((mMergeValues == null) || (mMergeValues.length == 0)) {
            return new ActionError(mErrorKey);
        } else if (mMergeValues.length == 1) {
            return new ActionError(mErrorKey, mMergeValues[0]);
        } else if (mMergeValues.length == 2) {
            return new ActionError(mErrorKey, mMergeValues[0], mMergeValues[1]);
        }
        assert mMergeValues.length == 3;
        return new ActionError(mErrorKey, mMergeValues[0], mMergeValues[1], mMergeValues[2]);
    }


    public String getErrorText(ResourceBundle aBundle) {
        if ((mMergeValues == null) || (mMergeValues.length == 0)) {
            return aBundle.getString(mErrorKey);
        } else {
            // The Object[] cast passes the merge values to the format call as separate arguments
            // rather than as one array argument.
            return Util.format(aBundle, mErrorKey, (Object[]) mMergeValues);
        }
    }

    public void throwAsUserMessage() throws MessageForUserException {
        throw new MessageForUserException(mErrorKey, mMergeValues);
    }

    public void setIntoImporterLaunchDetails(HostedDataImportLaunchDetails details) {
        details.setmLaunchErrorKey(mErrorKey);
        details.setmLaunchErrorMergeValues(mMergeValues);
    }

}
