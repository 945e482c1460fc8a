/*
 * Tracks bounced deliveries in the bounce statistics table, prunes old statistics, and removes
 * members whose recent bounces reach a threshold. The constructor borrows the main database
 * connection and prepares every statement once. close() releases them and hands the connection
 * back, so each instance must be closed after use. The two register methods first mark each (job,
 * address) row as bounced and commit. They then call processBounceForAddress per address, which
 * reads that address's history newest first and counts suitably spaced bounces. When the count
 * reaches the threshold, it deletes the member from every list container in the scope. Removal
 * settings live in the registry per scope.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class BouncedAddressRemover
	implements AutoCloseable
{
	/**
	 * Used by cleanupAncientBounces: because this constant is a long, 400*24*3600*1000 is computed
	 * in long arithmetic, giving 34,560,000,000 ms with no int overflow.
	 */
	public final static long DAYS_UNTIL_BOUNCE_IS_IGNORED = 400;

	private final PreparedStatement mSelectBounceStats;

	private final PreparedStatement mUpdate;

	private final PreparedStatement mFindYetUnbouncedAddresses;

	private final PreparedStatement mFindAncientBounces;

	private final PreparedStatement mCleanupObsoleteBounces;

	private final PreparedStatement mDelete;

	private final Connection mConn;

	public BouncedAddressRemover()
		throws SQLException
	{
		mConn = LUIMain.getMainDBConnection();

		mSelectBounceStats =
			mConn.prepareStatement(
				"select send_time, bounced from "+BounceStatisticsTable.name()+
					" where lui_id = ? and lui_id_type = ?"+
					" and uemail = ?"+
					" order by send_time desc");

		mUpdate =
			mConn.prepareStatement(
				"update "+BounceStatisticsTable.name()+" set bounced = ?"+
					" where lui_id = ? and lui_id_type = ?"+
					" and job_id = ? and uemail = ?");

		// For one scope, returns each address with the newest send_time among its non-bounced rows
		// older than the cutoff.
		mFindYetUnbouncedAddresses =
			mConn.prepareStatement(
				"select uemail, max(send_time) from "+BounceStatisticsTable.name()+
					" where lui_id = ? and lui_id_type = ?"+
					" and bounced = ?"+
					" and send_time < ?"+
					" group by uemail");

		mFindAncientBounces =
			mConn.prepareStatement(
				"select lui_id, lui_id_type, uemail, max(send_time) from "+
					BounceStatisticsTable.name()+
					" where bounced = ?"+
					" group by lui_id, lui_id_type, uemail"+
					" having max(send_time) < ?");

		// Deletes every row of one address, bounced or not, sent at or before the given time.
		mCleanupObsoleteBounces =
			mConn.prepareStatement(
				"delete from "+BounceStatisticsTable.name()+
					" where lui_id = ? and lui_id_type = ?"+
					" and uemail = ? and send_time <= ?");

		mDelete =
			mConn.prepareStatement(
				"delete from "+BounceStatisticsTable.name()+
					" where lui_id = ? and lui_id_type = ?"+
					" and uemail = ?");
	}

	/**
	 * Missing registry entries fall back to removal disabled and a threshold of 3 bounces.
	 */
	public static ZBounceProcessingSettings readBounceSettingsFromRegistry(
		CacheScope scope)
		throws ZXObjectStoreException
	{
		LUIReg.Key key = LUIReg.Key.BOUNCE_SETTINGS.subkeyForScope(scope);
		LUIReg reg = LUIMain.getRegistry();

		Boolean removeBounces = (Boolean)
			reg.get(key, LUIReg.Entry.REMOVE_BOUNCES);
		boolean remove = removeBounces != null ? removeBounces : false;

		Integer bouncesBeforeAction = (Integer)
			reg.get(key, LUIReg.Entry.BOUNCE_COUNT_BEFORE_REMOVE);
		int bounceCount = bouncesBeforeAction != null ? bouncesBeforeAction : 3;

		return new ZBounceProcessingSettings(remove, bounceCount);
	}

	public static void storeBounceSettingsInRegistry(
		CacheScope scope,
		ZBounceProcessingSettings settings)
		throws ZXObjectStoreException
	{
		LUIReg.Key key = LUIReg.Key.BOUNCE_SETTINGS.subkeyForScope(scope);
		LUIReg reg = LUIMain.getRegistry();

		reg.put(key, LUIReg.Entry.REMOVE_BOUNCES, settings.mRemoveBounces);
		reg.put(
			key, LUIReg.Entry.BOUNCE_COUNT_BEFORE_REMOVE, settings.mBouncesBeforeAction);
	}

	public static void deleteBounceSettingsFromRegistry(CacheScope scope)
		throws ZXObjectStoreException
	{
		LUIReg.Key key = LUIReg.Key.BOUNCE_SETTINGS.subkeyForScope(scope);
		LUIReg reg = LUIMain.getRegistry();

		reg.delete(key, LUIReg.Entry.REMOVE_BOUNCES);
		reg.delete(key, LUIReg.Entry.BOUNCE_COUNT_BEFORE_REMOVE);
	}

	@Override
	public void close()
	{
		// Each close is wrapped separately so a failure on one statement still lets the others
		// close and the connection be released.
		try
		{
			mSelectBounceStats.close();
		}
		catch(Exception e){}

		try
		{
			mUpdate.close();
		}
		catch(Exception e){}

		try
		{
			mFindAncientBounces.close();
		}
		catch(Exception e){}

		try
		{
			mFindYetUnbouncedAddresses.close();
		}
		catch(Exception e){}

		try
		{
			mCleanupObsoleteBounces.close();
		}
		catch(Exception e){}

		try
		{
			mDelete.close();
		}
		catch(Exception e){}

		try
		{
			LUIMain.releaseMainDBConnection(mConn);
		}
		catch(Exception e){}
	}

	/**
	 *
	 * @param bouncedEmails TreeMap<JobID, Collection<UEmail>>
	 */
	public int registerNewBouncesAndCleanupOldBounces(
		CacheScope scope,
		TreeMap<String,Collection<String>> bouncedEmails,
		ZBounceProcessingSettings settings)
		throws InternalServerException
	{
		try
		{
			int bounceCount = 0;

			// Prepared statement parameters keep their values across executions, so the bounced
			// flag is bound once for every update below.
			mUpdate.setBoolean(1, true);

			for(Iterator<String> it = bouncedEmails.keySet().iterator();it.hasNext();)
			{
				String jobID = it.next();
				Collection<String> uemails = bouncedEmails.get(jobID);

				DBUtil.setLuiIDFromScope(scope, mUpdate, 2, 3);
				for(Iterator<String> it2 = uemails.iterator();it2.hasNext();)
				{
					mUpdate.setString(4, jobID);
					mUpdate.setString(5, it2.next());
					mUpdate.executeUpdate();
				}
				// Commits each job's updates before the next job is handled.
				mConn.commit();
			}

			DBUtil.setLuiIDFromScope(scope, mFindYetUnbouncedAddresses, 1, 2);
			mFindYetUnbouncedAddresses.setBoolean(3, false); //bounced = false;

			DBUtil.setLuiIDFromScope(scope, mCleanupObsoleteBounces, 1, 2);

			//Cleanup old bouncing stats.
			long daysWaited = LUIMain.sIniValues.getIniInteger(
				LUIIni.Entry.BOUNCES_MAX_DAYS_TO_WAIT, 14);
			// daysWaited is a long, so the product does not overflow; the default of 14 days gives
			// 1,209,600,000 ms before now.
			long timeSpanToClean = System.currentTimeMillis() - daysWaited*24*3600*1000;
			mFindYetUnbouncedAddresses.setLong(4, timeSpanToClean);
			// For each address, drops all rows at or before its newest non-bounced send older than
			// the cutoff. For example, with a 14-day cutoff, non-bounced sends 20 and 30 days ago,
			// and bounces 25 and 5 days ago, rows at 20, 25 and 30 days are deleted and the 5-day
			// bounce stays.
			try(ResultSet rs = mFindYetUnbouncedAddresses.executeQuery())
			{
				while(rs.next())
				{
					String uemail = rs.getString(1);
					long sendTime = rs.getLong(2);
					mCleanupObsoleteBounces.setString(3, uemail);
					mCleanupObsoleteBounces.setLong(4, sendTime);
					mCleanupObsoleteBounces.executeUpdate();
					mConn.commit();
				}
			}

			//Process new bounces.
			for(Iterator<String> it2 = bouncedEmails.keySet().iterator();it2.hasNext();)
			{
				String jobID = it2.next();
				Collection<String> uemails = bouncedEmails.get(jobID);
				for(Iterator<String> it3 = uemails.iterator();it3.hasNext();)
				{
					String uemail = it3.next();
					bounceCount += processBounceForAddress(scope, uemail, settings);
				}
			}

			return bounceCount;
		}
		catch(SQLException | ZXObjectStoreException ex)
		{
			throw new InternalServerException("Unable to process bounces", ex);
		}
	}

	/**
	 * Works across all scopes: for each (scope, address) whose newest bounced row predates the
	 * 400-day cutoff, deletes every row up to that time. Returns the total number of rows deleted.
	 */
	public int cleanupAncientBounces()
		throws InternalServerException
	{
		try
		{
			int cleanupCount1 = 0;

			long timeSpanToClean =
				System.currentTimeMillis()-
				DAYS_UNTIL_BOUNCE_IS_IGNORED*24*3600*1000;
			mFindAncientBounces.setBoolean(1, true);
			mFindAncientBounces.setLong(2, timeSpanToClean);
			try(ResultSet rs = mFindAncientBounces.executeQuery())
			{
				while(rs.next())
				{
					CacheScope scope = DBUtil.getScopeFromLuiID(rs, 1, 2);
					String uemail = rs.getString(3);
					long sendTime = rs.getLong(4);
					DBUtil.setLuiIDFromScope(scope, mCleanupObsoleteBounces, 1, 2);
					mCleanupObsoleteBounces.setString(3, uemail);
					mCleanupObsoleteBounces.setLong(4, sendTime);
					cleanupCount1 += mCleanupObsoleteBounces.executeUpdate();
					mConn.commit();
				}
			}

			return cleanupCount1;
		}
		catch(SQLException ex)
		{
			throw new InternalServerException("Unable to process bounces", ex);
		}
	}

	/**
	 * Like registerNewBouncesAndCleanupOldBounces for a single job, but without the old-statistics
	 * cleanup; all flag updates are committed together before processing.
	 */
	public int registerAndProcessNewBouncesForJob(
		CacheScope scope,
		MailJob job,
		Collection<String> uemails,
		ZBounceProcessingSettings settings)
		throws InternalServerException
	{
		int bounceCount = 0;

		try
		{
			mUpdate.setBoolean(1, true);

			DBUtil.setLuiIDFromScope(scope, mUpdate, 2, 3);
			for(Iterator<String> it2 = uemails.iterator();it2.hasNext();)
			{
				mUpdate.setString(4, job.getmID());
				mUpdate.setString(5, it2.next());
				mUpdate.executeUpdate();
			}
			mConn.commit();

			for(Iterator<String> it2 = uemails.iterator();it2.hasNext();)
			{
				String uemail = it2.next();
				bounceCount += processBounceForAddress(scope, uemail, settings);
			}

			return bounceCount;
		}
		catch(SQLException | ZXObjectStoreException ex)
		{
			throw new InternalServerException("Unable to process bounces", ex);
		}
	}

	/**
	 * Returns 1 if the address was deleted from a container and 0 otherwise, including immediately
	 * when removal is disabled in the settings.
	 */
	private int processBounceForAddress(
		CacheScope scope,
		String uemail,
		ZBounceProcessingSettings settings)
		throws SQLException, ZXObjectStoreException, InternalServerException
	{
		boolean changesMade = false;

		if(!settings.mRemoveBounces)
		{
			return 0;
		}

		assert mConn != null: "Call prepare() first";

		long wakeUpInterval =
			LUIMain.sIniValues.getIniLong(
				LUIIni.Entry.BOUNCE_REMOVE_WAKEUP_INTERVAL, 1)*3600*1000;
		// With the default wake-up interval of 1 hour, this is 2 hours before now.
		long earliestBounceNeeded =
			System.currentTimeMillis() - 2*wakeUpInterval;
		long minimumTimeBetweenBounces =
			LUIMain.sIniValues.getIniLong(
				LUIIni.Entry.BOUNCES_MIN_HOURS_BETWEEN, 12)*3600*1000;

		DBUtil.setLuiIDFromScope(scope, mSelectBounceStats, 1, 2);
		mSelectBounceStats.setString(3, uemail);
		int bounceCount1 = 0;
		try(ResultSet rs = mSelectBounceStats.executeQuery())
		{
			long lastCountedBounceTime = -1;
			while(rs.next())
			{
				long sendTime = rs.getLong(1);
				boolean bounced = rs.getBoolean(2);
				// Rows arrive newest first; the scan ends at the first successful send older than
				// earliestBounceNeeded, so bounces before it are never counted. Successful sends
				// newer than that are skipped without ending the scan.
				if(!bounced && sendTime < earliestBounceNeeded)
				{
					break;
				}
				if(bounced)
				{
					// A bounce counts if it is the first, if spacing is disabled (0), or if it
					// lies more than the minimum gap before the last counted one. With a 12-hour
					// gap and bounces 0, 5 and 13 hours ago, the count is 2: 5 hours is too close,
					// 13 hours is not.
					if(lastCountedBounceTime < 0
						|| minimumTimeBetweenBounces == 0
						|| lastCountedBounceTime - sendTime > minimumTimeBetweenBounces)
					{
						lastCountedBounceTime = sendTime;
						bounceCount1++;
						// Once the threshold is reached, the address is removed from every
						// container in the scope and the scan stops.
						if(bounceCount1 >= settings.mBouncesBeforeAction)
						{
							//delete the member from all lists.
							ListContainerCache cache = LUIMain.getListContainerCache();
							Iterator<String> it = cache.getEntrySeqNosOrdered(scope);
							Vector<HostedListBase> hostedLists =
								new Vector<HostedListBase>();
							while(it.hasNext())
							{
								ListContainer container = cache.getEntry(scope, it.next());
								if(container == null)
								{
									continue;
								}

								// The container's read lock and its database write lock are held
								// while lists are collected, the member is deleted and the guard
								// table is updated.
								try(Sync.Lock l = Sync.getReadLock(container);
									Sync.Lock wl = container.getDatabaseWriteLock())
								{
									for(Iterator<HostedListBase> lists = container.getHostedLists();
										lists.hasNext();)
									{
										hostedLists.add(lists.next());
									}

									ListContainer.ZMemberInfo mi =
										container.getMemberInfo(uemail, mConn, true);
									// A sequence number above -1 marks an existing member of this
									// container.
									if(mi.getSeqNo() > -1)
									{
										container.deleteSingleMemberWithoutCleanup(
											mi.getSeqNo(),
											mConn,
											ZSubscriptionChangeSourceDetails.AUTO_DELETE);
										changesMade = true;
									}

									// Statistics for the address are deleted in every container
									// pass, whether or not it was a member there.
									DBUtil.setLuiIDFromScope(scope, mDelete, 1, 2);
									mDelete.setString(3, uemail);
									mDelete.executeUpdate();
										//delete the stats for the address

									ListGuardTable.addBouncedEmailAddress(scope, uemail, mConn);
									for(Iterator<HostedListBase> lists = hostedLists.iterator();
										lists.hasNext();)
									{
										HostedListBase ls = lists.next();
										ListGuardTable.deleteUnsubscribedEmailAddress(ls, uemail, mConn);
									}

									mConn.commit();
								}

								// cleanupAfterDelete runs in its own locked section, after the
								// member deletion has been committed.
								if(changesMade)
								{
									try(Sync.Lock l2 = Sync.getReadLock(container);
										Sync.Lock wl2 = container.getDatabaseWriteLock())
									{
										//Cleanup the membership list.
										container.cleanupAfterDelete(mConn);

										mConn.commit();
									}
								}
							}
							break;
						}
					}
				}
			}
		}

		return changesMade ? 1 : 0;
	}

	/**
	 * Immutable pair of the removal switch and the bounce count that triggers removal.
	 */
	public static class ZBounceProcessingSettings
	{
		public final boolean mRemoveBounces;

		public final int mBouncesBeforeAction;

		public ZBounceProcessingSettings(boolean removeBounces, int bouncesBeforeAction)
		{
			mRemoveBounces = removeBounces;
			mBouncesBeforeAction = bouncesBeforeAction;
		}
	}
}
