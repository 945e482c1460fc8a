/*
 * Lists the miscellaneous list options. applyToHeader applies an option to a list header wrapper,
 * and resolve maps an XML value to a constant by upper-casing it. The ten constants flagged
 * mFullyExposed each set a dedicated header property. Every other constant is handed to
 * registerCustomMiscOption.
 */
package com.mitevik.lui.hosted.model.it019;

public enum MiscOption
{
    DISCARD_HTML(true),
    KEEP_EXCHANGE_DATA(true),
    NO_DKIM_SIGNATURE(true),
    IETFHDR_SUBJECT_TAG(true),
    NO_SPAM_CHECK(true),
    SUBJECTHDR_SEQUENCE(true),
    SUPPRESS_APPROVED_BY(true),
    IGNORE_EMAIL_CASE(true),
    RESPECT_EMAIL_CASE(true),
    NEW_MESSAGE_ID(true),
    KEEP_DKIM_SIGNATURE,
    LEGACY_INTERFACE,
    NO_RFC2369,
    OLD_NOMIME_DIGEST,
    PROCESS_SPAM_FEEDBACK,
    TITLE_CHARSET,
    UTF8_HEADER;


    /**
     * True exactly for the ten constants that applyToHeader handles with a dedicated setter.
     */
    public final boolean mFullyExposed;

    private MiscOption()
    {
        this(false);
    }

    private MiscOption(boolean isFullyExposed)
    {
        mFullyExposed = isFullyExposed;
    }

    public void applyToHeader(ListservListHeaderWrapper listHeader)
    {
        if (this == IETFHDR_SUBJECT_TAG)
        {
            listHeader.setmSubjectTagAddedForIETFHDRSubscribers(true);
        }
        else if (this == NO_SPAM_CHECK)
        {
            listHeader.setmIgnoreSpamCheck(true);
        }
        else if (this == SUBJECTHDR_SEQUENCE)
        {
            listHeader.setmSequenceNumberAddedToSubjectTag(true);
        }
        else if (this == SUPPRESS_APPROVED_BY)
        {
            listHeader.setmSuppressApprovedBy(true);
        }
        else if (this == NO_DKIM_SIGNATURE)
        {
            listHeader.setmIgnoreDKIM(true);
        }
        else if (this == KEEP_EXCHANGE_DATA)
        {
            // Unlike most options, this one writes false, turning off removal of Exchange
            // attachments.
            listHeader.setmMicrosoftExchangeAttachmentsRemoved(false);
        }
        else if (this == DISCARD_HTML)
        {
            listHeader.setmHTMLPartRemovedAndPureHTMLRejected(true);
        }
        else if (this == NEW_MESSAGE_ID)
        {
            listHeader.setmAssignNewMessageId(true);
        }
        else if (this == IGNORE_EMAIL_CASE)
        {
            // IGNORE_EMAIL_CASE and RESPECT_EMAIL_CASE write the same flag with opposite values,
            // so when both are applied, the later call wins.
            listHeader.setmRespectEmailCase(false);
        }
        else if (this == RESPECT_EMAIL_CASE)
        {
            listHeader.setmRespectEmailCase(true);
        }
        else
        {
            listHeader.registerCustomMiscOption(this);
        }
    }

    public static MiscOption resolve(String xmlValue)
    {
        // Example: "no_spam_check" resolves to NO_SPAM_CHECK. A name matching no constant makes
        // valueOf throw IllegalArgumentException, and a null value throws NullPointerException.
        return valueOf(xmlValue.toUpperCase());
    }
}
