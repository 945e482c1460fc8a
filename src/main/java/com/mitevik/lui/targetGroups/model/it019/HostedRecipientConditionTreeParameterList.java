/*
 * Collects the user parameters that a target-group condition tree refers to, then writes the
 * values supplied for them back into the tree. refreshParameterListFromConditionTree walks the
 * tree recursively and creates one parameter for each named operand, each formula placeholder and
 * each job-based node that has parameters. It rejects a name that is reused with a different value
 * type, merges the result into the inherited UI element list and records which source-job features
 * the tree requires. Once values exist, substituteParameterValuesInTree copies them into operands,
 * formula texts and job-based nodes. getFilteredIteratorForSourceJobs uses the recorded
 * requirements to keep only source jobs whose columns and tracking settings fit.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareFilter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.FilteredExceptionAwareIterator;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.recipients.model.JobResponseSourceJobInfo;
import com.mitevik.lui.recipients.model.JobResponseSourceJobsIterator;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Beyond the inherited parameters, the state kept here is the source job info and the requirements
 * derived from the tree. Both are given defaults when deserialization leaves them null.
 */
public class HostedRecipientConditionTreeParameterList extends ParameterList {
	private static final long serialVersionUID = 6448867667735753999L;

	/**
	 * Transient, so it is not serialized and reads false after deserialization; it is only read
	 * and written through the accessor pair below.
	 */
	private transient boolean mParameterStyleDecorationEnabled;

	/**
	 * Set by refreshParameterListFromConditionTree from the root node and NO_JOB until then.
	 * NO_JOB makes substituteParameterValuesInTree give the tree no source job info at all.
	 */
	private SourceJobRequirementsType mSourceJobRequirements;

	/**
	 * Non-null wherever it is set: both constructors and readObject create or copy it. Its changed
	 * flag, petrification and reset follow those of this list.
	 */
	private HostedRecipientConditionSourceJobInfo mSourceJobInfo;

	public HostedRecipientConditionTreeParameterList() {
		mSourceJobInfo = new HostedRecipientConditionSourceJobInfo();
		mSourceJobRequirements = SourceJobRequirementsType.NO_JOB;
	}

	public HostedRecipientConditionTreeParameterList(
			HostedRecipientConditionTreeParameterList source) {

		super(source);

		// The source job info is cloned rather than shared with the source list, while the
		// requirements enum value is taken over as is.
		mSourceJobInfo = (HostedRecipientConditionSourceJobInfo) source.mSourceJobInfo.clone();
		mSourceJobRequirements = source.mSourceJobRequirements;
	}

	/**
	 * A stream that carries no value for these two fields leaves them null after
	 * defaultReadObject. The defaults below restore the non-null state that the other methods
	 * dereference without checks.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if (mSourceJobInfo == null) {
			mSourceJobInfo = new HostedRecipientConditionSourceJobInfo();
		}
		if (mSourceJobRequirements == null) {
			mSourceJobRequirements = SourceJobRequirementsType.NO_JOB;
		}
	}
	
	@Override
	public void petrify() {
		super.petrify();
		// Petrification also reaches the source job info, so the two parts are frozen together.
		mSourceJobInfo.petrify();
	}
	
	@Override
	public void setChanged(boolean pIsChanged) {
		super.setChanged(pIsChanged);
		// Only clearing the flag is passed on. Setting it to true marks just the inherited state,
		// and isChanged still reports the info's own changes.
		if (!pIsChanged) {
			mSourceJobInfo.setChanged(false);
		}
	}
	
	@Override
	public boolean isChanged() {
		// True if either the inherited parameters or the source job info changed.
		return super.isChanged() || mSourceJobInfo.isChanged();
	}
	
	@Override
	public void resetParameterInput() {
		super.resetParameterInput();
		// Resetting input also clears the value held in the source job info.
		mSourceJobInfo.resetValue();
	}

	public boolean ismParameterStyleDecorationEnabled() {
		return mParameterStyleDecorationEnabled;
	}

	public void setmParameterStyleDecorationEnabled(boolean pParameterStyleDecorationEnabled) {
		mParameterStyleDecorationEnabled = pParameterStyleDecorationEnabled;
	}

	
	/**
	 * replace all parameter references in a locally maintained tree
	 * by the values supplied for the parameters
	 */
	public void substituteParameterValuesInTree(HostedRecipientConditionTree pTree) {

		// With NO_JOB the tree gets null; otherwise it gets a separate instance built from
		// mSourceJobInfo, not the list's own object.
		if (mSourceJobRequirements == SourceJobRequirementsType.NO_JOB) {
			pTree.setmSourceJobInfo(null);
		}
		else {
			pTree.setmSourceJobInfo(new HostedRecipientConditionSourceJobInfo(mSourceJobInfo));
		}

		String vCurrentNodeSeqNo;
		HostedRecipientConditionBase vCurrentNode;
		// Nodes are visited by sequence number over the whole tree, not by descending from the
		// root, so no recursion is needed here; nodes of other types are left unchanged.
		for (Iterator vIter = pTree.getNodeSeqNos() ; vIter.hasNext() ; ) {
			vCurrentNodeSeqNo = (String) vIter.next();
			vCurrentNode = null;
			try {
				vCurrentNode = (HostedRecipientConditionBase)pTree.getNodeContent(vCurrentNodeSeqNo);
			}
			catch (TreeViewTree.NodeNotFoundException e) {
				// With assertions disabled the node stays null, fails both instanceof tests below
				// and is skipped.
				assert(false) : "Can not happen in a locally maintained tree";
			}

			if (vCurrentNode instanceof HostedRecipientConditionNode) {
				replaceParameterValueInOperand(((HostedRecipientConditionNode)vCurrentNode).getmLeftHandOperand());
				replaceParameterValueInOperand(((HostedRecipientConditionNode)vCurrentNode).getmRightHandOperand());
			}
			else
				if (vCurrentNode instanceof HostedRecipientJobBasedConditionNode) {
					HostedRecipientJobBasedConditionNode vCurrentJobBasedNode = (HostedRecipientJobBasedConditionNode) vCurrentNode;

					HostedRecipientJobBasedConditionNode.TrackBehaviorType vNodeTrackBehavior = vCurrentJobBasedNode.getmTrackBehavior();
					// Only click, social-sharing and action behaviors carry a selection. The flags
					// are tested in the same order as in getParametersInSubtreeOfNode, which
					// creates the matching parameter class for each, and a node without a
					// user-defined list has its selection cleared.
					if (vNodeTrackBehavior != null &&
						(vNodeTrackBehavior.mClickRelatedBehavior || vNodeTrackBehavior.mSocialSharingRelatedBehavior || vNodeTrackBehavior.mActionRelatedBehavior)) {
						if (vCurrentJobBasedNode.ismUserDefinedURLList()) {
							if (vNodeTrackBehavior.mClickRelatedBehavior) {
								vCurrentJobBasedNode.setmSelectedURLsIndexes(
										((HostedRecipCondParamLinkSelect)getmParameter(vCurrentJobBasedNode.getmUserDefinedURLListParameter())).getUrlRefsOfSelectedEntries());
							}
							else if (vNodeTrackBehavior.mSocialSharingRelatedBehavior) {
								vCurrentJobBasedNode.setmSelectedURLsIndexes(
										((HostedRecipCondParamSocialMediaSelect)getmParameter(vCurrentJobBasedNode.getmUserDefinedURLListParameter())).getUrlRefsOfSelectedEntries());
							}
							else {
								vCurrentJobBasedNode.setmSelectedURLsIndexes(
										((HostedRecipCondParamActionSelect)getmParameter(vCurrentJobBasedNode.getmUserDefinedURLListParameter())).getActionIDsOfSelectedEntries());
							}
						}
						else {
							vCurrentJobBasedNode.setmSelectedURLsIndexes(null);
						}
					}
				}

		}
	}




	/**
	 * Fills a parameter operand from the parameter of the same name by testing the parameter's
	 * class in turn, or substitutes the placeholders of a formula operand. A parameter of none of
	 * the tested classes, or a null result from getmParameter, leaves the operand unchanged.
	 */
	private void replaceParameterValueInOperand(HostedRecipientConditionOperandBase pOperand) {

		if (pOperand instanceof HostedRecipientConditionParameterOperand) {
			String vParameterName = ((HostedRecipientConditionParameterOperand)pOperand).getmParameterName();
			
			if (vParameterName != null) {
				UserParameter vParameter = getmParameter(vParameterName);
	
				// Input parameters and single-value list parameters both deliver text. For number
				// operands that text is also parsed with Long.parseLong, so a value such as 12a
				// throws NumberFormatException out of substituteParameterValuesInTree.
				if (vParameter instanceof HostedRecipCondParamInput) {
					((HostedRecipientConditionValueOperand)pOperand).setmStringInput(((HostedRecipCondParamInput)vParameter).getmValue());
					if (pOperand instanceof HostedRecipientConditionNumberValueOperand) {
						((HostedRecipientConditionNumberValueOperand)pOperand).setmLong(Long.parseLong(((HostedRecipientConditionValueOperand)pOperand).getmStringInput()));
					}
				}
				else
					if (vParameter instanceof HostedRecipCondParamSelectionListSingleValue) {
						((HostedRecipientConditionValueOperand)pOperand).setmStringInput(((HostedRecipCondParamSelectionListSingleValue)vParameter).getmInternalValue());
						// Single-value selection lists supply their internal value, not the
						// displayed text, as the operand string.
						if (pOperand instanceof HostedRecipientConditionNumberValueOperand) {
							((HostedRecipientConditionNumberValueOperand)pOperand).setmLong(Long.parseLong(((HostedRecipientConditionValueOperand)pOperand).getmStringInput()));
						}
					}
					else
						if (vParameter instanceof HostedRecipCondParamDBSelectionListMultiValueV2) {
							((HostedRecipientConditionMultiListEntryOperand)pOperand).setmSeqNosOfListEntries(((HostedRecipCondParamDBSelectionListMultiValueV2)vParameter).getmSelectedEntryIndexes());
						}
						else
							if (vParameter instanceof HostedRecipCondParamDBSelectionListSingleValueV2) {
								((HostedRecipientConditionSingleListEntryOperand)pOperand).setmListEntrySeqNo(((HostedRecipCondParamDBSelectionListSingleValueV2)vParameter).getmSelectedEntryIndex());
							}
							else
								if (vParameter instanceof HostedRecipCondParamBooleanSelectionList) {
									((HostedRecipientConditionBooleanOperand)pOperand).setmBooleanValue(((HostedRecipCondParamBooleanSelectionList)vParameter).getBooleanValue());
								}
								else
									if (vParameter instanceof HostedRecipCondParamBoolean) {
										((HostedRecipientConditionBooleanOperand)pOperand).setmBooleanValue(((HostedRecipCondParamBoolean)vParameter).getmBooleanValue());
									}
			}
		}
		else
			if (pOperand instanceof HostedRecipientConditionFormulaOperand) {
				((HostedRecipientConditionFormulaOperand)pOperand).setmFormulaText(
						substitutePlaceholdersInFormulaText(((HostedRecipientConditionFormulaOperand)pOperand).getmFormulaText()));
			}
	}



	/**
	 * substitute placeholders in threshold formula specified
	 */
	public String substitutePlaceholdersInFormulaText(String pFormulaText) {
		// Preconditions: all parameters are defined and all their values supplied, so each
		// getmValueForReplacement below has something to insert.
		assert(pFormulaText != null)
			: "Placeholders string may not be null";
		assert(isParameterDefinitionComplete())
			: "Attribute definitions must be complete";
		assert(this.areParameterValuesSupplied())
			: "Attribute values must be supplied";

		// Parameters are handled one after another on the growing text, so a value inserted for
		// one parameter is still scanned for the placeholders of parameters that come later. With
		// tags { and } and parameter n valued 10, the text {n}*2+{n} becomes 10*2+10.
		String vFormulaText = pFormulaText;
		String vPlaceholder;
		int vSearchIndex;
		// A null iterator means no parameters, and the text is returned unchanged.
		for (Iterator vIter = getParameters() ; ((vIter != null) && (vIter.hasNext())) ; ) {
			UserParameter vParameter = (UserParameter) vIter.next();
			vPlaceholder = mPlaceholderOpeningTag + vParameter.getmName() + mPlaceholderClosingTag;
			vSearchIndex = 0;
			// The search goes on after the inserted value, so every occurrence of the placeholder
			// is replaced once, even when the value holds the placeholder itself.
			while ((vSearchIndex = vFormulaText.indexOf(vPlaceholder, vSearchIndex)) > -1) {
				String vRest = vFormulaText.substring(vSearchIndex+vPlaceholder.length());
				vFormulaText =
					vFormulaText.substring(0,vSearchIndex) +
					vParameter.getmValueForReplacement() +
					vRest;
				// Points just past the inserted value: the new length minus the untouched rest.
				// For a{n}b with value 10, the match is at 1, the rest is b, the new text is a10b,
				// and the search goes on at 4-1=3.
				vSearchIndex = vFormulaText.length() - vRest.length();
			}
		}

		return(vFormulaText);
	}

	/**
	 * Only DB-backed selection list parameters are filled. An InternalServerException from one of
	 * them propagates at once, and the parameters after it are not populated.
	 */
	public void populateDBSelectionLists() throws InternalServerException {
		for (Iterator vIter = getParameters() ; ((vIter != null) && (vIter.hasNext())) ; ) {
			UserParameter vParameter = (UserParameter) vIter.next();
			if (vParameter instanceof HostedRecipCondParamDBSelectionListBaseV2) {
				((HostedRecipCondParamDBSelectionListBaseV2)vParameter).populateSelectionListFromDB();
			}
		}

	}


	/**
	 * refresh the parameters of the target group described by the given tree (recursively);
	 * verify that a single parameter name is not used with different value types,
	 * e.g. a single parameter can *not* be both a number and a list entry at the same time.
	 */
	public ActionErrors refreshParameterListFromConditionTree(HostedRecipientConditionTree pTree, CacheScope pCacheScope) {
		// A petrified list refuses to be rebuilt.
		if (ismPetrified()) {
			throw(new PetrificationException());
		}

		// With an empty tag, indexOf would match at the current position every time, and the
		// placeholder loop in addParametersFromFormulaText would not advance.
		assert (!mPlaceholderOpeningTag.isEmpty())
			: "Opening tag must have length > 0";
		assert (!mPlaceholderClosingTag.isEmpty())
			: "Closing tag must have length > 0";

		Vector<UserParameter> vParameters;
		try {
			// Formula errors collected during the walk are returned as they are. A type conflict
			// becomes one general error plus a marker on the field the exception names.
			vParameters = getParametersInSubtreeOfNode(pTree, pTree.getmRootSeqNo(), pCacheScope);
		}
		catch (UnableToAddParametersFromSubtreeException e) {
			return(e.mErrors);
		}
		catch (IllegalDuplicateParameterException e) {
			ActionErrors vErrors = new ActionErrors();
			vErrors.add("errors", new ActionError("targetGroups.err.illegalDuplicateParameterContext", Util.encodeHTMLString(e.mParameterName)));
			vErrors.add(e.mFieldName, new ActionError("targetGroups.err.fieldMarker"));
			return(vErrors);
		}

		// Reached only when collection succeeded, so on any error both the requirements and the UI
		// elements keep their previous state.
		mSourceJobRequirements = ((HostedRecipientConditionBase)pTree.getRootNodeContent()).getJobBaseRequirements(pTree, pTree.getmRootSeqNo());

		//keep the original order when adding currently unknown parameters to the list
		if (vParameters != null) {

			//add new parameters to ui elements
			vParameters.stream().filter(
				te -> {
					// A collected parameter counts as new only if no existing element has the same
					// name and value type, so matching existing elements are kept as they are. The
					// sequential stream filters and adds one element at a time, so a second
					// collected parameter with the same name and type already finds the first in
					// mUIElements and is not added twice.
					if (mUIElements != null) {
						for (Object le : mUIElements) {
							if (isEquivalentUserParameter((UIElement) le, te)) {
								return false;
							}
						}
					}
					return true;
				})
			.forEach(te -> {
				if (mUIElements == null) {
					mUIElements = new UIElementsWithGroupHeadings();
				}

				mUIElements.setmListEditIndex(mUIElements.size());
				mUIElements.addElementForEdit(te);
			});

			//remove missing parameters
			if (mUIElements != null) {
				// Runs backwards so that deleting index i shifts no element still to be visited.
				// An element is dropped when no collected parameter matches its name and type,
				// which also removes every element that is not a UserParameter.
				for(int i = mUIElements.size() - 1; i >= 0; i--) {
					UIElement element = mUIElements.elementAt(i);

					if(vParameters.stream().noneMatch(te -> isEquivalentUserParameter(element, te))) {
						mUIElements.getmEditBuffer();
						mUIElements.setmListEditIndex(i);	
						mUIElements.deleteCurrentEntry();
					}
				}

				mUIElements.setmListEditIndex(0);
			}
		}
		else {
			// A null result, such as for a tree without a root, clears all UI elements. An empty
			// vector instead takes the branch above, emptying the container but keeping it.
			mUIElements = null;
		}

		// Null signals success to the caller; any problem is returned as ActionErrors.
		return(null);
	}
	
	/**
	 * Elements match on name and value type only, so a same-named parameter with a different type
	 * counts as a different one.
	 */
	private boolean isEquivalentUserParameter(UIElement pUIElement, UserParameter pUserParameter) {
		if (!(pUIElement instanceof UserParameter)) {
			return false;
		}
		
		return ((UserParameter)pUIElement).getmName().equals(pUserParameter.getmName()) &&
				((UserParameter)pUIElement).getmValueType() == pUserParameter.getmValueType();	

	}


	/**
	 * Depth-first collection under pNodeSeqNo. Duplicate checks run against this call's vResult,
	 * which holds what was collected so far at this level, including parameters merged from
	 * earlier child groups. An exception from a child group aborts the whole walk, while formula
	 * errors at this level are gathered across all children first.
	 */
	private Vector<UserParameter> getParametersInSubtreeOfNode(HostedRecipientConditionTree pTree, String pNodeSeqNo, CacheScope pCacheScope)
			throws IllegalDuplicateParameterException, UnableToAddParametersFromSubtreeException {

		try {
			// A null sequence number yields null, which the caller treats as no parameters at all.
			if (pNodeSeqNo == null) {
				return(null);
			}
	
			Vector vResult = new Vector();
			String vCurrentSeqNo;
			HostedRecipientConditionBase vCurrentNode;
			ActionErrors vErrors = null;
	
			for (Iterator vIter = pTree.getChildSeqNos(pNodeSeqNo) ; vIter.hasNext() ; ) {
				vCurrentSeqNo = (String)vIter.next();
				vCurrentNode = (HostedRecipientConditionBase)pTree.getNodeContent(vCurrentSeqNo);
	
				if (vCurrentNode instanceof HostedRecipientConditionGroup) {
					Vector vParametersInSubtreeOfCurrentNode = getParametersInSubtreeOfNode(pTree, vCurrentSeqNo, pCacheScope);
					if (vParametersInSubtreeOfCurrentNode != null) {
						vResult.addAll(vParametersInSubtreeOfCurrentNode);
					}
				}
				else
					if (vCurrentNode instanceof HostedRecipientConditionNode) {
						vErrors = addParametersFromOperand(
								((HostedRecipientConditionNode)vCurrentNode).getmLeftHandOperand(), pCacheScope, vResult, vErrors, "mCurrentNode.mLeftHandOperand");
						vErrors = addParametersFromOperand(
								((HostedRecipientConditionNode)vCurrentNode).getmRightHandOperand(), pCacheScope, vResult, vErrors, "mCurrentNode.mRightHandOperand");
					}
					else {
						// Every node that is neither a group nor a condition node is handled as
						// job-based.
						HostedRecipientJobBasedConditionNode vCurrentJobBasedNode = (HostedRecipientJobBasedConditionNode)vCurrentNode;
	
						if (vCurrentJobBasedNode.hasParameters()) {
							String vParameterName = vCurrentJobBasedNode.getmUserDefinedURLListParameter();
							// A same-named parameter of the matching type does not stop the add,
							// so another instance is added. refreshParameterListFromConditionTree
							// puts only one of them into the UI elements.
							UserParameter vExistingParameterWithThisName = getParameterByName(vResult, vParameterName);
							HostedRecipientJobBasedConditionNode.TrackBehaviorType vExpectedBehavior = vCurrentJobBasedNode.getmTrackBehavior();
							// The behavior decides the parameter class: click gives tracked links,
							// social sharing gives social media, and anything else gives tracked
							// actions.
							if (vExpectedBehavior.mClickRelatedBehavior) {
								if (vExistingParameterWithThisName != null && vExistingParameterWithThisName.getmValueType() != UserParameterValueType.TRACKED_LINKS) {
									throw(new IllegalDuplicateParameterException(vParameterName, UserParameterValueType.TRACKED_LINKS, vExistingParameterWithThisName.getmValueType(), "mCurrentNode.mUserDefinedURLListParameter"));
								}
								vResult.add(new HostedRecipCondParamLinkSelect(this, vParameterName));
							}
							else
								if (vExpectedBehavior.mSocialSharingRelatedBehavior) {
									if (vExistingParameterWithThisName != null && vExistingParameterWithThisName.getmValueType() != UserParameterValueType.SOCIAL_MEDIA) {
										throw(new IllegalDuplicateParameterException(vParameterName, UserParameterValueType.SOCIAL_MEDIA, vExistingParameterWithThisName.getmValueType(), "mCurrentNode.mUserDefinedURLListParameter"));
									}
									vResult.add(new HostedRecipCondParamSocialMediaSelect(this, vParameterName));
								}
								else {
									if (vExistingParameterWithThisName != null && vExistingParameterWithThisName.getmValueType() != UserParameterValueType.TRACKED_ACTIONS) {
										throw(new IllegalDuplicateParameterException(vParameterName, UserParameterValueType.TRACKED_ACTIONS, vExistingParameterWithThisName.getmValueType(), "mCurrentNode.mUserDefinedURLListParameter"));
									}
									vResult.add(new HostedRecipCondParamActionSelect(this, vParameterName));
								}
						}
					}
			}
	
			// Thrown only after all children are processed, so every invalid placeholder name at
			// this level is reported together.
			if (vErrors != null) {
				throw(new UnableToAddParametersFromSubtreeException(vErrors));
			}
	
			return(vResult);
		}
		catch (TreeViewTree.NodeNotFoundException e) {
			// With assertions disabled the null result leads refreshParameterListFromConditionTree
			// to clear all UI elements.
			assert(false) : "Can not happen in a locally maintained tree";
			return(null);
		}
	}



	/**
	 * Creates a parameter whose class and value type follow the operand's class, testing number
	 * before string. Formula operands contribute their placeholders instead. pErrors may be null
	 * on entry and is returned, newly created if errors first appear here.
	 */
	private ActionErrors addParametersFromOperand(
		HostedRecipientConditionOperandBase pOperand,
		CacheScope pCacheScope, Vector<UserParameter> pResult, ActionErrors pErrors, String pFieldName)
		throws IllegalDuplicateParameterException {

		HostedRecipCondParamBase vParameter = null;
		if (pOperand instanceof HostedRecipientConditionParameterOperand) {
			String vParameterName = ((HostedRecipientConditionParameterOperand)pOperand).getmParameterName();
			if (vParameterName != null) {
				UserParameterValueType vExpectedType = null;
				if (pOperand instanceof HostedRecipientConditionNumberValueOperand) {
					vExpectedType = UserParameterValueType.SINGLE_NUMBER;
					vParameter = new HostedRecipCondParamInput(this, vParameterName,
							UserParameterInputValidationType.INTEGER_VALIDATION, UserParameterValueType.SINGLE_NUMBER);
				}
				else
					if (pOperand instanceof HostedRecipientConditionStringValueOperand) {
						vExpectedType = UserParameterValueType.SINGLE_STRING;
						vParameter = new HostedRecipCondParamInput(this, vParameterName, UserParameterInputValidationType.FREE, UserParameterValueType.SINGLE_STRING);
					}
					else
						if (pOperand instanceof HostedRecipientConditionBooleanOperand) {
							vParameter = new HostedRecipCondParamBoolean(this, vParameterName);
							vExpectedType = UserParameterValueType.SINGLE_BOOLEAN;
						}
						else
							if (pOperand instanceof HostedRecipientConditionSingleListEntryOperand) {
								vParameter = new HostedRecipCondParamDBSelectionListSingleValueV2(
										this,
										vParameterName,
										pCacheScope,
										((HostedRecipientConditionSingleListEntryOperand)pOperand).getmSelectionListSource(),
										((HostedRecipientConditionSingleListEntryOperand)pOperand).ismDefaultChoiceHidden());
								vExpectedType = UserParameterValueType.SINGLE_LIST_ENTRY;
							}
							else
								if (pOperand instanceof HostedRecipientConditionMultiListEntryOperand) {
									vParameter = new HostedRecipCondParamDBSelectionListMultiValueV2(
											this,
											vParameterName,
											((HostedRecipientConditionMultiListEntryOperand)pOperand).ismDefaultChoiceHidden(),
											pCacheScope,
											((HostedRecipientConditionSelectionListSourceOperand)pOperand).getmSelectionListSource());
									vExpectedType = UserParameterValueType.MULTIPLE_LIST_ENTRIES;
								}

				// The first parameter of a name is kept; a later one with the same type is
				// dropped, and one with another type throws.
				UserParameter vExistingParameterWithThisName = getParameterByName(pResult, vParameterName);
				if (vExistingParameterWithThisName == null) {
					pResult.addElement(vParameter);
				}
				else
					if (vExistingParameterWithThisName.getmValueType() != vExpectedType) {
						throw(new IllegalDuplicateParameterException(vParameterName, vExpectedType, vExistingParameterWithThisName.getmValueType(), pFieldName));
					}
			}
		}
		else
			if (pOperand instanceof HostedRecipientConditionFormulaOperand) {
				pErrors = addParametersFromFormulaText(((HostedRecipientConditionFormulaOperand)pOperand).getmFormulaText(), pResult, pErrors, pFieldName);
			}

		return(pErrors);
	}



	/**
	 * add parameters for placeholders embedded in threshold formula specified
	 */
	public ActionErrors addParametersFromFormulaText(String pFormulaText, Vector<UserParameter> pExistingParameters, ActionErrors pErrors, String pFieldName)
		throws IllegalDuplicateParameterException {

		String vParameterName;
		int vOpeningTagIndex;
		int vClosingTagIndex;
		HostedRecipCondParamInput vParameter;

		// Null or empty text adds nothing and passes pErrors through unchanged.
		if (pFormulaText == null || pFormulaText.isEmpty()) {
			return(pErrors);
		}

		// After each placeholder the search resumes just past its closing tag. With tags { and },
		// a{p}b{q} finds p between indexes 1 and 3, continues at 4, finds q between 5 and 7, then
		// ends.
		for (int x = 0 ; ((vOpeningTagIndex = pFormulaText.indexOf(mPlaceholderOpeningTag, x)) > -1) ; x = vClosingTagIndex+mPlaceholderClosingTag.length()) {
			// The first closing tag after the opening one ends the name, so with tags { and } the
			// text {a{b} yields the name a{b.
			if ((vClosingTagIndex = pFormulaText.indexOf(mPlaceholderClosingTag, vOpeningTagIndex)) > -1) {
				vParameterName = pFormulaText.substring(vOpeningTagIndex+mPlaceholderOpeningTag.length(), vClosingTagIndex);
				// Nothing between the tags, as in {} with those tags, reports an empty-name error
				// instead of an illegal-name error.
				if (vParameterName.isEmpty()) {
					if (pErrors == null) {
						pErrors = new ActionErrors();
					} 
					pErrors.add("errors", new ActionError("targetGroups.err.invalidEmptyParameterName"));
				}
				else
					if (!UserParameter.isParameterNameValid(vParameterName)) {
						if (pErrors == null) {
							pErrors = new ActionErrors();
						} 
						pErrors.add("errors", new ActionError("targetGroups.err.illegalParameterName", Util.encodeHTMLString(vParameterName)));
						//do not break here, but continue to identify potential conflicts of different attribute types for the same parameter
					}
				
				// Quotes around the placeholder decide the type, and the same name met again with
				// the other quoting throws a type conflict.
				UserParameterValueType vExpectedType = determineParameterValueType(pFormulaText, vOpeningTagIndex, vParameterName);
				vParameter = null;
				if (vExpectedType == UserParameterValueType.SINGLE_NUMBER) {
					vParameter = new HostedRecipCondParamInput(this, vParameterName, UserParameterInputValidationType.INTEGER_VALIDATION, UserParameterValueType.SINGLE_NUMBER);						
				}
				else
					if (vExpectedType == UserParameterValueType.SINGLE_STRING) {
						vParameter = new HostedRecipCondParamInput(this, vParameterName, UserParameterInputValidationType.FREE, UserParameterValueType.SINGLE_STRING);
					}

				UserParameter vExistingParameterWithThisName = getParameterByName(pExistingParameters, vParameterName);
				if (vExistingParameterWithThisName == null) {
					pExistingParameters.addElement(vParameter);
				}
				else
					if (vExistingParameterWithThisName.getmValueType() != vExpectedType) {
						throw(new IllegalDuplicateParameterException(vParameterName, vExpectedType, vExistingParameterWithThisName.getmValueType(), pFieldName));
					}
			}
			else {
				//no closing tag follows, so no further complete placeholder exists
				break;
			}
		}
		return(pErrors);
	}



	/**
	 * String only when the character just before the opening tag and the one just after the
	 * closing tag are both double quotes; otherwise number. With tags { and }, x == "{s}" gives
	 * SINGLE_STRING, while x == {n} or x == "{n} gives SINGLE_NUMBER. DOTALL lets .* span line
	 * breaks in the formula.
	 */
	protected UserParameterValueType determineParameterValueType (String pFormulaText, int pOpeningTagIndex, String pTagName) {
		boolean prefixMatchesDoubleQuote = Pattern.compile(".*\"",  Pattern.DOTALL).matcher(pFormulaText.substring(0, pOpeningTagIndex)).matches();
		boolean postfixMatchesDoubleQuote = Pattern.compile("\".*",  Pattern.DOTALL).matcher(pFormulaText.substring(pOpeningTagIndex+mPlaceholderOpeningTag.length()+pTagName.length()+mPlaceholderClosingTag.length())).matches();

		if (prefixMatchesDoubleQuote && postfixMatchesDoubleQuote)
			return UserParameterValueType.SINGLE_STRING;
		else
			return UserParameterValueType.SINGLE_NUMBER;
	}

	/**
	 * Returns the list's own instance, not a copy.
	 */
	public HostedRecipientConditionSourceJobInfo getmSourceJobInfo() {
		return mSourceJobInfo;
	}
	

	public SourceJobRequirementsType getmSourceJobRequirements() {
		return mSourceJobRequirements;
	}
	
	
	/**
	 * filtered iterator which only returns source jobs
	 * matching the requirements as set by the profile tree
	 * and the recipients
	 * of the target group
	 */
	public
		ExceptionAwareIterator<JobResponseSourceJobInfo> 
	getFilteredIteratorForSourceJobs(
		RecipientsSource pSource,
		JobResponseSourceJobsIterator pJobResponseSourceJobsIterator
	){
		// Keeps a job only if it is still in the job cache and not deleted, its recipient columns
		// equal those of pSource (or both have none), and it meets mSourceJobRequirements. All
		// reads of the job happen under its read lock, which try-with-resources releases on every
		// return.
		ExceptionAwareFilter<JobResponseSourceJobInfo> vFilter =
			(o) -> {
			
				JobResponseSourceJobInfo vJobResponseSourceJobInfo = o;
				try {
					MailJob vCurrentJob  = LUIMain.getJobCache().getJob(vJobResponseSourceJobInfo.mJobID);
			 
					if (vCurrentJob == null) {
						return false;
					}
								 
					try (Sync.Lock vLock = Sync.getReadLock(vCurrentJob)) {
			
						if (vCurrentJob.getmState() == StateType.DELETED) {
							return(false);
						}
						
			
						UserColumns vSourceJobColumns = null;
						UserColumns vConditionColumns = null;
			
						RecipientsBase vJobRecipients = vCurrentJob.getmRecipients();
			
						// Columns come from the job's recipients. An A/B split variant uses its
						// parent split's source, list and dataset recipients use their own source,
						// and job-response recipients use the list or dataset behind their
						// conditions, resolved for the job's owner. Any other recipient type
						// leaves the columns null.
						if (vJobRecipients instanceof ABSplitJobVariantRecipients) {
							ABSplitRecipients vSplitRecipient = ((ABSplitJobVariantRecipients)vJobRecipients).getmParentRecipients();
							// A variant without parent recipients gets no source, and therefore no
							// columns.
							RecipientsSource vSplitRecipientSource = (vSplitRecipient == null) ? null : vSplitRecipient.getmSource();
							if (vSplitRecipientSource instanceof HostedRecipientListSource) {
								vSourceJobColumns = ((HostedRecipientListSource)vSplitRecipientSource).getmColumnsOfSelectedList();
							}
							else
							if (vSplitRecipientSource instanceof DatasetMembersSource){
								vSourceJobColumns = ((DatasetMembersSource)vSplitRecipientSource).getmColumnsOfSelectedDataset();
							}
						}
						else
						if (vJobRecipients instanceof HostedRecipientListRecipients) {
							vSourceJobColumns = ((HostedRecipientListRecipients)vJobRecipients).getmSource().getmColumnsOfSelectedList();
						}
						else
						if (vJobRecipients instanceof DatasetMembersRecipients) {
							vSourceJobColumns = ((DatasetMembersRecipients)vJobRecipients).getmSource().getmColumnsOfSelectedDataset();
						}
						else
						if (vJobRecipients instanceof JobResponseRecipients) {
							try {
								JobResponseConditions vParentSourceJobConditions = ((JobResponseRecipients)vJobRecipients).getmConditions();
								if (vParentSourceJobConditions.isHostedRecipientListSource()) {
									vSourceJobColumns = HostedUtil.joinUserColumns(
											vParentSourceJobConditions.getHostedList(vCurrentJob.getmOwner()));
								}
								else
								if (vParentSourceJobConditions.isDatasetMembersSource()) {
									vSourceJobColumns = vParentSourceJobConditions.getListContainer(vCurrentJob.getmOwner()).getmUserColumns();
								}
							}
							catch (JobResponseRecipients.OriginalJobDeletedException | ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException e) {
								// A job whose original job, dataset or list is gone is skipped.
								return(false);
							}
						}
			
						// A pSource that is neither a list nor a dataset has no columns, so only
						// jobs that also have none can pass.
						if (pSource instanceof HostedRecipientListSource) {
							vConditionColumns = ((HostedRecipientListSource)pSource).getmColumnsOfSelectedList();
						}
						else
						if (pSource instanceof DatasetMembersSource) {
							vConditionColumns = ((DatasetMembersSource)pSource).getmColumnsOfSelectedDataset();
						}
			
						// Column equality is required first. ANY_JOB then accepts the job whatever
						// its tracking. Otherwise tracking must be on and each required feature
						// present, so a click-only requirement passes a tracking job with at least
						// one tracked link in its most recent content variant, without checking
						// open-up tracking.
						return (vConditionColumns == null && vSourceJobColumns == null ||
								vConditionColumns != null && vConditionColumns.equals(vSourceJobColumns)		//dataset defines attributes and the source job
																												//uses the same set of attributes
							) &&
							(
								(mSourceJobRequirements == SourceJobRequirementsType.ANY_JOB) ||				//job base doesn't matter for condition
			
								(
									vCurrentJob.isTrackingOn() &&								//job based conditions but tracking turned off
				
									(!mSourceJobRequirements.mRequiresOpenUp || vCurrentJob.isTrackingOpenUp() ) && 			//job based open condition but open-up tracking turned off
			
									(!mSourceJobRequirements.mRequiresClick ||														//job based click condition but original job without tracked links
											!vCurrentJob.getContentVariants().getTrackedLinks(vCurrentJob.getMostRecentContentVariantRef()).isEmpty() ) &&  //in the most recent content version
			
									(!mSourceJobRequirements.mRequiresSocialSharing || vCurrentJob.isSharingPossible(vCurrentJob.getMostRecentContentVariantRef())) &&	//job based social sharing condition but original job without social sharing enabled in most recent content version
			
									(!mSourceJobRequirements.mRequiresAction || vCurrentJob.getActionTrackingCookieInfo() != null)																//job based action condition but original job without tracked actions defined
								)
							);
						}
					} 
					catch (InternalServerException e) {
						// Failures from the cache or lock are rethrown, wrapped in the filter's
						// own exception type.
						throw new ExceptionAwareFilter.UnableToFilterElementException(e);
					}
				};

			
		// The filter reads mSourceJobRequirements each time an element is tested, so a refresh in
		// between changes which jobs pass.
		return new FilteredExceptionAwareIterator<>(pJobResponseSourceJobsIterator, vFilter);
	}

	
	//Nested classes

	public static class UnableToAddParametersFromSubtreeException extends Exception {

		/**
		 * Formula errors collected during the tree walk, which
		 * refreshParameterListFromConditionTree returns unchanged.
		 */
		public final ActionErrors mErrors;

		public UnableToAddParametersFromSubtreeException(ActionErrors pErrors) {
			mErrors = pErrors;
		}
	}
}
