package com.mitevik.lui.model.v06;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.Serializable;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A recipient is either an account ref or a custom email address, never both.
 */
public class NotifyRecipient implements Serializable, Comparable<NotifyRecipient> {

	private static final long serialVersionUID = -5093461440943817522L;
	
	public static final String CUSTOM_ADDRESS_JSON_PROPERTY = "customAddress";
	public static final String ACCOUNT_REF_JSON_PROPERTY = "ref";
	public static final String USER_NAME_JSON_PROPERTY = "userName";
	
	public final int mAccountRef;
	public final String mCustomEmailAddress;
	
	public NotifyRecipient(String customEmailAddress) {
		super();
		
		// -3 marks a custom-address recipient. Because compareTo orders by account ref first,
		// custom recipients sort before accounts with refs above -3.
		this.mAccountRef = -3;
		this.mCustomEmailAddress = customEmailAddress;
	}
	
	public NotifyRecipient(UserAccount account) {
		this(account.getmSeqNo());
	}

	private NotifyRecipient(int accountRef) {
		super();
		
		this.mAccountRef = accountRef;
		this.mCustomEmailAddress = null;
	}	
	
	/**
	 * Returns null if the account is not found or has no notification address.
	 */
	public String getEmailAddress() throws ZXObjectStoreException, ZXRemoteException {
		
		if (this.mCustomEmailAddress != null) {
			return this.mCustomEmailAddress;
		} else {
			
			UserAccount account = LUIMain.getAccountValidator().getAccount(this.mAccountRef);
			
			return account == null? null: account.getNotificationAddress();
			
		}
		
	}

	/**
	 * Joins custom addresses and found accounts with separatorChars and skips accounts that are
	 * not found. If nothing was added (null, empty or only missing accounts), the localized "none"
	 * text is returned.
	 */
	public static String toDisplayList(
			Vector<NotifyRecipient> recipients, 
			ResourceBundle localeBundle,
			String separatorChars) throws ZXObjectStoreException, ZXRemoteException {
		
		StringBuilder result = new StringBuilder();
		
		RecoveringRemoteAccountValidatorWrapper accountValidator = 
				LUIMain.getAccountValidator();
		
		if (recipients != null) {
		
			for (NotifyRecipient recipient : recipients) {
				
				// The separator only goes between appended entries, so skipped accounts leave no
				// doubled separators.
				int lengthBeforeEntry = result.length();
				if (result.length() > 0) {
					result.append(separatorChars);
				}
				
				if (recipient.mCustomEmailAddress != null) {
					result.append(localeBundle.getString("notifyRecipientsEditor.msg.address")).append(" '").append(recipient.mCustomEmailAddress).append('\'');
				} else {
					
					UserAccount account = accountValidator.getAccount(recipient.mAccountRef);
					
					if (account != null) {
						result.append(localeBundle.getString("notifyRecipientsEditor.msg.user")).append(" '").append(account.getmUserName()).append('\'');
					} else {
						result.setLength(lengthBeforeEntry);
					}
				}
				
			}
		
		}
		
		if (result.length() == 0) {
			result.append(localeBundle.getString("notifyRecipientsEditor.msg.none"));
		}
		
		return result.toString();
	
	}
	
	/*For a given collection of recipients, return the list of confirmed user ids (@see PreferencesUser.getPreferences)
	 * @param recipients may be null; the requesting user is always considered as well.
	 * @param subscriptionKey the subscription key that determines the subscription level.
	 * @param anyLevel if true, accepts any subscription level other than NONE, otherwise only accepts ALL
	 * @return null if no user is confirmed*/
	static public Integer[] toConfirmedUserRefList(Collection<NotifyRecipient> recipients,
		UserAccount requestingUser, 
		PreferencesUser.Key subscriptionKey,
		boolean anyLevel) throws InternalServerException {
	
		Vector<NotifyRecipient> recipientsToFilter = new Vector<NotifyRecipient>();
		
		/*build a list of recipients based on the incoming list, plus the 
		 * requesting user.*/
		if (recipients != null) {
			recipientsToFilter.addAll(recipients);
		}
					
		// requestingUser must be non-null, since its seq no is read here. It is checked like any
		// other recipient.
		recipientsToFilter.add(new NotifyRecipient(requestingUser));
	
		/*Since we are going to accept user references from different
		 * sources, they may overlap.  Use a sorted set so we only
		 * keep unique elements.*/
		TreeSet<Integer> confirmedUserRefs = new TreeSet<Integer>();
		
		try {
		
			for (NotifyRecipient recipient : recipientsToFilter) {
																
				// Custom-address recipients never add a user ref.
				if (recipient.mCustomEmailAddress == null) {
					
					UserAccount account = LUIMain.getAccountValidator().getAccount(recipient.mAccountRef);
					
					if (account != null) {
						
						PreferencesUser recipientPrefs = PreferencesUser.getPreferencesIfExists(recipient.mAccountRef);
						
						NotificationSubscriptionType pref;
						if (recipientPrefs != null) {
							pref = recipientPrefs.getDefaultEntry(subscriptionKey,
							    Defaults.DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION);
						} else {
						    //if the user does not have preferences, use the system default so we don't NPE
							pref = Defaults.DEFAULT_IMMEDIATE_NOTIFICATION_SUBSCRIPTION; 
						}
						
						
						// With anyLevel true, every level but NONE is accepted; with false, only
						// ALL is.
						if ((anyLevel && pref.mSubscriptionLevel != NotificationSubscriptionType.SubscriptionLevel.NONE) ||
							(!anyLevel && pref.mSubscriptionLevel == NotificationSubscriptionType.SubscriptionLevel.ALL)) {
							// The ref comes from the found account, and the TreeSet drops a
							// requesting user who is also listed.
							confirmedUserRefs.add(account.getmSeqNo());
						}
						
					}
					
				}
				
			}
		
		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Unable to determine confirmed contact addresses for clonedCopy", e);
		}
		
		if (confirmedUserRefs.isEmpty()) {
			return null;
		} else {
			// The array is in ascending ref order, as kept by the TreeSet.
			Integer [] fallbackArray = new Integer[confirmedUserRefs.size()];
			return confirmedUserRefs.toArray(fallbackArray);
		}
		
	}

	/*For a given collection of recipients, return the list of confirmed email contact addresses.
	 * @param recipients may be null.
	 * @param subscriptionKey the subscription key that determines the subscription level.
	 * @param anyLevel if true, accepts any subscription level other than NONE, otherwise only accepts ALL
	 * @return null if no address is confirmed*/
	static public String[] toConfirmedAddressList(Collection<NotifyRecipient> recipients,
		PreferencesUser.Key subscriptionKey,
		boolean anyLevel) throws InternalServerException {
		
		Vector<NotifyRecipient> recipientsToFilter = new Vector<NotifyRecipient>();
		
		/*build a list of recipients based on the incoming list.*/
		if (recipients != null) {
			recipientsToFilter.addAll(recipients);
		}

		
		/*Since we are going to accept contact addresses from different
		 * sources, they DO overlap.  Use a sorted set so we only
		 * keep unique elements.  Putting the addresses into a sorted
		 * set makes sure that we get our final length right.*/
		TreeSet<String> confirmedContactAddresses = new TreeSet<String>();
		
		try {
		
			for (NotifyRecipient recipient : recipientsToFilter) {
																
				// An account recipient counts only if the account is found and has a non-null
				// notification address.
				if (recipient.mCustomEmailAddress == null) {
					
					UserAccount account = LUIMain.getAccountValidator().getAccount(recipient.mAccountRef);
					
					if (account != null) {
						
						String recipientEmailAddress = account.getNotificationAddress();
						
						if (recipientEmailAddress != null) {
							
							PreferencesUser recipientPrefs = PreferencesUser.getPreferencesIfExists(recipient.mAccountRef);
							
							NotificationSubscriptionType pref;
							
							if (recipientPrefs != null) {
								pref = recipientPrefs.getDefaultEntry(subscriptionKey,
								    Defaults.DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION);
							} else {
							    //if the user does not have preferences, use the system default so we don't NPE
								pref = Defaults.DEFAULT_EMAIL_DELIVERY_SUBSCRIPTION;
							}
							
							
							if ((anyLevel && pref.mSubscriptionLevel != NotificationSubscriptionType.SubscriptionLevel.NONE) ||
								(!anyLevel && pref.mSubscriptionLevel == NotificationSubscriptionType.SubscriptionLevel.ALL)) {
								confirmedContactAddresses.add(recipientEmailAddress);
							}
							
						}
						
					}
				
				} else {
					// Custom addresses skip the subscription check and are always included.
					confirmedContactAddresses.add(recipient.mCustomEmailAddress);
				}
				
			}
		
		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Unable to determine confirmed contact addresses for clonedCopy", e);
		}
		
		if (confirmedContactAddresses.isEmpty()) {
			return null;
		} else {
			// Addresses are sorted by String order, which is case-sensitive, so only exact
			// duplicates are merged.
			String[] fallbackArray = new String[confirmedContactAddresses.size()];
			return confirmedContactAddresses.toArray(fallbackArray);
		}
		
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if ((obj instanceof NotifyRecipient) == false) {
			return false;
		} else if (obj == this) {
			return true;
		}

		NotifyRecipient otherRecip = (NotifyRecipient) obj;
		
		// Equal only when both the account ref and the custom address match. This agrees with
		// compareTo returning 0.
		return (this.mAccountRef == otherRecip.mAccountRef && Util.areObjectsEqual(this.mCustomEmailAddress, otherRecip.mCustomEmailAddress));
	
	}
	
	@Override
	public int compareTo(@NotNull NotifyRecipient obj) {
		
		int result = Integer.compare(this.mAccountRef, obj.mAccountRef);
		
		if (result == 0) {
		
			result = Util.compare(this.mCustomEmailAddress, obj.mCustomEmailAddress);
			
		}
		
		return result;

	}

}
