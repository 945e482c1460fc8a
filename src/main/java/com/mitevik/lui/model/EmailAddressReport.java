package com.mitevik.lui.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.trk.store.EventType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * A class holding and processing all the information needed for the email address report.
 *
 */
public class EmailAddressReport extends DataProtectionActivity
{
	/**
	 * Sort key for the two TreeMaps below. It orders by the long part first and by the string only
	 * on ties. For example ("B",5) sorts before ("A",7), and ("A",5) before ("B",5). TreeMap
	 * relies on compareTo alone, so two keys with the same string and long are one entry, and a
	 * second put replaces the first.
	 */
	private static class StringLongComparableKey implements Comparable<StringLongComparableKey>
	{
		private final String mStringKeyPart;
		private final long mLongKeyPart;

		StringLongComparableKey(String iStringKeyPart, long iLongKeyPart) {
			mStringKeyPart = iStringKeyPart;
			mLongKeyPart = iLongKeyPart;
		}

		@Override
		public int compareTo(@NotNull StringLongComparableKey o) {
			// Long.compare is used rather than subtracting the two longs, because a subtraction
			// can overflow and flip the sign for values far apart.
			int lResult = Long.compare(mLongKeyPart, o.mLongKeyPart);
			// The string part is only consulted on a tie, and it must not be null then.
			return lResult != 0 ? lResult : mStringKeyPart.compareTo(o.mStringKeyPart);
		}
	}

	/**
	 * Keeping track of what job has been delivered to email address and when
	 */
	private static class JobDelivery
	{
		/**
		 * Subject of the job's content and the send time, already formatted for the session's
		 * locale by DateUtil.
		 */
		private final String mSubject;
		private final String mDeliveryTime;

		private JobDelivery(String iSubject, String iDeliveryTime) {
			mSubject = iSubject;
			mDeliveryTime = iDeliveryTime;
		}
	}

	/**
	 * Information about an event tracked for the email address
	 *
	 */

	private static class TrackingEvent
	{
		/**
		 * A null type marks the single summary record for forwards beyond the first level.
		 * mTypeMergeValue then holds the formatted count, and mEventTime is null.
		 */
		private final EventType mType;
		/**
		 * Per-type detail: the clicked URL, the action tag text, or the sharing application's
		 * display name. It is null for opens, first-level forwards and unsubscribes.
		 */
		private final String mTypeMergeValue;
		private final String mEventTime;

		private TrackingEvent(EventType iType, String iTypeMergeValue, String iEventTime)
		{
			mType = iType;
			mTypeMergeValue = iTypeMergeValue;
			mEventTime = iEventTime;
		}
	}

	/**
	 * One hosted list membership nested under a DatasetProfile. It holds the subscriber values of
	 * the list's own columns and, for listserv lists only, the option and topic texts.
	 */
	private static class ListProfile
	{
		private final HostedListBase mHostedList;
		private final String mSubscribeTime;
		private final HashMap<String, String> mProfile;
		private final String mSubscriptionOptionsDescription;
		private final String mSubscriptionOptions;
		private final String mSelectedTopics;

		private ListProfile(HostedListBase iHostedList, String iSubscribeTime, HashMap<String, String> iProfile, String iSubscriptionOptionsDescription, String iSubscriptionOptions, String iSelectedTopics)
		{
			mHostedList = iHostedList;
			mSubscribeTime = iSubscribeTime;
			mProfile = iProfile;
			mSubscriptionOptionsDescription = iSubscriptionOptionsDescription;
			mSubscriptionOptions = iSubscriptionOptions;
			mSelectedTopics = iSelectedTopics;
		}
	}

	/**
	 *
	 * Datasets where email address subscribed
	 *
	 */

	private static class DatasetProfile
	{
		/**
		 * Container in which a subscriber row for the address exists. The name and administration
		 * address written to the report come from it.
		 */
		private final ListContainer mListContainer;
		private final String mSubscribeTime;
		private final HashMap<String, String> mProfile;
		private Vector<ListProfile> mListProfiles;

		private DatasetProfile(ListContainer iListContainer, String iSubscribeTime, HashMap<String, String> iProfile)
		{
			mListContainer = iListContainer;
			mSubscribeTime = iSubscribeTime;
			mProfile = iProfile;
		}
	}

	/**
	 *
	 * Profiles gathered by importers that are hosted lists or datasets
	 *
	 */

	private static class ImporterSampleRecord
	{
		/**
		 * Localized text naming the container or container/list path and the importer whose
		 * preview held the address.
		 */
		private final String mRecordDescription;
		private final HashMap<String, String> mProfile;

		private ImporterSampleRecord(String iRecordDescription, HashMap<String, String> iProfile)
		{
			mRecordDescription = iRecordDescription;
			mProfile = iProfile;
		}
	}

	/**
	 * Delivery profiles in which the email address was captured
	 */
	private final TreeMap<StringLongComparableKey, HashMap<String,String>> mProfilesForAddress = new TreeMap<>();
	/**
	 * Importer preview records of hosted lists / datasets in which the address was captured
	 */
	private final Vector<ImporterSampleRecord> mImporterSampleRecordsForAddress = new Vector<>();
	/**
	 * One entry per list container where a subscriber row for the address was found. Entries are
	 * added in scope order and then in container order, and can accumulate across all processed
	 * scopes.
	 */
	private final Vector<DatasetProfile> mListOfDatasetSubscriptions = new Vector<>();
	/**
	 * keep track of sent jobs to list and the date on which they were sent and the subject
	 */
	private final TreeMap<StringLongComparableKey,JobDelivery> mJobDeliveries = new TreeMap<>();
	/**
	 * Tracking events for the email address per full job id
	 */
	private final HashMap<String,Vector<TrackingEvent>> mTrackingEventsForAddressPerJobId = new HashMap<>();
	/**
	 * suppression lists where address is suppressed
	 */
	private final Vector<SuppressionList> mSuppressionListsContainingAddress = new Vector<>();
	/**
	 * List Protection cache data where the address has unsubscribed or has bounced is stored in this list
	 */
	private final HashMap<CacheScope, Vector<Pair<ListGuardTable.Reason, String>>> mListGuardTableData = new HashMap<>();
	/**
	 * keep track of the scopes for which we have any data because those will be the reported scopes
	 */
	private final TreeSet<CacheScope> mScopesContainingDataForGivenAddress = new TreeSet<>(new CacheScope.MyComparator());

	/**
	 * Set only at the end of a successful execute(). It stays false before that and after a
	 * failure, which makes getProblematicJobs return null.
	 */
	private boolean mReportEmpty;

	/**
	 * @param iSession Session information
	 * @param iUser user who requested report
	 * @param iAddress email address to report about
	 */
	public EmailAddressReport(HttpSession iSession, User iUser, String iAddress) {
		// The constructor only stores the session, user and address through the superclass; no
		// data is read until execute() is called.
		super(iSession, iUser, iAddress);
	}

	/**
	 * @throws InternalServerException in case the right data cannot be determined
	 */
	public void execute() throws InternalServerException
	{
		// Only used to format the count of higher-level forwards in
		// collectTrackingEventsForProfileId.
		NumberFormat lFormatter = LUIMain.getNumberFormatter(mSession);

		// A single connection serves every query of the run and is closed by the
		// try-with-resources block, even when processing fails.
		try (Connection lConnection = LUIMain.getMainDBConnection()) {
			SuppressionListCache lSuppressionListCache = LUIMain.getSuppressionListCache();
			// Admins get the list stored under sequence number -1 checked, plus every list the
			// cache reports as available. Other users only get the list for their own scope. Null
			// lists are skipped in processSuppressionList.
			if (mCurrentUser.isAdmin()) {
				processSuppressionList(lConnection, lSuppressionListCache.getListForSeqNo(-1));
				for (ZSuppressionList lFullSuppressionListInfo : lSuppressionListCache.getAvailableSuppressionLists()) {
					processSuppressionList(lConnection, lSuppressionListCache.getListForSeqNo(lFullSuppressionListInfo.mSeqNo));
				}
			}
			else {
				processSuppressionList(lConnection, lSuppressionListCache.getListForScope(mCurrentUser));
			}

			/*
			 * Need to know for what hosted lists the address unsubscribed
			 */
			TreeSet<Integer> lListsForWhichAddressHasUnsubscribed = ListGuardTable.getListsForWhichAddressHasUnsubscribed(mAddress, lConnection);

			/*
			 * Need to know for what scopes the address bounced
			 */
			TreeSet<CacheScope> lScopesForWhichAddressBounced = ListGuardTable.getScopesForWhichAddressBounced(mAddress, lConnection);

			/*
			 * Need to process for every scope
			 */
			Iterator<CacheScope> lIterator = getScopesIterator();
			// Each scope from the inherited iterator is handled with the same unsubscribe and
			// bounce sets, so those two list protection lookups run once per report rather than
			// once per scope.
			while (lIterator.hasNext())
			{
				processForScope(lFormatter, lConnection, lIterator.next(), lListsForWhichAddressHasUnsubscribed, lScopesForWhichAddressBounced);
			}

			/*
			 * If user is admin, then need to process for the "null" scope
			 */

			if (mCurrentUser.isAdmin())
			{
				// The null scope adds no account filter to the job queries. List protection
				// entries are skipped for it, because both bounce and unsubscribe recording
				// require a non-null scope.
				processForScope(lFormatter, lConnection, null, lListsForWhichAddressHasUnsubscribed, lScopesForWhichAddressBounced);
			}

			mReportEmpty = mJobDeliveries.isEmpty()
					&& mProfilesForAddress.isEmpty() && mListOfDatasetSubscriptions.isEmpty()
					&& mSuppressionListsContainingAddress.isEmpty()
					&& mListGuardTableData.isEmpty();
		}
		catch (Throwable e) {
			// Every failure, including runtime errors, is wrapped. Partially filled collections
			// stay as they are, and mReportEmpty keeps its earlier value.
			throw new InternalServerException("Unable to execute email address report", e);
		}
	}

	/**
	 * @param iConnection database connection
	 * @param iSuppressionList suppression list to check to find out whether email address is suppressed
	 * @throws InternalServerException if any problem queryng email address suppressed
	 */
	private void processSuppressionList(Connection iConnection, SuppressionList iSuppressionList) throws InternalServerException
	{
		// A null list is ignored. Otherwise the list itself checks the address against the
		// database using the shared connection.
		if (iSuppressionList != null && iSuppressionList.isAddressSuppressed(mAddress, iConnection))
		{
			mSuppressionListsContainingAddress.add(iSuppressionList);
		}
	}

	/**
	 * Collects everything for one scope, or for the null scope. The order is: bounce flag, then
	 * list containers, then delivery jobs, then listserv jobs. The scope joins
	 * mScopesContainingDataForGivenAddress when bounce or container data was found here, or when
	 * one of the job methods adds it itself.
	 */
	protected void processForScope(NumberFormat iFormatter, Connection iConnection, CacheScope iScope, TreeSet<Integer> iListsForWhichAddressHasUnsubscribed, TreeSet<CacheScope> iScopesForWhichAddressBounced) throws InternalServerException, SQLException
	{
		boolean lScopeHasData = false;
		if (iScope != null && iScopesForWhichAddressBounced.contains(iScope))
		{
			mListGuardTableData.computeIfAbsent(iScope, v -> new Vector<>()).add(new Pair<>(ListGuardTable.Reason.BOUNCE, null));

			lScopeHasData = true;
		}

		// Sequence numbers are read in order and each entry is fetched again from the cache, so an
		// entry can be missing by the time it is read.
		for (Iterator<String> lMemberSeqNoIterator = LUIMain.getListContainerCache().getEntrySeqNosOrdered(iScope); lMemberSeqNoIterator.hasNext(); )
		{
			ListContainer lListContainer = LUIMain.getListContainerCache().getEntry(iScope, lMemberSeqNoIterator.next());

			if (lListContainer == null)
			{
				//deleted in the mean time
				continue;
			}

			// The flag is passed in and returned, because a Java boolean parameter cannot be
			// changed for the caller. Once true, it stays true for the rest of the scope.
			lScopeHasData = checkIfContainerHasDataAndProcess(iConnection, iListsForWhichAddressHasUnsubscribed, iScope, lScopeHasData, lListContainer);
		}

		// Only the object store and remote exceptions from the two job methods are converted here.
		// SQL and internal server exceptions pass through unchanged.
		try {
			/*
			Need to process if this is a delivery profile
			 */
			processJobDeliveriesAndDeliveryProfiles(iFormatter, iConnection, iScope);

			processStandardListservListJobs(iFormatter, iConnection, iScope);

			// The null scope is never added, so the admin's unscoped pass never shows up as a
			// reported scope.
			if (iScope != null && lScopeHasData)
			{
				mScopesContainingDataForGivenAddress.add(iScope);
			}
		} catch (ZXObjectStoreException |ZXRemoteException e)
		{
			throw new InternalServerException(e);
		}
	}

	/**
	 * Makes three passes over one container. First, the container's importer previews. Second,
	 * each hosted list's importer previews and its unsubscribe flag. Third, the subscriber row of
	 * the address in the container and then in each hosted list. It returns the incoming flag, set
	 * to true if an unsubscribe or a subscriber row was found. Importer sample matches never
	 * change the flag.
	 */
	protected boolean checkIfContainerHasDataAndProcess(Connection iConnection, TreeSet<Integer> iListsForWhichAddressHasUnsubscribed, CacheScope iScope, boolean iScopeHasData, ListContainer iListContainer) throws InternalServerException, SQLException {
		// Reset for each hosted list below, so a non-listserv list never inherits a description
		// from an earlier listserv list.
		String lProfileDescription;
		/*
		 * Check if any importer has an entry in the preview that has the target email address
		 */
		for (Iterator<HostedDataImporter> lImporterIterator = iListContainer.getImporters();
				lImporterIterator.hasNext(); )
		{
			HostedDataImporter lImporter = lImporterIterator.next();
			// Preview rows of the container's own importers are checked regardless of scope and of
			// whether the address is a member.
			processImporterProfile(iListContainer.getmName(),
					lImporter, "userSettings/emailAddressDataReport.msg.datasetImportSampleRecord");
		}

		for (Iterator<HostedListBase> lListIterator = iListContainer.getHostedLists(); lListIterator.hasNext(); )
		{
			HostedListBase lHostedList = lListIterator.next();

			for (Iterator<HostedDataImporter> lImporterIterator = lHostedList.getImporters();
					lImporterIterator.hasNext(); )
			{
				HostedDataImporter lImporter = lImporterIterator.next();

				// Records from list importers are labelled with a "container/list" path, so
				// records from different lists can be told apart.
				processImporterProfile(iListContainer.getmName() + "/" + lHostedList.getmName(),
						lImporter, "userSettings/emailAddressDataReport.msg.listImportSampleRecord");
			}

			// Hosted list sequence numbers are stored as strings and must parse as integers to be
			// compared with the set. Each unsubscribed list adds one entry carrying its name.
			if (iScope != null && iListsForWhichAddressHasUnsubscribed.contains(Integer.parseInt(lHostedList.getmSeqNo())))
			{
				mListGuardTableData.computeIfAbsent(iScope, v -> new Vector<>()).add(new Pair<>(ListGuardTable.Reason.UNSUBSCRIBE, lHostedList.getmName()));
				iScopeHasData = true;
			}
		}

		/*
		 * Now check if the subscriber info contains the address
		 */
		long lSubscriberRef = iListContainer.getMemberInfo(mAddress, iConnection).getSeqNo();
		// A negative sequence number means the container holds no member record for the address,
		// so the subscriber value passes are skipped.
		if (lSubscriberRef > -1) {

			// A fresh iterator is needed because the loop above has already used up its own.
			Iterator<HostedListBase> lListIterator = iListContainer.getHostedLists();

			// If the container's table was never created, no values are read, and the container
			// contributes nothing beyond importer samples and unsubscribe entries.
			Object lSubscriberValues[] = !iListContainer.ismTableCreated() ? null :
					iListContainer.getSubscriberValues(lSubscriberRef, SubscriberValuesType.ALL, iConnection);

			if (lSubscriberValues != null)
			{
				iScopeHasData = true;

				/*
				 * Add info about when the address subscribed to the list container table (which is the
				 * dataset table) and what the subscriber values were
				 */
				UserColumns lUserColumns = iListContainer.getmUserColumns();

				// The subscribe time is stored as a string of epoch milliseconds, right after the
				// user column values, at offset 4. For example, with 10 user columns it is read
				// from index 14.
				long lSubscribeTime = Long.parseLong((String) lSubscriberValues[lUserColumns.sizeOfAll() + 4]);

				// A null dataset profile makes the helper create and return a new DatasetProfile
				// that holds the container-level values.
				DatasetProfile lDatasetProfile = processWarehouseSubscriberProfile(iScope, lSubscriberValues, lUserColumns, lSubscriberRef, iConnection, mBundle,
						null, iListContainer, null,
						DateUtil.getDateTimeString(lSubscribeTime, mSession), null, null, null);

				mListOfDatasetSubscriptions.add(lDatasetProfile);

				while (lListIterator.hasNext())
				{
					HostedListBase lHostedList = lListIterator.next();

					Object lHostedListSubscriberValues[] = !lHostedList.ismTableCreated() ? null :
							lHostedList.getSubscriberValues(lSubscriberRef, SubscriberValuesType.ALL, iListContainer.getmUserColumns(), iListContainer.getmCharset(), iScope, iConnection);

					if (lHostedListSubscriberValues != null)
					{
						UserColumns lListUserColumns = lHostedList.getmUserColumns();

						// The subscribe time sits at a different offset depending on the list
						// type: 1 past the user columns for recipient lists, 3 for other lists.
						// For example, with 6 list columns a recipient list reads index 7, and a
						// listserv list reads index 9.
						lSubscribeTime = Long.parseLong(
								(String) lHostedListSubscriberValues[lListUserColumns.sizeOfAll()
										+ (lHostedList instanceof HostedRecipientList ? 1 : 3)]
						);

						lProfileDescription = null;
						String lSubscriptionOptions = null, lSelectedTopics = null;
						if (lHostedList instanceof HostedListservList) {
							// For listserv lists, the encoded subscriber options are stored 2
							// slots past the user columns. They are parsed once and used for both
							// the option text and the topic selection.
							String lStringValue = (String) lHostedListSubscriberValues[lListUserColumns.sizeOfAll() + 2];
							ListservListSubscriberOptions lListservListSubscriberOptions = new ListservListSubscriberOptions(lStringValue);
							lSubscriptionOptions = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.subscriptionOptions", Util.collectionToSeparatedList(lListservListSubscriberOptions.getValuesForAdmin(), ", "));

							ListservListTopics lListTopics = ((HostedListservList) lHostedList).getmListservListHeader().getmListTopics();
							// Topics stay null when the list defines no topics or the lookup
							// yields none. Only a non-null result is wrapped in the localized
							// topics message.
							if (lListTopics != null) {
								lSelectedTopics = lListTopics.getSelectedTopics(lListservListSubscriberOptions.getmTopics());
							}
							if (lSelectedTopics != null) {
								lSelectedTopics = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.topics", lSelectedTopics);
							}

							lProfileDescription = Util.format(
									mBundle,
									"userSettings/emailAddressDataReport.msg.listservListOptions",
									iListContainer.getmName() + "/" + lHostedList.getmName());
						}

						// The existing dataset profile is passed, so the list profile is appended
						// to it. The return value is the same object and is not needed here.
						processWarehouseSubscriberProfile(iScope, lHostedListSubscriberValues, lListUserColumns, lSubscriberRef, iConnection, mBundle,
								lDatasetProfile, iListContainer, lHostedList,
								DateUtil.getDateTimeString(lSubscribeTime, mSession),
								lProfileDescription, lSubscriptionOptions, lSelectedTopics);
					}
				}
			}
		}
		return iScopeHasData;
	}

	/**
	 * @return scopes for which data about the reported address was found
	 */
	public TreeSet<CacheScope> getScopesContainingDataForGivenAddress()
	{
		// Returns the field itself rather than a copy. It is only complete after execute() has
		// finished.
		return mScopesContainingDataForGivenAddress;
	}

	/**
	 * processes personally tracked listserv list jobs and collects the tracking events of the reported address
	 *
	 * @param iFormatter formatter for the count of higher level forwards
	 * @param iConnection database connection to the main db
	 * @param iScope scope to limit the information to
	 * @throws InternalServerException in case of problems
	 */
	private void processStandardListservListJobs(NumberFormat iFormatter, Connection iConnection, @Nullable CacheScope iScope) throws InternalServerException, ZXObjectStoreException, ZXRemoteException
	{
		// Jobs are joined to their summaries by full job id, and the summaries to job rights by
		// job id. The rights join's last argument is true only for the null scope, where no
		// account filter is applied.
		TableJoinTree lTable = new TableJoinTree(
				JobsTable.name() + " j",
				JobSummariesTable.name() + " s",
				"j." + JobsTable.Col.FULL_JOB_ID,
				"s." + JobSummariesTable.Col.FULL_JOB_ID, false);

		lTable = new TableJoinTree(
				lTable,
				JobRightsTable.name() + " r",
				"s." + JobSummariesTable.Col.JOB_ID,
				"r." + JobRightsTable.Col.JOB_ID,
				iScope == null);

		/*
		Need to know the account refs that are to be considered
		 */
		String lUserCondition = "";
		// Stays empty for the null scope, in which case no account placeholders are bound below.
		Vector<Integer> lAccountRefs = new Vector<Integer>();
		if (iScope != null)
		{
			if (iScope.isGroupScope())
			{
				Vector<UserAccount> lAccounts = LUIMain.getAccountValidator().getAccountsInGroup(iScope);
				for (Iterator<UserAccount> lIterator = lAccounts.iterator(); lIterator.hasNext(); )
				{
					UserAccount lUser = lIterator.next();
					lAccountRefs.add(Integer.valueOf(lUser.getmSeqNo()));
				}
			}
			else
			{
				lAccountRefs.add(iScope.getmRef());
			}

			// A group without accounts gives nothing to report for this scope. Returning here also
			// avoids building an empty "in ()" list.
			if (lAccountRefs.isEmpty())
			{
				return;
			}

			// Builds one placeholder per account. For example, three refs give "r.<user ref
			// column> in (?,?,?)".
			StringBuilder lBuilder = new StringBuilder();
			lBuilder.append("r." + JobRightsTable.Col.USER_REF).append(" in (");
			for (int lCount = 0; lCount < lAccountRefs.size(); lCount++)
			{
				if (lCount > 0)
				{
					lBuilder.append(',');
				}
				lBuilder.append('?');
			}
			lBuilder.append(')');
			lUserCondition = lBuilder.toString();
		}

		// Limits results to jobs with the tracking type bound below and to the two listserv
		// recipient types.
		String lCondition = "j." + JobsTable.Col.TRACKING_TYPE + "=? and "
				+ "s." + JobSummariesTable.Col.RECIPIENTS_TYPE
				+ " in (?,?)";

		// " and " is only inserted when an account condition exists. For the null scope the
		// condition starts directly with the tracking type test.
		lCondition = lUserCondition.isEmpty() ? (lUserCondition + lCondition) :
				(lUserCondition + " and " + lCondition);

		// The like placeholder is bound to "TEST-" below, so jobs whose full id matches that
		// pattern are excluded.
		lCondition = lCondition + " and j." + JobsTable.Col.FULL_JOB_ID + " not like " + LUIMain.getMainDBPlugin().getStartsWithLikeForPreparedStatement();

		// Read back by position as job ref, job id and send date, followed by the minimum
		// user ref appended in the getJoin call.
		String lGroupByColumns = "j." + JobsTable.Col.REF + ", s." + JobSummariesTable.Col.JOB_ID + ", s." + JobSummariesTable.Col.SEND_DATE;
		// The selected columns equal the grouping columns, and getJoin appends the minimum user
		// ref after them. That gives one row per job and send date, read back by position.
		String lMergeValues = lGroupByColumns;

		lCondition += " group by " + lMergeValues;
		if (iScope != null) {
			//ensure that the min uref is not null
			lCondition += " having min(r." + JobRightsTable.Col.USER_REF + ") is not null";
		}

		// Rows come back in send date order, which is also the order in which deliveries are put
		// into mJobDeliveries.
		lCondition += " order by s." + JobSummariesTable.Col.SEND_DATE;

		lCondition = LUIMain.getMainDBPlugin().getJoin(lMergeValues + ", min(r." + JobRightsTable.Col.USER_REF + ")", lTable, lCondition);

		try (PreparedStatement lStatement = iConnection.prepareStatement(lCondition)) {
			// Parameters must follow the placeholder order: account refs first, then tracking
			// type, the two recipient types, and the like value. For example, two refs take
			// indices 1 and 2, and the others take 3 to 6.
			int lParamIndex = 1;
			for (int lCount = 0; lCount < lAccountRefs.size(); lCount++) {
				lStatement.setInt(lParamIndex++, lAccountRefs.elementAt(lCount));
			}

			lStatement.setInt(lParamIndex++, TrackingType.PERSONAL.getDetailLevel());
			lStatement.setString(lParamIndex++, RecipientsType.LISTSERV_LIST.toString());
			lStatement.setString(lParamIndex++, RecipientsType.LISTSERV_SELECT.toString());
			lStatement.setString(lParamIndex, "TEST-");

			try (ResultSet lResultSet = lStatement.executeQuery()) {

				//process all deliveries to the list first
				while (lResultSet.next()) {
					int lJobRef = lResultSet.getInt(1);
					String lFullJobId = lResultSet.getString(2);
					long lSendDate = lResultSet.getLong(3);

					// Jobs no longer in the job cache are skipped entirely, so they add neither a
					// delivery nor an empty event list.
					MailJob lMailJob = LUIMain.getJobCache().getJob(lFullJobId);
					if (lMailJob == null) {
						continue;
					}
					String lSubject = lMailJob.getContentSubject();

					//we've got a job now for the list of interest
					Vector<TrackingEvent> lTrackingEvents = mTrackingEventsForAddressPerJobId.computeIfAbsent(lFullJobId, v -> new Vector<>());

					// Listserv events are matched on the recipient id column against the address,
					// compared in upper case, so differences in letter case do not hide events.
					collectTrackingEventsForProfileId(iFormatter, iConnection, lMailJob, lJobRef, EventsTable.Col.RECIPIENT_ID, mAddress, lTrackingEvents, iScope, true);

					// A delivery is inferred from tracking only: a job with no events for the
					// address is not listed, although its empty vector stays in the map.
					if (!lTrackingEvents.isEmpty()) {
						if (iScope != null) {
							mScopesContainingDataForGivenAddress.add(iScope);
						}
						// The key pairs the full job id with the send date. If another scope finds
						// the same job and date, it replaces the entry instead of adding a
						// duplicate.
						mJobDeliveries.put(new StringLongComparableKey(lFullJobId, lSendDate), new JobDelivery(lSubject, DateUtil.getDateTimeString(lSendDate, mSession)));
					}
				}
			}
		} catch (SQLException | ZXObjectStoreException e) {
			//this is database stuff
			throw new InternalServerException("Unable to process personally tracked listserv jobs", e);
		}
	}

	/**
	 * processes all delivery information about a destination list and all tracking information merged into profiles, respecting the
	 * rights concept (given the scope here is a user, a group or null)
	 *
	 * @param iFormatter formatter for the count of higher level forwards
	 * @param iConnection database connection to the main db
	 * @param iScope scope to limit the information to
	 * @throws SQLException in case of an sql exception
	 * @throws InternalServerException in case of problems
	 */
	private void processJobDeliveriesAndDeliveryProfiles(NumberFormat iFormatter, Connection iConnection, CacheScope iScope) throws SQLException, InternalServerException, ZXObjectStoreException, ZXRemoteException
	{
		// Delivery stats are joined to summaries by full job id, to rights by job id (flag set
		// only for the null scope), and to jobs by full job id (flag always true).
		TableJoinTree lTable = new TableJoinTree(
				JobDeliveryStatsTable.name() + " d",
				JobSummariesTable.name() + " s",
				"d." + JobDeliveryStatsTable.Col.JOB_ID,
				"s." + JobSummariesTable.Col.FULL_JOB_ID, false);

		lTable = new TableJoinTree(
				lTable,
				JobRightsTable.name() + " r",
				"s." + JobSummariesTable.Col.JOB_ID,
				"r." + JobRightsTable.Col.JOB_ID, iScope == null);

		lTable = new TableJoinTree(
				lTable,
				JobsTable.name() + " j",
				"d." + JobDeliveryStatsTable.Col.JOB_ID,
				"j." + JobsTable.Col.FULL_JOB_ID, true);

		/*
		Need to know the account refs that are to be considered
		 */
		Vector<Integer> lAccountRefs = new Vector<>();
		// Ends with the address test in every case. With a scope, the account list comes before
		// it.
		String lUserCondition;
		if (iScope != null) {
			if (iScope.isGroupScope()) {
				Vector<UserAccount> lAccounts = LUIMain.getAccountValidator().getAccountsInGroup(iScope);
				for (Iterator<UserAccount> lIterator = lAccounts.iterator(); lIterator.hasNext(); ) {
					UserAccount lUser = lIterator.next();
					lAccountRefs.add(Integer.valueOf(lUser.getmSeqNo()));
				}
			} else {
				lAccountRefs.add(iScope.getmRef());
			}

			if (lAccountRefs.isEmpty()) {
				return;
			}

			StringBuilder lBuilder = new StringBuilder();
			lBuilder.append("r." + JobRightsTable.Col.USER_REF).append(" in (");
			for (int lCount = 0; lCount < lAccountRefs.size(); lCount++) {
				if (lCount > 0) {
					lBuilder.append(',');
				}
				lBuilder.append('?');
			}
			lBuilder.append(')');

			lUserCondition = lBuilder + " and d." + JobDeliveryStatsTable.Col.UEMAIL + "=?";
		} else {
			//no scope: only the address condition
			lUserCondition = " d." + JobDeliveryStatsTable.Col.UEMAIL + "=?";
		}

		// Rows are grouped by job id, tracking type, job ref and delivery profile id. The earliest
		// send time per group is selected, followed by the minimum user ref that getJoin appends.
		// So each job and profile id pair yields one row.
		String lEventSelectColumns = "d." + JobDeliveryStatsTable.Col.JOB_ID + ", j." + JobsTable.Col.TRACKING_TYPE + ", j." + JobsTable.Col.REF + ", d." + JobDeliveryStatsTable.Col.LUI_PR_ID;
		String lGroupByColumns = lEventSelectColumns;
		String lMergeValues = lEventSelectColumns + ", min(d." + JobDeliveryStatsTable.Col.SEND_TIME + ")";

		lUserCondition = lUserCondition + " group by " + lGroupByColumns;
		if (iScope != null) {
			//ensure that the min uref is not null
			lUserCondition += " having min(r." + JobRightsTable.Col.USER_REF + ") is not null";
		}
		// Ordering by the earliest send time keeps deliveries in time order as they are processed.
		lUserCondition += " order by min(d." + JobDeliveryStatsTable.Col.SEND_TIME + ")";

		lUserCondition = LUIMain.getMainDBPlugin().getJoin(lMergeValues + ", min(r." + JobRightsTable.Col.USER_REF + ")", lTable, lUserCondition);

		try (PreparedStatement lStatement = iConnection.prepareStatement(lUserCondition)) {
			int lParamIndex = 1;
			// The address placeholder always comes last, after any account refs. It is bound in
			// upper case, so it matches only stats rows whose stored address equals that
			// upper-case form.
			if (iScope != null) {
				for (int lCount = 0; lCount < lAccountRefs.size(); lCount++) {
					lStatement.setInt(lParamIndex++, lAccountRefs.elementAt(lCount));
				}
				lStatement.setString(lParamIndex, mAddress.toUpperCase());
			} else {
				lStatement.setString(lParamIndex, mAddress.toUpperCase());
			}

			try (ResultSet lDeliveryAndTrackingProfileIdResultSet = lStatement.executeQuery()) {
				while (lDeliveryAndTrackingProfileIdResultSet.next()) {
					int lArgumentIndex = 1;
					// Reads the six selected columns by position. The last is the minimum user
					// ref, and the null test below inspects it.
					String lFullJobId = lDeliveryAndTrackingProfileIdResultSet.getString(lArgumentIndex++);
					int lTrackingTypeDetailLevel = lDeliveryAndTrackingProfileIdResultSet.getInt(lArgumentIndex++);
					int lJobRef = lDeliveryAndTrackingProfileIdResultSet.getInt(lArgumentIndex++);
					String lLUIProfileId = lDeliveryAndTrackingProfileIdResultSet.getString(lArgumentIndex++);
					long lSendDate = lDeliveryAndTrackingProfileIdResultSet.getLong(lArgumentIndex++);
					int lProfileIdSubscribeRef = lDeliveryAndTrackingProfileIdResultSet.getInt(lArgumentIndex);

					boolean lWasNull = iScope != null ? lDeliveryAndTrackingProfileIdResultSet.wasNull() : !lDeliveryAndTrackingProfileIdResultSet.wasNull();
					if (lWasNull) {
						continue;
					}
					//we've got a job - now first find out the subject of the job - will be needed
					MailJob lMailJob = LUIMain.getJobCache().getJob(lFullJobId);
					if (lMailJob == null) {
						continue;
					}
					Content lContent = lMailJob.getmContent();
					if (lContent == null) {
						continue;
					}

					// The scope is marked as soon as a cached job with content is found for the
					// address, before the profile lookup.
					if (iScope != null) {
						mScopesContainingDataForGivenAddress.add(iScope);
					}
					//first check whether we have processed the profile for the given LUI profile id
					TableJoinTree lJoin = new TableJoinTree(
							JobCatalogTable.name() + " jc",
							TablesCatalogTable.name() + " tc",
							"jc." + JobCatalogTable.Col.TABLE_INDEX,
							"tc." + TablesCatalogTable.Col.TABLE_INDEX, false);
					// The job catalog gives the table index of the job's recipient table, plus its
					// database column names and user-facing names as semicolon-separated strings.
					try (PreparedStatement lStatement2 = iConnection.prepareStatement(
							LUIMain.getMainDBPlugin().getJoin("tc." + TablesCatalogTable.Col.TABLE_INDEX
									+ ", tc." + TablesCatalogTable.Col.DB_NAMES
									+ ", tc." + TablesCatalogTable.Col.USER_NAMES, lJoin, "jc." + JobCatalogTable.Col.JOB_ID + "=?"))) {
						lStatement2.setString(1, lFullJobId);

						try (ResultSet lResultSet = lStatement2.executeQuery()) {

							if (lResultSet.next()) {
								lArgumentIndex = 1;
								int lTableIdentifierIndex = lResultSet.getInt(lArgumentIndex++);

								// The profile is keyed by profile id and table index, so a
								// recipient row shared by several jobs is read and reported once.
								StringLongComparableKey lKey = new StringLongComparableKey(lLUIProfileId, lTableIdentifierIndex);
								if (!mProfilesForAddress.containsKey(lKey)) {
									/*
									 * Now need to know fields that are of interest
									 */
									String lDBNames = lResultSet.getString(lArgumentIndex++);
									String lUserNames = lResultSet.getString(lArgumentIndex);

									// Converts the semicolon list into a select list. For example,
									// "C1;C2;C3" becomes "C1,C2,C3".
									StringTokenizer lTokenizer = new StringTokenizer(lDBNames, ";");
									StringBuilder lBuilder = new StringBuilder();
									while (lTokenizer.hasMoreTokens()) {
										if (lBuilder.length() > 0) {
											lBuilder.append(',');
										}
										lBuilder.append(lTokenizer.nextToken());
									}

									// The recipient table name is derived from the index. For
									// example, index 42 gives LUI_42, and the row is looked up by
									// its profile id.
									String lTableName = "LUI_" + lTableIdentifierIndex;
									try (PreparedStatement lStatement3 = iConnection.prepareStatement("select " + lBuilder + " from " + lTableName + " where LUI_PR_ID=?")) {
										lStatement3.setString(1, lLUIProfileId);
										try (ResultSet lResultSet2 = lStatement3.executeQuery()) {

											if (lResultSet2.next()) {
												HashMap<String, String> lListMemberPropertyValues = new HashMap<>();

												lArgumentIndex = 1;
												// User names are matched to result columns by
												// position, so both catalog strings must list the
												// same number of names in the same order. For
												// example, "C1;C2" with "Name;City" maps Name to
												// C1's value and City to C2's value.
												lTokenizer = new StringTokenizer(lUserNames, ";");
												while (lTokenizer.hasMoreTokens()) {
													lListMemberPropertyValues.put(lTokenizer.nextToken(), lResultSet2.getString(lArgumentIndex++));
												}
												mProfilesForAddress.put(lKey, lListMemberPropertyValues);
											}
										}
									}
								}
							}
						}
					}

					String lSubject = lContent.getmSubject();
					// The delivery is recorded whether or not a profile row was found, keyed like
					// the listserv deliveries, so equal job and time pairs merge.
					mJobDeliveries.put(new StringLongComparableKey(lFullJobId, lSendDate), new JobDelivery(lSubject, DateUtil.getDateTimeString(lSendDate, mSession)));

					/*
					Now check whether we have personal tracking for the given delivery
					 */
					TrackingType lTrackingType = TrackingType.getByDetailLevel(lTrackingTypeDetailLevel);
					// Only personally tracked jobs have per-recipient events. They are matched on
					// the profile id column with exact case, and gathered into the per-job vector
					// that is shared across scopes.
					if (lTrackingType == TrackingType.PERSONAL) {
						collectTrackingEventsForProfileId(iFormatter, iConnection, lMailJob, lJobRef, EventsTable.Col.PROFILE_ID, lLUIProfileId, mTrackingEventsForAddressPerJobId.computeIfAbsent(lFullJobId, v -> new Vector<>()), iScope, false);
					}
				}
			}
		}
	}

	/**
	 * inspects tracking data for a certain job and a certain profile and fills the given vector up with the tracking
	 * events
	 *
	 * @param iFormatter formatter for the count of higher level forwards
	 * @param iConnection database connection to the main db
	 * @param iMailJob mail job instance
	 * @param iJobRef primary key
	 * @param iTrackingProfileIdColumn column with the tracking profile id
	 * @param iIdOfInterest profile to search for
	 * @param iTrackingEvents vector to be filled up
	 * @param iScope scope which might be <code>null</code>; action tracking events are only reported for a scope
	 * @param iCaseInsensitive <code>true</code> for case insensitive search (e.g. for list service lists)
	 * @throws SQLException in case of problems
	 */
	private void collectTrackingEventsForProfileId(NumberFormat iFormatter, Connection iConnection, MailJob iMailJob, int iJobRef, EventsTable.Col iTrackingProfileIdColumn, String iIdOfInterest, Vector<TrackingEvent> iTrackingEvents, CacheScope iScope, boolean iCaseInsensitive) throws SQLException, ZXObjectStoreException
	{
		// Action settings exist only for a real scope, so action events are dropped on the
		// null-scope pass. Social media settings are looked up even for a null scope.
		ActionTrackingSettings lActionTrackingSettings = iScope == null ? null : ActionTrackingSettings.get(iScope);
		SocialMediaSharingSettings lSocialMediaSettings = LUIMain.getSocialMediaSettingsCache().getEntry(iScope);
		// The first statement lists the job's events for the id, oldest first, wrapping the column
		// in upper() when case is ignored. The second statement is prepared once and reused for
		// each click's URL lookup.
		try (PreparedStatement lStatement = iConnection.prepareStatement("select "
				+ EventsTable.Col.EVENT_TYPE
				+ ", " + EventsTable.Col.EVENT_TIME
				+ ", " + EventsTable.Col.URL_REF
				+ ", " + EventsTable.Col.FORWARD_LEVEL
				+ " from " + EventsTable.name() + " where " + EventsTable.Col.JOB_REF + "=? and "
						+ (iCaseInsensitive ? ("upper(" + iTrackingProfileIdColumn + ")") : iTrackingProfileIdColumn)
						+ "=? order by " + EventsTable.Col.EVENT_TIME);
			 PreparedStatement lURLStatement = iConnection.prepareStatement("select " + URLTable.Col.URL + " from " + URLTable.name() + " where " + URLTable.Col.REF + "=?")) {

			lStatement.setInt(1, iJobRef);
			// Upper-casing the bound value as well as the column makes the comparison
			// case-insensitive on both sides.
			lStatement.setString(2, iCaseInsensitive ? iIdOfInterest.toUpperCase() : iIdOfInterest);

			// Counts events at forward level above zero. They are not listed one by one and are
			// reported as a single total.
			long lCountFwd = 0;
			try (ResultSet lResultSet = lStatement.executeQuery()) {
				while (lResultSet.next()) {
					int lArgumentIndex = 1;
					// Columns are read by position in the order of the select list: type code,
					// time, URL or tag ref, and forward level.
					EventType lEventType = EventType.fromCode(lResultSet.getByte(lArgumentIndex++));
					String lEventTime = DateUtil.getDateTimeString(lResultSet.getLong(lArgumentIndex++), mSession);
					int lEventURLRef = lResultSet.getInt(lArgumentIndex++);
					int lEventFwd = lResultSet.getInt(lArgumentIndex);
					// For example, three events at forward level 2 produce no individual entries,
					// only a final summary record holding "3".
					if (lEventFwd > 0) {
						//events at higher forward levels are only counted and reported as a total in the end

						lCountFwd++;
						continue;
					}

					// An event whose code does not resolve to a type is dropped, as are types the
					// switch does not name.
					if (lEventType != null) {
						switch (lEventType) {
							case ACTION:
								// The URL ref column holds the action tag id here. The tag is
								// resolved against the job's settings.
								if (lActionTrackingSettings != null) {
									ActionTrackingSettings.ZActionTrackingTagInfo lActionTrackingTag = lActionTrackingSettings.getTagById(lEventURLRef, iMailJob);

									StringBuilder lDetailsBuilder = new StringBuilder();
									lDetailsBuilder.append(ActionTrackingTag.getIDAsText(lActionTrackingTag.mTag.getmID()));
									// The tag's name is only appended, in CSV-quoted form, when
									// the tag type is known.
									if (lActionTrackingTag.mType != ActionTrackingSettings.TagType.UNKNOWN) {
										lDetailsBuilder.append(" (").append(Util.escapeCSVQuote(lActionTrackingTag.mTag.getmName(), '\"')).append(')');
									}
									iTrackingEvents.add(new TrackingEvent(lEventType, lDetailsBuilder.toString(), lEventTime));
								}
								break;
							case CLICK:
								// The URL ref column is resolved to the URL text. A click whose
								// ref has no URL row is dropped.
								lURLStatement.setInt(1, lEventURLRef);
								try (ResultSet lResultSet2 = lURLStatement.executeQuery()) {
									if (lResultSet2.next()) {
										iTrackingEvents.add(new TrackingEvent(lEventType, lResultSet2.getString(1), lEventTime));
									}
								}
								break;
							case OPEN_UP:
								iTrackingEvents.add(new TrackingEvent(lEventType, null, lEventTime));
								break;
							case EMAIL_FORWARD:
								iTrackingEvents.add(new TrackingEvent(lEventType, null, lEventTime));	//only first forward level events get here
								break;
							case SOCIAL_SHARE:
								// The same ref column identifies the sharing application. Shares
								// of unknown applications are dropped.
								SocialMediaSharingApplicationSettings lSettings = lSocialMediaSettings.getSettingsBySharingApplicationRef(lEventURLRef);
								if (lSettings != null) {
									iTrackingEvents.add(new TrackingEvent(lEventType, lSettings.getHTMLSafeDisplayName(), lEventTime));
								}
								break;
							case UNSUBSCRIBE:
								iTrackingEvents.add(new TrackingEvent(lEventType, null, lEventTime));
								break;
						}
					}
				}
			}

			if (lCountFwd > 0) {
				iTrackingEvents.add(new TrackingEvent(
						null, iFormatter.format(lCountFwd), null));
			}
		}
	}

	/**
	 * goes through the given preview looking for the email address of interest and if such entry is found,
	 * creates a new importer sample record for the given importer and dataset or hosted list
	 *
	 * @param iListName         name of the dataset or list of interest
	 * @param iImporter         importer of interest
	 * @param iMessageParameter message parameter to use
	 */
	private void processImporterProfile(String iListName, HostedDataImporter iImporter, String iMessageParameter)
	{
		// The preview is a vector of rows, where the first row holds the column headers and the
		// rest are sample records. A missing preview yields nothing.
		Vector<? extends VectorBean> iPreview = iImporter.getmPreview();

		if (iPreview == null) {
			return;
		}

		//try to find the list member info containing the address
		VectorBean lHeader = iPreview.elementAt(0);

		// Starts at 1 so that the header row is never reported as a record.
		for (int lPreviewRow = 1; lPreviewRow < iPreview.size(); lPreviewRow++) {
			VectorBean lRow = iPreview.elementAt(lPreviewRow);

			//see whether the row contains the email address
			if (Util.containsIgnoreCase(lRow, mAddress)) {
				//yes - we have found a friend! - generate the profile
				HashMap<String, String> lListMemberPropertyValues = new HashMap<>();
				for (int lHeaderIndex = 0; lHeaderIndex < lHeader.size(); lHeaderIndex++) {
					// Maps each header to the cell in the same position. If two headers share a
					// name, the later cell's value wins.
					lListMemberPropertyValues.put((String) lHeader.get(lHeaderIndex), (String) lRow.elementAt(lHeaderIndex));
				}

				// The message receives the list name first and the importer name second, for
				// example "container/list" and the importer's name for list importers.
				ImporterSampleRecord lImporterSampleRecord = new ImporterSampleRecord(
						Util.format(mBundle, iMessageParameter, iListName, iImporter.getmImporterName()),
						lListMemberPropertyValues);

				mImporterSampleRecordsForAddress.add(lImporterSampleRecord);
			}
		}
	}

	/**
	 * Turns a subscriber value array into a map from column display names to readable text. It
	 * does this by converting each user column according to its data type and skipping null
	 * values. With a null iDatasetProfile it returns a new DatasetProfile for the container.
	 * Otherwise it appends a ListProfile to the given profile and returns that profile unchanged.
	 */
	private DatasetProfile processWarehouseSubscriberProfile(CacheScope iScope, Object iSubscriberValues[], UserColumns iUserColumns, long iSubscriberRef, Connection iConnection, ResourceBundle iBundle,
			DatasetProfile iDatasetProfile, ListContainer iListContainer, HostedListBase iHostedList, String iSubscribeTime,
			String iProfileDescription, String iSubscriptionOptions,
			String iSelectedTopics) throws InternalServerException, SQLException
	{
		/*
		 * First build the profile
		 */
		HashMap<String, String> lListMemberPropertyValues = new HashMap<>();

		// Only the first sizeOfAll() values are user columns. Trailing system values such as the
		// subscribe time are not turned into attributes.
		int lColumns = iUserColumns.sizeOfAll();
		for (int lColumnIndex = 0; lColumnIndex < lColumns; lColumnIndex++)
		{
			UserColumnDefinition lColumnDefinition = iUserColumns.getFromAll(lColumnIndex);
			UserColumnDataType lType = lColumnDefinition.getmType();
			Object lSubscriberValue = iSubscriberValues[lColumnIndex];

			// A null value leaves the attribute out of the report rather than showing an empty
			// entry.
			if (lSubscriberValue == null)
			{
				continue;
			}

			if (lType == UserColumnDataType.LONG
					|| lType == UserColumnDataType.STRING)
			{
				// Long and string values are already stored as strings and are copied unchanged.
				lListMemberPropertyValues.put(lColumnDefinition.getmDisplayName(), (String) lSubscriberValue);
			}
			else if (lType.isBoolean())
			{
				// "F" maps to the localized "no". Any other non-null value, including an
				// unexpected one, maps to "yes".
				String lValue = "F".equals(lSubscriberValue) ? iBundle.getString("userSettings/emailAddressDataReport.msg.no") : iBundle.getString("userSettings/emailAddressDataReport.msg.yes");
				lListMemberPropertyValues.put(lColumnDefinition.getmDisplayName(), lValue);
			}
			else if (lType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
			{
				// The stored value is the sequence number of the chosen entry, and it must parse
				// as a long. For example, "17" is shown as the display text of entry 17. Without a
				// matching entry, the attribute is left out.
				Vector<DBSelectionList.SelectionListEntryForUpdate> lSelectionListEntryIdsTexts = lColumnDefinition.getmSelectionListSource().getSelectionListEntries(iScope);
				if (lSelectionListEntryIdsTexts != null)
				{
					for (Iterator<DBSelectionList.SelectionListEntryForUpdate> lIterator2 = lSelectionListEntryIdsTexts.iterator(); lIterator2.hasNext(); )
					{
						DBSelectionList.SelectionListEntryForUpdate lEntry = lIterator2.next();
						if (Long.parseLong((String) lSubscriberValue) == lEntry.getmSeqNo())
						{
							lListMemberPropertyValues.put(lColumnDefinition.getmDisplayName(), lEntry.getmDisplayText());
							break;
						}
					}
				}
			}
			else
			{
				// Any type not handled above is treated as multi-value, so its column must have a
				// MultiValueSelectionListSource or the cast fails.
				MultiValueSelectionListSource lSelectionListSource = (MultiValueSelectionListSource) lColumnDefinition.getmSelectionListSource();
				String lSelectionListSeqNo = lSelectionListSource.getmSelectionListSeqNo();
				DBSelectionList lSelectionList = LUIMain.getSelectionListCache().getEntry(iScope, lSelectionListSeqNo);

				/*
				 * Find out the selected values of the subscriber
				 */
				MultiValueSelectionListSource.ZSelectedValuesInfo lSelectedValuesInfo = lSelectionListSource.getmMappingTable().getSelectionsValuesOfSubscriber(iSubscriberRef, lSelectionList, iConnection);

				StringBuilder lBuilder = new StringBuilder();
				// Selected values are joined with commas in the order the mapping table returns
				// them.
				for (Iterator<String> lIterator2 = lSelectedValuesInfo.mSelectedValues.iterator(); lIterator2.hasNext(); )
				{
					String lSelectedValue = lIterator2.next();

					if (lBuilder.length() > 0)
					{
						lBuilder.append(',');
					}

					// A value containing a comma or a quote has both quote characters escaped and
					// is then wrapped in single quotes, so the joined list can still be split. For
					// example, values x and "y,z" give x, a comma, then the escaped y,z inside
					// single quotes.
					if (lSelectedValue.indexOf(',') > -1 || lSelectedValue.indexOf('\'') > -1 || lSelectedValue.indexOf('\"') > -1)
					{
						lSelectedValue = "\'" + Util.escapeCSVQuote(Util.escapeCSVQuote(lSelectedValue, '\''), '\"') + "\'";
					}

					lBuilder.append(lSelectedValue);
				}

				lListMemberPropertyValues.put(lColumnDefinition.getmDisplayName(), lBuilder.toString());
			}
		}

		DatasetProfile lDatasetProfile = iDatasetProfile;

		if (iDatasetProfile != null)
		{
			Vector<ListProfile> lListProfiles = lDatasetProfile.mListProfiles;
			// The first hosted list row for a container creates the vector. Later rows for other
			// lists of the same container are appended to it.
			if (lListProfiles == null)
			{
				lListProfiles = new Vector<>();
				lDatasetProfile.mListProfiles = lListProfiles;
			}
			lListProfiles.add(new ListProfile(iHostedList, iSubscribeTime, lListMemberPropertyValues, iProfileDescription, iSubscriptionOptions, iSelectedTopics));
		}
		else
		{
			// The container-level profile carries no options or topics; the arguments used only
			// for list rows are ignored here.
			lDatasetProfile = new DatasetProfile(iListContainer, iSubscribeTime, lListMemberPropertyValues);
		}

		return lDatasetProfile;
	}


	/**
	 * Generates a plain text report
	 *
	 * @param iRequest request for URLs
	 * @return plain text report
	 * @throws InternalServerException in case the report cannot be generated
	 */
	public String toPlainTextReport(HttpServletRequest iRequest) throws InternalServerException {
		// The stylesheet text is produced by rendering a JSP for the current request and is then
		// compiled into a transformer. Only parser and transformer errors are wrapped here.
		try {
			String lXML2TextXSL = NetUtil.getResultFromJSP("/JSP/userSettings/emailAddressDataReportXSL.jsp", null, iRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
			Document lReportDocument = toDocument();

			// The stylesheet text is trimmed so that leading whitespace from the JSP output does
			// not come before an XML declaration, which would make the stylesheet unparseable.
			StreamSource lSourceOfTransformation = new StreamSource(new ByteArrayInputStream(lXML2TextXSL.trim().getBytes()));
			Transformer lTransformer = TransformerFactory.newInstance().newTransformer(lSourceOfTransformation);

			// The result is serialized as XML without a declaration, so the returned string starts
			// directly with the stylesheet's output.
			lTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
			lTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			lTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			StringWriter lOutputText = new StringWriter();
			lTransformer.transform(new DOMSource(lReportDocument), new StreamResult(lOutputText));

			return lOutputText.getBuffer().toString();
		}
		catch (ParserConfigurationException | TransformerException e) {
			throw new InternalServerException("Unable to convert xml report to plain text", e);
		}
	}

	/**
	 * Writes the unmodified report document as indented UTF-8 XML straight into the response
	 * stream, using an identity transformer. Any I/O, parser or transformer failure becomes an
	 * InternalServerException.
	 */
	public void writeDownloadableResult(HttpServletResponse iResponse) throws InternalServerException
	{
		try
		{
			Document lReportDocument = toDocument();

			Transformer lTransformer = TransformerFactory.newInstance().newTransformer();

			lTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			lTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
			lTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// This output property is read by the Apache-derived transformer bundled with the JDK
			// and sets indentation to four spaces per level.
			lTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			OutputStreamWriter lOutputText = new OutputStreamWriter(iResponse.getOutputStream(), StandardCharsets.UTF_8);
			lTransformer.transform(new DOMSource(lReportDocument), new StreamResult(lOutputText));
		}
		catch (IOException | ParserConfigurationException | TransformerException e)
		{
			throw new InternalServerException("Unable to write xml", e);
		}
	}

	/**
	 * mName is the literal element name written into the report. Changing a value changes the
	 * document that both the download and the plain-text stylesheet receive.
	 */
	public enum Tag
	{
		EMAIL_ADDRESS_DATA("EmailAddressData"), MEMBERSHIP_AREA_SUBSCRIPTIONS("MembershipAreaSubscriptions"), MEMBERSHIP_AREA("MembershipArea"), LIST_SUBSCRIPTIONS("ListSubscriptions"), LIST("List"), SUBSCRIPTION_DATE_TIME("SubscriptionDateTime"), SUBSCRIPTION_OPTIONS("SubscriptionOptions"), LIST_TOPICS("ListTopics"), OWNER_CONTACT_ADDRESS("OwnerContactAddress"), IMPORTER_SAMPLE_RECORDS("ImporterSampleRecords"), IMPORTER_SAMPLE_RECORD("ImporterSampleRecord"), JOB_DELIVERY_PROFILES("JobDeliveryProfiles"), JOB_DELIVERY_PROFILE("JobDeliveryProfile"), JOB_DELIVERIES("JobDeliveries"), JOB_DELIVERY("JobDelivery"), TRACKING_EVENT("TrackingEvent"), SUPPRESSION_LISTS("SuppressionLists"), SUPPRESSION_LIST("SuppressionList"), LIST_PROTECTION_DATA("ListProtectionData"), LIST_PROTECTION("ListProtection"), ATTRIBUTE("Attribute");

		public final String mName;

		Tag(String iName)
		{
			mName = iName;
		}
	}

	/**
	 * mName is the literal attribute name used on report elements, for example Name on Attribute
	 * elements and Subject on JobDelivery.
	 */
	public enum Attribute
	{
		HOST("Host"), ADDRESS("Address"), DESCRIPTION("Description"), SUBJECT("Subject"), EXECUTED_AT("ExecutedAt"), DELIVERY_TIME("DeliveryTime"), EVENT_TIME("EventTime"), EVENT_TYPE("EventType"), DETAILS("Details"), NAME("Name");

		public final String mName;

		Attribute(String iName)
		{
			mName = iName;
		}
	}

	/**
	 * Builds the report in a fixed order: membership areas, importer samples, delivery profiles,
	 * deliveries with events, suppression lists, list protection data, and finally the no-data
	 * comment. Each section appears only when its collection is non-empty and is preceded by a
	 * localized explanatory comment.
	 */
	private Document toDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder lBuilder = lFactory.newDocumentBuilder();
		Document lReportDocument = lBuilder.newDocument();
		lReportDocument.createProcessingInstruction("javax.xml.transform.disable-output-escaping", "");

		Element lRoot = lReportDocument.createElement(Tag.EMAIL_ADDRESS_DATA.mName);
		// Admins pass null instead of their user when the host is determined. Everyone else passes
		// themselves.
		lRoot.setAttribute(Attribute.HOST.mName, LUIMain.getServerProtocolAndHost(mCurrentUser.isAdmin() ? null : mCurrentUser));
		lRoot.setAttribute(Attribute.ADDRESS.mName, mAddress);
		lRoot.setAttribute(Attribute.EXECUTED_AT.mName, mExecuteTimestamp);

		lReportDocument.appendChild(lRoot);

		// Dataset subscriptions appear in the order they were found, which is scope order and then
		// container order.
		if (!mListOfDatasetSubscriptions.isEmpty())
		{
			Comment lSubscriptionComment = lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.explanationWarehouseProfiles", mAddress));

			lRoot.appendChild(lSubscriptionComment);

			Element lListOfSubscriptions = (Element) lRoot.appendChild(lReportDocument.createElement(Tag.MEMBERSHIP_AREA_SUBSCRIPTIONS.mName));

			for (Iterator<DatasetProfile> lIterator = mListOfDatasetSubscriptions.iterator(); lIterator.hasNext(); )
			{
				DatasetProfile lDatasetProfile = lIterator.next();

				Element lDataset = (Element) lListOfSubscriptions.appendChild(lReportDocument.createElement(Tag.MEMBERSHIP_AREA.mName));
				lDataset.setAttribute(Attribute.NAME.mName, lDatasetProfile.mListContainer.getmName());

				/*
				 * Add subscribe time
				 */
				Element lSubscribeTime = (Element) lDataset.appendChild(lReportDocument.createElement(Tag.SUBSCRIPTION_DATE_TIME.mName));
				lSubscribeTime.appendChild(lReportDocument.createTextNode(lDatasetProfile.mSubscribeTime));

				String lAdminContactAddress = lDatasetProfile.mListContainer.getAdministrationMailFromAddress();
				if (lAdminContactAddress != null)
				{
					Element lContactAddressEl = (Element) lDataset.appendChild(lReportDocument.createElement(Tag.OWNER_CONTACT_ADDRESS.mName));
					lContactAddressEl.appendChild(lReportDocument.createTextNode(lAdminContactAddress));
				}

				// Attributes follow HashMap iteration order, so their order is neither sorted nor
				// the column order.
				if (!lDatasetProfile.mProfile.isEmpty())
				{
					for (Iterator<String> lKeyIterator = lDatasetProfile.mProfile.keySet().iterator(); lKeyIterator.hasNext(); )
					{
						String lKey = lKeyIterator.next();

						Element lMemberProperty = (Element) lDataset.appendChild(lReportDocument.createElement(Tag.ATTRIBUTE.mName));
						lMemberProperty.setAttribute(Attribute.NAME.mName, lKey);
						lMemberProperty.appendChild(lReportDocument.createTextNode(lDatasetProfile.mProfile.get(lKey)));
					}
				}

				if (lDatasetProfile.mListProfiles != null)
				{
					/*
					 * Create entry for listlets for a dataset
					 */
					Element lListsForDataset = (Element) lDataset.appendChild(lReportDocument.createElement(Tag.LIST_SUBSCRIPTIONS.mName));

					for (Iterator<ListProfile> lIterator2 = lDatasetProfile.mListProfiles.iterator(); lIterator2.hasNext(); )
					{
						ListProfile lListProfile = lIterator2.next();

						Element lList = (Element) lListsForDataset.appendChild(lReportDocument.createElement(Tag.LIST.mName));
						lList.setAttribute(Attribute.NAME.mName, lListProfile.mHostedList.getmName());

						/*
						 * Add subscribe time
						 */
						Element lListSubscribeTime = (Element) lList.appendChild(lReportDocument.createElement(Tag.SUBSCRIPTION_DATE_TIME.mName));
						lListSubscribeTime.appendChild(lReportDocument.createTextNode(lListProfile.mSubscribeTime));

						if (!lListProfile.mProfile.isEmpty())
						{
							for (Iterator<String> lKeyIterator2 = lListProfile.mProfile.keySet().iterator(); lKeyIterator2.hasNext(); )
							{
								String lListAttribute = lKeyIterator2.next();

								Element lListAttributeProperty = (Element) lList.appendChild(lReportDocument.createElement(Tag.ATTRIBUTE.mName));
								lListAttributeProperty.setAttribute(Attribute.NAME.mName, lListAttribute);
								lListAttributeProperty.appendChild(lReportDocument.createTextNode(lListProfile.mProfile.get(lListAttribute)));
							}
						}
						// Options, and topics nested inside them, are only written for listserv
						// list profiles. A topic text without a description is never output.
						if (lListProfile.mSubscriptionOptionsDescription != null)
						{
							Element lSubscriptionOptionsEl = lReportDocument.createElement(Tag.SUBSCRIPTION_OPTIONS.mName);
							lSubscriptionOptionsEl.setAttribute(Attribute.DESCRIPTION.mName, lListProfile.mSubscriptionOptionsDescription);
							lSubscriptionOptionsEl.appendChild(lReportDocument.createTextNode(lListProfile.mSubscriptionOptions));
							lList.appendChild(lSubscriptionOptionsEl);

							if (lListProfile.mSelectedTopics != null)
							{
								Element lSelectedTopics = lReportDocument.createElement(Tag.LIST_TOPICS.mName);
								lSelectedTopics.appendChild(lReportDocument.createTextNode(lListProfile.mSelectedTopics));
								lList.appendChild(lSelectedTopics);
							}
						}
					}
				}

			}
		}

		if (!mImporterSampleRecordsForAddress.isEmpty())
		{
			Comment lImporterProfilesComment = lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.explanationImporterProfiles", mAddress));
			lRoot.appendChild(lImporterProfilesComment);

			Element lImporterProfiles = (Element) lRoot.appendChild(lReportDocument.createElement(Tag.IMPORTER_SAMPLE_RECORDS.mName));
			for (Iterator<ImporterSampleRecord> lIterator = mImporterSampleRecordsForAddress.iterator(); lIterator.hasNext(); )
			{
				ImporterSampleRecord lImporterSampleRecord = lIterator.next();

				Element lProfileElement = (Element) lImporterProfiles.appendChild(lReportDocument.createElement(Tag.IMPORTER_SAMPLE_RECORD.mName));
				lProfileElement.setAttribute(Attribute.DESCRIPTION.mName, lImporterSampleRecord.mRecordDescription);

				for (Iterator<String> lKeyIterator = lImporterSampleRecord.mProfile.keySet().iterator(); lKeyIterator.hasNext(); )
				{
					String lKey = lKeyIterator.next();

					Element lAttribute = (Element) lProfileElement.appendChild(lReportDocument.createElement(Tag.ATTRIBUTE.mName));
					lAttribute.setAttribute(Attribute.NAME.mName, lKey);
					lAttribute.appendChild(lReportDocument.createTextNode(lImporterSampleRecord.mProfile.get(lKey)));
				}
			}
		}

		// Profiles are written in key order: by table index first, then by profile id.
		if (!mProfilesForAddress.isEmpty())
		{
			Comment lDeliveryProfilesComment = lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.explanationJobDeliveryProfiles", mAddress));
			lRoot.appendChild(lDeliveryProfilesComment);

			Element lDeliveryProfiles = (Element) lRoot.appendChild(lReportDocument.createElement(Tag.JOB_DELIVERY_PROFILES.mName));
			for (Iterator<HashMap<String, String>> lIterator = mProfilesForAddress.values().iterator(); lIterator.hasNext(); )
			{
				HashMap<String, String> lProfile = lIterator.next();

				Element lProfileEl = (Element) lDeliveryProfiles.appendChild(lReportDocument.createElement(Tag.JOB_DELIVERY_PROFILE.mName));
				for (Iterator<String> lIterator2 = lProfile.keySet().iterator(); lIterator2.hasNext(); )
				{
					String lKey = lIterator2.next();

					Element lAttr = (Element) lProfileEl.appendChild(lReportDocument.createElement(Tag.ATTRIBUTE.mName));
					lAttr.setAttribute(Attribute.NAME.mName, lKey);
					lAttr.appendChild(lReportDocument.createTextNode(lProfile.get(lKey)));
				}
			}
		}

		if (!mJobDeliveries.isEmpty())
		{
			Comment lJobDeliveriesComment = lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.explanationJobDeliveries", mAddress));
			lRoot.appendChild(lJobDeliveriesComment);

			Element lJobDeliveries = (Element) lRoot.appendChild(lReportDocument.createElement(Tag.JOB_DELIVERIES.mName));
			// Deliveries are written in send time order, with job id deciding ties. Events are
			// looked up by job id alone, so every delivery of the same job lists the same events.
			for (Iterator<StringLongComparableKey> lIterator = mJobDeliveries.keySet().iterator(); lIterator.hasNext(); )
			{
				StringLongComparableKey lTime = lIterator.next();

				Element lJobDeliveryEl = (Element) lJobDeliveries.appendChild(lReportDocument.createElement(Tag.JOB_DELIVERY.mName));
				JobDelivery lDelivery = mJobDeliveries.get(lTime);
				lJobDeliveryEl.setAttribute(Attribute.SUBJECT.mName, lDelivery.mSubject);
				lJobDeliveryEl.setAttribute(Attribute.DELIVERY_TIME.mName, lDelivery.mDeliveryTime);

				Vector<TrackingEvent> lTrackingEvents = mTrackingEventsForAddressPerJobId.get(lTime.mStringKeyPart);

				if (lTrackingEvents != null)
				{

					for (Iterator<TrackingEvent> lIterator2 = lTrackingEvents.iterator(); lIterator2.hasNext(); )
					{
						TrackingEvent lTrackingEvent = lIterator2.next();

						Element lTrackingEventEl = (Element) lJobDeliveryEl.appendChild(lReportDocument.createElement(Tag.TRACKING_EVENT.mName));
						// The forward summary record has no type and no time, so it gets only the
						// Details attribute holding the count.
						if (lTrackingEvent.mType != null)
						{
							lTrackingEventEl.setAttribute(Attribute.EVENT_TYPE.mName, lTrackingEvent.mType.toString());
						}
						if (lTrackingEvent.mTypeMergeValue != null)
						{
							lTrackingEventEl.setAttribute(Attribute.DETAILS.mName, lTrackingEvent.mTypeMergeValue);
						}
						if (lTrackingEvent.mEventTime != null)
						{
							lTrackingEventEl.setAttribute(Attribute.EVENT_TIME.mName, lTrackingEvent.mEventTime);
						}

						// Text stays null for event types not named in the switch. In that case
						// the element gets attributes but no text node.
						String lTrackingEventText = null;
						if (lTrackingEvent.mType != null)
						{
							switch (lTrackingEvent.mType)
							{
								case CLICK:
									lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.click", lTrackingEvent.mEventTime, lTrackingEvent.mTypeMergeValue);
									break;
								case EMAIL_FORWARD:
									lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.emailForward", lTrackingEvent.mEventTime);
									break;
								case OPEN_UP:
									lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.openUp", lTrackingEvent.mEventTime);
									break;
								case ACTION:
									lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.action", lTrackingEvent.mEventTime, lTrackingEvent.mTypeMergeValue);
									break;
								case UNSUBSCRIBE:
									lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.unsubscribe", lTrackingEvent.mEventTime);
									break;
								case SOCIAL_SHARE:
									lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.sharingClick", lTrackingEvent.mEventTime, lTrackingEvent.mTypeMergeValue);
									break;
							}
						}
						else
						{
							// Only the forward summary record has a null type, so its detail value
							// is the formatted count.
							lTrackingEventText = Util.format(mBundle, "userSettings/emailAddressDataReport.msg.higherLevelForwards", lTrackingEvent.mTypeMergeValue);
						}
						if (lTrackingEventText != null)
						{
							lTrackingEventEl.appendChild(lReportDocument.createTextNode(lTrackingEventText));
						}
					}
				}
			}
		}

		if (!mSuppressionListsContainingAddress.isEmpty())
		{
			Comment lSuppressionListsComment = lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.explanationSuppressionLists", mAddress));

			lRoot.appendChild(lSuppressionListsComment);

			Element lSuppressionListsEl = (Element) lRoot.appendChild(lReportDocument.createElement(Tag.SUPPRESSION_LISTS.mName));
			for (SuppressionList lSuppressionList : mSuppressionListsContainingAddress)
			{
				Element lSuppressionListEl = (Element) lSuppressionListsEl.appendChild(lReportDocument.createElement(Tag.SUPPRESSION_LIST.mName));
				String lDisplayName = lSuppressionList.getName();
				// A list without a name is shown with the localized default suppression list
				// label.
				if (lDisplayName == null)
				{
					lDisplayName = mBundle.getString("hosted/suppressionList.msg.defaultSuppressionList");
				}
				lSuppressionListEl.setAttribute(Attribute.NAME.mName, lDisplayName);
			}
		}

		if (!mListGuardTableData.isEmpty())
		{
			Comment lDataFromListProtectionTableComment = lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.explanationListGuardTableData", mAddress));

			lRoot.appendChild(lDataFromListProtectionTableComment);
			Element lListProtectionDataEl = (Element) lRoot.appendChild(lReportDocument.createElement(Tag.LIST_PROTECTION_DATA.mName));

			// Entries are grouped per scope, but the scopes come from a HashMap in no defined
			// order, and the scope itself is not written.
			for (Vector<Pair<ListGuardTable.Reason, String>> lReasons : mListGuardTableData.values())
			{
				for (Pair<ListGuardTable.Reason, String> lReason : lReasons)
				{
					Node lListProtectionEl = lListProtectionDataEl.appendChild(lReportDocument.createElement(Tag.LIST_PROTECTION.mName));

					if (lReason.mFirst == ListGuardTable.Reason.BOUNCE)
					{
						// The bounce text names the current user's group, or the user name if the
						// user has no group scope, rather than the scope where the bounce was
						// recorded.
						lListProtectionEl.appendChild(lReportDocument.createTextNode(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.reasonBounce", mAddress, mCurrentUser.isGroupScope() ? mCurrentUser.getmGroupName() : mCurrentUser.getmName())));
					}
					else
					{
						lListProtectionEl.appendChild(lReportDocument.createTextNode(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.reasonUnsubscribe", mAddress, lReason.mSecond)));
					}
				}
			}
		}

		// The comment is added after the other sections. When the report is empty, it is the only
		// child of the root.
		if (mReportEmpty)
		{
			lRoot.appendChild(lReportDocument.createComment(Util.format(mBundle, "userSettings/emailAddressDataReport.msg.noData", mAddress)));
		}

		return lReportDocument;
	}

	/**
	 * Identifies a job whose recipients may prevent the report from finding data. Ordering
	 * compares job ids with the shared comparer, so a TreeSet keeps one entry per id.
	 * mIsOngoingAutoRepeat flags a repeated job still on the unhandled list.
	 */
	public static class ZProblematicJobInfo implements Comparable<ZProblematicJobInfo>
	{
		public final String mJobID;
		public final String mJobTitle;
		public final boolean mIsOngoingAutoRepeat;

		public ZProblematicJobInfo(String iJobID, String iJobTitle, boolean iIsOngoingAutoRepeat)
		{
			mJobID = iJobID;
			mJobTitle = iJobTitle;
			mIsOngoingAutoRepeat = iIsOngoingAutoRepeat;
		}

		@Override
		public int compareTo(@NotNull ZProblematicJobInfo o)
		{
			return JobIdComparer.compareTo(mJobID, o.mJobID, false);
		}
	}

	/**
	 * Should only be called if the report is empty.
	 * It will list the jobs that need to be fixed per user rights to enable the report to produce results.
	 *
	 * @return collection of job id's - null for no problematic jobs found or if the report is not empty
	 * @throws InternalServerException in case of db problems
	 */
	public Collection<ZProblematicJobInfo> getProblematicJobs() throws InternalServerException
	{
		// Returns null both when data was found and before execute() has run, because the flag is
		// false in both cases.
		if (!mReportEmpty)
		{
			return null;
		}

		// New jobs are visited first, then unhandled jobs. Admins see all jobs regardless of
		// rights, and other users only the jobs their rights filter allows.
		IteratorChain lJobIDIterator = new IteratorChain();

		if (mCurrentUser.isAdmin())
		{
			lJobIDIterator.addToChain(JobCache.getNewJobs(null, new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS)));
		}
		else
		{
			lJobIDIterator.addToChain(JobCache.getNewJobs(null, ZCacheScopeFilterSettings.createForUser(mCurrentUser)));
		}

		if (mCurrentUser.isAdmin())
		{
			lJobIDIterator.addToChain(JobCache.getUnhandledJobs(null, new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS)));
		}
		else
		{
			lJobIDIterator.addToChain(JobCache.getUnhandledJobs(null, ZCacheScopeFilterSettings.createForUser(mCurrentUser)));
		}

		TreeSet<ZProblematicJobInfo> lProblematicJobIDs = new TreeSet<>();

		try (Connection lConnection = LUIMain.getMainDBConnection())
		{
			while (lJobIDIterator.hasNext())
			{
				String lJobID = (String) lJobIDIterator.next();

				MailJobSummary lSummary = LUIMain.getJobCache().getJobSummary(lJobID, lConnection);
				// A job without a summary has a null type and matches neither branch below, so it
				// is skipped.
				RecipientsType lRecipientsType = lSummary == null ? null : lSummary.getmRecipientsType();

				if (lRecipientsType == RecipientsType.AB_VARIANT_RECIPIENTS)
				{
					// For an AB variant, the parent split job decides: it counts as problematic
					// only once the split is completed and its final recipients count is above
					// zero.
					String lSplitJobID = ABSplitJob.getParentABSplitJobID(lJobID);
					ABSplitJob lSplitJob = LUIMain.getJobCache().getABSplitJob(lSplitJobID);

					ABSplitRecipientsBase lRecipients = lSplitJob == null ? null : lSplitJob.getmRecipients();

					if (lSplitJob != null && lSplitJob.isSplitCompleted() && lRecipients instanceof ABSplitRecipients && (((ABSplitRecipients) lRecipients).getFinalRecipientsCount()) > 0)
					{
						/*
						AB Variant job is problematic!
						 */
						lProblematicJobIDs.add(new ZProblematicJobInfo(lJobID, lSummary.getmTitle(), false));
					}
				}
				else if (lRecipientsType == RecipientsType.LUI_DB || lRecipientsType == RecipientsType.CSV)
				{
					MailJob lJob = LUIMain.getJobCache().getJob(lJobID);
					RecipientsBase lRecipients = lJob == null ? null : lJob.getmRecipients();

					// Database and CSV jobs count only when their recipients are complete and are
					// not resolved just in time.
					if (lRecipients instanceof Recipients
							&& !(((Recipients) lRecipients).getmSource().isJustInTime())
							&& lRecipients.ismComplete())
					{
						/*
						Recipients might not be available anymore for reference
						 */
						lProblematicJobIDs.add(new ZProblematicJobInfo(lJobID, lSummary.getmTitle(), lJob.getmState().mMatchingJobList == JobListType.UNHANDLED && lJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.REPEATED));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to determine list of problematic jobs", e);
		}

		// An empty result is returned as null, so callers must treat null as "no problematic
		// jobs".
		return lProblematicJobIDs.isEmpty() ? null : lProblematicJobIDs;
	}

	/**
	 * @return {@code true} if the report is empty ({@code false} before {@link #execute()} has been called.
	 */
	public boolean isReportEmpty()
	{
		// Reads the flag set by execute(). It does not recompute anything from the collections.
		return mReportEmpty;
	}
}
