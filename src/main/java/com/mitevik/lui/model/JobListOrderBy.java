/*
 * Keeps an ordered list of sort entries for a job list, each a column with a direction, where the
 * first entry is the primary key and later ones break ties. Instances come from the preset
 * constants or from the user's session preferences. Both setOrToggleOrderByForColumn and
 * setFullIdUsedForSorting change the list in place. getComparator turns the list into a
 * comparator, getOrderByInfo gives message and icon keys for column headers, and each user change
 * to the order is written back to the preferences.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.JobListOrderByEntry;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpSession;

public class JobListOrderBy {

	/**
	 * Order matters: index 0 is the primary sort, and each later entry is consulted only when all
	 * earlier ones tie.
	 */
	private final LinkedList<JobListOrderByEntry> mEntries;

	public static final String ARCHIVE_LIST_SESSION_KEY = JobListOrderBy.class.getSimpleName() + ".orderByForArchiveList";
	public static final JobListOrderBy ID_DESCENDING = new JobListOrderBy(JobListColumn.ID, null, false);
	public static final JobListOrderBy ID_ASCENDING = new JobListOrderBy(JobListColumn.ID, null, true);
	public static final JobListOrderBy FULL_ID_ASCENDING = new JobListOrderBy(JobListColumn.FULL_ID, null, true);
	/**
	 * The direction applies to both columns: delivery date ascending, then ID ascending among
	 * equal dates.
	 */
	public static final JobListOrderBy DATE_AND_ID_ASCENDING = new JobListOrderBy(JobListColumn.DELIVERY_DATE, JobListColumn.ID, true);
	public static final JobListOrderBy DATE_AND_ID_DESCENDING = new JobListOrderBy(JobListColumn.DELIVERY_DATE, JobListColumn.ID, false);
	public static final JobListOrderBy DUE_DATE_AND_ID_ASCENDING = new JobListOrderBy(JobListColumn.DUE_DATE, JobListColumn.ID, true);
	public static final JobListOrderBy DUE_DATE_AND_FULL_ID_ASCENDING = new JobListOrderBy(JobListColumn.DUE_DATE, JobListColumn.FULL_ID, true);

	private JobListOrderBy(final LinkedList<JobListOrderByEntry> entries) {
		mEntries = entries;
	}

	/**
	 * Both entries share one direction; a null col2 gives a single-entry order.
	 */
	private JobListOrderBy(final JobListColumn col1, final JobListColumn col2, final boolean ascending) {
		mEntries = new LinkedList<>();
		mEntries.add(new JobListOrderByEntry(col1, ascending));
		if (col2 != null) {
			mEntries.add(new JobListOrderByEntry(col2, ascending));
		}
	}

	public static JobListOrderBy getFromPreferences(final HttpSession session) {
		@SuppressWarnings("unchecked")
		final LinkedList<JobListOrderByEntry> entries =
				(LinkedList<JobListOrderByEntry>) PreferencesUser
						.getFromSession(session).getDefaultEntry(PreferencesUser.Key.DISPLAY__JOB_LIST_ORDER_BY);
		// Cloning the default keeps later toggles from changing the shared static constant.
		return (entries == null) ? ((JobListOrderBy) DATE_AND_ID_DESCENDING.clone()) : new JobListOrderBy(entries);
	}

	@Override
	protected Object clone() {
		final LinkedList<JobListOrderByEntry> newEntries = new LinkedList<>();
		for (final JobListOrderByEntry e : mEntries) {
			// New entry objects are built, so toggling directions on the copy leaves the source
			// entries unchanged.
			newEntries.add(new JobListOrderByEntry(e.mColumn, e.isAscending()));
		}
		return new JobListOrderBy(newEntries);
	}

	public JobListOrderByEntry getFirstOrderBy() {
		// LinkedList.getFirst throws NoSuchElementException if the list is empty.
		return mEntries.getFirst();
	}

	/**
	 * Swaps ID and FULL_ID in place by index, keeping each entry's direction and position; for
	 * example, true turns [DUE_DATE, ID asc] into [DUE_DATE, FULL_ID asc].
	 */
	public void setFullIdUsedForSorting(boolean fullIdUsed) {
		for (int i = 0; i < mEntries.size(); i++) {
			final JobListOrderByEntry e = mEntries.get(i);
			if (e.mColumn == JobListColumn.FULL_ID && !fullIdUsed) {
				mEntries.set(i, new JobListOrderByEntry(JobListColumn.ID, e.isAscending()));
			} else if (e.mColumn == JobListColumn.ID && fullIdUsed) {
				mEntries.set(i, new JobListOrderByEntry(JobListColumn.FULL_ID, e.isAscending()));
			}
		}
	}

	/**
	 * Entries are read on each compare, so later changes apply to an existing comparator.
	 * Comparators are cached per column and direction; two entries for the same column and
	 * direction reuse the one built for the first.
	 */
	public <T> Comparator<T> getComparator(Function<JobListOrderByEntry, Comparator<T>> comparatorImplFor) {
		// comparatorImplFor receives the whole entry, so the comparator it returns must already
		// apply that entry's direction; nothing is reversed here.
		final Map<JobListColumn, Comparator<T>> comparators = new EnumMap<>(JobListColumn.class);
		final Map<JobListColumn, Comparator<T>> descendingComparators = new EnumMap<>(JobListColumn.class);
		return (T s1, T s2) -> {
			for (final JobListOrderByEntry e : mEntries) {
				final Map<JobListColumn, Comparator<T>> cache = e.isAscending() ? comparators : descendingComparators;
				Comparator<T> comparatorImpl = cache.get(e.mColumn);
				if (comparatorImpl == null) {
					comparatorImpl = comparatorImplFor.apply(e);
					cache.put(e.mColumn, comparatorImpl);
				}
				final int result = comparatorImpl.compare(s1, s2);
				// The first non-zero result wins: with equal delivery dates the date comparator
				// returns 0 and the ID entry decides.
				if (result != 0) {
					return result;
				}
			}
			// Every entry tied, so the two items count as equal.
			return 0;
		};
	}

	/**
	 * Returns the first matching index, or -1 when the column is not sorted.
	 */
	private int indexOf(final JobListColumn column) {
		for (int i = 0; i < mEntries.size(); i++) {
			if (mEntries.get(i).mColumn == column) {
				return i;
			}
		}
		return -1;
	}

	public ZOrderByInfo getOrderByInfo(final JobListColumn column) {
		final int entryIdx = indexOf(column);
		final JobListOrderByEntry info = (entryIdx == -1) ? null : mEntries.get(entryIdx);
		final String messageKey;
		final String iconKey;
		if (info == null) {
			// Unsorted columns get no icon.
			messageKey = "filteredResultSetList.msg.notSorted";
			iconKey = null;
		} else if (!info.isAscending()) {
			messageKey = "filteredResultSetList.msg.sortedDescending";
			// The primary icon marks only the column that heads the list; later columns get the
			// secondary one.
			if (column == getFirstOrderBy().mColumn) {
				iconKey = "listHeaderSortArrowDownPrimary";
			} else {
				iconKey = "listHeaderSortArrowDownSecondary";
			}
		} else {
			messageKey = "filteredResultSetList.msg.sortedAscending";
			if (column == getFirstOrderBy().mColumn) {
				iconKey = "listHeaderSortArrowUpPrimary";
			} else {
				iconKey = "listHeaderSortArrowUpSecondary";
			}
		}
		return new ZOrderByInfo(messageKey, iconKey);
	}

	/**
	 * With replace, choosing ID or FULL_ID drops all other entries. Choosing another column that
	 * is already primary toggles it; choosing one further back moves it to the front with its
	 * default direction. Without replace, an existing entry just toggles in place. Example: [DATE
	 * desc, ID desc], replace on ID gives [ID] in its default direction.
	 */
	public void setOrToggleOrderByForColumn(final JobListColumn column, final boolean replace, final HttpSession session) {
		final int entryIdx = indexOf(column);
		if (entryIdx == -1) {
			// A new column becomes the primary key; only ID or FULL_ID clear the others, and any
			// other column keeps the existing entries as tie-breakers.
			if (replace && ((column == JobListColumn.FULL_ID) || (column == JobListColumn.ID))) {
				mEntries.clear();
			}
			mEntries.addFirst(new JobListOrderByEntry(column, column.mDefaultSortAscending));
		} else {
			final JobListOrderByEntry info = mEntries.get(entryIdx);
			if (replace) {
				if ((column == JobListColumn.FULL_ID) || (column == JobListColumn.ID)) {
					mEntries.clear();
				}
				if (entryIdx == 0) {
					info.toggleAscending();
					if ((column == JobListColumn.FULL_ID) || (column == JobListColumn.ID)) {
						// The clear above removed info, so it must be added back as the only
						// entry.
						mEntries.addFirst(info);
					}
				} else {
					mEntries.remove(info);
					mEntries.addFirst(new JobListOrderByEntry(column, column.mDefaultSortAscending));
				}
			} else {
				info.toggleAscending();
			}
		}

		// Store in preferences
		PreferencesUser
				.getFromSession(session)
				.putDefaultEntry(PreferencesUser.Key.DISPLAY__JOB_LIST_ORDER_BY, mEntries);
	}

	public static boolean isUserPreferenceShowFullJobID(final HttpSession session) {
		Boolean showFullJobIDs = (Boolean)
				PreferencesUser
				.getFromSession(session)
				.getDefaultEntry(PreferencesUser.Key.DISPLAY__SHOW_ID_PREFIX_IN_JOB_LISTS);
		// A missing preference counts as false.
		return (showFullJobIDs != null) && showFullJobIDs.booleanValue();
	}

}
