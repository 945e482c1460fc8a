/*
 * Negates another filter condition by wrapping it. Most queries, such as the seq no, the column
 * index and whether parameters are supported, pass straight to the wrapped condition. isNegated
 * inverts the wrapped result, and the description wraps the inner text in a localized "not" and
 * parentheses. In the condition tree it inserts a NOT_OR group and then lets the wrapped condition
 * add its own nodes under that group.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * Wrapper class for storing a negation of a given condition
 */
public class SubscribersFilterConditionNegationWrapper implements SubscribersFilterCondition  {
	private static final long serialVersionUID = -6020500211749017891L;

	/**
	 * Every method dereferences this, so the wrapper needs a non-null condition.
	 */
	private SubscribersFilterCondition mCondition;

	public SubscribersFilterConditionNegationWrapper(SubscribersFilterCondition pCondition) {
		mCondition = pCondition;
	}

	private SubscribersFilterConditionNegationWrapper(SubscribersFilterConditionNegationWrapper pOther) {
		// Cloning the wrapped condition keeps the copy from sharing it with the original.
		mCondition = (SubscribersFilterCondition) pOther.mCondition.clone();
	}

	@Override
	public SubscribersFilterConditionNegationWrapper clone() {
		return new SubscribersFilterConditionNegationWrapper(this);
	}

	@Override
	public boolean isAllowedAfterHostedObjectCopy(@NotNull HostedObjectBase pOldObject) {
		return mCondition.isAllowedAfterHostedObjectCopy(pOldObject);
	}

	@Override
	public boolean isParameterSupported() {
		return mCondition.isParameterSupported();
	}

	@Override
	public boolean isTimeZoneRelevant() {
		return mCondition.isTimeZoneRelevant();
	}

	@Override
	public long getConditionSeqNo() {
		return mCondition.getConditionSeqNo();
	}

	@Override
	public int getUserColumnIndex() {
		return mCondition.getUserColumnIndex();
	}

	@Override
	public void updateColumnIndexAfterMove(int pNewUserColumnIndex) {
		mCondition.updateColumnIndexAfterMove(pNewUserColumnIndex);
	}

	@Override
	public boolean isNegated() {
		// Wrapping a wrapper flips the value back: an inner false becomes true, then false again.
		return !mCondition.isNegated();
	}

	@Override
	public String getConditionIntro(
			ZUserColumnsInfo pUserColumnsInfo,
			ResourceBundle pResources,
			HostedObjectBase pHostedObject)
					throws InternalServerException {
		// The intro is left unchanged; the negation appears only in the description.
		return mCondition.getConditionIntro(pUserColumnsInfo, pResources, pHostedObject);
	}

	@Override
	public String getDescription(
			String pPrefix,
			ResourceBundle pResources,
			CacheScope pCacheScope,
			SubscribersFilterCreateType pCreateType,
			SubscribersFilterConditionGroup.DescriptionType pDescriptionType,
			HostedObjectBase pHostedObject,
			boolean pOmitDateInfo,
			String pDefaultLanguageAbbreviation) throws InternalServerException {
		String description = mCondition.getDescription(
				pPrefix,
				pResources,
				pCacheScope,
				pCreateType,
				pDescriptionType,
				pHostedObject,
				pOmitDateInfo,
				pDefaultLanguageAbbreviation);
		// The prefix goes to the inner condition, so it ends up inside the parentheses, e.g.
		// not-text (Colour: "Red").
		return pResources.getString("hosted/subscribersList.msg.operatorNot") + " (" + description + ")";
	}

	@Override
	public void addConditionNodesToTree(
			HostedRecipientConditionTree pConditionTree,
			String pParentId,
			final ZUserColumnsInfo pUserColumnsInfo,
			final String pDefaultLanguageAbbreviation,
			final boolean pIsSimplifiedRulesInclusiveScope,
			final Connection pConnection,
			final Collection<CleanupAfterProcessingCallback> pCleanupAfterProcessingCallbacks,
			final long pFirstSentFilterGroupSeqNo)
					throws TreeViewTree.NodeNotFoundException,
					TreeViewNode.AddChildNotSupportedException,
					InternalServerException,
					TreeViewNode.ChildInvalidInParentException {

		// A NOT_OR group whose only child is the wrapped condition's nodes negates that condition
		// in the tree.
		HostedRecipientConditionGroup newNode = new HostedRecipientConditionGroup();
		newNode.setmType(HostedRecipientConditionGroup.GroupType.NOT_OR);

		// The group must exist first, because its returned id becomes the parent passed to the
		// inner condition.
		String nodeId = pConditionTree.createNode(pParentId, newNode);
		// The caller's connection, cleanup callbacks and first-sent filter group seq no are
		// passed on to the inner condition.
		mCondition.addConditionNodesToTree(
				pConditionTree,
				nodeId,
				pUserColumnsInfo,
				pDefaultLanguageAbbreviation,
				pIsSimplifiedRulesInclusiveScope,
				pConnection,
				pCleanupAfterProcessingCallbacks,
				pFirstSentFilterGroupSeqNo);
	}

	@Override
	public boolean equals(Object pOther) {
		// Equality depends only on the wrapped condition, so a wrapper is never equal to the bare
		// condition it wraps.
		return pOther instanceof SubscribersFilterConditionNegationWrapper &&
				mCondition.equals(((SubscribersFilterConditionNegationWrapper)pOther).mCondition);
	}
}
