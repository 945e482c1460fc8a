package com.mitevik.hub;

import com.mitevik.hub.adminui.HUBLogFileServlet;
import com.mitevik.hub.adminui.VersionServlet;
import com.mitevik.lib.logging.DailyFileHandler;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB's log file servlet and version page as /hub's web.xml maps them, in a Tomcat.
 */
class HubWebServletsTest {

	@TempDir
	static Path sHome;

	private static Tomcat sTomcat;

	@BeforeAll
	static void startTomcat() throws Exception {
		Files.writeString(sHome.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRemoteAdminPassword=secret\r\n");
		System.setProperty("mitevik.hub.home", sHome.toString());
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(sHome.resolve(RegistryHub.INI_FILE_NAME).toFile());
		Field home = RegistryHub.class.getDeclaredField("sHome");
		home.setAccessible(true);
		home.set(null, sHome.toFile());

		sTomcat = new Tomcat();
		sTomcat.setBaseDir(Files.createDirectories(sHome.resolve("tomcat")).toString());
		sTomcat.setPort(0);
		StandardContext hub = (StandardContext) sTomcat.addContext("/hub", Files.createDirectories(sHome.resolve("webapp")).toString());
		// Tomcat 8.0's leak check at stop needs java.io opened on Java 17
		hub.setClearReferencesObjectStreamClassCaches(false);
		Tomcat.addServlet(hub, "logFile", new HUBLogFileServlet());
		hub.addServletMapping("/downloadLog", "logFile");
		Tomcat.addServlet(hub, "version", new VersionServlet());
		hub.addServletMapping("/version", "version");
		sTomcat.start();
	}

	@AfterAll
	static void stopTomcat() throws Exception {
		sTomcat.stop();
	}

	@Test
	void todaysLogIsDownloadedWithThePassword() throws Exception {
		// the HUB's daily log file, as RegistryHub.initLogging sets it up
		DailyFileHandler handler = new DailyFileHandler(RegistryHub.getLogFolder().getAbsolutePath(), "HUB-", ".log", new String[] {"Starting new log file"});
		RegistryHub.sLogger.addHandler(handler);
		RegistryHub.sLogger.log("Enabling access to account registry");
		handler.flush();

		HttpURLConnection c = get("/hub/downloadLog?pw=secret&plain=true");
		assertEquals(200, c.getResponseCode());
		assertEquals("attachment; filename=HUB-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log",
				c.getHeaderField("Content-Disposition"));
		assertTrue(read(c).contains("Enabling access to account registry"));

		String page = read(get("/hub/downloadLog?pw=wrong"));
		assertTrue(page.contains("Please enter the remote admin password."));
		assertFalse(page.contains("Enabling access to account registry"));
	}

	@Test
	void aShortDayIsNoServerError() throws Exception {
		HttpURLConnection c = get("/hub/downloadLog?pw=secret&dayFrom=2024");
		assertEquals(200, c.getResponseCode());
		assertTrue(read(c).contains("Unable to get log file, please review your settings."));
	}

	@Test
	void plainTextDownloadKeepsThePasswordOutOfTheURL() throws Exception {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Files.writeString(Files.createDirectories(RegistryHub.getLogFolder().toPath()).resolve("HUB-" + day + ".log"), "",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		String page = read(post("/hub/downloadLog", "pw=secret"));
		assertTrue(page.contains("Save as plain text"), page);
		assertFalse(page.contains("pw=secret"), page);

		HttpURLConnection c = post("/hub/downloadLog?plain=true&dayFrom=" + day, "pw=secret");
		assertEquals("attachment; filename=HUB-" + day + ".log", c.getHeaderField("Content-Disposition"));
	}

	@Test
	void versionPageNamesTheHub() throws Exception {
		HttpURLConnection c = get("/hub/version");
		assertEquals(200, c.getResponseCode());
		assertTrue(read(c).contains("Administration Hub 11.0-19"));
	}

	private static HttpURLConnection get(String pPath) throws Exception {
		return (HttpURLConnection) new URL("http://localhost:" + sTomcat.getConnector().getLocalPort() + pPath).openConnection();
	}

	private static HttpURLConnection post(String pPath, String pBody) throws Exception {
		HttpURLConnection c = get(pPath);
		c.setDoOutput(true);
		c.getOutputStream().write(pBody.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	private static String read(HttpURLConnection pConnection) throws Exception {
		try (InputStream in = pConnection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
