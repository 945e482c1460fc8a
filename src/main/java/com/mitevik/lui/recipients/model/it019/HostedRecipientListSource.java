/*
 * Holds a recipient source that points at one hosted list, identified by a container seqNo and a
 * list seqNo, together with the filters applied to that list's subscribers: a condition tree, a
 * custom search group, a segment group, a demographics condition, importer settings and on-demand
 * merge fields. defineHostedList stores the list references, then builds a SQL column selection
 * string and the index positions of selection-list columns. getmDataTypesToSelect returns JDBC
 * types in the same group order as that string: single user columns, then system merge fields,
 * then selection-list seqNo columns. Most setters refuse changes once the bean is petrified and
 * raise the changed flag, which is shared with the condition tree. verifyCompatibility checks the
 * stored conditions against a list's current columns and repairs them in place where it can.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedDataImportSettings;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappingDefinition;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ReusableListImporterSettings;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamDBSelectionListMultiValueV2;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamDBSelectionListSingleValueV2;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionMultiListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionParameterOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSingleListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientRootCondition;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Equality and hash code depend only on the container and list seqNos, so two sources on the same
 * list with different filters compare equal.
 */
public class HostedRecipientListSource extends PetrifiableModelBean implements ChangeAware, SimpleHostedRecipientsSource {

	private final static long serialVersionUID = -2243072303938197549L;
	
	/**
	 * Send type used for hosted listserv lists
	 */
	public enum HLLSendType {
		/**
		 * Simple (not "standard post") send, mail merge supported.
		 */
		SIMPLE_SEND_HLL(false, true),
		/**
		 * Standard post with mail merge.
		 */
		STANDARD_POST_HLL_WITH_MAIL_MERGE(true, true),
		/**
		 * Standard post without mail merge.
		 */
		STANDARD_POST_HLL_WITHOUT_MAIL_MERGE(true,false)
		;
		
		/** Is the sending "standard post" send? */
		public final boolean mIsStandardPost;
		/** Is the sending done in such a way that mail merge can be used? */
		public final boolean mIsMailMergeSupported;

		/**
		 * The two flags are exposed as public final fields and read by isStandardPost and
		 * isMailMergeSupported.
		 */
		private HLLSendType(final boolean isStandardPost, final boolean isMailMergeSupported){
			mIsStandardPost = isStandardPost;
			mIsMailMergeSupported = isMailMergeSupported;
		}
	}
	
	/*
	 * Persistent fields
	 */
	protected String mContainerSeqNo;
	/**
	 * Together with mContainerSeqNo this identifies the list. Both are null until defineHostedList
	 * runs, and reset sets them back to null.
	 */
	protected String mListSeqNo;
	
	/**
	 * Only part of the change state: isChanged also asks the condition tree, and setChanged writes
	 * to both.
	 */
	protected boolean mChanged;
	/**
	 * Comma-separated select list built by determineColumnsToSelect; it is null until a list is
	 * defined and again after reset.
	 */
	private String mColumnsToSelect;
	/**
	 * Replaced by prepareEmptyConditionTree in both boolean-taking constructors and by reset, so
	 * it starts with a root node and one group node.
	 */
	private HostedRecipientConditionTree mConditionTree = new HostedRecipientConditionTree();	
	/** @deprecated Kept only to deserialize old versions; converted by {@link #convertToNewVersion()} */
    @Deprecated
	private HostedRecipientFieldValueCondition mFieldValueCondition;
	/**
	 * Copied by clone in the copy constructor; it counts toward isSimpleSend when present.
	 */
	private HostedObjectDemographicsCondition mDemographicsCondition;
	/**
	 * Segment filter. setCustomSearchCondition can drop it when asked to clear selected segments.
	 */
	private SubscribersFilterConditionGroup mSelectedSegmentsFilteringCondition;
	/** 
	 * Kept for backwards compatibility; filtering by segments uses {@link #mSelectedSegmentsFilteringCondition}.
	 */
	private String mSelectedSegmentFullPathName;
	/**
	 * The HLL constructor sets this to an empty AND group. At that point mUserColumnsInfo has not
	 * been assigned yet, so the group receives null columns info.
	 */
	private SubscribersFilterConditionGroup mCustomSearchCondition;
	/** Settings of a list importer; see also {@link #mReusableListImporterSettings} */
	private HostedDataImportSettings mListImportSettings;
	/** Settings of a list import done with an existing reusable importer */
	private ReusableListImporterSettings mReusableListImporterSettings;
	/**
	 * When false, getmOnDemandMergeFields returns null whatever is stored, and
	 * getAdditionalAndIgnoredHeaderFields falls through to the importer settings.
	 */
	private boolean mOnDemandDeliveryEnabled;
	/** If set to null and {@link #mOnDemandDeliveryEnabled} is true, no merge fields with On Demand Recipient data will be added to message header */
	protected PetrifiableVector<String> mOnDemandMergeFields;
	
	/**
	 * When true, isSimpleSend returns false regardless of any other filter.
	 */
	private boolean mSubscribersFilterDefinedViaTargetGroup;
	
	/**
	 * Holds one slot per single user column. A slot is -1 for a column that is not a selection
	 * list; otherwise it holds the position used for that column's seqNo value, as computed in
	 * determineColumnsToSelect.
	 */
	private int [] mSingleSelectSeqNoValueIndexPositions; 
	
	/** Fallback name used if the list can no longer be loaded */
	private String mListName;
	
	/**
	 * Null means the source is not based on a hosted listserv list. isMailMergeSupported treats
	 * null as supporting mail merge, and isStandardPost treats it as not standard post.
	 */
	private HLLSendType mHLLSendType; 
	
	/** @deprecated This one is kept only for backward compatibility (we will normally use mUserColumnsInfo) */
    @Deprecated
	private UserColumns mColumnsOfSelectedList;
	
	/**
	 * List of merge fields that can be used for this object
	 */
	private ZUserColumnsInfo mUserColumnsInfo;

	
	/**
	 * Thrown by determineColumnsToSelect when the chosen list reports that it is not completely
	 * defined.
	 */
	public static class SelectedHostedListIncompleteException extends Exception {

		public SelectedHostedListIncompleteException() {
			super();
		}

		
		
	}
	/**
	 * @param superset condition template
	 * @param isHLLBased true to use the simple hosted listserv list send type
	 */
	public HostedRecipientListSource(HostedRecipientConditionTreeParameterList superset, final boolean isHLLBased){
		//no list nor list container at this point
		
		mHLLSendType = isHLLBased ? HLLSendType.SIMPLE_SEND_HLL : null;
		
		// The superset parameter list is attached to both the root and the first group, so the
		// parameters are visible from the top of the tree.
		prepareEmptyConditionTree(superset);

	}
	/**
	 * @param isHLLBased true to use the simple hosted listserv list send type
	 */
	public HostedRecipientListSource(final boolean isHLLBased){
		//no list nor list container at this point
		
		mHLLSendType = isHLLBased ? HLLSendType.SIMPLE_SEND_HLL : null;
		mCustomSearchCondition = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, mUserColumnsInfo);
		prepareEmptyConditionTree(null);
	}
	
	/**
	 * Copy constructor. The conditions, the importer settings, the merge field vector, the index
	 * array and the columns info are duplicated through clone, copy constructors or arraycopy
	 * rather than shared. The deprecated fields and mChanged are not carried over.
	 */
	public HostedRecipientListSource(final HostedRecipientListSource source) throws InternalServerException {
		super();
		
		mContainerSeqNo = source.mContainerSeqNo;
		mListSeqNo = source.mListSeqNo;
		mListName = source.mListName;
		mHLLSendType = source.mHLLSendType;
		// clone returns a general type, hence the cast. The source's tree is read through its
		// getter.
		mConditionTree = (HostedRecipientConditionTree) source.getmConditionTree().clone();
		
		if(source.mSelectedSegmentFullPathName != null){
			mSelectedSegmentFullPathName = source.mSelectedSegmentFullPathName;
		}
		if(source.mSelectedSegmentsFilteringCondition != null){
			mSelectedSegmentsFilteringCondition = source.mSelectedSegmentsFilteringCondition.clone();
		}
		if(source.mCustomSearchCondition != null){
			mCustomSearchCondition = source.mCustomSearchCondition.clone();
		}
		if(source.mReusableListImporterSettings != null){
			mReusableListImporterSettings = new ReusableListImporterSettings(source.mReusableListImporterSettings);
		}
		if(source.mListImportSettings != null){
			mListImportSettings = new HostedDataImportSettings(source.mListImportSettings);
		}
		if(source.mDemographicsCondition != null){
			mDemographicsCondition = (HostedObjectDemographicsCondition) source.mDemographicsCondition.clone();
		}
		
		mOnDemandDeliveryEnabled = source.mOnDemandDeliveryEnabled;
		if(source.mOnDemandMergeFields != null){
			mOnDemandMergeFields = (PetrifiableVector<String>) source.mOnDemandMergeFields.clone();
		}
		
		mColumnsToSelect = source.mColumnsToSelect;
		
		if(source.mSingleSelectSeqNoValueIndexPositions != null){
			mSingleSelectSeqNoValueIndexPositions = new int[source.mSingleSelectSeqNoValueIndexPositions.length];
			System.arraycopy(source.mSingleSelectSeqNoValueIndexPositions, 0, mSingleSelectSeqNoValueIndexPositions, 0, source.mSingleSelectSeqNoValueIndexPositions.length);
		}
		if(source.mUserColumnsInfo != null){
			mUserColumnsInfo = source.mUserColumnsInfo.clone();
		}
		mSubscribersFilterDefinedViaTargetGroup = source.mSubscribersFilterDefinedViaTargetGroup;
		
		// Marks both this copy and its cloned condition tree as changed.
		setChanged(true);
	}
	@Override
	public boolean isSimpleSend() {
		// True only when the filter is not defined through a target group and at least one of the
		// simple filters or importer settings is present. For example, with the target-group flag
		// false and only a demographics condition set, the result is true; with the flag true, the
		// result is always false.
		return (!mSubscribersFilterDefinedViaTargetGroup
				&&	((!mSubscribersFilterDefinedViaTargetGroup && mCustomSearchCondition != null)
						|| mSelectedSegmentsFilteringCondition != null
						|| mDemographicsCondition != null
						|| mOnDemandDeliveryEnabled
						|| mReusableListImporterSettings != null
						|| mListImportSettings != null));

	}
	/**
	 * Prepares empty condition tree with root condition node and sub-condition node, so the root and sub-root don't need to be created/added
	 * 
	 * @param superset
	 */
	public void prepareEmptyConditionTree(HostedRecipientConditionTreeParameterList superset) {
		// Throws away any existing tree. A root and one group are always created, which is why
		// isSendToAll counts two nodes as "no conditions".
		mConditionTree = new HostedRecipientConditionTree();
		HostedRecipientRootCondition rootCondition = new HostedRecipientRootCondition();
		rootCondition.setmParameterList(superset);
		mConditionTree.createRoot(rootCondition);
		try {
			HostedRecipientConditionGroup rootConditionGroup = new HostedRecipientConditionGroup();
			rootConditionGroup.setmParameterList(superset);
			mConditionTree.createNode(mConditionTree.getmRootSeqNo(), rootConditionGroup);
		} catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e) {
			// Adding a group under a freshly created root is treated as a programming error, so
			// the checked tree exceptions become an unchecked Error.
			throw new Error(e);
		}
	}
	@Override
	public boolean isHostedObjectSource() {
		// Always true for this source type.
		return true;
	}

    /**
     * After default deserialization, an object stored with only the deprecated column field has
     * that field migrated into mUserColumnsInfo. The old field is then cleared, so the migration
     * happens once.
     */
    private synchronized void readObject(final ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        //convert old version if necessary
		if(mColumnsOfSelectedList != null && mUserColumnsInfo == null){
			mUserColumnsInfo = new ZUserColumnsInfo(mColumnsOfSelectedList);
			mColumnsOfSelectedList = null;
		}
	}
    
	@Override
	public SubscribersFilterConditionGroup getCustomSearchCondition() {
		return mCustomSearchCondition;
	}
	
	/**
	 * convert from old scenario - hosted recipient list field value condition to richer custom search condition
	 * @throws InternalServerException
	 */
	public synchronized void convertToNewVersion() throws InternalServerException{
		// A legacy field condition is turned into a custom search group only when its subset type
		// is not CUSTOM and columns info is available; otherwise it is discarded. In both cases
		// the legacy field is cleared, so a second call does nothing.
		if(mFieldValueCondition != null){
			if(mFieldValueCondition.getmSubsetSettings().mType != HostedListFilteredSubsetType.CUSTOM
					&& mUserColumnsInfo != null){
				//convert
				mCustomSearchCondition = new SubscribersFilterConditionGroup(mUserColumnsInfo.mUserColumns, getmConditionTree(), mFieldValueCondition);
			}//no conversion if custom search dataset condition
			
			mFieldValueCondition = null;
		}
	}
	/**
	 * @param customSearchCondition can be null (unsets the condition)
	 */
	@Override
	public synchronized void setCustomSearchCondition(
			SubscribersFilterConditionGroup customSearchCondition, boolean clearSelectedSegments) {
		// A petrified source is read-only; every guarded setter throws here before touching state.
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// The changed flag is raised only when the new group differs according to
		// Util.areObjectsEqual, so setting an equal group leaves the bean unchanged.
		if(!Util.areObjectsEqual(mCustomSearchCondition, customSearchCondition)){
			this.mCustomSearchCondition = customSearchCondition;
			this.setChanged(true);
		}
		// Independent of the comparison above: with clearSelectedSegments set, any segment filter
		// is dropped and the bean is marked changed even if the custom condition was the same.
		if(clearSelectedSegments && mSelectedSegmentsFilteringCondition != null){
			this.mSelectedSegmentsFilteringCondition = null;
			this.setChanged(true);
		}
	}
	
	@Override
	public synchronized void setSelectedSegmentFullPathName(String selectedSegmentFullPathName) {
		// Unlike the guarded setters, this one neither checks petrification nor raises the changed
		// flag.
		mSelectedSegmentFullPathName = selectedSegmentFullPathName;
	}
	@Override
	public String getSelectedSegmentFullPathName() {
		return mSelectedSegmentFullPathName;
	}
	public HostedDataImportSettings getListImportSettings() {
		return mListImportSettings;
	}
	/**
	 * Change / save list importer settings
	 * @param listImportSettings
	 */
	public synchronized void setListImportSettings(
			HostedDataImportSettings listImportSettings) {
		// Marks the bean changed on every call, even when the same settings object is passed
		// again.
		if(ismPetrified()){
			throw new PetrificationException();
		}
		this.mListImportSettings = listImportSettings;
		this.setChanged(true);
	}
	public ReusableListImporterSettings getReusableListImporterSettings() {
		return mReusableListImporterSettings;
	}
	/**
	 * Change / save reusable list importer settings
	 * @param reusableListImporterSettings
	 */
	public synchronized void setReusableListImporterSettings(
			ReusableListImporterSettings reusableListImporterSettings) {
		// As with setListImportSettings, there is no equality check, so every call marks the bean
		// changed.
		if(ismPetrified()){
			throw new PetrificationException();
		}
		this.mReusableListImporterSettings = reusableListImporterSettings;
		this.setChanged(true);
	}
	/**
	 * Check if need to cleanup transient ref or persistent ref for the importer
	 * @throws InternalServerException if error occurs checking DB status
	 * @return true if status has been updated as a result of this method
	 */
	public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException {
		// Only one importer is consulted: plain list import settings take precedence, and reusable
		// importer settings are used only when the plain ones are null. With neither present, the
		// result is false.
		boolean changed = false;
		if(mListImportSettings != null){
			changed |= mListImportSettings.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary();
		}else if(mReusableListImporterSettings != null){
			changed |= mReusableListImporterSettings.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary();
		}
		return changed;
	}
	/**
	 * Lock transient ref for the importer
	 * @throws InternalServerException if error occurs checking DB status or locking transient ref
	 */
	public void lockTransientRef() throws InternalServerException {
		// Uses the same precedence as the cleanup check; when neither importer is set, nothing is
		// locked.
		if(mListImportSettings != null){
			mListImportSettings.lockTransientRef();
		}else if(mReusableListImporterSettings != null){
			mReusableListImporterSettings.lockTransientRef();
		}
	}
	/**
	 * Release transient ref for the importer
	 * @throws InternalServerException if error occurs checking DB status or updating database
	 */
	public void releaseTransientRef() throws InternalServerException {
		// Releases on the same importer that lockTransientRef chose, as long as the settings have
		// not been swapped in between.
		if(mListImportSettings != null){
			mListImportSettings.releaseTransientRef();
		}else if(mReusableListImporterSettings != null){
			mReusableListImporterSettings.releaseTransientRef();
		}
	}
	/**
	 * Lock persistent ref for the importer
	 * @throws InternalServerException if error occurs checking DB status or locking persistent ref
	 */
	public void lockPersistentRef() throws InternalServerException {
		// Uses the same precedence; with neither importer set, this does nothing.
		if(mListImportSettings != null){
			mListImportSettings.lockPersistentRef();
		}else if(mReusableListImporterSettings != null){
			mReusableListImporterSettings.lockPersistentRef();
		}
	}
	/**
	 * Release persistent ref for the importer
	 * @throws InternalServerException if error occurs checking DB status or updating database
	 */
	public void releasePersistentRef() throws InternalServerException {
		// Mirrors lockPersistentRef and uses the same importer selection.
		if(mListImportSettings != null){
			mListImportSettings.releasePersistentRef();
		}else if(mReusableListImporterSettings != null){
			mReusableListImporterSettings.releasePersistentRef();
		}
	}
	/**
	 * @param selectedSegmentsFilteringCondition can be null (unsets the condition)
	 */
	@Override
	public synchronized void setSelectedSegmentsFilteringCondition(
			SubscribersFilterConditionGroup selectedSegmentsFilteringCondition, HostedObjectBase object) {
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// Replaces the segment group and marks the bean changed only when the new value differs.
		if(!Util.areObjectsEqual(mSelectedSegmentsFilteringCondition, selectedSegmentsFilteringCondition)){
			this.mSelectedSegmentsFilteringCondition = selectedSegmentsFilteringCondition;
			this.setChanged(true);
		}
	}
	
	/**
	 * Replace source job in all conditions (replace all old source jobs with the same new source job)
	 * @param newJobSeqNo new job seqNo
	 * @param newJob new source job
	 */
	public void replaceSourceJob(String newJobSeqNo, MailJob newJob, CacheScope cacheScope) throws InternalServerException {
		
		// The list is resolved once before either group is touched. If it cannot be found, both
		// group replacements are skipped, but the condition tree's source job info is still
		// updated below.
		try {
			HostedListBase list = getHostedList(cacheScope);
			
			if(mCustomSearchCondition != null){
				mCustomSearchCondition.replaceSourceJob(newJobSeqNo, newJob, list);
			}
			
			if(mSelectedSegmentsFilteringCondition != null){
				mSelectedSegmentsFilteringCondition.replaceSourceJob(newJobSeqNo, newJob, list);
			}
		} catch (HostedListBase.ListNotFoundException e) {
			//ignore
		}
		
		// This part runs whether or not the list lookup succeeded.
		if(mConditionTree != null){
			HostedRecipientConditionSourceJobInfo sourceJobInfo = mConditionTree.getmSourceJobInfo();
			if(sourceJobInfo != null){
				sourceJobInfo.replaceSourceJob(newJobSeqNo, newJob);
			}
		}
	}
	
	/**
	 * @return a list of all existing source Job seqNo values contained in this condition; null if there is none
	 * @throws InternalServerException 
	 */
	@Nullable public Collection<String> getSourceJobIDs(@Nullable CacheScope cacheScope) throws InternalServerException {
		// A TreeSet removes duplicates across the custom group, the segment group and the tree,
		// and keeps the IDs sorted.
		TreeSet<String> resultFromCondition = new TreeSet<String>();
		
		try {
			if(mCustomSearchCondition != null){
				// The list is looked up again for each group. A missing list skips any group not
				// yet processed, but the tree's ID is still collected.
				resultFromCondition.addAll(mCustomSearchCondition.getSourceJobIDs(getHostedList(cacheScope)));
			}
			
			if(mSelectedSegmentsFilteringCondition != null){
				resultFromCondition.addAll(mSelectedSegmentsFilteringCondition.getSourceJobIDs(getHostedList(cacheScope)));
			}
		} catch (HostedListBase.ListNotFoundException e) {
			//ignore
		}
		
		if(mConditionTree != null){
			HostedRecipientConditionSourceJobInfo sourceJobInfo = mConditionTree.getmSourceJobInfo();
			if(sourceJobInfo != null){
				String sourceJobID = sourceJobInfo.getmSourceJobID();
				resultFromCondition.add(sourceJobID);
			}
		}
		
		// Only IDs whose job still exists in the job cache are returned. Deleted source jobs are
		// dropped silently.
		TreeSet<String> resultThatExists = new TreeSet<String>();
		for(String sourceJobID:resultFromCondition){
			if(LUIMain.getJobCache().existsJob(sourceJobID)){
				resultThatExists.add(sourceJobID);
			}
		}
		
		// An empty result is reported as null rather than as an empty collection.
		return resultThatExists.isEmpty() ? null : resultThatExists;
	}
	@Override
	public SubscribersFilterConditionGroup getSelectedSegmentsFilteringCondition() {
		return mSelectedSegmentsFilteringCondition;
	}
	public void setSubscribersFilterDefinedViaTargetGroup(boolean definedViaTargetGroup){
		mSubscribersFilterDefinedViaTargetGroup = definedViaTargetGroup;
	}

	@Override
	public void reset(TargetGroupParameterSettings settings){
		// Clears the list references, name and column selection and rebuilds an empty tree.
		// Filters, importer settings and mUserColumnsInfo are kept.
		mColumnsToSelect = null;
		mContainerSeqNo = null;
		mListSeqNo = null;
		mListName = null;
		
		// Only a HostedRecipientConditionTreeParameterList is passed on as the tree's parameter
		// superset; any other settings type gives a tree without parameters.
		if(settings instanceof HostedRecipientConditionTreeParameterList){
			prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList) settings);
		}else{
			prepareEmptyConditionTree(null);
		}

	}

	/**
	 * Verifies the subscriber filter conditions and prepares them for delivery
	 * 
	 * @param calledEvenIfObjectDeleted passed on to the verification of the conditions
	 * @throws InternalServerException
	 * @throws JobResponseRecipients.OriginalJobDeletedException 
	 */
	public void verifyAndPrepareSubscribersFilterForDelivery(boolean calledEvenIfObjectDeleted, CacheScope cacheScope) throws InternalServerException, UrlRefNotFoundInSourceOfFollowUpJobException,
			SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException,
			SourceOfFollowUpJobNotPersonallyTrackedException, TrackedLinkNotFoundInSourceOfFollowUpJobException,
			SourceOfFollowUpJobNotSentToSameDatasetException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
		//call verify on all tracking objects
		try(Connection con = LUIMain.getMainDBConnection()){
			// One main DB connection is opened for both groups and closed by try-with-resources.
			// Any SQLException is rethrown as InternalServerException.
			HostedObjectBase hostedObject = getHostedObject(cacheScope);
			
			if(mCustomSearchCondition != null){
				mCustomSearchCondition.verifyAndPrepareForDelivery(con, calledEvenIfObjectDeleted, hostedObject);
			}
			
			if(mSelectedSegmentsFilteringCondition != null){
				mSelectedSegmentsFilteringCondition.verifyAndPrepareForDelivery(con, calledEvenIfObjectDeleted, hostedObject);
			}
		}catch(final SQLException e){
			throw new InternalServerException("Unable to determine refs for tracked links", e);
		}
	}
	
	/**
	 * Checks whether the conditions still fit the (possibly changed) columns of the given list and repairs them where possible
	 */
	public HostedObjectCompatibilityVerificationResult verifyCompatibility(HostedListBase list, CacheScope cacheScope,
			TargetGroupParameterSettings settings) throws InternalServerException {
		// Without columns info, nothing can be compared, so a full reset is requested immediately.
		if(mUserColumnsInfo == null){
			return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, false, null);
		}
		ZErrorInfo errorInfo = null;
		// An AtomicBoolean lets the repair callbacks, which must capture effectively final
		// variables, report that something was repaired.
		AtomicBoolean repaired = new AtomicBoolean(false);
		if(mCustomSearchCondition != null){
			// Each later check runs only while errorInfo is still null, so the first error found
			// decides the result.
			errorInfo = mCustomSearchCondition.verifyCompatibilityAndRepairIfPossible(list, () -> repaired.set(true));
		}
		// An empty segment group is skipped because it has nothing to verify.
		if(errorInfo == null && mSelectedSegmentsFilteringCondition != null
				&& !mSelectedSegmentsFilteringCondition.isEmpty()){
			errorInfo = mSelectedSegmentsFilteringCondition.verifyCompatibilityAndRepairIfPossible(list, () -> repaired.set(true));
		}
		if(errorInfo == null && mListImportSettings != null){
			errorInfo = mListImportSettings.verifyCompatibility(list);
		}
		if(errorInfo == null && mReusableListImporterSettings != null){
			errorInfo = mReusableListImporterSettings.verifyCompatibility(list);
		}
		if(errorInfo != null){
			return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, false, errorInfo);
		}
		// When either filter group was repaired, the result is returned here, and the condition
		// tree below is not examined.
		if(repaired.get()){
			return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.OK_CHANGED, false, null);
		}
		
		ZUserColumnsInfo newUserColumnsInfo = HostedUtil.getUserColumnsInfo(list);
		// Every node of the tree is visited. Root and group nodes are not
		// HostedRecipientConditionNode instances and are skipped.
		Iterator<?> nodeSeqNos = mConditionTree.getNodeSeqNos();
		boolean compatible = true;
		boolean formulaChanged = false;
		while(nodeSeqNos.hasNext()){
			String nodeSeqNo = (String) nodeSeqNos.next();
			TreeViewNodeContent nodeContent;
			try{
				nodeContent = mConditionTree.getNodeContent(nodeSeqNo);
			}catch(TreeViewTree.NodeNotFoundException e){
				throw new Error("Not supposed to happen", e);
			}
			if(!(nodeContent instanceof HostedRecipientConditionNode)){
				continue;
			}
			HostedRecipientConditionNode conditionNode = (HostedRecipientConditionNode) nodeContent;
			try{
				//check left and right hand operand
				for(int side = 0; side < 2; side++){
					HostedRecipientConditionOperandBase operand = side == 0
							? conditionNode.getmLeftHandOperand()
							: conditionNode.getmRightHandOperand();
					// A field operand stores an index into the old columns. The column is looked
					// up by that index, found again by name among the new columns, and compared
					// ignoring display name and description. If it matches, the index is remapped;
					// for example, column "age" moving from index 3 to 5 makes the operand point
					// at 5.
					if(operand instanceof HostedRecipientConditionFieldOperand fieldOperand){
						UserColumnDefinition oldColumn = mUserColumnsInfo.mUserColumns.getFromAll(fieldOperand.getmColIndex());
						UserColumnDefinition newColumn = newUserColumnsInfo.mUserColumns.getByName(oldColumn.getmName());
						if(!oldColumn.equalsIgnoreAttributes(newColumn, UserColumnDefinition.Attribute.DISPLAY_NAME,
								UserColumnDefinition.Attribute.DESCRIPTION)){
							compatible = false;
							// This break only leaves the side loop; the check after the loop then
							// stops the node loop as well.
							break;
						}
						fieldOperand.setColIndexAfterUserColumnsChange(newUserColumnsInfo.mUserColumns.indexOf(newColumn));
					}else if(operand instanceof HostedRecipientConditionFormulaOperand){
						// Formula operands never make the tree incompatible; they only contribute
						// to the formulaChanged flag passed back in the result.
						formulaChanged |= processHostedRecipientConditionFormulaOperand((HostedRecipientConditionFormulaOperand) operand,
								new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(cacheScope,
										newUserColumnsInfo.mUserColumns), newUserColumnsInfo);
					}else if(settings instanceof HostedRecipientConditionTreeParameterList){
						compatible = new HostedRecipientConditionParameterSelectedEntriesConverter((HostedRecipientConditionTreeParameterList) settings,
								operand).invoke().isRepairOK();
						if(!compatible){
							break;
						}
					}else{
						compatible = new HostedRecipientConditionOperandSelectedEntriesConverter(cacheScope, operand).invoke()
								.isRepairOK();
						if(!compatible){
							break;
						}
					}
				}
			}catch(SQLException e){
				throw new InternalServerException("Unable to verify compatibility", e);
			}
			if(!compatible){
				break;
			}
			// A node receives the new columns only after both of its operands pass. Nodes visited
			// before an incompatible one keep the updates already made to them.
			conditionNode.setmColumnsOfList(newUserColumnsInfo.mUserColumns);
		}
		if(compatible){
			// A standard post needs a listserv list whose mail merge flag matches the send type.
			// For example, STANDARD_POST_HLL_WITH_MAIL_MERGE against a list header with mail merge
			// off returns FULL_RESET_REQUIRED even though the conditions fit.
			if(isStandardPost() && (!(list instanceof HostedListservList)
					|| isMailMergeSupported() != ((HostedListservList) list).getmListservListHeader().ismMailMerge())){
				return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, formulaChanged, null);
			}
			// The stored columns info is not replaced here. The result only says whether the new
			// columns differ in a way that counts as a change.
			if(mUserColumnsInfo.areNewColumnsCompatible(newUserColumnsInfo)){
				return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.OK_UNCHANGED, formulaChanged, null);
			}
			return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.OK_CHANGED, formulaChanged, null);
		}
		return new HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, formulaChanged, null);
	}
	
	/**
	 * Re-maps the selected entries of a selection-list user parameter onto the current selection
	 * list. It first tries each stored seqNo and falls back to a lookup by display text. Call
	 * invoke, then read isRepairOK.
	 */
	public static class HostedRecipientConditionParameterSelectedEntriesConverter{
		private final HostedRecipientConditionTreeParameterList mParameterList;
		private final HostedRecipientConditionOperandBase mOperand;
		/** False if the selected entries could not be mapped to the current selection list */
		private boolean mRepairOK = true;
		
		public HostedRecipientConditionParameterSelectedEntriesConverter(
				HostedRecipientConditionTreeParameterList parameterList,
				HostedRecipientConditionOperandBase operand) {
			super();
			mParameterList = parameterList;
			mOperand = operand;
		}
		public boolean isRepairOK() {
			return mRepairOK;
		}
		public HostedRecipientConditionParameterSelectedEntriesConverter invoke()
				throws SQLException, InternalServerException {
			// Only named parameter operands whose parameter is a multi-value or single-value DB
			// selection list are examined. Anything else leaves mRepairOK true.
			if(mOperand instanceof HostedRecipientConditionParameterOperand){
				HostedRecipientConditionParameterOperand condition = (HostedRecipientConditionParameterOperand) mOperand;
				String parameterName = condition.getmParameterName();
				if(parameterName != null){
					UserParameter userParameter = mParameterList.getmParameter(parameterName);
					if(userParameter instanceof HostedRecipCondParamDBSelectionListMultiValueV2){
						HostedRecipCondParamDBSelectionListMultiValueV2 multiParameter = (HostedRecipCondParamDBSelectionListMultiValueV2) userParameter;
						SelectionListSource selectionListSource = multiParameter.getmSelectionListSource();
						ExConnection mainConnection = null;
						try{
							mainConnection = LUIMain.getMainDBConnection();
							// The selection list comes from the cache, keyed by the parameter's
							// own cache scope. A missing list fails the repair.
							DBSelectionList list = LUIMain.getSelectionListCache().getEntry(multiParameter.getmCacheScope(), selectionListSource.getmSelectionListSeqNo());
							if(list != null){
								long [] value = multiParameter.getmSelectedEntryIndexes();
								//determine original selection by display text
								if(value != null){
									// Display texts are collected in sets, so duplicate texts
									// count once on each side.
									TreeSet<String> originalDisplayText = new TreeSet<String>();
									TreeSet<String> resultingDisplayText = new TreeSet<String>();
									Vector<Long> actualSelection = new Vector<Long>();
									for(long indexInAllList:value){
										ListEntry listEntry = multiParameter.getEntry(indexInAllList);
										originalDisplayText.add(listEntry.getmDisplayText());
										// When the stored seqNo still exists, it is kept.
										// Otherwise the entry is searched by its old display text,
										// and the seqNo found there is adopted.
										DBSelectionList.SelectionListEntryForUpdate selectedEntry = list.getListEntry(indexInAllList, mainConnection);
										if(selectedEntry != null){
											resultingDisplayText.add(selectedEntry.getmDisplayText());
											actualSelection.add(indexInAllList);
										}else{
											selectedEntry = list.getListEntry(listEntry.getmDisplayText(), mainConnection);
											if(selectedEntry != null){
												resultingDisplayText.add(selectedEntry.getmDisplayText());
												actualSelection.add(selectedEntry.getmSeqNo());
											}else{
												////selectedEntry is not used anymore by parameter
											}
										}
									}
									// Success is decided by comparing counts of distinct display
									// texts, not their content. For example, originals {A, B} with
									// B no longer found gives 2 against 1 and fails; an entry
									// found by seqNo under a changed text still counts.
									if(originalDisplayText.size() == resultingDisplayText.size()){
										//repair OK
										long [] newSelectedEntries = new long[actualSelection.size()];
										for(int j=0;j<newSelectedEntries.length;j++){
											newSelectedEntries[j] = actualSelection.elementAt(j);
										}
										//fix parameter
										multiParameter.setmSelectedEntryIndexes(newSelectedEntries);
									}else{
										//repair failed
										mRepairOK = false;
									}
								}
							}else{
								//selection list not found
								mRepairOK = false;
							}
						}finally{
							// The connection is released in finally, and any exception from the
							// release is swallowed so it cannot hide the result or the original
							// exception.
							try{LUIMain.releaseMainDBConnection(mainConnection);}catch(Exception e){}
						}
					}else if(userParameter instanceof HostedRecipCondParamDBSelectionListSingleValueV2){
						HostedRecipCondParamDBSelectionListSingleValueV2 singleParameter = (HostedRecipCondParamDBSelectionListSingleValueV2) userParameter;
						SelectionListSource selectionListSource = singleParameter.getmSelectionListSource();
						ExConnection mainConnection = null;
						try{
							mainConnection = LUIMain.getMainDBConnection();
							DBSelectionList list = LUIMain.getSelectionListCache().getEntry(singleParameter.getmCacheScope(), selectionListSource.getmSelectionListSeqNo());
							if(list != null){
								// Wraps the single selection in a one-element array, mirroring the
								// multi-value path.
								long [] entriesFromOriginalSelectionList = new long[]{singleParameter.getmSelectedEntryIndex()};
								//determine original selection by display text
								long selectedEntryIndexInAllList = entriesFromOriginalSelectionList[0];
								boolean repairOK = false;
								// Stays -1 only when neither lookup succeeds, and in that case it
								// is never written back to the parameter.
								long targetSelectedEntry = -1;
								{
									ListEntry listEntry = singleParameter.getEntry(selectedEntryIndexInAllList);
									DBSelectionList.SelectionListEntryForUpdate selectedEntry = list.getListEntry(selectedEntryIndexInAllList, mainConnection);
									if(selectedEntry != null){
										//still available
										targetSelectedEntry = selectedEntryIndexInAllList;
										repairOK = true;
									}else{
										// Fallback lookup: the entry is matched by the display
										// text it had in the parameter's own list view.
										selectedEntry = list.getListEntry(listEntry.getmDisplayText(), mainConnection);
										if(selectedEntry != null){
											targetSelectedEntry = selectedEntry.getmSeqNo();
											repairOK = true;
										}else{
											////selectedEntry is not used anymore by parameter
										}
									}
								}
								
								if(repairOK){
									//repair OK
									//fix parameter
									singleParameter.setmSelectedEntryIndex(targetSelectedEntry);
								}else{
									//repair failed
									mRepairOK = false;
								}
							}else{
								//selection list not found
								mRepairOK = false;
							}
						}finally{
							try{LUIMain.releaseMainDBConnection(mainConnection);}catch(Exception e){}
						}
					}
				}
			}
			return this;
		}
		
	}
	/**
	 * Only checks that list entries referenced by an operand still exist; it never changes the
	 * operand. Other operand types always pass.
	 */
	public static class HostedRecipientConditionOperandSelectedEntriesConverter{
		private final CacheScope mCacheScope;
		private final HostedRecipientConditionOperandBase mOperand;
		/** False if a selected entry is no longer available in the selection list */
		private boolean mRepairOK = true;
		
		public HostedRecipientConditionOperandSelectedEntriesConverter(CacheScope cacheScope, HostedRecipientConditionOperandBase operand) {
			super();
			mCacheScope = cacheScope;
			mOperand = operand;
		}
		public boolean isRepairOK() {
			return mRepairOK;
		}
		public HostedRecipientConditionOperandSelectedEntriesConverter invoke()
				throws SQLException, InternalServerException {
			if(mOperand instanceof HostedRecipientConditionMultiListEntryOperand){
				HostedRecipientConditionMultiListEntryOperand operandMulti = (HostedRecipientConditionMultiListEntryOperand) mOperand;
				SelectionListSource selectionListSource = operandMulti.getmSelectionListSource();
				ExConnection con = null;
				try{
					con = LUIMain.getMainDBConnection();
					DBSelectionList list = LUIMain.getSelectionListCache().getEntry(mCacheScope, selectionListSource.getmSelectionListSeqNo());
					
					// For multi-entry operands, a missing selection list skips the check and the
					// operand passes.
					if(list != null){//NOTE: if there is no list, nothing is checked
						long [] value = operandMulti.getmSeqNosOfListEntries();
						
						if(value != null){
							boolean someEntryNotFound = false;
							for(long indexInAllList:value){
								DBSelectionList.SelectionListEntryForUpdate selectedEntry = list.getListEntry(indexInAllList, con);
								// The first missing entry is enough to fail, so the loop stops
								// there.
								if(selectedEntry == null){
									someEntryNotFound = true;
									break;
								}
							}
							if(someEntryNotFound){
								mRepairOK = false;
							}
						}
					}
				}finally{
					try{LUIMain.releaseMainDBConnection(con);}catch(Exception e){}
				}
			}else if(mOperand instanceof HostedRecipientConditionSingleListEntryOperand){
				HostedRecipientConditionSingleListEntryOperand singleOperand = (HostedRecipientConditionSingleListEntryOperand) mOperand;
				SelectionListSource selectionListSource = singleOperand.getmSelectionListSource();
				ExConnection con = null;
				try{
					con = LUIMain.getMainDBConnection();
					DBSelectionList list = LUIMain.getSelectionListCache().getEntry(mCacheScope, selectionListSource.getmSelectionListSeqNo());
					
					{
						long entryOfInterestSeqNo = singleOperand.getmListEntrySeqNo();
						
						// For single-entry operands, a missing selection list fails the check,
						// unlike the multi-entry case.
						DBSelectionList.SelectionListEntryForUpdate selectedEntry = list != null ? list.getListEntry(entryOfInterestSeqNo, con) : null;
						
						if(selectedEntry == null){
							//can't repair - selected entry (or its list) is unknown
							mRepairOK = false;
						}else{
							////exists - ignore
						}
					}
				}finally{
					try{LUIMain.releaseMainDBConnection(con);}catch(Exception e){}
				}
			}
			
			
			//other types of operands will be ignored - no switch
			
			return this;
		}
		
	}
	
	@Override
	public void petrify() {
    	// Petrification cascades to the condition tree and, when present, to the on-demand merge
    	// field vector.
    	super.petrify();
    	
    	mConditionTree.petrify();
    	if(mOnDemandMergeFields != null)
    		mOnDemandMergeFields.petrify();
	}
	
	@Override
	public boolean isChanged() {
		// The bean counts as changed if either its own flag or the condition tree's flag is set.
		return mChanged	|| mConditionTree.isChanged();
	}
	@Override
	public void setChanged(boolean changed){
		// Writes the same value to the tree, so clearing the flag also clears any change recorded
		// only in the tree.
		mChanged = changed;
		mConditionTree.setChanged(changed);
	}
	@Override
	public boolean isComplete(CacheScope cacheScope) throws InternalServerException {
		//list exists and is fully defined
		
		try {
			// With no list seqNo, getmHostedList returns null, which gives false rather than an
			// exception.
			HostedListBase list = getmHostedList(cacheScope);
			return list != null && list.isCompletelyDefined();
		} catch (HostedListBase.ListNotFoundException e) {
			//doesn't exist
			return false;
		} 
	}
	
	/**
	 * Assigned directly, without a petrification check or a changed flag.
	 */
	public void setmHLLSendType(final HLLSendType hLLSendType) {
		mHLLSendType = hLLSendType;
	}
	public boolean isHLLBased() {
		return mHLLSendType != null;
	}
	public boolean isListImporter() {
		return mListImportSettings != null || mReusableListImporterSettings != null;
	}
	@Override
	public boolean isStandardPost() {
		// True only when the source is HLL based and its send type is one of the two standard-post
		// constants.
		return mHLLSendType != null && mHLLSendType.mIsStandardPost;
	}
	
	public boolean isMailMergeSupported() {
		// Sources that are not HLL based report mail merge as supported.
		return mHLLSendType == null ? true : mHLLSendType.mIsMailMergeSupported;
	}

	@Override
	public StringBuilder appendLogMessagePart(final @NotNull StringBuilder sb, final @NotNull CacheScope cacheScope) {
		// Uses getListName, so a deleted list is still logged under its last known name.
		sb.append("hostedList(").append(getListName(cacheScope)).append(')');
		return sb;
	}
	
	/**
	 * @return For selection list columns the column contains seqNo
	 */
	public String getmColumnsToSelect() {
		return mColumnsToSelect;
	}
	
	/**
	 * Data types of the selected user columns, system merge fields and selection list seqNo columns
	 */
	public JDBCPluginDataType[] getmDataTypesToSelect(){
		// Requires mUserColumnsInfo, which defineHostedList sets. The array holds the single user
		// columns, then the system merge fields, then one LONG per selection-list column. For
		// example, 3 single columns with one selection list and S system fields gives 3 + S + 1
		// slots, with the last one LONG.
		int colsSingle = mUserColumnsInfo.mUserColumns.sizeOfSingle();
		int systemColsCount = isHLLBased() ? SendableHostedRecipient.HLL_SYSTEM_MERGE_FIELDS.size() : SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS.size();
		
		int selectionListColsCount = 0;
		//determine selection list cols
		for(int i = 0; i < colsSingle; i++){
			UserColumnDefinition userColumnDefinition = mUserColumnsInfo.mUserColumns.getFromSingle(i);
			if(userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST){
				selectionListColsCount++;
			}
		}
		JDBCPluginDataType[] result = new JDBCPluginDataType[colsSingle + systemColsCount+selectionListColsCount];
		for(int i = 0; i < colsSingle; i++){
			UserColumnDataType columnDataType = mUserColumnsInfo.mUserColumns.getFromSingle(i).getmType();
			if(columnDataType == UserColumnDataType.LONG){
				result[i]=JDBCPluginDataType.LONG;
			}else if(columnDataType.isStoredAsBoolean()){
				result[i]=JDBCPluginDataType.CHAR;
			}else{
				result[i]=JDBCPluginDataType.STRING;
			}
		}
		for(SendableHostedRecipient.SystemMergeField field:isHLLBased() ? SendableHostedRecipient.HLL_SYSTEM_MERGE_FIELDS : SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS){
			// System fields are placed by their enum ordinal, offset by the number of single
			// columns.
			result[colsSingle + field.ordinal()] = field.mDataType;
		}
		
		for(int i = 0; i < selectionListColsCount; i++){
			result[colsSingle + systemColsCount + i] = JDBCPluginDataType.LONG;
		}
		
		return result;		
	}
	
	/**
	 * The references and the changed flag are set before the columns are computed. If the list
	 * turns out to be incomplete, the exception leaves the new seqNos in place but keeps the old
	 * column selection.
	 */
	public void defineHostedList(final HostedListBase list) throws InternalServerException, SelectedHostedListIncompleteException{
		if(ismPetrified()){
			throw new PetrificationException();
		}
		this.mListSeqNo = list.getmSeqNo();
		ListContainer container = list.getListContainer();
		this.mContainerSeqNo = container.getmSeqNo();
		setChanged(true);
		
		// Any earlier standard-post choice is discarded: a listserv list always starts as a simple
		// send, and any other list type clears the send type.
		if (list instanceof HostedListservList) {
			mHLLSendType = HLLSendType.SIMPLE_SEND_HLL;
		} else {
			mHLLSendType = null;
		}
		
		determineColumnsToSelect(container, list) ;
	}
	
	private void determineColumnsToSelect(ListContainer container, HostedListBase list) throws SelectedHostedListIncompleteException, InternalServerException {
		StringBuilder sb = new StringBuilder();
		// Read locks on the container and then the list are held while names and columns are read.
		// Both are released in reverse order when the block ends, including on exceptions.
		try(Sync.Lock c1readLock = Sync.getReadLock(container);Sync.Lock c2readLock = Sync.getReadLock(list)){
			// The name is captured before the completeness check, so a fallback name exists even
			// when the exception below is thrown.
			this.mListName = list.getmName();
			
			if(!list.isCompletelyDefined()){
				//can't complete since it is not completely defined 
				throw new SelectedHostedListIncompleteException();
			}
			
			UserColumns columnsOfContainer = container.getmUserColumns();
			UserColumns columnsOfList = list.getmUserColumns();
			
			// Container columns are collected first, then list columns, each with its own suffix
			// and table alias.
			SimpleHostedRecipientsSource.collectUserColumnsToSelect(sb, columnsOfContainer, "_C", "cont", container.getmOwner());
			SimpleHostedRecipientsSource.collectUserColumnsToSelect(sb, columnsOfList, "_L", list.getTableAlias(), container.getmOwner());
			
			//append the system merge fields provided by the list
			for(SendableHostedRecipient.SystemMergeField systemMergeField : (isHLLBased() ? SendableHostedRecipient.HLL_SYSTEM_MERGE_FIELDS : SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS)){
				sb.append(',');
				sb.append(list.getSystemMergeFieldColumnNameWithTableAlias(systemMergeField));
			}
			
			// The raw selection-list columns come last, container before list, matching the
			// trailing LONG slots in getmDataTypesToSelect.
			appendSingleSelectOriginalColumns(columnsOfContainer, sb, "cont");
			appendSingleSelectOriginalColumns(columnsOfList, sb, list.getTableAlias());
			
			//prepare single select positions (for value display text)
			//NOTE: Use column info from hostedList (this includes parent's and current list's columns)
			mUserColumnsInfo = HostedUtil.getUserColumnsInfo(list);
			
			mSingleSelectSeqNoValueIndexPositions = new int[mUserColumnsInfo.mUserColumns.sizeOfSingle()];
			
			// Every position starts at -1, so columns that are not selection lists stay marked as
			// such.
			Arrays.fill(mSingleSelectSeqNoValueIndexPositions, -1);
			
			{
				int singleIndexWithoutNonSelectList = 0;
				
				for(int singleIndex = 0; singleIndex < mUserColumnsInfo.mUserColumns.sizeOfSingle(); singleIndex++){
					UserColumnDefinition userColumnDefinition = mUserColumnsInfo.mUserColumns.getFromSingle(singleIndex);
					if(userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST){
						// Position is the number of system fields plus the count of earlier
						// selection-list columns. For example, with single columns [text, select,
						// number, select] and 4 system fields, the array becomes [-1, 4, -1, 5];
						// adding the single column count gives the matching slot in
						// getmDataTypesToSelect.
						mSingleSelectSeqNoValueIndexPositions[singleIndex] = singleIndexWithoutNonSelectList + (isHLLBased() ? SendableHostedRecipient.HLL_SYSTEM_MERGE_FIELDS.size()
								: SendableHostedRecipient.HRL_OR_DATASET_SYSTEM_MERGE_FIELDS.size());
						singleIndexWithoutNonSelectList++;
					}
				}
			}
			
			// The selection string is stored only after every step above has succeeded.
			mColumnsToSelect = sb.toString();
		}
	}
	/**
	 *  List of selection list columns indexed by all columns (if not selection list column, value is -1)
	 * 
	 */
	public int [] getmSingleSelectSeqNoValueIndexPositions(){
		// Returns the internal array itself, not a copy.
		return mSingleSelectSeqNoValueIndexPositions;
	}
	
	/**
	 * Appends alias.column for each single column of the selection-list type, adding a comma only
	 * when the builder already holds text.
	 */
	private void appendSingleSelectOriginalColumns(UserColumns columns, StringBuilder sb, String tableAlias){
		int columnsCount = columns.sizeOfSingle();
		for(int i=0;i<columnsCount;i++){
			UserColumnDefinition userColumnDefinition = columns.getFromSingle(i);
			
			if(userColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST){
				//add, because it is a select list column
				if(!sb.isEmpty()){
					sb.append(',');
				}
				sb.append(tableAlias).append('.').append(userColumnDefinition.getmName());
			}
		}
	}

	public HostedRecipientConditionTree getmConditionTree() {
		return mConditionTree;
	}
	
	@Override
	public HostedRecipientConditionTree getConditionTree(){
		return this.getmConditionTree();
	}

	@Override
	public boolean isSendToAll(final CacheScope cacheScope) {
		// A tree that holds only the root and the group created by prepareEmptyConditionTree (two
		// nodes) means there is no condition, so everyone is sent to.
		return (mConditionTree == null)
				|| (Util.countIteratorElements(mConditionTree.getNodeSeqNos()) <= 2);
	}

	@Override
	public String getSubscriberSubsetDescription(final User languageUser, final ResourceBundle resource) throws HostedListBase.ListNotFoundException, InternalServerException {
		// A non-empty custom search group is described in plain text. Otherwise the tree logic is
		// printed, which requires mUserColumnsInfo to be set.
		if(mCustomSearchCondition != null && !mCustomSearchCondition.isEmpty()){
			return mCustomSearchCondition.getDescription(resource, languageUser, SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS, SubscribersFilterConditionGroup.DescriptionType.PLAIN, getHostedList(languageUser), "", false);
		}else{
			return mConditionTree.getLogicAsString(mUserColumnsInfo.mUserColumns, resource);
		}
	}
	
	public HostedObjectDemographicsCondition getmDemographicsCondition() {
		return mDemographicsCondition;
	}

	@Override
	public HostedObjectDemographicsCondition getDemographicsCondition() {
		return getmDemographicsCondition();
	}
	
	public synchronized void setmDemographicsCondition(
			HostedObjectDemographicsCondition demographicsCondition) {
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// As with the other filter setters, the bean is marked changed only when the value
		// actually differs.
		if(!Util.areObjectsEqual(this.mDemographicsCondition, demographicsCondition)){
			this.mDemographicsCondition = demographicsCondition;
			this.setChanged(true);
		}
	}

	@Override
	public void setDemographicsCondition(HostedObjectDemographicsCondition condition){
		this.setmDemographicsCondition(condition);
	}
	@Override
	public boolean isOnDemandDelivery() {
		return mOnDemandDeliveryEnabled;
	}

	@Override
	public void setOnDemandDeliveryEnabled(boolean mOnDemandDeliveryEnabled) {
		// Raises the changed flag only on a real toggle; there is no petrification check.
		if(this.mOnDemandDeliveryEnabled != mOnDemandDeliveryEnabled){
			this.mOnDemandDeliveryEnabled = mOnDemandDeliveryEnabled;
			setChanged(true);
		}
	}

	@Override
	public PetrifiableVector<String> getmOnDemandMergeFields() {
		// Stored merge fields are hidden while on-demand delivery is off.
		return !mOnDemandDeliveryEnabled ? null : mOnDemandMergeFields;
	}

	/**
	 * Assign merge fields; an empty vector is stored as null
	 */
	@Override
	public void setmOnDemandMergeFields(
			PetrifiableVector<String> mOnDemandMergeFields) {
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// An empty vector is normalized to null, so passing an empty vector where null is stored
		// counts as no change.
		if(mOnDemandMergeFields != null && mOnDemandMergeFields.isEmpty()){
			mOnDemandMergeFields = null;
		}
		if(!Util.areObjectsEqual(this.mOnDemandMergeFields, mOnDemandMergeFields)){
			this.mOnDemandMergeFields = mOnDemandMergeFields;
			this.setChanged(true);
		}
	}
	
	public PetrifiableVector<Headers.HeaderField> getAdditionalAndIgnoredHeaderFields(HostedListBase selectedList)
			throws InternalServerException {
		PetrifiableVector<Headers.HeaderField> result = new PetrifiableVector<Headers.HeaderField>(Headers.HeaderField.class);
		// On-demand delivery takes precedence, then the reusable importer, then plain import
		// settings. On-demand fields use the same string as both name and merge field name.
		if(mOnDemandDeliveryEnabled){
			if(mOnDemandMergeFields != null){
				for(String i : mOnDemandMergeFields) {
					result.add(new Headers.HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, i, i));
				}
			}
		}else if(mReusableListImporterSettings != null){
			//reusable importer - supports ignored columns and additional merge fields
			for(ImportColumnMappingDefinition mapping:selectedList.getImporter(mReusableListImporterSettings.getImporterSeqNo()).getmImportColumnMappings()){
				// The additional-merge-field check comes first, so a mapping flagged both ways is
				// reported only as an additional merge field.
				if(mapping.isUsedAsAdditionalMergeField()){
					result.add(new Headers.HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, mapping.getmName(), mapping.getMergeFieldName()));
				}else if(mapping.isIgnored()){
					result.add(new Headers.HeaderField(HeaderFieldType.IGNORED, mapping.getmName(),  mapping.getMergeFieldName()));
				}
			}
				
		}else if(mListImportSettings != null){
			for(ImportColumnMappingDefinition mapping:mListImportSettings.getmImportColumnMappings()){
				if(mapping.isUsedAsAdditionalMergeField()){
					result.add(new Headers.HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, mapping.getmName(), mapping.getMergeFieldName()));
				}else if(mapping.isIgnored()){
					result.add(new Headers.HeaderField(HeaderFieldType.IGNORED, mapping.getmName(),  mapping.getMergeFieldName()));
				}
			}
		}
		// No header fields is reported as null rather than as an empty vector.
		return result.isEmpty() ? null : result;
	}

	@Override
	public HostedObjectSourceRecipientsIterator.StatementPrepareCallback getOnDemandCondition(
			CacheScope cacheScope, Collection<Long> reqdColIds) throws HostedListBase.ListNotFoundException, InternalServerException {
		// Resolves the current list, which may throw if it is missing, and builds the seqNo filter
		// from it.
		return OnDemandRecipients.getSeqNoFilter(getmHostedList(cacheScope) , reqdColIds);
	}

	@Override
	public boolean isDemographicsConditionPossible() {
		// A single column can only be the seqNo column, which is not enough for a condition, so
		// size 1 gives false.
		if(mUserColumnsInfo == null){
			return false;
		}else{
			//we need more than just seqNo column to define a condition
			return (mUserColumnsInfo.mUserColumns.sizeOfAll() > 1);
		}
	}
	
	public void setmCondition(HostedRecipientConditionTree condition) {
		if(ismPetrified()){
			throw new PetrificationException();
		}
		// Replaces the tree without raising the changed flag; the new tree's own flag still counts
		// in isChanged.
		this.mConditionTree = condition;
	}
	
    @Override
    public boolean equals(final Object o){
    	// Compared with Util.areObjectsEqual, so two sources with no list yet (both seqNos null)
    	// are equal.
    	return o instanceof HostedRecipientListSource
			    	&& Util.areObjectsEqual(mContainerSeqNo, ((HostedRecipientListSource)o).mContainerSeqNo)
			    	&& Util.areObjectsEqual(mListSeqNo, ((HostedRecipientListSource)o).mListSeqNo);
    }
    @Override
    public int hashCode(){
    	// Built from the same two fields as equals, keeping equal objects with equal hashes.
    	return Objects.hash(mContainerSeqNo, mListSeqNo);
    }
	@Override
	public boolean isJustInTime() {
		// Only a CSV import counts as not just-in-time. Any other import source, or no importer at
		// all, returns true.
		ImportSourceType dataSource = null;
		
		if(mListImportSettings != null){
			dataSource = mListImportSettings.getmImportSourceType();
		}else if(mReusableListImporterSettings != null){
			dataSource = mReusableListImporterSettings.getmImportSourceType();
		}
		
		if(dataSource == ImportSourceType.CSV){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Returns null when no list seqNo is stored. When one is stored but the container or list
	 * cannot be found, ListNotFoundException is thrown instead.
	 */
	@Nullable public HostedListBase getmHostedList(@Nullable CacheScope cacheScope) throws HostedListBase.ListNotFoundException, InternalServerException{
		HostedListBase result= null;
		if(mListSeqNo != null){
			ListContainer container = getmListContainer(cacheScope);
			if(container != null){
				// A null container here means mContainerSeqNo was null, so the check below reports
				// the list as not found.
				result = container.getHostedList(mListSeqNo);
			}
			if(result == null){
				throw new HostedListBase.ListNotFoundException();
			}
		}
		return result;
	}
	@Nullable public ListContainer getmListContainer(@Nullable CacheScope cacheScope) throws InternalServerException,
			HostedListBase.ListNotFoundException {
		ListContainer container = null;
		if(mContainerSeqNo != null){
			// Looked up in the list container cache; a stored seqNo with no cache entry is also
			// reported as ListNotFoundException.
			container = LUIMain.getListContainerCache().getEntry(cacheScope, mContainerSeqNo);
			if(container == null){
				throw new HostedListBase.ListNotFoundException();
			}
		}
		return container;
	}
	@Override
	public String getmContainerSeqNo() {
		return mContainerSeqNo;
	}
	@Override
	public String getmListSeqNo() {
		return mListSeqNo;
	}
	public UserColumns getmColumnsOfSelectedList() {
		// Reads from mUserColumnsInfo, which is set by defineHostedList or by the migration in
		// readObject.
		return mUserColumnsInfo.mUserColumns;
	}
	
	public String getEncodedListName(@NotNull CacheScope cacheScope) {
		// The display name is HTML-encoded before it is returned.
		return Util.encodeHTMLString(getListName(cacheScope));
	}
	private String getListName(@NotNull CacheScope cacheScope) {
		HostedListBase list = null;
		try {
			// Lookup failures are swallowed, and the name saved in determineColumnsToSelect is
			// used instead; that name may itself be null.
			list = getmHostedList(cacheScope);
		}
		catch (HostedListBase.ListNotFoundException | InternalServerException e) {}
			
		return list != null ? list.getmName() : mListName;
	}
	@Override
	@Nullable
	public HostedListBase getHostedList(@Nullable CacheScope cacheScope) throws HostedListBase.ListNotFoundException, InternalServerException {
		// Interface accessor that delegates to getmHostedList with the same null and exception
		// rules.
		return getmHostedList(cacheScope);
	}

	@Override
	@Nullable
	public ListContainer getListContainer(@Nullable CacheScope cacheScope) throws HostedListBase.ListNotFoundException, InternalServerException {
		// Interface accessor that delegates to getmListContainer.
		return getmListContainer(cacheScope);
	}

	@Override
	public String getListContainerSeqNo(){
		return mContainerSeqNo;
	}
	@Override
	public String getListSeqNo(){
		return mListSeqNo;
	}
	@Override
	public ZUserColumnsInfo getUserColumnsInfo() {
		// Null until a list is defined or an old object is migrated in readObject.
		return mUserColumnsInfo;
	}

	@Override
	public JDBCPluginDataType[] getDataTypesToSelect() {
		// Interface accessor; it has the same layout and precondition as getmDataTypesToSelect.
		return getmDataTypesToSelect();
	}
	
	@Override
	public String getColumnsToSelect() {
		// Interface accessor; it returns null until defineHostedList has completed.
		return getmColumnsToSelect();
	}
}
