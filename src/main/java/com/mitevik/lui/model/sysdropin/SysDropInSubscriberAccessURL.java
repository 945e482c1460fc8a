package com.mitevik.lui.model.sysdropin;

import java.util.EnumSet;

/**
 * Base class for drop-ins that resolve to URLs allowing mail recipients to directly watch, join or drop off from list(s).<br>
 * <p>
 *     The context/provider the drop-in instance is created from determines
 *     either what URL the drop-in resolves to or what URL its structure points to:
 * </p>
 * <li>
 *     SysDropInBaseSimple that knows the URL its structure resolves to.
 * </li>
 * <li>
 *     SysDropInBaseSimple that knows the URL its structure points to (i.e. the Provider belongs to the same drop-in family).
 * </li>
 * @see SysDropInSubscribeURL
 * @see SysDropInViewInBrowserURL
 * @see SysDropInUnsubscribeURL
 */
public abstract class SysDropInSubscriberAccessURL extends SysDropInBaseSimple {

    /**
     * U: Placeholder/Clean drop in prefix before parsing into drop-in.
     */
    public static final String TICKET_URL_PREFIX = "&*TICKET_URL(";

    /**
     * U: Placeholder/Clean drop in prefix before parsing into drop-in.
     */
    public static final String WA_URL_PREFIX = "&*WA_URL;?SUBED1=";

    /**
     * Common name for a named capture group of a {@link java.util.regex.Pattern}, which refers to the list ID.
     */
    public static final String LIST_ID_GROUP_NAME_IN_PATTERN = "list";

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> availableModelAccess) {
        // Replacement is allowed only when both the selected recipient list and the sendable
        // recipient profile are available; a null set allows nothing. Every subscriber access URL
        // drop-in shares this rule.
        return availableModelAccess != null &&
                availableModelAccess.contains(JobModelPropertyAccess.SELECTED_RECIPIENT_LIST) &&
                availableModelAccess.contains(JobModelPropertyAccess.SENDABLE_RECIPIENT_PROFILE);
    }

}
