/*
 * Holds one user's name, reference and set of job roles, built from the user's rights either for a
 * named job or from a rights value the caller passes in. Each constructor tests every JobRole's
 * right against those rights with User.checkRights and puts the matches into an EnumSet. It also
 * records whether the user holds VIEW_ALL_IN_SCOPE. enableRole then adds or removes single roles,
 * and getCombinedRoles ORs the enabled roles' right values back into one int. Equality and
 * ordering look at the name only.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.EnumSet;

/**
 * Contains best roles configuration for team collaboration when
 * user's roles may be different for different jobs.
 */
public class TeamCollaborationMember implements Comparable<TeamCollaborationMember>, CollaborationMember {

    /**
     * Each role wraps the user right it is tested against when built, and whose mValue it adds to
     * getCombinedRoles.
     */
    public enum JobRole {
        JOB_EDITOR(UserRightType.ROLE_JOB_EDITOR),
        ADDRESSOR(UserRightType.ROLE_ADDRESSOR),
        AUTHOR(UserRightType.ROLE_AUTHOR),
        TRACKER(UserRightType.ROLE_TRACKER),
        SCHEDULER(UserRightType.ROLE_SCHEDULER),
        TEST_SENDER(UserRightType.ROLE_TEST_SENDER),
        SEND_AUTHORIZER(UserRightType.ROLE_SEND_AUTHORIZER),
        VIEWER(UserRightType.VIEW_JOB),
        VARIANT_MANAGER(UserRightType.MANAGE_VARIANTS);

        final private UserRightType mUserRightType;
        JobRole(UserRightType pUserRightType) {
            mUserRightType = pUserRightType;
        }
    }

    private String mName;
    private Integer mRef;
    private EnumSet<JobRole> mRoles;
    private boolean mViewAllInScopeAllowed;

    /**
     * Creates the team collaboration member and define his roles for the given job.
     * Roles are defined based on the restricted rights defined for the given job.
     */
    public TeamCollaborationMember(User pUser, String pJobName) {
        mName = pUser.getmName();
        mRef = pUser.getmRef();
        mRoles = EnumSet.noneOf(JobRole.class);
        // The rights come from the job named here, so the same user can end up with different
        // roles for different jobs.
        UserRightType rights = pUser.getRightsForJob(pJobName);
        for (JobRole role : JobRole.values()) {
            if (User.checkRights(role.mUserRightType, rights))
                mRoles.add(role);
        }
        mViewAllInScopeAllowed = pUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
    }

    /**
     * Creates the team collaboration member with the given roles.
     */
    public TeamCollaborationMember(User pUser, UserRightType pRoles) {
        mName = pUser.getmName();
        mRef = pUser.getmRef();
        mRoles = EnumSet.noneOf(JobRole.class);
        // A null rights value leaves the member with no roles at all.
        if (pRoles != null) {
            for (JobRole role : JobRole.values()) {
                if (User.checkRights(role.mUserRightType, pRoles)) {
                    mRoles.add(role);
                }
            }
        }
        mViewAllInScopeAllowed = pUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
    }

    @Override
    public Integer getmRef() {
        return mRef;
    }

    public String getmName() {
        return mName;
    }

    public boolean isViewAllInScopeAllowed(){
        return mViewAllInScopeAllowed;
    }

    /**
     * True adds the role and false removes it; since the roles are a set, repeating a call changes
     * nothing.
     */
    public void enableRole(JobRole pRole, boolean pF) {
        if (pF) {
            mRoles.add(pRole);
        } else {
            mRoles.remove(pRole);
        }
    }

    public boolean isRoleEnabled(JobRole pRole) {
        return mRoles.contains(pRole);
    }

    @Override
    public int getCombinedRoles() {
        // An empty role set gives 0; for example, two enabled roles whose rights had mValue 1 and
        // 4 would give 5.
        int result = 0;
        for (JobRole role : mRoles) {
            result |= role.mUserRightType.mValue;
        }
        return result;
    }

    /**
     * Only the name is compared, so two members with the same name but different roles are equal.
     */
    @Override
    public boolean equals(Object pObj) {
        return pObj instanceof TeamCollaborationMember &&
            mName.equals(((TeamCollaborationMember)pObj).mName);
    }

    @Override
    public int compareTo(@NotNull TeamCollaborationMember pMember) {
        // Orders by name alone, in line with equals, using String's case-sensitive lexicographic
        // order.
        return mName.compareTo(pMember.mName);
    }

}
