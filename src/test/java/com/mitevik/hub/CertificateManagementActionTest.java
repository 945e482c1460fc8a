package com.mitevik.hub;

import com.mitevik.hub.adminui.actions2.CertificateManagementAction;
import com.mitevik.lib.acme.AcmeCertificateState;
import com.mitevik.lib.acme.AcmeClient;
import com.mitevik.lib.acme.AcmeClientGroup;
import com.mitevik.lib.acme.AcmeClientImpl;
import com.mitevik.lib.acme.AcmeClientType;
import com.mitevik.lib.acme.ChallengeHandler;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Bootstrap;
import org.apache.catalina.startup.Catalina;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TLS certificates over ACME as Struts calls CertificateManagementAction, on the HUB's ACME master with the ACME
 * client that HUB, TRK and LUI register, against Debian's pebble (a served ACME test server, started here on free
 * ports; it checks its HTTP challenges at the port where the client's challenge answers are served): an account is
 * created, a certificate for localhost is ordered, shown with its date, renewed and revoked; a client group that
 * registers again stays with the master.
 */
class CertificateManagementActionTest {

	private static Process sPebble;

	private static HttpServer sChallenges;

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@Test
	void certificateIsOrderedRenewedAndRevoked() throws Exception {
		Path home = Files.createTempDirectory("acmetest");
		int rmiPort = freePort(), acmePort = freePort(), managementPort = freePort(), httpPort = freePort();
		startPebble(home, acmePort, managementPort, httpPort);
		// the challenge answers, which ChallengeServlet gives at /.well-known/acme-challenge/ of the web server
		sChallenges = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		sChallenges.createContext("/.well-known/acme-challenge/", exchange -> {
			String answer = ChallengeHandler.challengeCallback(exchange.getRequestURI().getPath().substring(28));
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		sChallenges.start();
		// the ACME clients' keystore (in Tomcat's work folder) trusts pebble's root, as the suite makes it do
		System.setProperty("catalina.home", home.toString());
		Files.createDirectories(home.resolve("work"));
		try (InputStream in = new URL("https://localhost:" + managementPort + "/roots/0").openStream()) {
			Files.write(home.resolve("root.pem"), in.readAllBytes());
		}
		run("keytool", "-importcert", "-noprompt", "-alias", "pebble-root", "-file", home.resolve("root.pem").toString(),
				"-keystore", AcmeClientImpl.getKeystorePath(), "-storepass", AcmeClientImpl.KEYSTORE_PASSWORD);
		// Tomcat, as TomcatStarter starts it through Bootstrap, whose connectors a renewed certificate restarts
		Bootstrap bootstrap = new Bootstrap();
		Catalina catalina = new Catalina();
		catalina.setServer(new StandardServer());
		setField(Bootstrap.class, null, "daemon", bootstrap);
		setField(Bootstrap.class, bootstrap, "catalinaDaemon", catalina);

		// the HUB's main registry and ACME master, and the client that each component registers
		Files.writeString(home.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + rmiPort + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(home.resolve(RegistryHub.INI_FILE_NAME).toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			setField(RegistryHub.class, null, "sMainRegistry",
					new MainRegistry(rmiPort, Files.createDirectories(home.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null));
			setField(RegistryHub.class, null, "sAcmeMaster", AcmeMasterImpl.create(RegistryHub.ACME_MASTER_NAME, rmiPort, null));
			for (AcmeClientType type : AcmeClientType.values()) {
				AcmeClientImpl.createClient(type, "HUBAcmeClient", "localhost", rmiPort, RegistryHub.ACME_MASTER_NAME,
						"localhost:" + rmiPort, null, RegistryHub.sLogger, RegistryHub.GATEKEEPER);
			}
		}
		mSessionAttrs.put("com.mitevik.lib.LoginForm$sessionKey", "admin");

		CertificateManagementAction page = action();
		assertEquals("preparePage", page.preparePage());
		assertEquals("localhost", page.getMainHostName());
		CertificateManagementAction register = action();
		register.setEmail("admin@localhost");
		assertEquals("redirectToPage", register.register());
		assertTrue(action().isRegistered());

		CertificateManagementAction create = action();
		create.setGroup(AcmeClientGroup.LUI_HUB_TRK);
		create.setMainHostName("localhost");
		assertEquals("redirectToPage", create.create());
		String alias = action().getCertificates(AcmeClientGroup.LUI_HUB_TRK).get(0).mAlias;
		long validUntil = waitForValid(alias, 0);

		Thread.sleep(1100);
		CertificateManagementAction renew = action();
		renew.setAlias(alias);
		assertEquals("redirectToPage", renew.retry());
		waitForValid(alias, validUntil);

		CertificateManagementAction revoke = action();
		revoke.setAlias(alias);
		assertEquals("redirectToPage", revoke.revoke());
		assertTrue(action().getCertificates(AcmeClientGroup.LUI_HUB_TRK).isEmpty());

		// the client registers its group again, as after its server's restart: the master keeps the group
		RegistryHub.getAcmeMaster().registerClient(AcmeClientGroup.LUI_HUB_TRK, "//localhost:" + rmiPort + "/HUBAcmeClient");
		assertEquals(AcmeClientGroup.LUI_HUB_TRK, action().getGroups().get(0));
	}

	@AfterAll
	static void stopPebble() {
		if (sChallenges != null)
			sChallenges.stop(0);
		if (sPebble != null)
			sPebble.destroy();
	}

	/** @return the certificate's expiry, once its client has one later than the given one and reports it valid */
	private long waitForValid(String pAlias, long pAfter) throws Exception {
		for (int i = 0; i < 60; i++) {
			AcmeClient.ZCertificateStateInfo state = action().getCertificateStates(AcmeClientGroup.LUI_HUB_TRK).get(pAlias);
			if (state != null && state.mState == AcmeCertificateState.OK && state.mValidUntil > pAfter)
				return state.mValidUntil;
			// a renewal runs on the client's own thread, so the old certificate may still be shown as OK for a moment
			assertTrue(state == null || state.mState == AcmeCertificateState.PENDING || state.mState == AcmeCertificateState.REFRESH_PENDING
					|| state.mState == AcmeCertificateState.OK,
					String.valueOf(state == null ? null : state.mState));
			Thread.sleep(1000);
		}
		throw new AssertionError("no certificate");
	}

	/** Pebble with a TLS certificate for localhost, which this JVM trusts; its ACME directory is acme.serverURL */
	private static void startPebble(Path pHome, int pAcmePort, int pManagementPort, int pHttpPort) throws Exception {
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=localhost",
				"-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", pHome.resolve("key.pem").toString(),
				"-out", pHome.resolve("cert.pem").toString());
		run("keytool", "-importcert", "-noprompt", "-alias", "pebble", "-file", pHome.resolve("cert.pem").toString(),
				"-keystore", pHome.resolve("truststore").toString(), "-storepass", "changeit");
		System.setProperty("javax.net.ssl.trustStore", pHome.resolve("truststore").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("acme.serverURL", "https://localhost:" + pAcmePort + "/dir");
		Files.writeString(pHome.resolve("pebble.json"), "{\"pebble\": {\"listenAddress\": \"127.0.0.1:" + pAcmePort
				+ "\", \"managementListenAddress\": \"127.0.0.1:" + pManagementPort + "\", \"certificate\": \"" + pHome.resolve("cert.pem")
				+ "\", \"privateKey\": \"" + pHome.resolve("key.pem") + "\", \"httpPort\": " + pHttpPort + ", \"tlsPort\": " + freePort()
				+ ", \"ocspResponderURL\": \"\", \"externalAccountBindingRequired\": false}}");
		ProcessBuilder pebble = new ProcessBuilder("pebble", "-config", pHome.resolve("pebble.json").toString());
		pebble.environment().put("PEBBLE_VA_NOSLEEP", "1");
		pebble.environment().put("PEBBLE_WFE_NONCEREJECT", "0");
		sPebble = pebble.redirectErrorStream(true).redirectOutput(pHome.resolve("pebble.log").toFile()).start();
		for (int i = 0; !Files.readString(pHome.resolve("pebble.log")).contains("Listening on"); i++) {
			assertTrue(i < 100 && sPebble.isAlive(), "pebble did not start");
			Thread.sleep(100);
		}
	}

	private static void run(String... pCommand) throws Exception {
		assertEquals(0, new ProcessBuilder(pCommand).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private CertificateManagementAction action() throws Exception {
		CertificateManagementAction action = new CertificateManagementAction();
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class},
				(p, m, a) -> m.getName().equals("getAttribute") ? mSessionAttrs.get(a[0]) : null);
		action.setServletRequest((HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getSession") ? session : m.getName().equals("getServletPath") ? "/test.action" : null));
		// as the page runs it: the logged-in session, then the master's readiness
		action.prepareBeforeExecute();
		return action;
	}

	private static void setField(Class<?> pClass, Object pTarget, String pName, Object pValue) throws Exception {
		Field f = pClass.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(pTarget, pValue);
	}
}
