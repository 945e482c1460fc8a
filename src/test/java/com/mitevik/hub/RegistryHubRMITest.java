package com.mitevik.hub;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.NamedServerSocket;
import com.mitevik.lib.io.NamedSocket;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.GatekeeperChecker;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Starts the HUB's main registry and account validator over RMI as RegistryHub.main does, on the
 * port that hub.ini names, and reaches them through RMI as LUI and TRK do.
 */
class RegistryHubRMITest {

	@Test
	void accountAddedInHubIsFoundOverRMI(@TempDir Path home) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(home.resolve(Defaults.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + port + "\r\n");

		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(home.resolve(Defaults.INI_FILE_NAME).toFile());
		int rmiPort = RegistryHub.determineHubRMIPort();
		assertEquals(port, rmiPort);

		// the folders and names as RegistryHub.main makes them
		File mainFolder = Files.createDirectories(home.resolve("hubreg")).toFile();
		File accountFolder = Files.createDirectories(home.resolve("accountreg")).toFile();
		MainRegistry mainRegistry = new MainRegistry(rmiPort, mainFolder.getPath(), null);
		RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
				accountFolder.getPath(), false, new GatekeeperChecker(RegistryHub.sLogger));
		RegistryHub.sUserList = new UserList();
		AccountValidatorServer.createValidator("hub.reg", rmiPort);
		mainRegistry.export();

		UserDataForm form = new UserDataForm();
		form.setmUserName("Alice");
		form.setmNotificationAddresses("alice@example.org");
		int seqNo = RegistryHub.getUserList()
				.addUserWithoutPassword(form, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO)).getmSeqNo();
		mainRegistry.put("HUB", "application", "BackupTime", "01:30");

		AccountValidatorRemote validator = (AccountValidatorRemote) NetUtil.lookupRMIObjectWithNamedSockets("localhost", rmiPort, "hub.reg", null);
		UserAccount account = validator.getAccountByName("alice", null);
		assertEquals(seqNo, account.getmSeqNo());
		assertNull(validator.getAccountByName("bob", null));

		RemoteRegistry remoteMain = (RemoteRegistry) NetUtil.lookupRMIObjectWithNamedSockets("localhost", rmiPort, "hub.reg.main", null);
		assertEquals("01:30", remoteMain.get("HUB", "application", "BackupTime"));
	}

	@Test
	void namedSocketIsAcceptedAfterAClientThatSentNoName() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		NamedServerSocket server = new NamedServerSocket(port, "hub.reg", null);
		try {
			CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
				try {
					return server.accept();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// a client that connects and leaves without sending a name, as a port check does
			new Socket("localhost", port).close();

			try (NamedSocket client = new NamedSocket("hub.reg", null)) {
				client.setSoTimeout(10000);
				client.connect(new InetSocketAddress("localhost", port));
				try (Socket socket = accepted.get(10, TimeUnit.SECONDS)) {
					assertNotNull(socket);
				}
			}
		} finally {
			server.close();
		}
	}
}
