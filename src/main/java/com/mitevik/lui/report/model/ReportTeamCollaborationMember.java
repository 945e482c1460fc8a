/*
 * Represents one user as a team member of a report, with two role flags (execute and edit) taken
 * from the user's rights. It also records whether the user may view everything in scope.
 * getCombinedRoles folds the enabled roles back into a UserRightType bit mask, and members sort by
 * name.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.CollaborationMember;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

public class ReportTeamCollaborationMember implements Comparable<ReportTeamCollaborationMember>, CollaborationMember {
    /**
     * Positions in mRoles. INDEX_COUNT is the array length and the exclusive upper bound that
     * enableRole and isRoleEnabled check.
     */
    public static final int EXECUTING_INDEX = 0;
    public static final int EDITING_INDEX = EXECUTING_INDEX + 1;
    public static final int INDEX_COUNT = EDITING_INDEX + 1;

	private String mName;
    /**
     * this is the ID that is used/needed in code.
     */
    private Integer mRef;

	/**
     * Array for managing roles<br>
     */
    private boolean[] mRoles;
	/**
	 * True if allowed to view everything in scope.
	 */
	private boolean mViewAllInScopeAllowed;


	/**
	 * With null rights, both roles start disabled.
	 */
	public ReportTeamCollaborationMember(User aUser) {
        this(aUser, (UserRightType)null);
    }

	/**
	 * Uses the rights the user holds for the given report to preset the roles.
	 */
	public ReportTeamCollaborationMember(User aUser, Integer aReportID) {
        this(aUser, aUser.getRightsForReport(aReportID));
    }

	public ReportTeamCollaborationMember(User aUser, UserRightType aMemberRights) {
        mName = aUser.getmName();
        mRef = aUser.getmRef();
        mRoles = new boolean[INDEX_COUNT];
        // A new boolean array is all false, so null rights leave both roles off.
        if (aMemberRights != null){
            mRoles[EXECUTING_INDEX] = User.checkRights(UserRightType.EXECUTE_REPORT, aMemberRights);
            mRoles[EDITING_INDEX] = User.checkRights(UserRightType.EDIT_REPORT, aMemberRights);
        }
        // Unlike the roles, this flag comes from the user's own rights and does not depend on
        // aMemberRights.
        mViewAllInScopeAllowed = aUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
    }
	
	@Override
	public Integer getmRef() {
		return mRef; 
	}
	
	public String getmName() {
		return mName;
	}

    /**
     * An index outside 0 to INDEX_COUNT-1 throws ArrayIndexOutOfBoundsException and leaves the
     * roles unchanged.
     */
    public void enableRole(int inRole, boolean inEnable){
        if (inRole >= 0 && inRole < INDEX_COUNT){
            mRoles[inRole] = inEnable;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public boolean isRoleEnabled(int inRole){
        if (inRole >= 0 && inRole < INDEX_COUNT){
            return mRoles[inRole];
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * @return the logical or of the rights (EXECUTE, EDIT) of all enabled roles.
     */
    @Override
    public int getCombinedRoles(){
        // Example: with both roles on, the result is EXECUTE_REPORT.mValue | EDIT_REPORT.mValue;
        // with only editing on, it is EDIT_REPORT.mValue; with neither, it is 0.
        int result = 0;
        if (mRoles[EXECUTING_INDEX]){
            result |= UserRightType.EXECUTE_REPORT.mValue;
        }
        if (mRoles[EDITING_INDEX]){
            result |= UserRightType.EDIT_REPORT.mValue;
        }
        return result;
    }

    /**
	 * return true if the member is allowed to view everything in scope.
	 */
	public boolean isViewAllInScopeAllowed() {
		return mViewAllInScopeAllowed;
	}

    @Override
    public int compareTo(@NotNull ReportTeamCollaborationMember aEntity) {
        // Orders members by name using String.compareTo, which is case-sensitive; mName must be
        // non-null.
        return mName.compareTo(aEntity.mName);
    }
}
