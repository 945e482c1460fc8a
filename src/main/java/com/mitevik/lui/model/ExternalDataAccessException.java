package com.mitevik.lui.model;

import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.Util;

import org.apache.struts.action.ActionError;

/**
 * Exception carrying an error key suffix and merge values used to build a localized error message.
 */
public abstract class ExternalDataAccessException
    extends Exception
{
    private final String mErrorKeySuffix;
    private final String[] mMergeValues;

    /**
     * Creates the exception without a cause.
     */
    protected ExternalDataAccessException(String aDesc, String anErrorKeySuffix, String ... aMergeValues)
    {
        this(null, aDesc, anErrorKeySuffix, aMergeValues);
    }

    protected ExternalDataAccessException(Throwable aCause, String aDesc, String anErrorKeySuffix, String ... aMergeValues)
    {
        super(aDesc, aCause);
        mErrorKeySuffix = anErrorKeySuffix;
        // The merge values array is stored as given, and getMergeValues returns that same array.
        mMergeValues = aMergeValues;
    }

    /**
     * @param aResourceBundleKeyPrefix
     * @return an {@link ActionError} for the error key with up to two HTML encoded merge values
     */
    public ActionError getActionError(String aResourceBundleKeyPrefix)
    {
        if (mMergeValues == null || mMergeValues.length == 0)
        {
            return new ActionError(getErrorKey(aResourceBundleKeyPrefix));
        }
        else if (mMergeValues.length == 1)
        {
            return new ActionError(getErrorKey(aResourceBundleKeyPrefix),
                                   Util.encodeHTMLString(mMergeValues[0]));
        }
        else
        {
            return new ActionError(getErrorKey(aResourceBundleKeyPrefix),
                                   Util.encodeHTMLString(mMergeValues[0]),
                                   Util.encodeHTMLString(mMergeValues[1]));
        }
    }

    /**
     * Unlike getActionError, this passes all merge values to getText without HTML encoding.
     */
    public String getErrorMessage(Struts2ActionBase aAction, String aResourceBundleKeyPrefix)
    {
        return aAction.getText(getErrorKey(aResourceBundleKeyPrefix), mMergeValues);
    }

    /**
     * @param aResourceBundleKeyPrefix
     * @return the given prefix joined by a dot with the error key suffix passed in the constructor
     */
    public String getErrorKey(String aResourceBundleKeyPrefix)
    {
        // Example: prefix "errors.import" with suffix "timeout" gives "errors.import.timeout".
        return aResourceBundleKeyPrefix + "." + mErrorKeySuffix;
    }

    /**
     * @return the mergeValues.
     */
    public String[] getMergeValues()
    {
        return mMergeValues;
    }
}
