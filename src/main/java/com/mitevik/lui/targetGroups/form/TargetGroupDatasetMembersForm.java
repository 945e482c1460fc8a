/*
 * Backs a wizard form that builds a target group from the members of a dataset. It keeps the
 * target group, whose source is a DatasetMembersSource, together with the tree view state of its
 * condition tree, the wizard tab state and the result of the latest external reference check.
 * prepareForUser loads the selection, available lists, parameters and formula text, then calls
 * initConditionTree, which also runs whenever the selection is reset or the dataset's structure
 * changes. When a dataset disappears or its columns change, the parameter list and condition tree
 * are rebuilt so that none of them points at stale columns or lists. The last part maps subscriber
 * name fields to column indexes and to strings.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.BuddyFormContainer;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupViewData;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase.ListNotFoundException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainer.DatasetNotFoundException;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.parser.SecondaryValueHandler;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource.SelectedDatasetIncompleteException;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.targetGroups.action.dataset.TargetGroupDatasetMembersWizardAction;
import com.mitevik.lui.targetGroups.model.it019.DatasetMemberRootCondition;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamDBSelectionListBaseV2;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode.OperandType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode.OperatorType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribedToListOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;

/**
 * Serves as the form for the dataset members wizard and as the container for buddy forms and tab
 * state. Most of its state lives in the target group and its DatasetMembersSource, which the
 * getters below reach through casts.
 */
public class TargetGroupDatasetMembersForm extends TargetGroupHostedObjectForm implements BuddyFormContainer, TabStateProvider {

    public static final String NAME = "targetGroupDatasetMembersForm";
    
    @Override
	public String getFormName(){
    	return NAME;
    }
	
    /**
     * Replaced by each initConditionTree call, so expansion and selection from an earlier tree are
     * dropped.
     */
    protected TreeViewState mConditionTreeState;
    
    protected TabStateForm mTabState = new TabStateForm();
    
    /**
     * Null until verifySource runs. It is read by isRecentCompatibilityVerificationFailed and
     * overwritten by resetCompatibilityVerificationFlag.
     */
    private ExternalResourceVerificationResult mRecentExternalResourceVerificationResult;
    
    public ListHeaders getmListHeaders(){
    	return (ListHeaders)this.getmHeaders();
    }
    
    /**
     * The source counts as chosen only once the viewed container sequence number is neither null
     * nor empty, and resetSelectedHostedObject sets it back to null.
     */
    public boolean isSourceComplete() {
    	String seqNo = mSubsetSelection.getViewedContainerSeqNo();
    	return seqNo != null && !seqNo.isEmpty(); 
    }
    
    /**
     * The code is ignored because the form has only one tree.
     */
    public TreeViewState getTreeViewState(String treeStateCode){
    	return mConditionTreeState;
    }

    public TabStateForm getTabState(){
    	return mTabState; 
    }

    /**
     * Installs an empty dataset members target group and opens the source details page on tab 0.
     */
    public TargetGroupDatasetMembersForm(User user, ResourceBundle bundle) throws InternalServerException {
        super(user, bundle);
        this.setmTargetGroup(new TargetGroupDatasetMembers(new GeneralInfo()));
        mTabState.setSelectedTabID(TargetGroupDatasetMembersWizardAction.SOURCE_DETAILS_PAGE, 0);
    }

    public void setInfoAboutColumnsInDataset(ZUserColumnsInfo infoAboutColumnsInDataset) {
    	((TargetGroupDatasetMembers)this.getmTargetGroup()).setInfoAboutColumnsInDataset(infoAboutColumnsInDataset);
    }

	/**
	 * Left empty, so this form builds no repository tree.
	 */
	@Override
	public void initRepositoryTreeView(User user, HttpSession session,HostedObjectBase addNewForObject) {
    }
    
	@Override
	public void verifySource(HttpSession session) throws InternalServerException, ListOrGroupFieldsNowIncompatibleException {
    	// The value is set in advance so that, if verifyExternalReferences throws, the finally
    	// block treats the failure as a full reset. That reset clears the selection and flags the
    	// source page for a leave-to-right call.
    	mRecentExternalResourceVerificationResult = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
    	try {
			mRecentExternalResourceVerificationResult = this.getmTargetGroup().verifyExternalReferences(session, true);
		} finally {
			if (mRecentExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
		        setLeaveToRightCallNeededByPage(TargetGroupDatasetMembersWizardAction.SOURCE_PAGE, true);
		        resetSelectedHostedObject(session);
			} else if (mRecentExternalResourceVerificationResult == ExternalResourceVerificationResult.OK_CHANGED) {
		        setEnterFromLeftCallNeededByPage(TargetGroupDatasetMembersWizardAction.FINISH_PAGE, true);
			}
		}
    }
	
	@Override
	public boolean isViewedObjectDifferentFromSelectedObject() {
    	// Compares the container the user is viewing with the one stored in the source.
    	return !Util.areObjectsEqual(mSubsetSelection.getViewedContainerSeqNo(), getDatasetSource().getmContainerSeqNo());
    }

	/**
	 * Readies the tree for display. It puts the dataset name on the root, hands the shared
	 * parameter list and the dataset columns to the nodes, refreshes labels, and builds a new tree
	 * state with the root opened and the first editable node selected. Finally it stores the tree
	 * on the source. A missing node is turned into an Error.
	 */
	public void initConditionTree(HostedRecipientConditionTree ct, HttpSession session) throws InternalServerException, DatasetNotFoundException {

		DatasetMembersSource source = (DatasetMembersSource) this.getmTargetGroup().getSource();
		ListContainer container = source.getmListContainer((CacheScope)session.getAttribute(User.SESSION_KEY));

    	// update the dataset name referenced in the condition tree root node
    	try {
        	if (container != null) {
        		((DatasetMemberRootCondition)ct.getNodeContent(ct.getmRootSeqNo())).setmDatasetName(container.getmName());
        	}
    	
    	// update the tree it with the available data 
		String rootSeqNo = ct.getmRootSeqNo();
		// Each node, the root included, gets the same parameter list, but only when the settings
		// are a HostedRecipientConditionTreeParameterList.
		for (@SuppressWarnings("unchecked")
		Iterator<String> it = ct.getNodeSeqNos(); it.hasNext();) {
			String seqNo = it.next();
			HostedRecipientConditionBase nd = (HostedRecipientConditionBase) ct.getNodeContent(seqNo);
			
			TargetGroupParameterSettings tfps = this.getmParameterSettings();
			if (tfps instanceof HostedRecipientConditionTreeParameterList) {
				nd.setmParameterList((HostedRecipientConditionTreeParameterList) tfps);
			}
			if (nd instanceof HostedRecipientConditionNode) {
				HostedRecipientConditionNode condPar = (HostedRecipientConditionNode) nd;
				// Nodes using ANY_LIST_SUBSCRIBED keep whatever column set they already hold.
				if (condPar.getmOperator() != OperatorType.ANY_LIST_SUBSCRIBED) {
					((HostedRecipientConditionNode) nd).setmColumnsOfList(this.getColumnsOfHostedObject());
				}
			}
			
		}
		
		ct.refreshLabels(LUIMain.getBundle(session));
		
		mConditionTreeState = new TreeViewState(ct, session, LUIMain.getBundle(session));
		mConditionTreeState.openSubtreeOfNode(rootSeqNo);
		// Passing false keeps the root itself from being selected, so the search begins with its
		// children.
		checkAndSelectFirstNonFixedNodeInSubtree(mConditionTreeState, ct, rootSeqNo, false);
		
		source.setmCondition(ct);
    	} catch (NodeNotFoundException e) {
    		throw new Error(e);
    	}
		
    }
	
    /**
     * Searches depth first in child order and stops at the first node that is not fixed. For
     * example, with root children A (fixed, holding non-fixed A1) and B (non-fixed), A is checked
     * first, then A1 is selected and B is never visited. It returns false when every node is
     * fixed.
     */
    private boolean checkAndSelectFirstNonFixedNodeInSubtree(TreeViewState mConditionTreeState, TreeViewTree treeContent, String nodeSeqNo, boolean alsoCheckThisNode) throws NodeNotFoundException{
		if(alsoCheckThisNode){
			HostedRecipientConditionBase nodeContent = (HostedRecipientConditionBase)treeContent.getNodeContent(nodeSeqNo);
			if(!nodeContent.ismFixed()){
				mConditionTreeState.selectNode(nodeSeqNo);
				return true;
			}
		}
		boolean selected = false;
		for(
				Iterator<String> it = treeContent.getChildSeqNos(nodeSeqNo);
				it.hasNext();
		){
			String childSeqNo = it.next();
			selected = checkAndSelectFirstNonFixedNodeInSubtree(mConditionTreeState, treeContent, childSeqNo, true);
			if(selected){
				break;
			}
		}
		return selected;
	}
	
    
    @Override
    public void handleHostedObjectDeletedAfterItWasSelected(HttpSession session, ActionForward forwardToGoAfterError) throws InternalServerException, ActionUserInputException{
    	// The name is captured before the reset clears it, and it is HTML-encoded for the error
    	// message.
    	final String hostedObjectName = resetSelectedHostedObject(session);
    	
    	throw new ActionUserInputException(new ActionError("targetGroups/dataset.err.datasetNoLongerAvailable", Util.encodeHTMLString(hostedObjectName)), forwardToGoAfterError);
    }
    
	/**
	 * Gives the target group a fresh empty parameter list and resets the source with that same
	 * list. It then clears the viewed container, segment (-1) and name, rebuilds the condition
	 * tree, and returns the dataset name that was viewed before.
	 */
	private String resetSelectedHostedObject(HttpSession session)
			throws InternalServerException {
		final String currentlyViewedDatasetName = this.mSubsetSelection.getViewedObjectName();
		
    	// discard the old selection of the dataset; the source, its condition tree and the
    	// target group all take the same fresh empty parameter list
		((TargetGroupWithParameters)this.getmTargetGroup()).setmParameterSettings(new HostedRecipientConditionTreeParameterList());
		DatasetMembersSource source = this.getDatasetSource();
		source.reset(this.getmParameterSettings());
		// With the sequence number null, isSourceComplete turns false and
		// isViewedObjectDifferentFromSelectedObject compares against null.
		this.mSubsetSelection.setViewedContainerSeqNo(null);
		this.mSubsetSelection.setViewedSegmentSeqNo(-1L);
		this.mSubsetSelection.setViewedObjectName(null);
		
    	// reinitialize the condition tree
		HostedRecipientConditionTree ct = source.getmConditionTree();
    	try{
    		this.initConditionTree(ct, session);
    	} catch (DatasetNotFoundException e){
    		// With assertions off, this exception is ignored and the name is still returned.
    		assert false : "Can not happen because we know here that the dataset was deleted";
    	}
		return currentlyViewedDatasetName;
	}

	public void prepareForUser(HttpSession session) throws InternalServerException, DatasetNotFoundException {
		User user = (User)session.getAttribute(User.SESSION_KEY);
		
		DatasetMembersSource source = this.getDatasetSource();
		try {
			// A dataset source is never expected to raise a list lookup failure, so one is turned
			// into an Error.
			this.mSubsetSelection.prepareForUser(user, source);
		} catch (ListNotFoundException e) {
			throw new Error("not supposed to happen");	 // the source is dataset, not the list
		}
		
		// read the available lists if (and only if) the selected dataset is already defined (if not, this step is deferred until the page with definition of the selected dataset
		ListContainer container = source.getmListContainer(user); 
		if (container != null) {
			// The read lock is held while the completeness check and the list loading run, and the
			// try-with-resources releases it.
			try (Lock l = Sync.getReadLock(container)) {
				if (container.isCompletelyDefined()){
					source.initAvailableLists(container);
				}
			}
		}
		
		// read the TreeFormParameters
		TargetGroupParameterSettings tfps = this.getmParameterSettings();
		HostedRecipientConditionTree ct = source.getmConditionTree();
		// This runs before the parameter loop and the formula rewrite, so both act on the tree
		// that initConditionTree has just stored on the source.
		initConditionTree(ct, session);
		// A custom search condition on the source selects the subscribers filter view, and without
		// one the condition tree view is used.
		mConditionType = source.getCustomSearchCondition() == null ? ConditionType.CONDITION_TREE : ConditionType.SUBSCRIBERS_FILTER;
		
		// The instanceof test is in the loop condition, so other settings types iterate nothing;
		// a null iterator means there are no parameters to load.
		for (Iterator<HostedRecipCondParamBase> i = (Iterator<HostedRecipCondParamBase>) tfps.getParameters(); tfps instanceof HostedRecipientConditionTreeParameterList && i != null && i.hasNext();){
			HostedRecipCondParamBase tfp = i.next();
			// Only database-backed selection list parameters are refilled here, and any other
			// parameter is left as it is.
			if (tfp instanceof HostedRecipCondParamDBSelectionListBaseV2) {
				((HostedRecipCondParamDBSelectionListBaseV2) tfp).populateSelectionListFromDB();
			}
		}
		
		// Runs only when the dataset resolves. A single lookup table cache serves every formula
		// operand, so each secondary column definition is looked up once per call.
		if (container != null) {
			// replace secondary column references in formula operands with labels or database names
			DatasetMembersSource ds = (DatasetMembersSource) this.getmTargetGroup().getSource();
			HostedRecipientConditionTree ctest = ds.getmConditionTree();
			SelectionListSource.LookupTableSecondaryColumnDefinitionCache expressionOperandColumnsCache = new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(user, ds.getmColumnsOfSelectedDataset());
			for (Iterator<HostedRecipientConditionFormulaOperand> it = ctest.getFormulaOperands(); it != null && it.hasNext();) {
				HostedRecipientConditionFormulaOperand osco = it.next();
				String rephrasedFormula = SecondaryValueHandler.replaceSecondaryColumnReferenceWithLabelOrDatabaseName(
						osco.getmFormulaText(), 
						ds.getmColumnsOfSelectedDataset(), 
						SecondaryColumnReferenceType.LABEL_OR_DBNAME, 
						expressionOperandColumnsCache);
				osco.setmFormulaText(rephrasedFormula);
			}
			// Labels are rebuilt because they can include the formula text that was just
			// rewritten.
			ctest.refreshLabels(LUIMain.getBundle(session));
		}
		// Removing this data makes the subscribers filter view start again from the current
		// source.
		session.removeAttribute(SubscribersFilterConditionGroupViewData.SESSION_KEY);
		
	}
	
    public DatasetMembersSource getDatasetSource() {
    	return (DatasetMembersSource) this.getmTargetGroup().getSource();    	
    }    

	public boolean isRecentCompatibilityVerificationFailed() {
		// Because verifySource presets this value, a check that threw also counts as failed.
		return mRecentExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
	}	
	
	public void resetCompatibilityVerificationFlag() {
		// Sets OK_CHANGED so that isRecentCompatibilityVerificationFailed returns false until the
		// next check.
		mRecentExternalResourceVerificationResult = ExternalResourceVerificationResult.OK_CHANGED;
	}

	/**
	 * The array is sized as 4, plus 1 for boolean columns, plus 1 for lists, and filled in a fixed
	 * order. With both present it holds 6: SUBSCRIPTION_ADDRESS, FIELD, NUMBER_VALUE,
	 * STRING_VALUE, BOOLEAN_VALUE, FORMULA. With neither it holds FIELD, NUMBER_VALUE,
	 * STRING_VALUE, FORMULA.
	 */
	public OperandType[] getAllowedLeftHandOperandTypes(){
		boolean hasBooleanFields = this.getColumnsOfHostedObject().containsBooleanColumns();
		// Lists count as present when the sequence number array is non-null, even when it is
		// empty.
		boolean hasLists = this.getDatasetSource().getSeqNosOfAvailableLists() != null;
		int typesAllowed = 4;
		if (hasBooleanFields) {
			typesAllowed++;
		}
		if (hasLists) {
			typesAllowed++;
		}
		
		OperandType allowedTypes[] = new OperandType[typesAllowed];
		int i = 0;
		if (hasLists) {
			allowedTypes[i++] = OperandType.SUBSCRIPTION_ADDRESS;
		}
		allowedTypes[i++] = OperandType.FIELD;
		allowedTypes[i++] = OperandType.NUMBER_VALUE;
		allowedTypes[i++] = OperandType.STRING_VALUE;
		if (hasBooleanFields) {
			allowedTypes[i++] = OperandType.BOOLEAN_VALUE;
		}
		allowedTypes[i++] = OperandType.FORMULA;
		return allowedTypes;

	}

	/**
	 * Returns true when the container's columns differ from the form's, or when a condition refers
	 * to a list the container no longer has. In either case it may rebuild the condition tree and
	 * always redefines the dataset.
	 */
	public boolean checkIfContainerStructureChangedAndReset(ListContainer container, HttpSession session) throws InternalServerException, DatasetNotFoundException, SelectedDatasetIncompleteException {
		DatasetMembersSource source = this.getDatasetSource();
		// Any difference in the column set counts as a structure change.
		boolean structureChanged = !container.getmUserColumns().equals(this.getColumnsOfHostedObject());
		boolean refAnyListResetNeeded = false;
		HostedRecipientConditionTree ct = source.getmConditionTree();
		// The list scan runs only when the columns match, and it stops at the first
		// subscribed-to-list operand whose list is missing.
		if (!structureChanged) {
			for (Iterator<String> it = ct.getNodeSeqNos(); it.hasNext();){
				String seqNo = it.next();
				try {
					TreeViewNodeContent nd = ct.getNodeContent(seqNo);
					if (nd instanceof HostedRecipientConditionNode) {
						HostedRecipientConditionOperandBase rop = ((HostedRecipientConditionNode) nd).getmRightHandOperand();
						if (rop instanceof HostedRecipientConditionSubscribedToListOperand) {
							HostedRecipientConditionSubscribedToListOperand licon = (HostedRecipientConditionSubscribedToListOperand) rop;
							if (container.getHostedList(licon.getmListSeqNo()) == null) {
								refAnyListResetNeeded = true;
								break;
							}
						}
					}
				} catch (NodeNotFoundException e) {
					throw new Error("can not happen", e);
				}
			}
		}
		
		if (structureChanged || refAnyListResetNeeded) {
			// A broken list reference always forces a new tree. A change to the columns alone
			// forces one only when the source does not send to all.
			if (refAnyListResetNeeded || !source.isSendToAll((User)session.getAttribute(User.SESSION_KEY))) {
				HostedRecipientConditionTreeParameterList params = (HostedRecipientConditionTreeParameterList) this.getmParameterSettings();
				// A new list is created only if the current one has parameters, and an empty one
				// is reused.
				if (params.getParameterCount() > 0){
					params = new HostedRecipientConditionTreeParameterList();
					((TargetGroupWithParameters)this.getmTargetGroup()).setmParameterSettings(params);
				}
				source.prepareEmptyConditionTree(params, false);
				((DatasetMemberRootCondition)source.getmConditionTree().getRootNodeContent()).setmDatasetName(container.getmName());
				// Re-running initConditionTree attaches the new parameter list and the columns to
				// the nodes, and stores the fresh tree state.
				this.initConditionTree(source.getmConditionTree(), session);
			}
			
			source.defineDataset(container);
			
			if (structureChanged) {
				// The headers depend only on the columns, so a change limited to the lists keeps
				// them.
				this.getmTargetGroup().setmHeaders(ListContainer.determineHeaders(container, null));
			}
		}
		return structureChanged || refAnyListResetNeeded;
	}
	
	//
	// Subscriber Naming
	//

	private static final UserColumnDataType[] ALLOWED_TYPES_FOR_NAME_FIELDS = {
    	UserColumnDataType.STRING, 
    	UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST
    	};
	

    //
    // return a list of all fields available for use in subscriber name 
    // 
    public Vector<UserColumnDefinition> getAvailableNameFields() {
    	// Column index 0 and columns hidden from subscribers are skipped. A column is kept when
    	// its type is STRING or SINGLE_VALUE_SUGGESTION_LIST.
    	Vector<UserColumnDefinition> candidates = new Vector<UserColumnDefinition>();
    	UserColumns columns = this.getColumnsOfHostedObject();
    	for (int i = 0; i < columns.sizeOfAll(); i++) {
    		UserColumnDefinition column = columns.getFromAll(i);
    		if (!column.isVisibleForSubscriber() || i == 0) {
    			continue;
    		} 
        	for (UserColumnDataType allowedType: ALLOWED_TYPES_FOR_NAME_FIELDS) {
        		if (column.getmType() == allowedType) {
        			candidates.add(column);
        			break;
        		}
        	}
    	}
    	return candidates;
    }

	public int getFieldIndex(UserColumnDefinition field) {
		return this.getColumnsOfHostedObject().indexOf(field);
	}
	
	/**
	 * Joins the selected column names with ", ", for example "First, Last", and returns null when
	 * none are selected.
	 */
	public String getSelectedNameFieldNames() {
		Vector<UserColumnDefinition> fields = getSelectedNameFields();
		if (fields.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean coma = false;
		for (int i = 0; i < fields.size(); i++) {
			UserColumnDefinition field = fields.elementAt(i);
			if (coma) {
				sb.append(", ");
			}
			sb.append(field.getmName());
			coma = true;
		}
		return sb.toString();
	}

    //
    // return a list of all fields used in subscriber name 
    // 
    public Vector<UserColumnDefinition> getSelectedNameFields() {
    	// The stored indexes point into the full column list, getFromAll, and null indexes give an
    	// empty result.
    	Vector<UserColumnDefinition> selection = new Vector<UserColumnDefinition>();
    	UserColumns columns = this.getColumnsOfHostedObject();
    	int[] indicesSelected = this.getmNameColumnIndexes();
    	for (int i = 0; indicesSelected != null && i < indicesSelected.length; i++) {
    		UserColumnDefinition column = columns.getFromAll(indicesSelected[i]);
    		selection.add(column);
    	}
    	return selection;
    }
    
    public int[] getmNameColumnIndexes(){
    	return ((DatasetMembersSource) this.getmTargetGroup().getSource()).getmNameColumnIndexes();
    }
	
	public void setmNameColumnIndexes(int[] mNameIdFields){
    	((DatasetMembersSource) this.getmTargetGroup().getSource()).setmNameColumnIndexes(mNameIdFields);
	}
	
	/**
	 * For example, {2, 5} gives "2;5". Null gives null, while an empty array gives "".
	 */
	public String getmNameColumnIndexes_String(){
		int[] indices = getmNameColumnIndexes();
		if (indices == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(int i: indices) {
			if (!first) {
				sb.append(';');
			}
			sb.append(i);
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * The array is sized from countTokens before the first token is read, so it equals the number
	 * of tokens. For example, " 2;5 " gives [2, 5], a blank string gives null, and a non-numeric
	 * token makes Integer.parseInt throw.
	 */
	public void setmNameColumnIndexes_String(String val){
		val = val.trim();
		StringTokenizer st = new StringTokenizer(val, ";");
		int[] results = null;
		int i = 0;
		while (st.hasMoreTokens()) {
			if (results == null) {
				results = new int[st.countTokens()];
			}
			String s = st.nextToken();
			results[i++] = Integer.parseInt(s);
		}
    	setmNameColumnIndexes(results);
	}
    
	public int getNameFieldCandidateCount() {
		// Returns the count of columns getAvailableNameFields accepts as name candidates.
		return this.getAvailableNameFields() == null ? 0 : this.getAvailableNameFields().size();
	}
	
	/**
	 * The name definition is complete when no indexes are stored, or when at least one chosen
	 * column is a plain STRING. For example, indexes pointing only at suggestion list columns, or
	 * an empty array, give false.
	 */
	public boolean isSubscriberNameDefinitionComplete() {
		int[] cols = this.getmNameColumnIndexes();
		if (cols == null) {
			return true;
		}
		for (int i: cols) {
			if (this.getColumnsOfHostedObject().getFromAll(i).getmType() == UserColumnDataType.STRING) {
				return true;
			}
		}
		return false;
	}
	
}
