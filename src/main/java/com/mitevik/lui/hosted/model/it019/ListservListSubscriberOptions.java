/*
 * Holds one subscriber's options for a LISTSERV list and converts them to and from a six-field,
 * semicolon-separated numeric record. The string constructor splits that record and decodes field
 * 1, a bit mask, into four enum-valued choices and three boolean flags through the parse* helpers.
 * getOptionsValue runs the matching updateFrom* helpers in reverse, starting from an empty mask,
 * and joins the six fields again. Between those two steps, callers change values through the
 * setters or the bulk update* methods. Every setter refuses changes once the bean is petrified and
 * raises the changed flag only when a value really differs.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.ExposedHLLUserValues;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForAdmin;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements ExposedHLLUserValues, whose methods here are getSubscribeTime and valuesChanged. Most
 * accessors are synchronized on the instance.
 */
public class ListservListSubscriberOptions
extends PetrifiableModelBean
implements ExposedHLLUserValues {
	
	private static final long serialVersionUID = -3490675180460385030L;

	/**
	 * Low 24 bits set. Bit 0 is the "other" choice and bits 1 to 23 stand for topics at bit
	 * positions 0 to 22, so a new bean starts with all of them selected.
	 */
	public static final int DEFAULT_INITIAL_TOPICS_CHOICE = 0x00FFFFFF;
	
	public enum ResetType {
		/**
		 * to reset subscriber to {@code NORMAL} if they are subscribed <br />
		 * as {@code INDEX_HTML} or {@code INDEX_TEXT}
		 */
		RESET_INDEX,
		/**
		 * to reset subscriber to {@code NORMAL} whatever his subscription type is
		 */
		RESET_DIGESTS_AND_INDEX
	}

	/**
	 * The default constructor assigns each of these four enums, and the string constructor
	 * overwrites them only when the mask matches a known bit pattern.
	 */
	private ListservListSubscriptionType mSubscriptionType;
	private ListservListAcknowledgeType mAcknowledgeType;
	private ListservListPostingPrivilege mPostingPrivilege;
	private ListservListMailHeaderLayout mMailHeaderLayout;
	/**
	 * Topic selection mask: bit 0 means "other topics" and bit n+1 means the list topic whose bit
	 * position is n (see updateFromTopics and getTopicsStringForSubscriber).
	 */
	private int mTopics;
	/**
		Date of last subscriber activity in "LISTSERV date" format.
	 */
	private long mLastActivity;
	/**
		Date of subscriber subscription date in "LISTSERV date" format.
	 */
	private long mSubscriptionDate;
	/**
	 * Mirrors bit NOMAIL_POS of the options mask.
	 */
	private boolean mNoMail;
	/**
		This option allows a subscriber to be exempt from the renewal probing.
	 */
	private boolean mNoRenew;
	/**
		This option hides the subscriber address when a subscriber lookup command is issued by a nonprivileged user.
	 */
	private boolean mConceal;
	/**
	 * Flag indicating if something changed <br />
	 * <br />
	 * Each time a "setter" is called (and value changes), "changed" is set to true <br />
	 */
	private boolean mChanged;

	/**
	 * Field indexes in the semicolon-separated record. Field 0 is always written as 4, and field 2
	 * is neither read nor set, so it is written as 0.
	 */
	private static final int IDX_SUBSCRIPTION_OPTIONS = 1;
	private static final int IDX_LAST_ACTIVITY_DATE = 3;
	private static final int IDX_SUBSCRIPTION_DATE = 4;
	private static final int IDX_TOPICS_VALUE = 5;
	/**
	 * Number of fields written by getOptionsValue, and the minimum the string constructor needs,
	 * because it reads index 5 unchecked.
	 */
	private static final int FIELD_COUNT = 6;

	/**
	 * Bit positions inside the options mask (field 1). Positions 6, 13 and 20 have no constant, so
	 * bits there are dropped when the mask is rebuilt.
	 */
	private static final int ACK_POS = 0;
	private static final int MSGACK_POS = 1;
	private static final int NOACK_POS = 2;
	private static final int NOMAIL_POS = 3;
	private static final int DIGESTS_POS = 4;
	private static final int INDEX_POS = 5;
	private static final int REPRO_POS = 7;
	private static final int IETFHDR_POS = 8;
	private static final int DUALHDR_POS = 9;
	private static final int FULLHDR_POS = 10;
	private static final int XXX822HDR_POS = 11;
	private static final int NORENEW_POS = 12;
	private static final int CONCEAL_POS = 14;
	private static final int EDITOR_POS = 15;
	private static final int REVIEW_POS = 16;
	private static final int NOPOST_POS = 17;
	private static final int MIME_POS = 18;
	private static final int SUBJECTHDR_POS = 19;
	private static final int HTML_POS = 21;

	/**
	 * Defaults encode to the mask 1156: MESSAGE_COPY sets bits 2 and 7 (4 + 128), and the NORMAL
	 * header layout sets bit 10 (1024).
	 */
	public ListservListSubscriberOptions() {
		mSubscriptionType = ListservListSubscriptionType.NORMAL;
		mAcknowledgeType = ListservListAcknowledgeType.MESSAGE_COPY;
		mPostingPrivilege = ListservListPostingPrivilege.NORMAL;
		mMailHeaderLayout = ListservListMailHeaderLayout.NORMAL;
		mTopics = DEFAULT_INITIAL_TOPICS_CHOICE;
	}

	/**
	 * Copies every option value, but mChanged is not copied and starts false, so the copy reports
	 * no pending change until a setter alters something.
	 */
	public ListservListSubscriberOptions(ListservListSubscriberOptions pListservListSubscriberOptions) {
		this.mSubscriptionType = pListservListSubscriberOptions.mSubscriptionType;
		this.mAcknowledgeType = pListservListSubscriberOptions.mAcknowledgeType;
		this.mPostingPrivilege = pListservListSubscriberOptions.mPostingPrivilege;
		this.mMailHeaderLayout = pListservListSubscriberOptions.mMailHeaderLayout;
		this.mNoMail = pListservListSubscriberOptions.mNoMail;
		this.mNoRenew = pListservListSubscriberOptions.mNoRenew;
		this.mConceal = pListservListSubscriberOptions.mConceal;
		this.mLastActivity = pListservListSubscriberOptions.mLastActivity;
		this.mSubscriptionDate = pListservListSubscriberOptions.mSubscriptionDate;
		this.mTopics = pListservListSubscriberOptions.mTopics;
	}

	/**
	 * Creates bean based on semicolon-separated column data, for example:<br />
	 * [pColumnBasedData == 4;28761;86;1370274256;1370274255;0]
	 * @param pColumnBasedData semicolon-separated numeric fields
	 */
	public ListservListSubscriberOptions(String pColumnBasedData) {
		// Runs the default constructor first, so a null or empty string, or a mask pattern that no
		// parse* branch matches, leaves the default values in place.
		this();
		if (pColumnBasedData == null || pColumnBasedData.isEmpty()) {
			return;
		}
		// A field that is not a whole number makes Long.parseLong throw NumberFormatException.
		// With fewer than six fields, the array reads below throw ArrayIndexOutOfBoundsException.
		StringTokenizer aTok = new StringTokenizer(pColumnBasedData, ";");
		int aItemCount = aTok.countTokens();
		long aItem[] = new long[aItemCount];
		for (int i = 0; i < aItemCount; i++)
			aItem[i] = Long.parseLong(aTok.nextToken());

		// Only field 1 holds flags. For the sample record, 28761 has bits 0, 3, 4, 6, 12, 13 and
		// 14 set.
		long aSubscriptionOptions = aItem[IDX_SUBSCRIPTION_OPTIONS];

		// Traced for 28761: DIGEST_TEXT (bit 4 alone), SHORT_CONFIRMATION (bit 0 without bit 7),
		// NORMAL posting, SHORT header (none of bits 8 to 11 or 19), and NoMail, NoRenew and
		// Conceal all true. Bits 6 and 13 are not read.
		parseSubscriptionType(aSubscriptionOptions);
		parseAcknowledgeType(aSubscriptionOptions);
		parsePostingPrivilege(aSubscriptionOptions);
		parseMailHeaderLayout(aSubscriptionOptions);
		parseNoMail(aSubscriptionOptions);
		parseConceal(aSubscriptionOptions);
		parseNoRenew(aSubscriptionOptions);
		// The int cast keeps only the low 32 bits of the topics field.
		mTopics = (int) aItem[IDX_TOPICS_VALUE];
		mLastActivity = aItem[IDX_LAST_ACTIVITY_DATE];
		mSubscriptionDate = aItem[IDX_SUBSCRIPTION_DATE];

	}

	/**
	 * Builds display words for an admin view: first the contributions of the four enums, in this
	 * order, then one word for each boolean flag. A default bean ends with "Mail", "Renew",
	 * "NoConceal".
	 */
	public Vector<String> getValuesForAdmin() {
		Vector<String> aValues = new Vector<String> ();
		mSubscriptionType.addToValues(aValues);
		mAcknowledgeType.addToValues(aValues);
		mPostingPrivilege.addToValues(aValues);
		mMailHeaderLayout.addToValues(aValues);

		// no mail
		aValues.add(mNoMail ? "NoMail" : "Mail");

		// renewal probing
		aValues.add(mNoRenew ? "NoRenew" : "Renew");

		// conceal user
		aValues.add(mConceal ? "Conceal" : "NoConceal");

		return aValues;
	}

	/**
	 * Generates "Options" sub-field content argument<br />
	 */
	public String getOptionsValue() {
		// Produces the record the string constructor reads. For a bean parsed from 28761, the
		// rebuilt mask is 20505 (bits 0, 3, 4, 12, 14), because bits 6 and 13 were never stored.
		final StringBuilder sb = new StringBuilder();
		long[] aData = new long[FIELD_COUNT];

		// CONSTRUCT INTERNAL DATA FOR THE MEMBERSHIP RECORD
		aData[0] = 4;

		// Data[1]: Flags
		aData[IDX_SUBSCRIPTION_OPTIONS] = 0;
		
		// Each helper sets or clears only its own bits and returns the new mask, so the order of
		// these calls does not change the result.
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromSubscriptionType(aData[IDX_SUBSCRIPTION_OPTIONS]);
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromAcknowledgeType(aData[IDX_SUBSCRIPTION_OPTIONS]);
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromPostingPrivilege(aData[IDX_SUBSCRIPTION_OPTIONS]);
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromMailHeaderLayout(aData[IDX_SUBSCRIPTION_OPTIONS]);
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromNoMail(aData[IDX_SUBSCRIPTION_OPTIONS]);
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromConceal(aData[IDX_SUBSCRIPTION_OPTIONS]);
		aData[IDX_SUBSCRIPTION_OPTIONS] = updateFromNoRenew(aData[IDX_SUBSCRIPTION_OPTIONS]);
		
		// index of list topics user selected
		aData[FIELD_COUNT - 1] = mTopics;
		// Last activity
		aData[IDX_LAST_ACTIVITY_DATE] = mLastActivity;
		// Subscription date
		aData[IDX_SUBSCRIPTION_DATE] = mSubscriptionDate;

		// construct command argument out of sub fields
		for (int i = 0; i < FIELD_COUNT; ++i) {
			// The separator goes before every field except the first, giving exactly five
			// semicolons for six fields.
			if (i > 0) {
				sb.append(';');
			}
			sb.append(aData[i]);
		}
		return sb.toString();
	}

	/**
	 * Decodes the header layout from five bits. Exactly one combination must match: FULL alone
	 * gives NORMAL, no bit gives SHORT, and FULL plus 822 gives INDIVIDUAL_TO_FULL.
	 */
	private void parseMailHeaderLayout(long pSubscriptionOptions) {
		final boolean aIETF = Util.isBitSet(pSubscriptionOptions, IETFHDR_POS);
		final boolean aDUAL = Util.isBitSet(pSubscriptionOptions, DUALHDR_POS);
		final boolean aFULL = Util.isBitSet(pSubscriptionOptions, FULLHDR_POS);
		final boolean a822 = Util.isBitSet(pSubscriptionOptions, XXX822HDR_POS);

		final boolean aSubjectTag = Util.isBitSet(pSubscriptionOptions, SUBJECTHDR_POS);

		// Each branch tests all five bits, so an extra bit such as IETF together with FULL matches
		// no branch.
		if (!aIETF && !aDUAL && aFULL && !a822 && !aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.NORMAL;
		} else if (!aIETF && !aDUAL && !aFULL && !a822 && aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.WITH_SUBJECT_TAG;
		} else if (aIETF && !aDUAL && !aFULL && !a822 && !aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.IETF;
		} else if (!aIETF && aDUAL && !aFULL && !a822 && !aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.ADDITIONAL_IN_MAILBODY;
		} else if (!aIETF && !aDUAL && aFULL && a822 && !aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.INDIVIDUAL_TO_FULL;
		} else if (!aIETF && !aDUAL && !aFULL && !a822 && !aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.SHORT;
		} else if (!aIETF && !aDUAL && !aFULL && a822 && !aSubjectTag) {
			mMailHeaderLayout = ListservListMailHeaderLayout.INDIVIDUAL_TO_SHORT;
		} else {
			// With assertions disabled, which is the Java default, an unmatched pattern keeps the
			// previous layout, NORMAL when called from the constructor.
			assert false : "Unexpected value in LSV options";
		}
	}

	/**
	 * Writes all five header bits for every layout, so the result does not depend on their earlier
	 * state. It is the inverse of parseMailHeaderLayout.
	 */
	private long updateFromMailHeaderLayout(long pSubscriptionOptions) {
		switch (mMailHeaderLayout) {
		case NORMAL:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, false);
			break;
		case WITH_SUBJECT_TAG:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, true);
			break;
		case IETF:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, false);
			break;
		case ADDITIONAL_IN_MAILBODY:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, false);
			break;
		case INDIVIDUAL_TO_FULL:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, false);
			break;
		case SHORT:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, false);
			break;
		case INDIVIDUAL_TO_SHORT:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, IETFHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DUALHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, FULLHDR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, XXX822HDR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, SUBJECTHDR_POS, false);
			break;
		}
		return pSubscriptionOptions;
	}

	/**
	 * NOPOST, EDITOR and REVIEW are mutually exclusive. No bit set means NORMAL, and two or more
	 * set falls to the assert.
	 */
	private void parsePostingPrivilege(long pSubscriptionOptions) {
		final boolean aB1 = Util.isBitSet(pSubscriptionOptions, NOPOST_POS);
		final boolean aB2 = Util.isBitSet(pSubscriptionOptions, EDITOR_POS);
		final boolean aB3 = Util.isBitSet(pSubscriptionOptions, REVIEW_POS);

		if (!aB1 && !aB2 && !aB3) {
			mPostingPrivilege = ListservListPostingPrivilege.NORMAL;
		} else if (!aB1 && aB2 && !aB3) {
			mPostingPrivilege = ListservListPostingPrivilege.EDITOR;
		} else if (!aB1 && !aB2 && aB3) {
			mPostingPrivilege = ListservListPostingPrivilege.REVIEW;
		} else if (aB1 && !aB2 && !aB3) {
			mPostingPrivilege = ListservListPostingPrivilege.NOPOST;
		} else {
			assert false : "Unexpected value in LSV options";
		}
	}

	/**
	 * Writes all three posting bits so that exactly one or none is set.
	 */
	private long updateFromPostingPrivilege(long pSubscriptionOptions) {
		switch (mPostingPrivilege) {
		case NORMAL:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOPOST_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, EDITOR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REVIEW_POS, false);
			break;
		case EDITOR:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOPOST_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, EDITOR_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REVIEW_POS, false);
			break;
		case REVIEW:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOPOST_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, EDITOR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REVIEW_POS, true);
			break;
		case NOPOST:
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOPOST_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, EDITOR_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REVIEW_POS, false);
			break;
		default:
			assert false: "Not all enum values covered";
		}
		return pSubscriptionOptions;
	}

	/**
	 * NOACK_POS is not read. REPRO chooses between the copy and no-copy variants, and either ACK
	 * or MSGACK turns on the confirmation variant.
	 */
	private void parseAcknowledgeType(long pSubscriptionOptions) {
		final boolean aB1 = Util.isBitSet(pSubscriptionOptions, ACK_POS);
		final boolean aB2 = Util.isBitSet(pSubscriptionOptions, MSGACK_POS);
		// Example: bits 0 and 7 set gives MESSAGE_COPY_AND_CONFIRMATION, while bit 7 alone gives
		// MESSAGE_COPY.
		if (Util.isBitSet(pSubscriptionOptions, REPRO_POS)) {
			if (!aB1 && !aB2) {
				mAcknowledgeType = ListservListAcknowledgeType.MESSAGE_COPY;
			} else {
				mAcknowledgeType = ListservListAcknowledgeType.MESSAGE_COPY_AND_CONFIRMATION;
			}
		} else {
			if (!aB1 && !aB2) {
				mAcknowledgeType = ListservListAcknowledgeType.NONE;
			} else {
				mAcknowledgeType = ListservListAcknowledgeType.SHORT_CONFIRMATION;
			}
		}
	}

	/**
	 * Never sets MSGACK. NOACK is set exactly when ACK is clear, so MESSAGE_COPY writes bits 2 and
	 * 7 (132) and SHORT_CONFIRMATION writes bit 0 (1).
	 */
	private long updateFromAcknowledgeType(long pSubscriptionOptions) {
		switch (mAcknowledgeType) {
		case NONE:
			// none
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOACK_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, ACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MSGACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REPRO_POS, false);
			break;
		case SHORT_CONFIRMATION:
			// short confirmation
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, ACK_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MSGACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REPRO_POS, false);
			break;
		case MESSAGE_COPY:
			// LISTSERV message copy
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOACK_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, ACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MSGACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REPRO_POS, true);
			break;
		case MESSAGE_COPY_AND_CONFIRMATION:
			// LISTSERV message copy plus
			// confirmation
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, ACK_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MSGACK_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, REPRO_POS, true);
			break;
		}
		return pSubscriptionOptions;
	}

	/**
	 * Branch order matters: the NORMAL test ignores MIME and HTML, and DIGEST_HTML ignores MIME. A
	 * mask with both DIGESTS and INDEX set matches no branch.
	 */
	private void parseSubscriptionType(long pSubscriptionOptions) {
		final boolean aHTML = Util.isBitSet(pSubscriptionOptions, HTML_POS);
		final boolean aDIGESTS = Util.isBitSet(pSubscriptionOptions, DIGESTS_POS);
		final boolean aMIME = Util.isBitSet(pSubscriptionOptions, MIME_POS);
		final boolean aINDEX = Util.isBitSet(pSubscriptionOptions, INDEX_POS);
		if (!aDIGESTS && !aINDEX) {
			mSubscriptionType = ListservListSubscriptionType.NORMAL;
		} else if (aDIGESTS && !aINDEX && !aMIME && !aHTML) {
			mSubscriptionType = ListservListSubscriptionType.DIGEST_TEXT;
		} else if (aDIGESTS && !aINDEX && aMIME && !aHTML) {
			mSubscriptionType = ListservListSubscriptionType.DIGEST_MIME;
		} else if (aDIGESTS && !aINDEX && aHTML) {
			mSubscriptionType = ListservListSubscriptionType.DIGEST_HTML;
		} else if (!aDIGESTS && aINDEX && !aHTML) {
			mSubscriptionType = ListservListSubscriptionType.INDEX_TEXT;
		} else if (!aDIGESTS && aINDEX && aHTML) {
			mSubscriptionType = ListservListSubscriptionType.INDEX_HTML;
		} else {
			assert false : "Unexpected value in LSV options";
		}
	}

	/**
	 * Both HTML variants also set MIME. The decoder accepts HTML with or without MIME, so decoding
	 * and then encoding is stable.
	 */
	private long updateFromSubscriptionType(long pSubscriptionOptions) {
		switch (mSubscriptionType) {
			/*
				bit 4 -> on = Digest
				bit 5 -> on = Index
				bit 18 -> on = MIME
				bit 21 -> on = HTML
				no bit => normal
			 */
		case NORMAL:
			// normal mail
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DIGESTS_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, INDEX_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MIME_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, HTML_POS, false);
			break;
		case DIGEST_TEXT:
			// Digest text standard
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DIGESTS_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, INDEX_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MIME_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, HTML_POS, false);
			break;
		case DIGEST_MIME:
			// Digest MIME
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DIGESTS_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, INDEX_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MIME_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, HTML_POS, false);
			break;
		case DIGEST_HTML:
			// Digest HTML
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DIGESTS_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, INDEX_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MIME_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, HTML_POS, true);
			break;
		case INDEX_TEXT:
			// Index text
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DIGESTS_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, INDEX_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MIME_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, HTML_POS, false);
			break;
		case INDEX_HTML:
			// Index HTML
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, DIGESTS_POS, false);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, INDEX_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, MIME_POS, true);
			pSubscriptionOptions = Util.setBit(pSubscriptionOptions, HTML_POS, true);
			break;
		}
		return pSubscriptionOptions;
	}

	/**
	 * The boolean flags map one-to-one onto a single bit each, so parsing and updating are exact
	 * inverses.
	 */
	private void parseConceal(long pSubscriptionOptions) {
		mConceal = Util.isBitSet(pSubscriptionOptions, CONCEAL_POS);
	}

	private long updateFromConceal(long pSubscriptionOptions) {
		pSubscriptionOptions = Util.setBit(pSubscriptionOptions, CONCEAL_POS, mConceal);
		return pSubscriptionOptions;
	}

	private void parseNoMail(long pSubscriptionOptions) {
		mNoMail = Util.isBitSet(pSubscriptionOptions, NOMAIL_POS);
	}

	private long updateFromNoMail(long pSubscriptionOptions) {
		pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NOMAIL_POS, mNoMail);
		return pSubscriptionOptions;
	}

	private void parseNoRenew(long pSubscriptionOptions) {
		mNoRenew = Util.isBitSet(pSubscriptionOptions, NORENEW_POS);
	}

	private long updateFromNoRenew(long pSubscriptionOptions) {
		pSubscriptionOptions = Util.setBit(pSubscriptionOptions, NORENEW_POS, mNoRenew);
		return pSubscriptionOptions;
	}

	/**
	 * Update object definition (user options) from a given, human-readable topic list.<br />
	 * <br />
	 * Important: a "ALL" topic triggers an "all bits set" (for topics bits), <br />
	 * a "NONE" topic clears all topics bits <br />
	 * <br />
	 * @param pListTopics topic info from list
	 * @param pTopicsList names of the selected topics
	 */
	public void updateFromTopics(ListservListTopics pListTopics, CaseIgnoringStringList pTopicsList) {
		// A null topic definition leaves mTopics unchanged. pTopicsList must not be null when
		// pListTopics is given, because contains is called on it.
		if (pListTopics == null) {
			return;
		}
		// ALL and NONE are checked before individual names, so they win over other names in the
		// list when assertions are off.
		if (pTopicsList.contains("ALL")) {
			assert pTopicsList.size() == 1: "ALL is the reserved word for \"all topics selected\" and should be the only value.";
			// select all
			for (int i = 0; i <= pListTopics.size(); i++) {
				// The loop runs size()+1 times, covering bit 0 and bits 1 through size(). With 3
				// topics it sets bits 0 to 3 and leaves higher bits as they were.
				mTopics = Util.setBit(mTopics, i, true);
			}
		} else if (pTopicsList.contains("NONE")) {
			assert pTopicsList.size() == 1 : "NONE is the reserved word for \"no topic selected\" and should be the only value.";
			// de-select all topics
			for (int i = 0; i <= pListTopics.size(); i++) {
				// Clears only bits 0 through size(). Starting from the default 0x00FFFFFF with 3
				// topics, bits 4 to 23 stay set.
				mTopics = Util.setBit(mTopics, i, false);
			}
		} else {
			// Every listed topic's bit is written, whether it is selected or not. Bits of topics
			// that are not in pListTopics keep their old value.
			mTopics = Util.setBit(mTopics, 0, pTopicsList.contains("OTHER"));
			for (ListservListTopic aTopic : pListTopics) {
				// OTHER is handled by bit 0, all else by topic bit position + 1
				mTopics = Util.setBit(mTopics, aTopic.getmBitPosition() + 1, pTopicsList.contains(aTopic.getmName()));
			}
		}
	}

	/**
	 * Update object definition (user options) from a list of queried values
	 * @param pQueriedValues
	 */
	public void updateFromQueriedValues(CaseIgnoringStringList pQueriedValues) {
		// These go through the setters, so a petrified bean throws and only real differences mark
		// it changed.
		this.setmAcknowledgeType(ListservListAcknowledgeType.parseFromValues(pQueriedValues));
		this.setmMailHeaderLayout(ListservListMailHeaderLayout.parseFromValues(pQueriedValues));
		this.setmPostingPrivilege(ListservListPostingPrivilege.parseFromValues(pQueriedValues));
		this.setmSubscriptionType(ListservListSubscriptionType.parseFromValues(pQueriedValues));

		// The three flags are only ever switched on here. If a word is missing from the queried
		// values, the current value stays as it is instead of being cleared.
		boolean aNOMAIL = false;
		boolean aNORENEW = false;
		boolean aCONCEAL = false;
		for (String aValue : pQueriedValues) {
			if ("NOMAIL".equalsIgnoreCase(aValue)) {
				aNOMAIL = true;
			} else if ("NORENEW".equalsIgnoreCase(aValue)) {
				aNORENEW = true;
			} else if ("CONCEAL".equalsIgnoreCase(aValue)) {
				aCONCEAL = true;
			}
		}
		// Setting only when true keeps an absent keyword from raising the changed flag.
		if (aNOMAIL) {
			this.setmNoMail(true);
		}
		if (aNORENEW) {
			this.setmExemptFromRenewalAndProbing(true);
		}
		if (aCONCEAL) {
			this.setmConceal(true);
		}
	}

	/**
	 * Update "writable" attributes (use setters) from given additional user values<br/>
	 * <br />
	 * Triggers "changed" only when changing values (see setters)<br />
	 * @param pAdditionalValues additional user values
	 */
	public void updateFromAdditionalUserValues(ExposedUserValues pAdditionalValues) {
		// Subscriber values cover type, NOMAIL, header layout, acknowledgement and conceal.
		// Posting privilege and renewal exemption are not taken from them.
		if (pAdditionalValues instanceof ExposedHLLUserValuesForSubscriber) {
			ExposedHLLUserValuesForSubscriber aValuesForSubscriber = (ExposedHLLUserValuesForSubscriber) pAdditionalValues;
			setmSubscriptionType(aValuesForSubscriber.mSubscriptionType);
			setmNoMail(aValuesForSubscriber.mNOMAIL);
			setmMailHeaderLayout(aValuesForSubscriber.mMailHeaderLayout);
			setmAcknowledgeType(aValuesForSubscriber.mAcknowledgeType);
			setmConceal(aValuesForSubscriber.mConceal);
		}
		// Checked independently of the subscriber branch, so an object that matches both types
		// applies both sets of values.
		if (pAdditionalValues instanceof ExposedHLLUserValuesForAdmin) {
			setmTopics(((ExposedHLLUserValuesForAdmin) pAdditionalValues).mTopics);
		}
		// Runs for every call, even when neither type matched, so both dates are always restamped
		// to the current time and the bean is marked changed if they moved.
		long aSubscriptionDate = HostedUtil.javaTimeToLISTSERVDate(System.currentTimeMillis());
		// last activity is set slightly before the subscription date
		setmLastActivity(aSubscriptionDate -2);
		setmSubscriptionDate(aSubscriptionDate);
	}

	/**
	 * Resets to {@code NORMAL} subscription type<br />
	 * @param pResetType allow fine tuned reset - see {@link ListservListSubscriberOptions.ResetType}<br />
	 */
	public void reset(ResetType pResetType) {
		// Assigns the field directly instead of calling the setter, so no petrification check is
		// made and mChanged is not raised.
		if (pResetType == null) {
			return;
		}
		// RESET_INDEX changes only the two INDEX types. Digest types survive it and are cleared
		// only by RESET_DIGESTS_AND_INDEX.
		switch (pResetType) {
		case RESET_INDEX:
			if (this.mSubscriptionType == ListservListSubscriptionType.INDEX_HTML
					|| this.mSubscriptionType == ListservListSubscriptionType.INDEX_TEXT) {
				this.mSubscriptionType = ListservListSubscriptionType.NORMAL;
			}
			break;
		case RESET_DIGESTS_AND_INDEX:
			this.mSubscriptionType = ListservListSubscriptionType.NORMAL;
			break;
		default:
			break;
		}
	}

	/**
	 * Set by the setters when a value differs. The type's own methods never clear it, and callers
	 * reset it with setChanged.
	 */
	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean pChanged) {
		this.mChanged = pChanged;
	}

	public synchronized ListservListSubscriptionType getmSubscriptionType() {
		return mSubscriptionType;
	}

	/**
	 * Every setter follows the same steps: refuse if petrified, then assign and flag a change only
	 * if the new value differs.
	 */
	public synchronized void setmSubscriptionType(
			ListservListSubscriptionType pSubscriptionType) {
		// ismPetrified comes from PetrifiableModelBean. Once it returns true, every setter throws
		// before anything is modified.
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		// Enum constants are compared by identity, which is exact for enums, so passing the
		// current value is a no-op.
		if (this.mSubscriptionType != pSubscriptionType) {
			this.mSubscriptionType = pSubscriptionType;
			this.setChanged(true);
		}
	}

	public synchronized ListservListAcknowledgeType getmAcknowledgeType() {
		return mAcknowledgeType;
	}

	public synchronized void setmAcknowledgeType(
			ListservListAcknowledgeType pAcknowledgeType) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mAcknowledgeType != pAcknowledgeType) {
			this.mAcknowledgeType = pAcknowledgeType;
			this.setChanged(true);
		}
	}

	public synchronized ListservListPostingPrivilege getmPostingPrivilege() {
		return mPostingPrivilege;
	}

	public synchronized void setmPostingPrivilege(
			ListservListPostingPrivilege pPostingPrivilege) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mPostingPrivilege != pPostingPrivilege) {
			this.mPostingPrivilege = pPostingPrivilege;
			this.setChanged(true);
		}
	}

	public synchronized ListservListMailHeaderLayout getmMailHeaderLayout() {
		return mMailHeaderLayout;
	}

	public synchronized void setmMailHeaderLayout(
			ListservListMailHeaderLayout pMailHeaderLayout) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mMailHeaderLayout != pMailHeaderLayout) {
			this.mMailHeaderLayout = pMailHeaderLayout;
			this.setChanged(true);
		}
	}

	public synchronized boolean ismNoMail() {
		return mNoMail;
	}

	public synchronized void setmNoMail(boolean pNoMail) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mNoMail != pNoMail) {
			this.mNoMail = pNoMail;
			this.setChanged(true);
		}
	}

	/**
	 * Reads mNoRenew, the flag stored in bit NORENEW_POS.
	 */
	public synchronized boolean ismExemptFromRenewalAndProbing() {
		return mNoRenew;
	}

	public synchronized void setmExemptFromRenewalAndProbing(
			boolean pExemptFromRenewalAndProbing) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mNoRenew != pExemptFromRenewalAndProbing) {
			this.mNoRenew = pExemptFromRenewalAndProbing;
			this.setChanged(true);
		}
	}

	public synchronized boolean ismConceal() {
		return mConceal;
	}

	public synchronized void setmConceal(boolean pConceal) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mConceal != pConceal) {
			this.mConceal = pConceal;
			this.setChanged(true);
		}
	}

	/**
	 * Raw mask as described at mTopics, including the "other" bit 0.
	 */
	public synchronized int getmTopics() {
		return mTopics;
	}

	/**
	 * Tells if current topics bits (bit 0 of this value) <br />
	 * indicate it is selected to receive "the other list topics" <br />
	 * @return {@code true} if bit 0 of the topics value is set
	 */
	public synchronized boolean isOtherTopicSelected() {
		return Util.isBitSet(this.getmTopics(), 0);
	}

	/**
	 * Gets list of all selected topics for bean instance<br />
	 * @param pListTopics topics infos
	 * @return comma+space-separated names of the selected topics <br />
	 * 	({@code null} if {@code pListTopics} is {@code null})
	 */
	public synchronized String getTopicsStringForSubscriber(ListservListTopics pListTopics) {
		// Returns null for a null topic definition and an empty string when no topic bit is set.
		if (pListTopics == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Despite its name, this turns true once a name has been appended, so ", " is written
		// before every later name. For topics A, B, C at positions 0, 1, 2 with bits 1 and 3 set,
		// the result is "A, C".
		boolean aFirst = false;
		int aTopics = getmTopics();
		for (ListservListTopic aTopicInfo : pListTopics) {
			if (Util.isBitSet(aTopics, aTopicInfo.getmBitPosition() + 1)) {
				if (aFirst) {
					sb.append(", ");
				}
				sb.append(aTopicInfo.getmName());
				aFirst = true;
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the whole mask at once, unlike updateFromTopics, which edits individual bits.
	 */
	public synchronized void setmTopics(int pTopics) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mTopics != pTopics) {
			this.mTopics = pTopics;
			this.setChanged(true);
		}
	}

	public synchronized void setmLastActivity(long pLastActivity) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mLastActivity != pLastActivity) {
			this.mLastActivity = pLastActivity;
			this.setChanged(true);
		}
	}

	/**
	 * Converts the stored LISTSERV-format date to Java time through HostedUtil.
	 */
	@Override
	public long getSubscribeTime() {
		return HostedUtil.listservDateToJavaTime(this.getmSubscriptionDate());
	}

	public synchronized long getmSubscriptionDate() {
		return mSubscriptionDate;
	}

	public synchronized void setmSubscriptionDate(long pSubscriptionDate) {
		if (this.ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mSubscriptionDate != pSubscriptionDate) {
			this.mSubscriptionDate = pSubscriptionDate;
			this.setChanged(true);
		}
	}

	/**
	 * Compares each stored option and date with another instance, ignoring mChanged. A null
	 * argument throws NullPointerException.
	 */
	@Override
	public boolean valuesChanged(ListservListSubscriberOptions pOriginalSubscriberOptions) {
		return mSubscriptionType != pOriginalSubscriberOptions.mSubscriptionType
				|| mAcknowledgeType != pOriginalSubscriberOptions.mAcknowledgeType
				|| mPostingPrivilege != pOriginalSubscriberOptions.mPostingPrivilege
				|| mMailHeaderLayout != pOriginalSubscriberOptions.mMailHeaderLayout
				|| mNoMail != pOriginalSubscriberOptions.mNoMail
				|| mNoRenew != pOriginalSubscriberOptions.mNoRenew
				|| mConceal != pOriginalSubscriberOptions.mConceal
				|| mLastActivity != pOriginalSubscriberOptions.mLastActivity
				|| mSubscriptionDate != pOriginalSubscriberOptions.mSubscriptionDate
				|| mTopics != pOriginalSubscriberOptions.mTopics;
	}

}
