/*
 * Holds the user groups chosen for one list authorization. Its changed state combines the list's
 * own flag with each member's flag. Adding or removing through the overridden methods marks every
 * member changed as well.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.PetrifiableVector;

/**
 * Vector of selected user groups.
 */

public class ListservUserGroupList extends PetrifiableVector<ListservUserGroup> {
	
	static final long serialVersionUID = 2953676825078980188L;
	
	private boolean mChanged;
	
	public ListservUserGroupList() {
		super(ListservUserGroup.class);
	}
	
	public boolean isChanged() {
		// True if any member was changed, even when the list's own flag is false.
		for(ListservUserGroup group: this){
			if(group.ismChanged()){
				return true;
			}
		}
		return mChanged;
	}
	
	/**
	 * Pushes the flag down to every member, so clearing it resets them all. add and remove call it
	 * with true.
	 */
	public void setChanged(boolean pChanged) {
		mChanged = pChanged;
		for(ListservUserGroup group: this){
			group.setmChanged(pChanged);
		}
	}
	
	public boolean add (ListservUserGroup pUserGroup) {
		boolean locReturn = super.add(pUserGroup);
		setChanged(true);
		return locReturn;
	}
	
	public ListservUserGroup remove (int pIndex) {
		ListservUserGroup locReturn = super.remove(pIndex);
		setChanged(true);
		return locReturn;
	}

	/**
	 * Compares roles by identity; when assertions are enabled, a role needing a name is rejected.
	 */
	public boolean isRoleListed (ListservUserRole pRole) {
		assert !pRole.mFurtherInfoNeeded: "Illegal access level";
		for (ListservUserGroup group: this) {
			if (group.getmUserRole() == pRole) return true;
		}
		return false;
	}

	/**
	 * Looks for an entry equal to pGroup, skipping the entry at pIgnoredIndex, for example the one
	 * being edited. An out-of-range index skips nothing. Because skipping works by equality, any
	 * entry equal to the ignored one is skipped too.
	 */
	public boolean contains (ListservUserGroup pGroup, int pIgnoredIndex) {
		ListservUserGroup locIgnoredGroup = null;
		if (pIgnoredIndex > -1 && pIgnoredIndex < size()) {
			locIgnoredGroup = get(pIgnoredIndex);
		}
		for (ListservUserGroup group: this) {
			if (locIgnoredGroup == null) {
				if (pGroup.equals(group)) return true;
			} else {
				if (pGroup.equals(group) && !locIgnoredGroup.equals(group)) return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty list, or a single ANYONE, SUBSCRIBERS or OWNERS group, counts as simple. Any other
	 * single group, or two or more groups, counts as advanced.
	 */
	public boolean isAdvanced () {
		return size() > 1 || size() == 1 &&
			get(0).getmUserRole() != ListservUserRole.ANYONE &&
			get(0).getmUserRole() != ListservUserRole.SUBSCRIBERS &&
			get(0).getmUserRole() != ListservUserRole.OWNERS;
	}
}
