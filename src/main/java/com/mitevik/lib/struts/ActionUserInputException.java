package com.mitevik.lib.struts;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;

/*
 * The ActionUserInputException object exists to pass a single error or a list of errors to an error page
 * and to provide a mechanism to fill in the details needed to let the error page know how to display the
 * errors and what options the user has.
 */
public class ActionUserInputException extends Exception {
    private final String mFieldWithError;
    private final ActionErrors mErrorList;
    private final ActionError mSingleError;
    private String mHeaderFooterKeyPrefix;
    private ActionForward mContinueForward;

    // Construct the exception with a single ActionError object and no forward.
    public ActionUserInputException(ActionError inSingleError) {
        this(null, inSingleError, null, null);
    }

    // Construct the exception with a single ActionError object and no forward.
    public ActionUserInputException(ActionError inSingleError, String inFieldWithError) {
        this(null, inSingleError, null, inFieldWithError);
    }

    // Construct the exception with a prefix and a single ActionError object but no forward.
    public ActionUserInputException(String inHeaderFooterKeyPrefix, ActionError inSingleError) {
        this(inHeaderFooterKeyPrefix, inSingleError, null, null);
    }

    // Construct the exception with a prefix and a single ActionError object but no forward.
    public ActionUserInputException(String inHeaderFooterKeyPrefix, ActionError inSingleError, String inFieldWithError) {
        this(inHeaderFooterKeyPrefix, inSingleError, null, inFieldWithError);
    }

    // Construct the exception with a single ActionError object and a forward.
    public ActionUserInputException(ActionError inSingleError, ActionForward inContinueForward) {
        this(null, inSingleError, inContinueForward, null);
    }

    // Construct the exception with a single ActionError object and a forward.
    public ActionUserInputException(ActionError inSingleError, ActionForward inContinueForward, String inFieldWithError) {
        this(null, inSingleError, inContinueForward, inFieldWithError);
    }

    // Construct the exception with a prefix, a single ActionError object and a possible forward object.
    public ActionUserInputException(String inHeaderFooterKeyPrefix, ActionError inSingleError, ActionForward inContinueForward) {
        this(inHeaderFooterKeyPrefix, inSingleError, inContinueForward, null);
    }

    // Construct the exception with a prefix, a single ActionError object and a possible forward object.
    public ActionUserInputException(String inHeaderFooterKeyPrefix, ActionError inSingleError, ActionForward inContinueForward, String inFieldWithError) {
        mHeaderFooterKeyPrefix = inHeaderFooterKeyPrefix;
        mSingleError = inSingleError;
        mContinueForward = inContinueForward;
        mFieldWithError = inFieldWithError;
        mErrorList = null;
    }

    // Construct the exception with an array of errors but no forward.
    public ActionUserInputException(ActionErrors inErrorList) {
        this(null, inErrorList, null);
    }

    // Construct the exception with an array of errors and a forward.
    public ActionUserInputException(ActionErrors inErrorList, ActionForward inContinueForward) {
        this(null, inErrorList, inContinueForward);
    }

    // Construct the exception with a prefix and an array of errors but no forward.
    public ActionUserInputException(String inHeaderFooterKeyPrefix, ActionErrors inErrorList) {
        this(inHeaderFooterKeyPrefix, inErrorList, null);
    }

    // Construct the exception with a prefix, an array of errors and a possible forward object.
    public ActionUserInputException(String inHeaderFooterKeyPrefix, ActionErrors inErrorList, ActionForward inContinueForward) {
        mHeaderFooterKeyPrefix = inHeaderFooterKeyPrefix;
        mErrorList = inErrorList;
        mContinueForward = inContinueForward;
        mFieldWithError = null;
        mSingleError = null;
    }

    public String getmHeaderFooterKeyPrefix() {
        return mHeaderFooterKeyPrefix;
    }

    public void setmHeaderFooterKeyPrefix(String inHeaderFooterKeyPrefix) {
        mHeaderFooterKeyPrefix = inHeaderFooterKeyPrefix;
    }

    public ActionForward getmContinueForward() {
        return mContinueForward;
    }

    public void setmContinueForward(ActionForward inForward) {
        mContinueForward = inForward;
    }

    public ActionErrors getmErrorList() {
        return mErrorList;
    }

    public ActionError getmSingleError() {
        return mSingleError;
    }

    public String getmFieldWithError() {
        return mFieldWithError;
    }
}
