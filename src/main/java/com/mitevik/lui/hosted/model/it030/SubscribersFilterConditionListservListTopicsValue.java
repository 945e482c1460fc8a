/*
 * Filters subscribers by the LISTSERV list topics they selected, comparing them with a stored set
 * of topic names through a multi-set operator. addConditionNodesToTree attaches one node and lays
 * out its operands by operator: for element-of and not-element-of, the first stored name is tested
 * against the subscriber's topics. For other operators, the subscriber's topics are compared with
 * the non-null stored names. getDescription renders the stored names in quotes inside a message
 * chosen by operator and detail level. Cloning copies the topic set.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedListservListRecipientConditionTopicsOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedListservListSelectedTopicsOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * Condition on the LISTSERV list topics selected by a subscriber
 */

public class SubscribersFilterConditionListservListTopicsValue extends SubscribersFilterConditionProfileValue {

	private static final long serialVersionUID = -7367675296078549231L;

	/**
	 * SUPERSET applies only until the public constructor replaces it with the given operator.
	 */
	private HostedRecipientConditionNode.OperatorType mMultiSetOperator = HostedRecipientConditionNode.OperatorType.SUPERSET;
	private TreeSet<String> mSelectedTopicNames;

	public SubscribersFilterConditionListservListTopicsValue(
			TreeSet<String> selectedTopicNames,
			HostedRecipientConditionNode.OperatorType operator,
			long conditionSeqNo) {
		super(
				ColumnValueComparisonConditionBase.Type.STRING,
				conditionSeqNo,
				-1,
				LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS);
		// The caller's set is kept by reference, and the getter and setter share it in the same
		// way.
		this.mSelectedTopicNames = selectedTopicNames;
		this.mMultiSetOperator = operator;
		this.mConditionSeqNo = conditionSeqNo;
	}

	private SubscribersFilterConditionListservListTopicsValue(SubscribersFilterConditionListservListTopicsValue other) {
		super(
			ColumnValueComparisonConditionBase.Type.STRING,
			other.mConditionSeqNo,
			-1,
			LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS);
		// The copy gets its own TreeSet holding the same strings, so adding or removing names on
		// the clone leaves this condition unchanged.
		this.mSelectedTopicNames = other.mSelectedTopicNames != null ? (TreeSet<String>) other.mSelectedTopicNames.clone() : null;
		this.mMultiSetOperator = other.mMultiSetOperator;
	}

	@Override
	public SubscribersFilterConditionListservListTopicsValue clone() {
		return new SubscribersFilterConditionListservListTopicsValue(this);
	}

	@Override
	public boolean isParameterSupported() {
		return true;
	}

	public void setMultiSetOperator(HostedRecipientConditionNode.OperatorType operator) {
		this.mMultiSetOperator = operator;
	}

	public HostedRecipientConditionNode.OperatorType getMultiSetOperator() {
		return mMultiSetOperator;
	}

	public TreeSet<String> getSelectedTopicNames() {
		return mSelectedTopicNames;
	}

	public void setSelectedTopicNames(TreeSet<String> selectedTopicNames) {
		this.mSelectedTopicNames = selectedTopicNames;
	}

	@Override
	public void addConditionNodesToTree(
		HostedRecipientConditionTree conditionTree,
		String parentNodeKey,
		ZUserColumnsInfo columnInfo,
		String labelName,
		boolean invert,
		Connection connection,
		Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupAfterProcessingCallbacks /*not used*/,
		long timestamp
		) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
		// create sub-tree
		final HostedRecipientConditionNode subTree = new HostedRecipientConditionNode(columnInfo.mUserColumns);
		// attach it as a node below the parent node
		conditionTree.createNode(parentNodeKey, subTree);
		// operand for the topics selected by the subscriber
		final HostedListservListSelectedTopicsOperand left = new HostedListservListSelectedTopicsOperand();
		subTree.setmOperator(mMultiSetOperator);
		// Only the first name in sort order is used, so the set must not be empty: TreeSet.first
		// throws NoSuchElementException on an empty set.
		if (mMultiSetOperator == HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET || mMultiSetOperator == HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET) {
			// for a one-string multi-set membership, put the one string straight onto the left-hand side
			final HostedRecipientConditionStringValueOperand left2 = new HostedRecipientConditionStringValueOperand();
			left2.setmStringInput(mSelectedTopicNames.first());
			subTree.setmLeftHandOperand(left2);
			subTree.setmRightHandOperand(left);
		} else {
			subTree.setmLeftHandOperand(left);
			// put the multi-selected topic names onto the right
			final HostedListservListRecipientConditionTopicsOperand right = new HostedListservListRecipientConditionTopicsOperand();
			// Null names are skipped so the right-hand operand receives only real topic names.
			final TreeSet<String> selectedSubTopicNames = new TreeSet<String>();
			for (String subTopicName: mSelectedTopicNames) {
				if (subTopicName != null) {
					selectedSubTopicNames.add(subTopicName);
				}
			}
			right.setSelectedTopics(selectedSubTopicNames);
			subTree.setmRightHandOperand(right);
		}
	}

	@Override
	public String getDescription(
		String attributeName,
		ResourceBundle resources,
		CacheScope cacheScope,
		SubscribersFilterCreateType createType,
		SubscribersFilterConditionGroup.DescriptionType descriptionType, HostedObjectBase dynamicListObject,
		boolean invert,
		String esqlText) throws InternalServerException {
		// Names come out in the set's sorted order, e.g. {"A", "B"} becomes "A", "B" with the
		// quotes included.
		final StringBuilder selectedTopicsSummary = new StringBuilder();
		boolean first = true;
		for (String topicName: mSelectedTopicNames) {
			if (!first) {
				selectedTopicsSummary.append(", ");
			}
			selectedTopicsSummary.append('"').append(topicName).append('"');
			first = false;
		}
		// The resource key is a plain or short prefix followed by the operator's string form, so
		// each operator needs its own message key in both forms.
		String resKeyFmt = "filteredResultSetList.msg.multiSetOperatorPlainInfo.";
		if (descriptionType.mDetailLevel == SubscribersFilterConditionGroup.DetailLevel.SHORT) {
			resKeyFmt = "filteredResultSetList.msg.multiSetOperatorShortInfo.";
		}
		final String prefix = !attributeName.isEmpty() ? attributeName + ": " : "";

		return
			prefix
			+ Util.format(
				resources,
				resKeyFmt + mMultiSetOperator,
				new Object[]{selectedTopicsSummary});
	}
}
