package com.mitevik.lui;

import com.mitevik.hub.HUBSystemStatisticsProvider;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.ZHUBSystemStatistics;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.DashboardAction;
import com.mitevik.lui.db.tables.SystemStatisticsTable;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.SystemStatisticsResult;
import com.mitevik.lui.report.model.it012.ZRequestStatistics;
import com.mitevik.lui.report.model.it012.ZSentStatistics;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.trk.TRKSystemStatisticsProvider;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.ZTRKSystemStatistics;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This thread collects system statistics.
 * Once a day it stores a row in table SYSTEM_STATISTICS with the collected statistics.
 * A notification mail with the statistics is sent if update mails are enabled.
 * 
 */
public class SystemStatisticsCollectorThread
    extends Thread
    implements SystemStatisticsCollector {
//
// STATIC
//

	/**
	 * Flag indicating if a SystemStatisticsCollectorThread has bee created.
	 */
	private static boolean sIsCreated = false;
	
	/**
	 * Sync object for updating update time and update enabled flag.
	 */
	private static final Object UPDATE_SYNC = new Object();
	
    /**
     * Sync object for updating sent statistics.
     */
	private static final Object SENT_COUNT_SYNC = new Object();
	
//
// MEMBERS
//
	
	private boolean mUpdateTimeExternallyChanged; // if true update time was changed externally

    /**
     * Replaced as a whole under UPDATE_SYNC. Only HOUR_OF_DAY and MINUTE are ever read.
     */
    private GregorianCalendar mUpdateTime; // update time as GregorianCalendar
									       // (only the time part is used)

    private long mLastExecuteTimestamp; // time when the last row was inserted into the table

    /**
     * Epoch milliseconds of the scheduled time, written each time the loop computes a new update
     * time.
     */
    private long mExpectedNextUpdateTime; // time when the next row insert is supposed to take place

	private boolean mUpdateMailEnabled; // if true a mail is sent if the system statistics are updated
    
    /**
     * Guarded by SENT_COUNT_SYNC and persisted to the registry after every change.
     */
    private long mSentJobsCount;
    private long mSentRecipientsCount;

    private final RequestStatistics mLUIRequestStatistics;
    private final RequestStatistics mLISTRequestStatistics;

//
// CONSTANTS
//

	/**
	 * A response time longer than the average response time
	 * multiplied with this factor is considered to be an outlier
	 * and not used for calculating the average response time.
	 */
	private static final long OUTLIER_FACTOR = 10;

//
// CONSTRUCTOR
//

	/**
	 * Factory method creating a SystemStatisticsCollectorThread.
	 * The SystemStatisticsCollectorThread is a singleton.
	 * This method will fail if a SystemStatisticsCollectorThread has already been created.
	 * 
	 * @return an new created thread
	 * @throws SingletonException if a SystemStatisticsCollectorThread has already been created
	 * @throws ZXObjectStoreException if reading previous request statistics or the update time from registry fails 
	 */
	public static SystemStatisticsCollectorThread createSystemStatisticsCollector()
	    throws SingletonException, ZXObjectStoreException {
		// The flag is set before the constructor runs. A constructor that throws therefore still
		// blocks every further creation attempt.
		if (sIsCreated)
			throw new SingletonException(
				"SystemStatisticsCollectorThread may be instantiated only once");
		sIsCreated = true;
		return new SystemStatisticsCollectorThread();
	}
	
	/**
	 * Constructs a new thread to collect system statistics.
	 * This constructor reads persisted values for total sent jobs, total sent recipients and the update time from the registry.
	 * If no entry is found for update time it defaults to 12 o'clock noon.
	 * 
	 * @throws ZXObjectStoreException if reading from registry fails 
	 */
	protected SystemStatisticsCollectorThread() throws ZXObjectStoreException {
		super("SystemStatisticsCollectorThread");
		
		// initialize sent statistics
        ZSentStatistics zSentStatistics = (ZSentStatistics) LUIMain.getRegistry().get(
            LUIReg.Key.SYSTEM_STATISTICS, LUIReg.Entry.SENT_STATISTICS);
		if (zSentStatistics != null) {
			mSentJobsCount = zSentStatistics.mSentJobsCount;
			mSentRecipientsCount = zSentStatistics.mSentRecipientsCount;
		}

		// create LUI and LIST request statistics collectors
		mLUIRequestStatistics = new RequestStatistics(LUIReg.Entry.REQUEST_STATISTICS_LUI);
		// Both collectors must exist before insertInitialRecord, which reads and resets them when
		// the table is empty.
		mLISTRequestStatistics = new RequestStatistics(LUIReg.Entry.REQUEST_STATISTICS_LIST);
		
		// initialize update properties
		setUpdateTime(LUIMain.getHubRegistry().get(
		    HUBReg.Key.APPLICATION, HUBReg.Entry.SYSTEM_STATISTICS_UPDATE_TIME, "12:00"));
		// setUpdateTime above leaves this flag true. It must be cleared here because run() checks
		// it right after its first wait, and a stale true would skip the first scheduled update
		// through continue.
		mUpdateTimeExternallyChanged = false;
		mUpdateMailEnabled = LUIMain.getHubRegistry().get(
		    HUBReg.Key.APPLICATION, HUBReg.Entry.SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED, Boolean.FALSE).booleanValue();
		    
		// insert initial row
		insertInitialRecord();
		
		// boot up the thread
		start();
	}
	
	/**
	 * Inserts the initial row into the system statistcs table.
     * This method is called during construction of the thread.
     * If the table already contains rows the time of the last row will be used.
	 * 
	 * @throws ZXObjectStoreException on database error
	 */
	protected void insertInitialRecord() throws ZXObjectStoreException {
	    try {
            try (Connection connection = LUIMain.getMainDBConnection()) {
            	SystemStatisticsResult last = getForNewestRow(connection);
            	// With no rows in the table, a row for the current moment is inserted at once.
            	// Otherwise nothing is inserted and the newest row's time becomes the last execute
            	// timestamp.
            	if (last == null) {
                    ZonedDateTime now = ZonedDateTime.now();
                    // This is set before the insert, so a notification mail shows this moment as
                    // both the start and the end of its period.
                    mLastExecuteTimestamp = now.toInstant().toEpochMilli();
               		insertRowForCurrentSystemStatistics(now, mLastExecuteTimestamp, mUpdateMailEnabled, getAndResetSentStatistics(), mLUIRequestStatistics.getAndResetRequestStatistics(), mLISTRequestStatistics.getAndResetRequestStatistics(), getHUBSystemStatistics(), getTRKSystemStatistics());
            	} else
            		mLastExecuteTimestamp = last.getmTo().toInstant().toEpochMilli();
            }
        } catch (SQLException | InternalServerException e) {
            throw new ZXObjectStoreException("Unable to create initial row in system statistics table", e);
        }
	}

//
// Thread
//

    @Override
    public void run() {
		
		// don't call this method directly!
		// use Thread.start() method for starting the thread
		
    	long systemTimerResolution = Util.getSystemTimerResolution();
    	// Until init runs the outlier limit is 0, so addRequest drops every request with a
    	// positive response time.
    	mLUIRequestStatistics.init(systemTimerResolution);
        mLISTRequestStatistics.init(systemTimerResolution);

// The loop ends only when the thread is interrupted.
while (true) {
        	
            try {
            	ZonedDateTime now = ZonedDateTime.now();

            	ZonedDateTime nextUpdate;
                long millisToNextUpdate;
                
                // wait for next update time
                synchronized (UPDATE_SYNC) {
                	long nowTimestamp = now.toInstant().toEpochMilli();

                	// determine next update time
                	nextUpdate = now.withHour(mUpdateTime.get(Calendar.HOUR_OF_DAY)).withMinute(mUpdateTime.get(Calendar.MINUTE)).truncatedTo(ChronoUnit.MINUTES);
                	millisToNextUpdate = nextUpdate.toInstant().toEpochMilli() - nowTimestamp;
                	// A time earlier than now, even by seconds within the same minute, is moved to
                	// the next day. plusDays keeps the local wall-clock time across daylight
                	// saving changes.
                	if (millisToNextUpdate < 0) {
                		nextUpdate = nextUpdate.plusDays(1);
                		millisToNextUpdate = nextUpdate.toInstant().toEpochMilli() - nowTimestamp;
                	}
                	mExpectedNextUpdateTime = nextUpdate.toInstant().toEpochMilli();

                	LUIMain.sLogger.log("Next update of system statistics: " + nextUpdate);
                	
                    // wait releases UPDATE_SYNC so setUpdateTime can take it and call notifyAll.
                    // The wait then ends before its timeout.
                    while (millisToNextUpdate > 0 && !mUpdateTimeExternallyChanged) {
                        UPDATE_SYNC.wait(millisToNextUpdate);
                        millisToNextUpdate = mExpectedNextUpdateTime - System.currentTimeMillis();
                    }
                    	
                    // recompute the next update time if it was changed externally
                    if (mUpdateTimeExternallyChanged) {
	                	// Clearing the flag before continue lets the next round wait normally. The
	                	// new time is picked up when the loop start computes the next update.
	                	mUpdateTimeExternallyChanged = false;
                        continue;
                    }
                }
                
                // update the system statistics
                try {
                	LUIMain.sLogger.log("Starting to update system statistics...");
                    // The row is stamped with the scheduled time nextUpdate, not the actual
                    // wake-up time, so rows line up with the configured update time. The previous
                    // row time passed here becomes the mail's start of period. Sent and request
                    // counters are read and reset while the arguments are evaluated, before the
                    // insert runs.
                    insertRowForCurrentSystemStatistics(nextUpdate, getLastExecuteTimestamp(), mUpdateMailEnabled,
                        getAndResetSentStatistics(), mLUIRequestStatistics.getAndResetRequestStatistics(),
                        mLISTRequestStatistics.getAndResetRequestStatistics(), getHUBSystemStatistics(), getTRKSystemStatistics());
                    // This advances only after a successful insert. After a failure, the next
                    // mail's period still starts at the last stored row.
                    mLastExecuteTimestamp = nextUpdate.toInstant().toEpochMilli();
                    LUIMain.sLogger.log("System statistics updated.");
                } catch (SQLException | ZXObjectStoreException | InternalServerException e) {
                	// An error ends only this round. The loop goes on to the following update.
                	LUIMain.sLogger.logAndNotify(null, null, "Error updating system statistcs:\r\n" + Util.getStackTrace(e));
                }
            }
            catch (InterruptedException e) {
            	// quit statistics collection
            	return;
            }
}
    }
    
//
// SystemStatisticsCollector
//
    
	@Override
    public void setUpdateTime(String time) {
		// The update time and the flag change together under UPDATE_SYNC, so the waiting thread
		// sees both when it wakes.
		synchronized (UPDATE_SYNC) {
			GregorianCalendar timeFromString = new GregorianCalendar();
			try {
				// The pattern is "HH:mm", e.g. "07:45" gives hour 7 and minute 45.
				// SimpleDateFormat is lenient by default, so "25:00" parses as 01:00 of the next
				// day and yields hour 1.
				timeFromString.setTime(
					new SimpleDateFormat("HH:mm").parse(time));
			}
			catch (ParseException e) {
				// Error is unchecked and reaches the caller, including the constructor, for any
				// text the pattern cannot parse.
				throw new Error("not supposed to happen here");
			}
			// A fresh calendar receives only hour and minute. run() reads nothing else from it.
			mUpdateTime = new GregorianCalendar();
			mUpdateTime.set(Calendar.HOUR_OF_DAY, timeFromString.get(Calendar.HOUR_OF_DAY));
			mUpdateTime.set(Calendar.MINUTE, timeFromString.get(Calendar.MINUTE));
			mUpdateTime.clear(Calendar.SECOND);
			mUpdateTime.clear(Calendar.MILLISECOND);
			mUpdateTimeExternallyChanged = true;
			UPDATE_SYNC.notifyAll();
		}
	}

	@Override
	public void setUpdateMailEnabled(boolean mailEnabled) {
		synchronized (UPDATE_SYNC) {
			// This takes effect from the next update, when run() passes the flag on.
			mUpdateMailEnabled = mailEnabled;
		}
	}

	@Override
	public long getLastExecuteTimestamp() {
		return mLastExecuteTimestamp;
	}

	@Override
	public long getExpectedNextUpdateTime() {
		return mExpectedNextUpdateTime;
	}

	@Override
	public void updateSentStatistics(long recipientsCount) throws ZXObjectStoreException {
		// Counting and persisting under one lock keeps the registry entry equal to the in-memory
		// counters. Every sent job causes one registry write.
		synchronized (SENT_COUNT_SYNC) {
			mSentJobsCount++;
			mSentRecipientsCount += recipientsCount;
            storeSentStatistics();
        }
	}
	
	/**
	 * Snapshot, reset and store happen under one lock, so no updateSentStatistics call can fall
	 * between them.
	 */
	private ZSentStatistics getAndResetSentStatistics() throws ZXObjectStoreException {
		ZSentStatistics currentSentStatistics;
		synchronized (SENT_COUNT_SYNC) {
			currentSentStatistics = new ZSentStatistics(mSentJobsCount, mSentRecipientsCount);
			mSentJobsCount = 0;
			mSentRecipientsCount = 0;
			storeSentStatistics();
		}
		return currentSentStatistics;
	}
	
	private void storeSentStatistics() throws ZXObjectStoreException {
		// Callers already hold SENT_COUNT_SYNC. synchronized is reentrant, so taking it again here
		// does not block.
		synchronized (SENT_COUNT_SYNC) {
			try {
				LUIMain.GATEKEEPER.enter();
				LUIMain.getRegistry().put(LUIReg.Key.SYSTEM_STATISTICS, LUIReg.Entry.SENT_STATISTICS,
				    new ZSentStatistics(mSentJobsCount, mSentRecipientsCount));
			}
			finally {
				// exit runs in finally, so the gatekeeper is left even when put throws.
				LUIMain.GATEKEEPER.exit();
			}
		}
	}

	@Override
	public void addLUIRequest(long responseTime) {
		// No lock is needed here because RequestStatistics synchronizes on its own instance.
		mLUIRequestStatistics.addRequest(responseTime);
	}

	@Override
	public void addLISTRequest(long responseTime) {
		mLISTRequestStatistics.addRequest(responseTime);
	}

	@Override
	public void storeRequestStatistics() throws ZXObjectStoreException {
		// This persists both sets without resetting the period values.
		mLUIRequestStatistics.store();
		mLISTRequestStatistics.store();
	}

	@Override
	public SystemStatisticsResult getLastStatisticsResult(Connection connection) throws SQLException {
		return getForNewestRow(connection);
	}

//
// static helpers
//
	
	private static SystemStatisticsResult getForNewestRow(Connection connection) throws SQLException {
		try (Statement select = connection.createStatement()) {
			// Only the first row of the descending order is read, which is the one with the latest
			// TIME.
			ResultSet rs = select.executeQuery(SystemStatisticsTable.get().getTableDefinition().getSelectSQL() + " order by " + SystemStatisticsTable.Col.TIME + " desc");
			if (!rs.next()) {
				return null;
			}
			SystemStatisticsResult systemStatistics = new SystemStatisticsResult();
			// A row holds one timestamp, so the start and end of the result are both that time.
			systemStatistics.setmFrom(CalendarUtil.createZonedDateTime(rs.getLong(SystemStatisticsTable.Col.TIME.name()), TimeZone.getDefault()));
			systemStatistics.setmTo(CalendarUtil.createZonedDateTime(rs.getLong(SystemStatisticsTable.Col.TIME.name()), TimeZone.getDefault()));
			systemStatistics.setmNewJobCount(rs.getLong(SystemStatisticsTable.Col.NEW_JOBS.name()));
			systemStatistics.setmUnhandledJobCount(rs.getLong(SystemStatisticsTable.Col.UNHANDLED_JOBS.name()));
			systemStatistics.setmHandledJobCount(rs.getLong(SystemStatisticsTable.Col.HANDLED_JOBS.name()));
			systemStatistics.setmSentJobCount(rs.getLong(SystemStatisticsTable.Col.SENT_JOBS.name()));
			systemStatistics.setmSentRecipientsCount(rs.getLong(SystemStatisticsTable.Col.SENT_RECIPS.name()));
			systemStatistics.setmReportsCount(rs.getLong(SystemStatisticsTable.Col.REPORTS.name()));
			systemStatistics.setmEventsCount(rs.getLong(SystemStatisticsTable.Col.EVENTS.name()));
			systemStatistics.setmListContainerCount(rs.getLong(SystemStatisticsTable.Col.DATASETS.name()));
			systemStatistics.setmHostedListCount(rs.getLong(SystemStatisticsTable.Col.LISTS.name()));
			systemStatistics.setmMemberCount(rs.getLong(SystemStatisticsTable.Col.MEMBERS.name()));
			systemStatistics.setmUsedDiskSpaceLUI(rs.getLong(SystemStatisticsTable.Col.LUI_DISK_USED.name()));
			systemStatistics.setmFreeDiskSpaceLUI(rs.getLong(SystemStatisticsTable.Col.LUI_DISK_FREE.name()));
			systemStatistics.setmUsedDiskSpaceTRK(rs.getLong(SystemStatisticsTable.Col.TRK_DISK_USED.name()));
			systemStatistics.setmFreeDiskSpaceTRK(rs.getLong(SystemStatisticsTable.Col.TRK_DISK_FREE.name()));
			systemStatistics.setmUsedDiskSpaceHUB(rs.getLong(SystemStatisticsTable.Col.HUB_DISK_USED.name()));
			systemStatistics.setmFreeDiskSpaceHUB(rs.getLong(SystemStatisticsTable.Col.HUB_DISK_FREE.name()));
			systemStatistics.setmSystemDatabaseSize(rs.getLong(SystemStatisticsTable.Col.LUI_DB.name()));
			systemStatistics.setmRequestCountLUI(rs.getLong(SystemStatisticsTable.Col.LUI_REQCNT.name()));
			systemStatistics.setmRequestCountLIST(rs.getLong(SystemStatisticsTable.Col.LIST_REQCNT.name()));
			systemStatistics.setmRequestCountTRK(rs.getLong(SystemStatisticsTable.Col.TRK_REQCNT.name()));
			systemStatistics.setmRequestCountHUB(rs.getLong(SystemStatisticsTable.Col.HUB_REQCNT.name()));
			systemStatistics.setmAverageResponseTimeLUI(rs.getDouble(SystemStatisticsTable.Col.LUI_AVGT.name()));
			systemStatistics.setmAverageResponseTimeLIST(rs.getDouble(SystemStatisticsTable.Col.LIST_AVGT.name()));
			systemStatistics.setmAverageResponseTimeTRK(rs.getDouble(SystemStatisticsTable.Col.TRK_AVGT.name()));
			systemStatistics.setmAverageResponseTimeHUB(rs.getDouble(SystemStatisticsTable.Col.HUB_AVGT.name()));
			systemStatistics.setmDurationOfLastBackup(rs.getLong(SystemStatisticsTable.Col.BACKUP_TIME.name()));
			return systemStatistics;
		}
	}
	
	private static void insertRowForCurrentSystemStatistics(ZonedDateTime to, long lastExecuteTimestamp, boolean sendMail,
	    ZSentStatistics zSentStatistics, ZRequestStatistics zLUIRequestStatistics, ZRequestStatistics zLISTRequestStatistics,
	    ZHUBSystemStatistics zHUBStatistics, ZTRKSystemStatistics zTRKStatistics)
	    throws SQLException, InternalServerException {

		// The insert uses its own connection, separate from the one
		// determineCurrentSystemStatistics obtains.
		try (Connection connection = LUIMain.getMainDBConnection();
			 PreparedStatement s = connection.prepareStatement(SystemStatisticsTable.get().getTableDefinition().getInsertSQL())) {
			SystemStatisticsResult systemStatistics = determineCurrentSystemStatistics(to, zSentStatistics,
			    zLUIRequestStatistics, zLISTRequestStatistics, zHUBStatistics, zTRKStatistics);
			
			// insert current values into system statistics table
			s.setLong(SystemStatisticsTable.Col.TIME.getJDBCIndex(), systemStatistics.getmTo().toInstant().toEpochMilli());
			s.setLong(SystemStatisticsTable.Col.NEW_JOBS.getJDBCIndex(), systemStatistics.getmNewJobCount());
			s.setLong(SystemStatisticsTable.Col.UNHANDLED_JOBS.getJDBCIndex(), systemStatistics.getmUnhandledJobCount());
			s.setLong(SystemStatisticsTable.Col.HANDLED_JOBS.getJDBCIndex(), systemStatistics.getmHandledJobCount());
			s.setLong(SystemStatisticsTable.Col.SENT_JOBS.getJDBCIndex(), systemStatistics.getmSentJobCount());
			s.setLong(SystemStatisticsTable.Col.SENT_RECIPS.getJDBCIndex(), systemStatistics.getmSentRecipientsCount());
			s.setLong(SystemStatisticsTable.Col.REPORTS.getJDBCIndex(), systemStatistics.getmReportsCount());
			s.setLong(SystemStatisticsTable.Col.EVENTS.getJDBCIndex(), systemStatistics.getmEventsCount());
			s.setLong(SystemStatisticsTable.Col.DATASETS.getJDBCIndex(), systemStatistics.getmListContainerCount());
			s.setLong(SystemStatisticsTable.Col.LISTS.getJDBCIndex(), systemStatistics.getmHostedListCount());
			s.setLong(SystemStatisticsTable.Col.MEMBERS.getJDBCIndex(), systemStatistics.getmMemberCount());
			s.setLong(SystemStatisticsTable.Col.LUI_DISK_USED.getJDBCIndex(), systemStatistics.getmUsedDiskSpaceLUI());
			s.setLong(SystemStatisticsTable.Col.LUI_DISK_FREE.getJDBCIndex(), systemStatistics.getmFreeDiskSpaceLUI());
			s.setLong(SystemStatisticsTable.Col.HUB_DISK_USED.getJDBCIndex(), systemStatistics.getmUsedDiskSpaceHUB());
			s.setLong(SystemStatisticsTable.Col.HUB_DISK_FREE.getJDBCIndex(), systemStatistics.getmFreeDiskSpaceHUB());
			s.setLong(SystemStatisticsTable.Col.TRK_DISK_USED.getJDBCIndex(), systemStatistics.getmUsedDiskSpaceTRK());
			s.setLong(SystemStatisticsTable.Col.TRK_DISK_FREE.getJDBCIndex(), systemStatistics.getmFreeDiskSpaceTRK());
			s.setLong(SystemStatisticsTable.Col.LUI_DB.getJDBCIndex(), systemStatistics.getmSystemDatabaseSize());
			s.setLong(SystemStatisticsTable.Col.LUI_REQCNT.getJDBCIndex(), systemStatistics.getmRequestCountLUI());
			s.setLong(SystemStatisticsTable.Col.LIST_REQCNT.getJDBCIndex(), systemStatistics.getmRequestCountLIST());
			s.setLong(SystemStatisticsTable.Col.TRK_REQCNT.getJDBCIndex(), systemStatistics.getmRequestCountTRK());
			s.setLong(SystemStatisticsTable.Col.HUB_REQCNT.getJDBCIndex(), systemStatistics.getmRequestCountHUB());
			s.setDouble(SystemStatisticsTable.Col.LUI_AVGT.getJDBCIndex(), systemStatistics.getmAverageResponseTimeLUI());
			s.setDouble(SystemStatisticsTable.Col.LIST_AVGT.getJDBCIndex(), systemStatistics.getmAverageResponseTimeLIST());
			s.setDouble(SystemStatisticsTable.Col.TRK_AVGT.getJDBCIndex(), systemStatistics.getmAverageResponseTimeTRK());
			s.setDouble(SystemStatisticsTable.Col.HUB_AVGT.getJDBCIndex(), systemStatistics.getmAverageResponseTimeHUB());
			s.setLong(SystemStatisticsTable.Col.BACKUP_TIME.getJDBCIndex(), systemStatistics.getmDurationOfLastBackup());
			
			// The insert and the commit both run while the gatekeeper is held. try-with-resources
			// closes it on normal exit and on exception.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				s.executeUpdate();
				connection.commit();
			}

			// send statistics info per mail if enabled
			if (sendMail) {
				// The mail is sent only after the commit. With no previous update (timestamp 0)
				// the period starts and ends at the row time.
				systemStatistics.setmFrom(lastExecuteTimestamp == 0
				    ? systemStatistics.getmTo()
				    : CalendarUtil.createZonedDateTime(lastExecuteTimestamp, TimeZone.getDefault()));
				PreferencesUser defaultPreferences = PreferencesUser.getPreferences(-2);
				LUIResources resources = LUIMain.getDefaultBundle();
				LUIMain.sLogger.sendNotificationMailIfEnabled(systemStatistics.getNotificationMailSubject(resources, defaultPreferences),
				    systemStatistics.getNotificationMailContent(resources, defaultPreferences));
				LUIMain.sLogger.log("System statistics update notification mail sent.");
			}
		}
	}
	
	private static SystemStatisticsResult determineCurrentSystemStatistics(ZonedDateTime to,
		ZSentStatistics zSentStatistics, ZRequestStatistics zLUIRequestStatistics, ZRequestStatistics zLISTRequestStatistics,
		ZHUBSystemStatistics zHUBSystemStatistics,  ZTRKSystemStatistics zTRKSystemStatistics) throws SQLException {

		// retrieve current values from database tables
        ExConnection connection = null;
		try {
	        connection = LUIMain.getMainDBConnection();
			final User SYSTEM_USER = LUIMain.getUserCache().getUser(-2);
	
			SystemStatisticsResult systemStatistics = new SystemStatisticsResult();
			systemStatistics.setmTo(CalendarUtil.createZonedDateTime(to.toInstant().toEpochMilli(), TimeZone.getDefault()));
			systemStatistics.setmNewJobCount(
			    DashboardAction.getStandardJobCount(SYSTEM_USER, null, JobListType.NEW, connection));
			systemStatistics.setmUnhandledJobCount(
			    DashboardAction.getStandardJobCount(SYSTEM_USER, null, JobListType.UNHANDLED, connection));
			systemStatistics.setmHandledJobCount(
			    DashboardAction.getStandardJobCount(SYSTEM_USER, null, JobListType.HANDLED, connection));
			systemStatistics.setmSentJobCount(zSentStatistics.mSentJobsCount);
			systemStatistics.setmSentRecipientsCount(zSentStatistics.mSentRecipientsCount);
			systemStatistics.setmReportsCount(DashboardAction.getReportsCount(SYSTEM_USER, null, connection));
			systemStatistics.setmEventsCount(DashboardAction.getEventsCount(SYSTEM_USER, null, connection));
			systemStatistics.setmListContainerCount(DashboardAction.getMultiListContainerCount(SYSTEM_USER, null));
			systemStatistics.setmHostedListCount(DashboardAction.getHostedListCount(SYSTEM_USER, null));
			systemStatistics.setmMemberCount(DashboardAction.getMemberCount(SYSTEM_USER, null, connection));
			// * LUI used disk space
			// * LUI free disk space
			try {
				// A failure here is not fatal. The value becomes -1 and collection goes on.
				systemStatistics.setmUsedDiskSpaceLUI(IOUtil.getUsedDiskSpace(LUIMain.getHome()));
			}
			// errors determining used disk space are logged and marked with -1
			catch (Exception e) {
				LUIMain.sLogger.logAndNotify("Problem determining used disk space for LUI: "
				    + Util.getStackTrace(e));
				systemStatistics.setmUsedDiskSpaceLUI(-1);
			}
			systemStatistics.setmFreeDiskSpaceLUI(LUIMain.getHome().getFreeSpace());
			// * HUB used disk space
			// * HUB free disk space
			systemStatistics.setmUsedDiskSpaceHUB(zHUBSystemStatistics.mUsedDiskSpace);
			systemStatistics.setmFreeDiskSpaceHUB(zHUBSystemStatistics.mFreeDiskSpace);
			// * TRK used disk space
			// * TRK free disk space
			systemStatistics.setmUsedDiskSpaceTRK(zTRKSystemStatistics.mUsedDiskSpace);
			systemStatistics.setmFreeDiskSpaceTRK(zTRKSystemStatistics.mFreeDiskSpace);
			// -1 marks an error and -3 a vendor without support, as returned by
			// getSystemDatabaseSize.
			systemStatistics.setmSystemDatabaseSize(getSystemDatabaseSize(SYSTEM_USER, connection));
			systemStatistics.setmRequestCountLUI(zLUIRequestStatistics.mRequestCount);
			systemStatistics.setmRequestCountLIST(zLISTRequestStatistics.mRequestCount);
			systemStatistics.setmRequestCountTRK(zTRKSystemStatistics.mRequestCount);
			systemStatistics.setmRequestCountHUB(zHUBSystemStatistics.mRequestCount);
			systemStatistics.setmAverageResponseTimeLUI(getAverageResponseTime(
			    zLUIRequestStatistics.mSumOfResponseTimes, zLUIRequestStatistics.mRequestCount));
			systemStatistics.setmAverageResponseTimeLIST(getAverageResponseTime(
			    zLISTRequestStatistics.mSumOfResponseTimes, zLISTRequestStatistics.mRequestCount));
			systemStatistics.setmAverageResponseTimeTRK(getAverageResponseTime(
			    zTRKSystemStatistics.mSumOfResponseTimes, zTRKSystemStatistics.mRequestCount));
			systemStatistics.setmAverageResponseTimeHUB(getAverageResponseTime(
			    zHUBSystemStatistics.mSumOfResponseTimes, zHUBSystemStatistics.mRequestCount));
			systemStatistics.setmDurationOfLastBackup(zHUBSystemStatistics.mDurationOfLastBackup);
			    
			return systemStatistics;
		}
		finally {
            // Any failure while releasing the connection is swallowed, so it cannot replace the
            // result or an exception already thrown.
            try {LUIMain.releaseMainDBConnection(connection);} catch(Exception e) {}
        }
	}
    
	/**
	 * Error codes take precedence over the division. -1 (error) is checked before -2 (no
	 * requests), so count -1 with sum -2 gives -1.0. Otherwise this is the plain mean, e.g. sum
	 * 1500 over 3 requests gives 500.0.
	 */
	private static double getAverageResponseTime(final long sumOfResponseTimes, final long requestCount) {
		// -1 is returned meaning internal error
		if (requestCount == -1 || sumOfResponseTimes == -1)
			return -1.0;
		// -2 is returned meaning division by zero as requestCount is zero.
		if (requestCount == 0 || requestCount == -2 || sumOfResponseTimes == -2)
			return -2.0;
		return ((double) sumOfResponseTimes) / requestCount;
	}
	
	/*
	 * This method determines the size of the LUI DB.
	 * It returns -1 if an error occurs and -3 if not supported by the database vendor. 
	 */
	private static long getSystemDatabaseSize(User systemUser, Connection connection) {
		try {
			// Only UnsupportedOperationException and SQLException are mapped to codes. Other
			// runtime exceptions propagate to the caller.
			return LUIMain.getMainDBPlugin().getDBSize(connection);
		}
		catch (UnsupportedOperationException e) {
			// not supported by database vendor
			return -3;
		}
        catch (SQLException e) {
        	LUIMain.sLogger.logAndNotify(systemUser, "Error determining database size: " + Util.getStackTrace(e));
            return -1;
        }
	}
	
	/**
	 * Returns a ZTRKSystemStatistics object for Tracker system statistics.
	 * If any problems occur while retrieving Tracker system statistics
	 * they will be logged and notified
	 * and a ZTRKSystemStatistics object with all values set to -1 will be returned.
	 */
	private static ZTRKSystemStatistics getTRKSystemStatistics() {
		try {
			// connect to Tracker provider
			int port = LUIMain.determineTrackerRMIPort();
			// The host comes from the ini file, or "localhost" if unset, and is joined with the
			// RMI port, e.g. "localhost:1099".
			String url = LUIMain.sIniValues.getIniString(LUIIni.Entry.TRACKER_HOST, "localhost") + ":" + port;
			TRKSystemStatisticsProvider provider = Tracker.getSystemStatisticsProvider(
			    "TRKSystemStatisticsProvider", url, LUIMain.getSSLFactoryProvider());
			// The provider resets its counters on every call, so each call consumes the tracker's
			// period values.
			if (provider != null) {
				// get Tracker statistics and reset them on the server side
				ZTRKSystemStatistics zTRKStatistics = provider.getAndResetSystemStatistics();

				// convert error values
				return new ZTRKSystemStatistics(
    		    	convertTRKErrorValues(zTRKStatistics.mUsedDiskSpace),
    		    	convertTRKErrorValues(zTRKStatistics.mFreeDiskSpace),
    		    	convertTRKErrorValues(zTRKStatistics.mRequestCount),
    		    	convertTRKErrorValues(zTRKStatistics.mSumOfResponseTimes));
			}
				// This is reached only when no provider was found. It then falls through to the
				// all -1 result.
				LUIMain.sLogger.logAndNotify("Unable to get TRK statistics:\r\n" +
					"TRKSystemStatisticsProvider not found at host " + url + ".");
		}
		catch (ZXObjectStoreException | RemoteException e) {
		        LUIMain.sLogger.logAndNotify("Unable to get TRK statistics:\r\n" +
			        Util.getStackTrace(e));
	    }
		
		// With all values -1, the tracker average becomes -1.0 and the disk and count columns
		// store -1.
		return new ZTRKSystemStatistics(-1, -1, -1, -1);
	}
	
	/**
	 * Every input comes back unchanged, whether it is an error code or not.
	 */
	private static long convertTRKErrorValues(long statisticsValue) {
		// error values -1, -3 and -2 are passed on unchanged
		if (statisticsValue == -1)
			return -1;
		if (statisticsValue == -3)
			return -3;
		if (statisticsValue == -2)
			return -2;
    	return statisticsValue;
	}
	
	/**
	 * Returns a ZHUBSystemStatistics object for HUB system statistics.
	 * If any problems occur while retrieving HUB system statistics
	 * they will be logged and notified
	 * and a ZHUBSystemStatistics object with all values set to -1 will be returned.
	 */
	private static ZHUBSystemStatistics getHUBSystemStatistics() {
	    try {
			// connect to HUB provider
			int port = LUIMain.determineHubRMIPort();
			String url = LUIMain.sIniValues.
			    getIniString(LUIIni.Entry.REGISTRY_HUB_HOST, "localhost") + ":" + port;
			// As with the tracker, each call resets the HUB's counters on its side.
			HUBSystemStatisticsProvider provider = RegistryHub.getSystemStatisticsProvider(
			    "HUBSystemStatisticsProvider", url, LUIMain.getSSLFactoryProvider());
			if (provider != null) {
				// get HUB statistics and reset them on the server side
				ZHUBSystemStatistics zHUBStatistics = provider.getAndResetSystemStatistics();

				// convert error values
				return new ZHUBSystemStatistics(
    		    	convertHUBErrorValues(zHUBStatistics.mUsedDiskSpace),
    		    	convertHUBErrorValues(zHUBStatistics.mFreeDiskSpace),
    		    	convertHUBErrorValues(zHUBStatistics.mDurationOfLastBackup),
    		    	convertHUBErrorValues(zHUBStatistics.mRequestCount),
    		    	convertHUBErrorValues(zHUBStatistics.mSumOfResponseTimes));
			}
				LUIMain.sLogger.logAndNotify("Unable to get HUB statistics:\r\n" +
			        "HUBSystemStatisticsProvider not found at host " + url + ".");
		}
		catch (ZXObjectStoreException | RemoteException e) {
		        LUIMain.sLogger.logAndNotify("Unable to get HUB statistics:\r\n" + Util.getStackTrace(e));
	    }
		
	    // an error occured returning a ZHUBSystemStatistics object filled with -1
		return new ZHUBSystemStatistics(-1, -1, -1, -1, -1);
	}
	
	/**
	 * Every input comes back unchanged, whether it is an error code or not.
	 */
	private static long convertHUBErrorValues(long statisticsValue) {
		// error values -1, -3 and -2 are passed on unchanged
		if (statisticsValue == -1)
			return -1;
		if (statisticsValue == -3)
			return -3;
		if (statisticsValue == -2)
			return -2;
    	return statisticsValue;
	}

	
//
// NESTED CLASS
//
	
	/**
	 * This helper class collects statistics
	 * about requests on a per LUI or a per LIST basis.
	 * 
	 * Two kinds of request statistics are collected.
	 * <ul>
	 * <li> Total statistics cumulate over the whole lifetime of the thread and thus over LUI server restart.
	 *      They do not get reset and are used for calculating the response time
     *		above which a request is counted as an outlier.
     * </li>
	 * <li> Period statistics cover only the requests since the last system statistics update.
	 *      They get reset each time a set of system statistics gets writen into the database
	 *      and are used to determine the average response times.
     * </li>
     * </ul>
	 * Each set consists of the number of requests
	 * and the sum of their response times.
	 * This represents the minimum of information necessary
	 * to calculate the average response time of requests.
	 *  
	 */
	protected static class RequestStatistics {

		private final LUIReg.Entry mRegEntry; // LUIReg.Entry.REQUEST_STATISTICS_LUI or LUIReg.Entry.REQUEST_STATISTICS_LIST
		
		private long mSystemTimerResolution;
		/**
		 * Stays 0 until init sets it.
		 */
		private long mOutlierResponseTime; // response times exceeding this value are taken as outliers

		private long mPeriodRequestCount;        // LUI or LIST requests since last system statistics update
		private long mPeriodSumOfResponseTimes;  // sum of LUI or LIST response times since last system statistics update

		private long mTotalRequestCount;        // total LUI or LIST requests independent from system statistics updates
		private long mTotalSumOfResponseTimes;  // total sum of LUI or LIST response times independent from system statistics updates
		
		/**
		 * Period values are restored too, so requests counted before a restart appear in the next
		 * stored row. Without a registry entry everything starts at 0.
		 */
		private RequestStatistics(LUIReg.Entry regEntry) throws ZXObjectStoreException {
			// initialize request statistics

			LUIReg reg = LUIMain.getRegistry();
			mRegEntry = regEntry;
			ZRequestStatistics zRequestStatistics =
	            (ZRequestStatistics) reg.get(LUIReg.Key.REQUEST_STATISTICS, regEntry);
	        if (zRequestStatistics != null) {
	        	mPeriodRequestCount = zRequestStatistics.mRequestCount;
	        	mPeriodSumOfResponseTimes = zRequestStatistics.mSumOfResponseTimes;
	        	mTotalRequestCount = zRequestStatistics.mTotalRequestCount;
	        	mTotalSumOfResponseTimes = zRequestStatistics.mTotalSumOfResponseTimes;
	        }
		}
		
		/**
		 * Outliers, strictly above the limit, are dropped from both counts rather than clipped. A
		 * response time of 0 is checked against the limit first and then counted as one timer
		 * resolution.
		 */
		private synchronized void addRequest(long responseTime) {
			// drop outliers
			if (responseTime > mOutlierResponseTime)
				return;
			
			// count response times of 0 as the system timer resolution
			if (responseTime == 0)
				responseTime = mSystemTimerResolution;

			// add request to period statistics
			mPeriodRequestCount++;
			mPeriodSumOfResponseTimes += responseTime;
			
			// add request to total statistics
			mTotalRequestCount++;
			// The limit then becomes OUTLIER_FACTOR times the total mean, multiplying before
			// dividing. Sum 25 over 4 requests gives 10*25/4 = 62, where dividing first would give
			// 60.
			mTotalSumOfResponseTimes += responseTime;

			// determine new outlier time
			mOutlierResponseTime = OUTLIER_FACTOR * mTotalSumOfResponseTimes / mTotalRequestCount;
		}
		
		/**
		 * Before any recorded request the limit is 10 times the timer resolution, e.g. 150 for a
		 * resolution of 15. Otherwise it is 10 times the mean of the restored totals.
		 */
		private synchronized void init(long systemTimerResolution) {
			mSystemTimerResolution = systemTimerResolution;
			// use OUTLIER_FACTOR times the system timer resolution
			// if no requests have been recorded yet
			if (mTotalRequestCount == 0)
				mOutlierResponseTime = OUTLIER_FACTOR * mSystemTimerResolution;
			else
				mOutlierResponseTime = OUTLIER_FACTOR * mTotalSumOfResponseTimes / mTotalRequestCount;
				
		}

		/**
         * Returns a ZRequestStatistics object with the period and total statistics
		 * and resets the period statistics.
         */
		private synchronized ZRequestStatistics getAndResetRequestStatistics()
			throws ZXObjectStoreException {
			// Totals go into the snapshot but are never reset. store() then persists the zeroed
			// period values together with them.
			ZRequestStatistics zRequestStatistics =
				new ZRequestStatistics(mPeriodRequestCount, mPeriodSumOfResponseTimes,
                    mTotalRequestCount, mTotalSumOfResponseTimes);
            mPeriodRequestCount = 0;
            mPeriodSumOfResponseTimes = 0;
            store();
            return zRequestStatistics;
		}

        /**
         * This is synchronized on the instance, so it nests inside getAndResetRequestStatistics
         * and excludes addRequest while writing.
         */
        private synchronized void store()
        	throws ZXObjectStoreException {
        	try {
        		LUIMain.GATEKEEPER.enter();
        		// store new request statistics
				LUIMain.getRegistry().put(LUIReg.Key.REQUEST_STATISTICS, mRegEntry,
                    new ZRequestStatistics(mPeriodRequestCount, mPeriodSumOfResponseTimes,
                    mTotalRequestCount, mTotalSumOfResponseTimes));
        	}
        	finally {
        		LUIMain.GATEKEEPER.exit();
        	}
        }
	}
}
