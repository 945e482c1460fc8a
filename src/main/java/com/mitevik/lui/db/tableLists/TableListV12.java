/*
 * Defines the table set for schema version 12, registered under key 12 when getTableList loads
 * this class. It lists the same nineteen table IDs as TableListV11. Three tables move to newer
 * definitions: hosted listserv list names to V2, pending confirmations to V2 and the tables
 * catalog to V4. All other entries reuse the version-11 INSTANCE objects. Lookups for the three
 * changed tables, such as getColumnDefinition or getIndexesForColumn, read the new definitions for
 * version 12, and the unchanged tables give the same answers as in version 11.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV2;
import com.mitevik.lui.db.tableDefs.EventsTableDefV4;
import com.mitevik.lui.db.tableDefs.HostedDeliveryStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV2;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV3;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV2;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsListDetailsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsTableDefV2;
import com.mitevik.lui.db.tableDefs.PendingTopicsChangesTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscribeTimeStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.SubscriberCountStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV4;
import com.mitevik.lui.db.tableDefs.URLTableDefV3;
import com.mitevik.lui.db.tableDefs.UserAgentsTableDefV2;

public class TableListV12 extends TableList
{
    static
    {
        // The key 12 must match the class-name number, because getTableList reads the map under
        // the number it loaded.
        sTableLists.put( 12, new TableListV12() );
    }

    private TableListV12()
    {
        mTableDefs.put( TableID.AUTO_REPEAT_INFO_TABLE,         AutoRepeatInfoTableDefV2.INSTANCE );
        mTableDefs.put( TableID.EVENTS_TABLE,                   EventsTableDefV4.INSTANCE );
        mTableDefs.put( TableID.HOSTED_DELIVERY_STATS_TABLE,    HostedDeliveryStatsTableDefV1.INSTANCE );
        // Was HostedListservListNamesTableDefV1 in version 11.
        mTableDefs.put( TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE,
                                                                HostedListservListNamesTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOB_CATALOG_TABLE,              JobCatalogTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOB_RIGHTS_TABLE,               JobRightsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOB_SUMMARIES_TABLE,            JobSummariesTableDefV3.INSTANCE );
        mTableDefs.put( TableID.JOB_URL_MAP_TABLE,              JobURLMapTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOBS_TABLE,                     JobsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE,
                                                                PendingConfirmationsListDetailsTableDefV1.INSTANCE );
        // Was PendingConfirmationsTableDefV1 in version 11. The list-details table on the entry
        // above keeps its V1 definition.
        mTableDefs.put( TableID.PENDING_CONFIRMATIONS_TABLE,    PendingConfirmationsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.PENDING_TOPICS_CHANGES_TABLE,   PendingTopicsChangesTableDefV1.INSTANCE );
        mTableDefs.put( TableID.REPORT_RIGHTS_TABLE,            ReportRightsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.REPORT_SUMMARIES_TABLE,         ReportSummariesTableDefV2.INSTANCE );
        mTableDefs.put( TableID.SUBSCRIBE_TIME_STATS_TABLE,     SubscribeTimeStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.SUBSCRIBER_COUNT_STATS_TABLE,   SubscriberCountStatsTableDefV1.INSTANCE );
        // Was TablesCatalogTableDefV3 in versions 10 and 11.
        mTableDefs.put( TableID.TABLES_CATALOG_TABLE,           TablesCatalogTableDefV4.INSTANCE );
        mTableDefs.put( TableID.URL_TABLE,                      URLTableDefV3.INSTANCE );
        mTableDefs.put( TableID.USER_AGENTS_TABLE,              UserAgentsTableDefV2.INSTANCE );
    }

}
