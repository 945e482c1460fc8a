package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Define types and names of SubscribersFilters available - and their consumer paths/types.
 */
public enum SubscribersFilterCreateType {



	/**
	 * No consumer type. Form will be lost.
	 */
	NONE(null, null),



	/**
	 * No consumer type. Form will be lost.
	 */
	VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY(null, null),



	/**
	 * Create filter for editing list/group members/fields in
	 * the explorer.
	 */
	EDIT_SUBSCRIBERS_LIST_SEGMENT(
	 SubscribersFilterViewData.SEGMENT_FILTER_VIEW_DATA_SESSION_KEY,
	 "explorer"),



	/**
	 * Edit targeted hosted recipient list targeting parameters.
	 */
	EDIT_HRL_TARGET_GROUP(
	 "targetGroupHostedRecipientListForm",
	 "editHostedRecipientListTargetGroup"),



	/**
	 * Edit dataset targeting parameters.
	 */
	EDIT_DATASET_TARGET_GROUP(
	 "targetGroupDatasetMembersForm",
	 "editDatasetTargetGroup"),



	/**
	 * Edit template/campaign recipient parameters.
	 */
	EDIT_TARGET_GROUP_RECIPIENTS(
	 "targetGroupRecipientsForm",
	 null),



	/**
	 * Edit simple hosted recipients.
	 */
	EDIT_SIMPLE_HOSTED_RECIPIENTS(
	 "simpleHostedRecipientsForm",
	 "editSimpleHostedRecipients");


	/**
	 * Session attribute name where applicable FilterConsumer's
	 * filter view data are stored. Null if no such.
	 */
	public final String mFilterConsumerSessionKey;

	/**
	 * Forward to follow after creation of local filter, basically
	 * BACK to the consuming operation! Null if consumer result
	 * will be lost anyway.
	 */
	public final String mFilterConsumerReturnResultName;


	/**
	 * Either argument may be null. NONE and VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY pass both as null.
	 * EDIT_TARGET_GROUP_RECIPIENTS has a session key but no return result.
	 */
	SubscribersFilterCreateType(
	 String filterConsumerSessionKey,
	 String filterConsumerReturnResultName) {
		mFilterConsumerSessionKey =
		 filterConsumerSessionKey;

		mFilterConsumerReturnResultName =
		 filterConsumerReturnResultName;
	}


	/**
	 * Get filter view data session key.
	 */
	public String getFilterViewDataSessionKey() {
		// The key is built from the constant name, e.g.
		// "SubscribersFilterViewData.EDIT_DATASET_TARGET_GROUP.sessionKey". Each constant
		// therefore gets its own key, and renaming a constant changes its key.
		return "SubscribersFilterViewData." + this + ".sessionKey";
	}



	/**
	 * Attribute name used for filter type.
	 */
	public static final String REQUEST_PARAM = "createType";



	/**
	 * Get filter create type for request. NONE if not valid type.
	 */
	public static SubscribersFilterCreateType getFromRequest(HttpServletRequest r) {
		return Util.safeValueOf(
		 SubscribersFilterCreateType.class,
		 r.getParameter(REQUEST_PARAM),
		 SubscribersFilterCreateType.NONE);
	}

	/**
	 * Remove all SubscribersFilter view data (either current, or recently
	 * dropped) from session.
	 */
	public static void removeAllFiltersFromSession(HttpSession ses) {
		// This loops over every constant, including NONE, so stale data from any type is cleared.
		// Only keys from getFilterViewDataSessionKey are removed, not attributes stored under
		// mFilterConsumerSessionKey.
		for (SubscribersFilterCreateType type : SubscribersFilterCreateType.values()) {
			ses.removeAttribute(type.getFilterViewDataSessionKey());
		}
	}


	/**
	 * Return URL suffix for enum. For use when control has
	 * to be returned to a forward operation.
	 */
	public String toURLSuffix() {
		// The result is e.g. "createType=EDIT_SIMPLE_HOSTED_RECIPIENTS". getFromRequest reads this
		// back through REQUEST_PARAM. No '?' or '&' is added, so the caller supplies the
		// separator.
		return REQUEST_PARAM + "=" + this;
	}


	/**
	 * A filter consumer, implemented by any form that
	 * supports filter result.
	 */
	public interface FilterConsumer {

		/**
		 * Apply changed segment filter to consumer.
		 */
		public ZErrorInfo applyChangedFilter(
		 SubscribersFilterConditionGroup filter,
		 HttpSession ses)
		 throws InternalServerException, InvalidUsageException;

		/**
		 * Return local parameter settings class, used by the filter
		 * view data to determine which adaptation is done in
		 * view data and on filter UI.
		 */
		public TargetGroupParameterSettings getmParameterSettings();

		public HostedObjectRecipientsSource getHostedObjectRecipientsSource();
	}
}
