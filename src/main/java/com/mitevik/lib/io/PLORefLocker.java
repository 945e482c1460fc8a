package com.mitevik.lib.io;

import com.mitevik.lib.logging.EMailNotifyLogger;

/**
 * Locks the transient reference of a PLO during use.<br>This class is provided as helper in order
 * to lock a PLO's references.<br>Usage pattern:
 * <pre>
 * {@code try (PLORefLocker lLocker = new PLORefLocker(aPLO, aLogger)) {}}</pre>
 */
public class PLORefLocker implements AutoCloseable {
    private EMailNotifyLogger mLogger;
    private PersistentLargeObject mPLO;

    public PLORefLocker(PersistentLargeObject aPLO, EMailNotifyLogger aLogger) throws ZXObjectStoreException {
        super();
        mPLO = aPLO;
        // The lock is taken here, so if locking throws there is no locker to close and nothing to
        // release.
        mPLO.lockTransientRef();
        mLogger = aLogger;
    }
    
    @Override
    public void close() {
        try {
            // Release failures are swallowed so they cannot mask an exception thrown from the
            // try-with-resources body.
            mPLO.releaseTransientRef(mLogger);
        } catch (Exception e) {
            // ignore
        }
    }
}
