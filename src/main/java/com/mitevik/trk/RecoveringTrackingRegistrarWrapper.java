/*
 * Wraps a remote TrackingRegistrar stub so that a failed remote call is retried once against a
 * freshly looked-up stub. The constructor looks up the stub through initRemoteStub. Each public
 * method forwards to the inner RemoteWrapper, which calls whatever stub mRemote holds at that
 * moment and turns RMI failures into ZXRemoteException. When that exception reaches the outer
 * method, recover logs the loss, looks up the host again and replaces mRemote and mRMIPort, and
 * then the same call is made a second time. Other checked exceptions pass straight through with no
 * retry.
 */
package com.mitevik.trk;

import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.trk.store.ZXTableException;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Hashtable;

public class RecoveringTrackingRegistrarWrapper implements TrackingRegistrar {
    private final RemoteWrapper mRemoteWrapper;
    private final String mRemoteHost;
    /**
     * Not final because recovery replaces it, and RemoteWrapper reads this field on every call, so
     * a new stub takes effect without rebuilding the wrapper.
     */
    private TrackingRegistrar mRemote;
    /**
     * Re-read from LUIMain at every lookup, so after a recovery it holds the port of the latest
     * lookup, which need not match the first one.
     */
    private Integer mRMIPort;

    private final SSLFactoryProvider mFactoryProvider;
    private final EMailNotifyLogger mLogger;

    public RecoveringTrackingRegistrarWrapper(String remoteHost, SSLFactoryProvider factoryProvider, EMailNotifyLogger logger) throws ZXRemoteException {
        mRemoteHost = remoteHost;
        mFactoryProvider = factoryProvider;
        mLogger = logger;

        // Runs before mRemoteWrapper is created; a failed lookup throws ZXRemoteException out of
        // the constructor, so no instance exists without a stub.
        initRemoteStub();

        mRemoteWrapper = new RemoteWrapper();
    }

    private void initRemoteStub() throws ZXRemoteException {
        mRMIPort = LUIMain.determineTrackerRMIPort();
        try {
            // Looks up the name TrackingRegistrar at this host and port, with sockets built from
            // the factory provider; both lookup failures become ZXRemoteException so callers
            // handle a single type.
            mRemote = (TrackingRegistrar) NetUtil.lookupRMIObjectWithNamedSockets(mRemoteHost, mRMIPort, "TrackingRegistrar", mFactoryProvider);
        }
        catch (RemoteException e) {
            throw new ZXRemoteException(e);
        }
        catch (NotBoundException e) {
            throw new ZXRemoteException(e);
        }
    }

    public String getRemoteHost() {
        return mRemoteHost;
    }

    public int getRMIPort() {
        // Unboxes the Integer set by the most recent lookup.
        return mRMIPort;
    }

    /**
     * If the fresh lookup throws, mRemote keeps the old stub while mRMIPort already holds the
     * newly determined port, and the calling method ends without its retry.
     */
    private void recover() throws ZXRemoteException {
        mLogger.log("Lost connection to TrackingRegistrar on host " + mRemoteHost + ", recovering...");
        initRemoteStub();
    }

    @Override
    public String getInstanceID() throws ZXRemoteException {
        try {
            return mRemoteWrapper.getInstanceID();
        }
        catch (ZXRemoteException re) {
            // Only one recovery and one retry per call: if the second attempt also fails, its
            // ZXRemoteException goes to the caller.
            recover();
            return mRemoteWrapper.getInstanceID();
        }
    }

    @Override
    public String getInstanceIDForJob(int jobID) throws ZXRemoteException {
        try {
            return mRemoteWrapper.getInstanceIDForJob(jobID);
        }
        catch (ZXRemoteException re) {
            recover();
            return mRemoteWrapper.getInstanceIDForJob(jobID);
        }
    }

    @Override
    public void registerJob(int jobID, boolean bOnHub) throws ZXObjectStoreException, ZXRemoteException {
        try {
            // A ZXObjectStoreException from the registrar is not caught here, so it reaches the
            // caller at once without any reconnect.
            mRemoteWrapper.registerJob(jobID, bOnHub);
        }
        catch (ZXRemoteException re) {
            recover();
            mRemoteWrapper.registerJob(jobID, bOnHub);
        }
    }

    @Override
    public void deleteJob(int... jobIDs) throws ZXObjectStoreException, ZXRemoteException {
        try {
            // The same varargs array is handed to both the first attempt and the retry.
            mRemoteWrapper.deleteJob(jobIDs);
        }
        catch (ZXRemoteException re) {
            recover();
            mRemoteWrapper.deleteJob(jobIDs);
        }
    }

    @Override
    public void registerURL(int jobID, String URLString) throws ZXTableException, ZXRemoteException {
        try {
            mRemoteWrapper.registerURL(jobID,URLString);
        }
        catch (ZXRemoteException re) {
            recover();
            mRemoteWrapper.registerURL(jobID,URLString);
        }
    }

    @Override
    public long[] getTicket() throws ZXRemoteException {
        try {
            return mRemoteWrapper.getTicket();
        }
        catch (ZXRemoteException re) {
            recover();
            return mRemoteWrapper.getTicket();
        }
    }

    @Override
    public void registerJobRefMapping(int jobID, int originalRefID, String metaKey) throws ZXObjectStoreException, ZXRemoteException {
        try {
            mRemoteWrapper.registerJobRefMapping(jobID, originalRefID, metaKey);
        }
        catch (ZXRemoteException re) {
            recover();
            mRemoteWrapper.registerJobRefMapping(jobID, originalRefID, metaKey);
        }
    }

    @Override
    public void registerUrlRefMapping(String urlKey, Hashtable<Integer,Integer> linkReferences) throws ZXRemoteException {
        try {
            mRemoteWrapper.registerUrlRefMapping(urlKey, linkReferences);
        }
        catch (ZXRemoteException re) {
            recover();
            mRemoteWrapper.registerUrlRefMapping(urlKey, linkReferences);
        }
    }

    @Override
    public boolean isSameServerAsHub() throws ZXRemoteException {
        try {
            return mRemoteWrapper.isSameServerAsHub();
        }
        catch (ZXRemoteException re) {
            recover();
            return mRemoteWrapper.isSameServerAsHub();
        }
    }

    /**
     * Forwards each call to the current mRemote and converts RMI exceptions into
     * ZXRemoteException, the signal the outer methods catch to start recovery; it keeps no state
     * of its own.
     */
    private class RemoteWrapper implements TrackingRegistrar {

        @Override
        public String getInstanceID() throws ZXRemoteException {
            try {
                return mRemote.getInstanceID();
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public String getInstanceIDForJob(int jobID) throws ZXRemoteException {
            try {
                return mRemote.getInstanceIDForJob(jobID);
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public void registerJob(int jobID, boolean bOnHub) throws ZXRemoteException, ZXObjectStoreException {
            try {
                mRemote.registerJob(jobID, bOnHub);
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public void deleteJob(int... jobIDs) throws ZXRemoteException, ZXObjectStoreException {
            try {
                mRemote.deleteJob(jobIDs);
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public void registerURL(int jobID, String URLString) throws ZXRemoteException, ZXTableException {
            try {
                mRemote.registerURL(jobID,URLString);
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public long[] getTicket() throws ZXRemoteException {
            try {
                return mRemote.getTicket();
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public void registerJobRefMapping(int jobID, int originalRefID, String metaKey) throws ZXObjectStoreException, ZXRemoteException {
            // The catch here takes IOException, which includes RemoteException, so any I/O failure
            // the stub reports, not just an RMI one, becomes ZXRemoteException and leads to a
            // reconnect and retry.
            try {
                mRemote.registerJobRefMapping(jobID, originalRefID, metaKey);
            }
            catch (IOException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public void registerUrlRefMapping(String urlKey, Hashtable<Integer,Integer> linkReferences) throws ZXRemoteException {
            // Same broader IOException catch as registerJobRefMapping, with the same effect on
            // recovery.
            try {
                mRemote.registerUrlRefMapping(urlKey, linkReferences);
            }
            catch (IOException e) {
                throw new ZXRemoteException(e);
            }
        }

        @Override
        public boolean isSameServerAsHub() throws ZXRemoteException {
            try {
                return mRemote.isSameServerAsHub();
            }
            catch (RemoteException e) {
                throw new ZXRemoteException(e);
            }
        }
    }
}
