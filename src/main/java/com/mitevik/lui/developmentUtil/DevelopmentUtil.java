/*
 * Development-only hooks. Some read static fields of optional fake-data generator classes by
 * reflection, so those classes need not be on the classpath. Others rethrow or log JSP errors, and
 * one gives copied auto-repeat chains new IDs. Outside the development environment, each method
 * returns its default input unchanged or true and does no other work. A missing class or field, or
 * an inaccessible one, falls back silently to that default.
 */
package com.mitevik.lui.developmentUtil;

import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.model.it019.MailJob;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class DevelopmentUtil {

	private DevelopmentUtil() {
	}

	/**
	 * Returns the generator's static activity flag, or false outside development or when the class
	 * or field cannot be read.
	 */
	public static boolean isFakeSampleDataGenerationActive() {
		if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
			try {
				Class <?> fakeClass = Class.forName("com.mitevik.lui.developmentUtil.fake.FakeSampleDataGenerator");
				Field field = fakeClass.getDeclaredField("sSampleDataGenerationActive");
				return (boolean) field.get(null);
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns defaultSendDate unless the job's ID equals the generator's last generated job ID. In
	 * that case the first six characters are read as yyMMdd and the result is that day plus 14
	 * days at 12:00. A ParseException also falls back to the default.
	 */
	public static Date getFakeSampleDataGenerationSendDate (Date defaultSendDate, MailJob mailJob) {
		Date date = defaultSendDate;
		if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
			try {
				Class <?> fakeClass = Class.forName("com.mitevik.lui.developmentUtil.fake.FakeSampleDataGenerator");
				Field field = fakeClass.getDeclaredField("sLastGeneratedJobID");
				String jobIDField = ((String) field.get(null));
				if (mailJob.getmID().equals(jobIDField)) {

					// Explode the JobID to define a date
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
					Date explodedJobIDDate = dateFormat.parse(jobIDField.substring(0, 6));

					GregorianCalendar gCal = new GregorianCalendar();
					gCal.setTimeInMillis(explodedJobIDDate.getTime());
					// The parsed date is midnight of that day, so adding 12 hours gives noon.
					gCal.add(GregorianCalendar.DAY_OF_YEAR, 14);
					gCal.add(GregorianCalendar.HOUR_OF_DAY, 12);
					date = new Date(gCal.getTimeInMillis());
				}
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | ParseException e) {
			}
		}
		return date;
	}

	/**
	 * Gated on the generator flag rather than the development check alone; when active, it
	 * replaces the recipient's time with the value last recorded by the tracking-events generator.
	 */
	public static long getFakeSampleDataGenerationUnsubscribeTime (long recipientUnsubscribeTime) {
		long time = recipientUnsubscribeTime;
		if (isFakeSampleDataGenerationActive()) {
			try {
				Class<?> fakeClass = Class.forName("com.mitevik.lui.developmentUtil.fake.FakeTrackingEventsGenerator");
				Field field = fakeClass.getDeclaredField("sLastGeneratedUnsubscribeTime");
				time = (long) field.get(null);
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			}
		}
		return time;
	}

	/**
	 * In development the throwable is rethrown to the caller; elsewhere it is swallowed.
	 */
	public static boolean throwJSPErrorException(Throwable t) throws Throwable {
		if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
			// During development, rethrow so the error reaches the container
			throw t;
		}
		//the true is unimportant;
		//the return is just to make
		//the compiler happy
		//in the calling code
		return true;
	}
	
	/**
	 * The error is logged only in development; elsewhere it is dropped.
	 */
	public static boolean logJSPErrorException(Throwable t, String location) {
		if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
			LUIMain.sLogger.log("Error encountered during developement, while accessing page " + location + ". Error was: " + Util.getStackTrace(t));
		}
		//the true is unimportant;
		//the return is just to make
		//the calling code shorter
		return true;
	}

	/**
	 * Maps each distinct old chain ID to the instance ID plus the text after its last underscore.
	 * It rewrites every job's chain ID and then the table rows. Any exception skips the commit and
	 * is swallowed, and the method returns true in all cases.
	 */
	public static boolean refreshChainIDs() {
		if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
			// Get new chain IDs to avoid having two instances with the same Chain ID, referencing each other
			try (Connection con = LUIMain.getMainDBConnection()) {

				// Get new chain IDs for each continuous base message
				Hashtable<String, String> chainIDs = new Hashtable<>();
				try (PreparedStatement pst = con.prepareStatement("select job_id, chain_id from " + AutoRepeatInfoTable.name())) {
					ResultSet rs = pst.executeQuery();
					while (rs.next()) {
						String oldChainID = rs.getString(2);
						// computeIfAbsent builds each new ID once, so jobs that shared an old
						// chain ID still share the new one.
						String newChainID = chainIDs.computeIfAbsent(oldChainID, k -> {
							// 20200611358_U_123_r0-d1--20200611_1_1234_U_5678_r0_d1 -> <instance>_d1
							return LUIMain.getInstanceID() + "_" + k.substring(k.lastIndexOf('_') + 1);
						});
						MailJob job = LUIMain.getJobCache().getJob(rs.getString(1));
						job.setmAutoRepeatChainID(newChainID);
						job.store();
					}
				}

				// Refresh all continuous mail messages with new Chain IDs
				try (PreparedStatement pst = con.prepareStatement("update " + AutoRepeatInfoTable.name() + " set chain_id = ? where chain_id = ?")) {
					// One update runs per distinct old chain ID, covering every row that carried
					// it.
					for (Enumeration<String> e = chainIDs.keys(); e.hasMoreElements();) {
						String oldChainID = e.nextElement();
						pst.setString(1, chainIDs.get(oldChainID));
						pst.setString(2, oldChainID);
						pst.executeUpdate();
					}
				}

				con.commit();
			} catch (Exception e) {
			}
		}
		return true;
	}
}
