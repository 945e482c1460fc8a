/*
 * Defines the table set for schema version 11, registered under key 11 when getTableList loads
 * this class. It keeps every version-10 entry and changes only two things. The events table moves
 * to EventsTableDefV4, and a new pending-topics-changes table brings the count to nineteen. Every
 * other entry is the same INSTANCE object used by TableListV10, so column and index lookups for
 * those tables return the same definitions in both versions. Because getJDBCIndex caches per
 * version, positions are still computed and stored separately for 10 and 11.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV2;
import com.mitevik.lui.db.tableDefs.EventsTableDefV4;
import com.mitevik.lui.db.tableDefs.HostedDeliveryStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV3;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV2;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsListDetailsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingTopicsChangesTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscribeTimeStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.SubscriberCountStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV3;
import com.mitevik.lui.db.tableDefs.URLTableDefV3;
import com.mitevik.lui.db.tableDefs.UserAgentsTableDefV2;

public class TableListV11 extends TableList
{
    static
    {
        // The key 11 must match the class-name number, or getTableList(11) returns null after
        // loading the class.
        sTableLists.put( 11, new TableListV11() );
    }

    /**
     * Private, so the instance registered by the static block is the only one.
     */
    private TableListV11()
    {
        mTableDefs.put( TableID.AUTO_REPEAT_INFO_TABLE,         AutoRepeatInfoTableDefV2.INSTANCE );
        // Changed from EventsTableDefV3 in version 10, so events column positions and indexes are
        // looked up in the new definition.
        mTableDefs.put( TableID.EVENTS_TABLE,                   EventsTableDefV4.INSTANCE );
        mTableDefs.put( TableID.HOSTED_DELIVERY_STATS_TABLE,    HostedDeliveryStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE,
                                                                HostedListservListNamesTableDefV1.INSTANCE );
        mTableDefs.put( TableID.JOB_CATALOG_TABLE,              JobCatalogTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOB_RIGHTS_TABLE,               JobRightsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOB_SUMMARIES_TABLE,            JobSummariesTableDefV3.INSTANCE );
        mTableDefs.put( TableID.JOB_URL_MAP_TABLE,              JobURLMapTableDefV2.INSTANCE );
        mTableDefs.put( TableID.JOBS_TABLE,                     JobsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE,
                                                                PendingConfirmationsListDetailsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.PENDING_CONFIRMATIONS_TABLE,    PendingConfirmationsTableDefV1.INSTANCE );
        // This is the only table ID here that version 10 does not list.
        mTableDefs.put( TableID.PENDING_TOPICS_CHANGES_TABLE,   PendingTopicsChangesTableDefV1.INSTANCE );
        mTableDefs.put( TableID.REPORT_RIGHTS_TABLE,            ReportRightsTableDefV2.INSTANCE );
        mTableDefs.put( TableID.REPORT_SUMMARIES_TABLE,         ReportSummariesTableDefV2.INSTANCE );
        mTableDefs.put( TableID.SUBSCRIBE_TIME_STATS_TABLE,     SubscribeTimeStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.SUBSCRIBER_COUNT_STATS_TABLE,   SubscriberCountStatsTableDefV1.INSTANCE );
        mTableDefs.put( TableID.TABLES_CATALOG_TABLE,           TablesCatalogTableDefV3.INSTANCE );
        mTableDefs.put( TableID.URL_TABLE,                      URLTableDefV3.INSTANCE );
        mTableDefs.put( TableID.USER_AGENTS_TABLE,              UserAgentsTableDefV2.INSTANCE );
    }

}
