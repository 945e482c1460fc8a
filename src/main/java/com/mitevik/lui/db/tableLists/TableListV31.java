/*
 * Registers the table layout stored under key 31 in the inherited sTableLists map. A static
 * initializer creates the single instance, whose constructor puts 36 pairs into the inherited
 * mTableDefs map, each linking a TableID to the INSTANCE object of one versioned definition class.
 * Compared with TableListV30 in this package, JOBS_TABLE maps to JobsTableDefV5 instead of V4,
 * SOCIAL_SHARING_COUNTS_TABLE is added, FORWARD_TO_FRIEND_FORWARDS_TABLE is absent, and every
 * other pair is the same.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.ABSplitJobSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV2;
import com.mitevik.lui.db.tableDefs.BounceCandidateJobsTableDefV1;
import com.mitevik.lui.db.tableDefs.BounceStatisticsTableDefV1;
import com.mitevik.lui.db.tableDefs.EventsIDTableDefV1;
import com.mitevik.lui.db.tableDefs.EventsTableDefV6;
import com.mitevik.lui.db.tableDefs.HostedDeliveryStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV2;
import com.mitevik.lui.db.tableDefs.HostedObjectSeqNoMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedTableConversionInfoTableDefV1;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.JobDeliveriesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSocialMediaApplicationsMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV6;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV5;
import com.mitevik.lui.db.tableDefs.ListContainerRedirectTableDefV1;
import com.mitevik.lui.db.tableDefs.ListGuardTableDefV2;
import com.mitevik.lui.db.tableDefs.MailJobIDMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.MailJobRedirectTableDefV1;
import com.mitevik.lui.db.tableDefs.MonthlyMaxListSizesTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsListDetailsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsTableDefV4;
import com.mitevik.lui.db.tableDefs.PendingExternalProfileUpdatesTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV2;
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
 * Like TableListV30 it declares no members; its whole effect is the data written into the two maps
 * inherited from TableList.
 */
public class TableListV31 extends TableList
{
    /**
     * Executes during class initialization only, so key 31 is missing from sTableLists until this
     * class has been loaded and initialized by some reference to it.
     */
    static
    {
        // The new instance is stored only after its constructor has returned, so a reader of key
        // 31 never sees a partly filled mTableDefs.
        sTableLists.put(Integer.valueOf(31), new TableListV31());
    }

    /**
     * Private, which keeps the static block as the sole creator; the superclass constructor runs
     * before this body, so the mTableDefs map written here already exists.
     */
    private TableListV31() 
    {
        // Values are the static INSTANCE references of the definition classes, so pairs identical
        // to those in TableListV30, such as this one, point at the same objects in both lists.
        mTableDefs.put(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, ABSplitJobSummariesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.AUTO_REPEAT_INFO_TABLE, AutoRepeatInfoTableDefV2.INSTANCE);
        mTableDefs.put(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, BounceCandidateJobsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.BOUNCE_STATISTICS_TABLE, BounceStatisticsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.EVENTS_ID_TABLE, EventsIDTableDefV1.INSTANCE);
        // FORWARD_TO_FRIEND_FORWARDS_TABLE, which TableListV30 registers at this point in its
        // list, has no entry here, so list 31 defines no layout for that TableID.
        mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV6.INSTANCE);        
        mTableDefs.put(TableID.HOSTED_DELIVERY_STATS_TABLE, HostedDeliveryStatsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE, HostedListservListNamesTableDefV2.INSTANCE);
        mTableDefs.put(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, HostedObjectSeqNoMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE, HostedTableConversionInfoTableDefV1.INSTANCE);
        mTableDefs.put(TableID.JOB_CATALOG_TABLE,  JobCatalogTableDefV2.INSTANCE);
        mTableDefs.put(TableID.JOB_DELIVERIES_TABLE, JobDeliveriesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.JOB_RIGHTS_TABLE, JobRightsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, JobSocialMediaApplicationsMapTableDefV2.INSTANCE);
        mTableDefs.put(TableID.JOB_SUMMARIES_TABLE, JobSummariesTableDefV6.INSTANCE);
        mTableDefs.put(TableID.JOB_URL_MAP_TABLE, JobURLMapTableDefV2.INSTANCE);
        // JobsTableDefV5 replaces the JobsTableDefV4 used by TableListV30 for the same JOBS_TABLE
        // key; this line and the social sharing entry below are the only pairs that differ in
        // either direction apart from the dropped forward-to-friend table.
        mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV5.INSTANCE);
        mTableDefs.put(TableID.LIST_CONTAINER_REDIRECT_TABLE, ListContainerRedirectTableDefV1.INSTANCE);
        mTableDefs.put(TableID.LIST_GUARD_TABLE, ListGuardTableDefV2.INSTANCE);
        mTableDefs.put(TableID.MAIL_JOB_ID_MAPPING_TABLE, MailJobIDMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.MAIL_JOB_REDIRECT_TABLE, MailJobRedirectTableDefV1.INSTANCE);
        mTableDefs.put(TableID.MONTHLY_MAX_LIST_SIZES_TABLE, MonthlyMaxListSizesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE, PendingConfirmationsListDetailsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.PENDING_CONFIRMATIONS_TABLE, PendingConfirmationsTableDefV4.INSTANCE);
        mTableDefs.put(TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE, PendingExternalProfileUpdatesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.REPORT_RIGHTS_TABLE, ReportRightsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.REPORT_SUMMARIES_TABLE, ReportSummariesTableDefV2.INSTANCE);
        mTableDefs.put(TableID.SHORT_URL_TABLE, ShortURLTableDefV1.INSTANCE);        
        mTableDefs.put(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE, SocialMediaSharingApplicationRefMappingTableDefV1.INSTANCE);        
        // SOCIAL_SHARING_COUNTS_TABLE has an entry in this list and none in TableListV30, so list
        // 31 is the only one shown that defines it.
        mTableDefs.put(TableID.SOCIAL_SHARING_COUNTS_TABLE, SocialSharingCountsTableDefV1.INSTANCE);        
        mTableDefs.put(TableID.SUBSCRIBE_TIME_STATS_TABLE, SubscribeTimeStatsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.SUBSCRIBER_COUNT_STATS_TABLE, SubscriberCountStatsTableDefV1.INSTANCE);        
        mTableDefs.put(TableID.SUPPRESSION_LIST_TABLE, SuppressionListTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SYSTEM_STATISTICS_TABLE, SystemStatisticsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.TABLES_CATALOG_TABLE, TablesCatalogTableDefV4.INSTANCE);
        mTableDefs.put(TableID.URL_TABLE, URLTableDefV3.INSTANCE);        
    }   
}
