package com.mitevik.lib.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The values in memory are listed while the shared cleanup thread removes collected entries, and
 * that thread lets a program end.
 */
class SoftRefHashtableTest {

	/** A value whose reference, when first read, has another entry's collected reference removed. */
	private static class RemovingReference extends SoftRefHashtable.MySoftReference<String, String> {
		private final SoftRefHashtable.MySoftReference<String, String> mCollected;

		RemovingReference(SoftRefHashtable<String, String> pTable, SoftRefHashtable.MySoftReference<String, String> pCollected) {
			super("kept", pTable, "kept");
			mCollected = pCollected;
		}

		@Override
		public String get() {
			if (mCollected.enqueue()) {
				// waits for the cleanup thread, which can't remove the entry while the table is listed
				long end = System.currentTimeMillis() + 2000;
				while (mTable.getSoftReference(mCollected.mKey) != null && System.currentTimeMillis() < end) {
					Thread.onSpinWait();
				}
			}
			return super.get();
		}
	}

	@Test
	void entryCollectedWhileTheValuesAreListedLeavesTheListWhole() {
		SoftRefHashtable<String, String> table = new SoftRefHashtable<>();
		for (int i = 0; i < 20; i++) {
			table.putRefObject("v" + i, "value " + i);
		}
		SoftRefHashtable.MySoftReference<String, String> collected = table.getSoftReference("v7");
		table.putSoftReference("kept", new RemovingReference(table, collected));

		assertDoesNotThrow(table::getValuesInMemory);
	}

	@Test
	void programThatUsedATableEnds(@TempDir Path dir) throws Exception {
		Path source = Files.writeString(dir.resolve("UseTable.java"), "public class UseTable { public static void main(String[] a) {"
				+ " new com.mitevik.lib.util.SoftRefHashtable<String, String>().putRefObject(\"k\", \"v\"); } }");

		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), source.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		p.destroyForcibly();

		assertTrue(ended);
	}
}
