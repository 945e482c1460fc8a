/*
 * Builds the drop-down options for an activity-based subscriber filter condition group: the
 * activity choices, the event constraints per activity, the event choices per job (tracked links,
 * sharing applications, action tags) and the selectable jobs grouped by list or list container.
 * initFilter creates the maps that the option getters read, so it has to run before them. Event
 * options are worked out per activity and job on first request and kept in mEventSelectOptions.
 * The personal-tracking flag and the tracked-link set are memoised per job ID in two HashMaps. The
 * various "NotSupportingThis" checks use these results to flag an activity that the chosen job
 * cannot serve.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.form.HTMLSelectOptionGroup;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity.EventConstraint;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobDeliveryRelated.Activity;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.AvailableTrackedLinks;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobListOrderBy;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.report.model.MediaRefCollection;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

abstract public class TrackedSourceJobsAndEventsAwareConditionGroupViewData extends SubscribersFilterConditionGroupViewData {
	
	/**
	 * Filled by initFilter with one option per Activity, except the two subscription activities
	 * when the filter is for a hosted list.
	 */
	protected Vector<HTMLSelectOption> 								mActivitySelectOptions;
	/**
	 * Select options for event constraints. The key is the activity for which the
	 * constraints are allowed.
	 */
	protected EnumMap<Activity,Vector<HTMLSelectOption>> 			mEventConstraintSelectOptions;
	/**
	 * Outer key is the activity, inner key the job ID. initFilter creates an empty inner table for
	 * every offered activity except RECIPIENT, and getAvailableEventOptions fills it lazily.
	 */
	protected EnumMap<Activity,Hashtable<String,Vector<HTMLSelectOption>>> mEventSelectOptions;
	/**
	 * Action tags of the current user's scope. These are built only when at least one job is
	 * selectable, and they are put in front of each job's own action tags.
	 */
	protected Vector<HTMLSelectOption>									mActionSelectOptionsForScope;
    /**
     * Two options with values "false" (any time) and "true" (in the recent past), built in the
     * constructor.
     */
    private final Vector<HTMLSelectOption> mAvailableTimeRestrictionOptions = new Vector<>();
    /**
     * Tracked-link sets per job ID, built by determineLinkSelectOptions. A link option's value is
     * a position in this set, so getAvailableTrackedLinks must return the same instance.
     */
    private final HashMap<String, AvailableTrackedLinks> mAvailableTrackingLinksPerJob;
    /**
     * Memoised personal-tracking flag per job ID; jobs missing from the job cache are stored as
     * FALSE.
     */
    private final HashMap<String, Boolean> mAvailablePersonallyTrackedJobs;
	/**
	 * Job excluded from the selectable jobs in initFilter.
	 */
	private final String													mIdOfSessionJob;

    /**
	 * The jobs that can be selected, grouped by the hosted object (list or
	 * list container) they belong to.
	 */
	protected Hashtable<HostedObjectBase,HTMLSelectOptionGroup>	mSpecificJobsToSelect;
	
	/**
	 * Used to read the current user and the resource bundle when tracked links are resolved.
	 */
	protected HttpSession													mSession;
	
	protected TrackedSourceJobsAndEventsAwareConditionGroupViewData(
		ResourceBundle				bundle,
		User						currentUser,
		SubscribersFilterViewData	parent,
		SubscribersFilterCreateType	sfCreateType,
		String						idOfSessionJob,
		HttpSession					session
	) {
		super(bundle, currentUser, parent, sfCreateType);
		mAvailableTimeRestrictionOptions.add(new HTMLSelectOption("false", mBundle.getString("hosted/subscribersList.msg.anyTime")));
		mAvailableTimeRestrictionOptions.add(new HTMLSelectOption("true", mBundle.getString("hosted/subscribersList.msg.inTheRecentPast")));
        mAvailableTrackingLinksPerJob = new HashMap<>();
        mAvailablePersonallyTrackedJobs = new HashMap<>();
		// The session job is kept only when the create type is neither NONE nor
		// EDIT_SUBSCRIBERS_LIST_SEGMENT; otherwise it is null.
		mIdOfSessionJob = sfCreateType == SubscribersFilterCreateType.NONE || sfCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT ? null : idOfSessionJob;
		mSession = session;
	}
	
	public Vector<HTMLSelectOption> getAvailableTimeRestrictionOptions() {
		return mAvailableTimeRestrictionOptions;
	}
	
	protected Hashtable<HostedObjectBase, HTMLSelectOptionGroup> getSpecificJobsToSelect() {
		return mSpecificJobsToSelect;
	}

	/**
	 * Returns true only when the job summary exists, the job belongs to a list container, and its
	 * send time passes the bounce-info upgrade check. Each call opens its own database connection,
	 * and an SQLException becomes an InternalServerException.
	 */
	private boolean checkIfJobSupportsHostedBounceReporting(String jobId) throws InternalServerException {
		try(Connection con = LUIMain.getMainDBConnection()) {
			MailJobSummary mjs = LUIMain.getJobCache().getJobSummary(jobId, con);
			if(mjs != null) {
				Date sd = mjs.getmSendDate();
				// A job without a send date is tested with time 0.
				long sendTime = (sd == null) ? 0 : sd.getTime();

				return mjs.getContainerSeqNo() != null && DataConverter.isTimestampAfterUpgradeToBounceInfoInDeliveryStatsTable(sendTime, true);
			} else {
				return false;
			}
		}
		catch(SQLException e) {
			throw new InternalServerException("Unable to check if job supports hosted bounce reporting");
		}
		
	}

    /**
     * Looks in the per-job cache first. On a miss, reads the MailJob's tracking info under a read
     * lock: the job counts as personally tracked when tracking is on and the type is PERSONAL.
     * Both outcomes, including FALSE for an unknown job, are cached, so later checks skip the job
     * cache.
     */
    private Boolean determineIfJobIsPersonallyTracked(String jobId) throws InternalServerException {
        Boolean isPersonallyTracked = mAvailablePersonallyTrackedJobs.get(jobId);
        if(isPersonallyTracked != null) {
            return isPersonallyTracked;
        }

        MailJob mj = LUIMain.getJobCache().getJob(jobId);
        if(mj != null) {
            try(Sync.Lock mjl = Sync.getReadLock(mj)) {
                TrackingInfo ti = mj.getmTrackingInfo();
                isPersonallyTracked = ti.isTrackingOn() && ti.getmType() == TrackingType.PERSONAL;
            }
        }
        else {
            isPersonallyTracked = Boolean.FALSE;
        }
        mAvailablePersonallyTrackedJobs.put(jobId, isPersonallyTracked);
        return isPersonallyTracked;
    }

	/**
	 * Returns an empty vector when the job is not personally tracked, is missing, or has no
	 * tracked links. Otherwise each link gets its position as the value, in the iteration order of
	 * the cached set; for example, three links give values "0", "1" and "2".
	 */
	private Vector<HTMLSelectOption> determineLinkSelectOptions(String jobId) throws InternalServerException, InvalidUsageException {
		Vector<HTMLSelectOption> eventOptions = new Vector<>();
		// Resolved before the tracking check, from the user stored in the session.
		final String poiCont = HostedUtil.getSubscriberPagesServerContext(
			(User)LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY)
		);
		
		if (!determineIfJobIsPersonallyTracked(jobId)) {
			return eventOptions;
		}

		MailJob mj = LUIMain.getJobCache().getJob(jobId);
		if(mj != null) {
			try (Sync.Lock mjl = Sync.getReadLock(mj)) {
				TrackingInfo ti = mj.getmTrackingInfo();
				Headers recipientsHeaders = mj.getRecipientsHeaders();
				if (ti.isTrackingOn() && ti.getmType() == TrackingType.PERSONAL) {
					if (mj.getContentVariants().hasTrackedLinks(-1)) {
						// The link set is built once per job; later calls reuse it, so the
						// position values stay aligned with getAvailableTrackedLinks.
						AvailableTrackedLinks availableTrackedLinks = mAvailableTrackingLinksPerJob.computeIfAbsent(jobId, (_jobId) -> {
							return new AvailableTrackedLinks(
								mj.getContentVariants().getTrackedLinks(Integer.valueOf(-1)),
								recipientsHeaders,
								poiCont,
								LUIMain.getBundle(mSession)
							);
						});
						int i = 0;
						for(ZAvailableTrackedLink avl : availableTrackedLinks) {
							eventOptions.add(
								new HTMLSelectOption(
									String.valueOf(i++),
									avl.getDisplayRepresentation()
								)
							);
						}
					}
				}
			}
		}
		return eventOptions;
	}

    /**
     * Returns null for a job whose link options have not been determined yet.
     */
    public AvailableTrackedLinks getAvailableTrackedLinks(String jobId) {
        return mAvailableTrackingLinksPerJob.get(jobId);
    }


	/**
	 * Reads the job's sharing media refs and turns each ref that has sharing-application settings
	 * in the given scope into an option: value is the ref, label the display name. A null ref list
	 * gives an empty vector.
	 */
	private static Vector<HTMLSelectOption> determineApplicationSelectOptions(String jobId, CacheScope scope) throws InternalServerException {
		Vector<HTMLSelectOption> eventOptions = new Vector<>();
		try(Connection con = LUIMain.getMainDBConnection()) {
			Vector<Integer> sharingMediaRefs = MediaRefCollection.getSharingMediaRefs(jobId, con);
			if(sharingMediaRefs != null) {
				SocialMediaSharingSettings smss = LUIMain.getSocialMediaSettingsCache().getEntry(scope);
				for(Integer sharingMediaRef : sharingMediaRefs) {
					// E-mail sharing is never offered as a sharing application.
					if(SocialMediaApplicationType.EMAIL.mRef == sharingMediaRef.intValue()) {
						continue;
					}
					SocialMediaSharingApplicationSettings smsas =
						smss.getSettingsBySharingApplicationRef(sharingMediaRef);
					if(smsas != null) {
						eventOptions.add(
							new HTMLSelectOption(
								sharingMediaRef.toString(),
								smsas.getDisplayName()
							)
						);
					}
				}
			}
		}
		catch (SQLException | ZXObjectStoreException e) {
			throw new InternalServerException("Error updating available sharing applications");
		}
		return eventOptions;
	}
	
	/**
	 * For a known job, puts the scope's action tags first, then the job's own tags of type
	 * JOB_ALTERNATIVE or UNKNOWN. A job missing from the cache gives an empty vector, without the
	 * scope tags.
	 */
	private static Vector<HTMLSelectOption> determineActionSelectOptions(String jobId, Vector<HTMLSelectOption> actionSelectOptionsForScope, CacheScope scope) throws InternalServerException {
		Vector<HTMLSelectOption> eventOptions = new Vector<>();
		final MailJob mj = LUIMain.getJobCache().getJob(jobId);
		if(mj != null) {
			eventOptions.addAll(actionSelectOptionsForScope);
			Iterator<Integer> tagIDIterator = mj.getActionTrackingTagIDs();
			if (tagIDIterator != null) {
				try {
					ActionTrackingSettings acts = ActionTrackingSettings.get(scope);
					while (tagIDIterator.hasNext()) {
						ActionTrackingSettings.ZActionTrackingTagInfo atti = acts.getTagById(tagIDIterator.next(), mj);
						if (atti.mType == ActionTrackingSettings.TagType.JOB_ALTERNATIVE || atti.mType == ActionTrackingSettings.TagType.UNKNOWN) {
							eventOptions.add(new HTMLSelectOption(String.valueOf(atti.mTag.getmID()), atti.mTag.getmName()));
						}
					}
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException("Error updating available action tags");
				}
			}
		}
		return eventOptions;
	}

    /**
     * Returns null when the job has no container. Otherwise it returns the container when the job
     * has no list, and the list within the container when it has one. It also returns null when
     * the container is not in the cache and a list is set.
     */
    private static HostedObjectBase getHostedObject(User currentUser, MailJobSummary job, ListContainerCache listContainerCache) throws InternalServerException {
		Integer listContainerSeqNo = job.getContainerSeqNo();
		if (listContainerSeqNo != null) {
			ListContainer listContainer = listContainerCache.getEntry(currentUser, String.valueOf(listContainerSeqNo));
			Integer listSeqNo = job.getListSeqNo();
			if(listSeqNo == null) {
				return listContainer;
			}
			else {
				if(listContainer == null) {
					return null;
				}
				else {
					return listContainer.getHostedList(String.valueOf(listSeqNo));
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * @return The options for the activity combo box. The option value is
	 * simply the toString returned for the activity.
	 */
	public Vector<HTMLSelectOption> getActivityOptions() {
		return mActivitySelectOptions;
	}
	
	
	/** Returns whether a drop-down of event constraints is selectable for the tracked source. */
	public boolean isEventConstraintSelectionVisible(SubscribersActivityConditionViewData vd)
		throws InternalServerException, InvalidUsageException
	{
		// Because getAvailableEventOptions maps an empty result to null, the drop-down is hidden
		// both for activities without events and for jobs offering none.
		return getAvailableEventOptions(vd) != null;
	}

	/**
	 * True only when a job is chosen, the activity is BOUNCED or UNBOUNCED, and the job fails the
	 * bounce-reporting check.
	 */
	public boolean isBounceBehaviorSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException {
		Activity activity = vd.getActivity();
		String jobId = vd.getJobID();

		// The && binds tighter than ||, so this is false for no job, or for any activity other
		// than the two bounce ones.
		if(jobId.isEmpty() || (activity != Activity.BOUNCED) && (activity != Activity.UNBOUNCED)) {
			return false;
		}
		else {
			return !checkIfJobSupportsHostedBounceReporting(jobId);
		}
	}

	public boolean isOpenSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException {
		Activity activity = vd.getActivity();
		String jobId = vd.getJobID();

		// Opens need a personally tracked job; with no job or another activity, nothing is
		// flagged.
		if (jobId.isEmpty() || (activity != Activity.OPENED)) {
			return false;
		}
        return !determineIfJobIsPersonallyTracked(jobId);
	}

	public boolean isIgnoreSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException {
		Activity activity = vd.getActivity();
		String jobId = vd.getJobID();

		// Any activity marked as an ignore type likewise needs a personally tracked job.
		if (jobId.isEmpty() || !activity.mIgnoreTypeActivity) {
			return false;
		}
        return !determineIfJobIsPersonallyTracked(jobId);
	}

	public boolean isTrackedLinkClicksSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException, InvalidUsageException {
        return isActivitySelectedForJobNotSupportingIt(vd, Activity.CLICKED_LINKS);
	}

    public boolean isSocialSharingSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException, InvalidUsageException {
        return isActivitySelectedForJobNotSupportingIt(vd, Activity.SHARED_MAIL);
    }

	public boolean isEmailForwardSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException, InvalidUsageException {
		return isActivitySelectedForJobNotSupportingIt(vd, Activity.FORWARDED_MAIL);
	}

	public boolean isActionTrackingSelectedForJobNotSupportingThis(SubscribersActivityConditionViewData vd) throws InternalServerException, InvalidUsageException {
		return isActivitySelectedForJobNotSupportingIt(vd, Activity.TRIGGERED_ACTION);
	}

    /**
     * Returns false unless a job is chosen and the condition's activity equals a. Forwarding is
     * unsupported when the job is not personally tracked, is missing, or does not allow forwarding
     * for its most recent content variant. The other activities count as unsupported when the job
     * offers no event options.
     */
    private boolean isActivitySelectedForJobNotSupportingIt(SubscribersActivityConditionViewData vd, Activity a) throws InternalServerException, InvalidUsageException {
        Activity activity = vd.getActivity();
        String jobId = vd.getJobID();

        if (jobId.isEmpty() || activity != a) {
            return false;
        }

        if (activity == Activity.FORWARDED_MAIL) {
            if (!determineIfJobIsPersonallyTracked(jobId)) {
                return true;
            }
            MailJob mj = LUIMain.getJobCache().getJob(jobId);
            return mj == null || !mj.isForwardToFriendPossible(mj.getMostRecentContentVariantRef());
        }

        // Null covers both an empty option list and an activity without event selection.
        Vector<HTMLSelectOption> trackedLinkOptions = getAvailableEventOptions(vd);
        return trackedLinkOptions == null || trackedLinkOptions.isEmpty();
    }

	/**
	 * Returns the constraint options for the respective activity, or 
	 * null if there are no such constraints (for those activities not 
	 * using a {@link SubscribersFilterConditionEventsActivity}) <br>
	 * Has to be called after {@link #initFilter()}. 
	 */
	public Vector<HTMLSelectOption> getEventConstraintOptions(SubscribersActivityConditionViewData vd) {
		// Null for every activity that does not allow event selection, since initFilter stores
		// constraints only for those that do.
		return mEventConstraintSelectOptions.get(vd.getActivity());
	}
	
	/**
	 * @return Whether a drop-down of event selections is to be displayed for the condition. 
	 */
	public boolean isEventSelectionVisible(SubscribersActivityConditionViewData vd) throws InternalServerException, InvalidUsageException {
		// Also requires that the condition itself has event selection enabled.
		return isEventConstraintSelectionVisible(vd) && vd.isEventSelectionEnabled();
	}
	
	/**
	 * @return The options for the event selection, or <code>null</code> if no
	 * events are available for the condition. When a specific job and a single
	 * event selection are used, a "please select" entry is put first.
	 * <ul>
	 *  <li>
	 *      {@link Activity#CLICKED_LINKS}, 
	 *      {@link Activity#IGNORED_LINKS}: 
	 *      The option value is the position of the tracked link.
	 *  </li>
	 *  <li>{@link Activity#SHARED_MAIL}:
	 *      The option value is the ref of the sharing application.
	 *  </li>
	 *  <li>{@link Activity#TRIGGERED_ACTION}:
	 *      The option value is the ID of the action tag.
	 *  </li>
	 * </ul>
	 */	
	public Vector<HTMLSelectOption> getEventOptions(SubscribersActivityConditionViewData vd) throws InternalServerException, InvalidUsageException {
		Vector<HTMLSelectOption> availableEventOptions = getAvailableEventOptions(vd);
		if (availableEventOptions == null) {
			return null;
		}
		Vector<HTMLSelectOption> eventOptions = new Vector<>();
		// The placeholder has the empty value "", so an unchanged single selection submits an
		// empty event.
		if (vd.isSpecificJobSelected() && vd.isSingleEventSelection()) {
			Activity currentActivity = vd.getActivity();
			if (currentActivity == Activity.CLICKED_LINKS || currentActivity == Activity.IGNORED_LINKS) {
				eventOptions.add(new HTMLSelectOption("", mBundle.getString("hosted/subscribersList.msg.pleaseSelectLink")));
			}
			else if (currentActivity == Activity.SHARED_MAIL) {
				eventOptions.add(new HTMLSelectOption("", mBundle.getString("hosted/subscribersList.msg.pleaseSelectApplication")));
			}
			else {
				eventOptions.add(new HTMLSelectOption("", mBundle.getString("hosted/subscribersList.msg.pleaseSelectAction")));
			}
		}
		eventOptions.addAll(availableEventOptions);
		return eventOptions;
	}

	/**
	 * Returns the cached event options for the selected job, determining them
	 * on first use, or null if there are none.
	 */
	private Vector<HTMLSelectOption> getAvailableEventOptions(SubscribersActivityConditionViewData vd)
		throws InternalServerException, InvalidUsageException
	{
		// With no job selected, this always ends in null, either from the check below or at the
		// lookup.
		String jobId = vd.getJobID();
		Activity activity = vd.getActivity();						
		// A job is chosen but the activity takes no events, so there is nothing to offer.
		if (!jobId.isEmpty() && !activity.isEventSelectionAllowed()) {
			return null;
		}
		Hashtable<String, Vector<HTMLSelectOption>> eventOptionsPerJob = mEventSelectOptions.get(activity);
		// An empty job ID skips the cache, so the table is never keyed by "".
		Vector<HTMLSelectOption> eventOptions = ((eventOptionsPerJob == null) || jobId.isEmpty()) ? null : eventOptionsPerJob.get(jobId);
		if (eventOptions == null) {
			if (jobId.isEmpty()) {
				return null;
			}
			if ((activity == Activity.CLICKED_LINKS) || (activity == Activity.IGNORED_LINKS)) {
				eventOptions = determineLinkSelectOptions(jobId);
			} else if (activity == Activity.SHARED_MAIL) {
				eventOptions = determineApplicationSelectOptions(jobId, mCurrentUser);
			} else if (activity == Activity.TRIGGERED_ACTION) {
				eventOptions = determineActionSelectOptions(jobId, mActionSelectOptionsForScope, mCurrentUser);
			}
			else {
				// Only the four event-capable activities may reach this point.
				throw new Error("Should not happen");
			}
			// Holds for each activity other than RECIPIENT once initFilter has run for it.
			assert eventOptionsPerJob != null;
			// Empty results are cached too, so a job with no events is not queried again.
			eventOptionsPerJob.put(jobId, eventOptions);
		}
		return eventOptions.isEmpty() ? null : eventOptions; 
	}

	/**
	 * Returns a textual description of the options for the combo box with the event constraint selection.
	 * @param activity The activity for which the constraints should be described.
	 * @return The textual description corresponding to each activity instance.
	 */
	protected String getEventConstraintInfo(Activity activity, EventConstraint constraint) {
		// Chooses the constraint's resource key by activity. initFilter calls this for every
		// activity whose event selection is allowed, so any such activity other than these four
		// throws an Error there.
		if (activity == Activity.IGNORED_LINKS) {
			return mBundle.getString(constraint.mLinkIgnoredEventInfoResourceKey);					
		} else if (activity == Activity.CLICKED_LINKS) {
			return mBundle.getString(constraint.mLinkClickedEventInfoResourceKey);
		} else if (activity == Activity.SHARED_MAIL) {
			return mBundle.getString(constraint.mSharingEventInfoResourceKey);
		} else if (activity == Activity.TRIGGERED_ACTION) {
			return mBundle.getString(constraint.mActionEventInfoResourceKey);
		}
		else {
			throw new Error("Should not happen");
		}
	}

	/**
	 * Initializes the activity, event constraint and event options as well as the
	 * jobs that can be selected for this filter.
	 * @throws InternalServerException If the jobs or action tags could not be read.
	 */
	public void initFilter() throws InternalServerException {
		// Recreating the maps drops any event options cached by earlier calls.
		mEventConstraintSelectOptions = new EnumMap<>(Activity.class);
		mEventSelectOptions = new EnumMap<>(Activity.class);
		mActivitySelectOptions = new Vector<>();
		for (Activity activity : Activity.values()) {
			// For a hosted list, the subscription activities get no option, no constraints and no
			// event table.
			if (((activity == Activity.SUBSCRIBED_TO_LIST) || (activity == Activity.NOT_SUBSCRIBED_TO_LIST)) && isHostedList()) { 
				// Do nothing more
			} else {
				mActivitySelectOptions.add(new HTMLSelectOption(activity.toString(), mBundle.getString(activity.mResourceKey)));
				if (activity.isEventSelectionAllowed()) {
					Vector<HTMLSelectOption> eventConstraintOptions = new Vector<>();
					for (EventConstraint constraint : EventConstraint.values()) {
						eventConstraintOptions.add(new HTMLSelectOption(constraint.toString(), getEventConstraintInfo(activity, constraint)));
					}
					mEventConstraintSelectOptions.put(activity, eventConstraintOptions);
				}
				// RECIPIENT gets no event table, so getAvailableEventOptions must not reach the
				// lookup for it with a job set.
				if (activity != Activity.RECIPIENT) {
					mEventSelectOptions.put(activity, new Hashtable<>());
				}
			}
		}
		mSpecificJobsToSelect = new Hashtable<>();
		JobCache jc = LUIMain.getJobCache();
		// Jobs of the current user's cache scope, newest first by date, then by ID.
		Iterator<String> jobIDIter = JobCache.getJobs(
			null,
			JobListOrderBy.DATE_AND_ID_DESCENDING,
			ZCacheScopeFilterSettings.createForUser(mCurrentUser),
			null,
			null,
			-1L,
			-1L
		);
		if (jobIDIter.hasNext()) {	
			try(Connection con = LUIMain.getMainDBConnection()) {
				ListContainerCache listContainerCache = LUIMain.getListContainerCache();
				while (jobIDIter.hasNext()) {
					final MailJobSummary mj = jc.getJobSummary(jobIDIter.next(), con);
					final String containerSeqNo = getContainerSeqNo();
					// Without a container, the filter compares jobs against -1.
					final Integer containerSeqNoInt = containerSeqNo == null ? -1 : Integer.parseInt(containerSeqNo);
					// A job is kept only if it is known, lies in this filter's container and is
					// not the session job.
					if ((mj != null) && 
						Util.areObjectsEqual(containerSeqNoInt, mj.getContainerSeqNo()) && 
						!Util.areObjectsEqual(mIdOfSessionJob, mj.getmJobID())) {
						final HostedObjectBase hostedObject = getHostedObject(mCurrentUser, mj, listContainerCache); 
						// Jobs whose list or container cannot be resolved are left out.
						if(hostedObject != null) {
							HTMLSelectOptionGroup optionGroup = mSpecificJobsToSelect.get(hostedObject);
							if (optionGroup == null) {
								// One group per hosted object, headed as a dataset for a container
								// and as a list otherwise; the heading is HTML-encoded.
								String msgId = (hostedObject instanceof ListContainer) ? "hosted/subscribersList.msg.activityFilterJobsToDataset" : "hosted/subscribersList.msg.activityFilterJobsToList";
								optionGroup = new HTMLSelectOptionGroup(Util.encodeHTMLString(Util.format(mBundle, msgId, new Object[] { hostedObject.getmName() })));
								mSpecificJobsToSelect.put(hostedObject, optionGroup);
							}
							// The option value is the job ID, and the label is formatted from "ID
							// - title".
							optionGroup.addOption(
								new HTMLSelectOption(
									mj.getmJobID(),
									Util.format(mBundle, "hosted/subscribersList.msg.activityFilterThisJob", new Object[] {mj.getmJobID() + " - " + mj.getmTitle()})
								)
							);
						}
					}
				}
			}
			catch (SQLException e) {
				throw new InternalServerException("Unable to init filter", e);
			}
		}
		// With no selectable job, the scope's action tags are not loaded and the field keeps its
		// previous value.
		if (!mSpecificJobsToSelect.isEmpty()) {
			mActionSelectOptionsForScope = new Vector<>();
			try {
				ActionTrackingSettings acts = ActionTrackingSettings.get(mCurrentUser);
				Iterator<ActionTrackingTag> atiIter = acts.getActionTags();
				if (atiIter != null) {
					while (atiIter.hasNext()) {
						ActionTrackingTag att = atiIter.next();
						mActionSelectOptionsForScope.add(new HTMLSelectOption(String.valueOf(att.getmID()), att.getmName()));
					}
				}
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException("Error updating available action tags");
			}
		}
	}
	
	/**
	 * Returns the seq no of the hosted container this filter applies to. This is taken
	 * from the hosted object.
	 * @return The seq no of the list container, or null if no container.
	 */
	protected String getContainerSeqNo() {
		// Taken from the group's hosted object; null means that object has no container.
		return getHostedObject().getListContainerSeqNo();
	}
	
	/**
	 * Returns the seq no of the list in the container this filter applies to. This is taken
	 * from the hosted object.
	 * @return The seq no of the list in the container, or -1 if the hosted object
	 * is a list container. 
	 */
	protected int getListSeqNo() {
		HostedObjectBase hostedObject = getHostedObject();
		if (hostedObject instanceof ListContainer) {
			return -1;
		}
		// For a list, the sequence number string is parsed to an int.
		return Integer.parseInt(hostedObject.getmSeqNo());
	}

}
