package com.mitevik.lib.win;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Runs "ServiceUtil setStartAccount SERVICE ACCOUNT PASSWORD" and "ServiceUtil uninstall SERVICE"
 * on a service of the registry (the lsoftlib stand-in keeps it in the file that the system
 * property win.registry.file names).
 */
class ServiceUtilTest {

	private static final String SERVICES = "SYSTEM\\CurrentControlSet\\Services\\SuiteTest";

	@Test
	void setsTheStartAccountThenUninstalls(@TempDir Path dir) throws Exception {
		System.setProperty("win.registry.file", dir.resolve("registry.txt").toString());
		RegistryUtil.setStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, SERVICES, "ImagePath", "/opt/suite/commands/start.sh");

		ServiceUtil.main(new String[] {"setStartAccount", "SuiteTest", "svc-suite", "secret"});
		assertEquals("svc-suite", RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, SERVICES, "ObjectName"));

		ServiceUtil.main(new String[] {"uninstall", "SuiteTest"});
		assertNull(RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, SERVICES, "ImagePath"));
	}
}
