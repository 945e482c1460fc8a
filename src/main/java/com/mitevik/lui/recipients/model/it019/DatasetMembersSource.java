/*
 * Holds the recipient selection for a mailing that targets the members of one dataset. It tracks
 * the chosen dataset by sequence number, together with a condition tree, an optional subscribers
 * filter, a demographics condition and on-demand delivery settings. defineDataset must run before
 * the column-dependent methods (getmDataTypesToSelect, getSubscriberSubsetDescription,
 * isDemographicsConditionPossible), because it fills the select column list, the user column info,
 * the single-select positions and the list names that those methods read. verifyCompatibility
 * checks the stored conditions against the dataset's current configuration and remaps column
 * indexes where it can. Changes are tracked by both an own flag and the condition tree's flag, and
 * most setters throw once the bean is petrified.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribedToList;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.DatasetMemberRootCondition;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribedToListOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientRootCondition;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatasetMembersSource extends PetrifiableModelBean implements ChangeAware, SimpleHostedRecipientsSource {
    /**
     * Only equality of the dataset sequence number matters for equals, so sources with different
     * conditions on the same dataset compare equal.
     */
    private static final long serialVersionUID = 4553262426672120432L;

    /**
     * Key of the selected dataset in the list container cache; null until defineDataset, and
     * getmListContainer returns null rather than throwing in that state.
     */
    protected String mContainerSeqNo;
    @SuppressWarnings("WeakerAccess")
    protected String mContainerName;
    /**
     * Own change flag; isChanged ORs it with the condition tree's flag, and setChanged writes
     * both.
     */
    protected boolean mChanged;
    /**
     * Comma-separated select list built by determineColumnsToSelect in the order user columns,
     * system merge fields, single-select original columns; getmDataTypesToSelect lays out its
     * array in the same order.
     */
    private String mColumnsToSelect;
    /**
     * Stored as given by setmNameColumnIndexes, which compares by content before flagging a
     * change.
     */
    private int[] mNameColumnIndexes;

    /**
     * Legacy condition form; convertToNewVersion turns it into mSubscribersFilter and then clears
     * it.
     */
    @Deprecated
    private HostedRecipientFieldValueCondition mFieldValueCondition;
    /**
     * A non-null value alone makes isSimpleSend return true.
     */
    private HostedObjectDemographicsCondition mDemographicsCondition;
    /**
     * Cloned by the copy constructor and updated by replaceSourceJob and the delivery verification
     * alongside mSubscribersFilter.
     */
    private SubscribersFilterConditionGroup mSelectedSegmentsFilteringCondition;
    private String mSelectedSegmentFullPathName;
    /**
     * Custom search condition; getSubsetOfListsToSendTo derives a plain list of list sequence
     * numbers from it when its shape allows.
     */
    private SubscribersFilterConditionGroup mSubscribersFilter;
    private boolean mOnDemandDeliveryEnabled;
    protected PetrifiableVector<String> mOnDemandMergeFields;
    /**
     * When true, a non-null subscribers filter by itself no longer makes isSimpleSend true.
     */
    private boolean mSubscribersFilterDefinedViaTargetGroup;
    /**
     * Transient, so it reads back as false after deserialization; set on every
     * setCustomSearchCondition call without touching the change flag.
     */
    private transient boolean mIgnoreSubscribedToAnyListFilter;
    /**
     * Replaced by prepareEmptyConditionTree in the two non-copy constructors, so this initial tree
     * only matters until then.
     */
    private HostedRecipientConditionTree mConditionTree = new HostedRecipientConditionTree();
    /**
     * Info about positions in userColumns of subscriber columns being sources of suggestion values in the given list.
     */
    private int[] mSingleSelectSeqNoValueIndexPositions;

    /**
     * Legacy column store; readObject moves it into mUserColumnsInfo and nulls it.
     */
    @Deprecated
    private UserColumns mColumnsOfSelectedDataset;
    /**
     * Null until defineDataset or setInfoAboutColumnsInDataset; several getters dereference it
     * without a null check.
     */
    private ZUserColumnsInfo mUserColumnsInfo;
    /**
     * Lazy initialization
     */
    private transient Hashtable<String, String> mAvailableListsInSelectedDataset;

    /**
     * Builds the default tree with the fixed any-list group, carrying the given parameters on the
     * root and groups.
     */
    public DatasetMembersSource(HostedRecipientConditionTreeParameterList parameterList) {
        // new source -> we need infrastructure
        prepareEmptyConditionTree(parameterList, false);
    }

    @SuppressWarnings("unused")
    public DatasetMembersSource() {
        // no getUserColumnsInfo() - just new empty source, must be set before conditions are manipulated and before actual use of the source
        mSubscribersFilter = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, mUserColumnsInfo);
        prepareEmptyConditionTree(null, false);
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public DatasetMembersSource(DatasetMembersSource pSource) {
        mContainerSeqNo = pSource.mContainerSeqNo;
        mContainerName = pSource.mContainerName;
        // deep clone needed here - we have a tree of objects
        mConditionTree = (HostedRecipientConditionTree) pSource.getmConditionTree().clone();
        mColumnsToSelect = pSource.mColumnsToSelect;
        // objects - if not same reference, clone to have separate object
        if (pSource.mSelectedSegmentFullPathName != null) {
            // Strings are immutable, so the reference is shared rather than cloned.
            mSelectedSegmentFullPathName = pSource.mSelectedSegmentFullPathName;
        }
        if (pSource.mSelectedSegmentsFilteringCondition != null) {
            mSelectedSegmentsFilteringCondition = pSource.mSelectedSegmentsFilteringCondition.clone();
        }
        if (pSource.mSubscribersFilter != null) {
            mSubscribersFilter = pSource.mSubscribersFilter.clone();
        }
        if (pSource.mDemographicsCondition != null) {
            mDemographicsCondition = (HostedObjectDemographicsCondition) pSource.mDemographicsCondition.clone();
        }
        mOnDemandDeliveryEnabled = pSource.mOnDemandDeliveryEnabled;
        if (pSource.mOnDemandMergeFields != null) {
            mOnDemandMergeFields = (PetrifiableVector<String>) pSource.mOnDemandMergeFields.clone();
        }
        // primitives
        if (pSource.mSingleSelectSeqNoValueIndexPositions != null) {
            // Arrays are copied element by element so later edits to either source do not affect
            // the other.
            mSingleSelectSeqNoValueIndexPositions = new int[pSource.mSingleSelectSeqNoValueIndexPositions.length];
            System.arraycopy(pSource.mSingleSelectSeqNoValueIndexPositions, 0, mSingleSelectSeqNoValueIndexPositions, 0,
                    pSource.mSingleSelectSeqNoValueIndexPositions.length);
        }
        if (pSource.mNameColumnIndexes != null) {
            mNameColumnIndexes = new int[pSource.mNameColumnIndexes.length];
            System.arraycopy(pSource.mNameColumnIndexes, 0, mNameColumnIndexes, 0, pSource.mNameColumnIndexes.length);
        }
        if (pSource.mUserColumnsInfo != null) {
            mUserColumnsInfo = pSource.mUserColumnsInfo.clone();
        }
        // objects with several immutable references, copied into a separate table
        if (pSource.mAvailableListsInSelectedDataset != null) {
            mAvailableListsInSelectedDataset = new Hashtable<>();
            mAvailableListsInSelectedDataset.putAll(pSource.mAvailableListsInSelectedDataset);
        }
        // transient, not present in DB
        mIgnoreSubscribedToAnyListFilter = pSource.mIgnoreSubscribedToAnyListFilter;
        mSubscribersFilterDefinedViaTargetGroup = pSource.mSubscribersFilterDefinedViaTargetGroup;

        // Raises both the own flag and the cloned tree's flag, so the copy reports isChanged true
        // whatever the state of the source.
        setChanged(true);
    }

    /**
     * Returns list sequence numbers only when the filter holds exactly one condition, an OR group
     * made solely of non-negated list subscriptions. Example: [OR(list A, list B)] gives [A, B];
     * [OR(list A, NOT list B)] or an empty OR group gives null, as does any other shape.
     */
    public Vector<String> getSubsetOfListsToSendTo() {
        Vector<String> listSeqNos = new Vector<>();
        if (mSubscribersFilter != null && mSubscribersFilter.getSize() == 1) {
            SubscribersFilterCondition rootCondition = mSubscribersFilter.getCondition(0);
            if (rootCondition instanceof SubscribersFilterConditionGroup &&
                    ((SubscribersFilterConditionGroup) rootCondition).getOperator() == SubscribersFilterConditionGroup.Operator.OR) {
                for (SubscribersFilterCondition condition : ((SubscribersFilterConditionGroup) rootCondition).getConditions()) {
                    // only non-negated list subscriptions qualify, anything else (e.g. source job) means no simple subset
                    if (condition instanceof SubscribersFilterConditionSubscribedToList && !condition.isNegated()) {
                        listSeqNos.add(((SubscribersFilterConditionSubscribedToList) condition).getListSeqNo());
                    } else {
                        // Nulling the vector and breaking out makes the ternary below return null
                        // for the whole filter.
                        listSeqNos = null;
                        break;
                    }
                }
                return listSeqNos == null || listSeqNos.isEmpty() ? null : listSeqNos;
            }
        }

        return null;
    }

    @Override
    public boolean isSimpleSend() {
        // && binds tighter than ||, so this reads (filter set and not from a target group) or
        // demographics set or on-demand enabled.
        return !mSubscribersFilterDefinedViaTargetGroup && mSubscribersFilter != null
                || mDemographicsCondition != null
                || mOnDemandDeliveryEnabled;
    }

    /**
     * Custom deserialization hook; transient fields come back at their defaults (false or null).
     */
    private synchronized void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
        pIn.defaultReadObject();

        if (mColumnsOfSelectedDataset != null && mUserColumnsInfo == null) {
            // legacy model, initialize
            mUserColumnsInfo = new ZUserColumnsInfo(mColumnsOfSelectedDataset);
            // Nulled after conversion so only mUserColumnsInfo carries the columns; the null check
            // above keeps an already present columns info from being overwritten.
            mColumnsOfSelectedDataset = null;
        }
    }

    /**
     * Builds root -> fixed list group -> fixed ANY_LIST_SUBSCRIBED node, plus an empty custom
     * filter group under that list group, which is 4 nodes in total. With
     * fixedListSelectedForFollowUp the custom group hangs directly under the root and the tree has
     * 2 nodes. isSendToAll relies on these counts.
     */
    public void prepareEmptyConditionTree(HostedRecipientConditionTreeParameterList parameterList, boolean fixedListSelectedForFollowUp) {
        mConditionTree = new HostedRecipientConditionTree();
        HostedRecipientRootCondition rootCondition = new DatasetMemberRootCondition();
        rootCondition.setmParameterList(parameterList);
        mConditionTree.createRoot(rootCondition);
        try {
            // prepare subtrees which actually depend on model's attributes (have nothing to do with user columns)
            String parentOfNewNode;

            if (!fixedListSelectedForFollowUp) {
                HostedRecipientConditionGroup listGroup = new HostedRecipientConditionGroup();
                listGroup.setmFixed(true);
                listGroup.setmParameterList(parameterList);
                parentOfNewNode = mConditionTree.createNode(mConditionTree.getmRootSeqNo(), listGroup);
                // Null column set and null operands: the node's meaning comes only from its
                // operator.
                HostedRecipientConditionNode listNode = new HostedRecipientConditionNode((UserColumns) null);
                listNode.setmLeftHandOperand(null);
                listNode.setmOperator(HostedRecipientConditionNode.OperatorType.ANY_LIST_SUBSCRIBED);
                listNode.setmRightHandOperand(null);
                listNode.setmFixed(true);
                mConditionTree.createNode(parentOfNewNode, listNode);
            } else {
                parentOfNewNode = mConditionTree.getmRootSeqNo();
            }
            HostedRecipientConditionGroup customFilterGroup = new HostedRecipientConditionGroup();
            customFilterGroup.setmParameterList(parameterList);
            mConditionTree.createNode(parentOfNewNode, customFilterGroup);
        } catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException pE) {
            // Each node is added under a parent created just above, so these exceptions are not
            // expected; with assertions disabled they are swallowed and the tree stays partly
            // built.
            assert false : "Can't happen here";
        }
    }

    /*
     * HostedRecipientsSource
     */
    @Override
    public boolean isHostedObjectSource() {
        return true;
    }

    @Override
    public SubscribersFilterConditionGroup getCustomSearchCondition() {
        // Returns the held group itself, so caller edits affect this source without going through
        // the change flag.
        return mSubscribersFilter;
    }

    /**
     * A legacy condition of subset type CUSTOM, or one met while mUserColumnsInfo is null, is
     * dropped without conversion. With a cache scope, the list names are then reloaded from the
     * dataset, and a missing dataset leaves them as they were.
     */
    public synchronized void convertToNewVersion(@Nullable CacheScope cacheScope) throws InternalServerException {
        if (mFieldValueCondition != null) {
            if (mFieldValueCondition.getmSubsetSettings().mType != HostedListFilteredSubsetType.CUSTOM && mUserColumnsInfo != null) {
                mSubscribersFilter = new SubscribersFilterConditionGroup(mUserColumnsInfo.mUserColumns,
                        getmConditionTree(), mFieldValueCondition);
            }
            // only if no exception was thrown
            mFieldValueCondition = null;
        }

        if (cacheScope != null) {
            try {
                ListContainer container = getListContainer(cacheScope);
                if (container != null) {
                    initAvailableLists(container);
                }
            } catch (ListContainer.DatasetNotFoundException pE) {
                // left for the next lookup
            }
        }
    }

    @Override
    public synchronized void setCustomSearchCondition(SubscribersFilterConditionGroup pCondition, boolean pIgnoreSubscribedToAnyListFilter) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mSubscribersFilter, pCondition)) {
            mSubscribersFilter = pCondition;
            setChanged(true);
        }
        mIgnoreSubscribedToAnyListFilter = pIgnoreSubscribedToAnyListFilter;
    }

    @Override
    public synchronized void setSelectedSegmentFullPathName(String pSelectedSegmentFullPathName) {
        mSelectedSegmentFullPathName = pSelectedSegmentFullPathName;
    }

    @Override
    public String getSelectedSegmentFullPathName() {
        return mSelectedSegmentFullPathName;
    }

    /**
     * Warning: changes of this object are not persisted here, they need to be persisted explicitly by the caller.
     */
    public void replaceSourceJob(String mJobId, MailJob replacement, CacheScope pCacheScope) throws InternalServerException {
        try {
            ListContainer container = getListContainer(pCacheScope);
            if (mSubscribersFilter != null) {
                // Both filter groups get the same container, so their list references are resolved
                // in this dataset.
                mSubscribersFilter.replaceSourceJob(mJobId, replacement, container);
            }
            if (mSelectedSegmentsFilteringCondition != null) {
                mSelectedSegmentsFilteringCondition.replaceSourceJob(mJobId, replacement, container);
            }
            if (mConditionTree != null) {
                HostedRecipientConditionSourceJobInfo sourceJobInfo = mConditionTree.getmSourceJobInfo();
                if (sourceJobInfo != null) {
                    sourceJobInfo.replaceSourceJob(mJobId, replacement);
                }
            }
        } catch (ListContainer.DatasetNotFoundException pE) {
            // ignore
        }
    }

    @Nullable
    public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope) throws InternalServerException {
        TreeSet<String> sourceJobIDs = new TreeSet<>();

        try {
            if (mSubscribersFilter != null) {
                sourceJobIDs.addAll(mSubscribersFilter.getSourceJobIDs(getListContainer(pCacheScope)));
            }
        } catch (ListContainer.DatasetNotFoundException pE) {
            // ignore
        }

        if (mConditionTree != null) {
            HostedRecipientConditionSourceJobInfo sourceJobInfo = mConditionTree.getmSourceJobInfo();
            if (sourceJobInfo != null) {
                sourceJobIDs.add(sourceJobInfo.getmSourceJobID());
            }
        }

        return sourceJobIDs.isEmpty() ? null : sourceJobIDs;
    }

    @Override
    public synchronized void setSelectedSegmentsFilteringCondition(SubscribersFilterConditionGroup pCondition, HostedObjectBase pHostedObject) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        // Same equality-guarded change tracking as setCustomSearchCondition.
        if (!Util.areObjectsEqual(mSelectedSegmentsFilteringCondition, pCondition)) {
            mSelectedSegmentsFilteringCondition = pCondition;
            setChanged(true);
        }
    }

    @Override
    public SubscribersFilterConditionGroup getSelectedSegmentsFilteringCondition() {
        return null;
    }

    public void setSubscribersFilterDefinedViaTargetGroup(boolean subscribersFilterDefinedViaTargetGroup) {
        mSubscribersFilterDefinedViaTargetGroup = subscribersFilterDefinedViaTargetGroup;
    }

    public boolean isIgnoreSubscribedToAnyListFilter() {
        return mIgnoreSubscribedToAnyListFilter;
    }

    /**
     * Uses one main database connection for both groups, closed by try-with-resources. The
     * subscribers filter is checked before the segment filter, so an exception from the first
     * stops the second. SQL failures surface as InternalServerException.
     */
    public void verifyAndPrepareSubscribersFilterForDelivery(boolean prepareForDelivery, CacheScope cacheScope) throws InternalServerException, UrlRefNotFoundInSourceOfFollowUpJobException,
            SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotPersonallyTrackedException,
            TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException,
            JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException {
        try (final Connection mainDBConnection = LUIMain.getMainDBConnection()) {
            HostedObjectBase list = getHostedObject(cacheScope);
            if (mSubscribersFilter != null) {
                mSubscribersFilter.verifyAndPrepareForDelivery(mainDBConnection, prepareForDelivery, list);
            }
            if (mSelectedSegmentsFilteringCondition != null) {
                mSelectedSegmentsFilteringCondition.verifyAndPrepareForDelivery(mainDBConnection, prepareForDelivery, list);
            }
        } catch (SQLException pE) {
            throw new InternalServerException("Unable to determine refs for tracked links", pE);
        }
    }

    /**
     * Results by stage: an incomplete dataset, a list operand pointing to a list no longer in the
     * dataset, or missing column info all give FULL_RESET_REQUIRED. A filter repair returns
     * OK_CHANGED at once. Field, formula and other operands are then checked node by node, and the
     * result is OK_UNCHANGED, OK_CHANGED or FULL_RESET_REQUIRED depending on column compatibility.
     */
    public HostedObjectCompatibilityVerificationResult verifyCompatibility(ListContainer listContainer, CacheScope cacheScope,
                                TargetGroupParameterSettings parameterList) throws InternalServerException {
        if (!listContainer.isCompletelyDefined()) {
            return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, false, null);
        }

        // check whether all selected lists are actually present
        for (Iterator nodeIter = mConditionTree.getNodeSeqNos(); nodeIter.hasNext(); ) {
            TreeViewNodeContent nodeContent;
            try {
                // Sequence numbers come from the tree's own iterator, so a missing node would mean
                // an inconsistent tree; hence an Error rather than a checked result.
                nodeContent = mConditionTree.getNodeContent((String) nodeIter.next());
            } catch (TreeViewTree.NodeNotFoundException pE) {
                throw new Error("Not supposed to happen", pE);
            }
            if (nodeContent instanceof HostedRecipientConditionNode) {
                HostedRecipientConditionOperandBase rightHandOperand = ((HostedRecipientConditionNode) nodeContent).getmRightHandOperand();
                if (rightHandOperand instanceof HostedRecipientConditionSubscribedToListOperand) {
                    if (listContainer.getHostedList(((HostedRecipientConditionSubscribedToListOperand) rightHandOperand).getmListSeqNo()) == null) {
                        return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, false, null);
                    }
                }
            }
        }

        if (mUserColumnsInfo == null) {
            // compatibility information was not initialized
            return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, false, null);
        }

        // check whether all dynamic list subsets are actually present
        ZErrorInfo errorInfo = null;
        if (mSubscribersFilter != null) {
            // AtomicBoolean because the lambda may only capture effectively final locals; the
            // callback sets it when the filter was repaired.
            AtomicBoolean allOK = new AtomicBoolean(false);
            errorInfo = mSubscribersFilter.verifyCompatibilityAndRepairIfPossible(listContainer,
                    () -> allOK.set(true));
            // A repaired filter returns here before the column checks, since the subset change
            // needs a database update anyway.
            if (errorInfo == null && allOK.get()) {
                // we have to return anyway, because subsets require change of DB
                return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.OK_CHANGED, false, null);
            }
        }

        if (errorInfo != null) {
            return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, false, errorInfo);
        }

        // verify all user column references
        boolean anyFormulaConditionChangedDueToInconsistency = false;
        boolean allOK = true;
        // collect user columns for new dataset configuration
        ZUserColumnsInfo newUserColumns = HostedUtil.getUserColumnsInfo(listContainer);

        // Second pass over the tree; each condition node's left operand (index 0) and right
        // operand (index 1) are checked in turn.
        for (Iterator nodeIter = mConditionTree.getNodeSeqNos(); nodeIter.hasNext(); ) {
            TreeViewNodeContent nodeContent;
            try {
                nodeContent = mConditionTree.getNodeContent((String) nodeIter.next());
            } catch (TreeViewTree.NodeNotFoundException pE) {
                throw new Error("Not supposed to happen", pE);
            }
            if (nodeContent instanceof HostedRecipientConditionNode) {
                try {
                    for (int commonSubtreeIndex = 0; commonSubtreeIndex < 2; commonSubtreeIndex++) {
                        HostedRecipientConditionOperandBase operand;
                        if (commonSubtreeIndex == 0) {
                            operand = ((HostedRecipientConditionNode) nodeContent).getmLeftHandOperand();
                        } else {
                            operand = ((HostedRecipientConditionNode) nodeContent).getmRightHandOperand();
                        }
                        if (operand instanceof HostedRecipientConditionFieldOperand) {
                            int colIndex = ((HostedRecipientConditionFieldOperand) operand).getmColIndex();
                            // The old definition is found by stored index and the new one by name,
                            // so a renamed column fails the comparison while a moved one passes.
                            UserColumnDefinition oldColumnDefinition = mUserColumnsInfo.mUserColumns.getFromAll(colIndex);
                            UserColumnDefinition newColumnDefinition = newUserColumns.mUserColumns.getByName(oldColumnDefinition.getmName());
                            // display name and description are ignored in the comparison
                            if (!oldColumnDefinition.equalsIgnoreAttributes(newColumnDefinition,
                                    UserColumnDefinition.Attribute.DISPLAY_NAME, UserColumnDefinition.Attribute.DESCRIPTION)) {
                                // incompatible
                                allOK = false;
                                // Leaves only the operand loop; allOK false then breaks the node
                                // loop below.
                                break;
                            } else {
                                // update column index accordingly
                                for (int newColumnIndex = 0; newColumnIndex < newUserColumns.mUserColumns.sizeOfAll(); newColumnIndex++) {
                                    newColumnDefinition = newUserColumns.mUserColumns.getFromAll(newColumnIndex);
                                    if (oldColumnDefinition.getmName().equals(newColumnDefinition.getmName())) {
                                        ((HostedRecipientConditionFieldOperand) operand).setColIndexAfterUserColumnsChange(newColumnIndex);
                                        break;
                                    }
                                }
                            }
                        } else if (operand instanceof HostedRecipientConditionFormulaOperand) {
                            boolean changed = processHostedRecipientConditionFormulaOperand((HostedRecipientConditionFormulaOperand) operand,
                                    new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(listContainer.
                                            getmOwner(), newUserColumns.mUserColumns), newUserColumns);

                            // Formula repairs do not fail the check; they only set the flag
                            // reported in the result.
                            anyFormulaConditionChangedDueToInconsistency |= changed;
                        } else {
                            // Operands that are neither field nor formula, null included, go
                            // through a converter chosen by the parameter list type: a tree
                            // parameter list, or otherwise the cache scope.
                            if (parameterList instanceof HostedRecipientConditionTreeParameterList) {
                                HostedRecipientListSource.HostedRecipientConditionParameterSelectedEntriesConverter converter =
                                        new HostedRecipientListSource.HostedRecipientConditionParameterSelectedEntriesConverter((HostedRecipientConditionTreeParameterList) parameterList,
                                                operand).invoke();
                                if (!converter.isRepairOK()) {
                                    allOK = false;
                                    break;
                                }
                            } else {
                                HostedRecipientListSource.HostedRecipientConditionOperandSelectedEntriesConverter converter =
                                        new HostedRecipientListSource.HostedRecipientConditionOperandSelectedEntriesConverter(cacheScope, operand).invoke();
                                if (!converter.isRepairOK()) {
                                    allOK = false;
                                    break;
                                }
                            }
                        }
                    }
                } catch (SQLException pE) {
                    throw new InternalServerException("Unable to verify compatibility", pE);
                }
                // Each node that passes gets the new column set; nodes after a failing one keep
                // the old one because the loop stops.
                if (allOK) {
                    // set new UserColumns in any case, because it also serves for display, so it shall be consistent with UserColumnsInfo
                    ((HostedRecipientConditionNode) nodeContent).setmColumnsOfList(newUserColumns.mUserColumns);
                } else {
                    break;
                }
            }
        }

        if (allOK) {
            // Both outcomes pass the formula flag on; they differ only in whether the stored
            // column info still matches the new configuration.
            if (mUserColumnsInfo.areNewColumnsCompatible(newUserColumns)) {
                return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.OK_UNCHANGED,
                        anyFormulaConditionChangedDueToInconsistency, null);
            }
            return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.OK_CHANGED,
                    anyFormulaConditionChangedDueToInconsistency, null);
        }

        // different or compatible but not repairable automatically
        return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, anyFormulaConditionChangedDueToInconsistency, null);
    }

    @Override
    public void reset(TargetGroupParameterSettings parameterList) {
        mColumnsToSelect = null;
        mContainerSeqNo = null;
        mContainerName = null;

        // new source -> we need initialization
        if (parameterList instanceof HostedRecipientConditionTreeParameterList) {
            // we don't know about follow up job here
            prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList) parameterList, false);
        } else {
            prepareEmptyConditionTree(null, false);
        }
    }

    @Override
    public void petrify() {
        super.petrify();

        mConditionTree.petrify();

        if (mOnDemandMergeFields != null) {
            mOnDemandMergeFields.petrify();
        }
    }
    
    /*
     * ChangeAware
     */
    @Override
    public boolean isChanged() {
        return mConditionTree.isChanged() || mChanged;
    }

    @Override
    public void setChanged(boolean pChanged) {
        mChanged = pChanged;
        mConditionTree.setChanged(pChanged);
    }
    
    /*
     * HostedRecipientsModelComponent
     */
    @Override
    public boolean isComplete(CacheScope pCacheScope) throws InternalServerException {
        try {
            ListContainer container = getmListContainer(pCacheScope);
            return container != null && container.isCompletelyDefined();
        } catch (ListContainer.DatasetNotFoundException pE) {
            return false;
        }
    }

    @Override
    public StringBuilder appendLogMessagePart(@NotNull StringBuilder pSb, @NotNull CacheScope pCacheScope) {
        // Uses only the sequence number, giving "dataset(null)" before a dataset is chosen.
        return pSb.append("dataset(").append(mContainerSeqNo).append(')');
    }

    public String getmColumnsToSelect() {
        return mColumnsToSelect;
    }

    /**
     * Requires mUserColumnsInfo. Layout: one slot per single-value column, then one per system
     * merge field, then one LONG per suggestion-list column. Example: 3 single columns with 1
     * suggestion list and S system merge fields gives length 3 + S + 1, with index 3 + S set to
     * LONG.
     */
    public JDBCPluginDataType[] getmDataTypesToSelect() {
        int singleSelectCount = 0;

        for (int userColumnIndex = 0; userColumnIndex < mUserColumnsInfo.mUserColumns.sizeOfSingle(); userColumnIndex++) {
            UserColumnDefinition userColumnDefinition = mUserColumnsInfo.mUserColumns.getFromSingle(userColumnIndex);
            if (userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                singleSelectCount++;
            }
        }
        JDBCPluginDataType[] dataTypes =
                new JDBCPluginDataType[mUserColumnsInfo.mUserColumns.sizeOfSingle() + SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS.size() + singleSelectCount];
        // iterate over the single-value columns
        for (int dataTypeIndex = 0; dataTypeIndex < mUserColumnsInfo.mUserColumns.sizeOfSingle(); dataTypeIndex++) {
            UserColumnDataType dataType = mUserColumnsInfo.mUserColumns.getFromSingle(dataTypeIndex).getmType();
            if (dataType == UserColumnDataType.LONG) {
                dataTypes[dataTypeIndex] = JDBCPluginDataType.LONG;
            } else if (dataType.isStoredAsBoolean()) {
                dataTypes[dataTypeIndex] = JDBCPluginDataType.CHAR;
            } else {
                dataTypes[dataTypeIndex] = JDBCPluginDataType.STRING;
            }
        }
        // iterate over system merge fields
        for (SendableHostedRecipient.SystemMergeField smf: SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS) {
            // Slots come from each field's ordinal, so this layout relies on the set's ordinals
            // running from 0 to size - 1.
            dataTypes[mUserColumnsInfo.mUserColumns.sizeOfSingle() + smf.ordinal()] = smf.mDataType;
        }

        // iterate over single select
        for (int singleSelectIndex = 0; singleSelectIndex < singleSelectCount; singleSelectIndex++) {
            // seqNo-s are always long
            dataTypes[mUserColumnsInfo.mUserColumns.sizeOfSingle() + SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS.size() +
                    singleSelectIndex] = JDBCPluginDataType.LONG;
        }

        return dataTypes;
    }

    /**
     * mContainerSeqNo is switched and flagged before the columns are determined, so a
     * SelectedDatasetIncompleteException leaves the new sequence number with the previous select
     * list, column info and list names.
     */
    public void defineDataset(ListContainer container) throws InternalServerException, SelectedDatasetIncompleteException {
        if (ismPetrified()) {
            throw new PetrificationException();
        }

        mContainerSeqNo = container.getmSeqNo();
        setChanged(true);

        determineColumnsToSelect(container);

        // init lists and names for Summary
        initAvailableLists(container);
    }

    public void initAvailableLists(ListContainer pContainer) throws InternalServerException {
        // Holds the container's read lock while iterating. The map is reset to null first, so a
        // dataset without lists leaves it null rather than empty.
        try (Sync.Lock lock = Sync.getReadLock(pContainer)) {
            Iterator hostedListsIter = pContainer.getHostedLists();
            mAvailableListsInSelectedDataset = null;
            while (hostedListsIter.hasNext()) {
                HostedListBase hostedList = (HostedListBase) hostedListsIter.next();
                // lazy init if needed
                if (mAvailableListsInSelectedDataset == null) {
                    mAvailableListsInSelectedDataset = new Hashtable<>();
                }
                mAvailableListsInSelectedDataset.put(hostedList.getmSeqNo(), hostedList.getmName());
            }
        }
    }

    public Iterator<String> getSeqNosOfAvailableLists() {
        // Null, not an empty iterator, when no list names are known.
        return mAvailableListsInSelectedDataset == null ? null : new ReadOnlyIterator<>(mAvailableListsInSelectedDataset.keySet().iterator());
    }

    public String getListName(String seqNo) {
        return mAvailableListsInSelectedDataset == null ? null : mAvailableListsInSelectedDataset.get(seqNo);
    }

    private void determineColumnsToSelect(ListContainer pContainer) throws InternalServerException, SelectedDatasetIncompleteException {
        StringBuilder columnsToSelect = new StringBuilder();
        // The read lock keeps the completeness check, the column list and the column info
        // consistent with one another.
        try (Sync.Lock lock = Sync.getReadLock(pContainer)) {
            if (!pContainer.isCompletelyDefined()) {
                throw new SelectedDatasetIncompleteException();
            }
            mContainerName = pContainer.getmName();
            UserColumns userColumns = pContainer.getmUserColumns();

            // The suffix and the "cont" table alias are passed to the shared collector; the same
            // alias prefixes the single-select columns below.
            SimpleHostedRecipientsSource.collectUserColumnsToSelect(columnsToSelect, userColumns, "_C", "cont", pContainer.getmOwner());
            // system merge fields
            for (SendableHostedRecipient.SystemMergeField systemMergeField: SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS) {
                columnsToSelect.append(',').append(pContainer.getSystemMergeFieldColumnNameWithTableAlias(systemMergeField));
            }
            // for dataset we don't have groups of columns where other single-select list select columns would depend on the hierarchy
            appendSingleSelectOriginalColumns(userColumns, columnsToSelect, "cont");

            // initialize support data for member selection
            mUserColumnsInfo = HostedUtil.getUserColumnsInfo(pContainer);
            // Sized by single-value columns and pre-filled with -1 so non-suggestion columns stay
            // marked.
            mSingleSelectSeqNoValueIndexPositions = new int[mUserColumnsInfo.mUserColumns.sizeOfSingle()];
            Arrays.fill(mSingleSelectSeqNoValueIndexPositions, -1);
            // for dataset we don't have groups of columns, so we just use the linear index
            int singleSelectCounter = 0;
            for (int colIndex = 0; colIndex < mUserColumnsInfo.mUserColumns.sizeOfSingle(); colIndex++) {
                UserColumnDefinition columnDefinition = mUserColumnsInfo.mUserColumns.getFromSingle(colIndex);
                if (columnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                    // dataType index is a bit shifted by system merge fields and by previously processed single value columns
                    mSingleSelectSeqNoValueIndexPositions[colIndex] = SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS.size() + singleSelectCounter;
                    singleSelectCounter++;
                }
            }
            // Assigned last, so an exception earlier in the block leaves the previous select list
            // in place.
            mColumnsToSelect = columnsToSelect.toString();
        }
    }

    public int[] getmSingleSelectSeqNoValueIndexPositions() {
        return mSingleSelectSeqNoValueIndexPositions;
    }

    /**
     * Appends "alias.name" for each suggestion-list column, in the same order as the LONG slots at
     * the end of getmDataTypesToSelect; the comma is skipped only when the builder is still empty.
     */
    private void appendSingleSelectOriginalColumns(UserColumns pColumns, StringBuilder pColumnsToSelect, String pTableName) {
        for (int colIndex = 0; colIndex < pColumns.sizeOfSingle(); colIndex++) {
            UserColumnDefinition colDef = pColumns.getFromSingle(colIndex);
            if (colDef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                if (!pColumnsToSelect.isEmpty()) {
                    pColumnsToSelect.append(',');
                }
                pColumnsToSelect.append(pTableName).append('.').append(colDef.getmName());
            }
        }
    }

    public HostedRecipientConditionTree getmConditionTree() {
        return mConditionTree;
    }

    /*
     * HostedRecipientsSource
     */
    @Override
    public HostedRecipientConditionTree getConditionTree() {
        return getmConditionTree();
    }

    @Override
    public String getSubscriberSubsetDescription(User pCurrentUser, ResourceBundle pResources) {
        // Dereferences mUserColumnsInfo, so a dataset must have been defined first.
        return mConditionTree.getLogicAsString(mUserColumnsInfo.mUserColumns, pResources);
    }

    /**
     * Swaps the tree reference without raising the own flag; isChanged afterwards reflects the new
     * tree's flag.
     */
    public void setmCondition(HostedRecipientConditionTree pCondition) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        mConditionTree = pCondition;
    }

    @Override
    public boolean isSendToAll(CacheScope pCacheScope) {
        return mConditionTree == null ||
                // only the fixed nodes of an empty condition tree are present
                Util.countIteratorElements(mConditionTree.getNodeSeqNos()) <= 4;
    }

    public HostedObjectDemographicsCondition getmDemographicsCondition() {
        return mDemographicsCondition;
    }

    @Override
    public HostedObjectDemographicsCondition getDemographicsCondition() {
        return getmDemographicsCondition();
    }

    /**
     * The change flag is raised only for a condition unequal to the current one.
     */
    public synchronized void setmDemographicsCondition(HostedObjectDemographicsCondition demographicsCondition) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mDemographicsCondition, demographicsCondition)) {
            mDemographicsCondition = demographicsCondition;
            setChanged(true);
        }
    }

    @Override
    public void setDemographicsCondition(HostedObjectDemographicsCondition pListDemographicsCondition) {
        setmDemographicsCondition(pListDemographicsCondition);
    }

    /*
     * HostedRecipientsSource - on-demand
     */
    @Override
    public boolean isOnDemandDelivery() {
        return mOnDemandDeliveryEnabled;
    }

    @Override
    public void setOnDemandDeliveryEnabled(boolean pOnDemandInfo) {
        // Only a real toggle marks the source changed.
        if (mOnDemandDeliveryEnabled != pOnDemandInfo) {
            mOnDemandDeliveryEnabled = pOnDemandInfo;
            setChanged(true);
        }
    }

    @Override
    public PetrifiableVector<String> getmOnDemandMergeFields() {
        // Stored merge fields are hidden, not discarded, while on-demand delivery is off, so
        // re-enabling brings them back.
        return !mOnDemandDeliveryEnabled ? null : mOnDemandMergeFields;
    }

    @Override
    public void setmOnDemandMergeFields(PetrifiableVector<String> mergeFields) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mOnDemandMergeFields, mergeFields)) {
            mOnDemandMergeFields = mergeFields;
            setChanged(true);
        }
    }

    @Override
    public HostedObjectSourceRecipientsIterator.StatementPrepareCallback getOnDemandCondition(
            CacheScope pCacheScope, Collection<Long> pSeqNos)
            throws ListContainer.DatasetNotFoundException, InternalServerException {
        // With no dataset selected the container is null and that null is passed on.
        return OnDemandRecipients.getSeqNoFilter(getmListContainer(pCacheScope), pSeqNos);
    }

    @Override
    public boolean isDemographicsConditionPossible() {
        // Needs more than one column in total; mUserColumnsInfo itself must be non-null.
        return mUserColumnsInfo.mUserColumns != null && mUserColumnsInfo.mUserColumns.sizeOfAll() > 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatasetMembersSource && Util.areObjectsEqual(mContainerSeqNo, ((DatasetMembersSource) o).mContainerSeqNo);
    }

    @Override
    public boolean isJustInTime() {
        return true;
    }

    @Nullable
    public ListContainer getmListContainer(@Nullable CacheScope pCacheScope) throws InternalServerException, ListContainer.DatasetNotFoundException {
        ListContainer container = null;
        if (mContainerSeqNo != null) { // selection not done yet -> null is returned
            container = LUIMain.getListContainerCache().getEntry(pCacheScope, mContainerSeqNo);
            if (container == null) {
                throw new ListContainer.DatasetNotFoundException();
            }
        }
        return container;
    }

    /*
     * HostedObjectBase
     */
    @Override
    public String getmContainerSeqNo() {
        return mContainerSeqNo;
    }

    /**
     * May be used for data corruption reasons only, not for new logic.
     */
    public UserColumns getmColumnsOfSelectedDataset() {
        // Reads from the converted column info, since readObject nulls the deprecated field.
        return mUserColumnsInfo.mUserColumns;
    }
    
    /**
     * Replaces the column info without raising the change flag.
     */
    public void setInfoAboutColumnsInDataset(ZUserColumnsInfo pUserColumnsInfo) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        mUserColumnsInfo = pUserColumnsInfo;
    }

    public int[] getmNameColumnIndexes() {
        return mNameColumnIndexes;
    }

    public void setmNameColumnIndexes(int[] pNameColumnIndexes) {
        // Compared by content; the caller's array is stored as is, not copied.
        if (!Arrays.equals(mNameColumnIndexes, pNameColumnIndexes)) {
            mNameColumnIndexes = pNameColumnIndexes;
            setChanged(true);
        }
    }

    /*
     * HostedObjectSourceDescriptor
     */
    @Override
    public String getListContainerSeqNo() {
        return mContainerSeqNo;
    }

    @Nullable
    @Override
    public HostedListBase getHostedList(@Nullable CacheScope pCacheScope) {
        // A dataset source does not select a single hosted list.
        return null;
    }

    @Nullable
    @Override
    public ListContainer getListContainer(@Nullable CacheScope pCacheScope) throws ListContainer.DatasetNotFoundException, InternalServerException {
        return getmListContainer(pCacheScope);
    }

    @Override
    public JDBCPluginDataType[] getDataTypesToSelect() {
        return getmDataTypesToSelect();
    }

    /*
     * HostedListRecipientsSource
     */
    @Override
    public ZUserColumnsInfo getUserColumnsInfo() {
        return mUserColumnsInfo;
    }

    @Override
    public String getColumnsToSelect() {
        return getmColumnsToSelect();
    }

    /**
     * Lookup failures are swallowed and the cached name is used instead; the result is
     * HTML-encoded for display.
     */
    public String getEncodedContainerName(@NotNull CacheScope pCacheScope) {
        ListContainer container = null;
        try {
            container = getListContainer(pCacheScope);
        } catch (ListContainer.DatasetNotFoundException | InternalServerException pE) {
            // ignore
        }
        return Util.encodeHTMLString(container != null ? container.getmName() : mContainerName);
    }

    /*
     * Internal classes
     */
    public static class SelectedDatasetIncompleteException extends Exception {
    }
}
