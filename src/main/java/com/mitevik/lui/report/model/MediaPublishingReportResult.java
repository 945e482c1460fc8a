/*
 * Loads a mail job's social sharing counts from the database and turns them into rows of count
 * accessors for a media publishing report. refresh must run before getCounts. It fills
 * mStatistics, the owner's sharing settings, the public view flag, the ordered publish media refs
 * and the five maxima, all of which getCounts and its accessors read. getCounts starts with an
 * email row and placeholder rows in the user's order, then swaps in live accessors for each medium
 * that has statistics. Those accessors share the CountsPerSharingMedia objects, whose forwarded
 * totals are summed once and cached.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.OneElementCollection;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class MediaPublishingReportResult {
   /**
    * Keyed by publish media ref, with -1 standing for rows whose ref was SQL NULL. TreeMap gives
    * ascending key order for the max pass and for getCounts.
    */
   private TreeMap<Integer, CountsPerSharingMedia> mStatistics;
   /**
    * Each maximum is taken over all publish media in mStatistics and is what the matching accessor
    * returns from getMaxCount.
    */
   private int mMaxCountDirectViews;
   private int mMaxCountSharingViews;
   private int mMaxCountShares;
   private int mMaxCountDirectSubscribes;
   private int mMaxCountSharingSubscribes;
   protected SocialMediaSharingSettings mSocialMediaSharingSettings;
   protected boolean mPublicViewInBrowserSupported;
   /**
    * Assigned only when the job supports public view in browser; otherwise it keeps its earlier
    * value.
    */
   protected Vector<Integer> mPublishMediaRefsForPublicViewInBrowser;
   protected TrackedElementsInfo mTrackedElementsInfo;

   public MediaPublishingReportResult(TrackedElementsInfo trackedElementsInfo) {
      mTrackedElementsInfo = trackedElementsInfo;
   }

   /**
    * Rebuilds every statistic from scratch for one job, keeping only rows whose publish medium is
    * allowed. It then computes the per-column maxima.
    */
   public void refresh(MailJob mailJob) throws SQLException, InternalServerException, ZXObjectStoreException {
      // Sums click, view and subscribe counts per publish medium, target medium and forward level
      // for the job id bound below. The connection and statement close with the try block.
      try (Connection connection = LUIMain.getMainDBConnection();
           @SuppressWarnings("squid:S1192") PreparedStatement ps = connection.prepareStatement("select publish_media_ref, media_ref, forward_level, sum(click_count), sum(view_count), sum(subscribe_count) from " + SocialSharingCountsTable.name() + " where job_id=? group by publish_media_ref, media_ref, forward_level")) {
         // Looked up by the job owner; used both to filter rows here and later by getCounts.
         mSocialMediaSharingSettings = LUIMain.getSocialMediaSettingsCache().getEntry(mailJob.getmOwner());
         mPublicViewInBrowserSupported = mailJob.isPublicViewInBrowserSupported();
         if (mPublicViewInBrowserSupported) {
            mPublishMediaRefsForPublicViewInBrowser = mailJob.getPublishMediaRefsForPublicViewInBrowserInUserDefinedOrder(mSocialMediaSharingSettings);
         }

         ps.setString(1, mailJob.getmID());
         ResultSet rs = ps.executeQuery();

         mStatistics = new TreeMap<>();
         // Refs rejected once are remembered, so later rows for the same ref skip the settings and
         // short URL lookups.
         Set<Integer> excludedPublishMediaRefs = new TreeSet<>();
         while (rs.next()) {
            int publishMediaRef = rs.getInt(1);
            // getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing ref from a
            // real ref 0.
            if (rs.wasNull()) {
               publishMediaRef = -1;
            }
            if (excludedPublishMediaRefs.contains(publishMediaRef)) {
               continue;
            }
            SocialMediaApplicationType socialMediaType = SocialMediaApplicationType.getByRef(publishMediaRef);
            SocialMediaSharingApplicationSettings settings = mSocialMediaSharingSettings.getSettingsByPublishMediaRef(publishMediaRef);
            // A ref is kept if it is email, public view, has sharing settings, or is a known
            // legacy auto publish type. getByRef can yield null, which the null check guards
            // before isLegacyAutoPublishType.
            if (socialMediaType == SocialMediaApplicationType.EMAIL
                  || socialMediaType == SocialMediaApplicationType.PUBLIC_VIEW
                  || settings != null
                  || socialMediaType != null && socialMediaType.isLegacyAutoPublishType()) {
               // Non-email media also need a public view short URL id on the job; without one the
               // whole ref is excluded.
               if (socialMediaType != SocialMediaApplicationType.EMAIL && mailJob.getPublicViewInBrowserShortUrlId(publishMediaRef) == null) {
                  excludedPublishMediaRefs.add(publishMediaRef);
                  continue;
               }
               CountsPerSharingMedia mediaCounts = mStatistics.computeIfAbsent(publishMediaRef, k -> new CountsPerSharingMedia());
               int media = rs.getInt(2);
               SharingCounts sharingCounts = mediaCounts.mCounts.computeIfAbsent(media, k -> new SharingCounts());
               // Forward level 0 is the immediate audience: its shares go to the target medium and
               // its views and subscribes go to the direct totals. Example: rows (ref 3, media 7,
               // level 0, 2, 10, 1) and (3, 7, 1, 0, 4, 0) give direct views 10 and direct
               // subscribes 1. Media 7 then has shares 2 and views 4.
               if (rs.getInt(3) == 0) {
                  sharingCounts.mShareCount += rs.getInt(4);
                  // mDirectViews starts at -1. It is reset to 0 before the first add so the marker
                  // does not lower the sum. A medium with only forwarded rows keeps -1, which the
                  // direct views accessor returns as is.
                  if (mediaCounts.mDirectViews == -1) {
                     mediaCounts.mDirectViews = 0;
                  }
                  mediaCounts.mDirectViews += rs.getInt(5);
                  mediaCounts.mDirectSubscribes += rs.getInt(6);
               } else {
                  sharingCounts.mShareCount += rs.getInt(4);
                  sharingCounts.mViewCount += rs.getInt(5);
                  sharingCounts.mSubscribeCount += rs.getInt(6);
               }
            } else {
               excludedPublishMediaRefs.add(publishMediaRef);
            }
         }

         // Each max starts at 0, so a -1 direct view count never becomes the maximum. The
         // getShares-style calls here fill their caches, which is valid because all rows are
         // already added.
         mMaxCountDirectViews = 0;
         mMaxCountSharingViews = 0;
         mMaxCountShares = 0;
         mMaxCountDirectSubscribes = 0;
         mMaxCountSharingSubscribes = 0;
         Iterator<Integer> publishMediaRefIterator = mStatistics.keySet().iterator();
         while (publishMediaRefIterator.hasNext()) {
            Integer publishMediaRef = publishMediaRefIterator.next();
            CountsPerSharingMedia mediaCounts = mStatistics.get(publishMediaRef);
            mMaxCountDirectViews = Math.max(mMaxCountDirectViews, mediaCounts.mDirectViews);
            mMaxCountDirectSubscribes = Math.max(mMaxCountDirectSubscribes, mediaCounts.mDirectSubscribes);
            mMaxCountShares = Math.max(mMaxCountShares, mediaCounts.getShares());
            mMaxCountSharingViews = Math.max(mMaxCountSharingViews, mediaCounts.getSharingViews());
            mMaxCountSharingSubscribes = Math.max(mMaxCountSharingSubscribes, mediaCounts.getSharingSubscribes());
         }
      }
   }

   /**
    * Returns null when public view is not supported. Otherwise it returns one pair per report row:
    * a publish media ref and its column accessors, email first.
    */
   public Vector<Pair<Integer, Vector<MediaPublishingReportResult.CountAccessor>>> getCounts() {
      if (!mPublicViewInBrowserSupported) {
         return null;
      }
      boolean subscribeConfigured = mTrackedElementsInfo.isPossible(EventType.SOCIAL_SUBSCRIBE, true);
      boolean sharesConfigured = mTrackedElementsInfo.isPossible(EventType.SOCIAL_SHARE, true);
      Vector<Pair<Integer, Vector<MediaPublishingReportResult.CountAccessor>>> result = new Vector<>();

      // Column count matches the live accessors built below: direct views, plus direct subscribes
      // if subscribe is possible, plus shares and sharing views and, with subscribe, sharing
      // subscribes. That is 5, 3, 2 or 1.
      int itemsPerMedia = sharesConfigured ? (subscribeConfigured ? 5 : 3) : (subscribeConfigured ? 2 : 1);
      int nrImmediateItems = subscribeConfigured ? 1 : 0;
      Vector<CountAccessor> itemsForEmail = new Vector<>();
      for (int i = 0; i < itemsPerMedia; ++i) {
         // With subscribe possible, nrImmediateItems is 1, so columns 0 and 1 are immediate
         // audience; without it, only column 0 is. This mirrors the direct views and direct
         // subscribes accessors.
         itemsForEmail.add(new DefaultCountsAccessor(i <= nrImmediateItems));
      }
      result.add(new Pair<>(SocialMediaApplicationType.EMAIL.mRef, itemsForEmail));

      // Configured refs are added in user order, each sharing the same placeholder vector. Unlike
      // refresh, this filter does not check the short URL id.
      if (mPublishMediaRefsForPublicViewInBrowser != null) {
         for (int publishMediaRef : mPublishMediaRefsForPublicViewInBrowser) {
            SocialMediaApplicationType socialMediaType;
            if (publishMediaRef == SocialMediaApplicationType.PUBLIC_VIEW.mRef
                  || mSocialMediaSharingSettings.getSettingsByPublishMediaRef(publishMediaRef) != null
                  || (socialMediaType = SocialMediaApplicationType.getByRef(publishMediaRef)) != null && socialMediaType.isLegacyAutoPublishType()) {
               result.add(new Pair<>(publishMediaRef, itemsForEmail));
            }
         }
      }

      // Every medium with statistics gets live accessors that replace its placeholder row.
      Iterator<Integer> publishMediaRefIterator = mStatistics.keySet().iterator();
      while (publishMediaRefIterator.hasNext()) {
         Integer publishMediaRef = publishMediaRefIterator.next();
         SocialMediaSharingApplicationSettings settings = mSocialMediaSharingSettings.getSettingsByPublishMediaRef(publishMediaRef);
         // The sharing ref shown for direct columns is the settings ref when settings exist, else
         // the publish media ref itself.
         final int sharingRef = settings == null ? publishMediaRef : settings.getRef();
         Vector<CountAccessor> items = new Vector<>();
         final CountsPerSharingMedia countsPerSharingMedia = mStatistics.get(publishMediaRef);
         // The direct columns have no per-target split, so getCountForMedia ignores its argument
         // and returns the direct total.
         items.add(new CountAccessor() {
            @Override
            public boolean isImmediateAudience() {
               return true;
            }

            @Override
            public int getTotalCount() {
               return countsPerSharingMedia.mDirectViews;
            }

            @Override
            public Collection<Integer> getSharingRefs() {
               return new OneElementCollection<>(sharingRef);
            }

            @Override
            public int getCountForMedia(int media) {
               return countsPerSharingMedia.mDirectViews;
            }

            @Override
            public int getMaxCount() {
               return mMaxCountDirectViews;
            }
         });
         if (subscribeConfigured) {
            items.add(new CountAccessor() {
               @Override
               public boolean isImmediateAudience() {
                  return true;
               }

               @Override
               public int getTotalCount() {
                  return countsPerSharingMedia.mDirectSubscribes;
               }

               @Override
               public Collection<Integer> getSharingRefs() {
                  return new OneElementCollection<>(sharingRef);
               }

               @Override
               public int getCountForMedia(int media) {
                  return countsPerSharingMedia.mDirectSubscribes;
               }

               @Override
               public int getMaxCount() {
                  return mMaxCountDirectSubscribes;
               }
            });
         }
         if (sharesConfigured) {
            // The forwarded columns look up one target medium's SharingCounts; the media values to
            // ask for are the keys from getSharingRefs.
            items.add(new SharingCountsAccessor(countsPerSharingMedia) {
               @Override
               public int getTotalCount() {
                  return countsPerSharingMedia.getShares();
               }

               @Override
               public int getCountForMedia(int media) {
                  return countsPerSharingMedia.mCounts.get(media).mShareCount;
               }

               @Override
               public int getMaxCount() {
                  return mMaxCountShares;
               }
            });
            items.add(new SharingCountsAccessor(countsPerSharingMedia) {
               @Override
               public int getTotalCount() {
                  return countsPerSharingMedia.getSharingViews();
               }

               @Override
               public int getCountForMedia(int media) {
                  return countsPerSharingMedia.mCounts.get(media).mViewCount;
               }

               @Override
               public int getMaxCount() {
                  return mMaxCountSharingViews;
               }
            });
            if (subscribeConfigured) {
               items.add(new SharingCountsAccessor(countsPerSharingMedia) {
                  @Override
                  public int getTotalCount() {
                     return countsPerSharingMedia.getSharingSubscribes();
                  }

                  @Override
                  public int getCountForMedia(int media) {
                     return countsPerSharingMedia.mCounts.get(media).mSubscribeCount;
                  }

                  @Override
                  public int getMaxCount() {
                     return mMaxCountSharingSubscribes;
                  }
               });
            }
         }
         // Only the first row with an equal ref is replaced. A ref present in mStatistics but
         // absent from result gets no row.
         for (int i = 0; i < result.size(); ++i) {//Vector is not indexed by key so we resort to this
            if (result.get(i).mFirst.equals(publishMediaRef)) {
               result.set(i, new Pair<>(publishMediaRef, items));
               break;
            }
         }
      }
      return result;
   }

   /**
    * Placeholder column for media without statistics: totals and max are 0, and asking for sharing
    * refs or per-media counts throws UnsupportedOperationException.
    */
   private static class DefaultCountsAccessor implements CountAccessor {
      private boolean mImmediateAudience;

      private DefaultCountsAccessor(boolean forDirect) {
         mImmediateAudience = forDirect;
      }

      @Override
      public boolean isImmediateAudience() {
         return mImmediateAudience;
      }

      @Override
      public int getTotalCount() {
         return 0;
      }

      @Override
      public Collection<Integer> getSharingRefs() {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getCountForMedia(int media) {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getMaxCount() {
         return 0;
      }
   }

   /**
    * Base for forwarded audience columns. It is never immediate, and its sharing refs are the
    * target media keys of the shared counts map in ascending order.
    */
   public abstract static class SharingCountsAccessor implements CountAccessor {
      private CountsPerSharingMedia mCountsPerSharingMedia;

      protected SharingCountsAccessor(CountsPerSharingMedia countsPerSharingMedia) {
         mCountsPerSharingMedia = countsPerSharingMedia;
      }

      @Override
      public boolean isImmediateAudience() {
         return false;
      }

      @Override
      public Collection<Integer> getSharingRefs() {
         return mCountsPerSharingMedia.mCounts.keySet();
      }
   }

   /**
    * One report column for one publish medium: a total, an optional split by target medium and the
    * maximum of that column across media.
    */
   public interface CountAccessor {
      boolean isImmediateAudience();

      int getTotalCount();

      Collection<Integer> getSharingRefs();

      int getCountForMedia(int mediaRef);

      int getMaxCount();
   }

   /**
    * Per publish medium totals. A value of -1 means no level 0 row for mDirectViews and not yet
    * summed for the three forwarded totals. mDirectSubscribes starts at 0.
    */
   private static class CountsPerSharingMedia {
      private int mDirectViews;
      private int mDirectSubscribes;
      private int mShares;
      private int mSharingViews;
      private int mSharingSubscribes;
      private final TreeMap<Integer, SharingCounts> mCounts;

      private CountsPerSharingMedia() {
         mDirectViews = -1;
         mShares = -1;
         mSharingViews = -1;
         mSharingSubscribes = -1;
         mCounts = new TreeMap<>();
      }

      /**
       * Sums share counts over all target media on first call and caches the result. Rows added
       * after that first call would not be reflected.
       */
      public int getShares() {
         if (mShares == -1) {
            mShares = 0;
            Iterator<SharingCounts> countIterator = mCounts.values().iterator();
            while (countIterator.hasNext()) {
               SharingCounts sharingCount = countIterator.next();
               mShares += sharingCount.mShareCount;
            }
         }
         return mShares;
      }

      /**
       * Same lazy sum and cache as getShares, over view counts.
       */
      public int getSharingViews() {
         if (mSharingViews == -1) {
            mSharingViews = 0;
            Iterator<SharingCounts> countIterator = mCounts.values().iterator();
            while (countIterator.hasNext()) {
               SharingCounts sharingCount = countIterator.next();
               mSharingViews += sharingCount.mViewCount;
            }
         }
         return mSharingViews;
      }

      /**
       * Same lazy sum and cache as getShares, over subscribe counts.
       */
      public int getSharingSubscribes() {
         if (mSharingSubscribes == -1) {
            mSharingSubscribes = 0;
            Iterator<SharingCounts> countIterator = mCounts.values().iterator();
            while (countIterator.hasNext()) {
               SharingCounts sharingCount = countIterator.next();
               mSharingSubscribes += sharingCount.mSubscribeCount;
            }
         }
         return mSharingSubscribes;
      }
   }

   /**
    * Counts for one target medium. Views and subscribes come only from forwarded rows, while
    * shares also include level 0 rows.
    */
   private static class SharingCounts {
      private int mShareCount;
      private int mViewCount;
      private int mSubscribeCount;

      private SharingCounts() {
      }
   }
}
