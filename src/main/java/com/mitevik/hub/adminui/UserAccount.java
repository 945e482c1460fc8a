/*
 * Holds one account's user name, group, password digest, identity number, notification address,
 * password expiration and admin-override flag, copied from a User or given directly. Every
 * constructor ends in the nine-argument private one, and only the group can change after
 * construction. Equality and hashing use just the sequence number. Ordering goes through
 * UsernameGroupnameComparator, which reads the user and group names through the provider
 * interface.
 */
package com.mitevik.hub.adminui;

import java.io.Serializable;

/**
 * A user account with its name, group, password digest and notification
 * address.
 */
public class UserAccount
implements
  Serializable,
  Comparable<UserAccount>,
  UsernameGroupnameComparator.UsernameAndGroupnameProvider
{
  /**
   * The sole key for equals and hashCode, so two instances with the same number are equal even
   * when their other fields differ.
   */
  private final int mSeqNo;

  private final String mUserName;
  /**
   * The only mutable field, changed through setmGroup; toString uses it only to decide whether to
   * print the group's full name.
   */
  private String mGroup;
  private final String mGroupName;
  private final String mPasswordDigest;
  private int mIdentitySeqNo = -1;
  private final String mNotificationAddress;
  /**
   * Holds -1L for accounts built through the seven-argument constructor, since only a User
   * supplies an expiration.
   */
  private final long mPasswordExpiration;
  /**
   * Null unless the account was copied from a User.
   */
  private final Boolean mAdminOverrideLoginEnabled;

  private UserAccount(
    int accountSeqNo,
    String accountUsername,
    String groupName,
    String groupFullname,
    String accountPasswordDigest,
    int accountIdentitySeqNo,
    String accountNotificationAddress
  )
  {
    // Fills in -1L for the password expiration and null for the admin override flag.
    this(
      accountSeqNo,
      accountUsername,
      groupName,
      groupFullname,
      accountPasswordDigest,
      -1L,
      accountIdentitySeqNo,
      accountNotificationAddress,
      null
    );
  }

  private UserAccount(
    int accountSeqNo,
    String accountUsername,
    String groupName,
    String groupFullname,
    String accountPasswordDigest,
    long accountPasswordExpiration,
    int accountIdentitySeqNo,
    String accountNotificationAddress,
    Boolean adminOverrideLoginEnabled
  ) {
    mSeqNo = accountSeqNo;
    mUserName = accountUsername;
    mGroup = groupName;
    mGroupName = groupFullname;
    mPasswordDigest = accountPasswordDigest;
    mPasswordExpiration = accountPasswordExpiration;
    mIdentitySeqNo = accountIdentitySeqNo;
    mNotificationAddress = accountNotificationAddress;
    mAdminOverrideLoginEnabled = adminOverrideLoginEnabled;
  }

  public UserAccount(
    User user
  ) {
    this(
      user.getmSeqNo(),
      user.getmUserName(),
      user.getmGroup(),
      user.getmGroupName(),
      user.getmPasswordDigest(),
      user.getPasswordExpirationDate(),
      user.getmIdentitySeqNo(),
      user.getmNotificationAddresses(),
      user.getmAdminOverrideLoginEnabled()
    );
  }

  public UserAccount(
    int seqNo,
    String accountUsername,
    String groupName,
    String groupFullname,
    String passwordDigest
  ) {
    // Passes -1 as the identity sequence number and null as the notification address.
    this(
      seqNo,
      accountUsername,
      groupName,
      groupFullname,
      passwordDigest,
      -1,
      null
    );
  }

  public int getmSeqNo() {
    return mSeqNo;
  }

  public int getmIdentitySeqNo() {
    return mIdentitySeqNo;
  }

  @Override()
  public String getmUserName() {
    return mUserName;
  }

  public String getmGroup() {
    return mGroup;
  }

  public void setmGroup(String group) {
    mGroup = group;
  }

  @Override()
  public String getmGroupName() {
    return mGroupName;
  }

  public String getmPasswordDigest() {
    return mPasswordDigest;
  }

  public long getPasswordExpiration() {
    return mPasswordExpiration;
  }

  public String getNotificationAddress() {
    return mNotificationAddress;
  }

  public Boolean getAdminOverrideLoginEnabled() {
    return mAdminOverrideLoginEnabled;
  }

  /**
   * Compares accounts by user name and group name.
   */
  @Override()
  public int compareTo(
    UserAccount otherUser
  )
  {
    // Orders by user name and group name, not by sequence number, so two accounts can sort as
    // equal here while equals reports them different.
    return UsernameGroupnameComparator.compare(this, otherUser);
  }

  @Override()
  public boolean equals(
    Object other
  )
  {
    if(other instanceof UserAccount) {
      UserAccount otherAccount = (UserAccount) other;
      return mSeqNo == otherAccount.mSeqNo;
    }

    return false;
  }

  @Override()
  public int hashCode()
  {
    return mSeqNo;
  }

  @Override()
  public String toString()
  {
    // With no group the output is, for example, User 'bob'/7; with a group it prints the full
    // group name from mGroupName, not the short mGroup value.
    if(mGroup == null) {
      return "User '" + mUserName + "'/" + mSeqNo;
    }

    return
      "User '" + mUserName + "'/'" + mGroupName + "'/" + mSeqNo
    ;
  }

  private static final long serialVersionUID = 3023391947275876909L;
}
