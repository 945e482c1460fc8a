/*
 * Backs a Struts form page for a list's digest settings by moving values between string fields
 * shown on the page and the ListservListDigestSettings held on the provider's list header. The
 * constructor registers the form as a header-change listener, so the provider can call
 * listSettingsChanged to reload the page fields from the header. populateAndValidate later writes
 * the edited fields back into that same settings object and returns Struts errors, or null if
 * there are none. Only the schedule field that matches the current calendar interval type is read
 * or written. The interval type and size unit bypass the page fields and go straight to the
 * settings.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListDigestSettings;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListSizeUnitType;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListservListDigestSettingsForm extends ListservListNestedSettingsFormBase implements ListservListHeaderChangeListener {

    /**
     * There is one schedule string per interval type; after a reload only the one matching the
     * current type is non-null.
     */
    private String mHoursOfDay_Page;
    private String mDayOfWeek_Page;
    private String mDayOfMonth_Page;

    /**
     * Holds the max size as typed; an empty string stands for no limit.
     */
    private String mMaxSize_String;



    protected ListservListDigestSettingsForm(ListservListSettingsProvider pListservListSettingsProvider) {
        super(pListservListSettingsProvider);
        pListservListSettingsProvider.registerListHeaderChangeListener(this);
    }

    public void listSettingsChanged() {
        mHoursOfDay_Page = null;
        mDayOfMonth_Page = null;
        mDayOfWeek_Page = null;
        mMaxSize_String = "";

        ListservListHeaderWrapper zListservListHeaderWrapper = getmListservListHeader();
        ListservListDigestSettings zListservListDigestSettings = zListservListHeaderWrapper.getmDigestSettings();
        // A header with no digest settings gets a new default object attached, so later getters
        // and populateAndValidate can call getmDigestSettings without a null check.
        if (zListservListDigestSettings == null) {
            zListservListDigestSettings = new ListservListDigestSettings();
            zListservListHeaderWrapper.setmDigestSettings(zListservListDigestSettings);
        }
        int lMaxSize = zListservListDigestSettings.getmMaxSize();
        // A size of zero or below, such as the -1 stored for an empty field, shows as an empty
        // box; 250 shows as "250".
        if (lMaxSize > 0) {
            mMaxSize_String = String.valueOf(lMaxSize);
        }
        String lWhenList = zListservListDigestSettings.getmWhen();
        ListservListDigestSettings.CalendarIntervalType lCalendarIntervalType = zListservListDigestSettings.getmCalendarIntervalType();
        // Copies the stored schedule into the page field for the current interval, so DAY_OF_WEEK
        // fills only mDayOfWeek_Page.
        switch (lCalendarIntervalType) {
            case HOUR_OF_DAY:
                mHoursOfDay_Page = lWhenList;
                break;
            case DAY_OF_MONTH:
                mDayOfMonth_Page = lWhenList;
                break;
            case DAY_OF_WEEK:
                mDayOfWeek_Page = lWhenList;
                break;
        }
    }

    /**
     * Must run after listSettingsChanged, which sets mMaxSize_String to a non-null value and makes
     * sure digest settings exist.
     */
    public ActionErrors populateAndValidate() {
        ActionErrors lActionErrors = null;
        ListservListDigestSettings zListservListDigestSettings = getmListservListHeader().getmDigestSettings();
        if (mMaxSize_String.length() > 0) {
            try {
                int lMaxSize = Integer.parseInt(mMaxSize_String);
                // Input such as "0" or "-3" adds an error but is still stored on the settings, so
                // callers must check the returned errors.
                if (lMaxSize < 1) {
                    lActionErrors = new ActionErrors();
                    lActionErrors.add("errors",
                            new ActionError("hosted/listservList/listOptions.err.invalidDigestMaxSize", mMaxSize_String));
                    lActionErrors.add("mMaxSize_String", new ActionError("app.err.fieldMarker"));
                }
                zListservListDigestSettings.setmMaxSize(lMaxSize);
            }
            catch (NumberFormatException e) {
                // Non-numeric input such as "12a" leaves the stored size unchanged, and the text
                // is HTML-encoded before it is shown back in the message.
                lActionErrors = new ActionErrors();
                lActionErrors.add("errors",
                        new ActionError("hosted/listservList/listOptions.err.invalidDigestMaxSize", Util.encodeHTMLString(mMaxSize_String)));
                lActionErrors.add("mMaxSize_String", new ActionError("app.err.fieldMarker"));
            }
        }
        else {
            // An empty field stores -1, which listSettingsChanged shows as an empty box again.
            zListservListDigestSettings.setmMaxSize(-1);
        }
        ListservListDigestSettings.CalendarIntervalType lCalendarIntervalType = zListservListDigestSettings.getmCalendarIntervalType();
        switch (lCalendarIntervalType) {
            case HOUR_OF_DAY:
                zListservListDigestSettings.setmWhen(mHoursOfDay_Page);
                break;
            case DAY_OF_MONTH:
                zListservListDigestSettings.setmWhen(mDayOfMonth_Page);
                break;
            case DAY_OF_WEEK:
                zListservListDigestSettings.setmWhen(mDayOfWeek_Page);
                break;
        }
        return lActionErrors;
    }

    /**
     * Settings that are absent count as standard, so this is true only when digest settings exist
     * and report themselves as non-standard.
     */
    public boolean isAdvancedSettings() {
        return !isStandard(getmListservListHeader().getmDigestSettings());
    }

    public static boolean isStandard(ListservListDigestSettings pListservListDigestSettings) {
        return (pListservListDigestSettings == null || pListservListDigestSettings.isStandard());
    }

    public String getmCalendarIntervalType_String() {
        return getmListservListHeader().getmDigestSettings().getmCalendarIntervalType().toString();
    }

    /**
     * Enum valueOf throws IllegalArgumentException unless the string exactly matches a constant
     * name.
     */
    public void setmCalendarIntervalType_String(String mCalendarIntervalType_String) {
        getmListservListHeader().getmDigestSettings().setmCalendarIntervalType
                (ListservListDigestSettings.CalendarIntervalType.valueOf(mCalendarIntervalType_String));
    }

    public String getmHoursOfDay_Page() {
        return mHoursOfDay_Page;
    }

    public void setmHoursOfDay_Page(String mHoursOfDay_Page) {
        this.mHoursOfDay_Page = mHoursOfDay_Page;
    }

    public String getmDayOfMonth_Page() {
        return mDayOfMonth_Page;
    }

    public void setmDayOfMonth_Page(String mDayOfMonth_Page) {
        this.mDayOfMonth_Page = mDayOfMonth_Page;
    }

    public String getmDayOfWeek_Page() {
        return mDayOfWeek_Page;
    }

    public void setmDayOfWeek_Page(String mDayOfWeek_Page) {
        this.mDayOfWeek_Page = mDayOfWeek_Page;
    }

    public String getmMaxSize_String() {
        return mMaxSize_String;
    }

    public void setmMaxSize_String(String mMaxSize_String) {
        this.mMaxSize_String = mMaxSize_String;
    }

    /**
     * Reads straight from the settings with no page copy, so a value set through the setter is
     * visible at once.
     */
    public String getmSizeLimitUnit_String() {
        return getmListservListHeader().getmDigestSettings().getmSizeLimitUnit().toString();
    }

    public void setmSizeLimitUnit_String(String pSizeLimitType_String) {
        getmListservListHeader().getmDigestSettings().setmSizeLimitUnit
                (ListservListSizeUnitType.getTypeByName(pSizeLimitType_String));
    }


}
