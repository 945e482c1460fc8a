package com.mitevik.lib.util;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A petrified table rejects the map's default mutators as it rejects put and remove.
 */
class PetrifiableHashtableTest {

	@Test
	void petrifiedTableRejectsEveryMutator() {
		PetrifiableHashtable<String, Integer> table = new PetrifiableHashtable<>(String.class, Integer.class);
		table.put("a", 1);
		table.petrify();

		assertThrows(PetrificationException.class, () -> table.putIfAbsent("b", 2));
		assertThrows(PetrificationException.class, () -> table.remove("a", 1));
		assertThrows(PetrificationException.class, () -> table.replace("a", 2));
		assertThrows(PetrificationException.class, () -> table.replace("a", 1, 2));
		assertThrows(PetrificationException.class, () -> table.computeIfAbsent("c", k -> 3));
		assertThrows(PetrificationException.class, () -> table.computeIfPresent("a", (k, v) -> v + 1));
		assertThrows(PetrificationException.class, () -> table.compute("a", (k, v) -> 4));
		assertThrows(PetrificationException.class, () -> table.merge("a", 5, Integer::sum));
		assertThrows(PetrificationException.class, () -> table.replaceAll((k, v) -> 6));
		assertEquals(Map.of("a", 1), table);
	}
}
