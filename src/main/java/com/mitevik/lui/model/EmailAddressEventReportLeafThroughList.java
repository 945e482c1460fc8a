/*
 * Lists the distinct recipient IDs from one job's tracking events that show a chosen activity
 * (opened or clicked, optionally mobile only). The base list pages through them using
 * getBaseAccessSQL for both the count query and the row query. The constructor fixes the job
 * reference, activity, device filter and the localized title and description, and these do not
 * change afterwards.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.util.ResourceBundle;

public class EmailAddressEventReportLeafThroughList extends EmailAddressListLeafThroughList {
	
	public static final String SESSION_KEY = "emailAddressesInTrackingEvents";

	/**
	 * Each constant holds the resource-bundle key of its label, which the constructor inserts into
	 * the list title.
	 */
	public enum ActivityType {
		OPENED("hosted/viewClassicListSubscribersWithJobActivity.msg.activityOpened"), 
		OPENED_MOBILE("hosted/viewClassicListSubscribersWithJobActivity.msg.activityOpenedOnMobile"), 
		CLICKED("hosted/viewClassicListSubscribersWithJobActivity.msg.activityClicked"), 
		CLICKED_MOBILE("hosted/viewClassicListSubscribersWithJobActivity.msg.activityClickedOnMobile");
		public final String mDescriptionKey;
		ActivityType(String iDescriptionKey) {
			mDescriptionKey = iDescriptionKey;
		}
	}

	private ActivityType mActivityType;
	private EventDeviceType mDeviceType;
	private int mJobRef;
	private String mJobTitle;
	private String mJobID;

	private final String mTitle;
	private final String mDescription;
	
	public EmailAddressEventReportLeafThroughList(ResourceBundle iBundle, MailJob iJob, ActivityType iActivity) {
		mJobRef = iJob.getmTrackerJobRef();
		mJobTitle = iJob.getmTitle();
		mJobID = iJob.getmID();
		mActivityType = iActivity;
		// The two mobile activities filter on the MOBILE device type. The others use IGNORE, which
		// adds no device condition.
		mDeviceType = (iActivity == ActivityType.CLICKED_MOBILE || iActivity == ActivityType.OPENED_MOBILE) ? EventDeviceType.MOBILE : EventDeviceType.IGNORE;  
		mTitle = Util.format(iBundle, "hosted/viewClassicListSubscribersWithJobActivity.msg.activity", new Object[] {iBundle.getString(mActivityType.mDescriptionKey)});
		mDescription = Util.format(iBundle, "hosted/viewClassicListSubscribersWithJobActivity.msg.introduction", new Object[] {mJobTitle, mJobID});
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	protected String getAddressColumnName() {
		return EventsTable.Col.RECIPIENT_ID.toString();
	}

	@Override
	protected String getBaseAccessSQL(boolean iGetCount) {
		// The count query counts distinct addresses, and the row query returns distinct addresses,
		// so repeated events by one recipient appear once.
		String selectString = iGetCount ? "count(distinct " + getAddressColumnName() + ")" : "distinct " + getAddressColumnName();
		StringBuilder result = new StringBuilder("select " + selectString + " from " + EventsTable.name() + 
				" where " + EventsTable.Col.JOB_REF + "=" + mJobRef);
		// OPENED and OPENED_MOBILE add no event-type condition, so any event of the job counts for
		// them.
		if (mActivityType == ActivityType.CLICKED || mActivityType == ActivityType.CLICKED_MOBILE) {
			// add conditions for all event types counted as "click" 
			result.append(" and (");
			boolean isFirst = true;
			// Every event type marked as a click is ORed together. For example, two click types
			// give " and (EVENT_TYPE=c1 or EVENT_TYPE=c2)".
			for (EventType eventType : EventType.values()) {
				if (eventType.isClick()) {
					if (!isFirst) {
						result.append(" or ");
					}
					result.append(EventsTable.Col.EVENT_TYPE).append("=").append(eventType.mCode);
					isFirst = false;
				}
			}
			result.append(")");
		}
		if (mDeviceType != EventDeviceType.IGNORE) {
			// The device filter compares the column with the device type's byte code.
			result.append(" and ").append(EventsTable.Col.DEVICE_TYPE).append("=").append(mDeviceType.mByteCode);
		}
		return result.toString();
	}
	
	public String getJobTitle() {
		return mJobTitle;
	}
	
	public String getJobID() {
		return mJobID;
	}
	
	public ActivityType getActivityType() {
		return mActivityType;
	}
}
