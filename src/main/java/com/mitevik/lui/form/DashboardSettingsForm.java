/*
 * Holds a user's dashboard layout, read from the user's preferences at construction and written
 * back when it changes. The layout is the order of the sections plus the row counts of three of
 * the lists. The order comes from a stored list of enum names, or from role-based defaults when
 * none is stored. Reordering goes through switchSections, which rewrites the whole stored
 * sequence.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.struts.action.ActionForm;

public class DashboardSettingsForm extends ActionForm {

    public static final String NAME = "dashboardSettingsForm";

    public static enum Section {
        VERSION_INFO, SYSTEM_METRICS, STATISTICS, RECENT_TRACKING_DATA, JOBS_DUE_NEXT, UPCOMING_JOBS, RECENT_DELIVERIES
    }

    /**
     * Admins get every section except jobs due next and recent tracking data, and other users get
     * all but system metrics and version info. EnumSet iterates in declaration order, which
     * therefore becomes the default order.
     */
    private static final EnumSet<Section> ADMIN_DEFAULT_SECTIONS = EnumSet.complementOf(EnumSet.of(Section.JOBS_DUE_NEXT, Section.RECENT_TRACKING_DATA));
    public static final EnumSet<Section> USER_DEFAULT_SECTIONS = EnumSet.complementOf(EnumSet.of(Section.SYSTEM_METRICS, Section.VERSION_INFO));

    /**
     * Copy-on-write, so an iterator from getSections keeps the order it started with even if a
     * swap happens during iteration.
     */
    private CopyOnWriteArrayList<Section> mSections;

    private int mJobsDueNextCount;
    private int mUpcomingJobsCount;
    private int mRecentDeliveriesCount;

    public DashboardSettingsForm(User user, PreferencesUser pu) {
        this.mSections = getSectionsInPreferredSequenceForUser(user, pu);
        this.mJobsDueNextCount = pu.get(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.JOBS_DUE_NEXT_ON_DASHBOARD, Defaults.JOBS_DUE_NEXT_COUNT);
        this.mUpcomingJobsCount = pu.get(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.UPCOMING_JOBS_ON_DASHBOARD, Defaults.UPCOMING_JOBS_COUNT);
        this.mRecentDeliveriesCount = pu.get(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.RECENT_DELIVERIES_ON_DASHBOARD, Defaults.RECENT_DELIVERIES_COUNT);
    }

    public int getJobsDueNextCount() {
        return mJobsDueNextCount;
    }

    /**
     * Writes to the preferences only when the value changes; the other two update methods follow
     * the same rule.
     */
    public void updateJobsDueNextCount(int jobsDueNextCount, PreferencesUser pu) {
        if (this.mJobsDueNextCount != jobsDueNextCount) {
            this.mJobsDueNextCount = jobsDueNextCount;
            pu.put(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.JOBS_DUE_NEXT_ON_DASHBOARD, jobsDueNextCount);
        }
    }

    public int getUpcomingJobsCount() {
        return mUpcomingJobsCount;
    }

    public void updateUpcomingJobsCount(int upcomingJobsCount, PreferencesUser pu) {
        if (this.mUpcomingJobsCount != upcomingJobsCount) {
            this.mUpcomingJobsCount = upcomingJobsCount;
            pu.put(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.UPCOMING_JOBS_ON_DASHBOARD, upcomingJobsCount);
        }
    }

    public int getRecentDeliveriesCount() {
        return mRecentDeliveriesCount;
    }

    public void updateRecentDeliveriesCount(int recentDeliveriesCount, PreferencesUser pu) {
        if (this.mRecentDeliveriesCount != recentDeliveriesCount) {
            this.mRecentDeliveriesCount = recentDeliveriesCount;
            pu.put(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.RECENT_DELIVERIES_ON_DASHBOARD, recentDeliveriesCount);
        }
    }

    /**
     * Synchronized with switchSections so a snapshot is never taken between its two set calls,
     * when one section would appear twice and the other not at all.
     */
    public synchronized Iterator<Section> getSections() {
        return new ReadOnlyIterator<Section>(mSections.iterator());
    }

    /**
     * upwardsSection must sit below sourceSection. Otherwise, or if either is null or absent,
     * InvalidUsageException is thrown and nothing changes. For example, with [A, B, C], source A
     * and upwards C give [C, B, A].
     */
    public synchronized void switchSections(Section sourceSection, Section upwardsSection, PreferencesUser pu) throws InvalidUsageException {
        if (sourceSection == null || upwardsSection == null) {
            throw new InvalidUsageException();
        }

        int sourcePos = mSections.indexOf(sourceSection);
        int downwardsPos = mSections.indexOf(upwardsSection);

        // prevent upward movement beyond the top element:
        if (sourcePos == -1 || downwardsPos == -1 || downwardsPos <= sourcePos) {
            throw new InvalidUsageException();
        }

        mSections.set(sourcePos, upwardsSection);
        mSections.set(downwardsPos, sourceSection);

        storeSectionSequence(pu);
    }

    /**
     * Stores enum names, the same form getSectionsInPreferredSequenceForUser reads back.
     */
    private void storeSectionSequence(PreferencesUser pu) {
        Vector<String> sectionsAsStrings = new Vector<String>();
        for (Section section : mSections) {
            sectionsAsStrings.add(section.toString());
        }
        pu.put(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.DASHBOARD_SECTIONS_SEQUENCE, sectionsAsStrings);
    }

    /**
     * Stored names that safeValueOf maps to null are dropped from the layout. Admins always end up
     * with VERSION_INFO, prepended when missing. user must be non-null, while a null pu selects
     * the defaults.
     */
    public static CopyOnWriteArrayList<Section> getSectionsInPreferredSequenceForUser(User user, PreferencesUser pu) {
        Vector<Section> sections = new Vector<Section>();
        Vector<String> sectionsAsStrings = null;
        if (pu != null) {
            sectionsAsStrings = (Vector<String>)pu.get(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.DASHBOARD_SECTIONS_SEQUENCE);
        }
        if (sectionsAsStrings != null) {
            for (String sectionAsString : sectionsAsStrings) {
                Section section = Util.safeValueOf(Section.class, sectionAsString);
                if (section != null) {
                    sections.add(section);
                }
            }
        } else {
            if (user.isAdmin()) {
                sections.addAll(ADMIN_DEFAULT_SECTIONS);
            } else {
                sections.addAll(USER_DEFAULT_SECTIONS);
            }
        }
        if (user.isAdmin() && !sections.contains(Section.VERSION_INFO)) { // prepend version info for admins if not already contained in section sequence
            sections.insertElementAt(Section.VERSION_INFO, 0);
        }
        return new CopyOnWriteArrayList<Section>(sections);
    }
}
