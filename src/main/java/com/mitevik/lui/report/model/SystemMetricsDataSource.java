/*
 * Describes one plotted series of a system-metrics report, bound to one system-statistics column,
 * its colour and a message key for its label. getDataSources builds the fixed set of series for a
 * report type, with the array position stored in each one. getValue reads that column from the
 * current result-set row and keeps a running maximum. initResults resets that maximum, so it
 * should be called before each new pass over rows. A hidden flag, seeded from a set of column
 * names, can be changed later; clone copies every field, including the current maximum.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.tables.SystemStatisticsTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

public class SystemMetricsDataSource
extends AdministrativeReportDataSource
{
	/**
	 * Zero-based position of this series in the array returned by getDataSources.
	 */
	public final int mIndex;
	
	/**
	 * This value is the identifier of a <code>SystemStatisticsTable.Col</code>
	 * enumeration value.
	 * 
	 */
	public final String mColumnNameOrAggregateAlias;
	
	
	// Constant
	private final JDBCPluginDataType mDataType;
	

	// Variable
	private boolean mHidden;
	/**
	 * Largest non-NULL value returned by getValue since the last initResults. It starts at 0.0, so
	 * only positive values ever raise it.
	 */
	private double mMaxIntervalResult;
	
	
	/**
	 * Copied from the column's mAggregateFunction.
	 */
	public final SystemStatisticsTable.Aggregate mAggregate;
	
	
	public SystemMetricsDataSource(
		int index,
		SystemMetricsReportType systemMetricsReportType,
		SystemStatisticsTable.Col column,
		UIColors.UIColorOpaque color,
		TreeSet<String> hiddenDataSources
	)
	{
		// The label key is the fixed prefix followed by the column's string form.
		super(
			systemMetricsReportType.mReportTarget,
			"reports/systemMetrics.msg.dataSource." + column,
			color,
			false
		);
		
		mIndex = index;
		// The enum constant name, for example "LUI_REQCNT" for Col.LUI_REQCNT. getValue uses it as
		// the result-set column label, and the hidden-set lookup below matches against it.
		mColumnNameOrAggregateAlias = column.name();
		mDataType = column.getDataType();
		// A null set leaves every series visible.
		mHidden = (hiddenDataSources != null && hiddenDataSources.contains(mColumnNameOrAggregateAlias));
		
		mAggregate = column.mAggregateFunction;
	}

	
	/**
	 * Backs clone(). The copy also takes over the running maximum and the hidden flag, and later
	 * changes to either object do not reach the other.
	 */
	private SystemMetricsDataSource(SystemMetricsDataSource other)
	{
		super(other);
		
		mIndex = other.mIndex;
		mColumnNameOrAggregateAlias = other.mColumnNameOrAggregateAlias;
		mDataType = other.mDataType;

		mHidden = other.mHidden;
		
		mMaxIntervalResult = other.mMaxIntervalResult;
		
		mAggregate = other.mAggregate;
	}


	/**
	 * Returns a new array on each call: four series for request counts and for response times, one
	 * for backup duration, seven for disk usage, eight for items in system and two for delivery
	 * statistics.
	 */
	public static SystemMetricsDataSource[] getDataSources(
		SystemMetricsReportType systemMetricsReportType,
		TreeSet<String> hiddenColumns
	)
	{
		// Starts at -1 so that the first ++index produces 0.
		int index = -1;
		
		switch (systemMetricsReportType)
		{
			case REQUEST_COUNTS:
				SystemMetricsDataSource[] result = new SystemMetricsDataSource[4];

				// Java evaluates the array index before the right-hand side. The ++index therefore
				// moves -1 to 0, and the constructor receives that same 0, so each element's
				// mIndex equals its slot.
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LUI_REQCNT,
						UIColors.Report.Chart.SYSTEM_METRIC_REQUEST_COUNTS_LUI,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LIST_REQCNT,
						UIColors.Report.Chart.SYSTEM_METRIC_REQUEST_COUNTS_LIST,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.TRK_REQCNT,
						UIColors.Report.Chart.SYSTEM_METRIC_REQUEST_COUNTS_TRK,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.HUB_REQCNT,
						UIColors.Report.Chart.SYSTEM_METRIC_REQUEST_COUNTS_HUB,
						hiddenColumns
					);
				return result;

			case RESPONSE_TIMES:
				// Reuses the result variable declared under the first case label, because it is in
				// scope for the whole switch block. Each case assigns it before use.
				result = new SystemMetricsDataSource[4];

				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LUI_AVGT,
						UIColors.Report.Chart.SYSTEM_METRIC_RESPONSE_TIMES_LUI,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LIST_AVGT,
						UIColors.Report.Chart.SYSTEM_METRIC_RESPONSE_TIMES_LIST,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.TRK_AVGT,
						UIColors.Report.Chart.SYSTEM_METRIC_RESPONSE_TIMES_TRK,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.HUB_AVGT,
						UIColors.Report.Chart.SYSTEM_METRIC_RESPONSE_TIMES_HUB,
						hiddenColumns
					);
				return result;

			case BACKUP_DURATION:
				result = new SystemMetricsDataSource[1];

				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.BACKUP_TIME,
						UIColors.Report.Chart.SYSTEM_METRIC_BACKUP_DURATION,
						hiddenColumns
					);
				return result;

			case DISK_USAGE:
				result = new SystemMetricsDataSource[7];

				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LUI_DISK_USED,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_USED_LUI,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.TRK_DISK_USED,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_USED_TRK,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.HUB_DISK_USED,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_USED_HUB,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LUI_DB,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_USED_DATABASE,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LUI_DISK_FREE,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_FREE_LUI,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.TRK_DISK_FREE,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_FREE_TRK,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.HUB_DISK_FREE,
						UIColors.Report.Chart.SYSTEM_METRIC_DISK_FREE_HUB,
						hiddenColumns
					);
				return result;

			case ITEMS_IN_SYSTEM:
				result = new SystemMetricsDataSource[8];

				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.NEW_JOBS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_NEW_JOBS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.DATASETS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_DATASETS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.REPORTS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_REPORTS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.UNHANDLED_JOBS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_UNHANDLED_JOBS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.LISTS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_LISTS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.EVENTS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_EVENTS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.HANDLED_JOBS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_HANDLED_JOBS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.MEMBERS,
						UIColors.Report.Chart.SYSTEM_METRIC_ITEMS_IN_SYSTEM_MEMBERS,
						hiddenColumns
					);
				return result;

			case DELIVERY_STATISTICS:
				result = new SystemMetricsDataSource[2];

				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.SENT_JOBS,
						UIColors.Report.Chart.SYSTEM_METRIC_DELIVERY_STATISTICS_JOBS,
						hiddenColumns
					);
				result[++index] =
					new SystemMetricsDataSource(
						index,
						systemMetricsReportType,
						SystemStatisticsTable.Col.SENT_RECIPS,
						UIColors.Report.Chart.SYSTEM_METRIC_DELIVERY_STATISTICS_RECIPIENTS,
						hiddenColumns
					);
				return result;

			default:
				// Any report type without a case here throws an Error.
				throw new Error();
		}
	}

	
	/**
	 * Built through the copy constructor instead of Object.clone, which gives the covariant return
	 * type.
	 */
	@Override
	public SystemMetricsDataSource clone()
	{
		return
			new SystemMetricsDataSource(this)
		;
	}

	
	public boolean isHidden()
	{
		return mHidden;
	}

	
	/**
	 * Changes only this instance. A clone made earlier keeps its own flag.
	 */
	public void setHidden(boolean hidden)
	{
		mHidden = hidden;
	}


	/**
	 * Returns <code>-2.0</code> if the column value is SQL NULL.
	 * 
	 */
	public double getValue(ResultSet rsExecuteQuery)
	throws SQLException
	{
		double result;
		
		// LONG columns are read with getLong and widened to double. Every other type is read with
		// getDouble.
		if (mDataType == JDBCPluginDataType.LONG)
		{
			result = rsExecuteQuery.getLong(mColumnNameOrAggregateAlias);
		}
		else
		{
			result = rsExecuteQuery.getDouble(mColumnNameOrAggregateAlias);
		}

		// wasNull must follow the get call. JDBC returns 0 for an SQL NULL, so this check is the
		// only way to tell a real 0 from a missing value.
		if (rsExecuteQuery.wasNull())
		{
			// Marker for a missing value
			return -2.0;
		}
		
		// NULL rows have already returned, so the -2.0 marker never reaches the maximum.
		if (result > mMaxIntervalResult)
		{
			mMaxIntervalResult = result;
		}
		
		return result;
	}

	
	public double getMaxIntervalResult()
	{
		return mMaxIntervalResult;
	}
	
	
	/**
	 * Call before reading a new set of rows. Otherwise getMaxIntervalResult still reflects values
	 * from the previous pass.
	 */
	public void initResults()
	{
		mMaxIntervalResult = 0.0;
	}
}
