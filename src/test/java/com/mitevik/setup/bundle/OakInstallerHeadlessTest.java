package com.mitevik.setup.bundle;

import com.mitevik.hub.HUBLogger;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the setup as its users do on a machine without a display: "OakInstaller -headless
 * -root:FOLDER" of the bundle, which hands over to the stand-alone setup; a fresh standard install
 * from the payload under -root (setup-data/data/setup.xml) into a new folder. Each answer is typed
 * when the setup prompts for it, since every prompt reads the console anew. An upgrade runs the
 * setup again on what a fresh install made.
 */
class OakInstallerHeadlessTest {

	@Test
	void freshInstallWritesTheIniFiles(@TempDir Path dir) throws Exception {
		Path target = dir.resolve("suite");
		freshInstall(dir, target);

		assertTrue(Files.readString(target.resolve("conf/tomcat.ini")).contains("Port=18080"));
		assertTrue(Files.readString(target.resolve("lui/lui.ini")).contains("HostName=localhost"));
		assertTrue(Files.readString(target.resolve("hub/hub.ini")).contains("HostName=localhost"));
		assertTrue(Files.readString(target.resolve("trk/tracker.ini")).contains("RegistryHubHost=localhost"));
		assertTrue(Files.exists(target.resolve("hub/accountreg/account.admin&password_digest.s")));
		assertEquals("11.0-19", Files.readString(target.resolve(".build.maestro")));
	}

	/**
	 * The HUB's user list (as RegistryHub starts it) on the account registry of a fresh install
	 * holds the sample account under its seq no 1, and the next account gets a new seq no.
	 */
	@Test
	void freshInstallGivesTheHubTheSampleAccount(@TempDir Path dir) throws Exception {
		Path target = dir.resolve("suite");
		freshInstall(dir, target);

		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			BackupAwareFileObjectStoreRegistry accounts = new BackupAwareFileObjectStoreRegistry(RegistryHub.ACCOUNT_REGISTRY_NAME,
					target.resolve("hub/accountreg").toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			Field field = RegistryHub.class.getDeclaredField("sAccountRegistry");
			field.setAccessible(true);
			field.set(null, accounts);
			UserList users = new UserList();
			assertEquals(1, users.getUsersInGroup((String) null).size());
			assertEquals("sample", users.getUser(1).getmUserName());
			assertEquals(3, users.getNextAccountSeqNo(accounts));
		}
	}

	/**
	 * The setup run again on an installation of an older build (11.0-14) detects it, runs the
	 * upgrade chain from that build on (11.0-14 drops old jars from lib, 11.0-19 empties work/temp)
	 * and copies the new files, keeping the installation's ini settings.
	 */
	@Test
	void upgradeRunsTheChainAndKeepsTheSettings(@TempDir Path dir) throws Exception {
		Path target = dir.resolve("suite");
		freshInstall(dir, target);
		Files.writeString(target.resolve(".build.maestro"), "11.0-14");
		Files.createDirectories(target.resolve("lib"));
		Files.createFile(target.resolve("lib/ognl-3.1.28.jar"));
		Files.createFile(target.resolve("work/temp/old.tmp"));

		String output = runSetup(dir, "", // bundle: press ENTER
				"", // welcome
				target.toString(), // folder: the installation
				"M", // own Java
				"Y", // upgrade
				""); // finish

		// The upgrade page names the installed version and the new build in its question
		assertTrue(output.replace("\n", " ").contains("older build of version 11.0. Do you want to update it to build 19?"), output);
		assertEquals("11.0-19", Files.readString(target.resolve(".build.maestro")));
		assertTrue(Files.notExists(target.resolve("lib/ognl-3.1.28.jar")));
		assertTrue(Files.notExists(target.resolve("work/temp/old.tmp")));
		assertTrue(Files.notExists(target.resolve("commands/upgradeMarker.dat")));
		assertTrue(Files.readString(target.resolve("conf/tomcat.ini")).contains("Port=18080"));
		assertTrue(Files.readString(target.resolve("lui/lui.ini")).contains("HostName=localhost"));
	}

	/**
	 * A modify run that deselects the installation's own Java (java/bin) names Java under the
	 * removed components of the summary, also when it is the only component removed.
	 */
	@Test
	void modifyWithoutJavaNamesJavaAsRemoved(@TempDir Path dir) throws Exception {
		Path target = dir.resolve("suite");
		freshInstall(dir, target);
		Files.createDirectories(target.resolve("java/bin"));

		String output = runSetup(dir, "", // bundle: press ENTER
				"", // welcome
				target.toString(), // folder: the installation
				"M", // modify
				"", "", "", "", // keep the components
				"M", // own Java: the installed one is removed
				"Q"); // quit at the summary

		assertTrue(output.replace("\r", "").contains("Removed components:\n Java\n"), output);
	}

	/** The summary of a fresh install names the list server's client password as set, without its text. */
	@Test
	void summaryHidesTheListServersClientPassword(@TempDir Path dir) throws Exception {
		String output = runSetup(dir, "", "", dir.resolve("suite").toString(), "S", "M", "Adm1n-Passw0rd!", "", "N", "localhost", "18080",
				"N", "N", "N", "Y", "Client-Pass1", // only the list server's client password
				"Q"); // quit at the summary

		assertTrue(output.contains("Its password:"), output);
		assertFalse(output.contains("Client-Pass1"), output);
	}

	/**
	 * The upgrade runs the installation's StopServer.sh; a script that writes more to its error
	 * stream than the pipe holds must not stop the setup.
	 */
	@Test
	void upgradeEndsWhenTheStopScriptWritesMuchToItsErrorStream(@TempDir Path dir) throws Exception {
		Path target = dir.resolve("suite");
		freshInstall(dir, target);
		Files.writeString(target.resolve(".build.maestro"), "11.0-14");
		Files.writeString(target.resolve("commands/StopServer.sh"), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\n");

		assertTimeoutPreemptively(Duration.ofMinutes(3), () -> runSetup(dir, "", "", target.toString(), "M", "Y", ""));
		assertEquals("11.0-19", Files.readString(target.resolve(".build.maestro")));
	}

	private static void freshInstall(Path dir, Path target) throws Exception {
		runSetup(dir, "", // bundle: press ENTER
				"", // welcome
				target.toString(), // folder
				"S", // standard setup
				"M", // own Java
				"Adm1n-Passw0rd!", "", // admin password, no sample password
				"N", // no default account
				"localhost", "18080", // host name, HTTP port
				"N", "N", "N", "N", // no list server settings
				"Y", // start
				""); // finish
	}

	/** Runs the setup of the payload under /com/mitevik/setup/alone/root, typing the answers; returns its output. */
	private static String runSetup(Path dir, String... pAnswers) throws Exception {
		Path root = Path.of(OakInstallerHeadlessTest.class.getResource("/com/mitevik/setup/alone/root").toURI());
		Deque<String> answers = new ArrayDeque<>(List.of(pAnswers));
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dwin.registry.file=" + dir.resolve("registry.txt"),
				"-cp", System.getProperty("java.class.path"),
				OakInstaller.class.getName(), "-headless", "-root:" + root)
				.redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (InputStream in = p.getInputStream(); OutputStream console = p.getOutputStream()) {
			for (int c; (c = in.read()) != -1; ) {
				output.append((char) c);
				// Prompts end with "] >" (with a default answer) or a line "> "; the bundle's own
				// prompt is its first.
				boolean prompt = endsWith(output, "] >") || endsWith(output, "\n> ")
						|| (answers.size() == pAnswers.length && endsWith(output, "[Press ENTER]\n============================================================\n"));
				if (prompt && !answers.isEmpty()) {
					console.write((answers.poll() + "\n").getBytes(StandardCharsets.UTF_8));
					console.flush();
				}
			}
		}
		assertEquals(0, p.waitFor(), output.toString());
		assertTrue(answers.isEmpty(), output.toString());
		return output.toString();
	}

	private static boolean endsWith(StringBuilder s, String end) {
		return s.length() >= end.length() && s.substring(s.length() - end.length()).equals(end);
	}
}
