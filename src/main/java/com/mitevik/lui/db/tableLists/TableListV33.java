/*
 * Registers the table layout for database schema version 33: one instance maps each TableID the
 * schema uses to the singleton definition object that describes that table at this version. The
 * static initializer builds the instance, whose private constructor fills the inherited mTableDefs
 * map, and only then stores it in the shared sTableLists registry under the key 33. Because the
 * constructor finishes before put is called, a lookup by 33 never sees a half-filled list. Nothing
 * is registered until the JVM initializes this class, so the entry exists only after some code has
 * loaded it.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.ABSplitJobSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV2;
import com.mitevik.lui.db.tableDefs.BounceCandidateJobsTableDefV1;
import com.mitevik.lui.db.tableDefs.BounceStatisticsTableDefV2;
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
 * Differs from TableListV34 in exactly one entry: REPORT_SUMMARIES_TABLE maps to
 * ReportSummariesTableDefV2 here and to ReportSummariesTableDefV3 there, while every other TableID
 * uses the same definition in both lists.
 */
public class TableListV33 extends TableList
{

  /**
   * Runs once per class loading, when the class is first initialized; the key must stay equal to
   * the schema version these definitions describe, because it is the number callers use to fetch
   * this list from sTableLists.
   */
  static
  {
    // The constructor runs to completion as the argument before put executes, so the registered
    // list already holds all of its pairs.
    sTableLists.put(
      Integer.valueOf(33),
      new TableListV33()
    );
  }

  /**
   * Private, so the static block above creates the only instance of this class; it adds 36
   * TableID-to-definition pairs, one per table in this schema, grouped alphabetically by TableID.
   */
  private TableListV33()
  {
    //the TableID, the Definition

    mTableDefs.put(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, ABSplitJobSummariesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.AUTO_REPEAT_INFO_TABLE, AutoRepeatInfoTableDefV2.INSTANCE);
    mTableDefs.put(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, BounceCandidateJobsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.BOUNCE_STATISTICS_TABLE, BounceStatisticsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.EVENTS_ID_TABLE, EventsIDTableDefV1.INSTANCE);
    // Each value is a static INSTANCE field, so the same definition object is referenced here and
    // in TableListV34 rather than a copy being made for each list.
    mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV6.INSTANCE);
    mTableDefs.put(TableID.HOSTED_DELIVERY_STATS_TABLE, HostedDeliveryStatsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE, HostedListservListNamesTableDefV2.INSTANCE);
    mTableDefs.put(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, HostedObjectSeqNoMappingTableDefV1.INSTANCE);
    mTableDefs.put(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE, HostedTableConversionInfoTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_CATALOG_TABLE, JobCatalogTableDefV2.INSTANCE);
    mTableDefs.put(TableID.JOB_DELIVERIES_TABLE, JobDeliveriesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_RIGHTS_TABLE, JobRightsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, JobSocialMediaApplicationsMapTableDefV2.INSTANCE);
    mTableDefs.put(TableID.JOB_SUMMARIES_TABLE, JobSummariesTableDefV6.INSTANCE);
    mTableDefs.put(TableID.JOB_URL_MAP_TABLE, JobURLMapTableDefV2.INSTANCE);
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
    // Report summaries are at definition version 2 in this schema, the one pair that changes in
    // schema 34.
    mTableDefs.put(TableID.REPORT_SUMMARIES_TABLE, ReportSummariesTableDefV2.INSTANCE);
    mTableDefs.put(TableID.SHORT_URL_TABLE, ShortURLTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE, SocialMediaSharingApplicationRefMappingTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SOCIAL_SHARING_COUNTS_TABLE, SocialSharingCountsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SUBSCRIBE_TIME_STATS_TABLE, SubscribeTimeStatsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.SUBSCRIBER_COUNT_STATS_TABLE, SubscriberCountStatsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SUPPRESSION_LIST_TABLE, SuppressionListTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SYSTEM_STATISTICS_TABLE, SystemStatisticsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.TABLES_CATALOG_TABLE, TablesCatalogTableDefV4.INSTANCE);
    // Last pair; a TableID with no put call in this constructor has no entry in this list.
    mTableDefs.put(TableID.URL_TABLE, URLTableDefV3.INSTANCE);
  }

}
