/*
 * Immutable snapshot of one account's settings as a form submits them. It holds the account's
 * number and change time, login name and both typed passwords, notification address, and
 * authentication and LDAP settings. It also keeps a flat copy of the rights read from a
 * UserRightsFacade. All fields are final and set once in the constructor.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hubplugin.UserAuthenticationType;

import java.io.Serializable;

public class ZAccountData implements Serializable {
	
	/**
	 * A fixed version id; if it changes, instances serialized earlier can no longer be read back.
	 */
	private static final long serialVersionUID = 6190539733941608819L;
	
	public final int mSeqNo;
	public final long mLastChangeTime;
	
	public final String mUserName;
	
	/**
	 * Both password entries are stored as given; no comparison is made here.
	 */
	public final String mNewPassword;
	public final String mConfirmPassword;
	
	public final String mPrimaryNotificationAddress;

	public final UserAuthenticationType mUserAuthenticationType;
	public final boolean mInheritAuthenticationSettings;

	public final String mLdapCustomAccountReplacement;
	public final String mLdapHostName;
	public final String mLdapBaseEntry;

	public final boolean mCreateJobsAllowed;
	public final boolean mCreatorOwnsCreatedJobs;
	public final int mAlternativeJobOwnerRefNo;
	public final boolean mViewAllInScopeAllowed;
	public final boolean mCreateReportsAllowed;
	public final boolean mCreateSenderProfilesAllowed;

	public final boolean mCreateContentTemplateAllowed;
	public final boolean mCreateDropInAllowed;
	public final boolean mAdministerTargetGroupsAllowed;
	public final boolean mAdministerDatasetsAllowed;
	public final boolean mEditSuppressionListsAllowed;
	public final boolean mDataProtectionOfficer;
	public final boolean mEditScopeWideSettingsAllowed;

	public ZAccountData(
	    int seqNo,
	    String userName,
	    String newPassword,
	    String confirmPassword,
	    
	    String primaryNotificationAddress,
	    boolean inheritAuthenticationSettings,
	    UserAuthenticationType userAuthenticationType,
	    String ldapCustomAccountReplacement,
	    String ldapHostAddress,
	    String ldapBaseEntry,
	    
	    @NotNull UserRightsFacade userRightsFacade,

	    long lastChangeTime
	) {
		
		mSeqNo = seqNo;
		mLastChangeTime = lastChangeTime;
		
		mUserName = userName;
		
		// A null address becomes "" and any other is trimmed, so "  x  " is stored as "x" and
		// readers need no null check.
		mPrimaryNotificationAddress = (primaryNotificationAddress == null) ? "" : primaryNotificationAddress.trim();
		mNewPassword = newPassword;
		mConfirmPassword = confirmPassword;
		
		mInheritAuthenticationSettings = inheritAuthenticationSettings;
		mUserAuthenticationType = userAuthenticationType;
		mLdapCustomAccountReplacement = ldapCustomAccountReplacement;
		// The ldapHostAddress argument is stored in the host name field.
		mLdapHostName = ldapHostAddress;
		mLdapBaseEntry = ldapBaseEntry;
		
		// The rights are copied here once, so later changes to the facade do not reach this
		// object. The facade must not be null.
		mCreateJobsAllowed = userRightsFacade.isCreateJobsAllowed();
		mCreatorOwnsCreatedJobs = userRightsFacade.isCreatorOwnsCreatedJobs();
		mAlternativeJobOwnerRefNo = userRightsFacade.getAlternativeJobOwnerRefNo();
		mViewAllInScopeAllowed = userRightsFacade.isViewAllInScopeAllowed();
		mCreateReportsAllowed = userRightsFacade.isCreateReportsAllowed();
		mCreateSenderProfilesAllowed = userRightsFacade.isCreateSenderProfilesAllowed();
		
		mCreateContentTemplateAllowed = userRightsFacade.isCreateContentTemplateAllowed();
		mCreateDropInAllowed = userRightsFacade.isCreateDropInAllowed();
		mAdministerTargetGroupsAllowed = userRightsFacade.isAdministerTargetGroupsAllowed();
		mAdministerDatasetsAllowed = userRightsFacade.isAdministerDatasetsAllowed();
		// Reads isEditSuppressionListDataAllowed into the suppression-list field.
		mEditSuppressionListsAllowed = userRightsFacade.isEditSuppressionListDataAllowed();
		mDataProtectionOfficer = userRightsFacade.isDataProtectionOfficer();
		mEditScopeWideSettingsAllowed = userRightsFacade.isEditScopeWideSettingsAllowed();
	}
}
