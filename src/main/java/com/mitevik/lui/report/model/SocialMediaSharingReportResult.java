/*
 * Loads social sharing counts (share icon clicks, message views, new subscribers) for one mail job
 * and content variant, grouped by forward level and media ref, and turns them into chart JSON.
 * refresh must run first, because it creates every map, counter and the media ref list and loads
 * the owner's sharing settings. It queries a grouped table, folds each row into
 * per-media-per-level counters, per-level sums across media and per-media totals, and then orders
 * the media refs found. toJSON and toPieChartJSON walk those refs in reverse order, read through
 * getEventCountsForMedia and getTotalCounts, and resolve names and colors from the settings.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.report.model.it012.SocialMediaSharingReportChartType;
import com.mitevik.lui.res.LUIResources;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

public class SocialMediaSharingReportResult {

	/**
	 * Per media ref, the share icon click counts split by forward level; rebuilt by each refresh.
	 */
	private HashMap<Integer,EventCountsPerSharingLevel> mShareClickEvents;
	/**
	 * Per media ref, the message view counts split by forward level; rebuilt by each refresh.
	 */
	private HashMap<Integer,EventCountsPerSharingLevel> mPotentialReadersEvents;
	/**
	 * Per media ref, the new subscriber counts split by forward level; rebuilt by each refresh.
	 */
	private HashMap<Integer,EventCountsPerSharingLevel> mNewSubscriberEvents;
	/**
	 * Click totals per media ref across all levels, returned by getTotalCounts for
	 * SHARE_ICON_CLICKS and feeding the shares pie data.
	 */
	private EventCountsPerMedia mTotalShareIconsClickedEvents;
	private EventCountsPerMedia mTotalPotentialReadersEvents;
	private EventCountsPerMedia mTotalNewSubscribersEventCounts;
	/**
	 * Click counts summed over all media refs for each forward level; getMaxValue reads these
	 * three per-level maps to size the y axis.
	 */
	private HashMap<Integer,Integer> mShareSumsPerLevel;
	private HashMap<Integer,Integer> mViewsSumsPerLevel;
	private HashMap<Integer,Integer> mNewSubscribersSumsPerLevel;
	/**
	 * Highest forward_level in the query rows, or -1 when no row came back or there was nothing to
	 * query.
	 */
	private int mMaxForwardLevel;
	/**
	 * Moment refresh ran, exposed as the end of the report period by getToMillis.
	 */
	private long mExecutionTime;
	/**
	 * Send date of the job in milliseconds, exposed as the start of the report period by
	 * getFromMillis.
	 */
	private long mJobSendTime;
	private String mReportTitle;
	/**
	 * Media refs that had rows: configured sharing application refs first, in settings order, then
	 * any other refs in ascending order.
	 */
	private LinkedList<Integer> mMediaRefsFound;

	/**
	 * Class.toString adds the "class " prefix, so the key reads "class
	 * com.mitevik.lui.report.model.SocialMediaSharingReportResult#SESSION_KEY".
	 */
	public static final String SESSION_KEY = SocialMediaSharingReportResult.class+"#SESSION_KEY";

	/**
	 * Owner's sharing settings, loaded in refresh; the source of colors, display names and the
	 * mapping from type refs to application refs.
	 */
	private SocialMediaSharingSettings mSocialMediaSharingSettings;

	/**
	 * VIRAL_REACH and any other type besides the first two fall to the else branch and get the
	 * subscriber totals.
	 */
	public EventCountsPerMedia getTotalCounts(
			SocialMediaSharingReportChartType pReportChartType
	) {
		if(pReportChartType == SocialMediaSharingReportChartType.SHARE_ICON_CLICKS) {
			return mTotalShareIconsClickedEvents;
		} else if (pReportChartType == SocialMediaSharingReportChartType.MESSAGE_VIEWS) {
			return mTotalPotentialReadersEvents;
		} else {
			return mTotalNewSubscribersEventCounts;
		}
	}

	public EventCountsPerSharingLevel getEventCountsForMedia(
			final SocialMediaSharingReportChartType pReportChartType,
			final int pMediaRef
	) {
		EventCountsPerSharingLevel result;
		switch(pReportChartType) {
		case SHARE_ICON_CLICKS:
			result = this.mShareClickEvents.get(pMediaRef);
			break;
		case MESSAGE_VIEWS:
			result = this.mPotentialReadersEvents.get(pMediaRef);
			break;
		case SUBSCRIBES:
			result = this.mNewSubscriberEvents.get(pMediaRef);
			break;
		default:
			throw new Error("Unknown report type");
		}
		// A missing media ref yields a new empty counter, not stored in the map, so callers read 0
		// for every level instead of handling null.
		return result == null? new EventCountsPerSharingLevel() : result;
	}

	/**
	 * VIRAL_REACH is backed by the share click map. Only null is checked, so after any refresh
	 * this is true even when the query returned no rows.
	 */
	public boolean hasValues(
			final SocialMediaSharingReportChartType pReportChartType
	) {
		switch(pReportChartType) {
		case SHARE_ICON_CLICKS:
		case VIRAL_REACH:
			return this.mShareClickEvents != null;
		case MESSAGE_VIEWS:
			return this.mPotentialReadersEvents != null;
		case SUBSCRIBES:
			return this.mNewSubscriberEvents != null;
		default:
			throw new IncompatibleClassChangeError();
		}
	}

	/**
	 * The order is the one refresh built; toJSON and toPieChartJSON pass true and so start with
	 * the refs that were appended last.
	 */
	public Iterator<Integer> getAllMediaRefsFound(boolean returnDescending) {
		if(returnDescending) {
			return this.mMediaRefsFound.descendingIterator();
		} else {
			return this.mMediaRefsFound.iterator();
		}
	}

	public SocialMediaSharingSettings getSocialMediaSharingSettings() {
		return this.mSocialMediaSharingSettings;
	}

	public int getCountOfMediaRefsFound() {
		return this.mMediaRefsFound.size();
	}

	/**
	 * refresh creates an entry in all three maps for every row, so one row makes each map
	 * non-empty.
	 */
	public boolean containsEvents(){
		return 
		this.mShareClickEvents != null && !this.mShareClickEvents.isEmpty() || 
		this.mPotentialReadersEvents != null && !this.mPotentialReadersEvents.isEmpty() ||
		this.mNewSubscriberEvents != null && !this.mNewSubscriberEvents.isEmpty();
	}

	public long getFromMillis() {
		return this.mJobSendTime;
	}
	public long getToMillis() {
		return this.mExecutionTime;
	}

	public String getReportTitle() {
		return this.mReportTitle;
	}


	/**
	 * Accumulates one metric for one media ref by forward level, keeping a running total and the
	 * largest single addition.
	 */
	public static class EventCountsPerSharingLevel {

		private int mTotalEventCount;
		private int mMaxEventCount;
		private HashMap<Integer, Integer> mEventCountPerSharingLevel = new HashMap<Integer, Integer>();

		/**
		 * Adding to the same level twice sums into that level, but the max tracks single
		 * additions: adding (1, 3) and then (1, 4) leaves level 1 at 7, total 7 and max 4. The max
		 * starts at 0, so negative counts never lower it.
		 */
		public void addEventCountForSharingLevel(
				int pForwardLevel,
				int pEventCount
		) {
			this.mTotalEventCount += pEventCount;
			this.mMaxEventCount = Math.max(this.mMaxEventCount, pEventCount);
			this.mEventCountPerSharingLevel.merge(pForwardLevel, pEventCount, Integer::sum);
		}

		public int getTotalEventCount() {
			return this.mTotalEventCount;
		}

		public int getMaxEventCount() {
			return this.mMaxEventCount;
		}

		/**
		 * Levels never added read as 0.
		 */
		public int getCountForLevel(
				final int pForwardLevel
		) {
			return this.mEventCountPerSharingLevel.getOrDefault(pForwardLevel, 0);
		}
	}

	/**
	 * Same accumulation as EventCountsPerSharingLevel, keyed by media ref instead of forward
	 * level.
	 */
	public static class EventCountsPerMedia {

		private int mTotalEventCount;
		private int mMaxEventCount;
		private HashMap<Integer, Integer> mEventCountPerMedia = new HashMap<Integer, Integer>();

		public void addEventCountForMedia(
				int pMediaRef,
				int pEventCount
		) {
			this.mTotalEventCount += pEventCount;
			this.mMaxEventCount = Math.max(this.mMaxEventCount, pEventCount);
			this.mEventCountPerMedia.merge(pMediaRef, pEventCount, Integer::sum);
		}

		public int getTotalEventCount() {
			return this.mTotalEventCount;
		}

		public int getMaxEventCount() {
			return this.mMaxEventCount;
		}
		/**
		 * Follows HashMap key order, which is unspecified; the chart methods walk mMediaRefsFound
		 * instead.
		 */
		public Iterator<Integer> getMediaRefs() {
			return this.mEventCountPerMedia.keySet().iterator(); 
		}

		public int getNumberOfMedia() {
			return this.mEventCountPerMedia.size();
		}

		public int getCountForMedia(
				final int pMediaRef
		) {
			return this.mEventCountPerMedia.getOrDefault(pMediaRef, 0);
		}
	}

	/**
	 * Delegates to the loaded settings, so it needs refresh to have run; the same ref gets a
	 * separate color per chart type.
	 */
	public Color getColorForMediaRef(
			final int pMediaRef,
			final SocialMediaSharingReportChartType pChartType
	) {
		return this.mSocialMediaSharingSettings.getColorForSharingMediaRef(
				pMediaRef, 
				pChartType
		);
	}

	/**
	 * The LUIResources argument is passed on as the ResourceBundle that toJSON takes.
	 */
	public String toJSONString(
			final LUIResources pResources
	) throws InternalServerException {
		final JSONObject result = 
				toJSON(pResources);
		return result.toString();
	}

	/**
	 * Every forward level gets four x positions: slot 0 holds the views bar, slot 1 shares, slot 2
	 * subscribers, slot 3 a null gap. Each of the three series is 0 outside its own slot, so the
	 * bars sit side by side. The result carries the gauge totals, pie data, one series triple per
	 * media ref with matching data source names, the axis ticks and a forward level of at least 5.
	 */
	public JSONObject toJSON(
			final ResourceBundle pResourceBundle
	) throws InternalServerException {

		try {

			// The x axis is padded to at least this many levels so that small jobs still fill the
			// chart.
			final int minimumLevels = 5;
			final int maxForwardLevel = this.getMaxForwardLevel();
			// Target number of intervals on the y axis.
			final int yAxisSteps = 4;

			// Generate JSON objects

			// Iterate the media refs in descending order
			Iterator<Integer> reportMediaRefsIterator = this.getAllMediaRefsFound(true);

			JSONArray dataSourceNames = new JSONArray();

			JSONArray viralReachResults = new JSONArray();

			// Reset for each media ref, but the point count depends only on maxForwardLevel, so
			// after the loop it holds the width shared by every series; with no media refs it
			// stays 0 and no x ticks are made.
			int levelX=0;

			EventCountsPerMedia eventCountsPerMediaForPotentialReaders=this.getTotalCounts(SocialMediaSharingReportChartType.MESSAGE_VIEWS);
			EventCountsPerMedia eventCountsPerMediaForShares          =this.getTotalCounts(SocialMediaSharingReportChartType.SHARE_ICON_CLICKS);
			EventCountsPerMedia eventCountsPerMediaForNewSubscribers  =this.getTotalCounts(SocialMediaSharingReportChartType.SUBSCRIBES);
			
			JSONArray totalPotentialReadersPieChartData=new JSONArray();
			JSONArray totalNewSubscribersPieChartData   =new JSONArray();
			JSONArray totalSharesPieChartData           =new JSONArray();

			while(reportMediaRefsIterator.hasNext()) {
				int mediaRef = reportMediaRefsIterator.next();
				// Prepare the data for the viral reach report gauge

				EventCountsPerSharingLevel potentialReadersPerSharingLevel=this.getEventCountsForMedia(SocialMediaSharingReportChartType.MESSAGE_VIEWS,mediaRef);
				EventCountsPerSharingLevel sharesPerSharingLevel          =this.getEventCountsForMedia(SocialMediaSharingReportChartType.SHARE_ICON_CLICKS,mediaRef);
				EventCountsPerSharingLevel newSubscribersPerSharingLevel  =this.getEventCountsForMedia(SocialMediaSharingReportChartType.SUBSCRIBES,mediaRef);

				// Prepare the points for the three graphs
				levelX=0;
				JSONArray potentialReadersEventCounts=new JSONArray();
				JSONArray sharesEventCounts          =new JSONArray();
				JSONArray newSubscribersEventCounts  =new JSONArray();

				// With maxForwardLevel -1 this loop never runs; that only happens when there are
				// no rows and therefore no media refs.
				for(int level=0;level <= maxForwardLevel;level++) {
					int potentialReadersAtLevel=potentialReadersPerSharingLevel.getCountForLevel(level);
					int sharesAtLevel          =sharesPerSharingLevel          .getCountForLevel(level);
					int newSubscribersAtLevel  =newSubscribersPerSharingLevel  .getCountForLevel(level);
					
					potentialReadersEventCounts.put(new JSONArray().put(levelX).put(potentialReadersAtLevel));
					newSubscribersEventCounts.put(new JSONArray().put(levelX).put(0));
					sharesEventCounts.put(new JSONArray().put(levelX).put(0));
					
					potentialReadersEventCounts.put(new JSONArray().put(levelX+1).put(0));
					newSubscribersEventCounts.put(new JSONArray().put(levelX+1).put(0));
					sharesEventCounts.put(new JSONArray().put(levelX+1).put(sharesAtLevel));
					
					potentialReadersEventCounts.put(new JSONArray().put(levelX+2).put(0));
					newSubscribersEventCounts.put(new JSONArray().put(levelX+2).put(newSubscribersAtLevel));
					sharesEventCounts.put(new JSONArray().put(levelX+2).put(0));
					
					// A gap point separates the levels, except after the last one
					if (level < maxForwardLevel)
					{
						potentialReadersEventCounts.put(new JSONArray().put(levelX+3).put((Integer)null));
						sharesEventCounts.put(new JSONArray().put(levelX+3).put((Integer)null));
						newSubscribersEventCounts.put(new JSONArray().put(levelX+3).put((Integer)null));
						levelX+=4;
					}
					else
					{
						// The last level has no gap, so it ends three slots later; for
						// maxForwardLevel 2 the levels use x 0 to 3, 4 to 7 and 8 to 10, leaving
						// levelX at 11.
						levelX+=3;
					}
				
				}

				// If less than the minimum number of levels, then fill points automatically up to it
				if (maxForwardLevel<minimumLevels)
				{
					// Continuing the example with maxForwardLevel 2: lvl runs from 8 to 19, adding
					// 12 null points at x 11 to 22 and leaving levelX at 23.
					for (int lvl=4*maxForwardLevel; lvl< 4*minimumLevels; lvl++)
					{
						potentialReadersEventCounts.put(new JSONArray().put(levelX).put((Integer)null));
						sharesEventCounts.put(new JSONArray().put(levelX).put((Integer)null));
						newSubscribersEventCounts.put(new JSONArray().put(levelX++).put((Integer)null));
					}
				}

				// Add a color legend item for the current series of charts regarding the current mediaRef

				String colorPotentialReaders = GUIUtil.getHTMLColor(this.getColorForMediaRef(mediaRef, SocialMediaSharingReportChartType.MESSAGE_VIEWS));
				String colorShares = GUIUtil.getHTMLColor(this.getColorForMediaRef(mediaRef, SocialMediaSharingReportChartType.SHARE_ICON_CLICKS));
				String colorNewSubscribers = GUIUtil.getHTMLColor(this.getColorForMediaRef(mediaRef, SocialMediaSharingReportChartType.SUBSCRIBES));
				
				// Three entries per media ref in the order views, shares, subscribers;
				// dataSourceNames below uses the same order, so index i names series i.
				viralReachResults.put(
						new JSONObject()
						.put("color", colorPotentialReaders)
						.put("eventCounts", potentialReadersEventCounts)
						);
				
				viralReachResults.put(
						new JSONObject()
						.put("color", colorShares)
						.put("eventCounts", sharesEventCounts)
						);
				
				viralReachResults.put(
						new JSONObject()
						.put("color", colorNewSubscribers)
						.put("eventCounts", newSubscribersEventCounts)
						);
				
				// Prepare the data for the pie and bar charts

				// Data is represented by 3 graphs,
				// one for PotentialReaders, one for Shares, one for New Subscribers
				// they have a similar set of series and colors

				// IMPORTANT: the series cannot be labeled by datasource name
				// but one of the series is identified through an index
				// So prepare 3 arrays with data source names

				SocialMediaSharingApplicationSettings smsas = this.mSocialMediaSharingSettings.getSettingsBySharingApplicationRef(mediaRef);
				// For refs below 500 the type's resource label wins and the looked-up settings are
				// not used; for other refs the settings display name is used.
				String appName=null;

				// Refs below 500 are named by their application type,
				// all others by the display name of their application settings
				
				if (mediaRef<500) {
					final SocialMediaApplicationType smat = SocialMediaApplicationType.getByRef(mediaRef);
					if (smat!=null) {
						// The key ends with the enum constant's string form, so each application
						// type needs a matching resource entry.
						appName = pResourceBundle.getString("explorer/jobDetails.option.type."+smat);
					}
				}
				else {
					appName = (smsas==null? null : smsas.getDisplayName());
				}

				// The fallback message is formatted with the numeric ref, so unknown or deleted
				// applications still get a readable series name.
				appName=(appName==null ? MessageFormat.format(pResourceBundle.getString("reports/socialSharingReport.msg.appUnkownOrDeleted"),mediaRef) : appName);

				dataSourceNames.put(MessageFormat.format(pResourceBundle.getString               ("reports/socialSharingReport.msg.messageViewsViaApp"),appName));
				dataSourceNames.put(MessageFormat.format(pResourceBundle.getString               ("reports/socialSharingReport.msg.sharesForApp"),      appName));
				dataSourceNames.put(MessageFormat.format(pResourceBundle.getString               ("reports/socialSharingReport.msg.newSubscribersViaApp"),appName));
				
				// Populate the pie and bar charts
					if (eventCountsPerMediaForPotentialReaders.getCountForMedia(mediaRef)>0)
					{
						// Only media refs with a positive total enter the pie data, so these
						// arrays can be shorter than the series list and are not aligned with
						// dataSourceNames.
						totalPotentialReadersPieChartData.put(
								new JSONObject()
								      .put("value", eventCountsPerMediaForPotentialReaders.getCountForMedia(mediaRef))
								      .put("color", colorPotentialReaders)
								);
					}
					if (eventCountsPerMediaForShares.getCountForMedia(mediaRef)>0)
					{
						totalSharesPieChartData.put(
								new JSONObject()
								      .put("value", eventCountsPerMediaForShares.getCountForMedia(mediaRef))
								      .put("color", colorShares)
								);
					}
					if (eventCountsPerMediaForNewSubscribers.getCountForMedia(mediaRef)>0)
					{
						totalNewSubscribersPieChartData.put(
								new JSONObject()
								      .put("value", eventCountsPerMediaForNewSubscribers.getCountForMedia(mediaRef))
								      .put("color", colorNewSubscribers)
								);
					}
			}

			// Continue plugging together the generic structure

			JSONArray xAxisTickLabels = new JSONArray();
			// Only slot 1 of each level, the shares bar in the middle, is labeled; lvl / 4 gives
			// the level, so x 1, 5 and 9 read as levels 0, 1 and 2. The others get an empty label.
			for(int lvl=0; lvl < levelX; lvl++) {
				if(lvl % 4 == 1) {
					if(maxForwardLevel < 15) {
						xAxisTickLabels.put(new JSONArray()
								.put(lvl)
								.put(pResourceBundle.getString("reports/socialSharingReport.label.reachLevelLabelPrefix") + " " +(int)(lvl/4D))
								);
					} else {
						xAxisTickLabels.put(new JSONArray()
								.put(lvl)
								.put(String.valueOf((int)(lvl/4D))));
					}
				} else {
					xAxisTickLabels.put(new JSONArray()
							.put(lvl)
							.put("")
							);
				}
			}

			JSONArray yAxisTickLabels = new JSONArray();
			int maxValue = getMaxValue();
			// The step is a quarter of the maximum, at least 1. For 10 the ticks are 0, 2, 4, 6,
			// 8, 10; for 11 the step is still 2 and the top tick is 10; for 0 there is a single
			// tick at 0.
			int stepValue = Math.max(1, maxValue / yAxisSteps);
			for(int value = 0; value <= maxValue; value += stepValue) {
				yAxisTickLabels.put(new JSONArray()
						.put(value)
						.put(String.valueOf(value))
						);
			}

			JSONObject result = new JSONObject();
			// Attributes for the viral reach gauge
			result.put("potentialReadersTotalValue",eventCountsPerMediaForPotentialReaders.getTotalEventCount());
			result.put("totalPotentialReadersPieChartData",totalPotentialReadersPieChartData);

			result.put("newSubscribersTotalValue",eventCountsPerMediaForNewSubscribers.getTotalEventCount());
			result.put("totalNewSubscribersPieChartData",totalNewSubscribersPieChartData);

			result.put("sharesTotalValue",eventCountsPerMediaForShares.getTotalEventCount());
			result.put("totalSharesPieChartData",totalSharesPieChartData);

			result.put("viralReachResults", viralReachResults); // Each source has 3 associated graphs
			result.put("dataSourceNames",dataSourceNames); // String array of data source names
			result.put("xAxisTickLabels", xAxisTickLabels);
			result.put("yAxisTickLabels", yAxisTickLabels);
			result.put("maxValue", maxValue);
			// Matches the padding above, which extends the x axis to this many levels.
			result.put("maxForwardLevel", Math.max(minimumLevels, maxForwardLevel)); // should work for smaller jobs too

			return result;
		} catch(JSONException e) {
			throw new InternalServerException("Unable to create JSON", e);
		}
	}

	/**
	 * Holds the three pie data arrays built by toPieChartJSON.
	 */
	public static class ZSharingReportPieCharts {

		
		public final JSONArray mTotalPotentialReaders;
		public final JSONArray mTotalNewSubscribers;
		public final JSONArray mTotalShares;
		
		public ZSharingReportPieCharts(JSONArray pTotalPotentialReaders,JSONArray pTotalNewSubscribers,JSONArray pTotalShares){
			this.mTotalPotentialReaders=pTotalPotentialReaders;
			this.mTotalNewSubscribers   =pTotalNewSubscribers;
			this.mTotalShares           =pTotalShares;
		}
	}

	
	/**
	 * Resolves names and colors the same way toJSON does. Each entry carries "scalarValue", a
	 * color and a title made of the series label plus ": ", passed through
	 * Util.encodeStringForJavaScript. Only media refs with a positive total get an entry.
	 */
	public ZSharingReportPieCharts toPieChartJSON(
			final ResourceBundle pResourceBundle
	) throws InternalServerException {

		try {

			// Generate JSON objects

			// Iterate the media refs in descending order
			Iterator<Integer> reportMediaRefsIterator = this.getAllMediaRefsFound(true);

			EventCountsPerMedia eventCountsPerMediaForPotentialReaders=this.getTotalCounts(SocialMediaSharingReportChartType.MESSAGE_VIEWS);
			EventCountsPerMedia eventCountsPerMediaForShares          =this.getTotalCounts(SocialMediaSharingReportChartType.SHARE_ICON_CLICKS);
			EventCountsPerMedia eventCountsPerMediaForNewSubscribers  =this.getTotalCounts(SocialMediaSharingReportChartType.SUBSCRIBES);
			
			JSONArray totalPotentialReadersPieChartData=new JSONArray();
			JSONArray totalNewSubscribersPieChartData   =new JSONArray();
			JSONArray totalSharesPieChartData           =new JSONArray();

			while(reportMediaRefsIterator.hasNext()) {
				int mediaRef = reportMediaRefsIterator.next();

				SocialMediaSharingApplicationSettings smsas = this.mSocialMediaSharingSettings.getSettingsBySharingApplicationRef(mediaRef);
				String appName=null;

				// Refs below 500 are named by their application type,
				// all others by the display name of their application settings
				
				if (mediaRef<500) {
					final SocialMediaApplicationType smat = SocialMediaApplicationType.getByRef(mediaRef);
					if (smat!=null) {
						appName = pResourceBundle.getString("explorer/jobDetails.option.type."+smat);
					}
				}
				else {
					appName = (smsas==null? null : smsas.getDisplayName());
				}

				appName=(appName==null ? MessageFormat.format(pResourceBundle.getString("reports/socialSharingReport.msg.appUnkownOrDeleted"),mediaRef) : appName);

				String labelPotentialReaders = MessageFormat.format(pResourceBundle.getString("reports/socialSharingReport.msg.messageViewsViaApp"),appName) + ": ";
				String labelShares           = MessageFormat.format(pResourceBundle.getString("reports/socialSharingReport.msg.sharesForApp"),appName) +": ";
				String labelNewSubscribers   = MessageFormat.format(pResourceBundle.getString("reports/socialSharingReport.msg.newSubscribersViaApp"),appName) +": ";
				
				
				// Colors for the series of the current mediaRef

				String colorPotentialReaders = GUIUtil.getHTMLColor(this.getColorForMediaRef(mediaRef, SocialMediaSharingReportChartType.MESSAGE_VIEWS));
				String colorShares = GUIUtil.getHTMLColor(this.getColorForMediaRef(mediaRef, SocialMediaSharingReportChartType.SHARE_ICON_CLICKS));
				String colorNewSubscribers = GUIUtil.getHTMLColor(this.getColorForMediaRef(mediaRef, SocialMediaSharingReportChartType.SUBSCRIBES));
				

				// Populate the pie and bar charts
					if (eventCountsPerMediaForPotentialReaders.getCountForMedia(mediaRef)>0)
					{
						totalPotentialReadersPieChartData.put(
								new JSONObject()
								      .put("scalarValue", eventCountsPerMediaForPotentialReaders.getCountForMedia(mediaRef))
								      .put("color", colorPotentialReaders)
								      .put("title", Util.encodeStringForJavaScript(labelPotentialReaders))
								);
					}
					if (eventCountsPerMediaForShares.getCountForMedia(mediaRef)>0)
					{
						totalSharesPieChartData.put(
								new JSONObject()
								      .put("scalarValue", eventCountsPerMediaForShares.getCountForMedia(mediaRef))
								      .put("color", colorShares)
								      .put("title", Util.encodeStringForJavaScript(labelShares))
								);
					}
					if (eventCountsPerMediaForNewSubscribers.getCountForMedia(mediaRef)>0)
					{
						totalNewSubscribersPieChartData.put(
								new JSONObject()
								      .put("scalarValue", eventCountsPerMediaForNewSubscribers.getCountForMedia(mediaRef))
								      .put("color", colorNewSubscribers)
								      .put("title", Util.encodeStringForJavaScript(labelNewSubscribers))
								);
					}
			}
			
			return new ZSharingReportPieCharts(totalPotentialReadersPieChartData,totalNewSubscribersPieChartData,totalSharesPieChartData);
 
		} catch(JSONException e) {
			throw new InternalServerException("Unable to create JSON", e);
		}
	}

	public int getMaxForwardLevel() {
		return this.mMaxForwardLevel;
	}

	public long getmExecutionTime() {
		return this.mExecutionTime;
	}

	/**
	 * Largest per-level sum of any of the three metrics over levels 0 to mMaxForwardLevel.
	 * Example: level 0 with shares 2, views 9 and subscribers 1, and level 1 with views 12, gives
	 * 12. With mMaxForwardLevel -1 it returns 0.
	 */
	public int getMaxValue() {
		int result = 0;
		for(int level = 0; level <= this.mMaxForwardLevel; level++) {
			result = 
					Math.max(
							Math.max(
									Math.max(
											result, 
											this.mShareSumsPerLevel.getOrDefault(level, 0)), 
									this.mViewsSumsPerLevel.getOrDefault(level, 0)), 
							this.mNewSubscribersSumsPerLevel.getOrDefault(level, 0)); 
		}
		return result;
	}

	public int getViewSumForLevel(final int level) {
		return this.mViewsSumsPerLevel.getOrDefault(level, 0);
	}

	public int getShareSumForLevel(final int level) {
		return this.mShareSumsPerLevel.getOrDefault(level, 0);
	}

	public int getNewSubscribersSumForLevel(final int level) {
		return this.mNewSubscribersSumsPerLevel.getOrDefault(level, 0);
	}

	/**
	 * Rebuilds all report state for the job and content variant. It resets the maps, loads the
	 * owner's settings, builds the comma-separated list of media refs to query and runs one
	 * grouped query. Each row then goes into the per-level sums, the per-media level counters and
	 * the per-media totals, and the refs found are ordered. Database and settings store failures
	 * are rethrown as InternalServerException.
	 */
	public void refresh(
			final MailJob pMailJob,
			final int pContentVariantRef,
			final ResourceBundle pResourceBundle
	) throws InternalServerException {

		this.mJobSendTime = pMailJob.getmSendDate().getTime();
		// Without a bundle the title from an earlier refresh, or null, stays in place.
		if(pResourceBundle != null) {
			this.mReportTitle = 
					Util.format(
							pResourceBundle, 
							"reports/socialSharingReport.title.report",
							new Object[] {pMailJob.getmTitle(), pMailJob.getmFullID()}
					);
		}
		// For jobs sent before the new tracking events took effect, the query leaves out email
		// rows at forward level 0.
		boolean onlyRenderEmailClientEventsWhichOccurredAfterSendTime = 
				!DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(this.mJobSendTime);

		this.mShareClickEvents = new HashMap<Integer, EventCountsPerSharingLevel>();
		this.mPotentialReadersEvents = new HashMap<Integer, EventCountsPerSharingLevel>();
		this.mNewSubscriberEvents = new HashMap<Integer, EventCountsPerSharingLevel>();
		this.mShareSumsPerLevel  = new HashMap<Integer, Integer>();
		this.mViewsSumsPerLevel = new HashMap<Integer, Integer>();
		this.mNewSubscribersSumsPerLevel = new HashMap<Integer, Integer>();
		this.mTotalShareIconsClickedEvents = new EventCountsPerMedia();
		this.mTotalPotentialReadersEvents = new EventCountsPerMedia();
		this.mTotalNewSubscribersEventCounts = new EventCountsPerMedia();
		
					
		try {
			// Settings come from a cache keyed by the job owner.
			this.mSocialMediaSharingSettings = LUIMain.getSocialMediaSettingsCache().getEntry(pMailJob.getmOwner());
		} catch (final ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}
		Vector<SocialMediaSharingApplicationSettings> sharingApplications = this.mSocialMediaSharingSettings.getApplicationSettings();
		StringBuilder sharingApplicationRefGroup = new StringBuilder();
		// The builder starts empty, so this is 0 and the length test below only means that a ref
		// was already appended.
		int prefixLength = sharingApplicationRefGroup.length();
		for(SocialMediaSharingApplicationSettings application : sharingApplications) {
			if(sharingApplicationRefGroup.length() > prefixLength) {
				sharingApplicationRefGroup.append(',');
			}
			sharingApplicationRefGroup.append(application.getRef());
		}
		Iterator<Integer> publishRefs = pMailJob.getPublishMediaRefsForPublicViewInBrowser();
		// Add the publish media refs that are public view, configured or legacy auto publish types
		while(publishRefs != null && publishRefs.hasNext()) {
			int publishRef = publishRefs.next();
			SocialMediaApplicationType publishType;
			// A publish ref is kept only when it is the public view ref, is configured as a
			// publish media ref in the settings, or maps to a legacy auto publish type; all others
			// are skipped.
			if(publishRef != SocialMediaApplicationType.PUBLIC_VIEW.mRef
					&& this.mSocialMediaSharingSettings.getSettingsByPublishMediaRef(publishRef) == null
					&& ((publishType = SocialMediaApplicationType.getByRef(publishRef)) == null
					|| !publishType.isLegacyAutoPublishType())) {
				continue;
			}
			if(sharingApplicationRefGroup.length() > prefixLength) {
				sharingApplicationRefGroup.append(',');
			}
			sharingApplicationRefGroup.append(publishRef);
		}
		// Without a sharing application and a publish ref the owner has no sharing events (and "in ()" is no SQL)
		if(sharingApplicationRefGroup.length() == 0) {
			// Leaves empty maps, an empty ref list and level -1, so containsEvents is false and
			// the chart methods produce no series.
			this.mMaxForwardLevel = -1;
			this.mExecutionTime = System.currentTimeMillis();
			this.mMediaRefsFound = new LinkedList<Integer>();
			return;
		}
					
	try(	Connection connection = LUIMain.getMainDBConnection();
			PreparedStatement eventsPreparedStatement = connection.prepareStatement(
							"select forward_level, media_ref, sum(click_count), sum(view_count), sum(subscribe_count) from "
							+ SocialSharingCountsTable.name() + " where job_id=? and content_variant_ref=? "
							+ " and media_ref in ("+sharingApplicationRefGroup+")"
							+ (onlyRenderEmailClientEventsWhichOccurredAfterSendTime ? " and (media_ref != " + SocialMediaApplicationType.EMAIL.mRef + " or forward_level > 0)": "")
							+ " group by forward_level, media_ref"
					)
	) {
		eventsPreparedStatement.setString(1, pMailJob.getmID());
		eventsPreparedStatement.setInt(2, pContentVariantRef);
		TreeSet<Integer> urlsFound = new TreeSet<Integer>();
		// Starting at -1 keeps the "no rows" state if the query returns nothing.
		this.mMaxForwardLevel = -1;
		this.mExecutionTime = System.currentTimeMillis();
		ResultSet rs = eventsPreparedStatement.executeQuery();
		while(rs.next()) {
			final int level = rs.getInt(1);
			this.mMaxForwardLevel = Math.max(this.mMaxForwardLevel, level);
			int mediaRef = rs.getInt(2);
			// Refs below 500 are application type refs. When the owner has an application of that
			// type, its ref replaces the type ref, so both kinds of rows merge under one media
			// ref.
			if(mediaRef < 500) {
				SocialMediaSharingApplicationSettings settings = 
						this.mSocialMediaSharingSettings.getApplicationSettings(SocialMediaApplicationType.getByRef(mediaRef));
				if(settings != null) { // unknown refs are kept as they are
					mediaRef = settings.getRef();
				}
			}
			final int clicks = rs.getInt(3);
			final int views = rs.getInt(4);
			final int subscribes = rs.getInt(5);
			// Every row touches all three metric maps, even with zero counts, so a media ref with
			// only views still gets click and subscriber entries.
			this.mShareSumsPerLevel.merge(level, clicks, Integer::sum);
			this.mViewsSumsPerLevel.merge(level, views, Integer::sum);
			this.mNewSubscribersSumsPerLevel.merge(level, subscribes, Integer::sum);
			this.mShareClickEvents.computeIfAbsent(mediaRef, pRef -> new EventCountsPerSharingLevel()).addEventCountForSharingLevel(level, clicks);
			this.mTotalShareIconsClickedEvents.addEventCountForMedia(mediaRef, clicks);
			this.mPotentialReadersEvents.computeIfAbsent(mediaRef, pRef -> new EventCountsPerSharingLevel()).addEventCountForSharingLevel(level, views);
			this.mTotalPotentialReadersEvents.addEventCountForMedia(mediaRef, views);
			this.mNewSubscriberEvents.computeIfAbsent(mediaRef, pRef -> new EventCountsPerSharingLevel()).addEventCountForSharingLevel(level, subscribes);
			this.mTotalNewSubscribersEventCounts.addEventCountForMedia(mediaRef, subscribes);
			urlsFound.add(mediaRef);
		}
		this.mMediaRefsFound = 
				new LinkedList<Integer>();
		// Configured applications come first, in the order of the settings vector; each match is
		// removed from the set so it is not added twice.
		for(SocialMediaSharingApplicationSettings app : sharingApplications) {
			int mediaRef = app.getRef();
			if(urlsFound.contains(mediaRef)) {
				this.mMediaRefsFound.add(mediaRef);
				urlsFound.remove(mediaRef);
			}
		}
		// What is left, such as unknown refs or publish refs without a configured application, is
		// appended in ascending TreeSet order.
		this.mMediaRefsFound.addAll(urlsFound);
	} catch (final SQLException e) {
			throw new InternalServerException("Unable to refresh social media sharing report", e);
		}
	}

	public void writeDownloadableResult(
			final ZipOutputStream pZipOutputStream,
			final HttpServletRequest pHttpServletRequest
	) {
		throw new UnsupportedOperationException();
	}
}
