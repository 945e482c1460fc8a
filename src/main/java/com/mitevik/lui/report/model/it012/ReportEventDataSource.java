/*
 * Describes one report data source as a filter over tracked events: seven flags choose the event
 * types (open-up, click, action, forward-to-friend, share-icon click, subscribe, unsubscribe), and
 * arrays narrow some of them to chosen links, media or action IDs, on top of the job variants held
 * by the superclass in mSelectedVariants. The copy constructors duplicate non-empty arrays, while
 * the field-by-field constructors keep the caller's arrays. removeJobRef drops a job and
 * re-derives the click link refs from the database, throwing when no job or no event type is left.
 * getDisplayInfo combines a jobs query, the selected jobs' link and media info and the user's
 * action tags into HTML fragments for the data source pane. isUseEventsOfType maps an EventType to
 * its flag, and most accessors synchronize on the instance.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobListOrderBy;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.report.action.DataSourceDefinitionJobsUpdateAjaxAction;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * IT012 - a ReportDataSource whose events are defined by marketing activity events
 */
public class ReportEventDataSource extends ReportDataSource
{
	/**
	 * Fixes the serialized form; readObject below supplies a default for mDevicesToInclude when a
	 * stored object lacks it.
	 */
	private static final long serialVersionUID = 4637856892463542306L;

	/**
	 * Class.toString yields "class " followed by the fully qualified name, so NAME is that string;
	 * the annotation silences the warning about hiding a field of the same name in the superclass.
	 */
	@SuppressWarnings("hiding")
	public static final String NAME =  ReportEventDataSource.class.toString ();

	private boolean mUseOpenUpEvents;
	private ZSocialMediaRefs[] mOpenUpMediaRefs;  // only if mUseOpenUpEvents

	private boolean mUseClickEvents; 
	/**
	 * Rebuilt by removeJobRef as ascending distinct refs; null here together with mUseClickEvents
	 * makes getDisplayInfo show the all-links message.
	 */
	private int[] mURLRefs;  // only if mUseClickEvents
	
	private boolean mUseActionEvents;
	/**
	 * Matched against the IDs of the user's action tags in getDisplayInfo; null or no match shows
	 * the all-actions label.
	 */
	private int[] mActionIDs;

	private boolean mUseForwardToFriendEvents;

	private boolean mUseShareIconClickEvents;
	private int[] mShareIconClickMediaRefs;  // only if mUseShareIconClickEvents

	private boolean mUseSubscribeEvents;
	private ZSocialMediaRefs[] mSubscribeMediaRefs; // only if mUseSubscribeEvents
	
	private boolean mUseUnsubscribeEvents;

	private TrackedLinkLocationType mLinkLocation;    // only if mUseClickEvents

	private boolean mIncludeAllForwardLevels;
	/**
	 * Drives the device line in getDisplayInfo; readObject turns a missing value into IGNORE.
	 */
	private EventDeviceType mDevicesToInclude;
	
	public ReportEventDataSource ()
	{
		super ();
	}
	
	/**
	 * instantiate a copy of the given ReportEventDataSource.
	 * Non-empty arrays are copied; other referenced objects are shared with the source.
	 * @param source
	 */
	public ReportEventDataSource (ReportEventDataSource source)
	{
		this (source.getmID (), source.getmName (), source);
	}
	
	/**
	 * instantiate a copy of the given ReportEventDataSource, but with the given new name and no ID.
	 * Non-empty arrays are copied; other referenced objects are shared with the source.
	 * @param newName
	 * @param source
	 */
	public ReportEventDataSource (String newName, ReportEventDataSource source)
	{
		this (null, newName, source);
	}
	
	/**
	 * instantiate a copy of the given ReportEventDataSource.
	 * Non-empty arrays are copied; other referenced objects are shared with the source.
	 * @param newID (may be null)
	 * @param newName
	 * @param source
	 */
	private ReportEventDataSource (String newID, String newName, ReportEventDataSource source)
	{
		// The superclass copies its own state (ID, name and whatever else it keeps); only the
		// fields of this class are handled below.
		super (newID, newName, source);
		
		// And our own stuff....
		
		this.mUseOpenUpEvents = source.mUseOpenUpEvents; 
		// A null or empty source array leaves this field null in the copy, since it starts at its
		// default and is only assigned here.
		if ((source.mOpenUpMediaRefs != null) && (source.mOpenUpMediaRefs.length > 0))
			this.mOpenUpMediaRefs = Arrays.copyOf (source.mOpenUpMediaRefs, source.mOpenUpMediaRefs.length);
		
		this.mUseClickEvents = source.mUseClickEvents;
		this.mLinkLocation = source.mLinkLocation;
		// Copied element by element into a new array, so later rebuilding of the source's mURLRefs
		// in removeJobRef does not touch this copy.
		if ((source.mURLRefs != null) && (source.mURLRefs.length > 0))
		{
			this.mURLRefs = new int [source.mURLRefs.length];
			System.arraycopy (source.mURLRefs, 0, this.mURLRefs, 0, this.mURLRefs.length);
		}
		
		this.mUseActionEvents = source.mUseActionEvents;
		if ((source.mActionIDs != null) && (source.mActionIDs.length > 0))
		{
			this.mActionIDs = new int [source.mActionIDs.length];
			System.arraycopy (source.mActionIDs, 0, this.mActionIDs, 0, this.mActionIDs.length);
		}

		this.mUseForwardToFriendEvents = source.mUseForwardToFriendEvents;
		this.mUseShareIconClickEvents = source.mUseShareIconClickEvents;
		if ((source.mShareIconClickMediaRefs != null) && (source.mShareIconClickMediaRefs.length > 0))
			this.mShareIconClickMediaRefs = Arrays.copyOf (source.mShareIconClickMediaRefs, source.mShareIconClickMediaRefs.length);
		
		this.mUseSubscribeEvents = source.mUseSubscribeEvents;
		if ((source.mSubscribeMediaRefs != null) && (source.mSubscribeMediaRefs.length > 0))
			this.mSubscribeMediaRefs = Arrays.copyOf (source.mSubscribeMediaRefs, source.mSubscribeMediaRefs.length);
		
		this.mUseUnsubscribeEvents = source.mUseUnsubscribeEvents; 

		this.mIncludeAllForwardLevels = source.mIncludeAllForwardLevels;
		// Enum values are shared as they are, which is enough because enum constants are single
		// instances.
		this.mDevicesToInclude = source.mDevicesToInclude;
	}

	/**
	 * instantiate a ReportEventDataSource
	 * @param dataSourceID
	 * @param dataSourceName
	 * @param color
	 * @param useOpenUpEvents
	 * @param useClickEvents
	 * @param useActionEvents
	 * @param useForwardToFriendEvents
	 * @param useShareIconClickEvents
	 * @param useSubscribeEvents
	 * @param useUnsubscribeEvents
	 * @param selectedVariants
	 * @param selectedLinkRefs
	 * @param selectedActionRefs
	 * @param openUpMediaRefs
	 * @param shareIconClickMediaRefs
	 * @param subscribeMediaRefs
	 * @param linkLocation
	 * @param includeAllForwardLevels
	 * @param devicesToInclude
	 */
	public ReportEventDataSource (
			String dataSourceID, String dataSourceName, Color color,
			boolean useOpenUpEvents, boolean useClickEvents, boolean useActionEvents, boolean useForwardToFriendEvents,
			boolean useShareIconClickEvents, boolean useSubscribeEvents, boolean useUnsubscribeEvents,
			HashMap <Integer, int[]> selectedVariants,
			int[] selectedLinkRefs, int[] selectedActionRefs,
			ZSocialMediaRefs[] openUpMediaRefs,
			int[] shareIconClickMediaRefs, ZSocialMediaRefs[] subscribeMediaRefs,
			TrackedLinkLocationType linkLocation, boolean includeAllForwardLevels, EventDeviceType devicesToInclude)
	{
		// Arrays are stored as passed, not copied, so the caller and this data source hold the
		// same array objects.
		super (dataSourceID, dataSourceName, color, selectedVariants);
		this.mUseOpenUpEvents = useOpenUpEvents;
		this.mOpenUpMediaRefs = openUpMediaRefs;
		this.mUseClickEvents = useClickEvents;
		this.mURLRefs = selectedLinkRefs;
		this.mLinkLocation = linkLocation;
		this.mUseActionEvents = useActionEvents;
		this.mActionIDs = selectedActionRefs;
		this.mUseForwardToFriendEvents = useForwardToFriendEvents;
		this.mUseShareIconClickEvents = useShareIconClickEvents;
		this.mShareIconClickMediaRefs = shareIconClickMediaRefs;
		this.mUseSubscribeEvents = useSubscribeEvents;
		this.mSubscribeMediaRefs = subscribeMediaRefs;
		this.mUseUnsubscribeEvents = useUnsubscribeEvents;
		this.mIncludeAllForwardLevels = includeAllForwardLevels;
		this.mDevicesToInclude = devicesToInclude;
	}

	/**
	 * instantiate a ReportEventDataSource without providing an ID
	 * @param dataSourceName
	 * @param color
	 * @param useOpenUpEvents
	 * @param useClickEvents
	 * @param useActionEvents
	 * @param useForwardToFriendEvents
	 * @param useShareIconClickEvents
	 * @param useSubscribeEvents
	 * @param useUnsubscribeEvents
	 * @param selectedVariants
	 * @param selectedLinkRefs
	 * @param selectedActionRefs
	 * @param openUpMediaRefs
	 * @param shareIconClickMediaRefs
	 * @param subscribeMediaRefs
	 * @param linkLocation
	 * @param includeAllForwardLevels
	 * @param devicesToInclude
	 */
	public ReportEventDataSource (
			String dataSourceName, Color color,
			boolean useOpenUpEvents, boolean useClickEvents, boolean useActionEvents, boolean useForwardToFriendEvents,
			boolean useShareIconClickEvents, boolean useSubscribeEvents, boolean useUnsubscribeEvents,
			HashMap <Integer, int[]> selectedVariants,
			int[] selectedLinkRefs, int[] selectedActionRefs,
			ZSocialMediaRefs[] openUpMediaRefs,
			int[] shareIconClickMediaRefs, ZSocialMediaRefs[] subscribeMediaRefs,
			TrackedLinkLocationType linkLocation, boolean includeAllForwardLevels, EventDeviceType devicesToInclude)
	{
		// Passing null as the ID gives a data source without an identity, the same state the
		// (newName, source) copy constructor produces.
		this (null, dataSourceName, color,
				useOpenUpEvents, useClickEvents, useActionEvents, useForwardToFriendEvents,
				useShareIconClickEvents, useSubscribeEvents, useUnsubscribeEvents,
				selectedVariants,
				selectedLinkRefs, selectedActionRefs,
				openUpMediaRefs,
				shareIconClickMediaRefs, subscribeMediaRefs,
				linkLocation, includeAllForwardLevels, devicesToInclude);
	}

	/**
	 * Synchronized so the remove, the rebuild of mURLRefs and the final validity check run as one
	 * step against other synchronized accessors of this instance.
	 */
	public synchronized void removeJobRef(int jobRef) throws DataSourceInvalidAfterJobRefRemovedException, InternalServerException {
		
		// Returning early also skips the validity check, so removing an absent ref never throws,
		// even when the source is already empty.
		if (!mSelectedVariants.containsKey (jobRef))
			return;  // avoid unneeded work if this job ref has already been removed
		
		// Step 1: Remove the jobRef.
		//
		mSelectedVariants.remove (jobRef);	
		
		// When the last job was removed there is nothing to query; control falls straight to the
		// final check, which then throws.
		if (!mSelectedVariants.isEmpty ())
		{
			// Step 2: If click events are used, rebuild mURLRefs from the URL refs of the remaining jobs.
			//              If no URL refs remain, stop using click events.
			String refList = Util.collectionToSeparatedList (mSelectedVariants.keySet (), ",");

			// Only the click filter depends on the jobs' links; other media and action arrays are
			// left as they are.
			if (mUseClickEvents)
			{
				// A TreeSet removes duplicates across jobs and iterates in ascending order, which
				// fixes the order of the rebuilt array.
				TreeSet <Integer> urlRefSet = new TreeSet <Integer> ();
				
				int ref;
				int count;
				
				try
				{
					Connection sqlConnection = LUIMain.getMainDBConnection ();
					
					try
					{
						// The remaining job refs, joined with commas, go inside the in (...) list;
						// for remaining jobs 5 and 9 the condition is job_ref in (5,9).
						String sql
								= "select distinct url_ref from " + JobURLMapTable.name ()
								+ " where job_ref in (" + refList + ")";
						
						PreparedStatement stmt = sqlConnection.prepareStatement (sql);
						
						try
						{
							ResultSet rs = stmt.executeQuery ();
							
							while (rs.next ())
								urlRefSet.add (rs.getInt (1));
						}
						finally
						{
							stmt.close ();  // implicitly closes the result set as well
						}
					}
					finally
					{
						// The connection is closed in its own finally so it is released even when
						// preparing or running the statement fails.
						sqlConnection.close ();
					}
				}
				catch (SQLException sqle)
				{
					// SQL failures are wrapped so callers only see InternalServerException;
					// mSelectedVariants has already lost the job ref at this point.
					throw new InternalServerException ("Unable to remove job ref from data source", sqle);
				}
				
				// Example: jobs 5 and 9 map to url refs {12, 3, 12}; the set holds {3, 12}, count
				// is 2 and mURLRefs becomes [3, 12].
				count = urlRefSet.size ();
				
				if (count > 0)
				{
					ref = 0;
					mURLRefs = new int [count];
					for (int urlRef : urlRefSet)
						mURLRefs [ref++] = urlRef;
				}
				else
				{
					// No link is left to filter on, so click events are switched off instead of
					// keeping an empty array, which could make the source invalid below.
					mUseClickEvents = false;
					mURLRefs = null;
				}
			}
		}
		
		// The data source is invalid if it has no jobs left, or if none of the checked event types are used.
		
		if ((!mUseOpenUpEvents && !mUseClickEvents && !mUseShareIconClickEvents && !mUseForwardToFriendEvents
				&& !mUseSubscribeEvents && !mUseUnsubscribeEvents && !mUseActionEvents)
				|| mSelectedVariants.isEmpty ())
			throw new DataSourceInvalidAfterJobRefRemovedException ();
	}
	
	/**
	 * Changes the superclass's name field under this instance's lock, like the other mutators
	 * here.
	 */
	public synchronized void rename (String newName)
	{
		this.mName = newName;
	}
	
	public synchronized void changeColor (Color newColor)
	{
		this.mColor = newColor;
	}

	/**
	 * Builds five HTML fragments in turn: job titles from the database, click and share details,
	 * open-up media, subscribe media and actions. Each database or object-store failure is
	 * rethrown as InternalServerException, so no partial result is returned.
	 */
	public synchronized ZDataSourceDisplayInfo getDisplayInfo (User user, boolean includeLastJobDate,
			HttpSession session, ResourceBundle resourceBundle)
			throws InternalServerException
	{
		// The condition limiting the query to the selected jobs and variants is built by the
		// superclass from these two qualified column names and is appended to the SQL as it is.
		String jobRefSQLFragment =
				getVariantConditionsForMultipleVariants (
					"jobs." + JobsTable.Col.REF.name (), "jobs." + JobsTable.Col.CONTENT_VARIANT_REF.name ());
		
		// Snapshots of the filter arrays taken once, so all later checks in this method work on
		// the same references.
		int[] clickDetails = getmURLRefs ();
		int[] shareIconClicks = getmShareIconClickMediaRefs ();
		ZSocialMediaRefs[] openUpSelectedMedia = getmOpenUpMediaRefs ();
		ZSocialMediaRefs[] subscribeSelectedMedia = getmSubscribeMediaRefs ();
		
		StringBuilder titlesAndIdsBuf = new StringBuilder ();

		MailJob mailJob = null;
		MailJobVariant mailJobVariant = null;

		JobCache jobCache = LUIMain.getJobCache ();

		String jobID = null;
		int variantRef;
		
		try
		{
			Connection sqlConnection = LUIMain.getMainDBConnection ();
			try
			{
				// The job ID column depends on the session's preference for full job IDs; column 1
				// is the title, 2 the job ID and 3 the content variant ref, as read below.
				String sql =
						"select summaries." +  JobSummariesTable.Col.TITLE + ", jobs." +  (JobListOrderBy.isUserPreferenceShowFullJobID (session) ? JobsTable.Col.FULL_JOB_ID : JobsTable.Col.JOB_ID) + ", jobs." +  JobsTable.Col.CONTENT_VARIANT_REF +
						" from " + JobsTable.name () + " jobs, " + JobSummariesTable.name () + " summaries" +
						" where jobs." + JobsTable.Col.FULL_JOB_ID + " = summaries." + JobSummariesTable.Col.FULL_JOB_ID +
						" and " + jobRefSQLFragment;
				
				PreparedStatement stmt = sqlConnection.prepareStatement (sql);
				
				try
				{
					ResultSet rs = stmt.executeQuery ();
					
					try
					{
						while (rs.next ())
						{
							// Entries are separated by <br/> only between rows, so the first row
							// has no leading break.
							if (!titlesAndIdsBuf.isEmpty ())
								titlesAndIdsBuf.append ("<br/>");

							jobID = rs.getString (2);
							variantRef = rs.getInt (3);
							mailJob = jobCache.getJob (jobID);
							// A job missing from the cache or a variant ref it does not know gives
							// null, and the row falls back to the plain format.
							mailJobVariant = mailJob == null ? null : mailJob.getContentVariants ().getVariant (variantRef);
							// The variant name is added only when the job has more than one
							// content variant; with a single variant "ID: title" is enough.
							if (mailJobVariant != null && mailJob.getContentVariants ().size () > 1)
							{
								String variantName = mailJobVariant.getTitle (user, resourceBundle);
								// Job ID, title and variant name are each HTML-encoded; only the
								// separators ": ", " (" and ")" are literal.
								titlesAndIdsBuf.append (Util.encodeHTMLString (jobID)).append (": ").append (Util.encodeHTMLString (rs.getString (1))).append (" (").append (Util.encodeHTMLString (variantName)).append (')');
							}
							else
							{
								titlesAndIdsBuf.append (Util.encodeHTMLString (jobID)).append (": ").append (Util.encodeHTMLString (rs.getString (1)));
							}
						}
					}
					finally
					{
						rs.close ();
					}
				}
				finally
				{
					stmt.close ();
				}
			}
			finally
			{
				sqlConnection.close ();
			}
		}
		catch(SQLException sqle)
		{
			throw new InternalServerException ("Unable to populate jobs list for data source pane", sqle);
		}

		StringBuilder clicksBuf = new StringBuilder ();
		// Provides the URL infos and media refs of the currently selected variants, which the
		// stored refs are matched against below.
		DataSourceDefinitionJobsUpdateAjaxAction.ZSelectedJobsInfo selectedJobsInfo =
				DataSourceDefinitionJobsUpdateAjaxAction.getSelectedJobsInfo (
					getmSelectedVariants (), includeLastJobDate, user, resourceBundle, ViewMailJobVariantInfo.get (session));
		
		String urlDisplayText;
		String urlName;
		String urlAlias;

		if (clickDetails != null)
		{
			// The outer loop runs over the jobs' URL infos, so listed links follow that order, and
			// refs in clickDetails that no selected job has are not shown.
			for (DataSourceDefinitionJobsUpdateAjaxAction.UrlInfo urlInfo : selectedJobsInfo.mUrlInfos)
			{
				for (int urlRef : clickDetails)
				{
					if (urlRef == urlInfo.ref ())
					{
						if (!clicksBuf.isEmpty ())
							clicksBuf.append ("<br/>");
						
						urlDisplayText = urlInfo.displayText ();
						StringBuilder fullName = new StringBuilder ();
						urlAlias = urlInfo.alias ();
						if (urlAlias != null && !urlAlias.isEmpty ())
							fullName.append (urlAlias).append (" - ");
						urlName = urlInfo.name ();
						fullName.append (urlName);
						// The label is the alias followed by the name, for example alias "Promo"
						// and name "Spring sale" give "Promo - Spring sale"; without an alias it
						// is just the name.
						clicksBuf.append (Util.format (resourceBundle.getString ("explorer/reports/reportDataSourcePane.msg.trackedLinkClick"), TrackedLink.getURLInfoWithLinkText (urlDisplayText, fullName.toString ())));
						// Stops at the first match so each URL info is listed at most once.
						break;
					}
				}
			}
		}
		// A null filter with click events on means every link counts. In any other case " - " is
		// appended, so the device text always follows a separator, even when no link line was
		// written.
		if(clickDetails == null && ismUseClickEvents())
			clicksBuf.append(resourceBundle.getString("explorer/reports/reportDataSourcePane.msg.allLinks")).append("<br/>");
		else
			clicksBuf.append(" - ");

		// Exactly one device message is added for IGNORE, OTHER or MOBILE; any other value adds
		// nothing.
		switch(mDevicesToInclude){
			case IGNORE:
				clicksBuf.append(resourceBundle.getString("reports/dataSourceDefinition.msg.fromAllDevices"));
				break;
			case OTHER:
				clicksBuf.append(resourceBundle.getString("reports/dataSourceDefinition.msg.onlyOther"));
				break;
			case MOBILE:
				clicksBuf.append(resourceBundle.getString("reports/dataSourceDefinition.msg.onlyMobile"));
				break;
			default:
				break;
		}

		// Remembers the length before the share-icon lines so the check below can tell whether any
		// medium line was added.
		int detailsPos = clicksBuf.length ();
		if (shareIconClicks != null)
		{
			for (String mediumName : selectedJobsInfo.mMediaRefs.getSharingMediaNames ())
			{
				Integer singleMediumID = selectedJobsInfo.mMediaRefs.getSharingMediaRef (mediumName);

				for (int mediumID : shareIconClicks)
				{
					// The Integer from the media info is compared by value with the boxed int, not
					// by identity.
					if (singleMediumID.equals (mediumID))
					{
						clicksBuf.append ("<br/>");
						clicksBuf.append (Util.format (resourceBundle.getString ("explorer/reports/reportDataSourcePane.msg.sharingClicksForMedia"), Util.encodeHTMLString (mediumName)));
						break;
					}
				}
			}
		}
		// Share-icon events with no listed medium, because no refs are stored or none match the
		// jobs' media, fall back to the all-sharing-media message.
		if (ismUseShareIconClickEvents () && clicksBuf.length () == detailsPos)
		{
			clicksBuf.append ("<br/>");
			clicksBuf.append (resourceBundle.getString ("explorer/reports/reportDataSourcePane.msg.allSocialSharingMedia"));
		}

		StringBuilder openUpsBuf = new StringBuilder ();
		if (openUpSelectedMedia != null)
		{
			ZSocialMediaRefs selectedRefs;
			
			for (String mediumName : selectedJobsInfo.mMediaRefs.getOpenUpMediaNames ())
			{
				selectedRefs = selectedJobsInfo.mMediaRefs.getOpenUpMediaRef (mediumName);

				for (ZSocialMediaRefs refs : openUpSelectedMedia)
				{
					// A stored entry matches a medium when that medium's refs contain the entry's
					// first known ref.
					if (selectedRefs.containsRef (refs.getFirstKnownRef ()))
					{
						if (!openUpsBuf.isEmpty ())
							openUpsBuf.append ("<br/>");
						openUpsBuf.append (Util.format (resourceBundle.getString ("explorer/reports/reportDataSourcePane.label.openUpsVia"), Util.encodeHTMLString (mediumName)));
						break;
					}
				}
			}
		}
		// When open-up events are used and nothing matched, a null selection means every medium is
		// included; a stored selection with no match gets the disabledMedia message instead.
		if (ismUseOpenUpEvents () && openUpsBuf.isEmpty ())
		{
			if (openUpSelectedMedia == null)
				openUpsBuf.append (resourceBundle.getString ("explorer/reports/reportDataSourcePane.msg.allOpenUpMedia"));
			else
				openUpsBuf.append (resourceBundle.getString ("explorer/reports/reportDataSourcePane.msg.disabledMedia"));
		}
		
		// Unlike the other sections, subscribes have no fallback text, so this fragment stays
		// empty when nothing matches.
		StringBuilder subscribesBuf = new StringBuilder ();
		if (subscribeSelectedMedia != null)
		{
			ZSocialMediaRefs selectedRefs;
			
			for (String mediumName : selectedJobsInfo.mMediaRefs.getSubscribeMediaNames ())
			{
				selectedRefs = selectedJobsInfo.mMediaRefs.getSubscribeMediaRef (mediumName);

				for (ZSocialMediaRefs refs : subscribeSelectedMedia)
				{
					if (selectedRefs.containsRef (refs.getFirstKnownRef ()))
					{
						if (!subscribesBuf.isEmpty ())
							subscribesBuf.append ("<br/>");
						subscribesBuf.append (Util.format (resourceBundle.getString ("explorer/reports/reportDataSourcePane.msg.newSubscribersViaMedia"), Util.encodeHTMLString (mediumName)));
						break;
					}
				}
			}
		}
		

		int[] userDefinedActionsRefs = getmActionIDs ();
		ActionTrackingSettings actionTrackingSettings = null;
		try
		{
			// Object-store errors while loading the user's action tags are wrapped like the SQL
			// errors above.
			actionTrackingSettings = ActionTrackingSettings.get (user);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException ("Unable to prepare data source display info", e);
		}

		Iterator <ActionTrackingTag> actionTagIter = actionTrackingSettings.getActionTags ();
		ActionTrackingTag actionTag = null;
		StringBuilder actionsBuf = new StringBuilder ();
		// Iterates the user's tags, not mActionIDs, so actions are listed in the settings' order
		// and stored IDs without a tag are omitted.
		while (actionTagIter.hasNext ())
		{
			actionTag = actionTagIter.next ();
			if (userDefinedActionsRefs != null)
			{
				for (int id : userDefinedActionsRefs)
				{
					if (id == actionTag.getmID ())
					{
						if (!actionsBuf.isEmpty ())
							actionsBuf.append ("<br/>");
						// Each line is the encoded tag name followed by its ID text in
						// parentheses.
						actionsBuf.append (Util.encodeHTMLString (actionTag.getmName ())).append (" (").append (actionTag.getIDAsText ()).append (')');
						break;
					} 
				}
			}
		}
		// Empty covers three cases: no stored IDs, no tag matching them, or no tags at all; each
		// shows the all-actions label, whether or not action events are used.
		if (actionsBuf.isEmpty ())
		{
			actionsBuf.append (resourceBundle.getString ("explorer/reports/reportDataSourcePane.label.allActions"));
		}
		
		
		return new ZDataSourceDisplayInfo (
				titlesAndIdsBuf.toString (), 
				clicksBuf.toString (), 
				openUpsBuf.toString (), 
				subscribesBuf.toString (), 
				actionsBuf.toString ());
	}

	/**
	 * Read-only holder of the five HTML fragments built by getDisplayInfo, in the order of its
	 * constructor arguments.
	 */
	public static class ZDataSourceDisplayInfo
	{
		public final String mTitlesAndIdsOfSelectedJobs;
		public final String mDetailsOfClicks;
		public final String mDetailsOfSelectedOpenUpMediaRefs;
		public final String mDetailsOfSelectedSubscribeMediaRefs;
		public final String mDetailsOfSelectedActions;
		
		public ZDataSourceDisplayInfo (
				String titlesAndIdsOfSelectedJobs, 
				String detailsOfClicks, 
				String detailsOfSelectedOpenUpMediaRefs, 
				String detailsOfSelectedSubscribeMediaRefs,
				String detailsOfActions)
		{
			this.mTitlesAndIdsOfSelectedJobs = titlesAndIdsOfSelectedJobs;
			this.mDetailsOfClicks = detailsOfClicks;
			this.mDetailsOfSelectedOpenUpMediaRefs = detailsOfSelectedOpenUpMediaRefs;
			this.mDetailsOfSelectedSubscribeMediaRefs = detailsOfSelectedSubscribeMediaRefs;
			this.mDetailsOfSelectedActions = detailsOfActions;
		}
	}

	/**
	 * Do some default assignments for data read from an older object store into
	 * the object
	 * @param in
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private synchronized void readObject (ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		// Reads all serialized fields first; the defaults below only patch values absent from
		// older stored objects.
		in.defaultReadObject ();

		// Objects stored without this field would leave it null, which the device switch in
		// getDisplayInfo cannot handle, so IGNORE is filled in.
		if(mDevicesToInclude == null)
			mDevicesToInclude = EventDeviceType.IGNORE;
		
	}

	public synchronized boolean ismUseOpenUpEvents ()
	{
		return mUseOpenUpEvents;
	}

	private synchronized void setmUseOpenUpEvents (boolean mUseOpenUpEvents)
	{
		this.mUseOpenUpEvents = mUseOpenUpEvents;
	}

	public synchronized ZSocialMediaRefs[] getmOpenUpMediaRefs ()
	{
		return mOpenUpMediaRefs;
	}

	private synchronized void setmOpenUpMediaRefs (ZSocialMediaRefs[] mOpenUpMediaRefs)
	{
		this.mOpenUpMediaRefs = mOpenUpMediaRefs;
	}

	public synchronized boolean ismUseClickEvents ()
	{
		return mUseClickEvents;
	}

	private synchronized void setmUseClickEvents (boolean mUseClickEvents)
	{
		this.mUseClickEvents = mUseClickEvents;
	}

	public synchronized int[] getmURLRefs ()
	{
		return mURLRefs;
	}

	private synchronized void setmURLRefs (int[] mURLRefs)
	{
		this.mURLRefs = mURLRefs;
	}

	public synchronized TrackedLinkLocationType getmLinkLocation ()
	{
		return mLinkLocation;
	}

	private synchronized void setmLinkLocation (TrackedLinkLocationType mLinkLocation)
	{
		this.mLinkLocation = mLinkLocation;
	}

	public synchronized boolean ismUseActionEvents ()
	{
		return mUseActionEvents;
	}

	private synchronized void setmUseActionEvents (boolean mUseActionEvents)
	{
		this.mUseActionEvents = mUseActionEvents;
	}

	public synchronized int[] getmActionIDs ()
	{
		return mActionIDs;
	}

	private synchronized void setmActionIDs (int[] mActionIDs)
	{
		this.mActionIDs = mActionIDs;
	}

	public synchronized boolean ismUseForwardToFriendEvents ()
	{
		return mUseForwardToFriendEvents;
	}

	private synchronized void setmUseForwardToFriendEvents (boolean mUseForwardToFriendEvents)
	{
		this.mUseForwardToFriendEvents = mUseForwardToFriendEvents;
	}

	public synchronized boolean ismUseShareIconClickEvents ()
	{
		return mUseShareIconClickEvents;
	}

	private synchronized void setmUseShareIconClickEvents (boolean mUseShareIconClickEvents)
	{
		this.mUseShareIconClickEvents = mUseShareIconClickEvents;
	}

	public synchronized int[] getmShareIconClickMediaRefs ()
	{
		return mShareIconClickMediaRefs;
	}

	private synchronized void setmShareIconClickMediaRefs (int[] mShareIconClickMediaRefs)
	{
		this.mShareIconClickMediaRefs = mShareIconClickMediaRefs;
	}

	public synchronized boolean ismUseSubscribeEvents ()
	{
		return mUseSubscribeEvents;
	}

	private synchronized void setmUseSubscribeEvents (boolean mUseSubscribeEvents)
	{
		this.mUseSubscribeEvents = mUseSubscribeEvents;
	}

	public synchronized ZSocialMediaRefs[] getmSubscribeMediaRefs ()
	{
		return mSubscribeMediaRefs;
	}

	private synchronized void setmSubscribeMediaRefs (ZSocialMediaRefs[] mSubscribeMediaRefs)
	{
		this.mSubscribeMediaRefs = mSubscribeMediaRefs;
	}

	public synchronized boolean ismUseUnsubscribeEvents ()
	{
		return mUseUnsubscribeEvents;
	}

	private synchronized void setmUseUnsubscribeEvents (boolean mUseUnsubscribeEvents)
	{
		this.mUseUnsubscribeEvents = mUseUnsubscribeEvents;
	}

	public synchronized boolean ismIncludeAllForwardLevels ()
	{
		return mIncludeAllForwardLevels;
	}

	private synchronized void setmIncludeAllForwardLevels (boolean mIncludeAllForwardLevels)
	{
		this.mIncludeAllForwardLevels = mIncludeAllForwardLevels;
	}

	public EventDeviceType getmDevicesToInclude()
	{
		return mDevicesToInclude;
	}
	public void setmDevicesToInclude(EventDeviceType mDevicesToInclude)
	{
		this.mDevicesToInclude = mDevicesToInclude;
	}

	/**
	 * Maps each event type to the flag that enables it; ACTION, CLICK, EMAIL_FORWARD, OPEN_UP,
	 * SOCIAL_SHARE, SOCIAL_SUBSCRIBE and UNSUBSCRIBE are handled.
	 */
	public synchronized boolean isUseEventsOfType (EventType eventType)
	{
		boolean result;
		
		switch (eventType)
		{
			case ACTION: result = ismUseActionEvents (); break;
			case CLICK: result = ismUseClickEvents (); break;
			case EMAIL_FORWARD: result = ismUseForwardToFriendEvents (); break;
			case OPEN_UP: result = ismUseOpenUpEvents (); break;
			case SOCIAL_SHARE: result = ismUseShareIconClickEvents (); break;
			case SOCIAL_SUBSCRIBE: result = ismUseSubscribeEvents (); break;
			case UNSUBSCRIBE: result = ismUseUnsubscribeEvents (); break;
			// Any other EventType constant raises IncompatibleClassChangeError instead of
			// returning a flag.
			default: throw new IncompatibleClassChangeError ();
		}
		return result;
	}
	
	@Override
	public boolean equals (Object obj)
	{
		// Arrays are compared by content with Arrays.equals, and link location by identity, which
		// works for enum constants; mIncludeAllForwardLevels and mDevicesToInclude are not part of
		// the comparison.
		if (obj instanceof ReportEventDataSource)
		{
			ReportEventDataSource refds = (ReportEventDataSource) obj;  // just to avoid constant type casting...
			
			return (super.equals (obj)
					&& (refds.mUseClickEvents == this.mUseClickEvents)
					&& (refds.mUseOpenUpEvents == this.mUseOpenUpEvents)
					&& (refds.mUseShareIconClickEvents == this.mUseShareIconClickEvents)
					&& (refds.mUseForwardToFriendEvents == this.mUseForwardToFriendEvents)
					&& (refds.mUseSubscribeEvents == this.mUseSubscribeEvents)
					&& (refds.mUseUnsubscribeEvents == this.mUseUnsubscribeEvents)
					&& (refds.mUseActionEvents == this.mUseActionEvents)
					&& (refds.mLinkLocation == this.mLinkLocation)
					&& Arrays.equals (refds.mOpenUpMediaRefs, this.mOpenUpMediaRefs)
					&& Arrays.equals (refds.mURLRefs, this.mURLRefs)
					&& Arrays.equals (refds.mShareIconClickMediaRefs, this.mShareIconClickMediaRefs)
					&& Arrays.equals (refds.mSubscribeMediaRefs, this.mSubscribeMediaRefs)
					&& Arrays.equals (refds.mActionIDs, this.mActionIDs));
		}
		
		return false;
	}

	/**
	 * A shared instance made with the no-argument constructor, so every flag of this class is
	 * false and every array is null.
	 */
	public static final ReportEventDataSource EMPTY_SOURCE = new ReportEventDataSource ();
	
}
