/*
 * Administrator account held in memory: username, password digest, expiration date, sequence
 * number and last-change time, with most accessors synchronized on the instance. Changes are
 * validated, applied to the fields and saved through the UserList from RegistryHub. Successful
 * changes update mLastChangeTime, and applyChanges compares it with the view data's timestamp to
 * detect concurrent edits. A sequence number of -1 marks an administrator that has no registry key
 * yet. The system administrator's password is saved through UserList.changeAdminPassword; every
 * other account uses the per-user password settings save.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.actions2.AdministratorViewData;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PasswordUtil;

public class Administrator implements Comparable<Administrator>, ExecutingUser, PasswordExpirationAwareUser {
	/**
	 * Class.toString() prefixes "class ", giving a key such as "loggedInAdmin.class
	 * com.mitevik.hub.adminui.Administrator".
	 */
	public static final String LOGGED_IN_ADMINISTRATOR_SESSION_KEY = "loggedInAdmin." + Administrator.class.toString();
	public static final String SELECTED_ADMINISTRATOR_SESSION_KEY = "selectedAdmin." + Administrator.class.toString();
	
	/**
	 * -1 means no sequence number has been assigned yet; checkIfNewAdminAndAssignSeqNo and
	 * applyChanges test for this value.
	 */
	private int mSeqNo = -1;
	private String mUserName;
	private String mPasswordDigest;
	private long mPasswordExpirationDate;
	/**
	 * Stays -1 until the full constructor or a saved change sets it; applyChanges compares it with
	 * the time carried by AdministratorViewData.
	 */
	private long mLastChangeTime = -1;
	private boolean mDeleted;
	
	public Administrator() {
	}
	
	public Administrator(int pSeqNo, String pUserName, String pPasswordDigest, long pPasswordExpirationDate) {
		if (pUserName == null)
			throw new IllegalArgumentException("Username may not be null");
		mSeqNo = pSeqNo;
		// Usernames are stored lowercased; compareTo and the name comparison in applyChanges also
		// ignore case.
		mUserName = pUserName.toLowerCase();
		mPasswordDigest = pPasswordDigest;
		mPasswordExpirationDate = pPasswordExpirationDate;
		mLastChangeTime = System.currentTimeMillis();
	}
	
	public synchronized int getmSeqNo() {
		return mSeqNo;
	}

	/**
	 * Checks if this administrator is new and calculates sequence number accordingly.
	 * 
	 * @return true if this administrator needs to be stored under a new registry key, false if it already exists in the registry. 
	 */
	@SuppressWarnings("resource")
	public synchronized boolean checkIfNewAdminAndAssignSeqNo(UserList pList) throws ZXObjectStoreException {
		BackupAwareFileObjectStoreRegistry r = RegistryHub.getAccountRegistry();
		// The flag is taken before assignment, so the result says whether the administrator was
		// new; a later call returns false once a value other than -1 is stored.
		boolean noSeqNo = mSeqNo == -1;
		if (noSeqNo) {
			mSeqNo = pList.getNextAccountSeqNo(r);
		}
		return noSeqNo;
	}
	
	public synchronized String getmUserName() {
		return mUserName;
	}
	
	public synchronized String getmPasswordDigest() {
		return mPasswordDigest;
	}
	
	@Override
	public synchronized long getPasswordExpirationDate() {
		return mPasswordExpirationDate;
	}
	
	@Override
	public synchronized void setPasswordExpirationDate(long pPasswordExpirationDate) {
		mPasswordExpirationDate = pPasswordExpirationDate;
	}
	
	public synchronized long getmLastChangeTime() {
		return mLastChangeTime;
	}
	
	public synchronized boolean isSystemAdministrator() {
		return UserList.isSystemAdministrator(mSeqNo);
	}
	
	@Override
	public synchronized int compareTo(@NotNull Administrator pA) {
		// Throws NullPointerException if this administrator has no username, as happens after the
		// no-argument constructor.
		return mUserName.compareToIgnoreCase(pA.getmUserName());
	}
	
	@Override
	public synchronized String getNameForLogging() {
		return "Administrator '" + mUserName + "'/" + mSeqNo;
	}
	
	public StringBuilder appendLogMessagePart(StringBuilder pBuilder) {
		return pBuilder.append(getNameForLogging());
	}

	public synchronized void applyChanges(AdministratorViewData pData) throws UserDataInputException, InternalServerException {
		assert !isSystemAdministrator() : "The system administrator account is not editable";

		try {
			// Edit conflict check. For example, if the stored time is 2000 and pData carries 1500,
			// the newer time is copied into pData and the edit is rejected as modified externally.
			if (mLastChangeTime > pData.getLastChangeTime()) {
				pData.setLastChangeTime(mLastChangeTime);
				throw new UserDataInputException(UserDataInputError.Type.USER_MODIFIED_EXTERNALLY);
			}			
			
			final UserList list = RegistryHub.getUserList();
			// A new administrator (seqNo -1) has no old name, so the empty string makes any new
			// name count as changed and be checked for use.
			final String oldAdminName = mSeqNo == -1 ? "" : mUserName;
			final String newAdminName = pData.getUserName();
			final UserDataInputErrors errors = new UserDataInputErrors();
			UserDataForm.validateUserName(errors, pData.getUserName());
			if (! oldAdminName.equalsIgnoreCase(newAdminName) && list.isUserNameInUse(newAdminName)) {
				errors.add(UserDataInputError.Type.USER_ALREADY_EXISTS, newAdminName);
			}
			if (!errors.isEmpty()) {
				throw new UserDataInputException(errors);
			}
			// data is valid here
			mUserName = newAdminName;
			// store data
			list.saveAdminToRegistry(this);
			// The change time is updated only after the registry save succeeds.
			mLastChangeTime = System.currentTimeMillis();
		} catch (ZXObjectStoreException ex) {
			throw new InternalServerException("Error when saving administrator data", ex);
		} 
	}

	public synchronized void applyNewPassword(AdminPasswordForm pForm) throws UserDataInputException, ZXObjectStoreException, ZXRemoteException {
	    assert pForm.getmOldPassword() != null : "OldPassword was null";
	    assert pForm.getmNewPassword() != null : "NewPassword was null";
	    assert pForm.getmConfirmPassword() != null : "ConfirmPassword was null";
	    
	    UserDataInputErrors errors = new UserDataInputErrors(); 
	    String oldPassword = pForm.getmOldPassword();
	    // An empty old password is rejected without a digest comparison. The errors are collected,
	    // so old- and new-password problems are reported together.
	    if ((oldPassword.isEmpty()) || (! PasswordUtil.checkIfPasswordMatchesDigest(oldPassword, mPasswordDigest)))
	        errors.add(UserDataInputError.Type.WRONG_OLD_PASSWORD);
        UserDataForm.validateNewPassword(errors, pForm.getmNewPassword(), pForm.getmConfirmPassword(), true);
        if (!errors.isEmpty()) {
            throw new UserDataInputException(errors);
        }
        // setPasswordDigest also recomputes the expiration date and saves the result.
        setPasswordDigest(PasswordUtil.digestPassword(pForm.getmNewPassword()));		
	}

	public synchronized void clearPassword() throws UserDataActionException, UserDataInputException, InternalServerException {
		final UserList list = RegistryHub.getUserList();
		// A null digest and an expiration of -1 mark the account as having no password; both are
		// saved before the change time is updated.
		mPasswordDigest = null;
		mPasswordExpirationDate = -1;
		try {
		    list.saveUserPasswordSettingsToRegistry(this);
		} catch (ZXObjectStoreException ex) {
			throw new InternalServerException("Error when saving user data", ex);
		} 
		mLastChangeTime = System.currentTimeMillis(); 
	}

	public synchronized void setPassword(String pPassword) throws UserDataActionException, UserDataInputException, InternalServerException {
		assert pPassword != null;
		assert !pPassword.isEmpty();
		try {
			final UserList list = RegistryHub.getUserList();			
			mPasswordDigest = PasswordUtil.digestPassword(pPassword);
			// setPassword passes true here, while setPasswordDigest passes false.
			mPasswordExpirationDate = list.getPasswordExpirationDate(true);
			// save password to registry
			list.saveUserPasswordSettingsToRegistry(this);
			// update change time
			mLastChangeTime = System.currentTimeMillis();
		} catch (ZXObjectStoreException ex) {
			throw new InternalServerException("Error while storing account data: ", ex);
		} 
	}

	/**
	 * Changes the password digest in memory and in registry.
	 * Do not use before user has been created!
	 */
	public synchronized void setPasswordDigest(String pPasswordDigest) throws ZXObjectStoreException {
		final UserList list = RegistryHub.getUserList();
		mPasswordDigest = pPasswordDigest;
		mLastChangeTime = System.currentTimeMillis();
		mPasswordExpirationDate = list.getPasswordExpirationDate(false);
		// The system administrator is saved through changeAdminPassword with its digest and
		// expiration; all other administrators use the per-user password settings save.
		if (isSystemAdministrator()) {
			list.changeAdminPassword(mPasswordDigest, mPasswordExpirationDate);
		} else {
		    list.saveUserPasswordSettingsToRegistry(this);
		}
	}

	/**
	 * Not synchronized and never reset; AdminLoginForm.isUserValid rejects administrators with
	 * this flag set.
	 */
	public void markAsDeleted() {
		mDeleted = true;
	}
	
	public boolean isDeleted() {
		return mDeleted;
	}

    @Override
    public synchronized String getRegistryRoot() {
        // The registry location is computed by UserList from this administrator.
        return UserList.getRegistryRoot(this);
    }
    
    @Override
    public synchronized String getRegistryKey() {
        return UserList.getRegistryKey(this);
    }
}
