/*
 * Maps each backed-up table to the StandardBackupTable subclass that handles it, one enum constant
 * per table. Each constant stores its class when the enum is loaded. getTableName asks TableList
 * for the name that belongs to this constant. createInstance builds a new handler object around a
 * given table definition by reflection. Constants marked deprecated behave exactly like the others
 * at runtime.
 */
package com.mitevik.lui.db;

import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.BounceCandidateJobsTable;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable;
import com.mitevik.lui.db.tables.EventsIDTable;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.db.tables.ForwardToFriendForwardsTable;
import com.mitevik.lui.db.tables.HostedDeliveryStatsTable;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.db.tables.HostedObjectSeqNoMappingTable;
import com.mitevik.lui.db.tables.HostedTableConversionInfoTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveriesTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobVariantsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.ListContainerRedirectTable;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.db.tables.MailJobIDMappingTable;
import com.mitevik.lui.db.tables.MailJobRedirectTable;
import com.mitevik.lui.db.tables.MonthlyMaxListSizesTable;
import com.mitevik.lui.db.tables.PendingConfirmationsListDetailsTable;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable;
import com.mitevik.lui.db.tables.PendingTopicsChangesTable;
import com.mitevik.lui.db.tables.ReportRightsTable;
import com.mitevik.lui.db.tables.ReportSummariesTable;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.db.tables.SocialMediaSharingApplicationRefMappingTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.db.tables.SubscriberCountStatsTable;
import com.mitevik.lui.db.tables.SuppressionListTable;
import com.mitevik.lui.db.tables.SystemInfoTable;
import com.mitevik.lui.db.tables.SystemStatisticsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.db.tables.UserAgentsTable;

import java.lang.reflect.InvocationTargetException;

/**
 * Constants are declared in a fixed order, which is the order values() returns and the source of
 * each ordinal(); inserting a constant in the middle shifts the ordinal of every constant after
 * it. The deprecated constants are grouped at the end, and the annotation only produces
 * compile-time warnings where they are referenced.
 */
public enum TableID
{
    AB_SPLIT_JOB_SUMMARIES_TABLE(ABSplitJobSummariesTable.class),
    AUTO_REPEAT_INFO_TABLE(AutoRepeatInfoTable.class),
    BOUNCE_CANDIDATE_JOBS_TABLE(BounceCandidateJobsTable.class),
    BOUNCE_STATISTICS_TABLE(BounceStatisticsTable.class),
    CUSTOMER_SYSTEMS_INFO_TABLE(CustomerSystemsInfoTable.class),
    EVENTS_ID_TABLE(EventsIDTable.class),
    EVENTS_TABLE(EventsTable.class),
    HOSTED_LISTSERV_LIST_NAMES_TABLE(HostedListservListNamesTable.class),
    HOSTED_TABLE_CONVERSION_INFO_TABLE(HostedTableConversionInfoTable.class),
    JOB_CATALOG_TABLE(JobCatalogTable.class),
    SYSTEM_INFO_TABLE(SystemInfoTable.class),
    JOB_DELIVERY_STATS_TABLE(JobDeliveryStatsTable.class),
    FOLLOWUP_JOBS_TABLE(FollowUpJobsTable.class),
    JOB_RIGHTS_TABLE(JobRightsTable.class),
    JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE(JobSocialMediaApplicationsMapTable.class),
    JOB_SUMMARIES_TABLE(JobSummariesTable.class),
    JOB_VARIANTS_TABLE(JobVariantsTable.class),
    JOB_URL_MAP_TABLE(JobURLMapTable.class),
    JOBS_TABLE(JobsTable.class),
    LIST_GUARD_TABLE(ListGuardTable.class),
    MAIL_JOB_ID_MAPPING_TABLE(MailJobIDMappingTable.class),
    PENDING_CONFIRMATIONS_LIST_DETAILS_TABLE(PendingConfirmationsListDetailsTable.class),
    PENDING_CONFIRMATIONS_TABLE(PendingConfirmationsTable.class),
    PENDING_EXTERNAL_PROFILE_UPDATES_TABLE(PendingExternalProfileUpdatesTable.class),
    REPORT_RIGHTS_TABLE(ReportRightsTable.class),
    REPORT_SUMMARIES_TABLE(ReportSummariesTable.class),
    SHORT_URL_TABLE(ShortURLTable.class),
    SOCIAL_MEDIA_SHARING_APPLICATION_REF_MAPPING_TABLE(SocialMediaSharingApplicationRefMappingTable.class),
    SOCIAL_SHARING_COUNTS_TABLE(SocialSharingCountsTable.class),
    SUBSCRIBER_COUNT_STATS_TABLE(SubscriberCountStatsTable.class),
    SUBSCRIBE_TIME_STATS_TABLE(SubscribeTimeStatsTable.class),
    SUPPRESSION_LIST_TABLE(SuppressionListTable.class),
    SYSTEM_STATISTICS_TABLE(SystemStatisticsTable.class),
    TABLES_CATALOG_TABLE(TablesCatalogTable.class),
    URL_TABLE(URLTable.class),
    @Deprecated HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE(HostedObjectSeqNoMappingTable.class),
    @Deprecated LIST_CONTAINER_REDIRECT_TABLE(ListContainerRedirectTable.class),
    @Deprecated MAIL_JOB_REDIRECT_TABLE(MailJobRedirectTable.class),
    @Deprecated FORWARD_TO_FRIEND_FORWARDS_TABLE(ForwardToFriendForwardsTable.class),
    @Deprecated HOSTED_DELIVERY_STATS_TABLE(HostedDeliveryStatsTable.class),
    @Deprecated PENDING_TOPICS_CHANGES_TABLE(PendingTopicsChangesTable.class),
    @Deprecated USER_AGENTS_TABLE(UserAgentsTable.class),
    @Deprecated JOB_DELIVERIES_TABLE(JobDeliveriesTable.class),
    @Deprecated MONTHLY_MAX_LIST_SIZES_TABLE(MonthlyMaxListSizesTable.class)
    ;

    /**
     * Handler class for this constant. The generic bound only checks the type. Whether the class
     * has the constructor that createInstance needs is checked only when createInstance runs, not
     * when the enum is loaded.
     */
    private final Class<? extends StandardBackupTable> mTableClass;

    TableID(Class<? extends StandardBackupTable> tableClass)
    {
        mTableClass = tableClass;
    }

    public String getTableName()
    {
        // Passes this constant and a fixed second argument of 52 to TableList, so the name comes
        // entirely from TableList and not from the stored class.
        return TableList.getTableName(this, 52);
    }

    /**
     * Callers may pass any ZTable, but the constructor looked up takes ZTableWithIndexes, so
     * newInstance succeeds only when the argument is such an instance at runtime. Otherwise
     * reflection throws IllegalArgumentException, which is not among the caught types and reaches
     * the caller unchanged.
     */
    public StandardBackupTable createInstance(ZTable table)
    {
        try
        {
            // getConstructor finds only public constructors whose parameter list is exactly
            // (ZTableWithIndexes); a non-public constructor, or one declared with a different
            // parameter type, leads to NoSuchMethodException. A new object is created on every
            // call.
            return mTableClass
                .getConstructor(ZTableWithIndexes.class)
                .newInstance(table);
        }
        catch (InstantiationException
            | IllegalAccessException
            | NoSuchMethodException
            | InvocationTargetException e)
        {
            // All four checked reflection failures are rethrown as Error, so callers need no
            // throws clause. An exception thrown inside the handler's constructor arrives wrapped
            // twice, first in InvocationTargetException and then in Error.
            throw new Error(e);
        }
    }
}
