/*
 * Supplies one report data series: for each month offset, it returns the count of subscription
 * changes whose source is AUTO_DELETE, read from the given SubscriberStatisticsDataProvider. The
 * public constructor fixes the report target to subscription activity and uses the colour for
 * subscribers deleted by the system. Copies are made through the superclass copy constructor.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

public class AutoDeletedSubscriberCountDistributionDataSource extends SubscriberStatisticsDataSource {

    /**
     * Clone constructor for clone support
     *
     */
    private AutoDeletedSubscriberCountDistributionDataSource(AutoDeletedSubscriberCountDistributionDataSource toClone) {
            super(toClone);
    }

    public AutoDeletedSubscriberCountDistributionDataSource(HostedObjectType type, String title) {
		super(type, AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY, UIColors.Report.Background.SYSTEM_DELETED_SUBSCRIBERS, title);
	}

	@Override
    public AutoDeletedSubscriberCountDistributionDataSource clone() {
        // Creating the copy with this class's constructor means the clone still reports
        // AUTO_DELETE counts.
        return new AutoDeletedSubscriberCountDistributionDataSource(this);
	}

	@Override
	public int getValue(int monthsBack, SubscriberStatisticsDataProvider statisticsData) {
		// The only difference from the sibling series is the change source passed here,
		// AUTO_DELETE.
		return statisticsData.getCount(monthsBack, SubscriptionChangeSource.AUTO_DELETE);
	}
}
