package com.mitevik.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs "FileSigner sign FILE" and "FileSigner verify FILE", before and after the file changes.
 */
class FileSignerTest {

	@Test
	void signatureVerifiesUntilTheFileChanges(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("patch.jar");
		Files.writeString(file, "content");

		FileSigner.main(new String[] {"sign", file.toString()});
		assertEquals("Verify: true", verify(file));

		Files.writeString(file, "content changed");
		assertEquals("Verify: false", verify(file));
	}

	@Test
	void signingMakesA2048BitKey(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("patch.jar");
		Files.writeString(file, "content");

		FileSigner.signFile(file.toString());
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(dir.resolve("patch.jar.pky"))));
		assertEquals(2048, key.getModulus().bitLength());
	}

	private static String verify(Path file) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			FileSigner.main(new String[] {"verify", file.toString()});
		} finally {
			System.setOut(stdout);
		}
		return out.toString().trim();
	}
}
