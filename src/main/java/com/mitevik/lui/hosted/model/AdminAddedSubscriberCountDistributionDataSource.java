/*
 * Supplies one report data series: for each month offset, it returns the count of subscription
 * changes whose source is ADMIN_ADD, read from the given SubscriberStatisticsDataProvider. The
 * public constructor fixes the report target to subscription activity and the background colour
 * for administrator-added subscribers. Copies are made through the superclass copy constructor.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

public class AdminAddedSubscriberCountDistributionDataSource extends SubscriberStatisticsDataSource {

    /**
     * Clone constructor for clone support
     *
     */
    private AdminAddedSubscriberCountDistributionDataSource(AdminAddedSubscriberCountDistributionDataSource toClone) {
            super(toClone);
        }

    public AdminAddedSubscriberCountDistributionDataSource(HostedObjectType type, String title) {
		super(type, AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY, UIColors.Report.Background.ADMIN_ADDED_SUBSCRIBERS, title);
	}

	@Override
    public AdminAddedSubscriberCountDistributionDataSource clone() {
        // Building the copy through the private constructor keeps the subclass type, so a cloned
        // series still counts ADMIN_ADD changes.
        return new AdminAddedSubscriberCountDistributionDataSource(this);
	}

	@Override
	public int getValue(int monthsBack, SubscriberStatisticsDataProvider statisticsData) {
		// monthsBack is passed through unchanged, so its valid range and the meaning of zero are
		// set by the provider.
		return statisticsData.getCount(monthsBack, SubscriptionChangeSource.ADMIN_ADD);
	}
}
