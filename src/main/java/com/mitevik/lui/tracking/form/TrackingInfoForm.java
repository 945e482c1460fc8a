package com.mitevik.lui.tracking.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.DropInTrackingType;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZDropInTrackingInfo;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.model.it019.ABSplitDatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.report.model.ZLinkInfo;

import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Class that holds tracking information inside Job's user session
 */
@SuppressWarnings("serial")
public class TrackingInfoForm
				extends WizardForm
				implements HttpSessionBindingListener {

	public final static String NAME = "trackingInfoForm";

	@Override
	public String getFormName() {
		return NAME;
	}
	
	// Displays if tracking was finally defined
	private boolean mTrackingDefined;

	// Wether tracking is ON or OFF (recipient actions are tracked or not). 
	// if this mode is true, then the info below is relevant
	private TrackingMode mTrackingMode;

	private TrackingType mType;
	private String mTypeText;
	private boolean mOpenUpTracking;

	private Vector<String> mAnonymousColumnList = new Vector<String>();
	private String mAnonymousColumnString = "";

	// Attribute to keep the recipients info inside the tracking wizard
	private RecipientsForm mRecipientsInfo;

	// These timestamps hold the last model's timestamps, so they can be 
	// compared later to the timestamps of the model
	private long mTypeDetailsTimestamp;
	private long mDetailsTimestamp;

	// The sets keep actual information as obtained from the registry and 
	// Recipients Form classes
	private TreeSet<TrackingType> mEnabledTrackingTypesInRegistry;
	private TreeSet<TrackingType> mHiddenTrackingTypesInRegistry;
	private TreeSet<TrackingType> mSupportedTrackingTypesInRecips;

	// Showes, if original tracking settings were changed by user or another way
	protected boolean mChanged;

	// Current tab index of the details page
	private int mDetailsPageTabIndex;

	/**
	 * Stores the information about previously obtained user drop-ins
	 */
	private boolean mHasUserDropIns;

	/**
	 * Supplementary fields, used in form elements
	 */
	private boolean mTrackLinksInDropIns;
	private DropInTrackingType mDropInTrackingType;
	private String mDropInTrackingAlias;

	/**
	 * Collection of helper constants which provides an expedient way to 
	 * determine, what kind of hosted recipients was used in the Job, and 
	 * whether its subscribers come from a hosted recipient list
	 */
	private static enum HostedRecipientsSourceType {
		DATASET(false),
		HRL(true),
		JOB_RESPONSE_HRL(true),
		JOB_RESPONSE_DATASET(false);

		/**
		 * True for the hosted recipient list kinds, which decides
		 * ismRecipientsAreHostedRecipientsList.
		 */
		private final boolean mHRLSubscribers;
		private HostedRecipientsSourceType(final boolean hrl) {
			mHRLSubscribers = hrl;
		}
	}

	/**
	 * Service field, used to hold the kind of hosted recipients source of 
	 * this job, or null if the recipients are not hosted recipients
	 */
	private HostedRecipientsSourceType mHostedRecipientsSourceType;

	/**
	 * Holds the resulting Tracking permission status, determined at the last 
	 * user's page choice of recipient source
	 */
	private boolean mPermissionBasedAtSendtime;

	
	/**
	 * Tracking mode as selected on the page
	 */
	private TrackingMode mTrackingMode_Page;
	
	/**
	 * Initialize mTrackingMode_Page field before entering the Advanced 
	 * options page
	 */
	public void initTrackingMode() {
		mTrackingMode_Page = mTrackingMode;
	}

	/**
	 * Applies the tracking mode selected on the page and resets the tracking 
	 * details if the mode has changed
	 * 
	 * @param job
	 * 		Job
	 */
	public void applyTrackingModeAndResetIfNecessary (
					final MailJob job
	) {
		// The page mode must be set first by initTrackingMode or setTrackingMode_Page. If it is
		// null while the current mode is not, mTrackingMode becomes null and the next line throws.
		if (mTrackingMode != mTrackingMode_Page) {
			setmTrackingMode (mTrackingMode_Page);

			if (mTrackingMode.mTrackingOn) {
				initAutomaticTrackingDetails (job);
			} else {
				// Reset the settings which are irrelevant when tracking is off
				mOpenUpTracking = false;
				mDropInTrackingType = DropInTrackingType.WITHOUT_ALIAS;
				mDropInTrackingAlias = null;
				mTrackLinksInDropIns = false;
				setmChanged (true); // notify of any change
			}
		}
	}

	/**
	 * Tracking details in this form, prior to their choice by the user in the 
	 * Advanced options, are set out automatically according to the job 
	 * settings. This method must be called every time the settings are 
	 * reloaded or changed in the model, if we do not want the user to bother 
	 * with this
	 * 
	 * @param job
	 */
	public void initAutomaticTrackingDetails (
					final MailJob job
	) {
		final Content content = job.getmContent ();

		// Open-up tracking defaults on only for HTML content, and drop-in link tracking defaults
		// on exactly when user drop-ins are present. The setters used raise mChanged when a value
		// differs.
		final boolean userDropInsPresent = content.isUserDropInsPresent (false);
		setmOpenUpTracking (content instanceof HTMLContent);
		setmHasUserDropIns (userDropInsPresent);
		setmTrackLinksInDropIns (userDropInsPresent);
		
		// The drop-in type and alias are always reset to no alias, whatever was loaded before this
		// call.
		setmDropInTrackingType_String (DropInTrackingType.WITHOUT_ALIAS.toString ());
		setmDropInTrackingAlias (null);
	}

	
	/**
	 * Whether display texts of links are defined automatically
	 */
	private boolean mDefineDisplayTextsAutomatically;
	public boolean isDefineDisplayTextsAutomatically() {
		return mDefineDisplayTextsAutomatically;
	}
	public void setDefineDisplayTextsAutomatically(final boolean defineDisplayTextsAutomatically) {
		mDefineDisplayTextsAutomatically = defineDisplayTextsAutomatically;
	}

	/**
	 * This method sets model timestamps and update some relevant fields 
	 * according to the model, not to the user actions. Called in case model was 
	 * changed by other request not based on this form
	 * 
	 * @param model
	 */
	public void reloadDetailsAfterExternalChange (
					final TrackingInfo model,
					final MailJob job
	) {
		// setmDropInTrackingInfo does not touch mChanged, so a reload from the model is not
		// counted as a user change.
		setmDropInTrackingInfo (model.getmDropInTrackingInfo ());
		setmDetailsTimestamp (model.getmDetailsTimestamp ());

		initAutomaticTrackingDetails (job);
	}

	public void reloadTypeDetailsAfterExternalChange (
					final TrackingInfo model
	) {
		setmType (model.getmType ());
		setmTypeDetailsTimestamp (model.getmTypeDetailsTimestamp ());
	}

	// This method must be called before initial validation of some Tracking 
	// restrictions (isTrackingTypeEnabled() method) from registry settings
	public void initTrackingRestrictions (
					final User owner
	) {
		// Supported tracking types are retrieved from the recipients form
		initTrackingRestrictionsFromRegistry	(owner);
		mSupportedTrackingTypesInRecips			= 
						TrackingType.getSupportedTrackingTypesFromRecipientsForm (mRecipientsInfo);
	}

	// Supported tracking types are retrieved from the mail job
	public void initTrackingRestrictions (
					final User owner,
					final MailJob job
	) {
		initTrackingRestrictionsFromRegistry	(owner);
		mSupportedTrackingTypesInRecips			= 
						TrackingType.getSupportedTrackingTypesFromMailJob (job);
	}

	private void initTrackingRestrictionsFromRegistry (
					final User owner
	) {
		mEnabledTrackingTypesInRegistry = TrackingType
						.getEnabledTrackingTypesFromRegistry (owner);

		// Hidden types are the complement of the enabled types over all TrackingType values.
		mHiddenTrackingTypesInRegistry = new TreeSet <TrackingType> ();
		for (final TrackingType type: TrackingType.values ()) {
			if (!mEnabledTrackingTypesInRegistry.contains (type)) {
				mHiddenTrackingTypesInRegistry.add (type);
			}
		}
	}

	public boolean isTrackingTypeEnabled (
					final TrackingType type
	) {
		// A type counts as enabled only if the registry enables it and the recipients support it.
		return mEnabledTrackingTypesInRegistry.contains (type) 
						&& mSupportedTrackingTypesInRecips.contains (type);
	}

	public boolean isAnyTrackingTypeEnabled () {
		return	isTrackingTypeEnabled (TrackingType.BLIND) 		||
				isTrackingTypeEnabled (TrackingType.UNIQUE)		||
				isTrackingTypeEnabled (TrackingType.ANONYMOUS)	||
				isTrackingTypeEnabled (TrackingType.PERSONAL);
	}

	// This method checks the original registry settings, normally 
	// isTrackingTypeEnabled () should be used instead
	public boolean isTrackingTypeHiddenInRegistry (
					final TrackingType type
	) {
		return mHiddenTrackingTypesInRegistry.contains (type);
	}

	// Implementation of the HttpSessionBindingListener interface

	@Override
	public void valueBound (
					final HttpSessionBindingEvent bindEvent
	) {
	}

	@Override
	public void valueUnbound (
					final HttpSessionBindingEvent bindEvent
	) {
		// Do nothing if this form is being unbound due to user replacement 
		// only
		if (LoginAction.isUserSwitchActive (bindEvent.getSession ())) {
			return;
		}

		// Pass the unbinding on to the recipients form
		if (mRecipientsInfo instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener) mRecipientsInfo).valueUnbound (
							new HttpSessionBindingEvent (
											bindEvent.getSession (), 
											mRecipientsInfo.getFormName ()
							)
			);
		}
	}

	@Override
	public boolean isChanged () {
		return ismChanged ();
	}

	// Getters and setters below

	public boolean ismChanged () {
		return mChanged;
	}
	public void setmChanged (final boolean changed) {
		mChanged = changed;
	}

	public long getmDetailsTimestamp () {
		return mDetailsTimestamp;
	}
	public void setmDetailsTimestamp (final long detailsTimestamp) {
		mDetailsTimestamp = detailsTimestamp;
	}

	public long getmTypeDetailsTimestamp () {
		return mTypeDetailsTimestamp;
	}
	public void setmTypeDetailsTimestamp (
					final long typeDetailsTimestamp
	) {
		mTypeDetailsTimestamp = typeDetailsTimestamp;
	}

	public boolean ismRecipientsAreHostedRecipientsList () {
		// True only for HRL and JOB_RESPONSE_HRL sources; false when the recipients are not
		// hosted.
		return		mHostedRecipientsSourceType != null 
				&&	mHostedRecipientsSourceType.mHRLSubscribers;
	}

	public boolean isRecipientsAreHostedRecipients () {
		return mHostedRecipientsSourceType != null;
	}

	/**
	 * Returns, whether the personal tracking permission is required for one or 
	 * another source type of Hosted Recipients in this recipients settings or 
	 * not
	 * 
	 * @param cacheScope
	 * @param atSendtime
	 * 		If true, the permission status stored for sendtime is returned
	 * 
	 * @return
	 * 		Mentioned result
	 * 
	 * @throws HostedListBase.ListNotFoundException
	 * @throws InternalServerException
	 * @throws ListContainer.DatasetNotFoundException
	 * @throws JobResponseRecipients.OriginalJobDeletedException
	 */
	public boolean isPersonalTrackingPermissionRequired (
					@Nullable final CacheScope cacheScope,
					final boolean atSendtime
	) throws HostedListBase.ListNotFoundException,
				InternalServerException,
				ListContainer.DatasetNotFoundException,
				JobResponseRecipients.OriginalJobDeletedException {
		if (mHostedRecipientsSourceType == null) {
			return false; // no Hosted Recipients at all
		}

		// At sendtime the stored status is returned without looking at any list container, so it
		// is only as current as the last setmPermissionBasedAtSendtime call.
		if (atSendtime) {
			return mPermissionBasedAtSendtime;
		}

		// Get the list columns information from the list container and check 
		// whether permission column name was supplied for it or not

		ListContainer listContainer = null;
		// The casts below rely on mRecipientsInfo matching the source kind that
		// setRecipientDetails recorded. If the form holds another class, the cast throws
		// ClassCastException.
		switch (mHostedRecipientsSourceType) {
		
			case JOB_RESPONSE_DATASET:
			case JOB_RESPONSE_HRL:
				final JobResponseRecipientsForm jobRespRecipsForm =
								(JobResponseRecipientsForm) mRecipientsInfo;
				listContainer = jobRespRecipsForm.getmConditions ()
								.getListContainer (cacheScope);
				break;

			case DATASET:
				final DatasetMembersSource datasetSource = 
								(DatasetMembersSource) mRecipientsInfo.getSource ();
				listContainer = datasetSource.getmListContainer (cacheScope);
				break;

			case HRL:
				final HostedRecipientListSource hrlSource =
								(HostedRecipientListSource) mRecipientsInfo.getSource ();
				listContainer = hrlSource.getmListContainer (cacheScope);
				break;

			default:
				break;
		}

		// The result is the following:
		//
		// if no source with matching type exists or source type is not
		// any Hosted Recipients exist then false is returned
		//
		return		listContainer != null
				&&	listContainer.getmUserColumns ()
						.getTrackingPermissionColumnName () != null;
	}

	/**
	 * Sets hosted recipients type according to this type of the source 
	 * provided, for further usage in the methods above. Also updates the 
	 * changed flag
	 * 
	 * @param recipientsDetails
	 */
	public void setRecipientDetails (
					final RecipientsBase recipientsDetails
	) {
		final HostedRecipientsSourceType oldHostedRecipientsSourceType =
						mHostedRecipientsSourceType;

		// Note: for A/B split recipients settings only the settings itself 
		// and its parent settings are tested (two-level)
		//
		if (
			(
				recipientsDetails instanceof DatasetMembersRecipients
			)||(
				recipientsDetails instanceof ABSplitJobVariantRecipients &&
				((ABSplitJobVariantRecipients) recipientsDetails).
								getmParentRecipients () instanceof ABSplitTargetGroupRecipients &&
				((ABSplitTargetGroupRecipients) 
					((ABSplitJobVariantRecipients) recipientsDetails).getmParentRecipients ()
					).getmInnerRecipients () 
						instanceof ABSplitDatasetMembersRecipients
			)
		) {
			mHostedRecipientsSourceType = HostedRecipientsSourceType.DATASET;
		} else if (
			(
				recipientsDetails instanceof HostedRecipientListRecipients
			)||(
				recipientsDetails instanceof ABSplitJobVariantRecipients &&
				((ABSplitJobVariantRecipients) recipientsDetails).
								getmParentRecipients () instanceof ABSplitTargetGroupRecipients &&
				((ABSplitTargetGroupRecipients) 
					((ABSplitJobVariantRecipients) recipientsDetails).getmParentRecipients ()
					).getmInnerRecipients () 
						instanceof ABSplitHostedRecipientListRecipients
			)
		) {
			mHostedRecipientsSourceType = HostedRecipientsSourceType.HRL;
		} else if (recipientsDetails instanceof JobResponseRecipients) {
			// Check for the type of JobResponseRecipients source, via the 
			// conditions object
			final JobResponseRecipients jobResponseRecipients = 
							(JobResponseRecipients) recipientsDetails;
			if (jobResponseRecipients.getmConditions ()
				.isHostedRecipientListSource ()
			) {
				mHostedRecipientsSourceType = HostedRecipientsSourceType.JOB_RESPONSE_HRL;
			} else if (jobResponseRecipients.getmConditions ()
				.isDatasetMembersSource ()
			) {
				mHostedRecipientsSourceType = HostedRecipientsSourceType.JOB_RESPONSE_DATASET;
			} else {
				mHostedRecipientsSourceType = null;
			}
		} else {
			mHostedRecipientsSourceType = null;
		}

		// The changed flag is only ever raised here, never cleared, so an earlier change is kept.
		mChanged |= oldHostedRecipientsSourceType != mHostedRecipientsSourceType;
	}

	public RecipientsForm getmRecipientsInfo () {
		return mRecipientsInfo;
	}
	public void setmRecipientsInfo (final RecipientsForm recipientsInfo) {
		mRecipientsInfo = recipientsInfo;
	}

	public TrackingType getmType () {
		return mType;
	}
	public void setmType (
					final TrackingType type
	) {
		mChanged |= mType != type;
		mType = type;

		// Keeps mTypeText in step with mType; a null type also clears the text.
		mTypeText = mType == null ? null : mType.toString ();
	}

	public String getmTypeText () {
		return mTypeText;
	}
	public void setmTypeText (final String typeText) {
		mTypeText = typeText;

		// TrackingType enum here is used to pass the value to the setmType () 
		// method which enable syncronization of both properties and tracking 
		// this change by mChanged property
		if (TrackingType.PERSONAL.toString ().equals (mTypeText)) {
			setmType (TrackingType.PERSONAL);
		} else if (TrackingType.ANONYMOUS.toString ().equals (mTypeText)) {
			setmType (TrackingType.ANONYMOUS);
		} else if (TrackingType.UNIQUE.toString ().equals (mTypeText)) {
			setmType (TrackingType.UNIQUE);
		} else if (TrackingType.BLIND.toString ().equals (mTypeText)) {
			setmType (TrackingType.BLIND);
		} else {
			assert false : "should never happen";
		}
	}

	public boolean ismOpenUpTracking () {
		return mOpenUpTracking;
	}
	public void setmOpenUpTracking (final boolean openUpTracking) {
		mChanged = mChanged || mOpenUpTracking != openUpTracking;
		mOpenUpTracking = openUpTracking;
	}

	// This static method returns the link infos for all given links 
	// (including duplicates for the same link) together with assigned 
	// numbers - counting from zero for each location type and incrementing 
	// for any subsequent link of the same location
	@NotNull
	public static Vector<ZLinkInfo> getLinkInfos (
					@Nullable final Vector<TrackedLink> savedLinks
	) {
		final Vector<ZLinkInfo> result = new Vector<ZLinkInfo> ();

		if (savedLinks != null) {
			final HashMap<TrackedLinkLocationType, Integer> locationMap = 
							new HashMap<TrackedLinkLocationType, Integer> ();

			Integer linkId;

			// Numbering restarts at 0 for each location type. For example, locations HTML, TEXT,
			// HTML, HTML give ids 0, 0, 1, 2. Duplicate links are numbered, not merged.
			for (final TrackedLink link : savedLinks) {
				linkId = locationMap.get (link.getmLinkLocation ());
				if (linkId == null) {
					linkId = 0;
				} else {
					linkId++;
				}
				
				locationMap.put (link.getmLinkLocation (), linkId);
				result.add (new ZLinkInfo (link, linkId));
			}
		}
		
		return result;
	}

	public static TreeSet<Pair<ZLinkInfo, Integer>> sortLinks (
					final Vector<ZLinkInfo> input
	) {
		// Pairs are ordered by alias, then link text, then URL, then location. Alias and text
		// compare ignoring case and sort nulls last; the URL comparison is case-sensitive.
		final TreeSet<Pair<ZLinkInfo, Integer>> output = 
			new TreeSet<Pair<ZLinkInfo, Integer>> (
							new Comparator<Pair<ZLinkInfo, Integer>> () {
								@Override
								public int compare (
												final Pair<ZLinkInfo, Integer> link1, 
												final Pair<ZLinkInfo, Integer> link2
								) {
									final ZLinkInfo linkInfo1 = link1.mFirst;
									final ZLinkInfo linkInfo2 = link2.mFirst;

									final String alias1 = linkInfo1.mAlias;
									final String alias2 = linkInfo2.mAlias;

									int value = 0;

									if (alias1 == null && alias2 != null) {
										value =  1;
									} else if (alias1 != null) {
										if (alias2 == null) {
											value = -1;
										} else {
											value = alias1.compareToIgnoreCase (alias2);
										}
									}

									if (value == 0) {
										String linkText = linkInfo1.mLinkText;
										final String linkText2 = linkInfo2.mLinkText;

										if (linkText == null && linkText2 != null) {
											value =  1;
										} else if (linkText != null) {
											if (linkText2 == null) {
												value = -1;
											} else {
												value = linkText.compareToIgnoreCase (linkText2);
											}
										}

										if (value == 0) {
											value = linkInfo1.mUrl.compareTo (
															linkInfo2.mUrl
											);
											if (value == 0) {
												// order: HTML, TEXT
												value = (linkInfo1.mLinkLocation == TrackedLinkLocationType.HTML ? 0 : 1) - 
																(linkInfo2.mLinkLocation == TrackedLinkLocationType.HTML ? 0 : 1);

												// Note: links with the same 
												// properties as above, but 
												// with different IDs, are not 
												// removed here
											}
										}
									}

									return value;
								}

								public boolean equals (
												final Object obj
								) {
									return false;
								}
			});

			// The second element of each pair is the link's zero-based position in the input, so
			// the original order stays available after sorting.
			int i = 0;
			for (final ZLinkInfo linkInfo : input) {
				output.add (
								new Pair<ZLinkInfo, Integer> (
												linkInfo, i++
								)
				);
			}

			return output;
	}

	public boolean isTrackingOn () {
		return mTrackingMode.mTrackingOn;
	}

	public TrackingMode getmTrackingMode () {
		return mTrackingMode;
	}
	public void setmTrackingMode (
					final TrackingMode trackingMode
	) {
		mChanged |= mTrackingMode != trackingMode;
		mTrackingMode = trackingMode;
	}

	// Getters/setters for handling tracking mode as selected on the page
	//
	// Note: page suffix is here used, as is with Action form objects in the 
	// struts framework
	//
	public String getTrackingMode_Page () {
		// Throws NullPointerException until initTrackingMode or setTrackingMode_Page has set the
		// page mode.
		return mTrackingMode_Page.toString ();
	}

	public TrackingMode getmTrackingMode_Page () {
		return mTrackingMode_Page;
	}

	public void setTrackingMode_Page (final String trackingListValue) {
		// OFF is passed as the fallback for a value that does not name a TrackingMode.
		final TrackingMode trackingMode = Util.safeValueOf (
										TrackingMode.class, 
										trackingListValue, 
										TrackingMode.OFF
		);

		mChanged |= !Util.areObjectsEqual (mTrackingMode_Page, trackingMode);
		mTrackingMode_Page = trackingMode;
	}

	public boolean ismTrackingDefined () {
		return mTrackingDefined;
	}
	public void setmTrackingDefined (
					final boolean trackingDefined
	) {
		// The changed flag is raised only when the value actually differs.
		if (mTrackingDefined != trackingDefined) {
			mTrackingDefined = trackingDefined;
			mChanged = true;
		}
	}

	/**
	 * Sets the Tracking permission status, determined at the last user's page 
	 * choice of recipient source
	 * 
	 * @param permissionBasedAtSendtime
	 */
	public synchronized void setmPermissionBasedAtSendtime (
					final boolean permissionBasedAtSendtime
	) {
		mPermissionBasedAtSendtime = permissionBasedAtSendtime;
	}

	@SuppressWarnings("unchecked")
	public Vector<String> getmAnonymousColumnList () {
		// Returns a shallow copy, so callers cannot change the stored vector's membership.
		return (Vector<String>) mAnonymousColumnList.clone ();
	}
	public void setmAnonymousColumnList (
					final Vector<String> anonymousColumnList
	) {
		// Every column is followed by ';'. For example, [a, b] gives "a;b;", and an empty list
		// gives "".
		final StringBuilder builder = new StringBuilder ();

		for (int i = 0; i < anonymousColumnList.size (); i++) {
			builder.append (anonymousColumnList.elementAt (i));
			builder.append (';');
		}

		final String anonymousColumnString = builder.toString ();
		mChanged |= 		mAnonymousColumnString == null ||
						!mAnonymousColumnString.
										equals (anonymousColumnString);
		mAnonymousColumnString = anonymousColumnString;
		// The caller's vector is stored without copying, so later changes through it or through
		// setmAnonymousColumnString affect both.
		mAnonymousColumnList = anonymousColumnList;
	}

	public String getmAnonymousColumnString () {
		return mAnonymousColumnString;
	}
	public void setmAnonymousColumnString (
					final String anonymousColumnString
	) {
		// The stored vector is cleared in place, which also empties any vector previously passed
		// to setmAnonymousColumnList.
		mAnonymousColumnList.removeAllElements ();

		// StringTokenizer skips empty tokens, so "a;;b;" yields [a, b].
		final StringTokenizer tokenizer = new StringTokenizer (anonymousColumnString, ";");
		while (tokenizer.hasMoreTokens ()) {
			mAnonymousColumnList.add (tokenizer.nextToken ());
		}

		mChanged |= 		mAnonymousColumnString == null || 
						!mAnonymousColumnString.
										equals (anonymousColumnString);
		mAnonymousColumnString = anonymousColumnString;
	}

	public ZDropInTrackingInfo getmDropInTrackingInfo () {
		// A new info object is built on each call, or null when links in drop-ins are not tracked.
		return mTrackLinksInDropIns ? 
						new ZDropInTrackingInfo (mDropInTrackingType, mDropInTrackingAlias) :
						null;
	}
	public void setmDropInTrackingInfo (
					final ZDropInTrackingInfo dropInTrackingInfo
	) {
		// Unlike the individual setters, this method leaves mChanged unchanged.
		if (dropInTrackingInfo == null) {
			mTrackLinksInDropIns	= false;
			mDropInTrackingType		= DropInTrackingType.WITHOUT_ALIAS;
			mDropInTrackingAlias	= null;
		} else {
			mTrackLinksInDropIns	= true;
			mDropInTrackingType		= dropInTrackingInfo.
																mDropInTrackingType;
			mDropInTrackingAlias	= dropInTrackingInfo.
																mDropInTrackingAlias;
		}
	}

	public boolean ismTrackLinksInDropIns () {
		return mTrackLinksInDropIns;
	}
	public void setmTrackLinksInDropIns (
					final boolean trackLinksInDropIns
	) {
		mChanged |= trackLinksInDropIns != mTrackLinksInDropIns;
		mTrackLinksInDropIns = trackLinksInDropIns;
	}

	public String getmDropInTrackingType_String () {
		return mDropInTrackingType.toString ();
	}
	public void setmDropInTrackingType_String (
					final String dropInTrackingType
	) {
		final DropInTrackingType oldDropInTrackingType = mDropInTrackingType;
		// valueOf throws IllegalArgumentException for a name that is not a DropInTrackingType
		// constant, and NullPointerException for null.
		mDropInTrackingType = DropInTrackingType.valueOf (dropInTrackingType);
		mChanged |= oldDropInTrackingType != mDropInTrackingType;
	}

	public boolean ismUseAliasForDropInTracking_Page () {
		return mDropInTrackingType != DropInTrackingType.WITHOUT_ALIAS;
	}

	public String getmDropInTrackingAlias () {
		return mDropInTrackingAlias;
	}
	public void setmDropInTrackingAlias (
					final String dropInTrackingAlias
	) {
		mChanged |= !Util.areObjectsEqual (dropInTrackingAlias, mDropInTrackingAlias);
		mDropInTrackingAlias = dropInTrackingAlias;
	}
	
	public int getmDetailsPageTabIndex () {
		return mDetailsPageTabIndex;
	}

	public void setmDetailsPageTabIndex (
					final int detailsPageIndex
	) {
		mDetailsPageTabIndex = detailsPageIndex;
	}

	public boolean ismHasUserDropIns () {
		return mHasUserDropIns;
	}

	public void setmHasUserDropIns (
					final boolean hasUserDropIns
	) {
		// This does not raise mChanged, since it reflects the content rather than a user choice.
		mHasUserDropIns = hasUserDropIns;
	}
	
	public void resetAccordingToRestrictions () {
		// If less than two tracking types remain enabled, turn tracking off 
		// (none enabled) or select the only enabled type, and clear the 
		// anonymous columns

		int countTypesEnabled = 0;
		TrackingType lastEnabledType = null;
		// Walks from PERSONAL down through getNextLowerType until null, counting enabled types.
		for (
						TrackingType type = TrackingType.PERSONAL; 
						type != null; 
						type = type.getNextLowerType ()
						) {
			if (isTrackingTypeEnabled (type)) {
				countTypesEnabled++;
				lastEnabledType = type;
			}
		}

		// With no enabled type, tracking is turned off and mType is left as it was. With exactly
		// one, lastEnabledType is that type and is selected. Anonymous columns are cleared in both
		// cases.
		if (countTypesEnabled < 2) {
			if (countTypesEnabled == 0) {
				setmTrackingMode (TrackingMode.OFF);
			} else {
				setmType (lastEnabledType);
			}

			setmAnonymousColumnList (new Vector<String> ());
		}
	}

}
