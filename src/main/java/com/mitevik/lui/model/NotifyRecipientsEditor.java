/*
 * Builds the JSON lists a notification-recipient picker works with, and turns a chosen list back
 * into NotifyRecipient objects. The constructor gathers the recipients that may be picked (other
 * accounts of the user's group plus configured custom addresses) and optional defaults, each
 * serialized by jsonForNotifyRecipients. initializeSelectedRecipients stores a chosen list
 * together with its JSON. setSelected replaces only the JSON, so parse must be called afterwards
 * to rebuild the recipient vector, resolving account refs through the account validator. Store or
 * remote failures during these lookups surface as InternalServerException.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class NotifyRecipientsEditor {

	private final boolean mRecipientAvailableForSelection;
	private final String mAvailableRecipients_JSON;
	/**
	 * Stays null when the constructor gets no key, so getDefaultForDisplay then returns null.
	 */
	private String mDefaultRecipients_JSON;
	private String mSelectedRecipients_JSON;
	private Vector<NotifyRecipient> mSelectedRecipients;
	private boolean mSendNotificationsAlsoForRepeatedDelivery;
	private boolean mRepeatedOrExtendedDelivery;

	public NotifyRecipientsEditor(
		User user,
		PreferencesUser prefs,
        PreferencesUser.Key custom_notify_addresses_key
	) throws InternalServerException {

		// The custom addresses come from the default preference entry for
		// PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES, not from the passed key.
		Vector<NotifyRecipient> available_recipients =
			getAvailableRecipients((String)prefs.getDefaultEntry(PreferencesUser.Key.PUSH_SERVICE__CUSTOM_NOTIFY_ADDRESSES), user);

        if (custom_notify_addresses_key != null) {
            mDefaultRecipients_JSON =
                    jsonForNotifyRecipients(
                            MailJobUtil.getFullListOfNotifyRecipients(user, null, custom_notify_addresses_key));
		}
		// True when at least one other group account or custom address was found; it is taken from
		// the vector before serialization, so accounts that jsonForNotifyRecipients later drops
		// still count.
		mRecipientAvailableForSelection = !available_recipients.isEmpty();
		mAvailableRecipients_JSON = jsonForNotifyRecipients(available_recipients);
	}
	
	/**
	 * Result order is group accounts first, then custom addresses. Only a group-scope user
	 * contributes group accounts; a null user or a single-scope user yields custom addresses only.
	 */
	public static Vector<NotifyRecipient> getAvailableRecipients(String custom_addresses, User user_for_exclusion)
	throws InternalServerException {

		Vector<NotifyRecipient> available_recipients = new Vector<NotifyRecipient>();
		try {
			RecoveringRemoteAccountValidatorWrapper account_validator = LUIMain.getAccountValidator();
			Vector<UserAccount> source_accounts;
			if (user_for_exclusion != null && user_for_exclusion.isGroupScope()) {
				source_accounts = account_validator.getAccountsInGroup(user_for_exclusion);
			}
			else {
				source_accounts = new Vector<UserAccount>();
			}
			// Vector.remove drops only the first element equal to the user's own account; if that
			// account is not in the list, nothing changes.
			if (user_for_exclusion != null) {
			    //remove user itself
			    source_accounts.remove(account_validator.getAccount(user_for_exclusion.getmRef()));
			}
			for (UserAccount ua : source_accounts) {
				available_recipients.add(new NotifyRecipient(ua));
			}
			// Because the result is a TreeSet, the custom addresses come out sorted and each
			// appears once; a null set adds nothing.
			TreeSet<String> custom_addresses_set = Util.separatedListToTreeSet(custom_addresses, "\r\n");
			if (custom_addresses_set != null) {
				for (String s : custom_addresses_set) {
					available_recipients.add(new NotifyRecipient(s));
				}
			}
		}
		catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Unable to load scope accounts for preferences display", e);
		}
		return available_recipients;
	}

	public void initializeSelectedRecipients(Vector<NotifyRecipient> selected_recipients,
			boolean send_notifications_also_for_repeated_delivery,
			boolean repeated_or_extended_delivery)
	throws InternalServerException {

		mSelectedRecipients = selected_recipients;
		mSelectedRecipients_JSON = jsonForNotifyRecipients(mSelectedRecipients);
		mSendNotificationsAlsoForRepeatedDelivery = send_notifications_also_for_repeated_delivery;
		mRepeatedOrExtendedDelivery = repeated_or_extended_delivery;
	}

    /**
     * A null collection yields "" rather than "[]", which parse treats as no selection. A custom
     * address becomes {"customAddress": ...}, an account becomes {"ref": ..., "userName": ...};
     * for example, a custom address plus account ref 7 named "ann" gives
     * [{"customAddress":"x@y"},{"ref":7,"userName":"ann"}].
     */
    public static String jsonForNotifyRecipients(Collection<NotifyRecipient> notify_recipients) throws InternalServerException {
    	if (notify_recipients == null) {
    		return "";
    	}
		Vector<Map<String, Object>> output = new Vector<Map<String, Object>>();
		RecoveringRemoteAccountValidatorWrapper account_validator = LUIMain.getAccountValidator();
		for (NotifyRecipient nr : notify_recipients) {
		    Map<String, Object> json = new HashMap<String, Object>();
		    if (nr.mCustomEmailAddress != null) {
		    	json.put("customAddress", nr.mCustomEmailAddress);
		    }
		    else {
		    	UserAccount user_account;
				try {
					user_account = account_validator.getAccount(nr.mAccountRef);
				} catch (ZXObjectStoreException | ZXRemoteException e) {
					throw new InternalServerException("Unable to load scope accounts for preferences display", e);
				}
		    	if (user_account != null) {
		    		json.put("ref", nr.mAccountRef);
		    		json.put("userName", user_account.getmUserName());
		    	}
		    }
		    // An account ref the validator no longer finds leaves the map empty, and that
		    // recipient is omitted from the array.
		    if (!json.isEmpty()) {
		    	output.add(json);
		    }
		}
		return new JSONArray(output).toString();
    }

	public boolean isRecipientAvailableForSelection() {
		return mRecipientAvailableForSelection;
	}

	public boolean isSendNotificationsAlsoForRepeatedDelivery() {
		return mSendNotificationsAlsoForRepeatedDelivery;
	}
	
	public void setSendNotificationAlsoForRepeatedDelivery(boolean notification) {
		mSendNotificationsAlsoForRepeatedDelivery = notification;
	}
	
	public boolean isRepeatedOrExtendedDelivery() {
		return mRepeatedOrExtendedDelivery;
	}

	public String getDefaultForDisplay() {
		return mDefaultRecipients_JSON;
	}

	public String getAvailable() {
		return mAvailableRecipients_JSON;
	}

	public String getSelected() {
		return mSelectedRecipients_JSON;
	}

	/**
	 * Only the JSON changes here; getSelectedRecipients keeps the old vector until parse runs.
	 */
	public void setSelected(String selected) {
		mSelectedRecipients_JSON = selected;
	}
	
	/**
	 * The vector is reset to null first, so null or empty JSON leaves it null, not an empty
	 * vector. Rows with "customAddress" become custom recipients; any other row must carry an
	 * integer "ref", and refs that no longer resolve to an account are skipped.
	 */
	public void parse() 
	throws InternalServerException {
		mSelectedRecipients = null;
		if (mSelectedRecipients_JSON != null && !mSelectedRecipients_JSON.isEmpty()) {
			mSelectedRecipients = new Vector<NotifyRecipient>();
			try {
				JSONArray json = new JSONArray(mSelectedRecipients_JSON);
				int length = json.length();
				RecoveringRemoteAccountValidatorWrapper account_validator = LUIMain.getAccountValidator();
				for (int i=0;i<length;i++) {
					JSONObject row = (JSONObject)json.get(i);
					if (row.has("customAddress")) {
						mSelectedRecipients.add(new NotifyRecipient(row.getString("customAddress")));
					}
					else {
						UserAccount ua = account_validator.getAccount(row.getInt("ref"));
						if (ua != null) {
							mSelectedRecipients.add(new NotifyRecipient(ua));
						}
					}
				}
			}
			catch(JSONException e) {
				throw new InternalServerException("Unable to parse json for notify recipients", e);
			} catch (ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException(e);
			}
			
		}
	}

	public Vector<NotifyRecipient> getSelectedRecipients() {
		return mSelectedRecipients;
	}

	
}
