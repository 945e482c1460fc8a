/*
 * Backs the recipient-selection screens for sending to a hosted list or dataset. It holds the
 * datasets tree view state, the choice between a filtered subset, on-demand delivery and a custom
 * demographic condition, the list headers, the on-demand merge fields, and the list importer or
 * uploaded CSV file used for delivery. Much of the selection state lives in a
 * HostedObjectSubsetSelectionViewData, and many accessors simply delegate to it; the recipients
 * source is reached through the inherited target group details. prepareForUser records the user
 * that the description and importer methods later pass on, and rebuilds the tree and importer
 * options. The apply methods push a choice into the source and target group and then re-read the
 * form state from that source.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.CSVFileProvider;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedDataImportSettings;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ReusableListImporterSettings;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribedToList;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.RecipientWarehouseTreeForSending;
import com.mitevik.lui.model.SpreadsheetDocumentReader;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.CSV.CSVListRecipientsWizardAction;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.Headers.HeaderField;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Extends the target-group recipients form with hosted-list and dataset selection, and acts as a
 * CSVFileProvider so uploaded text or spreadsheet files land in the reusable list importer
 * settings.
 */
public class SimpleHostedRecipientsForm extends TargetGroupRecipientsForm implements CSVFileProvider {

    public static final String SIMPLE_HOSTED_RECIPIENTS_FORM_NAME = "simpleHostedRecipientsForm";
    public static final String CONTAINER_TREE_VIEW = "containerTreeView";
    /**
     * StringTokenizer treats each character of this string as its own delimiter, so input split on
     * CR or LF alone also works, while output is joined with the full CR LF pair.
     */
    private static final String ON_DEMAND_MERGE_FIELD_SEPARATOR = "\r\n";

    /**
     * Stays null until initRepositoryTreeView runs for a user who owns at least one list
     * container.
     */
    private TreeViewState mDatasetsTreeViewState;

    /**
     * Holds the viewed container, the selected list or segments, the custom search condition and
     * the import settings; most is* and import getters below read from here.
     */
    private HostedObjectSubsetSelectionViewData mSubsetSelection;

    private ListHeaders mListHeaders = new ListHeaders();
    /**
     * SUBSCRIBERS_FILTER_SUBSET is the starting value; initSubscriberSubsetOptionsAndSelection
     * replaces it with the mode derived from the source.
     */
    private HostedListFilteredSubsetType mSubsetType = HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET;
    private HostedObjectDemographicsCondition mDemographicsCondition;

    private ResourceBundle mBundle;
    /**
     * Set only by prepareForUser and passed to the subset selection when descriptions or the
     * selected list are looked up; until then it is null.
     */
    private User mCurrentUser;
	
	/**
	 * An empty string means no importer is chosen; initListImporterSelection only keeps a value
	 * that still resolves on the selected list.
	 */
	private String mListImporterSeqNo = "";
	private Vector<HTMLSelectOption> mAvailableListImporters = new Vector<>();
	/**
	 * Counts every importer of the selected list, including those filtered out of
	 * mAvailableListImporters, so the page can tell "none exist" apart from "none usable".
	 */
	private int mTotalListImporterCount;

	public SimpleHostedRecipientsForm(HttpSession pSession) {
        super(pSession);
        mBundle = LUIMain.getBundle(pSession);
        // Fixes the recipients type for this form; the subset selection below needs the session's
        // resource bundle for its texts.
        setmRecipientsType(RecipientsType.SIMPLE_HOSTED);

        mSubsetSelection = new HostedObjectSubsetSelectionViewData(mBundle);
    }

    public HostedObjectSubsetSelectionViewData getSubsetSelection() {
        return mSubsetSelection;
    }

    public void initSubscriberSubsetOptionsAndSelection() {
        // Derives the subset mode from the source in a fixed precedence: on-demand delivery first,
        // then a demographics condition, otherwise a segment and custom-search filter. The form
        // keeps clones of the source's conditions, and the modes that do not apply are set to
        // null.
        SimpleHostedRecipientsSource simpleRecipients = (SimpleHostedRecipientsSource)getHostedObjectRecipientsSource();
        if (simpleRecipients.isOnDemandDelivery()) {
            mSubsetType = HostedListFilteredSubsetType.ON_DEMAND;
            mSubsetSelection.setSelectedSegmentsFilteringCondition(null);
            mSubsetSelection.setCustomSubscribersSearchCondition(null);
            mDemographicsCondition = null;
        }
        else {
        	HostedObjectDemographicsCondition demographicsCondition = simpleRecipients.getDemographicsCondition();
        	if (demographicsCondition != null) {
        	    mSubsetType = HostedListFilteredSubsetType.CUSTOM;
        	    mSubsetSelection.setSelectedSegmentsFilteringCondition(null);
        	    mSubsetSelection.setCustomSubscribersSearchCondition(null);
        	    mDemographicsCondition = (HostedObjectDemographicsCondition)demographicsCondition.clone();
        	}
        	else {
        	    mSubsetType = HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET;
        	    // A dataset source never restores a segment selection; it always starts with a
        	    // fresh empty AND group built from the source's user columns.
        	    SubscribersFilterConditionGroup selectedSegmentsCondition = (simpleRecipients instanceof DatasetMembersSource) ?
        	    		null : simpleRecipients.getSelectedSegmentsFilteringCondition();
                // Without a stored segment condition an empty AND group is created, so the segment
                // selection is never null in this mode.
                mSubsetSelection.setSelectedSegmentsFilteringCondition(selectedSegmentsCondition != null ? selectedSegmentsCondition.clone() : new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, simpleRecipients.getUserColumnsInfo(), mSession));
                SubscribersFilterConditionGroup customSubscribersSearchCondition = simpleRecipients.getCustomSearchCondition();
                mSubsetSelection.setCustomSubscribersSearchCondition(customSubscribersSearchCondition != null ? customSubscribersSearchCondition.clone() : null);
                mDemographicsCondition = null;
            }
        }
    }

    public TargetGroupWithParameters getmTargetGroup() {
		// The cast assumes the details form holds a TargetGroupWithParameters; any other target
		// group type fails here with a ClassCastException.
		return (TargetGroupWithParameters)getmTargetGroupDetails().getmTargetGroup();
    }

    public HostedObjectDemographicsCondition getDemographicsCondition() {
        return mDemographicsCondition;
    }

	/**
	 * Stores the same instance in the source and on the form without cloning, so later edits to
	 * the condition are seen by both.
	 */
	public void applyDemographicsCondition(HostedObjectDemographicsCondition pDemographicsCondition) {
        getHostedObjectRecipientsSource().setDemographicsCondition(pDemographicsCondition);
        mDemographicsCondition = pDemographicsCondition;
    }

    @Override
	public ZErrorInfo applyChangedFilter(SubscribersFilterConditionGroup pConditionGroup, HttpSession pSession) {
        // After the superclass applies the filter, the same group instance is kept as the custom
        // search condition, which drives isSendToAll. Null is returned unconditionally.
        super.applyChangedFilter(pConditionGroup, pSession);
        mSubsetSelection.setCustomSubscribersSearchCondition(pConditionGroup);
        return null;
    }

    public String getmSelectedSubscriberSubsetKey() {
        return mSubsetType.toString(); 
    }

    public HostedListFilteredSubsetType getSubsetType() {
        return mSubsetType;
    }

    public void setmSelectedSubscriberSubsetKey(String pSelectedSubscriberSubsetKey) {
        // An unknown key resolves with SUBSCRIBERS_FILTER_SUBSET passed as the fallback value. The
        // changed flag is only raised when the mode really differs, so posting back the current
        // key leaves the form unchanged.
        HostedListFilteredSubsetType subsetType = Util.safeValueOf(HostedListFilteredSubsetType.class, pSelectedSubscriberSubsetKey, HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET);
        if (subsetType != mSubsetType) {
            mSubsetType = subsetType;
            setChanged(true);
        }
    }

    @Override
	public boolean isChanged() {
        // setChanged below does not touch the source's own changed flag, which is read here. A form
        // that the type switch made has no source until a list or dataset is chosen (see prepareForUser).
        return super.isChanged()
                || mListHeaders.isChanged()
                || mSubsetSelection.isChanged()
                || (getSource() != null && ((SimpleHostedRecipientsSource)getSource()).isChanged())
                || (mDemographicsCondition != null && mDemographicsCondition.isChanged());
    }

	@Override
	public void setChanged(boolean pChanged) {
        // Propagates the flag to the headers, the subset selection and the demographics condition
        // if one exists, so clearing it after a save resets every part that isChanged reads,
        // except the source.
        super.setChanged(pChanged);
        mListHeaders.setChanged(pChanged);
        mSubsetSelection.setChanged(pChanged);
        if (mDemographicsCondition != null) {
            mDemographicsCondition.setChanged(pChanged);
        }
    }

    @Override
    public Headers getmHeaders() {
        return mListHeaders;
    }

    @Override
    public void setmHeaders(Headers pHeaders) {
        // The headers are cloned before they are stored, so later changes to the caller's object
        // do not reach the form; storing them always marks the form as changed.
        mListHeaders = (ListHeaders)pHeaders.clone();
        setChanged(true);
    }

    public String getmOnDemandMergeFields_String() {
		// Joins the source's merge fields with the CR LF separator; for example [CODE, REGION]
		// gives "CODE\r\nREGION". No fields, stored as null, give an empty string.
		PetrifiableVector<String> onDemandMergeFields = ((SimpleHostedRecipientsSource)getHostedObjectRecipientsSource()).getmOnDemandMergeFields();
		if (onDemandMergeFields == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (String string : onDemandMergeFields) {
			if (result.isEmpty() == false) {
				result.append(ON_DEMAND_MERGE_FIELD_SEPARATOR);
			}
			result.append(string);
		}
		return result.toString();
    }

	public void setmOnDemandMergeFields_String(String pOnDemandMergeFields_String) {
		// Splits the textarea content on CR or LF, trims each line, drops blank lines and
		// upper-cases the rest. For example " code \n\nregion" becomes [CODE, REGION]. When
		// nothing remains, the source gets null rather than an empty vector, which the getters and
		// validators treat as "no on-demand fields".
		StringTokenizer st = new StringTokenizer(pOnDemandMergeFields_String, ON_DEMAND_MERGE_FIELD_SEPARATOR);
		PetrifiableVector<String> result = new PetrifiableVector<>(String.class);
		while (st.hasMoreTokens()) {
			String mergeField = st.nextToken().trim();
			if (mergeField.isEmpty() == false) {
				result.add(mergeField.toUpperCase());
			}
		}
		((SimpleHostedRecipientsSource)getHostedObjectRecipientsSource()).setmOnDemandMergeFields(result.isEmpty() ? null : result);
	}

    private void initAvailableListImporters(@Nullable HostedListBase pSelectedList) throws InternalServerException {
    	// Always replaces the option vector, so a null list leaves an empty, non-null vector,
    	// which matches the @NotNull getter.
    	mAvailableListImporters = new Vector<>();
    	if (pSelectedList != null) {
        	mTotalListImporterCount = pSelectedList.getImporterCount();
    		// Only importers that report themselves usable for delivery are considered. Each
    		// option's value is the importer sequence number and its label is the HTML-encoded
    		// importer name.
    		Iterator<HostedDataImporter> usableImporters = new FilteredIterator<>(pSelectedList.getImporters(), anImporter->anImporter.isUsableForDelivery());
    		while (usableImporters.hasNext()) {
    			HostedDataImporter dataImporter = usableImporters.next();
    			// An importer whose column mappings no longer match the list's user column
    			// definition is left out of the options, although it still counts toward
    			// mTotalListImporterCount.
    			if (UploadSubscribersForm.isUserColumnDefinitionChanged(dataImporter.getmImportColumnMappings(), pSelectedList) == false) {
    				//exclude importers that would fail on usage because of changed user column definition
					mAvailableListImporters.add(new HTMLSelectOption(dataImporter.getmImporterSeqNo(), Util.encodeHTMLString(dataImporter.getmImporterName())));
    			}
    		}
    	}
    	else {
    		mTotalListImporterCount = 0;
    	}
    }

    @NotNull
	public Vector<HTMLSelectOption> getAvailableListImporters() {
		return mAvailableListImporters;
	}

    public int getTotalListImporterCount() {
		return mTotalListImporterCount;
	}
    
    
    public String getListImporterSeqNo() {
        return mListImporterSeqNo;
    }

    public void setListImporterSeqNo(String pListImporterSeqNo) {
        mListImporterSeqNo = pListImporterSeqNo;
    }

    public boolean isHostedDataImportDefinedNow() {
		return mSubsetSelection.isHostedDataImportDefinedNow();
	}

	public void setHostedDataImportDefinedNow(boolean pHostedDataImportDefinedNow) {
		mSubsetSelection.setHostedDataImportDefinedNow(pHostedDataImportDefinedNow);
	}

	public HostedDataImportSettings getListImportSettings() {
		return mSubsetSelection.getListImportSettings();
	}

	public void setListImportSettings(HostedDataImportSettings pListImportSettings) throws InternalServerException {
		// Changing import settings always marks the whole form as changed, even when the same
		// settings object is passed again.
		mSubsetSelection.setListImportSettings(pListImportSettings);
		setChanged(true);
	}
	
    public ReusableListImporterSettings getReusableListImporterSettings() {
		return mSubsetSelection.getReusableListImporterSettings();
	}

	public void setReusableListImporterSettings(ReusableListImporterSettings pReusableListImporterSettings) throws InternalServerException {
		mSubsetSelection.setReusableListImporterSettings(pReusableListImporterSettings);
		setChanged(true);
	}

    @Override
    public boolean isSourceComplete(CacheScope pScope) {
        // The cache scope is not consulted; the source counts as complete as soon as a container
        // is being viewed in the subset selection.
        return mSubsetSelection.getViewedContainerSeqNo() != null;
    }

    @Override
    public TreeViewState getTreeViewState(String pTreeViewName) {
        // The tree view name is ignored; this form has only the datasets tree, and the result is
        // null while no tree was built.
        return mDatasetsTreeViewState;
    }

    public boolean isAdvancedRecipientSelection() {
        return mSubsetSelection.isAdvancedRecipientSelection();
    }

    public boolean isSelectionByListSubset() {
        return mSubsetSelection.isSelectionByListSubset();
    }

    public boolean isStandardPostingToHLL() {
        return mSubsetSelection.isStandardPostingToHLL();
    }

    public boolean isSelectionByListImport() {
        return mSubsetSelection.isSelectionByListImport();
    }

    @Override
    public void prepareForUser(User pUser, HttpSession pSession) throws InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException {

        // The user is stored first because the subset selection and later description calls rely
        // on it.
        mCurrentUser = pUser;

        RecipientsSource recipientsSource = getSource();
        // Returns the selected dataset and list as a pair. Either part may be null; the tree uses
        // both to pick a node, and the list is then needed for the importer options.
        Pair<ListContainer, HostedListBase> selectedDatasetAndList = mSubsetSelection.prepareForUser(pUser, recipientsSource);
        initRepositoryTreeView(pUser, pSession, selectedDatasetAndList.mFirst, selectedDatasetAndList.mSecond, mSubsetSelection.getViewedSegmentSeqNo());
        // A form without a source, before any list or dataset is chosen, gets only the tree;
        // subset options and importer choices need the source's data.
        if (recipientsSource != null) {
            initSubscriberSubsetOptionsAndSelection();
	        initListImporterSelection(selectedDatasetAndList.mSecond);
        }
    }

    public void initRepositoryTreeView(User pUser, HttpSession pSession, ListContainer pListContainer, HostedListBase pList, long pSegmentSeqNo) throws InternalServerException {
        // With no list containers the previous tree state is kept unchanged, which stays null on a
        // fresh form.
        if (ListContainer.getCount(pUser) > 0) {
            TreeViewState newTreeViewState = null;
            String nodeSeqNo = null;
            try {
                // A new tree and state are built on each call, so node selection always starts
                // from a clean state.
                RecipientWarehouseTreeForSending datasetsTree = new RecipientWarehouseTreeForSending(DatasetsTree.getForScope(pUser), pUser, false);
                newTreeViewState = new TreeViewState(datasetsTree, pSession, LUIMain.getBundle(pSession));
                // A dataset takes precedence over a list: when both are given, only the dataset's
                // anchor node is looked for.
                if (pListContainer != null) {
                    nodeSeqNo = datasetsTree.getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(pListContainer));
                    if (nodeSeqNo != null) {
                        newTreeViewState.selectNode(nodeSeqNo);
                    }
                }
                else if (pList != null) {
                	HostedListWarehouseTreeNodeContent nodeContent = new HostedListWarehouseTreeNodeContent(pList);
                    // A segment number of -1 or lower means the whole list is selected. A
                    // non-negative number selects that segment's node, but only if the list still
                    // has the segment; otherwise no node is selected.
                    if (pSegmentSeqNo > -1) {
                        SubscriberListSegment subscriberListSegment = pList.getSubscriberListSegment(pSegmentSeqNo);
                        if (subscriberListSegment != null) {
                            nodeSeqNo = datasetsTree.getNodeSeqNoByContent(new SubscribersListSegmentTreeNodeContent(pList, subscriberListSegment, pSegmentSeqNo));
                        }
                    }
                    else {
                        nodeSeqNo = datasetsTree.getNodeSeqNoByContent(nodeContent);
                    }
                }
                if (nodeSeqNo != null) {
                    newTreeViewState.selectNode(nodeSeqNo);
                }
            }
            catch (TreeViewTree.NodeNotFoundException e) {
                // ignore
            }
            mDatasetsTreeViewState = newTreeViewState;
        }
    }

    public void applySelectedList(HttpSession pSession) throws InternalServerException, HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException {
        TargetGroup targetGroup = getmTargetGroupDetails().getmTargetGroup();

        // Order matters: the subset selection first applies the list to the target group, then the
        // importer choice is rebuilt for the new list, then the subset mode is re-read from the
        // new source, and only then is the filter written into the target group description.
        mSubsetSelection.applySelectedList(pSession, targetGroup);
        resetListImporterSelection();
        initSubscriberSubsetOptionsAndSelection();

        ((SimpleHostedRecipientsSource)getSource()).applyFilterConditionAsTargetGroupDescription((User)pSession.getAttribute(User.SESSION_KEY), targetGroup, false);
    }

    public void applySelectedDataset(HttpSession pSession) throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException {
        TargetGroup targetGroup = getmTargetGroupDetails().getmTargetGroup();

        // Same sequence as applySelectedList, but for a whole dataset. resetListImporterSelection
        // clears the reusable settings and marks the form as changed.
        mSubsetSelection.applySelectedDataset(pSession, targetGroup);
        resetListImporterSelection();
        initSubscriberSubsetOptionsAndSelection();

        ((SimpleHostedRecipientsSource)getSource()).applyFilterConditionAsTargetGroupDescription((User)pSession.getAttribute(User.SESSION_KEY), targetGroup, false);
    }

    public void applySelectedListSubset(HttpSession pSession) throws JobResponseRecipients.OriginalJobDeletedException, InternalServerException, ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException, SubscriberListSegment.SegmentNoLongerAvailableException, InvalidUsageException {
        // Does nothing unless the page is in list-subset mode; in that mode the target group's
        // source is assumed to be a DatasetMembersSource.
        if (isSelectionByListSubset()) {
            TargetGroup targetGroup = getmTargetGroupDetails().getmTargetGroup();

            DatasetMembersSource datasetMemberSource = (DatasetMembersSource)targetGroup.getSource();
            ListContainer dataset = datasetMemberSource.getmListContainer((User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY));
            ZUserColumnsInfo subscriberColumnsInfo = datasetMemberSource.getUserColumnsInfo();
            // Builds AND( OR(subscribed to each checked list) ). For example, with lists at
            // indexes 0 and 2 checked, the OR group gets two conditions, and only the combined
            // filter is stored on the dataset source.
            SubscribersFilterConditionGroup baseCondition = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, subscriberColumnsInfo, pSession);
            SubscribersFilterConditionGroup subscribedToListConditionGroup = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.OR, subscriberColumnsInfo, pSession);
            Vector allListSeqNos = mSubsetSelection.getAllListSeqNos();
            String selectedListSeqNo = null;
            for (int i = 0; i < allListSeqNos.size(); i++) {
                if (mSubsetSelection.isListSelected(i)) {
                    // selectedListSeqNo ends up holding the last checked list; it is only used
                    // when exactly one list is checked.
                    selectedListSeqNo = (String)allListSeqNos.elementAt(i);
                    subscribedToListConditionGroup.add(new SubscribersFilterConditionSubscribedToList((String)allListSeqNos.elementAt(i), datasetMemberSource.getListName((String)allListSeqNos.elementAt(i)), false));
                }
            }
            // With exactly one checked list, the dataset filter is replaced by a plain hosted-list
            // target group for that list, and the cached sample recipients and count are cleared.
            // With zero or several checked lists, the combined condition is applied to the dataset
            // instead.
            if (subscribedToListConditionGroup.size() == 1) {
                // A sequence number that the dataset no longer resolves is reported as
                // ListNotFoundException before any target group is created.
                HostedListBase selectedList = dataset.getHostedList(selectedListSeqNo);
                if (selectedList == null) {
                    throw new HostedListBase.ListNotFoundException();
                }
                CreateMailJobAction.createHostedListTargetGroupWithInitialFieldCondition(selectedList, this, pSession, selectedList instanceof HostedListservList);
                // Re-runs the full list application so the importer choice, subset mode and
                // description match the newly created target group.
                applySelectedList(pSession);
                TargetGroupHostedRecipientListRecipientsDetailsForm targetGroupRecipientsDetailsForm = (TargetGroupHostedRecipientListRecipientsDetailsForm)getmTargetGroupDetails();
                targetGroupRecipientsDetailsForm.setmSampleRecipients(null);
                targetGroupRecipientsDetailsForm.setmJustInTimeRecipientsCount(null);
            }
            else {
                baseCondition.add(subscribedToListConditionGroup);
                // With zero checked lists the base condition holds an empty OR group; that is
                // stored as is, because completeness is checked separately by
                // isSubsetDefinitionComplete.
                datasetMemberSource.setCustomSearchCondition(baseCondition, false);
                datasetMemberSource.applyFilterConditionAsTargetGroupDescription((User)pSession.getAttribute(User.SESSION_KEY), targetGroup, false);
            }
        }
    }

    public boolean isSendToAll() {
        SubscribersFilterConditionGroup customSubscribersSearchCondition = mSubsetSelection.getCustomSubscribersSearchCondition();
        // Means every subscriber is addressed when no custom search condition exists or the
        // condition has no entries.
        return (customSubscribersSearchCondition == null || customSubscribersSearchCondition.isEmpty());
    }
    
    public boolean isSubsetDefinitionComplete() {
        boolean complete;
        switch (mSubsetType) {
            case SUBSCRIBERS_FILTER_SUBSET:
            	// In filter mode, list-subset selection needs at least one checked list.
            	// List-import selection needs complete import settings, taken from the new-import
            	// settings when the import is defined now and from the reusable importer settings
            	// otherwise. Any other selection counts as complete.
            	complete = isSelectionByListSubset() ? mSubsetSelection.isAtLeastOneListSelected() : isSelectionByListImport() ? 
	            	mSubsetSelection.isHostedDataImportDefinedNow() ? mSubsetSelection.getListImportSettings() != null && mSubsetSelection.getListImportSettings().isComplete() : 
	            		mSubsetSelection.getReusableListImporterSettings() != null && mSubsetSelection.getReusableListImporterSettings().isComplete()
            	: true; //any condition is allowed, including empty one
                break;
            case ON_DEMAND:
                complete = true;
                break;
            case CUSTOM:
                complete = mDemographicsCondition != null;
                break;
            default:
                // Reached only if the enum gains a constant that this switch does not handle; it
                // fails loudly rather than reporting a guess.
                throw new Error("Missing / unsupported subset type");
        }
        return complete;
    }
    
    public boolean isOnDemandDeliveryEnabled() {
        return mSubsetType == HostedListFilteredSubsetType.ON_DEMAND;
    }

    public String getSelectedSegmentsFilterDescription() throws HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, InternalServerException, JobResponseRecipients.OriginalJobDeletedException {
    	return mSubsetSelection.getSelectedSegmentsFilterDescription(mCurrentUser, getHostedObjectRecipientsSource(), "hosted/subscribersList.msg.noSegmentsSelected");
    }

    public boolean isDemographicsConditionComplete() {
        return (mDemographicsCondition != null);
    }

    public String getAdditionalSubsetDescription(HostedListFilteredSubsetType pSubsetType, boolean pHTMLEncoding, boolean pConditionsDefined, String pEmptySegmentsConditionMessageKey) throws InternalServerException, HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException {
        HostedObjectRecipientsSource ho = getHostedObjectRecipientsSource();
        // The segment description is computed first in every mode. When pConditionsDefined is
        // false, the bundle's "not defined" text is used instead of asking the subset selection.
        String segmentsFilterDescription = pConditionsDefined ? mSubsetSelection.getSelectedSegmentsFilterDescription(mCurrentUser, ho, pEmptySegmentsConditionMessageKey) : mBundle.getString("hosted/subscribersList.msg.notDefined");
        if (pSubsetType == HostedListFilteredSubsetType.CUSTOM) {
            // In custom mode, the target group's general description stands for the demographics
            // condition, HTML-encoded on request. Without a demographics condition, the segment
            // description is returned instead.
            return mDemographicsCondition == null ? segmentsFilterDescription : pHTMLEncoding ? Util.encodeHTMLString(getmTargetGroup().getmGeneralInfo().getmDescription()) : getmTargetGroup().getmGeneralInfo().getmDescription();
        }
        else if (pSubsetType == HostedListFilteredSubsetType.ON_DEMAND) {
            return pHTMLEncoding ? Util.encodeHTMLString(mBundle.getString("recipients/simpleHosted/sourceDetails.title.onDemand")) : mBundle.getString("recipients/simpleHosted/sourceDetails.title.onDemand");
        }
        else {
            // For the filter-subset mode the subset selection builds the text itself from the
            // source and the current user.
            return mSubsetSelection.getAdditionalSubsetDescription(pHTMLEncoding, pConditionsDefined, ho, mCurrentUser, pEmptySegmentsConditionMessageKey);
        }
    }

    @Override
	public void verifyExternalReferences(HttpSession pSession) throws InternalServerException {
        // Stays null unless the source is complete and its list or dataset still exists, and a
        // null result leads to a full reset below.
        HostedObjectCompatibilityVerificationResult compatibilityVerificationResult = null;
        RecipientsSource recipients = getSource();
        if (recipients instanceof HostedRecipientListSource) {
            HostedRecipientListSource hostedRecipients = (HostedRecipientListSource)recipients;
            try {
                User user = (User)pSession.getAttribute(User.SESSION_KEY);
                HostedListBase selectedList = null;
                if (hostedRecipients.isComplete(user)) {
                    selectedList = hostedRecipients.getmHostedList(user);
                    if (selectedList != null) {
                        compatibilityVerificationResult = hostedRecipients.verifyCompatibility(selectedList, user, null);
                    }
                }
                // Any result other than FULL_RESET_REQUIRED keeps the selection. Only OK_CHANGED
                // reloads the headers; any other such result leaves them as they are.
                if (compatibilityVerificationResult == null || compatibilityVerificationResult.mExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
                    hostedRecipients.reset(new HostedRecipientConditionTreeParameterList());
                }
                else {
                    // have headers reloaded
                    if (compatibilityVerificationResult.mExternalResourceVerificationResult == ExternalResourceVerificationResult.OK_CHANGED) {
                        // Headers are rebuilt from the list plus the source's additional and
                        // ignored fields. If such fields exist and the rebuilt headers fail
                        // validation, the exception thrown is caught below and resets the source.
                        PetrifiableVector additionalAndDiscardedFields = hostedRecipients.getAdditionalAndIgnoredHeaderFields(selectedList);
                        ListHeaders headers = HostedListBase.determineHeaders(selectedList, additionalAndDiscardedFields, false, true);
                        if (additionalAndDiscardedFields != null && headers.validate(null) != null) {
                            // additional / ignored header fields are no longer compatible, clear the old incompatible list headers
                            throw new HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException(true);
                        }
                        try {
                            // The list was just resolved and found compatible, so an
                            // incomplete-list error here would mean inconsistent state and is
                            // turned into an Error.
                            hostedRecipients.defineHostedList(selectedList);
                        }
                        catch (HostedRecipientListSource.SelectedHostedListIncompleteException e) {
                            throw new Error("Not supposed to happen", e);
                        }
                        // New headers are stored on this form and on the target group, and cached
                        // sample recipients are cleared so they are fetched again with the new
                        // columns.
                        setmHeaders(headers);
                        TargetGroupHostedRecipientListRecipientsDetailsForm targetGroupRecipientsDetailsForm = (TargetGroupHostedRecipientListRecipientsDetailsForm)getmTargetGroupDetails();
						targetGroupRecipientsDetailsForm.getmTargetGroup().setmHeaders(headers);
                        targetGroupRecipientsDetailsForm.setmSampleRecipients(null);
                    }
                }
                // Rebuilds the tree, subset options and importer choices from the verified or
                // reset source. This step is skipped when one of the caught exceptions jumps to
                // the reset.
                prepareForUser((User)pSession.getAttribute(User.SESSION_KEY), pSession);
            }
            catch (ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException | HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException e) { 
            	hostedRecipients.reset(new HostedRecipientConditionTreeParameterList());
            }
        }
        else { // dataset
            // Any source that is not a hosted list is treated as a dataset source; the cast fails
            // for other types.
            DatasetMembersSource datasetMembersSource = (DatasetMembersSource)recipients;
            try {
                User user = (User)pSession.getAttribute(User.SESSION_KEY);
                ListContainer selectedDataset = null;
                if (datasetMembersSource.isComplete(user)) {
                    selectedDataset = datasetMembersSource.getmListContainer(user);
                    if (selectedDataset != null) {
                        compatibilityVerificationResult = datasetMembersSource.verifyCompatibility(selectedDataset, user, null);
                    }
                }
                if (compatibilityVerificationResult == null || compatibilityVerificationResult.mExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
                    datasetMembersSource.reset(new HostedRecipientConditionTreeParameterList());
                }
                else {
                    // have headers reloaded
                    if (compatibilityVerificationResult.mExternalResourceVerificationResult == ExternalResourceVerificationResult.OK_CHANGED) {
                        PetrifiableVector additionalMergeFields = datasetMembersSource.getmOnDemandMergeFields();
                        // For datasets the on-demand merge fields play the part of the list's
                        // additional fields when the headers are rebuilt.
                        ListHeaders headers = ListContainer.determineHeaders(selectedDataset, additionalMergeFields);
                        if (additionalMergeFields != null && headers.validate(null) != null) {
                            // on-demand merge fields are no longer compatible, clear the old incompatible list headers
                            throw new HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException(false);
                        }
                        try {
                            datasetMembersSource.defineDataset(selectedDataset);
                        }
                        catch (DatasetMembersSource.SelectedDatasetIncompleteException e) {
                            throw new Error("Not supposed to happen", e);
                        }
                        setmHeaders(headers);
                    }
                }
                prepareForUser((User)pSession.getAttribute(User.SESSION_KEY), pSession);
            }
            catch (ListContainer.DatasetNotFoundException | HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException e) {
                datasetMembersSource.reset(new HostedRecipientConditionTreeParameterList());
            }
            catch (HostedListBase.ListNotFoundException e) {
                // Dataset verification does not look up single lists, so a missing list here is
                // treated as impossible.
                throw new Error("not supposed to happen");
            }
        }
    }


    @Override
	public String getFormName() {
        return SIMPLE_HOSTED_RECIPIENTS_FORM_NAME;
    }

    @Override
	public void valueUnbound(HttpSessionBindingEvent pE) {
        // The existing comment covers user switches; otherwise only unbinding under this form's
        // own attribute name releases anything, so other attribute names with this object attached
        // are ignored.
        if (LoginAction.isUserSwitchActive(pE.getSession())) {
            // during a user switch the transient reference must not be released
            return;
        }
        if (getFormName().equals(pE.getName())) {
            // The release runs inside the gatekeeper. Only hosted-list sources hold a transient
            // reference, and a failure is logged rather than passed up the session machinery.
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                if (getSource() instanceof HostedRecipientListSource) {
                    HostedRecipientListSource recipients = (HostedRecipientListSource)getSource();
                    recipients.releaseTransientRef();
                }
            }
            catch (InternalServerException e) {
                e.logException(LUIMain.sLogger, "Error while trying to release transient ref on mRecipients in ListRecipientsForm");
            }
        }
    }

	public ActionErrors validateOnDemandMergeFields() {
		SimpleHostedRecipientsSource recipients = (SimpleHostedRecipientsSource)getHostedObjectRecipientsSource();
		// No on-demand fields means nothing to validate, and null signals "no errors" to the
		// caller.
		PetrifiableVector<String> onDemandMergeFields = recipients.getmOnDemandMergeFields();
		if (onDemandMergeFields == null) {
			return null;
		}
		UserColumns userColumns = recipients.getUserColumnsInfo().mUserColumns;
		// Starts with name clashes against the profile columns; the loop below adds
		// illegal-character and duplicate errors to the same collection, creating it on first
		// need.
		ActionErrors errors = validateOnDemandFieldsNotInProfile(userColumns, onDemandMergeFields);
		TreeSet<String> mergeTagsWithIllegalChar = new TreeSet<>();
		TreeSet<String> mergeTagsDefinedMoreThanOnce = new TreeSet<>();
		// The first occurrence of a name is checked for illegal characters. The second occurrence
		// is reported once as a duplicate, and later ones add nothing. For example [A, A, A] gives
		// one duplicate error. Since the setter upper-cases names, "a" and "A" entered by the user
		// count as duplicates.
		for (String mergeTag : onDemandMergeFields) {
			if (mergeTagsWithIllegalChar.add(mergeTag)) { // does not seem to be a duplicate in this case
				int indexOfFirstInvalidMergeFieldChar = Headers.indexOfFirstInvalidMergeFieldChar(mergeTag);
				if(indexOfFirstInvalidMergeFieldChar > -1) {
					if (errors == null) { errors = new ActionErrors(); }
					// Both the field name and the offending character are HTML-encoded before they
					// go into the message.
					errors.add("errors", new ActionError("recipients/simpleHosted/recipientDetails.err.illegalOnDemandMergeFieldName", Util.encodeHTMLString(mergeTag), Util.encodeHTMLString(String.valueOf(mergeTag.charAt(indexOfFirstInvalidMergeFieldChar)))));
				}
			}
			else if (mergeTagsDefinedMoreThanOnce.add(mergeTag)) { // was already in mergeTagsWithIllegalChar
				if (errors == null) { errors = new ActionErrors(); }
				errors.add("errors", new ActionError("recipients/simpleHosted/recipientDetails.err.duplicateOnDemandMergeFieldName", mergeTag));
			}
		}
		return errors;
	}

	/**
	 * Builds mail-merge headers from the source's single-value user columns, with the first one
	 * typed EMAIL and the others STANDARD_MERGE_FIELD, then appends on-demand fields as
	 * ADDITIONAL_MERGE_FIELD. For example, columns [EMAIL, NAME] and on-demand [CODE] give three
	 * fields in that order.
	 */
	public ListHeaders determineHeaders() {
		SimpleHostedRecipientsSource recipients = (SimpleHostedRecipientsSource)getHostedObjectRecipientsSource();
		Vector<HeaderField> headerFields = new Vector<>();
		UserColumns userColumns = recipients.getUserColumnsInfo().mUserColumns;
		for(int i=0; i<userColumns.sizeOfSingle(); i++) {
			String mergeFieldName = userColumns.getFromSingle(i).getmName();
			headerFields.addElement(new HeaderField(((i==0) ? HeaderFieldType.EMAIL : HeaderFieldType.STANDARD_MERGE_FIELD), mergeFieldName, mergeFieldName));
		}
		PetrifiableVector<String> onDemandMergeFields = recipients.getmOnDemandMergeFields();
		if (onDemandMergeFields != null) {
			for (String onDemandMergeField : onDemandMergeFields) {
				headerFields.addElement(new HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, onDemandMergeField, onDemandMergeField));
			}
		}
		// Both string arguments after the field vector are empty, and the headers are marked for
		// mail-merge use.
		return new ListHeaders(headerFields, "", "", HeaderUsageType.MAILMERGE, null);
	}

	/**
	 * Reports each on-demand field whose name matches a profile column. It returns null when there
	 * is no clash or no fields, so callers must check for null instead of emptiness.
	 */
	public static ActionErrors validateOnDemandFieldsNotInProfile(UserColumns commonUserColumns, PetrifiableVector<String> pOnDemandMergeFields) {
		if (pOnDemandMergeFields == null) {
			return null;
		}
		ActionErrors errors = null;
		for (String mergeField : pOnDemandMergeFields) {
			if (commonUserColumns.getByName(mergeField) != null) {
				if (errors == null) { errors = new ActionErrors(); }
				errors.add("errors", new ActionError("recipients/simpleHosted/recipientDetails.err.onDemandMergeFieldNameAlreadyInUse", mergeField));
			}
		}
		return errors;
	}

	/**
	 * Like validateOnDemandFieldsNotInProfile but for header fields: ignored fields are skipped,
	 * and pOnDemand only selects which message key is reported.
	 */
	public static ActionErrors validateAdditionalFieldsNotInProfile(UserColumns commonUserColumns, PetrifiableVector<HeaderField> pAdditionalHeaderFields, boolean pOnDemand) {
		if (pAdditionalHeaderFields == null) {
			return null;
		}
		ActionErrors errors = null;
		for (HeaderField mergeField : pAdditionalHeaderFields) {
			if (mergeField.type() == HeaderFieldType.IGNORED) {
				continue;
			}
			if (commonUserColumns.getByName(mergeField.mergeFieldName()) != null) {
				if (errors == null) { errors = new ActionErrors(); }
				errors.add("errors", new ActionError(pOnDemand ? "recipients/simpleHosted/recipientDetails.err.onDemandMergeFieldNameAlreadyInUse" : "recipients/simpleHosted/recipientDetails.err.additionalHeaderFieldNameAlreadyInUse", mergeField.mergeFieldName()));
			}
		}
		return errors;
	}

	@Override
	public CSVFile getmCSVFile() {
		// Reads the file from the reusable importer settings; callers rely on those settings
		// existing when this is used.
		return getReusableListImporterSettings().getmCSVFile();
    }

	@Override
	public void setmCSVFile(CSVFile pCSVFile) throws InternalServerException {
		ReusableListImporterSettings reusableListImporterSettings = getReusableListImporterSettings();
		// When no reusable importer settings exist the file is silently not stored.
		if(reusableListImporterSettings != null) {
			reusableListImporterSettings.setmCSVFile(pCSVFile);
		}
    }

	@Override
	public void applyNewTextFile(String pFileName, String pLastModified, PersistentLargeObject pFile, Date pDate, User pUser, HttpSession pSession) throws InternalServerException, ExternalDataAccessException {
		ReusableListImporterSettings reusableListImporterSettings = getReusableListImporterSettings();
		// Wraps the uploaded file in a CSVFile, passing any CSV file already held by the reusable
		// settings as the last argument, and then runs the common checks in applyNewCSVFile.
		applyNewCSVFile(new CSVFile(pFile, pFileName, pDate, pLastModified, reusableListImporterSettings != null ? reusableListImporterSettings.getmCSVFile() : null));
	}
	
	@Override
	public void applyNewSpreadsheetFile(SpreadsheetDocumentSheetInfo pSheetInfo, User pUser) throws InternalServerException, ExternalDataAccessException {
		// A missing sheet and a sheet without CSV data are both reported as no sheet selected.
		if(pSheetInfo == null) {
			throw new SpreadsheetDocumentReader.NoSheetSelectedException();
		}
    	CSVFile tmpCSVFile = pSheetInfo.getmCSVFile();
		if(tmpCSVFile == null) {
			throw new SpreadsheetDocumentReader.NoSheetSelectedException();
		}
		// Stores a clone, so the sheet info's own CSVFile object is not the one kept in the
		// importer settings.
		applyNewCSVFile((CSVFile)tmpCSVFile.clone());
	}
	
	@Override
	public boolean isJustInTime() {
    	return false;
    }

	/**
	 * Checks the chosen importer against the new file's first preview row and header-row flag
	 * before the file is accepted.
	 */
	private void applyNewCSVFile(CSVFile pCSVFile) throws InternalServerException, ExternalDataAccessException {
    	CSVFile csvFile = pCSVFile;
		try {
			//if we have an existing importer definition, make sure it is still compatible to the newly selected file
    		ReusableListImporterSettings.validateListImporter(getSelectedListImporter(), ImportSourceType.CSV,
				pCSVFile.createPreview().elementAt(0), pCSVFile.ismHeaderRowInFile());
		}
		catch (ReusableListImporterSettings.ImporterSourceTypeHasChangedException e) {
			// clear as user has selected a different file type in a previous step
			csvFile = null;
		}
		catch (ExternalDataAccessException e) {
			// invalid state does not make sense any longer
			resetListImporterSelection();
			// On a read failure, the importer choice is reset and the error is passed on, so no
			// file is stored and the page state stays as it was.
			throw e;
		}
    	// After the file is stored, the source details page is flagged as needing its
    	// leave-to-right call, the changed flags are cleared and the page state is reset, in this
    	// order.
    	setmCSVFile(csvFile);
        setLeaveToRightCallNeededByPage(CSVListRecipientsWizardAction.SOURCE_DETAILS_PAGE, true);
		setChanged(false);
		resetPageState();
	}

    @NotNull
    public HostedDataImporter getSelectedListImporter() throws InternalServerException, ExternalDataAccessException {
    	// Resolves the importer from the list that the subset selection currently has for
    	// mCurrentUser and from mListImporterSeqNo, so prepareForUser should have set the user
    	// first.
    	return ReusableListImporterSettings.getListImporter(mSubsetSelection.getSelectedList(mCurrentUser), mListImporterSeqNo);
    }

	public void initListImporterSelection(@Nullable HostedListBase pSelectedList) throws InternalServerException {
		initAvailableListImporters(pSelectedList);
		// The choice is cleared first and restored only when the reusable settings name an
		// importer that the list still resolves; an importer that is no longer available leaves it
		// empty.
		mListImporterSeqNo = "";
		if (pSelectedList != null) {
	    	ReusableListImporterSettings reusableListImporterSettings = getReusableListImporterSettings();
			if (reusableListImporterSettings != null) {
		    	String selectedListImporterSeqNo = reusableListImporterSettings.getImporterSeqNo();
	    		try {
	    			ReusableListImporterSettings.getListImporter(pSelectedList, selectedListImporterSeqNo);
	    			mListImporterSeqNo = selectedListImporterSeqNo;
	    		}
	    		catch (ReusableListImporterSettings.ImporterIsNoLongerAvailableException e) {
	    			// ignore
	    		}
			}
		}
	}

	public void resetListImporterSelection() throws InternalServerException  {
		// Clearing the reusable settings also marks the form as changed; the options are then
		// rebuilt for the list the subset selection now holds.
		setReusableListImporterSettings(null);
		initListImporterSelection(mSubsetSelection.getSelectedList(mCurrentUser));
	}
	
}
