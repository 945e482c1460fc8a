/*
 * Struts form bean that loads application-wide settings from the main registry, lets the user edit
 * them, and writes the changes back. readFromRegistry fills every field, substituting a default
 * when an entry is absent. validate checks the statistics time and the two lock messages before
 * storeInRegistry runs. storeInRegistry compares each field with the main registry and writes only
 * the differences, through a registry proxy for this form's domain. reset clears the boolean
 * fields before each request is populated.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;
import com.mitevik.lui.model.DateUtil;

import java.text.ParseException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class ApplicationGeneralSettingsForm extends ApplicationSettingsBaseForm {
	public static final String NAME = "lui19AppGeneralSettingsForm" ;
	
	//*** Statistics update settings
	private String mStatisticsUpdateTime;
	
	/**
	 * Defaults to false both when the registry entry is absent and on every reset.
	 */
	private boolean mStatisticsUpdateMailEnabled;
	
	private String mBackupFolder;
	
	private String mJobArchiveFolder;
	
	/**
	 * Defaults to true when the registry entry is absent, unlike the other flags, but reset still
	 * clears it to false before the request is applied.
	 */
	private boolean mAccountRecovery;
	
	/**
	 * Read from and written to the DISALLOW_MULTIPLE_LOGINS entry, so true here means that entry
	 * is true.
	 */
	private boolean mMultipleLogins;
	
	private boolean mSendQueueDisabled;
	 
	//*** UI lock
	
	private boolean mUILock;
	
	private String mLockLoginMessage;
	
	private String mLockPageMessage;
	
	/**
	 * Supplies the default lock messages when the registry has none; it is not used by the other
	 * fields.
	 */
	private final ResourceBundle mBundle;
	
	private String mAdminInfoMessage;
	
	private String mLoginPageMessage;
	
	private String mAfterLoginMessage;
	
	public ApplicationGeneralSettingsForm(String regDomain, ResourceBundle bundle) {
		super(regDomain);
		mBundle = bundle;
	}
	
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		
		//*** Date format
		mStatisticsUpdateTime = mStatisticsUpdateTime.trim();
		try {
			// Only the thrown ParseException matters here; the parsed result is discarded.
			DateUtil.parseNonLenient("HH:mm", null, mStatisticsUpdateTime);
		}
		catch (ParseException e) {
			errors.add("errors", new ActionError("plugin/LUI19/applicationGeneral.err.wrongSystemStatisticsUpdateTime"));
		}
		
		// The check is not trimmed, so a whitespace-only message passes. storeInRegistry then
		// trims it to empty and deletes the entry, and the next readFromRegistry returns the
		// bundle default.
		if(mLockLoginMessage == null || mLockLoginMessage.isEmpty()) {
			errors.add("errors", new ActionError("plugin/LUI19/applicationGeneral.err.emptyLockLoginMessage"));
			// The second error is keyed by the field name so the page can mark that input next to
			// the summary message.
			errors.add("mLockLoginMessage", new ActionError("plugin/LUI19/app.err.fieldMarker"));
		}
		
		if(mLockPageMessage == null || mLockPageMessage.isEmpty()) {
			errors.add("errors", new ActionError("plugin/LUI19/applicationGeneral.err.emptyLockPageMessage"));
			errors.add("mLockPageMessage", new ActionError("plugin/LUI19/app.err.fieldMarker"));
		}
		
		
		// 	just header & footer
		
		if (errors.size() > 0) {
			errors.add("header", new ActionError("plugin/LUI19/applicationGeneral.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/applicationGeneral.err.footer"));				
		}
		return errors;
	}
	
	public String getmStatisticsUpdateTime() {
		return mStatisticsUpdateTime;
	}

	public void setmStatisticsUpdateTime(String mStatisticsUpdateTime) {
		this.mStatisticsUpdateTime = mStatisticsUpdateTime;
	}

	public boolean ismStatisticsUpdateMailEnabled() {
		return mStatisticsUpdateMailEnabled;
	}

	public void setmStatisticsUpdateMailEnabled(boolean mStatisticsUpdateMailEnabled) {
		this.mStatisticsUpdateMailEnabled = mStatisticsUpdateMailEnabled;
	}

	public String getmBackupFolder() {
		return mBackupFolder;
	}

	public void setmBackupFolder(String mBackupFolder) {
		this.mBackupFolder = mBackupFolder;
	}

	public String getmJobArchiveFolder() {
		return mJobArchiveFolder;
	}

	public void setmJobArchiveFolder(String jobArchiveFolder) {
		this.mJobArchiveFolder = jobArchiveFolder;
	}

	public boolean ismAccountRecovery() {
		return mAccountRecovery;
	}

	public void setmAccountRecovery(boolean accountRecovery) {
		this.mAccountRecovery = accountRecovery;
	}

	public boolean ismMultipleLogins() {
		return mMultipleLogins;
	}

	public void setmMultipleLogins(boolean multipleLogins) {
		this.mMultipleLogins = multipleLogins;
	}
	
	public boolean getmSendQueueDisabled() {
		return mSendQueueDisabled;
	}

	public void setmSendQueueDisabled(boolean mSendQueueDisabled) {
		this.mSendQueueDisabled = mSendQueueDisabled;
	}
	
	public String getmAdminInfoMessage() {
		return mAdminInfoMessage;
	}

	public void setmAdminInfoMessage(String mAdminInfoMessage) {
		this.mAdminInfoMessage = mAdminInfoMessage;
	}
	
	public String getmLoginPageMessage() {
		return mLoginPageMessage;
	}

	public void setmLoginPageMessage(String mLoginPageMessage) {
		this.mLoginPageMessage = mLoginPageMessage;
	}
	
	public String getmAfterLoginMessage() {
		return mAfterLoginMessage;
	}

	public void setmAfterLoginMessage(String mAfterLoginMessage) {
		this.mAfterLoginMessage = mAfterLoginMessage;
	}
	
	//UI lock
	
	public boolean getmUILock() {
		return mUILock;
	}

	public void setmUILock(boolean uiLock) {
		this.mUILock = uiLock;
	}

	public String getmLockLoginMessage() {
		return mLockLoginMessage;
	}

	public void setmLockLoginMessage(String lockLoginMessage) {
		this.mLockLoginMessage = lockLoginMessage;
	}

	public String getmLockPageMessage() {
		return mLockPageMessage;
	}

	public void setmLockPageMessage(String lockPageMessage) {
		this.mLockPageMessage = lockPageMessage;
	}
	
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		// Values come from the main registry, while storeInRegistry writes through a domain proxy.
		HUBReg r = new HUBReg(RegistryHub.getMainRegistry());
		mBackupFolder = (String)r.get(Key.APPLICATION, Entry.BACKUP_FOLDER);
		// Null becomes an empty string so that storeInRegistry can trim without a null check, and
		// so that empty means no entry.
		if (mBackupFolder == null)
			mBackupFolder = "";
		
		
		mStatisticsUpdateTime = (String)r.get(
				Key.APPLICATION, Entry.SYSTEM_STATISTICS_UPDATE_TIME);
		if (mStatisticsUpdateTime == null) {
			// If the entry is absent, 12:00 differs from the null stored value, so the first save
			// writes it out.
			mStatisticsUpdateTime = "12:00";
		}
		
		Boolean statisticsUpdateMailEnabled = (Boolean) r.get(
				Key.APPLICATION, Entry.SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED);
		// A missing entry unboxes to false rather than throwing on null.
		this.mStatisticsUpdateMailEnabled = (statisticsUpdateMailEnabled != null ? statisticsUpdateMailEnabled : false);
		
		mJobArchiveFolder = (String)r.get(Key.APPLICATION, Entry.JOB_ARCHIVE_FOLDER);
		if (mJobArchiveFolder == null) {
			mJobArchiveFolder = "";
		}
		
		Boolean accountRecovery = (Boolean)r.get(Key.APPLICATION, Entry.ACCOUNT_RECOVERY);
		mAccountRecovery = (accountRecovery != null ? accountRecovery : true);
		
		Boolean multipleLogins = (Boolean)r.get(Key.APPLICATION, Entry.DISALLOW_MULTIPLE_LOGINS);
		mMultipleLogins = (multipleLogins != null ? multipleLogins : false);
		
		Boolean sendQueueDisabled = (Boolean)r.get(Key.APPLICATION, Entry.QUEUE_DISABLED);
		mSendQueueDisabled = (sendQueueDisabled != null ? sendQueueDisabled : false);
		
		Boolean ui_lock = (Boolean) r.get(Key.APPLICATION, Entry.UI_LOCK);
		mUILock = (ui_lock != null ? ui_lock : false);
		
		mLockLoginMessage = (String) r.get(Key.APPLICATION, Entry.LOCK_LOGIN_MESSAGE);
		if(mLockLoginMessage == null) {
			// ResourceBundle.getString throws MissingResourceException if the key is absent from
			// the bundle.
			mLockLoginMessage = mBundle.getString(
					"plugin/LUI19/applicationGeneral.msg.defaultLockLoginMessage");
		}
		
		mLockPageMessage = (String) r.get(Key.APPLICATION, Entry.LOCK_PAGE_MESSAGE);
		if(mLockPageMessage == null) {
			mLockPageMessage = mBundle.getString(
					"plugin/LUI19/applicationGeneral.msg.defaultLockPageMessage");
		}
		
		mAdminInfoMessage = (String)r.get(Key.APPLICATION, Entry.ADMIN_INFO_MESSAGE);
		if (mAdminInfoMessage == null) {
			mAdminInfoMessage = "";
		}
		
		mLoginPageMessage = (String)r.get(Key.APPLICATION, Entry.LOGIN_PAGE_MESSAGE);
		if (mLoginPageMessage == null) {
			mLoginPageMessage = "";
		}
		
		mAfterLoginMessage = (String)r.get(Key.APPLICATION, Entry.AFTER_LOGIN_MESSAGE);
		if (mAfterLoginMessage == null) {
			mAfterLoginMessage = "";
		}
		
	}
	
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg r = new HUBReg(RegistryHub.getMainRegistry());
		// Current values are always read from the main registry (r), while puts and deletes go
		// only to the proxy (pr) for mRegDomain.
		HUBReg pr = new HUBReg(RegistryHub.getRegistryProxy(this.mRegDomain, "application", "HubRegProxy"));
		
		String backupFolder = (String)r.get(Key.APPLICATION, Entry.BACKUP_FOLDER);
		// Every string field follows the same three cases. Empty with an existing entry deletes
		// it; non-empty and different writes it; empty with no entry does nothing. For example, "
		// /data " is trimmed to "/data" and is written only if the stored value is not "/data".
		mBackupFolder = mBackupFolder.trim();
		if (mBackupFolder.isEmpty() && backupFolder != null) {
			pr.delete(Key.APPLICATION, Entry.BACKUP_FOLDER);
		} else if(!mBackupFolder.isEmpty() && !mBackupFolder.equals(backupFolder)) {
			pr.put(Key.APPLICATION, Entry.BACKUP_FOLDER, mBackupFolder);
		}
		
		String currentTime = (String)r.get(Key.APPLICATION, Entry.SYSTEM_STATISTICS_UPDATE_TIME);
		mStatisticsUpdateTime = mStatisticsUpdateTime.trim();
		// After validate the time is non-empty, so it is never deleted, only written when it
		// differs, including when it is absent.
		if (!mStatisticsUpdateTime.equals(currentTime)) {
			pr.put(Key.APPLICATION, Entry.SYSTEM_STATISTICS_UPDATE_TIME, mStatisticsUpdateTime);
		}		
		
		Boolean newMailEnabled = mStatisticsUpdateMailEnabled;
		Object currentEnabledObject = r.get(Key.APPLICATION, Entry.SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED);
		// An absent entry counts as different, so the first save writes every flag even when its
		// value is false.
		if (currentEnabledObject == null || !((Boolean)currentEnabledObject).equals(newMailEnabled)) {
			pr.put(Key.APPLICATION, Entry.SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED, newMailEnabled);
		}
		
		String jobArchiveFolder = (String)r.get(Key.APPLICATION, Entry.JOB_ARCHIVE_FOLDER);
		mJobArchiveFolder = mJobArchiveFolder.trim();
		if (mJobArchiveFolder.isEmpty() && jobArchiveFolder != null) {
			pr.delete(Key.APPLICATION, Entry.JOB_ARCHIVE_FOLDER);
		} else if(!mJobArchiveFolder.isEmpty() && !mJobArchiveFolder.equals(jobArchiveFolder)) {
			pr.put(Key.APPLICATION, Entry.JOB_ARCHIVE_FOLDER, mJobArchiveFolder);			
		}
		
		Boolean value = mAccountRecovery;
		Object obj = r.get(Key.APPLICATION, Entry.ACCOUNT_RECOVERY);
		// Compared the same way as the mail flag, so a default of true from readFromRegistry is
		// persisted on the first save.
		if (obj == null || !((Boolean)obj).equals(value)) {
			pr.put(Key.APPLICATION, Entry.ACCOUNT_RECOVERY, value);						
		}
		
		Boolean newMultipleLogins = mMultipleLogins;
		Object multipleLogins = r.get(Key.APPLICATION, Entry.DISALLOW_MULTIPLE_LOGINS);
		if (multipleLogins == null || !((Boolean)multipleLogins).equals(newMultipleLogins)) {
			pr.put(Key.APPLICATION, Entry.DISALLOW_MULTIPLE_LOGINS, newMultipleLogins);						
		}
		
		Boolean newSendQueueDisablef = mSendQueueDisabled;
		Object sendQueueDisablef = r.get(Key.APPLICATION, Entry.QUEUE_DISABLED);
		if (sendQueueDisablef == null || !((Boolean)sendQueueDisablef).equals(newSendQueueDisablef)) {
			pr.put(Key.APPLICATION, Entry.QUEUE_DISABLED, newSendQueueDisablef);						
		}
		
		//UI lock
		
		Boolean newUiLock = mUILock;
		Object oUiLock = r.get(Key.APPLICATION, Entry.UI_LOCK);
		// Written through the same proxy as the other flags.
		if (oUiLock == null || !((Boolean)oUiLock).equals(newUiLock)) {
			pr.put(Key.APPLICATION, Entry.UI_LOCK, newUiLock);						
		}
		
		String lockLoginMessage = (String)r.get(Key.APPLICATION, Entry.LOCK_LOGIN_MESSAGE);
		mLockLoginMessage = mLockLoginMessage.trim();
		// Deleting the lock message makes readFromRegistry fall back to the bundle text on the
		// next load.
		if (mLockLoginMessage.isEmpty() && lockLoginMessage != null) {
			pr.delete(Key.APPLICATION, Entry.LOCK_LOGIN_MESSAGE);
		} else if(!mLockLoginMessage.isEmpty() && !mLockLoginMessage.equals(lockLoginMessage)) {
			pr.put(Key.APPLICATION, Entry.LOCK_LOGIN_MESSAGE, mLockLoginMessage);
		}
		
		String lockPageMessage = (String)r.get(Key.APPLICATION, Entry.LOCK_PAGE_MESSAGE);
		mLockPageMessage = mLockPageMessage.trim();
		if (mLockPageMessage.isEmpty() && lockPageMessage != null) {
			pr.delete(Key.APPLICATION, Entry.LOCK_PAGE_MESSAGE);
		} else if(!mLockPageMessage.isEmpty() && !mLockPageMessage.equals(lockPageMessage)) {
			pr.put(Key.APPLICATION, Entry.LOCK_PAGE_MESSAGE, mLockPageMessage);
		}
		
		String adminInfoMessage = (String)r.get(Key.APPLICATION, Entry.ADMIN_INFO_MESSAGE);
		// The admin info and login messages have no fallback text, so deleting them leaves an
		// empty string on the next read.
		mAdminInfoMessage = mAdminInfoMessage.trim();
		if (mAdminInfoMessage.isEmpty() && adminInfoMessage != null) {
			pr.delete(Key.APPLICATION, Entry.ADMIN_INFO_MESSAGE);
		} else if(!mAdminInfoMessage.isEmpty() && !mAdminInfoMessage.equals(adminInfoMessage)) {
			pr.put(Key.APPLICATION, Entry.ADMIN_INFO_MESSAGE, mAdminInfoMessage);
		}
		
		String loginPageMessage = (String)r.get(Key.APPLICATION, Entry.LOGIN_PAGE_MESSAGE);
		mLoginPageMessage = mLoginPageMessage.trim();
		if (mLoginPageMessage.isEmpty() && loginPageMessage != null) {
			pr.delete(Key.APPLICATION, Entry.LOGIN_PAGE_MESSAGE);
		} else if(!mLoginPageMessage.isEmpty() && !mLoginPageMessage.equals(loginPageMessage)) {
			pr.put(Key.APPLICATION, Entry.LOGIN_PAGE_MESSAGE, mLoginPageMessage);
		}
		
		String afterLoginMessage = (String)r.get(Key.APPLICATION, Entry.AFTER_LOGIN_MESSAGE);
		mAfterLoginMessage = mAfterLoginMessage.trim();
		// Each of these trims assumes a non-null field, which readFromRegistry establishes by
		// mapping null to an empty string.
		if (mAfterLoginMessage.isEmpty() && afterLoginMessage	 != null) {
			pr.delete(Key.APPLICATION, Entry.AFTER_LOGIN_MESSAGE);
		} else if(!mAfterLoginMessage.isEmpty() && !mAfterLoginMessage.equals(afterLoginMessage)) {
			pr.put(Key.APPLICATION, Entry.AFTER_LOGIN_MESSAGE, mAfterLoginMessage);
		}
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The base reset runs first, then the booleans are cleared.
		super.reset(mapping, request);
		// An unchecked HTML checkbox is not submitted, so each flag must start false or a box the
		// user cleared would keep its old true value.
		mStatisticsUpdateMailEnabled = false;
		mAccountRecovery = false;
		mMultipleLogins = false;
		mSendQueueDisabled = false;
		mUILock = false;
	}
}
