package com.mitevik.trk;

import com.mitevik.hub.HUBIni;
import com.mitevik.hub.HUBLogger;
import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;

import com.mitevik.lib.util.Util;
import com.mitevik.trk.store.ActionEvent;
import com.mitevik.trk.store.ClickEvent;
import com.mitevik.trk.store.EventQueue;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.OpenUpEvent;
import com.mitevik.trk.store.TrackingEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the tracker once per JVM for tests, through Tracker.main, against the HUB's main registry
 * (started in-process as RegistryHub.main starts it), in a temporary home folder.
 */
public class TRKTestStarter {

	private static Path sHome;
	private static int sRMIPort;

	/**
	 * The tracker's home folder (with data/ for the tables and event files) before start: a test may
	 * put files there first
	 */
	public static synchronized Path home() throws Exception {
		if (sHome == null)
			sHome = Files.createTempDirectory("trktest");
		return sHome;
	}

	/**
	 * Starts the tracker and the HUB's main registry unless they run already; returns once
	 * Tracker.sIsRunning
	 */
	public static synchronized void start() throws Exception {
		if (sRMIPort == 0) {
			Path hubHome = Files.createDirectories(home().resolve("hub"));
			int port = freePort();
			Files.writeString(hubHome.resolve("hub.ini"), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
			// HUB: the main registry, as RegistryHub.main makes it
			assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
			MainRegistry hubRegistry;
			try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
				RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
				RegistryHub.sIniValues = new HUBIni(hubHome.resolve("hub.ini").toFile());
				hubRegistry = new MainRegistry(port, Files.createDirectories(hubHome.resolve("hubreg")).toString(), null);
				hubRegistry.export();
			}
			startBesideHub(port, hubRegistry);
		}
		if (!Tracker.sIsRunning)
			throw new IllegalStateException("TRK did not start, see the log above");
	}

	/**
	 * Starts the tracker against a HUB main registry that runs in this JVM on the given RMI port
	 * (one port, as in a single-box install)
	 */
	public static synchronized void startBesideHub(int pRMIPort, MainRegistry pHubRegistry) throws Exception {
		sRMIPort = pRMIPort;
		// the event port, as the HUB's TRK settings page stores it
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			pHubRegistry.put(Tracker.REGISTRY_DOMAIN, "application", "commPort", Integer.valueOf(freePort()));
		}
		Path home = home();
		Files.writeString(home.resolve(Tracker.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + pRMIPort + "\r\nHubRMIPort="
				+ pRMIPort + "\r\nRegistryHubHost=localhost\r\n");
		System.setProperty("mitevik.trk.home", home.toString());
		new Tracker().contextInitialized(new ServletContextEvent(context()));
		Tracker.main(new String[0]);
		// The last start step, the ACME client, reads the Catalina instance of a Tomcat started through
		// Bootstrap, which a test has not: the tracker counts as running once its registrar and event
		// port are up (the registrar may be LUITestStarter's, made before the tracker started)
		Tracker.sIsRunning = TrackingRegistrarImpl.isCreated() && Tracker.getCommSocketManager() != null;
	}

	/** The RMI port of the HUB and the tracker (one, as in a single-box install) */
	public static int rmiPort() {
		return sRMIPort;
	}

	/** A servlet configuration of /trk with the given init parameter (name, value) or none */
	public static ServletConfig config(String... pInitParameter) {
		return (ServletConfig) Proxy.newProxyInstance(TRKTestStarter.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getInitParameter" -> pInitParameter.length == 2 && pInitParameter[0].equals(args[0]) ? pInitParameter[1] : null;
					case "getServletContext" -> context();
					case "getServletName" -> "trk";
					default -> null;
				});
	}

	private static ServletContext context() {
		return (ServletContext) Proxy.newProxyInstance(TRKTestStarter.class.getClassLoader(), new Class<?>[] {ServletContext.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getContextPath" -> "/trk";
					case "getRealPath" -> sHome.resolve("webapp").toString();
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "toString" -> "ServletContext /trk";
					default -> null;
				});
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A GET request from 192.0.2.7 with the given query string and cookies */
	public static HttpServletRequest request(String pQueryString, Cookie... pCookies) {
		Map<String, String> parameters = new HashMap<>();
		for (String parameter : pQueryString.split("&")) {
			int eq = parameter.indexOf('=');
			parameters.putIfAbsent(Util.decodeURLString(parameter.substring(0, eq)), Util.decodeURLString(parameter.substring(eq + 1)));
		}
		return (HttpServletRequest) Proxy.newProxyInstance(TRKTestStarter.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getParameter" -> parameters.get(args[0]);
					case "getQueryString" -> pQueryString;
					case "getCookies" -> pCookies.length > 0 ? pCookies : null;
					case "getRemoteAddr" -> "192.0.2.7";
					case "getHeader" -> "User-Agent".equals(args[0]) ? "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0" : null;
					case "isSecure" -> false;
					default -> null;
				});
	}

	/** Records what a servlet answers */
	public static class Response {
		public int mStatus = HttpServletResponse.SC_OK;
		public String mLocation;
		public final List<Cookie> mCookies = new ArrayList<>();
		public final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

		public HttpServletResponse proxy() {
			ServletOutputStream out = new ServletOutputStream() {
				@Override public void write(int b) { mBody.write(b); }
				@Override public boolean isReady() { return true; }
				@Override public void setWriteListener(WriteListener pListener) {}
			};
			return (HttpServletResponse) Proxy.newProxyInstance(TRKTestStarter.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
					(proxy, method, args) -> {
						switch (method.getName()) {
							case "sendRedirect" -> { mStatus = HttpServletResponse.SC_FOUND; mLocation = (String) args[0]; }
							case "sendError", "setStatus" -> mStatus = (Integer) args[0];
							case "addCookie" -> mCookies.add((Cookie) args[0]);
							case "getOutputStream" -> { return out; }
							default -> {}
						}
						return null;
					});
		}
	}

	/**
	 * The event at the given index of the first event file, read as CommSocketManager reads it; waits
	 * until the event queue has written it
	 */
	public static TrackingEvent event(int pIndex) throws Exception {
		EventQueue queue = EventQueue.getInstance();
		long file = queue.getFirstEventFileIndex(-1);
		for (int i = 0; i < 100 && queue.getEventCountInFile(file) <= pIndex; i++)
			Thread.sleep(50);
		try (RandomAccessFile raf = new RandomAccessFile(new File(queue.getWorkFolder(), EventQueue.NAME_PREFIX + file + EventQueue.NAME_SUFFIX), "r")) {
			raf.seek((long) pIndex * EventQueue.MAX_ROW_LENGTH_INCLUDING_TYPE);
			return switch (EventType.fromCode(raf.readByte())) {
				case OPEN_UP -> new OpenUpEvent(raf);
				case CLICK -> new ClickEvent(raf);
				case ACTION -> new ActionEvent(raf);
				default -> throw new IllegalStateException();
			};
		}
	}
}
