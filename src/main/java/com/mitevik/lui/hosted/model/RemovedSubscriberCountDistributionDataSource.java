/*
 * Feeds a subscriber statistics report with the number of removed subscribers per data index. The
 * public constructor fixes the report target to subscription activity and the colour to the
 * unsubscribed background. getValue adds up the counts of the three deletion sources taken from
 * the data provider.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;

public class RemovedSubscriberCountDistributionDataSource
    extends SubscriberStatisticsDataSource
{
    /**
     * Used only by clone, so copies keep the settings of the source instance.
     */
    private RemovedSubscriberCountDistributionDataSource(
        RemovedSubscriberCountDistributionDataSource _oldDataSource)
    {
        super(_oldDataSource);
    }



    /**
     *
     * Konstruktor mit Unterklassen-spezifischen Parameters.
     */
    public RemovedSubscriberCountDistributionDataSource(HostedObjectType _hostedObjectType,
                                                        String _fullName)
    {
        super(_hostedObjectType,
                AdministrativeReportDataSource.ReportTarget.SUBSCRIPTION_ACTIVITY,
                UIColors.Report.Background.UNSUBSCRIBED_SUBSCRIBERS,
                _fullName);
    } //RemovedSubscriberCountDistributionDataSource()

    //===========================================================================================

    @Override
    public RemovedSubscriberCountDistributionDataSource clone()
    {
        // Returns a new instance built through the copy constructor rather than calling
        // super.clone().
        return new RemovedSubscriberCountDistributionDataSource(this);
    } //clone()

    //===========================================================================================

    @Override
    public int getValue(int _index, SubscriberStatisticsDataProvider _dataProvider)
    {
        // For example, 2 admin deletes, 5 automatic deletes and 1 subscriber delete at an index
        // give 8.
        return
            _dataProvider.getCount(_index, SubscriptionChangeSource.ADMIN_DELETE) +
            _dataProvider.getCount(_index, SubscriptionChangeSource.AUTO_DELETE) +
            _dataProvider.getCount(_index, SubscriptionChangeSource.SUBSCRIBER_DELETE);
    } //getValue()
}
