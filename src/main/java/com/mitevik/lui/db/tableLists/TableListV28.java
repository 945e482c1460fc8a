/*
 * Builds the set of table definitions that make up schema version 28 and registers it under the
 * key 28 in the shared sTableLists registry inherited from TableList. The static block creates the
 * only instance when the class is initialized. The private constructor then fills the inherited
 * mTableDefs with one entry per table, pairing each TableID with the INSTANCE of the versioned
 * definition class used at this schema version. Code that looks up version 28 gets this object
 * and, through it, those 36 definitions.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.ABSplitJobSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.AutoRepeatInfoTableDefV2;
import com.mitevik.lui.db.tableDefs.BounceCandidateJobsTableDefV1;
import com.mitevik.lui.db.tableDefs.BounceStatisticsTableDefV1;
import com.mitevik.lui.db.tableDefs.EventsIDTableDefV1;
import com.mitevik.lui.db.tableDefs.EventsTableDefV6;
import com.mitevik.lui.db.tableDefs.ForwardToFriendForwardsTableDefV2;
import com.mitevik.lui.db.tableDefs.HostedDeliveryStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedListservListNamesTableDefV2;
import com.mitevik.lui.db.tableDefs.HostedObjectSeqNoMappingTableDefV1;
import com.mitevik.lui.db.tableDefs.HostedTableConversionInfoTableDefV1;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.JobDeliveriesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobSocialMediaApplicationsMapTableDefV1;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV6;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV2;
import com.mitevik.lui.db.tableDefs.JobsTableDefV4;
import com.mitevik.lui.db.tableDefs.ListContainerRedirectTableDefV1;
import com.mitevik.lui.db.tableDefs.ListGuardTableDefV1;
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
import com.mitevik.lui.db.tableDefs.SubscribeTimeStatsTableDefV2;
import com.mitevik.lui.db.tableDefs.SubscriberCountStatsTableDefV1;
import com.mitevik.lui.db.tableDefs.SuppressionListTableDefV1;
import com.mitevik.lui.db.tableDefs.SystemStatisticsTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV4;
import com.mitevik.lui.db.tableDefs.URLTableDefV3;

/**
 * Table list version 28 specifies the complete list of tables for schema version 28.
 */
public class TableListV28 extends TableList
{

  /**
   * Runs once, when the JVM initializes TableListV28. Until then sTableLists has no entry for 28,
   * because nothing else in this class adds one.
   */
  static
  {
    // The key 28 must match the schema version the constructor's definitions describe. Registering
    // under a different number would hand these definitions to callers asking for that other
    // schema.
    sTableLists.put(28, new TableListV28());
  }

  /**
   * Private, so the static block's call is the only way to build a TableListV28. That leaves one
   * registered instance for version 28 rather than copies with separate mTableDefs contents.
   */
  private TableListV28()
  {
    // TableList's construction runs first, so whatever it sets up for mTableDefs is in place
    // before the entries below are added to it.
    super();
    // Each TableID is put exactly once, and the keys follow the alphabetical order of their names.
    // A table missing here is simply not part of schema 28's list.
    mTableDefs.put(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, ABSplitJobSummariesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.AUTO_REPEAT_INFO_TABLE, AutoRepeatInfoTableDefV2.INSTANCE);
    mTableDefs.put(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, BounceCandidateJobsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.BOUNCE_STATISTICS_TABLE, BounceStatisticsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.EVENTS_ID_TABLE, EventsIDTableDefV1.INSTANCE);
    // The definition's version suffix is per table, not per schema. Schema 28 uses
    // EventsTableDefV6 for EVENTS_TABLE, while schema 3's list maps the same ID to
    // EventsTableDefV2.
    mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV6.INSTANCE);
    mTableDefs.put(TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE, ForwardToFriendForwardsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.HOSTED_DELIVERY_STATS_TABLE, HostedDeliveryStatsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.HOSTED_LISTSERV_LIST_NAMES_TABLE, HostedListservListNamesTableDefV2.INSTANCE);
    mTableDefs.put(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, HostedObjectSeqNoMappingTableDefV1.INSTANCE);
    mTableDefs.put(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE, HostedTableConversionInfoTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_CATALOG_TABLE, JobCatalogTableDefV2.INSTANCE);
    mTableDefs.put(TableID.JOB_DELIVERIES_TABLE, JobDeliveriesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_RIGHTS_TABLE, JobRightsTableDefV2.INSTANCE);
    // Schema 28 still uses V1 of the job social-media applications map definition. This entry is
    // the only one the schema 29 list replaces, with V2.
    mTableDefs.put(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, JobSocialMediaApplicationsMapTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_SUMMARIES_TABLE, JobSummariesTableDefV6.INSTANCE);
    mTableDefs.put(TableID.JOB_URL_MAP_TABLE, JobURLMapTableDefV2.INSTANCE);
    mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV4.INSTANCE);
    mTableDefs.put(TableID.LIST_CONTAINER_REDIRECT_TABLE, ListContainerRedirectTableDefV1.INSTANCE);
    mTableDefs.put(TableID.LIST_GUARD_TABLE, ListGuardTableDefV1.INSTANCE);
    mTableDefs.put(TableID.MAIL_JOB_ID_MAPPING_TABLE, MailJobIDMappingTableDefV1.INSTANCE);
    mTableDefs.put(TableID.MAIL_JOB_REDIRECT_TABLE, MailJobRedirectTableDefV1.INSTANCE);
    mTableDefs.put(TableID.MONTHLY_MAX_LIST_SIZES_TABLE, MonthlyMaxListSizesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE, PendingConfirmationsListDetailsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.PENDING_CONFIRMATIONS_TABLE, PendingConfirmationsTableDefV4.INSTANCE);
    mTableDefs.put(TableID.PENDING_EXTERNAL_PROFILE_UPDATES_TABLE, PendingExternalProfileUpdatesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.REPORT_RIGHTS_TABLE, ReportRightsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.REPORT_SUMMARIES_TABLE, ReportSummariesTableDefV2.INSTANCE);
    mTableDefs.put(TableID.SHORT_URL_TABLE, ShortURLTableDefV1.INSTANCE);
    // Each value is a shared INSTANCE rather than a new object. Other schema lists that use the
    // same definition version, such as V1 here in schema 29, refer to that same object.
    mTableDefs.put(TableID.SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE, SocialMediaSharingApplicationRefMappingTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SUBSCRIBE_TIME_STATS_TABLE, SubscribeTimeStatsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.SUBSCRIBER_COUNT_STATS_TABLE, SubscriberCountStatsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SUPPRESSION_LIST_TABLE, SuppressionListTableDefV1.INSTANCE);
    mTableDefs.put(TableID.SYSTEM_STATISTICS_TABLE, SystemStatisticsTableDefV1.INSTANCE);
    // The tables-catalog table is at V4 here. In the schema 3 list it is at V2.
    mTableDefs.put(TableID.TABLES_CATALOG_TABLE, TablesCatalogTableDefV4.INSTANCE);
    // Last of the 36 entries. After this the object is complete and, through the static block,
    // registered.
    mTableDefs.put(TableID.URL_TABLE, URLTableDefV3.INSTANCE);
  }
}
