package com.mitevik.lib.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs "PortForwarder config.ini" with one route from a local port to a local server, for
 * clients of 127.0.0.0/8 on that port. The tool writes its log into the working folder.
 */
class PortForwarderTest {

	@Test
	void forwardsAnAllowedClientToTheRoute(@TempDir Path dir) throws Exception {
		try (ServerSocket target = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			int listenPort = freePort();
			Path ini = dir.resolve("pf.ini");
			Files.writeString(ini, "LogLevel=2\nListenPort1=" + listenPort + "\nRouteAddr1=127.0.0.1\nRoutePort1="
					+ target.getLocalPort() + "\nAcceptFromNet1=127.0.0.0\nAcceptFromNetMask1=255.0.0.0\nAcceptOnPorts1=,"
					+ listenPort + ",\n");

			PortForwarder.main(new String[] {ini.toString()});

			try (Socket client = connect(listenPort); Socket server = target.accept()) {
				client.getOutputStream().write("ping".getBytes());
				byte[] received = new byte[4];
				new DataInputStream(server.getInputStream()).readFully(received);
				assertEquals("ping", new String(received));
			}
		}

		// a rule without its optional AcceptOnPorts entry admits its clients on the listening port
		try (ServerSocket target = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			int listenPort = freePort();
			Path ini = dir.resolve("pf2.ini");
			Files.writeString(ini, "LogLevel=2\nListenPort1=" + listenPort + "\nRouteAddr1=127.0.0.1\nRoutePort1="
					+ target.getLocalPort() + "\nAcceptFromNet1=127.0.0.0\nAcceptFromNetMask1=255.0.0.0\n");
			target.setSoTimeout(10000);

			PortForwarder.main(new String[] {ini.toString()});

			try (Socket client = connect(listenPort); Socket server = target.accept()) {
				client.getOutputStream().write("pong".getBytes());
				byte[] received = new byte[4];
				new DataInputStream(server.getInputStream()).readFully(received);
				assertEquals("pong", new String(received));
			}
		}
	}

	@AfterAll
	static void removeLog() throws IOException {
		Files.deleteIfExists(Path.of("portforwarder_00.log"));
		Files.deleteIfExists(Path.of("portforwarderlogStatus.txt"));
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
