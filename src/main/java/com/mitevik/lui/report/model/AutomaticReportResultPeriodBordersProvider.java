/*
 * Contract for supplying the two Instant borders of an automatic report's result period. They are
 * computed with the given database connection and time zone. An empty period is signalled by
 * NoDataAvailableForAutomaticReportPeriodException.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.TimeZone;

public interface AutomaticReportResultPeriodBordersProvider
{

   Pair<Instant, Instant> getReportResultPeriodBorders(Connection connection,
                                                       TimeZone timeZone)
      throws
         SQLException,
         NoDataAvailableForAutomaticReportPeriodException,
         InternalServerException;
}
