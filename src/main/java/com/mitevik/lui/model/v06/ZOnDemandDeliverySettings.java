package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.Util;

import java.io.Serializable;

/**
 * Class used to store the delivery settings for an ONDEMAND JOB.
 */
public class ZOnDemandDeliverySettings implements Serializable {
    private static final long serialVersionUID = -7501924694342772483L;

    /**
     * Null when built by the default constructor.
     */
    public final String mExternalTriggerToken;
    /** Indicator that the trigger is used for welcome e-mail. */
    private final boolean mWelcomeMail;
    public final boolean mDeliverySuspended;


    /** Default constructor with no trigger token. */
    public ZOnDemandDeliverySettings() {
        // Defaults are no token, not welcome mail and not suspended.
        mExternalTriggerToken = null;
        mWelcomeMail = false;
        mDeliverySuspended = false;
    }


    /** Constructor accepting delivery settings.
     * @param externalTriggerAuthorisationToken String.
     * @param isWelcomeMail boolean.
     */
    public ZOnDemandDeliverySettings(String externalTriggerAuthorisationToken, boolean isWelcomeMail) {
        mExternalTriggerToken = externalTriggerAuthorisationToken;
        mWelcomeMail = isWelcomeMail;
        // New settings always start unsuspended; only the copying constructor sets suspension.
        mDeliverySuspended = false;
    }


    /** Constructor to apply delivery suspended flag to mutable settings.
     * @param settings the original delivery settings.
     * @param deliverySuspended the delivery suspended setting to apply.
     */
    public ZOnDemandDeliverySettings(ZOnDemandDeliverySettings settings, boolean deliverySuspended) {
        // Token and welcome flag are carried over unchanged, and only the suspension flag differs.
        // Fields are final, so changing suspension means building a new object.
        mExternalTriggerToken = settings.mExternalTriggerToken;
        mWelcomeMail = settings.mWelcomeMail;
        mDeliverySuspended = deliverySuspended;
    }


    /** Method to return whether job is a welcome mail job.
     * @return <code>true</code> if the trigger is used for welcome e-mail.
     */
    public boolean isWelcomeMail() {
        return mWelcomeMail;
    }


    /** @inheritDoc */
    @Override
    public boolean equals(final Object o) {
        // The token goes through Util.areObjectsEqual because it can be null.
        boolean equal = o instanceof ZOnDemandDeliverySettings
                && ((ZOnDemandDeliverySettings) o).mWelcomeMail == mWelcomeMail
                && ((ZOnDemandDeliverySettings) o).mDeliverySuspended == mDeliverySuspended
                && Util.areObjectsEqual(mExternalTriggerToken, ((ZOnDemandDeliverySettings) o).mExternalTriggerToken);
        return equal;
    }
}
