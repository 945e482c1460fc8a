/*
 * Supplies one report data series: for each month offset, it returns the count of subscription
 * changes whose source is ADMIN_DELETE, read from the given SubscriberStatisticsDataProvider. The
 * public constructor fixes the report target to subscription activity and the background colour
 * for administrator-deleted subscribers. Copies are made through the superclass copy constructor.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

public class AdminDeletedSubscriberCountDistributionDataSource extends SubscriberStatisticsDataSource {

    /**
     * Clone constructor for clone support
     *
     */
    private AdminDeletedSubscriberCountDistributionDataSource(AdminDeletedSubscriberCountDistributionDataSource toClone) {
            super(toClone);
    }

    public AdminDeletedSubscriberCountDistributionDataSource(HostedObjectType type, String title) {
		super(type, AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY, UIColors.Report.Background.ADMIN_DELETED_SUBSCRIBERS, title);
	}

	@Override
    public AdminDeletedSubscriberCountDistributionDataSource clone() {

        // The copy is built by this class, so a cloned series keeps counting ADMIN_DELETE changes.
        return new AdminDeletedSubscriberCountDistributionDataSource(this);
	}

	@Override
	public int getValue(int monthsBack, SubscriberStatisticsDataProvider statisticsData) {
		// No range check is made here; monthsBack goes to the provider as given.
		return statisticsData.getCount(monthsBack, SubscriptionChangeSource.ADMIN_DELETE);
	}
}
