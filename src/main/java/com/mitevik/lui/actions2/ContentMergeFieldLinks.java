/*
 * Builds the sets of clickable links, plus plain name lists, that an editor offers for inserting
 * merge fields and drop-in placeholders into content. The constructor collects merge fields from a
 * recipient source's header fields and an optional *TO field; only for one-off content does it add
 * the user's own drop-ins, contact-field and system drop-ins, and per-application social media
 * share links. Callers then read each group through its iterator. The static helpers build a
 * one-off instance for the session's user and filter its system drop-ins down to the enabled
 * social media ones.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CaseAwareStringComparator;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;
import com.mitevik.lui.model.it019.ContactField;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ContentMergeFieldLinks {

	/**
	 * Labels whose character at index 5 is not '*' sort before those where it is '*'; otherwise
	 * labels compare alphabetically, so this set is ordered by encoded label rather than by
	 * compareTo.
	 */
	private final TreeSet<MergeFieldLink> mMergeFields = new TreeSet<MergeFieldLink>((MergeFieldLink o1, MergeFieldLink o2) -> o1.mLabel.charAt(5) != '*' && o2.mLabel.charAt(5) == '*' ? -1
			: o1.mLabel.charAt(5) == '*' && o2.mLabel.charAt(5) != '*' ? 1 : o1.mLabel.compareTo(o2.mLabel));

	/**
	 * Ordered by MergeFieldLink.compareTo, i.e. by name, so a second link whose name compares
	 * equal is dropped.
	 */
	private final TreeSet<MergeFieldLink> mUserDropIns = new TreeSet<MergeFieldLink>();

	/**
	 * Holds contact-field, system and social media links together; a contact field and a system
	 * drop-in with equal names keep only the first one added.
	 */
	private final TreeSet<MergeFieldLink> mSystemDropIns = new TreeSet<MergeFieldLink>();

	/**
	 * Vectors keep insertion order and duplicates, unlike the sets, so these name lists can repeat
	 * a name the sets hold once.
	 */
	private final Vector<String> mMergeFieldNames = new Vector<String>();

	private final Vector<String> mDropInNames = new Vector<String>();

	private static final CaseAwareStringComparator FIELD_NAME_COMPARATOR = new CaseAwareStringComparator();

	/**
	 * Used whenever the caller passes null for sysDropIns; an empty set instead yields no system
	 * drop-ins.
	 */
	private static final EnumSet<SysDropIn> AVAILABLE_SYS_DROP_INS = EnumSet.of(SysDropIn.MY_COLOR, SysDropIn.FROM_ADDRESS, SysDropIn.REPLY_TO_ADDRESS, SysDropIn.JOB_ID,
			SysDropIn.CALCULATE, SysDropIn.SUBSCRIBER_WEBSITE_URL, SysDropIn.LIST_NAME, SysDropIn.LIST_DESCRIPTION, SysDropIn.SUBSCRIBE_URL, SysDropIn.UNSUBSCRIBE_URL,
			SysDropIn.PROFILE_EDIT_PAGE_URL, SysDropIn.FORWARD_TO_FRIEND_URL, SysDropIn.VIEW_IN_BROWSER_URL, SysDropIn.SOCIAL_MEDIA);

	public ContentMergeFieldLinks(User user, ResourceBundle bundle, boolean isOneOff, EnumSet<SysDropIn> sysDropIns, String dropInPrefix, String dropInSuffix, boolean forceTO,
			RecipientsBase recipientsBase) throws InternalServerException {

		// Stays true unless a hosted recipient list source says mail merge is unsupported; a null
		// or non-Recipients source keeps it true.
		boolean supportsMailMerge = true;
		if (recipientsBase instanceof Recipients) {
			boolean includeTO = false;
			if (recipientsBase instanceof HostedRecipientListRecipients) {
				HostedRecipientListSource source = ((HostedRecipientListRecipients) recipientsBase).getSource();
				// A standard-post source adds *TO even when the caller did not force it.
				includeTO = source.isStandardPost();
				supportsMailMerge = source.isMailMergeSupported();
			}
			forceTO |= includeTO;

			// Load and process all header fields:
			Recipients recipients = (Recipients) recipientsBase;
			if (supportsMailMerge) {
				HeaderFieldsCollection headerFields = recipients.getHeaderFields();
				if (headerFields != null)
					for (Headers.HeaderField headerField : headerFields) {
						mMergeFieldNames.add(headerField.mergeFieldName());
						mMergeFields.add(new MergeFieldLink(headerField.mergeFieldName(), bundle));
					}
			}
		}

		// Mail-merge support gates *TO as well, so an unsupported source suppresses it even when
		// forceTO is true.
		if (forceTO && supportsMailMerge) {
			mMergeFieldNames.add("*TO");
			mMergeFields.add(new MergeFieldLink("*TO", bundle));
		}

		// Drop-ins are offered only for one-off content; otherwise only merge fields are
		// collected.
		if (isOneOff) {
			DropInElementCache elementCache = LUIMain.getDropInCache();
			// Seq nos whose entry is no longer found are skipped; names go into mDropInNames in
			// this order, while mUserDropIns is re-sorted by name.
			for (Iterator<String> i = elementCache.getEntrySeqNosOrdered(user); i.hasNext();) {
				DropInElementBase element = elementCache.getEntry(user, i.next());
				if (element != null) {
					mDropInNames.add(element.getmName());
					mUserDropIns.add(new MergeFieldLink(element, dropInPrefix, dropInSuffix, bundle));
				}
			}

			for (ContactField contactField : ContactField.values())
				mSystemDropIns.add(new MergeFieldLink(contactField, dropInPrefix, dropInSuffix, bundle));

			for (SysDropIn sysDropIn : sysDropIns == null ? AVAILABLE_SYS_DROP_INS : sysDropIns)
				mSystemDropIns.add(new MergeFieldLink(sysDropIn, dropInPrefix, dropInSuffix, bundle));

			// Settings are loaded only when social media is among the drop-ins; a null sysDropIns
			// counts as all available.
			if (sysDropIns == null || sysDropIns.contains(SysDropIn.SOCIAL_MEDIA)) {
				SocialMediaSharingSettings socialMediaSettings;
				try {
					socialMediaSettings = LUIMain.getSocialMediaSettingsCache().getEntry(user);
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException(e);
				}
				for (SocialMediaSharingApplicationSettings applicationSettings : socialMediaSettings.getApplicationSettings()) {
					// Only enabled applications that are not forward-to-friend and not excluded
					// from the share URL drop-in get a link.
					if (!applicationSettings.isForwardToFriend() && applicationSettings.isEnabled() && !applicationSettings.isDisabledForSocialMediaShareURLSysDropIn())
						mSystemDropIns.add(new MergeFieldLink(applicationSettings, dropInPrefix, dropInSuffix, bundle));
				}
			}

			// Strip the encoded prefix and suffix from each label to get the drop-in name:
			int dropInPrefixLength = Util.encodeHTMLStringNotNull(dropInPrefix).length();
			// Lengths are measured after encoding because labels hold encoded text; e.g. with "{{"
			// and "}}" unchanged by encoding, label "{{*X}}" yields "*X".
			int dropInSuffixLength = Util.encodeHTMLStringNotNull(dropInSuffix).length();
			// Runs after all system links are added, so these names follow the user drop-in names,
			// in the set's name order.
			for (MergeFieldLink sysDropIn : mSystemDropIns)
				mDropInNames.add(sysDropIn.getLabel().substring(dropInPrefixLength, sysDropIn.getLabel().length() - dropInSuffixLength));
		}
	}

	public boolean hasMergeFields() {

		return !mMergeFields.isEmpty();
	}

	/**
	 * Iterates the live set in its label order.
	 */
	public Iterator<MergeFieldLink> getMergeFields() {

		return mMergeFields.iterator();
	}

	public Iterator<MergeFieldLink> getUserDropIns() {

		return mUserDropIns.iterator();
	}

	public Iterator<MergeFieldLink> getSystemDropIns() {

		return mSystemDropIns.iterator();
	}

	public Iterator<String> getMergeFieldNames() {

		return mMergeFieldNames.iterator();
	}

	public Iterator<String> getDropInNames() {

		return mDropInNames.iterator();
	}

	/**
	 * Returns the social media system drop-ins that are enabled for the
	 * session's user.
	 * 
	 * @param session
	 * @param dropInPrefix
	 * @param dropInSuffix
	 * @throws InternalServerException
	 * @throws InvalidUsageException
	 */
	public static Iterator<MergeFieldLink> getEnabledSocialMediaSystemDropIns(HttpSession session, String dropInPrefix, String dropInSuffix) throws InternalServerException,
			InvalidUsageException {

		// The same user drives both the settings lookup and the links built below.
		User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		SocialMediaSharingSettingsCache settingsCache = LUIMain.getSocialMediaSettingsCache();
		SocialMediaSharingSettings settings;
		try {
			// Settings are fetched here too because the filter needs them after the constructor
			// returns.
			settings = settingsCache.getEntry(user);
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}

		// One-off with null sysDropIns builds every available system drop-in; no recipients and no
		// forced *TO leave the merge fields empty.
		final ContentMergeFieldLinks links = new ContentMergeFieldLinks(user, LUIMain.getBundle(session), true, null, dropInPrefix, dropInSuffix, false, null);
		final SocialMediaSharingSettings finalSettings = settings;

		// Keeps the plain social media drop-in only when the settings hold sys drop-in contents,
		// and share links whose name starts with its name, carry a ref and whose application is
		// enabled; && binds before ||.
		return new FilteredIterator<MergeFieldLink>(links.getSystemDropIns(), f -> {
			MergeFieldLink link = f;
			return link.getName().equals(SysDropIn.SOCIAL_MEDIA.mName) && !finalSettings.getSocialMediaSysDropInContents().isEmpty()
					|| link.getName().startsWith(SysDropIn.SOCIAL_MEDIA.mName)
					&& link.getSocialMediaRef() != null
					&& finalSettings.getSettingsBySharingApplicationRef(link.getSocialMediaRef()).isEnabled();
		});
	}

	/**
	 * 
	 * @param session
	 * @throws InternalServerException
	 * @throws InvalidUsageException
	 */
	public static boolean hasEnabledSocialMediaSystemDropIns(HttpSession session) throws InternalServerException, InvalidUsageException {

		// Delimiters only shape the labels; presence is decided by whether the filtered iterator
		// yields anything.
		return getEnabledSocialMediaSystemDropIns(session, "{{", "}}").hasNext();
	}

	/**
	 * A link that inserts a merge field or drop-in placeholder.
	 */
	public static class MergeFieldLink implements Comparable<MergeFieldLink> {

		/**
		 * Raw, unencoded name; compareTo orders by it.
		 */
		private final String mName;

		private final String mHref;

		/**
		 * HTML-encoded inserted text shown in the list.
		 */
		private final String mLabel;

		private final String mTitleForPlainText;

		private final String mTitleForHTMLSource;

		/**
		 * Set only by the social media constructor; null for every other link, which the filter
		 * relies on.
		 */
		private Integer mSocialMediaRef;

		/**
		 * Merge fields use "&name;" as placeholder; the href passes the same text as both the
		 * inserted and the displayed argument.
		 */
		private MergeFieldLink(String fieldname, ResourceBundle bundle) {

			mName = fieldname;
			String absoluteText = "&" + mName + ";";

			mHref = "javascript:insertPlaceholder(\"" + Util.encodeStringForJavaScriptInHTMLAttribute("&" + mName + ";") + "\",\""
					+ Util.encodeStringForJavaScriptInHTMLAttribute("&" + mName + ";") + "\");";

			mTitleForPlainText = mTitleForHTMLSource = Util.format(bundle, "mergeFields.msg.mergeField", new Object[] {Util.encodeHTMLString(mName)});
			mLabel = Util.encodeHTMLString(absoluteText);
		}

		/**
		 * User drop-ins wrap their name in the caller's delimiters; the title also shows the
		 * description and the delimiters.
		 */
		private MergeFieldLink(DropInElementBase element, String dropInPrefix, String dropInSuffix, ResourceBundle bundle) {

			mName = element.getmName();
			String absoluteText = dropInPrefix + mName + dropInSuffix;

			mHref = "javascript:insertPlaceholder(\"" + Util.encodeStringForJavaScriptInHTMLAttribute(absoluteText) + "\",\""
					+ Util.encodeStringForJavaScriptInHTMLAttribute(absoluteText) + "\");";

			mTitleForPlainText = mTitleForHTMLSource = Util.format(bundle, "mergeFields.msg.userDropIn", new Object[] {Util.encodeHTMLString(mName),
					Util.encodeHTMLString(element.getmDescription()), Util.encodeHTMLString(dropInPrefix), Util.encodeHTMLString(dropInSuffix)});
			mLabel = Util.encodeHTMLString(absoluteText);
		}

		public MergeFieldLink(ContactField contactField, String dropInPrefix, String dropInSuffix, ResourceBundle bundle) {

			this(contactField, dropInPrefix, dropInSuffix, bundle, "insertPlaceholder");
		}

		/**
		 * The function name lets callers target a different JavaScript insert function than
		 * insertPlaceholder.
		 */
		public MergeFieldLink(ContactField contactField, String dropInPrefix, String dropInSuffix, ResourceBundle bundle, String insertPlaceholderFunctionName) {

			mName = contactField.mDropIn.mName;
			String absoluteText = dropInPrefix + mName + dropInSuffix;

			mTitleForPlainText = mTitleForHTMLSource = Util.format(bundle, "mergeFields.msg." + contactField.mKeySuffix, new Object[] {Util.encodeHTMLString(dropInPrefix),
					Util.encodeHTMLString(dropInSuffix)});
			mLabel = Util.encodeHTMLString(absoluteText);

			mHref = "javascript:" + insertPlaceholderFunctionName + "(\"" + Util.encodeStringForJavaScriptInHTMLAttribute(absoluteText) + "\",\""
					+ Util.encodeStringForJavaScriptInHTMLAttribute(absoluteText) + "\");";
		}

		public MergeFieldLink(SysDropIn sysDropIn, String dropInPrefix, String dropInSuffix, ResourceBundle bundle) {

			mName = sysDropIn.mName;

			// Drops the first character of the name and lowercases the next, e.g. "*Abc" gives
			// "abc", to build resource keys such as "mergeFields.msg.abc".
			String shortName = mName.substring("*".length());
			String shortCamelCaseName = shortName.substring(0, 1).toLowerCase() + shortName.substring(1);

			String absoluteText = dropInPrefix + mName + dropInSuffix;

			String insertedText;
			String linkText;
			// Drop-ins needing parameters insert the name, a space and a localized argument
			// template inside the delimiters.
			if (sysDropIn.mRequireParameters) {
				String fmt = bundle.getString("mergeFields.msg." + shortCamelCaseName + "_Args");

				insertedText = dropInPrefix + mName + " " + fmt + dropInSuffix;
				linkText = insertedText;
			} else {
				insertedText = absoluteText;
				linkText = absoluteText;
			}

			// Link drop-ins display an anchor whose href is the placeholder, while the inserted
			// text stays the bare placeholder.
			if (sysDropIn.mIsLink)
				linkText = "<a href=\"" + linkText + "\">" + bundle.getString("mergeFields.link." + shortCamelCaseName) + "</a>";

			mHref = "javascript:insertPlaceholder(\"" + Util.encodeStringForJavaScriptInHTMLAttribute(insertedText) + "\",\"" + Util.encodeStringForJavaScriptInHTMLAttribute(linkText)
					+ "\");";

			// Links get separate titles for plain-text and HTML editing; other drop-ins share one
			// title.
			if (sysDropIn.mIsLink) {
				mTitleForPlainText = Util.format(bundle, "mergeFields.msg." + shortCamelCaseName + "_Plain", new Object[] {Util.encodeHTMLString(dropInPrefix),
						Util.encodeHTMLString(dropInSuffix)});
				mTitleForHTMLSource = Util.format(bundle, "mergeFields.msg." + shortCamelCaseName + "_HTML",
						new Object[] {Util.encodeHTMLString(dropInPrefix), Util.encodeHTMLString(dropInSuffix)});
			} else {
				mTitleForPlainText = mTitleForHTMLSource = Util.format(bundle, "mergeFields.msg." + shortCamelCaseName,
						new Object[] {Util.encodeHTMLString(dropInPrefix), Util.encodeHTMLString(dropInSuffix)});
			}
			mLabel = Util.encodeHTMLString(absoluteText);
		}

		private MergeFieldLink(SocialMediaSharingApplicationSettings applicationSettings, String dropInPrefix, String dropInSuffix, ResourceBundle bundle) {

			// Each application gets its own name, the share URL prefix plus the application's
			// unique ID.
			mName = SysDropInBase.SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL + applicationSettings.getUniqueID();

			String shortName = SysDropInBase.SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL.substring("*".length());
			String shortCamelCaseName = Character.toLowerCase(shortName.charAt(0)) + shortName.substring(1);

			String absoluteText = dropInPrefix + mName + dropInSuffix;
			String insertedText = absoluteText;
			String linkText = absoluteText;

			// Replaces the plain text with an anchor labelled by the application's HTML-safe
			// display name.
			linkText = "<a href=\"" + linkText + "\">"
					+ Util.format(bundle, "mergeFields.link." + shortCamelCaseName, new Object[] {applicationSettings.getHTMLSafeDisplayName()}) + "</a>";

			mHref = "javascript:insertPlaceholder(\"" + Util.encodeStringForJavaScriptInHTMLAttribute(insertedText) + "\",\"" + Util.encodeStringForJavaScriptInHTMLAttribute(linkText)
					+ "\");";

			mTitleForPlainText = Util.format(bundle, "mergeFields.msg." + shortCamelCaseName + "_Plain", new Object[] {applicationSettings.getHTMLSafeDisplayName()});
			mTitleForHTMLSource = Util.format(bundle, "mergeFields.msg." + shortCamelCaseName + "_HTML", new Object[] {applicationSettings.getHTMLSafeDisplayName()});

			mLabel = Util.encodeHTMLString(absoluteText);

			// The filter in getEnabledSocialMediaSystemDropIns uses this ref to look the
			// application up again.
			mSocialMediaRef = applicationSettings.getRef();
		}

		public boolean isSupplied() {

			// True when any of href, label or the two titles is non-null.
			return mHref != null || mLabel != null || mTitleForPlainText != null || mTitleForHTMLSource != null;
		}

		public String getHref() {

			return mHref;
		}

		public String getLabel() {

			return mLabel;
		}

		public String getName() {

			return mName;
		}

		public String getTitleForPlainText() {

			return mTitleForPlainText;
		}

		public String getTitleForHTMLSource() {

			return mTitleForHTMLSource;
		}

		public Integer getSocialMediaRef() {

			return mSocialMediaRef;
		}

		/* Implementation *********************************************************/

		@Override
		public int compareTo(@NotNull MergeFieldLink o) {

			// Compares names, not labels, with the shared case-aware comparator.
			return FIELD_NAME_COMPARATOR.compare(mName, o.mName);
		}
	}
}
