package com.mitevik.lib.win;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Runs "ServiceUtil setStartAccount SERVICE ACCOUNT PASSWORD" and "ServiceUtil uninstall SERVICE"
 * on a service of the registry (the lsoftlib stand-in keeps it in the file that the system
 * property lsoftlib.registry names).
 */
class ServiceUtilTest {

	private static final String SERVICES = "SYSTEM\\CurrentControlSet\\Services\\MaestroTest";

	@Test
	void setsTheStartAccountThenUninstalls(@TempDir Path dir) throws Exception {
		System.setProperty("lsoftlib.registry", dir.resolve("registry.txt").toString());
		RegistryUtil.setStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, SERVICES, "ImagePath", "/opt/maestro/commands/mitevik-maestro");

		ServiceUtil.main(new String[] {"setStartAccount", "MaestroTest", "svc-maestro", "secret"});
		assertEquals("svc-maestro", RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, SERVICES, "ObjectName"));

		ServiceUtil.main(new String[] {"uninstall", "MaestroTest"});
		assertNull(RegistryUtil.getStringValue(RegistryRootKey.HKEY_LOCAL_MACHINE, SERVICES, "ImagePath"));
	}
}
