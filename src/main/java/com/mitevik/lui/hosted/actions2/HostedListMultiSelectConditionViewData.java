/*
 * Converts a filter condition on a multi-select profile column between its stored model form and
 * the editable state of a subscribers-list filter form. modelToView fills the operator drop-down,
 * copies the chosen lookup-table entry numbers and maps the stored set operator back to a filter
 * type. viewToModel validates that state, resolves each chosen entry against the column's
 * selection list through a database connection and builds a new condition. The filter type field,
 * set by modelToView or setFilterType_String, decides which operand inputs the comparison queries
 * ask for and which label getFilterTypeInfo returns. Null and not-null filters have no operator of
 * their own and are stored as equal-set and not-equal-set conditions over the single entry -1.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionMultiSelectProfileValue;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Adds multi-select filter types to the lookup-table condition view, working on the inherited
 * mAvailableFilterTypeOptions, mSelectedMultiEntries, mBundle, mParentViewData and
 * mUserColumnIndex.
 */
public class HostedListMultiSelectConditionViewData
    extends HostedListLookupTableConditionViewData
{
    /**
     * Current filter type of this condition.
     */
    private HostedListMultiSelectColumnFilterType mMultiSelectColumnFilterType;

    /**
     * A null filterCondition produces a new, empty condition whose type is the first available
     * option. Otherwise the condition must be a SubscribersFilterConditionMultiSelectProfileValue,
     * or the cast in modelToView throws ClassCastException.
     */
    public HostedListMultiSelectConditionViewData(
        SubscribersFilterConditionGroupViewData parentViewData,
        SubscribersFilterCondition filterCondition,
        int userColumnIndex)
            throws InternalServerException
    {
        super(parentViewData, userColumnIndex);
        modelToView(filterCondition);
    }

    /**
     * Runs the base mapping first, then appends this column's operator options in a fixed order
     * and derives the filter type and selected entries from the condition.
     */
    @Override
    public void modelToView(SubscribersFilterCondition filterCondition)
            throws InternalServerException
    {
        super.modelToView(filterCondition);

        // Null and not-null choices are offered only for columns whose input type is OPTIONAL.
        // They are added first, so they become the default for a new condition on such a column.
        if (mParentViewData.getUserColumnDefinition(mUserColumnIndex).getmInputType() == UserColumnInputType.OPTIONAL)
        {
            mAvailableFilterTypeOptions.add(
                    new HTMLSelectOption(
                            HostedListMultiSelectColumnFilterType.NULL.toString(),
                            mBundle.getString("hosted/subscribersList.msg.filterOnlyNullValues")
                            ));
    
            mAvailableFilterTypeOptions.add(
                    new HTMLSelectOption(
                            HostedListMultiSelectColumnFilterType.NOT_NULL.toString(),
                            mBundle.getString("hosted/subscribersList.msg.filterOnlyNonNullValues")
                            ));
        }
        
        // Labels come from the bundle under the multiSetOperator prefix plus the operator's string
        // form. getFilterTypeInfo reads the same keys, so the drop-down and the info text show
        // identical wording.
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(
                HostedListMultiSelectColumnFilterType.ELEMENT_OF_SET.toString(),
                mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                    + HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET)
                    ));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(
                HostedListMultiSelectColumnFilterType.NOT_ELEMENT_OF_SET.toString(),
                mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                    + HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET)
                    ));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(
                HostedListMultiSelectColumnFilterType.SUPERSET.toString(),
                mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                    + HostedRecipientConditionNode.OperatorType.SUPERSET)
                    ));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(
                HostedListMultiSelectColumnFilterType.SUBSET.toString(),
                mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                    + HostedRecipientConditionNode.OperatorType.SUBSET)
                    ));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(
                HostedListMultiSelectColumnFilterType.EQUAL_SET.toString(),
                mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                    + HostedRecipientConditionNode.OperatorType.EQUAL_SET)
                    ));
        mAvailableFilterTypeOptions.add(
            new HTMLSelectOption(
                HostedListMultiSelectColumnFilterType.INTERSECTION_SET.toString(),
                mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                    + HostedRecipientConditionNode.OperatorType.INTERSECTION_SET)
                    ));        
        
        if (filterCondition == null)
        {
            // The default is the first option added above: NULL for an OPTIONAL column,
            // ELEMENT_OF_SET otherwise. valueOf can read the key back only while the enum's
            // toString returns the constant name.
            mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.valueOf(
                    mAvailableFilterTypeOptions.get(0).getKey());
            // Uses an empty array rather than null, so the length checks and loops in viewToModel
            // see no selection.
            mSelectedMultiEntries = new long[0];
        }
        else
        {
            final SubscribersFilterConditionMultiSelectProfileValue cond =
                    (SubscribersFilterConditionMultiSelectProfileValue) filterCondition;

            // Arrays.copyOf gives the view its own array, so edits in the form do not write
            // through to the condition. A null array becomes empty.
            mSelectedMultiEntries =
                    cond.getSelectedEntrySeqNos() == null ? new long[0] : Arrays.copyOf(
                            cond.getSelectedEntrySeqNos(),
                            cond.getSelectedEntrySeqNos().length);

            // Maps the stored operator to the matching filter type. An operator that matches none
            // of the branches leaves the field as it was.
            if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET)
            {
                mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.ELEMENT_OF_SET;
            }
            else if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET)
            {
                mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.NOT_ELEMENT_OF_SET;
            }
            if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.SUBSET)
            {
                mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.SUBSET;
            }
            else if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.EQUAL_SET)
            {
                // EQUAL_SET over exactly {-1} is how viewToModel stores a NULL filter, so it is
                // read back as NULL. For example, {-1} gives NULL, while {7} or {-1, 7} gives
                // EQUAL_SET.
                if(mSelectedMultiEntries.length == 1 && mSelectedMultiEntries[0] == - 1)
                {
                    mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.NULL;
                }
                else
                {
                    mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.EQUAL_SET;
                }
            }
            else if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.NOT_EQUAL_SET)
            {
                // viewToModel writes NOT_EQUAL_SET only for NOT_NULL, so it maps back without
                // looking at the entries.
                mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.NOT_NULL;
            }
            else if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.INTERSECTION_SET)
            {
                mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.INTERSECTION_SET;
            }
            else if(cond.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.SUPERSET)
            {
                mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.SUPERSET;
            }
        }
    }

    /**
     * Builds a fresh condition with a new sequence number from the form state. It throws
     * ValidationErrorsException when a required value is missing, ActionException when the chosen
     * entries no longer resolve, and InternalServerException on a database error.
     */
    @Override
    public SubscribersFilterCondition viewToModel(int conditionIndex)
            throws SubscribersFilterConditionViewData.ValidationErrorsException,
                InternalServerException,
            ActionException
    {
        // Must run before getConditionSeqNo below, so the returned condition carries the newly
        // assigned number.
        assignNewConditionSeqNo();
        final Vector errors = new Vector();

        SubscribersFilterConditionMultiSelectProfileValue result = null;
        
        // A selection counts as missing when it is null, empty or contains the -1 marker anywhere;
        // for example, {4, -1} is treated as missing.
        boolean doNotSelectedValue = mSelectedMultiEntries == null || mSelectedMultiEntries.length == 0;
        
        if(!doNotSelectedValue)
        {
            for (long v : mSelectedMultiEntries)
            {
                if(v == -1)
                {
                    doNotSelectedValue = true;
                    break;
                }
            }
        }

        // Types with mNeedsOperand unset skip this check, so they pass with nothing selected. The
        // error is tied to this condition's operand input field by its index, so the form can
        // point at it.
        if (mMultiSelectColumnFilterType.mNeedsOperand && doNotSelectedValue)
        {
            errors.add(new ZErrorInfo("filteredResultSetList.err.emptyFilterValue",
                    null,
                    "comparisonOperandInputField_" + conditionIndex));

            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        // try-with-resources closes the main database connection however the block exits,
        // including when the ActionException below is thrown.
        try (final Connection dbConn = LUIMain.getMainDBConnection())
        {
            final Vector listEntries = new Vector();

            final long conditionSeqNo = getConditionSeqNo();

            // Looks up the column's selection list in the cache for the current user. A null
            // result is handled below the same way as a deleted lookup table.
            final DBSelectionList selectionList =  LUIMain.getSelectionListCache().getEntry(
                    mParentViewData.getCurrentUser(),
                    mParentViewData.getUserColumnDefinition(mUserColumnIndex)
                            .getmSelectionListSource()
                            .getmSelectionListSeqNo());

            boolean anyValueSelected = false;
            if (selectionList != null)
            {
                for (long selEntry : mSelectedMultiEntries)
                {
                	// Records whether any real entry, not -1, was chosen, whether or not it still
                	// resolves.
                	anyValueSelected |= (-1) != selEntry;
                    final DBSelectionList.SelectionListEntryForUpdate listEntry = selectionList.getListEntry(
                            selEntry,
                            dbConn);

                    // Entries that no longer resolve in the list are dropped silently, so a partly
                    // deleted selection gives a shorter condition; for example, {3, 8} with 8
                    // deleted becomes {3}.
                    if (listEntry != null)
                    {
                        listEntries.add(listEntry);
                    }
                }
            }

            //  если списки пусты, не имеет смысла продолжать
            if (selectionList != null && (!anyValueSelected || !listEntries.isEmpty()))
            {
                // Reached when the list exists and either no real entry was chosen or at least one
                // chosen entry resolved. For example, {3, 8} with both deleted goes to the
                // ActionException branch instead, while an empty selection for a NULL filter
                // continues.
                final String displayedSelectedEntries[] = new String[listEntries.size()];
                final long seqNoSelectedEntries[] = new long[listEntries.size()];

                {
                    int v = 0;
                    // Fills both arrays in step, so index i of the display texts describes index i
                    // of the sequence numbers, in selection order.
                    for (DBSelectionList.SelectionListEntryForUpdate listEntry : (Vector<DBSelectionList.SelectionListEntryForUpdate>) listEntries)
                    {
                        displayedSelectedEntries[v] = listEntry.getDisplayText();
                        seqNoSelectedEntries[v++] = listEntry.getSeqNo();
                    }
                }

                switch (mMultiSelectColumnFilterType)
                {
                    // NULL and NOT_NULL ignore the resolved entries and store the fixed {-1}
                    // marker with no display text. modelToView recognises this marker when reading
                    // the condition back.
                    case NULL:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                        		new long[]{-1},
                		        new String[0], 
                		        HostedRecipientConditionNode.OperatorType.EQUAL_SET,
                		        conditionSeqNo,
                        		mUserColumnIndex
                                );
                        break;
                    case NOT_NULL:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                		        new long[]{-1},
                		        new String[0], 
                		        HostedRecipientConditionNode.OperatorType.NOT_EQUAL_SET,
                		        conditionSeqNo,
                        		mUserColumnIndex
                                );
                        break;
                    // Each set operator stores the resolved sequence numbers and display texts
                    // under the operator of the same name.
                    case ELEMENT_OF_SET:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                			        seqNoSelectedEntries,
                			        displayedSelectedEntries, 
                			        HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET,
                			        conditionSeqNo,
                        		    mUserColumnIndex                	
                                );
                        break;
                    case NOT_ELEMENT_OF_SET:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                			        seqNoSelectedEntries,
                			        displayedSelectedEntries, 
                			        HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET,
                			        conditionSeqNo,
                        		    mUserColumnIndex
                                );
                        break;
                    case SUPERSET:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                			        seqNoSelectedEntries,
                			        displayedSelectedEntries, 
                			        HostedRecipientConditionNode.OperatorType.SUPERSET,
                			        conditionSeqNo,
                        		    mUserColumnIndex
                    			);
                        break;
                    case SUBSET:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                			        seqNoSelectedEntries,
                			        displayedSelectedEntries, 
                			        HostedRecipientConditionNode.OperatorType.SUBSET,
                			        conditionSeqNo,
                        		    mUserColumnIndex                	
                    			);
                        break;
                    case EQUAL_SET:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                		        seqNoSelectedEntries,
                		        displayedSelectedEntries, 
                		        HostedRecipientConditionNode.OperatorType.EQUAL_SET,
                		        conditionSeqNo,
                        		mUserColumnIndex
                                );
                        break;
                    case INTERSECTION_SET:
                        result = new SubscribersFilterConditionMultiSelectProfileValue(
                				seqNoSelectedEntries,
                				displayedSelectedEntries, 
                				HostedRecipientConditionNode.OperatorType.INTERSECTION_SET,
                				conditionSeqNo,
                        		mUserColumnIndex
                                );
                        break;
                }
            }
            else
            {
                // Thrown both when the selection list is missing from the cache and when every
                // chosen real entry failed to resolve.
                throw new ActionException(
                        new ActionError("filteredResultSetList.err.selectedLookupTableWasDeleted"));
            }

        }
        catch (SQLException e)
        {
            // Database failures while resolving entries surface as an internal server error, not
            // as a validation message on the form.
            throw new InternalServerException(
                    "Unable to define filter details for multi-select column");
        }

        if (!errors.isEmpty()) {
            throw new SubscribersFilterConditionViewData.ValidationErrorsException(errors);
        }

        return result;
    }

    /**
     * The operand queries derive from the current type's two flags. Needing an operand without a
     * multi choice means single select; needing both means multi select.
     */
    @Override
    public boolean isSingleSelectOperandComparison()
    {
        return mMultiSelectColumnFilterType.mNeedsOperand &&
                !mMultiSelectColumnFilterType.mNeedsMultiSelectChoice;
    }

    @Override
    public boolean isMultiSelectOperandComparison()
    {
        return mMultiSelectColumnFilterType.mNeedsOperand &&
                mMultiSelectColumnFilterType.mNeedsMultiSelectChoice;
    }

    /**
     * True for any type that needs an operand, whether it is chosen by single or multi select.
     */
    @Override
    public boolean isSingleOperandValueComparison()
    {
        return mMultiSelectColumnFilterType.mNeedsOperand;
    }

    @Override
    public String getFilterType_String()
    {
        return mMultiSelectColumnFilterType.toString();
    }

    /**
     * The first declared filter type is passed as the fallback for a string that matches no type.
     */
    @Override
    public void setFilterType_String(String filterType)
    {
        mMultiSelectColumnFilterType = Util
                .safeValueOf(HostedListMultiSelectColumnFilterType.class,
                        filterType,
                        HostedListMultiSelectColumnFilterType.values()[0]);
    }
    
    /**
     * For the set operators, returns the same bundle label shown in the operator drop-down.
     */
    @Override
    public String getFilterTypeInfo()
    {
        switch (mMultiSelectColumnFilterType)
        {
            case ELEMENT_OF_SET:
                return mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                        + HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET);
            case NOT_ELEMENT_OF_SET:
                return mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                        + HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET);
            case SUPERSET:
                return mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                        + HostedRecipientConditionNode.OperatorType.SUPERSET);
            case SUBSET:
                return mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                        + HostedRecipientConditionNode.OperatorType.SUBSET);
            case EQUAL_SET:
                return mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                        + HostedRecipientConditionNode.OperatorType.EQUAL_SET);
            case INTERSECTION_SET:
                return mBundle.getString("filteredResultSetList.msg.multiSetOperator."
                        + HostedRecipientConditionNode.OperatorType.INTERSECTION_SET);
            // NULL and NOT_NULL end up here and get no info text.
            default:
                return null;
        }
    }    
}
