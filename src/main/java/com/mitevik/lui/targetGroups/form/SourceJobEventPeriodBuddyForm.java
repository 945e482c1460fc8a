package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.struts.BuddyForm;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ChangeAwareBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Form allowing for user input to set definition of the period over which events
 * for the source job are queried.
 */
public class SourceJobEventPeriodBuddyForm extends ChangeAwareBase implements BuddyForm {

	private ParameterSettingsProvider mParamSettingsProvider;
	private String mFrom = "";
	private String mTo = "";
	private String mTimeZone = "LUI-UserZone";
	private String mNestingPathPrefix;
	private HttpSession mSession;

	public SourceJobEventPeriodBuddyForm(ParameterSettingsProvider aParamSettingsProvider
			, String aNestingPathPrefix, final HttpSession aSession) {
		mParamSettingsProvider = aParamSettingsProvider;
		mNestingPathPrefix = aNestingPathPrefix;
		mSession = aSession;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getBuddy() {
		final TargetGroupParameterSettings settings = mParamSettingsProvider.getmParameterSettings();
		if (!(settings instanceof HostedRecipientConditionTreeParameterList)) {
			// Only tree parameter lists carry source job info. Other settings give null.
			return null;
		}
		return ((HostedRecipientConditionTreeParameterList)settings).getmSourceJobInfo();
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The parent form must be validated for the source job definition before this method
	 * is called.
	 */
	public ActionErrors validate(final ActionErrors inErrors) throws InternalServerException {
		final ActionErrors errors;
		if (inErrors != null) {
			errors = inErrors;
		} else {
			errors = new ActionErrors();
		}
		// Errors present on entry are counted, so the ordering check below runs only when this
		// method added none.
		int lNumberOfErrors = errors.size();
		// The buddy is cast and dereferenced, so the settings must be a
		// HostedRecipientConditionTreeParameterList here.
		final HostedRecipientConditionSourceJobInfo lSrcJobInfo = (HostedRecipientConditionSourceJobInfo)getBuddy();
		GregorianCalendar lFromTime = null;
		GregorianCalendar lSourceJobSendTime = null;
		if (!lSrcJobInfo.ismEventPeriodFromEarliestEvent()) {
			try {
				// The start uses the parsed time as is. The end below passes true, which extends a
				// date-only value to 23:59.
				lFromTime = parseDateTimeInput(mFrom, false);
				if (lFromTime == null) {
					errors.add("errors"
							, new ActionError("recipients/targetGroup/sourceDetails.err.fromDateOrTimeEmpty"));
					errors.add(mNestingPathPrefix + ".mFrom", new ActionError("app.err.fieldMarker"));
				} else {
					lSourceJobSendTime = getSourceJobSendTime(lSrcJobInfo.getmSourceJobID());
					if (lFromTime.before(lSourceJobSendTime)) {
						errors.add("errors"
								, new ActionError("recipients/targetGroup/sourceDetails.err.fromBeforeSourceJob"));
						errors.add(mNestingPathPrefix + ".mFrom", new ActionError("app.err.fieldMarker"));
					}
				}
			} catch (ParseException e) {
				errors.add("errors"
						, new ActionError("recipients/targetGroup/sourceDetails.err.fromDateOrTimeIllegal"));
				errors.add(mNestingPathPrefix + ".mFrom", new ActionError("app.err.fieldMarker"));
			}
		}
		GregorianCalendar lToTime = null;
		if (!lSrcJobInfo.ismEventPeriodToLatestEvent()) {
			try {
				lToTime = parseDateTimeInput(mTo, true);
				if (lToTime == null) {
					errors.add("errors"
							, new ActionError("recipients/targetGroup/sourceDetails.err.toDateOrTimeEmpty"));
					errors.add(mNestingPathPrefix + ".mTo", new ActionError("app.err.fieldMarker"));
				} else {
					if (lSourceJobSendTime == null) {
						// source job send time could have already been determined if from period was defined
						lSourceJobSendTime = getSourceJobSendTime(lSrcJobInfo.getmSourceJobID());
					}
					if (lToTime.before(lSourceJobSendTime)) {
						errors.add("errors"
								, new ActionError("recipients/targetGroup/sourceDetails.err.toBeforeSourceJob"));
						errors.add(mNestingPathPrefix + ".mTo", new ActionError("app.err.fieldMarker"));
					}
				}
			} catch (ParseException e) {
				errors.add("errors"
						, new ActionError("recipients/targetGroup/sourceDetails.err.toDateOrTimeIllegal"));
				errors.add(mNestingPathPrefix + ".mTo", new ActionError("app.err.fieldMarker"));
			}
		}
		// Ordering is checked only when both ends were parsed and no new errors were raised above.
		if (errors.size() == lNumberOfErrors
				&& lFromTime != null && lToTime != null
				&& lToTime.before(lFromTime)) {
			errors.add("errors"
					, new ActionError("recipients/targetGroup/sourceDetails.err.toBeforeFrom"));
			errors.add(mNestingPathPrefix + ".mFrom", new ActionError("app.err.fieldMarker"));
			errors.add(mNestingPathPrefix + ".mTo", new ActionError("app.err.fieldMarker"));
		}
		return errors;
	}

	private GregorianCalendar getSourceJobSendTime(final String aSourceJobID) throws InternalServerException {
		final MailJob lMailJob = LUIMain.getJobCache().getJob(aSourceJobID);
		if (lMailJob == null) {
			// A missing job is reported as a server error, not as a validation error.
			throw new InternalServerException("Could not find source job " + aSourceJobID);
		}
		// This is built in the default zone, but before() compares instants, so the input's zone
		// does not skew the comparison.
		final GregorianCalendar lSourceJobSendTime = new GregorianCalendar();
		lSourceJobSendTime.setTime(lMailJob.getmSendDate());
		// clear the smallest units of time
		lSourceJobSendTime.set(Calendar.SECOND, 0);
		lSourceJobSendTime.set(Calendar.MILLISECOND, 0);
		return lSourceJobSendTime;
	}

	/**
	 * Gets the string value for the beginning of the period to read events from.
	 */
	public String getmFrom() {
		return mFrom;
	}

	/**
	 * Sets the string value for the beginning of the period to read events from.
	 */
	public void setmFrom(String value) {
		// A null value throws. The changed flag is set only when the text actually differs.
		if (!value.equals(mFrom)) {
			mFrom = value;
			setChanged(true);
		}
	}

	/**
	 * Gets the string value for the end of the period to read events from.
	 */
	public String getmTo() {
		return mTo;
	}

	/**
	 * Sets the string value for the end of the period to read events from.
	 */
	public void setmTo(String value) {
		if (!value.equals(mTo)) {
			mTo= value;
			setChanged(true);
		}
	}

	/**
	 * Gets the time zone selected by the user.
	 */
	public String getmTimeZone() {
		return mTimeZone;
	}

	/**
	 * Sets the time zone selected by the user.
	 */
	public void setmTimeZone(String value) {
		if (!value.equals(mTimeZone)) {
			mTimeZone = value;
			setChanged(true);
		}
	}

	/**
	 * Gets the time of the beginning of the period from which to return events.
	 */
	public GregorianCalendar getmEventPeriodFromTime() {
		try {
			final HostedRecipientConditionSourceJobInfo lSrcJobInfo = (HostedRecipientConditionSourceJobInfo)getBuddy();
			// Null means the period starts at the earliest event.
			if (lSrcJobInfo.ismEventPeriodFromEarliestEvent()) {
				return null;
			}
			return parseDateTimeInput(mFrom, false);
		} catch (ParseException e) {
			// ignore until setter attempt is made to display an error
			assert false;	// there is presumably a form validation going on in the action class
			// The assert fires only with assertions enabled. Otherwise unparsable input reads as
			// no bound.
			return null;
		}

	}

	/**
	 * Sets the time of the beginning of the period from which to return events.
	 */
	public void setmEventPeriodFromTime(GregorianCalendar value) {
		// getDateTimeValueFromCalendar adopts the calendar's zone before setmFrom stores the text.
		setmFrom(getDateTimeValueFromCalendar(value));
		if (value == null) {
			// if other period end is not explicitly set, reset time zone to LUI time zone
			// (since times were interpreted as LUI time zone when null when at least one of the
			// times was specified)
			if (mTo == null || mTo.length() == 0) {
				// Assigned directly, so resetting the zone alone does not mark the form changed.
				mTimeZone = "LUI-UserZone";
			}
		}
	}

	/**
	 * Gets the time of the end of the period from which to return events.
	 */
	public GregorianCalendar getmEventPeriodToTime() {
		try {
			final HostedRecipientConditionSourceJobInfo lSrcJobInfo = (HostedRecipientConditionSourceJobInfo)getBuddy();
			// Null means the period runs to the latest event.
			if (lSrcJobInfo.ismEventPeriodToLatestEvent()) {
				return null;
			}
			return parseDateTimeInput(mTo, true);
		} catch (ParseException e) {
			assert false;	// there is presumably a form validation going on in the action class
			// ignore until setter attempt is made to display an error
			return null;
		}
	}

	/**
	 * Sets the corresponding property.
	 */
	public void setmEventPeriodToTime(GregorianCalendar value) {
		setmTo(getDateTimeValueFromCalendar(value));
		if (value == null) {
			// if other period end is not explicitly set, reset time zone to LUI time zone
			// (since times were interpreted as LUI time zone when null when at least one of the
			// times was specified)
			if (mFrom == null || mFrom.length() == 0) {
				mTimeZone = "LUI-UserZone";
			}
		}
	}

	private GregorianCalendar parseDateTimeInput(final String aInput, boolean aEndOfPeriod) throws ParseException {
		// Null or empty input yields null, which validate reports as an empty field.
		if (aInput == null || aInput.isEmpty()) {
			return null;
		}
		// A space marks input that includes a time. Without one, the date-only format is used.
		final boolean lShowTimePart = aInput.indexOf(' ') > -1;
		// Parsing uses the selected zone, so the same text gives different instants for different
		// zones.
		final TimeZone lTz = TimeZoneUtil.getZoneForID(mTimeZone, mSession);
		final Date lDate = DateUtil.parseNonLenient(lShowTimePart ? LUIMain.getDateWithTimeInputFormat(mSession, false) : LUIMain.getDateInputFormat(mSession, false), lTz, aInput);
		final GregorianCalendar lCal = new GregorianCalendar(lTz);
		lCal.setTime(lDate);
		if (!lShowTimePart && aEndOfPeriod) {
			// A date-only end of period becomes 23:59 of that day in the selected zone. Seconds
			// stay as parsed.
			lCal.set(Calendar.HOUR_OF_DAY, 23);
			lCal.set(Calendar.MINUTE, 59);
		}
		return(lCal);
	}

	private String getDateTimeValueFromCalendar(final GregorianCalendar aCalendar) {
		if (aCalendar == null) {
			return "";
		}
		// Side effect: the form's zone is taken from the calendar without marking the form
		// changed.
		mTimeZone = aCalendar.getTimeZone().getID();
		// The output always includes the time part, so parsing this text back takes the
		// date-with-time branch.
		final SimpleDateFormat lSdf = new SimpleDateFormat(LUIMain.getDateInputFormat(mSession, false) + " " + LUIMain.getTimeInputFormat(mSession, false));
		lSdf.setTimeZone(TimeZoneUtil.getZoneForCalendar(aCalendar, mSession));
		return lSdf.format(aCalendar.getTime());
	}
}
