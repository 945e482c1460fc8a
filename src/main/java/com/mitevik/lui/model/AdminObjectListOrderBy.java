/*
 * A multi-column sort order for admin object lists, kept in the HTTP session. mEntries holds one
 * entry per column, and the first entry is the primary sort. get() lazily stores a default of
 * owner, folder, name (all ascending). Header clicks go through setOrToggleOrderByForColumn.
 * getComparator chains caller-supplied per-column comparators in list order. getOrderByInfo and
 * getDisplayInfo turn the same list into header images and a readable summary.
 */
package com.mitevik.lui.model;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.function.Function;

import javax.servlet.http.HttpSession;

public class AdminObjectListOrderBy {

	private static final String SESSION_KEY = 
			AdminObjectListOrderBy.class.getSimpleName() + ".sessionKey";
	
	/**
	 * Final tie-breaker in getComparator: sequence number ascending, applied when every listed
	 * column compares equal.
	 */
	private static final AdminObjectListOrderByEntry NOT_SORTED =
			new AdminObjectListOrderByEntry(AdminObjectListColumn.SEQ_NO, true);
	
	public enum AdminObjectListColumn {
		
		FOLDER (true, "adminObjectList.msg.tableHeaderFolder"),
		NAME (true, "adminObjectList.msg.tableHeaderName"),
		OWNER (true, "adminObjectList.msg.tableHeaderOwner"),
		/**
		 * SEQ_NO has no header key, so it has no display text.
		 */
		SEQ_NO (true, null);
		
		/**
		 * Direction given to a column when it is added to the order or moved to the front.
		 */
		private boolean mDefaultSortAscending;
		public final String mColumnHeaderKey;
		
		private AdminObjectListColumn(
				final boolean defaultSortAscending,
				final String columnHeaderKey) {
			
			mDefaultSortAscending = defaultSortAscending;
			mColumnHeaderKey = columnHeaderKey;
		}
	}
	
	public static class AdminObjectListOrderByEntry {
		
		public final AdminObjectListColumn mAdminObjectListColumn;
		private boolean mAscending;
		
		public AdminObjectListOrderByEntry(
				final AdminObjectListColumn adminObjectListColumn, 
				final boolean ascending) {
			
			mAdminObjectListColumn = adminObjectListColumn;
			mAscending = ascending;
		}
		
		public boolean isAscending() {
			return mAscending;
		}
		
		/**
		 * Equality and hashing use only the column and ignore direction. An ascending and a
		 * descending entry for the same column are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof AdminObjectListOrderByEntry)) return false;
			return mAdminObjectListColumn == ((AdminObjectListOrderByEntry)obj).mAdminObjectListColumn;
		}
		
		@Override
		public int hashCode() {
			return mAdminObjectListColumn.hashCode();
		}
	}
		
	/**
	 * List order is sort priority: index 0 is the primary column.
	 */
	private LinkedList<AdminObjectListOrderByEntry> mEntries = new LinkedList<AdminObjectListOrderByEntry>();
	
	public AdminObjectListOrderBy(final AdminObjectListColumn col, final boolean asc) {
		
		mEntries.add(new AdminObjectListOrderByEntry(col, asc));
	}
	
	/**
	 * Builds new entry objects, so flipping a direction in the copy leaves the source unchanged.
	 */
	private AdminObjectListOrderBy(final AdminObjectListOrderBy copyFromThis) {
		
		for(final AdminObjectListOrderByEntry entry : copyFromThis.mEntries) {
			mEntries.add(new AdminObjectListOrderByEntry(entry.mAdminObjectListColumn, entry.mAscending));
		}
	}
	
	@Override
	protected Object clone() {
		return new AdminObjectListOrderBy(this);
	}
	
	/**
	 * Returns the instance stored in the session, creating and storing the default order the first
	 * time. Changes made to the returned object persist for the session.
	 */
	public static AdminObjectListOrderBy get(final HttpSession session) {

		AdminObjectListOrderBy rv = 
			(AdminObjectListOrderBy)session.getAttribute(SESSION_KEY);

		if (rv == null) {
			rv = new AdminObjectListOrderBy(
					AdminObjectListColumn.OWNER, true);
			
			rv.mEntries.add(new AdminObjectListOrderByEntry(
					AdminObjectListColumn.FOLDER, true));
			
			rv.mEntries.add(new AdminObjectListOrderByEntry(
					AdminObjectListColumn.NAME, true));
			
			session.setAttribute(SESSION_KEY, rv);
		}		
		return rv;
	}

	/**
	 * LinkedList.getFirst throws NoSuchElementException on an empty list, so this needs at least
	 * one entry (for example, not right after reset()).
	 */
	public AdminObjectListOrderByEntry getFirstOrderBy() {
		
		return mEntries.getFirst();
	}
	
	/**
	 * The provider is applied to each entry on every comparison. Example: with [OWNER, FOLDER,
	 * NAME], two rows with the same owner and folder are ordered by name; if the names also match,
	 * the sequence number decides.
	 */
	public <T extends Object> Comparator<T> getComparator(
			final Function<AdminObjectListOrderByEntry, Comparator<T>> comparatorProvider) {
		
		return (o1, o2) -> {
		
			for(final AdminObjectListOrderByEntry entry : mEntries) {
				
				final Comparator<T> comparator = comparatorProvider.apply(entry);
				final int compare = comparator.compare(o1, o2);
				
				if(compare != 0) return compare;
			}
			
			return comparatorProvider.apply(NOT_SORTED).compare(o1, o2);
		};
	}
	
	
	/**
	 * Linear scan by column; returns -1 when the column is not in the order.
	 */
	private int indexOf(final AdminObjectListColumn adminObjectListColumn) {
		
		for(int i = 0; i < mEntries.size(); i++) {
			if(mEntries.get(i).mAdminObjectListColumn == adminObjectListColumn) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the message key for the column's sort state and an arrow image key. The arrow is
	 * "Primary" when the column is first in the order and "Secondary" otherwise. An unsorted
	 * column gets a null arrow key.
	 */
	public ZOrderByInfo getOrderByInfo(final AdminObjectListColumn adminObjectListColumn) {
		
		final int index = indexOf(adminObjectListColumn);
		
		final AdminObjectListOrderByEntry entry = index == -1 ? null : mEntries.get(index);
		
		final String orderByImage;
		final String arrowImageKey;
		
		if (entry == null) {
			
			orderByImage = "filteredResultSetList.msg.notSorted";
			arrowImageKey = null;
			
		} else if (entry.isAscending() == false) {
			
			orderByImage = "filteredResultSetList.msg.sortedDescending";
			
			if (adminObjectListColumn == this.getFirstOrderBy().mAdminObjectListColumn) {
				arrowImageKey = "listHeaderSortArrowDownPrimary";
			} else {
				arrowImageKey = "listHeaderSortArrowDownSecondary";
			}
			
		} else {
			
			orderByImage = "filteredResultSetList.msg.sortedAscending";
			
			if (adminObjectListColumn == this.getFirstOrderBy().mAdminObjectListColumn) {
				arrowImageKey = "listHeaderSortArrowUpPrimary";
			} else {
				arrowImageKey = "listHeaderSortArrowUpSecondary";
			}
		}

		return new ZOrderByInfo(orderByImage, arrowImageKey);
	}
		
	/**
	 * After clearing, getComparator falls straight to the sequence-number tie-breaker.
	 */
	public void reset() {
		
		mEntries.clear();
	}
	
	/**
	 * A column that is not yet listed is inserted first with its default direction. A listed
	 * column without append flips in place. With append, a column that is already primary flips,
	 * while any other column moves to the front with its default direction. Example: [OWNER,
	 * FOLDER, NAME] plus NAME with append gives [NAME asc, OWNER, FOLDER].
	 */
	public void setOrToggleOrderByForColumn(
			final AdminObjectListColumn adminObjectListColumn, 
			final boolean append) {
		
		final int index = indexOf(adminObjectListColumn);
		
		if(index == -1) {
			
			mEntries.addFirst(new AdminObjectListOrderByEntry(
					adminObjectListColumn, adminObjectListColumn.mDefaultSortAscending));
			
		} else { // ==> exists in the sort order
			
			final AdminObjectListOrderByEntry entry = mEntries.get(index);
			
			if(append) {
				
				if(index == 0) {
					entry.mAscending = !entry.mAscending;
				} else {
					mEntries.remove(entry);
					mEntries.addFirst(new AdminObjectListOrderByEntry(
							adminObjectListColumn, adminObjectListColumn.mDefaultSortAscending));
				}
				
			} else {
				entry.mAscending = !entry.mAscending;
			}
		}
	}
	
	public boolean isEmpty() {
		
		return mEntries == null || mEntries.isEmpty();
	}
	
	/**
	 * Builds "<orderedBy label> A asc, B desc." with each column name in an emphasis span; the
	 * bundle texts are inserted as they are. With skipOwnerColumn, OWNER entries are left out. If
	 * only OWNER is listed, the result is the label followed by a period.
	 */
	public String getDisplayInfo(
			final ResourceBundle resourceBundle, 
			final boolean skipOwnerColumn) {
		
		if (isEmpty()) {
			
			return resourceBundle.getString("adminObjectList.msg.notOrdered");
		}
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(resourceBundle.getString("adminObjectList.msg.orderedBy")).append(' ');
		
		boolean first = true;
		
		for(final AdminObjectListOrderByEntry entry : mEntries) {
			
			if(skipOwnerColumn && entry.mAdminObjectListColumn == AdminObjectListColumn.OWNER) continue;
				
			if (!first) {
				sb.append(", ");
			}
			
			sb.append("<span class='emphasis'>");
			sb.append(resourceBundle.getString(entry.mAdminObjectListColumn.mColumnHeaderKey));
			sb.append("</span> ");
			sb.append(resourceBundle.getString(entry.isAscending() ? "adminObjectList.msg.ascending" : "adminObjectList.msg.descending"));
			
			first = false;
		}
		
		sb.append('.');
		
		return sb.toString();
	}
}
