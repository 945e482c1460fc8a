/*
 * Builds the set of table definitions stored under key 47. A static initializer creates the single
 * TableListV47 instance and puts it into the inherited static sTableLists under 47. The private
 * constructor fills the inherited mTableDefs with one TableID-to-INSTANCE entry per table. That
 * registration runs only when the JVM initializes this class, so a lookup of key 47 in sTableLists
 * finds nothing until something has caused that initialization.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.ABSplitJobSummariesTableDefV2;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV4;
import com.mitevik.lui.db.tableDefs.BounceCandidateJobsTableDefV2;
import com.mitevik.lui.db.tableDefs.BounceStatisticsTableDefV3;
import com.mitevik.lui.db.tableDefs.EventsIDTableDefV1;
import com.mitevik.lui.db.tableDefs.EventsTableDefV8;
import com.mitevik.lui.db.tableDefs.FollowUpJobsTableDefV2;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV2;
import com.mitevik.lui.db.tableDefs.HostedObjectSeqNoMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedTableConversionInfoTableDefV1;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV3;
import com.mitevik.lui.db.tableDefs.JobDeliveryStatsTableDefV3;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV3;
import com.mitevik.lui.db.tableDefs.JobSocialMediaApplicationsMapTableDefV3;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV9;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV8;
import com.mitevik.lui.db.tableDefs.ListContainerRedirectTableDefV1;
import com.mitevik.lui.db.tableDefs.ListGuardTableDefV2;
import com.mitevik.lui.db.tableDefs.MailJobIDMappingTableDefV2;
import com.mitevik.lui.db.tableDefs.MailJobRedirectTableDefV2;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsListDetailsTableDefV1;
import com.mitevik.lui.db.tableDefs.PendingConfirmationsTableDefV4;
import com.mitevik.lui.db.tableDefs.PendingExternalProfileUpdatesTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV3;
import com.mitevik.lui.db.tableDefs.ShortURLTableDefV1;
import com.mitevik.lui.db.tableDefs.SocialMediaSharingApplicationRefMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.SocialSharingCountsTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscribeTimeStatsTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscriberCountStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.SuppressionListTableDefV1;
import com.mitevik.lui.db.tableDefs.SystemStatisticsTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV5;
import com.mitevik.lui.db.tableDefs.URLTableDefV3;

/**
 * Adds no methods of its own. Its only work is the fixed mapping built in the constructor, and the
 * private constructor means the object made in the static block is the only one this class
 * creates.
 */
public class TableListV47
    extends TableList
{
    /**
     * Runs once, during class initialization. Because the instance is constructed here, all of the
     * constructor's puts finish before the object can be reached through sTableLists.
     */
    static
    {
        // The key 47 is a literal and is not derived from the class name. A copy of this class
        // made for another key must change both the class name and this number, or its instance
        // will be stored under 47 as well.
        TableList.sTableLists.put(47,
                                  new TableListV47());
    }

    // non-public constructor
    private TableListV47()
    {
        // Each put pairs a TableID with the object held in a definition class's INSTANCE field,
        // not a new object, so every list naming the same definition class refers to that same
        // object. There are 35 distinct TableIDs in this constructor, in roughly alphabetical
        // order, which makes lists for neighbouring keys easy to compare.
        mTableDefs.put(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE,
                       ABSplitJobSummariesTableDefV2.INSTANCE);
        mTableDefs.put(TableID.AUTO_REPEAT_INFO_TABLE,
                       AutoRepeatInfoTableDefV4.INSTANCE);
        mTableDefs.put(TableID.BOUNCE_CANDIDATE_JOBS_TABLE,
                       BounceCandidateJobsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.BOUNCE_STATISTICS_TABLE,
                       BounceStatisticsTableDefV3.INSTANCE);
        // A TableID that is not put in this constructor has no entry in this list, whatever other
        // lists map it to.
        mTableDefs.put(TableID.EVENTS_ID_TABLE, EventsIDTableDefV1.INSTANCE);
        mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV8.INSTANCE);
        mTableDefs.put(TableID.FOLLOWUP_JOBS_TABLE,
                       FollowUpJobsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE,
                       HostedListservListNamesTableDefV2.INSTANCE);
        mTableDefs.put(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE,
                       HostedObjectSeqNoMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE,
                       HostedTableConversionInfoTableDefV1.INSTANCE);
        mTableDefs.put(TableID.JOB_CATALOG_TABLE,
                       JobCatalogTableDefV3.INSTANCE);
        mTableDefs.put(TableID.JOB_DELIVERY_STATS_TABLE,
                       JobDeliveryStatsTableDefV3.INSTANCE);
        mTableDefs.put(TableID.JOB_RIGHTS_TABLE,
                       JobRightsTableDefV3.INSTANCE);
        mTableDefs
            .put(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE,
                 JobSocialMediaApplicationsMapTableDefV3.INSTANCE);
        mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV8.INSTANCE);
        mTableDefs.put(TableID.JOB_SUMMARIES_TABLE,
                       JobSummariesTableDefV9.INSTANCE);
        mTableDefs.put(TableID.JOB_URL_MAP_TABLE,
                       JobURLMapTableDefV2.INSTANCE);
        mTableDefs.put(TableID.LIST_CONTAINER_REDIRECT_TABLE,
                       ListContainerRedirectTableDefV1.INSTANCE);
        mTableDefs.put(TableID.LIST_GUARD_TABLE,
                       ListGuardTableDefV2.INSTANCE);
        mTableDefs.put(TableID.MAIL_JOB_ID_MAPPING_TABLE,
                       MailJobIDMappingTableDefV2.INSTANCE);
        mTableDefs.put(TableID.MAIL_JOB_REDIRECT_TABLE,
                       MailJobRedirectTableDefV2.INSTANCE);
        mTableDefs
            .put(TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE,
                 PendingConfirmationsListDetailsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.PENDING_CONFIRMATIONS_TABLE,
                       PendingConfirmationsTableDefV4.INSTANCE);
        mTableDefs
            .put(TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE,
                 PendingExternalProfileUpdatesTableDefV1.INSTANCE);
        mTableDefs.put(TableID.REPORT_RIGHTS_TABLE,
                       ReportRightsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.REPORT_SUMMARIES_TABLE,
                       ReportSummariesTableDefV3.INSTANCE);
        mTableDefs.put(TableID.SHORT_URL_TABLE,
                       ShortURLTableDefV1.INSTANCE);
        mTableDefs
            .put(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE,
                 SocialMediaSharingApplicationRefMappingTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SOCIAL_SHARING_COUNTS_TABLE,
                       SocialSharingCountsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.SUBSCRIBE_TIME_STATS_TABLE,
                       SubscribeTimeStatsTableDefV2.INSTANCE);
        mTableDefs.put(TableID.SUBSCRIBER_COUNT_STATS_TABLE,
                       SubscriberCountStatsTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SUPPRESSION_LIST_TABLE,
                       SuppressionListTableDefV1.INSTANCE);
        mTableDefs.put(TableID.SYSTEM_STATISTICS_TABLE,
                       SystemStatisticsTableDefV1.INSTANCE);
        // The tables catalog is itself one of the mapped tables and is entered the same way as the
        // others.
        mTableDefs.put(TableID.TABLES_CATALOG_TABLE,
                       TablesCatalogTableDefV5.INSTANCE);
        // Last of the 35 puts. INSTANCE is read at the moment of the put, so whatever that field
        // holds when this class initializes is what gets stored.
        mTableDefs.put(TableID.URL_TABLE, URLTableDefV3.INSTANCE);
    }
}
