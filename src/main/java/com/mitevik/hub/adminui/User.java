/*
 * Holds one admin-UI user account (sequence number, lowercase user name, optional group id and
 * name, identity link, password digest and expiry) and saves it through the shared UserList from
 * RegistryHub. The validating beanToModel checks a UserDataForm against the list for stale edits,
 * group existence, name uniqueness, migration state and group-admin rights, and collects input
 * errors before copying anything. It then copies the bean into the fields with beanToModelStrict,
 * normalizes case, saves, and updates identity account lists and rights. Password changes go
 * through setPasswordDigest, which refuses while a migration is active. mLastChangeTime is
 * compared with the form's copy so that stale forms are rejected.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.actions2.MigrateScopesViewData;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.UserRightsFacade;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/**
  * Represents a single user in the user list. Objects of this class are
  * persisted through the {@link UserList} class
  * (see {@link UserList#saveUserToRegistry}).
  *
  * <p>For group users, {@link #getmGroup()} holds the group ID and
  * {@link #getmGroupName()} the group's name. A new group ID is obtained
  * through {@link UserList#getNewGroupId} when a user is saved with a newly
  * created group.</p>
  */
public class User extends ActionFormModelBase
   implements
      ExecutingUser,
      PasswordExpirationAwareUser,
      Comparable<User>,
      UsernameGroupnameComparator.UsernameAndGroupnameProvider,
      GroupIdSupplier
{
   // Persistence model.

   private int mSeqNo;
   /**
    * Group id; null for a group-less (local) user. Forms carry an empty string instead, which both
    * beanToModel methods turn into null.
    */
   private String mGroup;
   private String mGroupName;
   /**
    * Lowercased by the constructor and by the validating beanToModel, but not by setmUserName.
    */
   private String mUserName;

   /**
    * -1 means no linked identity; the validating beanToModel also falls back to -1 when the
    * identity has been deleted.
    */
   private int mIdentitySeqNo;

   // Last change time is managed by the non-Struts #beanToModel methods.
   private long mLastChangeTime = -1;
   /**
    * Set to null rather than an empty string when blank, if it is set through
    * setmOrganizationName.
    */
   private String mOrganizationName;
   private String mNotificationAddresses;

   /**
    * Null means no password; isAuthenticationSettingsIncomplete treats that as complete only when
    * LDAP authentication is enabled.
    */
   private String mPasswordDigest;
   /**
    * setOneTimePassword and clearPassword store an explicit -1 here; setPasswordDigest with a null
    * date takes the user list's default instead.
    */
   private long mPasswordExpirationDate;
   /**
    * Boxed, so it may hold null as well as true or false.
    */
   private Boolean mAdminOverrideLoginEnabled;

   /**
     * Session key under which the selected user is stored.
     */
   public static final String SESSION_KEY = User.class.toString();


   /**
    * -1 marks a user that has not been saved yet and has no identity. mLastChangeTime stays -1, so
    * any form timestamp passes the staleness check in beanToModel.
    */
   public User() {
      mSeqNo = -1;
      mIdentitySeqNo = -1;
   }

   /**
    * Group id, group name and user name are lowercased here; the password digest and organization
    * name are kept as given. A null user name is rejected.
    */
   public User(int pSeqNo,
        String pUserName,
        String pGroup,
        String pGroupName,
        String pOrganizationName,
        String pPasswordDigest,
        long pPasswordExpirationDate,
        int pIdentitySeqNo,
        String pNotificationAddresses,
        Boolean pAdminOverrideLoginEnabled)
   {
      if (pUserName == null) {
         throw new IllegalArgumentException("Username may not be null");
      }

      // Normalize upper/lower case (except password).
      mGroup = pGroup != null ? pGroup.toLowerCase() : null;
      mGroupName = pGroupName != null ? pGroupName.toLowerCase() : null;
      mUserName = pUserName.toLowerCase();

      mOrganizationName = pOrganizationName;
      mPasswordDigest = pPasswordDigest;
      mPasswordExpirationDate = pPasswordExpirationDate;
      mAdminOverrideLoginEnabled = pAdminOverrideLoginEnabled;
      mIdentitySeqNo = pIdentitySeqNo;
      mSeqNo = pSeqNo;
      mNotificationAddresses = pNotificationAddresses;

      // Stamping the construction time means a form carrying an older timestamp is rejected by
      // beanToModel as externally modified.
      mLastChangeTime = System.currentTimeMillis();
   }


   protected Logger getLogger() {
      return RegistryHub.sLogger;
   }


   public int getmSeqNo() {
      return mSeqNo;
   }

   public synchronized String getmGroup() {
      return mGroup;
   }

   public String getUniqueGroupId() {
      return mGroup;
   }

   /**
    * Group and user setters store values as given, without lowercasing them.
    */
   public synchronized void setmGroup(String pGroup) {
      mGroup = pGroup;
   }

   public synchronized String getmGroupName() {
      return mGroupName;
   }

   public synchronized void setmGroupName(String pGroupName) {
      mGroupName = pGroupName;
   }

   public synchronized String getmUserName() {
      return mUserName;
   }

   public synchronized void setmUserName(String pUserName) {
      mUserName = pUserName;
   }

   public synchronized String getmOrganizationName() {
      return mOrganizationName;
   }

   /**
    * @param pOrganizationName OPTIONAL organization name. It is trimmed, and
    *    empty strings become &lt;null&gt;.
    */
   public synchronized void setmOrganizationName(String pOrganizationName) {
      // Null and whitespace collapse to null. For example, "  Acme " is stored as "Acme", and "
      // " is stored as null.
      pOrganizationName = pOrganizationName == null ? "" : pOrganizationName.trim();
      mOrganizationName = pOrganizationName.isEmpty() ? null : pOrganizationName;
   }

   public synchronized int getmIdentitySeqNo() {
      return mIdentitySeqNo;
   }

   public synchronized void setmIdentitySeqNo(int pIdentity) {
      mIdentitySeqNo = pIdentity;
   }

   public synchronized String getmNotificationAddresses() {
      return mNotificationAddresses;
   }

   public synchronized void setmNotificationAddresses(String pNotificationAddresses) {
      mNotificationAddresses = pNotificationAddresses;
   }

   public synchronized String getmPasswordDigest() {
      return mPasswordDigest;
   }


   public synchronized long getmLastChangeTime() {
      return mLastChangeTime;
   }

   public Boolean getmAdminOverrideLoginEnabled() {
      return mAdminOverrideLoginEnabled;
   }

   public void setmAdminOverrideLoginEnabled(Boolean pAdminOverrideLoginEnabled) {
      mAdminOverrideLoginEnabled = pAdminOverrideLoginEnabled;
   }

   public synchronized long getPasswordExpirationDate() {
      return mPasswordExpirationDate;
   }

   public synchronized void setPasswordExpirationDate(long pPasswordExpirationDate) {
      mPasswordExpirationDate = pPasswordExpirationDate;
   }

   /**
     * @return <code>true</code> if the user has the group admin right.
     */
   public synchronized boolean isGroupAdmin() throws InternalServerException {
      try {
         HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());

         UserRightType userRights = reg.get(HUBReg.Key.USER.subkey(mSeqNo),
                                                            HUBReg.Entry.USER_RIGHTS,
                                                            Defaults.STANDARD_USER_RIGHTS);

         // Every bit of GROUP_ADMIN.mValue must be set in the stored rights; having only some of
         // them set yields false.
         return userRights != null &&
            (userRights.mValue & UserRightType.GROUP_ADMIN.mValue)
               == UserRightType.GROUP_ADMIN.mValue;
      }
      catch (ZXObjectStoreException e) {
         // Store and remote failures alike are reported as server errors, not as a false answer.
         throw new InternalServerException("Error reading group admin right", e);
      }
      catch (ZXRemoteException e) {
         throw new InternalServerException("Error reading group admin right", e);
      }
   }

   /**
    * Validates the form, then persists it. Input problems are gathered and thrown together as
    * UserDataInputException. Migration blocks throw UserDataActionException. Storage failures
    * become InternalServerException. pUserRights and pExecutingUser are needed only for
    * GROUP_ADMIN validation.
    */
   public synchronized void beanToModel(UserDataValidationType pValidationType,
                                        UserDataForm pBean, UserRightsFacade pUserRights, ExecutingUser pExecutingUser)
   throws  UserDataActionException, UserDataInputException, InternalServerException {

      // A null validation type is handled as STANDARD.
      if (pValidationType == null) {
         pValidationType = UserDataValidationType.STANDARD;
      }
      if (pBean == null) {
         throw new IllegalArgumentException("Argument may not be null");
      }

      // Optimistic locking. If the model was saved at 2000 and the form was loaded at 1500, the
      // edit is rejected. The form's time is set to 2000 first, so the user can resubmit after
      // seeing the newer data.
      if (mLastChangeTime > pBean.getmLastChangeTime()) {
         pBean.setmLastChangeTime(mLastChangeTime);
         throw new UserDataInputException(UserDataInputError.Type.USER_MODIFIED_EXTERNALLY);
      }

      // A form sequence number of -1 means a new user is being created; anything larger edits this
      // existing user.
      boolean existingUser = pBean.getmSeqNo() > -1;

      String oldUserName = "";
      int oldIdentity = -1;

      if (existingUser)  {

         // Would be an invalid action that should have been prevented in
         // the UI.

         assert Util.areStringObjectsEqualIgnoreCase(
            pBean.getmGroup(),
            mGroup == null ? "" : mGroup
         );

         // Existing accounts under migration cannot be edited; the group variant is reported when
         // the user belongs to a group.
         if (isMigrationActive()) {
            if (mGroup != null) {
               throw new UserDataActionException(
                  UserDataActionException.Type.GROUP_MIGRATION_IN_PROGRESS,
                  mGroupName
               );
            }
            throw new UserDataActionException(
               UserDataActionException.Type.USER_MIGRATION_IN_PROGRESS,
               mUserName
            );
         }

         // The old name and identity are captured before the fields are overwritten. They drive
         // the rename check and the identity-change handling below.
         oldUserName = mUserName;
         oldIdentity = mIdentitySeqNo;
      }

      try {

         // Further errors are added to this collection and thrown only once, after all checks have
         // run.
         UserDataInputErrors errors = pBean.validateInput(pValidationType);

         UserList list = RegistryHub.getUserList();

         String userName = pBean.getmUserName();
         String value = pBean.getmGroup();
         String groupName = pBean.getmGroupName();

         // Group admins must pick a valid alternative job owner. Failures become input errors
         // rather than exceptions.
         if (pValidationType == UserDataValidationType.GROUP_ADMIN) {

            assert pUserRights != null;

            try {
               pUserRights.validate(list, value);
            }
            catch (UserRightsFacade.NoAlternativeJobOwnerSelectedException e) {
               errors.add(UserDataInputError.Type.NO_ALTERNATIVE_JOB_OWNER_SELECTED);
            }
            catch (UserRightsFacade.AlternativeJobOwnerNotFoundInGroupException e) {

               // The user couldn't be found - it has been deleted.

               errors.add(UserDataInputError.Type.ALTERNATIVE_JOB_OWNER_HAS_BEEN_DELETED);
            }
         }

         // For a new group, the name is checked for uniqueness, and ids from getNewGroupId are
         // retried until one is not yet used by the list.
         if (pBean.ismCreateNewGroup()) {

            // The group name still has to be checked for uniqueness here.

            if (list.getGroupByName(groupName) != null) {
               // The id is cleared so that no group id stays in the form alongside the
               // duplicate-name error.
               pBean.setmGroup("");
               errors.add(UserDataInputError.Type.NEW_GROUP_ALREADY_EXISTS, groupName);
            }
            else {
               // Pick a group id that is not in use yet.
               while (true) {
                  String newId = list.getNewGroupId();
                  if (list.getGroup(newId) == null) {
                     pBean.setmGroup(newId);
                     break;
                  }
               }
            }
         }
         else {

            // Case-insensitive comparison. For a new user oldUserName is "", so any non-empty name
            // counts as changed.
            boolean userNameChanged = !Util.areStringObjectsEqualIgnoreCase(
               userName,
               oldUserName
            );

            // The user selected an existing group.
            if (!value.isEmpty()) {

               // The form's group id must still exist, must not be migrating, and must not already
               // hold another user with this name.
               GroupInfo selectedGroup = list.getGroup(value);

               if (selectedGroup == null) {
                  errors.add(UserDataInputError.Type.SELECTED_GROUP_HAS_BEEN_DELETED);
                  // The stale id is cleared so the form no longer points at the deleted group.
                  pBean.setmGroup("");
               }
               else if (isGroupMigrationActive(selectedGroup)) {
                  errors.add(
                     UserDataInputError.Type.SELECTED_GROUP_MIGRATION_IN_PROGRESS,
                     selectedGroup.getName()
                  );
               }
               else if (userNameChanged &&
                  list.getUserByName(userName, selectedGroup.getName()) != null) {

                  errors.add(
                     UserDataInputError.Type.USER_ALREADY_EXISTS_IN_GROUP,
                     userName,
                     selectedGroup.getName()
                  );
               }
               else {

                  // Take over the actual group name into the bean.

                  pBean.setmGroupName(selectedGroup.getName());
               }
            }

            // The user would like to have a group-less user (local group).
            else {

               // An existing local user whose name is under migration is blocked outright, not
               // reported as an input error.
               if (existingUser && isUserMigrationActive(userName)) {
                  throw new UserDataActionException(
                     UserDataActionException.Type.USER_MIGRATION_IN_PROGRESS,
                     oldUserName
                  );
               }

               // Local users need a name not used anywhere in the list, and the check runs only
               // when the name changed, so an unchanged user does not collide with itself.
               if (userNameChanged && list.isUserNameInUse(userName)) {
                  errors.add(UserDataInputError.Type.USER_ALREADY_EXISTS, userName);
               }
            }
         }

         // A deleted identity does not fail validation; the user is silently saved as a local user
         // instead.
         if (pBean.getmIdentitySeqNo() > -1) {
            if (RegistryHub.getIdentityList().get(pBean.getmIdentitySeqNo()) == null) {

               // Identity has been deleted meanwhile. Treat the user as a
               // local user.
               pBean.setmIdentitySeqNo(-1);
            }
         }

         // Nothing has been copied into this object yet, so on error the model is unchanged.
         if (!errors.isEmpty()) {
            throw new UserDataInputException(errors);
         }

         // All validation has been dealt with. Just save the data at this
         // point.

         super.beanToModelStrict(pBean);

         // Normalize case

         mUserName = mUserName.toLowerCase();

         // After beanToModelStrict the group id is expected to be non-null; an empty id means
         // local, so both group fields are cleared.
         if (mGroup.isEmpty()) {
            mGroup = null;
            mGroupName = null;
         }
         else {
            mGroup = mGroup.toLowerCase();
            mGroupName = mGroupName.toLowerCase();
         }

         try {
            // The returned sequence number replaces the current one, which assigns it for new
            // users. Notification addresses are passed only when a group is being created.
            mSeqNo = list.saveUserToRegistry(
               this,
               pBean.ismCreateNewGroup(),
               pBean.ismCreateNewGroup() ? pBean.getmNotificationAddressesForGroupDuringImport() : null
            );
         }
         catch (ZXObjectStoreException e) {
            throw new InternalServerException("Error when saving user data", e);
         }
         catch (UserList.GroupIDAlreadyInUseException e) {
            // Id and name conflicts were checked above, so if they appear here they are escalated
            // to an Error rather than shown as input errors.
            throw new Error(e);
         }
         catch (UserList.GroupNameAlreadyInUseException e) {
            throw new Error(e);
         }

         mLastChangeTime = System.currentTimeMillis();
         // The bean receives the same timestamp so that the next submit of this form passes the
         // staleness check.
         pBean.setmLastChangeTime(mLastChangeTime);

         // If the identity changed, we may need to update account lists
         if (oldIdentity != pBean.getmIdentitySeqNo()) {
            // For new users oldIdentity is -1, so linking any identity triggers account list
            // maintenance.
            RegistryHub.getIdentityList().maintainAccountListsForIdentityChange(this, pBean.getmIdentitySeqNo());
         }

         // Save Group Admin user rights.
         if (pValidationType == UserDataValidationType.GROUP_ADMIN) {
            // Rights are stored after the save, when this user has its final sequence number.
            pUserRights.storeInRegistry(
               SessionAwarePluginServlet.getPluginDomain("LUI"),
               this,
               pExecutingUser
            );
         }
      }
      catch (ZXObjectStoreException e) {
         throw new InternalServerException("Error while storing account data: ", e);
      }
      catch (ZXRemoteException e) {
         throw new InternalServerException("Error while storing account data: ", e);
      }
   }

   /**
     * Updates the model object based on information from the specified struts
     * bean.
     *
     * @param pBean the struts bean.
     */
   public synchronized void beanToModel(UserDataForm pBean)
   throws UserDataActionException, UserDataInputException,
          InternalServerException
   {
      // Unlike the validating overload, this performs no staleness, migration or uniqueness checks
      // and no case normalization; it just copies and saves.
      if (pBean == null) {
         throw new IllegalArgumentException("Argument may not be null");
      }

      UserList list = RegistryHub.getUserList();

      super.beanToModelStrict(pBean);

      // Only the group id is converted from empty to null; the group name is left as copied.
      if (mGroup != null && mGroup.isEmpty()) {
         mGroup = null;
      }

      try {
         // The form's sequence number is set before saving so the save targets that record; the
         // returned value then replaces it.
         mSeqNo = pBean.getmSeqNo();
         mSeqNo = list.saveUserToRegistry(
            this,
            pBean.ismCreateNewGroup(),
            pBean.ismCreateNewGroup() ? pBean.getmNotificationAddressesForGroupDuringImport() : null
         );
      }
      catch (ZXObjectStoreException e) {
         throw new InternalServerException("Error when saving user data", e);
      }
      catch (UserList.GroupIDAlreadyInUseException e) {
         throw new Error(e);
      }
      catch (UserList.GroupNameAlreadyInUseException e) {
         throw new Error(e);
      }

      // Update the last change time
      mLastChangeTime = System.currentTimeMillis();
   }

   /**
     * Sets the password digest and expiration date of this user and saves
     * the password settings.
     *
     * @param pPasswordDigest the new password digest, may be <code>null</code>.
     * @param pNewExpirationDate explicit expiration date, or <code>null</code>
     *    to use the user list's default.
     */
   public synchronized void setPasswordDigest(String pPasswordDigest, Long pNewExpirationDate)
   throws UserDataActionException, InternalServerException {

      // Password changes are blocked for the same migration states as edits in beanToModel.
      if (isMigrationActive()) {
         if (mGroup != null) {
            throw new UserDataActionException(
               UserDataActionException.Type.GROUP_MIGRATION_IN_PROGRESS,
               mGroupName
            );
         }
         throw new UserDataActionException(
            UserDataActionException.Type.USER_MIGRATION_IN_PROGRESS,
            mUserName
         );
      }

      try {
         UserList list = RegistryHub.getUserList();

         mPasswordDigest = pPasswordDigest;

         // A null date takes the user list's current default expiration.
         if (pNewExpirationDate != null) {
            // Expiration date was set explicitly - use it.
            mPasswordExpirationDate = pNewExpirationDate.longValue();
         }
         else {
            // By default use the user list's expiration date.
            mPasswordExpirationDate = list.getPasswordExpirationDate(false);
         }

         // Only the password settings are written, not the full user record.
         list.saveUserPasswordSettingsToRegistry(this);
      }
      catch (ZXObjectStoreException e) {
         throw new InternalServerException("Error when saving user data", e);
      }

      // Updated only after a successful save, so a failed save leaves the stale check unchanged.
      mLastChangeTime = System.currentTimeMillis();
   }

   /**
     * Convenience method. Sets a password for this user through a securely
     * digested string.
     *
     * @param pPassword mandatory unencoded user password as it has been
     *    entered in the admin.
     *
     * @see #setPasswordDigest(String, Long)
     */
   public synchronized void setOneTimePassword(@NotNull String pPassword)
   throws UserDataActionException, InternalServerException {
      // Stored with an explicit expiration date of -1.
      setPasswordDigest(PasswordUtil.digestPassword(pPassword),-1L);
   }

   /**
     * Sets the user password digest to <code>null</code>.
     */
   public synchronized void clearPassword()
   throws UserDataActionException, InternalServerException {

      // Null digest with an explicit -1 expiry, so the user list's default is not applied.
      setPasswordDigest(null, -1L);
   }

   public synchronized void modelToBean(ActionForm pBean)
   throws InternalServerException {
      // Rejects null before delegating to the base class copy.
      if (pBean == null) {
         throw new IllegalArgumentException("Argument may not be null");
      }
      super.modelToBean(pBean);
   }

   public synchronized String toString() {
      // Example: group "sales" and user "bob" give "sales - bob"; a local user gives just "bob".
      return mGroupName != null ? (mGroupName + " - " + mUserName) : mUserName;
   }

   public synchronized int compareTo(@NotNull User pOther) {
      // Ordering is by user name and group name as defined by UsernameGroupnameComparator.
      return UsernameGroupnameComparator.compare(this, pOther);
   }

   public boolean isAuthenticationSettingsIncomplete()
   throws ZXRemoteException, ZXObjectStoreException {

      // A missing digest is acceptable only when LDAP authentication is enabled for this user; a
      // digest always counts as complete.
      if (getmPasswordDigest() == null) {
         // It is acceptable to have no password if authentication happens
         // over LDAP.
         return UserAuthenticationSettings.getForUser(this).isLdapAuthenticationEnabled() == false;
      }
      return false;
   }

   public synchronized boolean isDisabled()
   throws InternalServerException {
      // A user is disabled exactly while its account or its group is being migrated.
      return isMigrationActive();
   }

   public synchronized boolean isMigrationActive()
   throws InternalServerException {

      // Local users are checked by user name; group users are checked through a GroupInfo built
      // from this user's own group fields.
      if (mGroup == null || mGroup.isEmpty()) {
         return isUserMigrationActive(mUserName);
      }
      else {
         return isGroupMigrationActive(
            new GroupInfo(mGroup, mGroupName, mOrganizationName, mNotificationAddresses)
         );
      }
   }


   public String getNameForLogging() {
      // Example: "User 'bob'/'sales'/12" for a group user, "User 'bob'/12" for a local one.
      return mGroupName != null
         ? "User '" + mUserName + "'/'" + mGroupName + "'/" + mSeqNo
         : "User '" + mUserName + "'/" + mSeqNo;
   }


   public StringBuilder appendLogMessagePart(StringBuilder pMsg) {
      return pMsg.append(getNameForLogging());
   }


   public static boolean isUserMigrationActive(String pUserName)
   throws InternalServerException {

      // A null name is reported as not migrating instead of being passed on to the lookup.
      if (pUserName == null) {
         return false;
      }
      try {
         return MigrateScopesViewData.isUserDisabledForMigration(pUserName);
      }
      catch (ZXObjectStoreException e) {
         throw new InternalServerException(
            "Unable to get migration state of account '" + pUserName + "': ",
            e
         );
      }
   }

   public static boolean isGroupMigrationActive(GroupInfo pGroup)
   throws InternalServerException {

      // A null group is reported as not migrating, so callers with a deleted group get false.
      if (pGroup == null) {
         return false;
      }

      try {
         return MigrateScopesViewData.isGroupRegisteredForMigration(pGroup);
      }
      catch (ZXObjectStoreException e) {
         throw new InternalServerException(
            "Unable to get migration state of group '" + pGroup.getName() + "': ",
            e
         );
      }
   }


   public synchronized String getRegistryRoot() {
      // The registry location depends on the group id, which is null for local users, and on the
      // sequence number.
      return UserList.getRegistryRoot(getmGroup());
   }

   public synchronized String getRegistryKey() {
      return UserList.getRegistryKey(getmSeqNo(), getmGroup());
   }
}
