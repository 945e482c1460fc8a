package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribedToListOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * SubscribersFilterCondition class for advanced subscriber filters that check if each subscriber
 * has at least one / no records entry in a given sub-list, or in any sub-list if none is selected.
 */
public class SubscribersFilterConditionSubscribedToList implements SubscribersFilterCondition {
    private static final long serialVersionUID = -2696046500223895090L;

    /** Sequence number of data warehouse, subscriber or member subscriber list. */
    private String mListSeqNo;

    /** Name of data warehouse, subscriber or member subscriber list. */
    private String mListName;

    /** Flag indicating whether or not this condition is "negated". */
    private boolean mNegated;


    /**
     * Strict constructor.
     * @param listSeqNo Sequence number of data warehouse, subscriber or member subscriber list.
     * @param listName Name of data warehouse, subscriber or member subscriber list.
     * @param negated Flag indicating whether or not this condition is "negated".
     */
    public SubscribersFilterConditionSubscribedToList(String listSeqNo, String listName, boolean negated) {
        mListSeqNo = listSeqNo;
        mListName = listName;
        mNegated = negated;
    }


    @Override
    public SubscribersFilterConditionSubscribedToList clone() {
        // Strings are immutable, so copying the three fields gives an independent condition with
        // the same list, name and negation.
        return new SubscribersFilterConditionSubscribedToList(mListSeqNo, mListName, mNegated);
    }


    @Override
    public boolean isAllowedAfterHostedObjectCopy(@NotNull HostedObjectBase copiedHostedObject) {
        // Always false, whatever object was copied, so a copied hosted object never keeps this
        // condition.
        return false;
    }


    /**
     * Get the sequence number of the data warehouse, subscriber or member subscriber list
     * used by this advanced subscriber filter condition.
     * @return List sequence number.
     */
    public String getListSeqNo() {
        return mListSeqNo;
    }


    @Override
    public boolean isNegated() {
        return mNegated;
    }


    @Override
    public LeafThroughListSystemColumn getLeafThroughListSystemColumn() {
        return LeafThroughListSystemColumn.SEQ_NO;
    }


    @Override
    public String getConditionIntro(ZUserColumnsInfo zUserColumnsInfo, ResourceBundle resources, HostedObjectBase hostedObject) {
        // instanceof is false for a null hosted object, so a null object gets the dataset label.
        final boolean isHostedList = hostedObject instanceof HostedListBase;
        final LeafThroughListSystemColumn leafThroughListSystemColumn = getLeafThroughListSystemColumn();
        // Pick the hosted list or dataset specific label for the system column.
        return resources.getString(isHostedList ?
            "hosted/subscribersList.label.filterOnColumn.hostedList." + leafThroughListSystemColumn
                :
            "hosted/subscribersList.label.filterOnColumn.dataset." + leafThroughListSystemColumn);
    }


    @Override
    public boolean isParameterSupported() {
        return false;
    }


    @Override
    public boolean isTimeZoneRelevant() {
        return false;
    }


    @Override
    public long getConditionSeqNo() {
        // No condition sequence number for this condition type.
        return -1L;
    }


    @SuppressWarnings("unused")
    @Override
    public void addConditionNodesToTree(HostedRecipientConditionTree hostedRecipientConditionTree,
        String parentNodeSeqNo, ZUserColumnsInfo zUserColumnsInfo, String columnRefName,
        boolean hostedObjectIsList, Connection databaseConnection,
        Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks,
        long segmentSeqNo)
    throws TreeViewTree.NodeNotFoundException,
            TreeViewNode.AddChildNotSupportedException,
            TreeViewNode.ChildInvalidInParentException,
            InternalServerException {
        // Create and fill in a new hosted recipient condition tree node.
        final HostedRecipientConditionNode conditionNode = new HostedRecipientConditionNode(zUserColumnsInfo.mUserColumns);
        // The left operand is always null. The list, if any, travels only in the right-hand
        // operand.
        conditionNode.setmLeftHandOperand(null);

        // A null seq no and an empty one both mean "any list". getDescription applies the same
        // rule, so change both together.
        if (mListSeqNo == null || mListSeqNo.isEmpty()) {
            // No list has been selected.  Test for records in any list, allowing for negation.
            conditionNode.setmOperator(mNegated ? 
                HostedRecipientConditionNode.OperatorType.RECORDS_FOR_LISTS_NONE_FOUND
                    :
                HostedRecipientConditionNode.OperatorType.RECORDS_FOR_LISTS_SOME_FOUND);
                // The any-list operators take no operand, so the right side stays null.
                conditionNode.setmRightHandOperand(null);
        } else {
            // Create a record for list test condition for the selected list, allowing for negation.
            conditionNode.setmOperator(mNegated ? 
                HostedRecipientConditionNode.OperatorType.RECORD_FOR_LIST_NOT_FOUND
                    :
                HostedRecipientConditionNode.OperatorType.RECORD_FOR_LIST_FOUND);
            // The operand carries both the seq no and the name of the selected list.
            HostedRecipientConditionSubscribedToListOperand rhs = 
                new HostedRecipientConditionSubscribedToListOperand();
            rhs.setmListSeqNo(mListSeqNo);
            rhs.setmListName(mListName);
            conditionNode.setmRightHandOperand(rhs);
        }

        // Add this node to the tree under the parent node seq no given by the caller.
        hostedRecipientConditionTree.createNode(parentNodeSeqNo, conditionNode);
    }


    @SuppressWarnings("unused")
    @Override
    public String getDescription(String indentString, ResourceBundle resources,
        CacheScope cacheScope, SubscribersFilterCreateType filterCreateType,
        SubscribersFilterConditionGroup.DescriptionType descriptionType,
        HostedObjectBase hostedObject, boolean hostedObjectIsList, String timeZoneName)
    throws InternalServerException {
        // Create the indent string.
        indentString = !indentString.isEmpty() ? indentString + ": " : "";
        // Keep this null/empty test the same as in addConditionNodesToTree, so the description
        // matches the node that was built.
        if (mListSeqNo != null && !mListSeqNo.isEmpty()) {
            // Describe the condition for the selected list based upon the negation state.
            return indentString + Util.format(resources, !mNegated ?
                "hosted/subscribersList.msg.recordForListFound" :
                "hosted/subscribersList.msg.recordForListNotFound", new Object[] {mListName});
        } else {
            // No list has been selected; describe the condition for any list.
            return indentString + Util.format(resources, !mNegated ?
                "hosted/subscribersList.msg.recordsForListSomeFound" :
                "hosted/subscribersList.msg.recordsForListNoneFound",
                new Object[] {mListName});
        }
    }
}
