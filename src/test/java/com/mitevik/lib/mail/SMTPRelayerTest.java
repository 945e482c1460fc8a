package com.mitevik.lib.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "SMTPRelayer PORT" with its relay target set to a GreenMail SMTP server on this machine
 * (-Dsmtprelayer.targetHost/-Dsmtprelayer.targetPort), and sends a mail through it.
 */
class SMTPRelayerTest {

	@Test
	void relaysAMailToTheTargetServer() throws Exception {
		GreenMail mailServer = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mailServer.start();
		try {
			System.setProperty("smtprelayer.targetHost", "127.0.0.1");
			System.setProperty("smtprelayer.targetPort", String.valueOf(mailServer.getSmtp().getPort()));
			int relayPort = freePort();
			Thread relayer = new Thread(() -> SMTPRelayer.main(new String[] {String.valueOf(relayPort)}));
			relayer.setDaemon(true);
			relayer.start();

			Properties props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			props.put("mail.smtp.port", String.valueOf(relayPort));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress("sender@local.test"));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress("someone@local.test"));
			message.setSubject("Relayed");
			message.setText("Hello");
			for (int i = 0; ; i++) {
				try {
					Transport.send(message);
					break;
				} catch (javax.mail.MessagingException e) {
					if (i > 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}

			assertTrue(mailServer.waitForIncomingEmail(5000, 1));
			assertEquals("Relayed", mailServer.getReceivedMessages()[0].getSubject());

			// a body of 8-bit UTF-8 text passes the relayer byte for byte
			message.setText("Grüße aus Köln", "UTF-8");
			message.setHeader("Content-Transfer-Encoding", "8bit");
			Transport.send(message);
			assertTrue(mailServer.waitForIncomingEmail(5000, 2));
			assertEquals("Grüße aus Köln", ((String) mailServer.getReceivedMessages()[1].getContent()).trim());
		} finally {
			mailServer.stop();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
