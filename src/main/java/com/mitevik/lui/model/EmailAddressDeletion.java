package com.mitevik.lui.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.TrackingDataImporter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Deletes or anonymizes the stored data of one email address. Administrators act on every scope;
 * other users are limited to their own scope and, for job data, to jobs their account or group
 * holds rights to. Each step commits on its own, so a failure keeps everything committed before
 * it.
 */
public class EmailAddressDeletion extends DataProtectionActivity {

	/**
	 * All references of users who are in the same account group as the current user; used only if the current user is not 
	 * an administrator.
	 */
	private Vector<Integer> mRefsOfGroupMembers;
	
	public EmailAddressDeletion(HttpSession iHttpSession, User iCurrentUser, String iAddress) {
		super(iHttpSession, iCurrentUser, iAddress);
	}
	
	public void execute() throws InternalServerException {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			// Stays null for administrators, whose unsubscribe protection records are all removed
			// at once; otherwise it holds the list numbers to clean list by list below.
			TreeSet<Integer> unsubscribedListSeqNos = null;

			log("Starting to delete data");
			
			// first, delete all unsubscribe protection records with this address
			if (mCurrentUser.isAdmin()) {
				 ListGuardTable.deleteUnsubscribedEmailAddressFromAllLists(mAddress, connection);
				 connection.commit();
			} else {
				// Only collected here. Records are deleted inside the list loop, so only lists in
				// the user's own scope are touched.
				unsubscribedListSeqNos = ListGuardTable.getListsForWhichAddressHasUnsubscribed(mAddress, connection);
			}

			// delete information for all list data importers with this address
			final ListContainerCache listContainerCache = LUIMain.getListContainerCache();
			Iterator<Pair<String,ComparableCacheScope>> iterator = listContainerCache.getEntrySeqNosOrdered();
			int importerSamplesRemoved = 0;
			int unsubscribeProtectionsRemoved = 0;
			long subscriptionsDeleted = 0;
			while (iterator.hasNext()) {
				final Pair<String,ComparableCacheScope> seqIn = iterator.next();
				// A null scope passes only for administrators, because the non-admin test requires
				// a non-null scope equal to the user.
				final CacheScope scope = seqIn.mSecond == null ? null : seqIn.mSecond.getmScope();
				// non-administrators only handle lists of their own scope
				if (mCurrentUser.isAdmin() || (scope != null && scope.equals(mCurrentUser))) {
					final String listSeqNo = seqIn.mFirst;
					final ListContainer listContainer = listContainerCache.getEntry(scope, listSeqNo);
					if (listContainer == null) {
						// may have just been deleted
						continue;
					}
					// Both locks are released in reverse order when the block ends, including on
					// an exception.
					try (Sync.Lock lock = Sync.getReadLock(listContainer);
						Sync.Lock lockAccount = listContainer.getDatabaseWriteLock()) {
						// remove from importers
						Iterator<HostedDataImporter> importerIterator = listContainer.getImporters();
						while (importerIterator.hasNext()) {
							HostedDataImporter importer = importerIterator.next();
							// A null hosted list number addresses the container's own importers
							// rather than those of a hosted list.
							importerSamplesRemoved += importer.removeAddressForDataProtection(listSeqNo, null, scope, mAddress);
						}
						// remove from every hosted list
						Iterator<HostedListBase> hostedListIterator = listContainer.getHostedLists();
						while (hostedListIterator.hasNext()) {
							HostedListBase hostedList = hostedListIterator.next();
							importerIterator = hostedList.getImporters();
							while (importerIterator.hasNext()) {
								HostedDataImporter importer = importerIterator.next();
								importerSamplesRemoved += importer.removeAddressForDataProtection(listSeqNo, hostedList.getmSeqNo(), scope, mAddress);
							}
							// for non-administrators, delete from unsubscribe protection list by list
							if (unsubscribedListSeqNos != null && unsubscribedListSeqNos.contains(Integer.parseInt(hostedList.getmSeqNo()))) {
								unsubscribeProtectionsRemoved += ListGuardTable.deleteUnsubscribedEmailAddress(hostedList, mAddress, connection);
								connection.commit();
							}
						}
						// remove the member from the list itself
						final long memberSeqNo = listContainer.getMemberInfo(mAddress, connection).getSeqNo();
						// A negative sequence number means the address is not a member of this
						// list.
						if (memberSeqNo > -1) {
							long count = listContainer.deleteSingleMember(memberSeqNo, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
							subscriptionsDeleted += count;
						}
					}
				}
			}

			if (importerSamplesRemoved > 0) {
				log(importerSamplesRemoved + " importer sample rows deleted");
			}
			if (unsubscribeProtectionsRemoved > 0) {
				log(unsubscribeProtectionsRemoved + " unsubscribe protection records deleted");
			}
			if (subscriptionsDeleted > 0) {
				log(subscriptionsDeleted + " subscriptions deleted");
			}
				
			// delete all bounce protection records of this address
			final SuppressionListCache suppressionListCache = LUIMain.getSuppressionListCache();
			Iterator<CacheScope> scopeIterator = getScopesIterator();
			int bouncesRemoved = 0;
			int problems = 0;
			while (scopeIterator.hasNext()) {
				CacheScope scope = scopeIterator.next();
				bouncesRemoved += ListGuardTable.deleteBouncedEmailAddress(scope, mAddress, connection);
				// Administrators skip the per-scope suppression list here because every
				// suppression list is cleaned after this loop.
				if (!mCurrentUser.isAdmin()) {
					// super user does not have "New untitled list"
					SuppressionList suppList = suppressionListCache.getListForScope(scope);
					if (suppList != null) {
						problems += suppList.deleteAddress(mAddress, connection);
					}
				}
				connection.commit();
			}

			if (mCurrentUser.isAdmin()) {
				// we need also to clean up "New untitled list" and all suppression lists
				SuppressionList unnamedList = suppressionListCache.getListForSeqNo(-1);
				if (unnamedList != null) {
					problems += unnamedList.deleteAddress(mAddress, connection);
				}
				for (ZSuppressionList zdata : suppressionListCache.getAvailableSuppressionLists()) {
					SuppressionList list = suppressionListCache.getListForSeqNo(zdata.mSeqNo);
					if (list != null) {
						problems += list.deleteAddress(mAddress, connection);
					}
				}
				connection.commit();
			}

			if (bouncesRemoved > 0) {
				log(bouncesRemoved + " bounce records deleted");
			}
			if (problems > 0) {
				log(problems + " suppression list records deleted");
			}
			
			// delete/anonymize personal profile and event records
			TreeMap<String,String> personallyTrackedDeliveryIDToAnonymizedID = new TreeMap<>(); // cache for anonymized replacement IDs
			// Holds (recipient ID, table index) pairs whose profile records are already handled.
			// Later delivery rows for the same pair then skip the delete.
			TreeSet<StringLongComparableKey> personallyTrackedJobs = new TreeSet<>();
			// Must run before both job queries. It sets mRefsOfGroupMembers, whose values are
			// bound after each query's fixed parameters.
			StringBuilder jobsMatchingScopeWhere = determineScopeWhereAndCollectRefs();
			ZAddressDeletionCounts counts = processDeliveredJobs(connection, mAddress, personallyTrackedDeliveryIDToAnonymizedID, personallyTrackedJobs, jobsMatchingScopeWhere);
			if (counts.mDeliveryStatsRecordsDeleted > 0) {
				log(counts.mDeliveryStatsRecordsDeleted + " delivery statistics records deleted");
			}
			if (counts.mProfileRecordsDeleted > 0) {
				log(counts.mProfileRecordsDeleted + " profile records deleted");
			}
			if (counts.mEventRecordsAnonymized > 0) {
				log(counts.mEventRecordsAnonymized + " event records anonymized");
			}

			// anonymize event records of personally tracked LISTSERV list jobs
			TableJoinTree jobTree = new TableJoinTree(JobsTable.name() + " j", JobSummariesTable.name() + " s", "j." + JobsTable.Col.FULL_JOB_ID, "s." + JobSummariesTable.Col.FULL_JOB_ID, false);
			if (!mCurrentUser.isAdmin()) {
				jobTree = new TableJoinTree(jobTree, JobRightsTable.name() + " r", "s." + JobSummariesTable.Col.JOB_ID, "r." + JobRightsTable.Col.JOB_ID, false);
			}
			// Parameter order: 1 tracking type, 2 and 3 recipient types, 4 job ID prefix, then
			// from 5 on one user reference per group member.
			String where = "j." + JobsTable.Col.TRACKING_TYPE + "=? and s." + JobSummariesTable.Col.RECIPIENTS_TYPE + " in (?,?)";
			// skip jobs whose full job ID starts with "TEST-"
			where += " and j." + JobsTable.Col.FULL_JOB_ID + " not like " + LUIMain.getMainDBPlugin().getStartsWithLikeForPreparedStatement(); 
			if (!mCurrentUser.isAdmin()) {
				where += " and " + jobsMatchingScopeWhere;
			}
			String select = "j." + JobsTable.Col.REF + ", s." + JobSummariesTable.Col.JOB_ID + ", s." + JobSummariesTable.Col.SEND_DATE;
			String selectColumns = select;
			if (!mCurrentUser.isAdmin()) {
				// Non-admins join job rights, which gives one row per rights entry. Grouping with
				// min() collapses them, so a job shared by 3 group members is anonymized once, not
				// 3 times.
				selectColumns += ", min(r." + JobRightsTable.Col.USER_REF + ")";
			}
			String sql = LUIMain.getMainDBPlugin().getJoin(selectColumns, jobTree, where + (mCurrentUser.isAdmin() ? "" : " group by " + select));
			try (PreparedStatement smt = connection.prepareStatement(sql)) {
				smt.setInt(1, TrackingType.PERSONAL.getDetailLevel());
				smt.setString(2, RecipientsType.LISTSERV_LIST.toString());
				smt.setString(3, RecipientsType.LISTSERV_SELECT.toString());
				smt.setString(4, "TEST-");
				if (mRefsOfGroupMembers != null) {
					for (int i = 0; i < mRefsOfGroupMembers.size(); i++) {
						smt.setInt(5 + i, mRefsOfGroupMembers.elementAt(i));
					}
				}
				try (ResultSet rs = smt.executeQuery()) {
					int anonymizedEventCount = 0;
					while (rs.next()) {
						// for this job, filter case-insensitively
						anonymizedEventCount += anonymizeTrackingEventRecords(connection, personallyTrackedDeliveryIDToAnonymizedID, mAddress, rs.getInt(1), true);
					}
					if (anonymizedEventCount > 0) {
						log(anonymizedEventCount + " event records of personally tracked LISTSERV list jobs anonymized");
					}
				}
			}
			
			log("Finished deleting data");
		} catch (Throwable t) {
			// Any Throwable, including runtime errors, is wrapped. Steps committed earlier are not
			// rolled back.
			throw new InternalServerException("Unable to perform email address deletion", t);
		}
	}
	
	protected void log(String iMessage) {
		LUIMain.sLogger.log(mCurrentUser, "Deleting data for address " + mAddress + ": " + iMessage);
	}

	private static class ZAddressDeletionCounts {
		private final int mDeliveryStatsRecordsDeleted;
		private final int mEventRecordsAnonymized;
		private final int mProfileRecordsDeleted;

		private ZAddressDeletionCounts(int iDeliveryStatsRecordsDeleted,
				int iEventRecordsAnonymized, int iProfileRecordsDeleted) {
			mDeliveryStatsRecordsDeleted = iDeliveryStatsRecordsDeleted;
			mEventRecordsAnonymized = iEventRecordsAnonymized;
			mProfileRecordsDeleted = iProfileRecordsDeleted;
		}
	}

	private ZAddressDeletionCounts processDeliveredJobs(Connection iConnection, String iAddress, TreeMap<String,String> iDeliveryIDToAnonymizedID, TreeSet<StringLongComparableKey> iPersonallyTrackedJobs, StringBuilder iJobsMatchingScopeWhere) 
			throws SQLException, InternalServerException {
		int profileRecordsDeleted = 0;
		int deliveryStatsRecordsDeleted = 0;
		int eventRecordsAnonymized = 0;
		// check all job delivery statistics records for this address
		TableJoinTree statsJobTree1 = new TableJoinTree(JobDeliveryStatsTable.name() + " d", JobSummariesTable.name() + " s", "d." + JobDeliveryStatsTable.Col.JOB_ID, "s." + JobSummariesTable.Col.FULL_JOB_ID, false);
		TableJoinTree statsJobTree2 = new TableJoinTree(statsJobTree1, JobRightsTable.name() + " r", "s." + JobSummariesTable.Col.JOB_ID, "r." + JobRightsTable.Col.JOB_ID, false);
		// The tracking type comes from the jobs table, joined on the full job ID of the delivery
		// record.
		TableJoinTree statsJobTree = new TableJoinTree(mCurrentUser.isAdmin() ? statsJobTree1 : statsJobTree2, JobsTable.name() + " j", "d." + JobDeliveryStatsTable.Col.JOB_ID, "j." + JobsTable.Col.FULL_JOB_ID, true);
		String where1 = "d." + JobDeliveryStatsTable.Col.UEMAIL + "=?";
		String select1 = "d." + JobDeliveryStatsTable.Col.JOB_ID + ", j." + JobsTable.Col.TRACKING_TYPE + ", d." + JobDeliveryStatsTable.Col.LUI_PR_ID;
		// Empty for administrators, so only the address condition applies.
		String where = iJobsMatchingScopeWhere.length() == 0 ? where1 : where1 + " and " + iJobsMatchingScopeWhere;
		String select = mCurrentUser.isAdmin() ? select1 : select1 + ", min(r." + JobRightsTable.Col.USER_REF + ")";
		String smtSql = LUIMain.getMainDBPlugin().getJoin(select, statsJobTree, where + (mCurrentUser.isAdmin() ? "" : " group by " + select1));
		try (PreparedStatement smt = iConnection.prepareStatement(smtSql)) {
			// Compared against the upper-cased address, like the delete of these records further
			// down.
			smt.setString(1, iAddress.toUpperCase());
			if (mRefsOfGroupMembers != null) {
				for (int i = 0; i < mRefsOfGroupMembers.size(); i++) {
					// The group references follow the single address parameter, starting at index
					// 2.
					smt.setInt(2 + i, mRefsOfGroupMembers.elementAt(i));
				}
			}
			try (ResultSet rs = smt.executeQuery()) {
				// delivery stats records for this address
				while (rs.next()) {
					String jobID = rs.getString(1);
					int trackingTypeLevel = rs.getInt(2);
					TrackingType trackingType = TrackingType.getByDetailLevel(trackingTypeLevel);
					if (trackingType == TrackingType.PERSONAL) {
						// delete or anonymize profile and event records
						String recipientID = rs.getString(3);
						MailJob job = LUIMain.getJobCache().getJob(jobID);
						// A job unknown to the job cache gets no event anonymization below, but its
						// delivery statistics records are still deleted.
						
						// retrieve job table index
						try (PreparedStatement indexSmt = iConnection.prepareStatement("select " + JobCatalogTable.Col.TABLE_INDEX + " from " + JobCatalogTable.name() + " where " + JobCatalogTable.Col.JOB_ID + "=?")) {
							indexSmt.setString(1, jobID);
							try (ResultSet indexRs = indexSmt.executeQuery()) {
								if (indexRs.next()) {
									int tableIndex = indexRs.getInt(1);
									StringLongComparableKey key = new StringLongComparableKey(recipientID, tableIndex);
									if (!iPersonallyTrackedJobs.contains(key)) {
										// For example, table index 12 gives profile table LUI_12.
										String profileTable = "LUI_" + tableIndex;
										if (mCurrentUser.isAdmin()) {
											// delete the job profile records directly
											try (PreparedStatement profileSmt = iConnection.prepareStatement("delete from " + profileTable + " where LUI_PR_ID=?")) {
												profileSmt.setString(1, recipientID);
												profileRecordsDeleted += profileSmt.executeUpdate();
												iConnection.commit();
												// Administrators mark the pair handled even if no
												// row was deleted.
												iPersonallyTrackedJobs.add(key);
											}
										} else {
											// only delete profile records that are not referenced by jobs of other owners
											TableJoinTree deleteJobTree = new TableJoinTree(JobDeliveryStatsTable.name() + " d", JobSummariesTable.name() + " s", "d." + JobDeliveryStatsTable.Col.JOB_ID, "s." + JobSummariesTable.Col.FULL_JOB_ID, false);
											TableJoinTree deleteJobCatalogTree = new TableJoinTree(deleteJobTree, JobCatalogTable.name() + " jc", "s." + JobSummariesTable.Col.JOB_ID, "jc." + JobCatalogTable.Col.JOB_ID, false);
											String where2 = "d." + JobDeliveryStatsTable.Col.LUI_PR_ID + "=?";
											String where3 = " and jc." + JobCatalogTable.Col.TABLE_INDEX + "=?";
											// A job without an owner counts as belonging to
											// another owner, so it protects the profile from
											// deletion.
											String ownerWhere = " and " + (mCurrentUser.isGroupScope() ? "(s." + JobSummariesTable.Col.OWNER_GROUP + "<>? or s." + JobSummariesTable.Col.OWNER_GROUP + " is null)" : "(s." + JobSummariesTable.Col.OWNER_REF + "<>? or s." + JobSummariesTable.Col.OWNER_REF + " is null)"); 
											// Parameters: 1 profile ID of the outer delete, 2
											// profile ID in the subquery, 3 owner, 4 table index.
											// A row is deleted only if no delivery record of
											// another owner's job using the same profile table
											// references this profile ID.
											try (PreparedStatement profileSmt = iConnection.prepareStatement("delete from " + profileTable + " where " + profileTable + ".LUI_PR_ID=? and not exists (" + LUIMain.getMainDBPlugin().getJoin("'x'", deleteJobCatalogTree, where2 + ownerWhere + where3) + ")")) {
												profileSmt.setString(1, recipientID);
												profileSmt.setString(2, recipientID);
												if (mCurrentUser.isGroupScope()) { 
													profileSmt.setString(3, mCurrentUser.getmGroup());
												} else {
													profileSmt.setInt(3, mCurrentUser.getmRef());
												}
												profileSmt.setInt(4, tableIndex);
												int deletedRows = profileSmt.executeUpdate();
												profileRecordsDeleted += deletedRows;
												// The pair is marked only when rows went away, so a
												// later delivery row for it tries again.
												if (deletedRows > 0) {
													iPersonallyTrackedJobs.add(key);
												}
											}
										}
									}
								}
							}
						}
						// anonymize event records
						if (job != null) {
							eventRecordsAnonymized += anonymizeTrackingEventRecords(iConnection, iDeliveryIDToAnonymizedID, recipientID, job.getmTrackerJobRef(), false);
						}
					}
					// delete job delivery statistics records
					try (PreparedStatement statsDeleteSmt = iConnection.prepareStatement("delete from " + JobDeliveryStatsTable.name() + 
							" where " + JobDeliveryStatsTable.Col.JOB_ID + "=? and " + JobDeliveryStatsTable.Col.UEMAIL + "=?")) {
						statsDeleteSmt.setString(1, jobID);
						statsDeleteSmt.setString(2, mAddress.toUpperCase());
						deliveryStatsRecordsDeleted += statsDeleteSmt.executeUpdate();
						// commit immediately
						iConnection.commit();
					}
				}
			}
		}
		return new ZAddressDeletionCounts(deliveryStatsRecordsDeleted, eventRecordsAnonymized, profileRecordsDeleted);
	}

	/**
	 * Determines the WHERE condition of the statement on personally tracked jobs that matches all jobs in a management 
	 * scope, and puts the references of all accounts in the current user's group into a vector whose elements must be 
	 * passed as query parameters following the statement's other parameters.
	 */
	private StringBuilder determineScopeWhereAndCollectRefs() throws ZXObjectStoreException, ZXRemoteException {
		StringBuilder result;
		mRefsOfGroupMembers = null;
		if (mCurrentUser.isAdmin()) {
			// no scope restriction for administrators
			result = new StringBuilder();
		} else {
			mRefsOfGroupMembers = new Vector<>();
			if (mCurrentUser.isGroupScope()) {
				// determine the accounts in the group of the user
				Vector<UserAccount> userAccountsInGroup = (Vector<UserAccount>) (Vector) LUIMain.getAccountValidator().getAccountsInGroup(mCurrentUser);
				for (UserAccount account : userAccountsInGroup) {
					mRefsOfGroupMembers.add(Integer.valueOf(account.getmSeqNo()));
				}
			} else {
				mRefsOfGroupMembers.add(mCurrentUser.getmRef());
			}
			result = new StringBuilder();
			result.append("r.").append(JobRightsTable.Col.USER_REF).append(" in (");
			for (int i = 0; i < mRefsOfGroupMembers.size(); i++) {
				if (i > 0) {
					result.append(',');
				}
				result.append('?');
			}
			result.append(')');
		}
		return result;
	}

	/**
	 * Anonymizes the event records of a job for a given delivery ID by replacing the recipient ID and the profile ID 
	 * with a random replacement ID and the client address with "0.0.0.0". 
	 * @param iDBConnection the main DB connection 
	 * @param iRecipientIDToAnonymizedID maps each delivery ID to its anonymized replacement; filled on demand
	 * @param iDeliveryID the delivery ID 
	 * @param iJobRef the job reference
	 * @param iShouldEventuallyBeTrue if true, the recipient ID is matched case-insensitively
	 * @return the number of event records anonymized 
	 * @throws SQLException in case of a database problem 
	 */
	private int anonymizeTrackingEventRecords(Connection iDBConnection, TreeMap<String,String> iRecipientIDToAnonymizedID, String iDeliveryID, int iJobRef, boolean iShouldEventuallyBeTrue) throws SQLException {
		// optionally match the recipient ID case-insensitively
		String whereID = iShouldEventuallyBeTrue ? "upper(" + EventsTable.Col.RECIPIENT_ID + ")" : EventsTable.Col.RECIPIENT_ID.toString();  
		String sql = "update " + EventsTable.name() + " set " + 
			EventsTable.Col.RECIPIENT_ID + "=?, " + 
			EventsTable.Col.PROFILE_ID + "=?, " + 
			EventsTable.Col.CLIENT_ADDRESS + "=? " + 
			"where " + EventsTable.Col.JOB_REF + "=? and " + whereID + "=?";
		// Keyed by the delivery ID exactly as passed. The same ID in different case gets a
		// different replacement.
		String anonymizedID = iRecipientIDToAnonymizedID.computeIfAbsent(iDeliveryID, key -> HostedUtil.createRandomPassword());
		try (PreparedStatement smt = iDBConnection.prepareStatement(sql)) {
			smt.setString(1, anonymizedID);
			smt.setString(2, anonymizedID);
			smt.setString(3, "0.0.0.0");
			smt.setInt(4, iJobRef);
			// Both sides are upper-cased when matching case-insensitively.
			smt.setString(5, iShouldEventuallyBeTrue ? iDeliveryID.toUpperCase() : iDeliveryID);
			int result = smt.executeUpdate();
			// commit immediately
			iDBConnection.commit();

			// The count goes up by one per call, even if no row was updated.
			TrackingDataImporter.incrementEventCommitCount(1);
			
			return result;
		}
	}
}
