/*
 * Backs a user-level form for choosing a report's result period. The constructor builds the preset
 * dropdown from every UserReportPresetType and loads the current area's period settings from the
 * main database. readFrom fills the from/to text fields from a fixed period, or clears the fields
 * and the zoned bounds for any other preset. validateInput works only for the fixed preset: it
 * checks that both fields are filled, parses them in the user's time zone into the shared
 * ReportResultPeriod, and then checks their order and the interval count. It appends a localized
 * message and the failing field names for each problem it finds.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserReportResultPeriodSettingsViewData extends
	ReportResultPeriodSettingsViewDataBase<UserReportPeriodSettings>
{
	public static final String SESSION_KEY = UserReportResultPeriodSettingsViewData.class.getSimpleName() + ".sessionKey";

	public UserReportResultPeriodSettingsViewData(ResourceBundle bundle,
	        HttpSession httpSession) throws InternalServerException, InvalidUsageException
	{
		super(bundle,
		        null,
		        httpSession);

		// preset types list with title
		mAvailablePeriodPresets = new Vector<>();
		for (UserReportPeriodSettings.UserReportPresetType pt : UserReportPeriodSettings.UserReportPresetType.values())
		{
			// Each option's value is the enum constant's name, and its label is the localized
			// title of the matching system preset.
			mAvailablePeriodPresets.add(new HTMLSelectOption(pt.toString(), UserReportPeriodSettings.getSystemPreset(pt).getTitle(mBundle)));
		}

		Report report = Report.getReportForCurrentArea(httpSession);
		// Try-with-resources closes the connection even when loading fails, and any SQLException
		// is rethrown wrapped as an InternalServerException.
		try (ExConnection con = LUIMain.getMainDBConnection())
		{
			mPeriodSettings = new UserReportPeriodSettings(report,
			        TimeZoneUtil.getPreferredTimeZone(httpSession),
			        PreferencesUser.getFromSession(httpSession),
			        LoginAction.getLocale(httpSession),
			        con);
		} catch (SQLException e)
		{
			throw new InternalServerException(e);
		}
	}

	@Override
	public void readFrom(Object model) throws InternalServerException
	{
		super.readFrom(model);
		ReportResultPeriod settings = mPeriodSettings.getReportResultPeriod();

		// A fixed preset shows its stored bounds. A missing bound becomes an empty string, which
		// validateInput then reports as missing.
		if (mPeriodSettings.getPresetType() == UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO)
		{
			if (settings.mZonedFrom != null)
			{
				setPeriodFrom(settings.mZonedFrom.toInstant().toEpochMilli());
			}
			else
			{
				mPeriodFrom_String = "";
			}
			if (settings.mZonedTo != null)
			{
				setPeriodTo(settings.mZonedTo.toInstant().toEpochMilli());
			}
			else
			{
				mPeriodTo_String = "";
			}
		}
		else
		{
			mPeriodFrom_String = "";
			mPeriodTo_String = "";
			// Clearing the bounds means dates from an earlier fixed period do not stay in the
			// shared period object once another preset is chosen.
			settings.mZonedFrom = null;
			settings.mZonedTo = null;

		}
	}

	public void validateInput(StringBuilder messages, TreeSet<String> fieldNames, Struts2ActionBase action, HttpServletRequest request,
	        HttpSession session) throws InvalidUsageException
	{
		//process fixed period
		if (mPeriodSettings.getPresetType() == UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO)
		{
			if (mPeriodFrom_String != null && mPeriodFrom_String.isEmpty())
			{
				messages.append(action.getText("reports/reportResultPeriodSettings.err.fromMissing"));
				fieldNames.add("periodFrom");
			}
			if (mPeriodTo_String != null && mPeriodTo_String.isEmpty())
			{
				messages.append(action.getText("reports/reportResultPeriodSettings.err.toMissing"));
				fieldNames.add("periodTo");
			}

			// The whole builder is checked, so any message the caller appended before this call
			// also stops parsing.
			if (messages.length() == 0)
			{
				ReportResultPeriod settings = mPeriodSettings.getReportResultPeriod();
				try
				{
					// Each bound is parsed in its own try, so both parse errors can be reported
					// together. When parsing fails, the previous zoned value stays in place.
					settings.mZonedFrom = CalendarUtil.createZonedDateTime(mDateFormat.parse(mPeriodFrom_String).getTime(), mUserTimeZone);
				} catch (ParseException e)
				{
					messages.append(action.getText("reports/reportResultPeriodSettings.err.invalidFromPeriod"));
					fieldNames.add("periodFrom");
				}
				try
				{
					settings.mZonedTo = CalendarUtil.createZonedDateTime(mDateFormat.parse(mPeriodTo_String).getTime(), mUserTimeZone);
				} catch (ParseException e)
				{
					messages.append(action.getText("reports/reportResultPeriodSettings.err.invalidToPeriod"));
					fieldNames.add("periodTo");
				}
				if (messages.length() == 0)
				{
					// isBefore is strict, so a from value equal to the to value is also rejected
					// and both fields are flagged.
					if (!getResultPeriodFrom().isBefore(getResultPeriodTo()))
					{
						messages.append(action.getText("reports/reportResultPeriodSettings.err.fromMustBeBeforeTo"));
						fieldNames.add("periodFrom");
						fieldNames.add("periodTo");
					}
				}
				if (messages.length() == 0)
				{
					//check too many intervals
					try
					{
						HttpSession sess = request.getSession();
						// The user comes from the request's session, while the locale comes from
						// the session parameter. A TooManyIntervalsException is reported against
						// both fields as a period that is too large.
						settings.calculateSmallestPossibleIntervalSize(PreferencesUser.getPreferences(
								(User) LUIMain.getFromSessionSafely(sess, User.SESSION_KEY),
								sess), LoginAction.getLocale(session), null, 1000);
					} catch (ReportResultPeriod.TooManyIntervalsException e)
					{
						messages.append(action.getText("reports/reportResultPeriodSettings.err.reportPeriodTooLarge"));
						fieldNames.add("periodFrom");
						fieldNames.add("periodTo");
					}
				}
			}
		}
	}
}
