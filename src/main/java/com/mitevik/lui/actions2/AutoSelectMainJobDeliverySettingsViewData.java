/*
 * Holds the page state for editing an ABSplitJob's automatic selection settings and its main job's
 * repeat schedule. modelToView reads the job and user from the session, turns the settings into
 * string page fields and flags, and builds the ABSplitMainJobDeliveryInfo that the winner getters
 * delegate to. Form setters then overwrite the page strings, and
 * checkAndApplyAutoSelectPageSettings parses them back into a new AutoSelectSettings. The session
 * and settings saved by modelToView are reused by determineWinnerInfo, so modelToView must run
 * first.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.form.ScheduleInfoBaseForm;
import com.mitevik.lui.form.ScheduleInfoBaseForm.RepeatTypePage;
import com.mitevik.lui.form.ScheduleInfoBaseForm.ZDateTimeValues;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.AutoSelectSettings.DeliveryType;
import com.mitevik.lui.model.it019.AutoSelectSettings.TimeUnit;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StatisticsType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.ABSplitListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class AutoSelectMainJobDeliverySettingsViewData extends Struts2ViewData {

	private Vector<HTMLSelectOption> mAvailableTimeZones;

	/**
	 * The page fields start empty rather than null, so their getters return "" until modelToView
	 * or a setter assigns them.
	 */
	private String mTimeUnit_Page = "";
	private String mPeriodLength_Page = "";
	private String mDeliveryType_Page = "";
	private String mDeliveryTime_Page = "";
	private String mDeliveryZone_Page = "";

	private AutoSelectSettings mAutoSelectSettings;
	private ABSplitMainJobDeliveryInfo mDeliveryInfo;
	/**
	 * Saved by modelToView. It stays null until then, and determineWinnerInfo passes it on.
	 */
	private HttpSession mSession;

	private boolean mAdvancedSchedulingAllowedForUser;
	private boolean mAdvancedSchedulingEnabled;
	private RepeatTypePage mRepeatType;
	private boolean mRepeatForever;
	private String mRepeatUntilDate;
	private String mRepeatUntilTime;
	private String mAutoRepeatIntervalSize;
	private AutoRepeatIntervalUnitType mAutoRepeatIntervalUnit;
	private Vector<HTMLSelectOption> mAvailableIntervalUnits;
	private RepeatedDeliveryDuplicateHandling mRepeatedDeliveryDuplicateHandling;
	private boolean mResolveDropInsDynamically;
	private boolean mStaticRecipientsSource;
	private boolean mStaticContent;
	private boolean mDuplicateEliminationForExtendedDeliverySupported;

	@SuppressWarnings("boxing")
	public void modelToView(HttpSession aSession)
	throws InvalidUsageException
	, InternalServerException {

		// The session is kept so that determineWinnerInfo can rebuild the delivery info on a later
		// call.
		mSession = aSession;

		ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);
		mAutoSelectSettings = abSplitJob.getmAutoSelectSettings();

		assert mAutoSelectSettings != null;

		// Without a period unit, the field is pointed at a copy with a default period of 2 DAYS
		// that keeps the delivery type, zone and time. The job keeps its own settings object.
		if (mAutoSelectSettings.mPeriodTimeUnit == null) {
			mAutoSelectSettings = new AutoSelectSettings(
				mAutoSelectSettings,
				2,
				TimeUnit.DAYS,
				mAutoSelectSettings.mDeliveryType,
				mAutoSelectSettings.getDeliveryTimeZone(),
				mAutoSelectSettings.mDeliveryTime
				);
		}

		assert mAutoSelectSettings.mPeriodTimeUnit != null;

		mTimeUnit_Page = mAutoSelectSettings.mPeriodTimeUnit.toString();
		mPeriodLength_Page = String.valueOf(mAutoSelectSettings.mPeriodLength);

		if (mAutoSelectSettings.mDeliveryType != null) {
			mDeliveryType_Page = mAutoSelectSettings.mDeliveryType.toString();

			// A delivery time is shown only for TIME delivery. Other types show an empty time.
			mDeliveryTime_Page = mAutoSelectSettings.mDeliveryType == DeliveryType.TIME ?
					mAutoSelectSettings.mDeliveryTime :
					"" ;

			// IMMEDIATELY uses the "LUI-UserZone" marker. A simple DST-aware zone shows an empty
			// zone, which matches the empty option prepended below. Any other zone shows its ID.
			if (mAutoSelectSettings.mDeliveryType == DeliveryType.IMMEDIATELY) {
				mDeliveryZone_Page = "LUI-UserZone";
			} else if (mAutoSelectSettings.isSimpleDSTAwareTimeZone()) {
				mDeliveryZone_Page = "";
			} else {
				mDeliveryZone_Page = mAutoSelectSettings.getTimeZoneID();
			}
		} else {
			// With no delivery type yet, the page shows IMMEDIATELY with no time and the user-zone
			// marker.
			mDeliveryType_Page = DeliveryType.IMMEDIATELY.toString();
			mDeliveryTime_Page = "" ;
			mDeliveryZone_Page = "LUI-UserZone";
		}

		mBundle = LUIMain.getBundle(mSession);
		mAvailableTimeZones = TimeZoneUtil.getTimeZoneSelectionOptions(mSession, false);

		// The empty-valued "please select" option is inserted at index 0 only for simple DST-aware
		// zones, where the page zone was left empty above.
		if (mAutoSelectSettings != null && mAutoSelectSettings.isSimpleDSTAwareTimeZone()) {
			mAvailableTimeZones.insertElementAt(
				new HTMLSelectOption(
					"",
					mBundle.getString("abSplitJobs/editAutoSelectSettings.msg.pleaseSelect")
					),
				0
				);
		}

		// This runs after the 2-day default may have been applied, so the delivery info sees the
		// same settings as the page.
		mDeliveryInfo = new ABSplitMainJobDeliveryInfo(abSplitJob, mAutoSelectSettings, mSession);

		User user = (User) LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);
		mAdvancedSchedulingAllowedForUser = user.isAdvancedSchedulingAllowed();

		ABSplitRecipients recipients = (ABSplitRecipients) abSplitJob.getmRecipients();
		// Target-group recipients are unwrapped so that the source and type checks below look at
		// the inner recipients.
		if( recipients instanceof ABSplitTargetGroupRecipients ) {
			recipients = ((ABSplitTargetGroupRecipients) recipients).getmInnerRecipients();
		}
		// The recipient source counts as static when it is not just-in-time.
		mStaticRecipientsSource = !recipients.getmSource().isJustInTime();
		// List recipients whose headers are ignored never get duplicate elimination. Otherwise it
		// is offered only when the recipients are a SendableRecipientsInfo.
		if( recipients instanceof ABSplitListRecipients && recipients.getmHeaders().getmHeaderUsageType() == HeaderUsageType.IGNORE ) {
			mDuplicateEliminationForExtendedDeliverySupported = false;
		} else {
			mDuplicateEliminationForExtendedDeliverySupported = recipients instanceof SendableRecipientsInfo;
		}

		ScheduleInfo scheduleInfo = abSplitJob.getmMainJob().getmScheduleInfo();
		// EXTENDED maps to the REPEATED page type, and every other repeat type maps to NORMAL.
		mRepeatType = scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED ? RepeatTypePage.REPEATED : RepeatTypePage.NORMAL;
		GregorianCalendar repeatUntil = scheduleInfo.getmRepeatUntil();
		ZDateTimeValues zDateTime = ScheduleInfoBaseForm.getTimeInPageFormat(repeatUntil, aSession);
		mRepeatUntilDate = zDateTime.mDate;
		mRepeatUntilTime = zDateTime.mTime;
		// When an end date exists, the zone of the formatted end date replaces the delivery zone
		// chosen above.
		if (repeatUntil != null || mDeliveryZone_Page == null) {
			mDeliveryZone_Page = zDateTime.mTimeZone; //in case of a valid date save the zone as well
		}
		// A missing end date means the schedule repeats forever.
		mRepeatForever = repeatUntil == null;
		mAutoRepeatIntervalSize = String.valueOf(scheduleInfo.getmAutoRepeatIntervalSize());
		mAutoRepeatIntervalUnit = scheduleInfo.getmAutoRepeatIntervalUnit();
		mAdvancedSchedulingEnabled = scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED;
		mRepeatedDeliveryDuplicateHandling = scheduleInfo.getmRepeatedDeliveryDuplicateHandling();
		mResolveDropInsDynamically = scheduleInfo.ismResolveDropInsDynamically();
		mAvailableIntervalUnits = new Vector<HTMLSelectOption>();
		// One option is built for each unit type returned for the form's minimum interval unit.
		// Its value is the enum string and its label comes from the bundle.
		for (AutoRepeatIntervalUnitType autoRepeatIntervalUnitType : AutoRepeatIntervalUnitType.values( ScheduleInfoBaseForm.getMinIntervalUnit() )) {
			mAvailableIntervalUnits.add( new HTMLSelectOption(autoRepeatIntervalUnitType.toString(), mBundle.getString(autoRepeatIntervalUnitType.mBundleKey)) );
		}

		// Content starts as static, and the loop stops at the first variant job with user
		// drop-ins. For example, with variants A (no drop-ins) and B (drop-ins), the flag ends
		// false after B.
		mStaticContent = true;
		for( Iterator<MailJob> variantJobsIter = abSplitJob.getVariantJobs(); mStaticContent && variantJobsIter.hasNext(); ) {
			mStaticContent = !variantJobsIter.next().getmContent().isUserDropInsPresent(true);
		}
	}

	public AutoSelectMainJobDeliverySettingsViewData(LUIResources bundle) {
		super(bundle);
	}

	/**
	 * Rebuilds the delivery info from the current mAutoSelectSettings, which may have been
	 * replaced by checkAndApplyAutoSelectPageSettings, and from the session saved in modelToView.
	 */
	public void determineWinnerInfo(ABSplitJob abSplitJob)
			throws InternalServerException {
		mDeliveryInfo = new ABSplitMainJobDeliveryInfo(abSplitJob, mAutoSelectSettings, mSession);
	}

	@SuppressWarnings("boxing")
	public boolean checkAndApplyAutoSelectPageSettings() {
		try {
			if (mPeriodLength_Page == null || mPeriodLength_Page.isEmpty()) {
				return false;
			}

			// "3" gives 3. "3d" throws NumberFormatException, which is caught below and returns
			// false.
			int periodLength = Integer.parseInt(mPeriodLength_Page);
			DeliveryType deliveryType = Util.safeValueOf(DeliveryType.class, mDeliveryType_Page);

			if (deliveryType == DeliveryType.TIME) {
				// Only the trimmed copy is checked. The settings receive mDeliveryTime_Page as
				// entered.
				String deliverTime = mDeliveryTime_Page.trim();

				if (deliverTime.isEmpty()) {
					return false;
				}

				// force format check
				DateUtil.parseNonLenient("HH:mm", null, deliverTime);

				// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so the zone
				// string is not validated here.
				mAutoSelectSettings = new AutoSelectSettings(
					mAutoSelectSettings,
					periodLength,
					TimeUnit.valueOf(mTimeUnit_Page),
					deliveryType,
					TimeZone.getTimeZone(mDeliveryZone_Page),
					mDeliveryTime_Page
					);
			} else {
				// Delivery types other than TIME store neither a zone nor a time.
				mAutoSelectSettings = new AutoSelectSettings(
					mAutoSelectSettings,
					periodLength,
					TimeUnit.valueOf(mTimeUnit_Page),
					deliveryType,
					null,
					null
					);
			}

		} catch (NumberFormatException ex) {

			return false;
		} catch (ParseException ex) {

			return false;
		}

		return true;
	}

	public String getSamplingDeliveryInfo() {
		return mDeliveryInfo.getSamplingDeliveryInfo();
	}

	public String getWinnerSelectionTimeForDisplay() {
		return mDeliveryInfo.getWinnerSelectionTimeForDisplay();
	}

	public String getWinnerSendTime() {
		// Formats using the page's time and zone rather than the stored settings, so unsaved input
		// is reflected.
		return mDeliveryInfo.getWinnerSendTime(mDeliveryTime_Page, mDeliveryZone_Page, true);
	}

	public long getWinnerSendTimeMillis() {
		return mDeliveryInfo.getWinnerSendTimeMillis();
	}

	public DeliveryType[] getDeliveryTypes() {
		return DeliveryType.values();
	}

	public Vector<HTMLSelectOption> getAvailableTimeZones() {
		return mAvailableTimeZones;
	}

	public boolean isDeliveryTimeRequired(DeliveryType deliveryType) {
		return deliveryType == DeliveryType.TIME;
	}

	public boolean isTriggeredDelivery(DeliveryType deliveryType) {
		return deliveryType == DeliveryType.TRIGGERED;
	}

	public boolean isTriggeredDelivery() {
		// These no-argument checks read the page string, so they follow whatever the form last
		// submitted.
		return DeliveryType.TRIGGERED.toString().equals(mDeliveryType_Page);
	}

	public boolean isDeliveryTimeRequired() {
		return DeliveryType.TIME.toString().equals(mDeliveryType_Page);

	}

	public boolean isDeliveryTypeSelected(DeliveryType deliveryType) {
		return deliveryType.toString().equals(mDeliveryType_Page);
	}

	public boolean isDeliveryZoneRequired(DeliveryType deliveryType) {
		return deliveryType == DeliveryType.TIME;
	}

	public boolean isDeliveryZoneRequired() {
		// A zone is required for TIME delivery, or when advanced scheduling is on and the schedule
		// has an end date.
		return DeliveryType.TIME.toString().equals(mDeliveryType_Page) ||
				(mAdvancedSchedulingEnabled && !mRepeatForever);
	}

	public boolean isAdvancedSchedulingAllowed() {
        return mAdvancedSchedulingAllowedForUser;
    }

	public boolean isAdvancedSchedulingEnabled() {
		return mAdvancedSchedulingEnabled;
	}

	public boolean isStaticRecipientsSource() {
        return mStaticRecipientsSource;
    }

	public boolean isStaticContent() {
		return mStaticContent;
	}

	public boolean isDuplicateEliminationForExtendedDeliverySupported() {
		return mDuplicateEliminationForExtendedDeliverySupported;
	}

	/**
	 * Only the advanced-scheduling flag flips. mRepeatType and the other repeat fields keep their
	 * values.
	 */
	public void toggleAdvanced() {
		mAdvancedSchedulingEnabled = !mAdvancedSchedulingEnabled;
	}

	public String getRepeatType() {
		return mRepeatType.toString();
	}

	public boolean isNotRepeated() {
		return mRepeatType != RepeatTypePage.REPEATED;
	}

	public void setRepeatType(String repeatType) {
		mRepeatType = Util.safeValueOf(RepeatTypePage.class, repeatType);
	}

	public boolean isRepeatForever() {
		return mRepeatForever;
	}

	public void setRepeatForever( boolean repeatForever ) {
		mRepeatForever = repeatForever;
	}

	public String getRepeatUntilDate() {
		return mRepeatUntilDate;
	}

	public void setRepeatUntilDate(String repeatUntilDate) {
		this.mRepeatUntilDate = repeatUntilDate;
	}

	public String getRepeatUntilTime() {
		return mRepeatUntilTime;
	}

	public void setRepeatUntilTime(String repeatUntilTime) {
		this.mRepeatUntilTime = repeatUntilTime;
	}

	public String getAutoRepeatIntervalSize() {
		return mAutoRepeatIntervalSize;
	}

	public void setAutoRepeatIntervalSize(String autoRepeatIntervalSize) {
		mAutoRepeatIntervalSize = autoRepeatIntervalSize;
	}

	public String getAutoRepeatIntervalUnit() {
		// A null unit is shown as ScheduleInfo's default interval unit.
		return mAutoRepeatIntervalUnit == null ? ScheduleInfo.DEFAULT_REPEAT_INTERVAL_UNIT.toString() : mAutoRepeatIntervalUnit.toString();
	}

	public AutoRepeatIntervalUnitType getmAutoRepeatIntervalUnit() {
        return mAutoRepeatIntervalUnit;
    }

	public void setAutoRepeatIntervalUnit(String autoRepeatIntervalUnit) {
		mAutoRepeatIntervalUnit = AutoRepeatIntervalUnitType.getTypeByName(autoRepeatIntervalUnit);
	}

	public Vector<HTMLSelectOption> getAvailableIntervalUnits() {
		return mAvailableIntervalUnits;
	}

	public RepeatedDeliveryDuplicateHandling getRepeatedDeliveryDuplicateHandling() {
		return mRepeatedDeliveryDuplicateHandling;
	}

	public void setRepeatedDeliveryDuplicateHandling( String repeatedDeliveryDuplicateHandling ) {
		// ALLOW_ALL is passed to Util.safeValueOf as the fallback value.
		mRepeatedDeliveryDuplicateHandling = Util.safeValueOf(RepeatedDeliveryDuplicateHandling.class, repeatedDeliveryDuplicateHandling, RepeatedDeliveryDuplicateHandling.ALLOW_ALL);
	}

    public boolean isResolveDropInsDynamically() {
    	return mResolveDropInsDynamically;
    }

	public void setResolveDropInsDynamically(boolean resolveDropInsDynamically) {
		mResolveDropInsDynamically = resolveDropInsDynamically;
	}

	public String getOptionKey(DeliveryType deliveryType) {
		return deliveryType.mOptionKey;
	}

	public String getOptionKey(TimeUnit timeUnit) {
		// Only DAYS and HOURS have keys. Any other unit yields null.
		String result = null;

		switch (timeUnit) {
		case DAYS:
			result = "abSplitJobs/editAutoSelectSettings.option.days";
			break;
		case HOURS:
			result = "abSplitJobs/editAutoSelectSettings.option.hours";
		}

		return result;
	}

	public String getOptionDescriptionKey(DeliveryType deliveryType) {
		return deliveryType.mOptionDescriptionKey;
	}

	/**
	 * The TreeMap orders the units by their string form, not by enum declaration order, and labels
	 * each one from the bundle.
	 */
	public TreeMap<String, String> getTimeUnits() {
		TreeMap<String, String> res = new TreeMap<String, String>();
		for (TimeUnit timeUnit : TimeUnit.values()) {
			res.put(timeUnit.toString(),
					mBundle.getString(getOptionKey(timeUnit)));
		}
		return res;
	}

	public String getTimeUnit_Page() {
		return mTimeUnit_Page;
	}

	public void setTimeUnit_Page(String timeUnit_Page) {
		mTimeUnit_Page = timeUnit_Page;
	}

	public String getPeriodLength_Page() {
		return mPeriodLength_Page;
	}

	public void setPeriodLength_Page(String periodLength_Page) {
		mPeriodLength_Page = periodLength_Page;
	}

	public String getDeliveryType_Page() {
		return mDeliveryType_Page;
	}

	public void setDeliveryType_Page(String deliveryType_Page) {
		mDeliveryType_Page = deliveryType_Page;
	}

	public String getDeliveryTime_Page() {
		return mDeliveryTime_Page;
	}

	public void setDeliveryTime_Page(String deliveryTime_Page) {
		mDeliveryTime_Page = deliveryTime_Page;
	}

	public String getDeliveryZone_Page() {
		return mDeliveryZone_Page;
	}

	public void setDeliveryZone_Page(String deliveryZone_Page) {
		mDeliveryZone_Page = deliveryZone_Page;
	}

	public String getFieldName( StatisticsType statisticsType ) {
		// For a statistics type whose string is X, this returns "field_X".
		return "field_" + statisticsType.toString();
	}
}
