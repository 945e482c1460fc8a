package com.mitevik.setup.alone;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Detection of an existing installation by doPreparations, as the bundle's silent setup uses it.
 */
class AloneSetupDataTest {

	/**
	 * A silent upgrade from a build at or after the Java threshold (11.0-1) needs no Java page, so
	 * the Java selection follows the installation's own Java (java/bin).
	 */
	@Test
	void silentUpgradeKeepsTheInstalledJava(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("java/bin"));
		Files.writeString(dir.resolve(".build.maestro"), "11.0-14");
		AloneSetupData data = new AloneSetupData(dir.toString());
		data.setmMaestroTargetFolder(dir.toString());
		data.setmSilent(true);

		data.doPreparations("11.0-19");

		assertEquals(InstallationType.UPGRADE, data.getmInstallationType());
		assertTrue(data.isJavaSelected());
	}

	/**
	 * A user who goes back from an empty folder and chooses one that holds other files gets no
	 * fresh install into it.
	 */
	@Test
	void folderChosenAgainIsDetectedAnew(@TempDir Path dir) throws Exception {
		Path empty = Files.createDirectories(dir.resolve("empty"));
		Path other = Files.createDirectories(dir.resolve("other"));
		Files.writeString(other.resolve("notes.txt"), "notes");
		AloneSetupData data = new AloneSetupData(dir.toString());
		data.setmMaestroTargetFolder(empty.toString());
		data.doPreparations("11.0-19");
		assertEquals(InstallationType.FRESH_INSTALL, data.getmInstallationType());

		data.setmMaestroTargetFolder(other.toString());
		data.doPreparations("11.0-19");

		assertEquals(InstallationType.IMPOSSIBLE, data.getmInstallationType());
	}
}
