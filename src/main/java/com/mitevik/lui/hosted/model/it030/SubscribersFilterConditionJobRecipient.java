/*
 * Implements a subscriber filter condition that matches recipients who were, or were not,
 * delivered a given job, or any job when no job ID is set. The match can be narrowed by content
 * variant, by a recent number of days, by the list container and by a source list. Before
 * delivery, verifyJob checks that the referenced job still exists, has been handled, and went to
 * the same container. When the condition tree is built, one query collects the matching subscriber
 * sequence numbers, and a node tests each subscriber against that open result set. A registered
 * callback closes the result set and statement after processing.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.model.HostedRecipientConditionScanSeqNosInResultSetOperand;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.recipients.model.HostedObjectSubscribersFilter;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Condition to check if a recipient is (or is not) a recipient of a specified job
 */
public class SubscribersFilterConditionJobRecipient  extends SubscribersFilterConditionJobDeliveryRelated {

	private static final long serialVersionUID = -6043956840792720373L;

	/**
	 * The superclass takes the arguments in its own order, with jobTitle moved after
	 * recentPastDaysToConsider. Only the two recipient activities are valid here, and this is
	 * checked only when assertions are enabled.
	 */
	public SubscribersFilterConditionJobRecipient(
			int listContainerSeqNo,
			int listSeqNo,
			String jobID,
			Integer contentVariantRef,
			String jobTitle,
			long conditionSeqNo,
			int recentPastDaysToConsider,
			SubscribersFilterConditionJobDeliveryRelated.Activity activity) {
		super(listContainerSeqNo, listSeqNo, jobID, contentVariantRef, conditionSeqNo, recentPastDaysToConsider, jobTitle, activity);
		assert activity == Activity.RECIPIENT || activity == Activity.NOT_RECIPIENT;
	}

	@Override
	public SubscribersFilterConditionJobRecipient clone() {
		// The copy keeps the list sequence number, so it carries the same list restriction when
		// its query is built.
		return new SubscribersFilterConditionJobRecipient(
			mListContainerSeqNo,
			getListSeqNo(),
			mJobID,
			mContentVariantRef,
			getJobTitle(),
			mConditionSeqNo,
			mRecentPastDaysToConsider,
			mActivity);
	}

	@Override
	public LeafThroughListSystemColumn getLeafThroughListSystemColumn() {
		return LeafThroughListSystemColumn.SEQ_NO;
	}

	@Override
	public String getConditionIntro(ZUserColumnsInfo columnInfo, ResourceBundle resources, HostedObjectBase dynamicListObject) {
		// A null or non-list object fails the instanceof test, so the dataset key is used.
		final boolean hasListContext = dynamicListObject instanceof HostedListBase;
		// The label key ends with this column's name, so it ends in SEQ_NO.
		final LeafThroughListSystemColumn filterColumn = getLeafThroughListSystemColumn();
		return resources.getString(
			hasListContext
				? "hosted/subscribersList.label.filterOnColumn.hostedList." + filterColumn
				: "hosted/subscribersList.label.filterOnColumn.dataset." + filterColumn);
	}

	@Override
	public boolean isParameterSupported() {
		return true;
	}

	/**
	 * A null job ID stands for "any job", which gives the no-jobs and any-job messages in place of
	 * the per-job ones.
	 */
	private String getReadOnlyInfoDisplayKey() {
		if (mActivity == Activity.NOT_RECIPIENT) {
			if (mJobID == null) {
				return "hosted/subscribersList.msg.recipientOfNoJobs";
			} else {
				return "hosted/subscribersList.msg.notRecipientOfJob";
			}
		} else {
			if (mJobID == null) {
				return "hosted/subscribersList.msg.recipientOfAnyJob";
			} else {
				return "hosted/subscribersList.msg.recipientOfJob";
			}
		}
	}

	@Override
	public boolean isTimeZoneRelevant() {
		// Both send-time bounds in the query are plain millisecond values derived from
		// System.currentTimeMillis().
		return false;
	}

	@Override
	public long getConditionSeqNo() {
		return mConditionSeqNo;
	}

	@Override
	public void verifyAndPrepareForDelivery(Connection connection, boolean isDeliveryPathway) throws InternalServerException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotSentToSameDatasetException {
		verifyJob(mJobID, getJobTitle(), isDeliveryPathway, mListContainerSeqNo);
	}

	/**
	 * A null job ID is never checked. A job missing from the cache fails on every pathway. The
	 * handled-state check and the container check run only on the delivery pathway, and the
	 * container check runs only when listContainerSeqNo is not -1.
	 */
	public static void verifyJob(
			String jobID,
			String jobTitle,
			boolean isDeliveryPathway,
			int listContainerSeqNo
			) throws InternalServerException, SourceOfFollowUpJobWasDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobNotSentToSameDatasetException {
		if (jobID != null) {
			final MailJob job = LUIMain.getJobCache().getJob(jobID);
			if (job == null) {
				throw new SourceOfFollowUpJobWasDeletedException(jobTitle, jobID);
			}
			if (isDeliveryPathway) {
				if (job.getmState() != StateType.HANDLED_OK) {
					throw new SourceOfFollowUpJobYetUndeliveredException(jobTitle, jobID);
				} else if (listContainerSeqNo > -1) {
					// the followed job must have been sent to the same container
					ListContainer container = null;
					// If either lookup throws, container stays null, which is reported below as a
					// job not sent to the same dataset.
					try {
						// The job's container comes from its hosted list when it has one,
						// otherwise from its recipients dataset.
						final HostedListBase hostedList = job.getRecipientsHostedList();
						container = hostedList != null ? hostedList.getListContainer() : job.getRecipientsDataset();
					} catch (HostedListBase.ListNotFoundException ex) {
					} catch (ListContainer.DatasetNotFoundException ex) {
					}
					// The container sequence number is a String, so a non-numeric value makes
					// Integer.parseInt throw NumberFormatException.
					if (container == null || listContainerSeqNo != Integer.parseInt(container.getSeqNo())) {
						throw new SourceOfFollowUpJobNotSentToSameDatasetException(jobTitle, jobID);
					}
				}
			}
		}
	}

	@Override
	public void addConditionNodesToTree(
		HostedRecipientConditionTree conditionTree,
		String parentNodeKey,
		ZUserColumnsInfo columnInfo,
		String labelName,
		boolean invert,
		Connection connection,
		Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupAfterProcessingCallbacks,
		long timestamp
		) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException, InternalServerException {
		// Without a connection or a callback collection, nothing is added to the tree.
		if (connection != null && cleanupAfterProcessingCallbacks != null) {
			final StringBuilder queryFilterClause = new StringBuilder();
			// Captured once so the extended cut-off and the recent-days bound share the same
			// instant.
			final long now = System.currentTimeMillis();
			// Placeholders are appended in the order job ID, earliest send time, container, list,
			// and the bindings below must follow that order.
			if (mJobID != null) {
				// optional condition for job ID match
				queryFilterClause
					.append("d.").append(JobDeliveryStatsTable.Col.JOB_ID)
					.append("=?")
					.append(" AND ");
				// The variant is written as a literal rather than bound, so it uses no parameter
				// index.
				if (mContentVariantRef > -1) {
					queryFilterClause
						.append("d.").append(JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF)
						.append("=").append(mContentVariantRef)
						.append(" AND ");
				}
				// Only deliveries made up to the point given by the timestamp count for an
				// extended follow-up. If the job has no schedule, is not extended, or has no send
				// date, no cut-off is added.
				if (mActivity == Activity.RECIPIENT && timestamp > -1L) {
					// for an extended follow-up, only consider deliveries made up to the point in time
					// corresponding to the given time stamp
					final MailJob job = LUIMain.getJobCache().getJob(mJobID);
					if (job != null) {
						final ScheduleInfo scheduleInfo = job.getmScheduleInfo();
						if (scheduleInfo != null && scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED) {
							// upper cut-off bound for the send time, plus a grace period
							final Date jobSendDate = job.getmSendDate();
							if (jobSendDate != null) {
								// For example, with send date 1,000, timestamp 5,000 and now
								// 10,000, ago is 4,000 and the bound is 6,000 plus the grace
								// period. The bound is written into the SQL as a literal.
								final long ago = timestamp - jobSendDate.getTime();
								queryFilterClause
									.append("d.").append(JobDeliveryStatsTable.Col.SEND_TIME)
									.append('<').append(now - ago + HostedObjectSubscribersFilter.EXTENDED_FOLLOW_UP_DELAY_GRACE_PERIOD)
									.append(" AND ");
							}
						}
					}
				}
			}
			final long earliestSendTime;
			if (mRecentPastDaysToConsider > -1) {
				// optional condition for recent past period
				queryFilterClause
					.append("d.").append(JobDeliveryStatsTable.Col.SEND_TIME)
					.append(">?")
					.append(" AND ");
				// The 1000L factor keeps the arithmetic in long, so large day counts do not
				// overflow int. For example, 7 days is 604,800,000 ms before now.
				earliestSendTime = now - mRecentPastDaysToConsider * 1000L * 60L * 60L * 24L;
			} else {
				// -1 marks "no lower bound", and the binding step tests for it with > -1.
				earliestSendTime = -1L;
			}
			// Each optional clause above ends with " AND ", so this required clause, which has no
			// trailing connector, completes the expression.
			queryFilterClause
				.append("d.").append(JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO)
				.append("=?");
			// optional condition for being sourced from a specific subscriber list
			final int listSeqNo = getListSeqNo();
			if (listSeqNo > -1) {
				queryFilterClause
					.append(" and d.").append(JobDeliveryStatsTable.Col.LIST_SEQ_NO)
					.append("=?");
			}
			final String query =
				"select distinct d."
				+ JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO
				+ " from "
				+ JobDeliveryStatsTable.name()
				+ " d where "
				+ queryFilterClause;
			try {
				// The rows are distinct subscriber sequence numbers and come back in ascending
				// order for the scanning operand.
				final PreparedStatement stmt = connection.prepareStatement(query + " order by d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO);
				final ResultSet jobRecipients;
				try {
					int index = 1;
					if (mJobID != null) {
						stmt.setString(index++, mJobID);
					}
					if (earliestSendTime > -1) {
						stmt.setLong(index++, earliestSendTime);
					}
					stmt.setInt(index++, mListContainerSeqNo);
					if (listSeqNo > -1) {
						// This is the last placeholder, so the index is not incremented.
						stmt.setInt(index, listSeqNo);
					}
					jobRecipients = stmt.executeQuery();
				} catch (SQLException sqlEx) {
					// No cleanup callback has been registered yet, so the statement must be closed
					// here. The original exception is rethrown and wrapped by the outer catch.
					try {
						stmt.close();
					} catch (SQLException closeEx) {
					}
					throw sqlEx;
				}

				// create a sub-tree that determines if the current subscriber is among the recipients which are part of the result set
				final HostedRecipientConditionNode subTree = new HostedRecipientConditionNode(columnInfo.mUserColumns);
				subTree.setmOperator(HostedRecipientConditionNode.OperatorType.EQUAL);
				final HostedRecipientConditionBooleanOperand left = new HostedRecipientConditionBooleanOperand();
				left.setmBooleanValue(true);
				subTree.setmLeftHandOperand(left);
				// scan the result set for the subscriber sequence numbers
				final HostedRecipientConditionScanSeqNosInResultSetOperand operand = new HostedRecipientConditionScanSeqNosInResultSetOperand(
					jobRecipients,
					getClass().getSimpleName() + ":" + conditionTree.getSize(),
					mActivity == Activity.NOT_RECIPIENT);
				// The statement and result set stay open after this method returns. Each close is
				// guarded on its own, so a failing operand cleanup still lets the statement close.
				cleanupAfterProcessingCallbacks.add(new SubscribersFilterCondition.CleanupAfterProcessingCallback() {

					@Override
					public void callback() {
						try {
							operand.cleanup();
						} catch (Exception ex) {
						}
						try {
							stmt.close();
						} catch (Exception ex) {
						}
					}

				});
				subTree.setmRightHandOperand(operand);
				conditionTree.createNode(parentNodeKey, subTree);
			} catch (SQLException ex) {
				throw new InternalServerException("Unable to prepare additional query for tracking event activity filtering", ex);
			}
 		}
	}

	@Override
	public String getDescription(
		String attributeName,
		ResourceBundle resources,
		CacheScope cacheScope,
		SubscribersFilterCreateType createType,
		SubscribersFilterConditionGroup.DescriptionType descriptionType,
		HostedObjectBase dynamicListObject,
		boolean invert,
		String esqlText) throws InternalServerException {
		// An empty attribute name gives no prefix. A null one would throw NullPointerException.
		final String prefix = !attributeName.isEmpty() ? attributeName + ": " : "";
		final String displayKey = getReadOnlyInfoDisplayKey();
		if (this.mJobID == null) {
			String message = resources.getString(displayKey);
			// The days suffix is added only to job-less descriptions. A value of 0 still adds it.
			if (mRecentPastDaysToConsider > -1) {
				message += " " + Util.format(resources, "hosted/subscribersList.msg.sentInTheLastNDays", new Object[]{mRecentPastDaysToConsider});
			}
			return prefix + message;
		} else {
			// The job is looked up here only so the detailed form can mark it as deleted.
			final MailJob job = LUIMain.getJobCache().getJob(this.mJobID);
			final String jobRef;
			// The SHORT level shows the bare job ID. Other levels show "Title (ID)", with a
			// deleted marker in brackets when the cache no longer has the job.
			if (descriptionType.mDetailLevel == SubscribersFilterConditionGroup.DetailLevel.SHORT) {
				jobRef = this.mJobID;
			} else {
				final StringBuilder ref = new StringBuilder();
				ref.append(getJobTitle()).append(" (").append(this.mJobID).append(')');
				if (job == null) {
					ref.append(" [").append(resources.getString("hosted/subscribersList.msg.deleted")).append(']');
				}
				jobRef = ref.toString();
			}
			// The display key chosen by activity receives the job reference as its only argument.
			final String result = Util.format(resources, displayKey, new Object[]{jobRef});
			return prefix + result;
		}
	}

}
