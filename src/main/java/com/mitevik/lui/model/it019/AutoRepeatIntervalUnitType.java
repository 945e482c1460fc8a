/*
 * Defines five named repeat-interval units, each pairing a ChronoUnit with a bundle key and looked
 * up by name through BaseType. A static list orders them from minutes to months, and values(),
 * values(minUnit) and compareTo all derive their results from positions in that list.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoRepeatIntervalUnitType
		extends BaseType
		implements Comparable<AutoRepeatIntervalUnitType>
{
	static final long serialVersionUID = 9168347508941984440L;

	public static final AutoRepeatIntervalUnitType MINUTES
			= new AutoRepeatIntervalUnitType("minutes",ChronoUnit.MINUTES,"scheduleSending.msg.repeatDelayUnitMinutes");
	public static final AutoRepeatIntervalUnitType HOURS
			= new AutoRepeatIntervalUnitType("hours",ChronoUnit.HOURS,"scheduleSending.msg.repeatDelayUnitHours");
	public static final AutoRepeatIntervalUnitType DAYS
			= new AutoRepeatIntervalUnitType("days",ChronoUnit.DAYS,"scheduleSending.msg.repeatDelayUnitDays");
	public static final AutoRepeatIntervalUnitType WEEKS
			= new AutoRepeatIntervalUnitType("weeks",ChronoUnit.WEEKS,"scheduleSending.msg.repeatDelayUnitWeeks");
	public static final AutoRepeatIntervalUnitType MONTHS
			= new AutoRepeatIntervalUnitType("months",ChronoUnit.MONTHS,"scheduleSending.msg.repeatDelayUnitMonths");

	private static final java.util.List<AutoRepeatIntervalUnitType> ASCENDING_UNIT_LIST;

	// configure ascending unit list
	static
	{
		// This runs after the five constants above are created, so the list holds no nulls, and
		// its order is the ranking used below.
		ASCENDING_UNIT_LIST = Arrays.asList(MINUTES,HOURS,DAYS,WEEKS,MONTHS);
	}

	/**
	 * Transient, so default serialization does not write these two fields.
	 */
	@NotNull
	public final transient ChronoUnit mChronoUnit;
	@NotNull
	public final transient String mBundleKey;

	private AutoRepeatIntervalUnitType(
			@NotNull String name,@NotNull
			ChronoUnit chronoUnit,@NotNull String bundleKey)
	{
		super(name);
		mChronoUnit = chronoUnit;
		mBundleKey = bundleKey;
	}

	/**
	 * Returns the value matching the specified name or <code>null</code>.
	 */
	@Nullable
	public static AutoRepeatIntervalUnitType getTypeByName(
			@Nullable String name)
	{
		return (AutoRepeatIntervalUnitType)getTypeByName(AutoRepeatIntervalUnitType.class,name);
	}

	@NotNull
	public static List<AutoRepeatIntervalUnitType> values()
	{
		// Returns a new copy, so a caller who changes it leaves the shared order intact.
		return new ArrayList<AutoRepeatIntervalUnitType>(ASCENDING_UNIT_LIST);
	}

	@NotNull
	public static List<AutoRepeatIntervalUnitType> values(
			@NotNull
	AutoRepeatIntervalUnitType minUnit)
	{
		// Returns a view of the shared list from minUnit upward; for example, DAYS gives DAYS,
		// WEEKS, MONTHS. A unit not in the list has index -1, and subList then throws.
		return ASCENDING_UNIT_LIST.subList(ASCENDING_UNIT_LIST.indexOf(minUnit),ASCENDING_UNIT_LIST.size());
	}

	@Override
	public int compareTo(
			@NotNull AutoRepeatIntervalUnitType other)
	{
		// Compares list positions; for example, HOURS (1) against WEEKS (3) gives a negative
		// result.
		return Integer.compare(ASCENDING_UNIT_LIST.indexOf(this),ASCENDING_UNIT_LIST.indexOf(other));
	}
}
