/*
 * Sets up a HUB home with a main registry exported over RMI and an account registry, and stores
 * one value in each. It then runs a regular backup through a backup master together with the HUB's
 * own backup slave and waits for the backup's zip file. That zip is restored with BackupRestorer
 * into a second, empty home, and both registries are opened from the restored folders to read the
 * values back. The registries reach the backup code through RegistryHub's static fields, which are
 * set by reflection where they are private.
 */
package com.mitevik.hub;

import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupMasterImpl;
import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.backup.BackupSchedule;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A manually triggered backup of the HUB (backup master and HUB backup slave over RMI, as RegistryHub.main
 * starts them) is restored by BackupRestorer at the next start, as RegistryHub.main restores it.
 */
class HubBackupRestoreTest {

	@Test
	void backupOfRegistriesIsRestored(@TempDir Path home, @TempDir Path newHome) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(home.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		System.setProperty("mitevik.hub.home", home.toString());
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(home.resolve(RegistryHub.INI_FILE_NAME).toFile());
		MainRegistry mainRegistry;
		BackupMasterImpl master;
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			// The main registry uses the same RMI port that the INI file names, so the backup
			// master created below on that port can reach it.
			mainRegistry = new MainRegistry(port, Files.createDirectories(home.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null);
			setHubField("sMainRegistry", mainRegistry);
			BackupAwareFileObjectStoreRegistry accounts = new BackupAwareFileObjectStoreRegistry(RegistryHub.ACCOUNT_REGISTRY_NAME,
					Files.createDirectories(home.resolve(RegistryHub.ACCOUNT_REG_FOLDER)).toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			setHubField("sAccountRegistry", accounts);
			mainRegistry.export();
			// One known value per registry; after the restore, the asserts read exactly these
			// values back.
			mainRegistry.put("HUB", "application", "BackupTime", "01:30");
			accounts.put("account", "user", "name", "alice");

			// one slave expected: only the HUB's own runs here
			master = BackupMasterImpl.createBackupMaster(RegistryHub.BACKUP_MASTER_NAME, port, RegistryHub.MAIN_REGISTRY_NAME,
					new BackupSchedule("01:30", 60000L, 3, 1000L), 1, home.toString(), null, RegistryHub.sLogger, RegistryHub.GATEKEEPER);
			// Constructed without keeping a reference; it is given the backup folder under the
			// first home, which is where the zip is looked for below.
			new HubBackupSlave(home.resolve("backup").toString(), 7);
		}
		// The loop below polls for the backup's end; the duration stays UNDEFINED until a regular
		// backup has finished.
		master.triggerBackup(BackupMaster.BackupType.REGULAR);
		// Polls every 100 ms for at most 600 rounds, about 60 seconds in all.
		for (int i = 0; i < 600 && master.getDurationOfLastRegularBackup() == BackupMasterImpl.UNDEFINED; i++) {
			Thread.sleep(100);
		}
		// A duration of zero or more counts as a successful backup.
		assertTrue(master.getDurationOfLastRegularBackup() >= 0, "backup did not succeed");
		// listFiles returns null if the folder does not exist, hence the assertNotNull. Exactly
		// one zip with the backup prefix and the HUB suffix must be found.
		File[] zips = home.resolve("backup").toFile().listFiles((d, n) -> n.startsWith("LMA-Backup - ") && n.endsWith(" - HUB.zip"));
		assertNotNull(zips);
		assertEquals(1, zips.length);

		// next start in another home: backupRestore.ini names the backup
		Files.writeString(newHome.resolve(BackupRestorer.INI_FILE_NAME), BackupRestorer.INI_ENTRY_NAME + "=" + zips[0].getAbsolutePath().replace('\\', '/') + "\r\n");
		String homePath = newHome.toString();
		BackupRestorer br = BackupRestorer.initBackupRestorer("HUB", "11.0-19", newHome.toFile());
		// assertNotNull checks that a restorer came back for the home that holds the restore INI
		// file.
		assertNotNull(br);
		// Registers what to take from the zip and where to put it: hub.ini and both registry
		// folders go into the new home, and readme.txt is skipped.
		br.addFile("hub.ini", homePath);
		br.addFolder(RegistryHub.ACCOUNT_REG_FOLDER, homePath);
		br.addFolder(RegistryHub.HUB_REG_FOLDER, homePath);
		br.skipFile("readme.txt");
		br.restore(newHome.resolve(RegistryHub.INI_FILE_NAME).toFile(), RegistryHub.sLogger);

		// After the restore, the INI file that asked for it has been removed.
		assertFalse(Files.exists(newHome.resolve(BackupRestorer.INI_FILE_NAME)));
		// The restored INI file carries the first home's RMI port, which shows that the file came
		// from the backup.
		assertEquals(String.valueOf(port), new HUBIni(newHome.resolve(RegistryHub.INI_FILE_NAME).toFile()).getIniString(HUBIni.Entry.RMI_PORT, null));
		// The restored folders are opened as new registries without a gate checker, and the values
		// stored before the backup must read back.
		BackupAwareFileObjectStoreRegistry restoredMain = new BackupAwareFileObjectStoreRegistry("restored.main",
				newHome.resolve(RegistryHub.HUB_REG_FOLDER).toString(), false, null);
		assertEquals("01:30", (String) restoredMain.get("HUB", "application", "BackupTime"));
		BackupAwareFileObjectStoreRegistry restoredAccounts = new BackupAwareFileObjectStoreRegistry("restored.accounts",
				newHome.resolve(RegistryHub.ACCOUNT_REG_FOLDER).toString(), false, null);
		assertEquals("alice", (String) restoredAccounts.get("account", "user", "name"));
	}

	/**
	 * A null receiver in f.set works only because the field is static.
	 */
	private static void setHubField(String pName, Object pValue) throws Exception {
		Field f = RegistryHub.class.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(null, pValue);
	}
}
