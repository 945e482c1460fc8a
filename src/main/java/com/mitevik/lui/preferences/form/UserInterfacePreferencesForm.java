/*
 * Holds a user's display and formatting preferences as a form. readFromRegistry fills the fields
 * from the session's PreferencesUser registry, filling gaps from the resource bundle, the session
 * locale or fixed constants, and storeInRegistry writes them back. Between the two calls, the form
 * setters carry submitted values, several of them as strings mapped to enum constants. Storing
 * also updates objects held in the session: the archive list sort order and the job list are
 * switched between short and full IDs, and the interface type is applied to the session again. The
 * checkbox field relies on reset running before the request is copied into the form, since an
 * unchecked box sends no parameter.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.JobListOrderBy;
import com.mitevik.lui.model.TouchUtil;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.pdf.PaperSize;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.SQLColumnValueComparisonCondition;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.PreferencesUser.Key;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class UserInterfacePreferencesForm extends PreferencesForm {

	// Konstanten ======================================================================

	public static final String NAME = "userInterfacePreferencesForm";

	// Attribute =======================================================================

	private TouchUtil.InterfaceType mInterfaceType;
	/**
	 * Kept as the plain string form of a start page; readFromRegistry passes the DASHBOARD
	 * constant's toString() as the fallback.
	 */
	private String mStartPage;

	/**
	 * Checkbox value, kept as a primitive so it is false unless the registry or the request sets
	 * it; see reset.
	 */
	private boolean mShowIDPrefixInJobLists;

    private String mDateDisplayFormatMonthFirst;
	private String mDateInputFormat;
	private String mTimeDisplayFormat;
	private String mTimeInputFormat;
	/**
	 * Zone ID, or null or empty when none is chosen; storing either of those removes the registry
	 * entry.
	 */
	private String mTimeZoneID;
    /**
     * When nothing is stored, readFromRegistry derives this from the login locale.
     */
    private boolean mSundayFirstDayOfWeek;
    private String mNumberFormat;
    private PaperSize mDefaultPaperSize;
    private SpreadsheetDocumentType mDefaultSpreadsheetDocumentType;
	
	// Überschriebene Methoden =========================================================

	@Override
	public void readFromRegistry(HttpSession session) throws InternalServerException {
		PreferencesUser registry = PreferencesUser.getFromSession(session);
		
		// The two-argument getDefaultEntry calls pass a fixed fallback instead of using a bundle
		// lookup.
		mInterfaceType = registry.getDefaultEntry(Key.DISPLAY__INTERFACE_TYPE, TouchUtil.DEFAULT_INTERFACE_TYPE);
		mStartPage = registry.getDefaultEntry(Key.DISPLAY__STANDARD_START_PAGE, LoginAction.StartPage.DASHBOARD.toString());
		// A missing entry leaves the field at its current value, which is false on a new form.
		Boolean showIDPrefixInJobLists = (Boolean)registry.getDefaultEntry(Key.DISPLAY__SHOW_ID_PREFIX_IN_JOB_LISTS);
		if (showIDPrefixInJobLists != null) {
			mShowIDPrefixInJobLists = showIDPrefixInJobLists;
		}
		
		LUIResources bundle = LUIMain.getBundle(session);

        // Each format field comes from the registry and only falls back to the bundle when no
        // entry exists, so a stored value always wins.
        mDateDisplayFormatMonthFirst = (String)registry.getDefaultEntry(Key.GENERAL__FORMAT__DATE__DISPLAY_MONTH_FIRST);
        if (mDateDisplayFormatMonthFirst == null) {
            mDateDisplayFormatMonthFirst = bundle.getString("date.printMonthFirst");
        }
        mDateInputFormat = (String)registry.getDefaultEntry(Key.GENERAL__FORMAT__DATE__INPUT);
		if (mDateInputFormat == null) {
			mDateInputFormat = bundle.getString("date.dateFormat.default");
		}
		mTimeDisplayFormat = (String)registry.getDefaultEntry(Key.GENERAL__FORMAT__TIME__DISPLAY);
		if (mTimeDisplayFormat == null) {
			// This fallback is two bundle strings joined together, not a single key.
			mTimeDisplayFormat = bundle.getString("date.timeSeparator")+bundle.getString("date.useAM/PM");
		}
		mTimeInputFormat = (String)registry.getDefaultEntry(Key.GENERAL__FORMAT__TIME__INPUT);
		if (mTimeInputFormat == null) {
			mTimeInputFormat = bundle.getString("date.timeFormat.default");
		}
		// No fallback: the zone stays null when nothing is stored, and storeInRegistry then
		// deletes the entry.
		mTimeZoneID = (String)registry.getDefaultEntry(Key.GENERAL__FORMAT__TIME__ZONE);
        // A stored Boolean wins; without one, the week start follows TimeZoneUtil's answer for the
        // login locale.
        Boolean sundayStartsWeek = (Boolean)registry.getDefaultEntry(Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY);
        if (sundayStartsWeek == null) {
            mSundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(LoginAction.getLocale(session));
        } else {
            mSundayFirstDayOfWeek = sundayStartsWeek;
        }

        mNumberFormat = registry.getDefaultEntry(Key.GENERAL__FORMAT__NUMBER, "");
        
        // Reading has a side effect here: a missing paper size is computed from the login locale
        // and written to the registry at once, so later reads find it even if this form is never
        // stored.
        mDefaultPaperSize = (PaperSize) registry.getDefaultEntry(Key.DISPLAY__PDF_PAPER_SIZE);
        if (mDefaultPaperSize == null) {
			mDefaultPaperSize = PaperSize.getDefault(LoginAction.getLocale(session));
			registry.putDefaultEntry(Key.DISPLAY__PDF_PAPER_SIZE, mDefaultPaperSize);
        }
        
	    mDefaultSpreadsheetDocumentType = registry.getDefaultEntry(Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX);
	}	

	@Override
	public void storeInRegistry(PreferencesUser registry, PreferencesScope scope, HttpSession session)
			throws InternalServerException {
		
    	// The prefix flag is stored only when true; false removes the key, and readFromRegistry
    	// then leaves the field false.
    	if (mShowIDPrefixInJobLists) {
    		registry.putDefaultEntry(Key.DISPLAY__SHOW_ID_PREFIX_IN_JOB_LISTS, mShowIDPrefixInJobLists);
    	} else {
    		registry.deleteKey(Key.DISPLAY__SHOW_ID_PREFIX_IN_JOB_LISTS);
    	}

		// Session objects built from the old setting are updated in place so the change applies in
		// the current session; a missing attribute is skipped.
		JobListOrderBy orderBy = (JobListOrderBy) session.getAttribute(JobListOrderBy.ARCHIVE_LIST_SESSION_KEY);
		if (orderBy != null) {
			orderBy.setFullIdUsedForSorting(mShowIDPrefixInJobLists);
		}
		
		JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
		if (jobList != null) {
			// The old flag must be read before the setter runs, since it decides which way the
			// filter moves.
			boolean wasUsingFullId = jobList.ismUseFullId();
			jobList.setmUseFullId(mShowIDPrefixInJobLists);
			
			JobListFilterSettings filterSettings = jobList.getFilterSettings();
			// A filter is moved only when the flag really changes. Example: a filter on ID with
			// the prefix newly switched on is cleared from ID and set on FULL_ID, so it follows
			// the visible ID column; an unchanged flag moves nothing.
			if ((!wasUsingFullId) && jobList.ismUseFullId()) {
				// From ID to FULL_ID

				SQLColumnValueComparisonCondition filterForColumn = filterSettings.getFilterForColumn(com.mitevik.lui.model.v06.JobListColumn.ID);
				if (filterForColumn != null) {
					// Clearing the old column before setting the new one leaves the condition on
					// one of the two ID columns, not both.
					filterSettings.setFilterForColumn(JobListColumn.ID, null);
					filterSettings.setFilterForColumn(JobListColumn.FULL_ID, filterForColumn);
				}

			} else if (wasUsingFullId && (!jobList.ismUseFullId())) {
				// From FULL_ID to ID

				SQLColumnValueComparisonCondition filterForColumn = filterSettings.getFilterForColumn(com.mitevik.lui.model.v06.JobListColumn.FULL_ID);
				if (filterForColumn != null) {
					filterSettings.setFilterForColumn(JobListColumn.FULL_ID, null);
					filterSettings.setFilterForColumn(JobListColumn.ID, filterForColumn);
				}
				
			}
		}
		
        // A null paper size or spreadsheet type is skipped, so the value already stored stays.
        if (mDefaultPaperSize != null) {
        	registry.putDefaultEntry(Key.DISPLAY__PDF_PAPER_SIZE, mDefaultPaperSize);
        }

        if (mDefaultSpreadsheetDocumentType != null) {
        	registry.putDefaultEntry(Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, mDefaultSpreadsheetDocumentType);
        }
		
		// This check comes after the prefix, session, paper size and spreadsheet writes above, so
		// those stay applied even when it throws IllegalArgumentException.
		User user = (User)session.getAttribute(User.SESSION_KEY);
		if (user == null) {
			throw new IllegalArgumentException("User may not be null.");
			}

		if (mInterfaceType != null) {
			registry.putDefaultEntry(Key.DISPLAY__INTERFACE_TYPE, mInterfaceType);
			// Called only when an interface type is set, and only after it has been written to the
			// registry.
			TouchUtil.defineInterfaceType(session);
			}
		if (mStartPage != null) {
			registry.putDefaultEntry(Key.DISPLAY__STANDARD_START_PAGE, mStartPage);
			}

        if (mDateDisplayFormatMonthFirst != null) {
			registry.putDefaultEntry(Key.GENERAL__FORMAT__DATE__DISPLAY_MONTH_FIRST, mDateDisplayFormatMonthFirst);
		}
		if (mDateInputFormat != null) {
			registry.putDefaultEntry(Key.GENERAL__FORMAT__DATE__INPUT, mDateInputFormat);
		}
		if (mTimeDisplayFormat != null) {
			registry.putDefaultEntry(Key.GENERAL__FORMAT__TIME__DISPLAY, mTimeDisplayFormat);
		}
		if (mTimeInputFormat != null) {
			registry.putDefaultEntry(Key.GENERAL__FORMAT__TIME__INPUT, mTimeInputFormat);
		}
		// An empty or null zone ID deletes the default entry instead of storing it, e.g.
		// "Europe/Berlin" is stored while "" removes the entry.
		if ((mTimeZoneID != null) && (!mTimeZoneID.isEmpty())) {
			registry.putDefaultEntry(Key.GENERAL__FORMAT__TIME__ZONE, mTimeZoneID);
		} else {
			registry.deleteDefaultEntry(Key.GENERAL__FORMAT__TIME__ZONE);
		}
        // Written on every save, so a week start derived from the locale at read time becomes a
        // stored value the first time the form is saved.
        registry.putDefaultEntry(Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY, mSundayFirstDayOfWeek);
        if (mNumberFormat != null) {
            registry.putDefaultEntry(Key.GENERAL__FORMAT__NUMBER, mNumberFormat);
        }
		}

	@Override
	public String getPreferenceTypeForLog() {
		return "Display";
		}

	@Override
	public boolean hasSufficientUserRights(User user) {
		// No user rights are needed for these preferences.
		return true;
		}
    
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Struts calls reset before copying request parameters into the form, and an unchecked
		// checkbox sends no parameter, so without this the flag could never be switched back to
		// false.
		if (request.getParameter("mShowIDPrefixInJobLists") == null) {
			mShowIDPrefixInJobLists = false;
		}
	}

	// Getter & Setter =================================================================

	public boolean ismShowIDPrefixInJobLists() {
		return mShowIDPrefixInJobLists;
	}

	public void setmShowIDPrefixInJobLists(boolean mShowIDPrefixInJobLists) {
		this.mShowIDPrefixInJobLists = mShowIDPrefixInJobLists;
	}

	public String getmDefaultPaperSize_String() {
		return mDefaultPaperSize.toString();
	}

	public void setmDefaultPaperSize_String(String defaultPaperSizeStr) {
		// The name is mapped through Util.safeValueOf with no fallback argument, unlike
		// setmInterfaceType_String.
		mDefaultPaperSize = Util.safeValueOf(PaperSize.class, defaultPaperSizeStr);
	}

	public String getmDefaultSpreadsheetDocumentType_String() {
		return mDefaultSpreadsheetDocumentType.toString();
	}

	public void setmDefaultSpreadsheetDocumentType_String(String mDefaultSpreadsheetDocumentTypeStr) {
		mDefaultSpreadsheetDocumentType = Util.safeValueOf(SpreadsheetDocumentType.class, mDefaultSpreadsheetDocumentTypeStr);
	}

	/**
	 * @return Not null.
	 */
	public String getmInterfaceType_String() {
		return mInterfaceType.toString();
	}

	/**
	 * @param interfaceTypeName An interface type name ({@link TouchUtil.InterfaceType#toString()})
	 */
	public void setmInterfaceType_String(String interfaceTypeName) {
		// Passes the same fallback as readFromRegistry, which keeps the getter's not-null promise
		// for unknown names.
		mInterfaceType = Util.safeValueOf(TouchUtil.InterfaceType.class, interfaceTypeName,
				TouchUtil.DEFAULT_INTERFACE_TYPE);
	}

	public String getmStartPage() {
		return mStartPage;
	}

	public void setmStartPage(String mStartPage) {
		this.mStartPage = mStartPage;
	}

    /**
     * 
     * @return May be null.
     */
	public String getmNumberFormat() {
		return mNumberFormat;
    }

    /**
     * 
     * @param numberFormat  May be null.
     */
	public void setmNumberFormat(String numberFormat) {
		this.mNumberFormat = numberFormat;
    }

    public String getmDateInputFormat() {
        return mDateInputFormat;
    }
    public void setmDateInputFormat(String dateFormat) {
        this.mDateInputFormat = dateFormat;
    }
    
    public String getmDateDisplayFormatMonthFirst() {
        return mDateDisplayFormatMonthFirst;
    }
    public void setmDateDisplayFormatMonthFirst(String displayDateFormat) {
        this.mDateDisplayFormatMonthFirst = displayDateFormat;
    }

    public String getmTimeInputFormat() {
        return mTimeInputFormat;
    }
    public void setmTimeInputFormat(String inputTimeFormat) {
        this.mTimeInputFormat = inputTimeFormat;
    }

    public String getmTimeDisplayFormat() {
        return mTimeDisplayFormat;
    }
    public void setmTimeDisplayFormat(String displayTimeFormat) {
        this.mTimeDisplayFormat = displayTimeFormat;
    }

    /**
     * Time zones use the ID form.
     */
    public String getmTimeZoneID() {
    	return mTimeZoneID;
    }
    public void setmTimeZoneID(String timeZoneID) {
    	// An empty string is accepted here and, on store, deletes the stored zone.
    	this.mTimeZoneID = timeZoneID;
    }

    /**
     * 
     * @return Whether Sunday will be displayed as the first day of the week in any calendar
     * 			view.
     */
    public boolean ismSundayFirstDayOfWeek() {
        return mSundayFirstDayOfWeek;
    }
    /**
     * 
     * @param sundayStartsWeek  Whether Sunday will be displayed as the first day of the week
     * 			in any calendar view.
     */
    public void setmSundayFirstDayOfWeek(boolean sundayStartsWeek) {
        this.mSundayFirstDayOfWeek = sundayStartsWeek;
    }

} // UserInterfacePreferencesForm
