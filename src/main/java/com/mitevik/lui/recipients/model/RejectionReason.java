package com.mitevik.lui.recipients.model;

/**
 * A reason for rejecting a recipient from a mailing, along with a log text
 * prefilled with values for the reason.
 * 
 */
public enum RejectionReason {
    MAIL_LIMIT_EXCEEDED,
    ADDRESS_SUPPRESSED;
    
    /**
     * Returns a message text for logging a number of non-sent recipients
     * specified.
     * @param theNonSentRecipients how many recipients have been rejected for the reason indicated
     * @return a String containing the message text prefilled with values
     */
    public String getLogMessage(int theNonSentRecipients) {
        String result;
        // Each new constant needs its own case here. Without one, this method throws Error for it.
        switch (this) {
            case MAIL_LIMIT_EXCEEDED:
                // For example, 3 gives "3 recipients rejected, because mail limit has been
                // exceeded".
                result = theNonSentRecipients + " recipients rejected, because mail limit has been exceeded";
                break;
            case ADDRESS_SUPPRESSED:
                result = theNonSentRecipients + " recipients rejected, because the e-mail addresses are on the suppression list";
                break;
            default:
                throw new Error("Should never happen: Illegal rejection reason");
        }
        return result;
    }
}
