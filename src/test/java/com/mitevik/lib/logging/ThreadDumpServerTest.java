package com.mitevik.lib.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "ThreadDumpServer adminPassword rmiPort" against a server that exported its thread dumper
 * as HUB, TRK and LUI do (ThreadDumpServer.init): the right password gets the dump, another not.
 */
class ThreadDumpServerTest {

	@Test
	void printsTheDumpOnlyForTheAdminPassword() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ThreadDumpServer.init("Secret-Admin-1", port, null);

		String dump = run("Secret-Admin-1", port);
		assertTrue(dump.contains("main"), dump);
		assertEquals("Invalid remote admin password", run("wrong", port));
	}

	private static String run(String password, int port) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ThreadDumpServer.main(new String[] {password, String.valueOf(port)});
		} finally {
			System.setOut(stdout);
		}
		return printed.toString().trim();
	}
}
