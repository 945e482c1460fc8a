/*
 * Computes per-link click rates and unique click counts for one mail job's selected content
 * variant. The constructor collects the variant's tracked links and builds one event data source
 * per link. It runs them as a single SumReportResult and records, for each link, the data source
 * created for it. Lookups match a link by unescaped URL, alias and location to its data source ID.
 * They then read either the single result value or the active-recipient count for that ID. Without
 * URL refs or tracked links no result exists, and every lookup returns 0.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.SingleValueDataSourceResults;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.trk.store.EventDeviceType;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ClickRates
{

   /**
    * Stays 0 unless the report ran. It is then taken from the first data source.
    */
   private int mUnbouncedRecipientsCount;
   private SumReportResult mReportResult;
   /**
    * Stays null when the job has no URL refs. It is only read after mReportResult has been found
    * to be set.
    */
   private Vector<ZClickRateLinkInfo> mTrackedLinksAndDataSources;
   private final Headers mHeaders;



   public ClickRates(final MailJob mailJob,
                     final HttpSession session)
      throws
         InternalServerException
   {
      mHeaders = mailJob.getRecipientsHeaders();
      try (final Connection connection = LUIMain.getMainDBConnection())
      {

         // The variant selected in the session decides which tracked links and URL refs the report
         // covers.
         final Integer selectedContentVariantRef =
                                                 ViewMailJobVariantInfo.getSelectedContentVariantRef(session,
                                                       mailJob);

         final Vector<ZLinkInfo> possibleTrackedLinkInfos =
                                                          mailJob.getContentVariants()
                                                             .getTrackedLinks(selectedContentVariantRef);

         final User user = (User) session.getAttribute(User.SESSION_KEY);

         //
         // Get link information for this report.
         //
         final int[] urlRefs =
                             QuickReport.getURLRefs(mailJob.getmTrackerJobRef(),
                                   selectedContentVariantRef,
                                   connection,
                                   false);
         if (urlRefs != null)
         {

            final Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();

            //
            // Create list of data sources that are required for this report.
            //
            final Vector<ZTrackedLinkInfo> trackedLinkInfos =
                                                            QuickReport.getTrackedLinksSeparatedByBodyType(QuickReport.getURLs(urlRefs,
                                                                  connection),
                                                                  possibleTrackedLinkInfos,
                                                                  mHeaders.getHeaderFields()
                                                                     .getMergeFieldNames());
            // Restricts every data source to the job's tracker job ref and only the selected
            // variant.
            final HashMap<Integer, int[]> variantsPerJob = new HashMap<Integer, int[]>();
            variantsPerJob.put(mailJob.getmTrackerJobRef(),
                  new int[]
                     {
                        selectedContentVariantRef
                     });
            // Builds one data source per tracked link, each limited to that link's URL ref and
            // link location.
            for (final Iterator<ZTrackedLinkInfo> it = trackedLinkInfos.iterator(); it.hasNext(); )
            {
               final ZTrackedLinkInfo linkInfo = it.next();
               dataSources.add(new ReportEventDataSource(
                     "dummy",
                     Color.BLACK,
                     false,
                     true,
                     false,
                     false,
                     false,
                     false,
                     false,
                     variantsPerJob,
                     new int[]
                        {
                           linkInfo.mUrlRef
                        },
                     null,
                     null,
                     null,
                     null,
                     linkInfo.mLinkLocation,
                     false,
                     EventDeviceType.IGNORE));
            }

            mTrackedLinksAndDataSources = new Vector<ZClickRateLinkInfo>();
            // Skipping the report for an empty link list leaves mReportResult null, which makes
            // every lookup return 0.
            if (! trackedLinkInfos.isEmpty())
            {
               final Report report =
                                   new Report(-1, "dummy", new UserReportPeriodSettings(),
                                         dataSources);

               final Vector<ReportEventDataSource> sources =
                                                           report.getmEventDataSources();
               // one data source per tracked link, in the same order
               for (int i = 0; i < sources.size(); i++)
               {
                  final ZTrackedLinkInfo trackedLinkInfo =
                                                         trackedLinkInfos.elementAt(i);
                  // Lookups compare this URL with the unescaped URL of the queried ZLinkInfo. A
                  // link only matches when both strings are equal.
                  mTrackedLinksAndDataSources.add(new ZClickRateLinkInfo(
                        trackedLinkInfo.mUrl,
                        trackedLinkInfo.mAlias,
                        trackedLinkInfo.mLinkLocation,
                        sources.elementAt(i)));
               }

               //
               // Execute this report.
               //
               final SumResultDisplaySettings displaySettings =
                                                              new SumResultDisplaySettings(mailJob.getmID(),
                                                                    session,
                                                                    true);
               mReportResult =
                             new SumReportResult(
                                   report,
                                   displaySettings,
                                   user,
                                   true,
                                   report.getSumResultDataBuffer(),
                                   session);
               // We use das(0) since all results have the same number of per-job active recipients and total recipients.
               mUnbouncedRecipientsCount =
                                         mReportResult.getEventDataSource(0).getTotalAmountOfUnbouncedMails();
            }
         }

      }
      catch (final SQLException
                      | ReportResult.NoDataSourcesDefinedException
                      | ListservConnection.NoListservDefinedException e)
      {
         // All three failure kinds surface as one InternalServerException.
         throw new InternalServerException("Could not execute report for click rates display", e);
      }

   }



   /**
    * @return the number of total unbounced recipients
    */
   public int getTotalRecipientsCount()
   {
      return mUnbouncedRecipientsCount;
   }



   /**
    * Returns the click rate of the given link, or 0 if the link is not part of this report.
    */
   public double getClickRateForLink(final ZLinkInfo linkInfo)
   {

      // A null index means the link is not in this report or no report ran, which gives 0.
      final String resultIndex = getResultIndexForTrackedLink(linkInfo);
      if (resultIndex != null)
      {

         // The cast expects single-value results for each link's data source.
         final SingleValueDataSourceResults values =
                                                   (SingleValueDataSourceResults) mReportResult.getEventDataSourceResults(resultIndex);

         // only one value per link
         return values.mValue;
      }
      return 0;

   }



   /**
    * Same as getClickRateForLink(ZLinkInfo), but formatted (locale ignored).
    */
   public String getFormattedClickRateForLink(final ZLinkInfo linkInfo)
   {
      return getFormattedClickRate(getClickRateForLink(linkInfo));
   }



   /**
    * Returns the unique click count of a single link.
    */
   public int getUniqueClicksForLink(final ZLinkInfo linkInfo)
   {
      final String resultIndex = getResultIndexForTrackedLink(linkInfo);
      if (resultIndex != null)
      {
         // The map is keyed by data source ID, the same index used for the event results. A null
         // map yields 0.
         final HashMap<String, Double> recipientsCounts =
                                                        mReportResult.getActiveRecipientsCountsPerDataSource();
         if (recipientsCounts != null)
         {
            return recipientsCounts.get(resultIndex).intValue();
         }
      }
      return 0;
   }

   
   private String getResultIndexForTrackedLink(final ZLinkInfo linkInfo)
   {
      // Both the report and its event results must exist before any matching is attempted.
      if (mReportResult != null && mReportResult.getEventDataSourceResults() != null)
      {


         // Unescapes with the job's merge field names, the same names the constructor used when it
         // separated the tracked links.
         final String url =
                       URLTable.getUnescapedURL(linkInfo,
                             mHeaders.getHeaderFields().getMergeFieldNames());

         // Normalizes an empty alias to null before comparing it with the stored aliases.
         String alias = linkInfo.mAlias;
         if (alias != null && alias.isEmpty())
         {
            alias = null;
         }

         //
         // Find link info with matching url, alias and link location in this mail job.
         // A tracked link is uniquely identified by these fields.
         //
         for (final Iterator<ZClickRateLinkInfo> it = mTrackedLinksAndDataSources.iterator(); it.hasNext(); )
         {
            final ZClickRateLinkInfo clickRateLinkInfo = it.next();
            if (url.equals(clickRateLinkInfo.mUrl)
                 && Util.areObjectsEqual(alias, clickRateLinkInfo.mAlias)
                 && linkInfo.mLinkLocation == clickRateLinkInfo.mLinkLocation)
            {

               // The data source ID is the key into both result maps used by the lookups.
               return clickRateLinkInfo.mDataSource.getmID();
            }
         }
      }
      return null;
      
   }



   /**
    * Formats the given click rate.
    *
    * @param clickRate the click rate
    * @return the formatted click rate
    */
   public static String getFormattedClickRate(final double clickRate)
   {
      // Locale.US fixes the decimal separator regardless of the user's locale, and the fraction
      // digits depend on magnitude. Negative rates fall into the first branch. For example, 0.125
      // with two digits and the default half-even rounding shows 0.12.
      final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
      double displayClickRate = clickRate;
      if (Double.compare(clickRate, 0.0) <= 0)
      {
         numberFormat.setMaximumFractionDigits(0);
         // 0% shows 0
      }
      else if (Double.compare(clickRate, 1.0) < 0)
      {
         // Rates between 0 and 0.01 are raised, so a nonzero rate never displays as 0.
         if (Double.compare(clickRate, 0.01) < 0)
         {
            // 0.0004% shows 0.01
            displayClickRate = 0.01;
         }
         numberFormat.setMaximumFractionDigits(2);
         // 0.5632% shows 0.56
      }
      else if (Double.compare(clickRate, 10.0) < 0)
      {
         numberFormat.setMaximumFractionDigits(1);
         // 5.627248% shows 5.6
      }
      else
      {
         numberFormat.setMaximumFractionDigits(0);
         // 25.6 shows 26
      }
      return numberFormat.format(displayClickRate);
   }

   /**
    * Ties one tracked link's identifying fields (URL, alias, location) to the data source created
    * for it.
    */
   private static class ZClickRateLinkInfo
   {
      private final String mUrl;
      private final String mAlias;
      private final TrackedLinkLocationType mLinkLocation;
      private final ReportEventDataSource mDataSource;



      private ZClickRateLinkInfo(final String url,
                                 final String alias,
                                 final TrackedLinkLocationType linkLocation,
                                 final ReportEventDataSource eventDatasource)
      {
         mUrl = url;
         mAlias = alias;
         mLinkLocation = linkLocation;
         mDataSource = eventDatasource;
      }
   }

}
