package com.mitevik.lui.model;

/**
 * Description of hardcoded server run modes.
 */
public enum StandardServerRunMode {
    /**
     * Only DEMO and NORMAL are suitable for delivery.
     */
    NO_SENDER ("no sender", false),
    WRONG_LISTSERV ("wrong listserv", false),
    NO_DISTRIBUTE ("no distribute", false),
    DEMO ("demo", true),
    NORMAL ("normal", true),
    LSV_RESPONSE_PENDING ("LSV response pending", false);

    /** A user-friendly name for this server run mode. Not to be confused with the element name of this enum. */
    private final String mName;

    /** True if this run mode is suitable for delivery. */
    public final boolean mOKForDelivery;

    StandardServerRunMode(String pName, boolean pOKForDelivery) {
        mName = pName;
        mOKForDelivery = pOKForDelivery;
    }

    /**
     * This returns the friendly name, not the constant name, so valueOf(toString()) fails. Use
     * name() wherever a value must be read back.
     */
    @Override
    public String toString() {
        return mName;
    }
}
