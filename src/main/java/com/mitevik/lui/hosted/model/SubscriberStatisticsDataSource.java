/*
 * Base for report data sources that keep a hosted object type and read per-interval values from a
 * SubscriberStatisticsDataProvider through getValue.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

public abstract class SubscriberStatisticsDataSource
extends AdministrativeReportDataSource {

	protected final HostedObjectType mHostedObjectType;

	/**
	 * Copy constructor that passes the blueprint to the parent and copies its object type.
	 */
	protected SubscriberStatisticsDataSource(SubscriberStatisticsDataSource blueprint) {
		super(blueprint);
		mHostedObjectType = blueprint.mHostedObjectType;
	}

	protected SubscriberStatisticsDataSource(
		HostedObjectType hostedObjectType,
		ReportTarget reportTarget,
		UIColors.UIColorOpaque color,
		String title
	) {
		// Passes false to the parent in every case.
		super(reportTarget, title, color, false);

		mHostedObjectType = hostedObjectType;
	}

	/**
	 * @return range data for presentation graphics
	 */
	public abstract int getValue(final int interval, final SubscriberStatisticsDataProvider provider);

}
