/*
 * Keeps display settings for one report or job result: the sort order of data sources, cached from
 * the user's preferences, and a set of data source IDs hidden from display. Hidden sets live in
 * the HTTP session in two maps, one keyed by report ID and one by job ID, so any settings object
 * for the same report or job in one session shares the same set. The static show and hide helpers
 * change that set without an instance. Without a session, the job constructor gets a fresh set
 * that is stored nowhere. isOutdated compares the cached sort order with the preferences, and
 * refresh reloads it.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.res.LUIResources;

import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class ResultDisplaySettings{
    protected HttpSession mSession;
    protected PreferencesUser mPreferences;
    protected Locale mLocale;
    protected LUIResources mBundle;
    private DataSourceSortOrder mDisplaySortOrder;
    /**
     * Same object as the one in the session map for this ID, so changes made here are seen by the
     * static helpers and by other instances; writers lock on the set itself.
     */
    private final Set<String> mHiddenDataSources;

    public static final String HIDDEN_REPORT_DATA_SOURCES_SESSION_KEY;
    public static final String HIDDEN_JOB_REPORT_DATA_SOURCES_SESSION_KEY;
    
    static {
    	// The two suffixes keep the report map and the job map under separate session attributes.
    	HIDDEN_REPORT_DATA_SOURCES_SESSION_KEY = ReportResult.class.getName() + ".HiddenReportDataSources";
    	HIDDEN_JOB_REPORT_DATA_SOURCES_SESSION_KEY = ReportResult.class.getName() + ".HiddenQuickReportDataSources";
    }
    
    /**
     * Constructor for use without a user session. <br>
     */
    public ResultDisplaySettings(String aJobID, User aUser, Locale aLocale) {
        // Null session: the hidden set is not stored, so hide and show only affect this instance.
        mHiddenDataSources = getHiddenDataSourcesForJob(aJobID, null);
        mPreferences = PreferencesUser.getPreferences(aUser);
        mLocale = aLocale;
        mBundle = LUIMain.getBundle(mLocale);
        mSession = null;
        // Must run after mPreferences is set, because refresh reads it.
        refresh(null, null);
    }


    public ResultDisplaySettings(String aJobID, HttpSession aSession) {
        mHiddenDataSources = getHiddenDataSourcesForJob(aJobID, aSession);
        mPreferences = PreferencesUser.getFromSession(aSession);
        mSession = aSession;
        mLocale = LoginAction.getLocale(mSession);
        mBundle = LUIMain.getBundle(mSession);
        refresh(null, null);
    }

	public ResultDisplaySettings(int inReportID, HttpSession aSession) {
        // getHiddenDataSourcesForReport reads the session directly, so aSession must not be null
        // here.
        mHiddenDataSources = getHiddenDataSourcesForReport(inReportID, aSession);
        mPreferences = PreferencesUser.getFromSession(aSession);
        mSession = aSession;
        mLocale = LoginAction.getLocale(mSession);
        mBundle = LUIMain.getBundle(mSession);
        refresh(null, null);
    }


    /**
     * attribute values have changed?
     * @return TRUE if a value is changed
     */
    public boolean isOutdated(){
        // Compares by reference, so it is true as soon as the preferences yield a different object
        // than the cached one.
        return mDisplaySortOrder != ReportPreferencesForm.getDisplaySortOrder(mPreferences);
    }


    /**
     * refresh all values
     */
    public void refresh(ReportResultPeriod inCompleteResultInterval, ReportResultPeriod.IntervalSize inSizeOfReportInterval){
        // Both period arguments are ignored; only the sort order is reloaded.
        mDisplaySortOrder = ReportPreferencesForm.getDisplaySortOrder(mPreferences);
    }


    public DataSourceSortOrder getDisplaySortOrder(){
        return mDisplaySortOrder;
    }

    public PreferencesUser getPreferences() {
        return mPreferences;
    }

    /**
     * reset all hidden data sources at once!
     */
    public void resetHiddenDataSources(){
        synchronized (mHiddenDataSources) {
            mHiddenDataSources.clear();
        }
    }


    public boolean isDataSourceVisible(String inDataSourceID){
        return mHiddenDataSources == null || !mHiddenDataSources.contains(inDataSourceID);
    }

    public void showDataSource(String inDataSourceID){
        synchronized (mHiddenDataSources) {
            mHiddenDataSources.remove(inDataSourceID);
        }
    }

    public void hideDataSource(String inDataSourceID){
        synchronized (mHiddenDataSources) {
            mHiddenDataSources.add(inDataSourceID);
        }
    }


    public int getCountOfHiddenDataSources(){
        return mHiddenDataSources.size();
    }


    /**
     * Finds or creates the session set for the report and changes it under the set's lock; any
     * instance built for that report holds the same set and sees the change.
     */
    public static void showDataSource(int inReportId, String aDataSourceID, HttpSession aSession) {
        Set<String> hiddenDataSources = getHiddenDataSourcesForReport(inReportId, aSession);
        synchronized (hiddenDataSources) {
            hiddenDataSources.remove(aDataSourceID);
        }
    }

    public static void hideDataSource(int inReportId, String aDataSourceID, HttpSession aSession) {
        Set<String> hiddenDataSources = getHiddenDataSourcesForReport(inReportId, aSession);
        synchronized (hiddenDataSources) {
            hiddenDataSources.add(aDataSourceID);
        }
    }
    public static void showDataSource(String inJobId, String aDataSourceID, HttpSession aSession) {
        Set<String> hiddenDataSources = getHiddenDataSourcesForJob(inJobId, aSession);
        synchronized (hiddenDataSources) {
            hiddenDataSources.remove(aDataSourceID);
        }
    }

    public static void hideDataSource(String inJobId, String aDataSourceID, HttpSession aSession) {
        Set<String> hiddenDataSources = getHiddenDataSourcesForJob(inJobId, aSession);
        synchronized (hiddenDataSources) {
            hiddenDataSources.add(aDataSourceID);
        }
    }

    /**
     * Static synchronized, so concurrent first calls can't create two maps or two sets for one
     * key. Example: first call for report 7 in a new session finds no map, stores a new one, then
     * puts a new empty set under 7; a later call gets the map and returns that same set.
     */
    private static synchronized TreeSet<String> getHiddenDataSourcesForReport(int inReportId, HttpSession aSession) {
        TreeMap<Integer, TreeSet<String>> hiddenReportResults = (TreeMap<Integer, TreeSet<String>>) aSession.getAttribute(HIDDEN_REPORT_DATA_SOURCES_SESSION_KEY);
        TreeSet<String> hiddenDataSourcesForReport = null;
        if (hiddenReportResults == null){ // not yet in the session
            // create a new map
            hiddenReportResults = new TreeMap<Integer, TreeSet<String>>();
            aSession.setAttribute(HIDDEN_REPORT_DATA_SOURCES_SESSION_KEY, hiddenReportResults);
        }
        else{  // existed --> check for the report id there!
            hiddenDataSourcesForReport = hiddenReportResults.get(inReportId);
        }
        if (hiddenDataSourcesForReport == null){
            hiddenDataSourcesForReport = new TreeSet<String>();
            hiddenReportResults.put(inReportId, hiddenDataSourcesForReport);
        }
        return hiddenDataSourcesForReport;
    }

    private static synchronized TreeSet<String> getHiddenDataSourcesForJob(String aJobID, HttpSession aSession) {
        // A null session is never read; the map stays null and the result is not stored.
        TreeMap<String, TreeSet<String>> hiddenQuickResults = (aSession == null?null:(TreeMap<String, TreeSet<String>>) aSession.getAttribute(HIDDEN_JOB_REPORT_DATA_SOURCES_SESSION_KEY));
        TreeSet<String> hiddenDataSourcesForJob = null;
        if (hiddenQuickResults == null){ // not yet in the session
            if (aSession != null){
                // create a new map. if aSession is null, then nothing is stored
                hiddenQuickResults = new TreeMap<String, TreeSet<String>>();
                aSession.setAttribute(HIDDEN_JOB_REPORT_DATA_SOURCES_SESSION_KEY, hiddenQuickResults);
            }
        }
        else{  // existed --> check for the job id there!
            // With a session, a null job ID makes the TreeMap get or put throw
            // NullPointerException.
            hiddenDataSourcesForJob = hiddenQuickResults.get(aJobID);
        }
        if (hiddenDataSourcesForJob == null){
            hiddenDataSourcesForJob = new TreeSet<String>();
            if (hiddenQuickResults != null){
                hiddenQuickResults.put(aJobID, hiddenDataSourcesForJob);
            }
        }
        return hiddenDataSourcesForJob;
    }
}
