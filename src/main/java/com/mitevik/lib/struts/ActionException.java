package com.mitevik.lib.struts;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;

/*
 * The ActionException object exists to pass a single error or a list of errors to an error page
 * and to provide a mechanism to fill in the details needed to let the error page know how to display the
 * errors and what options the user has.
 */
public class ActionException extends Exception {
    private final String mHeaderFooterKeyPrefix;
    private final ActionForward mContinueForward;
    private final ActionErrors mErrorList;
    private final ActionError mSingleError;

    // Construct the exception with a single ActionError object and no forward.
    public ActionException(ActionError inSingleError) {
        this(null, inSingleError, null);
    }

    // Construct the exception with a single ActionError object and a forward.
    public ActionException(ActionError inSingleError, ActionForward inContinueForward) {
        this(null, inSingleError, inContinueForward);
    }

    // Construct the exception with a prefix and a single ActionError object but no forward.
    public ActionException(String inHeaderFooterKeyPrefix, ActionError inSingleError) {
        this(inHeaderFooterKeyPrefix, inSingleError, null);
    }

    // Construct the exception with a prefix, a single ActionError object and a possible forward object.
    public ActionException(String inHeaderFooterKeyPrefix, ActionError inSingleError, ActionForward inContinueForward) {
        mHeaderFooterKeyPrefix = inHeaderFooterKeyPrefix;
        mSingleError = inSingleError;
        mContinueForward = inContinueForward;
        mErrorList = null;
    }

    // Construct the exception with an array of errors but no forward.
    public ActionException(ActionErrors inErrorList) {
        this(null, inErrorList, null);
    }

    // Construct the exception with an array of errors and a forward.
    public ActionException(ActionErrors inErrorList, ActionForward inContinueForward) {
        this(null, inErrorList, inContinueForward);
    }

    // Construct the exception with a prefix and an array of errors but no forward.
    public ActionException(String inHeaderFooterKeyPrefix, ActionErrors inErrorList) {
        this(inHeaderFooterKeyPrefix, inErrorList, null);
    }

    // Construct the exception with a prefix, an array of errors and a possible forward object.
    public ActionException(String inHeaderFooterKeyPrefix, ActionErrors inErrorList, ActionForward inContinueForward) {
        mHeaderFooterKeyPrefix = inHeaderFooterKeyPrefix;
        mErrorList = inErrorList;
        mContinueForward = inContinueForward;
        mSingleError = null;
    }

    public String getmHeaderFooterKeyPrefix() {
        return mHeaderFooterKeyPrefix;
    }

    public ActionForward getmContinueForward() {
        return mContinueForward;
    }

    public ActionErrors getmErrorList() {
        return mErrorList;
    }

    public ActionError getmSingleError() {
        return mSingleError;
    }
}
