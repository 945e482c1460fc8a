package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.TargetGroupParameterAwareFormulaParser;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;

import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

public interface SimpleHostedRecipientsSource extends HostedObjectRecipientsSource {

	/**
	 * @return mContainerSeqNo
	 */
	public String getmContainerSeqNo();
	
	/**
	 * 
	 * @return the list seq no
	 */
	default String getmListSeqNo() {
		// By default no list seq no exists.
		return null;
	}
	
	   /**
     * Returns isSimpleSend.
     * @return isSimpleSend
     */
    public boolean isSimpleSend();
    
    /**
     * Determine, whether a demographics condition is possible.
     * @return true if a demographics condition is possible
     */
    public boolean isDemographicsConditionPossible();
    
	/**
	 * 
	 * @return the demographics condition for this source
	 */
	public HostedObjectDemographicsCondition getDemographicsCondition();
	
	/**
	 * Returns isOnDemandDelivery.
	 * @return isOnDemandDelivery
	 */
	public boolean isOnDemandDelivery();
	
	/**
	 * 
	 * @return is this a standard post
	 */
	default boolean isStandardPost() {
		// By default the source is not a standard post, so
		// applyFilterConditionAsTargetGroupDescription never takes the posting branch.
		return false;
	}
	
	/**
	 * Sets isOnDemandDelivery.
	 * @param enabled The isOnDemandDelivery to set
	 */
	public void setOnDemandDeliveryEnabled(boolean enabled);
		
	/**
	 * 
	 * @return mOnDemandMergeFields
	 */
	public PetrifiableVector<String> getmOnDemandMergeFields();
	
	public boolean isChanged();
	
	/**
	 * Sets mOnDemandMergeFields.
	 * @param onDemandMergeFields The mOnDemandMergeFields to set
	 */
	public void setmOnDemandMergeFields(
			PetrifiableVector<String> onDemandMergeFields);
	
	/** Return a statement which selects fields to be used for on-demand send
	 * @param cacheScope
	 * @param validRecipientSeqNos the recipient seq nos to be considered
	 */
	public HostedObjectSourceRecipientsIterator.StatementPrepareCallback getOnDemandCondition(
			CacheScope cacheScope, Collection<Long> validRecipientSeqNos)
				throws ZXObjectStoreException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException,
					InternalServerException, HostedRecipientListSource.SelectedHostedListIncompleteException,
					JobResponseRecipients.OriginalJobDeletedException,
					DatasetMembersSource.SelectedDatasetIncompleteException;
	

	/** Translates the filter conditions into a human-readable text-description
	 * and sets that text as the description of the target group
	 * 
	 * @param cacheScope the cache scope
	 * @param target the target group whose description is set
	 * @param applyForPreview whether the filter group shall be expanded first
	 */
	public default void applyFilterConditionAsTargetGroupDescription(
			CacheScope cacheScope, TargetGroup target, boolean applyForPreview)
				throws InternalServerException, HostedListBase.ListNotFoundException,
					JobResponseRecipients.OriginalJobDeletedException,
					ListContainer.DatasetNotFoundException {
		
		// The hosted object is resolved once and used both for the cast in the posting branch and
		// for expanding and describing the filter.
		HostedObjectBase source = this.getHostedObject(cacheScope);
		
		// description is dynamic
		ResourceBundle resources = LUIMain.getDefaultBundle();

        // The standard-post check comes first. For a standard post only the mail-merge flag of the
        // list header picks the description.
        if (this.isStandardPost()) {
            // Java checks this only when assertions are enabled. Otherwise a source of another
            // type fails with ClassCastException at the cast below.
            assert source instanceof HostedListservList;
            
            GeneralInfo info = target.getmGeneralInfo();
            if (((HostedListservList) source).getmListservListHeader().ismMailMerge()) {
                info.setmDescription(resources.getString("recipients/simpleHosted/source.msg.standardListPosting"));
            } else {//no mail merge
                info.setmDescription(resources.getString("recipients/simpleHosted/source.msg.standardListPostingNoMailMerge"));
            }
        } else if (this.isSimpleSend() && this.getDemographicsCondition() == null) {
			// Only simple sends without a demographics condition get a filter description. In
			// every other case the target group's description stays unchanged.
			SubscribersFilterConditionGroup filterGroup = getFullSubscribersFilter();
			
			// For preview, the filter is expanded against the source before it is described, and
			// the expanded group replaces filterGroup.
			if(applyForPreview) {
				filterGroup =
						filterGroup.expand(source);
			}

	        // description is dynamic
			GeneralInfo info = target.getmGeneralInfo();

			String description = filterGroup.getDescription(
					resources, cacheScope, SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS,
						SubscribersFilterConditionGroup.DescriptionType.PLAIN, source, "", false);

			// An empty filter is not wrapped, so datasets then show only the plain filter
			// description.
			if (this instanceof DatasetMembersSource && !filterGroup.isEmpty()) { // Description looks like "(actively subscribed) AND (<filter description>)" in Datasets
			    String activelySubscribedInDatasetLabel = resources.getString("hosted/subscribersList.msg.activelySubscribed");
			    String operatorAnd = resources.getString("hosted/subscribersList.msg.operatorAnd");
			    description = "(" + activelySubscribedInDatasetLabel + ") " + operatorAnd + " (" + description + ")";
			}
			info.setmDescription(description);
			
		}
		
	}
	
	/**
	 * This method sets a segment into this source. Any filter conditions this
	 * source possesses will be replaced upon a call to this method.
	 * @param segmentSeqNo
	 * @param hostedList
	 * @throws InternalServerException if something is wrong with the database
	 * @throws SubscriberListSegment.SegmentNoLongerAvailableException if the segment selected no longer exists
	 */
	public default void setSelectedSegment(
			long segmentSeqNo, HostedListBase hostedList)
				throws InternalServerException, SubscriberListSegment.SegmentNoLongerAvailableException {

		SubscriberListSegment segment =
				hostedList.getSubscriberListSegment(segmentSeqNo);
		// A segment that cannot be found is reported with "[deleted]" as its name.
		if(segment == null) {
			throw new SubscriberListSegment.SegmentNoLongerAvailableException("[deleted]");
		}

		// The path is computed once so that the segment condition and the stored full path name
		// agree.
		String fullPathName = segment.getFullPathName(hostedList, segmentSeqNo);
		ZUserColumnsInfo columnsInfo = getUserColumnsInfo();
		
		// This replaces all existing filter conditions with an AND group that holds only this
		// segment condition.
		this.setSelectedSegmentsFilteringCondition(
				new SubscribersFilterConditionGroup(
                        SubscribersFilterConditionGroup.Operator.AND,
                        columnsInfo,
				        new SubscribersFilterBaseSegmentCondition(-1L, segmentSeqNo, fullPathName, false)
				),
				hostedList
			);
		// The path is stored only after the filter was set, so a SegmentNoLongerAvailableException
		// above leaves the old path in place.
		this.setSelectedSegmentFullPathName(fullPathName);
	}
	
	/**
	 * This method sets the selected segment of this source
	 * @param fullPathName
	 */
	public void setSelectedSegmentFullPathName(String fullPathName);
	
	/**
	 * This method returns the full path name of the segment from which this source
	 * originates (if a segment filter is in place).
	 * @return full path name or null, if no segment filter has been set
	 */
	public String getSelectedSegmentFullPathName();
	
	/**
	 * This method builds the subscribers filtering conditions for this source.
	 * @param filteringConditions
	 * @param hostedObject
	 * @throws InternalServerException if an error occurs
	 * @throws SubscriberListSegment.SegmentNoLongerAvailableException if a segment operand in the filteringConditions is not available
	 * @see #getFullSubscribersFilter
	 */
	public void setSelectedSegmentsFilteringCondition(
			SubscribersFilterConditionGroup filteringConditions, HostedObjectBase hostedObject)
				throws InternalServerException, SubscriberListSegment.SegmentNoLongerAvailableException;
	
	/**
	 * Process a HostedRecipientConditionFormulaOperand by comparing the
	 * definitions of all referenced user columns with the user columns
	 * supplied by realUserColumnsInfo. Display names and descriptions of
	 * columns are ignored in the comparison. If a referenced user column
	 * changed, the operand's formula is marked invalid.<br/>
	 * 
	 * @param hostedRecipientOperand the operand to process
	 * @param lookupTableSecondaryColumnDefinitionProvider cache used for parsing the formula
	 * @param realUserColumnsInfo the current user columns
	 * 
	 * @return true if a referenced user column has changed or the formula
	 * could not be parsed.
	 */
    public default boolean processHostedRecipientConditionFormulaOperand(
            HostedRecipientConditionFormulaOperand hostedRecipientOperand,
            SelectionListSource.LookupTableSecondaryColumnDefinitionCache lookupTableSecondaryColumnDefinitionProvider,
            ZUserColumnsInfo realUserColumnsInfo)
    {
        // This becomes true if any referenced column differs or the formula cannot be parsed.
        boolean changed = false;

        try {
            // Column references in the formula are delimited by "{{" and "}}". A parse failure is
            // handled below instead of being propagated.
            LUIFormulaTree operandFormula = (LUIFormulaTree) new TargetGroupParameterAwareFormulaParser(
                    lookupTableSecondaryColumnDefinitionProvider, "{{", "}}", SecondaryColumnReferenceType.LABEL_OR_DBNAME)
                    .parse(hostedRecipientOperand.getmFormulaText());

            // For every column reference in the operand formula, compare
            // if it still refers to the same user column.
            Iterator affectedColumnNames = operandFormula.getNamesOfReferencedUserColumns();
            String currentColumnName;
            // The loop does not stop at the first changed column, so every reference is compared.
            while(affectedColumnNames.hasNext()) {
                currentColumnName = (String) affectedColumnNames.next();

                // Differences in display name or description are ignored. Any other attribute
                // difference invalidates the formula.
                if(
                        !this.getUserColumnsInfo().mUserColumns.getByName(currentColumnName).equalsIgnoreAttributes(
                                realUserColumnsInfo.mUserColumns.getByName(currentColumnName),

                                // Label can change
                                UserColumnDefinition.Attribute.DISPLAY_NAME,
                                // Description might have been translated
                                UserColumnDefinition.Attribute.DESCRIPTION
                        )
                ) {
                    // Looks like that user defined columns have been
                    // completely rebuilt ==> disable operand
                    changed = true;
                    hostedRecipientOperand.setmFormulaInvalid(true);
                }

            } // For every column reference in the operand formula, compare
            // if it still refers to the same user column.
        } catch(ParseException e) {
            // An unparsable formula is treated as changed and is also marked invalid.
            hostedRecipientOperand.setmFormulaInvalid(true);
            changed = true;
        } // catch(ParseException e)

        return (changed);
    } // processHostedRecipientConditionFormulaOperand(HostedRecipientConditionFormulaOperand)

    /**
	 * Append a comma-separated list of user columns to select to the StringBuilder
	 * 
	 * @param sb
	 *            A StringBuilder that should be appended to
	 * @param columns
	 *            A UserColumns instance describing the user columns to
	 *            select
	 * @param aliasPrefix
	 *            A prefix for the table alias to be used (e.g. "tt")
	 * @param tablePrefix
	 *            A prefix to be used for the table (e.g. "h000_tables.")
	 * @param cacheScope
	 *            A CacheScope
	 *            
	 *  @throws InternalServerException in case of inconsistent selection list references 
	 */
	public static void collectUserColumnsToSelect(
			StringBuilder sb, UserColumns columns, String aliasPrefix, String tablePrefix,
			CacheScope cacheScope) throws InternalServerException {
		UserColumnDefinition col;
        // Only single-value columns are emitted. The loop index i becomes the alias suffix, so the
        // caller's joins must use the same numbering.
        for(int i = 0; i < columns.sizeOfSingle(); i++) {
    		col = columns.getFromSingle(i);
            // A separator is added whenever sb has content, including content it held before this
            // call.
            if(!sb.isEmpty()) {
                sb.append(',');
            }
            if(col.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                SelectionListSource selectionListSource = col.getmSelectionListSource();
                // A suggestion-list column without a selection list source is an inconsistency and
                // aborts the whole column list.
                if(selectionListSource == null) {
                	throw new InternalServerException("Selection list source for column " +
                			col.getmName() + " illegally null");
                }
                DBSelectionList selectionList =
                        LUIMain.getSelectionListCache().
                            getEntry(cacheScope, selectionListSource.getmSelectionListSeqNo());
                if(selectionList != null) {
                    // Reference is valid
                    // left join <selection-list> tti on (tt1.c_<column> = tti.entryseqno)
                    sb.append(selectionList.getmTable().getName())
                        .append(aliasPrefix).append(i).append('.').
                        append(DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName).append(' ').
                        append(col.getmName());
                } // if reference is valid
            }
            else {
                // All other single-value columns are read directly from the table given by
                // tablePrefix.
                sb.append(tablePrefix).append('.').append(col.getmName());
            }
        } // for user columns
    }
		
}
