/*
 * Maps each system report ordering choice to an ordered list of report columns. Each constant
 * stores its own array, which is created from the varargs arguments to its constructor.
 * getOrderByColumns hands that array out as a new iterator in declared order on every call.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings.ReportColumn;

import java.util.Arrays;
import java.util.Iterator;

public enum SystemReportOrderByType
{
	/**
	 * JOB and SEND_TIME take only their own column followed by JOB_ID.
	 */
	JOB(ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	SEND_TIME(ReportColumn.TIME_PERIOD,ReportColumn.JOB_ID),
	/**
	 * Most longer lists end with the same tail, OWNER_SCOPE, TIME_PERIOD, LIST, JOB_TITLE and
	 * JOB_ID, after their own leading metric columns.
	 */
	TOTAL_RECIPIENTS(ReportColumn.TOTAL_RECIPIENTS,ReportColumn.UNBOUNCED,ReportColumn.BOUNCED,ReportColumn.OPENED,ReportColumn.OPENED_MOBILE,ReportColumn.CLICKED,ReportColumn.CLICKED_MOBILE,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	UNBOUNCED(ReportColumn.UNBOUNCED,ReportColumn.BOUNCED,ReportColumn.OPENED,ReportColumn.OPENED_MOBILE,ReportColumn.CLICKED,ReportColumn.CLICKED_MOBILE,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	/**
	 * Passes a null array, so getOrderByColumns on this constant throws a NullPointerException
	 * from Arrays.stream.
	 */
	@Deprecated JOB_STATE((ReportColumn[])null),
	OPENED(ReportColumn.OPENED,ReportColumn.OPENED_MOBILE,ReportColumn.CLICKED,ReportColumn.CLICKED_MOBILE,ReportColumn.BOUNCED,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	/**
	 * Mobile variants put the mobile columns first and the desktop counterparts after them.
	 */
	OPENED_MOBILE(ReportColumn.OPENED_MOBILE,ReportColumn.CLICKED_MOBILE,ReportColumn.OPENED,ReportColumn.CLICKED,ReportColumn.BOUNCED,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	CLICKED(ReportColumn.CLICKED,ReportColumn.CLICKED_MOBILE,ReportColumn.OPENED,ReportColumn.OPENED_MOBILE,ReportColumn.BOUNCED,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	CLICKED_MOBILE(ReportColumn.CLICKED_MOBILE,ReportColumn.OPENED_MOBILE,ReportColumn.CLICKED,ReportColumn.OPENED,ReportColumn.BOUNCED,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	UNSUBSCRIBED(ReportColumn.UNSUBSCRIBED,ReportColumn.OPENED,ReportColumn.OPENED_MOBILE,ReportColumn.CLICKED,ReportColumn.CLICKED_MOBILE,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	BOUNCED(ReportColumn.BOUNCED,ReportColumn.UNBOUNCED,ReportColumn.OWNER_SCOPE,ReportColumn.TIME_PERIOD,ReportColumn.LIST,ReportColumn.JOB_TITLE,ReportColumn.JOB_ID),
	/**
	 * These choices order by their single column only.
	 */
	LIST(ReportColumn.LIST),
	OWNER_SCOPE(ReportColumn.OWNER_SCOPE),
	HOUR_OF_DAY(ReportColumn.HOUR_OF_DAY),
	DAY_OF_WEEK(ReportColumn.DAY_OF_WEEK),
	HOUR_OF_WEEK(ReportColumn.HOUR_OF_WEEK),
	JOB_FOLDER(ReportColumn.JOB_FOLDER),
	/**
	 * JOB_COUNT uses TIME_PERIOD, OWNER_SCOPE and LIST in an order of its own.
	 */
	JOB_COUNT(ReportColumn.JOB_COUNT,ReportColumn.TIME_PERIOD,ReportColumn.OWNER_SCOPE,ReportColumn.LIST);
	
	private final ReportColumn []mOrderByColumns;

	private SystemReportOrderByType(final ReportColumn ...aOrderByColumns)
	{
		mOrderByColumns=aOrderByColumns;
	}
	
	/**
	 * Streams the stored array in declared order and wraps its iterator in ReadOnlyIterator.
	 */
	public Iterator<ReportColumn>getOrderByColumns()
	{
		return new ReadOnlyIterator<ReportColumn>(Arrays.stream(mOrderByColumns).iterator());
	}
}
