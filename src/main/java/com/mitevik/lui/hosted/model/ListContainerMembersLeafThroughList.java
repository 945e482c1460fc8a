/*
 * Lists the members of a list container page by page. The constructor builds the column info and
 * SQL ordering. If the container's table exists, it also reads the earliest and latest subscribe
 * time of confirmed subscribers. The other methods build the result columns, turn leafing failures
 * into message keys and error page URLs, and build a recipient iterator. That iterator is built
 * from a dataset source prepared under read locks and shares one fixup list with its members
 * filter.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.LeafThroughList;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.HostedObjectDatabaseColumnsInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.DatasetMembersFilter;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

public class ListContainerMembersLeafThroughList extends SubscribersLeafThroughList
{
	/**
	 * The ordering comes from the container's own column names mapped through its database column
	 * info. The subscribe-time query runs only when the container reports its table as created.
	 */
	public ListContainerMembersLeafThroughList(ListContainer listContainer)
	throws InternalServerException
	{
		super(listContainer);
		
		mDatabaseColumnsInfo = new HostedObjectDatabaseColumnsInfo(listContainer);
		mOrderBy = new SQLOrderBy(listContainer, mDatabaseColumnsInfo.getDatabaseColumnNamesToOrderByColumnNames());
		
		if (listContainer.ismTableCreated())
		{
			String subscribeTimeColumnName = listContainer.getSubscribeTimeColumnName();
			String confirmedSubscribersWhereSQL = listContainer.getConfirmedSubscribersWhereSQL();
			// The min and max are taken only over rows matching the container's
			// confirmed-subscribers condition, using its table alias.
			String stsql =
				"select min(" + listContainer.getTableAlias() + "." + subscribeTimeColumnName + "), max("
				+ listContainer.getTableAlias() + "." + subscribeTimeColumnName + ") from "
				+ listContainer.getmTableWrapper().getTableName() + " " + listContainer.getTableAlias() + " where "
				+ confirmedSubscribersWhereSQL;

			// Try-with-resources closes the statement and then the connection, and closing the
			// statement also closes its ResultSet. Any SQLException is rethrown as an
			// InternalServerException, so a failed query makes construction fail.
			try (Connection con = LUIMain.getMainDBConnection())
			{
				try (PreparedStatement pstmt = con.prepareStatement(stsql))
				{
					ResultSet rs = pstmt.executeQuery();
					if (rs.next())
					{
						// Under JDBC, getLong returns 0 for SQL NULL. If no row is confirmed, min
						// and max are NULL and both fields become 0.
						mMinSubscribeTime = rs.getLong(1);
						mMaxSubscribeTime = rs.getLong(2);
					}
				}
				
			}
			catch  (SQLException e)
			{
				throw new InternalServerException("Unable to determine min/max subscribe time", e);
			}
		}
	}

	/**
	 * Rebuilds the keys from scratch. User columns come first with their index as position, then
	 * SEQ_NO and SUBSCRIBE_TIME. With 3 user columns the vector holds 5 keys, the last two being
	 * the system columns.
	 */
	public synchronized void initResultValueKeys(ResourceBundle resources)
	{
		mResultValueKeys = new Vector<ZResultValueKey>();
		for (int i = 0; i < mUserColumnsInfo.mUserColumns.sizeOfAll(); i++) 
		{
			UserColumnDefinition ucd = mUserColumnsInfo.mUserColumns.getFromAll(i);
			mResultValueKeys.add(new ZResultValueKey(ucd, i));
		}
		mResultValueKeys.add(new ZResultValueKey(LeafThroughListSystemColumn.SEQ_NO, SendableHostedRecipient.SystemMergeField.SEQ_NO, /* nominalLength */ 0)); 	
		// The label key is the fixed prefix plus the column's string form. If the bundle lacks
		// that key, ResourceBundle.getString throws MissingResourceException.
		mResultValueKeys.add(new ZResultValueKey(resources.getString("hosted/subscribersList.label.filterOnColumn.dataset." + LeafThroughListSystemColumn.SUBSCRIBE_TIME), 
				LeafThroughListSystemColumn.SUBSCRIBE_TIME, SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME,
				/*nominalLength*/ 1));
	}
	

	
	/**
	 * The cause is tested in a fixed order and the first match returns. A null cause matches no
	 * instanceof test and falls through to the final generic branch.
	 */
	public String getErrorCodeForException(LeafThroughList.LeafingException le)
	{
		Throwable cause = le.getCause();
		if (cause instanceof ZContainerWasDeletedException)
		{
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), "encountered deleted list container while viewing members");
			return "hosted/containerMembersList.err.containerWasDeletedWhileViewingSubscribers";
		}
		if (cause instanceof ZHostedObjectClosedBecauseOfConversionException)
		{
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), "encountered list container closed for conversion while viewing members");
			return "hosted.err.containerNowClosedForAdmin";
		}
        if (cause instanceof ProfileStructureChangedByOtherUserException)
        {
            LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), "encountered changed profile fields while viewing members");
            return "hosted/containerMembersList.err.profileFieldsChangedWhileViewingSubscribers";
        }
 		// This case returns its key without logging anything.
 		if (cause instanceof ZIncompatibleSourceJobException)
		{
			return "hosted/containerMembersList.err.incompatibleSourceJobFoundWhileViewingSubscribers";
		}
		if (cause instanceof InternalServerException)
		{
			((InternalServerException)cause).logException(LUIMain.sLogger, "severe internal exception while viewing members");
			return "app.err.internalServerError";
		}
		// Object-store and SQL failures go through logAndNotify with the full stack trace of the
		// wrapping exception, unlike the plain log calls used elsewhere.
		if  ((cause instanceof ZXObjectStoreException) 
		|| (cause instanceof SQLException))
		{
			LUIMain.sLogger.logAndNotify(mHostedObject, mHostedObject.getmOwner(), 
				"severe internal exception while viewing members: " + Util.getStackTrace(le));
			return "app.err.internalServerError";
		}
        if (cause instanceof InvalidUsageException)
		{
            return "app.err.invalidUsage";
		}
		// Any other cause is logged with its stack trace and reported as an internal server error.
		LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), "error while viewing container members: " + Util.getStackTrace(le));
		return "app.err.internalServerError";
	}
	
	public synchronized String getErrorPageForException(LeafThroughList.LeafingException le)
	{
		// The only thing that's special about this for container members is that
		// if the container was deleted, we return to the container list page.
		//
		final String prefix = "/JSP/errorJSP.jsp?errorConfirmForward=explorer&errorMessageKey=";
		// Only a deleted container forwards to listContainerList. It returns directly, so the
		// deletion is logged once here and getErrorCodeForException is not called. For example, an
		// InvalidUsageException cause yields the explorer prefix followed by app.err.invalidUsage.
		if (le.getCause() instanceof ZContainerWasDeletedException)
		{
			LUIMain.sLogger.log(mHostedObject, mHostedObject.getmOwner(), "encountered deleted list container while viewing members");
			return "/JSP/errorJSP.jsp?errorConfirmForward=listContainerList&errorMessageKey=hosted/containerMembersList.err.containerWasDeletedWhileViewingSubscribers";
		}		
		return prefix + getErrorCodeForException(le);
	}
	
    /**
     * Returns false once the object's user-column timestamp differs from the one the base class stored when
     * the columns were read (constructor).
     */
    public boolean isProfileStructureUnchanged()
    {
        // The two timestamps are compared directly, so any difference counts as a change.
        if (mOriginalContainerColumnsTimeStamp != mHostedObject.getmUserColumnsTimeStamp())
        {
            return false;
        }
        return true;
    }

    public HostedRecipientsIterator getRecipientsIterator(
        User user,
        StreamingConnectionWrapper con,
        SubscribersFilterCreateType subscribersFilterCreateType)
            throws InternalServerException,
                HostedListBase.ListNotFoundException,
                ListContainer.DatasetNotFoundException,
                DatasetMembersSource.SelectedDatasetIncompleteException,
                JobResponseRecipients.OriginalJobDeletedException,
                SQLException,
                HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException,
                ProfileStructureChangedByOtherUserException,
                ZHostedObjectClosedBecauseOfConversionException,
                InvalidCyclicSegmentReferenceException,
                SourceOfFollowUpJobWasDeletedException,
                SourceOfFollowUpJobYetUndeliveredException,
                TrackedLinkNotFoundInSourceOfFollowUpJobException,
                UrlRefNotFoundInSourceOfFollowUpJobException,
                SourceOfFollowUpJobNotPersonallyTrackedException,
                SourceOfFollowUpJobNotSentToSameDatasetException,
				SubscriberListSegment.SegmentNoLongerAvailableException
	{
		DatasetMembersSource recipientsSource; 
		
		// Takes a read lock on the list container, then on the hosted object. Try-with-resources
		// releases them in reverse order.
		try (Sync.Lock listLock = Sync.getReadLock(getmMyListContainer()))
		{
			try (Sync.Lock hostedObjectLock = Sync.getReadLock(mHostedObject))
			{
                // Both checks run before any source is built, so a converted or restructured
                // object fails early with its specific exception.
                if (mHostedObject.noAccessBecauseOfConversion())
				{
                    throw new ZHostedObjectClosedBecauseOfConversionException();
				}
                if (!isProfileStructureUnchanged())
                {
                    throw new ProfileStructureChangedByOtherUserException();
                }

                recipientsSource = new DatasetMembersSource(new HostedRecipientConditionTreeParameterList());
                // The custom search condition's flag is true unless the create type is
                // EDIT_SIMPLE_HOSTED_RECIPIENTS or EDIT_DATASET_TARGET_GROUP.
                recipientsSource.setCustomSearchCondition(
                    getCustomSearchCondition(),
                    subscribersFilterCreateType != SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS
                    	&& subscribersFilterCreateType != SubscribersFilterCreateType.EDIT_DATASET_TARGET_GROUP);
                recipientsSource.setSelectedSegmentsFilteringCondition(getSelectedSegmentCondition(), mHostedObject);
				// A value of -1 or lower means no segment is selected. Otherwise, a filter
				// condition that uses the selected segment as its base would be cyclic, and the
				// first one found raises InvalidCyclicSegmentReferenceException with its full path
				// name.
				if (mSelectedSegmentSeqNo > -1)
				{
					SubscribersFilterBaseSegmentCondition referringSBF = recipientsSource.getFullSubscribersFilter().getSegmentConditionReferringToGivenBaseSegment(mSelectedSegmentSeqNo);
					if (referringSBF != null)
					{
						throw new InvalidCyclicSegmentReferenceException(referringSBF.getBaseSegmentFullPathName());
					}
				}
				// The cast requires mHostedObject to be a ListContainer, or a ClassCastException
				// follows. The filter is verified with requireFiltering false, so an unfiltered
				// selection is accepted.
				recipientsSource.defineDataset((ListContainer) mHostedObject);
				recipientsSource.verifyAndPrepareSubscribersFilterForDelivery(false /*requireFiltering*/, user);
			}
		}

		// The same vector goes to both the row iterator and the members filter, so cleanup
		// callbacks added by one are visible to the other.
		Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback> emailFixups = new Vector<>();

		// The iterator is built after both locks are released. It reads through the streaming
		// connection, while the filter gets con.asNonStreaming().
		return 
			new HostedRecipientsIterator(
				new HostedObjectSourceRecipientsIterator(
					con,
					recipientsSource,
					mOrderBy,
					user,
					null, // rs
					null, // con
					-1, // firstRowOffset
					false, // hasExtraEmailFields
					false, // includeFormFields
					emailFixups),
				DatasetMembersFilter.create(
					user,
					recipientsSource,
					null,
					con.asNonStreaming(),
					null,
					emailFixups,
					null,
					null));
	}
    
}
