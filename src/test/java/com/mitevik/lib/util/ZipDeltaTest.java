package com.mitevik.lib.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs "ZipDeltaMaker old.zip new.zip", then "ZipDeltaRestorer delta.zip folder" on a folder that
 * holds only the delta and the old ZIP, and compares the rebuilt ZIP with the new one.
 */
class ZipDeltaTest {

	@Test
	void deltaPlusOldZipRestoresNewZip(@TempDir Path dir) throws Exception {
		Path oldZip = zip(dir.resolve("app-1.zip"), Map.of("same.txt", "same", "changed.txt", "v1", "gone.txt", "x"));
		Map<String, String> newContent = Map.of("same.txt", "same", "changed.txt", "v2", "added.txt", "new");
		Path newZip = zip(dir.resolve("app-2.zip"), newContent);

		ZipDeltaMaker.main(new String[] {oldZip.toString(), newZip.toString()});
		Path delta = dir.resolve("app-2.delta.zip");

		Path restoreDir = Files.createDirectory(dir.resolve("restore"));
		Files.copy(delta, restoreDir.resolve(delta.getFileName()));
		Files.copy(oldZip, restoreDir.resolve(oldZip.getFileName()));
		ZipDeltaRestorer.main(new String[] {restoreDir.resolve(delta.getFileName()).toString(), restoreDir.toString()});

		assertEquals(new TreeMap<>(newContent), read(restoreDir.resolve("app-2.zip")));
	}

	@Test
	void restoringBesideABaseOfTheOutputsNameLeavesTheBaseWhole(@TempDir Path dir) throws Exception {
		Map<String, String> oldContent = Map.of("same.txt", "same", "changed.txt", "v1");
		Path oldZip = zip(Files.createDirectory(dir.resolve("v1")).resolve("app.zip"), oldContent);
		Path newZip = zip(Files.createDirectory(dir.resolve("v2")).resolve("app.zip"), Map.of("same.txt", "same", "changed.txt", "v2"));
		ZipDeltaMaker.main(new String[] {oldZip.toString(), newZip.toString()});

		Path restoreDir = Files.createDirectory(dir.resolve("restore"));
		Path delta = Files.copy(dir.resolve("v2/app.delta.zip"), restoreDir.resolve("app.delta.zip"));
		Files.copy(oldZip, restoreDir.resolve("app.zip"));
		try (ZipDeltaRestorer restorer = new ZipDeltaRestorer(delta.toFile(), restoreDir.toFile(), false)) {
			assertThrows(IOException.class, restorer::createFull);
		}

		assertEquals(new TreeMap<>(oldContent), read(restoreDir.resolve("app.zip")));
	}

	private static Path zip(Path file, Map<String, String> entries) throws Exception {
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, String> e : new TreeMap<>(entries).entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes());
			}
		}
		return file;
	}

	private static Map<String, String> read(Path file) throws Exception {
		Map<String, String> result = new TreeMap<>();
		try (ZipFile zip = new ZipFile(file.toFile())) {
			zip.stream().forEach(e -> {
				try {
					result.put(e.getName(), new String(zip.getInputStream(e).readAllBytes()));
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
		}
		return result;
	}
}
