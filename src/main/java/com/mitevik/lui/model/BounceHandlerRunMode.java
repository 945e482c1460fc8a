/*
 * Lists the run states of the bounce handler. Each has a display name returned by toString, and a
 * flag, true only for NO_DISTRIBUTE and NORMAL, that marks when bounces may be retrieved.
 */
package com.mitevik.lui.model;

public enum BounceHandlerRunMode {
    NO_HANDLER ("no bounce handler", false),
    WRONG_LISTSERV ("wrong listserv", false),
    NO_DISTRIBUTE("no distribute", true),
    NORMAL("normal", true),
    LSV_RESPONSE_PENDING ("lsv response pending", false);

    private final String mName;
    public final boolean mOKForBounceRetrieval;

    BounceHandlerRunMode(String name, boolean okForBounceRetrieval) {
        mName = name;
        mOKForBounceRetrieval = okForBounceRetrieval;
    }

    public String toString() {
        return mName;
    }
}
