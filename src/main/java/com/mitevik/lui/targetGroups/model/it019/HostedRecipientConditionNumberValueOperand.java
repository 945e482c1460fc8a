/*
 * Condition operand holding a fixed whole number. validateAndPopulate parses the user's text into
 * a long, and getResult returns that long for every recipient. When the operand is bound to a
 * parameter, the parsing is skipped and the display text comes from the base class.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionNumberValueOperand
    extends HostedRecipientConditionValueOperand
{
    static final long serialVersionUID = 6832652689344990157L;

    /**
     * Parsed value; it stays 0 until validation parses input or setmLong assigns a value.
     */
    private long mLong;

    public HostedRecipientConditionNumberValueOperand(HostedRecipientConditionNumberValueOperand pTemplate)
    {
        super(pTemplate);

        mLong = pTemplate.getmLong();
    }

    public HostedRecipientConditionNumberValueOperand()
    {
        super(null);
    }

    public Object getResult(CacheScope pCacheScope,
                            UserColumns pUserColumns,
                            SendableHostedRecipient pRecipient,
                            int[] pIntParameters,
                            ListSubscriptionStateCache pListSubscriptionStateCache,
                            Connection pDBConnection,
                            ListservListTopics pListservListTopics)
    {
        // The long is returned boxed; the recipient and the other arguments are ignored.
        return mLong;
    }

    public boolean isCompatibleWithStrings(UserColumns pUserColumns)
    {
        // Reports that this operand cannot be compared as a string.
        return false;
    }

    public ActionErrors validateAndPopulate(CacheScope pCacheScope,
                                            UserColumns pUserColumns,
                                            DatasetMembersSource pDatasetMembersSource,
                                            boolean pIsOptionSourceInvalidationAllowed,
                                            String pFormFieldMarkerFieldName,
                                            ParameterList pParameterList)
        throws InternalServerException
    {
        ActionErrors iActionErrors = super.validateAndPopulate(pCacheScope,
                                                               pUserColumns,
                                                               pDatasetMembersSource,
                                                               pIsOptionSourceInvalidationAllowed,
                                                               pFormFieldMarkerFieldName,
                                                               pParameterList);

        // Errors from the base checks are returned before any parsing.
        if (iActionErrors != null) return iActionErrors;

        // Empty input is an error only for a literal operand while invalidation is not allowed.
        // This path does not return, but the parse below is then skipped because errors exist.
        if (mParameterName == null
            && !pIsOptionSourceInvalidationAllowed
            && (mStringInput == null || mStringInput.length() == 0))
        {
            iActionErrors = new ActionErrors();

            iActionErrors.add(
                              pFormFieldMarkerFieldName + ".mStringInput",
                              new ActionError("targetGroups.err.fieldMarker"));
            iActionErrors.add(
                              "errors",
                              new ActionError("targetGroups.err.invalidEmptyValue"));

        }

        // Parsing runs only when there are no errors and there is text. "42" gives 42 and "-5"
        // gives -5. Input such as "4.2", " 42" or a value outside the long range throws
        // NumberFormatException. That exception reports an error that includes the input,
        // HTML-encoded.
        if ((iActionErrors == null || iActionErrors.empty())
            && mParameterName == null
            && getmStringInput() != null
            && getmStringInput().length() > 0)
        {
            try
            {
                mLong = Long.parseLong(getmStringInput());
            }
            catch (NumberFormatException e)
            {
                iActionErrors = new ActionErrors();

                iActionErrors.add(
                                  pFormFieldMarkerFieldName + ".mStringInput",
                                  new ActionError("targetGroups.err.fieldMarker"));
                iActionErrors.add(
                                  "errors",
                                  new ActionError("targetGroups.err.invalidNumberInFieldCheck",
                                                  Util.encodeHTMLString(getmStringInput())));

                return iActionErrors;
            }
        }

        // This is null when everything passed; otherwise it holds the empty-input errors.
        return iActionErrors;
    }

    public String getDisplayText(UserColumns pUserColumns,
                                 ParameterList pParameterList,
                                 ResourceBundle pLocaleSpecificText)
    {
        if (mParameterName == null)
        {
            // The raw input is shown rather than mLong, so "+5" stays "+5".
            return mStringInput;
        }
        else
        {
            return super.getDisplayText(pUserColumns,
                                        pParameterList,
                                        pLocaleSpecificText);
        }
    }

    public long getmLong()
    {
        return mLong;
    }

    public void setmLong(long pLong)
    {
        // A petrified operand rejects the change, and the changed flag is raised only when the
        // value differs.
        if (ismPetrified()) throw new PetrificationException();

        if (mLong != pLong)
        {
            mLong = pLong;
            setChanged(true);
        }
    }


}
