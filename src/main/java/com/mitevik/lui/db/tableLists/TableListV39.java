/*
 * Declares schema version 39, a map from each table ID to its table definition, and stores it in
 * the registry inherited from TableList under key 39. The static initializer creates the one
 * instance through the private constructor. That constructor fills mTableDefs first, so
 * registration only ever sees a complete list. The mapping matches TableListV38 entry for entry
 * except the hosted delivery stats table, which moves from definition V2 to V3. The other entries
 * refer to the same shared INSTANCE objects that list 38 uses.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.ABSplitJobSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV3;
import com.mitevik.lui.db.tableDefs.BounceCandidateJobsTableDefV1;
import com.mitevik.lui.db.tableDefs.BounceStatisticsTableDefV2;
import com.mitevik.lui.db.tableDefs.EventsIDTableDefV1;
import com.mitevik.lui.db.tableDefs.EventsTableDefV8;
import com.mitevik.lui.db.tableDefs.FollowUpJobsTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedDeliveryStatsTableDefV3;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV2;
import com.mitevik.lui.db.tableDefs.HostedObjectSeqNoMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedTableConversionInfoTableDefV1;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.JobDeliveriesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSocialMediaApplicationsMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV7;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV7;
import com.mitevik.lui.db.tableDefs.ListContainerRedirectTableDefV1;
import com.mitevik.lui.db.tableDefs.ListGuardTableDefV2;
import com.mitevik.lui.db.tableDefs.MailJobIDMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.MailJobRedirectTableDefV1;
import com.mitevik.lui.db.tableDefs.MonthlyMaxListSizesTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsListDetailsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsTableDefV4;
import com.mitevik.lui.db.tableDefs.PendingExternalProfileUpdatesTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV3;
import com.mitevik.lui.db.tableDefs.ShortURLTableDefV1;
import com.mitevik.lui.db.tableDefs.SocialMediaSharingApplicationRefMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.SocialSharingCountsTableDefV1;
import com.mitevik.lui.db.tableDefs.SubscribeTimeStatsTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscriberCountStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.SuppressionListTableDefV1;
import com.mitevik.lui.db.tableDefs.SystemStatisticsTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV4;
import com.mitevik.lui.db.tableDefs.URLTableDefV3;

/**
 * Table definitions registered as table list version 39.
 */
public class TableListV39 extends TableList
{
    /**
     * Static initialization block.
     */
    static
    {
        // Executed once, on class initialization, so version 39 is available from sTableLists only
        // after this class has been initialized. new TableListV39() completes, and mTableDefs
        // holds all of its entries, before put runs. The boxed key 39 is the version number under
        // which this list is stored in the registry.
        sTableLists.put(Integer.valueOf(39), new TableListV39());
    }


    /**
     * Private constructor.
     */
    private TableListV39()
    {
        // Thirty-seven puts, each keyed by a different TableID, so every table gets exactly one
        // definition and none is overwritten. For example, auto repeat info resolves to
        // AutoRepeatInfoTableDefV3 and job summaries to JobSummariesTableDefV7, exactly as in list
        // 38.
        mTableDefs.put(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, ABSplitJobSummariesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.AUTO_REPEAT_INFO_TABLE, AutoRepeatInfoTableDefV3.INSTANCE);
        mTableDefs.put(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, BounceCandidateJobsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.BOUNCE_STATISTICS_TABLE, BounceStatisticsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.EVENTS_ID_TABLE, EventsIDTableDefV1.INSTANCE);
        mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV8.INSTANCE);
        // The single change from list 38: hosted delivery stats now resolve to
        // HostedDeliveryStatsTableDefV3 instead of V2. Moving this key to a new definition leaves
        // every other mapping untouched.
        mTableDefs.put(TableID.HOSTED_DELIVERY_STATS_TABLE, HostedDeliveryStatsTableDefV3.INSTANCE);
        mTableDefs.put(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE, HostedListservListNamesTableDefV2.INSTANCE);
        mTableDefs.put(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, HostedObjectSeqNoMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE, HostedTableConversionInfoTableDefV1.INSTANCE);
        mTableDefs.put(TableID.JOB_CATALOG_TABLE, JobCatalogTableDefV2.INSTANCE);
        // The follow-up jobs entry sits among the job tables rather than in alphabetical place;
        // order of insertion does not change the key-to-definition pairing.
        mTableDefs.put(TableID.FOLLOWUP_JOBS_TABLE, FollowUpJobsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.JOB_DELIVERIES_TABLE, JobDeliveriesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.JOB_RIGHTS_TABLE, JobRightsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, JobSocialMediaApplicationsMapTableDefV2.INSTANCE);
        mTableDefs.put(TableID.JOB_SUMMARIES_TABLE, JobSummariesTableDefV7.INSTANCE);
        mTableDefs.put(TableID.JOB_URL_MAP_TABLE, JobURLMapTableDefV2.INSTANCE);
        mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV7.INSTANCE);
        mTableDefs.put(TableID.LIST_CONTAINER_REDIRECT_TABLE, ListContainerRedirectTableDefV1.INSTANCE);
        mTableDefs.put(TableID.LIST_GUARD_TABLE, ListGuardTableDefV2.INSTANCE);
        mTableDefs.put(TableID.MAIL_JOB_ID_MAPPING_TABLE, MailJobIDMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.MAIL_JOB_REDIRECT_TABLE, MailJobRedirectTableDefV1.INSTANCE);
        mTableDefs.put(TableID.MONTHLY_MAX_LIST_SIZES_TABLE, MonthlyMaxListSizesTableDefV1.INSTANCE);
        // The list details and the main pending confirmations table are two IDs with independent
        // definition versions (V1 and V4).
        mTableDefs.put(TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE, PendingConfirmationsListDetailsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.PENDING_CONFIRMATIONS_TABLE, PendingConfirmationsTableDefV4.INSTANCE);
        mTableDefs.put(TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE, PendingExternalProfileUpdatesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.REPORT_RIGHTS_TABLE, ReportRightsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.REPORT_SUMMARIES_TABLE, ReportSummariesTableDefV3.INSTANCE);
        mTableDefs.put(TableID.SHORT_URL_TABLE, ShortURLTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE, SocialMediaSharingApplicationRefMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SOCIAL_SHARING_COUNTS_TABLE, SocialSharingCountsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SUBSCRIBE_TIME_STATS_TABLE, SubscribeTimeStatsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.SUBSCRIBER_COUNT_STATS_TABLE, SubscriberCountStatsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SUPPRESSION_LIST_TABLE, SuppressionListTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SYSTEM_STATISTICS_TABLE, SystemStatisticsTableDefV1.INSTANCE);
        // The catalog of tables is itself one of the mapped tables, resolved to
        // TablesCatalogTableDefV4 like any other entry.
        mTableDefs.put(TableID.TABLES_CATALOG_TABLE, TablesCatalogTableDefV4.INSTANCE);
        // The final mapping; once it is stored, the constructor returns and the static block
        // registers the complete list under 39.
        mTableDefs.put(TableID.URL_TABLE, URLTableDefV3.INSTANCE);
    }
}
