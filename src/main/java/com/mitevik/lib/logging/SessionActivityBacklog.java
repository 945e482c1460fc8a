package com.mitevik.lib.logging;

/**
 * Adds only the session attribute key under which EMailNotifyLogger stores the backlog.
 */
public class SessionActivityBacklog extends ActivityBacklog {
    /**
     * The key for the log backlog in the container (in a session from which it will get later obtained).
     */
    public static final String SESSION_KEY = SessionActivityBacklog.class.getSimpleName() + ".sessionKey";

}
