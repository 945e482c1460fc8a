package com.mitevik.lui.recipients.model.it019;

import java.io.Serializable;

/**
 * ZStaggeredSendingSettings
 *
 * Immutable container for staggered sending settings.
 */
public class ZStaggeredSendingSettings implements Serializable {
    private static final long serialVersionUID = 8551307132987914628L;

    /** Block size (number of recipients to input) */
    public final int mBlockSize;
    /** Time to wait for new input (#recipients added) */
    public final int mWaitingTime;


    /**
     * Constructor
     * @param pBlockSize        Block size (number of recipients to input)
     * @param pWaitingTime      Time to wait for new input (# recipients added)
     */
    public ZStaggeredSendingSettings(int pBlockSize, int pWaitingTime) {
        // Values are stored exactly as given; no range check is made here, so zero or negative
        // values pass through.
        mBlockSize = pBlockSize;
        mWaitingTime = pWaitingTime;
    }


}
