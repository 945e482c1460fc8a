/*
 * Builds the Struts form for changing a job's owner and keeps it in the session under NAME. A
 * static prepare method takes either the job list or the A/B split job from the session and
 * constructs the form. Construction scans the user cache for the user holding rights on each job
 * and records that user's reference and encoded key. When the selected jobs disagree, or the user
 * found is not the creator, the form falls back to the "-1" key and a null reference.
 * getUserKeyFromAccount and getAccountFromUserKey pack and unpack an account as one
 * length-prefixed string.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class ChangeJobOwnerForm extends ActionForm {

    public static final String NAME = "changeJobOwnerForm";

    /**
     * Immutable record of the user found holding rights on one job; mIsOwner is true only when
     * that user has the creator role.
     */
    private static class ZJobCollaboratorInfo {

        public final Integer mUserRef;
        public final String mGroup;
        public final String mUserName;
        public final String mGroupName;
        public final boolean mDisabledScope;
        public final boolean mIsOwner;

        private ZJobCollaboratorInfo(Integer userRef, String group, String userName, String groupName, boolean disabledScope, boolean isOwner) {
            mUserRef = userRef;
            mGroup = group;
            mUserName = userName;
            mGroupName = groupName;
            mDisabledScope = disabledScope;
            mIsOwner = isOwner;
        }
    }

    /**
     * Null whenever no single owner was determined; isOwnerDeleted and the name and group getters
     * depend on that.
     */
    private Integer mUserRef;
    private String mUserKey;
    /**
     * Starts equal to mUserKey and is replaced through its setter when the submitted form is
     * populated, so comparing the two tells whether the submitted key differs from the initial
     * one.
     */
    private String mNewUserKey;
    private boolean mChangeOwnerOfABSplitJob;
    private boolean mVisibleToDisabledScope; // this is a read-only property

    /**
     * With one job selected only the first ID is read. With several, the first job's collaborator
     * survives only while every later job yields one with an equal user reference. A null
     * collaborator or any mismatch ends the loop with null, which becomes the unspecified state;
     * for example, refs 5, 5, 7 give null at the third job.
     */
    private ChangeJobOwnerForm(JobList jobList) throws ZXObjectStoreException {
        ZJobCollaboratorInfo jci = null;
        Iterator selectedJobIDs = jobList.getSelectedJobs().iterator();
        if (jobList.isSingleJobSelected()) {
            String jobID1 = (String)selectedJobIDs.next();
            jci = findJobCollaborator(jobID1);
        } else {
            boolean first = true;
            while (selectedJobIDs.hasNext()) {
                String jobID = (String)selectedJobIDs.next();
                ZJobCollaboratorInfo ajci = findJobCollaborator(jobID);
                if (first) { // first job in iteration
                    jci = ajci;
                    first = false;
                } else if (ajci == null || jci == null || !Util.areObjectsEqual(ajci.mUserRef, jci.mUserRef)) { // different job collaborator: show 'unspecified' in page
                    jci = null;
                    break;
                }
            }
        }
        prepareForJobCollaborator(jci);
        mChangeOwnerOfABSplitJob = false;
    }

    private ChangeJobOwnerForm(ABSplitJob abJob) throws ZXObjectStoreException {
        prepareForJobCollaborator(findJobCollaborator(abJob.getFirstVariantJob().getmID()));
        mChangeOwnerOfABSplitJob = true;
    }

    public boolean isChangeOwnerOfABSplitJob() {
        return mChangeOwnerOfABSplitJob;
    }

    /**
     * Removing and then re-adding replaces any form left from an earlier visit with one built from
     * the current session state.
     */
    public static void prepareSessionForABSplitJob(HttpSession session) throws InvalidUsageException, ZXObjectStoreException {
        session.removeAttribute(NAME);
        session.setAttribute(NAME, new ChangeJobOwnerForm((ABSplitJob)LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY)));
    }

    public static void prepareSessionForJobList(HttpSession session) throws InvalidUsageException, ZXObjectStoreException {
        session.removeAttribute(NAME);
        session.setAttribute(NAME, new ChangeJobOwnerForm((JobList)LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY)));
    }

    /**
     * A collaborator without the creator role still passes on its disabled-scope flag, but the
     * reference stays null and both keys stay "-1", so isOwnerDeleted is true and the name getters
     * give "-".
     */
    private void prepareForJobCollaborator(ZJobCollaboratorInfo jci) {
        if (jci != null && jci.mIsOwner) {
            mUserRef = jci.mUserRef;
            mUserKey = getUserKeyFromAccount(jci.mUserRef, jci.mUserName, jci.mGroup, jci.mGroupName);
            mNewUserKey = mUserKey;
            mVisibleToDisabledScope = jci.mDisabledScope;
        } else {
            mUserRef = null;
            mUserKey = "-1"; // unspecified
            mNewUserKey = "-1"; // unspecified
            mVisibleToDisabledScope = (jci != null && jci.mDisabledScope);
        }
    }

    /**
     * Returns at the first user, in cache iteration order, whose rights for the job are non-null,
     * so the result depends on that order. Null users are skipped, and a null result means no user
     * holds rights on the job.
     */
    private ZJobCollaboratorInfo findJobCollaborator(String jobID) throws ZXObjectStoreException {
        for (UserCache.UserIterator ui = LUIMain.getUserCache().getUsers(); ui.hasNext();) {
            User user = ui.next();
            if (user != null) {
                UserRightType rights = user.getRightsForJob(jobID);
                if (User.checkRights(UserRightType.ROLE_CREATOR, rights)) {
                    return new ZJobCollaboratorInfo(user.getmRef(), user.getmGroup(), user.getmName(), user.getmGroupName(), user.isScopeDisabled(), true);
                } else if (rights != null) {
                    return new ZJobCollaboratorInfo(user.getmRef(), user.getmGroup(), user.getmName(), user.getmGroupName(), user.isScopeDisabled(), false);
                }
            }
        }
        return null;
    }

    public boolean ismVisibleToDisabledScope() {
        return mVisibleToDisabledScope;
    }

    public boolean isOwnerDeleted() {
        return mUserRef == null;
    }

    /**
     * Looks the user up in the cache on every call, so the value follows the cache rather than
     * what was captured at construction.
     */
    public String getmUsername() {
        return (mUserRef != null)
               ? LUIMain.getUserCache().getUser(mUserRef).getmName()
               : "-"; // unspecified
    }

    public String getmGroup() {
        return (mUserRef != null)
               ? LUIMain.getUserCache().getUser(mUserRef).getmGroup()
               : "-"; // unspecified
    }

    public String getmGroupName() {
        return (mUserRef != null)
               ? LUIMain.getUserCache().getUser(mUserRef).getmGroupName()
               : "-"; // unspecified
    }

    public Integer getmUserRef() {
        return mUserRef;
    }

    public String getmUserKey() {
        return mUserKey;
    }

    public String getmNewUserKey() {
        return mNewUserKey;
    }

    public void setmNewUserKey(String newUserKey) {
        mNewUserKey = newUserKey;

    }

    /**
     * Layout: three underscore-separated lengths (reference digits, encoded name, encoded group or
     * 0), an underscore, then the reference, the encoded name and, with a group, the encoded group
     * and group name; the group name takes the rest. For example, reference 42 with a
     * three-character encoded name and no group gives "2_3_0_42" followed by that name. userRef
     * must be non-null.
     */
    public static String getUserKeyFromAccount(Integer userRef, String userName, String group, String groupName) {
        StringBuilder sb = new StringBuilder();
        String encodedUserName = Util.encodeURLString(userName);
        String userRefAsString = userRef.toString();
        sb.append(userRefAsString.length()).append('_').append(encodedUserName.length()).append('_').append((group != null) ? Util.encodeURLString(group).length() : 0).append('_').append(userRefAsString).append(encodedUserName);
        if (group != null) {
            sb.append(Util.encodeURLString(group)).append(Util.encodeURLString(groupName));
        }
        return sb.toString();
    }

    /**
     * Reverses getUserKeyFromAccount into {reference, name, group, group name}, with offsets
     * counted past the third underscore, and leaves entries 2 and 3 null when the group length is
     * 0. A null or empty key returns null. So does one whose lengths are not numbers or run past
     * the end: "-1" has no underscore, so substring(0, -1) throws and null is returned.
     */
    public static Object[] getAccountFromUserKey(String userKey) {
        if (userKey != null && !userKey.isEmpty()) {
            try {
                int a = userKey.indexOf('_');
                int lenUserRef = Integer.parseInt(userKey.substring(0, a));
                int b = userKey.indexOf('_', a + 1);
                int lenUserName = Integer.parseInt(userKey.substring(a + 1, b));
                int c = userKey.indexOf('_', b + 1);
                int lenGroup = Integer.parseInt(userKey.substring(b + 1, c));

                Object[] account = new Object[4];
                account[0] = Integer.valueOf(userKey.substring(c + 1, c + 1 + lenUserRef));
                account[1] = Util.decodeURLString(userKey.substring(c + 1 + lenUserRef, c + 1 + lenUserRef + lenUserName));
                if (lenGroup > 0) {
                    account[2] = Util.decodeURLString(userKey.substring(c + 1 + lenUserRef + lenUserName, c + 1 + lenUserRef + lenUserName + lenGroup));
                    account[3] = Util.decodeURLString(userKey.substring(c + 1 + lenUserRef + lenUserName + lenGroup));
                }
                return account;
            } catch (NumberFormatException nfe) {
                // ignore
            } catch (IndexOutOfBoundsException ioobe) {
                // ignore
            }
        }
        return null;
    }
}
