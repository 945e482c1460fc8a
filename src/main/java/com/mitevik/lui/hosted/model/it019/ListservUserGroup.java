/*
 * Pairs a user role with a name that only roles needing further information carry, and renders the
 * pair as a header value through the role. Setters throw PetrificationException once the group is
 * petrified, and set the transient changed flag only when the value actually differs. Cloning and
 * equality use only the role and the name.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.io.Serializable;

/**
 * Selected user group as part of one list authorization.
 */

public class ListservUserGroup 
	implements Petrifiable, Serializable {
	
	static final long serialVersionUID = 5311685320208307818L;
	
	private ListservUserRole mUserRole;
	private String mName; // used when user role demands more information
	/**
	 * Serialized, unlike mChanged, so a petrified group stays petrified after deserialization.
	 */
	private boolean mPetrified;
	private transient boolean mChanged;
	
	public boolean ismChanged(){
		return mChanged;
	}
	
	public void setmChanged(boolean pChanged) {
		mChanged = pChanged;
	}
	
	public ListservUserGroup (ListservUserRole pUserRole) {
		super();
		// The single-argument form is only for roles that need no name; this is checked only when
		// assertions are enabled.
		assert !pUserRole.mFurtherInfoNeeded: "Wrong user group, further info missing";
		mUserRole = pUserRole;
	}
	
	public ListservUserGroup (ListservUserRole pUserRole, String pName) {
		super();
		// Roles needing further information must use this form, which stores the name.
		assert pUserRole.mFurtherInfoNeeded: "Wrong user group, does not need further info";
		mUserRole = pUserRole;
		mName = pName;
	}
	
	/**
	 * Copies only the role and the name, so a clone of a petrified group is editable and starts
	 * unchanged.
	 */
	private ListservUserGroup (ListservUserGroup pGroup) {
		super();
		this.mUserRole = pGroup.mUserRole;
		this.mName = pGroup.mName;
	}

	public ListservUserRole getmUserRole() {
		return mUserRole;
	}

	public void setmUserRole(ListservUserRole pUserRole) {
		if (ismPetrified()) throw new PetrificationException();
		if (mUserRole != pUserRole) {
			setmChanged(true);
			mUserRole = pUserRole;
		}
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String pName) {
		if (ismPetrified()) throw new PetrificationException();
		if (!Util.areObjectsEqual(mName, pName)) {
			setmChanged(true);
			mName = pName;
		}
	}

	public boolean ismPetrified() {
		return mPetrified;
	}

	public void petrify() {
		this.mPetrified = true;
	}

	public Object clone () {
		return new ListservUserGroup(this);
	}
	
	public String getValueForHeader () {
		// The role decides how the name, which may be null, appears in the header.
		return mUserRole.getHeaderValue(mName);
	}

	public boolean equals (Object pObj) {

		if (pObj == this) return true;
		if (!(pObj instanceof ListservUserGroup)) return false;

		final ListservUserGroup locGroup = (ListservUserGroup)pObj;

		return Util.areObjectsEqual(mUserRole, locGroup.mUserRole) &&
				Util.areObjectsEqual(mName, locGroup.mName);
	}
}
