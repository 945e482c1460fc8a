package com.mitevik.lib.servlet;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mitevik.lib.util.MitevikProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TomcatStarter's server.xml from a tomcat.ini: the Server listens on ShutdownPort, and with
 * BindAddress=OnlyIPV4Addresses there is one HTTP connector on Port per (simulated) IPv4 address.
 */
class TomcatStarterTest {

	@Test
	void serverXmlHasTheIniPorts(@TempDir Path dir) throws Exception {
		Path ini = Files.writeString(dir.resolve("tomcat.ini"), "Port=18080\nShutdownPort=18007\nBindAddress=OnlyIPV4Addresses\n");
		TomcatStarter.sIniValues = new MitevikProperties(ini.toFile());
		TomcatStarter.sUnitTestHostAddressesIPV4 = new String[] {"127.0.0.1", "127.0.0.2"};
		try {
			String xml = TomcatStarter.prepareServerXML(dir.toString(), ini.toString());

			assertTrue(xml.contains("<Server port=\"18007\" shutdown="), xml);
			assertTrue(xml.contains("port='18080' address='127.0.0.1' />"), xml);
			assertTrue(xml.contains("port='18080' address='127.0.0.2' />"), xml);
		} finally {
			TomcatStarter.sUnitTestHostAddressesIPV4 = null;
		}
	}

	@Test
	void eachAddressGetsItsOwnCertificateAlias(@TempDir Path dir) throws Exception {
		// 27.0.0.12 is the end of 127.0.0.12, whose entry comes first
		Path ini = Files.writeString(dir.resolve("tomcat.ini"), "SecurePort=18443\nSecureServer=true\nBindAddress=127.0.0.12,27.0.0.12\n"
				+ "KeystoreFile=keystore\nKeystorePassword=secret\nCertificateAlias=127.0.0.12#first,27.0.0.12#second\n");
		TomcatStarter.sIniValues = new MitevikProperties(ini.toFile());
		TomcatStarter.sUnitTestHostAddressesIPV4 = new String[] {"127.0.0.1"};
		try {
			String xml = TomcatStarter.prepareServerXML(dir.toString(), ini.toString());

			assertTrue(xml.matches("(?s).*address='127\\.0\\.0\\.12'[^\n]* keyAlias='first'.*"), xml);
			assertTrue(xml.matches("(?s).*address='27\\.0\\.0\\.12'[^\n]* keyAlias='second'.*"), xml);
		} finally {
			TomcatStarter.sUnitTestHostAddressesIPV4 = null;
		}
	}

	@Test
	void addressesNotInSecureServerStayPlainHttpWithoutBindAddress(@TempDir Path dir) throws Exception {
		Path ini = Files.writeString(dir.resolve("tomcat.ini"), "Port=18080\nSecurePort=18443\nSecureServer=127.0.0.2\n"
				+ "KeystoreFile-127.0.0.2=keystore\nKeystorePassword-127.0.0.2=secret\n");
		TomcatStarter.sIniValues = new MitevikProperties(ini.toFile());
		TomcatStarter.sUnitTestHostAddressesIPV4 = new String[] {"127.0.0.1", "127.0.0.2"};
		try {
			String xml = TomcatStarter.prepareServerXML(dir.toString(), ini.toString());

			assertTrue(xml.contains("port='18080' address='127.0.0.1' />"), xml);
			assertFalse(xml.contains("port='18080' address='127.0.0.2'"), xml);
		} finally {
			TomcatStarter.sUnitTestHostAddressesIPV4 = null;
		}
	}
}
