/*
 * Implements a java.util.TimeZone with a fixed raw offset whose daylight time is a list of
 * explicit periods, not a recurring rule. inDaylightTime checks a date against each stored period.
 * toZoneId turns the periods into java.time transitions, builds ZoneRules from them and registers
 * those rules under a generated ID through a ZoneRulesProvider. A static map lets equal rule sets
 * share one ID across instances. The ZoneId is cached on the first call, so periods added or
 * offsets changed later do not reach it.
 */
package com.mitevik.lib.util;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneRulesException;
import java.time.zone.ZoneRulesProvider;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TimeZone;

public class SimpleDSTAwareTimeZone extends TimeZone {

	private static final long serialVersionUID = -5767250104896076685L;

	/**
	 * Raw offset of this timezone
	 */
	private int mRawOffset;
	
	/**
	 * DST periods of this timezone
	 */
	private LinkedList<DSTPeriod> mDSTPeriods;
	
	/**
	 * Cached ZoneId equivalent of this timezone
	 */
	private transient ZoneId mZoneId;


	/**
	 * Creates new object with given raw offset and ID; DST periods are added via addDSTPeriod.
	 */
	public SimpleDSTAwareTimeZone(int raw_offset, String id) {
		mRawOffset = raw_offset;
		setID(id);
		mDSTPeriods = new LinkedList<DSTPeriod>();
	}


	/**
	 * Months are zero-based as in GregorianCalendar and times are local standard time; each period
	 * is shifted to UTC with the raw offset current at the moment it is added.
	 */
	public void addDSTPeriod(int fromYear, int fromMonth, int fromDay, int fromHour, int toYear, int toMonth, int toDay, int toHour) {
		mDSTPeriods.add(new DSTPeriod(fromYear, fromMonth, fromDay, fromHour, toYear, toMonth, toDay, toHour));
	}

	
	@Override
	public int getOffset(int era, int year, int month, int day, int dayOfWeek, int millis) {
		throw new UnsupportedOperationException();
	}


	@Override
	public void setRawOffset(int offsetMillis) {
		mRawOffset = offsetMillis;
	}

	
	@Override
	public int getRawOffset() {
		return mRawOffset;
	}

	
	@Override
	public boolean useDaylightTime() {
		// Returns true even with no periods, so the inherited getDSTSavings yields one hour, which
		// toZoneId adds to the raw offset.
		return true;
	}

	
	@Override
	public boolean inDaylightTime(Date date) {
		// A GMT calendar matches the UTC instants stored in DSTPeriod.
		GregorianCalendar c = new GregorianCalendar(GMT_TIMEZONE); 
		c.setTime(date);
		
		for (DSTPeriod dstPeriod : mDSTPeriods) {
			if (dstPeriod.contains(c)) {
				return true;
			}
		}
		return false;
	}
	
	
	 public ZoneId toZoneId() {
		 if (mZoneId==null) {
			 ZoneOffset stdOffset = ZoneOffset.ofTotalSeconds(getRawOffset()/1000);
			 
			 if (mDSTPeriods.isEmpty()) {
				 mZoneId = ZoneId.ofOffset("UTC", stdOffset);
			 }
			 else {
				 ZoneOffset dstOffset = ZoneOffset.ofTotalSeconds((getRawOffset()+getDSTSavings())/1000);
				 LinkedList<ZoneOffsetTransition> transitionList = new LinkedList<ZoneOffsetTransition>();
				
				 DSTPeriod dstPeriod;
				 // Years are scanned from 2001 and the scan stops at the first year without a
				 // period starting in it.
				 int year = 2001;
				 while ((dstPeriod = getDSTPeriodForYear(year++))!=null) {
					 // mFrom is one millisecond before the start, and the seconds field drops the
					 // milliseconds, so adding 1 s plus the standard offset gives the local
					 // standard time before the change. Example at +1h with a start at 02:00:
					 // mFrom is 00:59:59.999 UTC, which becomes 02:00:00.
					 transitionList.add(ZoneOffsetTransition.of(LocalDateTime.of(dstPeriod.mFrom.get(Calendar.YEAR), dstPeriod.mFrom.get(Calendar.MONTH)+1, dstPeriod.mFrom.get(Calendar.DAY_OF_MONTH), dstPeriod.mFrom.get(Calendar.HOUR_OF_DAY), dstPeriod.mFrom.get(Calendar.MINUTE), dstPeriod.mFrom.get(Calendar.SECOND)).plusSeconds(1L+stdOffset.getTotalSeconds()), stdOffset, dstOffset));
					 // The transition time is local time in the offset before the change, here
					 // daylight time. Example at +1h with an end at 03:00 standard: mTo is 02:00
					 // UTC, and adding 2 h gives 04:00.
					 transitionList.add(ZoneOffsetTransition.of(LocalDateTime.of(dstPeriod.mTo.get(Calendar.YEAR), dstPeriod.mTo.get(Calendar.MONTH)+1, dstPeriod.mTo.get(Calendar.DAY_OF_MONTH), dstPeriod.mTo.get(Calendar.HOUR_OF_DAY), dstPeriod.mTo.get(Calendar.MINUTE), dstPeriod.mTo.get(Calendar.SECOND)).plusSeconds(dstOffset.getTotalSeconds()), dstOffset, stdOffset));
				 }
				 
				 // There are no standard-offset changes and no recurring rules, so after the last
				 // transition the offset stays standard.
				 final ZoneRules zr = ZoneRules.of(stdOffset, stdOffset, new LinkedList<ZoneOffsetTransition>(), transitionList, new LinkedList<ZoneOffsetTransitionRule>());
				 String generatedZoneID;
				 // ZoneRules defines equals, so equal rules reuse one ID and that ID is registered
				 // only once. The lock also guards the suffix counter.
				 synchronized (sUserZones) {
				 generatedZoneID = sUserZones.get(zr);
				 if (generatedZoneID==null) {
					 final String newZoneID = generatedZoneID = "LMAUserZone"+(sNextUserZoneIDSuffix++);
					 sUserZones.put(zr, newZoneID);
					 ZoneRulesProvider.registerProvider(new ZoneRulesProvider() {

							@Override
							protected Set<String> provideZoneIds() {
								return Collections.singleton(newZoneID);
							}

							@Override
							protected ZoneRules provideRules(String id, boolean forCaching) {
								if (!newZoneID.equals(id)) {
									throw new ZoneRulesException("Invalid zone ID: "+id);
								}
								return zr;
							}

							@Override
							protected NavigableMap<String, ZoneRules> provideVersions(String zoneId) {
								return null;
							}
						});
				 }
				 }
				 // Resolves through the provider registered above.
				 mZoneId = ZoneId.of(generatedZoneID);
			 }
		 }
		
		return mZoneId;
	}
	
	
	/**
	 * Returns the first period in insertion order whose start, in UTC, falls in the given year.
	 */
	private DSTPeriod getDSTPeriodForYear(int year) {
		for (DSTPeriod dstPeriod : mDSTPeriods) {
			if (dstPeriod.mFrom.get(Calendar.YEAR)==year) {
				return dstPeriod;
			}
		}
		return null;
	}
	

	private class DSTPeriod implements Serializable {
		private static final long serialVersionUID = 3251620034974485832L;
		
		private final GregorianCalendar mFrom;		// millisecond before the DST period starts (exclusive bound)
		private final GregorianCalendar mTo;		// end of DST period (exclusive bound)
	
		
		/**
		 * The constructor parameters are the same as for the GregorianCalendar class
		 * and are given in local standard time.
		 */
		private DSTPeriod(int fromYear, int fromMonth, int fromDay, int fromHour, int toYear, int toMonth, int toDay, int toHour) {
			mFrom = new GregorianCalendar(GMT_TIMEZONE);
			mFrom.clear();
			mFrom.set(fromYear, fromMonth, fromDay, fromHour, 0);
			// The extra -1 ms lets the strict before() in contains include the exact start
			// instant. mTo has no such shift, so its instant is excluded.
			mFrom.add(Calendar.MILLISECOND, -mRawOffset-1);					// the local time is shifted to the UTC time, therefore the offset must be subtracted
			mTo = new GregorianCalendar(GMT_TIMEZONE);
			mTo.clear();
			mTo.set(toYear, toMonth, toDay, toHour, 0);
			mTo.add(Calendar.MILLISECOND, -mRawOffset);							// the local time is shifted to the UTC time, therefore the offset must be subtracted
		 }

		
		public boolean contains(GregorianCalendar c) {
			return (mFrom.before(c) && mTo.after(c));
		}
	}
	
	
	/**
	 * Maps each registered ZoneRules to its generated ID, across all instances.
	 */
	private static HashMap<ZoneRules, String> sUserZones = new HashMap<ZoneRules, String>();
	private static int sNextUserZoneIDSuffix;

	protected static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");
}
