/*
 * Holds one row of an admin object list: sequence number, folder path, name, and owner data taken
 * from a CacheScope when the row is built. The owner is stored both as raw reference and group
 * values, which getScope turns back into a scope, and as a display name used for sorting.
 * getComparator returns a column-specific comparator that reads the ascending flag of the given
 * order entry on every comparison.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.Comparator;

public class AdminObjectListEntry {
	
	public final String mSeqNo;
	public final String mFolderPath;
	public final String mName;
	public final Integer mOwnerRef;
	public final String mOwnerGroup;
	public final String mOwnerName;
	
	/**
	 * The constructor fixes the owner display name from the scope type: a User in group scope gets
	 * "group - user", a User otherwise just its name, NOBODY an empty string, and any other scope
	 * its group or single-user name.
	 */
	public AdminObjectListEntry(
			final String seqNo, 
			final String name,
			final String folderPath, 
			final CacheScope scope) {
		
		mSeqNo = seqNo;
		mFolderPath = folderPath;
		mName = name;
		mOwnerRef = scope.getmRef();
		mOwnerGroup = scope.getmGroup();
		
		if (scope instanceof User) {
			if (scope.isGroupScope()) {
				mOwnerName = ((User)scope).getmGroupName() + " - " + ((User)scope).getmName();
			} else {
				mOwnerName = ((User)scope).getmName();
			}
		} else if (scope == CacheScope.NOBODY) {
			mOwnerName = "";
		} else if (scope.isGroupScope()) {
			mOwnerName = scope.getGroupNameOfGroupScope();
		} else {
			mOwnerName = scope.getUserNameOfSingleUserScope();
		}
	}
	
	public AdminObjectListEntry(
			final String seqNo, 
			final String name,
			final TreeViewNodeContent content, 
			final TreeViewTree tree,
			final CacheScope scope) {
		
		// Derives the folder path from where the content sits in the tree, then delegates to the
		// path-based constructor.
		this(seqNo, name, TreeViewTree.getPathToNode(content, tree), scope);
	}
	
	/**
	 * Rebuilds a scope from the stored owner fields: both null gives NOBODY, only a reference
	 * gives a user scope, only a group gives a group scope, and both set means a user fetched from
	 * the user cache by reference.
	 */
	public CacheScope getScope() {
		if(mOwnerRef == null && mOwnerGroup == null) {
			return CacheScope.NOBODY;
		} else if(mOwnerGroup == null) {
			return new CacheScope(mOwnerRef);
		} else if(mOwnerRef == null) {
			return new CacheScope(mOwnerGroup);
		} else {
			return LUIMain.getUserCache().getUser(mOwnerRef);
		}
	}
	
	public static Comparator<AdminObjectListEntry> getComparator(final AdminObjectListOrderBy.AdminObjectListOrderByEntry orderByEntry) {
		
		switch (orderByEntry.mAdminObjectListColumn) {
		
		case FOLDER:
			return (o1, o2) -> {
				
				int compare;
				
				// The root path "/ " sorts after every other folder when ascending and before them
				// when descending, and two root rows compare equal.
				if("/ ".equals(o1.mFolderPath) && !"/ ".equals(o2.mFolderPath)) {
					compare = 1;
				} else if(!"/ ".equals(o1.mFolderPath) && "/ ".equals(o2.mFolderPath)) {
					compare = -1;
				} else if("/ ".equals(o1.mFolderPath) && "/ ".equals(o2.mFolderPath)) {
					compare = 0;
				} else {
					compare = TreeViewTree.STRING_COMPARATOR.compare(o1.mFolderPath, o2.mFolderPath);
				}
				
				// Negating flips the order for descending; compare only ever holds -1, 0, 1 or a
				// string comparator result.
				return orderByEntry.isAscending() ? compare : -compare;
			};
		
		case NAME:
			return (o1, o2) -> {
				
				return orderByEntry.isAscending() ? 
						TreeViewTree.STRING_COMPARATOR.compare(o1.mName, o2.mName) :
						TreeViewTree.STRING_COMPARATOR.compare(o2.mName, o1.mName);
			};
		
		case OWNER:
			return (o1, o2) -> {

				final boolean o1HasNoOwner = o1.mOwnerRef == null && o1.mOwnerGroup == null;
				final boolean o2HasNoOwner = o2.mOwnerRef == null && o2.mOwnerGroup == null;
				
				// Unowned rows come first when ascending and last when descending.
				if (o1HasNoOwner) {
					
					if (orderByEntry.isAscending()) {
						return o2HasNoOwner ? 0 : -1;
					} else {
						return o2HasNoOwner ? 0 : 1;
					}
				}
				
				if (o2HasNoOwner) {
					return orderByEntry.isAscending() ? 1 : -1;
				}
				
				// Group-owned rows come before single-user rows when ascending; only rows of the
				// same kind fall through to the group and name checks.
				final boolean o1HasGroupOwner = o1.mOwnerGroup != null;
				
				final int booleanCompare = 
						compareBooleans(orderByEntry, o1HasGroupOwner, o2.mOwnerGroup != null);
						
				if(booleanCompare != 0) {
					return booleanCompare;
				}
				
				if(o1HasGroupOwner) { // ==> o2 HasGroupOwner as well
					
					final int compareTo = o1.mOwnerGroup.compareTo(o2.mOwnerGroup);
					if(compareTo != 0) {
						return orderByEntry.isAscending() ? compareTo : -compareTo;
					}
				}
				
				// Final tie-break on the display name, so two users in the same group are ordered
				// by the "group - user" string.
				return o1.mOwnerName.compareTo(o2.mOwnerName) * (orderByEntry.isAscending() ? 1 : -1);
			};
		
		// Any column not handled above sorts by sequence number as a string, so "10" sorts before
		// "9".
		default: // SEQ_NO
			return (o1, o2) ->  
				orderByEntry.isAscending() ? o1.mSeqNo.compareTo(o2.mSeqNo) : o2.mSeqNo.compareTo(o1.mSeqNo);
		}		
	}
	
	/**
	 * Returns 0 for equal flags; otherwise true sorts first when ascending, e.g. (true, false)
	 * gives -1 ascending and 1 descending.
	 */
	private static int compareBooleans(final AdminObjectListOrderBy.AdminObjectListOrderByEntry orderByEntry, final boolean b1, final boolean b2) {
		
		if(b1 == b2) return 0;
		
		if(orderByEntry.isAscending()) {
			return b1 ? -1 : 1;
		} else {
			return b1 ? 1 : -1;
		}
	}
}
