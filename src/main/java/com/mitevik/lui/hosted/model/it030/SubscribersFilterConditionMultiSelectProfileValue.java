/*
 * Represents a filter condition on a multi-select profile column as a set operator plus the seq
 * nos of the chosen list entries and their display texts, which the code reads by the same index.
 * The condition turns this state into a node in a recipient condition tree, and it also produces a
 * localized text description of itself. A selection holding only the seq no -1 stands for the
 * empty value and gets special handling throughout. The private copy constructor copies both
 * arrays, so a clone does not share them with the original.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionMultiListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSingleListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

public class SubscribersFilterConditionMultiSelectProfileValue extends
		SubscribersFilterConditionProfileValue {

	private static final long serialVersionUID = 3402095085359719562L;

	private HostedRecipientConditionNode.OperatorType mMultiSetOperator =
			HostedRecipientConditionNode.OperatorType.SUPERSET;

	// For multi select list comparison in recipient comparison conditions
	private long[] mSelectedEntrySeqNos;
	/**
	 * Read at the same index as mSelectedEntrySeqNos: only index 0 when building an element-of
	 * node, and every entry when building the description.
	 */
	private String[] mDisplayTextsForSelectedEntrySeqNos;

	public SubscribersFilterConditionMultiSelectProfileValue(
			long[] pSelectedEntrySeqNos,
			String[] pDisplayTextsForSelectedEntrySeqNos,
			HostedRecipientConditionNode.OperatorType pMultiSetOperator,
			long pConditionSeqNo, int pUserColumnIndex) {

		// The value argument of the superclass is null because this condition keeps its comparison
		// values in the two arrays below.
		super(ColumnValueComparisonConditionBase.Type.MULTI, pConditionSeqNo, pUserColumnIndex,
				null);

		mSelectedEntrySeqNos = pSelectedEntrySeqNos;
		mDisplayTextsForSelectedEntrySeqNos = pDisplayTextsForSelectedEntrySeqNos;

		mMultiSetOperator = pMultiSetOperator;
	}

	private SubscribersFilterConditionMultiSelectProfileValue(SubscribersFilterConditionMultiSelectProfileValue pOther) {
		super(ColumnValueComparisonConditionBase.Type.MULTI, pOther.mConditionSeqNo, pOther.mUserColumnIndex,
				null);

		// Copying the long array gives the clone its own seq nos; the String array copy shares
		// only the immutable strings.
		mSelectedEntrySeqNos =
				pOther.mSelectedEntrySeqNos == null
						?
						null
						:
						Arrays.copyOf(pOther.mSelectedEntrySeqNos, pOther.mSelectedEntrySeqNos.length);

		mDisplayTextsForSelectedEntrySeqNos =
				pOther.mDisplayTextsForSelectedEntrySeqNos == null
						?
						null
						:
						Arrays.copyOf(pOther.mDisplayTextsForSelectedEntrySeqNos,
							pOther.mDisplayTextsForSelectedEntrySeqNos.length);

		mMultiSetOperator = pOther.mMultiSetOperator;
	}

	@Override
	public SubscribersFilterConditionMultiSelectProfileValue clone() {
		return new SubscribersFilterConditionMultiSelectProfileValue(this);
	}

	@Override
	public boolean isParameterSupported() {
		// No parameters when only the empty value (seq no -1) is selected
		return !(mSelectedEntrySeqNos.length == 1 && mSelectedEntrySeqNos[0] == -1L);
	}

	public HostedRecipientConditionNode.OperatorType getMultiSetOperator() {
		return mMultiSetOperator;
	}

	/**
	 * Returns the internal array itself, so changes a caller makes to it alter this condition.
	 */
	public long[] getSelectedEntrySeqNos() {
		return mSelectedEntrySeqNos;
	}

	@Override
	protected HostedRecipientConditionOperandBase getOperandForValue(
			final String pValue, final UserColumns pUserColumns, int pColumnIndex) {

		// pValue is not used; the operand gets the column's selection list source and required
		// flag, plus all selected seq nos and texts.
		UserColumnDefinition userColumnDef = pUserColumns.getFromAll(pColumnIndex);

		HostedRecipientConditionMultiListEntryOperand multiListEntryOperand =
				new HostedRecipientConditionMultiListEntryOperand(userColumnDef.getmSelectionListSource(),
						userColumnDef.getmInputType() == UserColumnInputType.REQUIRED);
		multiListEntryOperand.setmSeqNosOfListEntries(mSelectedEntrySeqNos);
		multiListEntryOperand.setmComparisonDisplayTextsOfListEntries(mDisplayTextsForSelectedEntrySeqNos);

		return multiListEntryOperand;
	}

	@Override
	public void addConditionNodesToTree(
			HostedRecipientConditionTree pConditionTree,
			String pParentNodeId,
			final ZUserColumnsInfo pUserColumnsInfo,
			final String pDefaultLanguageAbbreviation,
			final boolean pIsSimplifiedRulesInclusiveScope,
			final Connection pConnection,
			final Collection<CleanupAfterProcessingCallback> pCleanupAfterProcessingCallbacks,
			final long pFirstSentFilterGroupSeqNo)
					throws TreeViewTree.NodeNotFoundException,
					TreeViewNode.AddChildNotSupportedException,
					TreeViewNode.ChildInvalidInParentException {
		HostedRecipientConditionNode conditionNode =
				new HostedRecipientConditionNode(pUserColumnsInfo.mUserColumns);

		HostedRecipientConditionFieldOperand fieldOperand = new HostedRecipientConditionFieldOperand();

		UserColumnDefinition userColumnDef =
				pUserColumnsInfo.mUserColumns.getFromAll(mUserColumnIndex);

		fieldOperand.setmColIndex(mUserColumnIndex);
		HostedRecipientConditionOperandBase operand2 =
				getOperandForValue(null, pUserColumnsInfo.mUserColumns, mUserColumnIndex);

		// This is set first and is replaced in the -1 element-of branch below.
		conditionNode.setmOperator(mMultiSetOperator);

		// For any operator other than the two element-of ones, the node compares the field on the
		// left with the whole selection on the right, e.g. field SUPERSET {3, 7}.
		if(mMultiSetOperator != HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET &&
				mMultiSetOperator != HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET) {

			conditionNode.setmLeftHandOperand(fieldOperand);
			conditionNode.setmRightHandOperand(operand2);

		} else if(mSelectedEntrySeqNos[0] == -1L) {

			// Element-of with the empty value first becomes an equality test: ELEMENT_OF_SET turns
			// into EQUAL_SET and NOT_ELEMENT_OF_SET turns into NOT_EQUAL_SET, applied to the field
			// and the multi operand.
			conditionNode.setmLeftHandOperand(fieldOperand);

			conditionNode.setmOperator(
					mMultiSetOperator == HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET ?
							HostedRecipientConditionNode.OperatorType.EQUAL_SET
							:
							HostedRecipientConditionNode.OperatorType.NOT_EQUAL_SET);

			conditionNode.setmRightHandOperand(operand2);
		} else {

			// Otherwise only the first selected entry is used: it goes on the left as a single
			// entry, with the field on the right, so {7} reads as entry 7 element-of the field.
			HostedRecipientConditionSingleListEntryOperand singleListEntryOperand =
					new HostedRecipientConditionSingleListEntryOperand(userColumnDef.getmSelectionListSource(),
							userColumnDef.getmInputType() == UserColumnInputType.REQUIRED);
			singleListEntryOperand.setmListEntrySeqNo(mSelectedEntrySeqNos[0]);
			singleListEntryOperand.setmListEntryDisplayText(mDisplayTextsForSelectedEntrySeqNos[0]);
			conditionNode.setmLeftHandOperand(singleListEntryOperand);

			conditionNode.setmRightHandOperand(fieldOperand);
		}

		// If a duplicate sibling is rejected, no node is added and the method still returns
		// normally.
		try {
			pConditionTree.createNode(pParentNodeId, conditionNode);
		} catch (TreeViewNode.DuplicateSiblingCompareAttributeException dse) {}
	}

	@Override
	public String getDescription(
			String pPrefix,
			ResourceBundle pResources,
			CacheScope pCacheScope,
			SubscribersFilterCreateType pCreateType,
			SubscribersFilterConditionGroup.DescriptionType pDescriptionType,
			HostedObjectBase pHostedObject,
			boolean pSkipDateInfo,
			String pDefaultLanguageAbbreviation)
					throws InternalServerException {
		// For example, "Colour" becomes "Colour: ", while an empty prefix adds nothing.
		pPrefix = ! pPrefix.isEmpty() ? pPrefix + ": " : "";

		String description;

		// The empty-value-only selection is described by the null or non-null text instead of
		// listing entries.
		if(mSelectedEntrySeqNos.length == 1 && mSelectedEntrySeqNos[0] == -1L) {
			// EQUAL_SET and ELEMENT_OF_SET give the "only null values" text. Any other operator
			// gives the non-null text.
			if(mMultiSetOperator == HostedRecipientConditionNode.OperatorType.EQUAL_SET ||
					mMultiSetOperator == HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET) {
				description = pPrefix + pResources.getString("hosted/subscribersList.msg.filterOnlyNullValues");
			} else {
				description = pPrefix + pResources.getString("hosted/subscribersList.msg.filterOnlyNonNullValues");
			}
		} else {

			// Builds a list such as "Red", "Blue" from the display texts, each one quoted and
			// separated by a comma.
			StringBuilder sb = new StringBuilder();

			for(int i = 0; i < mDisplayTextsForSelectedEntrySeqNos.length; i++) {
				if(i > 0) {
					sb.append(", ");
				}
				sb.append('"');
				sb.append(mDisplayTextsForSelectedEntrySeqNos[i]);
				sb.append('"');
			}

			// The resource key ends with the operator's enum name, e.g.
			// ...multiSetOperatorPlainInfo.SUPERSET, and SHORT detail switches to the ShortInfo
			// keys.
			String detailLevelSuffix = "filteredResultSetList.msg.multiSetOperatorPlainInfo.";

			if(pDescriptionType.mDetailLevel == SubscribersFilterConditionGroup.DetailLevel.SHORT) {
				detailLevelSuffix = "filteredResultSetList.msg.multiSetOperatorShortInfo.";
			}

			description =
				pPrefix + Util.format(pResources,
						detailLevelSuffix + mMultiSetOperator,
						new Object[] {sb});
		}

		return description;
	}
}
