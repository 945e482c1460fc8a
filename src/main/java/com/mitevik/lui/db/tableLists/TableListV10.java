/*
 * Defines the table set for schema version 10, registered under key 10 when getTableList loads
 * this class. Compared with TableListV1, it moves each of the eleven earlier tables to a newer
 * definition and adds seven tables, for eighteen entries. The new tables are auto-repeat info,
 * hosted delivery stats, hosted listserv list names, the two pending-confirmation tables,
 * subscribe-time stats and subscriber-count stats. getTables turns each entry into a
 * StandardBackupTable through its TableID, so an ID added here gets a table object for version 10
 * and any version that falls back to it.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV2;
import com.mitevik.lui.db.tableDefs.EventsTableDefV3;
import com.mitevik.lui.db.tableDefs.HostedDeliveryStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV3;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV2;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsListDetailsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscribeTimeStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.SubscriberCountStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV3;
import com.mitevik.lui.db.tableDefs.URLTableDefV3;
import com.mitevik.lui.db.tableDefs.UserAgentsTableDefV2;

public class TableListV10 extends TableList
{
    static
    {
        // The key 10 must match the class name, since getTableList looks up the number it passed
        // to Class.forName.
        sTableLists.put( 10, new TableListV10() );
    }

    private TableListV10()
    {
        // Since mTableDefs is an EnumMap, the order of these puts has no effect on iteration in
        // getTables.
        mTableDefs.put( TableID.AUTO_REPEAT_INFO_TABLE,            AutoRepeatInfoTableDefV2.INSTANCE );
        mTableDefs.put( TableID.EVENTS_TABLE,                   EventsTableDefV3.INSTANCE );
        mTableDefs.put( TableID.HOSTED_DELIVERY_STATS_TABLE,    HostedDeliveryStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE,
                                                                HostedListservListNamesTableDefV1.INSTANCE );
        mTableDefs.put( TableID.JOB_CATALOG_TABLE,              JobCatalogTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOB_RIGHTS_TABLE,               JobRightsTableDefV2.INSTANCE );
        // Unlike most entries, this table goes from V1 straight to V3 when compared with version
        // 1.
        mTableDefs.put( TableID.JOB_SUMMARIES_TABLE,            JobSummariesTableDefV3.INSTANCE );
        mTableDefs.put( TableID.JOB_URL_MAP_TABLE,              JobURLMapTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOBS_TABLE,                     JobsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE,
                                                                PendingConfirmationsListDetailsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.PENDING_CONFIRMATIONS_TABLE,    PendingConfirmationsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.REPORT_RIGHTS_TABLE,            ReportRightsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.REPORT_SUMMARIES_TABLE,         ReportSummariesTableDefV2.INSTANCE );
        mTableDefs.put( TableID.SUBSCRIBE_TIME_STATS_TABLE,     SubscribeTimeStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.SUBSCRIBER_COUNT_STATS_TABLE,   SubscriberCountStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.TABLES_CATALOG_TABLE,           TablesCatalogTableDefV3.INSTANCE );
        mTableDefs.put( TableID.URL_TABLE,                      URLTableDefV3.INSTANCE );
        mTableDefs.put( TableID.USER_AGENTS_TABLE,              UserAgentsTableDefV2.INSTANCE );
    }

}
