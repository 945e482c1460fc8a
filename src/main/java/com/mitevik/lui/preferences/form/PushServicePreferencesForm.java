/*
 * Backs the push-service preferences page by moving settings between the preference stores and the
 * page, and by keeping queued periodic report requests in step with what was saved.
 * readFromRegistry loads user entries and scope thresholds into fields and formats the thresholds
 * as percent strings for display. Struts then fills the string setters, reset clears the checkbox
 * field, and validate turns the threshold strings back into doubles. storeInRegistry writes
 * everything back and, if a report subscription setter changed a value, rebuilds the queued
 * notifications. readFromRegistry must run before validate or storeInRegistry, because those two
 * use the recipient editors it creates.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.NotificationsQueue;
import com.mitevik.lui.model.NotifyRecipientsEditor;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotificationAboutRecipientWarehouseHealth;
import com.mitevik.lui.model.v06.NotificationAboutTrackingStatistics;
import com.mitevik.lui.model.v06.NotificationSubscriptionType;
import com.mitevik.lui.model.v06.NotifyIntervalType;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class PushServicePreferencesForm extends PreferencesForm
{
	
	/**
	 * Attribute name under which this form is registered; the value is used only outside the code
	 * shown here.
	 */
	public static final String NAME = "pushServicePreferencesForm";	
	
	/// attributes

	// status - not stored; tells storeInRegistry whether queued notifications must be rebuilt
	private boolean	mTrackingStatisticsNotificationsChanged;
	/**
	 * Set only by the warehouse-health subscription setters. When true, storeInRegistry replaces
	 * this user's queued warehouse-health requests.
	 */
	private boolean	mRecipientWarehouseNotificationsChanged;

	// stored preferences
	private String mCustomNotifyAddresses; 
	/**
	 * Each editor is built in readFromRegistry from the recipient list stored in the user
	 * preferences. validate calls parse on it, and storeInRegistry writes back what
	 * getSelectedRecipients returns, deleting the entry when that is null.
	 */
	private NotifyRecipientsEditor mDefaultDeliveryNotifyRecipients;
	private NotifyRecipientsEditor mDefaultStatisticsNotifyRecipients;
	/**
	 * Hours to wait after a delivery before statistics are reported. Loaded through the static
	 * helper, so the same default applies here and to any other caller.
	 */
	private int mStatisticsNotificationAfterDeliveryWaitHours;
	// types of notification desired for JOB events
	private NotificationSubscriptionType  mJobDeliveryEmailSubscriptionType;					
	private NotificationSubscriptionType  mJobDeliveryNotificationSubscriptionType;
	private NotificationSubscriptionType  mJobStatisticsEmailSubscriptionType;					
	private NotificationSubscriptionType  mJobStatisticsNotificationSubscriptionType;
	// types of notification desired for TRACKING STATISTICS reports
	private NotificationSubscriptionType  mTrackingStatisticsReportEmailSubscriptionType;					
	private NotificationSubscriptionType  mTrackingStatisticsReportNotificationSubscriptionType;
	// types of notification desired for RECIPIENT WAREHOUSE HEALTH reports
	private NotificationSubscriptionType  mRecipientWarehouseHealthEmailSubscriptionType;					
	private NotificationSubscriptionType  mRecipientWarehouseHealthNotificationSubscriptionType;
	// thresholds applied to Tracking Statistics and Recipient Warehouse Stats to trigger concerning condition notifications (all scopable)
	private String mDefaultThresholdOpenRate_Page;
	/**
	 * Each threshold has two fields: the _Page string the page shows and edits, and the double
	 * that is stored. readFromRegistry formats the double into the string, and validate parses the
	 * string back into the double.
	 */
	private double mDefaultThresholdOpenRate;
	private String mDefaultThresholdBounceRate_Page;
	private double mDefaultThresholdBounceRate;	
	private String mDefaultThresholdClickRate_Page;
	private double mDefaultThresholdClickRate;	
	private String mDefaultDWHHealthNinetyDayGrowthRate_Page;
	private double mDefaultDWHHealthNinetyDayGrowth;
	private String mDefaultDWHHealthThirtyDayGrowthRate_Page;
	private double mDefaultDWHHealthThirtyDayGrowth;
	private String mDefaultDWHHealthSevenDayGrowthRate_Page;
	private double mDefaultDWHHealthSevenDayGrowth;
	/**
	 * Bound to a checkbox, so reset forces it to false when the request carries no value for it.
	 */
	private boolean	mDefaultDWHHealthAdminAddsDeletesConsidered;
	
	
	/// class methods
	
	public static Collection<UserAccount> getUsersInGroupWithContactAddress(
			CacheScope scope, String inContactAddress) throws ZXObjectStoreException, ZXRemoteException
	{	
		// Collects the accounts whose notification address matches inContactAddress, ignoring
		// case. For a single-account scope the result holds zero or one account. For a group
		// scope, outSeqNoSet keeps an account from being added twice when the group listing
		// repeats a sequence number.
		TreeSet outSeqNoSet = new TreeSet();
		Vector outUserAccounts = new Vector();		
		RecoveringRemoteAccountValidatorWrapper accountValidator = LUIMain.getAccountValidator();
		// A scope that is not a group names exactly one account through getmRef, so only that
		// account is checked.
		if (!scope.isGroupScope())
		{
			// case: not group account; scoped to one account only
			UserAccount account = accountValidator.getAccount(scope.getmRef());
			// A lookup that returns no account leaves the result empty instead of failing.
			if (account != null)
			{
				if (Util.areStringObjectsEqualIgnoreCase(inContactAddress, account.getNotificationAddress())) {
					outUserAccounts.add(account);
				}
			}
		}
		else
		{
			// case: group account scoped
			for (UserAccount aUserAccount : (Vector<UserAccount>)(Vector)accountValidator.getAccountsInGroup(scope))
			{
				String accountAddress = aUserAccount.getNotificationAddress();
				// The sequence number is checked before the address so that a repeated account is
				// skipped even when its address matches.
				if (!outSeqNoSet.contains(aUserAccount.getmSeqNo())
					&&
					Util.areStringObjectsEqualIgnoreCase(inContactAddress, accountAddress))
				{
					outSeqNoSet.add(aUserAccount.getmSeqNo());
					outUserAccounts.add(aUserAccount);
				}
			}
		}
		return outUserAccounts;
	}	
	
	/**
	 * Merges new addresses into the CR-LF separated list stored under the custom notify key. The
	 * TreeSet sorts the union and drops exact duplicates. Example: stored "a@x\r\nc@x" plus input
	 * {"b@x", "a@x"} gives {a@x, b@x, c@x}, which is written back as "a@x\r\nb@x\r\nc@x".
	 */
	public static void addToCustomNotifyAddresses(
			PreferencesUser inUser, Collection<String> inAddresses)
	{		
		TreeSet orderedAddresses = new TreeSet(inAddresses);
		String oldConcatenatedAddresses = (String)inUser.getDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES);
		// When nothing is stored yet, only the new addresses are written.
		if (oldConcatenatedAddresses != null)
		{
			// The tokenizer splits on CR and LF characters, so both separators and blank lines
			// between addresses produce no empty tokens.
			StringTokenizer tokenizer = new StringTokenizer(oldConcatenatedAddresses, "\r\n");
			Vector tokens = Util.tokensToVector(tokenizer);
			orderedAddresses.addAll(tokens);
		}
		setCustomNotifyAddresses(inUser, orderedAddresses);
	}	
	
	/**
	 * Stores the addresses as one string joined with CR-LF, the form addToCustomNotifyAddresses
	 * splits on. An empty collection deletes the entry instead of storing an empty string.
	 */
	public static void setCustomNotifyAddresses(
			PreferencesUser inUser, Collection<String> inAddresses)
	{		
		if (!inAddresses.isEmpty())
		{
			String concatenatedAddresses = Util.collectionToSeparatedList(inAddresses, "\r\n");
			inUser.putDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES,
				concatenatedAddresses);
		}
		else
		{
			inUser.deleteDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES);
		}
	}	
		
	
	/**
	 * Fills every field from the session's user preferences and scope preferences, using the
	 * fallback value for each entry that has no stored value. It ends by formatting the
	 * thresholds, so the _Page strings always match the doubles just loaded.
	 */
	@Override
	public void readFromRegistry(HttpSession inSession) throws InternalServerException
	{
		final PreferencesUser preferencesUser = PreferencesUser.getFromSession(inSession);
		mCustomNotifyAddresses = (String)preferencesUser.getDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES);

		// translate delivery notification recipients in registry into user account references
		final User user = (User)inSession.getAttribute(User.SESSION_KEY);	
		// The editor receives both the session user and the preference store, and the stored
		// Vector is then handed to initializeSelectedRecipients. The two boolean flags are false
		// for both editors.
		mDefaultDeliveryNotifyRecipients = new NotifyRecipientsEditor(user, preferencesUser, null);
		mDefaultDeliveryNotifyRecipients.initializeSelectedRecipients(
			(Vector)preferencesUser.getDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS), false, false);
	
		// translate statistics notification recipients in registry into user account references
		mDefaultStatisticsNotifyRecipients = new NotifyRecipientsEditor(user, preferencesUser, null);
		mDefaultStatisticsNotifyRecipients.initializeSelectedRecipients(
			(Vector)preferencesUser.getDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS), false, false);
	
		// read notification subscription prefs
		mStatisticsNotificationAfterDeliveryWaitHours = getStatisticsNotificationAfterDeliveryWaitHours(preferencesUser);
		// The email subscriptions fall back to the email delivery default. The immediate-alert
		// subscriptions fall back to the immediate default, and the tracking and warehouse report
		// subscriptions fall back to the regular-interval default.
		mJobDeliveryEmailSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_EMAIL_SUBSCRIPTION,
			Defaults.DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION);
		mJobDeliveryNotificationSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFICATION_SUBSCRIPTION,
			Defaults.DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION);
		mJobStatisticsEmailSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_EMAIL_SUBSCRIPTION,
			Defaults.DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION);
		mJobStatisticsNotificationSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFICATION_SUBSCRIPTION,
			Defaults.DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION);
		mTrackingStatisticsReportEmailSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__TRACKING_STATISTICS_EMAIL_SUBSCRIPTION,
			Defaults.DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION);
		mTrackingStatisticsReportNotificationSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__TRACKING_STATISTICS_NOTIFICATION_SUBSCRIPTION,
			Defaults.DEFAULT_REGULAR_INTERVAL_NOTIFICATION_SUBSCRIPTION);
		mRecipientWarehouseHealthEmailSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__DWH_HEALTH_EMAIL_SUBSCRIPTION,
			Defaults.DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION);
		mRecipientWarehouseHealthNotificationSubscriptionType =
			preferencesUser.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__DWH_HEALTH_NOTIFICATION_SUBSCRIPTION,
			Defaults.DEFAULT_REGULAR_INTERVAL_NOTIFICATION_SUBSCRIPTION);
		
		// read thresholds
		final PreferencesScope preferencesScope = PreferencesScope.getFromSession(inSession);		
		mDefaultThresholdOpenRate = preferencesScope.getDefaultEntry(
			PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_OPEN_RATE, Double.valueOf(12.0d));
		mDefaultThresholdBounceRate = preferencesScope.getDefaultEntry(
			PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_BOUNCE_RATE, Double.valueOf(4.0d));
		mDefaultThresholdClickRate = preferencesScope.getDefaultEntry(
			PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_CLICK_RATE, Double.valueOf(1.0d));
		mDefaultDWHHealthNinetyDayGrowth = preferencesScope.getDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__THRESHOLD_NINETY_DAY_GROWTH, Double.valueOf(-6.0d));
		mDefaultDWHHealthThirtyDayGrowth = preferencesScope.getDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__THRESHOLD_THIRTY_DAY_GROWTH, Double.valueOf(-2.0d));
		mDefaultDWHHealthSevenDayGrowth = preferencesScope.getDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__THRESHOLD_SEVEN_DAY_GROWTH, Double.valueOf(-1.0d));	
		mDefaultDWHHealthAdminAddsDeletesConsidered = 
			preferencesScope.getDefaultEntry(
				PreferencesScope.Key.RWH_HEALTH__CONSIDER_ADMIN_ADDS_DELETES, Boolean.valueOf(false));
	
		// translate threshold values to displayable percent values
		final NumberFormat formatter = LUIMain.getPercentFormatter(inSession);
		mDefaultThresholdOpenRate_Page = formatter.format(mDefaultThresholdOpenRate);
		mDefaultThresholdBounceRate_Page = formatter.format(mDefaultThresholdBounceRate);
		mDefaultThresholdClickRate_Page = formatter.format(mDefaultThresholdClickRate);
		mDefaultDWHHealthNinetyDayGrowthRate_Page = formatter.format(mDefaultDWHHealthNinetyDayGrowth);
		mDefaultDWHHealthThirtyDayGrowthRate_Page = formatter.format(mDefaultDWHHealthThirtyDayGrowth);
		mDefaultDWHHealthSevenDayGrowthRate_Page = formatter.format(mDefaultDWHHealthSevenDayGrowth);		
	}

	/**
	 * Reads the wait hours as an Integer and falls back to the Defaults constant when nothing is
	 * stored. Being static, it can be used without a form instance.
	 */
	public static int getStatisticsNotificationAfterDeliveryWaitHours(PreferencesUser inPreferencesUser)
	{
		return inPreferencesUser.getDefaultEntry(
				PreferencesUser.Key.PUSH_SERVICE__STATISTICS_NOTIFICATION_AFTER_DELIVERY_WAIT_HOURS, 
				Integer.valueOf(Defaults.STATISTICS_NOTIFICATION_AFTER_DELIVERY_WAIT_HOURS)).intValue();
	}	

	/**
	 * Writes the fields back in a fixed order: custom addresses, both recipient lists, the wait
	 * hours and subscription types, then the scope thresholds. Report subscriptions trigger a
	 * queue rebuild only when a setter flagged a change. A null custom address string deletes its
	 * entry rather than storing null.
	 */
	@Override
	public void storeInRegistry(final PreferencesUser inPreferencesUser, final PreferencesScope inPreferencesScope, final HttpSession inSession)
		throws InternalServerException
	{		
		// store custom recipient selections back into registry
		if (mCustomNotifyAddresses == null)
		{
			inPreferencesUser.deleteDefaultEntry(
				PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES);
		}		
		else
		{
			inPreferencesUser.putDefaultEntry(
				PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES, mCustomNotifyAddresses);
		}
		
		// store default delivery recipient selections back into registry
		final Vector selectedDefaultDeliveryRecipients = mDefaultDeliveryNotifyRecipients.getSelectedRecipients();
		if (selectedDefaultDeliveryRecipients == null)
		{
		inPreferencesUser.deleteDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS);
		}
		else
		{
			inPreferencesUser.putDefaultEntry(
				PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS,
				selectedDefaultDeliveryRecipients);
		}

		// store default statistics recipient selections back into registry
		final Vector selectedDefaultStatisticsRecipients = mDefaultStatisticsNotifyRecipients.getSelectedRecipients();
		if (selectedDefaultStatisticsRecipients == null)
		{
		inPreferencesUser.deleteDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS);
		}
		else
		{
			inPreferencesUser.putDefaultEntry(
				PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS,
				selectedDefaultStatisticsRecipients);
		}

		// store notification subscription prefs in registry
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__STATISTICS_NOTIFICATION_AFTER_DELIVERY_WAIT_HOURS,
			Integer.valueOf(mStatisticsNotificationAfterDeliveryWaitHours));
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_EMAIL_SUBSCRIPTION,
			mJobDeliveryEmailSubscriptionType);
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFICATION_SUBSCRIPTION,
			mJobDeliveryNotificationSubscriptionType);		
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_EMAIL_SUBSCRIPTION,
			mJobStatisticsEmailSubscriptionType);
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFICATION_SUBSCRIPTION,
			mJobStatisticsNotificationSubscriptionType);		
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__TRACKING_STATISTICS_EMAIL_SUBSCRIPTION,
			mTrackingStatisticsReportEmailSubscriptionType);
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__TRACKING_STATISTICS_NOTIFICATION_SUBSCRIPTION,
			mTrackingStatisticsReportNotificationSubscriptionType);		
		// The flag is set only by the tracking subscription setters, so saving the form without
		// changing either tracking subscription leaves the queued requests alone.
		if (mTrackingStatisticsNotificationsChanged)
		{
			// determine which periodic reports are wanted
			boolean weeklyStatistics =
				((mTrackingStatisticsReportNotificationSubscriptionType.mIntervalType == NotifyIntervalType.WEEKLY)
				||
				(mTrackingStatisticsReportEmailSubscriptionType.mIntervalType == NotifyIntervalType.WEEKLY));
			boolean monthlyStatistics =
				((mTrackingStatisticsReportNotificationSubscriptionType.mIntervalType == NotifyIntervalType.MONTHLY)
				||
				(mTrackingStatisticsReportEmailSubscriptionType.mIntervalType == NotifyIntervalType.MONTHLY));
			User user = (User)inSession.getAttribute(User.SESSION_KEY);
			NotificationsQueue queue = NotificationsQueue.getInstance();
			// Holding the queue's monitor keeps the removal and the new inserts together for any
			// other code that synchronizes on the same queue instance. getNextId is also called
			// inside the lock.
			synchronized (queue)
			{	
				// start by cancelling old requests
				queue.removeTrackingStatisticsNotificationsForUser(user.getmRef());
				// The time zone and first day of the week are taken from the session and stored in
				// each request.
				TimeZone preferredTimeZone = TimeZoneUtil.getPreferredTimeZone(inSession);
				boolean useSundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(inSession);				
				// then insert actual notification request into storage queue
				if (weeklyStatistics)
				{
					queue.add(new NotificationAboutTrackingStatistics(queue.getNextId().intValue(), user.getmRef().intValue(),
						preferredTimeZone, useSundayFirstDayOfWeek, NotifyIntervalType.WEEKLY,
						mTrackingStatisticsReportEmailSubscriptionType,
						mTrackingStatisticsReportNotificationSubscriptionType));
				}
				if (monthlyStatistics)
				{
					queue.add(new NotificationAboutTrackingStatistics(queue.getNextId().intValue(), user.getmRef().intValue(),
						preferredTimeZone, useSundayFirstDayOfWeek, NotifyIntervalType.MONTHLY,
						mTrackingStatisticsReportEmailSubscriptionType,
						mTrackingStatisticsReportNotificationSubscriptionType));
				}			
			}
		}
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__DWH_HEALTH_EMAIL_SUBSCRIPTION,
			mRecipientWarehouseHealthEmailSubscriptionType);
		inPreferencesUser.putDefaultEntry(
			PreferencesUser.Key.PUSH_SERVICE__DWH_HEALTH_NOTIFICATION_SUBSCRIPTION,
			mRecipientWarehouseHealthNotificationSubscriptionType);		
		// Only the weekly interval is checked for warehouse health, so a non-weekly subscription
		// on both channels ends with the old requests removed and none added.
		if (mRecipientWarehouseNotificationsChanged)
		{
			// determine whether a weekly report is wanted
			boolean generateReport =
				((mRecipientWarehouseHealthEmailSubscriptionType.mIntervalType == NotifyIntervalType.WEEKLY)
				||
				(mRecipientWarehouseHealthNotificationSubscriptionType.mIntervalType == NotifyIntervalType.WEEKLY));
			User user = (User)inSession.getAttribute(User.SESSION_KEY);
			NotificationsQueue queue = NotificationsQueue.getInstance();
			synchronized (queue)
			{	
				// start by cancelling old requests
				queue.removeRecipientWarehouseNotificationsForUser(user.getmRef());
				TimeZone preferredTimeZone = TimeZoneUtil.getPreferredTimeZone(inSession);
				boolean useSundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(inSession);				
				// then insert actual notification request into storage queue
				if (generateReport)
				{
					// Unlike the tracking requests, the id and account reference are passed as
					// objects rather than converted with intValue.
					queue.add(new NotificationAboutRecipientWarehouseHealth(queue.getNextId(), user.getmRef(),
						preferredTimeZone, useSundayFirstDayOfWeek,
						mRecipientWarehouseHealthEmailSubscriptionType,
						mRecipientWarehouseHealthNotificationSubscriptionType));
				}			
			}
		}
						
		
		// store thresholds in registry
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_OPEN_RATE,
			Double.valueOf(mDefaultThresholdOpenRate));
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_BOUNCE_RATE,
			Double.valueOf(mDefaultThresholdBounceRate));
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_CLICK_RATE,
			Double.valueOf(mDefaultThresholdClickRate));
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__THRESHOLD_NINETY_DAY_GROWTH,
			Double.valueOf(mDefaultDWHHealthNinetyDayGrowth));
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__THRESHOLD_THIRTY_DAY_GROWTH,
			Double.valueOf(mDefaultDWHHealthThirtyDayGrowth));		
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__THRESHOLD_SEVEN_DAY_GROWTH,
			Double.valueOf(mDefaultDWHHealthSevenDayGrowth));		
		inPreferencesScope.putDefaultEntry(
			PreferencesScope.Key.RWH_HEALTH__CONSIDER_ADMIN_ADDS_DELETES,
			Boolean.valueOf(mDefaultDWHHealthAdminAddsDeletesConsidered));
	}
	
	/**
	 * Label identifying this preference type in log output.
	 */
	@Override
	public String getPreferenceTypeForLog()
	{ return "PushService"; }
	
	/**
	 * Every user passes this check, with no condition on inUser.
	 */
	@Override
	public boolean hasSufficientUserRights(User inUser)
	{ return true; }
		
	/**
	 * Browsers send nothing for an unchecked checkbox, so without this the field would keep its
	 * earlier true value after the user unchecks it.
	 */
	@Override
	public void reset(ActionMapping inActionMapping, HttpServletRequest inRequest)
	{
		// set any parameters that need to be preset to default values
		
		if (inRequest.getParameter("defaultDWHHealthAdminAddsDeletesConsidered") == null) 
			this.mDefaultDWHHealthAdminAddsDeletesConsidered = false;
			
		super.reset(inActionMapping, inRequest);
	}

	/**
	 * Returns the errors collected for this request. The threshold and recipient checks run only
	 * when the servlet path ends with "general.do", so requests on other paths produce no errors
	 * here.
	 */
	@Override
	public ActionErrors validate(ActionMapping inActionMapping, HttpServletRequest inRequest)
	{
		ActionErrors out = new ActionErrors();
		
		// Parsing the recipient text must happen here, before the action runs, so that
		// storeInRegistry reads selections that reflect the submitted text.
		if (inRequest.getServletPath().endsWith("general.do"))
		{
			// pre-parse notification recipient addresses from text area
			try
			{
				mDefaultDeliveryNotifyRecipients.parse();
				mDefaultStatisticsNotifyRecipients.parse();
			}
			catch (InternalServerException ex)
			{
				// A parse failure is logged with its stack trace and shown to the user as a
				// general internal server error, not as a field error.
				LUIMain.sLogger.logAndNotify("Unable to parse notification recipients: " + Util.getStackTrace(ex));
				out.add("errors", new ActionError("app.err.internalServerError"));
			}
		}
		
		if (inRequest.getServletPath().endsWith("general.do"))
		{
			// validate thresholds
			if (mDefaultThresholdOpenRate_Page.isEmpty())
			{
				out.add("errors", new ActionError(
					"userSettings/pushService/general.err.invalidEmptyOpenRateThreshold"));
				out.add("defaultThresholdOpenRate",
					new ActionError("userSettings/pushService/general.err.fieldMarker"));
			}
			else			
			{		
				try
				{ mDefaultThresholdOpenRate = Util.parseDoubleValueString(mDefaultThresholdOpenRate_Page, 0, 100); }
				catch (NullPointerException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidViewRateThreshold", mDefaultThresholdOpenRate_Page));
					out.add("defaultThresholdOpenRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}						
				catch (NumberFormatException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidViewRateThreshold", mDefaultThresholdOpenRate_Page));
					out.add("defaultThresholdOpenRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}
			}
			// Bounce rate is checked like open rate, with the same 0 to 100 range passed to the
			// parser.
			if (mDefaultThresholdBounceRate_Page.isEmpty())
			{
				out.add("errors", new ActionError(
					"userSettings/pushService/general.err.invalidEmptyBounceRateThreshold"));
				out.add("defaultThresholdBounceRate",
					new ActionError("userSettings/pushService/general.err.fieldMarker"));
			}
			else			
			{		
				try
				{ mDefaultThresholdBounceRate = Util.parseDoubleValueString(mDefaultThresholdBounceRate_Page, 0, 100); }
				catch (NullPointerException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidBounceRateThreshold",
						mDefaultThresholdBounceRate_Page));
					out.add("defaultThresholdBounceRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}						
				catch (NumberFormatException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidBounceRateThreshold",
						mDefaultThresholdBounceRate_Page));
					out.add("defaultThresholdBounceRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}
			}		
			// Click rate is checked like the other rates, with the same 0 to 100 range.
			if (mDefaultThresholdClickRate_Page.isEmpty())
			{
				out.add("errors", new ActionError(
					"userSettings/pushService/general.err.invalidEmptyClickRateThreshold"));
				out.add("defaultThresholdClickRate",
					new ActionError("userSettings/pushService/general.err.fieldMarker"));
			}
			else			
			{		
				try
				{ mDefaultThresholdClickRate = Util.parseDoubleValueString(mDefaultThresholdClickRate_Page, 0, 100); }
				catch (NumberFormatException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidClickRateThreshold",
						mDefaultThresholdClickRate_Page));
					out.add("defaultThresholdClickRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}
			}
			// The growth thresholds are given the range -100 to 100, so negative values such as
			// the -1.0 fallback can be entered.
			if (mDefaultDWHHealthSevenDayGrowthRate_Page.isEmpty())
			{
				out.add("errors", new ActionError(
					"userSettings/pushService/general.err.invalidEmptySevenDayGrowthThreshold"));
				out.add("defaultDWHHealthSevenDayGrowthRate",
					new ActionError("userSettings/pushService/general.err.fieldMarker"));
			}
			else			
			{		
				try
				{
					mDefaultDWHHealthSevenDayGrowth = Util.parseDoubleValueString(
						mDefaultDWHHealthSevenDayGrowthRate_Page, -100, 100);
				}
				catch (NullPointerException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidSevenDayGrowthThreshold",
						mDefaultDWHHealthSevenDayGrowthRate_Page));
					out.add("defaultDWHHealthSevenDayGrowthRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}						
				catch (NumberFormatException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidSevenDayGrowthThreshold",
						mDefaultDWHHealthSevenDayGrowthRate_Page));
					out.add("defaultDWHHealthSevenDayGrowthRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}
			}			
			// The 30-day growth threshold is checked like the 7-day threshold, with the same
			// range.
			if (mDefaultDWHHealthThirtyDayGrowthRate_Page.isEmpty())
			{
				out.add("errors", new ActionError(
					"userSettings/pushService/general.err.invalidEmptyThirtyDayGrowthThreshold"));
				out.add("defaultDWHHealthThirtyDayGrowthRate",
					new ActionError("userSettings/pushService/general.err.fieldMarker"));
			}
			else			
			{		
				try
				{
					mDefaultDWHHealthThirtyDayGrowth = Util.parseDoubleValueString(
						mDefaultDWHHealthThirtyDayGrowthRate_Page, -100, 100);
				}
				catch (NullPointerException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidThirtyDayGrowthThreshold",
						mDefaultDWHHealthThirtyDayGrowthRate_Page));
					out.add("defaultDWHHealthThirtyDayGrowthRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}						
				catch (NumberFormatException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidThirtyDayGrowthThreshold",
						mDefaultDWHHealthThirtyDayGrowthRate_Page));
					out.add("defaultDWHHealthThirtyDayGrowthRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}
			}						
			// The 90-day growth threshold is checked like the other growth thresholds, with the
			// same range.
			if (mDefaultDWHHealthNinetyDayGrowthRate_Page.isEmpty())
			{
				out.add("errors", new ActionError(
					"userSettings/pushService/general.err.invalidEmptyNinetyDayGrowthThreshold"));
				out.add("defaultDWHHealthNinetyDayGrowthRate",
					new ActionError("userSettings/pushService/general.err.fieldMarker"));
			}
			else			
			{		
				try
				{
					mDefaultDWHHealthNinetyDayGrowth = Util.parseDoubleValueString(
						mDefaultDWHHealthNinetyDayGrowthRate_Page, -100, 100);
				}
				catch (NullPointerException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidNinetyDayGrowthThreshold",
						mDefaultDWHHealthNinetyDayGrowthRate_Page));
					out.add("defaultDWHHealthNinetyDayGrowthRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}						
				catch (NumberFormatException ex)
				{
					out.add("errors", new ActionError(
						"userSettings/pushService/general.err.invalidNinetyDayGrowthThreshold",
						mDefaultDWHHealthNinetyDayGrowthRate_Page));
					out.add("defaultDWHHealthNinetyDayGrowthRate",
						new ActionError("userSettings/pushService/general.err.fieldMarker"));
				}
			}
		}
		
		// The header and footer entries are added only when at least one other error was
		// collected, so a valid submission returns an empty collection.
		if (!out.empty())
		{
			out.add("header", new ActionError(
				"userSettings/pushService/general.err.header"));
			out.add("footer", new ActionError(
				"userSettings/pushService/general.err.footer"));
		}
				
		return out;
	}

	
	/// attribute accessor methods
	
	public String getCustomNotifyAddresses()
	{ return mCustomNotifyAddresses; }	
	
	/**
	 * Stores the submitted text as-is, including an empty string. Compare
	 * addToCustomNotifyAddresses below, which maps an empty string to null.
	 */
	public void setCustomNotifyAddresses(String inCustomNotifyAddresses)
	{ this.mCustomNotifyAddresses = inCustomNotifyAddresses; }	
	
	/**
	 * An empty string becomes null, which makes storeInRegistry delete the stored entry. Any other
	 * value, including null, is kept unchanged.
	 */
	public void addToCustomNotifyAddresses(String inCustomNotifyAddresses)
	{ 	
		if ((inCustomNotifyAddresses != null) && (inCustomNotifyAddresses.isEmpty()))
		{
			this.mCustomNotifyAddresses = null;
		}
		else
		{
			this.mCustomNotifyAddresses = inCustomNotifyAddresses;
		}
	}	
	
	public NotifyRecipientsEditor getDefaultDeliveryNotifyRecipients()
	{ return mDefaultDeliveryNotifyRecipients; }
	
	public NotifyRecipientsEditor getDefaultStatisticsNotifyRecipients()
	{ return mDefaultStatisticsNotifyRecipients; }
	
	public int getStatisticsNotificationAfterDeliveryWaitHours()
	{ return mStatisticsNotificationAfterDeliveryWaitHours; }	
	
	public void setStatisticsNotificationAfterDeliveryWaitHours(int inWaitHours)
	{ this.mStatisticsNotificationAfterDeliveryWaitHours = inWaitHours; }
	
	/**
	 * The _String accessors expose each subscription as text for the page. The setters turn the
	 * submitted text back into a NotificationSubscriptionType through Util.safeValueOf.
	 */
	public String getJobDeliveryEmailSubscriptionType_String()
	{ return mJobDeliveryEmailSubscriptionType.toString(); }					
	
	/**
	 * Text that does not resolve to a subscription type falls back to the immediate-notification
	 * default.
	 */
	public void setJobDeliveryEmailSubscriptionType_String(String inType)
	{
		this.mJobDeliveryEmailSubscriptionType = Util.safeValueOf(
			NotificationSubscriptionType.class, inType, Defaults.DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION);
	}
	
	public String getJobDeliveryNotificationSubscriptionType_String()
	{ return mJobDeliveryNotificationSubscriptionType.toString(); }					
	
	public void setJobDeliveryNotificationSubscriptionType_String(String inType)
	{
		this.mJobDeliveryNotificationSubscriptionType = Util.safeValueOf(
			NotificationSubscriptionType.class, inType, Defaults.DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION);
	}
	
	public String getJobStatisticsEmailSubscriptionType_String()
	{ return mJobStatisticsEmailSubscriptionType.toString(); }					
	
	public void setJobStatisticsEmailSubscriptionType_String(String inType)
	{
		// Text that does not resolve here falls back to IMMEDIATELY_ALERTS_ONLY.
		this.mJobStatisticsEmailSubscriptionType = Util.safeValueOf(
			NotificationSubscriptionType.class, inType,
			NotificationSubscriptionType.IMMEDIATELY_ALERTS_ONLY);
	}
	
	public String getJobStatisticsNotificationSubscriptionType_String()
	{ return mJobStatisticsNotificationSubscriptionType.toString(); }					
	
	public void setJobStatisticsNotificationSubscriptionType_String(String inType)
	{
		this.mJobStatisticsNotificationSubscriptionType = Util.safeValueOf(
			NotificationSubscriptionType.class, inType,
			NotificationSubscriptionType.IMMEDIATELY_ALERTS_ONLY);
	}
	
	public String getTrackingStatisticsReportEmailSubscriptionType_String()
	{ return mTrackingStatisticsReportEmailSubscriptionType.toString(); }					
	
	/**
	 * This overload of safeValueOf is given no fallback value. The change flag is set only when
	 * the result is a different instance from the current value, so resubmitting the same choice
	 * does not trigger a queue rebuild.
	 */
	public void setTrackingStatisticsReportEmailSubscriptionType_String(String inType)
	{
		NotificationSubscriptionType newSubscriptionType = 
			Util.safeValueOf(NotificationSubscriptionType.class, inType);
		if (newSubscriptionType != mTrackingStatisticsReportEmailSubscriptionType)
		{
			mTrackingStatisticsReportEmailSubscriptionType = newSubscriptionType;
			mTrackingStatisticsNotificationsChanged = true;
		}
	}
	
	public String getTrackingStatisticsReportNotificationSubscriptionType_String()
	{ return mTrackingStatisticsReportNotificationSubscriptionType.toString(); }					
	
	/**
	 * A change here sets the same tracking flag as the email setter, so a change on either channel
	 * rebuilds both weekly and monthly requests.
	 */
	public void setTrackingStatisticsReportNotificationSubscriptionType_String(String inType)
	{
		NotificationSubscriptionType newSubscriptionType = 
			Util.safeValueOf(NotificationSubscriptionType.class, inType);
		if (newSubscriptionType != mTrackingStatisticsReportNotificationSubscriptionType)
		{
			mTrackingStatisticsReportNotificationSubscriptionType = newSubscriptionType;
			mTrackingStatisticsNotificationsChanged = true;
		}
	}
	
	public String getRecipientWarehouseHealthEmailSubscriptionType_String()
	{ return mRecipientWarehouseHealthEmailSubscriptionType.toString(); }					
	
	/**
	 * A change here sets the warehouse flag, which storeInRegistry uses to replace the queued
	 * warehouse-health request.
	 */
	public void setRecipientWarehouseHealthEmailSubscriptionType_String(String inType)
	{
		NotificationSubscriptionType newSubscriptionType = 
			Util.safeValueOf(NotificationSubscriptionType.class, inType);
		if (newSubscriptionType != mRecipientWarehouseHealthEmailSubscriptionType)
		{
			mRecipientWarehouseHealthEmailSubscriptionType = newSubscriptionType;
			mRecipientWarehouseNotificationsChanged = true;
		}
	}
	
	public String getRecipientWarehouseHealthNotificationSubscriptionType_String()
	{ return mRecipientWarehouseHealthNotificationSubscriptionType.toString(); }					
	
	public void setRecipientWarehouseHealthNotificationSubscriptionType_String(String inType)
	{
		NotificationSubscriptionType newSubscriptionType = 
			Util.safeValueOf(NotificationSubscriptionType.class, inType);
		if (newSubscriptionType != mRecipientWarehouseHealthNotificationSubscriptionType)
		{
			mRecipientWarehouseHealthNotificationSubscriptionType = newSubscriptionType;
			mRecipientWarehouseNotificationsChanged = true;
		}
	}
    
	/**
	 * The threshold accessors work only on the page strings. The doubles are updated solely by
	 * readFromRegistry and validate.
	 */
	public String getDefaultThresholdOpenRate_Page()
	{ return mDefaultThresholdOpenRate_Page; }

	public void setDefaultThresholdOpenRate_Page(String inDefaultThresholdOpenRate_Page)
	{ this.mDefaultThresholdOpenRate_Page = inDefaultThresholdOpenRate_Page; }
	
	public String getDefaultThresholdBounceRate_Page()
	{ return mDefaultThresholdBounceRate_Page; }

	public void setDefaultThresholdBounceRate_Page(String inDefaultThresholdBounceRate_Page)
	{ this.mDefaultThresholdBounceRate_Page = inDefaultThresholdBounceRate_Page; }
	
	public String getDefaultThresholdClickRate_Page()
	{ return mDefaultThresholdClickRate_Page; }

	public void setDefaultThresholdClickRate_Page(String inDefaultThresholdClickRate_Page)
	{ this.mDefaultThresholdClickRate_Page = inDefaultThresholdClickRate_Page; }

	public String getDefaultDWHHealthNinetyDayGrowthRate_Page()
	{ return mDefaultDWHHealthNinetyDayGrowthRate_Page; }

	public void setDefaultDWHHealthNinetyDayGrowthRate_Page(String inDefaultDWHHealthNinetyDayGrowthRate_Page)
	{ this.mDefaultDWHHealthNinetyDayGrowthRate_Page = inDefaultDWHHealthNinetyDayGrowthRate_Page; }
	
	public String getDefaultDWHHealthThirtyDayGrowthRate_Page()
	{ return mDefaultDWHHealthThirtyDayGrowthRate_Page; }

	public void setDefaultDWHHealthThirtyDayGrowthRate_Page(String inDefaultDWHHealthThirtyDayGrowthRate_Page)
	{ this.mDefaultDWHHealthThirtyDayGrowthRate_Page = inDefaultDWHHealthThirtyDayGrowthRate_Page; }
	
	public String getDefaultDWHHealthSevenDayGrowthRate_Page()
	{ return mDefaultDWHHealthSevenDayGrowthRate_Page; }

	public void setDefaultDWHHealthSevenDayGrowthRate_Page(String inDefaultDWHHealthSevenDayGrowthRate_Page)
	{ this.mDefaultDWHHealthSevenDayGrowthRate_Page = inDefaultDWHHealthSevenDayGrowthRate_Page; }

	/**
	 * Struts populates this field through the setter only when the checkbox value is present in
	 * the request; reset handles the case where it is absent.
	 */
	public boolean isDefaultDWHHealthAdminAddsDeletesConsidered()
	{ return mDefaultDWHHealthAdminAddsDeletesConsidered; }

	public void setDefaultDWHHealthAdminAddsDeletesConsidered(boolean inDefaultDWHHealthAdminAddsDeletesConsidered)
	{ this.mDefaultDWHHealthAdminAddsDeletesConsidered = inDefaultDWHHealthAdminAddsDeletesConsidered; }	
	
}
