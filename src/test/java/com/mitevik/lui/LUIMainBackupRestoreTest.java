/*
 * Writes a backup ZIP, and an ini naming it, into a temporary LUI home. It initializes LUIMain
 * with a stub servlet context and runs LUIMain.main in a daemon thread until the home is set, the
 * thread ends or about 30 seconds pass. It then stops LUIMain and checks where the table ZIP went,
 * what lui.ini now says and that the restore ini is gone.
 */
package com.mitevik.lui;

import com.mitevik.lib.backup.BackupRestorer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LUIMain.main's restore of a backup ZIP (as LUIBackupSlave writes it: lui.ini, readme and one ZIP per table) that
 * a backupRestore.ini names; the start then waits for a HUB that does not answer.
 */
class LUIMainBackupRestoreTest {

    @Test
    void tableZipsGoToTheFolderThatRestoreBackupNames(@TempDir Path home) throws Exception {
        // A port that was free and is now closed again, so the HUB named in the restored lui.ini
        // cannot be reached.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Path zip = home.resolve("LMA-Backup - LUI.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The version line is built from LUIMain.VERSION, so it matches the running code. The
            // ini uses CRLF line ends, and every entry is written as US-ASCII.
            for (Map.Entry<String, String> e : Map.of("backupVersionInfo.txt", "LUI " + LUIMain.VERSION, "readme.txt", "",
                    "lui.ini", "RegistryHubHost=localhost\r\nHubRMIPort=" + closedPort + "\r\n", "LUI_JOBS.zip", "jobs").entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The single entry names the backup ZIP by its absolute path.
        Files.writeString(home.resolve(BackupRestorer.INI_FILE_NAME), BackupRestorer.INI_ENTRY_NAME + "=" + zip + "\r\n");
        System.setProperty("mitevik.lui.home", home.toString());
        // The proxy answers getContextPath with "/lui" and every other ServletContext method with
        // null.
        new LUIMain().contextInitialized(new ServletContextEvent((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> "getContextPath".equals(method.getName()) ? "/lui" : null)));
        Thread start = new Thread(() -> LUIMain.main(new String[0]));
        // A daemon thread, because main goes on waiting for the HUB and the test never ends it.
        start.setDaemon(true);
        start.start();
        // the home is set once lui.ini is read
        for (int i = 0; i < 300 && start.isAlive() && LUIMain.getHome() == null; i++)
            Thread.sleep(100);
        // contextStopped runs whether or not the home was set; the assertions then read only what
        // is on disk.
        new LUIMain().contextStopped();

        // The restored lui.ini must carry RESTORE_BACKUP pointing at the tables restore folder.
        assertEquals(LUIMain.TABLES_RESTORE_FOLDER, new LUIIni(home.resolve("lui.ini").toFile()).getIniString(LUIIni.Entry.RESTORE_BACKUP, null));
        // Each table ZIP is moved into that folder unchanged, so LUI_JOBS.zip still holds "jobs".
        assertEquals("jobs", Files.readString(home.resolve(LUIMain.TABLES_RESTORE_FOLDER).resolve("LUI_JOBS.zip")));
        // The restore ini is deleted once the backup has been restored.
        assertTrue(Files.notExists(home.resolve(BackupRestorer.INI_FILE_NAME)));
    }
}
