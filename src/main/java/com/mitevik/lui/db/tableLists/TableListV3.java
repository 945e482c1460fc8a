/*
 * Defines schema version 3 as 11 tables and registers the list under key 3 in sTableLists, from
 * the static block when the class is initialized. The private constructor fills mTableDefs with
 * the INSTANCE of each table's definition at that schema version.
 */
package com.mitevik.lui.db.tableLists;

import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableDefs.EventsTableDefV2;
import com.mitevik.lui.db.tableDefs.JobCatalogTableDefV1;
import com.mitevik.lui.db.tableDefs.JobRightsTableDefV1;
import com.mitevik.lui.db.tableDefs.JobSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.JobURLMapTableDefV1;
import com.mitevik.lui.db.tableDefs.JobsTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportRightsTableDefV1;
import com.mitevik.lui.db.tableDefs.ReportSummariesTableDefV1;
import com.mitevik.lui.db.tableDefs.TablesCatalogTableDefV2;
import com.mitevik.lui.db.tableDefs.URLTableDefV2;
import com.mitevik.lui.db.tableDefs.UserAgentsTableDefV1;

/**
 * Table list version 3 specifies the complete list of tables for schema version 3.
 */
public class TableListV3 extends TableList
{

  static
  {
    // Makes version 3 resolvable from sTableLists once this class has been initialized.
    sTableLists.put(3, new TableListV3());
  }

  private TableListV3()
  {
    // TableList's setup runs before the definitions below are stored.
    super();
    // Events is at V2 here, against V6 in schemas 28 and 29.
    mTableDefs.put(TableID.EVENTS_TABLE, EventsTableDefV2.INSTANCE);
    mTableDefs.put(TableID.JOB_CATALOG_TABLE, JobCatalogTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_RIGHTS_TABLE, JobRightsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_SUMMARIES_TABLE, JobSummariesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOB_URL_MAP_TABLE, JobURLMapTableDefV1.INSTANCE);
    mTableDefs.put(TableID.JOBS_TABLE, JobsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.REPORT_RIGHTS_TABLE, ReportRightsTableDefV1.INSTANCE);
    mTableDefs.put(TableID.REPORT_SUMMARIES_TABLE, ReportSummariesTableDefV1.INSTANCE);
    mTableDefs.put(TableID.TABLES_CATALOG_TABLE, TablesCatalogTableDefV2.INSTANCE);
    mTableDefs.put(TableID.URL_TABLE, URLTableDefV2.INSTANCE);
    // USER_AGENTS_TABLE appears in this list but not in the schema 28 or 29 lists.
    mTableDefs.put(TableID.USER_AGENTS_TABLE, UserAgentsTableDefV1.INSTANCE);
  }
}
