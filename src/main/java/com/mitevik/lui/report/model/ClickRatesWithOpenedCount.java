/*
 * Extends the click rates with a second base: the number of distinct recipients who opened the
 * job. It is counted by a direct query over open event types, limited to rows whose forward_level
 * is null. The plain accessors default to this opened base. The overloads taking a
 * ClickRatesRelativeTo select either the opened count or the inherited unbounced figures.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.report.model.v08.ClickRatesRelativeTo;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class ClickRatesWithOpenedCount
   extends ClickRates
{

   private final int mOpenedRecipientsCount;



   public ClickRatesWithOpenedCount(final MailJob mailJob,
                                    final HttpSession session)
      throws
         InternalServerException
   {
      // The superclass runs the click report first. The opened-count query follows, bracketed by
      // the two log lines.
      super(mailJob, session);
      LUIMain.sLogger.logSessionActivity(
            session,
            mailJob,
            "Refreshing opened count for click rates (this may take some time)");
      try (final Connection connection =
         LUIMain.getMainDBConnection();
         final PreparedStatement updateStatement =
            connection.prepareStatement("select count(distinct " + EventsTable.Col.RECIPIENT_ID +
                                        ") from " + EventsTable.name() + " where job_ref=?" +
                                        " and event_type in (" +
                                        DBUtil.getInClauseQuestionMarks(EventType.COUNT_OF_OPEN_EVENT_TYPES) + ")" +
                                        " and forward_level is null"))
      {
         // Parameter 1 is the tracker job. The open event types fill the placeholders from index 2
         // on, matching the in-clause built above.
         updateStatement.setInt(1, mailJob.getmTrackerJobRef());
         EventType.setOpenTypesIntoStatement(updateStatement, 2);
         final ResultSet results = updateStatement.executeQuery();
         // A count query returns one row, and the 0 fallback only covers an empty result set.
         mOpenedRecipientsCount = results.next() ? results.getInt(1) : 0;
      }
      catch (final SQLException e)
      {
         throw new InternalServerException("Could not execute report for click rates display", e);
      }
      LUIMain.sLogger.logSessionActivity(session, mailJob, "Opened count for click rates refreshed");
   }



   @Override
   public int getTotalRecipientsCount()
   {
      // Because the default switches to OPENED, code holding a plain ClickRates reference also
      // gets opener-based totals.
      return this.getTotalRecipientsCount(ClickRatesRelativeTo.OPENED);
   }



   public int getTotalRecipientsCount(final ClickRatesRelativeTo clickRatesRelativeTo)
   {
      switch (clickRatesRelativeTo)
      {
         case UNBOUNCED:
            return super.getTotalRecipientsCount();
         case OPENED:
            return mOpenedRecipientsCount;
         default:
            // Thrown for any enum value not handled above.
            throw new Error();
      }
   }



   @Override
   public double getClickRateForLink(final ZLinkInfo linkInfo)
   {
      return this.getClickRateForLink(linkInfo, ClickRatesRelativeTo.OPENED);
   }



   public double getClickRateForLink(final ZLinkInfo linkInfo,
                                     final ClickRatesRelativeTo clickRatesRelativeTo)
   {
      switch (clickRatesRelativeTo)
      {
         case UNBOUNCED:
            // The unbounced base reuses the rate the report computed directly.
            return super.getClickRateForLink(linkInfo);
         case OPENED:
            // Computes unique clicks over openers in percent, or 0 when nobody opened. For
            // example, 30 unique clicks among 120 openers gives 100.0*30/120 = 25.0.
            return mOpenedRecipientsCount == 0 ? 0
                                               : (100.0 * this.getUniqueClicksForLink(linkInfo)) /
                                                 mOpenedRecipientsCount;
         default:
            throw new Error();
      }
   }
}
