package com.mitevik.lui.report.model;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

/**
 * Enumeration for LUI-defined URLs having special meaning or purpose.
 *
 */
public enum SpecialUrlType {

    /**
     * Each constant pairs the bundle key used for a single occurrence with the key used when an
     * occurrence count is shown. Both keys are read only when getLinkDisplayText runs, so a key
     * missing from the bundle fails there with MissingResourceException.
     */
    ATTACHMENT("handledJobs.msg.sourceNameAttachmentLink", "handledJobs.msg.sourceNameClicksOnAttachmentLinkMulti"),
    LANDING_PAGE("handledJobs.msg.sourceNameLandingPageLink", "handledJobs.msg.sourceNameClicksOnLandingPageLinkMulti"),
    LIST_SUBSCRIBE("handledJobs.msg.sourceNameSubscribeURL", "handledJobs.msg.sourceNameClicksOnSubscribeURLMulti"),
    LIST_UNSUBSCRIBE("handledJobs.msg.sourceNameUnsubscribeURL", "handledJobs.msg.sourceNameClicksOnUnsubscribeURLMulti"),
    VIEW_IN_BROWSER("handledJobs.msg.sourceNameViBURL", "handledJobs.msg.sourceNameClicksOnViBURLMulti"),
    HTML_IMAGE_DOWNLOAD("handledJobs.msg.sourceNameImageURL", "handledJobs.msg.sourceNameClicksOnImageURLMulti"),
    CONTAINER_JOIN("handledJobs.msg.sourceNameJoinURL", "handledJobs.msg.sourceNameClicksOnJoinURLWithOccurrenceCount"),
    SUBSCRIBER_WEBSITE("handledJobs.msg.sourceNameSubscriberWebsiteURL", "handledJobs.msg.sourceNameClicksOnSubscriberWebsiteURLMulti");


    private final String mKeyForSingleOccurrenceName;
    private final String mKeyForMultiOccurrenceName;


    private SpecialUrlType(final String keyForSingleOccurrenceName, final String keyForMultiOccurrenceName) {

        mKeyForMultiOccurrenceName = keyForMultiOccurrenceName;
        mKeyForSingleOccurrenceName = keyForSingleOccurrenceName;
    }


    /**
     * Get the display text for this LUI-defined link type in a single-occurrence condition
     * (e.g. "Clicks on JoinURL").
     *
     * @param resourceBundle
     *    A resource bundle accessor to look up the text.
     * @param platformName
     *    Internationalized platform name to insert into the text.
     * @return
     *    Display text to show for the link type.
     */
    public String getLinkDisplayText(final ResourceBundle resourceBundle, final String platformName) {

        // The platform name is argument {0} of the bundle pattern. MessageFormat treats single
        // quotes in the pattern as escapes.
        return MessageFormat.format(resourceBundle.getString(mKeyForSingleOccurrenceName), platformName);
    }


    /**
     * Get the display text for this LUI-defined link type in a multi-occurrence condition
     * (e.g. "Clicks on JoinURL").
     *
     * @param resourceBundle
     *    A resource bundle accessor to look up the text.
     * @param platformName
     *    Internationalized platform name to insert into the text.
     * @param occurrenceCount
     *    Occurrence count to insert into the text.
     * @param formatter
     *    Formatter for the occurrence count; can be an integer formatter that adds 
     *      a thousands separator.
     * @return
     *    Display text to show for the link type.
     */
    public String getLinkDisplayText(final ResourceBundle resourceBundle, final String platformName, final int occurrenceCount, final NumberFormat formatter) {

        // The count reaches the pattern as argument {1}, already formatted to a string, so the
        // separators come from the given formatter and not from MessageFormat. For example, 12345
        // with a grouping integer formatter becomes "12,345".
        return MessageFormat.format(
            resourceBundle.getString(mKeyForMultiOccurrenceName),
            new Object[] {
                platformName,
                formatter.format(occurrenceCount)
            }
        );
    }


}
