package com.mitevik.lib.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the command-line tool on a file: "TextFileBreaker infile outfile linelength".
 */
class TextFileBreakerTest {

	@Test
	void rewrapsAtSpacesWithinTheLineLength(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.txt");
		Path out = dir.resolve("out.txt");
		Files.writeString(in, "one two three four five six seven eight nine ten eleven twelve");

		TextFileBreaker.main(new String[] {in.toString(), out.toString(), "15"});

		List<String> lines = Files.readAllLines(out);
		assertTrue(lines.size() > 3);
		lines.forEach(l -> assertTrue(l.length() <= 15, l));
		assertEquals(Files.readString(in), String.join(" ", lines).trim());
	}

	@Test
	void keepsAWordLongerThanTheLineLengthWholeWithoutABlankLine(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.txt");
		Path out = dir.resolve("out.txt");
		Files.writeString(in, "see https://example.org/a/long/path\nend\n");

		TextFileBreaker.main(new String[] {in.toString(), out.toString(), "15"});

		assertEquals(List.of("see", "https://example.org/a/long/path", "end"), Files.readAllLines(out));
	}
}
