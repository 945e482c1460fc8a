/*
 * Builds the report data sources for one or several mail jobs and serves them, with a report
 * title, through ReportResultModel. The data source kinds are open rate, click rate, clicks,
 * share-icon clicks, open-ups, subscribes, unsubscribes, forward-to-friend and action tracking.
 * The view-data constructor passes the selection and the data source definition to
 * defineEventDataSources. That method resolves each job to its tracker job ref and content
 * variants through the job cache, queries the URL and alias tables over one connection, and
 * appends sources through a family of add*DataSource(s) helpers. Each helper appends its sources,
 * raises a per-type counter when one is given, and pushes one action-tag entry per source when a
 * tag vector is given. The second constructor binds the report to a single job and builds per-link
 * click sources, and only that constructor makes the job-bound overrides usable.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.ReportResultDataBuffer;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.actions2.JobReportViewData;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings.ZActionTrackingTagInfo;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.lui.report.model.it012.JobReportDataSourceDefinition;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class QuickReport implements ReportResultModel {

	/**
	 * Keys of the count map that defineEventDataSources returns. Each add helper raises exactly
	 * one of these keys by the number of sources it adds: one, or two when it splits a source into
	 * other and mobile devices.
	 */
	public static enum DataSourceType {
		OPEN_RATE,
		CLICK_RATE,
		OPEN_UPS,
		CLICKS,
		SHARE_ICON_CLICKS,
		SUBSCRIBES,
		UNSUBSCRIBES,
		FORWARD_TO_FRIEND,
		ACTION_TRACKING
		;
	}

	public static final Color RED        = new Color(0xff007f);
	public static final Color VIOLET     = new Color(0x9f40ff);
	public static final Color BLUE       = new Color(0x208fff);
	public static final Color CYAN       = new Color(0x1cdfdf);
	public static final Color GREEN      = new Color(0x7edf1c);
	public static final Color YELLOW     = new Color(0xffbf00);
	public static final Color ORANGE     = new Color(0xff5a01);
	public static final Color VIOLA      = new Color(0xc48ead);
	public static final Color COLD_VIOLET= new Color(0x8586b9);
	public static final Color COLD_GREEN = new Color(0x7bc37b);

	public static final Color RED_DARK        = new Color(0x9f0050);
	public static final Color VIOLET_DARK     = new Color(0x50009f);
	public static final Color BLUE_DARK       = new Color(0x186cbf);
	public static final Color CYAN_DARK       = new Color(0x009f9f);
	public static final Color GREEN_DARK      = new Color(0x509f00);
	public static final Color YELLOW_DARK     = new Color(0xbfa148);
	public static final Color ORANGE_DARK     = new Color(0x9a4010);
	public static final Color VIOLA_DARK      = new Color(0x735366);
	public static final Color COLD_VIOLET_DARK= new Color(0x3a3c66);
	public static final Color COLD_GREEN_DARK = new Color(0x486c48);

	/**
	 * Lists the ten colours above, then the ten _DARK colours in the same order, so index i and i
	 * + 10 pair a colour with its dark namesake. The data sources in this class get their colours
	 * from defineDataSourceColors, which computes HSB hues.
	 */
	public static final Color[] COLOR = new Color[] {
		RED,
		VIOLET,
		BLUE,
		CYAN,
		GREEN,
		YELLOW,
		ORANGE,
		VIOLA,
		COLD_VIOLET,
		COLD_GREEN,
		RED_DARK,
		VIOLET_DARK,
		BLUE_DARK,
		CYAN_DARK,
		GREEN_DARK,
		YELLOW_DARK,
		ORANGE_DARK,
		VIOLA_DARK,
		COLD_VIOLET_DARK,
		COLD_GREEN_DARK,
		};

	/**
	 * Class.toString() adds the "class " prefix, so the key reads "class
	 * com.mitevik.lui.report.model.QuickReport#ActionTags". Any code that builds the key by hand
	 * must match that form.
	 */
	public static final String ACTION_TAGS_SESSION_KEY = QuickReport.class + "#ActionTags";
	/**
	 * Placed between a URL alias and the generated source name.
	 */
	private static final String ALIAS_AND_NAME_SEPARATOR = " - ";

	/**
	 * Not final because the clicks-report constructor assigns it only after the job's tracker ref
	 * is found, and there it can stay null. The view-data constructor sets a vector before it
	 * returns, and that vector may be empty.
	 */
	private Vector<ReportEventDataSource> mEventDataSources;
	private final String mReportTitle;
	/**
	 * Set only by the single-job clicks constructor. A null value marks a report built from view
	 * data, and every job-bound override below then throws UnsupportedOperationException.
	 */
	private final MailJob mJob;
	/**
	 * Multi-job reports store -1. The clicks constructor treats a value above -1 as one selected
	 * variant and any other value as all variants of the job.
	 */
	private final Integer mContentVariantRef;

	/**
	 * Creates a report for the jobs selected in the given view data.
	 */
	public QuickReport(JobReportViewData data, ResourceBundle bundle, User user) throws InternalServerException, SelectedMailJobNotFoundException {
		// A report built from view data has no single bound job, so the overrides that need mJob
		// reject calls.
		mJob = null;

		// Raw collection of job ID strings; each element is cast to String where it is read.
		Collection selectedJobs = data.getSelectedJobs();

		// Any count other than one takes the multi-job path, so the selection must hold at least
		// one ID: the first next() below runs before any emptiness check.
		if (selectedJobs.size() != 1) {
			mContentVariantRef = -1;

			// need to assemble report name from several jobs
			String reportNameTemplate = bundle.getString("handledJobs/quickReport.msg.reportNameMultipleJobs");
			// Characters left for the job list once the template's literal text is counted, so
			// that the title stays within 255 characters. A 30-character template containing {0}
			// leaves 255 - 27 = 228.
			int maxJobsNameStrLength = 255 - (reportNameTemplate.length() - "{0}".length());
			String moreJobsTemplate =  bundle.getString("handledJobs/quickReport.msg.moreJobs");
			Iterator iterator = selectedJobs.iterator();
			// Starts the list with the first job ID. jobCount counts the IDs appended so far, and
			// moreJobsString holds the formatted remainder message for the IDs still left out.
			StringBuilder shortNames = new StringBuilder((String)iterator.next());
			int jobCount = 1;
			String moreJobsString = MessageFormat.format(moreJobsTemplate, selectedJobs.size() - jobCount);
			String jobsString;
			// Each pass first saves the names gathered so far plus the matching remainder text
			// into jobsString, and only then appends the next ID; the title uses the saved text.
			// Writing more(n) for the remainder message with n, five jobs A to E give A + more(4),
			// then "A, B" + more(3), then "A, B, C" + more(2), after which jobCount is 4 and the
			// loop ends. Two jobs give one pass, so the title holds A followed by more(1).
			do {
				jobsString = shortNames + moreJobsString;
				shortNames.append(", ").append((String)iterator.next());
				moreJobsString = MessageFormat.format(moreJobsTemplate, selectedJobs.size() - ++jobCount);

			} while (iterator.hasNext() && jobCount < 4 && shortNames.length() + moreJobsString.length() < maxJobsNameStrLength);

			// The last saved list is formatted into the multi-job title template.
			mReportTitle = MessageFormat.format(reportNameTemplate, jobsString);

		} else {
			// Exactly one job is selected; its ID is used both to look up the job and in the
			// title.
			String jobID = (String)selectedJobs.iterator().next();
			MailJob selectedJob = LUIMain.getJobCache().getJob(jobID);
			if (selectedJob == null) {
				// A job missing from the cache aborts construction instead of producing a report
				// with no sources.
				throw new SelectedMailJobNotFoundException(null);
			}

			String selectedJobReportNameTemplate = bundle.getString("handledJobs/quickReport.msg.reportNameSingleJob");
			// Budget for the job title: 255, minus the template's literal characters (its length
			// less the six characters of {0} and {1}), minus the job ID length. A 40-character
			// template and a 10-character ID leave 255 - 34 - 10 = 211.
			int jobTitleMaxLen = 255 - (selectedJobReportNameTemplate.length() -
							"{0}".length() -
							"{1}".length()) -
							jobID.length();

			String jobTitle = selectedJob.getmTitle();
			if (jobTitle.length() > jobTitleMaxLen) {
				// Only titles over the budget are passed to Util.createShortTextVersion, with the
				// budget as its limit.
				jobTitle = Util.createShortTextVersion(jobTitle, jobTitleMaxLen, 10);
			}

			mReportTitle = MessageFormat.format(selectedJobReportNameTemplate, jobTitle, jobID);
			// The variant comes from the view's variant selection for this job and is kept only
			// for single-job reports.
			mContentVariantRef = data.getViewMailJobVariantInfo().getSelectedContentVariantRef(selectedJob);
		}

		// Starts empty. defineEventDataSources fills it in place and assigns colours at its end.
		mEventDataSources = new Vector<ReportEventDataSource>();

		// Filled by the helpers with one entry per data source: the action tag for per-tag action
		// sources, null for all others. It is handed to the view data once the sources are
		// defined.
		Vector actionTags = new Vector<ActionTrackingSettings.ZActionTrackingTagInfo>();
		defineEventDataSources(mEventDataSources, actionTags, data, bundle, user);
		data.setActionTags(actionTags);
	}

	/**
	 * Creates a clicks report for a single job and content variant.
	 */
	public QuickReport(@NotNull MailJob selectedJob, int contentVariantRef, @NotNull ResourceBundle bundle, @NotNull User user) throws SQLException, InternalServerException {
		// Binding the job here is what makes the job-bound overrides below work for this report.
		mJob = selectedJob;
		mContentVariantRef = contentVariantRef;

		String jobTitle = mJob.getmTitle();
		String jobString = mJob.getmID();

		String reportNameTemplate = bundle.getString("handledJobs/quickReport.msg.clicksReportName");
		// The same 255-character budget as the single-job title of the other constructor: the
		// literal template text and the job ID length are subtracted.
		int jobTitleMaxLen = 255 - (reportNameTemplate.length() -
					"{0}".length() -
					 "{1}".length()) -
					 jobString.length();

		if (jobTitle.length() > jobTitleMaxLen) {
			jobTitle = Util.createShortTextVersion(jobTitle, jobTitleMaxLen, 10);		// long titles are shortened to fit the maximum report title length
		}

		mReportTitle = MessageFormat.format(reportNameTemplate, jobTitle, jobString);

		// Occurrence counts in link names are formatted with this formatter, which is built from
		// the user's preferences with Locale.US passed along.
		NumberFormat numberFormat = LUIMain.getNumberFormatter(PreferencesUser.getPreferences(user), Locale.US);

		// One connection serves all URL queries below, and try-with-resources closes it even when
		// an exception is thrown.
		try (Connection connection = LUIMain.getMainDBConnection()) {
			// With JOBS_AND_VARIANTS_SEPARATELY the pair holds the tracker job ref and all
			// variant refs. The whole pair is null when the job is not in the cache. In that case
			// no data source is defined and mEventDataSources stays null.
			Pair<Integer, int[]> jobIDAndVariantRefs = getJobRefAndVariants(mJob.getmID(), JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_SEPARATELY, -1);

			// Decided by DataConverter from the job's send timestamp. In this report the flag
			// takes the place of the view's separate-per-device setting for every source built
			// below.
			boolean mobileReportingSupported = DataConverter.isTimestampAfterUpgradeToMobileReportingSupport(mJob.getmSendDate().getTime());

			if (jobIDAndVariantRefs != null) {
				HashMap<Integer, int[]> jobVariantMap = new HashMap<Integer, int[]>();
				// Job-wide map for the forward and share-icon sources: the tracker job ref maps to
				// the requested variant ref exactly as it was passed in, -1 included.
				jobVariantMap.put(jobIDAndVariantRefs.mFirst, new int[] { contentVariantRef } );

				mEventDataSources = new Vector<ReportEventDataSource>();
				// Click sources are built only when TrackedElementsInfo reports click events as
				// possible for this job and variant.
				TrackedElementsInfo trackedElementsInfo = new TrackedElementsInfo(mJob, mContentVariantRef);
				if (trackedElementsInfo.isPossible(EventType.CLICK, false)) {
					// add click-separate data sources per URL
					Iterator it = null;
					// A selected variant yields one occurrence list. Otherwise the method collects
					// one list per variant ref of the job and drops variants without URLs, so that
					// each list becomes its own sorted group.
					if (mContentVariantRef > -1)
					{
						Vector occurrences = getRefsURLsAndAliases(jobIDAndVariantRefs.mFirst, contentVariantRef, mJob.getmID(), connection, false);
						// Wrapping the single list lets the loop below handle the single-variant
						// and all-variants cases with the same code. The list may be null, and the
						// loop skips it then.
						it = new OneElementIterator(occurrences);
					} else if (jobIDAndVariantRefs.mSecond != null) {
						// all content variants
						Vector occurrencesList = new Vector();
						for (int variantRef : jobIDAndVariantRefs.mSecond) {
							Vector occurrences = getRefsURLsAndAliases(jobIDAndVariantRefs.mFirst, variantRef, mJob.getmID(), connection, false);
							if (occurrences != null) {
								occurrencesList.add(occurrences);
							}
						}
						it = occurrencesList.iterator();
					}
					if (it != null) {
						while (it.hasNext()) {
							Vector<ZLinkOccurrenceInfo> occurrences = (Vector<ZLinkOccurrenceInfo>)it.next();
							// A null list comes back when the variant has no URLs or when the job
							// is missing or not in the HANDLED_OK state.
							if (occurrences == null) {
								continue;
							}

							// The subscriber pages context of the job owner is passed to
							// SpecialUrlDetails.fromURL, which tells special URLs apart from
							// normal links.
							String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(mJob.getmOwner());

							Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
							for (ZLinkOccurrenceInfo occurrence : occurrences) {
								// A non-null result marks a special URL, which SpecialUrlDetails
								// names together with the occurrence count. Other links are named
								// from their link text and URL, and the count appears only for
								// repeated links: three occurrences select the occurrence-count
								// message with "3".
								SpecialUrlDetails specialUrlDetails = SpecialUrlDetails.fromURL(occurrence.mURL, subscriberPagesServerContext);
								String dataSourceName;
								if (specialUrlDetails != null) {
									// special URL
									dataSourceName = specialUrlDetails.getLinkDisplayText(occurrence.mOccurrenceCount, numberFormat, bundle);
								} else {
									// normal URL
									String linkInfo = TrackedLink.getURLInfoWithLinkText(occurrence.getLinkText(), occurrence.mURL);
									if (occurrence.mOccurrenceCount > 1) {
										dataSourceName = MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinkWithOccurrenceCount"), linkInfo, numberFormat.format(occurrence.mOccurrenceCount));
									} else {
										dataSourceName = MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLink"), linkInfo);
									}
								}
								// A null or empty alias leaves the name unchanged. An alias
								// "promo" turns name N into "promo - N".
								if (occurrence.mURLAlias != null && !occurrence.mURLAlias.isEmpty()) {
									dataSourceName = occurrence.mURLAlias + ALIAS_AND_NAME_SEPARATOR + dataSourceName;
								}
								// Each link's sources are scoped to the job and to the variant the
								// occurrence came from, not to the job-wide map above.
								HashMap<Integer, int[]> jobVariantRefs = new HashMap<Integer, int[]>();
								jobVariantRefs.put(jobIDAndVariantRefs.mFirst, new int[] { occurrence.mContentVariantRef } );
								// Per link: a device split when mobile reporting is supported, not
								// at instance level, only this URL ref, no link location filter,
								// forward levels excluded, and no tag vector or count map.
								addClicksDataSources(dataSources, null, dataSourceName, mobileReportingSupported, jobVariantRefs, false, new int[] { occurrence.mURLRef }, null, false, null, bundle);
							}
							// Sorting runs per occurrence list. With several variants, each
							// variant's links stay together and are ordered by name only within
							// that group.
							dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
							mEventDataSources.addAll(dataSources);
						}
					}
				}
				// Forward-to-friend events get a single job-wide source, split by device under the
				// same mobile condition as the clicks.
				if (trackedElementsInfo.isPossible(EventType.EMAIL_FORWARD, false)) {
					addForwardToFriendDataSource(mEventDataSources, null, bundle.getString("handledJobs/quickReport.msg.sourceNameForwardToFriend"), mobileReportingSupported, jobVariantMap, false, null, bundle);
				}
				// Share-icon clicks are bundled into one source for all media, with neither share
				// refs nor a location type.
				if (trackedElementsInfo.isPossible(EventType.SOCIAL_SHARE, false)) {
					addShareIconsClicksDataSources(mEventDataSources, null, bundle.getString("handledJobs/quickReport.msg.sourceNameShareIconClicksBundled"), mobileReportingSupported, jobVariantMap, null, null, false, null, bundle);
				}

				// Colours are assigned first and IDs second, both over the final order, so a
				// source's position fixes both its hue and its ID string.
				defineDataSourceColors(mEventDataSources);

				initDataSourceIDs(mEventDataSources);
			}
		}
	}

	/**
	 * Defines the event data sources for the selected jobs and returns the number of data sources per type.
	 */
	public static EnumMap<DataSourceType, Integer> defineEventDataSources(Vector<ReportEventDataSource> eventDataSources,
										Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
										JobReportViewData reportViewData,
										ResourceBundle bundle,
										User user) throws InternalServerException {
		// The definition holds the variant combination, the per-device and forward-level switches,
		// and one settings object per event kind; a null settings object turns that kind off.
		JobReportDataSourceDefinition dataSourceDefinition = reportViewData.getReportSettings().getDataSources();

		Collection selectedJobs = reportViewData.getSelectedJobs();

		// The number formatter is used only in the names of separate-URL and alias-and-URL click
		// sources.
		NumberFormat numberFormatter = LUIMain.getNumberFormatter(PreferencesUser.getPreferences(user), Locale.US);

		// Every type starts at zero, so the helpers can add to get(type) without a null check on
		// the boxed value.
		EnumMap<DataSourceType, Integer> dataSourceCountByType = new EnumMap<DataSourceType, Integer> (DataSourceType.class);
		for (DataSourceType type : DataSourceType.values()) {
			dataSourceCountByType.put(type, 0);
		}

		// Jobs missing from the job cache get no entry here, so they are left out of the combined
		// job/variant map below.
		HashMap<String, Pair<Integer, int[]>> jobRefAndVariantRefsByJobID = new HashMap<String, Pair<Integer, int[]>>();
		try (Connection connection = LUIMain.getMainDBConnection()) {
			JobReportDataSourceDefinition.VariantCombination variantsCombination = dataSourceDefinition.getVariantCombination();
			for (Object selectedJobObj : selectedJobs) {
				String selectedJobID = (String)selectedJobObj;
				// The view's selected variant for each job is passed along; getJobRefAndVariants
				// reads it only in SELECTED_VARIANT_ONLY mode.
				Pair<Integer, int[]> jobRefAndVariantRefs = getJobRefAndVariants(selectedJobID, variantsCombination, reportViewData.getViewMailJobVariantInfo().getSelectedContentVariantRef(selectedJobID));
				if (jobRefAndVariantRefs != null) {
					jobRefAndVariantRefsByJobID.put(selectedJobID, jobRefAndVariantRefs);
				}
			}


			// Merges all selected jobs into one map from tracker job ref to variant refs. In
			// combined mode every value is null, and getJobRefsAndVariantsClause then adds no
			// variant filter for that job.
			HashMap<Integer, int[]> jobVariantMap = new HashMap<Integer, int[]>();
			for (Pair<Integer, int[]> jobVariantPair : jobRefAndVariantRefsByJobID.values()) {
				jobVariantMap.put(jobVariantPair.mFirst, jobVariantPair.mSecond);
			}

			// The device split needs both the view's mobile support and the definition's
			// per-device setting. When it is on, each helper below emits an "other" and a "mobile"
			// source in place of a single one.
			boolean separatePerDevice = reportViewData.isMobileEventsSupported() && dataSourceDefinition.isSeparatePerDeviceType();

			// Context of the reporting user, used to recognise special URLs in the source names.
			String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(user);

			// Combined mode builds one set of sources that spans every selected job and variant.
			// The else branch builds a set per job, or per job and variant.
			if (variantsCombination == JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_COMBINED) {
				// Social media refs are collected across all selected jobs for the per-medium
				// share-icon, open-up and subscribe sources.
				MediaRefCollection mediaRefs = new MediaRefCollection(selectedJobs, bundle, connection, user);

				JobReportDataSourceDefinition.ZDataSourceSettingsBase openRateDataSettings = dataSourceDefinition.getOpenRateDataSourcesSettings();
				// Each block runs only when the view supports the event kind and the definition
				// has settings for it. The order of the blocks fixes the order of the types in the
				// final list, and the per-job branches repeat that order.
				if (reportViewData.isOpenRateSupported() && openRateDataSettings != null) {
					// The open-rate source also receives the view's support flags for open-ups,
					// clicks, share icons, subscribes and unsubscribes.
					addOpenRateDataSources(	eventDataSources,
											actionTags,
											bundle.getString("handledJobs/quickReport.msg.sourceNameOpenRate"),
											separatePerDevice,
											jobVariantMap,
											false,
											dataSourceDefinition.isIncludeAllForwardLevels(),
											reportViewData.isOpenUpsSupported(),
											reportViewData.isClicksSupported(),
											reportViewData.isShareIconClicksSupported(),
											reportViewData.isSubscribesSupported(),
											reportViewData.isUnsubscribesSupported(),
											dataSourceCountByType,
											bundle);
				}

				JobReportDataSourceDefinition.ZDataSourceSettingsBase clickRateDataSettings = dataSourceDefinition.getClickRateDataSourcesSettings();
				if (reportViewData.isClickRateSupported() && clickRateDataSettings != null) {
					// Click-rate sources receive only the clicks and share-icon support flags.
					addClickRateDataSources(	eventDataSources,
												actionTags,
												bundle.getString("handledJobs/quickReport.msg.sourceNameClickRate"),
												separatePerDevice,
												jobVariantMap,
												false,
												dataSourceDefinition.isIncludeAllForwardLevels(),
												reportViewData.isClicksSupported(),
												reportViewData.isShareIconClicksSupported(),
												dataSourceCountByType,
												bundle);
				}

				JobReportDataSourceDefinition.ZClickDataSourceSettings clicksDataSettings =  dataSourceDefinition.getClicksDataSourcesSettings();
				if (reportViewData.isClicksSupported() && clicksDataSettings != null) {
					// The bundling mode decides the granularity: one source for all links, one per
					// URL, one per alias, or one per URL ref named with its alias.
					switch (clicksDataSettings.mBodyPartBundling) {
					case BUNDLED:
						// Without click-rate support, the bundled clicks source takes the
						// click-rate label instead of the bundled-clicks label.
						addClicksDataSources(	eventDataSources,
												actionTags,
												bundle.getString(reportViewData.isClickRateSupported() ? "handledJobs/quickReport.msg.sourceNameClicksBundled" : "handledJobs/quickReport.msg.sourceNameClickRate"),
												separatePerDevice,
												jobVariantMap,
												false,
												null,
												null,
												dataSourceDefinition.isIncludeAllForwardLevels(),
												dataSourceCountByType,
												bundle);
						break;
					case SEPARATE:
						{
							// Groups URL refs by URL text across jobs, so the same URL in two jobs
							// becomes one source. Job A with refs {3, 7} and job B with {12} for
							// the same URL give refs {3, 7, 12} and a name with occurrence count
							// 3.
							TreeMap<String, Pair<String, TreeSet<Integer>>> allURLs = new TreeMap<String, Pair<String, TreeSet<Integer>>>();
							for (Object selectedJobObj : selectedJobs) {
								String selectedJobID = (String)selectedJobObj;
								Pair<Integer, int[]> jobRefAndVariantRefs = jobRefAndVariantRefsByJobID.get(selectedJobID);
								if (jobRefAndVariantRefs == null) {
									continue;
								}
								int trackerJobRef = jobRefAndVariantRefs.mFirst;
								// Reads the URLs of the job across all its variants. A job without
								// URLs yields null and is skipped.
								TreeMap<String, TreeSet<Integer>> urls = getURLs(trackerJobRef, connection, false);
								if (urls == null) {
									continue;
								}
								for (String url : urls.keySet()) {
									Pair<String, TreeSet<Integer>> urlAndUrlRefsByJobID = allURLs.get(url);
									TreeSet<Integer> urlRefsByJobID = urls.get(url);
									// The display text comes from the first job that contributes
									// the URL; later jobs only add their refs to the sorted set.
									if (urlAndUrlRefsByJobID == null) {
										MailJob job = LUIMain.getJobCache().getJob(selectedJobID);
										String displayText = job.getContentVariants().getDisplayTextForLinkWithURL(url);

										allURLs.put(url, new Pair<String, TreeSet<Integer>>(displayText, urlRefsByJobID));
									} else {
										urlAndUrlRefsByJobID.mSecond.addAll(urlRefsByJobID);
									}
								}
							}
							Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
							for (String url : allURLs.keySet()) {
								Pair<String, TreeSet<Integer>> urlAndUrlRefsByJobID = allURLs.get(url);
								// Unboxes the sorted ref set into the int array that the clicks
								// helper expects.
								int[] urlRefs = urlAndUrlRefsByJobID.mSecond.stream().mapToInt(i->i).toArray();

								SpecialUrlDetails specialUrlDetails = SpecialUrlDetails.fromURL(url, subscriberPagesServerContext);
								String dataSourceName;
								int urlRefsSize = urlRefs.length;
								// Special URLs are named with their name and id in parentheses,
								// and the number of refs is passed as the count.
								if (specialUrlDetails != null) {
									// special URL
									dataSourceName = specialUrlDetails.getLinkDisplayText(specialUrlDetails.name() + " (" + specialUrlDetails.id() + ")", urlRefsSize, numberFormatter, bundle);
								} else {
									String linkInfo = TrackedLink.getURLInfoWithLinkText(urlAndUrlRefsByJobID.mFirst, url);
									if (urlRefsSize > 1) {
										dataSourceName = MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinkWithOccurrenceCount"), linkInfo, numberFormatter.format(urlRefsSize));
									} else {
										dataSourceName = MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLink"), linkInfo);
									}
								}

								// One source per URL, scoped to the whole job/variant map and
								// limited to the merged URL refs.
								addClicksDataSources(	dataSources,
														actionTags,
														dataSourceName,
														separatePerDevice,
														jobVariantMap,
														false,
														urlRefs,
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
							}
							// Click sources are sorted by name before they join the shared list,
							// so they follow the click-rate sources regardless of URL order.
							dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
							eventDataSources.addAll(dataSources);
						}
						break;
					case ALIAS_ONLY:
						// Aliases are collected over all selected jobs and variants. Links without
						// an alias are grouped under the empty key and get the without-alias
						// label.
						TreeMap<String, TreeSet<Integer>> urls = getURLsByAliases(jobVariantMap, connection);
						if (urls != null) {
							Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
							for (String url : urls.keySet()) {
								addClicksDataSources(	dataSources,
														actionTags,
														(url.isEmpty() ? bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinksWithoutAlias") :  MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinksWithAlias"), url)),
														separatePerDevice,
														jobVariantMap,
														false,
														urls.get(url).stream().mapToInt(i->i).toArray(),
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
							}
							dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
							eventDataSources.addAll(dataSources);
						}
						break;
					case ALIAS_AND_URL:
						// One entry per distinct URL ref across the jobs. The link text is filled
						// in only when the matching tracked links agree on one.
						Vector<ZLinkOccurrenceInfo> urlRefsAndURLs = getRefsURLsAndAliases(jobVariantMap, connection, false);
						if (urlRefsAndURLs != null) {
							Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
							for (ZLinkOccurrenceInfo occurrence : urlRefsAndURLs) {
								// addId set to true shows special URLs with name and id, which
								// tells apart equal names across jobs. The count given to
								// SpecialUrlDetails is 1.
								String dataSourceName = getAliasAndUrlAsDatasourceName(occurrence, null, subscriberPagesServerContext, true, numberFormatter, bundle);
								addClicksDataSources(	dataSources,
														actionTags,
														dataSourceName,
														separatePerDevice,
														jobVariantMap,
														false,
														new int[] { occurrence.mURLRef },
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
							}
							dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
							eventDataSources.addAll(dataSources);

						}
						break;
					default:
						break;
					} // end: switch body part bundling type
				}

				JobReportDataSourceDefinition.ZClickDataSourceSettings shareIconClicksDataSettings =  dataSourceDefinition.getShareIconClicksDataSourcesSettings();
				if (reportViewData.isShareIconClicksSupported() && shareIconClicksDataSettings != null) {
					// Share-icon bundling supports only BUNDLED and SEPARATE.
					switch (shareIconClicksDataSettings.mBodyPartBundling) {
					case BUNDLED:
						// As with clicks, the click-rate label replaces the bundled share-icon
						// label when click rate is not supported.
						addShareIconsClicksDataSources(	eventDataSources,
														actionTags,
														bundle.getString(reportViewData.isClickRateSupported() ? "handledJobs/quickReport.msg.sourceNameShareIconClicksBundled" : "handledJobs/quickReport.msg.sourceNameClickRate"),
														separatePerDevice,
														jobVariantMap,
														null,
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
						break;
					case SEPARATE:
						{
							Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
							// One source per sharing medium found, each given the single share ref
							// of that medium.
							for (String socialMediaName : mediaRefs.getSharingMediaNames())
							{
								addShareIconsClicksDataSources(	dataSources,
																actionTags,
																MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameShareIconClicks"), socialMediaName),
																separatePerDevice,
																jobVariantMap,
																new int[] { mediaRefs.getSharingMediaRef(socialMediaName) },
																null,
																dataSourceDefinition.isIncludeAllForwardLevels(),
																dataSourceCountByType,
																bundle);
							}
							dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
							eventDataSources.addAll(dataSources);
						}
						break;
					case ALIAS_ONLY:
					case ALIAS_AND_URL:
						// Share-icon settings never allow alias bundling; such a definition aborts
						// with an Error rather than a checked exception.
						throw new Error("No aliases for share icon clicks");
					default:
						break;
					} // end: switch body part bundling type
				}

				JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings openUpsDataSettings =  dataSourceDefinition.getOpenUpsDataSourcesSettings();
				if (reportViewData.isOpenUpsSupported() && openUpsDataSettings != null) {
					// Per-medium open-up sources need both all forward levels and the per-medium
					// setting; otherwise one bundled source is made. When open rate itself is not
					// supported, the labels fall back to the open-rate wording.
					if (dataSourceDefinition.isIncludeAllForwardLevels() && openUpsDataSettings.mSeparatePerSocialMediaRef) {
						Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
						for (String socialMediaName : mediaRefs.getOpenUpMediaNames()) {
							addOpenUpsDataSources(	dataSources,
													actionTags,
													MessageFormat.format(bundle.getString(reportViewData.isOpenRateSupported() ? "handledJobs/quickReport.msg.sourceNameOpenUps" : "handledJobs/quickReport.msg.sourceNameOpenRateSeparate"), socialMediaName),
													separatePerDevice,
													jobVariantMap,
													false,
													mediaRefs.getOpenUpMediaRef(socialMediaName),
													true,
													dataSourceCountByType,
													bundle);
						}
						dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
						eventDataSources.addAll(dataSources);
					} else {
						addOpenUpsDataSources(	eventDataSources,
												actionTags,
												bundle.getString(reportViewData.isOpenRateSupported() ? "handledJobs/quickReport.msg.sourceNameOpenUpsBundled" : "handledJobs/quickReport.msg.sourceNameOpenRate"),
												separatePerDevice,
												jobVariantMap,
												false,
												null,
												dataSourceDefinition.isIncludeAllForwardLevels(),
												dataSourceCountByType,
												bundle);
					}
				}

				JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings subscribesDataSettings = dataSourceDefinition.getSubscribesDataSourcesSettings();
				if (reportViewData.isSubscribesSupported() && subscribesDataSettings != null) {
					// Subscribes are either one bundled source or one source per subscribe medium,
					// each with that medium's ref.
					if (!subscribesDataSettings.mSeparatePerSocialMediaRef) {
						addSubscribesDataSources(	eventDataSources,
													actionTags,
													bundle.getString("handledJobs/quickReport.msg.sourceNameSubscribesBundled"),
													separatePerDevice,
													jobVariantMap,
													null,
													dataSourceCountByType,
													bundle);
					} else {
						Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
						for (String socialMediaName : mediaRefs.getSubscribeMediaNames()) {
							addSubscribesDataSources(	dataSources,
														actionTags,
														MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameSubscribes"), socialMediaName),
														separatePerDevice,
														jobVariantMap,
														mediaRefs.getSubscribeMediaRef(socialMediaName),
														dataSourceCountByType,
														bundle);
						}
						dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
						eventDataSources.addAll(dataSources);
					}

				}

				JobReportDataSourceDefinition.ZDataSourceSettingsBase unsubscribesDataSettings =  dataSourceDefinition.getUnsubscribesDataSourcesSettings();
				if (reportViewData.isUnsubscribesSupported() && unsubscribesDataSettings != null) {
					// One unsubscribe source, or an other/mobile pair, for all selected jobs.
					addUnsubscribesDataSources(	eventDataSources,
												actionTags,
												bundle.getString("handledJobs/quickReport.msg.sourceNameUnsubscribes"),
												separatePerDevice,
												jobVariantMap,
												dataSourceDefinition.isIncludeAllForwardLevels(),
												dataSourceCountByType,
												bundle);
				}

				JobReportDataSourceDefinition.ZDataSourceSettingsBase forwardToFriendDataSettings =  dataSourceDefinition.getForwardToFriendDataSourcesSettings();
				if (reportViewData.isForwardToFriendSupported() && forwardToFriendDataSettings != null) {
					// One forward-to-friend source, or an other/mobile pair, for all selected
					// jobs.
					addForwardToFriendDataSource(	eventDataSources,
													actionTags,
													bundle.getString("handledJobs/quickReport.msg.sourceNameForwardToFriend"),
													separatePerDevice,
													jobVariantMap,
													dataSourceDefinition.isIncludeAllForwardLevels(),
													dataSourceCountByType,
													bundle);
				}

				JobReportDataSourceDefinition.ZActionTrackingDataSourceSettings actionTrackingDataSettings =  dataSourceDefinition.getActionTrackingDataSourcesSettings();
				if (reportViewData.isActionTrackingSupported() && actionTrackingDataSettings != null) {

					// Action tracking gives either one source for all tracked actions or one per
					// action tag in the user's settings.
					if (!actionTrackingDataSettings.mSeparatePerActionId) {

						addActionTrackingDataSources(	eventDataSources,
														actionTags,
														bundle.getString("handledJobs/quickReport.msg.sourceNameTrackedActions"),
														separatePerDevice,
														jobVariantMap,
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
					} else {
						// Add a data source for each tracked action

						// A tree set is used to remove duplicate action tags.
						TreeSet<ZActionTrackingTagInfo> actionTagsForSelectedJobs = new TreeSet<ZActionTrackingTagInfo>();
						// Caches recovery results per tag ref, so each unknown or deleted tag is
						// looked up in the jobs at most once.
						Hashtable<Integer, ZActionTrackingTagInfo> recoveredTagsTable = new Hashtable<Integer, ActionTrackingSettings.ZActionTrackingTagInfo>();

						ActionTrackingSettings actionTagsSettings = ActionTrackingSettings.get(user);
						for (Iterator tagsIt = actionTagsSettings.getActionTags(); tagsIt.hasNext();) {
							int tagRef = ((ActionTrackingTag)tagsIt.next()).getmID();
							// Tags are first resolved without a job. Those reported as UNKNOWN or
							// DELETED are looked up in the selected jobs instead.
							ZActionTrackingTagInfo tagInfo = actionTagsSettings.getTagById(tagRef, null);
							if (tagInfo.mType == ActionTrackingSettings.TagType.UNKNOWN ||
								tagInfo.mType == ActionTrackingSettings.TagType.DELETED) {
								tagInfo = getRecoveredTagFromJobs(recoveredTagsTable, tagRef, actionTagsSettings, selectedJobs);
							}

							actionTagsForSelectedJobs.add(tagInfo);
						}


						if (!actionTagsForSelectedJobs.isEmpty()) {

							Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
							for (ZActionTrackingTagInfo actionTagInfo : actionTagsForSelectedJobs) // use the tree-set to remove duplicates
							{

								// Per-tag sources get an empty prefix, because combined mode
								// attaches no job name.
								addActionTrackingDataSources(	dataSources,
																actionTagInfo,
																bundle,
																separatePerDevice,
																"",
																jobVariantMap,
																actionTags,
																dataSourceDefinition.isIncludeAllForwardLevels(),
																dataSourceCountByType);
							}
							dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
							eventDataSources.addAll(dataSources);
						} else {
							// no action tags in the settings: add a single data source for all tracked actions
							addActionTrackingDataSources(	eventDataSources,
															actionTags,
															bundle.getString("handledJobs/quickReport.msg.sourceNameTrackedActions"),
															separatePerDevice,
															jobVariantMap,
															null,
															dataSourceDefinition.isIncludeAllForwardLevels(),
															dataSourceCountByType,
															bundle);

						}

					} // end: if (!actionTrackingDataSettings.mSeparatePerActionId)

				} // end: if (reportViewData.isActionTrackingSupported() && actionTrackingDataSettings != null)
			} else {
				// Per-job branch: every block below is repeated per job, or per job and variant,
				// with a prefix that names the job or the variant.
				for (Object selectedJobObj : selectedJobs) {
					String selectedJobID = (String)selectedJobObj;

					MailJob job = LUIMain.getJobCache().getJob(selectedJobID);
					// Jobs missing from the cache or with tracking off are skipped entirely.
					int trackerJobRef = job != null && job.getmTrackingInfo().isTrackingOn() ? job.getmTrackerJobRef() : -1;
					if (trackerJobRef < 0) {
						continue;
					}

					// True for SELECTED_VARIANT_ONLY and JOBS_AND_VARIANTS_SEPARATELY. Combined
					// mode never reaches this branch.
					boolean separateVariants = variantsCombination != JobReportDataSourceDefinition.VariantCombination.JOBS_SEPARATELY_VARIANTS_COMBINED;
					// Media refs are collected for this job alone.
					MediaRefCollection mediaRefs = new MediaRefCollection(job, bundle, connection, user);

					Pair<Integer, int[]> jobRefAndVariantRefs = jobRefAndVariantRefsByJobID.get(selectedJobID);
					if (!separateVariants) {
						String jobTitleInfo = "";
						// The title and ID prefix is added only when at least two jobs are
						// selected, e.g. "News (ID 123): " in front of each label.
						if (selectedJobs.size() >= 2) {
							// we will add the job name
							jobTitleInfo = job.getmTitle() + " (ID " + selectedJobID + "): ";
						}
						// The shared map is replaced by one for this job alone. Its null value
						// means no variant filter, so every variant counts.
						jobVariantMap = new HashMap<Integer, int[]>();
						jobVariantMap.put(jobRefAndVariantRefs.mFirst, null);
						JobReportDataSourceDefinition.ZDataSourceSettingsBase openRateDataSettings = dataSourceDefinition.getOpenRateDataSourcesSettings();
						if (reportViewData.isOpenRateSupported() && openRateDataSettings != null) {
							// fromReportOnInstanceLevel is false here, so the null variant array
							// is never iterated.
							addOpenRateDataSources(	eventDataSources,
													actionTags,
													jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameOpenRate"),
													separatePerDevice,
													jobVariantMap,
													false,
													dataSourceDefinition.isIncludeAllForwardLevels(),
													reportViewData.isOpenUpsSupported(),
													reportViewData.isClicksSupported(),
													reportViewData.isShareIconClicksSupported(),
													reportViewData.isSubscribesSupported(),
													reportViewData.isUnsubscribesSupported(),
													dataSourceCountByType,
													bundle);
						}

						JobReportDataSourceDefinition.ZDataSourceSettingsBase clickRateDataSettings = dataSourceDefinition.getClickRateDataSourcesSettings();
						if (reportViewData.isClickRateSupported() && clickRateDataSettings != null) {
							addClickRateDataSources(	eventDataSources,
														actionTags,
														jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameClickRate"),
														separatePerDevice,
														jobVariantMap,
														false,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														reportViewData.isClicksSupported(),
														reportViewData.isShareIconClicksSupported(),
														dataSourceCountByType,
														bundle);
						}

						JobReportDataSourceDefinition.ZClickDataSourceSettings clicksDataSettings =  dataSourceDefinition.getClicksDataSourcesSettings();
						if (reportViewData.isClicksSupported() && clicksDataSettings != null) {
							switch (clicksDataSettings.mBodyPartBundling) {
							case BUNDLED:
								// A bundled click source for this job across all its variants.
								addClicksDataSources(	eventDataSources,
														actionTags,
														jobTitleInfo + bundle.getString(reportViewData.isClickRateSupported() ? "handledJobs/quickReport.msg.sourceNameClicksBundled" : "handledJobs/quickReport.msg.sourceNameClickRate"),
														separatePerDevice,
														jobVariantMap,
														false,
														null,
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
								break;
							case SEPARATE:
								// Passes null variant refs, so no link text is looked up and the
								// names are built from the URL alone.
								addDataSourcesForSeparateURLs(eventDataSources, actionTags, bundle, dataSourceDefinition, numberFormatter, dataSourceCountByType, separatePerDevice, subscriberPagesServerContext, job, jobTitleInfo, null, getURLs(trackerJobRef, connection, false));
								break;
							case ALIAS_ONLY:
								// Aliases of this job across all its variants.
								addDataSourcesForAliasesOnly(eventDataSources, actionTags, bundle, dataSourceDefinition, dataSourceCountByType, separatePerDevice, jobTitleInfo, jobVariantMap, getURLsByAliases(trackerJobRef, connection));
								break;
							case ALIAS_AND_URL:
								// -1 selects all variants of this job for the URL query.
								addDataSourcesForAliasAndURL(eventDataSources, actionTags, bundle, dataSourceDefinition, numberFormatter, dataSourceCountByType, separatePerDevice, subscriberPagesServerContext, jobTitleInfo, jobVariantMap, getRefsURLsAndAliases(trackerJobRef, -1, selectedJobID, connection, false));
								break;
							default:
								break;
							} // end: switch body part bundling type
						}

						JobReportDataSourceDefinition.ZClickDataSourceSettings shareIconClicksDataSettings =  dataSourceDefinition.getShareIconClicksDataSourcesSettings();
						if (reportViewData.isShareIconClicksSupported() && shareIconClicksDataSettings != null) {
							switch (shareIconClicksDataSettings.mBodyPartBundling) {
							case BUNDLED:
								addShareIconsClicksDataSources(	eventDataSources,
																actionTags,
																jobTitleInfo + bundle.getString(reportViewData.isClickRateSupported() ? "handledJobs/quickReport.msg.sourceNameShareIconClicksBundled" : "handledJobs/quickReport.msg.sourceNameClickRate"),
																separatePerDevice,
																jobVariantMap,
																null,
																null,
																dataSourceDefinition.isIncludeAllForwardLevels(),
																dataSourceCountByType,
																bundle);
								break;
							case SEPARATE:
								{
									Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
									for (String socialMediaName : mediaRefs.getSharingMediaNames())
									{
										// One share-icon source per medium used by this job.
										addShareIconsClicksDataSources(	dataSources,
																		actionTags,
																		jobTitleInfo + MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameShareIconClicks"), socialMediaName),
																		separatePerDevice,
																		jobVariantMap,
																		new int[] { mediaRefs.getSharingMediaRef(socialMediaName) },
																		null,
																		dataSourceDefinition.isIncludeAllForwardLevels(),
																		dataSourceCountByType,
																		bundle);
									}
									dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
									eventDataSources.addAll(dataSources);
								}
								break;
							case ALIAS_ONLY:
							case ALIAS_AND_URL:
								throw new Error("No aliases for share icon clicks");
							default:
								break;
							} // end: switch body part bundling type
						}

						JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings openUpsDataSettings =  dataSourceDefinition.getOpenUpsDataSourcesSettings();
						if (reportViewData.isOpenUpsSupported() && openUpsDataSettings != null) {
							// Same rule as in combined mode: per-medium open-ups need all forward
							// levels and the per-medium setting.
							if (dataSourceDefinition.isIncludeAllForwardLevels() && openUpsDataSettings.mSeparatePerSocialMediaRef) {
								Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
								for (String socialMediaName : mediaRefs.getOpenUpMediaNames()) {
									addOpenUpsDataSources(	dataSources,
															actionTags,
															jobTitleInfo + MessageFormat.format(bundle.getString(reportViewData.isOpenRateSupported() ? "handledJobs/quickReport.msg.sourceNameOpenUps" : "handledJobs/quickReport.msg.sourceNameOpenRateSeparate"), socialMediaName),
															separatePerDevice,
															jobVariantMap,
															false,
															mediaRefs.getOpenUpMediaRef(socialMediaName),
															true,
															dataSourceCountByType,
															bundle);
								}
								dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
								eventDataSources.addAll(dataSources);
							} else {
								addOpenUpsDataSources(	eventDataSources,
														actionTags,
														jobTitleInfo + bundle.getString(reportViewData.isOpenRateSupported() ? "handledJobs/quickReport.msg.sourceNameOpenUpsBundled" : "handledJobs/quickReport.msg.sourceNameOpenRate"),
														separatePerDevice,
														jobVariantMap,
														false,
														null,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
							}
						}

						JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings subscribesDataSettings = dataSourceDefinition.getSubscribesDataSourcesSettings();
						if (reportViewData.isSubscribesSupported() && subscribesDataSettings != null) {
							if (!subscribesDataSettings.mSeparatePerSocialMediaRef) {
								// Subscribe sources carry the job prefix in front of either the
								// bundled label or the per-medium label.
								addSubscribesDataSources(	eventDataSources,
															actionTags,
															jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameSubscribesBundled"),
															separatePerDevice,
															jobVariantMap,
															null,
															dataSourceCountByType,
															bundle);
							} else {
								Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
								for (String socialMediaName : mediaRefs.getSubscribeMediaNames()) {
									addSubscribesDataSources(	dataSources,
																actionTags,
																jobTitleInfo + MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameSubscribes"), socialMediaName),
																separatePerDevice,
																jobVariantMap,
																mediaRefs.getSubscribeMediaRef(socialMediaName),
																dataSourceCountByType,
																bundle);
								}
								dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
								eventDataSources.addAll(dataSources);
							}
						}

						JobReportDataSourceDefinition.ZDataSourceSettingsBase unsubscribesDataSettings =  dataSourceDefinition.getUnsubscribesDataSourcesSettings();
						if (reportViewData.isUnsubscribesSupported() && unsubscribesDataSettings != null) {
							// One unsubscribe source, or an other/mobile pair, for this job.
							addUnsubscribesDataSources(	eventDataSources,
														actionTags,
														jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameUnsubscribes"),
														separatePerDevice,
														jobVariantMap,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														dataSourceCountByType,
														bundle);
						}

						JobReportDataSourceDefinition.ZDataSourceSettingsBase forwardToFriendDataSettings =  dataSourceDefinition.getForwardToFriendDataSourcesSettings();
						if (reportViewData.isForwardToFriendSupported() && forwardToFriendDataSettings != null) {
							// One forward-to-friend source, or an other/mobile pair, for this job.
							addForwardToFriendDataSource(	eventDataSources,
															actionTags,
															jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameForwardToFriend"),
															separatePerDevice,
															jobVariantMap,
															dataSourceDefinition.isIncludeAllForwardLevels(),
															dataSourceCountByType,
															bundle);
						}

						JobReportDataSourceDefinition.ZActionTrackingDataSourceSettings actionTrackingDataSettings =  dataSourceDefinition.getActionTrackingDataSourcesSettings();
						if (reportViewData.isActionTrackingSupported() && actionTrackingDataSettings != null) {

							if (!actionTrackingDataSettings.mSeparatePerActionId) {

								addActionTrackingDataSources(	eventDataSources,
																actionTags,
																jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameTrackedActions"),
																separatePerDevice,
																jobVariantMap,
																null,
																dataSourceDefinition.isIncludeAllForwardLevels(),
																dataSourceCountByType,
																bundle);
							} else {
								// Add a data source for each tracked action

								TreeSet<ZActionTrackingTagInfo> actionTagsForSelectedJobs = new TreeSet<ZActionTrackingTagInfo>();
								// The user's action tag settings are read again for each job.
								ActionTrackingSettings actionTagsSettings = ActionTrackingSettings.get(user);

								for (Iterator tagsIt = actionTagsSettings.getActionTags(); tagsIt.hasNext();) {
									int tagRef = ((ActionTrackingTag)tagsIt.next()).getmID();
									// Unlike combined mode, each tag is resolved against this job
									// and no recovery step runs.
									actionTagsForSelectedJobs.add(actionTagsSettings.getTagById(tagRef, job));
								}

								if (!actionTagsForSelectedJobs.isEmpty()) {

									Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
									for (ZActionTrackingTagInfo actionTagInfo : actionTagsForSelectedJobs) // use the tree-set to remove duplicates
									{

										// Per-tag sources carry the job prefix, which is empty
										// when only one job is selected.
										addActionTrackingDataSources(	dataSources,
																		actionTagInfo,
																		bundle,
																		separatePerDevice,
																		jobTitleInfo,
																		jobVariantMap,
																		actionTags,
																		dataSourceDefinition.isIncludeAllForwardLevels(),
																		dataSourceCountByType);
									}
									dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
									eventDataSources.addAll(dataSources);
								} else {
									// no action tags in the settings: add a single data source for all tracked actions
									addActionTrackingDataSources(	eventDataSources,
																	actionTags,
																	jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameTrackedActions"),
																	separatePerDevice,
																	jobVariantMap,
																	null,
																	dataSourceDefinition.isIncludeAllForwardLevels(),
																	dataSourceCountByType,
																	bundle);

								}

							} // end: if (!actionTrackingDataSettings.mSeparatePerActionId)

						} // end: if (reportViewData.isActionTrackingSupported() && actionTrackingDataSettings != null)
					} else {
						// Holds every variant ref in JOBS_AND_VARIANTS_SEPARATELY mode and exactly
						// one in SELECTED_VARIANT_ONLY mode.
						int[] variantRefs = jobRefAndVariantRefs.mSecond;
						for (int variantRef : variantRefs) {
							// The variant's display title, given the job owner and the bundle.
							String variantDisplayName = job.getContentVariants().getVariant(variantRef).getTitle(job.getmOwner(), bundle);

							String jobTitleInfo;
							if (selectedJobs.size() >= 2) {
								// Add the jobs name, e.g. "MyJob (ID JOB-0001)".
								// Adding also the variant name when a job has several variants, e.g.
								// "MyJob (ID JOB-0001, List 42)"
								if (variantRefs.length > 1) {
									jobTitleInfo = job.getmTitle() + " (ID " + selectedJobID + ", " + variantDisplayName + "): ";
								} else {
									// the job has only one variant
									jobTitleInfo = job.getmTitle() + " (ID " + selectedJobID + "): ";
								}
							} else {
								// only one job selected: don't add the names. But maybe the name of the variant.
								if (variantRefs.length <= 1 && variantsCombination != JobReportDataSourceDefinition.VariantCombination.SELECTED_VARIANT_ONLY) {
									jobTitleInfo = "";
								} else {
									// add the variant name
									jobTitleInfo = variantDisplayName + ": ";
								}
							}

							// The map is narrowed to this job and this one variant, so each
							// instance-level helper builds sources for exactly this pair.
							jobVariantMap = new HashMap<Integer, int[]>();
							jobVariantMap.put(trackerJobRef, new int[] { variantRef });
							JobReportDataSourceDefinition.ZDataSourceSettingsBase openRateDataSettings = dataSourceDefinition.getOpenRateDataSourcesSettings();
							if (reportViewData.isOpenRateSupported() && openRateDataSettings != null) {
								// fromReportOnInstanceLevel is true, so the helper iterates the
								// variant arrays of the map; in this branch each array holds one
								// ref.
								addOpenRateDataSources(	eventDataSources,
														actionTags,
														jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameOpenRate"),
														separatePerDevice,
														jobVariantMap,
														true,
														dataSourceDefinition.isIncludeAllForwardLevels(),
														reportViewData.isOpenUpsSupported(),
														reportViewData.isClicksSupported(),
														reportViewData.isShareIconClicksSupported(),
														reportViewData.isSubscribesSupported(),
														reportViewData.isUnsubscribesSupported(),
														dataSourceCountByType,
														bundle);
							}

							JobReportDataSourceDefinition.ZDataSourceSettingsBase clickRateDataSettings = dataSourceDefinition.getClickRateDataSourcesSettings();
							if (reportViewData.isClickRateSupported() && clickRateDataSettings != null) {
								addClickRateDataSources(	eventDataSources,
															actionTags,
															jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameClickRate"),
															separatePerDevice,
															jobVariantMap,
															true,
															dataSourceDefinition.isIncludeAllForwardLevels(),
															reportViewData.isClicksSupported(),
															reportViewData.isShareIconClicksSupported(),
															dataSourceCountByType,
															bundle);
							}

							JobReportDataSourceDefinition.ZClickDataSourceSettings clicksDataSettings =  dataSourceDefinition.getClicksDataSourcesSettings();
							if (reportViewData.isClicksSupported() && clicksDataSettings != null) {
								switch (clicksDataSettings.mBodyPartBundling) {
								case BUNDLED:
									// A bundled click source for this variant, also at instance
									// level.
									addClicksDataSources(	eventDataSources,
															actionTags,
															jobTitleInfo + bundle.getString(reportViewData.isClickRateSupported() ? "handledJobs/quickReport.msg.sourceNameClicksBundled" : "handledJobs/quickReport.msg.sourceNameClickRate"),
															separatePerDevice,
															jobVariantMap,
															true,
															null,
															null,
															dataSourceDefinition.isIncludeAllForwardLevels(),
															dataSourceCountByType,
															bundle);
									break;
								case SEPARATE:
									// The link display text is searched in this variant's tracked
									// links only, and the URLs come from this variant alone.
									addDataSourcesForSeparateURLs(eventDataSources, actionTags, bundle, dataSourceDefinition, numberFormatter, dataSourceCountByType, separatePerDevice, subscriberPagesServerContext, job, jobTitleInfo, new int[] { variantRef }, getURLs(trackerJobRef, variantRef, connection, false));
									break;
								case ALIAS_ONLY:
									// Aliases limited to this job and variant, with both refs
									// bound as query parameters.
									addDataSourcesForAliasesOnly(eventDataSources, actionTags, bundle, dataSourceDefinition, dataSourceCountByType, separatePerDevice, jobTitleInfo, jobVariantMap, getURLsByAliases(trackerJobRef, variantRef, connection));
									break;
								case ALIAS_AND_URL:
									// One source per URL ref of this variant, named with its alias
									// and link.
									addDataSourcesForAliasAndURL(eventDataSources, actionTags, bundle, dataSourceDefinition, numberFormatter, dataSourceCountByType, separatePerDevice, subscriberPagesServerContext, jobTitleInfo, jobVariantMap, getRefsURLsAndAliases(trackerJobRef, variantRef, selectedJobID, connection, false));
									break;
								default:
									break;
								} // end: switch body part bundling type
							}

							JobReportDataSourceDefinition.ZClickDataSourceSettings shareIconClicksDataSettings =  dataSourceDefinition.getShareIconClicksDataSourcesSettings();
							if (reportViewData.isShareIconClicksSupported() && shareIconClicksDataSettings != null) {
								switch (shareIconClicksDataSettings.mBodyPartBundling) {
								case BUNDLED:
									addShareIconsClicksDataSources(	eventDataSources,
																	actionTags,
																	jobTitleInfo + bundle.getString(reportViewData.isClickRateSupported() ? "handledJobs/quickReport.msg.sourceNameShareIconClicksBundled" : "handledJobs/quickReport.msg.sourceNameClickRate"),
																	separatePerDevice,
																	jobVariantMap,
																	null,
																	null,
																	dataSourceDefinition.isIncludeAllForwardLevels(),
																	dataSourceCountByType,
																	bundle);
									break;
								case SEPARATE:
									{
										Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
										for (String socialMediaName : mediaRefs.getSharingMediaNames()) {
											// One share-icon source per medium of the job, scoped
											// to this variant by the narrowed map.
											addShareIconsClicksDataSources(	dataSources,
																			actionTags,
																			jobTitleInfo + MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameShareIconClicks"), socialMediaName),
																			separatePerDevice,
																			jobVariantMap,
																			new int[] { mediaRefs.getSharingMediaRef(socialMediaName) },
																			null,
																			dataSourceDefinition.isIncludeAllForwardLevels(),
																			dataSourceCountByType,
																			bundle);
										}
										dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
										eventDataSources.addAll(dataSources);
									}
									break;
								case ALIAS_ONLY:
								case ALIAS_AND_URL:
									throw new Error("No aliases for share icon clicks");
								default:
									break;
								} // end: switch body part bundling type
							}

							JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings openUpsDataSettings =  dataSourceDefinition.getOpenUpsDataSourcesSettings();
							if (reportViewData.isOpenUpsSupported() && openUpsDataSettings != null) {
								if (dataSourceDefinition.isIncludeAllForwardLevels() && openUpsDataSettings.mSeparatePerSocialMediaRef) {
									Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
									for (String socialMediaName : mediaRefs.getOpenUpMediaNames()) {
										// Open-up sources at instance level for this variant,
										// split per medium when the same conditions as above hold.
										addOpenUpsDataSources(	dataSources,
																actionTags,
																jobTitleInfo + MessageFormat.format(bundle.getString(reportViewData.isOpenRateSupported() ? "handledJobs/quickReport.msg.sourceNameOpenUps" : "handledJobs/quickReport.msg.sourceNameOpenRateSeparate"), socialMediaName),
																separatePerDevice,
																jobVariantMap,
																true,
																mediaRefs.getOpenUpMediaRef(socialMediaName),
																true,
																dataSourceCountByType,
																bundle);
									}
									dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
									eventDataSources.addAll(dataSources);
								} else {
									addOpenUpsDataSources(	eventDataSources,
															actionTags,
															jobTitleInfo + bundle.getString(reportViewData.isOpenRateSupported() ? "handledJobs/quickReport.msg.sourceNameOpenUpsBundled" : "handledJobs/quickReport.msg.sourceNameOpenRate"),
															separatePerDevice,
															jobVariantMap,
															true,
															null,
															dataSourceDefinition.isIncludeAllForwardLevels(),
															dataSourceCountByType,
															bundle);
								}
							}
							JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings subscribesDataSettings = dataSourceDefinition.getSubscribesDataSourcesSettings();
							if (reportViewData.isSubscribesSupported() && subscribesDataSettings != null) {
								if (!subscribesDataSettings.mSeparatePerSocialMediaRef) {
									// Subscribe sources for this variant, bundled or per medium.
									addSubscribesDataSources(	eventDataSources,
																actionTags,
																jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameSubscribesBundled"),
																separatePerDevice,
																jobVariantMap,
																null,
																dataSourceCountByType,
																bundle);
								} else {
									Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
									for (String socialMediaName : mediaRefs.getSubscribeMediaNames()) {
										addSubscribesDataSources(	dataSources,
																	actionTags,
																	jobTitleInfo + MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameSubscribes"), socialMediaName),
																	separatePerDevice,
																	jobVariantMap,
																	mediaRefs.getSubscribeMediaRef(socialMediaName),
																	dataSourceCountByType,
																	bundle);
									}
									dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
									eventDataSources.addAll(dataSources);
								}
							}

							JobReportDataSourceDefinition.ZDataSourceSettingsBase unsubscribesDataSettings =  dataSourceDefinition.getUnsubscribesDataSourcesSettings();
							if (reportViewData.isUnsubscribesSupported() && unsubscribesDataSettings != null) {
								// Unsubscribe source(s) for this variant.
								addUnsubscribesDataSources(	eventDataSources,
															actionTags,
															jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameUnsubscribes"),
															separatePerDevice,
															jobVariantMap,
															dataSourceDefinition.isIncludeAllForwardLevels(),
															dataSourceCountByType,
															bundle);
							}

							JobReportDataSourceDefinition.ZDataSourceSettingsBase forwardToFriendDataSettings =  dataSourceDefinition.getForwardToFriendDataSourcesSettings();
							if (reportViewData.isForwardToFriendSupported() && forwardToFriendDataSettings != null) {
								// Forward-to-friend source(s) for this variant.
								addForwardToFriendDataSource(	eventDataSources,
																actionTags,
																jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameForwardToFriend"),
																separatePerDevice,
																jobVariantMap,
																dataSourceDefinition.isIncludeAllForwardLevels(),
																dataSourceCountByType,
																bundle);
							}

							JobReportDataSourceDefinition.ZActionTrackingDataSourceSettings actionTrackingDataSettings =  dataSourceDefinition.getActionTrackingDataSourcesSettings();
							if (reportViewData.isActionTrackingSupported() && actionTrackingDataSettings != null) {

								if (!actionTrackingDataSettings.mSeparatePerActionId) {

									addActionTrackingDataSources(	eventDataSources,
																	actionTags,
																	jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameTrackedActions"),
																	separatePerDevice,
																	jobVariantMap,
																	null,
																	dataSourceDefinition.isIncludeAllForwardLevels(),
																	dataSourceCountByType,
																	bundle);
								} else {
									// Add a data source for each tracked action

									TreeSet<ZActionTrackingTagInfo> actionTagsForSelectedJobs = new TreeSet<ZActionTrackingTagInfo>();
									ActionTrackingSettings actionTagsSettings = ActionTrackingSettings.get(user);

									for (Iterator tagsIt = actionTagsSettings.getActionTags(); tagsIt.hasNext();) {
										int tagRef = ((ActionTrackingTag)tagsIt.next()).getmID();
										// Tags are resolved against the job itself; every variant
										// of a job therefore gets the same tag set.
										actionTagsForSelectedJobs.add(actionTagsSettings.getTagById(tagRef, job));
									}

									if (!actionTagsForSelectedJobs.isEmpty()) {

										Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
										for (ZActionTrackingTagInfo actionTagInfo : actionTagsForSelectedJobs) // use the tree-set to remove duplicates
										{

											addActionTrackingDataSources(	dataSources,
																			actionTagInfo,
																			bundle,
																			separatePerDevice,
																			jobTitleInfo,
																			jobVariantMap,
																			actionTags,
																			dataSourceDefinition.isIncludeAllForwardLevels(),
																			dataSourceCountByType);
										}
										dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
										eventDataSources.addAll(dataSources);
									} else {
										// no action tags in the settings: add a single data source for all tracked actions
										addActionTrackingDataSources(	eventDataSources,
																		actionTags,
																		jobTitleInfo + bundle.getString("handledJobs/quickReport.msg.sourceNameTrackedActions"),
																		separatePerDevice,
																		jobVariantMap,
																		null,
																		dataSourceDefinition.isIncludeAllForwardLevels(),
																		dataSourceCountByType,
																		bundle);

									}

								} // end: if (!actionTrackingDataSettings.mSeparatePerActionId)

							} // end: if (reportViewData.isActionTrackingSupported() && actionTrackingDataSettings != null)
						}
					}
				}
			}

			// Hues are assigned only after every source has been added, so they spread over the
			// final count. IDs are not set on this path.
			defineDataSourceColors(eventDataSources);
		} catch (SQLException | ZXObjectStoreException e) {
			// Database or object-store failures during the lookups above surface as one
			// InternalServerException.
			throw new InternalServerException("Unable to determine report data sources", e);
		}

		// The counts include every source added by the helpers, including those in the sorted
		// groups.
		return dataSourceCountByType;
	}

	/**
	 * Adds one click source per URL ref in the list. Names carry the job prefix, the alias and the
	 * link, with special URLs shown without their id, and the group is sorted by name. A null list
	 * adds nothing.
	 */
	private static void addDataSourcesForAliasAndURL(Vector<ReportEventDataSource> eventDataSources,
			Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags, ResourceBundle bundle,
			JobReportDataSourceDefinition dataSourceDefinition, NumberFormat numberFormatter,
			EnumMap<DataSourceType, Integer> dataSourceCountByType, boolean separatePerDevice,
			String subscriberPagesServerContext, String jobTitleInfo, HashMap<Integer, int[]> jobVariantMap,
			Vector<ZLinkOccurrenceInfo> urlRefsAndURLs) throws InternalServerException {
		if (urlRefsAndURLs != null) {
			Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
			for (ZLinkOccurrenceInfo occurrence : urlRefsAndURLs) {
				String dataSourceName = getAliasAndUrlAsDatasourceName(occurrence, jobTitleInfo, subscriberPagesServerContext, false, numberFormatter, bundle);
				addClicksDataSources(	dataSources,
										actionTags,
										dataSourceName,
										separatePerDevice,
										jobVariantMap,
										false,
										new int[] {occurrence.mURLRef},
										null,
										dataSourceDefinition.isIncludeAllForwardLevels(),
										dataSourceCountByType,
										bundle);
			}
			dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
			eventDataSources.addAll(dataSources);
		}
	}

	/**
	 * Adds one click source per alias key of the map, each limited to that alias's URL refs and
	 * prefixed with the job title info. The "" key gets the without-alias label. A null map adds
	 * nothing.
	 */
	private static void addDataSourcesForAliasesOnly(Vector<ReportEventDataSource> eventDataSources,
			Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags, ResourceBundle bundle,
			JobReportDataSourceDefinition dataSourceDefinition,
			EnumMap<DataSourceType, Integer> dataSourceCountByType, boolean separatePerDevice, String jobTitleInfo,
			HashMap<Integer, int[]> jobVariantMap, TreeMap<String, TreeSet<Integer>> urls) {
		if (urls != null) {
			Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
			for (String url : urls.keySet()) {
				addClicksDataSources(	dataSources,
										actionTags,
										jobTitleInfo + (url.isEmpty() ? bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinksWithoutAlias") :  MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinksWithAlias"), url)),
										separatePerDevice,
										jobVariantMap,
										false,
										urls.get(url).stream().mapToInt(i->i).toArray(),
										null,
										dataSourceDefinition.isIncludeAllForwardLevels(),
										dataSourceCountByType,
										bundle);
			}
			dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
			eventDataSources.addAll(dataSources);
		}
	}

	/**
	 * Adds one click source per URL of the map, limited to that URL's refs, prefixed with
	 * jobTitleInfo and sorted by name. The occurrence count is the number of refs the URL has.
	 */
	private static void addDataSourcesForSeparateURLs(Vector<ReportEventDataSource> eventDataSources,
			Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags, ResourceBundle bundle,
			JobReportDataSourceDefinition dataSourceDefinition,
			NumberFormat numberFormatter, EnumMap<DataSourceType, Integer> dataSourceCountByType,
			boolean separatePerDevice, String subscriberPagesServerContext, MailJob job,
			String jobTitleInfo,
			int[] variantRefs,
			TreeMap<String, TreeSet<Integer>> urls) throws InternalServerException {
		if (urls != null) {
			// Sources are scoped to this job's tracker ref and the given variants, where null
			// means all variants; the caller's map is not used here.
			HashMap<Integer, int[]> jobVariantMap = new HashMap<Integer, int[]>();
			jobVariantMap.put(job.getmTrackerJobRef(), variantRefs);
			Vector<ReportEventDataSource> dataSources = new Vector<ReportEventDataSource>();
			for (String url : urls.keySet()) {
				int[] urlRefs = urls.get(url).stream().mapToInt(i->i).toArray();

				SpecialUrlDetails specialUrlDetails = SpecialUrlDetails.fromURL(url, subscriberPagesServerContext);
				String dataSourceName;
				int urlRefsSize = urlRefs.length;
				if (specialUrlDetails != null) {
					// special URL
					dataSourceName = specialUrlDetails.getLinkDisplayText(urlRefsSize, numberFormatter, bundle);
				} else {
					String displayText = null;
					if (variantRefs != null) {
						// The display text comes from the first variant whose tracked links
						// contain the URL. It stays null when no variant does or when variantRefs
						// is null.
						for (int contentVariantRef : variantRefs) {
							Vector<ZLinkInfo> links = job.getContentVariants().getVariant(contentVariantRef).getTrackedLinks();
							displayText = TrackingInfo.getDisplayTextForLinkWithURL(links, url);
							if (displayText != null) {
								break;
							}
						}
					}
					if (urlRefsSize > 1) {
						dataSourceName = MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLinkWithOccurrenceCount"), TrackedLink.getURLInfoWithLinkText(displayText, url), numberFormatter.format(urlRefsSize));
					} else {
						dataSourceName = MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLink"), TrackedLink.getURLInfoWithLinkText(displayText, url));
					}
				}

				// The prefix goes in front of the whole name, ahead of the "clicks on link" text.
				addClicksDataSources(	dataSources,
										actionTags,
										jobTitleInfo + dataSourceName,
										separatePerDevice,
										jobVariantMap,
										false,
										urlRefs,
										null,
										dataSourceDefinition.isIncludeAllForwardLevels(),
										dataSourceCountByType,
										bundle);
			}
			dataSources.sort(Comparator.comparing(ReportDataSource::getmName));
			eventDataSources.addAll(dataSources);
		}
	}

	@NotNull
	private static String getAliasAndUrlAsDatasourceName(@NotNull ZLinkOccurrenceInfo occurrence, @Nullable String prefix, @NotNull String subscriberPagesServerContext, boolean addId, @NotNull NumberFormat numberFormatter, @NotNull ResourceBundle bundle) throws InternalServerException {
		// Composes the prefix, then the alias and separator, then the link name. Prefix "Job (ID
		// 7): ", alias "promo" and a normal link give "Job (ID 7): promo - " followed by the
		// clicks-on-link message.
		StringBuilder dataSourceNameStrB = new StringBuilder();

		if (prefix != null) {
			dataSourceNameStrB.append(prefix);
		}

		if (occurrence.mURLAlias != null && !occurrence.mURLAlias.isEmpty()) {
			dataSourceNameStrB.append(occurrence.mURLAlias).append(ALIAS_AND_NAME_SEPARATOR);
		}

		SpecialUrlDetails specialUrlDetails = SpecialUrlDetails.fromURL(occurrence.mURL, subscriberPagesServerContext);
		// Special URLs are named with count 1, and with their id only when addId is set. Normal
		// links never show an occurrence count here.
		if (specialUrlDetails != null) {
			// special URL
			dataSourceNameStrB.append(specialUrlDetails.getLinkDisplayText(addId ? specialUrlDetails.name() + " (" + specialUrlDetails.id() + ")" : specialUrlDetails.name(), 1, numberFormatter, bundle));
		} else {
			String linkInfo = TrackedLink.getURLInfoWithLinkText(occurrence.getLinkText(), occurrence.mURL);
			dataSourceNameStrB.append(MessageFormat.format(bundle.getString("handledJobs/quickReport.msg.sourceNameClicksOnLink"), linkInfo));
		}

		return dataSourceNameStrB.toString();
	}

	private static ZActionTrackingTagInfo getRecoveredTagFromJobs(Hashtable<Integer, ZActionTrackingTagInfo> recoveredTagsTable, int tagRef, ActionTrackingSettings actionTagsSettings, Collection<String> selectedJobs) throws InternalServerException {

		// Looks a tag up in each selected job until one yields a type other than UNKNOWN, so a
		// DELETED result also ends the search. When every job gives UNKNOWN, the last result is
		// cached and returned, so the tag is not tried again.
		ZActionTrackingTagInfo recoveredTagInfo = recoveredTagsTable.get(tagRef);
		if (recoveredTagInfo == null) {
			// still not tried to recover this tag from jobs
			assert !selectedJobs.isEmpty();
			for (String selectedJobID : selectedJobs) {
				// A job missing from the cache is passed on to getTagById as null.
				MailJob selectedJob = LUIMain.getJobCache().getJob(selectedJobID);
				recoveredTagInfo = actionTagsSettings.getTagById(tagRef, selectedJob);
				if (recoveredTagInfo.mType != ActionTrackingSettings.TagType.UNKNOWN) {
					break; // break, we have found a recovered tag
				}
			}
			recoveredTagsTable.put(tagRef, recoveredTagInfo); // remember the result so that this tag is not recovered again
		}

		return recoveredTagInfo;
	}

	/**
	 The ID of a data source is its position in the given vector.
	 **/
	private static void initDataSourceIDs(Vector<ReportEventDataSource> eventDataSources) {
		int currentDataSourceID = 0;
		for (ReportDataSource dataSource : eventDataSources) {
			// IDs are decimal position strings starting at "0", so three sources get "0", "1" and
			// "2". This must run on the final order, after any sorting.
			dataSource.initID(String.valueOf(currentDataSourceID++));
		}
	}

	private static void defineDataSourceColors(Vector<ReportEventDataSource> eventDataSources) {
		try {
			// Saturation and brightness are the same for every source; only the hue changes. An
			// empty vector skips the loop, so no division by zero happens.
			float saturation = 0.7F;
			float brightness = 0.8F;
			int offset = 0;
			for	(int i = 0; i < eventDataSources.size(); i++) {
				// Hue = ((offset + i) mod n) / n. With up to 10 sources, offset stays 0, and four
				// sources get the hues 0, 0.25, 0.5 and 0.75.
				Color currentColor = Color.getHSBColor(((float)(offset + i) % eventDataSources.size()) / (float)eventDataSources.size(), saturation, brightness);
				 eventDataSources.elementAt(i).defineColor(currentColor);
				 // Because offset grows after each colour, source i gets numerator 6·i mod n. With
				 // 11 sources the order is 0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5 elevenths, so
				 // neighbouring sources differ strongly in hue.
				 if (eventDataSources.size() > 10) {
						// with more than 10 data sources, each further hue is shifted by an additional offset
						offset += 5;
				 }
			}
		} catch (InvalidUsageException e) {
			// The checked exception from defineColor is turned into an Error.
			throw new Error("Does not happen", e);
		}
	}

	/**
	 * Two switches select the work. separatePerDevice picks the other/mobile pair overload over
	 * the single source, and fromReportOnInstanceLevel splits the map into one single-variant map
	 * per job and variant ref. {5 -> {1, 2}} at instance level with the device split gives four
	 * sources. At instance level, every variant array in the map must be non-null.
	 */
	private static void addOpenRateDataSources(	Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean separatePerDevice,
											HashMap<Integer, int[]> jobVariantMap,
											boolean fromReportOnInstanceLevel,
											boolean includeAllForwardLevels,
											boolean openUpsSupported,
											boolean clicksSupported,
											boolean shareIconClicksSupported,
											boolean subscribesSupported,
											boolean unsubscribesSupported,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											ResourceBundle bundle) {
		if (separatePerDevice) {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						// Overload resolution picks the pair builder: it has the same name, but
						// its bundle parameter comes before the map.
						addOpenRateDataSources(eventDataSources, actionTags, name, includeAllForwardLevels, openUpsSupported, clicksSupported, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, dataSourceCountByType, bundle, customJobVariantMap);
					}
				}
			} else {
				addOpenRateDataSources(eventDataSources, actionTags, name, includeAllForwardLevels, openUpsSupported, clicksSupported, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, dataSourceCountByType, bundle, jobVariantMap);
			}
		} else {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addOpenRateDataSource(eventDataSources, actionTags, name, includeAllForwardLevels, openUpsSupported, clicksSupported, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, dataSourceCountByType, customJobVariantMap);
					}
				}
			} else {
				addOpenRateDataSource(eventDataSources, actionTags, name, includeAllForwardLevels, openUpsSupported, clicksSupported, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, dataSourceCountByType, jobVariantMap);
			}
		}
	}

	private static void addOpenRateDataSource(	Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean includeAllForwardLevels,
											boolean openUpsSupported,
											boolean clicksSupported,
											boolean shareIconClicksSupported,
											boolean subscribesSupported,
											boolean unsubscribesSupported,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											HashMap<Integer, int[]> jobVariantMap) {
		// One source with device IGNORE and an unchanged name. The flags pass the view's support
		// for open-ups, clicks, share icons, subscribes and unsubscribes, and the two flags in
		// between stay false.
		eventDataSources.add(new ReportEventDataSource(name, null, openUpsSupported, clicksSupported, false, false, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.IGNORE));

		if (dataSourceCountByType != null)
		{
			dataSourceCountByType.put(DataSourceType.OPEN_RATE, dataSourceCountByType.get(DataSourceType.OPEN_RATE) + 1);
		}
		if (actionTags != null) {
			actionTags.add(null);
		}
	}

	private static void addOpenRateDataSources(Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean includeAllForwardLevels,
											boolean openUpsSupported,
											boolean clicksSupported,
											boolean shareIconClicksSupported,
											boolean subscribesSupported,
											boolean unsubscribesSupported,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											ResourceBundle bundle,
											HashMap<Integer, int[]> jobVariantMap) {
		// The pair is named "<other prefix> name" with device OTHER and "<mobile prefix> name"
		// with device MOBILE. Both are counted, and each gets a null tag.
		eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name, null, openUpsSupported, clicksSupported, false, false, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.OTHER));
		eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name, null, openUpsSupported, clicksSupported, false, false, shareIconClicksSupported, subscribesSupported, unsubscribesSupported, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.MOBILE));

		if (dataSourceCountByType != null)
		{
			dataSourceCountByType.put(DataSourceType.OPEN_RATE, dataSourceCountByType.get(DataSourceType.OPEN_RATE) + 2);
		}
		if (actionTags != null) {
			actionTags.add(null);
			actionTags.add(null);
		}
	}

	/**
	 * Same dispatch as the open-rate version: the device split picks the pair overload, and
	 * instance level splits the map into single job/variant maps.
	 */
	private static void addClickRateDataSources(Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean separatePerDevice,
											HashMap<Integer, int[]> jobVariantMap,
											boolean fromReportOnInstanceLevel,
											boolean includeAllForwardLevels,
											boolean clicksSupported,
											boolean shareIconClicksSupported,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											ResourceBundle bundle) {
		if (separatePerDevice) {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addClickRateDataSources(eventDataSources, actionTags, name, includeAllForwardLevels, clicksSupported,	shareIconClicksSupported, dataSourceCountByType, bundle, customJobVariantMap);
					}
				}
			} else {
				addClickRateDataSources(eventDataSources, actionTags, name, includeAllForwardLevels, clicksSupported,	shareIconClicksSupported, dataSourceCountByType, bundle, jobVariantMap);
			}
		} else {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addClickRateDataSource(eventDataSources, actionTags, name, includeAllForwardLevels, clicksSupported,	shareIconClicksSupported, dataSourceCountByType, customJobVariantMap);
					}
				}
			} else {
				addClickRateDataSource(eventDataSources, actionTags, name, includeAllForwardLevels, clicksSupported,	shareIconClicksSupported, dataSourceCountByType, jobVariantMap);
			}
		}
	}

	private static void addClickRateDataSource(Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean includeAllForwardLevels,
											boolean clicksSupported,
											boolean shareIconClicksSupported,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											HashMap<Integer, int[]> jobVariantMap) {
		// Unlike open rate, only the clicks and share-icon support flags are passed; the open-up,
		// subscribe and unsubscribe flags are false.
		eventDataSources.add(new ReportEventDataSource(	name,
														null,
														false,
														clicksSupported,
														false,
														false,
														shareIconClicksSupported,
														false,
														false,
														jobVariantMap,
														null,
														null,
														null,
														null,
														null,
														null,
														includeAllForwardLevels,
														EventDeviceType.IGNORE));

		if (dataSourceCountByType != null)
		{
			dataSourceCountByType.put(DataSourceType.CLICK_RATE, dataSourceCountByType.get(DataSourceType.CLICK_RATE) + 1);
		}
		if (actionTags != null) {
			actionTags.add(null);
		}
	}

	private static void addClickRateDataSources(Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean includeAllForwardLevels,
											boolean clicksSupported,
											boolean shareIconClicksSupported,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											ResourceBundle bundle,
											HashMap<Integer, int[]> jobVariantMap) {
		// Other/mobile pair of click-rate sources sharing one map; each is counted and gets a null
		// tag.
		eventDataSources.add(new ReportEventDataSource(	bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name,
														null,
														false,
														clicksSupported,
														false,
														false,
														shareIconClicksSupported,
														false,
														false,
														jobVariantMap,
														null,
														null,
														null,
														null,
														null,
														null,
														includeAllForwardLevels,
														EventDeviceType.OTHER));
		eventDataSources.add(new ReportEventDataSource(	bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name,
														null,
														false,
														clicksSupported,
														false,
														false,
														shareIconClicksSupported,
														false,
														false,
														jobVariantMap,
														null,
														null,
														null,
														null,
														null,
														null,
														includeAllForwardLevels,
														EventDeviceType.MOBILE));
		if (dataSourceCountByType != null)
		{
			dataSourceCountByType.put(DataSourceType.CLICK_RATE, dataSourceCountByType.get(DataSourceType.CLICK_RATE) + 2);
		}
		if (actionTags != null) {
			actionTags.add(null);
			actionTags.add(null);
		}
	}

	private static void addOpenUpsDataSources(Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean separatePerDevice,
											HashMap<Integer, int[]> jobVariantMap,
											boolean fromReportOnInstanceLevel,
											ZSocialMediaRefs socialMediaRefs,
											boolean includeAllForwardLevels,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											ResourceBundle bundle) {
		// Builds open-up sources through addOpenUpsDataSource. It calls that method twice, with
		// the other and mobile prefixes, when splitting by device, and once with an empty prefix
		// and IGNORE otherwise. At instance level this repeats per job and variant.
		if (separatePerDevice) {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addOpenUpsDataSource(eventDataSources, actionTags, name, socialMediaRefs, includeAllForwardLevels, dataSourceCountByType, customJobVariantMap, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " ", EventDeviceType.OTHER);
						addOpenUpsDataSource(eventDataSources, actionTags, name, socialMediaRefs, includeAllForwardLevels, dataSourceCountByType, customJobVariantMap, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " ", EventDeviceType.MOBILE);
					}
				}
			} else {
				addOpenUpsDataSource(eventDataSources, actionTags, name, socialMediaRefs, includeAllForwardLevels, dataSourceCountByType, jobVariantMap, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " ", EventDeviceType.OTHER);
				addOpenUpsDataSource(eventDataSources, actionTags, name, socialMediaRefs, includeAllForwardLevels, dataSourceCountByType, jobVariantMap, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " ", EventDeviceType.MOBILE);
			}
		} else {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addOpenUpsDataSource(eventDataSources, actionTags, name, socialMediaRefs, includeAllForwardLevels, dataSourceCountByType, customJobVariantMap, "", EventDeviceType.IGNORE);
					}
				}
			} else {
				addOpenUpsDataSource(eventDataSources, actionTags, name, socialMediaRefs, includeAllForwardLevels, dataSourceCountByType, jobVariantMap, "", EventDeviceType.IGNORE);
			}
		}
	}

	private static void addOpenUpsDataSource(Vector<ReportEventDataSource> eventDataSources,
			Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags, String name,
			ZSocialMediaRefs socialMediaRefs, boolean includeAllForwardLevels,
			EnumMap<DataSourceType, Integer> dataSourceCountByType, HashMap<Integer, int[]> jobVariantMap,
			String devicePrefix, EventDeviceType deviceTypeRef) {
		// The name is devicePrefix + name, so an empty prefix leaves it unchanged. Only the
		// open-up flag is set, and a given media ref is passed as a one-element array, while null
		// stays null.
		eventDataSources.add(new ReportEventDataSource(	devicePrefix + name,
														null,
														true,
														false,
														false,
														false,
														false,
														false,
														false,
														jobVariantMap,
														null,
														null,
														socialMediaRefs == null ? null : new ZSocialMediaRefs[] { socialMediaRefs },
														null,
														null,
														null,
														includeAllForwardLevels,
														deviceTypeRef
														));
		if (dataSourceCountByType != null)
		{
			dataSourceCountByType.put(DataSourceType.OPEN_UPS, dataSourceCountByType.get(DataSourceType.OPEN_UPS) + 1);
		}
		if (actionTags != null) {
			actionTags.add(null);
		}
	}

	private static void addClicksDataSources(	Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											boolean separatePerDevice,
											HashMap<Integer, int[]> jobVariantMap,
											boolean fromReportOnInstanceLevel,
											int[] clickDataSourceRefs,
											TrackedLinkLocationType trackedLinkLocationType,
											boolean includeAllForwardLevels,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											ResourceBundle bundle) {
		// Every source created receives the URL refs and the location type as given. The bundled
		// callers pass null refs, and every caller in this class passes a null location.
		if (separatePerDevice) {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addClicksDataSource(eventDataSources, actionTags, name, clickDataSourceRefs, trackedLinkLocationType, includeAllForwardLevels, dataSourceCountByType, customJobVariantMap, EventDeviceType.OTHER, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " ");
						addClicksDataSource(eventDataSources, actionTags, name, clickDataSourceRefs, trackedLinkLocationType, includeAllForwardLevels, dataSourceCountByType, customJobVariantMap, EventDeviceType.MOBILE, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " ");
					}
				}
			} else {
				addClicksDataSource(eventDataSources, actionTags, name, clickDataSourceRefs, trackedLinkLocationType, includeAllForwardLevels, dataSourceCountByType, jobVariantMap, EventDeviceType.OTHER, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " ");
				addClicksDataSource(eventDataSources, actionTags, name, clickDataSourceRefs, trackedLinkLocationType, includeAllForwardLevels, dataSourceCountByType, jobVariantMap, EventDeviceType.MOBILE, bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " ");
			}

		} else {
			if (fromReportOnInstanceLevel) {
				for (Entry<Integer, int[]> jobVariantsEntry : jobVariantMap.entrySet()) {
					for (int contentVariantRef : jobVariantsEntry.getValue()) {
						HashMap<Integer, int[]> customJobVariantMap = new HashMap<Integer, int[]>();
						customJobVariantMap.put(jobVariantsEntry.getKey(), new int[] { contentVariantRef });
						addClicksDataSource(eventDataSources, actionTags, name, clickDataSourceRefs, trackedLinkLocationType, includeAllForwardLevels, dataSourceCountByType, customJobVariantMap, EventDeviceType.IGNORE, "");
					}
				}
			} else {
				addClicksDataSource(eventDataSources, actionTags, name, clickDataSourceRefs, trackedLinkLocationType, includeAllForwardLevels, dataSourceCountByType, jobVariantMap, EventDeviceType.IGNORE, "");
			}
		}
	}

	private static void addClicksDataSource(Vector<ReportEventDataSource> eventDataSources,
											Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
											String name,
											int[] clickDataSourceRefs,
											TrackedLinkLocationType trackedLinkLocationType,
											boolean includeAllForwardLevels,
											EnumMap<DataSourceType, Integer> dataSourceCountByType,
											HashMap<Integer, int[]> jobVariantMap,
											EventDeviceType deviceTypeRef,
											String devicePrefix) {
		// Only the clicks flag is set. The URL refs go in the slot after the job map, and the
		// location type sits near the end.
		eventDataSources.add(new ReportEventDataSource(	devicePrefix + name,
														null,
														false,
														true,
														false,
														false,
														false,
														false,
														false,
														jobVariantMap,
														clickDataSourceRefs,
														null,
														null,
														null,
														null,
														trackedLinkLocationType,
														includeAllForwardLevels,
														deviceTypeRef
														));
		if (dataSourceCountByType != null)
		{
			dataSourceCountByType.put(DataSourceType.CLICKS, dataSourceCountByType.get(DataSourceType.CLICKS) + 1);
		}
		if (actionTags != null) {
			actionTags.add(null);
		}
	}

	private static void addActionTrackingDataSources(Vector<ReportEventDataSource> eventDataSources,
												Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
												String name,
												boolean separatePerDevice,
												HashMap<Integer, int[]> jobVariantMap,
												int[] clickDataSourceRefs,
												boolean includeAllForwardLevels,
												EnumMap<DataSourceType, Integer> dataSourceCountByType,
												ResourceBundle bundle) {
		// One source for all tracked actions, or an other/mobile pair. Every caller in this class
		// passes null refs, and each source pushes a null tag.
		if (separatePerDevice) {
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name, null, false, false, true, false, false, false, false, jobVariantMap, null, clickDataSourceRefs, null, null, null, null, includeAllForwardLevels, EventDeviceType.OTHER));
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name, null, false, false, true, false, false, false, false, jobVariantMap, null, clickDataSourceRefs, null, null, null, null, includeAllForwardLevels, EventDeviceType.MOBILE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.ACTION_TRACKING, dataSourceCountByType.get(DataSourceType.ACTION_TRACKING) + 2);
			}
			if (actionTags != null) {
				actionTags.add(null);
				actionTags.add(null);
			}
		} else {
			eventDataSources.add(new ReportEventDataSource(name, null, false, false, true, false, false, false, false, jobVariantMap, null, clickDataSourceRefs, null, null, null, null, includeAllForwardLevels, EventDeviceType.IGNORE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.ACTION_TRACKING, dataSourceCountByType.get(DataSourceType.ACTION_TRACKING) + 1);
			}
			if (actionTags != null) {
				actionTags.add(null);
			}
		}
	}

	private static void addActionTrackingDataSources(Vector<ReportEventDataSource> eventDataSources,
												ZActionTrackingTagInfo actionTagInfo,
												ResourceBundle bundle,
												boolean separatePerDevice,
												String jobTitleInfo,
												HashMap<Integer, int[]> jobVariantMap,
												Vector<ZActionTrackingTagInfo> actionTags,
												boolean includeAllForwardLevels,
												EnumMap<DataSourceType, Integer> dataSourceCountByType)
	{

		// One source, or an other/mobile pair, restricted to this tag's ID. Unlike the other
		// helpers, this one pushes the tag itself, not null, onto actionTags for each source.
		if (separatePerDevice)
		{

			String actionTagName = null;
			// Only UNKNOWN tags use the ID-only message; DELETED and named tags show the tag name
			// and ID.
			if (actionTagInfo.mType != ActionTrackingSettings.TagType.UNKNOWN)
			{
				actionTagName = jobTitleInfo + Util.format(bundle, "handledJobs/quickReport.msg.sourceNameActionTrackingTag", new Object[] {actionTagInfo.mTag.getmName(), ActionTrackingTag.getIDAsText(actionTagInfo.mTag.getmID())});
			}
			else
			{
				actionTagName = jobTitleInfo + Util.format(bundle, "handledJobs/quickReport.msg.sourceNameUnknownActionTrackingTag", new Object[] {ActionTrackingTag.getIDAsText(actionTagInfo.mTag.getmID())});
			}

			String otherPrefix = bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther");
			eventDataSources.add(new ReportEventDataSource(	otherPrefix + " " + actionTagName,
															null,
															false,
															false,
															true,
															false,
															false,
															false,
															false,
															jobVariantMap,
															null,
															new int[] { actionTagInfo.mTag.getmID() },
															null,
															null,
															null,
															null,
															includeAllForwardLevels,
															EventDeviceType.OTHER));

			String mobilePrefix = bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile");
			eventDataSources.add(new ReportEventDataSource(	mobilePrefix + " " + actionTagName,
															null,
															false,
															false,
															true,
															false,
															false,
															false,
															false,
															jobVariantMap,
															null,
															new int[] { actionTagInfo.mTag.getmID() },
															null,
															null,
															null,
															null,
															includeAllForwardLevels,
															EventDeviceType.MOBILE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.ACTION_TRACKING, dataSourceCountByType.get(DataSourceType.ACTION_TRACKING) + 2);
			}
		}
		else
		{

			String actionTagName = null;
			if (actionTagInfo.mType != ActionTrackingSettings.TagType.UNKNOWN)
			{
				actionTagName = jobTitleInfo + Util.format(bundle, "handledJobs/quickReport.msg.sourceNameActionTrackingTag", new Object[] {actionTagInfo.mTag.getmName(), ActionTrackingTag.getIDAsText(actionTagInfo.mTag.getmID())});
			}
			else
			{
				actionTagName = jobTitleInfo + Util.format(bundle, "handledJobs/quickReport.msg.sourceNameUnknownActionTrackingTag", new Object[] {ActionTrackingTag.getIDAsText(actionTagInfo.mTag.getmID())});
			}

			eventDataSources.add(new ReportEventDataSource(	actionTagName,
															null,
															false,
															false,
															true,
															false,
															false,
															false,
															false,
															jobVariantMap,
															null,
															new int[] { actionTagInfo.mTag.getmID() },
															null,
															null,
															null,
															null,
															includeAllForwardLevels,
															EventDeviceType.IGNORE));

			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.ACTION_TRACKING, dataSourceCountByType.get(DataSourceType.ACTION_TRACKING) + 1);
			}
		}

		if (actionTags != null)
		{
			actionTags.add(actionTagInfo);
			if (separatePerDevice)
			{
				// actionTagInfo is for both other and mobile devices
				actionTags.add(actionTagInfo);
			}
		}

	}


	private static void addForwardToFriendDataSource(	Vector<ReportEventDataSource> eventDataSources,
													Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
													String name,
													boolean separatePerDevice,
													HashMap<Integer, int[]> jobVariantMap,
													boolean includeAllForwardLevels,
													EnumMap<DataSourceType, Integer> dataSourceCountByType,
													ResourceBundle bundle) {
		// Only the forward-to-friend flag is set; device handling follows the same pattern as the
		// other helpers.
		if (separatePerDevice) {
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name, null, false, false, false, true, false, false, false, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.OTHER));
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name, null, false, false, false, true, false, false, false, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.MOBILE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.FORWARD_TO_FRIEND, dataSourceCountByType.get(DataSourceType.FORWARD_TO_FRIEND) + 2);
			}
			if (actionTags != null) {
				actionTags.add(null);
				actionTags.add(null);
			}
		} else {
			eventDataSources.add(new ReportEventDataSource(name, null, false, false, false, true, false, false, false, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.IGNORE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.FORWARD_TO_FRIEND, dataSourceCountByType.get(DataSourceType.FORWARD_TO_FRIEND) + 1);
			}
			if (actionTags != null) {
				actionTags.add(null);
			}
		}
	}

	private static void addShareIconsClicksDataSources(	Vector<ReportEventDataSource> eventDataSources,
													Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
													String name,
													boolean separatePerDevice,
													HashMap<Integer, int[]> jobVariantMap,
													int[] shareIconClicksIDs,
													TrackedLinkLocationType trackedLinkLocationType,
													boolean includeAllForwardLevels,
													EnumMap<DataSourceType, Integer> dataSourceCountByType,
													ResourceBundle bundle) {
		// Each source receives the given share-icon IDs: one medium's ref in SEPARATE mode and
		// null in BUNDLED mode.
		if (separatePerDevice) {
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name, null, false, false, false, false, true, false, false, jobVariantMap, null, null, null, shareIconClicksIDs, null, trackedLinkLocationType, includeAllForwardLevels, EventDeviceType.OTHER));
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name, null, false, false, false, false, true, false, false, jobVariantMap, null, null, null, shareIconClicksIDs, null, trackedLinkLocationType, includeAllForwardLevels, EventDeviceType.MOBILE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.SHARE_ICON_CLICKS, dataSourceCountByType.get(DataSourceType.SHARE_ICON_CLICKS) + 2);
			}
			if (actionTags != null) {
				actionTags.add(null);
				actionTags.add(null);
			}
		} else {
			eventDataSources.add(new ReportEventDataSource(name, null, false, false, false, false, true, false, false, jobVariantMap, null, null, null, shareIconClicksIDs, null, trackedLinkLocationType, includeAllForwardLevels, EventDeviceType.IGNORE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.SHARE_ICON_CLICKS, dataSourceCountByType.get(DataSourceType.SHARE_ICON_CLICKS) + 1);
			}
			if (actionTags != null) {
				actionTags.add(null);
			}
		}
	}

	private static void addSubscribesDataSources(	Vector<ReportEventDataSource> eventDataSources,
												Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
												String name,
												boolean separatePerDevice,
												HashMap<Integer, int[]> jobVariantMap,
												ZSocialMediaRefs socialMediaRefs,
												EnumMap<DataSourceType, Integer> dataSourceCountByType,
												ResourceBundle bundle) {
		// There is no includeAllForwardLevels parameter here; true is passed to every subscribe
		// source. A given media ref is wrapped in a one-element array.
		if (separatePerDevice) {
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name, null, false, false, false, false, false, true, false, jobVariantMap, null, null, null, null, socialMediaRefs == null ? null : new ZSocialMediaRefs[] { socialMediaRefs }, null, true, EventDeviceType.OTHER));
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name, null, false, false, false, false, false, true, false, jobVariantMap, null, null, null, null, socialMediaRefs == null ? null : new ZSocialMediaRefs[] { socialMediaRefs }, null, true, EventDeviceType.MOBILE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.SUBSCRIBES, dataSourceCountByType.get(DataSourceType.SUBSCRIBES) + 2);
			}
			if (actionTags != null) {
				actionTags.add(null);
				actionTags.add(null);
			}
		} else {
			eventDataSources.add(new ReportEventDataSource(name, null, false, false, false, false, false, true, false, jobVariantMap, null, null, null, null, socialMediaRefs == null ? null : new ZSocialMediaRefs[] { socialMediaRefs }, null, true, EventDeviceType.IGNORE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.SUBSCRIBES, dataSourceCountByType.get(DataSourceType.SUBSCRIBES) + 1);
			}
			if (actionTags != null) {
				actionTags.add(null);
			}
		}
	}

	private static void addUnsubscribesDataSources(	Vector<ReportEventDataSource> eventDataSources,
												Vector<ActionTrackingSettings.ZActionTrackingTagInfo> actionTags,
												String name,
												boolean separatePerDevice,
												HashMap<Integer, int[]> jobVariantMap,
												boolean includeAllForwardLevels,
												EnumMap<DataSourceType, Integer> dataSourceCountByType,
												ResourceBundle bundle) {
		// Only the unsubscribe flag is set; the device split adds an "other" and a "mobile"
		// source.
		if (separatePerDevice) {
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixOther") + " " + name, null, false, false, false, false, false, false, true, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.OTHER));
			eventDataSources.add(new ReportEventDataSource(bundle.getString("handledJobs/quickReport.msg.sourceNamePrefixMobile") + " " + name, null, false, false, false, false, false, false, true, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.MOBILE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.UNSUBSCRIBES, dataSourceCountByType.get(DataSourceType.UNSUBSCRIBES) + 2);
			}
			if (actionTags != null) {
				actionTags.add(null);
				actionTags.add(null);
			}
		} else {
			eventDataSources.add(new ReportEventDataSource(name, null, false, false, false, false, false, false, true, jobVariantMap, null, null, null, null, null, null, includeAllForwardLevels, EventDeviceType.IGNORE));
			if (dataSourceCountByType != null)
			{
				dataSourceCountByType.put(DataSourceType.UNSUBSCRIBES, dataSourceCountByType.get(DataSourceType.UNSUBSCRIBES) + 1);
			}
			if (actionTags != null) {
				actionTags.add(null);
			}
		}
	}

	public static int[] getURLRefs(int jobRef, int contentVariantRef, Connection connection, boolean throwExceptionOnNoRefs) throws SQLException {
		// Returns the URL refs mapped to one job ref and content variant, in result-set order.
		final String query = "select " + JobURLMapTable.Col.URL_REF + " from " + JobURLMapTable.name() +
				" where " + JobURLMapTable.Col.JOB_REF + "=? and " + JobURLMapTable.Col.CONTENT_VARIANT_REF + "=?";

		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, jobRef);
			ps.setInt(2, contentVariantRef);
			ResultSet rs = ps.executeQuery();

			Vector<Integer> urlRefs = new Vector<Integer>();
			while (rs.next()) {
				int urlRef = rs.getInt(1);
				urlRefs.add(urlRef);
			}

			// With no rows the method returns null, or throws SQLException when
			// throwExceptionOnNoRefs is set.
			if (!urlRefs.isEmpty()) {
				int[] result = new int[urlRefs.size()];
				for (int urlRefPos = 0; urlRefPos < result.length; urlRefPos++) {
					result[urlRefPos] = urlRefs.elementAt(urlRefPos);
				}
				return result;
			} else if (throwExceptionOnNoRefs) {
				throw new SQLException("No URLs for job-ref " + jobRef + " found");
			}
		}
		return null;
	}

	public static TreeMap<String, TreeSet<Integer>> getURLs(int trackerJobRef, Connection connection, boolean throwExceptionOnNoURLs) throws SQLException
	{
		// Maps each URL text to the sorted refs it has in this tracker job across all variants.
		// Rows (3, u), (7, u), (9, v) give {u: {3, 7}, v: {9}}.
		final String query = "select job_urls.url_ref, urls.url" +
							" from " + JobURLMapTable.name() + " job_urls, " + URLTable.name() + " urls" +
									" where job_urls.job_ref=? and " +
												"job_urls.url_ref = urls.ref";

		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			ps.setInt(1, trackerJobRef);
			ResultSet rs = ps.executeQuery();

			TreeMap<String, TreeSet<Integer>> urlToRefs = new TreeMap<String, TreeSet<Integer>>();
			while (rs.next()) {
				int urlRef = rs.getInt(1);
				// The ref set for a URL is created the first time that URL appears.
				urlToRefs.computeIfAbsent(rs.getString(2), (String t)->new TreeSet<Integer>()).add(urlRef);
			}

			if (!urlToRefs.isEmpty()) {
				return urlToRefs;

			}
			else {
				if (throwExceptionOnNoURLs) {
					// No rows return null, or throw a RuntimeException when throwExceptionOnNoURLs
					// is set.
					throw new RuntimeException("No URLs for job ref " + trackerJobRef + " found");
				} else {
					return null;
				}
			}
		}
	}

	public static TreeMap<String, TreeSet<Integer>> getURLs(int trackerJobRef, int contentVariantRef, Connection connection, boolean throwExceptionOnNoURLs) throws SQLException
	{
		// Same grouping as the job-wide overload, limited to one content variant with both refs
		// bound.
		final String query = "select job_urls.url_ref, urls.url" +
				" from " + JobURLMapTable.name() + " job_urls, " + URLTable.name() + " urls" +
						" where job_urls.job_ref=? and " +
									"job_urls.content_variant_ref=? and " +
									"job_urls.url_ref = urls.ref";

		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			ps.setInt(1, trackerJobRef);
			ps.setInt(2, contentVariantRef);
			ResultSet rs = ps.executeQuery();

			TreeMap<String, TreeSet<Integer>> urlToRefs = new TreeMap<String, TreeSet<Integer>>();
			while (rs.next()) {
				int urlRef = rs.getInt(1);
				urlToRefs.computeIfAbsent(rs.getString(2), (String t)->new TreeSet<Integer>()).add(urlRef);
			}

			if (!urlToRefs.isEmpty()) {
				return urlToRefs;

			}
			else {
				if (throwExceptionOnNoURLs) {
					// Unlike the job-wide overload, the empty case throws SQLException when the
					// flag is set.
					throw new SQLException("No URLs for job ref " + trackerJobRef + " found");
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Gets the URL refs of the given tracker job grouped by URL alias.
	 */
	private static @Nullable TreeMap<String, TreeSet<Integer>> getURLsByAliases(int trackerJobRef, @NotNull Connection connection) throws SQLException
	{
		// The job ref is bound as the only parameter by the three-argument overload below.
		final String query = "select job_urls.url_ref, urls.url_alias" +
							" from " + JobURLMapTable.name() + " job_urls, " + URLTable.name() + " urls" +
									" where job_urls.job_ref=? and " +
												"job_urls.url_ref = urls.ref";

		return getURLsByAliases(query, Integer.valueOf(trackerJobRef), connection);
	}

	private static @Nullable TreeMap<String, TreeSet<Integer>> getURLsByAliases(int trackerJobRef, int contentVariantRef, @NotNull Connection connection) throws SQLException
	{
		// The four-argument overload binds both refs in query order: job ref, then content variant
		// ref.
		final String query = "select job_urls.url_ref, urls.url_alias" +
							" from " + JobURLMapTable.name() + " job_urls, " + URLTable.name() + " urls" +
									" where job_urls.job_ref=? and " +
												"job_urls.content_variant_ref=? and " +
												"job_urls.url_ref = urls.ref";

		return getURLsByAliases(query, Integer.valueOf(trackerJobRef), Integer.valueOf(contentVariantRef), connection);
	}

	private static @Nullable TreeMap<String, TreeSet<Integer>> getURLsByAliases(HashMap<Integer, int[]> jobRefsAndVariantRefs, @NotNull Connection connection) throws SQLException
	{
		// Selects distinct (URL ref, alias) pairs for every job/variant condition in the map. The
		// refs are written into the WHERE text as numbers, so nothing is bound and null is passed
		// as the job ref.
		TableJoinTree table1 = new TableJoinTree(JobURLMapTable.name() + " job_urls", URLTable.name() + " urls", "job_urls.url_ref",  "urls.ref", false);

		String query = LUIMain.getMainDBPlugin().getJoin("distinct urls.ref, urls.url_alias",
															table1,
															getJobRefsAndVariantsClause(jobRefsAndVariantRefs));

		return getURLsByAliases(query, null, connection);
	}

	@NotNull
	private static String getJobRefsAndVariantsClause(HashMap<Integer, int[]> jobRefsAndVariantRefs) {
		// Builds the WHERE text with one condition per job, joined by OR, in HashMap iteration
		// order. A job whose variant refs convert to a non-null string also gets an IN list. Since
		// AND binds tighter than OR, each IN list limits only its own job. An empty map gives an
		// empty string.
		StringBuilder jobVariantClause = new StringBuilder();
		for (Entry<Integer, int[]> jobRefEntry : jobRefsAndVariantRefs.entrySet()) {
			if (!jobVariantClause.isEmpty()) {
				jobVariantClause.append(" OR ");
			}
			jobVariantClause.append("job_urls.job_ref = ").append(jobRefEntry.getKey());
			String variantRefsAsString = ReportDataSource.convertRefsToString(jobRefEntry.getValue());
			if (variantRefsAsString != null) {
				jobVariantClause.append(" and job_urls.content_variant_ref in (").append(variantRefsAsString).append(')');
			}
		}
		return jobVariantClause.toString();
	}

	/**  Gets the URL refs grouped by URL alias for the given query; the optional job ref is bound as first parameter.  */
	private static @Nullable TreeMap<String, TreeSet<Integer>> getURLsByAliases(@NotNull String query, @Nullable Integer trackerJobRef, @NotNull Connection connection) throws SQLException
	{
		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			// The job ref is bound only when given; a query without placeholders is run as is.
			if (trackerJobRef != null) {
				ps.setInt(1, trackerJobRef.intValue());
			}

			ResultSet rs = ps.executeQuery();

			TreeMap<String, TreeSet<Integer>> aliasToRefs = new TreeMap<String, TreeSet<Integer>>();
			while (rs.next()) {
				int aliasRef = rs.getInt(1);
				String alias = rs.getString(2);
				// Null aliases are keyed as "", so links without an alias form one group. Keys
				// sort ascending, which puts that group first. No rows give null.
				if (alias == null) {
					alias = "";
				}
				aliasToRefs.computeIfAbsent(alias, t->new TreeSet<Integer>()).add(aliasRef);
			}

			if (!aliasToRefs.isEmpty()) {
				return aliasToRefs;

			}
			else {
				return null;
			}
		}
	}

	/**  Gets the URL refs grouped by URL alias for the given query; job ref and content variant ref are bound as parameters if both are given.  */
	private static @Nullable TreeMap<String, TreeSet<Integer>> getURLsByAliases(@NotNull String query, @Nullable Integer trackerJobRef, Integer contentVariantRef, @NotNull Connection connection) throws SQLException
	{
		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			// Both values must be given for anything to be bound; with either one null, the query
			// must contain no placeholders.
			if (trackerJobRef != null && contentVariantRef != null) {
				ps.setInt(1, trackerJobRef.intValue());
				ps.setInt(2, contentVariantRef.intValue());
			}

			ResultSet rs = ps.executeQuery();

			TreeMap<String, TreeSet<Integer>> aliasToRefs = new TreeMap<String, TreeSet<Integer>>();
			while (rs.next()) {
				int aliasRef = rs.getInt(1);
				String alias = rs.getString(2);
				// As in the overload above, a null alias becomes the "" group.
				if (alias == null) {
					alias = "";
				}
				aliasToRefs.computeIfAbsent(alias, t->new TreeSet<Integer>()).add(aliasRef);
			}

			if (!aliasToRefs.isEmpty()) {
				return aliasToRefs;

			}
			else {
				return null;
			}
		}
	}

	public static Vector<ZLinkOccurrenceInfo> getRefsURLsAndAliases(HashMap<Integer, int[]> jobRefsAndVariantRefs, Connection connection, boolean throwExceptionOnNoURLs) throws InternalServerException {
		// Returns one entry per distinct URL ref across the jobs in the map, ordered by URL ref,
		// with variant ref and occurrence count both -1. No URLs give null, or
		// InternalServerException when the flag is set.
		TableJoinTree table1 = new TableJoinTree(JobURLMapTable.name() + " job_urls", URLTable.name() + " urls", "job_urls.url_ref",  "urls.ref", false);
		TableJoinTree table2 = new TableJoinTree(table1, JobsTable.name() + " jobs", "jobs.ref",  "job_urls.job_ref", false);

		String query = LUIMain.getMainDBPlugin().getJoin("distinct jobs.job_id, jobs.content_variant_ref, urls.ref, urls.url, urls.url_alias",
															table2,
															getJobRefsAndVariantsClause(jobRefsAndVariantRefs));

		TreeMap<Integer, Pair<String, String>> aliasesAndUrlsByRefs = new TreeMap<Integer, Pair<String, String>>();
		TreeSet<String> jobIDs = new TreeSet<String>();
		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String jobID = rs.getString(1);
				rs.getInt(2);
				jobIDs.add(jobID);

				int urlRef = rs.getInt(3);
				// The first row for a ref supplies its URL and alias. Later rows for the same ref,
				// from other jobs or variants, only add their job ID.
				if (!aliasesAndUrlsByRefs.containsKey(urlRef)) {
					String url = rs.getString(4);
					String urlAlias = rs.getString(5);
					// Empty aliases are stored as null, the form that the alias comparison below
					// uses.
					if (urlAlias != null && urlAlias.isEmpty()) {
						urlAlias = null;
					}
					aliasesAndUrlsByRefs.put(urlRef, new Pair<String, String>(url, urlAlias));
				}
			}
		} catch (SQLException e) {
			throw new InternalServerException("Unable to get info about urls and aliases", e);
		}

		Vector<ZLinkOccurrenceInfo> urlRefsAndURLs = new Vector<ZLinkOccurrenceInfo>();
		for (Entry<Integer, Pair<String, String>> urlEntry : aliasesAndUrlsByRefs.entrySet()) {
			Pair<String, String> aliasAndUrl = urlEntry.getValue();
			ZLinkOccurrenceInfo linkOccurrenceInfo = new ZLinkOccurrenceInfo(-1, urlEntry.getKey().intValue(), aliasAndUrl.mFirst, aliasAndUrl.mSecond, -1);
			urlRefsAndURLs.add(linkOccurrenceInfo);
		}


		for (ZLinkOccurrenceInfo zUrlRefAndURL : urlRefsAndURLs) {
			String linkText = null;
			boolean multipleUniqueLinks = false; // set when different link texts are found for the same link
			for (String jobID : jobIDs) {
				MailJob trackedJob = LUIMain.getJobCache().getJob(jobID);
				// Only jobs in the HANDLED_OK state are consulted, and only the tracked links of
				// their most recent content variant.
				if (trackedJob != null && trackedJob.getmState() == StateType.HANDLED_OK) {
					for (ZLinkInfo trackedLink : trackedJob.getContentVariants().getTrackedLinks(trackedJob.getMostRecentContentVariantRef())) {
						if (zUrlRefAndURL.mURL.equals(trackedLink.mUrl) && Util.areObjectsEqual(zUrlRefAndURL.mURLAlias, trackedLink.mAlias)) {
							String linkTextFromJob = trackedLink.mLinkText;
							if (linkTextFromJob != null && !linkTextFromJob.isEmpty()) {
								if (linkText == null) {
									linkText = linkTextFromJob;
								} else if (!linkText.equals(linkTextFromJob)) {
									multipleUniqueLinks = true;
									break;
								}
							}
						}
					}
					if (multipleUniqueLinks) { // no need for further searching - if found once, then this state will not change
						break;
					}
				}
			}
			// Keeps a single consistent link text. No text, or conflicting texts, leave the link
			// text null.
			if (linkText != null && !multipleUniqueLinks) {
				zUrlRefAndURL.mLinkText = linkText;
			}
		}

		if (!urlRefsAndURLs.isEmpty()) {
			return urlRefsAndURLs;

		}
		else {
			if (throwExceptionOnNoURLs) {
				throw new InternalServerException("No URLs for any of the given job refs found");
			} else {
				return null;
			}
		}
	}

	public static @Nullable Vector<ZLinkOccurrenceInfo> getRefsURLsAndAliases(int trackerJobRef, int contentVariantRef, String jobID, Connection connection, boolean throwExceptionOnNoURLs) throws InternalServerException
	{
		Vector<ZLinkOccurrenceInfo> urlRefsAndURLs = new Vector<ZLinkOccurrenceInfo>();
		// Reads the distinct URLs of one tracker job, optionally limited to one variant. It counts
		// how often each URL/alias pair appears among the job's tracked links for
		// contentVariantRef.
		String query = "select distinct urls.ref, urls.url, urls.url_alias" +
							" from " + JobURLMapTable.name() + " job_urls, " + URLTable.name() + " urls" +
									" where job_urls.job_ref=? and " +
												"job_urls.url_ref = urls.ref";
		// The placeholder is appended only for a selected variant, and the binding below follows
		// the same test.
		if (contentVariantRef > -1) {
			query += " and job_urls.content_variant_ref=?";
		}

		try (PreparedStatement ps = connection.prepareStatement(query))
		{
			MailJob trackedJob = LUIMain.getJobCache().getJob(jobID);
			// Returns null without running the query when the job is missing or not in the
			// HANDLED_OK state.
			if (trackedJob == null || trackedJob.getmState() != StateType.HANDLED_OK) {
				return null;
			}

			ps.setInt(1, trackerJobRef);

			if (contentVariantRef > -1) { // if content variant is selected: use this one. Otherwise all variants are considered
				ps.setInt(2, contentVariantRef);
			}

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				int urlRef = rs.getInt(1);
				String url = rs.getString(2);
				String urlAlias = rs.getString(3);
				if (urlAlias != null && urlAlias.isEmpty()) {
					urlAlias = null;
				}

				String linkText = null;
				// The tracked links are fetched for contentVariantRef as given, so -1 is passed on
				// unchanged when all variants are queried.
				Vector<ZLinkInfo> trackedLinks = trackedJob.getContentVariants().getTrackedLinks(contentVariantRef);
				int linkOccurrenceCount = 0;
				boolean multipleUniqueLinks = false; // different link texts for the same link: no link text is reported
				// The count covers every matching link even after the texts conflict, which is why
				// this loop never breaks. Texts "Buy", "Buy" and "" give count 3 and text "Buy";
				// "Buy" and "Shop" give count 2 and no text.
				for (ZLinkInfo trackedLink : trackedLinks) {
					if (url.equals(trackedLink.mUrl) && Util.areObjectsEqual(urlAlias, trackedLink.mAlias)) {
						linkOccurrenceCount++;

						String linkTextFromJob = trackedLink.mLinkText;
						if (linkTextFromJob != null && !linkTextFromJob.isEmpty() && !multipleUniqueLinks) {
							if (linkText == null) {
								linkText = linkTextFromJob;
							} else if (!linkText.equals(linkTextFromJob)) {
								multipleUniqueLinks = true;
							}
						}
					}
				}
				if (multipleUniqueLinks) {
					linkText = null;
				}

				ZLinkOccurrenceInfo zLinkOccurrenceInfo = new ZLinkOccurrenceInfo(contentVariantRef, urlRef, url, urlAlias, linkOccurrenceCount);
				zLinkOccurrenceInfo.mLinkText = linkText;
				urlRefsAndURLs.add(zLinkOccurrenceInfo);
			}

		} catch (SQLException e) {
			throw new InternalServerException("Unable to get url information", e);
		}

		if (!urlRefsAndURLs.isEmpty()) {
			return urlRefsAndURLs;
		}

		if (throwExceptionOnNoURLs) {
			throw new InternalServerException("No URLs for any of the given job refs found");
		}

		return null;
	}

	/**
	 * Holds one tracked URL: its ref, URL, alias and content variant, plus how often it occurs.
	 * The map-based lookup sets the variant and the count to -1.
	 */
	public static class ZLinkOccurrenceInfo {
		public final int mURLRef;
		public final String mURL;
		public final String mURLAlias;
		/**
		 * The only mutable field. The lookup methods of the enclosing class write it after
		 * construction, and only when the tracked links agree on one text.
		 */
		private String mLinkText;
		public final int mOccurrenceCount;
		public final int mContentVariantRef;

		public ZLinkOccurrenceInfo(int contentVariantRef, int urlRef, String url, String urlAlias, int linkOccurrenceCount) {
			mContentVariantRef = contentVariantRef;
			mURLRef = urlRef;
			mURL = url;
			mURLAlias = urlAlias;
			mOccurrenceCount = linkOccurrenceCount;
		}

		public String getLinkText() {
			return mLinkText;
		}

	}


	public static Vector<ZTrackedLinkInfo> getURLs(int[] urlRefs, Connection connection) throws SQLException
	{
		// Looks up the URL and alias for each ref with one reused statement, keeping the input
		// order. A ref without a row throws SQLException, and an empty array returns an empty
		// vector.
		Vector<ZTrackedLinkInfo> trackedLinkInfos = new Vector<>(urlRefs.length);
		try (PreparedStatement ps = connection.prepareStatement("select url, url_alias" +
																" from " + URLTable.name() +
																" where ref=?"))
		{
			for (int urlRef : urlRefs)
			{
				ps.setInt(1, urlRef);
				ResultSet rs = ps.executeQuery();

				if (rs.next()) {
					trackedLinkInfos.add(new ZTrackedLinkInfo(urlRef, rs.getString(1), rs.getString(2), null, null));
				} else {
					throw new SQLException("No URL/URL-alias for url-ref " + urlRef + " found");
				}
			}
		}
		return trackedLinkInfos;
	}

	public static Vector<ZTrackedLinkInfo> getTrackedLinksSeparatedByBodyType(Vector<ZTrackedLinkInfo> baseTrackedLinks, Vector<ZLinkInfo> alLinksOfAllVariants, Collection<String> trackedRepImg) {
		// Expands each tracked link into one entry per distinct link location at which a variant
		// link with the same unescaped URL and alias occurs. A URL ref present at locations L1 and
		// L2 in two variants yields two entries, not four. A link found in no variant is kept once
		// with a null location.
		Vector<ZTrackedLinkInfo> res = new Vector<ZTrackedLinkInfo>();

		for (ZTrackedLinkInfo trackedLinkInfo : baseTrackedLinks) {
			String urlAlias = trackedLinkInfo.mAlias;
			// Empty aliases are treated as null before the comparison and in the entries added.
			if (urlAlias != null && urlAlias.isEmpty()) {
				urlAlias = null;
			}
			boolean fullBundle = false;
			for (ZLinkInfo trackedLinkFromVariant : alLinksOfAllVariants) {
				// Variant links are compared by their unescaped URL, which URLTable derives using
				// the tracked image names.
				String unescapedURL = URLTable.getUnescapedURL(trackedLinkFromVariant, trackedRepImg);
				if (unescapedURL.equals(trackedLinkInfo.mUrl) && Util.areObjectsEqual(trackedLinkFromVariant.mAlias, urlAlias)) {
					fullBundle = true;
					boolean isUnique = true;
					// The check runs over the whole result, so a (URL ref, location) pair is added
					// only once, even across base links.
					for (ZTrackedLinkInfo alreadyAddedLink : res) { // to make sure that even if a link is added for different variants it will be only listed once
						if (alreadyAddedLink.mUrlRef == trackedLinkInfo.mUrlRef && alreadyAddedLink.mLinkLocation == trackedLinkFromVariant.mLinkLocation) {
							isUnique = false;
							break;
						}
					}

					if (isUnique) { // Add separated link only if it fits to trackedLinkInfo and if it's not yet existing
						res.add(new ZTrackedLinkInfo(trackedLinkInfo.mUrlRef, trackedLinkInfo.mUrl, urlAlias, null, trackedLinkFromVariant.mLinkLocation));
					}
				}
			}
			if (!fullBundle) { // tracked link found in none of the variants: add it without link location
				res.add(new ZTrackedLinkInfo(trackedLinkInfo.mUrlRef, trackedLinkInfo.mUrl, urlAlias, null, null));
			}
		}
		return res;
	}

	public static Pair<Integer, int[]> getJobRefAndVariants(String jobID, JobReportDataSourceDefinition.VariantCombination variantCombination, Integer selectedContentRef) throws InternalServerException {
		// Maps a job ID to its tracker job ref and the variant refs to report on: all of them, the
		// selected one (or the most recent one when none is selected), or null. Returns null when
		// the job is not in the cache.
		MailJob trackedJob = LUIMain.getJobCache().getJob(jobID);
		if (trackedJob == null) {
			return null;
		} else if (variantCombination == JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_SEPARATELY) {
			return new Pair<Integer, int[]>(trackedJob.getmTrackerJobRef(), trackedJob.getContentVariants().getAllContentVariantRefs());
		} else if (variantCombination == JobReportDataSourceDefinition.VariantCombination.SELECTED_VARIANT_ONLY) {
			if (selectedContentRef != null) {
				return new Pair<Integer, int[]>(trackedJob.getmTrackerJobRef(), new int[] { selectedContentRef } );
			} else { // no selected variant: use the most recent one
				int mostRecentVariantRef = trackedJob.getMostRecentContentVariantRef();
				return new Pair<Integer, int[]>(trackedJob.getmTrackerJobRef(), new int[] { mostRecentVariantRef } );
			}
		} else { // JOBS_AND_VARIANTS_COMBINED
			// This branch handles every other mode, including JOBS_SEPARATELY_VARIANTS_COMBINED,
			// so all of them get null variant refs.
			return new Pair<Integer, int[]>(trackedJob.getmTrackerJobRef(), null);
		}
	}

	@Override
	public Vector<ReportEventDataSource> getEventDataSources() {
		// Null when the clicks constructor found no job ref.
		return mEventDataSources;
	}

	@Override
	public String getReportTitle() {
		return mReportTitle;
	}

	public MailJob getJob() {
		return mJob;
	}

	@Override
	public boolean isBounceAccessPossible() {
		// Only the single-job clicks report can answer; reports from view data throw here.
		if (mJob == null) {
			throw new UnsupportedOperationException();
		} else {
			return mJob.isBounceInfoAvailable();
		}
	}

	@Override
	public UserReportPeriodSettings getPeriodSettings() {
		if (mJob == null) {
			throw new UnsupportedOperationException();
		} else {
			// Returns a fresh default settings object on each call.
			return new UserReportPeriodSettings();
		}
	}

	@Override
	public boolean isUniqueTrackingSupportedForAllDataSources() {
		if (mJob == null) {
			throw new UnsupportedOperationException();
		} else {
			// Whether unique counts are supported depends on the job's tracking type and its send
			// time.
			return mJob.getmTrackingInfo().getmType().isUniqueEventCountSupported(mJob.getmSendDate().getTime());
		}
	}

	@Override
	public void setReportResultDataBuffer(ReportResultDataBuffer resultBuffer) throws InternalServerException {
		if (mJob == null) {
			throw new UnsupportedOperationException();
		} else {
			// The buffer is stored on the job for this report's content variant.
			mJob.setReportResultDataBuffer(mContentVariantRef, resultBuffer);
		}
	}

	@Override
	public void discardReportResultBufferIfOutdated(ReportType reportType) throws InternalServerException {
		if (mJob == null) {
			throw new UnsupportedOperationException();
		} else {

			try (Connection connection = LUIMain.getMainDBConnection()) {
				// Only SUM and DISTRIBUTION are handled, and any other type throws
				// IllegalArgumentException. This report is passed along with its variant ref.
				if (reportType == ReportType.SUM) {
					mJob.discardSumReportResultBufferIfOutdated(connection, mContentVariantRef, this);

				} else if (reportType == ReportType.DISTRIBUTION) {
					mJob.discardDistributionReportResultBufferIfOutdated(connection, mContentVariantRef, this);
				} else {
					throw new IllegalArgumentException();
				}

			} catch (SQLException e) {
				// SQL failures while opening or using the connection are wrapped as
				// InternalServerException.
				throw new InternalServerException("Unable to discard report result buffer", e);
			}
		}
	}

	/**
	 * Delegates to {@link #discardReportResultBufferIfOutdated(ReportType)}.
	 */
	@Override
	public void discardReportResultBuffer(ReportType reportType) throws InternalServerException
	{
		discardReportResultBufferIfOutdated(reportType);
	}

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder builder) {
		builder.append("Quick Report ");
		// Logs as "Quick Report 'title'", with the title in single quotes.
		builder.append('\'').append(mReportTitle).append('\'');
		return builder;
	}

}
