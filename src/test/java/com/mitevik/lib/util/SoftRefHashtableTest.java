package com.mitevik.lib.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

/**
 * The values in memory are listed while the shared cleanup thread removes collected entries.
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
}
