package com.mitevik.lui.db.tables;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the batch "CustomerSystemsInfoTable DIR name file" on a server log: the system info found
 * in it is posted to the update server (-DcustomerSystemsInfo.updateURL, here a local HTTP
 * server), the file is deleted and a log is written into DIR.
 */
class CustomerSystemsInfoTableTest {

	@Test
	void postsTheSystemInfoOfALogFile(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("lui.log"), "LISTSERV User Interface 11.0-19\n"
				+ "14 Dec 2026 10:00:00 GMT LUI platform: Java 17 on Linux (6.1) amd64\n"
				+ "14 Dec 2026 10:00:01 GMT LUI: Instance-ID: mxnx9hqx\n");
		List<String> posted = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		try {
			System.setProperty("customerSystemsInfo.updateURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/lui/getVersionInfo_perform.action");
			CustomerSystemsInfoTable.main(dir.toString(), "log1", "lui.log");
		} finally {
			server.stop(0);
			System.clearProperty("customerSystemsInfo.updateURL");
		}

		assertEquals(1, posted.size());
		assertTrue(posted.get(0).contains("mxnx9hqx") && posted.get(0).contains("Linux"), posted.get(0));
		assertFalse(Files.exists(dir.resolve("lui.log")));
		try (var logs = Files.list(dir)) {
			assertTrue(logs.anyMatch(f -> f.getFileName().toString().endsWith(".log")));
		}
	}
}
