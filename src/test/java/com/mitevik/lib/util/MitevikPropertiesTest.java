package com.mitevik.lib.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * An ini file as the setup and the backup restore change it: read, set, remove, store, read again.
 */
class MitevikPropertiesTest {

	@Test
	void storeKeepsTheFileOrderAndTheValues(@TempDir Path dir) throws Exception {
		Path ini = dir.resolve("lui.ini");
		Files.writeString(ini, "# LUI settings\nRMIPort=5001\nHostName = old\\u00e9\nFreshInstall=true\nAcmeFolder=C:\\\\acme\n",
				StandardCharsets.ISO_8859_1);

		MitevikProperties props = new MitevikProperties(ini.toFile());
		assertEquals("old\u00e9", props.getIniString("HostName", null));
		assertEquals(5001, props.getIniInteger("RMIPort", 0));
		assertEquals(true, props.getIniBoolean("FreshInstall", false));
		props.setIniString("HostName", "lui.example.com");
		props.remove("FreshInstall");
		props.setIniString("LogFolder", "/var/log/lui");
		props.store();

		// The reread uses the String-path constructor, so both constructors are covered.
		MitevikProperties reread = new MitevikProperties(ini.toString());
		List<String> keys = new ArrayList<>();
		for (Iterator<String> it = reread.getKeysInFileSequence(); it.hasNext(); ) {
			keys.add(it.next());
		}
		// HostName keeps its second place although its value changed, and the new LogFolder goes
		// last. The removed FreshInstall and the comment line are not keys.
		assertEquals(List.of("RMIPort", "HostName", "AcmeFolder", "LogFolder"), keys);
		assertEquals("lui.example.com", reread.getIniString("HostName", null));
		assertEquals("C:\\acme", reread.getIniString("AcmeFolder", null));
		// The removed key now gives the default false.
		assertFalse(reread.getIniBoolean("FreshInstall", false));
		// A key the file lacks gives the default 7.
		assertEquals(7, reread.getIniLong("Missing", 7));
	}

	@Test
	void anEmptyFileHasNoKeySequence(@TempDir Path dir) {
		// Constructing over a missing file succeeds; only getKeysInFileSequence throws.
		MitevikProperties props = new MitevikProperties(dir.resolve("missing.ini").toFile());
		assertThrows(MitevikProperties.InvalidEmptyPropertiesFileException.class, props::getKeysInFileSequence);
	}
}
