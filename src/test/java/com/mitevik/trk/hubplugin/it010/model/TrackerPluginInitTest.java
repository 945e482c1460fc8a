package com.mitevik.trk.hubplugin.it010.model;

import com.mitevik.hub.HUBLogger;
import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.MitevikProperties;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The TRK plug-in's start on a fresh HUB: initPlugin, called as RegistryHub.initPlugins calls it with the
 * shipped TRK10.properties, converts the plug-in's data from version 0 through each later version.
 */
class TrackerPluginInitTest {

	@TempDir
	Path mHome;

	@Test
	void freshPluginDataIsConvertedToTheLastVersion() throws Exception {
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		MitevikProperties trk = new MitevikProperties(
				Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/TRK10.properties").toString());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			MainRegistry main = new MainRegistry(0, Files.createDirectories(mHome.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null);
			Field f = RegistryHub.class.getDeclaredField("sMainRegistry");
			f.setAccessible(true);
			f.set(null, main);
			main.put("HUB", "application", "OldBackupsToKeep", 3);

			PluginMain.initPlugin(trk);

			assertEquals(5, (Integer) main.get("TRK", null, "version"));
			// the conversion to version 3 takes the HUB's number of old backups to keep
			assertEquals(3, (Integer) main.get("TRK", "application", "OldBackupsToKeep"));
		}
	}
}
