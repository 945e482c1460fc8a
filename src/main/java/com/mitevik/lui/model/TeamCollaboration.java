package com.mitevik.lui.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.EnumMap;
import java.util.Vector;

/**
 * Collaboration with other team members of the mailjob.
 */
public class TeamCollaboration
{
  private User mUser;
  /**
   * Holds an entry for every role from construction on.
   */
  private EnumMap<Role, State> mStates;
  private boolean mViewAllInScopeAllowed;


  /**
   * Details about a collaboration role.
   */
  public enum Role
  {
    JOB_EDITOR(UserRightType.ROLE_JOB_EDITOR),
    ADDRESSOR(UserRightType.ROLE_ADDRESSOR),
    AUTHOR(UserRightType.ROLE_AUTHOR),
    TRACKER(UserRightType.ROLE_TRACKER),
    SCHEDULER(UserRightType.ROLE_SCHEDULER),
    TEST_SENDER(UserRightType.ROLE_TEST_SENDER),
    SEND_AUTHORIZER(UserRightType.ROLE_SEND_AUTHORIZER),
    VIEW_JOB(UserRightType.VIEW_JOB);

    public final UserRightType mRight;


    /**
     * New collaboration role
     *
     * @param right User right belonging to the role.
     */
    Role(final UserRightType right)
    {
      mRight = right;
    }
  }


  /**
   * Collaboration roles state, when set in a multiselect in a group.
   */
  public enum State
  {
    KEEP,         //Do not change
    YES,          //Grant rights
    NO,           //Revoke rights
    YES_DISABLED
  }


  /**
   * Constructor.
   *
   * @param user User of the collaboration.
   */
  private TeamCollaboration(final User user)
  {
    mUser = user;
    // Read once here, so later changes to the user's rights are not reflected.
    mViewAllInScopeAllowed = mUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);

    // Every role starts as KEEP. A role added to the enum must also be added here. Otherwise
    // getState returns null for it and isKeepAllRights reports false.
    mStates = new EnumMap<TeamCollaboration.Role, State>(Role.class);
    mStates.put(Role.JOB_EDITOR, State.KEEP);
    mStates.put(Role.ADDRESSOR, State.KEEP);
    mStates.put(Role.AUTHOR, State.KEEP);
    mStates.put(Role.TRACKER, State.KEEP);
    mStates.put(Role.SCHEDULER, State.KEEP);
    mStates.put(Role.TEST_SENDER, State.KEEP);
    mStates.put(Role.SEND_AUTHORIZER, State.KEEP);
    mStates.put(Role.VIEW_JOB, State.KEEP);
  }


  public String getUsername()
  {
    return mUser.getmUserName();
  }


  public int getUserSeqNo()
  {
    return mUser.getmRef();
  }


  /**
   * Query the collaboration state of specific role.
   *
   * @param role Role to be queried.
   *
   * @return State of collaboration toward the specific role.
   */
  public State getState(final Role role)
  {
    return mStates.get(role);
  }


  /**
   * Set the collaboration state toward a specific role.
   *
   * @param state State of the collaboration toward a specific role.
   * @param role Role to be set.
   *
   * @return <code>true</code> if the state has changed, <code>false</code> otherwise.
   */
  public boolean setState(final Role role, final State state)
  {
    // EnumMap.put returns the previous state, so setting the state already held returns false.
    return (state != mStates.put(role, state));
  }


  /**
   * State if the user has the right to view all in scope.
   *
   * @return <code>true</code> if the all-in-scope view is allowed.
   */
  public boolean isViewAllInScopeAllowed()
  {
    return mViewAllInScopeAllowed;
  }


  /**
   * Retrieve all users in a given scope as collaboration objects.
   *
   * @param scope Cache scope.
   * @param excludedSeqNo The USERSEQNO to exclude.
   *
   * @return Vector of collaboration objects of all available users.
   *
   * @throws ZXObjectStoreException if it happened.
   * @throws ZXRemoteException if it happened.
   */
  public static Vector<TeamCollaboration> initStates(final CacheScope scope, final int excludedSeqNo)
    throws ZXObjectStoreException, ZXRemoteException
  {
    // Accounts come from the group for the given scope.
    final Vector<UserAccount> accounts = LUIMain.getAccountValidator().getAccountsInGroup(scope);
    final Vector<TeamCollaboration> init = new Vector<TeamCollaboration>();

    //Iterate all members
    for (final UserAccount account : accounts)
    {
      // The excluded user, and users not found in the user cache, get no entry.
      if (account.getmSeqNo() != excludedSeqNo)
      {
        final User user = LUIMain.getUserCache().getUser(account.getmSeqNo());
        if (user != null)
        init.add(new TeamCollaboration(user));
      }
    }
    return init;
  }


  /**
   * Check if all states of the collaboration are "KEEP".
   *
   * @return <code>true</code> if all states of the collaboration are "KEEP" and
   *         <code>false</code> otherwise.
   */
  public boolean isKeepAllRights()
  {
    for (final Role role : Role.values())
    {
      if (mStates.get(role) != State.KEEP)
      {
        return false;
      }
    }
    return true;
  }
}
