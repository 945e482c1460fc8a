/*
 * Holds one user's rights as separate flags plus job-ownership settings, and converts them to and
 * from the single bitmask kept in the registry. State comes from defaults, from the main registry
 * for a user sequence number, or from account data edited by a group admin, and callers then
 * adjust flags through the accessors. validate checks the job-owner choice against a user list,
 * and storeInRegistry rebuilds the bitmask and writes it through a registry proxy on a given host.
 * The group-admin flag is a nullable Boolean, where null means the currently stored right is kept.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ExecutingUser;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.model.it019.UserRightType;

public class UserRightsFacade
{
	/**
	 * Thrown by validate when jobs may be created and the creator does not own them, yet the
	 * alternative owner is still the default reference number.
	 */
	public static class NoAlternativeJobOwnerSelectedException extends Exception
	{
	}

	/**
	 * Thrown by validate when the chosen alternative owner is missing from the user list or sits
	 * in another group; validate resets the owner before throwing.
	 */
	public static class AlternativeJobOwnerNotFoundInGroupException extends Exception
	{
	}

	private boolean mCreateJobsAllowed;
	private boolean mViewAllInScopeAllowed;
	private boolean mCreatorOwnsCreatedJobs;
	/**
	 * Owner of created jobs when the creator does not own them;
	 * Defaults.DESIGNATED_JOB_OWNER_REF_NO means no owner has been chosen.
	 */
	private Integer mAlternativeJobOwnerRefNo;
	private boolean mCreateReportsAllowed;
	private boolean mCreateSenderProfilesAllowed;
	private boolean mCreateContentTemplateAllowed;
	private boolean mCreateDropInAllowed;
	private boolean mAdministerTargetGroupsAllowed;
	private boolean mAdministerDatasetsAllowed;
	private boolean mWAInterfaceLinksAllowed;
	private boolean mEditSuppressionListDataAllowed;
	/**
	 * Boxed so that null can mean "unchanged"; storeInRegistry then takes this bit from the rights
	 * already stored.
	 */
	private Boolean mGroupAdmin;
	private boolean mEditScopeWideSettingsAllowed;
	private boolean mDataProtectionOfficer;

	/**
	 * Gives the same state as readFromRegistry does for a user with no stored entries, since both
	 * use the same fallbacks.
	 */
	public void initWithDefaults()
	{
		init(
			Defaults.STANDARD_USER_RIGHTS,
			true,
			Defaults.DESIGNATED_JOB_OWNER_REF_NO
			);
	}

	/**
	 * Reads from the main registry; each missing entry falls back to the value initWithDefaults
	 * uses.
	 */
	public void readFromRegistry(Integer aUserSeqNo) throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg lRegistry = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg.Key lKey = HUBReg.Key.USER.subkey(aUserSeqNo);

		init(
			lRegistry.get(lKey, HUBReg.Entry.USER_RIGHTS, Defaults.STANDARD_USER_RIGHTS),
			lRegistry.get(lKey, HUBReg.Entry.USER_OWNS_CREATED_JOBS, true),
			lRegistry.get(lKey, HUBReg.Entry.DESIGNATED_JOB_OWNER_REF_NO, Defaults.DESIGNATED_JOB_OWNER_REF_NO)
			);
	}

	/**
	 * Decodes the bitmask into one flag per right; the group-admin flag always becomes non-null
	 * here, so a later store writes the decoded value instead of reusing the stored one.
	 */
	private void init(
		UserRightType aUserRights,
		boolean aCreatorOwnsCreatedJobs,
		Integer aAlternativeJobOwnerRefNo
		)
	{
		mCreateJobsAllowed = containsRight(aUserRights, UserRightType.CREATE);
		mViewAllInScopeAllowed = containsRight(aUserRights, UserRightType.VIEW_ALL_IN_SCOPE);
		mCreateReportsAllowed = containsRight(aUserRights, UserRightType.CREATE_REPORT);
		mCreateSenderProfilesAllowed = containsRight(aUserRights, UserRightType.PROFILES);
		mCreateContentTemplateAllowed = containsRight(aUserRights, UserRightType.CONTENT_TEMPLATES);
		mCreateDropInAllowed = containsRight(aUserRights, UserRightType.DROP_INS);
		mAdministerTargetGroupsAllowed = containsRight(aUserRights, UserRightType.ADMIN_TARGETGROUPS);
		mAdministerDatasetsAllowed = containsRight(aUserRights, UserRightType.ADMIN_DATASETS);
		mWAInterfaceLinksAllowed = containsRight(aUserRights, UserRightType.ADMIN_WA_INTERFACE_LINKS);
		mEditSuppressionListDataAllowed = containsRight(aUserRights, UserRightType.EDIT_SUPPRESSION_LIST_DATA);
		mGroupAdmin = containsRight(aUserRights, UserRightType.GROUP_ADMIN);
		mEditScopeWideSettingsAllowed = containsRight(aUserRights, UserRightType.EDIT_SCOPE_WIDE_SETTINGS);
		mDataProtectionOfficer = containsRight(aUserRights, UserRightType.DATA_PROTECTION_OFFICER);
		
		mCreatorOwnsCreatedJobs = aCreatorOwnsCreatedJobs;
		mAlternativeJobOwnerRefNo = aAlternativeJobOwnerRefNo;
	}

	/**
	 * Copies every right from the edited account data except interface links, which keep their
	 * current value, and group admin, which is cleared to null.
	 */
	public void applyAccountDataByGroupAdmin(ZAccountData aAccountData)
	{
		mCreateJobsAllowed = aAccountData.mCreateJobsAllowed;
		mCreatorOwnsCreatedJobs = aAccountData.mCreatorOwnsCreatedJobs;
		mAlternativeJobOwnerRefNo = aAccountData.mAlternativeJobOwnerRefNo;
		mViewAllInScopeAllowed = aAccountData.mViewAllInScopeAllowed;
		mCreateReportsAllowed = aAccountData.mCreateReportsAllowed;
		mCreateSenderProfilesAllowed = aAccountData.mCreateSenderProfilesAllowed;
		mCreateContentTemplateAllowed = aAccountData.mCreateContentTemplateAllowed;
		mCreateDropInAllowed = aAccountData.mCreateDropInAllowed;
		mAdministerTargetGroupsAllowed = aAccountData.mAdministerTargetGroupsAllowed;
		mAdministerDatasetsAllowed = aAccountData.mAdministerDatasetsAllowed;
		mEditSuppressionListDataAllowed = aAccountData.mEditSuppressionListsAllowed;
		mDataProtectionOfficer = aAccountData.mDataProtectionOfficer;
		mEditScopeWideSettingsAllowed = aAccountData.mEditScopeWideSettingsAllowed;
		
		// null keeps the group admin right as currently stored
		mGroupAdmin = null;
	}

	/**
	 * The current rights are read from the main registry, while all writes go through the proxy
	 * for aRegistryHost; the change check compares against the main registry value.
	 */
	public void storeInRegistry(String aRegistryHost, User aUser, ExecutingUser aExecutingUser) throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg lRegistry = new HUBReg(RegistryHub.getRegistryProxy(aRegistryHost, "application", "HubRegProxy"));
		HUBReg.Key lKey = HUBReg.Key.USER.subkey(aUser.getmSeqNo());

		UserRightType lCurrentUserRightUserRights = new HUBReg(RegistryHub.getMainRegistry()).get(lKey, HUBReg.Entry.USER_RIGHTS, Defaults.STANDARD_USER_RIGHTS);

		// Starts from NONE and ORs in one bit per true flag, e.g. with only create and report set
		// the result is CREATE.mValue | CREATE_REPORT.mValue; bits of the stored value that no
		// flag represents are not carried over.
		int lNewUserRights = UserRightType.NONE.mValue;

		if(mCreateJobsAllowed) {
			lNewUserRights |= UserRightType.CREATE.mValue;
		}

		if(mViewAllInScopeAllowed) {
			lNewUserRights |= UserRightType.VIEW_ALL_IN_SCOPE.mValue;
		}

		if(mCreateReportsAllowed) {
			lNewUserRights |= UserRightType.CREATE_REPORT.mValue;
		}

		if(mCreateSenderProfilesAllowed) {
			lNewUserRights |= UserRightType.PROFILES.mValue;
		}

		if(mCreateContentTemplateAllowed) {
			lNewUserRights |= UserRightType.CONTENT_TEMPLATES.mValue;
		}

		if(mCreateDropInAllowed) {
			lNewUserRights |= UserRightType.DROP_INS.mValue;
		}

		if(mAdministerTargetGroupsAllowed) {
			lNewUserRights |= UserRightType.ADMIN_TARGETGROUPS.mValue;
		}

		if(mAdministerDatasetsAllowed) {
			lNewUserRights |= UserRightType.ADMIN_DATASETS.mValue;
		}

		if(mWAInterfaceLinksAllowed) {
			lNewUserRights |= UserRightType.ADMIN_WA_INTERFACE_LINKS.mValue;
		}

		if(mEditSuppressionListDataAllowed) {
			lNewUserRights |= UserRightType.EDIT_SUPPRESSION_LIST_DATA.mValue;
		}

		// && binds tighter than ||, so the bit is set when the flag is explicitly true, or when it
		// is null and the stored rights already contain it; an explicit false clears it.
		if(mGroupAdmin != null && mGroupAdmin || mGroupAdmin == null && containsRight(lCurrentUserRightUserRights, UserRightType.GROUP_ADMIN)) {
			lNewUserRights |= UserRightType.GROUP_ADMIN.mValue;
		}

		if(mEditScopeWideSettingsAllowed) {
			lNewUserRights |= UserRightType.EDIT_SCOPE_WIDE_SETTINGS.mValue;
		}

		if(mDataProtectionOfficer) {
			lNewUserRights |= UserRightType.DATA_PROTECTION_OFFICER.mValue;
		}
		
		if(lCurrentUserRightUserRights.mValue != lNewUserRights) {
			// store only if value has really been changed
			lRegistry.put(lKey, HUBReg.Entry.USER_RIGHTS, new UserRightType(lNewUserRights));
		}

		// Unlike the rights bitmask, the ownership flag is written on every call.
		lRegistry.put(lKey, HUBReg.Entry.USER_OWNS_CREATED_JOBS, mCreatorOwnsCreatedJobs);

		// The default owner is kept as a missing entry, so readFromRegistry falls back to the
		// default when reading it back; any other owner is written.
		if(mAlternativeJobOwnerRefNo.equals(Defaults.DESIGNATED_JOB_OWNER_REF_NO)) {
			lRegistry.delete(lKey, HUBReg.Entry.DESIGNATED_JOB_OWNER_REF_NO);
		}
		else {
			lRegistry.put(lKey, HUBReg.Entry.DESIGNATED_JOB_OWNER_REF_NO, mAlternativeJobOwnerRefNo);
		}

		// Logged against the edited user, naming the executing user who made the change.
		RegistryHub.sLogger.log(aUser, "User rights updated by " + aExecutingUser.getNameForLogging());
	}

	/**
	 * Outside the live audience, view-all, group admin and data protection officer are removed
	 * while scope-wide settings editing is granted; group admin becomes false rather than null, so
	 * the next store clears that bit. In every case ownership returns to the creator and the
	 * alternative owner is set to -1.
	 */
	public void cleanupAfterGroupChange(boolean aInsideLiveAudience)
	{
		if(!aInsideLiveAudience) {
			mViewAllInScopeAllowed = false;
			mGroupAdmin = false;
			mEditScopeWideSettingsAllowed = true;
			mDataProtectionOfficer = false;
		}

		mCreatorOwnsCreatedJobs = true;
		mAlternativeJobOwnerRefNo = -1;
	}

	public boolean isCreateJobsAllowed()
	{
		return mCreateJobsAllowed;
	}

	public void setCreateJobsAllowed(boolean aCreateJobsAllowed)
	{
		mCreateJobsAllowed = aCreateJobsAllowed;
	}

	public boolean isCreateReportsAllowed()
	{
		return mCreateReportsAllowed;
	}

	public void setCreateReportsAllowed(boolean aCreateReportsAllowed)
	{
		mCreateReportsAllowed = aCreateReportsAllowed;
	}

	public boolean isCreateSenderProfilesAllowed()
	{
		return mCreateSenderProfilesAllowed;
	}

	public void setCreateSenderProfilesAllowed(boolean aCreateSenderProfilesAllowed)
	{
		mCreateSenderProfilesAllowed = aCreateSenderProfilesAllowed;
	}

	public boolean isCreateDropInAllowed()
	{
		return mCreateDropInAllowed;
	}

	public void setCreateDropInAllowed(boolean aCreateDropInAllowed)
	{
		mCreateDropInAllowed = aCreateDropInAllowed;
	}

	public boolean isCreateContentTemplateAllowed()
	{
		return mCreateContentTemplateAllowed;
	}

	public void setCreateContentTemplateAllowed(boolean aCreateContentTemplateAllowed)
	{
		mCreateContentTemplateAllowed = aCreateContentTemplateAllowed;
	}

	public boolean isAdministerTargetGroupsAllowed()
	{
		return mAdministerTargetGroupsAllowed;
	}

	public void setAdministerTargetGroupsAllowed(boolean aAdministerTargetGroupsAllowed)
	{
		mAdministerTargetGroupsAllowed = aAdministerTargetGroupsAllowed;
	}

	public boolean isAdministerDatasetsAllowed()
	{
		return mAdministerDatasetsAllowed;
	}

	public void setAdministerDatasetsAllowed(boolean aAdministerDatasetsAllowed)
	{
		mAdministerDatasetsAllowed = aAdministerDatasetsAllowed;
	}

	public boolean isWAInterfaceLinksAllowed()
	{
		return mWAInterfaceLinksAllowed;
	}

	public void setWAInterfaceLinksAllowed(boolean aWAInterfaceLinksAllowed)
	{
		mWAInterfaceLinksAllowed = aWAInterfaceLinksAllowed;
	}

	public boolean isEditSuppressionListDataAllowed()
	{
		return mEditSuppressionListDataAllowed;
	}

	public void setEditSuppressionListDataAllowed(boolean aEditSuppressionListDataAllowed)
	{
		mEditSuppressionListDataAllowed = aEditSuppressionListDataAllowed;
	}

	public boolean isEditScopeWideSettingsAllowed()
	{
		return mEditScopeWideSettingsAllowed;
	}

	public void setEditScopeWideSettingsAllowed(boolean aEditScopeWideSettingsAllowed)
	{
		mEditScopeWideSettingsAllowed = aEditScopeWideSettingsAllowed;
	}

	public boolean isViewAllInScopeAllowed()
	{
		return mViewAllInScopeAllowed;
	}

	public boolean isDataProtectionOfficer()
	{
		return mDataProtectionOfficer;
	}

	public void setDataProtectionOfficer(boolean aDataProtectionOfficer)
	{
		mDataProtectionOfficer = aDataProtectionOfficer;
	}

	public void setViewAllInScopeAllowed(boolean aViewAllInScopeAllowed)
	{
		mViewAllInScopeAllowed = aViewAllInScopeAllowed;
	}

	public boolean isGroupAdmin()
	{
		return mGroupAdmin;
	}

	/**
	 * Any value set here replaces the null "keep stored" state, so the next storeInRegistry writes
	 * it.
	 */
	public void setGroupAdmin(boolean aGroupAdmin)
	{
		mGroupAdmin = aGroupAdmin;
	}

	public boolean isCreatorOwnsCreatedJobs()
	{
		return mCreatorOwnsCreatedJobs;
	}

	public void setCreatorOwnsCreatedJobs(boolean aCreatorOwnsCreatedJobs)
	{
		mCreatorOwnsCreatedJobs = aCreatorOwnsCreatedJobs;
	}

	public Integer getAlternativeJobOwnerRefNo()
	{
		return mAlternativeJobOwnerRefNo;
	}

	/**
	 * Passing Defaults.DESIGNATED_JOB_OWNER_REF_NO means no alternative owner, and storeInRegistry
	 * then deletes the entry instead of writing it.
	 */
	public void setAlternativeJobOwnerRefNo(Integer aAlternativeJobOwnerRefNo)
	{
		mAlternativeJobOwnerRefNo = aAlternativeJobOwnerRefNo;
	}

	/**
	 * The owner is only checked when jobs may be created and the creator does not own them;
	 * otherwise the stored reference is not looked at. aNewAccountGroup is matched
	 * case-insensitively against the owner's group.
	 */
	public void validate(UserList aUserList, String aNewAccountGroup) throws NoAlternativeJobOwnerSelectedException, AlternativeJobOwnerNotFoundInGroupException
	{
		if(mCreateJobsAllowed && !mCreatorOwnsCreatedJobs) {
			if(mAlternativeJobOwnerRefNo.equals(Defaults.DESIGNATED_JOB_OWNER_REF_NO)) {
				throw new NoAlternativeJobOwnerSelectedException();
			}

			User lAlternativeJobOwner = aUserList.getUser(mAlternativeJobOwnerRefNo);

			if(lAlternativeJobOwner == null || !aNewAccountGroup.equalsIgnoreCase(lAlternativeJobOwner.getmGroup())) {
				// Reset before throwing, so calling validate again without choosing a new owner
				// throws NoAlternativeJobOwnerSelectedException instead.
				mAlternativeJobOwnerRefNo = Defaults.DESIGNATED_JOB_OWNER_REF_NO;
				throw new AlternativeJobOwnerNotFoundInGroupException();
			}
		}
	}

	/**
	 * True only when every bit of aRight is set in aUserRights, e.g. a mask 0b0110 contains 0b0100
	 * but not 0b0101.
	 */
	private static boolean containsRight(UserRightType aUserRights, UserRightType aRight)
	{
		return (aUserRights.mValue & aRight.mValue) == aRight.mValue;
	}
}
