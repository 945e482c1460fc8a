/*
 * Defines what a recipients source backed by a hosted list or a list container must provide: the
 * selection, condition tree, filter conditions, columns and display text. getHostedObject prefers
 * the hosted list and falls back to the list container when there is none.
 * getFullSubscribersFilter combines the segment and custom-search conditions into one AND group,
 * and getListSeqNo defaults to null.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.util.ResourceBundle;

public interface HostedObjectRecipientsSource extends RecipientsSource {
	
	/**
	 * @return hosted list for the selection or null, in which case the list container is used
	 */
	public @Nullable HostedListBase getHostedList(@Nullable CacheScope cacheScope) throws HostedListBase.ListNotFoundException, InternalServerException, JobResponseRecipients.OriginalJobDeletedException;
	/**
	 * May return null, in which case getHostedObject can also end up returning null.
	 */
	public @Nullable ListContainer getListContainer(@Nullable CacheScope cacheScope) throws HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, InternalServerException, JobResponseRecipients.OriginalJobDeletedException;
	public String getListContainerSeqNo();
	
	/**
	 * Implementations that have a list number override this; otherwise callers get null.
	 */
	public default String getListSeqNo() {
		return null;
	}
	
	/**
	 * The hosted list wins when present, and the list container is fetched only when it is null,
	 * so DatasetNotFoundException can arise only on that fallback path.
	 */
	public default HostedObjectBase getHostedObject(CacheScope cacheScope) throws HostedListBase.ListNotFoundException, InternalServerException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException {
		HostedListBase hostedList = getHostedList(cacheScope);
		if(hostedList != null) {
			return hostedList; 
		} else {
			return getListContainer(cacheScope);
		}
	}
	
	public HostedRecipientConditionTree getConditionTree();

	public SubscribersFilterConditionGroup getSelectedSegmentsFilteringCondition();
	public SubscribersFilterConditionGroup getCustomSearchCondition();
	/**
	 * What validate triggers is left to the implementation.
	 */
	public void setCustomSearchCondition(SubscribersFilterConditionGroup condition, boolean validate);
	public void setDemographicsCondition(HostedObjectDemographicsCondition condition);
	
	public JDBCPluginDataType[] getDataTypesToSelect();

	public ZUserColumnsInfo getUserColumnsInfo();

	/**
	 * @return columns to select
	 */
	public String getColumnsToSelect();
	
	public String getSubscriberSubsetDescription(User user, ResourceBundle bundle) throws ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException, InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException, ZXObjectStoreException, HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException;
	/**
	 * The parameter named singleBase is the CacheScope used for the lookups.
	 */
	public boolean isSendToAll(CacheScope singleBase) throws JobResponseRecipients.OriginalJobDeletedException, InternalServerException, ZXObjectStoreException, ListContainer.DatasetNotFoundException, DatasetMembersSource.SelectedDatasetIncompleteException, HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException;
	
	public void reset(TargetGroupParameterSettings targetGroupParameterSettings);
	
	/**
	 * Each part is optional: with neither present the result is an empty AND group, and with
	 * segments S and search Q it is AND(clone of S, clone of Q), in that order.
	 */
	public default SubscribersFilterConditionGroup getFullSubscribersFilter() {
		SubscribersFilterConditionGroup result = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, getUserColumnsInfo());
		SubscribersFilterConditionGroup segmentsFilterPart = getSelectedSegmentsFilteringCondition();
		if (segmentsFilterPart != null) {
			// Adds a clone, not the source's own group.
			result.add(segmentsFilterPart.clone());
		}
		SubscribersFilterConditionGroup searchConditionPart = getCustomSearchCondition();
		if (searchConditionPart != null) {
			result.add(searchConditionPart.clone());
		}
		return result;
	}
}
