/*
 * Holds the settings of one mailing list and turns them into list header lines of the form "*
 * NAME=value,value". appendSettings walks every ListservListHeaderKeyword in turn. For each one,
 * values from mCustomSettings win; otherwise getKeywordValues derives values from the fields, and
 * writeKeywordValueTo formats them and wraps long lines. Most setters throw PetrificationException
 * once petrify() has run, and they set the changed flag only when the value really differs.
 * isChanged and setChanged spread that flag over the nested setting objects, and readObject fills
 * in defaults for fields missing from older serialized data.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservListHeaderUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This "wrapper" type holds the header information for a LISTSERV list and
 * writes it out as list header keyword lines.
 */
public class ListservListHeaderWrapper extends PetrifiableModelBean {

	/**
	 * A fixed serial version lets older serialized instances still load. readObject then fills the
	 * fields those streams lack.
	 */
	static final long serialVersionUID = 655797484358082620L;
	
	/**
	 * Written as Max(n) in the AUTO_DELETE keyword only when bounces are deleted with a delay.
	 */
	public static final int DEFAULT_AUTO_DELETE_MAX = 100; 
	/**
	 * Written as Delay(n) in AUTO_DELETE under the same condition as the maximum.
	 */
	public static final int DEFAULT_AUTO_DELETE_DELAY = 4;
	/**
	 * getKeywordValues also falls back to this value when mDailyMessagesPerList is 0, so
	 * DAILY_THRESHOLD never carries a zero list limit.
	 */
	public static final int DEFAULT_DAILY_MESSAGES_PER_LIST = 50;

	/**
	 * isDisabledHeader treats a header as disabled when this text appears anywhere in it.
	 */
	public static final String DUMMY_LIST_OWNER = "list.deleted.by.maestro@";

	/**
	 * Chooses the branch taken for SEND, SENDER, EDITOR and MODERATOR output.
	 */
	private ListservListType mListType = ListservListType.ANNOUNCEMENT;
	/**
	 * Holds one string of addresses separated by commas and/or spaces, which is split with
	 * StringTokenizer wherever it is used. An empty string means no owners, and
	 * determineOwnerAddresses then returns null.
	 */
	private String mOwnerAddresses = "";
	private boolean mDigest;
	/**
	 * Never null after either constructor or readObject. petrify, isChanged, setChanged and the
	 * copy constructor dereference it without a check.
	 */
	private ListservListSubscriberOptions mDefaultOptions = new ListservListSubscriberOptions();
	
	/**
	 * Each of these flags, when true, adds its own MiscOption to the MISC_OPTIONS keyword.
	 */
	private boolean mSubjectTagAddedForIETFHDRSubscribers;
	private boolean mSequenceNumberAddedToSubjectTag;
	private boolean mIgnoreSpamCheck;
	private boolean mIgnoreDKIM;
	private boolean mSuppressApprovedBy;
	private boolean mRemoveMultiByteCharacters;
	private boolean mAssignNewMessageId;
	private boolean mRespectEmailCase;
	
	/**
	 * When non-null it is written in double quotes as SUBJECT_TAG; null writes no SUBJECT_TAG
	 * line.
	 */
	private String mCustomSubjectTag;
	/**
	 * May be null even when mDigest is true; DIGEST then writes only Yes,Same.
	 */
	private ListservListDigestSettings mDigestSettings;
	
	/**
	 * The default of true produces MAIL_MERGE=Yes.
	 */
	private boolean mMailMerge = true;

	/**
	 * NOTIFY is No when this is false. Otherwise it is mCustomNotifyAddress when that is set, and
	 * Yes when it is not.
	 */
	private boolean mNotify;
	private String mCustomNotifyAddress;
	
	/**
	 * The type, address and ignore flag below are handed together to getReplyToValuesForListHeader
	 * for REPLY_TO.
	 */
	private ListservListReplyToType mReplyToType = ListservListReplyToType.SENDER;
	private String mReplyToAddress = "";
	private boolean mReplyToIgnored = true;

	/**
	 * The default writes AUTO_DELETE as Yes,<automation>,Max(1),Delay(0), not the configured
	 * maximum and delay.
	 */
	private ListservListBounceHandlingType mBounceHandlingType = 
		ListservListBounceHandlingType.DELETE_BOUNCES_IMMEDIATELY;
	private ListservListBounceAutomation mBounceAutomation = ListservListBounceAutomation.FULL_AUTO;
	private ListservListProbing mProbing = ListservListProbing.DEFAULT;
	/**
	 * Written as Probe(n) only when mProbing is YES.
	 */
	private int mProbeInterval;
	
	private int mAutoDeleteMax = DEFAULT_AUTO_DELETE_MAX;
	private int mAutoDeleteDelay = DEFAULT_AUTO_DELETE_DELAY;

	private ListservListArchiveIntervalType mArchiveIntervalType = ListservListArchiveIntervalType.NONE;
	/**
	 * Passed to the archive interval type both for NOTEBOOK and for getArchiveLocation.
	 */
	private String mCustomArchiveLocation;
	private ListservListArchiveViewableByType mArchiveViewableByType = 
		ListservListArchiveViewableByType.ADMIN_ONLY;
	
	/**
	 * When non-null, these groups replace mArchiveViewableByType in the NOTEBOOK values.
	 */
	private ListservUserGroupList mAdvancedArchiveAccessLevels;

	/**
	 * Moderator addresses, separated by commas and/or spaces, used for non-announcement lists.
	 */
	private String mModeratorAddresses = "";
	/**
	 * Adds a leading All to MODERATOR, but only when more than one moderator is listed.
	 */
	private boolean mSendPostingsToAllModerators;
	/**
	 * Used for the EDITOR keyword only on ADVANCED lists. readObject also uses it to seed
	 * mAdditionalSenders from older free-discussion data.
	 */
	private String mEditorAddresses = "";
	/**
	 * Null and empty differ. For ANNOUNCEMENT lists a non-null vector, even an empty one, is used
	 * instead of the owner fallbacks in addAllowedSenders.
	 */
	private PetrifiableVector<String> mAdditionalSenders;

	private ListservListConfirmationType mConfirmationType = ListservListConfirmationType.ALL;

	/**
	 * When false, SEND gets a Hold value for discussion lists.
	 */
	private boolean mRequireMessageForwardForApproval;
	private boolean mPublicDiscussion;

	private ListservListAttachmentsType mAttachmentsType = 
		ListservListAttachmentsType.ALL_ALLOWED;
	private boolean mNonMimeAttachmentsAllowed;
	private boolean mMicrosoftExchangeAttachmentsRemoved = true;
	private boolean mHTMLPartRemovedAndPureHTMLRejected;
	private boolean mAdminMessagesUseHTML;
	private String mCustomLanguageTemplate;

	/**
	 * Must be non-null when mAttachmentsType is SOME_ALLOWED or SOME_ALLOWED_CUT_OFF, because
	 * ATTACHMENTS adds all of its entries.
	 */
	private PetrifiableVector<String> mAllowedMimeTypes;

	/**
	 * Mapped to CONFIDENTIAL: PUBLIC gives No, PRIVATE gives Yes and SERVICE gives Service.
	 */
	private ListservListVisibility mVisibility = ListservListVisibility.PRIVATE;

	/**
	 * Both constructors start this with a single OWNERS group, which becomes Errors-To=<that
	 * group's header value>.
	 */
	private ListservUserGroupList mErrorsToRecipients;

	private ListservListFileRotation mChangeLogRotation = ListservListFileRotation.YEARLY_ROTATED;

	/**
	 * A limit of 0 or less writes no SIZELIM line. Otherwise the unit adds a K or M suffix, and
	 * lines add no suffix.
	 */
	private int mMessageSizeLimit;
	private ListservListSizeUnitType mSizeLimitUnits = ListservListSizeUnitType.LINES;
	private int mDailyMessagesPerList = DEFAULT_DAILY_MESSAGES_PER_LIST;
	/**
	 * 0 means no per-subscriber limit; only a positive value is added to DAILY_THRESHOLD.
	 */
	private int mDailyMessagesPerSubscriber;
	/**
	 * setmTitle trims the title, and convertToV47 caps it at 40 characters.
	 */
	private String mTitle;
	private String mDescription;
	
	/**
	 * Only the topic names are written, in list order, as TOPICS.
	 */
	private ListservListTopics mListTopics;
	/**
	 * Any keyword present here overrides the derived values in appendSettings. Several derivations
	 * also read OWNER, EDITOR, MODERATOR and SEND from it.
	 */
	private ListservListCustomHeaderSettings mCustomSettings;
	
	/**
	 * Created lazily by registerCustomMiscOption; its options are appended after the built-in
	 * MISC_OPTIONS flags.
	 */
	private EnumSet<MiscOption> mCustomMiscOptions;

	/**
	 * This object's own flag only. isChanged also ORs in the flags of the nested objects.
	 */
	private boolean mChanged;
	
	// only used when reading older serialized data into the default options
	@Deprecated 
	private boolean mAcknowledge;

	/**
	 * defaultReadObject must run first so the stored fields are in place. Fields the stream lacks
	 * come back as null, false or 0, and the checks below replace those nulls with the same
	 * defaults a new instance gets.
	 */
	private synchronized void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
		
		stream.defaultReadObject();
		if(mBounceAutomation == null) {
			mBounceAutomation = ListservListBounceAutomation.FULL_AUTO;
		}

		// Rebuilds the default errors-to group of owners and petrifies it straight away.
		if(mErrorsToRecipients == null) {
			mErrorsToRecipients = new ListservUserGroupList();
			mErrorsToRecipients.add(new ListservUserGroup(ListservUserRole.OWNERS));
			mErrorsToRecipients.petrify();
		}
		
		if(mChangeLogRotation == null) {
			// older data has no rotation setting; assume yearly rotation
			mChangeLogRotation = ListservListFileRotation.YEARLY_ROTATED;
		}
		
		if(mVisibility == null) {
			mVisibility = ListservListVisibility.PRIVATE;
		}
		
		// Older data kept only the acknowledge flag. A true flag becomes a short-confirmation
		// acknowledge in new default options.
		if(mDefaultOptions == null) {
			mDefaultOptions = new ListservListSubscriberOptions();
			if(mAcknowledge) {
				mDefaultOptions.setmAcknowledgeType(ListservListAcknowledgeType.SHORT_CONFIRMATION);
			}
		}
		
		if(mConfirmationType == null) {
			mConfirmationType = ListservListConfirmationType.ALL;
		}
		
		// handle older data where Editor was used to restrict
		// posting on Free Discussion
		
		if(
			mAdditionalSenders == null
			&&
			mListType == ListservListType.FREE_DISCUSSION
			&&
			mEditorAddresses != null
			&&
			! mEditorAddresses.isEmpty()
		) {

			// Turns the editor string into allowed senders, for example "a@x, b@y" into [a@x,
			// b@y]. Because both comma and space are delimiters, runs of separators give no empty
			// tokens.
			mAdditionalSenders = new PetrifiableVector<String>(String.class);
			StringTokenizer st = new StringTokenizer(mEditorAddresses, ", ");
			while (st.hasMoreTokens()) {
				mAdditionalSenders.add(st.nextToken());
			}
		}
	}

	/**
	 * Only the errors-to group and the default options need building here; every other field takes
	 * its field initializer.
	 */
	public ListservListHeaderWrapper() {
		mErrorsToRecipients = new ListservUserGroupList();
		mErrorsToRecipients.add(new ListservUserGroup(ListservUserRole.OWNERS));
		mDefaultOptions = new ListservListSubscriberOptions();
	}
	
	/**
	 * Copies every setting from original, taking clone() of each nested object instead of sharing
	 * the reference. mChanged is not copied, so the copy starts with its own flag false.
	 * mErrorsToRecipients and mDefaultOptions are cloned without a null check, relying on the
	 * invariant that they are never null.
	 */
	public ListservListHeaderWrapper(
		ListservListHeaderWrapper original
	) {
		
		mListType = original.getmListType(); 
		mOwnerAddresses = original.getmOwnerAddresses();
		mDigest = original.ismDigest();
		mDigestSettings = original.mDigestSettings == null ? null : (ListservListDigestSettings)original.getmDigestSettings().clone();
		mMailMerge = original.ismMailMerge();

		mReplyToType = original.getmReplyToType();
		mReplyToAddress = original.getmReplyToAddress();
		mReplyToIgnored = original.ismReplyToIgnored();
		mBounceHandlingType = original.getmBounceHandlingType(); 
		mBounceAutomation = original.getmBounceAutomation();
		mProbing = original.getmProbing();
		mProbeInterval = original.getmProbeInterval();
		mAutoDeleteMax = original.getmAutoDeleteMax(); 
		mAutoDeleteDelay = original.getmAutoDeleteDelay(); 
		mCustomArchiveLocation = original.mCustomArchiveLocation;
		mArchiveIntervalType = original.getmArchiveIntervalType(); 
		mArchiveViewableByType = original.getmArchiveViewableByType();
		mAdvancedArchiveAccessLevels = original.mAdvancedArchiveAccessLevels == null ? null : (ListservUserGroupList)original.mAdvancedArchiveAccessLevels.clone();
		mErrorsToRecipients = (ListservUserGroupList)original.mErrorsToRecipients.clone();
		mChangeLogRotation = original.mChangeLogRotation;
		mVisibility = original.mVisibility;
		mModeratorAddresses = original.getmModeratorAddresses();
		mSendPostingsToAllModerators = original.mSendPostingsToAllModerators;
		mEditorAddresses = original.getmEditorAddresses();
		mAdditionalSenders = original.mAdditionalSenders == null ? null : (PetrifiableVector<String>)original.mAdditionalSenders.clone();
		mConfirmationType = original.mConfirmationType;
		mAttachmentsType = original.getmAttachmentsType(); 
		mAllowedMimeTypes = original.getmAllowedMimeTypes() == null ? null : (PetrifiableVector<String>)original.getmAllowedMimeTypes().clone();
		mMicrosoftExchangeAttachmentsRemoved = original.ismMicrosoftExchangeAttachmentsRemoved();
		mNonMimeAttachmentsAllowed = original.ismNonMimeAttachmentsAllowed();
		mAdminMessagesUseHTML = original.ismAdminMessagesUseHTML();
		mHTMLPartRemovedAndPureHTMLRejected = original.mHTMLPartRemovedAndPureHTMLRejected;
		mCustomLanguageTemplate = original.mCustomLanguageTemplate;
		mNotify = original.mNotify;
		mCustomNotifyAddress = original.mCustomNotifyAddress;
		mMessageSizeLimit = original.getmMessageSizeLimit(); 
		mSizeLimitUnits = original.getmSizeLimitUnits(); 
		mDailyMessagesPerList = original.getmDailyMessagesPerList();
		mDailyMessagesPerSubscriber = original.getmDailyMessagesPerSubscriber();
		mListTopics = original.getmListTopics() == null ? null : (ListservListTopics)original.getmListTopics().clone();
		mCustomSettings = original.mCustomSettings == null ? null : (ListservListCustomHeaderSettings)original.mCustomSettings.clone();
		mDefaultOptions = (ListservListSubscriberOptions)original.mDefaultOptions.clone();
		mSubjectTagAddedForIETFHDRSubscribers = original.mSubjectTagAddedForIETFHDRSubscribers;
		mSequenceNumberAddedToSubjectTag = original.mSequenceNumberAddedToSubjectTag;
		mIgnoreDKIM = original.mIgnoreDKIM;
		mIgnoreSpamCheck = original.mIgnoreSpamCheck;
		mSuppressApprovedBy = original.mSuppressApprovedBy;
		mRemoveMultiByteCharacters = original.mRemoveMultiByteCharacters;
		mAssignNewMessageId = original.mAssignNewMessageId;
		mCustomSubjectTag = original.mCustomSubjectTag;
		mPublicDiscussion = original.mPublicDiscussion;
		mRequireMessageForwardForApproval = original.mRequireMessageForwardForApproval;
		
		mTitle = original.mTitle;
		mDescription = original.mDescription;
		// The EnumSet stays null on the copy when the original never registered a custom option.
		if(original.mCustomMiscOptions != null) {
			mCustomMiscOptions = original.mCustomMiscOptions.clone();
		}
		mRespectEmailCase = original.mRespectEmailCase;
	}

	/**
	 * Also petrifies the contained lists, custom settings and default options.
	 *
	 * @see com.mitevik.lib.struts.PetrifiableModelBean#petrify()
	 */
	@Override
	public synchronized void petrify() {
		// Petrifies this bean through the superclass first, then each nested object that exists.
		// Errors-to and default options need no null check because they are never null.
		super.petrify();
		if(mListTopics != null) {
			mListTopics.petrify();
		}
		if(mAdvancedArchiveAccessLevels != null) {
			mAdvancedArchiveAccessLevels.petrify();
		}
		mErrorsToRecipients.petrify();
		if(mAllowedMimeTypes != null) {
			mAllowedMimeTypes.petrify();
		}
		if(mCustomSettings != null) {
			mCustomSettings.petrify();
		}
		if(mAdditionalSenders != null) {
			mAdditionalSenders.petrify();
		}
		mDefaultOptions.petrify();
	}
	
	/**
	 * Append the settings for this object into the StringBuffer, one or more
	 * lines per keyword. Custom settings for a keyword take precedence over
	 * the values derived from this object; keywords without any value are
	 * not written.
	 */
	public synchronized void appendSettings(
		StringBuffer settings, 
		String newListName,
		String newArchiveLocation,
		Iterator<String> newDbmsValues
	) {
		
		// The keywords are visited in enum declaration order, so the output order follows the enum
		// and not the order the settings were made.
		for(ListservListHeaderKeyword keyword : ListservListHeaderKeyword.values()) {
			
			// containsKeyword is asked first, so a keyword absent from the custom settings falls
			// through to the derived values.
			Iterator<String> customValues = mCustomSettings != null && mCustomSettings.containsKeyword(keyword)
				? mCustomSettings.getValuesForKeyword(keyword) 
				: null
			;
			
			// Custom values replace the derived ones entirely; the two are never merged. A null
			// derived iterator writes no line for the keyword.
			if(customValues != null) {
				// PART 1: if we have any custom settings for this keyword, use them
				
				writeKeywordValueTo(
					settings,
					keyword,
					customValues
				);
				
			} else {
				// PART 2: do we have a portal "opinion" about this keyword?
				
				writeKeywordValueTo(
					settings,
					keyword,
					getKeywordValues(
						keyword,
						newListName,
						newArchiveLocation,
						newDbmsValues
					)
				);
				
			}
		}
	}

	/**
	 * Builds the SEND values for the given type. For example, an ANNOUNCEMENT with owners "a@x
	 * b@y", no additional senders, no custom OWNER and confirmation ALL gives a@x,b@y,Confirm. A
	 * public FREE_DISCUSSION with NON_MEMBERS and no forward requirement gives
	 * Public,Hold,Confirm,Non-Member. Any other type returns the custom SEND values, or null when
	 * there are no custom settings.
	 */
	public Iterator<String> getSendKeywordValueForType(ListservListType listType) {
		Vector<String> values = new Vector<String>();

		if(listType == ListservListType.ANNOUNCEMENT) {
			
			addAllowedSenders(values, ListservListType.ANNOUNCEMENT);
			// Every confirmation type except NOBODY adds Confirm for announcement lists.
			if(mConfirmationType != ListservListConfirmationType.NOBODY) {
				values.add("Confirm");
			}
						
		} else if(listType == ListservListType.FREE_DISCUSSION) {
			
			if(! mPublicDiscussion) {
				// PART 1: this is only allowed for non-public discussions; public discussions
				// are open by definition to everyone
				
				addAllowedSenders(values, ListservListType.FREE_DISCUSSION);

				values.add("Private");
				if(! mRequireMessageForwardForApproval) {
					values.add("Hold");
				}

				// For non-public discussions only ALL adds Confirm; NON_MEMBERS adds nothing here.
				if(mConfirmationType == ListservListConfirmationType.ALL) {
					values.add("Confirm");
				}
			} else {
				// public discussion
				values.add("Public");
				if(! mRequireMessageForwardForApproval) {
					values.add("Hold");
				}
				
				// The switch has no default, so NOBODY and ALLOWED_POSTERS add no confirmation
				// values for public discussions.
				switch (mConfirmationType) {
					case ALL:
						values.add("Confirm");
						break;
					case NON_MEMBERS:
						values.add("Confirm");
						values.add("Non-Member");
						break;
				}
			}
		} else if(listType == ListservListType.MODERATED_DISCUSSION) {
			// moderated discussion
			values.add("Editor");
			if(! mRequireMessageForwardForApproval) {
				values.add("Hold");
			}

			// Unlike the other types, ALL also adds All here. NOBODY matches no case and adds
			// nothing.
			switch (mConfirmationType) {
				case ALL:
					values.add("Confirm");
					values.add("All");
					break;
				case NON_MEMBERS:
					values.add("Confirm");
					values.add("Non-Member");
					break;
				case ALLOWED_POSTERS:
					values.add("Confirm");
					break;
			}
		} else {
			// advanced list
			if(mCustomSettings != null) {
				// This branch is reached for ADVANCED lists, or any type other than the three
				// above.
				return mCustomSettings.getValuesForKeyword(ListservListHeaderKeyword.SEND);
			}

			// do we have an opinion on this? no
			return null;
		}
		return values.iterator();
	}

	/**
	 * Returns null when there are no custom settings; otherwise it returns whatever the custom
	 * settings give for the keyword. isModeratorSupplied and isOwnerSupplied treat any non-null
	 * result as supplied.
	 */
	public Iterator<String> getCustomValuesForKeyword(ListservListHeaderKeyword keyword) {
		if(mCustomSettings == null) {
			return(null);
		}

		return mCustomSettings.getValuesForKeyword(keyword);
	}

	/**
	 * Fills values by precedence. For ANNOUNCEMENT lists it uses the additional senders, else
	 * custom OWNER values, else the owner addresses. For MODERATED_DISCUSSION it uses custom
	 * EDITOR values alone, or else custom MODERATOR values or the moderator string, followed by
	 * the additional senders. FREE_DISCUSSION uses only the additional senders.
	 */
	private void addAllowedSenders(Vector<String> values, ListservListType listType) {
		if(listType == ListservListType.ANNOUNCEMENT) {

			// These custom owners are taken unfiltered. determineOwnerAddresses filters the same
			// values by mail address validity.
			Iterator<String> customValuesForKeyword = getCustomValuesForKeyword(ListservListHeaderKeyword.OWNER);

			if(mAdditionalSenders != null) {
				values.addAll(mAdditionalSenders);
			}
			else if(customValuesForKeyword != null) {					
				while(customValuesForKeyword.hasNext()) {
					values.add(customValuesForKeyword.next());
				}
			}
			else{
				// Reached only with no custom OWNER values, so this always takes the owner-string
				// branch of determineOwnerAddresses. That branch may return null when the string
				// is empty.
				Iterator<String> ownerAddresses = determineOwnerAddresses();
				while(ownerAddresses != null && ownerAddresses.hasNext()) {
					values.add(ownerAddresses.next());
				}
			}
	
		}
		else if(listType == ListservListType.MODERATED_DISCUSSION) {

			Iterator<String> customValuesForKeyword = getCustomValuesForKeyword(ListservListHeaderKeyword.EDITOR);
			if(customValuesForKeyword != null) {					
				while(customValuesForKeyword.hasNext()) {
					values.add(customValuesForKeyword.next());
				}
			}
			else {
	
				customValuesForKeyword = getCustomValuesForKeyword(ListservListHeaderKeyword.MODERATOR);
				if(customValuesForKeyword != null) {					
					while(customValuesForKeyword.hasNext()) {
						values.add(customValuesForKeyword.next());
					}
				}
				else{
					// Tokenized on comma and space, for example "m1@x,m2@y" into two senders.
					StringTokenizer st = new StringTokenizer(mModeratorAddresses, ", ");
					while (st.hasMoreTokens()) {
						values.add(st.nextToken());
					}
				}
	
				// Added only in this fallback path; custom EDITOR values exclude the additional
				// senders.
				if(mAdditionalSenders != null) {
					values.addAll(mAdditionalSenders);
				}
			}
			
		}
		else if(listType == ListservListType.FREE_DISCUSSION) {

			if(mAdditionalSenders != null) {
				values.addAll(mAdditionalSenders);
			}
		}
	}
	
	/**
	 * Derives one keyword's values from the fields. A null result means no opinion, and
	 * appendSettings then writes no line. Cases that break, and keywords with no case, reach the
	 * final return null. An empty iterator also writes nothing, because writeKeywordValueTo writes
	 * only when at least one value exists.
	 */
	public Iterator<String> getKeywordValues(
		ListservListHeaderKeyword keyword,
		String listName,
		String archiveRoot,
		Iterator<String> dbmsValues
	) {
		 
		Vector<String> values;
		
		switch(keyword) {
		
			// For example, DELAYED_BOUNCE_DELETE with max 100, delay 4 and probing YES at interval
			// 7 gives Yes,<automation>,Max(100),Delay(4),Probe(7). Probing DEFAULT adds no Probe
			// value. A handling type other than the three tested gives an empty iterator and so no
			// line.
			case AUTO_DELETE:
				
				values = new Vector<String>();
				
				if(mBounceHandlingType == ListservListBounceHandlingType.COLLECT_BOUNCES) {
					values.add("No");
				} else if(mBounceHandlingType == ListservListBounceHandlingType.DELAYED_BOUNCE_DELETE) {
					values.add("Yes");
					values.add(mBounceAutomation.mValueForHeader);
					values.add("Max(" + mAutoDeleteMax + ")");
					values.add("Delay(" + mAutoDeleteDelay + ")");
					
					if(mProbing != null) {
						if(mProbing == ListservListProbing.NONE) {
							values.add("Probe(0)");
						} else if(mProbing == ListservListProbing.YES) {
							values.add("Probe(" + mProbeInterval + ")");
						}
					}
				} else if(mBounceHandlingType == ListservListBounceHandlingType.DELETE_BOUNCES_IMMEDIATELY) {
					values.add("Yes");
					values.add(mBounceAutomation.mValueForHeader);
					values.add("Max(1)");
					values.add("Delay(0)");

					if(mProbing != null) {
						if(mProbing == ListservListProbing.NONE) {
							values.add("Probe(0)");
						} else if(mProbing == ListservListProbing.YES) {
							values.add("Probe(" + mProbeInterval + ")");
						}
					}
				}
				
				return(values.iterator());
				
			case DBMS:
				// The caller's iterator is passed through unchanged; null writes no DBMS line.
				return(dbmsValues);

			case ERRORS_TO:
				// Unreachable for objects built by the constructors or readObject, but it still
				// yields Owners.
				if(mErrorsToRecipients == null) {
					return(new OneElementIterator("Owners"));
				}
				
				values = new Vector<String>();
				for(ListservUserGroup thisUserGroup: mErrorsToRecipients) {
					values.add(thisUserGroup.getValueForHeader());
				}
				
				return(values.iterator());

			case REVIEW:
				return(new OneElementIterator("Owners"));
				
			case EDITOR:
				return(determineEditorAddresses());
				
			case MODERATOR:
				// true allows the leading All when several moderators are set and postings go to
				// all of them.
				return(determineModeratorAddresses(true));
				
			case NOTEBOOK:
				
				// The interval type supplies the base values from the archive root, list name and
				// custom location. Access levels are appended only when archiving is on, and
				// advanced levels replace the single viewable-by value.
				values = mArchiveIntervalType.getNotebookValueForListHeader(archiveRoot, listName, mCustomArchiveLocation);
				if(mArchiveIntervalType != ListservListArchiveIntervalType.NONE) {
					if(mAdvancedArchiveAccessLevels == null) {
						values.add(mArchiveViewableByType.getValueForHeader());
					} else {
						for(ListservUserGroup thisGroup : mAdvancedArchiveAccessLevels) {
							values.add(thisGroup.getValueForHeader());
						}
					}
				}
				
				return(values.iterator());
				
			case OWNER:
				return(determineOwnerAddresses());

			case NOTIFY:
			{
				final String value;
				
				if(! mNotify){
					value = "No";
				}
				else if(mCustomNotifyAddress != null){
					value = mCustomNotifyAddress;
				}
				else{
					value = "Yes";
				}
				
				return(new OneElementIterator(value));
			}

			// For example, 500 with KILOBYTES gives 500K, and 200 with LINES gives 200. A limit of
			// 0 or less breaks out and returns null, so no SIZELIM line is written.
			case SIZELIM:{
				StringBuilder size = new StringBuilder();
				if(mMessageSizeLimit > 0) {
					size.append(mMessageSizeLimit);
					if(mSizeLimitUnits == ListservListSizeUnitType.KILOBYTES) {
						size.append('K');
					} else if(mSizeLimitUnits == ListservListSizeUnitType.MEGABYTES) {
						size.append('M');
					}
					
					return(new OneElementIterator(size.toString()));
				}
				
				break;
			}

			// For example, a digest with a daily interval, a when-value T, a max size of 2 in
			// megabytes and a bottom banner gives Yes,Same,Daily,T,Size(2M),BOTTOM_BANNER.
			// Interval types not in the switch add no frequency value, and a null or empty time or
			// a size of 0 is skipped.
			case DIGEST:
				
				values = new Vector<String>();

				if(! mDigest) {
					values.add("No");
				} else {
					values.add("Yes");
					values.add("Same");
					if(mDigestSettings != null) {
						switch (mDigestSettings.getmCalendarIntervalType()) {
							case HOUR_OF_DAY:
								values.add("Daily");
								break;
							case DAY_OF_WEEK:
								values.add("Weekly");
								break;
							case DAY_OF_MONTH:
								values.add("Monthly");
								break;
						}

						String time = mDigestSettings.getmWhen();
						if(time != null && !time.isEmpty()) {
							values.add(time);
						}

						int digestSize = mDigestSettings.getmMaxSize();
						if(digestSize > 0 ) {
							StringBuilder maxSize = new StringBuilder();
							maxSize.append("Size(");
							maxSize.append(digestSize);
							if(mDigestSettings.getmSizeLimitUnit() == ListservListSizeUnitType.KILOBYTES) {
								maxSize.append('K');
							} else if(mDigestSettings.getmSizeLimitUnit() == ListservListSizeUnitType.MEGABYTES) {
								maxSize.append('M');
							}
							maxSize.append(')');
							values.add(maxSize.toString());
						}

						if(mDigestSettings.ismBottomBannerAdded()) {
							values.add("BOTTOM_BANNER");
						}
					};
				}
				
				return(values.iterator());
				
			case CHANGE_LOG:
				
				values = new Vector<String>();
				
				// Null falls back to yearly rotation, the same default readObject applies.
				ListservListFileRotation chosenRotation = mChangeLogRotation == null ?
					ListservListFileRotation.YEARLY_ROTATED :
					mChangeLogRotation;

				switch(chosenRotation) {
					case NO_FILE:
						values.add("No");
						break;
					case SINGLE_UNROTATED_FILE:
						values.add("Yes");
						values.add("Single");
						break;
					case YEARLY_ROTATED:
						values.add("Yes");
						values.add("Yearly");
						break;
					case MONTHLY_ROTATED:
						values.add("Yes");
						values.add("Monthly");
						break;
					case WEEKLY_ROTATED:
						values.add("Yes");
						values.add("Weekly");
						break;
					case DAILY_ROTATED:
						values.add("Yes");
						values.add("Daily");
						break;
				}
				
				return(values.iterator());
				
			case VALIDATE:
				
				values = new Vector<String>();
			
				values.add("Yes");
				values.add("Confirm");
				
				return(values.iterator());

			case CONFIDENTIAL:
				
				final OneElementIterator confidentialValues;
				
				// The default branch throws, so a visibility value without a mapping fails loudly
				// instead of writing nothing.
				switch(mVisibility) {
					case PUBLIC:
						confidentialValues = new OneElementIterator("No");
						break;
					case PRIVATE:
						confidentialValues = new OneElementIterator("Yes");
						break;
					case SERVICE:
						confidentialValues = new OneElementIterator("Service");
						break;
					default:
						throw new IncompatibleClassChangeError();
				}
				
				return(confidentialValues);
				
			case DEFAULT_OPTIONS:
				return(mDefaultOptions.getValuesForAdmin().iterator());
				
			case SUBJECT_TAG:
				if(mCustomSubjectTag != null) {
					// The tag is wrapped in double quotes, so ABC is written as "ABC".
					return(new OneElementIterator("\"" + mCustomSubjectTag + "\""));
				}
				else{
					return null;
				}
				
			// A null topic list breaks out to return null; an empty one gives an empty iterator.
			// Either way no TOPICS line is written.
			case TOPICS:
				if(mListTopics != null) {
					values = new Vector<String>();
					for(int i = 0; i < mListTopics.size(); ++i) {
						values.add((mListTopics.elementAt(i)).getmName());
					}
					
					return(values.iterator());
				}			
				
				break;
				
			case DAILY_THRESHOLD:
				
				values = new Vector<String>();
				// For example, a list limit of 0 with a per-subscriber limit of 5 gives 50,5; a
				// list limit of 20 with a subscriber limit of 0 gives 20.
				values.add(mDailyMessagesPerList == 0 ? String.valueOf(DEFAULT_DAILY_MESSAGES_PER_LIST) : String.valueOf(mDailyMessagesPerList));
				if(mDailyMessagesPerSubscriber > 0) {
					values.add(String.valueOf(mDailyMessagesPerSubscriber));
				}
				
				return(values.iterator());

			case MAIL_MERGE:
				
				return(mMailMerge? new OneElementIterator("Yes") : new OneElementIterator("No"));
				
			case MISC_OPTIONS:
				
				values = new Vector<String>();
				
				// One email-case option is always added, so MISC_OPTIONS always has at least one
				// value.
				if(! mRespectEmailCase) {
					values.add(MiscOption.IGNORE_EMAIL_CASE.toString());
				} else {
					values.add(MiscOption.RESPECT_EMAIL_CASE.toString());
				}
				
				if(mSubjectTagAddedForIETFHDRSubscribers) {
					values.add(MiscOption.IETFHDR_SUBJECT_TAG.toString());
				}
				if(mSequenceNumberAddedToSubjectTag) {
					values.add(MiscOption.SUBJECTHDR_SEQUENCE.toString());
				}
				if(mSuppressApprovedBy) {
					values.add(MiscOption.SUPPRESS_APPROVED_BY.toString());
				}
				if(mIgnoreSpamCheck) {
					values.add(MiscOption.NO_SPAM_CHECK.toString());
				}
				if(mIgnoreDKIM) {
					values.add(MiscOption.NO_DKIM_SIGNATURE.toString());
				}
				// The sense is inverted: the option is written when Exchange data is not removed.
				if(! mMicrosoftExchangeAttachmentsRemoved) {
					values.add(MiscOption.KEEP_EXCHANGE_DATA.toString());
				}
				if(mHTMLPartRemovedAndPureHTMLRejected) {
					values.add(MiscOption.DISCARD_HTML.toString());
				}
				if(mAssignNewMessageId) {
					values.add(MiscOption.NEW_MESSAGE_ID.toString());
				}
				// Custom options follow the built-in ones, in EnumSet order, which is enum
				// declaration order.
				if(mCustomMiscOptions != null) {
					for(MiscOption thisOption: mCustomMiscOptions) {
						values.add(thisOption.toString());
					}
				}
				
				return(values.iterator());
				
			case ATTACHMENTS:
				
				values = new Vector<String>();
				
				// REJECT_POSTING gives No and CUT_OFF gives No,Filter. Both allowed types start
				// with All when non-MIME attachments are allowed and with Yes otherwise. The
				// SOME_ALLOWED types then list the MIME types, and the cut-off variant ends with
				// Filter.
				if(mAttachmentsType == ListservListAttachmentsType.REJECT_POSTING) {
					values.add("No");
				} else if(mAttachmentsType == ListservListAttachmentsType.CUT_OFF) {
					values.add("No");
					values.add("Filter");
				} else if(mAttachmentsType == ListservListAttachmentsType.ALL_ALLOWED) {
					if(mNonMimeAttachmentsAllowed) {
						values.add("All");
					} else {
						values.add("Yes");
					}
				} else if(
					mAttachmentsType == ListservListAttachmentsType.SOME_ALLOWED
					||
					mAttachmentsType == ListservListAttachmentsType.SOME_ALLOWED_CUT_OFF
				) {
					
					if(mNonMimeAttachmentsAllowed) {
						values.add("All");
					} else {
						values.add("Yes");
					}
					
					values.addAll(mAllowedMimeTypes);
					
					if(mAttachmentsType == ListservListAttachmentsType.SOME_ALLOWED_CUT_OFF) {
						values.add("Filter");
					}
				}
				
				return(values.iterator());
				
			case LANGUAGE:

				values = new Vector<String>();
				
				// With no template and no HTML, the iterator is empty and no LANGUAGE line is
				// written.
				if(mCustomLanguageTemplate != null) {
					values.add(mCustomLanguageTemplate);
				}
				if(mAdminMessagesUseHTML) {
					values.add("HTML");
				}

				return(values.iterator());
				
			case SENDER:
				// Announcement lists get None; every other list type gets List.
				if(mListType == ListservListType.ANNOUNCEMENT) {
					return(new OneElementIterator("None"));
				}
				
				return(new OneElementIterator("List"));

			case SEND:
				
				// Null only for non-standard types without custom settings; it then breaks to
				// return null.
				Iterator<String> sendKeywordValue = getSendKeywordValueForType(mListType);
				if(sendKeywordValue != null) {
					return sendKeywordValue;
				}
				break;

			case REPLY_TO:
				return(
					mReplyToType.getReplyToValuesForListHeader(
						mOwnerAddresses,
						mReplyToAddress,
						mReplyToIgnored
					)
				);
				
			case TRANSLATE:
				return(new OneElementIterator(mRemoveMultiByteCharacters ? "Yes" : "No"));
		}
		
		return(null);
	}
	
	/**
	 * Returns null for ANNOUNCEMENT lists or an empty moderator string. countTokens is read before
	 * any token is consumed, so "a@x,b@y" with the send-to-all flag set gives All,a@x,b@y, while a
	 * single moderator never gets All.
	 */
	private synchronized Iterator<String> determineModeratorAddresses(
		boolean suppressAllIfOne
	) {
		
		Vector<String> values;
		
		if(mListType != ListservListType.ANNOUNCEMENT) {
			if(mModeratorAddresses != null && ! mModeratorAddresses.isEmpty()) {
				values = new Vector<String>();
				
				StringTokenizer st = new StringTokenizer(mModeratorAddresses, ", ");
				if(st.countTokens() > 1 && suppressAllIfOne && mSendPostingsToAllModerators) {
					values.add("All");
				}
				while (st.hasMoreTokens()) {
					values.add(st.nextToken());
				}

				return(values.iterator());

			}
		}
		
		return(null);
	}
	
	/**
	 * When any custom OWNER values exist, only those passing MailUtil.isValidMailAddress are kept,
	 * and the result may be an empty iterator instead of null. Otherwise an empty owner string
	 * gives null, and anything else gives its tokens.
	 */
	private synchronized Iterator<String> determineOwnerAddresses() {
		
		Vector<String> vOwners = new Vector<String>();
		Iterator<String> customOwners = mCustomSettings != null ? mCustomSettings.getValuesForKeyword(ListservListHeaderKeyword.OWNER) : null;
		
		if(customOwners != null) {
			while(customOwners.hasNext()) {
				String thisValue = customOwners.next();
				if(MailUtil.isValidMailAddress(thisValue)) {
					vOwners.add(thisValue);
				}
			}
			
			return(vOwners.iterator());
		}
		else{
			if(mOwnerAddresses.isEmpty()) {
				return(null);
			}

			StringTokenizer st = new StringTokenizer(mOwnerAddresses, ", ");
			while (st.hasMoreTokens()) {
				vOwners.add(st.nextToken());
			}
			
			return(vOwners.iterator());
		}
	}
	
	/**
	 * Moderated lists reuse addAllowedSenders, and ADVANCED lists split mEditorAddresses. Every
	 * other type returns null, so it gets no EDITOR line unless custom settings supply one.
	 */
	private synchronized Iterator<String> determineEditorAddresses() {

		Vector<String> values = new Vector<String>();

		if(mListType == ListservListType.MODERATED_DISCUSSION) {
			// moderated discussions use the moderators and allowed senders as editors
			addAllowedSenders(values, ListservListType.MODERATED_DISCUSSION);
			
			return values.iterator();
		}
		
		if(mListType == ListservListType.ADVANCED) {
			// advanced: use the editor addresses as given
			
			StringTokenizer st = new StringTokenizer(mEditorAddresses, ", ");
			while (st.hasMoreTokens()) {
				values.add(st.nextToken());
			}
			
			return values.iterator();
		}

		return null;
	}
	
	/**
	 * True when this flag or any nested setting object's flag is set. The nested objects that may
	 * be null are skipped when absent.
	 */
	public synchronized boolean isChanged() {
		return(
			mChanged 
			||
			(mDigestSettings != null && mDigestSettings.isChanged())
			||
			(mListTopics != null && mListTopics.isChanged())
			||
			(mCustomSettings != null && mCustomSettings.isChanged())
			||
			mErrorsToRecipients.isChanged()
			||
			(mAdvancedArchiveAccessLevels != null && mAdvancedArchiveAccessLevels.isChanged())
			||
			mDefaultOptions.isChanged()
		);
	}

	/**
	 * Pushes the same value down to every nested object that exists. A setter calling
	 * setChanged(true) therefore marks all of them changed, and setChanged(false) clears all of
	 * them. The senders and MIME type vectors carry no flag here.
	 */
	public synchronized void setChanged(boolean changed) {
		mChanged = changed;
		if(mDigestSettings != null) {
			mDigestSettings.setChanged(changed);
		}
		if(mListTopics != null) {
			mListTopics.setChanged(changed);
		}
		if(mCustomSettings != null) {
			mCustomSettings.setChanged(changed);
		}
		if(mAdvancedArchiveAccessLevels != null) {
			mAdvancedArchiveAccessLevels.setChanged(changed);
		}
		mErrorsToRecipients.setChanged(changed);
		mDefaultOptions.setChanged(changed);
	}

	public synchronized ListservListType getmListType() {
		return mListType;
	}

	public synchronized void setmListType(ListservListType listType) {
		// Same pattern as the setters below: the change is refused once petrified, and the changed
		// flag is set only when the new value differs from the current one.
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mListType != listType) {
			mListType = listType;
			setChanged(true);
		}
	}

	public synchronized ListservListReplyToType getmReplyToType() {
		return mReplyToType;
	}
	
	public synchronized String getmReplyToType_String() {
		return(mReplyToType.toString());
	}

	public synchronized void setmReplyToType(ListservListReplyToType replyToType) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}
		
		if(mReplyToType != replyToType) {
			mReplyToType = replyToType;
			// Any type other than SPECIFIC_EMAIL clears the stored reply-to address, so switching
			// back later needs a new address.
			if(mReplyToType != ListservListReplyToType.SPECIFIC_EMAIL) {
				mReplyToAddress = null;
			}
			setChanged(true);
		}
	}

	public synchronized void setmReplyToType_String(String replyToType) {
		// Converts the name with getTypeByName and then goes through the normal setter and its
		// checks.
		setmReplyToType(ListservListReplyToType.getTypeByName(replyToType));
	}
	
	public synchronized ListservListBounceHandlingType getmBounceHandlingType() {
		return mBounceHandlingType;
	}

	public synchronized void setmBounceHandlingType(ListservListBounceHandlingType bounceHandlingType) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}
		
		if(mBounceHandlingType != bounceHandlingType) {
			mBounceHandlingType = bounceHandlingType;
			setChanged(true);
		}
	}

	public synchronized int getmAutoDeleteDelay() {
		return mAutoDeleteDelay;
	}

	public synchronized void setmAutoDeleteDelay(int autoDeleteDelay) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mAutoDeleteDelay != autoDeleteDelay) {
			mAutoDeleteDelay = autoDeleteDelay;
			setChanged(true);
		}
	}

	public synchronized int getmAutoDeleteMax() {
		return mAutoDeleteMax;
	}

	public synchronized void setmAutoDeleteMax(int autoDeleteMax) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mAutoDeleteMax != autoDeleteMax) {
			mAutoDeleteMax = autoDeleteMax;
			setChanged(true);
		}
		mAutoDeleteMax = autoDeleteMax;
	}

	public synchronized ListservListProbing getmProbing() {
		return mProbing;
	}

	public synchronized void setmProbing(ListservListProbing probing) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mProbing != probing) {
			mProbing = probing;
			setChanged(true);
		}
	}
	
	public synchronized ListservListBounceAutomation getmBounceAutomation() {
		return mBounceAutomation;
	}
	
	public synchronized void setmBounceAutomation(ListservListBounceAutomation bounceAutomation) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mBounceAutomation != bounceAutomation) {
			mBounceAutomation = bounceAutomation;
			setChanged(true);
		}
	}

	public synchronized int getmProbeInterval() {
		return mProbeInterval;
	}

	public synchronized void setmProbeInterval(int probeInterval) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mProbeInterval != probeInterval) {
			mProbeInterval = probeInterval;
			setChanged(true);
		}
	}
	
	
	
	public synchronized void setCustomArchiveLocation(String customArchiveLocation) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mCustomArchiveLocation, customArchiveLocation)) {
			mCustomArchiveLocation = customArchiveLocation;
			setChanged(true);
		}
	}
	
	public String getCustomArchiveLocation() {
		return(mCustomArchiveLocation);
	}

	public String getArchiveLocation(
		CacheScopeHubSettings sitewideSettings,
		String listName
	) {
		// Uses the site-wide archive folder as the root, together with this list's custom
		// location.
		return(
			mArchiveIntervalType.getArchiveLocationForListHeader(
				sitewideSettings.getmListservArchiveFolder(),
				listName, 
				mCustomArchiveLocation
			)
		);
	}
	
	public synchronized ListservListArchiveIntervalType getmArchiveIntervalType() {
		return mArchiveIntervalType;
	}

	public synchronized void setmArchiveIntervalType(
		ListservListArchiveIntervalType archiveIntervalType
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mArchiveIntervalType != archiveIntervalType) {
			mArchiveIntervalType = archiveIntervalType;
			setChanged(true);
		}
	}

	public synchronized ListservListArchiveViewableByType getmArchiveViewableByType() {
		return mArchiveViewableByType;
	}

	public synchronized void setmArchiveViewableByType(ListservListArchiveViewableByType archiveViewableByType) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mArchiveViewableByType != archiveViewableByType) {
			mArchiveViewableByType = archiveViewableByType;
			setChanged(true);
		}
	}


	public ListservUserGroupList getmAdvancedArchiveAccessLevels() {
		return mAdvancedArchiveAccessLevels;
	}

	public void setmAdvancedArchiveAccessLevels(ListservUserGroupList advancedArchiveAccessLevels) {
		if(! Util.areObjectsEqual(mAdvancedArchiveAccessLevels, advancedArchiveAccessLevels)) {
			mAdvancedArchiveAccessLevels = advancedArchiveAccessLevels;
			setChanged(true);
		}
	}
	
	public synchronized ListservUserGroupList getmErrorsToRecipients() {
		return mErrorsToRecipients;
	}

	public synchronized void setmErrorsToRecipients(
		ListservUserGroupList errorsToRecipients
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mErrorsToRecipients, errorsToRecipients)) {
			mErrorsToRecipients = errorsToRecipients;
			setChanged(true);
		}
	}
	
	

	/**
	 * Returns the live options object. Changes made through it show up in isChanged because
	 * mDefaultOptions is consulted there.
	 */
	public ListservListSubscriberOptions getmDefaultOptions() {
		return mDefaultOptions;
	}

	public synchronized ListservListFileRotation getmChangeLogRotation() {
		return mChangeLogRotation;
	}

	public synchronized void setmChangeLogRotation(ListservListFileRotation changeLogRotation) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mChangeLogRotation != changeLogRotation) {
			mChangeLogRotation = changeLogRotation;
			setChanged(true);
		}
	}

	public synchronized ListservListVisibility getmVisibility() {
		return mVisibility;
	}

	public synchronized void setmVisibility(ListservListVisibility visibility) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mVisibility != visibility) {
			mVisibility = visibility;
			setChanged(true);
		}
	}

	public synchronized boolean ismSubjectTagAddedForIETFHDRSubscribers() {
		return mSubjectTagAddedForIETFHDRSubscribers;
	}

	public synchronized void setmSubjectTagAddedForIETFHDRSubscribers(
		boolean subjectTagAddedForIETFHDRSubscribers
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mSubjectTagAddedForIETFHDRSubscribers != subjectTagAddedForIETFHDRSubscribers) {
			mSubjectTagAddedForIETFHDRSubscribers = subjectTagAddedForIETFHDRSubscribers;
			setChanged(true);
		}
	}

	public synchronized boolean ismSequenceNumberAddedToSubjectTag() {
		return mSequenceNumberAddedToSubjectTag;
	}

	public synchronized void setmSequenceNumberAddedToSubjectTag(
		boolean sequenceNumberAddedToSubjectTag
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(
			mSequenceNumberAddedToSubjectTag
			!=
			sequenceNumberAddedToSubjectTag
		) {
			mSequenceNumberAddedToSubjectTag = sequenceNumberAddedToSubjectTag;
			setChanged(true);
		}
	}

	public synchronized boolean ismIgnoreSpamCheck() {
		return mIgnoreSpamCheck;
	}

	public synchronized void setmIgnoreSpamCheck(
		boolean ignoreSpamCheck
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mIgnoreSpamCheck != ignoreSpamCheck) {
			mIgnoreSpamCheck = ignoreSpamCheck;
			setChanged(true);
		}
	}

	public synchronized boolean ismIgnoreDKIM() {
		return mIgnoreDKIM;
	}

	public synchronized void setmIgnoreDKIM(
		boolean ignoreDKIM
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mIgnoreDKIM != ignoreDKIM) {
			mIgnoreDKIM = ignoreDKIM;
			setChanged(true);
		}
	}

	public synchronized boolean ismSuppressApprovedBy() {
		return mSuppressApprovedBy;
	}

	public synchronized void setmSuppressApprovedBy(
		boolean	suppressApprovedBy
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mSuppressApprovedBy != suppressApprovedBy) {
			mSuppressApprovedBy = suppressApprovedBy;
			setChanged(true);
		}
	}

	public synchronized boolean ismRemoveMultiByteCharacters() {
		return mRemoveMultiByteCharacters;
	}

	public synchronized void setmRemoveMultiByteCharacters(
		boolean	removeMultiByteCharacters
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mRemoveMultiByteCharacters != removeMultiByteCharacters) {
			mRemoveMultiByteCharacters = removeMultiByteCharacters;
			setChanged(true);
		}
	}

	public synchronized boolean ismAssignNewMessageId() {
		return mAssignNewMessageId;
	}

	public synchronized void setmAssignNewMessageId(
			boolean	assignNewMessageId
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mAssignNewMessageId != assignNewMessageId) {
			mAssignNewMessageId = assignNewMessageId;
			setChanged(true);
		}
	}

	public synchronized boolean ismRespectEmailCase() {
		return(mRespectEmailCase);
	}

	public synchronized void setmRespectEmailCase(
		boolean respectEmailCase
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mRespectEmailCase != respectEmailCase) {
			mRespectEmailCase = respectEmailCase;
			setChanged(true);
		}
	}

	public synchronized String getmCustomSubjectTag() {
		return(mCustomSubjectTag);
	}

	public synchronized void setmCustomSubjectTag(
		String customSubjectTag
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mCustomSubjectTag, customSubjectTag)) {
			mCustomSubjectTag = customSubjectTag;
			setChanged(true);
		}
	}

	public synchronized ListservListAttachmentsType getmAttachmentsType() {
		return mAttachmentsType;
	}

	public synchronized void setmAttachmentsType(
		ListservListAttachmentsType attachmentsType
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mAttachmentsType != attachmentsType) {
			mAttachmentsType = attachmentsType;
			setChanged(true);
		}
	}

	public synchronized boolean ismNonMimeAttachmentsAllowed() {
		return mNonMimeAttachmentsAllowed;
	}

	public synchronized void setmNonMimeAttachmentsAllowed(
		boolean nonMimeAttachmentsAllowed
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mNonMimeAttachmentsAllowed != nonMimeAttachmentsAllowed) {
			mNonMimeAttachmentsAllowed = nonMimeAttachmentsAllowed;
			setChanged(true);
		}
	}

	public synchronized boolean ismNotify(){
		return this.mNotify;
	}

	public synchronized void setmNotify(boolean notify){
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(this.mNotify != notify) {
			this.mNotify = notify;
			setChanged(true);
		}
	}

	public synchronized String getmCustomNotifyAddress(){
		return this.mCustomNotifyAddress;
	}

	public synchronized void setmCustomNotifyAddress(String customNotifyAddress){
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mCustomNotifyAddress, customNotifyAddress)) {
			this.mCustomNotifyAddress = customNotifyAddress;
			setChanged(true);
		}
	}

	public boolean ismMicrosoftExchangeAttachmentsRemoved() {
		return mMicrosoftExchangeAttachmentsRemoved;
	}

	public void setmMicrosoftExchangeAttachmentsRemoved(
		boolean microsoftExchangeAttachmentsRemoved
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(
			mMicrosoftExchangeAttachmentsRemoved 
			!= 
			microsoftExchangeAttachmentsRemoved
		) {
			mMicrosoftExchangeAttachmentsRemoved = 
				microsoftExchangeAttachmentsRemoved;
			setChanged(true);
		}
	}

	public synchronized boolean ismHTMLPartRemovedAndPureHTMLRejected() {
		return mHTMLPartRemovedAndPureHTMLRejected;
	}

	public synchronized void setmHTMLPartRemovedAndPureHTMLRejected(
		boolean hTMLPartRemovedAndPureHTMLRejected
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(
			mHTMLPartRemovedAndPureHTMLRejected 
			!= 
			hTMLPartRemovedAndPureHTMLRejected
		) {
			mHTMLPartRemovedAndPureHTMLRejected = 
				hTMLPartRemovedAndPureHTMLRejected;
			setChanged(true);
		}
	}

	public synchronized boolean ismAdminMessagesUseHTML() {
		return mAdminMessagesUseHTML;
	}

	public synchronized void setmAdminMessagesUseHTML(
		boolean adminMessagesUseHTML
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mAdminMessagesUseHTML != adminMessagesUseHTML) {
			mAdminMessagesUseHTML = adminMessagesUseHTML;
			setChanged(true);
		}
	}

	public synchronized boolean ismRequireMessageForwardForApproval() {
		return mRequireMessageForwardForApproval;
	}

	public synchronized void setmRequireMessageForwardForApproval(
		boolean requireMessageForwardForApproval
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(
			mRequireMessageForwardForApproval
			!= 
			requireMessageForwardForApproval
		) {
			mRequireMessageForwardForApproval = requireMessageForwardForApproval;
			setChanged(true);
		}
	}

	public synchronized boolean ismPublicDiscussion() {
		return mPublicDiscussion;
	}

	public synchronized void setmPublicDiscussion(
		boolean publicDiscussion
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mPublicDiscussion != publicDiscussion) {
			mPublicDiscussion = publicDiscussion;
			setChanged(true);
		}
	}

	public synchronized ListservListConfirmationType getmConfirmationType() {
		return mConfirmationType;
	}

	public synchronized void setmConfirmationType(
		ListservListConfirmationType confirmationType
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mConfirmationType != confirmationType) {
			mConfirmationType = confirmationType;
			setChanged(true);
		}
	}

	public synchronized String getmCustomLanguageTemplate() {
		return mCustomLanguageTemplate;
	}

	public synchronized void setmCustomLanguageTemplate(
		String customLanguageTemplate
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mCustomLanguageTemplate, customLanguageTemplate)) {
			mCustomLanguageTemplate = customLanguageTemplate;
			setChanged(true);
		}
	}

	public synchronized PetrifiableVector<String> getmAllowedMimeTypes() {
		return mAllowedMimeTypes;
	}

	public synchronized void setmAllowedMimeTypes(
		PetrifiableVector<String> allowedMimeTypes
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mAllowedMimeTypes, allowedMimeTypes)) {
			mAllowedMimeTypes = allowedMimeTypes;
			setChanged(true);
		}
	}

	public synchronized int getmDailyMessagesPerList() {
		return mDailyMessagesPerList;
	}

	public synchronized void setmDailyMessagesPerList(
		int dailyMessagesPerList
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mDailyMessagesPerList != dailyMessagesPerList) {
			mDailyMessagesPerList = dailyMessagesPerList;
			setChanged(true);
		}
	}

	public synchronized int getmDailyMessagesPerSubscriber() {
		return mDailyMessagesPerSubscriber;
	}

	public synchronized void setmDailyMessagesPerSubscriber(
		int	dailyMessagesPerSubscriber
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mDailyMessagesPerSubscriber != dailyMessagesPerSubscriber) {
			mDailyMessagesPerSubscriber = dailyMessagesPerSubscriber;
			setChanged(true);
		}
	}

	public synchronized boolean ismDigest() {
		return mDigest;
	}

	public synchronized void setmDigest(
		boolean digest
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mDigest != digest) {
			mDigest = digest;
			setChanged(true);
		}
	}

	public synchronized ListservListDigestSettings getmDigestSettings() {
		return mDigestSettings;
	}

	public synchronized void setmDigestSettings(
		ListservListDigestSettings digestSettings
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mDigestSettings, digestSettings)) {
			mDigestSettings = digestSettings;
			setChanged(true);
		}
	}

	public synchronized boolean ismMailMerge() {
		return mMailMerge;
	}

	public synchronized void setmMailMerge(
		boolean mailMerge
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mMailMerge != mailMerge) {
			mMailMerge = mailMerge;
			setChanged(true);
		}
	}

	public synchronized int getmMessageSizeLimit() {
		return mMessageSizeLimit;
	}

	public synchronized void setmMessageSizeLimit(
		int	messageSizeLimit
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mMessageSizeLimit != messageSizeLimit) {
			mMessageSizeLimit = messageSizeLimit;
			setChanged(true);
		}
	}

	public boolean isModeratorSupplied() {
		// True when moderators come from any source: custom EDITOR values, custom MODERATOR
		// values, or a non-empty moderator string.
		return getCustomValuesForKeyword(ListservListHeaderKeyword.EDITOR) != null
		|| getCustomValuesForKeyword(ListservListHeaderKeyword.MODERATOR) != null
		|| (getmModeratorAddresses() != null	&& getmModeratorAddresses().isEmpty() == false)
		;
	}

	public boolean isOwnerSupplied() {
		// True when custom OWNER values exist or the owner string is non-empty. The validity
		// filtering in determineOwnerAddresses is not applied here.
		return getCustomValuesForKeyword(ListservListHeaderKeyword.OWNER) != null
		|| (mOwnerAddresses != null && mOwnerAddresses.isEmpty() == false)
		;
	}
	
	public synchronized String getmOwnerAddresses() {
		return mOwnerAddresses;
	}

	public synchronized void setmOwnerAddresses(
		String ownerAddresses
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mOwnerAddresses, ownerAddresses)) {
			mOwnerAddresses = ownerAddresses;
			setChanged(true);
		}
	}

	public synchronized String getmModeratorAddresses() {
		return mModeratorAddresses;
	}

	public synchronized void setmModeratorAddresses(
		String	moderatorAddresses
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mModeratorAddresses, moderatorAddresses)) {
			mModeratorAddresses = moderatorAddresses;
			setChanged(true);
		}
	}

	public synchronized boolean ismSendPostingsToAllModerators() {
		return mSendPostingsToAllModerators;
	}

	public synchronized void setmSendPostingsToAllModerators(
		boolean	sendPostingsToAllModerators
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mSendPostingsToAllModerators != sendPostingsToAllModerators) {
			mSendPostingsToAllModerators = sendPostingsToAllModerators;
			setChanged(true);
		}
	}

	public synchronized String getmEditorAddresses() {
		return mEditorAddresses;
	}

	public synchronized void setmEditorAddresses(
		String editorAddresses
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mEditorAddresses, editorAddresses)) {
			mEditorAddresses = editorAddresses;
			setChanged(true);
		}
	}

	public synchronized PetrifiableVector<String> getmAdditionalSenders() {
		return mAdditionalSenders;
	}

	public synchronized void setmAdditionalSenders(PetrifiableVector<String> mAdditionalSenders) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(this.mAdditionalSenders, mAdditionalSenders)) {
			this.mAdditionalSenders = mAdditionalSenders;
			setChanged(true);
		}
	}

	public synchronized String getmReplyToAddress() {
		return mReplyToAddress;
	}

	public synchronized void setmReplyToAddress(
		String replyToAddress
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mReplyToAddress, replyToAddress)) {
			mReplyToAddress = replyToAddress;
			setChanged(true);
		}
	}

	public synchronized boolean ismReplyToIgnored() {
		return mReplyToIgnored;
	}

	public synchronized void setmReplyToIgnored(
		boolean	replyToIgnored
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mReplyToIgnored != replyToIgnored) {
			mReplyToIgnored = replyToIgnored;
			setChanged(true);
		}
	}

	public synchronized ListservListSizeUnitType getmSizeLimitUnits() {
		return mSizeLimitUnits;
	}

	public synchronized String getmSizeLimitUnits_String() {
		return(mSizeLimitUnits.toString());
	}
	
	public synchronized void setmSizeLimitUnits(
		ListservListSizeUnitType sizeLimitUnits
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(mSizeLimitUnits != sizeLimitUnits) {
			mSizeLimitUnits = sizeLimitUnits;
			setChanged(true);
		}
	}

	public synchronized void setmSizeLimitUnits_String(String sizeLimitUnits) {
		setmSizeLimitUnits(ListservListSizeUnitType.getTypeByName(sizeLimitUnits));
	}
	
	public synchronized ListservListTopics getmListTopics() {
		return mListTopics;
	}

	public synchronized void setmListTopics(
		ListservListTopics listTopics
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mListTopics, listTopics)) {
			mListTopics = listTopics;
			setChanged(true);
		}
	}


	public synchronized String getmTitle() {
		return mTitle;
	}

	public synchronized void setmTitle(String mTitle) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		// The title must be non-null because it is trimmed before comparison. For example, " News
		// " is stored as "News", and setting "News" afterwards is no change.
		String trimmedTitle = mTitle.trim();

		if(!Util.areObjectsEqual(this.mTitle, trimmedTitle)) {
			this.mTitle = trimmedTitle;
			setChanged(true);
		}
	}


	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		// As with the title, the description must be non-null and is stored trimmed.
		String trimmedDescription = mDescription.trim();

		if(!Util.areObjectsEqual(this.mDescription, trimmedDescription)) {
			this.mDescription = trimmedDescription;
			setChanged(true);
		}
	}


	public synchronized ListservListCustomHeaderSettings getmCustomSettings() {
		return mCustomSettings;
	}

	public synchronized void setmCustomSettings(
		ListservListCustomHeaderSettings customSettings
	) {
		if(ismPetrified()) {
			throw new PetrificationException();
		}

		if(! Util.areObjectsEqual(mCustomSettings, customSettings)) {
			mCustomSettings = customSettings;
			setChanged(true);
		}
	}

	/**
	 * Do we have the digest feature and a technique for collecting old posts
	 * into an archive?
	 */
	public synchronized boolean isIndex() {
		// True only when digests are on and the archive interval type is anything but NONE.
		return(mDigest && mArchiveIntervalType != ListservListArchiveIntervalType.NONE);
	}

	/**
	 * A plain substring test over the whole header text; headerContents must be non-null.
	 */
	public static boolean isDisabledHeader(String headerContents) {
		return headerContents.contains(DUMMY_LIST_OWNER);
	}

	/**
	 * Appends the values for a single keyword to the StringBuffer, starting a
	 * new keyword line when a line would grow beyond 100 characters.
	 *
	 * @param buffer       The StringBuffer to write to
	 * @param keyword      The keyword
	 * @param values       An Iterator over all the values for that keyword;
	 *                     may be null
	 */
	private void writeKeywordValueTo(
		StringBuffer buffer,
		ListservListHeaderKeyword keyword,
		Iterator<String> values
	) {
		
		// A null iterator writes nothing. An empty iterator also writes nothing, because wroteOut
		// stays false.
		if(values == null) {
			return;
		}
		
		// Every line, including continuation lines, starts with "* ", the keyword's mName and "=".
		StringBuilder currentLine = new StringBuilder("* ").append(keyword.mName).append('=');
		boolean atFirstElement = true;
		boolean wroteOut = false;

		while(values.hasNext()) {
			wroteOut = true;
			String thisValue = values.next(); 
			
			// The length check skips the first value, so one value is always placed even if it
			// alone passes 100 characters. For example, with the current line at 95 characters, a
			// 6-character value gives 95+6+1=102, so the line is flushed and the value starts a
			// new one.
			if(
				! atFirstElement
				&&
				currentLine.length() 
				+ thisValue.length() 
				+ ",".length() 
				> 
				100
			) {
				buffer.append(currentLine).append("\r\n");
				// The builder is emptied and reused. atFirstElement stays false, so later values
				// on the new line get commas.
				currentLine.replace(0, currentLine.length(), "");
				currentLine.append("* ").append(keyword.mName).append('=');
				
				currentLine.append(thisValue);
			} else {
				if(! atFirstElement) {
					currentLine.append(",");
				}
				currentLine.append(thisValue);
				atFirstElement = false;
			}
		}
		
		// Each emitted line ends with CRLF, including the last one.
		if(wroteOut) {
			buffer.append(currentLine).append("\r\n");
		}
	}

	/**
	 * Creates the set on first use. Adding an option already present has no effect, because it is
	 * a set.
	 */
	public void registerCustomMiscOption(MiscOption miscOption) {
		if(mCustomMiscOptions == null) {
			mCustomMiscOptions = EnumSet.noneOf(MiscOption.class);
		}
		
		mCustomMiscOptions.add(miscOption);
	}

	/**
	 * Returns an internal list header for use with Database Check Lists.
	 * The list headers for the Database Check Lists are not visible to end user.
	 *
	 * @param tableName
	 * @param domain
	 * @return created list header file
	 */
	public static String getHeaderForDatabaseCheckList(String tableName, String domain) {
		// Builds a fixed header for an internal list. Only the table name, the domain in the
		// internal address and the server name built from LUIMain.getInstanceID() vary between
		// calls. Lines end with CRLF except the final one.
		String internalUseAddress = "maestro.internal.use@" + domain;
		StringBuilder data = new StringBuilder();

		data.append("* ").append("List for internal use by LISTSERV Maestro. DO NOT SEND TO THIS LIST!").append("\r\n");
		data.append("* .HH ON").append("\r\n");
		data.append("* DBMS=Yes,TABLE(").append(tableName).append(')').append("\r\n");
		data.append("* DBMS=EMAIL(EMAIL)").append("\r\n");
		data.append("* DBMS=UEMAIL(UEMAIL)").append("\r\n");
		data.append("* DBMS=NAME(NAME)").append("\r\n");
		data.append("* DBMS=OPTIONS(OPTIONS)").append("\r\n");
		data.append("* DBMS=SERVER(").append("MAESTRODB_").append(LUIMain.getInstanceID()).append(')').append("\r\n");
		data.append("* Review=Owners").append("\r\n");
		data.append("* Send=").append(internalUseAddress).append("\r\n");
		data.append("* Send=Confirm").append("\r\n");
		data.append("* Digest=No").append("\r\n");
		data.append("* Sender=None").append("\r\n");
		data.append("* Errors-To=Owner").append("\r\n");
		data.append("* Editor=").append(internalUseAddress).append("\r\n");
		data.append("* Notify=No").append("\r\n");
		data.append("* Owner=").append(internalUseAddress).append("\r\n");
		data.append("* Change-Log=No").append("\r\n");
		data.append("* Confidential=Yes").append("\r\n");
		data.append("* Validate=Yes,Confirm").append("\r\n");
		data.append("* Subscription=Closed").append("\r\n");
		data.append("*\r\n");
		data.append("* ------------------------------------------------------------------\r\n");
		data.append("* This LISTSERV list header file has been automatically generated by\r\n");
		data.append("* LISTSERV Maestro.\r\n");
		data.append("*\r\n");
		data.append("* It is for internal use by LISTSERV Maestro only!\r\n");
		data.append("*\r\n");
		data.append("* DO NOT CHANGE THIS FILE! DO NOT SEND TO THIS LIST!\r\n");
		data.append("*\r\n");
		data.append("* ------------------------------------------------------------------\r\n");
		data.append("* .HH OFF");

		return(data.toString());
	}

	public final static int ARCHIVE_FOLDER_MAX_LENGTH;
	
	static {
		// 100 is the same line limit writeKeywordValueTo uses, less the NOTEBOOK keyword name and
		// the "* " prefix. For example, a name of 8 characters would leave 100-8-2=90.
		ARCHIVE_FOLDER_MAX_LENGTH = 100 
		- ListservListHeaderKeyword.NOTEBOOK.mName.length()
		- "* ".length()
		;
	}
	
	/**
	 * Conversion to V47: sets the title from the list header, or a placeholder
	 * title built from the list name if the header has none. The title is cut
	 * to at most 40 characters.
	 */
	public void convertToV47(
		@NotNull String listHeaderContents,
		@NotNull String listName
	) {
		
		// When the header has no title, one is built from the list name. A title longer than 40
		// characters keeps only its first 40; for example, a 45-character title loses its last 5.
		String newTitle = ListservListHeaderUtil.getTitleFromHeader(listHeaderContents);
		if(newTitle.isEmpty()) {
			newTitle = "Title for " + listName + " (a Maestro List)";
		}
		
		if(newTitle.length() > 40) {
			newTitle = newTitle.substring(0, 40);
		}
		
		// Assigned directly, not through setmTitle, so the title is not trimmed and the changed
		// flag is not set.
		mTitle = newTitle;
	}
}
