/*
 * Holds the editable form state of one activity filter condition (list subscription, job
 * recipient, bounce or event activity) and converts it to and from the model condition objects.
 * modelToView copies a SubscribersFilterCondition into the fields and rebuilds the option lists.
 * viewToModel validates the fields and builds a new condition whose subtype follows mActivity.
 * Most support checks and option lists come from the parent group view data, which must be a
 * TrackedSourceJobsAndEventsAwareConditionGroupViewData because it is cast to that type
 * throughout. Setters call setChanged only when the value really differs, and
 * doAfterSubmitForDialogReload tidies dependent fields after a form submit.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.form.HTMLSelectOptionGroup;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionBouncedOrUnbounced;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionEventsActivity.EventConstraint;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobDeliveryRelated;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobDeliveryRelated.Activity;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobRecipient;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribedToList;
import com.mitevik.lui.model.AvailableTrackedLinks;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Represents a condition for event activity.
 */
public class SubscribersActivityConditionViewData extends SubscribersFilterConditionViewData {

	/**
	 * Empty string means no specific job is chosen; isSpecificJobSelected and viewToModel test for
	 * emptiness, and a job lookup happens only when it is non-empty.
	 */
	protected String mJobID = "";
	/**
	 * A TreeSet, so the groups iterate in their natural sort order; initJobOptionGroups replaces
	 * it on every call.
	 */
	protected TreeSet<HTMLSelectOptionGroup> mJobOptionGroups;
	/**
	 * Holds exactly one option, keyed by the empty string, that stands for all or any job.
	 */
	private Vector<HTMLSelectOption> mJobOptionsWithoutGroup;
	/**
	 * Filled only by initListsToSubscribe, which runs only while the activity is subscribed or not
	 * subscribed to a list.
	 */
	private Vector<HTMLSelectOption> mListsToSubscribe;

	/**
	 * Kept as text so bad input can be reported by validation; empty means no limit and is turned
	 * into -1 by getParsedRecentDays.
	 */
	protected String mRecentPastDays = "";
	protected boolean mTimeRestricted;

	/**
	 * Starts as RECIPIENT; modelToView overwrites it for every condition type.
	 */
	private Activity mActivity = Activity.RECIPIENT;
	private String mSelectedList = "";
	/**
	 * IGNORE_URL_REFS means no particular links or refs are selected, so event selection is off.
	 */
	private EventConstraint mEventConstraint  = EventConstraint.IGNORE_URL_REFS;
	/**
	 * Selected link objects, used only for CLICKED_LINKS and IGNORED_LINKS; null when no link
	 * constraint applies.
	 */
	private ZAvailableTrackedLink[] mTrackedLinks;
	/**
	 * Selected ref ids for the other event activities, such as SHARED_MAIL.
	 */
	private int[] mMediaRefs;
	private boolean mConditionParameterWithEnabledRefSelection;

	/**
	 * True when the model condition names no job, so activity from any job counts.
	 */
	private boolean mConsiderAllJobsWithActivity;

	/**
	 * Gives -1, the model's value for "no time limit", when the text is empty; modelToView maps -1
	 * back to not time restricted. For example "30" gives 30, while non-numeric text makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	protected int getParsedRecentDays(String recentDays){
		if (recentDays.isEmpty())
			return -1;

		return Integer.parseInt(recentDays);
	}

	public boolean isSpecificJobSelected() {
		return (mJobID != null) && !mJobID.isEmpty();
	}

	public String getJobID() {
		return mJobID;
	}

	public void setJobID(String jobID) {
		mJobID = jobID;
	}

	public String getSelectedList() {
		return mSelectedList;
	}

	public void setSelectedList(String selectedList) {
		this.mSelectedList = selectedList;
	}

	public boolean isTimeRestricted(){
		return mTimeRestricted;
	}
	public void setTimeRestricted(boolean isTimeRestricted){
		mTimeRestricted = isTimeRestricted;
	}

	public String getRecentPastDays() {
		return mRecentPastDays;
	}

	public void setRecentPastDays(String recentPastDaysToConsider){
		this.mRecentPastDays = recentPastDaysToConsider;
	}

	/**
	 * Counts as supplied when no event constraint applies or when tracked links are set;
	 * mMediaRefs plays no part in this check.
	 */
	@Override
	public boolean isValueSupplied() {
		return (mEventConstraint == null)
				|| (mEventConstraint == EventConstraint.IGNORE_URL_REFS)
				|| (mTrackedLinks != null);
	}

	/**
	 * Passes an empty selection to setTrackedLinks. For link activities this leaves the links
	 * empty, or null when the job has no available links; for other activities mMediaRefs becomes
	 * an empty array.
	 */
	@Override
	public void resetValue() {
		setTrackedLinks(new String[0]);
	}

	/**
	 * super must run first because modelToView reads mParentViewData to choose defaults and build
	 * option lists.
	 */
	public SubscribersActivityConditionViewData(
			SubscribersFilterConditionGroupViewData parentViewData,
			SubscribersFilterCondition condition) throws InternalServerException {
		super(parentViewData);
		modelToView(condition);
	}

	@Override
	public void modelToView(SubscribersFilterCondition condition) throws InternalServerException {
		super.modelToView(condition);

		// The negation flag picks NOT_SUBSCRIBED_TO_LIST over SUBSCRIBED_TO_LIST; all job and
		// event fields are cleared because they do not apply.
		if (condition instanceof SubscribersFilterConditionSubscribedToList) {
			mJobID = "";
			mConsiderAllJobsWithActivity = true;
			mActivity = condition.isNegated() ? Activity.NOT_SUBSCRIBED_TO_LIST : Activity.SUBSCRIBED_TO_LIST;
			mSelectedList = ((SubscribersFilterConditionSubscribedToList) condition).getListSeqNo();
			mEventConstraint  = EventConstraint.IGNORE_URL_REFS;
			mTrackedLinks = null;
			mMediaRefs = null;
		} else if (condition instanceof SubscribersFilterConditionJobDeliveryRelated) {
			SubscribersFilterConditionJobDeliveryRelated jobCondition =
				(SubscribersFilterConditionJobDeliveryRelated)condition;

			mSelectedList = "";
			// A null job id in the model becomes an empty string here and also sets
			// consider-all-jobs.
			mJobID = jobCondition.getJobID() == null ? "" : jobCondition.getJobID();
			mConsiderAllJobsWithActivity = jobCondition.getJobID() == null;
			// -1 means no time limit; in that case mRecentPastDays keeps whatever text it already
			// had.
			if(jobCondition.mRecentPastDaysToConsider==-1)
				mTimeRestricted=false;
			else{
				mRecentPastDays = String.valueOf(jobCondition.mRecentPastDaysToConsider);
				mTimeRestricted=true;
			}

			mActivity = jobCondition.mActivity;
			// Only the events-activity subtype carries an event constraint and link or ref
			// selections; other job conditions get the no-constraint defaults.
			if (jobCondition instanceof SubscribersFilterConditionEventsActivity) {
				mEventConstraint  = ((SubscribersFilterConditionEventsActivity)jobCondition).mEventConstraint;
				mTrackedLinks = ((SubscribersFilterConditionEventsActivity)jobCondition).getTrackedLinks();
				mMediaRefs = ((SubscribersFilterConditionEventsActivity)jobCondition).getUrlRefs();
			} else {
				mEventConstraint  = EventConstraint.IGNORE_URL_REFS;
				mTrackedLinks = null;
				mMediaRefs = null;
			}
		} else {
			mJobID = "";
			mConsiderAllJobsWithActivity = true;
			mEventConstraint  = EventConstraint.IGNORE_URL_REFS;
			mTrackedLinks = null;
			mMediaRefs = null;
			mSelectedList = "";
			mActivity = mParentViewData.isHostedList() ? Activity.RECIPIENT : Activity.SUBSCRIBED_TO_LIST;
		}
		// The option lists are rebuilt because their wording depends on the activity's ignore flag
		// and on the parent's selected object.
		initJobOptionGroups(mActivity.mIgnoreTypeActivity);
		if (isActivitySubscribedToList()) {
			initListsToSubscribe();
		}
	}

	@Override
	public SubscribersFilterCondition viewToModel(int conditionId)
			throws ValidationErrorsException, InternalServerException,
			InvalidUsageException {
		// Gives this condition a fresh sequence number first, so every getConditionSeqNo call
		// below returns the new number.
		assignNewConditionSeqNo();

		MailJobSummary job = null;
		Vector<ZErrorInfo> errors = new Vector<ZErrorInfo>();

		// Stays null for "any job"; the branches below build job-less conditions in that case.
		if (!mJobID.isEmpty()) {
			job = LUIMain.getJobCache().getJobSummary(mJobID, DummyConnection.GET_INTERNAL_CONNECTION);
		}

		// This else-if chain adds at most one unsupported-feature error, the first check that
		// matches.
		if (isBounceBehaviorSelectedForJobNotSupportingThis()) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.noHostedBounceReportingAvailable"));
		} else if (isOpenSelectedForJobNotSupportingThis() || isIgnoreSelectedForJobNotSupportingThis()) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.noTrackingAvailable"));
		} else if (isTrackedLinkClicksSelectedForJobNotSupportingThis()) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.noTrackingLinksAvailable"));
		} else if (isSocialSharingSelectedForJobNotSupportingThis()) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.noSharingLinksAvailable"));
		} else if (isEmailForwardSelectedForJobNotSupportingThis()) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.emailForwardNotAvailable"));
		} else if (isActionTrackingSelectedForJobNotSupportingThis()) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.actionTrackingNotAvailable"));
		}

		// RECIPIENT uses the send-time message keys and every other activity uses the event-time
		// keys. The control name is tied to the condition; for example conditionId 3 gives
		// "recentPastDaysControl_3".
		if (isTimeRestricted()) {
			if(mActivity==Activity.RECIPIENT){
				validatePositiveLongValue(errors, mRecentPastDays, 
						"hosted/subscribersList.err.recentPastDaysForSendTimeNotDefined",
						"hosted/subscribersList.err.invalidRecentPastDaysForSendTime", "recentPastDaysControl_"+conditionId);
			}
			else{
				validatePositiveLongValue(errors, mRecentPastDays,
						"hosted/subscribersList.err.recentPastDaysForEventTimeNotDefined",
						"hosted/subscribersList.err.invalidRecentPastDaysForEventTime", "recentPastDaysControl_"+conditionId);
			}
			
		}

		// With no job loaded, errors collected so far are thrown here. With a job, the recipient,
		// bounce and event branches throw them further down.
		if ((job == null) && !errors.isEmpty()) {
			throw new ValidationErrorsException(errors);
		}

		// A missing list number on the job is passed on as -1 by the branches below.
		Integer listSeqNo = job == null ? null : job.getListSeqNo();

		// The parent's container number is held as text and parsed here; non-numeric text makes
		// Integer.parseInt throw NumberFormatException.
		int containerSeqNo =
			Integer.parseInt(((TrackedSourceJobsAndEventsAwareConditionGroupViewData) mParentViewData).getContainerSeqNo());

		// Passed in place of the job's list number when no job is selected.
		int encryptedContainerSeqNo = ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getListSeqNo();

		// List conditions need the parent object to be a ListContainer. An empty selection means
		// any list and is created with a null list name.
		if ((mActivity == Activity.SUBSCRIBED_TO_LIST) || (mActivity == Activity.NOT_SUBSCRIBED_TO_LIST)) {
			HostedObjectBase selectedObject = mParentViewData.getHostedObject();
			if (selectedObject instanceof ListContainer) {
				if (mSelectedList.isEmpty()) {
					return new SubscribersFilterConditionSubscribedToList("",
							null, mActivity == Activity.NOT_SUBSCRIBED_TO_LIST);
				}
				HostedListBase list = ((ListContainer)selectedObject).getHostedList(mSelectedList);
				if (list != null) {
					return new SubscribersFilterConditionSubscribedToList(mSelectedList,
							list.getmName(), mActivity == Activity.NOT_SUBSCRIBED_TO_LIST);
				}
			}
			// Reached when the parent is not a ListContainer or the selected list can no longer be
			// found.
			errors.add(new ZErrorInfo("filteredResultSetList.err.selectedListDeleted"));
			throw new ValidationErrorsException(errors);
		}
		// Without a job, the recipient condition gets null job id and title, which means any job.
		if ((mActivity == Activity.RECIPIENT) || (mActivity == Activity.NOT_RECIPIENT)) {
			if (job == null) {
				return new SubscribersFilterConditionJobRecipient(
						containerSeqNo, encryptedContainerSeqNo, null, null, null, getConditionSeqNo(), getParsedRecentDays(mRecentPastDays), mActivity);
			}
			if (!errors.isEmpty()) {
				throw new ValidationErrorsException(errors);
			}
			return new SubscribersFilterConditionJobRecipient(containerSeqNo,
					listSeqNo == null ? -1 : listSeqNo, mJobID, null, job.getmTitle(), getConditionSeqNo(), getParsedRecentDays(mRecentPastDays), mActivity);
		}
		// Same pattern as the recipient branch, but builds a bounce condition.
		if ((mActivity == Activity.BOUNCED) || (mActivity == Activity.UNBOUNCED)) {
			if (job == null) {
				return new SubscribersFilterConditionBouncedOrUnbounced(containerSeqNo,
						encryptedContainerSeqNo, null, null, null, getConditionSeqNo(), getParsedRecentDays(mRecentPastDays), mActivity);
			}
			if (!errors.isEmpty()) {
				throw new ValidationErrorsException(errors);
			}
			return new SubscribersFilterConditionBouncedOrUnbounced(containerSeqNo,
					listSeqNo == null ? -1 : listSeqNo, mJobID, null, job.getmTitle(), getConditionSeqNo(), getParsedRecentDays(mRecentPastDays), mActivity);
		}
		// Every remaining activity is an event activity; without a job no event selection is
		// stored.
		if (job == null) {
			return new SubscribersFilterConditionEventsActivity(
					containerSeqNo, encryptedContainerSeqNo, null, null, null, mActivity, getConditionSeqNo(), getParsedRecentDays(mRecentPastDays));
		}

		// When event selection is on, CLICKED_LINKS needs at least one link and SHARED_MAIL at
		// least one ref; other activities are not checked here.
		if (isEventSelectionEnabled() && (
				((mActivity == Activity.CLICKED_LINKS) && ((mTrackedLinks == null) || (mTrackedLinks.length == 0))) ||
				((mActivity == Activity.SHARED_MAIL ) && ((mMediaRefs == null) || (mMediaRefs.length == 0)))
		)) {
			errors.add(new ZErrorInfo("hosted/subscribersList.err.eventDetailsNotDefined", null, "eventSelectControl_"+conditionId));
		}
		if (!errors.isEmpty()) {
			throw new ValidationErrorsException(errors);
		}

		// Event selection is off when the activity does not allow it or the constraint is
		// IGNORE_URL_REFS; the condition is then built without any refs.
		if (!isEventSelectionEnabled()) {
			return new SubscribersFilterConditionEventsActivity(
					containerSeqNo, listSeqNo == null ? -1 : listSeqNo, mJobID, null,
					job.getmTitle(), mActivity, getConditionSeqNo(), getParsedRecentDays(mRecentPastDays));
		}

		// Link activities pass the selected link objects, and every other event activity passes
		// the numeric ref ids.
		if ((mActivity == Activity.CLICKED_LINKS) || (mActivity == Activity.IGNORED_LINKS)) {
			return new SubscribersFilterConditionEventsActivity(
					containerSeqNo, listSeqNo == null ? -1 : listSeqNo, mJobID, null,
					job.getmTitle(), mActivity, mEventConstraint, mTrackedLinks, getConditionSeqNo(), getParsedRecentDays(mRecentPastDays));
		} else {
			return new SubscribersFilterConditionEventsActivity(
					containerSeqNo, listSeqNo == null ? -1 : listSeqNo, mJobID, null,
					job.getmTitle(), mActivity, mEventConstraint, mMediaRefs, getConditionSeqNo(), getParsedRecentDays(mRecentPastDays));
		}
	}

	/**
	 * The first option, with an empty key, means any list; one option follows per hosted list in
	 * iterator order. If the parent object is not a ListContainer, only the any-list option is
	 * added.
	 */
	public void initListsToSubscribe() throws InternalServerException {
		mListsToSubscribe = new Vector<HTMLSelectOption>();
		mListsToSubscribe.add(new HTMLSelectOption("", mBundle.getString("hosted/subscribersList.msg.activityFilterAnyList")));
		HostedObjectBase selectedObject = mParentViewData.getHostedObject();
		if (selectedObject instanceof ListContainer) {
			Iterator<HostedListBase> allLists = ((ListContainer)selectedObject).getHostedLists();

			while (allLists.hasNext()) {
				HostedListBase cur = allLists.next();
				mListsToSubscribe.add(new HTMLSelectOption(cur.getmSeqNo(), cur.getmName()));
			}
		}
	}

	/**
	 * Builds the single ungrouped option, with an empty key, and copies the grouped job options
	 * from the parent. The label says "all jobs" when ignoreConversionActivity is true and "any
	 * job" otherwise, and names the list when the parent object is a HostedListBase, or the parent
	 * object itself when it is not. For example, with the flag true on a list named X, the key
	 * activityFilterAllJobsToListOnly is formatted with X.
	 */
	public void initJobOptionGroups(boolean ignoreConversionActivity) {
		HostedObjectBase selectedObject = mParentViewData.getHostedObject();
		String listName = null;
		if (selectedObject instanceof HostedListBase) {
			listName = selectedObject.getmName();
		}

		mJobOptionsWithoutGroup = new Vector<HTMLSelectOption>();
		mJobOptionGroups = new TreeSet<HTMLSelectOptionGroup>();
		if (ignoreConversionActivity) {
			if (listName == null) {
				mJobOptionsWithoutGroup.add(new HTMLSelectOption(
						"",
						Util.format(mBundle, "hosted/subscribersList.msg.activityFilterAllJobsToThisListGroupOrLists", new Object[]{selectedObject.getmName()})));
			} else {
				mJobOptionsWithoutGroup.add(new HTMLSelectOption(
						"",
						Util.format(mBundle, "hosted/subscribersList.msg.activityFilterAllJobsToListOnly", new Object[]{listName})));
			}
		} else {
			if (listName == null) {
				mJobOptionsWithoutGroup.add(new HTMLSelectOption(
						"",
						Util.format(mBundle, "hosted/subscribersList.msg.activityFilterAnyJobToThisListGroupOrLists", new Object[]{selectedObject.getmName()})));
			} else {
				mJobOptionsWithoutGroup.add(new HTMLSelectOption(
						"",
						Util.format(mBundle, "hosted/subscribersList.msg.activityFilterAnyJobToListOnly", new Object[]{listName})));
			}
		}

		// Unchecked cast of the parent's table; a null or empty table leaves only the ungrouped
		// option.
		@SuppressWarnings("unchecked")
		Hashtable<HostedObjectBase, HTMLSelectOptionGroup> groups = 
		((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getSpecificJobsToSelect();

		if ((groups != null) && !groups.isEmpty()) {
			mJobOptionGroups.addAll(groups.values());
		}
	}

	/**
	 * @return ordered groups of specific job options
	 */
	public Iterator<HTMLSelectOptionGroup> getJobOptionGroups() {
		return mJobOptionGroups.iterator();
	}

	/**
	 * @return options of the lists to subscribe to
	 */
	public Iterator<HTMLSelectOption> getListsToSubscribe() {
		return mListsToSubscribe.iterator();
	}

	/**
	 * Adds at most one error. Null or empty gives the empty-value key; "0", "-5" or "abc" give the
	 * invalid-value key; "7" adds nothing.
	 */
	private void validatePositiveLongValue(Vector<ZErrorInfo> errors, String value, String emptyMessageKey, String errorMessageKey, String controlName) {
		if (value == null || value.isEmpty()) {
			errors.add(new ZErrorInfo(emptyMessageKey, null, controlName));
		} else {
			try {
				long longValue = Long.parseLong(value);
				if (longValue < 1) {
					errors.add(new ZErrorInfo(errorMessageKey, null, controlName));
				}
			} catch (NumberFormatException e) {
				errors.add(new ZErrorInfo(errorMessageKey, null, controlName));
			}
		}
	}

	/**
	 * @return job options not belonging to a group
	 */
	public Iterator<HTMLSelectOption> getJobOptionsWithoutGroup() {
		return mJobOptionsWithoutGroup.iterator();
	}

	/**
	 * Always true, so this condition counts as a tracking activity filter.
	 */
	@Override
	public boolean isTrackingActivityFilter() {
		return true;
	}

	public boolean isFurtherActivityIgnored() {
		return false;
	}

	public String getActivityInfo() {
		return mBundle.getString(mActivity.mResourceKey);
	}

	public boolean isConditionParameterWithEnabledRefSelection() {
		return mConditionParameterWithEnabledRefSelection;
	}

	public String getEventConstraintInfo() {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getEventConstraintInfo(mActivity, mEventConstraint);
	}

	public void setConditionParameterWithEnabledRefSelection(boolean conditionParameterWithEnabledRefSelection) {
		mConditionParameterWithEnabledRefSelection = conditionParameterWithEnabledRefSelection;
	}

	/**
	 * These visibility and support checks hand this object to the parent, which decides from the
	 * current activity and job.
	 */
	public boolean isEventSelectionVisible() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isEventSelectionVisible(this);
	}

	public boolean isEventConstraintSelectionVisible() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isEventConstraintSelectionVisible(this);
	}

	/**
	 * viewToModel calls the unsupported-feature checks below in a fixed order and reports only the
	 * first that matches.
	 */
	public boolean isBounceBehaviorSelectedForJobNotSupportingThis() throws InternalServerException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isBounceBehaviorSelectedForJobNotSupportingThis(this);
	}

	public boolean isOpenSelectedForJobNotSupportingThis() throws InternalServerException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isOpenSelectedForJobNotSupportingThis(this);
	}

	public boolean isIgnoreSelectedForJobNotSupportingThis() throws InternalServerException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isIgnoreSelectedForJobNotSupportingThis(this);
	}

	public boolean isTrackedLinkClicksSelectedForJobNotSupportingThis() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isTrackedLinkClicksSelectedForJobNotSupportingThis(this);
	}

	public boolean isSocialSharingSelectedForJobNotSupportingThis() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isSocialSharingSelectedForJobNotSupportingThis(this);
	}

	public boolean isEmailForwardSelectedForJobNotSupportingThis() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isEmailForwardSelectedForJobNotSupportingThis(this);
	}

	public boolean isActionTrackingSelectedForJobNotSupportingThis() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).isActionTrackingSelectedForJobNotSupportingThis(this);
	}

	/**
	 * @return event selection options
	 */
	public Vector<HTMLSelectOption> getEventOptions() throws InternalServerException, InvalidUsageException {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getEventOptions(this);
	}

	/**
	 * @return available constraints for the current activity
	 */
	public Vector<HTMLSelectOption> getEventConstraintOptions() {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getEventConstraintOptions(this);
	}

	public Vector<HTMLSelectOption> getActivityOptions() {
		return ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getActivityOptions();
	}

	/**
	 * The order matters: the constraint is reset first so that the link-clearing test sees the
	 * reset value. Only mTrackedLinks is cleared, not mMediaRefs. Hidden day text is dropped when
	 * there is no time limit, and the option lists are rebuilt because the activity may have
	 * changed.
	 */
	@Override
	public void doAfterSubmitForDialogReload() throws InternalServerException, InvalidUsageException {
		if (!isEventConstraintSelectionVisible()) {
			mEventConstraint = EventConstraint.IGNORE_URL_REFS;
		}
		if ((mEventConstraint == null) || (mEventConstraint == EventConstraint.IGNORE_URL_REFS)) {
			mTrackedLinks = null;
		}
		if(!isTimeRestricted()){
			setRecentPastDays("");
		}
		initJobOptionGroups(mActivity.mIgnoreTypeActivity);
		if (isActivitySubscribedToList()) {
			initListsToSubscribe();
		}
	}

	public boolean isConsiderAllJobsWithActivity() {
		return mConsiderAllJobsWithActivity;
	}

	public void setConsiderAllJobsWithActivity(boolean considerAllJobsWithActivity) {
		mConsiderAllJobsWithActivity = considerAllJobsWithActivity;
	}

	public Activity getActivity() {
		return mActivity;
	}
	public String getActivityDisplayText() {
		return mBundle.getString(mActivity.mResourceKey);
	}
	public String getActivityString() {
		return mActivity.toString();
	}
	public void setActivityString(String activityName) {
		// OPENED is passed to Util.safeValueOf as the fallback value; the changed flag is set only
		// when the activity really differs.
		Activity newActivity = Util.safeValueOf(Activity.class, activityName, Activity.OPENED);
		if (mActivity != newActivity) {
			mActivity = newActivity;
			setChanged(true);
		}
	}

	public boolean isActivitySubscribedToList() {
		return (mActivity == Activity.SUBSCRIBED_TO_LIST) || (mActivity == Activity.NOT_SUBSCRIBED_TO_LIST);
	}

	public boolean isActivityRecipient() {
		return (mActivity == Activity.RECIPIENT) || (mActivity == Activity.NOT_RECIPIENT);
	}

	/**
	 * The same flag that modelToView and doAfterSubmitForDialogReload pass to initJobOptionGroups.
	 */
	public boolean isActivityIgnored() {
		return mActivity.mIgnoreTypeActivity;
	}

	public String getEventConstraint() {
		return mEventConstraint.toString();
	}
	public void setEventConstraint(String newEventConstraintValue) {
		// IGNORE_URL_REFS is passed as the fallback value; the changed flag is set only on a real
		// change.
		EventConstraint newEventConstraint = Util.safeValueOf(EventConstraint.class, newEventConstraintValue, EventConstraint.IGNORE_URL_REFS);
		if (mEventConstraint != newEventConstraint) {
			mEventConstraint = newEventConstraint;
			setChanged(true);
		}
	}

	/**
	 * For link activities, maps the selected link objects to their positions in the job's
	 * available links, as strings; for example positions 0 and 2 give {"0","2"}. If the job has no
	 * available links, an empty array is returned. Other activities get an array parallel to the
	 * event options, where a slot holds the option key if that id is in mMediaRefs and null
	 * otherwise. For example, keys "", "4", "9" with refs {9} give {null, null, "9"}. Exceptions
	 * from the parent return null.
	 */
	public String[] getTrackedLinks() {
		if ((mActivity == Activity.CLICKED_LINKS) || (mActivity == Activity.IGNORED_LINKS)) {
			AvailableTrackedLinks links = ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getAvailableTrackedLinks(mJobID);
			if (links == null) {
				return new String[0];
			}

			int[] ids = links.getListPositions(mTrackedLinks);
			String[] result = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				result[i] = String.valueOf(ids[i]);
			}

			return result;
		} else {
			try {
				Vector<HTMLSelectOption> options = ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getEventOptions(this);
				String[] result = new String[options.size()];

				for (int i = 0; i < options.size(); i++) {
					String cur = options.get(i).getKey();
					if (!cur.isEmpty() && (mMediaRefs != null)) {
						for (int id : mMediaRefs) {
							if (id == Integer.parseInt(cur)) {
								result[i] = cur;
								break;
							}
						}
					}
				}

				return result;
			} catch (InternalServerException e) {
				return null;
			} catch (InvalidUsageException e) {
				return null;
			}
		}
	}

	/**
	 * Works the other way from getTrackedLinks. Link activities turn the position strings into
	 * link objects, while other activities store the parsed ids directly. Non-numeric entries
	 * throw NumberFormatException. Arrays.equals compares element by element, so setChanged runs
	 * only when the selection really differs.
	 */
	public void setTrackedLinks(String[] trackedRefs) {
		if ((mActivity == Activity.CLICKED_LINKS) || (mActivity == Activity.IGNORED_LINKS)) {

			AvailableTrackedLinks links = ((TrackedSourceJobsAndEventsAwareConditionGroupViewData)mParentViewData).getAvailableTrackedLinks(mJobID);
			int[] ids = new int[trackedRefs.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = Integer.parseInt(trackedRefs[i]);
			}
			ZAvailableTrackedLink[] newLinks = (links == null) ? null : links.getSelectedLinks(ids);
			if (!Arrays.equals(mTrackedLinks, newLinks)) {
				mTrackedLinks = newLinks;
				setChanged(true);
			}
		} else {
			int[] ids = new int[trackedRefs.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = Integer.parseInt(trackedRefs[i]);
			}

			if (!Arrays.equals(mMediaRefs, ids)) {
				mMediaRefs = ids;
				setChanged(true);
			}
		}
	}

	/**
	 * Both the activity must allow event selection and a constraint other than IGNORE_URL_REFS
	 * must be chosen.
	 */
	public boolean isEventSelectionEnabled() {
		return (mActivity.isEventSelectionAllowed() &&
				(mEventConstraint != EventConstraint.IGNORE_URL_REFS));
	}

	/**
	 * This and isSingleEventSelection never both hold, and both are false for IGNORE_URL_REFS.
	 */
	public boolean isMultiEventSelection() {
		return ((mEventConstraint == EventConstraint.ANY_OF_SELECTED_URL_REFS) || (mEventConstraint == EventConstraint.ALL_SELECTED_URL_REFS));
	}

	public boolean isSingleEventSelection() {
		return (mEventConstraint == EventConstraint.SELECTED_URL_REF_ONLY);
	}
}
