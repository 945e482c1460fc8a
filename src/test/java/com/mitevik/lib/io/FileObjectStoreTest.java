package com.mitevik.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs "FileObjectStore FOLDER", which lists the keys and objects of a store folder (here one
 * entry as the setup writes them into hub/accountreg).
 */
class FileObjectStoreTest {

	@Test
	void dumpsKeysAndObjectsOfAStoreFolder(@TempDir Path dir) throws Exception {
		String key = "account.single\u00062\u0006name";
		try (OutputStream file = Files.newOutputStream(dir.resolve(FileObjectStore.encodeKeyToFilename(key) + ".s"));
				ObjectOutputStream out = new ObjectOutputStream(file)) {
			out.writeObject("jdoe");
		}

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FileObjectStore.main(new String[] {dir.toString()});
		} finally {
			System.setOut(stdout);
		}

		assertTrue(printed.toString().contains("jdoe\n---"), printed.toString());
		assertTrue(printed.toString().contains("account.single"), printed.toString());
	}
}
