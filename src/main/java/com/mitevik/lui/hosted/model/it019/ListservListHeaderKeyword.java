/*
 * The constructor asserts that every FULLY_EXPOSED constant receives a message key. byName and
 * byNameIgnoreCase map header text back to a constant by scanning values() in declaration order,
 * throwing the checked InvalidKeywordNameException when no spelling matches. Constants built with
 * the two-argument constructor get a null message key.
 */
package com.mitevik.lui.hosted.model.it019;

/**
 * Preset keywords of a Listserv list header, each with its header name, the way it
 * can be edited and, where applicable, the message key describing where it is edited.
 */
public enum ListservListHeaderKeyword
{
    /**
     * Two-argument form, so the message key is null; every INTERNAL_OR_STRIP and CUSTOM_ONLY
     * constant below is built this way.
     */
    DBMS ("DBMS", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	ATTACHMENTS ("Attachments", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnPostingRestrictionsAttachmentsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	FILES ("Files", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	FILTER ("Filter", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	/**
	 * Message keys are not limited to FULLY_EXPOSED: REVIEW, SENDER and OWNER are
	 * WIZARD_AND_CUSTOM with a key, while EDITOR and MODERATOR have none.
	 */
	REVIEW ("Review", EditType.WIZARD_AND_CUSTOM, "hosted/listservList.msg.standardValueForReviewKeywordIsOwners"), //$NON-NLS-1$ //$NON-NLS-2$
	SEND ("Send", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListTypeDefinitionTab"), //$NON-NLS-1$ //$NON-NLS-2$
	STATS ("Stats", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	ACK ("Ack", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	/**
	 * DAILY_THRESHOLD and SIZELIM share one message key, as do AUTO_DELETE and ERRORS_TO, DIGEST
	 * and SUBJECT_TAG, and DEFAULT_OPTIONS and TRANSLATE, so a key does not identify a single
	 * keyword.
	 */
	DAILY_THRESHOLD ("Daily-Threshold", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnPostingRestrictionsLimitsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	DIGEST ("Digest", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsSubscriptionOptionsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	INTERNET_VIA ("Internet-Via", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	MAIL_VIA ("Mail-Via", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	NEWSGROUPS ("Newsgroups", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	NJE_VIA ("NJE-Via", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	PRIME ("Prime", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	REPLY_TO ("Reply-To", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsReplyBehaviorTab"), //$NON-NLS-1$ //$NON-NLS-2$
	SENDER ("Sender", EditType.WIZARD_AND_CUSTOM, "hosted/listservList.msg.standardValueDeterminedByListType"), //$NON-NLS-1$ //$NON-NLS-2$
	SUB_LISTS ("Sub-lists", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	TOPICS ("Topics", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnTopicsPage"), //$NON-NLS-1$ //$NON-NLS-2$
	RSS_ABSTRACT_WORDS ("RSS-Abstract-Words", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	AUTO_DELETE ("Auto-Delete", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsBounceHandlingTab"), //$NON-NLS-1$ //$NON-NLS-2$
	ERRORS_TO ("Errors-To", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsBounceHandlingTab"), //$NON-NLS-1$ //$NON-NLS-2$
	LOOPCHECK ("Loopcheck", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	SAFE ("Safe", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	CONFIGURATION_OWNER ("Configuration-Owner", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	EDITOR ("Editor", EditType.WIZARD_AND_CUSTOM), //$NON-NLS-1$
	EDITOR_HEADER ("Editor-Header", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	LIST_ADDRESS ("List-Address", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	LIST_ID ("List-ID", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	MODERATOR ("Moderator", EditType.WIZARD_AND_CUSTOM), //$NON-NLS-1$
	NEW_LIST ("New-List", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	NOTEBOOK ("Notebook", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsListArchivesTab"), //$NON-NLS-1$ //$NON-NLS-2$
	NOTIFY ("Notify", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsSubscriptionNotificationsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	OWNER ("Owner", EditType.WIZARD_AND_CUSTOM, "hosted/listservList.msg.standardValueDefinedOnListOptionsGeneralOptionsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	PEERS ("Peers", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	RENEWAL ("Renewal", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	SIZELIM ("Sizelim", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnPostingRestrictionsLimitsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	SUBJECT_TAG ("Subject-Tag", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsSubscriptionOptionsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	X_TAGS ("X-Tags", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	CHANGE_LOG ("Change-Log", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsChangeLogsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	CONFIDENTIAL ("Confidential", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsListVisibilityTab"), //$NON-NLS-1$ //$NON-NLS-2$
	EXIT ("Exit", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	LOCAL ("Local", EditType.CUSTOM_ONLY), //$NON-NLS-1$
    /**
     * mName keeps the header's own casing, so byName needs "PW" in capitals while byNameIgnoreCase
     * also accepts "pw".
     */
    PW ("PW", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	SERVICE ("Service", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	/**
	 * VALIDATE is the only constant using CONSTANT_AND_CUSTOM.
	 */
	VALIDATE ("Validate", EditType.CONSTANT_AND_CUSTOM), //$NON-NLS-1$
	CONFIRM_DELAY ("Confirm-Delay", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	DEFAULT_OPTIONS ("Default-Options", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsDeliveryOptionsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	DEFAULT_TOPICS ("Default-Topics", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	SUBSCRIPTION ("Subscription", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	CATEGORIES ("Categories", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	INDENT ("Indent", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	LANGUAGE ("Language", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editLocationsForLanguageKeyword"), //$NON-NLS-1$ //$NON-NLS-2$
	LIMITS ("Limits", EditType.CUSTOM_ONLY), //$NON-NLS-1$
	LONG_LINES ("Long-Lines", EditType.INTERNAL_OR_STRIP), //$NON-NLS-1$
	MAIL_MERGE ("Mail-Merge", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsGeneralOptionsTab"), //$NON-NLS-1$ //$NON-NLS-2$
	MISC_OPTIONS ("Misc-Options", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editLocationsForMiscOptionsKeyword"), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Every name differs even ignoring case, so the first-match scans in byName and
	 * byNameIgnoreCase can each match at most one constant.
	 */
	TRANSLATE ("Translate", EditType.FULLY_EXPOSED, "hosted/listservList.msg.editedOnListOptionsDeliveryOptionsTab"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * How a header keyword can be edited. <code>FULLY_EXPOSED</code> keywords
	 * always carry an edit location message key.
	 */
	public static enum EditType
	{
		CUSTOM_ONLY,

		WIZARD_AND_CUSTOM,

		CONSTANT_AND_CUSTOM,

		FULLY_EXPOSED,

		/**
		 * Used by DBMS, FILES, STATS, INTERNET_VIA, NJE_VIA, SAFE, LIST_ID, INDENT and LONG_LINES,
		 * none of which carries a message key.
		 */
		INTERNAL_OR_STRIP;
	}

	/**
	 * Exact header spelling, hyphens included, such as "Daily-Threshold" for DAILY_THRESHOLD; both
	 * lookups compare against this and never against the Java constant name, so
	 * byName("DAILY_THRESHOLD") throws.
	 */
	public final String mName;
	public final EditType mEditType;
	public final String mEditLocationMessageKey;

	private ListservListHeaderKeyword(final String name, final EditType editType) {
		this(name, editType, null);
	}

	private ListservListHeaderKeyword(final String name, final EditType editType, final String editLocationMessageKey) {
		// Runs only when assertions are enabled with -ea; a failure inside an enum constructor
		// surfaces as ExceptionInInitializerError when the enum first loads. Every FULLY_EXPOSED
		// constant above passes a key, so it holds.
		assert (editType != EditType.FULLY_EXPOSED) || (editLocationMessageKey != null) : "Missing edit location message key for fully exposed header keyword"; //$NON-NLS-1$
		mName = name;
		mEditType = editType;
		mEditLocationMessageKey = editLocationMessageKey;
	}
	
	/**
	 * Case-sensitive: "daily-threshold" throws here but matches byNameIgnoreCase. A null name
	 * matches nothing, since equals(null) is false, and ends in InvalidKeywordNameException with a
	 * null message.
	 */
	public static ListservListHeaderKeyword byName(String name) throws InvalidKeywordNameException
	{
		for (ListservListHeaderKeyword keyword : ListservListHeaderKeyword.values())
		{
			if (keyword.mName.equals(name))
				return keyword;
		}
		throw new InvalidKeywordNameException(name);
	}
	
	/**
	 * Same linear scan as byName but with equalsIgnoreCase, so "reply-to" and "REPLY-TO" both give
	 * REPLY_TO.
	 */
	public static ListservListHeaderKeyword byNameIgnoreCase(String name) throws InvalidKeywordNameException
	{
		for (ListservListHeaderKeyword keyword : ListservListHeaderKeyword.values())
		{
			if (keyword.mName.equalsIgnoreCase(name))
				return keyword;
		}
		throw new InvalidKeywordNameException(name);
	}
	
	/**
	 * Checked, so callers must handle an unknown name; the message is the rejected name exactly as
	 * passed.
	 */
	public static class InvalidKeywordNameException extends Exception {
		public InvalidKeywordNameException(String keywordName)
		{
			super(keywordName);
		}
	}
}
