/*
 * Holds the job list's per-column filter conditions together with the time zone and
 * first-day-of-week settings, and turns them into one SQL fragment by joining each condition's
 * clause with "and". Settings are stored in the registry under the session user's ref.
 * readFromRegistry falls back to new settings that take their time zone from the session. The copy
 * constructor clones each condition rather than sharing it.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.User;

import java.io.Serializable;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class JobListFilterSettings implements Serializable 
{
	private static final long serialVersionUID = -127378939247840961L;

	/**
	 * EnumMap iterates in JobListColumn declaration order, so getSQL emits clauses in that order
	 * whatever order filters were set in.
	 */
	private EnumMap<JobListColumn, SQLColumnValueComparisonCondition> mFilters = new EnumMap<JobListColumn, SQLColumnValueComparisonCondition>(JobListColumn.class);

	private String mTimeZoneId;
	private boolean mSundayFirstDayOfWeek;

	public JobListFilterSettings(String jobIdFilter, String timeZoneId, boolean sundayFirstDayOfWeek)
	{
		mTimeZoneId = timeZoneId;
		mSundayFirstDayOfWeek = sundayFirstDayOfWeek;

		// New settings start with exactly one entry: the ID column with a CONTAINS match on the
		// given text.
		JobListColumnValueComparisonCondition filter =
			new JobListColumnValueComparisonCondition(ColumnValueComparisonConditionBase.Type.STRING);
		filter.setComparisonOperator(ComparisonOperator.CONTAINS);
		filter.setComparisonOperand(jobIdFilter);

		mFilters.put(JobListColumn.ID, filter);
	}

	public JobListFilterSettings(String jobIdFilter)
	{
		// Defaults to GMT with Sunday as the first day of the week.
		this(jobIdFilter, "GMT", true);
	}

	public JobListFilterSettings(JobListFilterSettings orig)
	{
		for (Map.Entry<JobListColumn, SQLColumnValueComparisonCondition> entry : orig.mFilters.entrySet())
		{
			mFilters.put(entry.getKey(), entry.getValue().clone());
		}

		this.mTimeZoneId = orig.mTimeZoneId;
		this.mSundayFirstDayOfWeek = orig.mSundayFirstDayOfWeek;
	}

	/**
	 * No filter is added, so isEmpty is true and getSQL returns an empty string until filters are
	 * set.
	 */
	public JobListFilterSettings(HttpSession session)
	{
		applyTimeZoneSettings(session);
	}

	public void applyTimeZoneSettings(HttpSession session)
	{
		ZTimeZoneSettings tz = new ZTimeZoneSettings(session);
		mTimeZoneId = tz.mTimeZoneId;
		mSundayFirstDayOfWeek = tz.mSundayFirstDayOfWeek;
	}

	public String getTimeZoneId()
	{
		return mTimeZoneId;
	}

	public synchronized String getSQL() throws ParseException
	{
		StringBuilder sbSql = new StringBuilder();

		for (Map.Entry<JobListColumn, SQLColumnValueComparisonCondition> entry : mFilters.entrySet())
		{
			JobListColumn column = entry.getKey();
			// FOLDER has no database column and its default condition throws from getSQLClause;
			// skipping it before the separator check also avoids a dangling "and".
			if (column == JobListColumn.FOLDER)
			{
				continue;
			}

			// The separator goes only between clauses, so two filters give "clauseA and clauseB"
			// and a single filter gives just its clause.
			if (sbSql.length() > 0)
			{
				sbSql.append(" and ");
			}

			// The encoding is always ISO8859_1 here; the time zone and first weekday are passed
			// through to each condition unchanged.
			sbSql.append(entry.getValue().getSQLClause(column.mDatabaseColumnName,
				"ISO8859_1",
				mTimeZoneId,
				mSundayFirstDayOfWeek));
		}

		return sbSql.toString();
	}

	public SQLColumnValueComparisonCondition getFilterForColumn(JobListColumn column)
	{
		return mFilters.get(column);
	}

	/**
	 * A null filter removes the column, so getSQL omits it and, for FOLDER, isRecursive turns
	 * false.
	 */
	public void setFilterForColumn(JobListColumn column, SQLColumnValueComparisonCondition filter)
	{
		if (filter == null)
		{
			mFilters.remove(column);
		}
		else
		{
			mFilters.put(column, filter);
		}
	}

	/**
	 * A misusage of the JobListColumn.FOLDER filter for the "recursive" button.
	 */
	public boolean isRecursive()
	{
		return getFilterForColumn(JobListColumn.FOLDER) != null;
	}

	/**
	 * Reads by the ref of the User stored in the session; a missing entry yields new filterless
	 * settings with the session's time zone, so the result is never null.
	 */
	public static JobListFilterSettings readFromRegistry(HttpSession session) throws InternalServerException
	{
		Integer ref = ((User) session.getAttribute(User.SESSION_KEY)).getmRef();

		JobListFilterSettings filter;

		try
		{
			filter = (JobListFilterSettings) LUIMain.getRegistry().get(
					LUIReg.Key.JOB_LIST_FILTER,
					LUIReg.Entry.make(ref));
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to get job filter settings from registry", e);
		}

		if (filter == null)
		{
			filter = new JobListFilterSettings(session);
		}

		return filter;
	}

	public boolean isEmpty()
	{
		return mFilters.isEmpty();
	}

	/**
	 * Passes this instance to the registry under the same key that readFromRegistry reads.
	 */
	public synchronized void writeToRegistry(HttpSession session) throws InternalServerException
	{
		Integer ref = ((User) session.getAttribute(User.SESSION_KEY)).getmRef();

		try
		{
			LUIMain.getRegistry().put(
					LUIReg.Key.JOB_LIST_FILTER,
					LUIReg.Entry.make(ref),
					this);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to write job filter settings to registry");
		}
	}

	/**
	 * Compares only the filter maps; time zone and first weekday do not take part.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof JobListFilterSettings))
		{
			return false;
		}

		JobListFilterSettings o = (JobListFilterSettings) other;

		return Util.areObjectsEqual(mFilters, o.mFilters);
	}
}
