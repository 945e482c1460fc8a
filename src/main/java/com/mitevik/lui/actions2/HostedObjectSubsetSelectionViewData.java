/*
 * Keeps the state of a recipient-selection page between requests: which list container, list and
 * segment are being viewed, how recipients are narrowed (a SubsetSelectionType), the segment and
 * custom filter conditions, list-import settings, and per-list selection flags. prepareForUser
 * loads this state from an existing recipients source, nodeSelected updates it when a tree node is
 * picked, and the page setters change single values. applySelectedList or applySelectedDataset
 * then writes the viewed container, list and segment back into a target group's source. The
 * description methods turn the stored conditions into readable text using the inherited bundle.
 * Most setters raise the changed flag only when the new value differs.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedListWarehouseTreeInfoProvider;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedDataImportSettings;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ReusableListImporterSettings;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class HostedObjectSubsetSelectionViewData extends Struts2ViewData
{
	private String							mViewedListSeqNo;
	private boolean							mViewedListIsHLL;
	private String							mViewedObjectName;
	private String							mViewedContainerName;
	private String							mViewedContainerSeqNo;
	/**
	 * -1 means no segment is viewed; nodeSelected and applySelectedList treat only values above -1
	 * as a real segment.
	 */
	private long							mViewedSegmentSeqNo = -1;
	private String							mViewedSegmentFullName;
	private SubsetSelectionType				mSubsetSelectionType;

	private ReusableListImporterSettings	mReusableListImporterSettings;

	private HostedDataImportSettings		mListImportSettings;

	/**
	 * Starts true; prepareForUser sets it to whether the hosted source has list-import settings.
	 */
	private boolean							mHostedDataImportDefinedNow						= true;

	private SubscribersFilterConditionGroup	mSelectedSegmentsFilteringCondition;
	private SubscribersFilterConditionGroup	mCustomSubscribersSearchCondition;
	/**
	 * Field initializers run after the superclass constructor, so this sees whatever mBundle that
	 * constructor left.
	 */
	private AdvancedSegmentsSelectionViewData mAdvancedSegmentsSelectionViewData = new AdvancedSegmentsSelectionViewData(mBundle);

	private boolean							mMailMergeSupported;

	/**
	 * One flag per hosted list of the viewed container. It is filled by walking getHostedLists
	 * from the start, as mAllListSeqNos is, so index i of each refers to the i-th list of that
	 * walk.
	 */
	private boolean[] mSelectedListSeqNos;
	private Vector<String> mAllListSeqNos;

	/**
	 * Raised by the setters below. prepareForUser assigns fields directly, and nodeSelected
	 * assigns mSubsetSelectionType directly, so neither of those paths raises it. Only a caller's
	 * setChanged(false) clears it.
	 */
	private boolean mChanged;

	public HostedObjectSubsetSelectionViewData(ResourceBundle i_bundle)
	{
		super(i_bundle);
	}

	public String getViewedContainerSeqNo() {
		return mViewedContainerSeqNo;
	}
	
	public void setViewedContainerSeqNo(String seqno) {
		if (!Util.areObjectsEqual(mViewedContainerSeqNo, seqno)) {
			this.setChanged(true);
			mViewedContainerSeqNo = seqno;
		}
	}
	
	public String getViewedListSeqNo()
	{
		return mViewedListSeqNo;
	}

	public void setViewedListSeqNo(String i_mSeqNo)
	{
		if (!Util.areObjectsEqual(mViewedListSeqNo, i_mSeqNo)) {
			this.setChanged(true);
			mViewedListSeqNo = i_mSeqNo;
		}
	}

	/**
	 * Returns null unless both the container id and the list id are set; otherwise the shared
	 * cache resolves the list inside that container for the given scope.
	 */
	public HostedListBase getSelectedList(
		CacheScope i_cacheScope
		) throws InternalServerException {
		HostedListBase ret = null;
		if (mViewedContainerSeqNo == null) {
			return null;
		} else if (mViewedListSeqNo == null) {
			return null;
		} else {
			/*=[ GET SELECTED LIST ]=*/
			ListContainerCache cache =
				LUIMain.getListContainerCache();
			ret =
				cache.getHostedListForContainer(
					i_cacheScope,
					mViewedContainerSeqNo,
					mViewedListSeqNo
					);
		}
		return ret;
	}

	/**
	 * True when either the container id or the list id differs from the source's. i_selectedSource
	 * is dereferenced, so it must not be null.
	 */
	public boolean isViewedObjectDifferentFromSelectedObject(
		HostedObjectRecipientsSource i_selectedSource
		)
	{
		String currentListContainerSeqNo;
		String currentListSeqNo;
		currentListContainerSeqNo =
			i_selectedSource.getListContainerSeqNo();
		currentListSeqNo = i_selectedSource.getListSeqNo();

		boolean different =
			!Util.areObjectsEqual(mViewedContainerSeqNo, currentListContainerSeqNo) ||
			!Util.areObjectsEqual(mViewedListSeqNo, currentListSeqNo);

		return different;
	}

	/**
	 * A null object counts as having neither a container id nor a list id. A non-list object, such
	 * as a container, has no list id, so it matches only while no list is viewed.
	 */
	public boolean isViewedObjectDifferentFromSelectedObject(
		HostedObjectBase i_selectedObject
		)
	{
		String currentListContainerSeqNo = null;
		String currentListSeqNo = null;
		if (i_selectedObject != null) {
			currentListContainerSeqNo = i_selectedObject.getListContainerSeqNo();
			currentListSeqNo = i_selectedObject instanceof HostedListBase ? ((HostedListBase)i_selectedObject).getmSeqNo() : null;
		}

		boolean different =
			!Util.areObjectsEqual(mViewedContainerSeqNo, currentListContainerSeqNo) ||
			!Util.areObjectsEqual(mViewedListSeqNo, currentListSeqNo);

		return different;
	}

	public boolean isViewedListIsHLL() {
		return mViewedListIsHLL;
	}

	public void setViewedListIsHLL(boolean i_viewedListIsHLL) {
		if (mViewedListIsHLL != i_viewedListIsHLL) {
			mViewedListIsHLL = i_viewedListIsHLL;
			this.setChanged(true);
		}
	}

	public String getViewedObjectName()
	{
		return mViewedObjectName;
	}

	public void setViewedObjectName(String i_mViewedObjectName) {
		if (!Util.areObjectsEqual(mViewedObjectName, i_mViewedObjectName)) {
			this.setChanged(true);
			mViewedObjectName = i_mViewedObjectName;
		}
	}

	public String getViewedContainerName()
	{
		return mViewedContainerName;
	}

	public void setViewedContainerName(String i_mViewedContainerName) {
		if (!Util.areObjectsEqual(mViewedContainerName, i_mViewedContainerName)) {
			this.setChanged(true);
			mViewedContainerName = i_mViewedContainerName;
		}
	}

	public long getViewedSegmentSeqNo()
	{
		return mViewedSegmentSeqNo;
	}

	public SubscribersFilterConditionGroup getSelectedSegmentsFilteringCondition()
	{
		return mSelectedSegmentsFilteringCondition;
	}

	/**
	 * Unlike the other setters, this raises the changed flag on every call, even when the same
	 * condition is passed again.
	 */
	public void setSelectedSegmentsFilteringCondition(
		SubscribersFilterConditionGroup i_selectedSegmentsFilteringCondition
		)
	{
		mSelectedSegmentsFilteringCondition = i_selectedSegmentsFilteringCondition;
		this.setChanged(true);
	}

	public void setCustomSubscribersSearchCondition(
		SubscribersFilterConditionGroup i_customSubscribersSearchCondition
		)
	{
		mCustomSubscribersSearchCondition = i_customSubscribersSearchCondition;
		this.setChanged(true);

	}

	public AdvancedSegmentsSelectionViewData getAdvancedSegmentsSelectionViewData()
	{
		return mAdvancedSegmentsSelectionViewData;
	}

	public SubscribersFilterConditionGroup getCustomSubscribersSearchCondition()
	{
		return mCustomSubscribersSearchCondition;
	}

	public boolean isChanged()
	{
		return mChanged;
	}

	public void setChanged(boolean i_changed)
	{
		mChanged = i_changed;
	}

	/**
	 * ALL is the fallback that the page getter and setter use when no other type applies.
	 */
	public static enum SubsetSelectionType
	{
		ALL,
		SUBSET_OF_LISTS,
		LIST_IMPORT,
		ADVANCED_SEARCH,
		STANDARD_LISTSERV_LIST_POSTING;
	}

	public void setViewedSegmentSeqNo(long i_viewedSegmentSeqNo) {
		if (mViewedSegmentSeqNo != i_viewedSegmentSeqNo) {
			this.setChanged(true);
			mViewedSegmentSeqNo = i_viewedSegmentSeqNo;
		}
	}

	public void setViewedSegmentFullName(String i_mViewedSegmentFullName) {
		if (!Util.areObjectsEqual(mViewedSegmentFullName, i_mViewedSegmentFullName)) {
			this.setChanged(true);
			mViewedSegmentFullName = i_mViewedSegmentFullName;
		}
	}

	public String getViewedSegmentFullName()
	{
		return mViewedSegmentFullName;
	}

	public boolean isAdvancedRecipientSelection()
	{
		return mSubsetSelectionType == SubsetSelectionType.ADVANCED_SEARCH;
	}

	public boolean isSelectionByListSubset()
	{
		return mSubsetSelectionType == SubsetSelectionType.SUBSET_OF_LISTS;
	}
	
	public boolean isStandardPostingToHLL() {
		return mSubsetSelectionType == SubsetSelectionType.STANDARD_LISTSERV_LIST_POSTING;		
	}

	public boolean isSelectionByListImport()
	{
		return mSubsetSelectionType == SubsetSelectionType.LIST_IMPORT;
	}

	public boolean isHostedDataImportDefinedNow()
	{
		return mHostedDataImportDefinedNow;
	}

	public void setHostedDataImportDefinedNow(
		boolean i_hostedDataImportDefinedNow
		)
	{
		if (mHostedDataImportDefinedNow != i_hostedDataImportDefinedNow) {
			mHostedDataImportDefinedNow = i_hostedDataImportDefinedNow;
			this.setChanged(true);
		}
	}

	public HostedDataImportSettings getListImportSettings()
	{
		return mListImportSettings;
	}

	/**
	 * The new settings are locked before the old ones are released. If the same object is passed
	 * again, it gets +1 then -1, so its count is unchanged. Releasing first would drop it before
	 * it was re-locked. This setter does not raise the changed flag.
	 */
	public void setListImportSettings(
		HostedDataImportSettings i_importSettings
		) throws InternalServerException
	{
		if (i_importSettings != null) {
			i_importSettings.lockTransientRef();
		}
		if (null != mListImportSettings) {
			mListImportSettings.releaseTransientRef();
		}
		mListImportSettings = i_importSettings;
	}

	public ReusableListImporterSettings getReusableListImporterSettings()
	{
		return mReusableListImporterSettings;
	}

	/**
	 * Uses the same lock-new-then-release-old order as setListImportSettings, so re-setting the
	 * current importer keeps its reference count balanced.
	 */
	public void setReusableListImporterSettings(
		@Nullable ReusableListImporterSettings i_importer
		) throws InternalServerException
	{
		if (i_importer != null) {
			i_importer.lockTransientRef();
		}
		if (null != mReusableListImporterSettings) {
			mReusableListImporterSettings.releaseTransientRef();
		}
		mReusableListImporterSettings = i_importer;
	}

	/**
	 * Needs mSelectedListSeqNos to have been built by prepareForUser or nodeSelected first,
	 * because the array is read without a null check.
	 */
	public boolean isAtLeastOneListSelected() {
		for (boolean selected : mSelectedListSeqNos) {
			if (selected) return true;
		}
		return false;
	}
	
	public void setSubsetSelectionType_Page(String i_value)
	{
		// ALL is passed to Util.safeValueOf as the fallback type for the page value.
		SubsetSelectionType newSubsetSelectionType = Util.safeValueOf(
			SubsetSelectionType.class,
			i_value,
			SubsetSelectionType.ALL
			);
		// The enum is compared by identity, so the flag is raised only on a real change of type.
		if (mSubsetSelectionType != newSubsetSelectionType) {
			this.setChanged(true);
			mSubsetSelectionType = newSubsetSelectionType;
		}
	}

	public String getSubsetSelectionType_Page()
	{
		SubsetSelectionType subsetType = getSubsetSelectionType();
		// A type that was never set is shown to the page as "ALL", matching the setter's fallback.
		if (subsetType == null) {
			subsetType = SubsetSelectionType.ALL;
		}
		return subsetType.toString();
	}
	
	public SubsetSelectionType getSubsetSelectionType() {
		return mSubsetSelectionType;
	}

	/**
	 * The index must be within the array built for the current container; otherwise an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public boolean isListSelected(int index) {
		return mSelectedListSeqNos[index];
	}
	
	/**
	 * Writes and raises the changed flag only when the flag actually flips; the same index bound
	 * applies.
	 */
	public void setListSelected(int index, boolean value) {
		if (value != mSelectedListSeqNos[index]) {
			mSelectedListSeqNos[index] = value;
			this.setChanged(true);
		}
	}
	
	public Vector<String> getAllListSeqNos() {
		return mAllListSeqNos;
	}
	
	public boolean isMailMergeSupported()
	{
		return mMailMergeSupported;
	}

	public void setMailMergeSupported(boolean i_mailMergeSupported) {
		if (mMailMergeSupported != i_mailMergeSupported) {
			this.setChanged(true);
			this.mMailMergeSupported = i_mailMergeSupported;
		}
	}

     /**
      * Returns a user-readable description of the selected segments filtering condition.
      * @param user the user the description is built for
      * @param hostedRecipients source whose hosted object is used for the description
      * @param i_valueForNullCondition bundle key of the text returned when no condition is defined
      * @return for instance: First Name = "John"
      * @throws ListNotFoundException
      * @throws InternalServerException
      * @throws OriginalJobDeletedException 
      */
     public String getSelectedSegmentsFilterDescription(
 		User user,
 		HostedObjectRecipientsSource hostedRecipients,
 		String i_valueForNullCondition
 		)
         throws HostedListBase.ListNotFoundException,
         		ListContainer.DatasetNotFoundException,
                InternalServerException, JobResponseRecipients.OriginalJobDeletedException
         {
         String ret;
         // Both a null condition and an empty one fall back to bundle text, so the key must exist
         // in mBundle; ResourceBundle.getString throws MissingResourceException otherwise.
         if (
        		 (null == mSelectedSegmentsFilteringCondition) ||
                 (mSelectedSegmentsFilteringCondition.isEmpty())
         		) {
             ret = mBundle.getString(i_valueForNullCondition);
         } else {
     		ret =
         		mSelectedSegmentsFilteringCondition.getDescription(
         	    		mBundle,
     					user,
         	    		SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS,
         	    		SubscribersFilterConditionGroup.DescriptionType.PLAIN,
        				hostedRecipients.getHostedObject(user),
        				"",
        				false
         	    	);
             // The whitespace pass applies only to a computed description, not to the bundle
             // fallback text.
             ret = Util.makeWhitespaceViewable(ret);
         }
         return ret;
     }

	public String getAdditionalSubsetDescription(
		boolean encode,
		boolean selectedSegmentsDefined,
		HostedObjectRecipientsSource hostedRecipients,
		User user, String i_valueForNullCondition
		) throws InternalServerException, HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException
	{
		// When segments are not defined, the fixed notDefined text is used and
		// i_valueForNullCondition is ignored.
		String ret = selectedSegmentsDefined ? getSelectedSegmentsFilterDescription(user, hostedRecipients, i_valueForNullCondition) : mBundle.getString(
			"hosted/subscribersList.msg.notDefined"
			);
		// A non-empty custom search condition produces the whole result and returns early, after
		// the same encode step as the other path. For example, a segment part "First Name =
		// John" and a custom part "City = Paris" give "(First Name = John) <and-text> (City =
		// Paris)", where <and-text> is the operatorAnd bundle string.
		if (mCustomSubscribersSearchCondition != null && !mCustomSubscribersSearchCondition.isEmpty()) {
			// If the segment part is missing or is an empty string, the custom description stands
			// alone without parentheses or the AND text.
			if (selectedSegmentsDefined && ret.isEmpty() == false) {
				ret = "(" + ret + ") " + mBundle.getString("hosted/subscribersList.msg.operatorAnd");
				String cs =
					mCustomSubscribersSearchCondition.getDescription(
							mBundle,
							user,
                    		SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS,
                    		SubscribersFilterConditionGroup.DescriptionType.PLAIN,
                			hostedRecipients.getHostedObject(user),
        					"",
        					false
							);
				ret = ret + " (" + cs + ")";
			} else {
				ret = mCustomSubscribersSearchCondition.getDescription(
                		mBundle,
            			user,
                		SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS,
                		SubscribersFilterConditionGroup.DescriptionType.PLAIN,
            			hostedRecipients.getHostedObject(user),
    					"",
    					false
						);
			}
			if (encode) ret = Util.encodeHTMLString(ret);
			// The whitespace pass runs after HTML encoding, so whatever it inserts is not escaped.
			return Util.makeWhitespaceViewable(ret);
		}
		// Without a custom condition there is no further whitespace pass here. A segment
		// description already had one inside getSelectedSegmentsFilterDescription, while the
		// notDefined text has none.
		if (encode) ret = Util.encodeHTMLString(ret);

		return ret;
	}

	/**
	 * Returns the container for a dataset source or the list for a hosted-list source, with the
	 * other half null; for any other source both are null. Fields are assigned directly, so this
	 * does not raise the changed flag.
	 */
	public Pair<ListContainer,HostedListBase> prepareForUser(User user, RecipientsSource recipientsSource) throws InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException {

		ListContainer listContainer = null;
		HostedListBase list = null;
		
		DatasetMembersSource datasetSource = null;
		
		// Viewed ids are cleared first, so a source of any other type leaves nothing selected. The
		// names are reset below; most other fields are only overwritten when the object is
		// completely defined.
		mViewedListSeqNo = null;
		mViewedContainerSeqNo = null;

		HostedRecipientListSource hostedRecipients = null;
		if (recipientsSource instanceof HostedRecipientListSource) {
			hostedRecipients = (HostedRecipientListSource) recipientsSource;
	    	mViewedContainerSeqNo = hostedRecipients.getmContainerSeqNo();
	    	mViewedListSeqNo = hostedRecipients.getmListSeqNo();
			list = hostedRecipients.getmHostedList(user);
		} else if (recipientsSource instanceof DatasetMembersSource) {
			datasetSource = (DatasetMembersSource) recipientsSource;
	    	mViewedContainerSeqNo = datasetSource.getmContainerSeqNo();
			listContainer = datasetSource.getmListContainer(user);
		}
		
		
		// inits just subset of attributes
		mViewedObjectName = null;
		mViewedContainerName = null;
		// The branches above set at most one of listContainer and list, so at most one of the two
		// branches below runs.
		if (listContainer != null) {
			// try-with-resources releases the read lock even when one of the calls inside throws.
			try (
				Sync.Lock containerLock = Sync.getReadLock(listContainer);
			) {
				if (listContainer.isCompletelyDefined()) {
					// value acts as a one-bit flag. It is set by a non-null segment condition,
					// even an empty one, and by a demographic condition, a non-empty custom search
					// or on-demand delivery. A list subset overrides it.
					int value = 0;
					mViewedObjectName = listContainer.getmName();
					mViewedContainerName = mViewedObjectName;
					mSelectedSegmentsFilteringCondition = datasetSource.getSelectedSegmentsFilteringCondition();
					value |= (mSelectedSegmentsFilteringCondition != null ? 1 : 0);
					mCustomSubscribersSearchCondition = datasetSource.getCustomSearchCondition();
					value |= (datasetSource.getDemographicsCondition() != null || (mCustomSubscribersSearchCondition != null && !mCustomSubscribersSearchCondition.isEmpty()) || datasetSource.isOnDemandDelivery() ? 1 : 0);
					
					datasetSource.initAvailableLists(listContainer);
					
					Vector<String> selectedListsSeqNos = datasetSource.getSubsetOfListsToSendTo();
					// The array is sized from getHostedListsCount, while the fill loop writes one
					// entry per iterated list, so the two counts must agree.
					mSelectedListSeqNos = new boolean[listContainer.getHostedListsCount()];
					int i;
					Iterator<HostedListBase> listsIt;

					mAllListSeqNos = new Vector<String>();
					// This loop has no update clause; next() advances it, and i plays no part in
					// it.
					for (
						i = 0, listsIt = listContainer.getHostedLists();
						listsIt.hasNext();
					) {
						HostedListBase list1 = listsIt.next();
						mAllListSeqNos.add(list1.getmSeqNo());
					}
					
					if (selectedListsSeqNos != null) {
						// Example: container lists A, B and C with subset [C] give flags [false,
						// false, true]. A non-null but empty subset still selects SUBSET_OF_LISTS,
						// with every flag false.
						for (
							i = 0, listsIt = listContainer.getHostedLists();
							listsIt.hasNext();
						) {
							HostedListBase list1 = listsIt.next();
							mSelectedListSeqNos[i++] = selectedListsSeqNos.contains(list1.getmSeqNo());
						}
						mSubsetSelectionType = SubsetSelectionType.SUBSET_OF_LISTS;
					} else if (value == 1) {
						mSubsetSelectionType = SubsetSelectionType.ADVANCED_SEARCH;						
					} else {
						mSubsetSelectionType = SubsetSelectionType.ALL;
					}
				}
			}
		} else if (list != null) {
			// The container lock is taken before the list lock, and try-with-resources closes them
			// in reverse order: list first, then container.
			try (
				Sync.Lock containerLock = Sync.getReadLock(list.getListContainer());
				Sync.Lock listLock = Sync.getReadLock(list);
			) {
				// An incompletely defined list leaves the names null and every other field as it
				// was.
				if (list.isCompletelyDefined()) {
					mViewedObjectName = list.getmName();
					mViewedContainerName = list.getListContainer().getmName();
					// Same order as setReusableListImporterSettings: the new importer is locked
					// before the previous one is released.
					ReusableListImporterSettings previousImporter = mReusableListImporterSettings;
					mReusableListImporterSettings = hostedRecipients.getReusableListImporterSettings();
					if (mReusableListImporterSettings != null) {
						mReusableListImporterSettings.lockTransientRef();	
					}
					if (previousImporter != null) {
						previousImporter.releaseTransientRef();
					}
					// Same lock-then-release order for the import settings.
					HostedDataImportSettings previousImportSettings = mListImportSettings;
					mListImportSettings = hostedRecipients.getListImportSettings();
					if (mListImportSettings != null) {
						mListImportSettings.lockTransientRef();
					}
					if (previousImportSettings != null) {
						previousImportSettings.releaseTransientRef();
					}
					mHostedDataImportDefinedNow = (mListImportSettings != null);
					mSelectedSegmentsFilteringCondition = hostedRecipients.getSelectedSegmentsFilteringCondition();
					mCustomSubscribersSearchCondition = hostedRecipients.getCustomSearchCondition();
					mMailMergeSupported = hostedRecipients.isMailMergeSupported(); 
					// value starts at 1 for any segment condition. It drops back to 0 when the
					// condition has no base segments, or exactly one non-negated segment, which
					// then becomes the viewed segment. Example: {42} not negated gives segment 42
					// and value 0; {1, 2} or a single negated segment keeps value 1.
					int value = 0;
					if (mSelectedSegmentsFilteringCondition != null) {
						value = 1;
						@SuppressWarnings("unchecked")
						TreeSet<Long> segments = mSelectedSegmentsFilteringCondition.getBaseSegmentSeqNos();
						if (segments.isEmpty()) {
							value = 0;
						} else {
							if (segments.size() == 1) {
								Long val = segments.iterator().next();
								// The segment lookup can return null; then the full path name
								// stored on the source is used instead.
								SubscriberListSegment segment = list.getSubscriberListSegment(val);
								if (!mSelectedSegmentsFilteringCondition.getConditionForBaseSegmentSeqNo(val).isNegated()) {
									value = 0;
									// In the other cases mViewedSegmentSeqNo and
									// mViewedSegmentFullName keep their earlier values.
									mViewedSegmentSeqNo = val;
									if (segment != null) {
										mViewedSegmentFullName = segment.getFullPathName(list, val);
									} else {
										mViewedSegmentFullName = hostedRecipients.getSelectedSegmentFullPathName();
									}
								}
							}
						}
					}
					// The other criteria are ORed in, so a custom search turns even a single plain
					// segment into ADVANCED_SEARCH.
					value |= (hostedRecipients.getDemographicsCondition() != null || (mCustomSubscribersSearchCondition != null && !mCustomSubscribersSearchCondition.isEmpty()) || hostedRecipients.isOnDemandDelivery() ? 1 : 0);
					// Priority order: import settings, then standard post, then the value flag,
					// then ALL.
					if (mReusableListImporterSettings != null || mListImportSettings != null) {
						mSubsetSelectionType = SubsetSelectionType.LIST_IMPORT;
					} else {
						// if standard post is set, always treat this as standard post
						if (hostedRecipients.isStandardPost()) {
							mSubsetSelectionType = SubsetSelectionType.STANDARD_LISTSERV_LIST_POSTING;
						} else if (value == 1) {
							mSubsetSelectionType = SubsetSelectionType.ADVANCED_SEARCH;						
						} else {
							mSubsetSelectionType = SubsetSelectionType.ALL;
						}
					}
				}
			}
		}
		return new Pair<ListContainer,HostedListBase>(listContainer, list);
	}
	
	public void nodeSelected(
		TreeViewState.SelectedNode i_node,
		User i_user,
		boolean i_active
		)
		throws InternalServerException
	{
		// Calls for an inactive tree are ignored and leave all state unchanged.
		if (!i_active) {
			return;
		}

		Object nodeContent = i_node.getmNodeContent();

		if (nodeContent instanceof HostedListWarehouseTreeInfoProvider) {
			HostedListWarehouseTreeInfoProvider info =
				(HostedListWarehouseTreeInfoProvider)nodeContent;
			ListContainerCache cache =
				LUIMain.getListContainerCache();
			HostedObjectBase hostedObject = null;
			
			// The container is looked up through the shared cache for this user; if it is not
			// found, the viewed state is cleared below.
			ListContainer listContainer = cache.getEntry(i_user, info.getListContainerSeqNo());
			if (listContainer != null) {
				// A node with a list id resolves to that list; one without resolves to the
				// container itself. The list lookup may return null.
				if (info.getListSeqNo() != null) {
					hostedObject = listContainer.getHostedList(info.getListSeqNo());
				} else {
					hostedObject = listContainer;
				}
			}
			
			if (listContainer != null) {
				this.setViewedContainerSeqNo(listContainer.getSeqNo());
				this.setViewedContainerName(listContainer.getmName());
				// A null list lookup also lands in the else branch, so the node is then shown as
				// the container with no list id.
				if (hostedObject instanceof HostedListBase) {
					HostedListBase hostedList = (HostedListBase) hostedObject;
					this.setViewedListSeqNo(hostedList.getmSeqNo());
					this.setViewedObjectName(hostedList.getmName());
					this.setViewedListIsHLL(hostedList instanceof HostedListservList);
				} else {
					this.setViewedListSeqNo(null);
					this.setViewedListIsHLL(false);
					this.setViewedObjectName(listContainer.getmName());
					// Viewing a container resets every selection flag to false and rebuilds
					// mAllListSeqNos; the list branch leaves both untouched.
					mSelectedListSeqNos = new boolean[listContainer.getHostedListsCount()];
					int i;
					Iterator<HostedListBase> listsIt;

					mAllListSeqNos = new Vector<String>();
					for (
						i = 0, listsIt = listContainer.getHostedLists();
						listsIt.hasNext();
					) {
						HostedListBase list1 = listsIt.next();
						mAllListSeqNos.add(list1.getmSeqNo());
					}
				}
				// Assigned directly, so changing the type alone does not raise the changed flag.
				// Mail merge is switched on through its setter, which does.
				this.mSubsetSelectionType = SubsetSelectionType.ALL;
				this.setMailMergeSupported(true);
			} else {
				this.setViewedContainerSeqNo(null);
				this.setViewedListSeqNo(null);
				this.setViewedListIsHLL(false);
				this.setViewedObjectName(null);
				this.setViewedSegmentSeqNo(-1);
				this.setViewedSegmentFullName(null);
			}

			// This runs after the container handling, so the node's segment id replaces the -1 set
			// in the not-found branch.
			long segmentSeqNo =
				info.getSegmentSeqNo();
			this.setViewedSegmentSeqNo(segmentSeqNo);
			if (segmentSeqNo > -1) {
				if (hostedObject instanceof HostedListBase) {
					HostedListBase hostedList = (HostedListBase) hostedObject;
					SubscriberListSegment segment =
						hostedList.getSubscriberListSegment(segmentSeqNo);
					// If the segment is not found, the previous full name is kept.
					if (segment != null) {
						this.setViewedSegmentFullName(
							segment.getFullPathName(hostedList, segmentSeqNo)
							);
					}
				} else {
					this.setViewedSegmentFullName(null);
				}
			} else {
				this.setViewedSegmentFullName(null);
			}
		} else {
			// A node of any other content clears only the ids, the HLL flag and the object name;
			// the container name and segment fields stay.
			this.setViewedContainerSeqNo(null);
			this.setViewedListSeqNo(null);
			this.setViewedListIsHLL(false);
			this.setViewedObjectName(null);
		}
	}
	
	public void applySelectedList(HttpSession session, TargetGroup group) throws InternalServerException, HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException, SubscriberListSegment.SegmentNoLongerAvailableException {

		// The user comes from the session attribute stored under User.SESSION_KEY.
		User user = (User)session.getAttribute(User.SESSION_KEY);
		ListContainerCache cache =
			LUIMain.getListContainerCache();
		ListContainer listContainer =
			this.getViewedContainerSeqNo() == null ? null : cache.getEntry(user, this.getViewedContainerSeqNo());
		
		HostedListBase list = null;
		if (listContainer != null) {
			list = (this.getViewedListSeqNo() == null ? null : listContainer.getHostedList(this.getViewedListSeqNo()));
		}
	
		// Acts only when both ids are set. If the container is missing from the cache, list stays
		// null and ListNotFoundException is thrown.
		if (this.getViewedContainerSeqNo() != null && this.getViewedListSeqNo() != null) {
			
			if (list == null) {
				throw new HostedListBase.ListNotFoundException();
			}
		
			// The group's source must be a HostedRecipientListSource; any other type fails this
			// cast with ClassCastException.
			HostedRecipientListSource source = (HostedRecipientListSource) group.getSource();
			source.defineHostedList(list);
			// For a listserv list, the send type is standard post with or without mail merge when
			// STANDARD_LISTSERV_LIST_POSTING is chosen, and simple send otherwise. Other lists get
			// no send type.
			if (list instanceof HostedListservList) {
				if (this.isStandardPostingToHLL()) {
					if (this.isMailMergeSupported()) {
						source.setmHLLSendType(HostedRecipientListSource.HLLSendType.STANDARD_POST_HLL_WITH_MAIL_MERGE);
					} else {
						source.setmHLLSendType(HostedRecipientListSource.HLLSendType.STANDARD_POST_HLL_WITHOUT_MAIL_MERGE);
					}
				} else {
					source.setmHLLSendType(HostedRecipientListSource.HLLSendType.SIMPLE_SEND_HLL);
				}
			} else {
				source.setmHLLSendType(null);
			}
			// Headers are computed after the list is defined and the send type is set, from the
			// source's current standard-post and mail-merge flags.
			group.setmHeaders(
				HostedListBase.determineHeaders(
					list,
					source.getAdditionalAndIgnoredHeaderFields(list),
					source.isStandardPost(),
					source.isMailMergeSupported()
					)
				);
			ZUserColumnsInfo userColumnsInfo = source.getUserColumnsInfo();
			// Each apply replaces any earlier custom search condition with a new AND group built
			// from the source's user columns.
			source.setCustomSearchCondition(
				new SubscribersFilterConditionGroup(
	    				SubscribersFilterConditionGroup.Operator.AND,
	    				userColumnsInfo,
	    				session
	    				),
				false
				);
			// The segment is applied only for ids above -1, the no-segment marker.
			if (this.getViewedSegmentSeqNo() > -1) {
				source.setSelectedSegment(this.getViewedSegmentSeqNo(), list);
			}
		}
	}

	/**
	 * Unlike applySelectedList, a missing container id or a container absent from the cache makes
	 * this a silent no-op rather than an exception.
	 */
	public void applySelectedDataset(HttpSession session, TargetGroup group) throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException {
		
		User user = (User)session.getAttribute(User.SESSION_KEY);
		ListContainerCache cache =
			LUIMain.getListContainerCache();
		ListContainer listContainer =
			this.getViewedContainerSeqNo() == null ? null : cache.getEntry(user, this.getViewedContainerSeqNo());
		
		if (this.getViewedContainerSeqNo() != null && listContainer != null) {
			
			// The group's source must be a DatasetMembersSource, or the cast throws
			// ClassCastException.
			DatasetMembersSource source = (DatasetMembersSource) group.getSource();
			source.defineDataset(listContainer);
			
			// Headers come from the container and the source's on-demand merge fields, after
			// defineDataset has been applied.
			group.setmHeaders(ListContainer.determineHeaders(listContainer, source.getmOnDemandMergeFields()));
			
			ZUserColumnsInfo userColumnsInfo = source.getUserColumnsInfo();
			// As for lists, any earlier custom search condition is replaced with a new AND group
			// built from the source's user columns.
			source.setCustomSearchCondition(
				new SubscribersFilterConditionGroup(
	    				SubscribersFilterConditionGroup.Operator.AND,
	    				userColumnsInfo,
	    				session
	    				),
				false
				);
		}
	}
	
}
