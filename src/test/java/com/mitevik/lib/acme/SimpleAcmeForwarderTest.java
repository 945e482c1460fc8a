/*
 * Starts a local HTTP server as the forward target. It then runs SimpleAcmeForwarder.main on a
 * daemon thread, with its listening and target ports taken from system properties, and sends a raw
 * HTTP request to it. The test checks that the target got the Referer's challenge path and that
 * the target's response reached the client.
 */
package com.mitevik.lib.acme;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "SimpleAcmeForwarder localhost" with acmeforwarder.domain/port/targetPort pointing at this
 * machine: a request whose Referer names an allowed host is forwarded there, its request line
 * completed by the Referer's challenge path, and the target's response comes back.
 */
class SimpleAcmeForwarderTest {

	@Test
	void forwardsAChallengeToTheRefererHost() throws Exception {
		// The target listens on loopback only, on a port the system picks.
		HttpServer target = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		StringBuilder requested = new StringBuilder();
		target.createContext("/", exchange -> {
			// Records the path the forwarder asked for, which the test compares at the end.
			requested.append(exchange.getRequestURI().getPath());
			byte[] body = "token-answer".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		target.start();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("acmeforwarder.domain", "");
		System.setProperty("acmeforwarder.port", String.valueOf(port));
		System.setProperty("acmeforwarder.targetPort", String.valueOf(target.getAddress().getPort()));
		// A daemon thread, so a main that keeps serving does not keep the test JVM alive.
		Thread forwarder = new Thread(() -> SimpleAcmeForwarder.main("LocalHost"));
		forwarder.setDaemon(true);
		forwarder.start();
		try (Socket client = connect(port)) {
			// The request line holds only the challenge prefix; the token is in the Referer.
			// "Connection: close" lets readAllBytes end when the connection is closed.
			client.getOutputStream().write(("GET /acme-challenge HTTP/1.1\r\nHost: acme.example\r\n"
					+ "Referer: http://localhost/acme-challenge/tok123\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String response = new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);

			assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("token-answer"), response);
			assertEquals("/acme-challenge/tok123", requested.toString());
		} finally {
			target.stop(0);
		}
	}

	/**
	 * Retries because the forwarder may not be listening yet: 51 attempts 100 ms apart, about 5
	 * seconds, after which the last IOException is thrown.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("localhost", port);
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
