package com.mitevik.lib.backup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Daily schedule for a backup together with its wait and retry settings.
 */
public class BackupSchedule{
    private GregorianCalendar mBackupTime;
    private long mMaxWaitTime;
    private int mMaxRepeatsUntilAbort;
    private long mWaitUntilNextRepeat;

    /**
     *
     * @param	backupTime
     *            Time the backup will happen every day, given as HH:mm (24h), such as 23:15.
     * @param	maxWaitTime
     *            Maximum time to wait for the backup.
     * @param	maxRepeatsUntilAbort
     *            Maximum attempts to start the backup before it is given up. Must be greater than 0.
     * @param	waitUntilNextRepeat
     *            Time to wait until the next attempt, in case the start of the backup failed.
     */
    public BackupSchedule(String backupTime, long maxWaitTime,
        int maxRepeatsUntilAbort, long waitUntilNextRepeat) throws ParseException {
        // Assertions are checked only when enabled with -ea. Otherwise a value of 0 or less is
        // stored unchanged.
        assert maxRepeatsUntilAbort > 0: "illegal zero backup repeats";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        mBackupTime = new GregorianCalendar();
        // Only hour and minute of the parsed time are used later, and its date part is ignored.
        mBackupTime.setTime(sdf.parse(backupTime));

        mMaxWaitTime = maxWaitTime;
        mMaxRepeatsUntilAbort = maxRepeatsUntilAbort;
        mWaitUntilNextRepeat = waitUntilNextRepeat;
    }

    /**
     * @return	the time in milliseconds from now until the next scheduled backup.
     */
    public long getWaitTimeUntilNext()
    {
        // Starts from the current date and time, so the first candidate is today's backup time.
        GregorianCalendar backup = new GregorianCalendar();
        backup.set(Calendar.HOUR_OF_DAY, mBackupTime.get(Calendar.HOUR_OF_DAY));
        backup.set(Calendar.MINUTE, mBackupTime.get(Calendar.MINUTE));
        backup.clear(Calendar.SECOND);
        backup.clear(Calendar.MILLISECOND);
        long waitTime;
        do
        {
            waitTime = backup.getTimeInMillis() - System.currentTimeMillis();
            // Example: at 23:30 with backup time 23:15, the first pass gives -15 minutes, and the
            // second gives tomorrow 23:15, a wait of 23h45m. A backup time equal to now counts as
            // past.
            backup.add(Calendar.DAY_OF_YEAR, 1); //try today's backup time first, then the following days
        }
        while (waitTime <= 0); //until the backup time lies in the future

        return waitTime;
    }

    public long getmMaxWaitTime() {
        return mMaxWaitTime;
    }

    public int getmMaxRepeatsUntilAbort() {
        return mMaxRepeatsUntilAbort;
    }

    public long getmWaitUntilNextRepeat() {
        return mWaitUntilNextRepeat;
    }
}
