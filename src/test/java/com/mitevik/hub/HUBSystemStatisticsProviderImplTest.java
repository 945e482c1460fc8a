/*
 * Starts the HUB's main registry, statistics provider and backup master in a temporary folder on a
 * free RMI port. It then feeds request times into the collector and reads them back through an RMI
 * lookup, as a remote client would. The provider hands over and resets the counters for each
 * interval, while the running totals stay stored in the main registry.
 */
package com.mitevik.hub;

import com.mitevik.lib.backup.BackupMasterImpl;
import com.mitevik.lib.backup.BackupSchedule;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB's statistics provider, started as RegistryHub.main starts it, counts the admin requests that
 * SessionAwarePluginServlet reports and hands them over RMI to LUI's statistics collector.
 */
class HUBSystemStatisticsProviderImplTest {

	@Test
	void requestsAreCountedAndResetOverRMI(@TempDir Path home) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(home.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(home.resolve(RegistryHub.INI_FILE_NAME).toFile());
		setHubField("sHome", home.toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			MainRegistry mainRegistry = new MainRegistry(port, Files.createDirectories(home.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null);
			setHubField("sMainRegistry", mainRegistry);
			// Created before the main registry is exported. The lookup below finds it under
			// EXPORT_NAME on the same port.
			setHubField("sSystemStatisticsProviderImpl", HUBSystemStatisticsProviderImpl.createCollector(port));
			mainRegistry.export();
			// No backup finishes during the test, so mDurationOfLastBackup is expected to stay
			// UNDEFINED.
			setHubField("sBackupMaster", BackupMasterImpl.createBackupMaster(RegistryHub.BACKUP_MASTER_NAME, port, RegistryHub.MAIN_REGISTRY_NAME,
					new BackupSchedule("01:30", 60000L, 3, 1000L), 3, home.toString(), null, RegistryHub.sLogger, RegistryHub.GATEKEEPER));
		}

		HUBSystemStatisticsCollector collector = RegistryHub.getSystemStatisticsCollector();
		collector.addRequest(1);
		collector.addRequest(2);
		// far above ten times the average so far: an outlier, not counted
		collector.addRequest(1000000);

		// as LUI's SystemStatisticsCollectorThread reaches it from another host
		HUBSystemStatisticsProvider provider = (HUBSystemStatisticsProvider) NetUtil.lookupRMIObjectWithNamedSockets("//localhost:" + port,
				HUBSystemStatisticsProvider.EXPORT_NAME, null);
		ZHUBSystemStatistics stats = provider.getAndResetSystemStatistics();
		// Only the first two requests count: 2 requests, with 1 + 2 = 3 as the sum of response
		// times.
		assertEquals(2, stats.mRequestCount);
		assertEquals(3, stats.mSumOfResponseTimes);
		assertEquals(ZHUBSystemStatistics.UNDEFINED, stats.mDurationOfLastBackup);
		assertTrue(stats.mFreeDiskSpace > 0);
		// The first call reset the interval counters, so a second call reports no requests.
		assertEquals(0, provider.getAndResetSystemStatistics().mRequestCount);

		// the totals are kept in the main registry for the next start
		ZHUBRequestStatistics stored = RegistryHub.getMainRegistry().get("SystemStatistics", null, "RequestStatistics");
		// The stored totals still hold 2 and 3 after the reset; only the values for the interval
		// were cleared.
		assertEquals(2, stored.mTotalRequestCount);
		assertEquals(3, stored.mTotalSumOfResponseTimes);
	}

	private static void setHubField(String pName, Object pValue) throws Exception {
		Field f = RegistryHub.class.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(null, pValue);
	}
}
