package com.mitevik.hub;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * This object exports information about the RegistryHub to remote objects and
 * collects the statistics of the requests handled by the HUB.
 */
@SuppressWarnings("serial")
public class HUBSystemStatisticsProviderImpl
		extends UnicastRemoteObject
		implements HUBSystemStatisticsCollector,HUBSystemStatisticsProvider {

	private static final String REG_DOMAIN = "SystemStatistics";

	/**
	 * Collector of the response time statistics.
	 */
	private RequestStatistics mRequestStatistics = null;

	/**
	 * Set before construction, so even a failed construction blocks any second createCollector
	 * call.
	 */
	private static boolean sIsCreated = false;

	/**
	 * After this many average response times, request times shall be deemed to be outliers and ignored.
	 */
	private static final long OUTLIER_FACTOR = 10;

	public static HUBSystemStatisticsProviderImpl createCollector(final int inPort) throws SingletonException, RemoteException, AlreadyBoundException, ZXObjectStoreException {
		if (sIsCreated) {
			throw new SingletonException("HUB system info collector may be instantiated only once");
		}
		sIsCreated = true;

		return new HUBSystemStatisticsProviderImpl(inPort);
	}

	/**
	 * Exported on inPort with named sockets, using SSL only if the hub has a factory, and bound in
	 * the local registry. Stored statistics are loaded last.
	 */
	private HUBSystemStatisticsProviderImpl(final int inPort) throws RemoteException, AlreadyBoundException, ZXObjectStoreException {
		super(
				inPort,
				new RMINamedClientSocketFactory(HUBSystemStatisticsProvider.EXPORT_NAME, RegistryHub.getSSLFactoryProvider() != null),
				new RMINamedServerSocketFactory(HUBSystemStatisticsProvider.EXPORT_NAME, RegistryHub.getSSLFactoryProvider() != null));

		NetUtil.createLocalRMIRegistryWithNamedSockets(inPort, RegistryHub.getSSLFactoryProvider()).bind(HUBSystemStatisticsProvider.EXPORT_NAME, this);

		mRequestStatistics = RequestStatistics.createRequestStatistics();
	}

	@Override
	public void addRequest(final long inResponseTime) {
		mRequestStatistics.addRequest(inResponseTime);
	}

	@Override
	public void storeRequestStatistics() throws ZXObjectStoreException {
		mRequestStatistics.store();
	}

	@Override
	public synchronized ZHUBSystemStatistics getAndResetSystemStatistics() throws ZXObjectStoreException {
		// Runs under the hub gatekeeper. If used disk space cannot be determined, the problem is
		// notified and the value stays -1.
		try (Gatekeeper lG = RegistryHub.GATEKEEPER.enter()) {

			long lFreeSpaceAtTimeOfBackup = -1L;
			try {
				lFreeSpaceAtTimeOfBackup = IOUtil.getUsedDiskSpace(RegistryHub.getHome());
			} catch (Exception x) {
				RegistryHub.sLogger.logAndNotify("Problem determining used disk space for HUB: " + Util.getStackTrace(x));
			}

			long lFreeSpaceAtTimeOfBackupRemaining = RegistryHub.getHome().getFreeSpace();

			long lDurationOfLastBackup = RegistryHub.getBackupMaster().getDurationOfLastRegularBackup();
			if (lDurationOfLastBackup == -1L) {
				lDurationOfLastBackup = -1L;
			}
			else if (lDurationOfLastBackup == -2L) {
				lDurationOfLastBackup = -2L;
			}

			// Reading resets the period counters, so each call reports only the requests since the
			// previous call.
			ZHUBRequestStatistics lRequestsStats = mRequestStatistics.getAndResetRequestStatistics();

			return new ZHUBSystemStatistics(
					lFreeSpaceAtTimeOfBackup,
					lFreeSpaceAtTimeOfBackupRemaining,
					lDurationOfLastBackup,
					lRequestsStats.mRequestCount,
					lRequestsStats.mSumOfResponseTimes);
		}
	}

	/**
	 * Object that collects statistics regarding HUB requests.
	 */
	private static class RequestStatistics {

		/**
		 * The resolution of the system timer.
		 */
		private long mSystemTimerResolution;

		/**
		 * A request time is considered an outlier if it is higher than this time. Class RequestStatistics
		 * never stores request times higher than this value. The outlier response time is initially set at
		 * ten times the system timer resolution or at ten times the average response time (if response
		 * times have been recorded before).
		 */
		private long mOutlierResponseTime;

		/**
		 * Collector of number of requests and the sum of the response times for the current period.
		 */
		private long mPeriodRequestCount;
		private long mPeriodSumOfResponseTimes;

		/**
		 * Collector of number of requests and the sum of the response times for all time (excluding outliers).
		 */
		private long mTotalRequestCount;
		private long mTotalSumOfResponseTimes;

		private RequestStatistics() {
		}

		/**
		 * Creates and returns a request statistics object loaded from the main registry.
		 */
		private static RequestStatistics createRequestStatistics() throws ZXObjectStoreException {
			RequestStatistics lNew = new RequestStatistics();
			ZHUBRequestStatistics lStats = null;

			lStats = (ZHUBRequestStatistics) RegistryHub.getMainRegistry().get(REG_DOMAIN, null, "RequestStatistics");

			if (lStats != null) {
				lNew.mPeriodRequestCount = lStats.mRequestCount;
				lNew.mPeriodSumOfResponseTimes = lStats.mSumOfResponseTimes;
				lNew.mTotalRequestCount = lStats.mTotalRequestCount;
				lNew.mTotalSumOfResponseTimes = lStats.mTotalSumOfResponseTimes;
			}

			lNew.mSystemTimerResolution = Util.getSystemTimerResolution();

			// With no history the cap is ten timer resolutions, e.g. 15 ms resolution gives 150
			// ms. Otherwise it is ten times the all-time average, e.g. 50 requests totalling 1000
			// ms give 200 ms.
			if (lNew.mTotalRequestCount == 0) {
				lNew.mOutlierResponseTime = lNew.mSystemTimerResolution * OUTLIER_FACTOR;
			}
			else {
				lNew.mOutlierResponseTime = (lNew.mTotalSumOfResponseTimes * OUTLIER_FACTOR) / lNew.mTotalRequestCount;
			}

			return lNew;
		}

		/**
		 * Add a request time to the request statistics collector. Adjustes the outlier response time cap.
		 */
		private synchronized void addRequest(final long inRequestTime) {
			// Times above the cap are dropped and never counted. A time equal to the cap is kept.
			if (inRequestTime > mOutlierResponseTime) {
				// ignore outlier
				return;
			}

			long lRequestTime = inRequestTime;
			// Zero durations count as one timer resolution. Otherwise a run of zero timings could
			// drive the cap to 0 and reject every later request.
			if (lRequestTime == 0) {
				// consider the timer resolution
				lRequestTime = mSystemTimerResolution;
			}

			mPeriodRequestCount++;
			mPeriodSumOfResponseTimes += lRequestTime;
			mTotalRequestCount++;
			mTotalSumOfResponseTimes += lRequestTime;

			// Recomputed on every accepted request, e.g. 2000 ms over 100 requests gives a cap of
			// 200 ms.
			mOutlierResponseTime = (mTotalSumOfResponseTimes * OUTLIER_FACTOR) / mTotalRequestCount;
		}

		private synchronized ZHUBRequestStatistics getAndResetRequestStatistics() throws ZXObjectStoreException {
			ZHUBRequestStatistics lStats = new ZHUBRequestStatistics(
					mPeriodRequestCount, mPeriodSumOfResponseTimes,
					mTotalRequestCount, mTotalSumOfResponseTimes);

			mPeriodRequestCount = 0;
			mPeriodSumOfResponseTimes = 0;

			// Persisted right after the reset, so the stored period counters match the new period.
			store();

			return lStats;
		}

		/**
		 * Store request statistics in the Registry.
		 */
		private synchronized void store() throws ZXObjectStoreException {
			RegistryHub.getMainRegistry().put(REG_DOMAIN, null, "RequestStatistics", new ZHUBRequestStatistics(
					mPeriodRequestCount, mPeriodSumOfResponseTimes,
					mTotalRequestCount, mTotalSumOfResponseTimes));
		}
	}

}
