/*
 * Holds a recipient filter operand that selects several entries of one selection list by their
 * sequence numbers. validateAndPopulate runs the parent's checks first. When no parameter name is
 * set, it looks up each selected entry through the selection list cache and a main database
 * connection and stores the entries' display texts. Those texts feed getCompareAttribute and
 * getLogicMergeValue. The setter for the sequence numbers also rebuilds a sorted set, and
 * getResult returns that set. Both setters refuse changes once the operand is petrified and mark
 * it changed only when the array contents differ.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionMultiListEntryOperand
    extends HostedRecipientConditionSelectionListSourceOperand
{
    static final long serialVersionUID = 3354525846531636100L;

    /**
     * Selected entry sequence numbers in the order given; change them only through
     * setmSeqNosOfListEntries so the sorted set below stays in step.
     */
    private long[] mSeqNosOfListEntries;
    /**
     * Sorted, duplicate-free copy of mSeqNosOfListEntries, rebuilt only by its setter; null
     * whenever the array is null.
     */
    private TreeSet<Long> mSeqNosOfListEntriesAsTreeSet;
    /**
     * Display texts aligned by index with mSeqNosOfListEntries; a slot stays null when its entry
     * was not found during validation.
     */
    private String[] mComparisonDisplayTextsOfListEntries;
    private boolean mDefaultChoiceHidden;

    public static final TreeSet<Long> DEFAULT_CHOICE_SET;

    /**
     * Filled once at class load, so the set holds the single value -1.
     */
    static
    {
        DEFAULT_CHOICE_SET = new TreeSet<Long>();
        DEFAULT_CHOICE_SET.add(-1l);
    }

    /**
     * No entries are selected yet, so both arrays and the sorted set start as null.
     */
    public HostedRecipientConditionMultiListEntryOperand(SelectionListSource pSelectionListSource,
                                                         boolean pIsDefaultChoiceHidden)
    {
        super(pSelectionListSource);
        this.mDefaultChoiceHidden = pIsDefaultChoiceHidden;
    }

    /**
     * Copies only the base state and the default-choice flag, never the selected entries; for any
     * other template type the flag keeps its default of false. A reference declared as the
     * multi-entry type resolves to the more specific copy constructor below instead of this one.
     */
    public HostedRecipientConditionMultiListEntryOperand(HostedRecipientConditionSelectionListSourceOperand pTemplate)
    {
        super(pTemplate);

        if (pTemplate instanceof HostedRecipientConditionSingleListEntryOperand)
        {
            this.mDefaultChoiceHidden = ((HostedRecipientConditionSingleListEntryOperand) pTemplate).ismDefaultChoiceHidden();
        }
        else if (pTemplate instanceof HostedRecipientConditionMultiListEntryOperand)
        {
            this.mDefaultChoiceHidden = ((HostedRecipientConditionMultiListEntryOperand) pTemplate).mDefaultChoiceHidden;
        }
    }

    /**
     * Clones both arrays so the copy never shares them with the template, and assigns them through
     * the setters so the sorted set is rebuilt; for example seq nos {7, 3, 7} give a set of {3,
     * 7}.
     */
    public HostedRecipientConditionMultiListEntryOperand(HostedRecipientConditionMultiListEntryOperand pTemplate)
    {
        super(pTemplate);

        if (pTemplate.mComparisonDisplayTextsOfListEntries != null)
        {
            String[] iNewComparisonDisplayTextsOfListEntries =
                new String[pTemplate.mComparisonDisplayTextsOfListEntries.length];

            System.arraycopy(pTemplate.mComparisonDisplayTextsOfListEntries,
                             0,
                             iNewComparisonDisplayTextsOfListEntries,
                             0,
                             pTemplate.mComparisonDisplayTextsOfListEntries.length);

            setmComparisonDisplayTextsOfListEntries(iNewComparisonDisplayTextsOfListEntries);
        }
        if (pTemplate.mSeqNosOfListEntries != null)
        {
            long[] iNewSeqNosOfListEntries = new long[pTemplate.mSeqNosOfListEntries.length];

            System.arraycopy(pTemplate.mSeqNosOfListEntries,
                             0,
                             iNewSeqNosOfListEntries,
                             0,
                             pTemplate.mSeqNosOfListEntries.length);

            setmSeqNosOfListEntries(iNewSeqNosOfListEntries);
        }

        this.mDefaultChoiceHidden = pTemplate.mDefaultChoiceHidden;
    }

    public boolean ismDefaultChoiceHidden()
    {
        return mDefaultChoiceHidden;
    }

    public ActionErrors validateAndPopulate(CacheScope pCacheScope,
                                            UserColumns pUserColumns,
                                            DatasetMembersSource pDatasetMembersSource,
                                            boolean pIsOptionSourceInvalidationAllowed,
                                            String pFormFieldMarkerFieldName,
                                            ParameterList pParameterList)
        throws InternalServerException
    {
        // Any error from the parent stops here, so the checks below run only after the parent's
        // validation passed.
        ActionErrors iActionErrors = super.validateAndPopulate(pCacheScope,
                                                               pUserColumns,
                                                               pDatasetMembersSource,
                                                               pIsOptionSourceInvalidationAllowed,
                                                               pFormFieldMarkerFieldName,
                                                               pParameterList);

        if (iActionErrors != null) return iActionErrors;

        // Without a parameter or any selected entry, the condition is rejected unless invalidation
        // is allowed; in that case control falls through and the texts are cleared further down.
        if (!pIsOptionSourceInvalidationAllowed
            && mParameterName == null
            && mSeqNosOfListEntries == null)
        {
            iActionErrors = new ActionErrors();

            iActionErrors.add(
                              pFormFieldMarkerFieldName + ".mSeqNosOfListEntries",
                              new ActionError("targetGroups.err.fieldMarker"));
            iActionErrors.add(
                              "errors",
                              new ActionError("targetGroups.err.invalidEmptySelectionList"));

            return iActionErrors;
        }


        // Only a literal selection is resolved against the list; with a parameter name the stored
        // texts are left as they are.
        if (mParameterName == null)
        {
            if (mSeqNosOfListEntries != null)
            {
                // Parallel to the sequence numbers; entries not found keep a null slot, which the
                // text builders below skip.
                String[] iComparisonDisplayTextsOfListEntries = new String[mSeqNosOfListEntries.length];
                int iNumFoundListEntries = 0;

                // The list is found by cache scope and list sequence number; a missing list is an
                // internal error rather than a validation error.
                DBSelectionList iSelectionList =
                    LUIMain.getSelectionListCache()
                           .getEntry(pCacheScope,
                                     mSelectionListSource.getmSelectionListSeqNo());

                if (iSelectionList != null)
                {
                    ExConnection iExConnection = null;

                    try
                    {
                        // The connection is taken inside the try so the finally block releases it
                        // on every exit, including the early error return.
                        iExConnection = LUIMain.getMainDBConnection();

                        for (int iCurrListEntryCnt = 0; iCurrListEntryCnt < mSeqNosOfListEntries.length; iCurrListEntryCnt++)
                        {
                            DBSelectionList.SelectionListEntryForUpdate iListEntry =
                                iSelectionList.getListEntry(mSeqNosOfListEntries[iCurrListEntryCnt],
                                                            iExConnection);

                            if (iListEntry != null)
                            {
                                iComparisonDisplayTextsOfListEntries[iCurrListEntryCnt] = iListEntry.getmDisplayText();

                                iNumFoundListEntries++;
                            }
                        }

                        // Fails only when no entry at all is found. Partial matches pass: seq nos
                        // {4, 9} with only 9 present give texts {null, text of 9}.
                        if (iNumFoundListEntries == 0)
                        {
                            iActionErrors = new ActionErrors();

                            iActionErrors.add(
                                              pFormFieldMarkerFieldName + ".mSeqNosOfListEntries",
                                              new ActionError("targetGroups.err.fieldMarker"));
                            iActionErrors.add(
                                              "errors",
                                              new ActionError("targetGroups.err.selectedListEntriesOfFilterConditionNotFound"));

                            return iActionErrors;
                        }
                        else
                        {
                            setmComparisonDisplayTextsOfListEntries(iComparisonDisplayTextsOfListEntries);
                        }
                    }
                    catch (SQLException e)
                    {
                        // Database failures become an InternalServerException instead of
                        // validation errors.
                        throw new InternalServerException("Error getting selection list entries", e);
                    }
                    finally
                    {
                        try
                        {
                            // A failure while releasing is swallowed so it cannot replace the
                            // method's own result or exception.
                            LUIMain.releaseMainDBConnection(iExConnection);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else
                {
                    throw new InternalServerException("Could not find selection list "
                                                      + mSelectionListSource.getmSelectionListSeqNo());
                }
            }
            else
            {
                // No entries selected (allowed by the earlier check only when invalidation is
                // permitted), so any stale texts are cleared.
                setmComparisonDisplayTextsOfListEntries(null);
            }

        }

        // Null signals that validation passed.
        return null;
    }

    /**
     * A parameter name takes precedence. Otherwise the found display texts are joined with no
     * separator, e.g. {"Red", null, "Blue"} gives "RedBlue"; with no texts the result is empty.
     */
    public String getCompareAttribute(UserColumns pUserColumns)
    {
        if (mParameterName != null)
        {
            return mParameterName;
        }
        else if (mComparisonDisplayTextsOfListEntries == null)
        {
            return "";
        }
        else
        {
            StringBuilder iAttributeContent = new StringBuilder();

            for (String iCurrDisplayText : mComparisonDisplayTextsOfListEntries)
            {
                if (iCurrDisplayText == null) continue;

                iAttributeContent.append(iCurrDisplayText);
            }

            return iAttributeContent.toString();
        }
    }

    /**
     * A literal selection is shown only as the placeholder "(...)"; parameterized operands use the
     * parent's text.
     */
    public String getDisplayText(UserColumns pUserColumns,
                                 ParameterList pParameterList,
                                 ResourceBundle pLocaleSpecificText)
    {
        if (mParameterName == null)
        {
            return "(...)";
        }
        else
        {
            return super.getDisplayText(pUserColumns,
                                        pParameterList,
                                        pLocaleSpecificText);
        }
    }

    /**
     * A literal selection becomes a parenthesized, comma-separated list of single-quoted texts
     * passed through Util.escapeCSVQuote, skipping nulls. For example {"Red", null, "Blue"} gives
     * "('Red', 'Blue')". Null texts, an empty array or all-null slots give "()".
     */
    public String getLogicMergeValue(UserColumns pUserColumns,
                                     ParameterList pParameterList)
    {
        if (mParameterName != null)
        {
            return super.getLogicMergeValue(pUserColumns,
                                            pParameterList);
        }
        else if (mComparisonDisplayTextsOfListEntries == null)
        {
            return "()";
        }
        else
        {
            StringBuffer iBuffer = new StringBuffer();

            for (String iCurrDisplayText : mComparisonDisplayTextsOfListEntries)
            {
                if (iCurrDisplayText == null) continue;

                // The separator is added only after a text is already in the buffer, so skipped
                // nulls never leave a leading or doubled comma.
                if (iBuffer.length() > 0)
                {
                    iBuffer.append(", ");
                }

                iBuffer.append('\'')
                       .append(Util.escapeCSVQuote(iCurrDisplayText, '\''))
                       .append('\'');
            }

            return "(" + iBuffer + ")";
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getmComparisonDisplayTextsOfListEntries()
    {
        return mComparisonDisplayTextsOfListEntries;
    }

    /**
     * Throws PetrificationException once petrified. Compares contents, so passing an equal array
     * leaves the changed flag alone; the given array is stored by reference.
     */
    public void setmComparisonDisplayTextsOfListEntries(String[] pComparisonDisplayTextsOfListEntries)
    {
        if (ismPetrified()) throw new PetrificationException();

        if (!Arrays.equals(mComparisonDisplayTextsOfListEntries, pComparisonDisplayTextsOfListEntries))
        {
            mComparisonDisplayTextsOfListEntries = pComparisonDisplayTextsOfListEntries;
            setChanged(true);
        }
    }

    public long[] getmSeqNosOfListEntries()
    {
        return mSeqNosOfListEntries;
    }

    /**
     * Same petrification and content-comparison rules as the display-text setter. A real change
     * also rebuilds the sorted set, collapsing duplicates and ordering ascending.
     */
    public void setmSeqNosOfListEntries(long[] pSeqNosOfListEntries)
    {
        if (ismPetrified()) throw new PetrificationException();

        if (!Arrays.equals(mSeqNosOfListEntries, pSeqNosOfListEntries))
        {
            mSeqNosOfListEntries = pSeqNosOfListEntries;
            setChanged(true);

            if (mSeqNosOfListEntries != null)
            {
                mSeqNosOfListEntriesAsTreeSet = new TreeSet<Long>();

                for (long iCurrSeqNo : mSeqNosOfListEntries)
                {
                    mSeqNosOfListEntriesAsTreeSet.add(iCurrSeqNo);
                }
            }
            else
            {
                mSeqNosOfListEntriesAsTreeSet = null;
            }
        }
    }

    /**
     * Ignores all arguments and returns the sorted set built by setmSeqNosOfListEntries, which is
     * null when no entries are selected.
     */
    public Object getResult(CacheScope pCacheScope,
                            UserColumns pUserColumns,
                            SendableHostedRecipient pRecipient,
                            int[] pIntParameters,
                            ListSubscriptionStateCache pListSubscriptionStateCache,
                            Connection pDBConnection,
                            ListservListTopics pListservListTopics)
    {
        return mSeqNosOfListEntriesAsTreeSet;
    }

    /**
     * Returns the same set instance that getResult returns.
     */
    public TreeSet<Long> getmComparisonSeqNosAsTreeSet()
    {
        return mSeqNosOfListEntriesAsTreeSet;
    }

}
