package com.mitevik.lui;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.hubplugin.it019.form.SectionListservConnectionForm;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import listserverstandin.ListServerStandIn;

/**
 * For the tests that send: the list server stand-in (its static start) in the test's JVM, handing its mails to a
 * GreenMail SMTP server, with its mail interface on port 25 of its host name localhost (where LUI's demo mode mails its jobs), the JSP factory and the /list context for the mails' pages, and LUI started by LUITestStarter; the stand-in's connection goes into the HUB's registry as
 * the "Mailing list server connection" page stores it for the application (connectToLUI).
 */
public class ListServerTestSetup {

	public static final String CLIENT = "lui@lists.localhost";
	public static final String CLIENT_PASSWORD = "client-pw";
	public static final long DAILY_LIMIT = 100000;

	private static GreenMail sMail;
	private static int sPort;

	/** Starts LUI, the mail server and the stand-in unless they run; returns the mail server */
	public static synchronized GreenMail start() throws Exception {
		LUITestStarter.start();
		if (sMail == null) {
			// the JSPs of the mails run as Tomcat runs them (its Jasper sets this factory)
			javax.servlet.jsp.JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
			// and the /list context, whose pages the subscribers' mails are made of, as Tomcat starts LUIMain's listener for it
			new LUIMain().contextInitialized(new javax.servlet.ServletContextEvent((javax.servlet.ServletContext) java.lang.reflect.Proxy.newProxyInstance(
				ListServerTestSetup.class.getClassLoader(), new Class<?>[] {javax.servlet.ServletContext.class},
				(p, m, a) -> switch (m.getName()) {
					case "getContextPath" -> "/list";
					case "hashCode" -> System.identityHashCode(p);
					case "equals" -> p == a[0];
					default -> null;
				})));
			int smtpPort;
			try (ServerSocket s = new ServerSocket(0)) {
				smtpPort = s.getLocalPort();
			}
			sMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			sMail.start();
			Properties settings = new Properties();
			settings.setProperty("port", "0");
			settings.setProperty("data", Files.createTempDirectory("listserver").toString());
			settings.setProperty("host", "localhost");
			settings.setProperty("mail.port", "25");
			settings.setProperty("client", CLIENT);
			settings.setProperty("client.password", CLIENT_PASSWORD);
			settings.setProperty("postmaster", "postmaster@lists.localhost");
			settings.setProperty("postmaster.password", "postmaster-pw");
			settings.setProperty("smtp.host", "127.0.0.1");
			settings.setProperty("smtp.port", String.valueOf(smtpPort));
			settings.setProperty("daily.limit", String.valueOf(DAILY_LIMIT));
			sPort = ListServerStandIn.start(settings);
		}
		return sMail;
	}

	public static int getPort() {
		return sPort;
	}

	/** The stand-in as the application's mailing list server, with the entries that the HUB's connection page stores */
	public static void connectToLUI() throws Exception {
		start();
		String app = HUBReg.Key.APPLICATION.mName;
		put(app, HUBReg.Entry.LISTSERV_HOST, "127.0.0.1");
		put(app, HUBReg.Entry.LISTSERV_TCPGUI_PORT, String.valueOf(sPort));
		put(app, HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST, Integer.valueOf(SectionListservConnectionForm.USE_EXTERNAL_HOST_NAME));
		put(app, HUBReg.Entry.EXTERNAL_LISTSERV_HOST, "localhost");
		put(app, HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT, CLIENT);
		put(app, HUBReg.Entry.LISTSERV_CLIENT_PASSWORD, CLIENT_PASSWORD);
		put(app, HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT, "postmaster@lists.localhost");
		put(app, HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD, "postmaster-pw");
	}

	/** An entry of the LUI plug-in in the HUB's registry, as its settings pages store them (through LUI's registry proxy) */
	public static void put(String pKey, HUBReg.Entry pEntry, java.io.Serializable pValue) throws Exception {
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getRegistryProxy("LUI", HUBReg.Key.APPLICATION.mName, "HubRegProxy").put("LUI", pKey, pEntry.mName, pValue);
		}
	}

	/** The text of a mail's parts, one after the other */
	public static String text(javax.mail.Part pPart) throws Exception {
		if (pPart.getContent() instanceof javax.mail.Multipart multipart) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < multipart.getCount(); i++)
				text.append(text(multipart.getBodyPart(i)));
			return text.toString();
		}
		return String.valueOf(pPart.getContent());
	}

	/** The mails that the mail server got for the address (its mailbox: demo mode's mails have no To: line), waiting up to 20 seconds for the given number */
	public static MimeMessage[] mailsTo(String pAddress, int pCount) throws Exception {
		for (int i = 0; ; i++) {
			com.icegreen.greenmail.user.GreenMailUser user = sMail.getUserManager().getUserByEmail(pAddress);
			MimeMessage[] mails;
			try {
				mails = user == null ? new MimeMessage[0] : sMail.getManagers().getImapHostManager().getInbox(user).getMessages()
					.stream().map(com.icegreen.greenmail.store.StoredMessage::getMimeMessage).toArray(MimeMessage[]::new);
			} catch (java.util.ConcurrentModificationException e) {
				// a mail that arrived while the mailbox was read: read it again
				continue;
			}
			if (mails.length >= pCount || i == 200)
				return mails;
			Thread.sleep(100);
		}
	}
}
