package com.mitevik.lib.logging;

import com.mitevik.lib.io.ExFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * This handler writes log files per day, week, month or year.
 */
public class TimePeriodFileHandler extends StreamHandler  {
    
    /**
     * Possible time periods
     */
    public enum TimePeriod {
        YEARLY, MONTHLY, WEEKLY, DAILY
    }
    
    // Instance variables.
    /**
     * Folder where the log files are stored
     */
    private File mLogFolder;
    /**
     * Log file name prefix
     */
    private String mNamePrefix;
    /**
     * Log file name suffix (with extension)
     */
    private String mNameSuffix;
    /**
     * Local day index of the last write. -1 makes the first publish run the period check.
     */
    private long mLastWriteLocalDay = -1;
    /**
     * Date of log file creation/last write
     */
    private GregorianCalendar mLastLogCreatedDay;
    /**
     * Log file date format
     */
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final int MILLIS_PER_HOUR = 60 * 60 * 1000;
    private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    /**
     * 604,800,000 ms still fits in an int.
     */
    private static final int MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;

    // Daylight saving offset used to compute the local day of a write;
    // it is recomputed once the next midnight after a DST change has passed.
    private int mDaylightOffset;
    /**
     * -1 when the zone has no daylight saving. Then every publish takes the recompute branch.
     */
    private long mNextMidnightAfterDSTChange;
    /**
     * Read once when the class loads; later changes to the default time zone are not seen.
     */
    private static final int RAW_TIMEZONE_OFFSET = new GregorianCalendar().getTimeZone().getRawOffset();
    /**
     * If not null, each new log file will contain these lines at the start of file
     */
    private String[] mNewLogIntroMessages;
    /**
     * Any exception which occurred during <code>publish(LogRecord)</code> call 
     */
    private Exception mException;
    /**
     * Selected time period.
     */
    private final TimePeriod mTimePeriod;

	public static final Level ALWAYS = new AlwaysLevel();
	
	public static class AlwaysLevel extends Level {

		private AlwaysLevel() {
			// One below OFF, so records at this level pass every level threshold except OFF.
			super("ALWAYS", Level.OFF.intValue() - 1);
		}
		
	}
	    
	/**
     * Create a <tt>TimePeriodFileHandler</tt> for the specified time period,
     * without a log folder, name prefix or name suffix.
     * 
	 * @param timePeriod the time period for logging
     * @param formatterConfig the configuration passed to the formatter
	 * @throws IOException if there are IO problems opening the files.
	 */
	public TimePeriodFileHandler(TimePeriod timePeriod, String formatterConfig) throws IOException {
		// Checked only when assertions are enabled.
		assert timePeriod != null : "Time period may not be null";
        mTimePeriod = timePeriod;
		// Runs before openFile, so intro records are written with the formatter and encoding
		// already set.
		configure(formatterConfig);
        // The offset and next change time must be set before the first publish computes a day.
        mDaylightOffset = isNowInDaylightTime() ? MILLIS_PER_HOUR : 0;
        mNextMidnightAfterDSTChange = getNextMidnightAfterDSTChange();
		// mLogFolder is null here, so the file name is resolved against the working directory. The
		// name is the date alone.
		mNamePrefix = "";
		mNameSuffix = "";
		openFile(false);
	}

	/**
     * Create a <tt>TimePeriodFileHandler</tt> for the specified time period.
     * 
	 * @param timePeriod the time period for logging
     * @param logFolderPath the path of folder where log file will be stored
	 * @param namePrefix the prefix for all log file names
	 * @param nameSuffix the suffix to append at the end of log file names
	 * @param newLogIntroMessages collection of messages to display at the start of the newly created file
	 * @param formatterConfig the configuration passed to the formatter
	 * @throws IOException if there are IO problems opening the files.
	 */
	public TimePeriodFileHandler(TimePeriod timePeriod, String logFolderPath, String namePrefix, String nameSuffix, String[] newLogIntroMessages, String formatterConfig) throws IOException {
	    assert timePeriod != null : "Time period may not be null";
	    mTimePeriod = timePeriod;
	    configure(formatterConfig);
	    mLogFolder = new File(logFolderPath);
	    if (!mLogFolder.exists()) {
	        if (!mLogFolder.mkdirs()) {
	            throw new IOException("Could not create log folder " + logFolderPath);
	        }
	    } else if (!mLogFolder.isDirectory()) {
	        throw new IllegalArgumentException(logFolderPath + " is not a valid log folder");
	    }
	    mNamePrefix = namePrefix;
        mNameSuffix = nameSuffix;
        mDaylightOffset = isNowInDaylightTime() ? MILLIS_PER_HOUR : 0;
        mNextMidnightAfterDSTChange = getNextMidnightAfterDSTChange();
	    mNewLogIntroMessages = newLogIntroMessages;
	    // The intro messages are assigned before openFile, so a newly created first file receives
	    // them.
	    openFile(false);
	}

    /**
     * Configures log file.
     * @param formatterConfig the configuration passed to the formatter
     */
    private void configure(String formatterConfig) {
        setLevel(Level.ALL);
        setFilter(null);
        setFormatter(new MiteVikTextFormatter(formatterConfig));
        try {
            // Refer to StreamHandler.setEncoding's javadoc.
            setEncoding("UTF-8");
        } catch (Exception ex) {
            try {
                // Falls back to the platform default encoding; a failure there is ignored.
                setEncoding(null);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Sets stream handler's output to file
     * @param file the log file
	 * @throws FileNotFoundException if the file cannot be opened
     */
	private void writeToFile(File file) throws FileNotFoundException {
		// Opens in append mode, so reopening a file within its period continues it.
		// StreamHandler.setOutputStream flushes and closes the previous stream.
		setOutputStream(new BufferedOutputStream(new ExFileOutputStream(file.getAbsolutePath(), true)));
	}

	/**
	 * Will open an existing file if today is marked for it.
	 * Or will create a new one.
	 * @param forceToday if <tt>false</tt>, will try to search for latest available opened within the current
	 * time period. If <tt>true</tt>, will force to create/open file for the current day
	 * @throws IOException if an exception was recorded while publishing
	 */
    private void openFile(boolean forceToday) throws IOException {
        File file;
        // Calls from publish start a new period with today's file. At startup a non-daily period
        // first looks for the latest existing file of the period.
        if (forceToday || mTimePeriod == TimePeriod.DAILY) {
            GregorianCalendar gc = new GregorianCalendar();
            file = getLogFileByDate(gc);
        } else {
            file = getLatestLogFileInPeriod();
        }
        // Checked before opening, because opening in append mode creates the file.
        boolean fileExists = file.exists();
        writeToFile(file);
        if (!fileExists) {
            // new file was created
            if (mNewLogIntroMessages != null) {
                LogRecord logRecord;
                for (String msg : mNewLogIntroMessages) {
                    if (msg != null) {
                        logRecord = new LogRecord(Level.SEVERE, msg);
                        // Goes to super.publish, so the day check in publish is bypassed.
                        super.publish(logRecord);
                    }
                }
            }
        }
        // Rethrows an exception stored by an earlier publish. SecurityException is unchecked and
        // passes through unchanged.
        if (mException != null) {
            if (mException instanceof IOException) {
                throw (IOException)mException; 
            } else if (mException instanceof SecurityException) {
                throw (SecurityException)mException;
            } else {
                throw new IOException("Exception: " + mException);
            }
        }
    }
    
    /**
     * Returns number of days elapsed since current time period has been started  date
     * @param gc the current date
     * @return number of days elapsed since beginning of the current time period
     */
    private int daysSinceCurrentTimePeriodStarted(GregorianCalendar gc) {
        if (mTimePeriod == TimePeriod.YEARLY) {
            // The calendar fields are 1-based, so the 3rd of the month gives 2 days back.
            return gc.get(GregorianCalendar.DAY_OF_YEAR) - 1;
        } else if (mTimePeriod == TimePeriod.MONTHLY) {
            return gc.get(GregorianCalendar.DAY_OF_MONTH) - 1;
        } else if (mTimePeriod == TimePeriod.WEEKLY) {
            // the week starts on Monday or on Sunday, depending on the locale
            int currDay = gc.get(Calendar.DAY_OF_WEEK);
            switch (currDay)
            {
                // Example: a Sunday gives 6 when the locale starts weeks on Monday, and 0
                // otherwise.
                case Calendar.MONDAY:    return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 0 : 1;
                case Calendar.TUESDAY:   return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 2;
                case Calendar.WEDNESDAY: return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 2 : 3;
                case Calendar.THURSDAY:  return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 3 : 4;
                case Calendar.FRIDAY:    return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 4 : 5;
                case Calendar.SATURDAY:  return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 5 : 6;
                case Calendar.SUNDAY:    return gc.getFirstDayOfWeek() == Calendar.MONDAY ? 6 : 0;
                default: return 0; // should NOT happen
            }
        } else {
            // DAILY looks only at today.
            return 0;
        }
    }
	
	private File getLogFileByDate(GregorianCalendar date) {
        // The calendar object itself is stored, not a copy, so later changes to it move the
        // recorded date.
        mLastLogCreatedDay = date;
        return new File(mLogFolder, mNamePrefix + (new SimpleDateFormat(DATE_FORMAT).format(date.getTime())) + mNameSuffix);
	}

	/**
	 * Gets logfile for the latest available date within the current time period
	 * @return the log <tt>File</tt> to write to
	 */
	private File getLatestLogFileInPeriod() {
        GregorianCalendar gc = new GregorianCalendar();
        // iterate on a copy, gc stays at the current date
        GregorianCalendar iter = (GregorianCalendar)gc.clone();
        int daysSinceCurrentTimePeriodStarted = daysSinceCurrentTimePeriodStarted(gc);
        File file;
        // Tries today and then each earlier day back to the period start, daysSince + 1 candidates
        // in all.
        for (int i = daysSinceCurrentTimePeriodStarted; i >= 0; i--) {
            file = getLogFileByDate(iter);
            if (file.exists()) {
                mLastLogCreatedDay = iter; 
                return file;
            } else {
                iter.add(GregorianCalendar.DAY_OF_YEAR, -1);
            }
        }
        // With no file in the period, today's file is created.
        mLastLogCreatedDay = gc;
	    return getLogFileByDate(gc);
	}

	/**
	 * Write a log record.
	 *
	 * @param record	the log record to write
	 */
	@Override
	public synchronized void publish(LogRecord record) {
	    if (!isLoggable(record)) {
	        return;
	    }
		long now = System.currentTimeMillis();
		// add the offset for the time zone
		long millis = now + RAW_TIMEZONE_OFFSET + mDaylightOffset; 
		// The daylight offset is always taken as a whole hour.
		if (millis > mNextMidnightAfterDSTChange) {
			// daylight time has changed since last write
			mNextMidnightAfterDSTChange = getNextMidnightAfterDSTChange();
			mDaylightOffset = isNowInDaylightTime() ? MILLIS_PER_HOUR : 0;
			// add the offset for the time zone once again
			millis = now + RAW_TIMEZONE_OFFSET + mDaylightOffset; 
		}
		long day = millis / MILLIS_PER_DAY;
		// The day only moves forward; after the clock is set back, no file is reopened.
		if (day > mLastWriteLocalDay) {
			// new day
			if (isNewTimePeriod()) {
			    try {
			        openFile(true);
			    } catch (IOException ex) {
			        // The record still goes to the old stream; the error is rethrown by the next
			        // openFile.
			        mException = ex;
			    }
			}
			mLastWriteLocalDay = day;
		}		
        super.publish(record);
        // Flushed after every record, so each line reaches the file at once.
        flush();
    }
	
	/**
	 * Checks whether a new file must be created for current time period
	 * @return <code>true</code> if new file must be created for current time period, otherwise <code>false</code>
	 */
	private boolean isNewTimePeriod() {
	    if (mTimePeriod == TimePeriod.DAILY) {
	        return true;
	    }
	    GregorianCalendar newGC = new GregorianCalendar();
	    if (mTimePeriod == TimePeriod.WEEKLY) {
	        // Also true after more than seven days, which catches the same week number in a later
	        // year.
	        return (
	           mLastLogCreatedDay.get(Calendar.WEEK_OF_YEAR) != 
	           newGC.get(Calendar.WEEK_OF_YEAR)
	        ) ||
	        (newGC.getTimeInMillis() - mLastLogCreatedDay.getTimeInMillis() > MILLIS_PER_WEEK); 
	    } else if (mTimePeriod == TimePeriod.MONTHLY) {
	        // The year is compared too, so the same month in the next year starts a new file.
	        return (
	           mLastLogCreatedDay.get(Calendar.MONTH) != 
	           newGC.get(Calendar.MONTH)
	        ) ||
	        (
	           mLastLogCreatedDay.get(Calendar.YEAR) != 
	           newGC.get(Calendar.YEAR)
	        );
	    } else {
	        // time period is yearly
	        return mLastLogCreatedDay.get(Calendar.YEAR) != 
	           newGC.get(Calendar.YEAR);
	    }
	}
	
	/**
	 * Returns true if the default time zone is in daylight saving time now.
	 * @see #getNextMidnightAfterDSTChange()
	 */
	private boolean isNowInDaylightTime() {
		GregorianCalendar gc = new GregorianCalendar();
		return gc.getTimeZone().inDaylightTime(gc.getTime());
	}
	
	/**
	 * Returns the start of the first day after the next daylight saving change,
	 * or -1 if the time zone does not use daylight saving time.
	 * @see #isNowInDaylightTime() 
	 */
	private long getNextMidnightAfterDSTChange() {
		GregorianCalendar gc = new GregorianCalendar();
		TimeZone tz = gc.getTimeZone();
		if (!tz.useDaylightTime()) {
			return -1;
		}
		boolean inDaylight = tz.inDaylightTime(gc.getTime());
		// Steps forward a day at a time until the daylight flag flips, then moves back to the
		// start of that day.
		do {
			gc.add(Calendar.DAY_OF_YEAR, 1);
		} while (inDaylight == tz.inDaylightTime(gc.getTime()));
		//extend to midnight
		gc.clear(Calendar.HOUR_OF_DAY);
		gc.clear(Calendar.MINUTE);
		gc.clear(Calendar.SECOND);
		gc.clear(Calendar.MILLISECOND); 
		return gc.getTimeInMillis();
	}

}
