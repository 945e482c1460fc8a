/*
 * Collects tracker request counts and response-time sums, keeps them in a file in the work folder,
 * and serves them over RMI together with disk usage. createCollector makes the single instance;
 * its constructor exports the object and binds it in a new local registry on the given port.
 * addRequest adds to counters held by the nested RequestStatistics under its lock.
 * getAndResetSystemStatistics takes a snapshot, zeroes the counters and writes the zeros to the
 * file. The file is read back when the instance is built, so counts that were written by
 * storeRequestStatistics and not yet fetched survive a restart.
 */
package com.mitevik.trk;

import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class TRKSystemStatisticsProviderImpl extends UnicastRemoteObject implements
        TRKSystemStatisticsCollector, TRKSystemStatisticsProvider {
    final private RequestStatistics mRequestStatistics;

    /**
     * Set the first time an instance is requested and never cleared.
     */
    private static boolean sIsCreated = false;
    private TRKSystemStatisticsProviderImpl(int port, SSLFactoryProvider factoryProvider) throws RemoteException, AlreadyBoundException {
        // Exports this object on the given port with socket factories named after EXPORT_NAME;
        // their flag is true only when a factory provider is supplied.
        super(port, new RMINamedClientSocketFactory(TRKSystemStatisticsProvider.EXPORT_NAME, (factoryProvider != null)), new RMINamedServerSocketFactory(TRKSystemStatisticsProvider.EXPORT_NAME, (factoryProvider != null)));

        // Set before the object is bound: LUI may ask for the statistics as soon as it is
        mRequestStatistics = new RequestStatistics();

        // Creates the registry on the same port the object is exported on; bind throws
        // AlreadyBoundException if the name is already taken.
        Registry registry = NetUtil.createLocalRMIRegistryWithNamedSockets(port, factoryProvider);
        registry.bind(EXPORT_NAME, this);
    }

    public static TRKSystemStatisticsProviderImpl createCollector(int port, SSLFactoryProvider factoryProvider) throws SingletonException, RemoteException, AlreadyBoundException {

        if(sIsCreated){
            throw new SingletonException("Tracker system info collector may be instantiated only once");
        }

        // The flag is set before the constructor runs, so if construction fails, every later call
        // still gets SingletonException.
        sIsCreated = true;
        return new TRKSystemStatisticsProviderImpl(port, factoryProvider);
    }

    @Override
    public synchronized ZTRKSystemStatistics getAndResetSystemStatistics() throws ZXObjectStoreException {
        // The gatekeeper is held for the whole snapshot and released when the try block ends,
        // including on exceptions.
        try(Gatekeeper gatekeeper = Tracker.GATEKEEPER.enter()) {
            long usedDiskSpace;
            try {
                usedDiskSpace = IOUtil.getUsedDiskSpace(Tracker.getHome());
            }
            catch (Exception e) {
                Tracker.sLogger.logAndNotify("Problem determining used disk space for TRK: " + Util.getStackTrace(e));
                // Returns -1 for an unknown used-space value so the rest of the statistics can
                // still be sent.
                usedDiskSpace = -1;
            }

            long availableDiskSpace = Tracker.getHome().getFreeSpace();

            // The reset and the store happen in one synchronized step; if storing throws, the
            // counters are already zero and this snapshot is not returned.
            ZTRKRequestStatistics requestStatistics = mRequestStatistics.getAndResetRequestStatistics();
            return new ZTRKSystemStatistics(usedDiskSpace, availableDiskSpace, requestStatistics.mRequestCount, requestStatistics.mSumOfResponseTimes);
        }
    }

    @Override
    public void addRequest(long responseTimeInMillis) {
        mRequestStatistics.addRequest(responseTimeInMillis);
    }

    @Override
    public void storeRequestStatistics() throws ZXObjectStoreException {
        // Writes the current counters to the file without resetting them.
        mRequestStatistics.store();
    }

    /**
     * Holds the counters for the period since the last fetch; after construction, all access goes
     * through its synchronized methods.
     */
    final private static class RequestStatistics {
        private long mPeriodRequestCount;
        private long mPeriodSumOfResponseTimes;
        private final long mSystemTimerResolution;

        private RequestStatistics() {
            ZTRKRequestStatistics requestStatistics = null;

            synchronized (this) {
                File requestStatisticsFile = new File(Tracker.getWorkFolder(), REQUEST_STATISTICS_FILENAME);
                // With no file present, both counters start at zero.
                if (requestStatisticsFile.exists()) {

                    boolean bFileCorrupt = false;
                    try {
                        try (FileInputStream fis = new FileInputStream(requestStatisticsFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
                            requestStatistics = (ZTRKRequestStatistics) ois.readObject();
                        }
                        catch (IOException | ClassNotFoundException e) {
                            bFileCorrupt = true;
                            Tracker.sLogger.logAndNotify("Error loading request statistics file.\r\nThe following exception has occurred:\r\n" + Util.getStackTrace(e));
                        }
                    }
                    finally {
                        try {
                            if (bFileCorrupt) {
                                // The unreadable file is deleted so the next start does not fail
                                // on it again; a failed delete is silently ignored, and the
                                // counters then start at zero.
                                if (requestStatisticsFile.delete()) {
                                    Tracker.sLogger.logAndNotify("Corrupted request statistics file has been removed.");
                                }
                            }
                        }
                        catch (Exception e) {
                            //-NOP-
                        }
                    }
                }
            }

            if(requestStatistics != null) {
                mPeriodRequestCount = requestStatistics.mRequestCount;
                mPeriodSumOfResponseTimes = requestStatistics.mSumOfResponseTimes;
            }

            mSystemTimerResolution = Util.getSystemTimerResolution();
        }

        private synchronized void addRequest(long responseTime) {
            // approximate zero value for time resolution of the system
            if(responseTime == 0){
                // For example, with a timer resolution of 15, a reported 0 adds 15 to the sum;
                // every other value, negatives included, is added unchanged.
                responseTime = mSystemTimerResolution;
            }
            mPeriodRequestCount++;
            mPeriodSumOfResponseTimes += responseTime;
        }

        private synchronized ZTRKRequestStatistics getAndResetRequestStatistics() throws ZXObjectStoreException {
            ZTRKRequestStatistics requestStatistics = new ZTRKRequestStatistics(mPeriodRequestCount, mPeriodSumOfResponseTimes);
            mPeriodRequestCount = 0;
            mPeriodSumOfResponseTimes = 0;

            // Runs after the reset, so the file holds zeros and a restart does not report the
            // fetched period a second time.
            store();

            return requestStatistics;
        }

        private synchronized void store() throws ZXObjectStoreException {
            try {
                // Serializes a snapshot of the current counters to the statistics file in the work
                // folder; any I/O failure becomes ZXObjectStoreException.
                try (ExFileOutputStream requestStatisticsFile = new ExFileOutputStream(Tracker.getWorkFolder() + File.separator + REQUEST_STATISTICS_FILENAME); ObjectOutputStream oos = new ObjectOutputStream(requestStatisticsFile)) {
                    oos.writeObject(new ZTRKRequestStatistics(mPeriodRequestCount, mPeriodSumOfResponseTimes));
                }
            }
            catch (IOException e) {
                throw new ZXObjectStoreException("Could not store request statistics", e);
            }
        }

    }
}
