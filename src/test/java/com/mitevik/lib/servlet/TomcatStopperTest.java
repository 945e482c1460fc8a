package com.mitevik.lib.servlet;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs "TomcatStopper" with -Dtomcat.ini: it sends SHUTDOWN to the ShutdownPort of tomcat.ini and
 * returns once tomcat.lock beside the ini is free.
 */
class TomcatStopperTest {

	@Test
	void sendsShutdownToTheConfiguredPort(@TempDir Path dir) throws Exception {
		try (ServerSocket tomcat = new ServerSocket(0)) {
			Path ini = dir.resolve("tomcat.ini");
			Files.writeString(ini, "Port=18080\nShutdownPort=" + tomcat.getLocalPort() + "\n");
			System.setProperty("tomcat.ini", ini.toString());

			TomcatStopper.main(new String[0]);

			try (Socket s = tomcat.accept()) {
				assertEquals("SHUTDOWN", new String(s.getInputStream().readAllBytes()));
			}
		} finally {
			System.clearProperty("tomcat.ini");
		}
	}
}
